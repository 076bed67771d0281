/*
 * Feeds a RecyclerView-based scroll picker. A builder fills in the context, data, ViewProvider and
 * listeners, and build() then notifies the list and hands over the adapter. The data list is
 * padded with a null entry at each end, so real items sit at positions 1..n and the two ends bind
 * as placeholder rows. Binding, padding, colouring and selection storage are delegated to the
 * ViewProvider. This class turns selection changes into ScrollStatus updates and OnClickListener
 * callbacks, and tracks the centred position passed to every bind.
 */
package cn.norvofen.bigcaption.extendview.ScrollPicker.adapter;

import androidx.annotation.NonNull;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.extendview.ScrollPicker.OnChangeScrollStatusListener;
import cn.norvofen.bigcaption.extendview.ScrollPicker.PickerViewOperation;
import cn.norvofen.bigcaption.extendview.ScrollPicker.ViewProvider;
import cn.norvofen.bigcaption.extendview.ScrollPicker.view.ScrollPickerView;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚动选择控件的适配器, 用来控制控件的显示内容
 *
 * @param <T> 绑定的数据类型
 */
public class ScrollPickerAdapter<T> extends RecyclerView.Adapter<ScrollPickerAdapter.ScrollPickerAdapterHolder>
        implements PickerViewOperation {
    /**
     * Does all layout, binding and selection storage; onCreateViewHolder returns null while it is
     * unset.
     */
    private ViewProvider<T> mViewProvider;
    /**
     * Receives selection and cancel callbacks; beginSelectItem, cancelSelectItem and
     * setSelectItemPosition call it without a null check, so it must be set before those run.
     */
    private OnClickListener mChangeItemSelectedListener;
    /**
     * Height given to each row's padding view when its holder is created.
     */
    private int mVerticalPadding;
    private Context mContext;
    /**
     * Holds a null at index 0 and at the end around the caller's items; see setDataList.
     */
    private List<T> mDataList;
    /**
     * Set through setOnChangeScrollStatusListener rather than the builder, and needed by
     * beginSelectItem and cancelSelectItem.
     */
    private OnChangeScrollStatusListener mOnChangeStatusListener;
    private OnScrollListener mOnScrollListener;
    /**
     * Position treated as the centre when rows are bound; it starts at 1, the first real item
     * after the leading null.
     */
    private int mCenterItemPosition;

    /**
     * Commits the provider's stored selection. A position of 0 or more becomes the centre, the
     * status moves to STEP_TWO_OVER and the click listener gets onSelectedItemClicked. With -1,
     * the provider's default, the status goes to STEP_TWO_BEGIN and a cancel is reported instead.
     */
    public void beginSelectItem() {
        if (getSelectItemPosition() >= 0) {
            mCenterItemPosition = getSelectItemPosition();
            mOnChangeStatusListener.changeScrollStatus(ScrollPickerView.ScrollStatus.STEP_TWO_OVER);
            mChangeItemSelectedListener.onSelectedItemClicked(getSelectItemPosition());
        } else {
            mOnChangeStatusListener.changeScrollStatus(ScrollPickerView.ScrollStatus.STEP_TWO_BEGIN);
            mChangeItemSelectedListener.onCancelSelectedItemClicked();
        }
    }

    /**
     * Returns the status to STEP_ONE and reports a cancel without clearing the provider's stored
     * selection.
     */
    public void cancelSelectItem() {
        mOnChangeStatusListener.changeScrollStatus(ScrollPickerView.ScrollStatus.STEP_ONE);
        mChangeItemSelectedListener.onCancelSelectedItemClicked();
    }

    @Override
    public int getCenterItemPosition() {
        return mCenterItemPosition;
    }

    /**
     * 获取数据的数量
     *
     * @return 数据的数量
     */
    @Override
    public int getItemCount() {
        // Counts the two null placeholders, so a list of 5 items reports 7.
        return mDataList.size();
    }

    @Override
    public int getSelectItemPosition() {
        return mViewProvider.getSelectItemPosition();
    }

    /**
     * 设置所有列表项是否可以被点击
     *
     * @param itemViewEnable 是否可以被点击
     */
    @Override
    public void setItemViewEnable(boolean itemViewEnable) {
        mViewProvider.setItemEnable(itemViewEnable);
    }

    @Override
    public void setCenterItemPosition(int position) {
        mCenterItemPosition = position;
    }

    @Override
    public void setOnChangeScrollStatusListener(OnChangeScrollStatusListener listener) {
        mOnChangeStatusListener = listener;
    }


    /**
     * 设置当前选中项的位置，大于零表示选中项居中，小于零表示取消选择
     *
     * @param selectItemPosition 选中项的位置
     */
    @Override
    public void setSelectItemPosition(int selectItemPosition) {
        // 大于零表示选中项居中
        if (selectItemPosition > 0) {
            // Position 0 is the leading placeholder, so it matches neither branch: no callback
            // fires, but the value is still stored below.
            mChangeItemSelectedListener.onSelectedItemClicked(selectItemPosition);
        } else if (selectItemPosition < 0) {
            mChangeItemSelectedListener.onCancelSelectedItemClicked();
        }
        // Stored in every case; rows pick up the new value only when they are next bound.
        mViewProvider.setSelectItemPosition(selectItemPosition);
    }

    /**
     * 更新提示图标的显示状态，表示开始选择项
     *
     * @param itemView       控件
     * @param needShowTips 是否需要显示提示
     */
    @Override
    public void updateTipsView(View itemView, boolean needShowTips) {
        mViewProvider.updateTipViewStatus(itemView, needShowTips);
    }

    @Override
    public void updateView(View view, int centerPosition) {
       mViewProvider.updateView(view, centerPosition);
       // A value of 0 is also the distance that gives the provider full-opacity text, and only
       // then is the scroll listener told, with the same view.
       if (centerPosition == 0 && mOnScrollListener != null) {
           mOnScrollListener.onScrolled(view);
       }
    }


    /**
     * 构造函数隐藏化
     *
     * @param context 上下文环境
     */
    private ScrollPickerAdapter(Context context) {
        mContext = context;
        mDataList = new ArrayList<>();
        mCenterItemPosition = 1;
    }

    /**
     * [绑定数据]
     *
     * @param holder   ViewHolder
     * @param position 位置
     */
    @Override
    public void onBindViewHolder(@NonNull ScrollPickerAdapterHolder holder, int position) {
        // Index 0 and the last index pass a null model, which the provider draws as a placeholder
        // row.
        mViewProvider.onBindView(holder.itemView, mDataList.get(position), position, mCenterItemPosition);
    }

    /**
     * 构造视图的时候, 生成占位视图, 处理取消事件
     *
     * @param parent   父布局
     * @param viewType 视图的类型
     */
    @Override
    @NonNull
    public ScrollPickerAdapterHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (mViewProvider == null)
            return null;
        // Inflated against parent so it gets layout params, but not attached; RecyclerView
        // attaches it.
        ScrollPickerAdapterHolder holder = new ScrollPickerAdapterHolder(LayoutInflater.from(mContext)
                .inflate(mViewProvider.resLayout(), parent, false));
        // Done once per holder because the padding height does not change between binds.
        mViewProvider.setVerticalPadding(holder.itemView, mVerticalPadding);

        // Each row wires this button: it moves the status back to STEP_TWO_BEGIN and reports a
        // cancel, skipping any listener that is unset.
        holder.itemView.findViewById(R.id.btn_cancel_choose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnChangeStatusListener != null)
                    mOnChangeStatusListener.changeScrollStatus(ScrollPickerView.ScrollStatus.STEP_TWO_BEGIN);
                if (mChangeItemSelectedListener != null)
                    mChangeItemSelectedListener.onCancelSelectedItemClicked();
            }
        });
        return holder;
    }

    public interface OnClickListener {
        /**
         * 选中项被点击事件
         * @param position 被点击的项的位置
         */
        void onSelectedItemClicked(int position);

        /**
         * 取消选中项被点击事件
         */
        void onCancelSelectedItemClicked();
    }

    public interface OnScrollListener {
        void onScrolled(View view);
    }

    public static class ScrollPickerAdapterHolder extends RecyclerView.ViewHolder {
        /**
         * Holds the same view that is passed to super, so holder.itemView read from the adapter
         * resolves to this field.
         */
        private final View itemView;

        private ScrollPickerAdapterHolder(@NonNull View itemView) {
            super(itemView);
            this.itemView = itemView;
        }
    }

    public static class ScrollPickerAdapterBuilder<T> {
        private ScrollPickerAdapter<T> mAdapter;

        public ScrollPickerAdapterBuilder(Context context) {
            mAdapter = new ScrollPickerAdapter<>(context);
        }

        /**
         * 构造适配器
         *
         * @return 滚动选择列表适配器
         */
        public ScrollPickerAdapter<T> build() {
            // Notifies the list so that data set through the builder is shown once the adapter is
            // in use.
            mAdapter.notifyDataSetChanged();
            return mAdapter;
        }

        /**
         * Replaces the default centre position of 1.
         */
        public ScrollPickerAdapterBuilder<T> selectedItemOffset(int offset) {
            mAdapter.mCenterItemPosition = offset;
            return this;
        }

        /**
         * 设置列表的数据
         * @param dataList 列表数据
         * @return 适配器构造者
         */
        public ScrollPickerAdapterBuilder<T> setDataList(List<T> dataList) {
            // Clears first, so a second call replaces the data rather than appending to it. For
            // [a, b, c] the result is [null, a, b, c, null], and the caller's list itself is not
            // kept.
            mAdapter.mDataList.clear();
            mAdapter.mDataList.add(null);
            mAdapter.mDataList.addAll(dataList);
            mAdapter.mDataList.add(null);
            return this;
        }

        public ScrollPickerAdapterBuilder<T> setInnerVerticalPadding(int verticalPadding) {
            mAdapter.mVerticalPadding = verticalPadding;
            return this;
        }

        /**
         * 设置控件视图提供者
         *
         * @param viewProvider 视图提供者
         * @return 适配器构造者
         */
        public ScrollPickerAdapterBuilder<T> setItemViewProvider(ViewProvider<T> viewProvider) {
            mAdapter.mViewProvider = viewProvider;
            return this;
        }

        /**
         * 选中项点击事件监听器
         * @param listener 监听器
         * @return 适配器构造者
         */
        public ScrollPickerAdapterBuilder<T> setOnClickListener(OnClickListener listener) {
            mAdapter.mChangeItemSelectedListener = listener;
            return this;
        }

        public ScrollPickerAdapterBuilder<T> setOnScrolledListener(OnScrollListener listener) {
            mAdapter.mOnScrollListener = listener;
            return this;
        }
    }
}
