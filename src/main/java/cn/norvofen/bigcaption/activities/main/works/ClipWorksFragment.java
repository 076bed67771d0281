/*
 * Lists the user's saved video projects in a three-column grid and lets them open, edit or delete
 * each one. A LoadWorksTask runs queryLocalWorks on a background thread. That method reads every
 * VideoWorks row, deletes rows whose project JSON is gone, and builds or reuses one Works item per
 * project; replaceWorks then shows the result on the main thread. When a project's caption order
 * has no recognition result, bindRecoState queues the order with WorksHandler. The handler polls
 * the server every ten seconds while the fragment is started and reports each finished order back
 * so its cell is refreshed. EventBus delivers account and thumbnail changes between onResume and
 * onDestroy.
 */
package cn.norvofen.bigcaption.activities.main.works;

import androidx.annotation.Nullable;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import cn.norvofen.bigcaption.activities.choosevideo.ChooseVideoActivity;
import cn.norvofen.bigcaption.activities.clipvideo.ClipVideoActivity;
import cn.norvofen.bigcaption.activities.clipvideo.vm.ResultCallback;
import cn.norvofen.bigcaption.activities.login.OneKeyLoginActivity;
import cn.norvofen.bigcaption.activities.main.BasePermissionFragment;
import cn.norvofen.bigcaption.activities.song.SongLyricActivity;
import cn.norvofen.bigcaption.activities.song.SongSearchActivity;
import cn.norvofen.bigcaption.adapters.WorkAdapter;
import cn.norvofen.bigcaption.api.NorvoFenApiClient;
import cn.norvofen.bigcaption.db.DBManager;
import cn.norvofen.bigcaption.db.VideoWorks;
import cn.norvofen.bigcaption.db.Works;
import cn.norvofen.bigcaption.event.AccountChangeEvent;
import cn.norvofen.bigcaption.manager.AccountManager;
import cn.norvofen.bigcaption.models.OrderEntity;
import cn.norvofen.bigcaption.utils.AppPreferences;
import cn.norvofen.bigcaption.utils.WindowUtils;
import cn.norvofen.bigcaption.utils.FileUtil;
import cn.norvofen.bigcaption.utils.LogUtils;
import cn.norvofen.bigcaption.utils.Logger;
import cn.norvofen.bigcaption.utils.ProjectJsonUtils;
import cn.norvofen.bigcaption.utils.StringPair;
import cn.norvofen.bigcaption.utils.StringUtils2;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import rx.Emitter;
import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ClipWorksFragment extends BasePermissionFragment {
    private static final String TAG = ClipWorksFragment.class.getSimpleName();
    /**
     * Backing list handed to WorkAdapter as the same instance, so it is only cleared and refilled
     * in place. queryLocalWorks also reads a copy of it to reuse items built by an earlier load.
     */
    private final List<Works> worksList = new ArrayList<>();
    private WorkAdapter adapter;
    private ConstraintLayout emptyLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * An AsyncTask instance can execute only once, so every reload assigns a fresh instance here
     * before executing it.
     */
    private LoadWorksTask loadTask = new LoadWorksTask();

    /**
     * Item most recently targeted by a tap, the menu button or a long press. Edit and delete act
     * on it, and emitCaptionUpdates takes and clears it after the user returns.
     */
    private Works selectedWorks;
    private PopupWindow popupWindow;
    private Dialog deleteDialog;
    private WorksHandler messageHandler;
    /**
     * Each subscribe runs emitCaptionUpdates again on an io thread and delivers the changed
     * position on the main thread.
     */
    private Observable<Integer> itemChangeObservable;
    private TextView confirmButton;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load. onCreateView has already run by now, so the adapter and refresh layout
        // that onPostExecute touches exist.
        loadTask.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_clip_works, container, false);
        RecyclerView rvList = root.findViewById(R.id.rv_video_list);
        emptyLayout = root.findViewById(R.id.layout_empty);
        messageHandler = new WorksHandler();
        // The handler passes the clip order id of each finished caption order, which marks the
        // matching cell.
        messageHandler.setCompleteListener(objects -> onOrderEvent(objects));

        // Fires when the database has projects while the empty view was showing, and asks for a
        // reload.
        messageHandler.setEmptyCheckListener(objects -> onLoadRequested(objects));
        root.findViewById(R.id.tv_start_creating).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) {
                    return;
                }
                // An empty stored token is treated as logged out, so the login screen opens
                // instead of the video picker.
                if ("".equals(AppPreferences.getInstance(Application.appContext).getUserToken())) {
                    Intent intent = new Intent(getActivity(), OneKeyLoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    if (!checkStoragePermission()) {
                        requestStoragePermission();
                    } else {
                        Intent intent = new Intent(getActivity(), ChooseVideoActivity.class);
                        intent.putExtra("EXTRA_PURPOSE", 3);
                        // Started from the host activity, so the result for request code 11
                        // reaches the activity's onActivityResult rather than this fragment's.
                        getActivity().startActivityForResult(intent, 11);
                    }
                }
            }
        });
        swipeRefreshLayout = root.findViewById(R.id.layout_swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (loadTask.getStatus() == AsyncTask.Status.RUNNING) {
                    // A cancelled AsyncTask skips onPostExecute, so only the new task below
                    // replaces the list and stops the refresh spinner.
                    loadTask.cancel(true);
                }
                loadTask = new LoadWorksTask();
                loadTask.execute();
            }
        });
        createDeleteDialog();
        View popupLayout = LayoutInflater.from(getActivity()).inflate(R.layout.popup_edit_work, null);
        popupLayout.findViewById(R.id.tv_popup_top_button).setOnClickListener(v -> onEditClick(v));
        popupLayout.findViewById(R.id.tv_popup_bottom_button).setOnClickListener(v -> onDeleteClick(v));
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // width of one grid column
        final int columnWidth = (metrics.widthPixels - getResources().getDimensionPixelOffset(R.dimen.dp_9) * 2) / 3;
        // The popup is one dp_9 narrower than a column. For example, with a 1080 px screen and
        // dp_9 at 27 px, the column is (1080 - 54) / 3 = 342 and the popup is 315 wide.
        popupWindow = new PopupWindow(popupLayout, columnWidth - getResources().getDimensionPixelOffset(R.dimen.dp_9),
                getResources().getDimensionPixelOffset(R.dimen.popup_work_height));
        popupWindow.setOutsideTouchable(true);
        // A focusable popup with outside touch enabled is dismissed by a tap outside it or by the
        // back key.
        popupWindow.setFocusable(true);
        popupWindow.setElevation(4.0F);
        rvList.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        adapter = new WorkAdapter(worksList,
                new WorkAdapter.ItemClickListener() {
                    @Override
                    public void onItemClick(View view, Works item) {
                        openWork(item);
                    }
                },
                new WorkAdapter.MenuClickListener() {
                    @Override
                    public void onMenuClick(View view, Works item) {
                        WindowUtils.ignoreIfEmpty("clickMyProductionItemMore");
                        selectedWorks = item;
                        // showAsDropDown places the popup's left edge at the anchor's left plus
                        // the offset, so the popup's right edge lands half the column gap inside
                        // the anchor's right edge. With column 342, popup 315 and a 60 px button,
                        // xOffset = 13 + 315 - 60 = 268, and the right edge sits 13 px left of the
                        // button's right.
                        int xOffset = (columnWidth - popupWindow.getWidth()) / 2 + popupWindow.getWidth() - view.getWidth();
                        popupWindow.showAsDropDown(view, -xOffset, 0);
                    }
                },
                new WorkAdapter.ItemLongClickListener() {
                    @Override
                    public void onItemLongClick(View anchor, Works item) {
                        selectedWorks = item;
                        int xOffset = (columnWidth - popupWindow.getWidth()) / 2 + popupWindow.getWidth() - anchor.getWidth();
                        // Horizontal placement is the same as for the menu button. The vertical
                        // offset of minus half a column lifts the popup up over the pressed cell
                        // instead of below it.
                        popupWindow.showAsDropDown(anchor, -xOffset, -columnWidth / 2);
                    }
                }
        );
        rvList.setAdapter(adapter);
        // The emitter sends at most one position per subscription.
        itemChangeObservable = Observable.<Integer>create(emitter -> emitCaptionUpdates(emitter),
                Emitter.BackpressureMode.ERROR)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        return root;
    }

    @Override
    public void onDenyStoragePermission() {
        if (isAdded()) {
            if (worksList.size() > 0) {
                // Reloading without permission makes LoadWorksTask return an empty list, which
                // clears the works still on screen. An already empty grid is left alone.
                reloadWorks();
            }
        }
    }

    private void updateEmptyView() {
        if (worksList.size() > 0) {
            emptyLayout.setVisibility(View.GONE);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    private void replaceWorks(List<Works> list) {
        worksList.clear();
        worksList.addAll(list);
        adapter.notifyDataSetChanged();
        updateEmptyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
        }
        // Paired with the registration in onResume. Nothing unregisters before this, so
        // registration lasts across stop and resume.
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
        // Because registration lasts until onDestroy, this branch runs only on the first resume of
        // the fragment. It clears the grid and starts a fresh load, which cancels the one started
        // in onActivityCreated if it is still running.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
            if (worksList.size() != 0) {
                worksList.clear();
                adapter.notifyDataSetChanged();
            }
            reloadWorks();
        }
        // A remembered item means the user left to open or act on a work. Its caption state is
        // re-read off the main thread and its cell refreshed, and any popup or dialog left open is
        // closed.
        if (selectedWorks != null) {
            itemChangeObservable.subscribe(index -> notifyItemChangedAt(index));
            popupWindow.dismiss();
            deleteDialog.dismiss();
        }
        // Tells the handler to un-pause and restart polling, and whether the empty view is
        // showing.
        Message message = messageHandler.obtainMessage();
        message.what = WorksHandler.MSG_RESUME;
        message.arg1 = emptyLayout.getVisibility();
        messageHandler.sendMessage(message);
    }

    @Override
    public void onStop() {
        // The handler sets paused and drops every queued poll and empty check, so no requests run
        // while the fragment is stopped.
        messageHandler.sendEmptyMessage(WorksHandler.MSG_PAUSE);
        super.onStop();
    }

    private List<Works> queryLocalWorks() {
        // getInstance is called only for its side effect when no positive user id is set; its
        // result is discarded.
        if (AccountManager.userId <= 0)
            AccountManager.getInstance();

        List<VideoWorks> videoWorksList = DBManager.getInstance().queryAllVideoWorks();
        Map<Long, Works> videoWorksMap = new HashMap<>();
        // Iterates a snapshot, because this runs on a background thread while the adapter owns the
        // live list.
        List<Works> currentList = new ArrayList<>(worksList);
        for (Works clipVideo : currentList) {
            if (clipVideo != null) {
                // Keyed by order id, which for these items is the VideoWorks local id set below.
                // Items from an earlier load are reused with their thumbnail and state intact.
                videoWorksMap.put(clipVideo.getOrderId(), clipVideo);
            }
        }
        List<Works> temp = new ArrayList<>();
        String jsonStr;
        String videoFile;
        for (VideoWorks videoWorks : videoWorksList) {
            String jsonPath = ProjectJsonUtils.getVideoEditJsonPath(videoWorks);
            if (StringUtils2.isEmpty(jsonPath)) {
                // Rows without a JSON path or file are deleted from the database, so they are gone
                // for good, not just hidden.
                DBManager.getInstance().deleteVideoWorksByLocalId(videoWorks.getLocalId());
                continue;
            }

            File videoWorksJson = new File(jsonPath);
            if (!videoWorksJson.exists() || !videoWorksJson.isFile()) {
                DBManager.getInstance().deleteVideoWorksByLocalId(videoWorks.getLocalId());
                continue;
            }

            // A reused item skips reading the JSON and the video file checks below.
            Works clipVideoWorks = videoWorksMap.get(videoWorks.getLocalId());
            if (clipVideoWorks != null) {
                temp.add(clipVideoWorks);
            } else {
                jsonStr = FileUtil.readFileAsText(jsonPath);
                if (StringUtils2.isEmpty(jsonStr)) {
                    continue;
                }
                try {
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    // Reads video.tracks[0].chunks[0]. Any missing level gives a null, and the
                    // resulting exception is caught below, so the project is logged and left out.
                    JSONObject chunkObj = jsonObject.optJSONObject("video").optJSONArray("tracks").optJSONObject(0).optJSONArray("chunks").optJSONObject(0);
                    videoFile = chunkObj.optString("filePath");
                    long duration = chunkObj.optLong("duration", 0);
                    if (StringUtils2.isEmpty(videoFile)) {
                        continue;
                    }
                    File videoFileFile = new File(videoFile);
                    if (!videoFileFile.exists() || videoFileFile.isDirectory()) {
                        continue;
                    }
                    // the identifier holds the source file size; skip works whose video has changed
                    String identifier = chunkObj.optString("identifier");
                    if (!StringUtils2.isEmpty(identifier)) {
                        long identifierLong = StringUtils2.parseLongOrDefault(identifier, 0);
                        // An identifier of 0 or one that cannot be parsed skips the check. For
                        // example, identifier "1048576" keeps a file of 1048576 bytes but skips
                        // one of 1048577.
                        if (identifierLong != 0 && identifierLong != videoFileFile.length()) {
                            continue;
                        }
                    }
                    clipVideoWorks = new Works();
                    clipVideoWorks.setOrderId(videoWorks.getLocalId());
                    // Integer division by 1000 truncates, so 65432 is stored as 65.
                    clipVideoWorks.setDuration(duration / 1000L);
                    clipVideoWorks.setVideoPath(videoFile);
                    clipVideoWorks.setSrtRasrJsonRemotePath(TAG);


                    temp.add(clipVideoWorks);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.error(TAG, "JSON error");
                    LogUtils.logThrowableWithMessage(TAG, e, "videoWorks.getLocalId() = " + videoWorks.getLocalId() + "  jsonString = " + jsonStr);
                    if (clipVideoWorks != null) {
                        temp.remove(clipVideoWorks);
                    }
                    continue;
                }
            }
            // Runs for reused items as well as new ones, so every load refreshes recognition state
            // and may queue the order for polling.
            if (videoWorks.getCaptionOrderId() > 0) {
                long captionOrderId = videoWorks.getCaptionOrderId();
                bindRecoState(clipVideoWorks, captionOrderId, videoWorks.getLocalId());
            }
        }
        // newest first
        Collections.sort(temp, (first, second) -> (int) (-first.getOrderId() + second.getOrderId()));
        return temp;
    }

    private void createDeleteDialog() {
        if (getActivity() == null) {
            return;
        }
        deleteDialog = new Dialog(getActivity());
        deleteDialog.setContentView(R.layout.dialog_common);
        // A transparent window background lets the dialog layout's own shape show.
        deleteDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        TextView title = deleteDialog.findViewById(R.id.tv_dialog_title);
        title.setText(R.string.confirm_delete);
        // Its click action is set each time onDeleteClick shows the dialog.
        confirmButton = deleteDialog.findViewById(R.id.tv_confirm);
        deleteDialog.findViewById(R.id.tv_cancel).setOnClickListener(v -> deleteDialog.dismiss());
    }

    /**
     * Linear search for the first item with this order id. Returns -1 when none matches.
     */
    private int indexOfOrderId(long orderId) {
        for (int i = 0; i < worksList.size(); i++) {
            if (orderId == worksList.get(i).getOrderId()) {
                return i;
            }
        }
        return -1;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccountChanged(AccountChangeEvent ev) {
        if (ev.isLogin()) {
            reloadWorks();
        } else {
            worksList.clear();
            adapter.notifyDataSetChanged();
            updateEmptyView();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onThumbnailUpdated(StringPair event) {
        // The first value is matched against each item's video path, and the second becomes its
        // thumbnail path.
        updateThumbnailPath(event.getFirst(), event.getSecond());
    }

    private void onOrderEvent(Object[] objects) {
        // Element 0 is the boxed clip order id passed by the handler's onNext.
        long orderId = (Long) objects[0];
        markCacheDirOfOrder(orderId);
    }

    private void onLoadRequested(Object[] objects) {
        // A load that is already running will pick up the new rows anyway, so it is not cancelled
        // and restarted.
        if (loadTask == null || loadTask.getStatus() != AsyncTask.Status.RUNNING) {
            reloadWorks();
        }
    }

    private void onEditClick(View view) {
        WindowUtils.ignoreIfEmpty("clickMyProductionItemEdit");
        openWork(selectedWorks);
        popupWindow.dismiss();
    }

    /**
     * Only the project JSON file is deleted here. The next queryLocalWorks finds the file missing
     * and deletes the database row. The cell is removed only if the file delete succeeded, and the
     * dialog closes either way.
     */
    private void deleteSelectedWork(View view) {
        long clipVideoId = selectedWorks.getOrderId();
        VideoWorks videoWorks = DBManager.getInstance().queryVideoWorksByLocalId(clipVideoId);
        if (videoWorks != null) {
            String editJsonPath = ProjectJsonUtils.getVideoEditJsonPath(videoWorks);
            File videoEditJson = new File(editJsonPath);
            if (videoEditJson.exists()) {
                boolean deleted = videoEditJson.delete();
                if (deleted) {
                    int index = indexOfOrderId(selectedWorks.getOrderId());
                    if (index != -1) {
                        worksList.remove(index);
                        adapter.notifyItemRemoved(index);
                        updateEmptyView();
                    }
                }
            }
        }
        deleteDialog.dismiss();
    }

    private void onDeleteClick(View view) {
        WindowUtils.ignoreIfEmpty("clickMyProductionItemDelete");
        // The listener is reset on every show, so confirming always acts on the item selected at
        // that moment.
        confirmButton.setOnClickListener(v -> deleteSelectedWork(v));
        deleteDialog.show();
        popupWindow.dismiss();
    }

    /**
     * Runs on an io thread. It takes and clears selectedWorks so a later resume does not repeat
     * the work.
     */
    private void emitCaptionUpdates(Emitter emitter) {
        Works work = selectedWorks;
        selectedWorks = null;
        if (work == null) {
            return;
        }

        // If a reload has dropped the item, its position is -1 and nothing is emitted.
        int pos = worksList.indexOf(work);
        if (pos < 0) {
            return;
        }

        long clipId = work.getOrderId();
        VideoWorks videoWorks = DBManager.getInstance().queryVideoWorksByLocalId(clipId);
        // A position is emitted only when the project has a caption order. bindRecoState updates
        // the item's fields first, so the refreshed cell shows the new state.
        if (videoWorks != null) {
            long captionId = videoWorks.getCaptionOrderId();
            if (captionId > 0) {
                bindRecoState(work, captionId, videoWorks.getLocalId());
                emitter.onNext(pos);
            }
        }
    }

    private void notifyItemChangedAt(Integer index) {
        if (index != null && index >= 0) {
            adapter.notifyItemChanged(index);
        }
    }

    private void updateThumbnailPath(String videoPath, String thumbnailPath) {
        for (int i = 0; i < worksList.size(); i++) {
            // Every item with this video path is updated; there is no break after the first match.
            if (worksList.get(i).getVideoPath().equals(videoPath)) {
                worksList.get(i).setThumbnailCachePath(thumbnailPath);
                adapter.notifyItemChanged(i);
            }
        }
    }

    private void markCacheDirOfOrder(long orderId) {
        for (int i = 0; i < worksList.size(); i++) {
            if (worksList.get(i).getOrderId() == orderId) {
                // Gives the item a non-empty remote path, the cache directory, and refreshes only
                // the first matching cell.
                worksList.get(i).setSrtRasrJsonRemotePath(Application.appContext.getCacheDir().getPath());
                adapter.notifyItemChanged(i);
                break;
            }
        }
    }

    public void reloadWorks() {
        if (loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
        }
        loadTask = new LoadWorksTask();
        loadTask.execute();
    }

    private void openWork(Works item) {
        selectedWorks = item;
        // For reco type 2 the local subtitle path decides the screen: empty opens song search, a
        // ".json.tmp" suffix opens the lyric screen from the temp file, and anything else opens
        // the clip editor. Other types always open the clip editor.
        if (item.getRecoType() == 2) {
            String srtJsonLocalPath = item.getSrtJsonLocalPath();
            if (srtJsonLocalPath == null || srtJsonLocalPath.isEmpty()) {
                openSongSearch(item.getOrderId());
            } else if (srtJsonLocalPath.endsWith(".json.tmp")) {
                openSongLyric(item.getOrderId());
            } else {
                openClipVideo(item.getOrderId());
            }
        } else {
            openClipVideo(item.getOrderId());
        }
    }

    private void openClipVideo(long orderId) {
        Intent intent = new Intent(getActivity(), ClipVideoActivity.class);
        intent.putExtra("video_order_id", orderId);
        getActivity().startActivity(intent);
    }

    private void openSongLyric(long orderId) {
        // Both song screens receive the caption order id stored on the project row, not the clip's
        // local id.
        VideoWorks videoWorks = DBManager.getInstance().queryVideoWorksByLocalId(orderId);
        Intent intent = new Intent(getActivity(), SongLyricActivity.class);
        intent.putExtra("extra_order_id", videoWorks.getCaptionOrderId());
        intent.putExtra("extra_start_from_tmp_file", true);
        intent.putExtra("extra_start_from_auto_reco", true);
        startActivity(intent);
    }

    private void openSongSearch(long orderId) {
        VideoWorks videoWorks = DBManager.getInstance().queryVideoWorksByLocalId(orderId);
        Intent intent = new Intent(getActivity(), SongSearchActivity.class);
        intent.putExtra("extra_order_id", videoWorks.getCaptionOrderId());
        intent.putExtra("extra_from_auto_reco", false);
        startActivity(intent);
    }

    private void bindRecoState(Works items, long orderId, long clipOrderId) {
        // The caption order row supplies the reco type and both subtitle paths, which are copied
        // onto the list item.
        Works orderDetailDB = DBManager.getInstance().queryWorksById(orderId);
        if (orderDetailDB != null) {
            items.setRecoType(orderDetailDB.getRecoType());
            items.setSrtRasrJsonRemotePath(orderDetailDB.getSrtRasrJsonRemotePath());
            items.setSrtJsonLocalPath(orderDetailDB.getSrtJsonLocalPath());
            // recognition result not available yet: queue the order for polling
            if (orderDetailDB.getRecoType() != 2 && StringUtils2.isEmpty(orderDetailDB.getSrtJsonLocalPath())
                    && StringUtils2.isEmpty(orderDetailDB.getSrtRasrJsonRemotePath())) {
                Message message = Message.obtain();
                Bundle bundle = new Bundle();
                // The handler keys its pending map by the caption order id and maps it to the
                // clip's local id, which is what the fragment needs to find the cell.
                bundle.putLong(WorksHandler.KEY_ORDER_ID, orderId);
                bundle.putLong(WorksHandler.KEY_CLIP_ORDER_ID, clipOrderId);
                message.setData(bundle);
                message.what = WorksHandler.MSG_ADD_PENDING;
                messageHandler.sendMessage(message);
            }
        }
    }

    /**
     * Polls the server for caption orders until they finish. It handles messages on the looper of
     * the thread that created it, here the main thread. A paused flag and a map of pending caption
     * order ids to clip ids are its only state.
     */
    public static class WorksHandler extends Handler {
        private static final int MSG_ADD_PENDING = 1;
        private static final int MSG_PAUSE = 2;
        private static final int MSG_RESUME = 3;
        private static final int MSG_POLL = 5;
        private static final int MSG_CHECK_EMPTY = 6;
        private static final String KEY_ORDER_ID = "orderId";
        private static final String KEY_CLIP_ORDER_ID = "clipOrderId";

        /**
         * Concurrent because pollOrderDetails reads the keys on an io thread while messages change
         * the map on the handler's looper.
         */
        private final Map<Long, Long> pendingClipOrders = new ConcurrentHashMap<>();
        private ResultCallback completeListener;
        private ResultCallback emptyCheckListener;
        private boolean paused = false;
        /**
         * Each subscribe makes one request on an io thread and delivers results on this handler's
         * looper.
         */
        private final Observable<Long> pollObservable = Observable.<Long>create(
                emitter -> pollOrderDetails(emitter), Emitter.BackpressureMode.ERROR
        ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.from(getLooper()));

        private void pollOrderDetails(Emitter<Long> emitter) {
            // Returns without completing when nothing is pending or the handler is paused, so no
            // follow-up poll is scheduled from this round.
            if (pendingClipOrders.size() == 0 || paused) {
                return;
            }

            Set<Long> orderIds = pendingClipOrders.keySet();
            JSONArray orderIdsJSON = new JSONArray(orderIds);
            Map<String, Object> bodyMap = new HashMap<>();
            // The body is {"ids": [...]} listing every pending caption order id.
            bodyMap.put("ids", orderIdsJSON);
            JSONObject orderDetail;
            RequestBody body = RequestBody.create(MediaType.parse(
                    "application/json"), (new JSONObject(bodyMap)).toString()
            );
            try {
                Response<ResponseBody> res = NorvoFenApiClient
                        .getInstance()
                        .getOrderDetailByIds(body).execute();
                if (res.body() != null) {
                    orderDetail = new JSONObject(res.body().string());
                    // Only code 0 is treated as success; a missing code counts as -1.
                    if (orderDetail.optInt("code", -1) == 0) {
                        String ordersStr = orderDetail.optJSONObject("data")
                                .optString("orders");
                        List<OrderEntity> rasrOrders = new Gson()
                                .fromJson(ordersStr, new OrderEntityListTypeToken(this).getType()
                                );
                        for (OrderEntity orderEntity : rasrOrders) {
                            // An order counts as finished when its reco type is 2 or either remote
                            // subtitle path is set. Unfinished orders stay pending.
                            if (orderEntity.getRecoType() == 2 || !StringUtils2.isEmpty(orderEntity.getRemoteUserJsonPath())
                                    || !StringUtils2.isEmpty(orderEntity.getRemoteAsrJsonPath())) {
                                DBManager dbManager = DBManager.getInstance();
                                Works works = dbManager.queryWorksById(orderEntity.getOrderId());
                                if (works != null) {
                                    // The user-edited path is preferred; the ASR path is used only
                                    // when the user path is null or empty.
                                    String remoteLyricJsonPath = (orderEntity.getRemoteUserJsonPath() != null && !orderEntity.getRemoteUserJsonPath().isEmpty()) ?
                                            orderEntity.getRemoteUserJsonPath() :
                                            orderEntity.getRemoteAsrJsonPath();
                                    works.setSrtRasrJsonRemotePath(remoteLyricJsonPath);
                                    works.setPayType(orderEntity.getPayType());
                                    dbManager.updateWork(works);
                                }
                                // Emitted even when no local Works row exists, so the order still
                                // leaves the pending map.
                                emitter.onNext(orderEntity.getOrderId());
                            }
                        }

                        // Completion lets the observer schedule the next poll for orders still
                        // pending.
                        emitter.onCompleted();
                        return;
                    }
                }

                // A null body or a non-zero code ends in onError, which only shows a toast. No
                // further poll is scheduled until a resume or a newly queued order.
                emitter.onError(new Throwable("network error"));
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        }

        public void setCompleteListener(ResultCallback completeListener) {
            this.completeListener = completeListener;
        }

        public void setEmptyCheckListener(ResultCallback emptyCheckListener) {
            this.emptyCheckListener = emptyCheckListener;
        }


        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_POLL:
                    _handleMSG_POLL();
                    break;
                case MSG_ADD_PENDING:
                    handleMSG_ADD_QUEUE(msg);
                    break;
                case MSG_PAUSE:
                    paused = true;
                    // Passing null removes every queued message, including delayed polls and empty
                    // checks.
                    removeCallbacksAndMessages(null);
                    break;
                case MSG_RESUME:
                    paused = false;
                    // Restarts polling at once instead of waiting ten seconds, replacing any
                    // queued poll or empty check.
                    if (pendingClipOrders.size() != 0) {
                        removeMessages(MSG_CHECK_EMPTY);
                        removeMessages(MSG_POLL);
                        sendEmptyMessage(MSG_POLL);
                    }
                    // arg1 carries the visibility of the empty view
                    if (msg.arg1 == View.VISIBLE) {
                        // Checks the database again after two seconds in case projects appeared
                        // while the grid showed nothing.
                        sendEmptyMessageDelayed(MSG_CHECK_EMPTY, 2000);
                    }
                    break;
                case MSG_CHECK_EMPTY:
                    removeMessages(MSG_CHECK_EMPTY);
                    DBManager db = DBManager.getInstance();
                    List<VideoWorks> worksList = db.queryAllVideoWorks();
                    // The fragment is asked to reload only when the database has at least one
                    // project.
                    if (worksList.size() > 0) {
                        if (emptyCheckListener != null) {
                            emptyCheckListener.onResult();
                        }
                    }
                    break;
            }
        }


        private void _handleMSG_POLL() {
            if (paused) {
                return;
            }
            pollObservable.subscribe(new Observer<Long>() {

                @Override
                public void onNext(Long orderId) {
                    if (orderId != null) {
                        // Removing the order before reporting its clip id stops the next poll from
                        // requesting it again.
                        Long clipOrderId = pendingClipOrders.get(orderId);
                        pendingClipOrders.remove(orderId);
                        if (clipOrderId != null) {
                            completeListener.onResult(clipOrderId);
                        }
                    }
                }

                @Override
                public void onCompleted() {
                    if (pendingClipOrders.size() > 0) {
                        removeMessages(MSG_POLL);
                        // Polls again in ten seconds while anything is pending; an empty map ends
                        // polling.
                        sendEmptyMessageDelayed(MSG_POLL, 10000);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    Toast.makeText(Application.appContext,
                            R.string.tips_get_info_from_network_failed,
                            Toast.LENGTH_SHORT).show();
                }
            });
        }

        private void handleMSG_ADD_QUEUE(Message msg) {
            long orderId = msg.getData().getLong(KEY_ORDER_ID, -1);
            long clipOrderId = msg.getData().getLong(KEY_CLIP_ORDER_ID, -1);
            // Ids must be positive, and a missing key reads as -1. Duplicates are ignored. Each
            // newly queued order pushes the next poll to ten seconds from now.
            if (orderId > 0 && clipOrderId > 0 && !pendingClipOrders.containsKey(orderId)) {
                pendingClipOrders.put(orderId, clipOrderId);
                removeMessages(MSG_POLL);
                sendEmptyMessageDelayed(MSG_POLL, 10000);
            }
        }

    }

    /**
     * Non-static, so it reaches the fragment's permission flag, list and views.
     */
    public class LoadWorksTask extends AsyncTask<Integer, Integer, List<Works>> {
        @Override
        public void onPreExecute() {
        }

        @Override
        public List<Works> doInBackground(Integer... params) {
            // Without storage permission the result is an empty list, which clears the grid.
            if (mHasStoragePermission) {
                return queryLocalWorks();
            } else {
                return new ArrayList<>();
            }
        }

        @Override
        public void onPostExecute(List<Works> result) {
            replaceWorks(result);
            swipeRefreshLayout.setRefreshing(false);
            // A fresh load makes any pending empty-view check pointless, so it is dropped.
            messageHandler.removeMessages(WorksHandler.MSG_CHECK_EMPTY);
        }
    }
}
