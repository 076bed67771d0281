/*
 * Lists saved works in a RecyclerView, each row with a thumbnail, a duration, a recognizing label
 * and a menu button. Every row uses WorkHolder, because getItemViewType keeps the default type. A
 * thumbnail comes from the cached path when that file exists, otherwise from a cache file derived
 * from the video path and length, and otherwise a fixed drawable is shown while ThumbnailManager
 * is asked to build one. Taps, long presses and both menu views go to the three listeners given to
 * the constructor, each with the tapped view and the Works object bound to that row.
 */
package cn.norvofen.bigcaption.adapters;

import androidx.annotation.NonNull;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.db.Works;
import cn.norvofen.bigcaption.manager.MediaFileManager;
import cn.norvofen.bigcaption.utils.FileUtil;
import cn.norvofen.bigcaption.utils.LogUtils;
import cn.norvofen.bigcaption.utils.StringUtils2;
import cn.norvofen.bigcaption.utils.ThumbnailManager;
import cn.norvofen.bigcaption.utils.TimeUtils;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;

public class WorkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "WorkRecyclerViewAdapter";

    private List<Works> works;
    private ItemClickListener itemListener;
    private MenuClickListener menuListener;
    private ItemLongClickListener longClickListener;

    public WorkAdapter(List<Works> works, ItemClickListener itemListener, MenuClickListener menuListener, ItemLongClickListener longListener) {
        this.works = works;
        this.itemListener = itemListener;
        this.menuListener = menuListener;
        this.longClickListener = longListener;
    }

    /**
     * Both menu views call the same listener, each passing the view that was tapped.
     */
    private void onMenuClicked(Works works, View v) {
        menuListener.onMenuClick(v, works);
    }

    private void onMenuExtendClicked(Works works, View v) {
        menuListener.onMenuClick(v, works);
    }

    private void onItemClicked(Works works, View v) {
        itemListener.onItemClick(v, works);
    }

    /**
     * Returning true consumes the long press, so no click is reported after it.
     */
    private boolean onItemLongClicked(Works works, View v) {
        longClickListener.onItemLongClick(v, works);
        return true;
    }

    @Override
    public int getItemCount() {
        return works.size();
    }

    @Override
    public int getItemViewType(int position) {
        // RecyclerView.Adapter's default gives type 0 for every position.
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof WorkHolder) {
            WorkHolder workHolder = (WorkHolder) holder;
            // The duration goes to formatShortTime as stored, with no unit conversion here.
            workHolder.durationView.setText(TimeUtils.formatShortTime(works.get(position).getDuration()));
            // Works with recognition type 2 never show the recognizing label
            if (works.get(position).getRecoType() == 2) {
                workHolder.recognizingView.setVisibility(View.GONE);
            } else {
                // For other types, the label shows while StringUtils2.isEmpty reports
                // getSrtRasrJsonRemotePath as empty.
                workHolder.recognizingView.setVisibility(StringUtils2.isEmpty(works.get(position).getSrtRasrJsonRemotePath()) ? View.VISIBLE : View.GONE);
            }
            // Captured on each bind so a recycled holder's listeners act on the work it now shows.
            Works w = works.get(position);
            workHolder.menuView.setOnClickListener(v -> onMenuClicked(w, v));
            workHolder.menuExtendView.setOnClickListener(v -> onMenuExtendClicked(w, v));
            workHolder.itemView.setOnClickListener(v -> onItemClicked(w, v));
            workHolder.itemView.setOnLongClickListener(v -> onItemLongClicked(w, v));
            // First choice is the path already stored on the work, when FileUtil reports it as an
            // existing file.
            if (FileUtil.isExistingFile(works.get(position).getThumbnailCachePath())) {
                Glide.with(workHolder.itemView.getContext())
                        .asBitmap()
                        .load(works.get(position).getThumbnailCachePath())
                        .into(workHolder.thumbnailView);
            } else {
                try {
                    // Second choice is the cache file that MediaFileManager derives from the video
                    // path and its length. A non-empty one is stored on the work, so later binds
                    // take the first branch.
                    File file = new File(MediaFileManager.getCachePath(works.get(position).getVideoPath(),
                            FileUtil.getFileLength(works.get(position).getVideoPath())));
                    if (file.exists()) {
                        if (file.length() != 0) {
                            works.get(position).setThumbnailCachePath(file.getPath());
                            Glide.with(workHolder.itemView.getContext())
                                    .asBitmap()
                                    .load(works.get(position).getThumbnailCachePath())
                                    .into(workHolder.thumbnailView);
                            // Skips the fallback below once the derived file is loaded.
                            return;
                        }
                        // An empty cache file is deleted so a new thumbnail can be written in its
                        // place.
                        file.delete();
                    }
                    Glide.with(workHolder.itemView.getContext())
                            .asBitmap()
                            .load(R.drawable.zhanweitu)
                            .into(workHolder.thumbnailView);
                    // Regeneration is requested with the video path and a null URI; the row keeps
                    // the fixed drawable until it is bound again.
                    ThumbnailManager.getInstance().createThumbnail(works.get(position).getVideoPath(), null);
                } catch (Exception e) {
                    // Any exception in this lookup is logged with the work's order id, and the row
                    // falls back to the fixed drawable instead of failing the bind.
                    LogUtils.logThrowableWithMessage(TAG, e, "WorkRecyclerViewAdapter onBindViewHolder crash, order id = " + works.get(position).getOrderId());
                    Glide.with(workHolder.itemView.getContext())
                            .asBitmap()
                            .load(R.drawable.zhanweitu)
                            .into(workHolder.thumbnailView);
                }
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_work, parent, false);
        return new WorkHolder(root);
    }

    public interface ItemClickListener {
        void onItemClick(View v, Works item);
    }

    public interface MenuClickListener {
        void onMenuClick(View v, Works item);
    }

    public interface ItemLongClickListener {
        void onItemLongClick(View v, Works item);
    }

    public static class WorkHolder extends RecyclerView.ViewHolder {
        private final ImageView thumbnailView;
        private final TextView durationView;
        private final TextView recognizingView;
        private final ImageView menuView;
        private final View menuExtendView;

        public WorkHolder(@NonNull View itemView) {
            super(itemView);
            thumbnailView = itemView.findViewById(R.id.iv_work_thumbnail);
            durationView = itemView.findViewById(R.id.tv_work_duration);
            recognizingView = itemView.findViewById(R.id.tv_work_recognizing);
            menuView = itemView.findViewById(R.id.iv_work_menu);
            menuExtendView = itemView.findViewById(R.id.view_menu_extend);
        }
    }
}
