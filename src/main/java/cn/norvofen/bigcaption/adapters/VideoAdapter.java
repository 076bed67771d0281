/*
 * Lists videos in a RecyclerView, each row showing a thumbnail, the duration in seconds and an
 * optional label. A video with a cached thumbnail path is loaded through Glide; without one, the
 * row shows a fixed drawable and asks ThumbnailManager to create the thumbnail. When Glide fails
 * on this item's cached file and that file has length 0, the file is removed and a new thumbnail
 * is requested, so a later bind can load it. Row clicks go to the VideoItemClickListener given to
 * the constructor.
 */
package cn.norvofen.bigcaption.adapters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.models.item.VideoItem;
import cn.norvofen.bigcaption.utils.ThumbnailManager;
import cn.norvofen.bigcaption.utils.TimeUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.util.List;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoHolder> {
    private List<VideoItem> videos;

    private VideoItemClickListener listener;

    public VideoAdapter(List<VideoItem> videos, VideoItemClickListener listener) {
        this.videos = videos;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull VideoHolder holder, int position) {
        // The duration is held in milliseconds and shown as whole seconds; for example, 65,400 ms
        // is shown as formatShortTime(65).
        holder.durationView.setText(TimeUtils.formatShortTime(videos.get(position).getDuration() / 1000));
        VideoItem item = videos.get(position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(v, item);
            }
        });

        if (videos.get(position).getThumbnailCachePath() != null) {
            Glide.with(holder.itemView.getContext())
                    .asBitmap()
                    .load(videos.get(position).getThumbnailCachePath())
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // Acts only when the failed model is the String path this item still
                            // holds. Any other model, including a non-String one that fails the
                            // cast, is left alone.
                            String errorPath = null;
                            try {
                                String path = (String) model;
                                if (item.getThumbnailCachePath().equals(path)) {
                                    errorPath = path;
                                }
                            } catch (Throwable throwable) {
                                // model is not this item's thumbnail path
                            }
                            if (errorPath == null) {
                                return false;
                            }
                            // An empty cached thumbnail is dropped and created again
                            File file = new File(errorPath);
                            // File.length also returns 0 for a missing file, so that case also
                            // triggers regeneration.
                            if (file.length() == 0) {
                                file.delete();
                                ThumbnailManager.getInstance().createThumbnail(item.getRealPath(), item.getFileUri());
                            }
                            // Returning false lets Glide finish the failure on the target in its
                            // usual way.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            // Returning false lets Glide put the bitmap on the target itself.
                            return false;
                        }
                    })
                    .into(holder.thumbnailView);
        } else {
            holder.thumbnailView.setImageResource(R.drawable.zhanweitu);
            ThumbnailManager.getInstance().createThumbnail(videos.get(position).getRealPath(), videos.get(position).getFileUri());
        }
        // The label shows only when the real path contains that folder segment after its first
        // character. indexOf gives -1 when the segment is absent and 0 when the path starts with
        // it, and both hide the label.
        if (item.getRealPath().indexOf("/huiyingbig/") > 0) {
            holder.labelView.setVisibility(View.VISIBLE);
        } else {
            holder.labelView.setVisibility(View.GONE);
        }
    }

    @NonNull
    @Override
    public VideoHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_video, parent, false);
        return new VideoHolder(view);
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    public static class VideoHolder extends RecyclerView.ViewHolder{
        private ImageView thumbnailView;
        private TextView durationView;
        private TextView labelView;

        public VideoHolder(@NonNull View itemView) {
            super(itemView);
            thumbnailView = itemView.findViewById(R.id.iv_video_thumbnail);
            durationView = itemView.findViewById(R.id.tv_video_duration);
            labelView = itemView.findViewById(R.id.tv_huiying_label);
        }
    }

    public interface VideoItemClickListener {
        void onItemClick(View view, VideoItem item);
    }
}
