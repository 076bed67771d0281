package cn.norvofen.bigcaption.extendview.ScrollPicker;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.view.View;

/**
 * Supplies and styles the rows of ScrollPickerAdapter. model is null for the padding rows added at
 * both ends of the data.
 */
public interface ViewProvider<T> {
    /**
     * A negative value means nothing is selected. The adapter treats any value of 0 or more as a
     * selection.
     */
    int getSelectItemPosition();
    /**
     * [控件构造时所使用的布局]
     *
     * @return res layout
     */
    @LayoutRes
    int resLayout();

    /**
     * [绑定数据]
     *
     * @param itemView 控件
     * @param model    数据
     * @param position 位置
     */
    void onBindView(@NonNull View itemView, @Nullable T model, int position,
                           int centerPosition);

    /**
     * 更新视图
     * @param view 控件
     * @param centerPosition 中心位置
     */
    void updateView(@NonNull View view, int centerPosition);

    /**
     * 更新提示视图的状态
     * @param view 视图
     * @param needShowTips 是否需要显示视图
     */
    void updateTipViewStatus(View view, boolean needShowTips);

    void setItemEnable(boolean itemEnable);

    /**
     * 设置占位 View 的高度
     * @param view 父布局视图
     * @param verticalPadding 高度
     */
    void setVerticalPadding(View view, int verticalPadding);

    void setSelectItemPosition(int selectItemPosition);
}
