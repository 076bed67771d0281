/*
 * Loads the device's videos from MediaStore, leaving out paths that match
 * MediaFileManager.EXCLUDED_PATTERNS, and groups them by bucket into albums for the choose-video
 * view. start() runs LoadVideosTask, whose worker thread fills the shared videos and albums lists
 * through queryAllVideos. onPostExecute then hands both lists to the view on the main thread.
 * selectAlbum reads albums by index, so it relies on a finished load. showAllVideos runs its query
 * on the caller's thread. Every task in tasks is cancelled by destroy().
 */
package cn.norvofen.bigcaption.activities.choosevideo;

import androidx.annotation.NonNull;

import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.manager.MediaFileManager;
import cn.norvofen.bigcaption.models.item.AlbumItem;
import cn.norvofen.bigcaption.models.item.VideoItem;
import cn.norvofen.bigcaption.utils.DelayedTaskScheduler;
import cn.norvofen.bigcaption.utils.LogUtils;
import cn.norvofen.bigcaption.utils.StringUtils2;

import com.google.common.base.Preconditions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChooseVideoPresenter implements ChooseVideoContract.Presenter {
    public static final String TAG = "c";
    private final ChooseVideoContract.View2 view;
    /**
     * Filled by queryAllVideos on the worker thread and read by onPostExecute. The album lists are
     * built by separate queries and are not slices of this list.
     */
    private List<VideoItem> videos = new ArrayList();
    private List<AlbumItem> albums = new ArrayList();
    /**
     * Holds each load task started by start() and each task passed to addTask. destroy() cancels
     * them but never empties the list.
     */
    private List<AsyncTask> tasks = new ArrayList();
    /**
     * Starts true. A load that ends without a SecurityException sets it false, so later start()
     * calls load nothing.
     */
    private boolean needLoad = true;

    public ChooseVideoPresenter(@NonNull ChooseVideoContract.View2 choosevideoView) {
        this.view = Preconditions.checkNotNull(choosevideoView, "chooseVideoView cannot be null!");
        this.view.setPresenter(this);
    }

    /**
     * Linear scan that skips null entries, so each row of queryAllVideos costs one pass over the
     * albums found so far.
     */
    private static boolean containsAlbum(List<AlbumItem> list, long albumId) {
        for (AlbumItem next : list) {
            if (next != null && next.getAlbumId() == albumId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the existing videos, newest first. A non-null selection is wrapped in parentheses
     * and ANDed before the exclusion clauses; null means no extra filter. A SecurityException from
     * the resolver reaches the caller.
     */
    private List<VideoItem> queryVideos(String selection) throws SecurityException {
        int i = 1;
        ArrayList result = new ArrayList();
        Uri contentUri = Build.VERSION.SDK_INT >= 30 ? MediaStore.Video.Media.getContentUri("external") : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        ArrayList projection = new ArrayList();
        projection.add("_id");
        projection.add("duration");
        projection.add("_data");
        // These two columns are asked for only on API 30+, where they rebuild a path for rows
        // whose _data is empty.
        if (Build.VERSION.SDK_INT >= 30) {
            projection.add("relative_path");
            projection.add("_display_name");
        }
        StringBuilder sb = new StringBuilder();
        if (null != selection) {
            sb.append("(").append(selection).append(") AND ");
        }
        // One "NOT LIKE" clause per excluded path pattern
        sb.append("(").append("_data").append(" NOT LIKE ? )");
        // The first clause was appended above, so i starts at 1 and the placeholder count equals
        // EXCLUDED_PATTERNS.length, one ? per selection argument. With 3 patterns this gives
        // "(_data NOT LIKE ? ) AND (_data NOT LIKE ? ) AND (_data NOT LIKE ? )".
        while (true) {
            if (i >= MediaFileManager.EXCLUDED_PATTERNS.length) {
                break;
            }
            sb.append(" AND (").append("_data").append(" NOT LIKE ? )");
            i++;
        }
        // Rows come back sorted by date_added descending. The trailing null is the cancellation
        // signal argument.
        Cursor query = Application.appContext.getContentResolver().query(contentUri, (String[]) projection.toArray(new String[0]), sb.toString(), MediaFileManager.EXCLUDED_PATTERNS, "date_added DESC", null);
        int idColumn = query.getColumnIndexOrThrow("_id");
        int durationColumn = query.getColumnIndexOrThrow("duration");
        int dataColumn = query.getColumnIndexOrThrow("_data");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        if (query.moveToFirst()) {
            do {
                long id = query.getLong(idColumn);
                long duration = query.getLong(durationColumn);
                String filePath = query.getString(dataColumn);
                // Below API 30, a row with an empty _data is skipped. On 30+, relative "Movies/"
                // and name "a.mp4" become "Movies/a.mp4", which is then prefixed with the external
                // storage root plus a separator unless it already starts with that root.
                if (StringUtils2.isEmpty(filePath)) {
                    if (Build.VERSION.SDK_INT < 30) {
                        continue;
                    }
                    String relativePath = query.getString(query.getColumnIndexOrThrow("relative_path"));
                    if (StringUtils2.isEmpty(relativePath)) {
                        continue;
                    }
                    String displayName = query.getString(query.getColumnIndexOrThrow("_display_name"));
                    if (StringUtils2.isEmpty(displayName)) {
                        continue;
                    }
                    if (relativePath.endsWith(File.separator)) {
                        filePath = relativePath + displayName;
                    } else {
                        filePath = relativePath + File.separator + displayName;
                    }
                    String path = Environment.getExternalStorageDirectory().getPath();
                    if (!filePath.startsWith(path)) {
                        filePath = path + File.separator + filePath;
                    }
                    LogUtils.logMessage(TAG, "cannot find data in media store, path = " + filePath);
                }
                // Rows whose file does not exist on disk are dropped, so the result can be shorter
                // than the cursor.
                File file = new File(filePath);
                if (file.exists()) {
                    String absolutePath = file.getAbsolutePath();
                    VideoItem videoItem = new VideoItem();
                    videoItem.setRealPath(absolutePath);
                    videoItem.setDuration(duration);
                    videoItem.setFileUri(Build.VERSION.SDK_INT >= 30 ? ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id) : Uri.fromFile(file));
                    // The thumbnail cache path is keyed by absolute path and file length. It is
                    // stored only if that cached file already exists, otherwise null.
                    File thumbnailFile = new File(MediaFileManager.getCachePath(absolutePath, file.length()));
                    videoItem.setThumbnailCachePath(thumbnailFile.exists() ? thumbnailFile.getPath() : null);
                    result.add(videoItem);
                }
            } while (query.moveToNext());
        }
        query.close();
        return result;
    }

    /**
     * Clears both lists and rebuilds them. The first time a bucket id appears, a second query
     * filtered to that bucket builds the album. Albums therefore appear in the order of each
     * bucket's newest video.
     */
    private void queryAllVideos() throws SecurityException {
        this.videos.clear();
        this.albums.clear();
        Uri contentUri = Build.VERSION.SDK_INT >= 30 ? MediaStore.Video.Media.getContentUri("external") : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        ArrayList projection = new ArrayList();
        projection.add("_id");
        projection.add("duration");
        projection.add("_data");
        projection.add("bucket_display_name");
        projection.add("bucket_id");
        projection.add("_display_name");
        if (Build.VERSION.SDK_INT >= 30) {
            projection.add("relative_path");
        }
        StringBuilder sb = new StringBuilder();
        // One "NOT LIKE" clause per excluded path pattern
        sb.append("(").append("_data").append(" NOT LIKE ? )");
        int i = 1;
        while (i < MediaFileManager.EXCLUDED_PATTERNS.length) {
            sb.append(" AND (").append("_data").append(" NOT LIKE ? )");
            i++;
        }
        Cursor query = Application.appContext.getContentResolver().query(contentUri, (String[]) projection.toArray(new String[0]), sb.toString(), MediaFileManager.EXCLUDED_PATTERNS, "date_added DESC");
        // On any throwable the cursor is closed, a close failure is added as suppressed, and the
        // original is rethrown. On the normal path the cursor is closed after the loop.
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            int idColumn = query.getColumnIndexOrThrow("_id");
            int displayNameColumn = query.getColumnIndexOrThrow("_display_name");
            int durationColumn = query.getColumnIndexOrThrow("duration");
            int dataColumn = query.getColumnIndexOrThrow("_data");
            int bucketNameColumn = query.getColumnIndexOrThrow("bucket_display_name");
            int bucketIdColumn = query.getColumnIndexOrThrow("bucket_id");
            // A fresh cursor sits before the first row, so moveToNext visits every row.
            while (query.moveToNext()) {
                long id = query.getLong(idColumn);
                long duration = query.getLong(durationColumn);
                String filePath = query.getString(dataColumn);
                String displayName = query.getString(displayNameColumn);
                if (StringUtils2.isEmpty(filePath)) {
                    // Unlike queryVideos, the display name is checked before relative_path is
                    // read. An empty name skips the row on API 30+.
                    if (Build.VERSION.SDK_INT < 30 || StringUtils2.isEmpty(displayName)) {
                        continue;
                    }
                    String relativePath = query.getString(query.getColumnIndexOrThrow("relative_path"));
                    if (StringUtils2.isEmpty(relativePath)) {
                        continue;
                    }
                    if (relativePath.endsWith(File.separator)) {
                        filePath = relativePath + displayName;
                    } else {
                        filePath = relativePath + File.separator + displayName;
                    }
                    String path = Environment.getExternalStorageDirectory().getPath();
                    if (!filePath.startsWith(path)) {
                        filePath = path + File.separator + filePath;
                    }
                }
                File file = new File(filePath);
                if (!file.exists()) {
                    continue;
                }
                String absolutePath = file.getAbsolutePath();
                VideoItem videoItem = new VideoItem();
                videoItem.setRealPath(absolutePath);
                videoItem.setDuration(duration);
                videoItem.setFileUri(Build.VERSION.SDK_INT >= 30 ? ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id) : Uri.fromFile(file));
                File thumbnailFile = new File(MediaFileManager.getCachePath(absolutePath, file.length()));
                videoItem.setThumbnailCachePath(thumbnailFile.exists() ? thumbnailFile.getPath() : null);
                this.videos.add(videoItem);
                String bucketName = query.getString(bucketNameColumn);
                long bucketId = query.getLong(bucketIdColumn);
                // The album's count and list come from the per-bucket query, which applies the
                // same exclusion and file-exists checks. So the count can differ from the number
                // of rows for that bucket seen here.
                if (!containsAlbum(this.albums, bucketId)) {
                    List<VideoItem> queryVideos = queryVideos("bucket_id='" + bucketId + "'");
                    AlbumItem albumItem = new AlbumItem();
                    albumItem.setAlbumId(bucketId);
                    albumItem.setAlbumName(bucketName);
                    albumItem.setVideoCount(queryVideos.size());
                    albumItem.setVideoList(queryVideos);
                    this.albums.add(albumItem);
                }
            }
        } catch (Throwable t) {
            if (query != null) {
                try {
                    query.close();
                } catch (Throwable closeError) {
                    t.addSuppressed(closeError);
                }
            }
            throw t;
        }
        query.close();
    }

    @Override
    public void onAlbumListExpanded() {
        this.view.hideAlbumList();
    }

    /**
     * Queries on the calling thread. On SecurityException a toast is shown and the view is not
     * updated.
     */
    @Override
    public void showAllVideos() {
        try {
            this.view.showVideos(queryVideos((String) null));
        } catch (SecurityException e) {
            Toast.makeText(this.view.getContext(), R.string.tips_need_permission, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void destroy() {
        for (AsyncTask cancel : this.tasks) {
            cancel.cancel(true);
        }
    }

    /**
     * Indexes the albums from the last completed load. An index out of range throws
     * IndexOutOfBoundsException.
     */
    @Override
    public void selectAlbum(int i) {
        this.view.showVideos(this.albums.get(i).getVideoList());
    }

    @Override
    public void onAlbumListCollapsed() {
        this.view.showAlbumList();
    }

    /**
     * Each call while needLoad is still true adds and starts another task.
     */
    @Override
    public void start() {
        if (this.needLoad) {
            this.tasks.add(new LoadVideosTask().execute(new Integer[0]));
        }
    }

    @Override
    public void addTask(AsyncTask asyncTask) {
        this.tasks.add(asyncTask);
    }

    /**
     * Inner class that reads and writes the enclosing presenter's fields. Its private constructor
     * lets only the presenter create it.
     */
    public class LoadVideosTask extends AsyncTask<Integer, Integer, String> {
        private LoadVideosTask() {
        }

        @Override
        public void onPreExecute() {
            ChooseVideoPresenter.this.view.showLoading();
        }

        private void showPermissionToast() {
            Toast.makeText(ChooseVideoPresenter.this.view.getContext(), R.string.tips_need_permission, Toast.LENGTH_SHORT).show();
        }

        /**
         * Returns null on success and "permission" on SecurityException. onPostExecute uses that
         * value to decide needLoad. The toast is posted through DelayedTaskScheduler with zero
         * delay instead of being shown on this worker thread.
         */
        @Override
        public String doInBackground(Integer... numArr) {
            try {
                ChooseVideoPresenter.this.queryAllVideos();
                return null;
            } catch (SecurityException e) {
                DelayedTaskScheduler.postDelayed("permission_toast", () -> showPermissionToast(), 0L);
                return "permission";
            }
        }

        @Override
        public void onPostExecute(String str) {
            // This also runs after a SecurityException. The view then gets the cleared lists, and
            // needLoad stays true so that a later start() loads again.
            ChooseVideoPresenter.this.view.showAlbums(ChooseVideoPresenter.this.videos, ChooseVideoPresenter.this.albums);
            ChooseVideoPresenter.this.view.showVideos(ChooseVideoPresenter.this.videos);
            ChooseVideoPresenter.this.view.hideLoading();
            ChooseVideoPresenter.this.needLoad = str != null;
        }
    }
}
