/*
 * Drives the batch caption editor. When no WAV exists at the path MediaFileManager derives, it
 * converts the source media to 16 kHz mono 16-bit WAV with FFmpeg. It then loads that WAV, or a
 * mix of the project's audio clips, into memory on an AsyncTask and prepares a MediaPlayer for
 * continuous playback, while playCaption slices the in-memory PCM into a static AudioTrack for one
 * caption. Split and merge edits move text between items and share their time range in proportion
 * to character counts. A HandlerThread rewrites the captions JSON every 30 seconds between
 * startAutoSave and stopAutoSave, and translation is requested over the network and polled through
 * TranslationQueryCallback.
 */
package cn.norvofen.bigcaption.activities.batchedit;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.api.NorvoFenApiClient;
import cn.norvofen.bigcaption.db.DBManager;
import cn.norvofen.bigcaption.db.VideoWorks;
import cn.norvofen.bigcaption.manager.MediaFileManager;
import cn.norvofen.bigcaption.models.AudioClipInfoEntity;
import cn.norvofen.bigcaption.models.CaptionResultEntity;
import cn.norvofen.bigcaption.models.MediaFile;
import cn.norvofen.bigcaption.models.VideoClipInfoEntity;
import cn.norvofen.bigcaption.models.item.CaptionItem;
import cn.norvofen.bigcaption.utils.AppPreferences;
import cn.norvofen.bigcaption.utils.DelayedTaskScheduler;
import cn.norvofen.bigcaption.utils.FileUtil;
import cn.norvofen.bigcaption.utils.LogUtils;
import cn.norvofen.bigcaption.utils.Logger;
import cn.norvofen.bigcaption.utils.Md5Utils;
import cn.norvofen.bigcaption.utils.ProjectJsonUtils;
import cn.norvofen.bigcaption.utils.StringUtils2;
import cn.norvofen.bigcaption.utils.TimeUtils;
import cn.norvofen.bigcaption.videoclipfunction.audio.AudioClipExporter;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BatchEditPresenter implements BatchEditContract.Presenter {

    private static final String TAG = "BatchEditPresenter";

    /**
     * 正常播放
     */
    private static final float SPEED_NORMAL = 1f;
    /**
     * 1.2倍速播放
     */
    private static final float SPEED_MEDIUM = 1.2f;
    /**
     * 1.5倍速播放
     */
    private static final float SPEED_FAST = 1.5f;

    /**
     * Must match the -ar 16000, mono, pcm_s16le output of buildConvertArgs: one millisecond is
     * 16000 * 2 / 1000 = 32 bytes, the factor used for every offset and length in playCaption and
     * for durationMs.
     */
    private static final int SAMPLE_RATE = 16000;

    /**
     * Size of the canonical WAV header that AudioLoadTask skips before reading raw PCM.
     */
    private static final int WAV_HEADER_SIZE = 44;
    /**
     * One 16-bit mono frame; the floor for an AudioTrack buffer when a caption's span is zero or
     * negative.
     */
    private static final int MIN_BUFFER_SIZE = 2;

    private BatchEditContract.View2 view;

    /**
     * Whole PCM body of the loaded WAV, filled by AudioLoadTask only when enough heap is free;
     * playCaption does nothing while it is null.
     */
    private byte[] audioData;

    /**
     * Per-caption player, rebuilt on each playCaption call, separate from the full-length
     * mediaPlayer.
     */
    private AudioTrack audioTrack;

    private MediaPlayer mediaPlayer;
    /**
     * Length of the PCM data in milliseconds, computed from its byte size rather than read from
     * the player.
     */
    private long durationMs;

    /**
     * Stored by setPlaybackSpeed and applied only on the next play or playCaption call.
     */
    private float playbackSpeed = SPEED_NORMAL;
    private AudioLoadTask loadTask;
    /**
     * Set while writeCaptionsFile runs, so an overlapping call returns at once instead of writing
     * the same file.
     */
    private AtomicBoolean saving = new AtomicBoolean(false);
    /**
     * Result of the most recent write, reported to the view when the final save message is
     * handled.
     */
    private boolean lastSaveOk = true;

    /**
     * Handler on saveThread; null whenever autosave is not running, which also stops the save loop
     * from rescheduling itself.
     */
    private Handler saveHandler;
    private final int SAVE_MSG_WHAT = 1;
    /**
     * Carried in arg1, not what, of the last save message to mark it as final.
     */
    private final int SAVE_MSG_FINAL_FLAG = 2;
    private final int SAVE_DELAY_MS = 30 * 1000;
    /**
     * Replaced by a freshly started thread in startAutoSave; stopSaveThread quits it and sets the
     * field to null.
     */
    private HandlerThread saveThread = new HandlerThread("HandlerThread: save caption");


    public BatchEditPresenter(BatchEditContract.View2 view) {
        this.view = view;
        // Registers itself on the view during construction, so the view can call the presenter as
        // soon as this returns.
        view.setPresenter(this);
    }

    @Override
    public void start() {
    }

    /**
     * 播放
     */
    @Override
    public void play() {
        if (mediaPlayer == null) {
            return;
        }
        // PlaybackParams needs API 23; below that the player keeps its normal speed.
        if (isSpeedSupported()) {
            PlaybackParams params = mediaPlayer.getPlaybackParams();
            params.setSpeed(playbackSpeed);
            mediaPlayer.setPlaybackParams(params);
        }
        mediaPlayer.start();
        view.onPlayStateChanged(true);
    }

    private boolean isSpeedSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    private void loadAudioAsync(File wavFile, long workId) {
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so only the newest task
        // prepares the player.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new AudioLoadTask(wavFile, workId);
        loadTask.execute();
    }

    /**
     * Sends the texts for translation and polls the returned transKey through
     * queryTranslationStatus. Network failures and non-zero codes are only logged, so the view
     * gets no callback; a malformed body shows a failure toast.
     */
    @Override
    public void requestTranslation(final CaptionItem item, long orderId, int srcLang, int destLang, String[] srcs) {
        // The token is read once and reused for every status poll of this request.
        String token = AppPreferences.getInstance(Application.appContext).getUserToken();
        HashMap<String, Object> params = new HashMap<>();
        try {
            JSONArray translationInput = new JSONArray(srcs);
            params.put("orderId", orderId);
            params.put("srcLang", srcLang);
            params.put("dstLang", destLang);
            // srcs is wrapped in a JSONArray so it serialises as a nested array in the request
            // body.
            params.put("srcs", translationInput);
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.error(TAG, e.getMessage());
        }
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), new JSONObject(params).toString());
        NorvoFenApiClient.getInstance().requestTranslate(token, body).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        int code = jsonObject.optInt("code", -1);
                        String msg = jsonObject.optString("message", "");
                        String paramsStr = jsonObject.optString("data", "");
                        if (code == 0) {
                            // optString returns data as text whether it holds an object or a
                            // string, so it is parsed again here.
                            JSONObject dataJson = new JSONObject(paramsStr);
                            String transKey = dataJson.optString("transKey");
                            queryTranslationStatus(item, token, transKey);
                        } else {
                            Logger.error(TAG, msg);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Logger.error(TAG, e.getMessage());
                        view.showToast("翻译失败");
                    } catch (IOException e) {
                        e.printStackTrace();
                        Logger.error(TAG, e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    @Override
    public int getCurrentPosition() {
        // Returns 0 while no player exists, that is before the audio has loaded or after release.
        if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public void pause() {
        // Unlike play, this does not notify the view of the state change.
        if (mediaPlayer != null && mediaPlayer.isPlaying())
            mediaPlayer.pause();
    }

    @Override
    public void release() {
        if (mediaPlayer != null) {
            // Clearing the field turns later play, seek and position calls into no-ops.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (audioTrack != null) {
            if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                audioTrack.stop();
            }
            audioTrack.release();
        }
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        // Ends the save thread and drops pending saves without writing, so stopAutoSave must come
        // first to keep the latest edits on disk.
        stopSaveThread();
    }

    @Override
    public void mergeIntoNext(CaptionItem bottomItem, CaptionItem theItem, int mergeStringFromIndex) {
        // Moves the text from mergeStringFromIndex onward to the front of bottomItem, handing over
        // time in proportion to characters. Example: theItem 0–3000 ms with "abcdef" and index 4
        // moves "ef"; newDuration = 3000 * 2 / 6 = 1000, so theItem ends and bottomItem starts at
        // 2000.
        final int duration = theItem.getEndTime() - theItem.getStartTime();
        // An index past the end is only logged; an index equal to the length moves an empty string
        // and puts the boundary at theItem's end.
        if (mergeStringFromIndex > theItem.getS().length()) {
            LogUtils.logMessage("BatchEditPresenter", "mergeIntoNext error " + "StringIndexOutOfBoundsException index = " + mergeStringFromIndex + " length = " + theItem.getS().length());
            return;
        }
        String newStr = theItem.getS().substring(mergeStringFromIndex);
        int newDuration = duration * newStr.length() / theItem.getS().length();
        bottomItem.setS(newStr + bottomItem.getS());
        int newAreaStartTime = theItem.getEndTime() - newDuration;
        bottomItem.setBt(newAreaStartTime);
        theItem.setS(theItem.getS().substring(0, mergeStringFromIndex));
        theItem.setEt(newAreaStartTime);
        // Per-word timings no longer match the changed text, so both lists are emptied.
        bottomItem.getWordsDuration().clear();
        theItem.getWordsDuration().clear();
        view.onItemsUpdated(theItem, bottomItem, false);
    }

    @Override
    public void mergeIntoPrevious(CaptionItem topItem, CaptionItem theItem, int mergeStringUntilIndex) {
        // Appends the text before mergeStringUntilIndex to topItem and moves the boundary forward
        // by that share of the duration. Example: theItem 1000–4000 ms with "abcdef" and index 2
        // moves "ab"; newDuration = 3000 * 2 / 6 = 1000, so the boundary becomes 2000.
        final int duration = theItem.getEndTime() - theItem.getStartTime();
        if (mergeStringUntilIndex > theItem.getS().length()) {
            LogUtils.logMessage("BatchEditPresenter", "mergeIntoLast error " + "StringIndexOutOfBoundsException index = " + mergeStringUntilIndex + " length = " + theItem.getS().length());
            return;
        }
        String newStr = theItem.getS().substring(0, mergeStringUntilIndex);
        int newDuration = duration * newStr.length() / theItem.getS().length();
        int newAreaStartTime = theItem.getStartTime() + newDuration;
        topItem.setS(topItem.getS() + newStr);
        topItem.setEt(newAreaStartTime);
        theItem.setS(theItem.getS().substring(mergeStringUntilIndex));
        theItem.setBt(newAreaStartTime);
        topItem.getWordsDuration().clear();
        theItem.getWordsDuration().clear();
        view.onItemsUpdated(theItem, topItem, false);
    }

    @Override
    public void setPlaybackSpeed(float playbackSpeed) {
        this.playbackSpeed = playbackSpeed;
    }

    @Override
    public void stopAudio() {
        if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            audioTrack.stop();
        }
    }

    @Override
    public void playCaption(final CaptionItem item) {
        // Pausing continuous playback first keeps the two players from sounding together.
        pause();
        if (audioData == null) {
            return;
        }
        // A MODE_STATIC track holds one fixed buffer, so each caption gets a new track and the
        // previous one is released.
        if (audioTrack != null) {
            if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                audioTrack.stop();
            }
            audioTrack.release();
        }
        int bufferSize;
        // Example: a caption at 1000–3500 ms gives 2500 * 32 = 80000 bytes, later read from byte
        // offset 1000 * 32 = 32000.
        bufferSize = (item.getEndTime() - item.getStartTime()) * (SAMPLE_RATE * 2 / 1000);
        // A caption ending after the audio is cut at durationMs, so the read stays inside
        // audioData.
        if (item.getEndTime() > durationMs) {
            bufferSize = ((int) durationMs - item.getStartTime()) * (SAMPLE_RATE * 2 / 1000);
        }
        if (bufferSize < MIN_BUFFER_SIZE) {
            bufferSize = MIN_BUFFER_SIZE;
        }
        // Speed is applied by raising the track's sample rate, so 1.5 plays at 24000 Hz, which
        // also raises the pitch.
        float realSpeedRate = SAMPLE_RATE * playbackSpeed;
        audioTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                (int) realSpeedRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize,
                AudioTrack.MODE_STATIC
        );

        // The marker counts frames, and a 16-bit mono frame is 2 bytes, so bufferSize / 2 is the
        // last frame and onMarkerReached signals the clip's end.
        audioTrack.setNotificationMarkerPosition(bufferSize / 2);
        audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
            @Override
            public void onMarkerReached(AudioTrack track) {
                view.onPlaybackFinished(item, false);
            }

            @Override
            public void onPeriodicNotification(AudioTrack track) {
            }
        });

        audioTrack.write(audioData, item.getStartTime() * (SAMPLE_RATE * 2 / 1000), bufferSize);

        // A track that failed to initialise is reported as a finished clip, since it is never
        // played and its marker cannot fire.
        if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            view.showToast(Application.appContext.getString(R.string.toast_audio_play_error));
            view.onPlaybackFinished(item, false);
        } else {
            audioTrack.play();
        }
    }

    @Override
    public void prepareAudioFile(MediaFile mediaFile, long workId) {
        final File audioFile = new File(mediaFile.getPath());
        // If a WAV already exists at the path MediaFileManager derives from the source path and
        // size, the FFmpeg step is skipped.
        final File wavFile = new File(MediaFileManager.getWavPath(audioFile.getAbsolutePath(), audioFile.length()));

        if (!wavFile.exists()) {

            // When resolveFilePath gives an empty result, FFmpeg reads the plain file path
            // instead.
            String inputPathStr = FileUtil.resolveFilePath(audioFile.getAbsolutePath(), mediaFile.getUri(), "r");
            if (StringUtils2.isEmpty(inputPathStr)) {
                Log.w(TAG, "prepareAudioFile: do not find video sdf, path = " + audioFile.getPath());
                inputPathStr = audioFile.getPath();
            }
            // Conversion runs asynchronously; the loading indicator shown below is hidden again in
            // onFfmpegFinished.
            FFmpegKit.executeWithArgumentsAsync(buildConvertArgs(inputPathStr, wavFile.getAbsolutePath()),
                    session -> scheduleFfmpegResult(wavFile, workId, session));
            view.showLoading();
        } else {
            loadAudioAsync(wavFile, workId);
        }
    }

    @Override
    public void stopAutoSave(long workId, List<CaptionItem> workCaptions) {
        if (saveHandler != null) {
            // Drops the pending periodic save and queues one final save marked with
            // SAVE_MSG_FINAL_FLAG.
            saveHandler.removeCallbacksAndMessages(null);
            saveHandler.sendMessage(saveHandler.obtainMessage(SAVE_MSG_WHAT, SAVE_MSG_FINAL_FLAG, 0));
            // With the handler cleared, handleMessage skips its reschedule, so the final save is
            // the last one; the thread itself runs until release calls stopSaveThread.
            saveHandler = null;
        }
    }

    @Override
    public void seekTo(int target) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(target);
        }
    }

    @Override
    public void splitItem(CaptionItem theItem, int splitStringIndex) {
        // Cuts theItem at splitStringIndex and creates an item for the tail, timed over the end of
        // the original range in proportion to its characters. Example: 0–4000 ms with "abcdefgh"
        // split at 6 gives "gh"; newAreaDuration = 4000 * 2 / 8 = 1000, so the new item spans
        // 3000–4000.
        int duration = theItem.getEndTime() - theItem.getStartTime();
        String newString = theItem.getS().substring(splitStringIndex, theItem.getS().length());
        int newAreaDuration = duration * newString.length() / theItem.getS().length();
        CaptionItem topItem = new CaptionItem(theItem.getEndTime() - newAreaDuration, theItem.getEndTime());
        topItem.setS(newString);
        theItem.setS(theItem.getS().substring(0, splitStringIndex));
        // The original item now ends where the new item begins.
        theItem.setEt(TimeUtils.formatSrtTime(theItem.getEndTime() - newAreaDuration));
        theItem.getWordsDuration().clear();
        // insert is true because the second item is new and not yet in any list.
        view.onItemsUpdated(theItem, topItem, true);
    }

    @Override
    public void startAutoSave(final long workId, final List<CaptionItem> workCaptions) {
        // Each call creates and starts a new thread for the save loop.
        saveThread = new HandlerThread("HandlerThread: save caption");
        saveThread.start();
        saveHandler = new Handler(saveThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == SAVE_MSG_WHAT) {
                    // A shallow copy, so the list being serialised cannot change size while Gson
                    // walks it; the CaptionItem objects themselves are still shared.
                    LinkedList<CaptionItem> workCaptionsCopy = new LinkedList<>(workCaptions);
                    writeCaptionsFile(workId, workCaptionsCopy);
                    if (saveHandler != null) {
                        saveHandler.sendEmptyMessageDelayed(SAVE_MSG_WHAT, SAVE_DELAY_MS);
                    }
                    if (msg.arg1 == SAVE_MSG_FINAL_FLAG) {
                        // Runs on the save thread, not the main thread, and reports whether this
                        // last write succeeded.
                        view.onSaveFinished(lastSaveOk);
                    }
                }
            }
        };
        // The first save happens after 30 seconds, not immediately.
        saveHandler.sendEmptyMessageDelayed(SAVE_MSG_WHAT, SAVE_DELAY_MS);
    }

    private void onFfmpegFinished(FFmpegSession session, final File wavFile, long workId) {
        view.hideLoading();
        // -9999 stands in for a missing session or return code and is treated as failure.
        int rc = session != null && session.getReturnCode() != null ? session.getReturnCode().getValue() : -9999;
        if (rc != ReturnCode.SUCCESS) {
            view.onAudioPrepareFailed();
            Logger.error("BPCP", "[BPCP] runFFmpegAsync: result = " + (session == null ? -9999 : session.getReturnCode()));
        } else {
            loadAudioAsync(wavFile, workId);
        }
    }

    private void scheduleFfmpegResult(final File wavFile, final long workId, final FFmpegSession session) {
        // The result goes through DelayedTaskScheduler with zero delay instead of being handled
        // inside the FFmpegKit callback.
        DelayedTaskScheduler.postDelayed("", new Runnable() {
            @Override
            public void run() {
                onFfmpegFinished(session, wavFile, workId);
            }

        }, 0);
    }

    // 当前任务所在id
    private void writeCaptionsFile(long workId, List<CaptionItem> captionItems) {
        // A save already in progress makes this call return without writing.
        if (saving.get()) {
            return;
        }
        saving.set(true);
        CaptionResultEntity entity = new CaptionResultEntity();
        entity.setVersion(3);
        entity.setResults(captionItems);
        String json = new Gson().toJson(entity);
        InputStream in = new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
        // One file per work, named after workId, in the app's external files directory and
        // overwritten on each save.
        String fileName = workId + ".json";
        try {
            File parentDir = new File(Application.appContext.getExternalFilesDir(null).getAbsolutePath());
            File textFile = new File(parentDir, fileName);
            FileUtils.copyInputStreamToFile(in, textFile);
            lastSaveOk = true;
        } catch (IOException e) {
            e.printStackTrace();
            lastSaveOk = false;
            FileUtil.closeQuietly(in);
        }
        Logger.debug(TAG, "已保存已编辑的字幕");
        saving.set(false);
    }

    private void stopSaveThread() {
        // quitSafely lets messages already due finish and then ends the looper; delayed saves
        // still pending are discarded.
        saveThread.quitSafely();
        saveThread = null;
        if (saveHandler != null) {
            saveHandler.removeCallbacksAndMessages(null);
            saveHandler = null;
        }
    }

    // Extracts the audio track as 16 kHz mono 16-bit PCM WAV
    private String[] buildConvertArgs(String inputPath, String outputPath) {
        // -vn drops any video stream, and -y lets FFmpeg overwrite an existing output file.
        return new String[]{"-hide_banner", "-i", inputPath, "-vn", "-y", "-acodec", "pcm_s16le", "-ac", "1", "-ar", "16000", outputPath};
    }

    public class AudioLoadTask extends AsyncTask<Void, Void, Void> {

        private File audioFile;

        private long workId;

        public AudioLoadTask(File audioFile, long workId) {
            this.audioFile = audioFile;
            this.workId = workId;
        }

        @Override
        public Void doInBackground(Void... params) {
            InputStream in = null;
            try {
                // The file may be swapped for a mixed project audio file, and onPostExecute hands
                // that same file to the player.
                audioFile = getAudioFile(audioFile.getAbsolutePath(), workId);
                in = FileUtils.openInputStream(audioFile);
                // Skipping the header leaves raw PCM that playCaption can index at 32 bytes per
                // millisecond.
                in.skip(WAV_HEADER_SIZE);
                int audioSize = (int) audioFile.length() - WAV_HEADER_SIZE;
                double usableBuffer = 1.25;
                Runtime rt = Runtime.getRuntime();
                long maxMem = rt.maxMemory();
                long freeMem = maxMem - rt.totalMemory();
                // Buffers only if the heap headroom, maxMemory minus totalMemory, exceeds 1.25
                // times the PCM size, for example 12.5 MB for 10 MB of audio; otherwise audioData
                // is not assigned and only the MediaPlayer can play.
                if (freeMem > audioSize * usableBuffer) {
                    audioData = new byte[audioSize];
                    byte[] buffer = new byte[1024 * 1024];
                    int offset = 0;
                    int numRead = 0;
                    while ((numRead = in.read(buffer)) > 0) {
                        System.arraycopy(buffer, 0, audioData, offset, numRead);
                        offset += numRead;
                    }
                }
                // Example: a 3200044-byte file holds 3200000 PCM bytes, so durationMs = 3200000 /
                // 32 = 100000. It is set even when audioData was not filled.
                durationMs = audioSize / (SAMPLE_RATE * 2 / 1000);
            } catch (IOException | JSONException e) {
                Logger.error("BPCP", "Failed to read", e);
                e.printStackTrace();
            } finally {
                FileUtil.closeQuietly(in);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // Runs on the main thread; the player is prepared even when the PCM was too large to
            // buffer, and the flag tells the view which case applies.
            preparePlayer(audioFile);
            view.onAudioLoaded(audioData != null);
        }
    }

    private File getAudioFile(String path, long workId) throws JSONException {
        // Only a saved work, with workId above 0 and a database record, can be mixed; otherwise
        // the given path comes back unchanged.
        if (workId > 0) {
            DBManager dbManager = DBManager.getInstance();
            VideoWorks videoWorks = dbManager.queryVideoWorksByLocalId(workId);
            if (videoWorks != null) {
                String projectFilePath = ProjectJsonUtils.getVideoEditJsonPath(videoWorks);

                String projectJson = FileUtil.readFileAsText(projectFilePath);
                JSONObject jsonObject = new JSONObject(projectJson);

                List<List<AudioClipInfoEntity>> audioClips = ProjectJsonUtils.parseTracks(jsonObject.optJSONObject("audio"), AudioClipInfoEntity.class);
                List<List<VideoClipInfoEntity>> videoClips = ProjectJsonUtils.parseTracks(jsonObject.optJSONObject("video"), VideoClipInfoEntity.class);
                // Volume and duration come from the first clip of the first video track, and that
                // duration sets the mix length.
                int videoVolume = videoClips.get(0).get(0).getVolume();
                long videoDuration = videoClips.get(0).get(0).getDuration();

                List<AudioClipInfoEntity> audioClipInfos = new ArrayList<>();

                File fileF = new File(path);
                if (fileF.exists()) {
                    // The source WAV joins the mix at full volume only when the video clip is not
                    // muted.
                    if (videoVolume > 0) {
                        AudioClipInfoEntity videoClip = new AudioClipInfoEntity();
                        videoClip.setVolume(100);
                        videoClip.setFilePath(path);
                        videoClip.setBtInFile(0L);
                        videoClip.setDuration(videoDuration);
                        audioClipInfos.add(videoClip);
                    }
                    for (List<AudioClipInfoEntity> audioClipInfoEntities : audioClips) {
                        audioClipInfos.addAll(audioClipInfoEntities);
                    }
                    // 一组AudioClipInfo的md5哈希值
                    String md5Str = null;
                    // Chains an MD5 over each clip's text form, so the same clips in the same
                    // order map to the same cached mix file name.
                    for (AudioClipInfoEntity audioClipInfoEntity : audioClipInfos) {
                        md5Str = Md5Utils.md5Hex(md5Str + audioClipInfoEntity.toString());
                    }

                    String dirPath = ProjectJsonUtils.getMixedAudioDir();
                    File dir = new File(dirPath);
                    if (dir.exists() && dir.isDirectory()) {
                        File mixedAudioFile = new File(dir, md5Str + ".wav");
                        // A mix made earlier for the same clips is reused without exporting again.
                        if (mixedAudioFile.exists())
                            return mixedAudioFile;
                    } else {
                        dir.mkdirs();
                    }
                    String pcmPath = dir.getAbsolutePath() + File.separatorChar + md5Str + ".wav";
                    // If the export fails, the unmixed source path is returned below.
                    boolean flag = AudioClipExporter.exportAudio(audioClipInfos, pcmPath, (int) videoDuration);
                    if (flag) {
                        return new File(pcmPath);
                    }
                }

            }
        }
        return new File(path);
    }

    private void preparePlayer(File audioFile) {
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(audioFile.getAbsolutePath());
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Preparation is asynchronous; onPlayerPrepared receives durationMs from the PCM size,
            // not the player's own duration.
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    view.onPlayStateChanged(false);
                }
            });
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    view.onPlayerPrepared(durationMs);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            // On a bad data source the player is dropped, so play, seek and position calls do
            // nothing.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void queryTranslationStatus(final CaptionItem item, String token, String transKey) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("transKey", transKey);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), new JSONObject(params).toString());
        // Each poll gets a new TranslationQueryCallback carrying the item, token and key, so it
        // can poll again.
        NorvoFenApiClient.getInstance().queryTranslation(token, body).enqueue(new TranslationQueryCallback(this, item, token, transKey));
    }

    BatchEditContract.View2 getView() {
        return view;
    }

    /**
     * Called from RetryRunnable on its background thread to poll the same transKey again.
     */
    void retryTranslationQuery(CaptionItem item, String token, String transKey) {
        queryTranslationStatus(item, token, transKey);
    }
}
