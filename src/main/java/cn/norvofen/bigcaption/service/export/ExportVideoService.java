/*
 * Bound Android service that turns a client's export request into a running export task and
 * reports that task's progress and outcome through an ExportVideoCallback. A client registers a
 * callback, may set output locations with setOutput, then calls one of two start methods. The
 * simple path builds a ClipExportJob; the advanced path reads caption config and subtitle files,
 * collects pre-rendered caption images with their vertical positions and builds a
 * ProjectExportRequest. Both tasks send statistics to a progress handler and, when done, call
 * finishOrCopy, which on API 30 and above may copy the cached video into the destination Uri on a
 * worker thread before reporting. The mExporting flag blocks new starts and setOutput until a
 * result, an error or cleanup clears it.
 */
package cn.norvofen.bigcaption.service.export;

import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import cn.norvofen.bigcaption.manager.AccountManager;
import cn.norvofen.bigcaption.models.CaptionConfigEntity;
import cn.norvofen.bigcaption.models.CaptionResultEntity;
import cn.norvofen.bigcaption.models.item.CaptionItem;
import cn.norvofen.bigcaption.utils.CaptionConfigParser;
import cn.norvofen.bigcaption.utils.CaptionItemStartTimeComparator;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.Statistics;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.export.ClipExportJob;
import app.export.ExportConstants;
import app.export.ExportTask;
import app.export.ProjectExportRequest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class ExportVideoService extends Service {
    private static final String TAG = "ExportVideoService";
    /**
     * Replaced on each registerCallback and may be null; every method that reports checks it
     * before calling.
     */
    private ExportVideoCallback mCallback;
    /**
     * The most recently started task: reportResult reads its status and output, and cleanup
     * cancels it and sets it to null.
     */
    private ExportTask task;
    /**
     * Set by a start method and cleared by a result, an error, cleanup, bind, unbind or destroy.
     * While it is true, starts and setOutput are ignored; the progress handlers read false as a
     * request to clean up.
     */
    private boolean mExporting;
    /**
     * mDstVideoPath, mCachePath and mDstUri are assigned only in setOutput; on API 30+ the start
     * methods require the requested output name to equal mDstVideoPath.
     */
    private String mDstVideoPath;
    private String mCachePath;
    private Uri mDstUri;
    /**
     * Thread that copies the cached video into mDstUri; cleanup and a newer copy interrupt it if
     * it is still alive.
     */
    private Thread worker;

    private final ExportVideoOperation.Stub mBinder = new ExportVideoOperation.Stub(){
        @Override
        public void registerCallback(long userId, IBinder iBinder) throws RemoteException {
            // For a client in another process this is a Proxy, so the onProgress and onResult
            // calls below cross processes. The user id goes into a static field and is therefore
            // shared across the whole process.
            mCallback = ExportVideoCallback.Stub.asInterface(iBinder);
            AccountManager.userId = userId;
        }

        @Override
        public void cancel() throws RemoteException {

            // Tears down the task, every FFmpeg session, the copy thread and the written outputs;
            // cleanup itself sends no onResult.
            cleanup();
        }

        @Override
        public void startExport(int imageWidth, int imageHeight, int rate, String desVideoPath, String desVideoName,
                                String desVideoLabel, LogoValues logoValues, long clipId) throws RemoteException {
            ExportVideoService.this.startExport(imageWidth, imageHeight, rate, desVideoPath, desVideoName, desVideoLabel, logoValues, clipId);
        }

        @Override
        public void startExportAdvanced(int imageWidth, int imageHeight, int rate, int videoOrderId,
                                        int imageSourceCount, int imageTranslationCount,
                                        int stillDurationSec, String desVideoPath, String desVideoName,
                                        String  subtitle, LogoValues logoValues, long clipId) throws RemoteException {
            startComposeExport(imageWidth, imageHeight, rate, videoOrderId, imageSourceCount,
                    imageTranslationCount, stillDurationSec, desVideoPath, desVideoName, subtitle, logoValues, clipId);
        }

        @Override
        public void setOutput(String desVideoPath, Uri desVideoUri, String cachePath) throws RemoteException {
            // Ignored while an export runs, so the paths a running task writes to, and that
            // cleanup deletes, cannot change underneath it.
            if (mExporting) {
                return;
            }
            mDstVideoPath = desVideoPath;
            mDstUri = desVideoUri;
            mCachePath = cachePath;
        }
    };

    /**
     * Each step checks for null or existence first, so it can run more than once, which happens
     * when a progress event arrives after cancel. FFmpegKit.cancel() with no argument cancels all
     * running sessions.
     */
    private void cleanup() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        FFmpegKit.cancel();

        if (worker != null && worker.isAlive()) {
            worker.interrupt();
        }

        if (mDstVideoPath != null) {
            File dstFile = new File(mDstVideoPath);
            if (dstFile.exists()) {
                dstFile.delete();
            }
        }

        if (mCachePath != null) {
            File cacheVideoFile = new File(mCachePath);
            if (cacheVideoFile.exists()) {
                cacheVideoFile.delete();
            }
        }

        // The delete(Uri, Bundle) overload exists from API 30, the same levels on which the start
        // methods use mDstUri.
        if (Build.VERSION.SDK_INT >= 30) {
            if (mDstUri != null) {
                getContentResolver().delete(mDstUri, null);
            }
        }

        // Cleared last, so a copy that fails afterwards sees false in copyToDcim and reports a
        // cancel instead of a copy error.
        mExporting = false;
    }

    /**
     * On Build.VERSION_CODES.R and above, copies the successfully exported cache video
     * to the destination uri when the cache path differs from the destination path;
     * otherwise reports the result right away.
     */
    private void finishOrCopy(FFmpegSession session) {
        // A copy starts only when all four hold: the cache file exists, the session returned
        // success, the cache path differs from the destination path and the API level is 30+. Any
        // other case reports at once, including a failed or null session; on API 29, for example,
        // even a successful session reports directly.
        File videoFile = new File(mCachePath);
        if (videoFile.exists() && session != null && session.getReturnCode() != null
                && session.getReturnCode().isValueSuccess() && !mCachePath.equals(mDstVideoPath)
                && Build.VERSION.SDK_INT >= 30) {
            // An earlier copy still running is interrupted before its reference is replaced.
            if (worker != null && worker.isAlive()) {
                worker.interrupt();
            }

            // The copy runs off the calling thread, and the result is reported from the worker
            // once the copy ends.
            worker = new Thread(() -> {
                copyToDcim(videoFile);
            });
            worker.start();
        } else {
            reportResult();
        }
    }

    /**
     * Sends the task's own status and output, or nothing when the callback or the task is null, as
     * after cleanup. The task is read into a local once, so the object checked is the object used
     * even if cleanup clears the field in between.
     */
    private void reportResult() {
        mExporting = false;
        ExportTask currentTask = task;
        if (mCallback != null && currentTask != null) {
            try {
                mCallback.onResult(currentTask.getStatus(), currentTask.getOutput());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Start exporting through simple process.
     */
    private void startExport(int imageWidth, int imageHeight, int rate, String desVideoPath, String desVideoName,
                             String desVideoLabel, LogoValues logoValues, long clipId) {
        // A second start while one runs returns without any callback.
        if (mExporting) {
            return;
        }

        mExporting = true;
        // Only a positive clipId starts a job. Zero or a negative value reports code
        // -999999 instead.
        if (clipId > 0) {
            // desVideoName becomes the job's output path and desVideoPath its input path.
            ClipExportJob job = new ClipExportJob();
            job.setOutputPath(desVideoName);
            job.setInputPath(desVideoPath);
            job.setLogo(logoValues);
            job.setQuality(rate);
            job.setWidth(imageWidth);
            job.setHeight(imageHeight);
            job.setClipId(clipId);
            job.setLabel(desVideoLabel);

            // On API 30+ the requested output must equal mDstVideoPath. When the cache path is
            // that same path, the job writes straight to mDstUri; otherwise it writes to
            // mCachePath and finishOrCopy later copies the file into mDstUri. A mismatch reports
            // -999999 and starts nothing.
            if (Build.VERSION.SDK_INT >= 30) {
                if (desVideoName != null && desVideoName.equals(mDstVideoPath)) {
                    if (desVideoName.equals(mCachePath)) {
                        job.setOutputUri(mDstUri);
                    } else {
                        job.setOutputPath(mCachePath);
                    }
                } else {
                    reportError(-999999, "desVideoPath != mDstVideoPath");
                    return;
                }
            }

            job.setSession(session -> handleSimpleProgress(session));
            job.execute(session -> finishOrCopy(session));
            task = job;

        } else {
            reportError(-999999, "no videoOrderId");
        }
    }

    /**
     * Start exporting through advanced process.
     */
    private void startComposeExport(int imageWidth, int imageHeight, int rate, int videoOrderId,
                                    int imageSourceCount, int imageTranslationCount, int stillDurationSec,
                                    String desVideoPath, String desVideoName, String  subtitle, LogoValues
                                              logoValues, long clipId) {

        if (mExporting) {
            return;
        }
        mExporting = true;

        /*
         * Advanced process.
         * parse subtitle file -> parse source config -> parse translation config ->
         * collect caption images and positions -> start processing
         */
        File subtitleFile = new File(subtitle);
        File sourceConfigFile = new File(ExportConstants.getConfigPath(videoOrderId));
        File translationConfigFile = new File(ExportConstants.getTransConfigPath(videoOrderId));
        CaptionConfigEntity sourceConfigEntity = new CaptionConfigEntity();
        // readFile returns whatever bytes it managed to read, so an unreadable config reaches
        // applyJsonConfig as a short or empty string, not as an exception here.
        CaptionConfigParser.applyJsonConfig(readFile(sourceConfigFile).toString(), sourceConfigEntity);
        CaptionConfigEntity translationConfigEntity = new CaptionConfigEntity();
        CaptionConfigParser.applyJsonConfig(readFile(translationConfigFile).toString(), translationConfigEntity);

        // Sorting comes before the loop because the empty-index lists record positions in this
        // sorted order, and those positions then choose image files.
        CaptionResultEntity resultEntity = new Gson().fromJson(readFile(subtitleFile).toString(), CaptionResultEntity.class);
        if (resultEntity != null && resultEntity.getResults() != null) {
            Collections.sort(resultEntity.getResults(), new CaptionItemStartTimeComparator());
        }
        List<CaptionItem> sourceItems = new ArrayList<>();
        List<CaptionItem> translationItems = new ArrayList<>();
        List<Integer> sourceEmptyIndexes = new ArrayList<>();
        List<Integer> translationEmptyIndexes = new ArrayList<>();
        if (resultEntity != null && resultEntity.getResults() != null && resultEntity.getResults().size() != 0) {
            List<CaptionItem> results = resultEntity.getResults();
            for (int i = 0; i < results.size(); i++) {
                CaptionItem item = results.get(i);
                // Each caption is split in two: its t text becomes a translation item and its s
                // text a source item, and both keep the same bt and et. An empty text records its
                // index instead; for example [s='a', t=''] then [s='', t='b'] gives
                // translationEmptyIndexes [0] and sourceEmptyIndexes [1].
                if (!TextUtils.isEmpty(item.getT())) {
                    CaptionItem tCaptionItem = new CaptionItem();
                    tCaptionItem.setBt(item.getBt());
                    tCaptionItem.setEt(item.getEt());
                    tCaptionItem.setS(item.getT());
                    translationItems.add(tCaptionItem);
                } else {
                    translationEmptyIndexes.add(i);
                }
                if (!TextUtils.isEmpty(item.getS())) {
                    CaptionItem sCaptionItem = new CaptionItem();
                    sCaptionItem.setBt(item.getBt());
                    sCaptionItem.setEt(item.getEt());
                    sCaptionItem.setS(item.getS());
                    sourceItems.add(sCaptionItem);
                } else {
                    sourceEmptyIndexes.add(i);
                }
            }
        }

        List<String> sourceImagePaths = new ArrayList<>();
        List<String> translationImagePaths = new ArrayList<>();
        // Walks indexes up to the larger of the two image counts and skips a side when its text
        // was empty at that index or the index is past that side's count. With imageSourceCount 3,
        // imageTranslationCount 2 and sourceEmptyIndexes [1], source takes images 0 and 2 and
        // translation takes 0 and 1.
        for (int i = 0; ; i++) {
            if (i >= imageSourceCount && i >= imageTranslationCount ) {
                break;
            }

            if (!sourceEmptyIndexes.contains(i) && i < imageSourceCount) {
                String sourceFile = imagePath(videoOrderId, i);
                sourceImagePaths.add(sourceFile);
            }

            if (!translationEmptyIndexes.contains(i) && i < imageTranslationCount) {
                // Translation images sit under the negated order id: order 42 gives .../-42/0.png,
                // while source uses .../42/0.png.
                String translationFile = imagePath(-videoOrderId, i);
                translationImagePaths.add(translationFile);
            }
        }

        int sourceHeight = 0;
        int translationHeight = 0;
        double sourcePosition = 0;
        double translationPosition = 0;
        // With no images on either side the source caption list is emptied, and both heights and
        // positions stay 0.
        if (sourceImagePaths.size() == 0 && translationImagePaths.size() == 0) {
            sourceItems = new ArrayList<>();
        } else {
            if (sourceImagePaths.size() != 0) {
                // Only the first image of each side is measured; inJustDecodeBounds reads its size
                // without decoding pixels, and a single height per side is passed on.
                BitmapFactory.Options sourceOption = new BitmapFactory.Options();
                sourceOption.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(sourceImagePaths.get(0), sourceOption);
                sourceHeight = sourceOption.outHeight;
            }

            if (translationImagePaths.size() != 0) {
                BitmapFactory.Options translationOption = new BitmapFactory.Options();
                translationOption.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(translationImagePaths.get(0), translationOption);
                translationHeight = translationOption.outHeight;
            }

            // With only one side present, each position is measured up from the bottom as
            // imageHeight minus image height minus marginV times imageHeight; with imageHeight
            // 1080, sourceHeight 100 and marginV 0.05 that gives 1080 - 100 - 54 = 926.
            if (sourceImagePaths.size() == 0 || translationImagePaths.size() == 0) {
                sourcePosition = imageHeight - sourceHeight - (int)(sourceConfigEntity.getMarginV() * imageHeight);
                translationPosition = imageHeight - translationHeight - (int)
                        (translationConfigEntity.getMarginV() * imageHeight);
            } else {
                // With both sides present, the side whose marginTop2Top is smaller or equal goes
                // to the bottom, clamped at 0, and the other is placed from the top at
                // marginTop2Top times imageHeight. Source 0.1 and translation 0.2 at 1080 put
                // source at the bottom and translation at y = 216.
                if (sourceConfigEntity.getMarginTop2Top() <= translationConfigEntity.getMarginTop2Top()) {
                    sourcePosition = Math.max(0, imageHeight - sourceHeight - (int)
                            (sourceConfigEntity.getMarginV() * imageHeight));
                    translationPosition = (int) (translationConfigEntity.getMarginTop2Top() * imageHeight);
                } else {
                    sourcePosition = (int) (sourceConfigEntity.getMarginTop2Top() * imageHeight);
                    translationPosition = Math.max(0, imageHeight - translationHeight - (int)
                            (translationConfigEntity.getMarginV() * imageHeight));
                }
            }

        }

        // Parallel arrays: index i of the start, end and text arrays all describe item i.
        int[] sStartTimes = new int[sourceItems.size()];
        int[] sEndTimes = new int[sourceItems.size()];
        String[] sTexts = new String[sourceItems.size()];
        for (int i = 0; i < sourceItems.size(); i++) {
            CaptionItem item = sourceItems.get(i);
            sStartTimes[i] = item.getStartTime();
            sEndTimes[i] = item.getEndTime();
            sTexts[i] = item.getS();
        }
        String[] sImagePaths = sourceImagePaths.toArray(new
                String[sourceImagePaths.size()]);

        int[] tStartTimes = new int[translationItems.size()];
        int[] tEndTimes = new int[translationItems.size()];
        String[] tTexts = new String[translationItems.size()];
        for (int i = 0; i < translationItems.size(); i++) {
            CaptionItem item = translationItems.get(i);
            tStartTimes[i] = item.getStartTime();
            tEndTimes[i] = item.getEndTime();
            tTexts[i] = item.getS();
        }
        String[] tImagePaths = translationImagePaths.toArray(new
                String[translationImagePaths.size()]);


        // stillDurationSec is converted to milliseconds, so 3 becomes 3000.
        ProjectExportRequest request = new ProjectExportRequest(desVideoName, rate,
                imageWidth, imageHeight, desVideoPath, stillDurationSec * 1000, sImagePaths, null, imageWidth, sourceHeight,
                sTexts, sStartTimes, sEndTimes, sourcePosition, tTexts, tImagePaths,
                tTexts, tStartTimes, tEndTimes, translationPosition, translationHeight, logoValues);
        request.setClipId(clipId);

        // Same output check as in startExport: a matching cache path writes straight to mDstUri, a
        // different one writes to mCachePath for a later copy, and a mismatch reports -999999.
        if (Build.VERSION.SDK_INT >= 30) {
            if (desVideoName != null && desVideoName.equals(mDstVideoPath)) {
                if (desVideoName.equals(mCachePath)) {
                    request.setOutputUri(mDstUri);
                } else {
                    request.setOutputPath(mCachePath);
                }
            } else {
                reportError(-999999, "desVideoPath != mDstVideoPath");
                return;
            }
        }

        request.setSession(session -> handleProgress(session));
        request.execute(session -> finishOrCopy(session));
        this.task = request;
    }

    /**
     * Builds <external files dir>/<prefix>/<index>.png. When getExternalFilesDir returns null the
     * path is left at its initial value.
     */
    private String imagePath(int prefix, int index) {
        String path = "";
        File externalFileDir = getApplicationContext().getExternalFilesDir(null);
        if (externalFileDir != null) {
            path = externalFileDir.getAbsolutePath() + "/"
                    + prefix + "/" + index + ".png";
        }
        return path;
    }

    /**
     * Copies the file into memory one byte at a time. On an IOException, such as a missing file,
     * it prints the trace and returns the bytes read so far, so callers never see the exception.
     */
    private ByteArrayOutputStream readFile(File xmlFile) {
        ByteArrayOutputStream fileStream = new ByteArrayOutputStream();
        try {
            try (InputStream inputStream = FileUtils.openInputStream(xmlFile)) {
                int ch = inputStream.read();
                while (ch != -1) {
                    fileStream.write(ch);
                    ch = inputStream.read();
                }
            }
        } catch ( IOException e) {
            e.printStackTrace();
        }
        return fileStream;
    }

    /**
     * Copy video from app external to DCIM.
     * @param file file
     */
    private void copyToDcim(File file) {
        OutputStream os;
        try {
            // mDstUri comes from setOutput. Both streams are closed by try-with-resources before
            // the cached file is deleted.
            os = getContentResolver().openOutputStream(mDstUri);
            try (OutputStream out = os; InputStream in = new FileInputStream(file)) {
                IOUtils.copy(in, out);
            }
            // Delete cached video.
            file.delete();
            // The result is reported only after the full copy, so the client hears of success once
            // the video is in place.
            reportResult();
        } catch (IOException e) {
            // A failure after cancel is reported with ReturnCode.CANCEL. Any other failure cleans up
            // first, which clears mExporting, and then reports -999999.
            if (!mExporting) {
                reportError(ReturnCode.CANCEL, "cancel when copy video from app external to DCIM");
            } else {
                cleanup();
                reportError(-999999, "copy error");
            }
        }
    }

    /**
     * A progress event that arrives after mExporting was cleared, as by cancel or an error, runs
     * cleanup again, which cancels sessions and deletes outputs; otherwise the session time is
     * forwarded as progress.
     */
    private void handleSimpleProgress(Statistics statistics) {
        if (!mExporting) {
            cleanup();
        } else {
            if (mCallback != null && statistics != null) {
                try {
                    mCallback.onProgress(statistics.getTime());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same behaviour as handleSimpleProgress, wired to the advanced path.
     */
    private void handleProgress(Statistics statistics) {
        if (!mExporting) {
            cleanup();
        } else {
            if (mCallback != null && statistics != null) {
                try {
                    mCallback.onProgress(statistics.getTime());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Like reportResult, this clears mExporting before notifying.
     */
    private void reportError(int resultCode, String output) {
        // Errors put their code in result and a short reason in output, for example -999999 with
        // "no videoOrderId".
        mExporting = false;
        if (mCallback != null) {
            try {
                mCallback.onResult(resultCode, output);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each new bind clears the flag, so a fresh client can start an export even if the flag
        // was left set; the same mBinder is returned every time.
        mExporting = false;
        return mBinder.asBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding clears the flag but does not cancel a running task.
        mExporting = false;
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // FFmpeg takes its fonts from the app's files/font directory, set once when the service is
        // created.
        FFmpegKitConfig.setFontDirectory(this, getFilesDir().getAbsolutePath() + "/" + "font", null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // With the callback dropped, later reports reach no client; a running task is not
        // cancelled here.
        mCallback = null;
        mExporting = false;
        super.onDestroy();
    }

}
