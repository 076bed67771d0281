/*
 * Callback receiving a ScrollPickerView.ScrollStatus value when a picker changes its scroll
 * status.
 */
package cn.norvofen.bigcaption.extendview.ScrollPicker;

import cn.norvofen.bigcaption.extendview.ScrollPicker.view.ScrollPickerView;

public interface OnChangeScrollStatusListener {
    void changeScrollStatus(ScrollPickerView.ScrollStatus status);
}
