/*
 * Plays the chosen media file in a preview player and, on request, extracts its audio track to a
 * 16 kHz mono PCM WAV with FFmpegKit. In mode 4 the WAV path goes straight back to the view; in
 * other modes the WAV is handed to the upload service. Upload status comes back through a local
 * broadcast receiver that prepareVideo must register first. On completion the media file's MD5 is
 * computed and, depending on mode, the view opens payment, finishes with a result, or an order is
 * created on the server and saved locally. The fields mode, sourceFile, outputPath and videoMeta
 * are set by the extraction or upload entry points and read by these later callbacks.
 */
package cn.norvofen.bigcaption.activities.videopreview;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.videopreview.VideoPreviewContract.VideoPreviewView;
import cn.norvofen.bigcaption.api.NorvoFenApiClient;
import cn.norvofen.bigcaption.db.DBManager;
import cn.norvofen.bigcaption.db.VideoWorks;
import cn.norvofen.bigcaption.db.Works;
import cn.norvofen.bigcaption.manager.AccountManager;
import cn.norvofen.bigcaption.manager.MediaFileManager;
import cn.norvofen.bigcaption.models.FileInfoEntity;
import cn.norvofen.bigcaption.models.MediaFile;
import cn.norvofen.bigcaption.models.OrderEntity;
import cn.norvofen.bigcaption.models.VideoClipInfoEntity;
import cn.norvofen.bigcaption.service.upload.UploadFileService;
import cn.norvofen.bigcaption.service.upload.UploadListener;
import cn.norvofen.bigcaption.service.upload.UploadReceiver;
import cn.norvofen.bigcaption.utils.AppPreferences;
import cn.norvofen.bigcaption.utils.DelayedTaskScheduler;
import cn.norvofen.bigcaption.utils.FileUtil;
import cn.norvofen.bigcaption.utils.LogUtils;
import cn.norvofen.bigcaption.utils.Logger;
import cn.norvofen.bigcaption.utils.Md5Utils;
import cn.norvofen.bigcaption.utils.ProjectJsonUtils;
import cn.norvofen.bigcaption.utils.StringUtils2;
import cn.norvofen.bigcaption.utils.VideoUtil;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.common.base.Preconditions;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Emitter;
import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * The view must also be a Fragment, because prepareVideo and releaseResources cast it to reach its
 * activity.
 */
public class VideoPreviewPresenter implements VideoPreviewContract.VideoPreviewPresenter {
    private final static String TAG = VideoPreviewPresenter.class.getSimpleName();
    /**
     * Passed as the chunk size in megabytes to both upload paths, for the original video and for
     * the extracted WAV.
     */
    private final static int CHUNK_SIZE_MB = 500;
    private final VideoPreviewView view;
    private final MediaFile mediaFile;
    /**
     * Read after uploads: 0 opens payment, 1 finishes with a result, 2 and 5 create an order, and
     * 4 stops after extraction; mode 2 also leaves the progress text unchanged.
     */
    private int mode;
    private File sourceFile;
    /**
     * Sent as-is in createOrder unless showRecognitionResult or a successful extraction has
     * refreshed it first.
     */
    private String videoMeta = "{}";
    /**
     * Path of the WAV being produced or uploaded; read later by onFFmpegResult, handleMd5Result
     * and saveWork.
     */
    private String outputPath;
    /**
     * Held so that cancelWork can interrupt a running hash.
     */
    private Md5Utils.FileMd5Task fileMd5Task;
    private SimpleExoPlayer player;
    /**
     * Cleared by the first successful start(), so the player is built only once per presenter.
     */
    private boolean needsPlayerInit = true;
    // no playback state reported yet
    private int lastPlaybackState = -1000;
    private boolean lastPlayWhenReady = false;
    /**
     * Stays zero until the first STATE_READY, which is how setupPlayer is limited to one call.
     */
    private int playerDuration = 0;
    /**
     * Doubles as the registration flag: while non-null, prepareVideo returns early.
     */
    private UploadReceiver uploadReceiver;
    /**
     * Receives the upload service's reports, which UploadReceiver relays from the local broadcast.
     */
    private UploadListener uploadListener = new UploadListener() {

        @Override
        public void onStatusChanged(int status, @Nullable String data_str) {
            // status: 1 uploading, 2 processing, 3 completed, 4 failed
            switch (status) {
                case 3:
                    if (data_str != null) {
                        try {
                            // The completion payload is the uploaded file's record, which
                            // onUploadComplete maps to FileInfoEntity.
                            JSONObject data_json = new JSONObject(data_str);
                            onUploadComplete(data_json);
                        } catch (JSONException e) {
                            // A malformed payload ends the flow the same way as a failed upload,
                            // with a null result.
                            view.onExtractResult(null);
                            e.printStackTrace();
                        }
                        break;
                    }
                    // completed without data is handled as a failure
                case 4:
                    view.onExtractResult(null);
                    break;
                case 2:
                    // In mode 2 the progress label is left alone during processing and uploading.
                    if (mode != 2) {
                        view.setProgressActionText(R.string.dialog_upload_status_Processing);
                    }
                    break;
                // Status 1 continues into default, which adds nothing.
                case 1:
                    if (mode != 2) {
                        view.setProgressActionText(R.string.uploading);
                    }
                default:
                    break;
            }
        }

        @Override
        public void onProgress(int progress) {
            if (view != null) {
                view.updateProgress(progress);
            }
        }

        @Override
        public void onCancel() {
            // 取消由 cancelWork 发起，这里无需再处理
        }
    };

