/*
 * Declares the contract between the video picker's presenter and its view. ChooseVideoFragment
 * implements View2 and calls back into Presenter for album selection, the all-videos list and task
 * cleanup.
 */
package cn.norvofen.bigcaption.activities.choosevideo;

import android.content.Context;
import android.os.AsyncTask;

import cn.norvofen.bigcaption.BasePresenter;
import cn.norvofen.bigcaption.BaseView;
import cn.norvofen.bigcaption.models.item.AlbumItem;
import cn.norvofen.bigcaption.models.item.VideoItem;

import java.util.List;

public class ChooseVideoContract {
    public interface Presenter extends BasePresenter {
        void selectAlbum(int position);

        void onAlbumListExpanded();

        void onAlbumListCollapsed();

        void showAllVideos();
        
        /**
         * The fragment passes each running ThumbnailLoadTask here.
         */
        void addTask(AsyncTask task);
        
        void destroy();
    }

    public interface View2 extends BaseView<Presenter> {
        
        void showVideos(List<VideoItem> videos);
        
        //アルバムリスト表示
        void showAlbums(List<VideoItem> videos, List<AlbumItem> albums);

        void showLoading();

        void hideLoading();

        Context getContext();

        /**
         * The fragment answers this with isAdded().
         */
        boolean isActive();

        //アルバムリスト表示
        void showAlbumList();
        //アルバムリスト隠す
        void hideAlbumList();
    }
}
