/*
 * Defines the two sides of the batch caption editor. The view drives the Presenter for full
 * playback, per-caption audio, translation, autosave and split or merge edits. The presenter
 * reports loading, playback, save, translation and edit results back through View2. Split and
 * merge results arrive together in onItemsUpdated.
 */
package cn.norvofen.bigcaption.activities.batchedit;

import cn.norvofen.bigcaption.BasePresenter;
import cn.norvofen.bigcaption.BaseView;
import cn.norvofen.bigcaption.models.MediaFile;
import cn.norvofen.bigcaption.models.item.CaptionItem;

import java.util.List;

public class BatchEditContract {

    public interface Presenter extends BasePresenter {

        void play();

        void pause();

        void seekTo(int target);

        /**
         * srcs holds the source texts, sent as one JSON array; only the first translated text
         * reaches onTranslated.
         */
        void requestTranslation(CaptionItem item, long workId, int srcLang, int destLang, String[] srcs);

        void release();

        int getCurrentPosition();

        void prepareAudioFile(MediaFile mediaFile, long workId);

        void startAutoSave(long workId, List<CaptionItem> workCaptions);

        void stopAutoSave(long workId, List<CaptionItem> workCaptions);

        void playCaption(CaptionItem captionItem);

        void stopAudio();

        void setPlaybackSpeed(float playbackSpeed);

        void splitItem(CaptionItem theItem, int splitStringIndex);

        void mergeIntoNext(CaptionItem bottomItem, CaptionItem theItem, int mergeStringFromIndex);

        void mergeIntoPrevious(CaptionItem topItem, CaptionItem theItem, int mergeStringUntilIndex);
    }


    public interface View2 extends BaseView<Presenter> {

        void onPlayStateChanged(boolean isPlaying);

        void onTranslated(CaptionItem item, String s, boolean showAlreadyTranslated);

        void onPlayerPrepared(long durationMs);

        void hideLoading();

        void showLoading();

        /**
         * The presenter passes whether its most recent caption file write succeeded.
         */
        void onSaveFinished(boolean toast);

        void onAudioLoaded(boolean dataAvailable);

        void onAudioPrepareFailed();

        /**
         * The presenter passes false both when a clip plays to its end and when the clip could not
         * start.
         */
        void onPlaybackFinished(CaptionItem item, boolean fromUser);

        /**
         * insert is true only when item2 is a newly created item, as after a split; merges pass
         * false.
         */
        void onItemsUpdated(CaptionItem item, CaptionItem item2, boolean insert);

        void showToast(String s);
    }
}
