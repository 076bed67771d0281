/*
 * Runs the final export screen: it binds to ExportVideoService, prepares caption material in the
 * background, hands the job to the service over a binder interface, shows progress, then adds the
 * output to the media store and offers preview and sharing. onCreate picks one of three paths: a
 * plain export with only a watermark, ExportPrepareTask that renders caption bitmaps, or
 * AssExportTask that writes an ASS subtitle script. Each path waits on the shared lock while
 * exportService is null, then creates the output directory and calls exportVideo or exportClips on
 * the main thread. Results and progress come back through exportCallback, whose binder-thread
 * calls are posted to the UI thread.
 */
package cn.norvofen.bigcaption.activities;

import androidx.annotation.NonNull;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.RequiresApi;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.webview.CollectWorksActivity;
import cn.norvofen.bigcaption.activities.webview.FeedbackWebViewActivity;
import cn.norvofen.bigcaption.api.NorvoFenApiClient;
import cn.norvofen.bigcaption.ass.effect.dynamiclyric.EffectContext;
import cn.norvofen.bigcaption.ass.effect.dynamiclyric.EffectDispatcher;
import cn.norvofen.bigcaption.ass.subtitle.ass.ASSSub;
import cn.norvofen.bigcaption.ass.subtitle.ass.Events;
import cn.norvofen.bigcaption.ass.subtitle.ass.KaraokeEvents;
import cn.norvofen.bigcaption.ass.subtitle.ass.ScriptInfo;
import cn.norvofen.bigcaption.ass.subtitle.ass.V4Style;
import cn.norvofen.bigcaption.db.DBManager;
import cn.norvofen.bigcaption.db.WatermarkSettings;
import cn.norvofen.bigcaption.db.Works;
import cn.norvofen.bigcaption.event.ExportSuccessEvent;
import cn.norvofen.bigcaption.extendview.CommonDialog;
import cn.norvofen.bigcaption.manager.AccountManager;
import cn.norvofen.bigcaption.manager.MediaFileManager;
import cn.norvofen.bigcaption.manager.ThumbnailManager;
import cn.norvofen.bigcaption.models.AssEffectSettings;
import cn.norvofen.bigcaption.models.CaptionConfigEntity;
import cn.norvofen.bigcaption.models.CaptionResultEntity;
import cn.norvofen.bigcaption.models.MediaFile;
import cn.norvofen.bigcaption.models.item.CaptionItem;
import cn.norvofen.bigcaption.models.item.TemplateItem;
import cn.norvofen.bigcaption.models.item.WatermarkItem;
import cn.norvofen.bigcaption.service.export.ExportVideoCallback;
import cn.norvofen.bigcaption.service.export.ExportVideoOperation;
import cn.norvofen.bigcaption.service.export.ExportVideoService;
import cn.norvofen.bigcaption.service.export.LogoValues;
import cn.norvofen.bigcaption.utils.AppPreferences;
import cn.norvofen.bigcaption.utils.CaptionBitmapUtil;
import cn.norvofen.bigcaption.utils.CaptionConfigParser;
import cn.norvofen.bigcaption.utils.CaptionItemStartTimeComparator;
import cn.norvofen.bigcaption.utils.WindowUtils;
import cn.norvofen.bigcaption.utils.FileUtil;
import cn.norvofen.bigcaption.utils.FontManager;
import cn.norvofen.bigcaption.utils.ImageUtils;
import cn.norvofen.bigcaption.utils.KaraokeUtil;
import cn.norvofen.bigcaption.utils.LogUtils;
import cn.norvofen.bigcaption.utils.MusicalDanceManager;
import cn.norvofen.bigcaption.utils.StringUtils2;
import cn.norvofen.bigcaption.utils.TemplateManager;
import cn.norvofen.bigcaption.utils.TraditionalChineseConverter;
import cn.norvofen.bigcaption.utils.VideoUtil;
import cn.norvofen.bigcaption.utils.VipUtil;
import cn.norvofen.bigcaption.utils.WatermarkManager;
import cn.norvofen.bigcaption.utils.WatermarkUtil;
import cn.norvofen.bigcaption.utils.WebUrlBuilder;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.ResponseBody;

