/*
 * Wraps an inner RecyclerView adapter and appends a single footer row after its items, adding
 * nothing when the inner list is empty. Every other position goes to the inner adapter for view
 * type, holder creation and binding. The footer comes from an optional FooterCallback or, by
 * default, from the item_refresh_footer data-binding layout, which shows the inner item count.
 * Under a GridLayoutManager the footer spans a full row.
 */
package cn.norvofen.bigcaption.adapters.footwrapper;

import androidx.annotation.NonNull;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.norvofen.bigcaption.R;

import app.databinding.ItemRefreshFooterBinding;

public class FooterWrapperAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private RecyclerView.Adapter innerAdapter;

    //定义加载的类型
    private final int footerViewType = 2;
    private final int normalViewType = 1;

    /**
     * Null selects the default footer. It is read at both create and bind time, so set it before
     * any footer is created.
     */
    private FooterCallback footerCallback;

    public void setFooterCallback(FooterCallback callback) {
        this.footerCallback = callback;
    }

    public FooterWrapperAdapter(RecyclerView.Adapter adapter) {
        this.innerAdapter = adapter;
    }

    @Override
    public int getItemCount() {
        // 10 inner items give 11 rows, with the footer at position 10; 0 items give 0 rows, so no
        // footer is shown.
        return innerAdapter.getItemCount() == 0 ? 0 : innerAdapter.getItemCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the last position is the footer. Every other row reports the inner adapter's own
        // view type, which it then receives in onCreateViewHolder.
        if (position + 1 == getItemCount()) {
            return footerViewType;
        } else {
            return innerAdapter.getItemViewType(position);
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager LayoutManager = recyclerView.getLayoutManager();
        if (LayoutManager instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) LayoutManager;
            // the footer spans the full row
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // With span count 3 the footer gets 3 and every other row gets 1. This
                    // replaces any lookup set earlier, and it is only installed if the layout
                    // manager exists at attach time.
                    return getItemViewType(position) == footerViewType ? gridLayoutManager.getSpanCount() : 1;
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Footers are told apart by holder class, since only onCreateViewHolder creates
        // FooterViewHolder.
        if (holder instanceof FooterViewHolder) {
            if (footerCallback == null) {
                ItemRefreshFooterBinding binding = DataBindingUtil.getBinding(holder.itemView);
                if (binding != null) {
                    // getItemCount() - 1 is the inner item count, so 11 rows display 10.
                    binding.tvVideoListCount.setText(String.format(binding.getRoot().getContext().getString(R.string.video_count), getItemCount() - 1));
                }
            } else {
                footerCallback.bindFooterView(holder, position);
            }
        } else {
            innerAdapter.onBindViewHolder(holder, position);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == footerViewType) {
            View headerView = null;
            if (footerCallback != null) {
                headerView = footerCallback.createFooterView(parent);
            }
            // A null view from the callback falls back to the default layout.
            if (headerView != null) {
                return new FooterViewHolder(headerView);
            }
            // Inflating through DataBindingUtil attaches the binding to the root view, which
            // onBindViewHolder later retrieves with getBinding.
            ViewDataBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.item_refresh_footer, parent, false);
            return new FooterViewHolder(binding.getRoot());
        } else {
            return innerAdapter.onCreateViewHolder(parent, viewType);
        }
    }


    public static class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View footerView) {
            super(footerView);
        }
    }

    public interface FooterCallback {
        View createFooterView(ViewGroup parent);
        void bindFooterView(@NonNull RecyclerView.ViewHolder holder, int position);
    }
}
