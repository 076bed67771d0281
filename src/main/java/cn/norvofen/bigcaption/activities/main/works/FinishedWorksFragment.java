/*
 * Lists the current user's exported videos, found through MediaStore, in a three-column grid with
 * a footer row, and lets the user open, share or delete each one. Loading runs in LoadWorksTask:
 * doInBackground calls queryLocalWorks off the main thread, and onPostExecute swaps the result
 * into the shared works list that the adapter reads, then stops the refresh spinner. Reloads come
 * from activity creation, the first resume, pull-to-refresh, permission grant, login and export
 * events, and each cancels a running load before starting a new one. One popup and one delete
 * dialog act on selectedWork, which is set when an item's menu is tapped or the item is
 * long-pressed.
 */
package cn.norvofen.bigcaption.activities.main.works;

import androidx.annotation.Nullable;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.ProductDetailActivity;
import cn.norvofen.bigcaption.activities.choosevideo.ChooseVideoActivity;
import cn.norvofen.bigcaption.activities.login.OneKeyLoginActivity;
import cn.norvofen.bigcaption.activities.main.BasePermissionFragment;
import cn.norvofen.bigcaption.adapters.footwrapper.FooterWrapperAdapter;
import cn.norvofen.bigcaption.adapters.WorkAdapter;
import cn.norvofen.bigcaption.db.Works;
import cn.norvofen.bigcaption.event.AccountChangeEvent;
import cn.norvofen.bigcaption.event.ExportSuccessEvent;
import cn.norvofen.bigcaption.models.MediaFile;
import cn.norvofen.bigcaption.utils.LogUtils;
import cn.norvofen.bigcaption.utils.AppPreferences;
import cn.norvofen.bigcaption.utils.StringUtils2;
import cn.norvofen.bigcaption.utils.FileUtil;
import cn.norvofen.bigcaption.utils.WindowUtils;
import cn.norvofen.bigcaption.utils.StringPair;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FinishedWorksFragment extends BasePermissionFragment {
    /**
     * Used as the log tag, and also written into every Works built by queryLocalWorks through
     * setSrtRasrJsonRemotePath.
     */
    public static final String TAG = FinishedWorksFragment.class.getSimpleName();

    /**
     * The same list instance is handed to WorkAdapter, so it is only ever cleared and refilled,
     * never reassigned, and every change must be followed by an adapter notify call.
     */
    private List<Works> works = new ArrayList<>();

    private RecyclerView recyclerView;
    private FooterWrapperAdapter adapter;

    private ConstraintLayout emptyLayout;
    /**
     * An AsyncTask can execute only once, so each reload builds a new instance here; this first
     * one stays PENDING until it is replaced.
     */
    private LoadWorksTask loadTask = new LoadWorksTask();
    private Works selectedWork;
    private SwipeRefreshLayout swipeRefreshLayout;

    //popupWindow
    private PopupWindow popupWindow;

    private Dialog deleteDialog;
    private TextView confirmButton;

    /**
     * Holds the path of a delete that failed so onDeleteFile can retry it; it is reset to null
     * after any successful delete.
     */
    private String pendingDeletePath;

    /**
     * Call after every change to works so the empty placeholder matches the list.
     */
    private void updateEmptyState() {
        if (works.size() > 0) {
            emptyLayout.setVisibility(View.GONE);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On success the media-scanner broadcast for the path lets MediaStore drop the row, so the
     * next query will not list the deleted video again.
     */
    private void deleteVideoFile(String path) {
        boolean res = FileUtil.deleteMediaFile(getActivity(), path);
        if (res) {
            if (getActivity() == null) {
                return;
            }
            getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(new File(path))));
            // May be -1 if the list was reloaded or cleared while the dialog was open; the file is
            // still deleted but no row is touched.
            int index = indexOfVideo(path);
            if (index != -1) {
                works.remove(index);
                // The footer sits right after the last work, so after removal its position equals
                // the new size; e.g. 5 works, delete index 2, 4 remain and the footer is at
                // position 4.
                adapter.notifyItemRemoved(index);
                //update footer
                adapter.notifyItemChanged(works.size());
                updateEmptyState();
            }
            pendingDeletePath = null;
        } else {
            pendingDeletePath = path;
        }
    }

    /**
     * Linear search on exact path text; returns the first match or -1.
     */
    private int indexOfVideo(String videoPath) {
        for (int i = 0; i < works.size(); i++) {
            if (videoPath.equals(works.get(i).getVideoPath())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Runs on the background thread of LoadWorksTask; returns an empty list when the cursor is
     * null or has no rows, sorted newest first by DATE_ADDED.
     */
    private List<Works> queryLocalWorks() {
        List<Works> workList = new ArrayList<>();

        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        List<String> columnList = new ArrayList<>();
        columnList.add(MediaStore.Video.VideoColumns._ID);
        columnList.add(MediaStore.Video.VideoColumns.DURATION);
        columnList.add(MediaStore.Video.VideoColumns.DATA);
        // Only exports under the current user's folder match. E.g. user id 42 gives
        // "%huiyingbig/42/%". This is why the list must reload when the account changes.
        String match = "%huiyingbig/" + AppPreferences.getInstance(Application.appContext).getUserId() + "/%";
        StringBuilder queryClause = new StringBuilder(MediaStore.Video.VideoColumns.DATA);
        queryClause.append(" like ? ");
        String[] queryArgs = new String[]{match};

        // From Android R on, rows with an empty DATA column can still match through RELATIVE_PATH,
        // so the clause becomes "DATA like ? OR RELATIVE_PATH like ?" and both placeholders take
        // the same pattern.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            columnList.add(MediaStore.Images.ImageColumns.RELATIVE_PATH);
            columnList.add(MediaStore.Images.ImageColumns.DISPLAY_NAME);
            queryArgs = new String[]{match, match};
            queryClause.append(" OR ");
            queryClause.append(MediaStore.Images.ImageColumns.RELATIVE_PATH);
            queryClause.append(" like ? ");
        }

        Cursor cursor = null;
        try {
            //query
            cursor = Objects.requireNonNull(getContext()).getContentResolver()
                    .query(uri, columnList.toArray(new String[0]),
                            queryClause.toString(), queryArgs, MediaStore.Video.VideoColumns.DATE_ADDED + " DESC");
            // 获取缩略图的参数
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inSampleSize = 1;

            if (cursor != null && cursor.moveToFirst()) {
                //获取media表中的字段索引
                final int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
                final int durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
                final int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                do {
                    long videoId = cursor.getLong(idColumn);
                    // 视频的时长
                    long duration = cursor.getLong(durationColumn);
                    //视频本地保存路径
                    String videoPath = cursor.getString(dataColumn);

                    Works work = new Works();
                    // MediaStore reports milliseconds; integer division keeps whole seconds, e.g.
                    // 65400 becomes 65.
                    work.setDuration(duration / 1000);
                    work.setSrtRasrJsonRemotePath(TAG);

                    // An empty DATA value is rebuilt from RELATIVE_PATH and DISPLAY_NAME; e.g.
                    // "Movies/huiyingbig/42/" plus "a.mp4" gives "Movies/huiyingbig/42/a.mp4",
                    // which is then prefixed with the external storage path. Before R such rows
                    // are skipped.
                    if (StringUtils2.isEmpty(videoPath)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            videoPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH));
                            if (StringUtils2.isEmpty(videoPath)) {
                                // In a do-while, continue jumps to the moveToNext() condition, so
                                // skipping a row still advances the cursor.
                                continue;
                            }
                            String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME));
                            if (StringUtils2.isEmpty(name)) {
                                continue;
                            }
                            if (videoPath.endsWith(File.separator)) {
                                videoPath = videoPath + name;
                            } else {
                                videoPath = videoPath + File.separator + name;
                            }
                            String sdCardPath = Environment.getExternalStorageDirectory().getPath();
                            if (!videoPath.startsWith(sdCardPath)) {
                                videoPath = sdCardPath + File.separator + videoPath;
                            }
                        } else {
                            continue;
                        }
                    }

                    // Only files that still exist on disk are listed, so stale MediaStore rows are
                    // dropped.
                    File exportedFile = new File(videoPath);
                    if (exportedFile.exists()) {
                        work.setVideoPath(exportedFile.getAbsolutePath());
                        workList.add(work);
                    }
                } while (cursor.moveToNext());
            }
        } catch (SecurityException e) {
            requestStoragePermission();
            LogUtils.logThrowableWithMessage(TAG, e, "not have storage permission");
            return new ArrayList<>();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return workList;
    }

    private void initDeleteDialog() {
        deleteDialog = new Dialog(getActivity());
        deleteDialog.setContentView(R.layout.dialog_common);
        deleteDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        TextView title = deleteDialog.findViewById(R.id.tv_dialog_title);
        title.setText(R.string.confirm_delete);

        // The confirm button gets its listener later, each time delete is chosen, so it acts on
        // whatever selectedWork is at that moment.
        confirmButton = deleteDialog.findViewById(R.id.tv_confirm);
        deleteDialog.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
            }
        });
    }

    private void onStartCreating(View view) {
        if (getActivity() == null) {
            return;
        }
        // A non-empty token counts as logged in; otherwise the login screen opens instead of the
        // video picker.
        if (!"".equals(AppPreferences.getInstance(Application.appContext).getUserToken())) {

            if (!checkStoragePermission()) {
                // 如果没有外部存储的读写权限
                requestStoragePermission();

            } else {
                // select video
                Intent intent = new Intent().setClass(getActivity(), ChooseVideoActivity.class);
                intent.putExtra("EXTRA_PURPOSE", 3);
                // Started through the activity, so the result for this request code is delivered
                // to the activity rather than to this fragment.
                getActivity().startActivityForResult(intent, 11);
            }
        } else {
            Intent intent = new Intent(getActivity(), OneKeyLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Does not stop at the first hit: every item with this video path gets the thumbnail and its
     * row is redrawn.
     */
    private void updateThumbnailPath(String videoPath, String thumbnailPath) {
        for (int i = 0; i < works.size(); i++) {
            if (works.get(i).getVideoPath().equals(videoPath)) {
                works.get(i).setThumbnailCachePath(thumbnailPath);
                adapter.notifyItemChanged(i);
            }
        }
    }

    /**
     * Clearing and refilling keeps the list instance WorkAdapter holds, so the adapter sees the
     * new content.
     */
    private void replaceWorks(List<Works> newList) {
        works.clear();
        works.addAll(newList);
        adapter.notifyDataSetChanged();
        updateEmptyState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_works_finished, container, false);

        recyclerView = view.findViewById(R.id.rv_video_list);

        emptyLayout = view.findViewById(R.id.layout_empty);
        view.findViewById(R.id.tv_start_creating).setOnClickListener(v -> {
            onStartCreating(v);
        });

        swipeRefreshLayout = view.findViewById(R.id.layout_swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A cancelled AsyncTask never calls onPostExecute, so a slower old query cannot
                // overwrite the newer result.
                if (loadTask.getStatus() == AsyncTask.Status.RUNNING) {
                    loadTask.cancel(true);
                }
                loadTask = new LoadWorksTask();
                loadTask.execute();
            }
        });
        initDeleteDialog();

        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.popup_edit_work, null);
        //设置按钮的点击事件
        ((TextView) rootView.findViewById(R.id.tv_popup_top_button)).setText(R.string.share);
        rootView.findViewById(R.id.tv_popup_top_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowUtils.ignoreIfEmpty("clickFinishProductionItemShare");
                //share
                long videoId = FileUtil.getVideoIdByPath(selectedWork.getVideoPath());
                if (videoId > 0) {
                    Uri uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, String.valueOf(videoId));
                    Intent intent = new Intent();
                    intent.setType("video/mp4");
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(Intent.createChooser(intent, getString(R.string.share)));
                } else {
                    Toast.makeText(getContext(), getString(R.string.tips_no_video_found), Toast.LENGTH_SHORT).show();
                }
                popupWindow.dismiss();
            }
        });
        rootView.findViewById(R.id.tv_popup_bottom_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowUtils.ignoreIfEmpty("clickFinishProductionItemDelete");
                //delete
                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View pendingDelete) {
                        //delete video file
                        if (new File(selectedWork.getVideoPath()).exists()) {
                            deleteVideoFile(selectedWork.getVideoPath());
                        }
                        deleteDialog.dismiss();
                    }
                });
                deleteDialog.show();
                popupWindow.dismiss();
            }
        });

        // 获取屏幕的宽高
        DisplayMetrics outMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        // Width of one grid cell: screen width minus two dp_9 margins, split three ways; e.g. 1080
        // px and dp_9 = 27 px gives (1080 - 54) / 3 = 342.
        int itemSize = (outMetrics.widthPixels - getResources().getDimensionPixelOffset(R.dimen.dp_9) * 2) / 3;

        //创建PopupWindow对象
        popupWindow = new PopupWindow(rootView, itemSize - getResources().getDimensionPixelOffset(R.dimen.dp_9),
                getResources().getDimensionPixelOffset(R.dimen.popup_work_height));

        //2.点击外面使其消失
        popupWindow.setOutsideTouchable(true);
        //3.获取焦点
        popupWindow.setFocusable(true);
        //4.设置阴影高度
        popupWindow.setElevation(4);

        // Three columns, matching the divisor used for itemSize.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(layoutManager);

        WorkAdapter workAdapter = new WorkAdapter(works, new WorkAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, Works works) {
                WindowUtils.ignoreIfEmpty("clickFinishProductionItem");
                Intent intent = new Intent(getActivity(), ProductDetailActivity.class);
                intent.putExtra("video_file", new MediaFile(Uri.fromFile(
                        new File(works.getVideoPath())), works.getVideoPath()));
                getActivity().startActivity(intent);
            }
        }, new WorkAdapter.MenuClickListener() {
            @Override
            public void onMenuClick(View anchorView, Works works) {
                WindowUtils.ignoreIfEmpty("clickFinishProductionItemMore");
                selectedWork = works;
                // showAsDropDown aligns the popup's left edge with the anchor's, and the negative
                // x shift moves it left; e.g. itemSize 342, popup 315, anchor 60 gives marginLeft
                // 13 and offsetX 268, so the popup's right edge ends 13 px inside the anchor's
                // right edge.
                int marginLeft = (itemSize - popupWindow.getWidth()) / 2;
                int offsetX = marginLeft + popupWindow.getWidth() - anchorView.getWidth();
                //显示
                popupWindow.showAsDropDown(anchorView, -offsetX, 0);
            }
        }, new WorkAdapter.ItemLongClickListener() {
            @Override
            public void onItemLongClick(View view, Works works) {
                selectedWork = works;
                int marginLeft = (itemSize - popupWindow.getWidth()) / 2;
                int offsetX = marginLeft + popupWindow.getWidth() - view.getWidth();
                // Anchored to the whole item and raised by half a cell so it overlaps the item;
                // when the view is itemSize wide the shift is -marginLeft, which centres the popup
                // in the cell.
                popupWindow.showAsDropDown(view, -offsetX, -itemSize / 2);
            }
        });
        // The wrapper adds a footer row after the works, which is why footer updates use position
        // works.size().
        adapter = new FooterWrapperAdapter(workAdapter);
        recyclerView.setAdapter(adapter);

        return view;
    }

    /**
     * Retries a delete that failed earlier; does nothing when no path is pending.
     */
    public void onDeleteFile() {
        if (pendingDeletePath != null) {
            deleteVideoFile(pendingDeletePath);
        }
    }

    @Override
    public void onDenyStoragePermission() {
        // Only reloads when there is something to clear; without permission doInBackground returns
        // an empty list, so the rows disappear.
        if (isAdded() && works.size() > 0) {
            reloadWorks();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a running load so its result is never applied, and unregisters from EventBus
        // before the fragment goes away.
        if (loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onGrantStoragePermission() {
        super.onGrantStoragePermission();
        if (isAdded()) {
            reloadWorks();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is the guard against double subscription, and the clear-and-reload runs
        // only when registration actually happens; old rows are removed first so they are not
        // shown while the query runs.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);

            if (works.size() != 0) {
                works.clear();
                adapter.notifyDataSetChanged();
            }
            reloadWorks();
        }
    }

    public void reloadWorks() {
        if (loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
        }
        loadTask = new LoadWorksTask();
        loadTask.execute();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccountChange(AccountChangeEvent accountChangeEvent) {
        // Logging in switches the user folder used by the query, so a fresh load is needed;
        // logging out just empties the list without querying.
        if (accountChangeEvent.isLogin()) {
            reloadWorks();
        } else {
            works.clear();
            adapter.notifyDataSetChanged();
            updateEmptyState();
        }
    }

    /**
     * The pair carries the video path first and the thumbnail cache path second.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onThumbnailUpdate(StringPair paths) {
        updateThumbnailPath(paths.getFirst(), paths.getSecond());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onExportSuccess(ExportSuccessEvent event) {
        reloadWorks();
    }

    /**
     * Starts the first load once the host activity exists.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        reloadWorks();
    }

    /**
     * A non-static inner class, so it reaches the fragment's list, adapter and spinner directly;
     * the Integer parameters are not used.
     */
    public class LoadWorksTask extends AsyncTask<Integer, Integer, List<Works>> {

        @Override
        public void onPreExecute() {
        }

        @Override
        public List<Works> doInBackground(Integer... integers) {
            // mHasStoragePermission comes from BasePermissionFragment; without it no query is made
            // and the list shows empty.
            if (mHasStoragePermission) {
                return queryLocalWorks();
            } else {
                return new ArrayList<>();
            }
        }

        @Override
        public void onPostExecute(List<Works> newList) {
            // Runs on the main thread and only for a task that was not cancelled, so the shared
            // list and adapter are changed on the UI thread alone.
            replaceWorks(newList);
            swipeRefreshLayout.setRefreshing(false);
        }
    }
}
