/*
 * Persists editor state for a work identified by localId: caption lists with their style configs,
 * and audio and video clip tracks. In MODE_DEFAULT, saveCaption and saveMedia throttle writes with
 * a 3000 ms window. A call after a quiet window writes at once on a BackgroundExecutor task, while
 * calls inside the window keep pushing back one named delayed task in DelayedTaskScheduler.
 * MODE_DIRECT skips throttling and writes on the calling thread. Caption JSON is written to the
 * app's external files directory as the id plus .json, which uploadCaptionJson later reads back
 * and sends to the server.
 */
package cn.norvofen.bigcaption.manager;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.api.NorvoFenApiClient;
import cn.norvofen.bigcaption.db.DBManager;
import cn.norvofen.bigcaption.db.VideoWorks;
import cn.norvofen.bigcaption.models.AudioClipInfoEntity;
import cn.norvofen.bigcaption.models.CaptionConfigEntity;
import cn.norvofen.bigcaption.models.CaptionResultEntity;
import cn.norvofen.bigcaption.models.VideoClipInfoEntity;
import cn.norvofen.bigcaption.models.item.CaptionItem;
import org.androidannotations.api.BackgroundExecutor;
import cn.norvofen.bigcaption.utils.AppPreferences;
import cn.norvofen.bigcaption.utils.FileUtil;
import cn.norvofen.bigcaption.utils.ProjectJsonUtils;
import cn.norvofen.bigcaption.utils.StringUtils2;
import cn.norvofen.bigcaption.utils.DelayedTaskScheduler;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class BackgroundDataSaveManager {

    private final String TAG = "BackgroundDataSaveManag";

    /**
     * Width of the throttle window, in milliseconds, for both caption and media saves.
     */
    private final int DELAY_MS = 3000;

    private int saveMode = MODE_DEFAULT;
    /**
     * Time of the latest caption write or scheduling; starting at -1 lets the very first call
     * write immediately.
     */
    private long lastCaptionSaveTime = -1;

    private long lastMediaSaveTime = -1;

    public static final int MODE_DEFAULT = 1;

    public static final int MODE_DIRECT = 2;

    /**
     * Copies the outer list and each inner list so later edits to the caller's tracks don't change
     * what is written, though the entities themselves are shared; null gives an empty list.
     */
    private <T> List<List<T>> copyEntities(List<List<T>> trackEntities) {
        List<List<T>> newTrack = new ArrayList<>();
        if (trackEntities != null) {
            for (int i = 0; i < trackEntities.size(); i++) {
                newTrack.add(new ArrayList<T>(trackEntities.get(i)));
            }
        }
        return newTrack;
    }

    /**
     * Runs when a delayed caption save fires. The list is copied only now, so edits made while
     * waiting are included, and the new timestamp throttles a call that follows right away.
     */
    private void submitCaptionSave(List<CaptionItem> captions, CaptionConfigEntity config,
                                   CaptionConfigEntity translationConfig, long localId) {
        lastCaptionSaveTime = System.currentTimeMillis();
        List<CaptionItem> newList = new ArrayList<>(captions);
        BackgroundExecutor.execute(new BackgroundExecutor.Task("clip_save_caption", 0L, null) {
            @Override
            public void execute() {
                saveCaptionNow(BackgroundDataSaveManager.this, newList, config, translationConfig, localId);
            }
        });
    }

    private void submitMediaSave(List<List<AudioClipInfoEntity>> audioClips,
                                 List<List<VideoClipInfoEntity>> videoClips,
                                 long localId) {
        lastMediaSaveTime = System.currentTimeMillis();
        List<List<AudioClipInfoEntity>> newAudios = copyEntities(audioClips);
        List<List<VideoClipInfoEntity>> newVideos = copyEntities(videoClips);
        BackgroundExecutor.execute(new BackgroundExecutor.Task("clip_save_media", 0L, null) {
            @Override
            public void execute() {
                saveMediaNow(BackgroundDataSaveManager.this, newAudios, newVideos, localId);
            }
        });
    }

    public static void saveMediaNow(BackgroundDataSaveManager mgr,
                                    List<List<AudioClipInfoEntity>> audioClips,
                                    List<List<VideoClipInfoEntity>> videoClips,
                                    long localId) {
        mgr.saveMediaData(audioClips, videoClips, localId);
    }

    public static void saveCaptionNow(BackgroundDataSaveManager mgr,
                                      List<CaptionItem> captions,
                                      CaptionConfigEntity config,
                                      CaptionConfigEntity translationConfig,
                                      long localId) {
        mgr.saveCaptionData(captions, config, translationConfig, localId);
    }

    /**
     * Writes the clip tracks as project JSON to the path stored for the work. A missing work row,
     * an empty path, null JSON or a failed write each end in a long error toast, posted to the
     * main thread because this usually runs on a background task.
     */
    private void saveMediaData(List<List<AudioClipInfoEntity>> audioClips,
                               List<List<VideoClipInfoEntity>> videoClips,
                               long localId) {
        boolean success = false;
        VideoWorks data = DBManager.getInstance().queryVideoWorksByLocalId(localId);
        if (data != null) {
            String path = ProjectJsonUtils.getVideoEditJsonPath(data);
            if (!StringUtils2.isEmpty(path)) {
                JSONObject result = ProjectJsonUtils.toProjectJson(audioClips, videoClips);
                if (result != null) {
                    if (FileUtil.writeStringToFile(path, result.toString(), false)) {
                        success = true;
                        lastMediaSaveTime = System.currentTimeMillis();
                    }
                }
            }
        }
        if (!success) {
            new Handler(Looper.getMainLooper()).post(() ->
                    Toast.makeText(Application.appContext, R.string.toast_save_clip_data_error, Toast.LENGTH_LONG).show());
        }
    }

    /**
     * Cancels the pending delayed media write by name, so those edits stay unsaved until saveMedia
     * runs again.
     */
    public void cancelMediaSaveDelay() {
        lastCaptionSaveTime = 0L;
        DelayedTaskScheduler.cancel("clip_save_media_delay");
    }

    public void cancelCaptionSaveDelay() {
        lastMediaSaveTime = 0L;
        DelayedTaskScheduler.cancel("clip_save_caption_delay");
    }

    /**
     * Non-finite margins are zeroed on the passed config itself before serializing.
     * serializeSpecialFloatingPointValues lets any other NaN or infinite double be written instead
     * of making Gson throw.
     */
    private void writeConfigJson(CaptionConfigEntity config, String path) {
        if (Double.isInfinite(config.getMarginV()) || Double.isNaN(config.getMarginV())) {
            config.setMarginV(0.0);
        }
        if (Double.isInfinite(config.getMarginH()) || Double.isNaN(config.getMarginH())) {
            config.setMarginH(0.0);
        }
        if (Double.isInfinite(config.getMarginTop2Top()) || Double.isNaN(config.getMarginTop2Top())) {
            config.setMarginTop2Top(0.0);
        }
        GsonBuilder gsonBuilder = new GsonBuilder().serializeSpecialFloatingPointValues();
        String json = gsonBuilder.create().toJson(config);
        InputStream jsonStream = new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
        FileUtil.saveStreamToFile(jsonStream, path);
    }

    /**
     * Writes the caption list first, then the style config and the translation style config when
     * they are non-null, each to its own path; the timestamp is refreshed after all writes.
     */
    private void saveCaptionData(List<CaptionItem> captions,
                                 CaptionConfigEntity config,
                                 CaptionConfigEntity translationConfig,
                                 long localId) {
        saveCaptionJson(captions, localId);

        if (config != null) {
            String path = ProjectJsonUtils.getConfigFilePath(localId);
            writeConfigJson(config, path);
        }

        if (translationConfig != null) {
            String path = ProjectJsonUtils.getTranFilePath(localId);
            writeConfigJson(translationConfig, path);
        }

        lastCaptionSaveTime = System.currentTimeMillis();
    }

    public static void saveCaptionJson(List<CaptionItem> captions, long captionOrderId) {
        if (captions == null) {
            return;
        }
        for (CaptionItem captionItem : captions) {
            // Derives the stored bounds from clip-relative timing, truncated to int; for example,
            // btInClip 1500 and duration 2000 give bt 1500 and et 3500. The caller's items are
            // changed in place.
            captionItem.setBt((int) captionItem.getBtInClip());
            captionItem.setEt((int) (captionItem.getBtInClip() + captionItem.getDuration()));
        }

        CaptionResultEntity resultEntity = new CaptionResultEntity();
        resultEntity.setVersion(3);
        resultEntity.setResults(captions);

        GsonBuilder gsonBuilder = new GsonBuilder();
        ExclusionStrategy exclusionStrategy = new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes f) {
                // Skips fields named btInClip or duration in every class, so only bt and et carry
                // timing in the file.
                return "btInClip".equals(f.getName())
                        || "duration".equals(f.getName());
            }

            @Override
            public boolean shouldSkipClass(Class<?> clazz) {
                return false;
            }
        };
        gsonBuilder.setExclusionStrategies(exclusionStrategy);
        gsonBuilder.serializeSpecialFloatingPointValues();

        String json;
        try {
            json = gsonBuilder.create().toJson(resultEntity);
        } catch (IllegalArgumentException e) {
            // If that serializer throws IllegalArgumentException, a default Gson retries without
            // the exclusions, so that output includes btInClip and duration.
            json = new Gson().toJson(resultEntity);
        }

        InputStream jsonStream = new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));

        // The id plus .json in the external files directory is the same path uploadCaptionJson
        // reads.
        String fileName = captionOrderId + ".json";
        try {
            File directory = new File(Application.appContext.getExternalFilesDir(null).getAbsolutePath());
            File file = new File(directory, fileName);
            FileUtils.copyInputStreamToFile(jsonStream, file);
        } catch (IOException e) {
            e.printStackTrace();
            FileUtil.closeQuietly(jsonStream);
        }
    }

    public void saveCaption(List<CaptionItem> captions,
                            CaptionConfigEntity config,
                            CaptionConfigEntity translationConfig,
                            long localId) {
        if (saveMode == MODE_DIRECT) {
            saveCaptionData(captions, config, translationConfig, localId);
        } else {
            long now = System.currentTimeMillis();
            // For example, calls at 0, 1000 and 2000 ms first write at 0. The call at 1000
            // schedules a write for 4000, and the call at 2000 replaces it with one for 5000; when
            // that fires, submitCaptionSave stamps 5000.
            if (now - lastCaptionSaveTime > DELAY_MS) {
                lastCaptionSaveTime = now;
                // Snapshot of the list so the background write is not affected by later edits to
                // it.
                List<CaptionItem> newList = new ArrayList<>(captions);
                BackgroundExecutor.execute(new BackgroundExecutor.Task("clip_save_caption", 0L, null) {
                    @Override
                    public void execute() {
                        saveCaptionNow(BackgroundDataSaveManager.this, newList, config, translationConfig, localId);
                    }
                });
            } else {
                // The stamp moves to now, so each call inside the window pushes the single pending
                // write another 3000 ms out; a steady stream of edits keeps deferring it.
                DelayedTaskScheduler.cancel("clip_save_caption_delay");
                lastCaptionSaveTime = now;
                DelayedTaskScheduler.postDelayed("clip_save_caption_delay",
                        () -> submitCaptionSave(captions, config, translationConfig, localId),
                        DELAY_MS);
            }
        }
    }

    /**
     * Uploads the locally saved caption file for the id on a background task with a blocking
     * Retrofit call. A missing or empty file, a non-zero code and any error are only logged.
     */
    public void uploadCaptionJson(long captionOrderId) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("clip_save_caption_to_service", 0L, null) {
            @Override
            public void execute() {
                String filePath = Application.appContext.getExternalFilesDir(null)
                        .getAbsolutePath() + File.separatorChar + captionOrderId + ".json";

                String captionJson = FileUtil.readFileAsText(filePath);

                if (StringUtils2.isEmpty(captionJson)) {
                    Log.e(TAG, "execute: want to save ClipCaptionDataToService " +
                            ",but json file not be found, caption order is " + captionOrderId);
                } else {

                    RequestBody body = RequestBody.create(MediaType.parse("multipart/form-data"), captionJson);
                    MultipartBody.Part file = MultipartBody.Part.createFormData("file", StringUtils2.urlEncode(captionOrderId + ".json"), body);

                    Call<ResponseBody> call = NorvoFenApiClient.getInstance().uploadJsonResult(
                            AppPreferences.getInstance(Application.appContext).getUserToken(),
                            captionOrderId,
                            file
                    );
                    try {
                        Response<ResponseBody> result = call.execute();
                        if (result.body() != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(result.body().string());
                                int code = jsonObject.optInt("code", -1);
                                // Only code 0 returns quietly; every other path falls through to
                                // the failure log below.
                                if (code == 0) {
                                    return;
                                }
                            } catch (IOException | JSONException e1) {
                                e1.printStackTrace();
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    Log.e(TAG, "execute: want to save ClipCaptionDataToService , but upload failed");
                }
            }
        });
    }

    /**
     * Same throttling as saveCaption, applied to the audio and video tracks; the delayed path
     * passes the caller's lists, which are copied only when submitMediaSave runs.
     */
    public void saveMedia(List<List<AudioClipInfoEntity>> audioClips,
                          List<List<VideoClipInfoEntity>> videoClips,
                          long localId) {
        if (saveMode == MODE_DIRECT) {
            saveMediaData(audioClips, videoClips, localId);
        } else {
            long now = System.currentTimeMillis();
            if (now - lastMediaSaveTime > DELAY_MS) {
                lastMediaSaveTime = now;
                List<List<AudioClipInfoEntity>> newAudios = copyEntities(audioClips);
                List<List<VideoClipInfoEntity>> newVideos = copyEntities(videoClips);
                BackgroundExecutor.execute(new BackgroundExecutor.Task("clip_save_media", 0L, null) {
                    @Override
                    public void execute() {
                        saveMediaNow(BackgroundDataSaveManager.this, newAudios, newVideos, localId);
                    }
                });
            } else {
                DelayedTaskScheduler.cancel("clip_save_media_delay");
                lastMediaSaveTime = now;
                DelayedTaskScheduler.postDelayed("clip_save_media_delay",
                        () -> submitMediaSave(audioClips, videoClips, localId), DELAY_MS);
            }
        }
    }

    /**
     * Changing the mode does not cancel writes that are already scheduled.
     */
    public void setMode(int mode) {
        this.saveMode = mode;
    }
}