    public VideoPreviewPresenter(@NonNull VideoPreviewView videoPreviewView, MediaFile mediaFile, int mode) {
        // Throws NullPointerException with this message for a null view, and binds the view to
        // this presenter before any other field is set.
        this.view = Preconditions.checkNotNull(videoPreviewView, "videoPreviewView cannot be null!");

        view.setPresenter(this);
        this.mediaFile = mediaFile;
        this.mode = mode;
    }

    /**
     * Builds FFmpeg arguments that drop the video stream (-vn), overwrite the target (-y) and
     * write signed 16-bit little-endian PCM, 1 channel, 16000 Hz, so the output is always mono 16
     * kHz audio whatever the source.
     */
    private String[] buildExtractArgs(String src_path, String dst_path) {
        return new String[]{
                "-hide_banner",
                "-i", FileUtil.resolveFilePath(src_path, mediaFile.getUri(), "r"),
                "-vn",
                "-y",
                "-acodec",
                "pcm_s16le",
                "-ac",
                "1",
                "-ar",
                "16000",
                dst_path};
    }

    /**
     * Writes one group holding one clip to the project JSON, with the file length as identifier;
     * for a 12345678-byte video the identifier is "12345678". The write overwrites rather than
     * appends, and false is returned if the JSON cannot be built or the write fails.
     */
    private boolean writeClipInfo(String clipInfoPath, String videoPath, long duration) {
        VideoClipInfoEntity info = new VideoClipInfoEntity(videoPath, duration);
        info.setIdentifier(String.valueOf(FileUtil.getFileLength(videoPath)));
        List<VideoClipInfoEntity> clips = new ArrayList<>();
        clips.add(info);
        List<List<VideoClipInfoEntity>> clipInfos = new ArrayList<>();
        clipInfos.add(clips);

        JSONObject clipInfoJson = ProjectJsonUtils.toProjectJson(null, clipInfos);
        if (clipInfoJson != null) {
            return FileUtil.writeStringToFile(clipInfoPath, clipInfoJson.toString(), false);
        } else {
            return false;
        }
    }

    private void saveWork(int imgGetType, int recognitionType, OrderEntity orderEntity) {
        // The order's video identifier becomes the local clip order id, falling back to 0 when it
        // does not parse as a long.
        long localClipOrderId = StringUtils2.parseLongOrDefault(orderEntity.getVideoIdentifer(), 0);

        Works work = new Works(orderEntity.getOrderId(), orderEntity.getUserId(),
                orderEntity.getVideoPathInApp(), orderEntity.getDuration(), localClipOrderId,
                orderEntity.getCreateDate(), 0, false,
                orderEntity.getRemoteAsrJsonPath(), "", imgGetType,
                orderEntity.getWordMaxCnt(), null, recognitionType,
                (view.getVideoId() > 0) ? 2 : 1, outputPath);

        // The stored type is 2 when the view has a positive video id and 1 otherwise.
        DBManager.getInstance().insertWork(work);

        // Only an existing local video is linked to the new caption order; a missing VideoWorks
        // row is skipped.
        if (view.getVideoId() > 0) {
            VideoWorks videoWorks = DBManager.getInstance().queryVideoWorksByLocalId(view.getVideoId());
            if (videoWorks != null) {
                videoWorks.setCaptionOrderId(orderEntity.getOrderId());
                DBManager.getInstance().updateVideoWorks(videoWorks);
            }
        }
    }