import org.apache.commons.io.FileUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import app.export.ExportConstants;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Emitter;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ExportVideoActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extra keys read in onCreate; callers use them to pass quality, target size, effect
     * flags, ASS effect settings, the reference width for logo scaling, the source file and its
     * duration.
     */
    public static final String KEY_TARGET_VIDEO_QUALITY = "targetVideoQuality";
    public static final String KEY_TARGET_VIDEO_WIDTH = "targetVideoWidth";
    public static final String KEY_TARGET_VIDEO_HEIGHT = "targetVideoHeight";
    public static final String KEY_EFFECT_ENABLED = "effectEnabled";
    public static final String KEY_EFFECT_ENABLED_TRANS = "effectEnabledTrans";
    public static final String KEY_ASS_EFFECT_SETTINGS = "assEffectSettings";
    public static final String KEY_FONT_SIZE_ON_VIDEO_WIDTH = "fontSizeOnVideoWidth";
    public static final String KEY_VIDEO_FILE = "video_file";
    public static final String KEY_VIDEO_DURATION = "video_duration";
    private static final String LOG_TAG = ExportVideoActivity.class.getSimpleName();
    /**
     * Public export root in DCIM; every export goes into a subfolder named after
     * AccountManager.userId, which is appended each time a directory path is built.
     */
    public static final String EXPORT_DIR = Environment.getExternalStorageDirectory().getPath() +
            "/" + Environment.DIRECTORY_DCIM + "/huiyingbig/";
    /**
     * Caption order id; a value of 0 or less means there is no caption order, and the video
     * duration then comes from the KEY_VIDEO_DURATION extra instead of the database.
     */
    private long orderId;
    /**
     * Local video id; when positive it selects the clip watermark settings and names the watermark
     * file instead of orderId.
     */
    private long clipId;
    private ConstraintLayout exportFinishedLayout;
    private VideoView previewVideoView;
    private ImageView playButton;
    private ImageView thumbnailView;
    private TextView finishedText;
    private Dialog progressDialog;
    /**
     * Confirm dialog opened by cancelling progressDialog; it has its own progress bar, which
     * updateProgress keeps in step.
     */
    private Dialog cancelDialog;
    private ProgressBar progressBar;
    private TextView progressText;
    private ProgressBar cancelProgressBar;
    private TextView cancelProgressText;
    private MediaFile sourceFile;
    /**
     * Holds the public output path and, after success, its file URI; preview, album entry, sharing
     * and the missing-file checks all read it.
     */
    private MediaFile exportedFile;
    private CaptionResultEntity captionResult;
    private TextView collectTipText;
    private String exportDirRelative;
    /**
     * Path of the ASS script handed to startExport, deleted by handleResult after a successful
     * export; it stays null on the exportClips path.
     */
    private String outputPath;
    /**
     * Created on first use; onFinishClick also treats a non-null value as a sign that the rating
     * prompt was already offered on this screen.
     */
    private Dialog rateAppDialog;
    /**
     * Quality value forwarded unchanged to the service; 20 is used when the intent has no
     * KEY_TARGET_VIDEO_QUALITY.
     */
    private int videoQuality = 20;
    /**
     * Reference width the logo is scaled against in buildLogoValues; it defaults to targetWidth,
     * which gives a scale of one.
     */
    private int fontSizeOnVideoWidth;
    private AssEffectSettings assEffectSettings;
    private boolean effectEnabled = false;
    private boolean effectEnabledTrans = false;
    private int targetWidth;
    private int targetHeight;
    /**
     * Source size used by reportEffectStats to tell landscape from portrait; loadThumbnail copies
     * it from the target size or, when that is 0, from the first frame.
     */
    private int sourceWidth;
    private int sourceHeight;
    /**
     * Binder proxy of the export service; written only by the connection callbacks under lock and
     * read by background code after waiting on lock.
     */
    private ExportVideoOperation exportService;
    /**
     * Monitor shared by the service connection callbacks and the background preparation code; each
     * callback calls notify so a waiting thread wakes whether binding succeeded or failed.
     */
    private final Object lock = new Object();
    private ExportVideoCallback.Stub exportCallback;
    private ServiceConnection serviceConnection;

    /**
     * Empty callback for the media scan requested in saveToAlbum; the scanned URI is not used.
     */
    private static void onMediaScanCompleted(String path, Uri uri) {
    }

    /**
     * Makes sure the per-user export directory exists before the service writes into it. On
     * Android 11 and later it goes through MediaStore with exportDirRelative, so exportDirRelative
     * must already be set. On older versions it creates the DCIM folder and then the user folder
     * with two mkdir calls, in that order because File.mkdir does not create missing parents.
     */
    private void createExportDir() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            File exportDir = new File(EXPORT_DIR + AccountManager.userId + "/");
            if (exportDir.exists()) {
                return;
            }
            // writing a test file through MediaStore creates the export directory
            Uri shouldBeInsertedUri = FileUtil.insertImageUri("test.png", exportDirRelative);
            if (shouldBeInsertedUri == null) {
                LogUtils.logMessage(LOG_TAG, "createExportDir uri == null");
            } else {
                OutputStream testFileFos = null;
                try {
                    try {
                        testFileFos = getContentResolver().openOutputStream(shouldBeInsertedUri);
                        testFileFos.write(0);
                    } catch (IOException exception) {
                        LogUtils.logThrowableWithMessage(LOG_TAG, exception, "createExportDir exception");
                    }
                } finally {
                    FileUtil.closeQuietly(testFileFos);
                }
                // The placeholder entry is removed even when the write failed, so no test image
                // remains in the album.
                getContentResolver().delete(shouldBeInsertedUri, null);
            }
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            File exportDirFile = new File(EXPORT_DIR);
            if (!exportDirFile.exists()) {
                exportDirFile.mkdir();
            }
            File exportDirFilePath = new File(EXPORT_DIR + AccountManager.userId + "/");
            if (!exportDirFilePath.exists()) {
                exportDirFilePath.mkdir();
            }
        }
    }

    /**
     * Single-output export used by the plain and ASS paths. It builds the timestamped output name
     * from the source file, registers the output with the service (a MediaStore URI and writable
     * path on Android 11+, the plain path otherwise), records the public path in exportedFile for
     * preview, album and share, then calls startExport. A missing service shows the error toast
     * and stops here.
     */
    private void exportVideo(String assPath, String logoPath, int startTime) throws RemoteException {
        if (exportService == null) {
            showExportError();
            return;
        }
        File outDir = new File(EXPORT_DIR + AccountManager.userId + "/");

        String videoName = buildOutputFileName(sourceFile.getPath());

        String out = outDir.getAbsolutePath() + File.separator + videoName;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            MediaFile media = buildMediaFile(out, videoName);
            // On Android 11+ the service gets both the public path and the path it should really
            // write, which in export mode 2 lies in the app cache; exportedFile still keeps the
            // public path.
            exportService.setOutput(out, media.getUri(), media.getPath());
        } else {
            exportService.setOutput(out, null, out);
        }
        exportedFile.setPath(out);

        startExport(startTime, sourceFile.getPath(), assPath, out, logoPath);
    }

    /**
     * Reads the video duration from the Works row when there is an order, otherwise from the
     * intent extra (0 if absent), builds the logo timing from it and starts the export on the
     * service. assPath is kept in outputPath so handleResult can delete the script after success.
     */
    private void startExport(int startTime, String in, String assPath, String out, String logoPath) throws RemoteException {
        long duration = 0;

        if (orderId > 0) {
            Works order = DBManager.getInstance().queryWorksById(orderId);
            if (order != null) {
                duration = order.getDuration();
            }
        } else {
            duration = getIntent().getLongExtra(KEY_VIDEO_DURATION, 0L);
        }

        // The long duration is narrowed to int before the logo timing is computed.
        LogoValues logoValues = buildLogoValues((int) duration, startTime, logoPath);
        outputPath = assPath;
        exportService.startExport(targetWidth, targetHeight, videoQuality, in, out, assPath, logoValues, clipId);
    }

    /**
     * Caption-bitmap variant of exportVideo used by ExportPrepareTask. Output setup is identical,
     * but the service receives the order id, the counts of source and translation bitmaps, the
     * duration and the caption result file path instead of an ASS script. It reads the Works row
     * without a null check, relying on onCreate having finished the screen when the order row is
     * missing.
     */
    private void exportClips(List<String> srcJsons, List<String> dstJsons, String logoPath, String srtPath, int startTimeSec) throws RemoteException {
        if (exportService == null) {
            showExportError();
            return;
        }
        File outDir = new File(EXPORT_DIR + AccountManager.userId + "/");
        String videoName = buildOutputFileName(sourceFile.getPath());

        String out = outDir.getAbsolutePath() + File.separator + videoName;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            MediaFile media = buildMediaFile(out, videoName);
            exportService.setOutput(out, media.getUri(), media.getPath());
        } else {
            exportService.setOutput(out, null, out);
        }
        exportedFile.setPath(out);

        Works order = DBManager.getInstance().queryWorksById(orderId);
        int duration = (int) (order.getDuration().longValue());

        LogoValues logoValues = buildLogoValues(duration, startTimeSec, logoPath);

        exportService.startExportAdvanced(targetWidth, targetHeight, videoQuality, (int) orderId, srcJsons.size(), dstJsons.size(), duration, sourceFile.getPath(), out, srtPath, logoValues, clipId);
    }

    /**
     * Renders one caption bitmap per item with the template of the config's theme at targetWidth
     * and returns their file paths; topBottom is the alignment chosen in ExportPrepareTask.
     */
    private List<String> buildCaptionList(CaptionConfigEntity captionConfig, CaptionResultEntity ccResults, long orderId, int topBottom) {
        List<CaptionItem> captionItems = ccResults.getResults();
        TemplateItem templateItem = TemplateManager.getInstance().getTemplateItemById(String.valueOf(captionConfig.getThemeId()));
        return CaptionBitmapUtil.createCaptionBitmaps(getApplicationContext(), captionItems, orderId, targetWidth, templateItem, captionConfig, topBottom);
    }

    /**
     * Chooses where the service writes, from the stored export mode: mode 1 writes straight to the
     * public path behind a new MediaStore video entry, mode 2 creates the entry but writes into
     * the external cache directory, and any other mode writes the public path with no URI.
     * handleResult and onPreviewError change the stored mode after failures so the next export
     * tries another way.
     */
    @RequiresApi(api = Build.VERSION_CODES.R)
    private MediaFile buildMediaFile(String out, String videoName) {
        AppPreferences appPreferences = AppPreferences.getInstance(Application.appContext);
        MediaFile media;
        switch (appPreferences.getExportMode()) {
            case 1:
                media = new MediaFile(FileUtil.insertVideoUri(exportDirRelative, videoName), out);
                break;
            case 2:
                media = new MediaFile(FileUtil.insertVideoUri(exportDirRelative, videoName), getExternalCacheDir().getAbsolutePath() + File.separator + videoName);
                break;
            default:
                media = new MediaFile(null, out);
                break;
        }
        return media;
    }

    /**
     * Builds and saves the watermark bitmap for this clip or order and returns its file path; it
     * does so only for non-VIP users with stored watermark settings, and returns null otherwise.
     */
    private String buildWatermarkPath() {
        WatermarkSettings settings;
        if (clipId > 0) {
            settings = DBManager.getInstance().queryClipWatermarkById(clipId);
        } else {
            settings = DBManager.getInstance().queryWatermarkById(orderId);
        }
        if (settings != null && !VipUtil.isVip()) {
            WatermarkItem watermarkItem = WatermarkManager.getInstance().findItemById(settings.getWatermarkId());
            Bitmap b = WatermarkUtil.createWatermarkBitmap(getApplicationContext(), watermarkItem, settings.getContent());
            return WatermarkUtil.saveWatermarkBitmap(getApplicationContext(), clipId > 0 ? clipId : orderId, b);
        } else {
            return null;
        }
    }

    /**
     * Asks the server whether the official collection share option is on and updates the share
     * area. On network failure, or code 0 with enabled other than 1, the fallback share row is
     * shown with the default label; with enabled 1 the official row replaces it and the server tip
     * stays. A missing body, a non-zero code or malformed JSON leaves the layout unchanged.
     */
    private void loadShareConfig() {
        String userToken = AppPreferences.getInstance(this).getUserToken();
        Call<ResponseBody> call = NorvoFenApiClient.getInstance().getVideCollectionConfig(
                userToken);
        call.enqueue(new Callback<ResponseBody>() {

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                ExportVideoActivity.this.findViewById(R.id.layout_share_to_official).setVisibility(View.GONE);
                ExportVideoActivity.this.findViewById(R.id.layout_share_to_qq).setVisibility(View.VISIBLE);
                ExportVideoActivity.this.collectTipText.setText(R.string.label_share_to);
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        // The fallback of -1 makes a response without a code count as a failure.
                        int resCode = jsonObject.optInt("code", -1);
                        jsonObject.optString("message");
                        if (resCode == 0) {
                            JSONObject data = jsonObject.optJSONObject("data");
                            String tip = data.getString("tip");
                            ExportVideoActivity.this.collectTipText.setText(tip);
                            int enabled = data.getInt("enabled");
                            if (enabled == 1) {
                                ExportVideoActivity.this.findViewById(R.id.layout_share_to_official).setVisibility(View.VISIBLE);
                                ExportVideoActivity.this.findViewById(R.id.layout_share_to_qq).setVisibility(View.GONE);
                            } else {
                                ExportVideoActivity.this.findViewById(R.id.layout_share_to_official).setVisibility(View.GONE);
                                ExportVideoActivity.this.findViewById(R.id.layout_share_to_qq).setVisibility(View.VISIBLE);
                                ExportVideoActivity.this.collectTipText.setText(R.string.label_share_to);
                            }
                        }
                    } catch (JSONException ignored) {
                        ignored.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Copies a file into memory one byte at a time; on an IOException the bytes read so far are
     * returned. Callers turn the result into a string with ByteArrayOutputStream.toString, which
     * uses the platform default charset.
     */
    private ByteArrayOutputStream readFileToBytes(File src) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int b;
        try (InputStream is = FileUtils.openInputStream(src)) {
            while ((b = is.read()) != -1) {
                data.write(b);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Creates the binder callback that the service invokes on its own threads; each call is posted
     * to the UI thread because the handlers touch views and dialogs. It must exist before the
     * service connects, since onServiceConnected registers it.
     */
    private void initExportCallback() {
        exportCallback = new ExportVideoCallback.Stub() {
            // Duration loaded on the first progress or result call; -1 means not loaded yet, and a
            // missing Works row leaves 0, which suppresses progress updates.
            public long totalDurationMs = -1;

            // Converts the reported time into a percentage as round(msTime * 100 / 1000 /
            // totalDurationMs). For msTime 45000 and a total of 90 this is 45000 * 100 / 1000 / 90
            // = 50, so both bars show 50%; values above 100 are clamped by updateProgress.
            private void handleProgress(int msTime) {
                if (totalDurationMs < 0) {
                    if (orderId > 0) {
                        Works order = DBManager.getInstance().queryWorksById(orderId);
                        if (order != null) {
                            totalDurationMs = order.getDuration();
                        } else {
                            totalDurationMs = 0;
                        }
                    } else {
                        totalDurationMs = getIntent().getLongExtra(KEY_VIDEO_DURATION, 0L);
                    }
                }
                if (totalDurationMs > 0) {
                    int progress = (int) (Math.round(msTime * 100.0 / 1000 / totalDurationMs));
                    updateProgress(progress);
                }
            }

            // Finishes an export on the UI thread. The watermark bitmap and the order's caption
            // files are deleted whatever the outcome. A non-zero result shows the error toast,
            // clears the exported path and, for the code logged as a missing permission on Android
            // 11+, switches to export mode 1 and asks the user to export again. A zero result
            // counts the export, deletes the ASS script, points the preview at the output, adds it
            // to the album and, if the file is absent at its public path, switches to mode 2 and
            // asks again.
            private void handleResult(int result, String log) {
                WatermarkUtil.deleteWatermarkFile(getApplicationContext(), clipId > 0 ? clipId : orderId);
                if (orderId > 0) {
                    CaptionBitmapUtil.deleteOrderFiles(getApplicationContext(), orderId);
                }
                if (result != 0) {
                    if (!isFinishing()) {
                        showExportError();
                        exportedFile.setPath(null);
                    }
                    // Result 255 is not sent to the error log; every other failure code is logged
                    // together with the service output.
                    if (result != 255) {
                        LogUtils.logMessage("FFMpeg-Export-Error", "orderId=" + orderId + "\n ffmpeg log=" + log);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        if (result == -555555) {
                            LogUtils.logMessage("FFMpeg-Export-Error", "no permission orderId = " + orderId);
                            AppPreferences appPref = AppPreferences.getInstance(ExportVideoActivity.this);
                            appPref.setExportMode(1);
                            // show export again dialog
                            showExportAgainDialog();
                        }
                    }
                } else {
                    AppPreferences appPref = AppPreferences.getInstance(ExportVideoActivity.this);
                    // This count drives shouldShowRateApp, which offers the rating dialog after
                    // the 2nd, 5th and 10th export.
                    appPref.incrementVideoExportTimes();
                    if (outputPath != null) {
                        File file = new File(outputPath);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    // save the video to system album
                    File finalFile = new File(exportedFile.getPath());
                    // The preview uses a file URI for the public path; once the player is
                    // prepared, setupPreviewLayout closes the progress dialogs.
                    exportedFile.setUri(Uri.fromFile(finalFile));
                    setPreviewUri(exportedFile.getUri());
                    // totalDurationMs is multiplied by 1000 before being stored as the media store
                    // duration, so 90 becomes 90000.
                    saveToAlbum(finalFile, (int) (totalDurationMs * 1000));
                    // report exporting errors.
                    File exportedFile = new File(ExportVideoActivity.this.exportedFile.getPath());
                    if (!exportedFile.exists()) {
                        LogUtils.logMessage("FFMpeg-Export-Error",
                                "cannot find export video, change mode to EXPORT_FROM_PRIVATE. orderId=" + orderId);
                        AppPreferences appPrefPrivate = AppPreferences.getInstance(ExportVideoActivity.this);
                        appPrefPrivate.setExportMode(2);
                        // show export again dialog
                        showExportAgainDialog();
                    }
                    // ExportSuccessEvent is posted even when the export mode was switched just
                    // above.
                    EventBus.getDefault().post(new ExportSuccessEvent());
                }
                // The keep-screen-on flag set in onCreate is cleared on both outcomes.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            @Override
            public void onResult(int result, String log) throws RemoteException {
                ExportVideoActivity m = ExportVideoActivity.this;
                // Runs on a binder thread; result and log are captured by the posted lambda.
                m.runOnUiThread(() -> handleResult(result, log));
            }

            @Override
            public void onProgress(int msTime) throws RemoteException {
                ExportVideoActivity m = ExportVideoActivity.this;
                m.runOnUiThread(() -> handleProgress(msTime));
            }
        };
    }

    /**
     * Creates the connection to ExportVideoService. Each callback updates exportService under lock
     * and calls notify, so a thread waiting in waitForServiceAndPrepareDir or a preparation task
     * wakes on success and failure alike; a null service then makes exportVideo or exportClips
     * show the error.
     */
    private void initServiceConnection() {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onBindingDied(ComponentName name) {
                synchronized (lock) {
                    exportService = null;
                    lock.notify();
                }
            }

            @Override
            public void onNullBinding(ComponentName name) {
                synchronized (lock) {
                    exportService = null;
                    lock.notify();
                }
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                synchronized (lock) {
                    exportService = ExportVideoOperation.Stub.asInterface(service);
                    lock.notify();
                }
                try {
                    // Registration runs after the lock is released; a RemoteException here is only
                    // printed and does not stop an export from being started.
                    exportService.registerCallback(AccountManager.userId, exportCallback.asBinder());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                synchronized (lock) {
                    exportService = null;
                    lock.notify();
                }
            }
        };
    }

    /**
     * Builds the dialog shown when the progress dialog is cancelled with back. It cannot be
     * dismissed by touch or back itself; the yes button returns to the progress dialog, while the
     * no button cancels the service job and closes the activity.
     */
    private void initCancelDialog() {
        cancelDialog = new Dialog(this);
        cancelDialog.setContentView(R.layout.dialog_exporting_video_cancel);
        Window window = cancelDialog.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        cancelDialog.setCanceledOnTouchOutside(false);
        cancelDialog.setCancelable(false);
        cancelProgressBar = cancelDialog.findViewById(R.id.pb_exporting_cancel);
        cancelProgressText = cancelDialog.findViewById(R.id.tv_exporting_cancel_progress);
        cancelDialog.findViewById(R.id.tv_btn_exporting_cancel_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelDialog.dismiss();
                // show exporting progress dialog
                progressDialog.show();
            }
        });
        cancelDialog.findViewById(R.id.tv_btn_exporting_cancel_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel exporting
                if (exportService != null) {
                    try {
                        exportService.cancel();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                cancelDialog.dismiss();
                ExportVideoActivity.this.finish();
            }
        });
    }

    /**
     * Builds the progress dialog; it can be cancelled with back but not by outside touches, and
     * cancelling opens cancelDialog rather than stopping the export.
     */
    private void initProgressDialog() {
        progressDialog = new Dialog(this);
        progressDialog.setContentView(R.layout.dialog_progress);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelDialog.show();
            }
        });
        progressBar = progressDialog.findViewById(R.id.pb_progress);
        progressText = progressDialog.findViewById(R.id.tv_progress_percentage);
        TextView actionText = progressDialog.findViewById(R.id.tv_progress_action);
        actionText.setText(R.string.exporting);
    }

    /**
     * Builds the rating dialog. Both rating buttons record that a rating was given, so
     * shouldShowRateApp never asks again; the low rating opens the feedback page, the high one
     * opens this package's store listing and shows a toast when no store app handles it. Closing
     * with the icon records nothing.
     */
    private void initRateAppDialog() {
        rateAppDialog = new Dialog(this);
        rateAppDialog.setContentView(R.layout.dialog_rate_app);
        if (rateAppDialog.getWindow() != null) {
            rateAppDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        rateAppDialog.setCanceledOnTouchOutside(false);
        rateAppDialog.setCancelable(false);
        // set bad listener
        rateAppDialog.findViewById(R.id.tv_btn_rate_bad).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowUtils.ignoreIfEmpty("clickBadInRateAppWin");
                rateAppDialog.cancel();
                AppPreferences.getInstance(getApplicationContext()).setRateAlready();
                Intent intent = new Intent(ExportVideoActivity.this, FeedbackWebViewActivity.class);
                intent.putExtra("URL", WebUrlBuilder.getFeedbackUrl());
                startActivity(intent);
            }
        });
        // set good listener
        rateAppDialog.findViewById(R.id.tv_btn_rate_good).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowUtils.ignoreIfEmpty("clickGoodInRateAppWin");
                rateAppDialog.cancel();
                AppPreferences.getInstance(getApplicationContext()).setRateAlready();
                // try to open the app store
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), getString(R.string.toast_no_app_store), Toast.LENGTH_LONG).show();
                }
            }
        });
        // set close listener
        rateAppDialog.findViewById(R.id.iv_close_window).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowUtils.ignoreIfEmpty("clickCloseRateAppWin");
                rateAppDialog.cancel();
            }
        });
    }

    /**
     * All share buttons go to onClick, which tells them apart by view id.
     */
    private void bindShareButtons() {
        findViewById(R.id.iv_wx_share).setOnClickListener(this);
        findViewById(R.id.iv_hy_official_share).setOnClickListener(this);
        findViewById(R.id.iv_douyin_share).setOnClickListener(this);
        findViewById(R.id.iv_kuaishou_share).setOnClickListener(this);
        findViewById(R.id.iv_more_share).setOnClickListener(this);
        findViewById(R.id.iv_qq_share).setOnClickListener(this);
    }

    /**
     * Starts playback and hides the play overlay; the touch listener set in setupPreviewLayout
     * pauses and shows it again.
     */
    private void onPreviewPlayClick(View view) {
        previewVideoView.start();
        playButton.setVisibility(View.GONE);
    }

    /**
     * The first tap shows the rating dialog when shouldShowRateApp allows it; since rateAppDialog
     * is non-null from then on, every later tap closes the screen with RESULT_OK and posts
     * ExportSuccessEvent.
     */
    private void onFinishClick(View v) {
        WindowUtils.ignoreIfEmpty("clickExportFinish");
        if (rateAppDialog == null && shouldShowRateApp()) {
            showRateApp();
            WindowUtils.ignoreIfEmpty("showRateAppWin");
        } else {
            setResult(RESULT_OK);
            finish();
            EventBus.getDefault().post(new ExportSuccessEvent());
        }
    }

    private void onPreparedForLayout(MediaPlayer mp) {
        ExportVideoActivity.this.setupPreviewLayout(mp);
    }

    /**
     * If the exported file is missing at its public path, export mode 2 is stored and the user is
     * asked to export again. Returning false leaves the error unhandled, so the player's own error
     * handling still runs.
     */
    private boolean onPreviewError(MediaPlayer mp, int what, int extra) {
        File exportedFile = new File(ExportVideoActivity.this.exportedFile.getPath());
        if (!exportedFile.exists()) {
            AppPreferences appPref = AppPreferences.getInstance(ExportVideoActivity.this);
            appPref.setExportMode(2);
            showExportAgainDialog();
        }
        return false;
    }

    private static void dismissDialog(CommonDialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Runs on an io thread from startExportTask. While exportService is null it blocks on lock
     * until a connection callback notifies, then creates the export directory and emits clipId; an
     * interrupt emits -1 instead.
     */
    private void waitForServiceAndPrepareDir(Emitter<Long> e) {
        synchronized (lock) {
            try {
                if (exportService == null) {
                    lock.wait();
                }
            } catch (InterruptedException exception) {
                exception.printStackTrace();
                e.onNext(-1L);
                return;
            }
        }
        createExportDir();
        e.onNext(clipId);
    }

    /**
     * Receives the emitted value on the main thread; any negative value shows the export error,
     * otherwise the plain export runs with no ASS script, the watermark path and a start time of
     * 0.
     */
    private void onExportPrepared(Long clipId) {
        if (clipId < 0) {
            showExportError();
        } else {
            try {
                exportVideo(null, buildWatermarkPath(), 0);
            } catch (RemoteException e) {
                showExportError();
            }
        }
    }

    /**
     * Fits the preview inside its current bounds at the video's aspect ratio. For a 1920 x 1080
     * video in a 1080 x 1500 view the ratio 1.78 exceeds 0.72, so the view becomes 1080 wide and
     * 1080 / 1.78 = 607 high; a relatively taller video fills the height instead. It then shows
     * the first frame, wires tap-to-pause and replay-on-completion, reveals the finished layout
     * and closes both progress dialogs.
     */
    private void setupPreviewLayout(@NonNull MediaPlayer mp) {
        float videoRatio = (float) mp.getVideoWidth() / mp.getVideoHeight();
        int viewWidth = previewVideoView.getWidth();
        int viewHeight = previewVideoView.getHeight();
        ViewGroup.LayoutParams videLayout = previewVideoView.getLayoutParams();
        if (videoRatio > (float) viewWidth / viewHeight) {
            videLayout.width = viewWidth;
            videLayout.height = (int) (viewWidth / videoRatio);
        } else {
            videLayout.width = (int) (videoRatio * viewHeight);
            videLayout.height = viewHeight;
        }
        previewVideoView.setLayoutParams(videLayout);
        // Seeking to 1 ms shows a frame instead of an empty view before playback starts.
        previewVideoView.seekTo(1);
        previewVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (playButton.getVisibility() == View.GONE) {
                    previewVideoView.pause();
                    playButton.setVisibility(View.VISIBLE);
                }
                // Returning false lets the touch continue to the view's normal handling.
                return false;
            }
        });
        previewVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                previewVideoView.seekTo(1);
                playButton.setVisibility(View.VISIBLE);
            }
        });
        playButton.setVisibility(View.VISIBLE);
        thumbnailView.setVisibility(View.GONE);
        exportFinishedLayout.setVisibility(View.VISIBLE);
        progressDialog.dismiss();
        cancelDialog.dismiss();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Registers the finished video with the media store. On Android 10+ a media scan is requested
     * first. On Android 11+ the existing entry for the path only gets its duration updated, and
     * nothing is written when no entry is found; on older versions a new entry is inserted with
     * title, MIME type, path and duration. Failures are only logged.
     */
    private void saveToAlbum(File finalFile, int durationMs) {
        if (finalFile == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{
                        finalFile.getAbsolutePath()
                }, new String[]{
                        "video/mp4"
                }, (s, uri) -> onMediaScanCompleted(s, uri));
            } catch (Exception exception) {
                LogUtils.logThrowableWithMessage(LOG_TAG, exception, "save2Album error ");
            }
        }
        ContentResolver contentResolver = getApplicationContext().getContentResolver();
        //主要参数
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DURATION, durationMs);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Uri uri = FileUtil.getVideoUriByPath(finalFile.getAbsolutePath());
            if (uri != null) {
                contentResolver.update(uri, values, null);
            } else {
                LogUtils.logMessage(LOG_TAG, "save2Album error, update uri = null, path = " + finalFile.getAbsolutePath());
            }
        } else {
            values.put(MediaStore.Video.Media.TITLE, finalFile.getName());
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            values.put(MediaStore.Video.Media.DATA, finalFile.getAbsolutePath());
            try {
                contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            } catch (Exception exception) {
                LogUtils.logThrowableWithMessage(LOG_TAG, exception, "save2Album insert error");
            }
        }
    }

    /**
     * Sends export statistics for a caption config. If the config has no reference font width, one
     * is derived from the screen: landscape sources use the screen width, portrait ones (screen
     * height - 285 dp) * sourceWidth / sourceHeight. For a 2340-pixel screen at density 3 and a
     * 1080 x 1920 source that is (2340 - 855) * 1080 / 1920 = 835. A hidden config reports font id
     * -1; statsType 1 and 2 choose the logging call and other values send nothing.
     */
    private void reportEffectStats(CaptionConfigEntity config, CaptionConfigEntity configTrans, int statsType) {
        if (config.getFontSizeOnVideoWidth() == 0) {
            LogUtils.logMessage("ExportVideoActivity", "config.getFontSizeOnVideoWidth()=0\norderId = "
                    + orderId + "|" + config.getFontSize() + "," + config.getFontFamilyId()
                    + "," + config.getFontFamilyName() + "," + config.getThemeId() + "," + config.getMarginH()
                    + "," + config.getMarginV() + "," + config.getEffectTypeId());
            if (sourceWidth > sourceHeight) {
                // 横屏
                config.setFontSizeOnVideoWidth(Resources.getSystem().getDisplayMetrics().widthPixels);
            } else {
                // 竖屏
                config.setFontSizeOnVideoWidth((int) ((double) ((Resources.getSystem().getDisplayMetrics().heightPixels
                        - Resources.getSystem().getDisplayMetrics().density * 285.0F) * sourceWidth) / sourceHeight));
            }
        }
        long fontFamilyId = config.getFontFamilyId();
        int effectKind = config.getEffectTypeId();
        if (!config.isShown())
            fontFamilyId = -1;
        if (statsType == 1) {
            WindowUtils.logExportVoiceVideo(effectKind, config.getKaraokeId(),
                    config.getThemeId(), config.getMusicalId(), config.getDynamicLyricId(), fontFamilyId);
        } else if (statsType == 2) {
            WindowUtils.buildEffectParams(effectKind, config.getKaraokeId(),
                    config.getThemeId(), config.getMusicalId(), config.getDynamicLyricId(), fontFamilyId);
        }
    }

    /**
     * Updates both the progress and cancel dialogs so switching between them keeps the same
     * figure; values over 100 are clamped, so 103 shows as 100%.
     */
    private void updateProgress(int progress) {
        if (progress > 100) {
            progress = 100;
        }
        progressBar.setProgress(progress);
        progressText.setText(progress + "%");
        cancelProgressBar.setProgress(progress);
        cancelProgressText.setText(progress + "%");
    }

    /**
     * Shows a thumbnail and settles the source size. The target size from the intent is taken as
     * the source size; a cached thumbnail is used when present, else the first frame is decoded,
     * and a target width of 0 is then filled from the frame size or from the video itself. With no
     * cached image, no frame and no known size, a toast is shown and the activity finishes, which
     * onCreate checks right after.
     */
    private void loadThumbnail() {
        sourceWidth = targetWidth;
        sourceHeight = targetHeight;
        thumbnailView = findViewById(R.id.iv_export_video_thumbnail);
        File cacheFile = new File(MediaFileManager.getCachePath(sourceFile.getPath(), FileUtil.getFileLength(sourceFile.getPath())));
        if (cacheFile.exists()) {
            Glide.with(this)
                    .load(cacheFile)
                    .into(thumbnailView);
        } else {
            Bitmap bitmap = ThumbnailManager.getInstance().getFirstFrame(sourceFile.getPath());
            if (bitmap != null) {
                Glide.with(this)
                        .load(bitmap)
                        .into(thumbnailView);
                if (sourceWidth == 0) {
                    int[] size = ThumbnailManager.getInstance().getFrameSize(sourceFile.getPath());
                    if (size == null) {
                        size = VideoUtil.getVideoSize(sourceFile);
                    }
                    targetWidth = size[0];
                    targetHeight = size[1];
                    sourceWidth = targetWidth;
                    sourceHeight = targetHeight;
                }
            } else {
                LogUtils.logMessage("ExportVideoActivity", "orderId=" + orderId + ", filePath=" + sourceFile.getPath());
                if (sourceWidth == 0 || sourceHeight == 0) {
                    Toast.makeText(this, R.string.tips_export_error, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }
    }

    /**
     * Shares the exported video with one app. The media store id for the exported path becomes a
     * content URI; the intent targets a fixed activity when one is given, otherwise just the
     * package. If nothing resolves a toast reports the missing app, and an id of 0 or less shows
     * the no-video toast.
     */
    private void shareToApp(String packageName, String activityName) {
        long id = FileUtil.getVideoIdByPath(exportedFile.getPath());
        if (id > 0) {
            Uri uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
            Intent shareIntent = new Intent();
            if (TextUtils.isEmpty(activityName)) {
                shareIntent.setPackage(packageName);
            } else {
                shareIntent.setClassName(packageName, activityName);
            }
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("video/mp4");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            if (shareIntent.resolveActivity(getPackageManager()) == null) {
                Toast.makeText(this, R.string.text_not_to_find_app, Toast.LENGTH_SHORT).show();
            } else {
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
            }
        } else {
            Toast.makeText(this, getString(R.string.tips_no_video_found), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Works like shareToApp but lets the chooser list every app that accepts a video/mp4 send.
     */
    private void shareToOthers() {
        long id = FileUtil.getVideoIdByPath(exportedFile.getPath());
        if (id > 0) {
            Uri uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
            Intent shareIntent = new Intent();
            shareIntent.setType("video/mp4");
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
        } else {
            Toast.makeText(this, getString(R.string.tips_no_video_found), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks only when no rating was recorded and the export count is exactly 2, 5 or 10; counts
     * such as 3 or 11 never trigger it.
     */
    private boolean shouldShowRateApp() {
        boolean rateAlready = AppPreferences.getInstance(getApplicationContext()).isRateAlready();
        if (!rateAlready) {
            int videoExportTimes = AppPreferences.getInstance(getApplicationContext()).getVideoExportTimes();
            return videoExportTimes == 2 || videoExportTimes == 5 || videoExportTimes == 10;
        }
        return false;

    }

    /**
     * Tells the user to export again after the export mode was switched; skipped while finishing
     * so no dialog is attached to a closing window.
     */
    private void showExportAgainDialog() {
        if (isFinishing()) {
            return;
        }
        CommonDialog dialog = new CommonDialog(this, R.layout.dialog_common);
        dialog.setContent(getString(R.string.text_export_again));
        dialog.setRightText(R.string.i_know);
        dialog.setRightOnClickListener(v -> dismissDialog(dialog, v));
        dialog.hideLeftButton();
        dialog.show();
    }

    private void showRateApp() {
        if (rateAppDialog == null) {
            initRateAppDialog();
        }
        rateAppDialog.show();
    }

    /**
     * Plain export path: the blocking wait runs on the io scheduler so the main thread stays free,
     * and the result is delivered back on the main thread.
     */
    private void startExportTask() {
        ExportVideoActivity m = ExportVideoActivity.this;
        Observable.<Long>create((e) -> m.waitForServiceAndPrepareDir(e), Emitter.BackpressureMode.ERROR)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((clipId) -> m.onExportPrepared(clipId));
    }

    /**
     * Computes where and when the watermark appears. Unless the watermark item is VIP, or is
     * unlocked with always-show set, it is limited to showSeconds: 20 when duration exceeds 20, 10
     * for 11 to 20, and duration itself for 10 or less. Otherwise it spans from 0 to duration.
     * Margins are fractions of the target size, and without a logo file every value is zero and
     * enabled is false.
     */
    private LogoValues buildLogoValues(int duration, int startTime, String logoPath) {
        boolean hasLogo = FileUtil.isExistingFile(logoPath);
        int logoStart = 0;
        int logoWidth;
        int logoHeight;
        int logoMarginV;
        int logoMarginH;
        if (hasLogo) {
            WatermarkItem watermarkItem = null;
            WatermarkSettings settings;
            if (clipId > 0) {
                settings = DBManager.getInstance().queryClipWatermarkById(clipId);
            } else {
                settings = DBManager.getInstance().queryWatermarkById(orderId);
            }
            if (settings != null) {
                watermarkItem = WatermarkManager.getInstance().findItemById(settings.getWatermarkId());
            }
            if ((watermarkItem == null || !watermarkItem.isVip())
                    && (watermarkItem == null || settings == null
                    || !WatermarkUtil.isWatermarkUnlocked(watermarkItem.getId()) || !settings.isAlwaysShowWatermark())) {
                // the watermark is shown only for a limited time
                int showSeconds = 10;
                if (duration > 20) {
                    showSeconds = 20;
                } else if (duration <= 10) {
                    showSeconds = duration;
                }
                // For duration 30 and startTime 5 the window is 5 to 25; for duration 15 and
                // startTime 8, 8 + 10 = 18 overshoots, so the window moves to 0 to min(10, 15) =
                // 10.
                int logoEnd = startTime + showSeconds;
                if (logoEnd <= duration) {
                    duration = logoEnd;
                } else {
                    duration = Math.min(showSeconds, duration);
                    startTime = 0;
                }
            } else {
                startTime = 0;
            }
            int[] size = ImageUtils.getImageSize(logoPath);
            // The logo is scaled by targetWidth / fontSizeOnVideoWidth and keeps its aspect ratio.
            // A 200 x 100 image with targetWidth 1080 and fontSizeOnVideoWidth 360 becomes 600 x
            // 300. Multiplying before dividing keeps integer precision. A fontSizeOnVideoWidth of 0
            // keeps the image's own width.
            logoWidth = fontSizeOnVideoWidth > 0 ? size[0] * targetWidth / fontSizeOnVideoWidth : size[0];
            // Height follows the image's aspect ratio from the scaled width.
            logoHeight = size[1] * logoWidth / size[0];
            if (settings != null) {
                // Stored margins are fractions, so 0.05 on a 1080-wide target gives 54 pixels.
                logoMarginH = (int) (settings.getMarginH() * targetWidth);
                logoMarginV = (int) (settings.getMarginV() * targetHeight);
                logoStart = startTime;
            } else {
                logoMarginV = 0;
                logoStart = startTime;
                logoMarginH = 0;
            }
        } else {
            duration = 0;
            logoMarginH = 0;
            logoMarginV = 0;
            logoWidth = 0;
            logoHeight = 0;
        }
        LogoValues logoValues = new LogoValues();
        logoValues.enabled = hasLogo;
        logoValues.startTime = logoStart;
        logoValues.endTime = duration;
        logoValues.width = logoWidth;
        logoValues.height = logoHeight;
        logoValues.marginH = logoMarginH;
        logoValues.marginV = logoMarginV;
        logoValues.path = logoPath;
        return logoValues;
    }

    /**
     * Shared failure handler; it closes the progress dialog but leaves the activity open.
     */
    public void showExportError() {
        progressDialog.dismiss();
        Toast.makeText(ExportVideoActivity.this, R.string.toast_ffmpeg_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Maps each share button to its target: the official collection screen receives the exported
     * path, four buttons share to a fixed package (two of them to a fixed activity), and the last
     * opens the general chooser.
     */
    @Override
    public void onClick(View v) {
        int eid = v.getId();
        if (eid == R.id.iv_hy_official_share) {
            String path = exportedFile.getPath();
            Intent intent = new Intent(this, CollectWorksActivity.class);
            intent.putExtra("videoUriStr", path);
            startActivity(intent);
        } else if (eid == R.id.iv_wx_share) {
            WindowUtils.ignoreIfEmpty("clickShareWeChatWin");
            shareToApp("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
        } else if (eid == R.id.iv_qq_share) {
            WindowUtils.ignoreIfEmpty("clickShareQQWin");
            shareToApp("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
        } else if (eid == R.id.iv_douyin_share) {
            WindowUtils.ignoreIfEmpty("clickSharedouyinWin");
            shareToApp("com.ss.android.ugc.aweme", null);
        } else if (eid == R.id.iv_kuaishou_share) {
            WindowUtils.ignoreIfEmpty("clickSharekuaishouWin");
            shareToApp("com.smile.gifmaker", null);
        } else if (eid == R.id.iv_more_share) {
            WindowUtils.ignoreIfEmpty("clickShareMoreWin");
            shareToOthers();
        }
    }

    /**
     * Reads the export parameters, resolves the order, then chooses the preparation path. Order
     * matters: the callback must exist before the service connects, the dialogs before any
     * progress or error arrives, and exportDirRelative and exportedFile before a task or the plain
     * export uses them. Effects off means caption bitmaps through ExportPrepareTask, effects on an
     * ASS script through AssExportTask; without an order only the plain export runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export_video);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorCaptionBlack));
        videoQuality = getIntent().getIntExtra(KEY_TARGET_VIDEO_QUALITY, 20);
        effectEnabled = getIntent().getBooleanExtra(KEY_EFFECT_ENABLED, false);
        effectEnabledTrans = getIntent().getBooleanExtra(KEY_EFFECT_ENABLED_TRANS, false);
        if (effectEnabled || effectEnabledTrans) {
            // Effect settings are read only when an effect is on; AssExportTask depends on them.
            assEffectSettings = (AssEffectSettings) getIntent().getSerializableExtra(KEY_ASS_EFFECT_SETTINGS);
        }
        // -1 means the export is not for a clip.
        clipId = getIntent().getLongExtra("extra_video_id", -1L);
        if (clipId > 0) {
            // For a clip, the order id comes from its video works row.
            orderId = DBManager.getInstance().queryVideoWorksByLocalId(clipId).getCaptionOrderId();
        } else {
            orderId = getIntent().getLongExtra("orderId", -1L);
        }
        // odd target sizes are rounded up to even ones
        int width = getIntent().getIntExtra(KEY_TARGET_VIDEO_WIDTH, 0);
        targetWidth = width;
        if (width % 2 != 0) {
            targetWidth = width + 1;
        }
        int height = getIntent().getIntExtra(KEY_TARGET_VIDEO_HEIGHT, 0);
        targetHeight = height;
        if (height % 2 != 0) {
            targetHeight = height + 1;
        }
        // Read after rounding, so the default reference equals the even target width.
        fontSizeOnVideoWidth = getIntent().getIntExtra(KEY_FONT_SIZE_ON_VIDEO_WIDTH, targetWidth);
        exportFinishedLayout = findViewById(R.id.layout_export_finished);
        exportFinishedLayout.setVisibility(View.INVISIBLE);
        previewVideoView = findViewById(R.id.vv_video_preview);
        playButton = findViewById(R.id.iv_video_preview_play);
        playButton.setOnClickListener(view -> onPreviewPlayClick(view));
        finishedText = findViewById(R.id.tv_export_finished);
        finishedText.setOnClickListener(view -> onFinishClick(view));
        Works works = null;
        // An order id without a Works row ends the screen at once.
        if (orderId > 0) {
            works = DBManager.getInstance().queryWorksById(orderId);
            if (works == null) {
                finish();
                return;
            }
        }
        sourceFile = getIntent().getParcelableExtra(KEY_VIDEO_FILE);
        // A non-empty source path is required; otherwise the activity finishes below.
        if (!StringUtils2.isEmpty(sourceFile.getPath()) && (orderId <= 0 || works != null)) {
            loadThumbnail();
            // loadThumbnail may have called finish when no size could be found.
            if (isFinishing()) {
                return;
            }
            initProgressDialog();
            initCancelDialog();
            initExportCallback();
            initServiceConnection();
            collectTipText = findViewById(R.id.tv_collect_video_tip);
            loadShareConfig();
            bindShareButtons();
            // Bound before any path starts, because every path waits for this connection.
            bindService(new Intent(this, ExportVideoService.class), serviceConnection, BIND_AUTO_CREATE);
            exportDirRelative = Environment.DIRECTORY_DCIM + "/huiyingbig/" + AccountManager.userId + "/";
            exportedFile = new MediaFile();
            if (orderId > 0) {
                File configFile = new File(ExportConstants.getConfigPath(orderId));
                File transConfigFile = new File(ExportConstants.getTransConfigPath(orderId));
                File resultFile = new File(works.getSrtJsonLocalPath());
                // A clip whose result file and translation config are both missing goes straight
                // to the plain export without captions.
                if (clipId > 0 && !resultFile.exists() && !transConfigFile.exists() && !resultFile.exists()) {
                    startExportTask();
                } else if (!effectEnabled && !effectEnabledTrans) {
                    new ExportPrepareTask(configFile, transConfigFile, resultFile, works.getRecoType()).execute();
                } else {
                    new AssExportTask(configFile, transConfigFile, resultFile, works.getRecoType()).execute();
                }
            } else {
                startExportTask();
            }
            // The progress dialog and keep-screen-on stay until setupPreviewLayout, handleResult
            // or showExportError clears them.
            progressDialog.show();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            return;
        }
        finish();
    }

    /**
     * Replaces the registered callback with null before unbinding; any failure is printed and
     * super.onDestroy still runs.
     */
    @Override
    public void onDestroy() {
        try {
            if (exportService != null) {
                exportService.registerCallback(AccountManager.userId, null);
                exportService = null;
            }
            if (serviceConnection != null) {
                unbindService(serviceConnection);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Builds name_yyyyMMdd-HHmmss.mp4 from the source name without its extension, cut to 50
     * characters; two exports of the same source within one second get the same name.
     */
    public String buildOutputFileName(String str) {
        String videoName = FileUtil.getFileNameWithoutExtension(str);
        if (videoName.length() > 50) {
            videoName = videoName.substring(0, 50);
        }
        String createDate = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault()).format(new Date());
        return videoName + "_" + createDate + ".mp4";
    }

    /**
     * Sets the preview source and its listeners; preparation calls setupPreviewLayout and errors
     * go to onPreviewError.
     */
    public void setPreviewUri(Uri uri) {
        previewVideoView.setVideoURI(uri);
        previewVideoView.setOnPreparedListener(mp -> onPreparedForLayout(mp));
        previewVideoView.setOnErrorListener((mp, what, extra) -> onPreviewError(mp, what, extra));
    }

    /**
     * Prepares a caption-bitmap export off the main thread. doInBackground reads the source and
     * translation configs and the recognition result, sorts the items by start time, converts text
     * to traditional script where needed, renders bitmap lists for the shown sides, builds the
     * watermark, reports stats, waits for the service and creates the export directory.
     * onPostExecute then starts exportClips with the first caption's start time in seconds.
     */
    public class ExportPrepareTask extends AsyncTask<String, Integer, Map<String, Object>> {
        private final File sourceConfigFile;
        private final File targetConfigFile;
        private final File resultFile;
        /**
         * Translation-side items: each copies the timing of a source item and carries its
         * translation as text, so the same bitmap code can render it.
         */
        private final CaptionResultEntity resultCopy = new CaptionResultEntity();
        private final int recoType;

        public ExportPrepareTask(File src, File dst, File result, int recoType) {
            this.resultFile = result;
            this.sourceConfigFile = src;
            this.targetConfigFile = dst;
            this.recoType = recoType;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Map<String, Object> doInBackground(String... objects) {
            // A missing source config or result file returns null, and onPostExecute shows the
            // error.
            if ((sourceConfigFile == null || resultFile == null) || (!sourceConfigFile.exists() || !resultFile.exists()))
                return null;
            Map<String, Object> results = new HashMap<>();
            CaptionConfigEntity srcConfig = new CaptionConfigEntity();
            CaptionConfigParser.applyJsonConfig(readFileToBytes(sourceConfigFile).toString(), srcConfig);
            CaptionConfigEntity dstConfig = new CaptionConfigEntity();
            CaptionConfigParser.applyJsonConfig(readFileToBytes(targetConfigFile).toString(), dstConfig);
            // captionResult is the activity field, so onPostExecute reads the same parsed result.
            captionResult = new Gson().fromJson(readFileToBytes(resultFile).toString(), CaptionResultEntity.class);
            if (captionResult == null) {
                return null;
            }
            if (captionResult.getResults() != null) {
                // Sorting lets onPostExecute take the first item as the earliest start.
                Collections.sort(captionResult.getResults(), new CaptionItemStartTimeComparator());
            }
            boolean src2Tc = false, dst2Tc = false;
            if (srcConfig.isShown() && FontManager.getInstance().isTraditionalFont(ExportVideoActivity.this, srcConfig.getFontFamilyId())) {
                src2Tc = true;
            }
            if (dstConfig.isShown() && FontManager.getInstance().isTraditionalFont(ExportVideoActivity.this, dstConfig.getFontFamilyId())) {
                dst2Tc = true;
            }
            // Conversion to traditional script runs for each side only when that side is shown and
            // its font is a traditional-script font.
            if (src2Tc || dst2Tc) {
                for (CaptionItem it : captionResult.getResults()) {
                    if (src2Tc) {
                        it.setS(TraditionalChineseConverter.getInstance().toTraditional(it.getS()));
                    }
                    if (dst2Tc) {
                        it.setT(TraditionalChineseConverter.getInstance().toTraditional(it.getT()));
                    }
                }
            }
            int topBottom = CaptionBitmapUtil.ALIGN_BOTTOM;
            int transTb;
            if (srcConfig.isShown() && dstConfig.isShown()) {
                // The caption nearer the top by marginTop2Top is drawn as the upper one, and a tie
                // puts the source on top. The upper one is bottom-aligned and the lower one top-aligned, so they
                // meet; when only one side is shown, it is bottom-aligned.
                if (srcConfig.getMarginTop2Top() <= dstConfig.getMarginTop2Top()) {
                    topBottom = CaptionBitmapUtil.ALIGN_BOTTOM;
                    transTb = CaptionBitmapUtil.ALIGN_TOP;
                } else {
                    topBottom = CaptionBitmapUtil.ALIGN_TOP;
                    transTb = CaptionBitmapUtil.ALIGN_BOTTOM;
                }
            } else {
                transTb = topBottom;
            }
            if (srcConfig.isShown()) {
                List<String> bitmaps = buildCaptionList(srcConfig, captionResult, orderId, topBottom);
                results.put("src", bitmaps);
            } else {
                results.put("src", new ArrayList<String>());
            }
            resultCopy.setVersion(captionResult.getVersion());
            resultCopy.setResults(new ArrayList<CaptionItem>());
            if (dstConfig.isShown()) {
                List<CaptionItem> src = captionResult.getResults();
                if (src != null && src.size() != 0) {
                    for (CaptionItem it : src) {
                        CaptionItem dstItem = new CaptionItem();
                        dstItem.setBt(it.getBt());
                        dstItem.setEt(it.getEt());
                        dstItem.setS(it.getT());
                        resultCopy.getResults().add(dstItem);
                    }
                }
                // Translation bitmaps are rendered with the negated order id and the alignment
                // transTb.
                results.put("dst", buildCaptionList(dstConfig, resultCopy, -orderId, transTb));
            } else {
                results.put("dst", new ArrayList<String>());
            }
            results.put("logoPath", buildWatermarkPath());
            reportEffectStats(srcConfig, dstConfig, recoType);
            // Waits for the connection like waitForServiceAndPrepareDir; an interrupt is printed
            // and the task continues, leaving exportClips to handle a null service.
            synchronized (lock) {
                try {
                    if (exportService == null) {
                        lock.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            createExportDir();

            return results;
        }

        @Override
        public void onPostExecute(Map<String, Object> results) {
            // A failed parse or missing input ends here with the error toast.
            if (results == null || captionResult == null) {
                showExportError();
                return;
            }

            List<String> src = (List<String>) results.get("src");
            List<String> dst = (List<String>) results.get("dst");
            String logoPath = (String) results.get("logoPath");
            List<CaptionItem> items = captionResult.getResults();
            int startTime = 0;
            // Start time in whole seconds: a first item starting at 12500 gives 12.
            if (items.size() > 0){
                startTime = items.get(0).getStartTime() / 1000;
            } else if (resultCopy.getResults().size() > 0) {
                startTime = resultCopy.getResults().get(0).getStartTime() / 1000;
            }
            try {
                exportClips(src, dst, logoPath, resultFile.getAbsolutePath(), startTime);
            } catch (RemoteException e) {
                showExportError();
            }
        }
    }

    /**
     * Prepares an effect export by writing an ASS subtitle script. doInBackground checks the
     * needed files, reports stats, measures the font, writes the script header and then one or
     * more event lines per caption into orderId.ass.tmp in the app files directory, renaming it to
     * orderId.ass on success. It then builds the watermark, waits for the service and creates the
     * export directory; onPostExecute starts exportVideo with the script, or shows the error when
     * the script is missing.
     */
    public class AssExportTask extends AsyncTask<String, Integer, Map<String, Object>> {
        private final int recoType;
        private List<CaptionItem> captionItems;
        private File configFile;
        private File translationConfigFile;
        private File resultFile;

        public AssExportTask(File configFile, File translationConfigFile, File resultFile, int recoType) {
            this.configFile = configFile;
            this.translationConfigFile = translationConfigFile;
            this.resultFile = resultFile;
            this.recoType = recoType;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Map<String, Object> doInBackground(String... strings) {
            // The result file is always needed; each config file only when its effect flag is set.
            if (resultFile == null || !resultFile.exists()) {
                return null;
            }
            if (effectEnabled) {
                if (configFile == null || !configFile.exists()) {
                    return null;
                }
            }
            if (effectEnabledTrans) {
                if (translationConfigFile == null || !translationConfigFile.exists()) {
                    return null;
                }
            }
            CaptionConfigEntity config = new CaptionConfigEntity();
            if (configFile != null) {
                CaptionConfigParser.applyJsonConfig(readFileToBytes(configFile).toString(), config);
            }
            // The main config's language is kept before the translation config is parsed.
            int lang = config.getLang();
            if (effectEnabledTrans && translationConfigFile != null) {
                CaptionConfigEntity configTrans = new CaptionConfigEntity();
                // The translation config is parsed into config, which is then copied into
                // configTrans with the saved language and marked hidden.
                CaptionConfigParser.applyJsonConfig(readFileToBytes(translationConfigFile).toString(), config);
                configTrans.copyValuesFrom(config);
                configTrans.setLang(lang);
                configTrans.setShown(false);
                reportEffectStats(configTrans, config, recoType);
            } else {
                reportEffectStats(config, null, recoType);
            }
            // This paint is used both to measure the font height and to wrap the karaoke text.
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setColor(0xFFFFFFFF);
            paint.setTextSize(assEffectSettings.fontSize);
            paint.setTypeface(Typeface.createFromFile(FontManager.getInstance().getFontPath(Application.appContext, assEffectSettings.fontId)));
            int fontSize = (int) FontManager.measureFontHeight(paint, assEffectSettings.fontId);
            // Margins are fractions of the target frame, so 0.05 of a 1080 width gives 54.
            // Centered text uses ASS alignment 2 with no horizontal margin, otherwise alignment 1.
            int marginH = (int) (targetWidth * assEffectSettings.marginH);
            int marginV = (int) (targetHeight * assEffectSettings.marginV);
            int alignCenter = 1;
            if (assEffectSettings.centerHorizontal) {
                marginH = 0;
                alignCenter = 2;
            }
            String resultJsonStr = readFileToBytes(resultFile).toString();
            captionResult = new Gson().fromJson(resultJsonStr, CaptionResultEntity.class);
            if (captionResult == null) {
                return null;
            }
            captionItems = captionResult.getResults();
            File assCacheDir = new File(getExternalFilesDir(null).getAbsolutePath());
            File assOut = new File(assCacheDir, orderId + ".ass.tmp");
            OutputStream assFos = null;
            try {
                try {
                    assFos = new BufferedOutputStream(new FileOutputStream(assOut));
                    ASSSub assSub = new ASSSub();
                    ScriptInfo scriptInfo = new ScriptInfo();
                    scriptInfo.setScriptType("v4.00+");
                    // PlayRes is set to the target size so pixel margins and the font size refer
                    // to the output frame.
                    scriptInfo.setPlayResX(targetWidth);
                    scriptInfo.setPlayResY(targetHeight);
                    assSub.setScriptInfo(scriptInfo);
                    List<V4Style> styles = new ArrayList<>();
                    V4Style style = new V4Style();
                    style.setName("Default");
                    style.setFontname(assEffectSettings.fontFamilyName);
                    style.setFontsize(fontSize);
                    // Colors are converted to the BGR order that ASS colour values use.
                    style.setPrimaryColour(KaraokeUtil.toBgrValue(assEffectSettings.colorTop));
                    style.setSecondaryColour(KaraokeUtil.toBgrValue(assEffectSettings.colorBottom));
                    style.setOutlineColor(0);
                    style.setBackColour(0);
                    style.setBold(false);
                    style.setItalic(false);
                    style.setUnderline(false);
                    style.setStrikeOut(false);
                    style.setScaleX(100);
                    style.setScaleY(100);
                    style.setSpacing(0);
                    style.setAngle(0.0);
                    style.setBorderStyle(1);
                    style.setOutline(0);
                    style.setShadow(0);
                    style.setAlignment(alignCenter);
                    style.setMarginL(marginH);
                    style.setMarginR(10);
                    style.setMarginV(marginV);
                    style.setEncoding(0);
                    styles.add(style);
                    assSub.setStyle(styles);
                    // The header is written while assSub has no events yet; event lines are
                    // appended separately below.
                    assFos.write(assSub.toString().getBytes());
                    List<Events> assEvents = new ArrayList<>();
                    for (CaptionItem ci : captionItems) {
                        KaraokeEvents events = new KaraokeEvents();
                        events.setLayer(0);
                        // Each time becomes whole seconds * 1000 plus the sub-second part divided
                        // by 10: a start of 12345 gives 12000 + 34 = 12034.
                        long bt = ci.getStartTime() / 1000 * 1000 + ((long) (ci.getStartTime() % 1000 / 10));
                        long et = ci.getEndTime() / 1000 * 1000 + ((long) (ci.getEndTime() % 1000 / 10));
                        events.getTime().setStart(bt);
                        events.getTime().setEnd(et);
                        events.setStyle("Default");
                        events.setName("");
                        events.setMarginL("0");
                        events.setMarginR("0");
                        events.setMarginV("0");
                        events.setEffect("");
                        List<String> textLines = new ArrayList<>();
                        String text;
                        // The text is converted to traditional script when the chosen font is
                        // a traditional-script font. effectEnabled picks the source text s; otherwise
                        // the translation t is used.
                        if (FontManager.getInstance().isTraditionalFont(null,
                                assEffectSettings.fontId)) {
                            text = TraditionalChineseConverter.getInstance().toTraditional(
                                    effectEnabled ? ci.getS() : ci.getT());
                        } else {
                            text = effectEnabled ? ci.getS() : ci.getT();
                        }
                        // Text is wrapped to 96% of the target width, 1036 pixels for 1080, and
                        // carries per-word timing for the karaoke effect.
                        textLines.add(KaraokeUtil.buildKaraokeText(alignCenter, paint, (int) (targetWidth - targetWidth * 0.04f),
                                text, ci.getStartTime(), ci.getEndTime(), ci.getWordsDuration()));
                        events.setTextLines(textLines);
                        assEvents.add(events);
                    }
                    assSub.setEvents(assEvents);
                    // Builder values come from the effect settings and the musical entry; one
                    // builder is reused for every event, with only the input events and output
                    // list changed per event.
                    EffectContext.Builder context = new EffectContext.Builder()
                            .setPaint(paint)
                            .setSegments(MusicalDanceManager.getInstance().getKeys(assEffectSettings.musicalId))
                            .setRatio(0.8)
                            .setLayerIndex(MusicalDanceManager.getInstance().getAngle(assEffectSettings.musicalId))
                            .setGap(MusicalDanceManager.getInstance().getRotate(assEffectSettings.musicalId))
                            .setRowHeight(MusicalDanceManager.getInstance().getSampleRate(assEffectSettings.musicalId))
                            .setLineHeight(targetWidth)
                            .setMaxWidth(targetHeight)
                            .setText("Default")
                            .setSpacing(alignCenter)
                            .setFadeInMs(marginH)
                            .setFadeOutMs(marginV)
                            .setOriginX(0)
                            .setWidth(0)
                            .setTextLength(alignCenter)
                            .setFontName(KaraokeUtil.toAssColorNoAlpha(assEffectSettings.musicalColor))
                            .setStyle(KaraokeUtil.toAssColorNoAlpha(assEffectSettings.musicalDownColor))
                            .setEffectName("000000")
                            .setTag("000000")
                            .setLayer(fontSize)
                            .setEnabled(true);
                    // Effect type 2 dispatches with id -1, other types with the dynamic lyric id.
                    int effectId = config.getEffectTypeId() == 2 ? -1 : config.getDynamicLyricId();
                    for (Events event : assSub.getEvents()) {
                        List<Events> me = new LinkedList<>();
                        KaraokeEvents ke = (KaraokeEvents) event;
                        context.setKaraokeEvents(ke);
                        context.setOutputEvents(me);
                        int effectTypeId = config.getEffectTypeId();
                        // Type 1 writes each event as is; types 2 and 3 let the effect expand it
                        // into the list me, whose lines are written and then cleared. Other types
                        // write no event lines.
                        if (effectTypeId == 1) {
                            assFos.write(event.toString().getBytes());
                            assFos.write("\n".getBytes());
                        } else if (effectTypeId == 2 || effectTypeId == 3) {
                            EffectDispatcher.apply(effectId, context.build());
                            for (Events e : me) {
                                assFos.write(e.toString().getBytes());
                                assFos.write("\n".getBytes());
                            }
                            me.clear();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    assOut = null;
                } finally {
                    if (assFos != null) {
                        assFos.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                assOut = null;
            }
            // A null assOut marks a failed write: the partial temp file is deleted, while a
            // complete one is renamed to the final .ass name.
            if (assOut == null) {
                assOut = new File(assCacheDir, orderId + ".ass.tmp");
                if (assOut.exists()) {
                    assOut.delete();
                }
            } else {
                assOut.renameTo(new File(assCacheDir, orderId + ".ass"));
            }
            // The final path is built even after a failure; onPostExecute checks that the file
            // exists.
            File assFile = new File(assCacheDir, orderId + ".ass");
            Map<String, Object> results = new HashMap<>();
            results.put("assFile", assFile);
            results.put("logoPath", buildWatermarkPath());
            // Same wait as in ExportPrepareTask; an interrupt is printed and exportVideo later
            // handles a null service.
            synchronized (lock) {
                try {
                    if (exportService == null) {
                        lock.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            createExportDir();
            return results;
        }

        @Override
        public void onPostExecute(Map<String, Object> results) {
            if (results == null) {
                showExportError();
                return;
            }
            Object assFileObj = results.get("assFile");
            if (assFileObj == null || !((File) assFileObj).exists()) {
                showExportError();
                return;
            }
            int startTime = 0;
            // captionItems stays null when the result could not be parsed, giving a start time of
            // 0.
            if (captionItems != null && captionItems.size() > 0) {
                startTime = captionItems.get(0).getStartTime() / 1000;
            }
            try {
                exportVideo(((File) assFileObj).getAbsolutePath(), (String) results.get("logoPath"), startTime);
            } catch (RemoteException e) {
                showExportError();
            }
        }
    }
}
