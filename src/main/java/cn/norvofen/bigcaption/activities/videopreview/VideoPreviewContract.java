/*
 * Pairs the presenter and view interfaces of the video preview screen. The fragment implements
 * VideoPreviewView and calls the presenter to prepare playback and to start recognition, upload,
 * work or cancellation. The presenter reports progress and outcomes back through the view's
 * methods.
 */
package cn.norvofen.bigcaption.activities.videopreview;

import android.content.Context;

import cn.norvofen.bigcaption.BasePresenter;
import cn.norvofen.bigcaption.BaseView;
import cn.norvofen.bigcaption.models.MediaFile;

import com.google.android.exoplayer2.SimpleExoPlayer;

public class VideoPreviewContract {

  public interface VideoPreviewPresenter extends BasePresenter {

    int[] getPlayerSize();

    MediaFile getMediaFile();

    void startRecognition(int purpose);

    void uploadVideo();

    void startDirectEdit(int mode);

    void prepareVideo();

    void releaseResources();

    void releaseCallbacks();

    void startWork();

    void showRecognitionResult(String result, int type);

    void cancelWork(Context context);
  }

  public interface VideoPreviewView extends BaseView<VideoPreviewPresenter> {
    void setPlayer(SimpleExoPlayer player);

    void updateProgress(int percent);

    void setupPlayer();

    void setProgressActionText(int resId);

    /**
     * The fragment returns these four values to the calling activity as RESULT_OK.
     */
    void onFinishWithResult(long fileId, String videoName, MediaFile file, String md5);

    void onRecognitionTypeResult(Long orderId, int recognitionType);

    void onExtractResult(String result);

    void onAudioExtracted(String audioPath);

    void showCannotLoadDialog();

    /**
     * A negative duration makes the fragment fall back to its own getVideoDuration value.
     */
    void openPayActivity(long fileId, String audioPath, String videoName, MediaFile file, String md5, String meta, long duration);

    void hidePlayButton();

    void showPlayButton();

    void showProcessing();

    void openClipVideo(long orderId);

    long getVideoId();

    boolean canAttach();

    boolean isActive();

    Context getContext();
  }
}
