/*
 * Operations a picker view can call on its adapter: reading and setting the selected and centred
 * positions, switching item clickability, refreshing tip and fade state on a row, and registering
 * a scroll-status listener.
 */
package cn.norvofen.bigcaption.extendview.ScrollPicker;

import android.view.View;

public interface PickerViewOperation {

    // 获取当前所选择的项的位置
    int getSelectItemPosition();

    // 设置视图是否允许被点击
    void setItemViewEnable(boolean isEnable);

    // 设置选中项的位置
    void setSelectItemPosition(int selectItemPosition);

    // 更新提示视图的状态
    void updateTipsView(View view, boolean needShow);

    // 获取中心视图的位置
    int getCenterItemPosition();
    // 设置中心视图的位置
    void setCenterItemPosition(int pos);

    void updateView(View view, int centerPosition);

    void setOnChangeScrollStatusListener(OnChangeScrollStatusListener listener);
}
