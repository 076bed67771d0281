/*
 * Shows audio items in a RecyclerView and opens one extra player row, with a seek bar, time text
 * and rename and delete controls, directly below the item at playingPos. While that row is open,
 * every adapter position past playingPos is shifted by one against the item list, so each method
 * converts between item index and adapter position. Item i sits at position i when i <= playingPos
 * and at i+1 otherwise, and the player row sits at playingPos+1. Play, pause, seek, use, rename
 * and delete are forwarded to the AudioActionListener, which setListener must supply before any
 * click. An item with a currentTime of 0 or more is what findPlayingPos and getItemViewType treat
 * as the owner of the player row.
 */
package cn.norvofen.bigcaption.adapters;

import androidx.annotation.NonNull;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.models.item.AudioItem;
import cn.norvofen.bigcaption.utils.WindowUtils;
import cn.norvofen.bigcaption.utils.TimeUtils;

import app.databinding.ItemChooseAudioBinding;

import java.util.List;

public class AudioAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "ChooseAudioAdapter";

    /**
     * Used without a null check by every click and seek handler.
     */
    private AudioActionListener listener;

    /**
     * View types returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private final int viewTypeItem = 1;
    private final int viewTypePlayer = 2;

    // Index of the item whose player row is shown right below it, or -1
    private int playingPos;

    /**
     * Shared with the caller; adapter positions are derived from this list plus the optional
     * player row.
     */
    private final List<AudioItem> items;

    public AudioAdapter(List<AudioItem> items) {
        this.items = items;
        playingPos = -1;
    }

    /**
     * Starting playback moves the player row below the item, or opens it there; pausing only swaps
     * the icon. Example with items A,B,C,D and the row under B (playingPos 1, rows A,B,P,C,D):
     * clicking D gives index 3, shifted to position 4, so playingPos becomes 3 and the row moves
     * from 2 to 4, giving A,B,C,D,P. Clicking A instead gives position 0, playingPos 0 and a move
     * from 2 to 1. Clicking B again keeps the row where it is.
     */
    private void onPlayClicked(AudioItem item, ItemChooseAudioBinding binding, View v) {
        if (!item.isPlaying()) {
            int pos = items.indexOf(item);
            // Turns the item index into an adapter position, adding one when the item lies past an
            // open player row (only when playingPos is 0 or above).
            pos = playingPos >= 0 && pos > playingPos ? pos + 1 : pos;
            if (playingPos != pos) {
                // A currentTime of 0 or more is what findPlayingPos and getItemViewType accept as
                // the player row's owner.
                item.setCurrentTime(0L);
                if (playingPos >= 0) {
                    // Move the existing player row below the clicked item
                    notifyItemChanged(playingPos);
                    if (playingPos > pos) {
                        int from = playingPos;
                        playingPos = pos;
                        // The clicked item lies above the old row, so its position is its index
                        // and the row lands right under it.
                        notifyItemMoved(from + 1, pos + 1);
                    } else {
                        int from = playingPos;
                        // The clicked position was counted past the old row, so once the row
                        // leaves that spot the item's index is pos - 1 and the row lands at pos.
                        playingPos = pos - 1;
                        notifyItemMoved(from + 1, pos);
                    }
                } else {
                    playingPos = pos;
                    // No row was open, so indices and positions still match and the row is
                    // inserted right under the clicked item.
                    notifyItemInserted(pos + 1);
                }
            }
            item.setPlaying(true);
            binding.ivPlayState.setImageResource(R.drawable.icon_choose_audio_stop);
            listener.onPlay(item);
            WindowUtils.ignoreIfEmpty("clickPlayMusicBtn");
        } else {
            binding.ivPlayState.setImageResource(R.drawable.icon_choose_audio_play);
            item.setPlaying(false);
            listener.onPause(item);
            WindowUtils.ignoreIfEmpty("clickPauseMusicBtn");
        }
    }

    private void onUseClicked(AudioItem item, View v) {
        listener.onUse(item);
        WindowUtils.ignoreIfEmpty("clickUseBtn");
    }

    private void onDeleteClicked(View v) {
        // Delete and rename act on the owner of the player row, because these buttons live in that
        // row.
        listener.onDelete(items.get(playingPos));
        WindowUtils.ignoreIfEmpty("clickDeleteBtn");
    }

    private void onRenameClicked(View v) {
        WindowUtils.ignoreIfEmpty("clickRenameMusicBtn");
        listener.onRename(items.get(playingPos));
    }

    /**
     * Sets playingPos to the index of the first item whose currentTime is 0 or more, or to -1 when
     * there is none or the list is null. This is how the row's owner is recovered after the list
     * changes.
     */
    private void findPlayingPos() {
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getCurrentTime() >= 0) {
                    playingPos = i;
                    return;
                }
            }
        }

        playingPos = -1;
    }

    @Override
    public int getItemViewType(int position) {
        // Position playingPos+1 is the player row only while its owner still exists and still has
        // a currentTime of 0 or more. Otherwise playingPos is rescanned and the position renders
        // as a plain item.
        if (playingPos >= 0 && playingPos == position - 1) {
            if (items.size() > playingPos && items.get(playingPos).getCurrentTime() >= 0) {
                return viewTypePlayer;
            }
            findPlayingPos();
        }
        return viewTypeItem;
    }

    @SuppressLint("SetTextI18n")
    public void updatePlayingItem(int position, RecyclerView.ViewHolder holder, RecyclerView.ViewHolder playHolder) {
        if (playingPos >= 0 && position > playingPos) {
            position += 1;
        } else if (playingPos >= 0 && position == playingPos) {
            if (!items.get(position).isPlaying()) {
                if (holder instanceof AudioItemHolder) {
                    ItemChooseAudioBinding binding = ((AudioItemHolder) holder).getBinding();
                    binding.ivPlayState.setImageResource(R.drawable.icon_choose_audio_play);
                    binding.tvAudioName.setText(items.get(position).getAudioName());
                } else {
                    notifyItemChanged(position);
                }
            }
            if (playHolder != null) {
                if (playHolder instanceof AudioPlayHolder) {
                    // The seek bar works in whole seconds, with max at least 1 and progress at
                    // least 0. A 95,500 ms duration at 30,200 ms gives max 95, progress 30 and the
                    // text formatShortTime(30) + "/" + formatShortTime(95).
                    if (((AudioPlayHolder) playHolder).seekBar.getMax()
                            != items.get(position).getDuration() / 1000) {
                        ((AudioPlayHolder) playHolder).seekBar
                                .setMax((int) Math.max(1, items.get(position).getDuration() / 1000));
                    }
                    ((AudioPlayHolder) playHolder).seekBar
                            .setProgress((int) Math.max(0, items.get(position).getCurrentTime() / 1000));
                    ((AudioPlayHolder) playHolder).timeView
                            .setText(TimeUtils.formatShortTime(items.get(position).getCurrentTime() / 1000)
                                    + "/" + TimeUtils.formatShortTime(items.get(position).getDuration() / 1000));
                } else {
                    refreshPlaying();
                }
            }
            return;
        }
        notifyItemChanged(position);
    }

    /**
     * Takes the removed range as item indices and maps it to adapter rows. With playingPos 2 and
     * rows 0,1,2,P,3,4, removing items 3..4 removes rows 4..5. Removing items 0..1 removes rows
     * 0..1 and drops playingPos to 0. Removing items 1..2 covers the owner, so rows 1..3 go, the
     * player row included, and the row closes. With no row open (-1), every start index takes the
     * first branch unshifted.
     */
    public void onItemsRemoved(int positionStart, int itemCount) {
        if (positionStart > playingPos) {
            notifyItemRangeRemoved(playingPos >= 0 ? positionStart + 1 : positionStart, itemCount);
        } else if (positionStart + itemCount - 1 < playingPos) {
            notifyItemRangeRemoved(positionStart, itemCount);
            playingPos -= itemCount;
        } else {
            notifyItemRangeRemoved(positionStart, itemCount + 1);
            playingPos = -1;
        }
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Positions past the row map back to item index position - 1, so the player row at
        // playingPos+1 binds its owner's data.
        AudioItem item = items.get(playingPos >= 0 && position > playingPos ? position - 1 : position);
        if (holder instanceof AudioItemHolder) {
            ItemChooseAudioBinding binding = ((AudioItemHolder) holder).getBinding();
            binding.ivPlayState.setImageResource(item.isPlaying() ? R.drawable.icon_choose_audio_stop : R.drawable.icon_choose_audio_play);
            binding.tvAudioName.setText(item.getAudioName());
            // Listeners are set on every bind so a recycled holder acts on the item it now shows.
            binding.ivPlayState.setOnClickListener(v -> onPlayClicked(item, binding, v));
            binding.cvUseAudio.setOnClickListener(v -> onUseClicked(item, v));
        } else {
            // Uses the same seconds conversion as updatePlayingItem.
            if (((AudioPlayHolder) holder).seekBar.getMax()
                    != item.getDuration() / 1000) {
                ((AudioPlayHolder) holder).seekBar
                        .setMax((int) Math.max(1, item.getDuration() / 1000));
            }
            ((AudioPlayHolder) holder).seekBar
                    .setProgress((int) Math.max(0, item.getCurrentTime() / 1000));
            ((AudioPlayHolder) holder).timeView
                    .setText(TimeUtils.formatShortTime(item.getCurrentTime() / 1000)
                            + "/" + TimeUtils.formatShortTime(item.getDuration() / 1000));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == viewTypeItem) {
            ItemChooseAudioBinding binding = DataBindingUtil.inflate(
                    LayoutInflater.from(parent.getContext()),
                    R.layout.item_choose_audio,
                    parent,
                    false
            );

            return new AudioItemHolder(binding);
        } else {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_choose_audio_play, parent, false);
            AudioPlayHolder holder = new AudioPlayHolder(root);
            holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags pause the owner and refresh its row; progress set by the
                    // bind code reports fromUser as false and is ignored.
                    if (fromUser) {
                        listener.onPause(items.get(playingPos));
                        notifyItemChanged(playingPos);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The seek target is the released progress converted back to milliseconds, so
                    // it is always a whole second.
                    listener.onSeek(items.get(playingPos), seekBar.getProgress() * 1000);
                }
            });
            holder.deleteView.setOnClickListener(this::onDeleteClicked);
            holder.editNameView.setOnClickListener(v -> onRenameClicked(v));
            return holder;
        }
    }

    @Override
    public int getItemCount() {
        // The player row adds one row only when the list is not empty.
        return playingPos >= 0 && items.size() > 0 ? items.size() + 1 : items.size();
    }

    public void setListener(AudioActionListener listener) {
        this.listener = listener;
    }

    /**
     * Recovers the owner with findPlayingPos and redraws every row; updatePlayingItem uses this
     * when the player holder has an unexpected type.
     */
    public void refreshPlaying() {
        findPlayingPos();
        notifyDataSetChanged();
    }

    public static class AudioItemHolder extends RecyclerView.ViewHolder {
        private final ItemChooseAudioBinding binding;

        public AudioItemHolder(ItemChooseAudioBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        public ItemChooseAudioBinding getBinding() {
            return binding;
        }
    }

    public static class AudioPlayHolder extends RecyclerView.ViewHolder {
        private final SeekBar seekBar;
        private final TextView timeView;
        private final TextView editNameView;
        private final TextView deleteView;

        public AudioPlayHolder(View itemView) {
            super(itemView);
            seekBar = itemView.findViewById(R.id.seek_bar);
            timeView = itemView.findViewById(R.id.tv_time);
            editNameView = itemView.findViewById(R.id.tv_edit_audio_name);
            deleteView = itemView.findViewById(R.id.tv_delete_audio);
        }
    }

    public interface AudioActionListener {
        void onPlay(AudioItem item);

        void onPause(AudioItem item);

        void onSeek(AudioItem item, long positionInMs);

        void onUse(AudioItem item);

        void onRename(AudioItem item);

        void onDelete(AudioItem item);
    }
}