    /**
     * Compares against the state recorded at the end of the previous onPlayerStateChanged call.
     */
    private boolean isPlaybackStateChanged(int playbackState) {
        return lastPlaybackState != playbackState;
    }

    private boolean isPlayWhenReadyChanged(boolean playWhenReady) {
        return lastPlayWhenReady != playWhenReady;
    }

    @Override
    public void showRecognitionResult(String path, int mode) {
        this.mode = mode;
        videoMeta = VideoUtil.getCookieJson();
        sourceFile = new File(mediaFile.getPath());
        outputPath = path;

        startUploadService(path);
    }

    @Override
    public void releaseCallbacks() {
        if (player != null) {
            player.release();
            player = null;
        }
    }


    @Override
    public MediaFile getMediaFile() {
        return this.mediaFile;
    }

    @Override
    public void prepareVideo() {
        if (uploadReceiver != null) {
            return;
        }

        uploadReceiver = new UploadReceiver();
        uploadReceiver.setListener(uploadListener);
        final IntentFilter intentFilter = new IntentFilter("upload_receiver_action");
        FragmentActivity activity = ((Fragment) view).getActivity();
        if (activity != null) {
            LocalBroadcastManager.getInstance(activity).registerReceiver(uploadReceiver, intentFilter);
        }
    }

    @Override
    public void startRecognition(int mode) {
        this.mode = mode;
        // Playback is paused before extraction starts.
        if (player != null) {
            player.setPlayWhenReady(false);
        }

        extractAudio();
    }

    @Override
    public int[] getPlayerSize() {
        return VideoUtil.getVideoSize(mediaFile);
    }

    @Override
    public void releaseResources() {
        FragmentActivity activity = ((Fragment) view).getActivity();
        if (activity != null && uploadReceiver != null) {
            uploadReceiver.setListener(null);
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(uploadReceiver);
            uploadReceiver = null;
        }
    }

    @Override
    public void startWork() {
        // The duration is read here, before switching to the io thread, because the player is
        // built on and used from the calling thread.
        long duration = player.getDuration();

        // requestClipOrder runs on an io thread and its results are delivered on the main thread;
        // the emitter uses ERROR backpressure mode.
        Observable.create((Action1<Emitter<Long>>) emitter -> {
            requestClipOrder(duration, emitter);
        }, Emitter.BackpressureMode.ERROR)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        view.onExtractResult(null);
                        e.printStackTrace();
                        Log.e(TAG, "insert DB error");
                    }

