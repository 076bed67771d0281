/*
 * Shows a three-column grid of device videos and a slide-down album list, both filled by calls
 * from the presenter. Tapping a video shorter than five hours opens VideoPreviewActivity for a
 * result. The host activity receives that result, using a request code derived from the
 * EXTRA_PURPOSE it was started with. Thumbnails are decoded off the main thread by
 * ThumbnailLoadTask, and thumbnail path updates arrive over EventBus while the fragment is between
 * onResume and onStop.
 */
package cn.norvofen.bigcaption.activities.choosevideo;

import androidx.annotation.Nullable;
import androidx.annotation.NonNull;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.videopreview.VideoPreviewActivity;
import cn.norvofen.bigcaption.adapters.VideoAdapter;
import cn.norvofen.bigcaption.extendview.CommonDialog;
import cn.norvofen.bigcaption.models.MediaFile;
import cn.norvofen.bigcaption.models.item.AlbumItem;
import cn.norvofen.bigcaption.models.item.VideoItem;
import cn.norvofen.bigcaption.utils.WindowUtils;
import cn.norvofen.bigcaption.utils.StringPair;

import com.bumptech.glide.Glide;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChooseVideoFragment extends Fragment
        implements ChooseVideoContract.View2 {

    /**
     * Set through setPresenter. It is used by onResume, onDestroy and the album row click
     * handlers.
     */
    private ChooseVideoContract.Presenter presenter;
    // ビデオリスト
    private RecyclerView videoRecycler;
    // アルバム......リスト
    private LinearLayout albumList;
    // アルバムリストスクロール設置......ペイン
    private ScrollView albumScroll;
    /**
     * Made visible together with the album list and hidden when the list slides out.
     */
    private View dimView;
    // 読み込み......ダイアログ......ボックス
    private Dialog loadingDialog;
    // サムネイルの長辺の上限
    private int thumbnailSize;

    /**
     * Passed to the VideoAdapter in onCreateView. Each change made here is followed by a matching
     * adapter notify call.
     */
    private List<VideoItem> videos = new ArrayList<>();
    private VideoAdapter adapter;

    // プレビュー画面の多重起動を防ぐ
    private boolean navigating = false;

    /**
     * Builds the dialog without showing it; showLoading and hideLoading reuse this one instance.
     * If the fragment has no host activity, no dialog is built.
     */
    private void showLoadingDialog() {
        if (getActivity() == null) return;

        loadingDialog = new Dialog(getActivity());
        loadingDialog.setContentView(R.layout.dialog_loading);
        loadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Neither Back nor an outside touch can close the dialog, so only hideLoading or onDestroy
        // removes it.
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
    }

    public static ChooseVideoFragment newInstance() {
        return new ChooseVideoFragment();
    }

    private void updateThumbnailPath(String filePath, String thumbnailPath) {
        // Every item whose real path equals filePath is updated, not just the first. Each matching
        // index is refreshed on its own.
        for (int i = 0; i < videos.size(); i++) {
            if (videos.get(i).getRealPath().equals(filePath)) {
                videos.get(i).setThumbnailCachePath(thumbnailPath);
                adapter.notifyItemChanged(i);
            }
        }
    }

    //アルバムリスト表示
    private void slideAlbumsIn(final View albums) {
        // The list slides from its current offset to 0 and is made visible when the animation
        // starts. ViewPropertyAnimator starts on its own, with no start() call.
        albums.animate()
                .translationYBy(-albums.getHeight())
                .translationY(0)
                .setDuration(200)
                .withStartAction(new Runnable() {
                    @Override
                    public void run() {
                        albums.setVisibility(View.VISIBLE);
                    }
                });
    }
    //アルバムリスト隠す
    private void slideAlbumsOut(final View albums) {
        // The list moves up by its own height and is set to GONE only after the animation ends, so
        // it stays visible while it slides.
        albums.animate()
                .translationYBy(0)
                .translationY(-albums.getHeight())
                .setDuration(200)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        albums.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Delivered on the main thread. The first value is matched against each video's real path, and
     * the second becomes that video's thumbnail cache path.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onThumbnailPathUpdated(StringPair message) {
        updateThumbnailPath(message.getFirst(), message.getSecond());
    }

    @Override
    public void setPresenter(@NonNull ChooseVideoContract.Presenter presenter) {
        this.presenter = Preconditions.checkNotNull(presenter);
    }

    @Override
    public void showLoading() {
        loadingDialog.show();
    }

    @Override
    public void hideLoading() {
        // The dialog is dismissed only if it exists, is showing, and the host activity is present
        // and not finishing.
        if (loadingDialog != null && loadingDialog.isShowing() &&
                getActivity() != null && !getActivity().isFinishing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void showVideos(List<VideoItem> videos) {
        if (getActivity() == null) return;
        ((ChooseVideoActivity) getActivity()).expandAlbumList();
        // The old rows are removed first, then the new ones are inserted. For example, with 5 old
        // items and 3 new ones, the adapter first sees an empty list and then an insert of 3 items
        // at position 0.
        this.videos.clear();
        adapter.notifyDataSetChanged();

        this.videos.addAll(videos);
        adapter.notifyItemRangeInserted(0, this.videos.size());
    }

    @Override
    public void showAlbums(List<VideoItem> videos, List<AlbumItem> albums) {
        if (getActivity() == null) return;
        // The list is rebuilt from scratch on each call. The first row stands for all videos; the
        // rows after it follow the order of albums.
        albumList.removeAllViews();

        // 全動画の項目
        View totalVideoView = LayoutInflater.from(getContext()).inflate(R.layout.item_album, null);
        ImageView totalThumbnailView = totalVideoView.findViewById(R.id.iv_album_thumbnail);
        TextView totalNameView = totalVideoView.findViewById(R.id.tv_album_name);
        TextView totalVideoCountView = totalVideoView.findViewById(R.id.tv_album_video_count);
        totalNameView.setText(getString(R.string.album));
        // The count is the size of the full video list passed in, not the sum of the album counts.
        totalVideoCountView.setText(String.valueOf(videos.size()));
        // 先頭の動画をサムネイルにする
        if (videos.size() != 0 && videos.get(0).getRealPath() != null) {
            // The all-videos row uses the first video as its thumbnail, and only if that video has
            // a real path. The task is handed to the presenter once it starts.
            presenter.addTask(new ThumbnailLoadTask(videos.get(0).getFileUri(),totalThumbnailView)
                    .execute());
        }
        totalVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // すべてのビデオを表示する
                if (getActivity() == null) return;
                ((ChooseVideoActivity) getActivity()).showTitle(getString(R.string.album));
                presenter.showAllVideos();
            }
        });
        albumList.addView(totalVideoView);

        // アルバムごとの項目
        for (int i = 0; i < albums.size(); i++) {
            // Copies held for the click listener. position is the index into albums, not into
            // albumList, because the all-videos row sits first in albumList.
            final int position = i;
            final AlbumItem album = albums.get(i);

            View albumView = LayoutInflater.from(getContext()).inflate(R.layout.item_album, null);
            ImageView thumbnailView = albumView.findViewById(R.id.iv_album_thumbnail);
            TextView albumNameView = albumView.findViewById(R.id.tv_album_name);
            TextView videoCountView = albumView.findViewById(R.id.tv_album_video_count);

            videoCountView.setText(String.valueOf(album.getVideoCount()));
            albumNameView.setText(album.getAlbumName());
            if (album.getVideoList().size() != 0) {
                presenter.addTask(new ThumbnailLoadTask(album.getVideoList().get(0).getFileUri(),
                        thumbnailView).execute());
            }

            album.getAlbumId();
            albumView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // アルバムの動画を表示する
                    if (getActivity() == null) return;
                    ((ChooseVideoActivity) getActivity()).showTitle(album.getAlbumName());
                    presenter.selectAlbum(position);
                }
            });
            albumList.addView(albumView);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_choose_video, container, false);
        albumScroll = root.findViewById(R.id.sv_albums_list);
        albumList = root.findViewById(R.id.layout_albums_list);
        dimView = root.findViewById(R.id.view_transparent_black);
        videoRecycler = root.findViewById(R.id.rv_video_list);

        final CommonDialog longVideoDialog = new CommonDialog(getContext(),
                R.layout.dialog_common);
        longVideoDialog.setContent(getString(R.string.error_video_over_five_hours));
        longVideoDialog.setRightText(R.string.i_know);
        longVideoDialog.setLeftText("");
        longVideoDialog.setRightOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                longVideoDialog.dismiss();
            }
        });
        longVideoDialog.setLeftOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                longVideoDialog.dismiss();
            }
        });
        longVideoDialog.setDeleteOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                longVideoDialog.dismiss();
            }
        });

        // Three columns.
        videoRecycler.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        adapter = new VideoAdapter(videos, new VideoAdapter.VideoItemClickListener() {
            @Override
            public void onItemClick(View view, final VideoItem item) {
                if (getActivity() == null) return;
                WindowUtils.ignoreIfEmpty("clickVideoItem");
                // 5時間 (ミリ秒) 未満の動画のみ
                if (item.getDuration() < 18000000) {

                    // Taps made after the preview has been launched are ignored until onResume
                    // clears this flag.
                    if (!navigating) {
                        navigating = true;
                        // The purpose comes from the intent that started the host activity, with 0
                        // as the default. It is passed on to the preview and also picks the
                        // request code.
                        int purpose = getActivity().getIntent().getIntExtra("EXTRA_PURPOSE", 0);

                        Intent intent = new Intent(getActivity(), VideoPreviewActivity.class);
                        intent.putExtra("EXTRA_PURPOSE", purpose);

                        intent.putExtra("video_file", new MediaFile(item
                                .getFileUri(), item.getRealPath()));

                        // The preview is started from the activity, so its result reaches
                        // ChooseVideoActivity.onActivityResult rather than this fragment.
                        getActivity().startActivityForResult(intent, mapPurposeToCode(purpose));
                        if (purpose == 4) {
                            WindowUtils.ignoreIfEmpty("clickVideoMusicItem");
                        }
                    }
                } else {
                    longVideoDialog.show();
                }
            }
        });
        videoRecycler.setAdapter(adapter);

        // Read once here. ThumbnailLoadTask scales each decoded frame against this value.
        thumbnailSize = getResources().getDimensionPixelOffset(R.dimen.popup_work_width);

        showLoadingDialog();

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the loading dialog along with the fragment, then lets the presenter release its
        // work.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }

        if (presenter != null) {
            presenter.destroy();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // EventBus throws if the same subscriber registers twice, so registration is skipped when
        // it is still active.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Clears the flag when the user comes back from the preview, so another video can be
        // opened.
        navigating = false;
        presenter.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean isActive() {
        return isAdded();
    }

    @Override
    public void showAlbumList() {
        slideAlbumsIn(albumScroll);
        dimView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideAlbumList() {
        dimView.setVisibility(View.GONE);
        slideAlbumsOut(albumScroll);
    }

    // 起動目的からリクエストコードを決める
    private int mapPurposeToCode(final int purpose) {

        // For example, purposes 0 and 3 give 2, purpose 4 gives 9, and any other value, such as 1,
        // gives 8. ChooseVideoActivity branches on exactly these codes.
        switch (purpose) {
            case 0:
            case 3:
                return 2;

            case 4:
                return 9;

            default:
                return 8;
        }
    }

    // 動画のフレームからサムネイルを作る
    public class ThumbnailLoadTask extends AsyncTask<String, Integer, Bitmap> {
        private Uri uri;

        private ImageView imageView;

        public ThumbnailLoadTask(Uri uri, ImageView imageView) {
            this.uri = uri;
            this.imageView = imageView;
        }

        @Override
        public Bitmap doInBackground(String... params){
            MediaMetadataRetriever retriever = new
                    MediaMetadataRetriever();
            Bitmap bitmap = null;
            try {
                // With no context it returns null, and the finally block still releases the
                // retriever.
                if (getContext() == null) return null;
                retriever.setDataSource(getContext(), uri);

                // The time is given in microseconds, so this asks for the sync frame closest to
                // the very start of the video.
                bitmap = retriever.getFrameAtTime(1,
                        MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (RuntimeException | java.io.IOException ex) {
                    ex.printStackTrace();
                }
            }
            // 長辺を thumbnailSize に収める
            if (bitmap != null) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int maxSize = Math.max(width, height);
                // Example: a 1920x1080 frame with thumbnailSize 480 gives ratio 0.25, so the frame
                // is scaled to 480x270. Frames whose longer side is already at or under the limit
                // are left as they are.
                if (maxSize > thumbnailSize) {
                    float ratio = (float) thumbnailSize / (float) maxSize;
                    bitmap = Bitmap
                            .createScaledBitmap(bitmap, Math.round(ratio * width),
                                    Math.round(ratio * height), true);
                }
            }
            return bitmap;
        }


        @Override
        public void onPostExecute(Bitmap bitmap) {
            // Runs on the main thread. Nothing is loaded once the host activity is gone, finishing
            // or destroyed, so Glide is never started for a dead activity.
            if (getActivity() == null || getActivity().isFinishing() ||
                    getActivity().isDestroyed()) return;
            if (bitmap != null && imageView.getContext() != null) {
                Glide.with(imageView.getContext())
                        .load(bitmap)
                        .into(imageView);
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }
    }
}