                    @Override
                    public void onNext(Long videoId) {
                        // A negative id means the clip order was created but its clip info could
                        // not be written.
                        if (videoId < 0) {
                            view.onExtractResult(null);
                        } else {
                            view.openClipVideo(videoId);
                        }
                    }
                });
    }

    @Override
    public void startDirectEdit(int mode) {
        // Shows the processing state, then follows the same path as startRecognition.
        view.showProcessing();
        startRecognition(mode);
    }

    @Override
    public void uploadVideo() {
        // Uploads the original video rather than a WAV, so no extraction runs; this needs an
        // initialised player.
        player.setPlayWhenReady(false);
        sourceFile = new File(mediaFile.getPath());

        Intent intent = new Intent(view.getContext(), UploadFileService.class);
        intent.putExtra(UploadFileService.EXTRA_FILE_PATH, mediaFile.getPath());
        intent.putExtra(UploadFileService.EXTRA_FILE_BUSINESS_TYPE, UploadFileService.BUSINESS_TYPE_17);
        // For "clip.mp4" this is "mp4"; a path with no dot gives an empty extension.
        intent.putExtra(UploadFileService.EXTRA_FILE_EXT, StringUtils.substringAfterLast(mediaFile.getPath(), "."));
        intent.putExtra(UploadFileService.EXTRA_FILE_CHUNK_SIZE_MB, CHUNK_SIZE_MB);
        view.getContext().startService(intent);
    }

    @Override
    public void start() {
        // The player is built only when the file has a path, the view can attach and no player has
        // been built yet.
        if (mediaFile.getPath() != null
                && view.canAttach()
                && needsPlayerInit) {
            initPlayer();
            needsPlayerInit = false;
        }
    }

    @Override
    public void cancelWork(Context context) {
        if (fileMd5Task != null) {
            // Cancels the hash with interruption allowed; a null md5 from it is ignored by
            // handleMd5Result.
            fileMd5Task.cancel(true);
        }
        view.updateProgress(0);
        Intent intent = new Intent();
        intent.setAction("upload_receiver_action");
        // Sent on the same action the receiver listens to, flagged with cancel_upload; the
        // listener's onCancel does nothing further.
        intent.putExtra("cancel_upload", true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Runs synchronously on the io thread. It emits the new local VideoWorks id, or -1 when clip
     * info cannot be written, followed by completion. Every other outcome, including a non-zero
     * code, goes to onError.
     */
    private void requestClipOrder(long duration, Emitter emitter) {
        VideoWorks videoWorks = new VideoWorks();

        try {
            videoWorks.setUserId(AccountManager.userId);
            // A negative account user id is reported as a network error before any request is
            // made.
            if (AccountManager.userId < 0) {
                emitter.onError(new Throwable("network error"));
                return;
            }

            Response<ResponseBody> response = NorvoFenApiClient.getInstance().createClipOrder().execute();
            if (response.body() != null) {
                JSONObject serverResponseJson = new JSONObject(response.body().string());
                int code = serverResponseJson.optInt("code", -1);
                if (code == 0) {
                    // getJSONObject throws JSONException when "data" is missing, so that case
                    // reaches the catch below.
                    JSONObject data = serverResponseJson.getJSONObject("data");
                    if (data != null) {
                        videoWorks.setServerId(data.getLong("clipOrderId"));

                        // The row is inserted before the clip info is written, so a -1 result
                        // still leaves the row in the database.
                        long id = DBManager.getInstance().insertVideoWorks(videoWorks);
                        String clipInfoPath = ProjectJsonUtils.getVideoEditJsonPath(videoWorks);
                        if (clipInfoPath == null || !writeClipInfo(clipInfoPath, mediaFile.getPath(), duration)) {
                            emitter.onNext(-1L);
                        } else {
                            emitter.onNext(id);
                        }
                        emitter.onCompleted();
                        return;
                    }
                }
            }
            emitter.onError(new Throwable("network error"));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            emitter.onError(e);
        }
    }

    private void onFFmpegResult(FFmpegSession session) {
        // On success, mode 4 hands the WAV path to the view; any other mode uploads it and then
        // refreshes videoMeta.
        if (session != null && ReturnCode.isSuccess(session.getReturnCode())) {
            if (mode != 4) {
                startUploadService(outputPath);
                videoMeta = VideoUtil.getCookieJson();
            } else {
                view.onAudioExtracted(outputPath);
            }
        } else {
            // -9999 is logged when there is no session or the session has no return code.
            int result = (session != null && session.getReturnCode() != null) ? session.getReturnCode().getValue() : -9999;
            Log.e(TAG, "[BPCP] runFFmpegAsync: result = " + result);
            if (mode != 4) {
                view.onExtractResult("ffmpeg result code = " + result);
            } else {
                // Mode 4 reports the string resource id converted to text, not the resolved
                // message.
                view.onExtractResult(String.valueOf(R.string.text_extract_audio_failed));
            }
        }
    }

    private void runFFmpegAsync(FFmpegSession session) {
        // Handles the result through the scheduler with an empty key and zero delay rather than
        // inside the FFmpegKit completion callback.
        DelayedTaskScheduler.postDelayed("", () -> {
            onFFmpegResult(session);
        }, 0L);
    }

    private void handleMd5Result(FileInfoEntity fileInfo, String md5) {
        // A null hash, for example after cancelWork, ends silently without notifying the view.
        if (md5 == null) {
            return;
        }

        // Modes other than 0, 1, 2 and 5 do nothing after the hash.
        switch (mode) {
            case 0:
                view.openPayActivity(
                        fileInfo.getId(),
                        outputPath,
                        sourceFile.getName(),
                        mediaFile,
                        md5,
                        videoMeta,
                        player != null ? player.getDuration() : -1);
                break;
            case 1:
                view.onFinishWithResult(
                        fileInfo.getId(),
                        sourceFile.getName(),
                        mediaFile,
                        md5);
                break;
            case 2:
            case 5:
                createOrder(fileInfo, md5);
                break;
            default:
                break;
        }
    }

    private void extractAudio() {
        // Returns without notifying the view when the source file is missing or external storage
        // is unavailable.
        File file;
        File outputFile;
        file = new File(mediaFile.getPath());
        if (!file.exists()) {
            return;
        }

        if (Application.appContext.getExternalFilesDir(null) == null) {
            return;
        }

        sourceFile = file;

        // In mode 4, a new video (negative id) gets a time-stamped WAV in the audio directory. An
        // existing video writes into the mixed-WAV directory. Either directory is created first.
        if (mode == 4) {
            if (view.getVideoId() < 0) {
                String name = file.getName();
                outputFile = new File(ProjectJsonUtils.getNewWavFilePath(name));
                outputFile.getParentFile().mkdirs();
            } else {
                (new File(ProjectJsonUtils.getMixedWavFilePath(""))).mkdirs();
                outputFile = new File(ProjectJsonUtils.getMixedWavFilePath(file.getName()));
            }
        } else {
            // Outside mode 4 the WAV location comes from MediaFileManager, keyed by the absolute
            // path and the file length.
            String wavPath = MediaFileManager.getWavPath(file.getAbsolutePath(), file.length());
            outputFile = new File(wavPath);
        }
        String srcPath = file.getPath();
        String outputPath = outputFile.getPath();

        // The local variable shadows the field, so it is copied to the field for onFFmpegResult to
        // read.
        this.outputPath = outputPath;

        FFmpegKit.executeWithArgumentsAsync(buildExtractArgs(FileUtil.resolveFilePath(srcPath, mediaFile.getUri(), "r"), outputPath), session -> {
            runFFmpegAsync(session);
        });
    }

    private void initPlayer() {
        // Loading starts at prepare(); state callbacks then drive setupPlayer and the play button.
        player = new SimpleExoPlayer.Builder(view.getContext()).build();
        player.setMediaItem(MediaItem.fromUri(mediaFile.getUri()));
        player.prepare();
        player.addListener(new PlayerEventListener());
        view.setPlayer(player);
    }

    private void startUploadService(String path) {
        // A null context skips the upload silently. startService can throw IllegalStateException,
        // for example when the app is not allowed to start a service, and that is only logged.
        if (view.getContext() != null) {
            Intent intent = new Intent(view.getContext(), UploadFileService.class);
            intent.putExtra("file_path", path);
            intent.putExtra("file_bucket", 2);
            intent.putExtra("file_chunk_size_MB", CHUNK_SIZE_MB);
            try {
                view.getContext().startService(intent);
            } catch (IllegalStateException e) {
                LogUtils.logThrowableWithMessage(TAG, e, "startUploadService");
            }
        }
    }

    private void onUploadComplete(JSONObject jsonObject) {
        // sourceFile is set only by extractAudio, showRecognitionResult or uploadVideo, so an
        // upload result arriving without any of them is treated as a failure.
        if (sourceFile == null) {
            view.onExtractResult(null);
            return;
        }
        view.updateProgress(100);
        FileInfoEntity fileInfo = new Gson().fromJson(jsonObject.toString(), FileInfoEntity.class);
        // The MD5 is computed from the original media file, not the uploaded WAV.
        fileMd5Task = new Md5Utils.FileMd5Task(mediaFile);
        fileMd5Task.setListener(md5 -> handleMd5Result(fileInfo, md5));
        fileMd5Task.execute();
    }

    public void createOrder(FileInfoEntity fileInfo, String md5) {
        // Mode 2 sends recoType 3 with imgGetType 0; any other mode, such as 5, sends recoType 2
        // with imgGetType 5. The same values are saved locally by saveWork.
        int recognitionType = (mode == 2) ? 3 : 2;
        int givenRecognitionType = recognitionType;

        int imgGetType = (mode != 2) ?
                5 : 0;
        int givenImgGetType = imgGetType;

        Map<String, Object> params = new HashMap<>();
        params.put("fileId", fileInfo.getId());
        params.put("wordMaxCnt", -1);
        params.put("videoPathInApp", mediaFile.getPath());
        params.put("deviceToken", Application.deviceToken);
        params.put("videoMeta", videoMeta);
        params.put("recoType", recognitionType);
        params.put("langDisplay", 0);
        params.put("lyricGotType", 2);
        params.put("videoIdentifer", FileUtil.getFileLength(mediaFile.getPath()));
        // Only an existing local video links the order to its clip order on the server.
        if (view.getVideoId() > 0) {
            VideoWorks videoWork = DBManager.getInstance().queryVideoWorksByLocalId(view.getVideoId());
            params.put("clipOrderId", videoWork.getServerId());
        }
        String accessToken = AppPreferences.getInstance(view.getContext()).getUserToken();
        // The body is the parameter map serialised as a JSON object.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), (new JSONObject(params)).toString());
        NorvoFenApiClient.getInstance().createOrder(accessToken, requestBody).enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    try {
                        JSONObject responseJsonObject = new JSONObject(responseBody.string());
                        int code = responseJsonObject.optInt("code", -1);
                        String message = responseJsonObject.optString("message");
                        // On code 0 the "order" string inside "data" is parsed with Gson, saved
                        // locally, and reported with the current mode.
                        if (code == 0) {
                            JSONObject dataJsonObject = responseJsonObject.optJSONObject("data");
                            String orderStr = dataJsonObject.optString("order");
                            OrderEntity orderEntity = new Gson().fromJson(orderStr, OrderEntity.class);
                            saveWork(givenImgGetType, givenRecognitionType, orderEntity);

                            view.updateProgress(100);
                            view.onRecognitionTypeResult(orderEntity.getOrderId(), mode);
                        } else {
                            // A non-zero code is logged with the server's message and reported as
                            // a null result.
                            view.onExtractResult(null);
                            Logger.error(TAG, "onResponse: " + message);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        view.onExtractResult(null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        view.onExtractResult(null);
                    }
                } else {
                    view.onExtractResult(null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Transport failures give the same null result as server errors.
                view.onExtractResult(null);
            }
        });
    }

    /**
     * Switches the view's play button and handles the end of the video, while caching the duration
     * on first ready.
     */
    public class PlayerEventListener implements Player.EventListener {
        @Override
        public void onPlayerError(ExoPlaybackException error) {
            Log.e(TAG, "onPlayerError: ", error);
            view.showCannotLoadDialog();
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // A change of playWhenReady takes precedence; a state change reported in the same
            // callback is not acted on but is still recorded below.
            if (isPlayWhenReadyChanged(playWhenReady)) {
                if (playWhenReady) {
                    // Pressing play after the end rewinds to the start first.
                    if (playbackState == Player.STATE_ENDED) {
                        player.seekTo(0);
                    }
                    view.hidePlayButton();
                } else {
                    view.showPlayButton();
                }
            } else if (isPlaybackStateChanged(playbackState)) {
                switch (playbackState) {
                    case Player.STATE_READY:
                        // Runs on the first STATE_READY only, since playerDuration is no longer
                        // zero afterwards.
                        if (playerDuration == 0) {
                            playerDuration = (int) player.getDuration();
                            view.setupPlayer();
                        }
                        break;
                    case Player.STATE_ENDED:
                        // Pausing at the end shows the play button, and the next play triggers the
                        // rewind above.
                        player.setPlayWhenReady(false);
                        view.showPlayButton();
                        break;
                }
            }

            // Both values are recorded after either branch, so the next callback compares against
            // this one.
            lastPlaybackState = playbackState;
            lastPlayWhenReady = playWhenReady;
        }
    }
}
