/*
 * Binds CaptionItem rows of the item_lyric layout for the scroll picker. It keeps three pieces of
 * state that every bind reads: whether items are enabled, which position is selected (-1 for none)
 * and whether placeholder rows show the scroll tip. The setters only store state; views change on
 * the next onBindView, or at once through updateView and updateTipViewStatus. Null models are
 * drawn as empty placeholder rows. Real rows get white text, grey text or white faded by distance
 * from the centre.
 */
package cn.norvofen.bigcaption.extendview.ScrollPicker.provider;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.extendview.ScrollPicker.ViewProvider;
import cn.norvofen.bigcaption.models.item.CaptionItem;
import cn.norvofen.bigcaption.utils.TimeUtils;

import java.util.Arrays;
import java.util.List;

public class ScrollViewProvider implements ViewProvider<CaptionItem> {
    private final String UNABLE_TEXT_COLOR = "#4A4A4A";
    private final String ENABLE_TEXT_COLOR = "#FFFFFF";
    private final int  mEnableTextColor;
    private final int  mUnEnableTextColor;
    /**
     * Alpha prefixes indexed by distance from the centre row, from FF at distance 0 to 1A at
     * distance 7 or more.
     */
    private final List<String> mAlphaList;

    /**
     * False until setItemEnable(true); while false, all text is drawn grey.
     */
    private boolean mIsEnable = false;
    /**
     * -1 means no selection.
     */
    private int mSelectItemPosition = -1;
    /**
     * Kept so that placeholder rows bound later match the last updateTipViewStatus call.
     */
    private boolean mNeedShowTips = false;

    public ScrollViewProvider() {
        mEnableTextColor = Color.parseColor(ENABLE_TEXT_COLOR);
        mUnEnableTextColor = Color.parseColor(UNABLE_TEXT_COLOR);
        mAlphaList = Arrays.asList(
                "FF", "CC", "99",
                "80", "66", "4D",
                "33", "1A"
        );
    }

    /**
     * Picks colours in three cases. When disabled, all three texts are grey. When enabled with a
     * selection, every real row gets white text and a pink cancel button. When enabled without a
     * selection, the row fades by its distance from the centre: position 5 with centre 3 gives
     * distance 2 and alpha 99.
     */
    private void setTextColor(View itemView, int position, int centerPosition) {
        TextView timeView = itemView.findViewById(R.id.tv_lyric_time);
        TextView contentView = itemView.findViewById(R.id.tv_lyric_content);
        TextView cancelButton = itemView.findViewById(R.id.btn_cancel_choose);
        if (!mIsEnable) {
            timeView.setTextColor(mUnEnableTextColor);
            contentView.setTextColor(mUnEnableTextColor);
            cancelButton.setTextColor(mUnEnableTextColor);
        } else {
            if (mSelectItemPosition >= 0) {
                timeView.setTextColor(mEnableTextColor);
                contentView.setTextColor(mEnableTextColor);
                cancelButton.setTextColor(itemView.getResources()
                        .getColor(R.color.colorNorvoFenPink));
            } else {
                int offsetCount = Math.abs(position - centerPosition);
                updateView(itemView, offsetCount);
            }
        }
    }

    @Override
    public int getSelectItemPosition() {
        return mSelectItemPosition;
    }

    /**
     * [控件构造时所使用的布局]
     *
     * @return res layout
     */
    @Override
    public int resLayout() {
        return R.layout.item_lyric;
    }

    /**
     * [绑定数据]
     *
     * @param itemView 控件
     * @param model    数据
     * @param position 位置
     * @param centerPosition 中心位置
     */
    @Override
    public void onBindView(@NonNull View itemView, @Nullable CaptionItem model, int position,
                           int centerPosition) {
        TextView timeView = itemView.findViewById(R.id.tv_lyric_time);
        TextView lyricView = itemView.findViewById(R.id.tv_lyric_content);
        TextView cancelButton = itemView.findViewById(R.id.btn_cancel_choose);
        ImageView tipsView = itemView.findViewById(R.id.scroll_tips);
        View paddingView = itemView.findViewById(R.id.vertical_padding_view);
        ImageView selectTips = itemView.findViewById(R.id.iv_select_tips);
        // A null model is one of the adapter's padding entries: the padding view keeps its space,
        // the texts collapse, and the tip follows mNeedShowTips.
        if (model == null) {
            timeView.setVisibility(View.GONE);
            lyricView.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            paddingView.setVisibility(View.INVISIBLE);
            // 是否需要显示提示视图
            tipsView.setVisibility(mNeedShowTips? View.VISIBLE : View.INVISIBLE);
            selectTips.setVisibility(View.INVISIBLE);
            itemView.setEnabled(false);
            itemView.setSelected(false);
        } else {
            timeView.setVisibility(View.VISIBLE);
            lyricView.setVisibility(View.VISIBLE);
            paddingView.setVisibility(View.GONE);

            setTextColor(itemView, position, centerPosition);
            // getStartTime() is divided by 1000 before TimeUtils formats it.
            timeView.setText(TimeUtils.formatShortTime(model.getStartTime() / 1000));
            lyricView.setText(model.getS());
            tipsView.setVisibility(View.GONE);

            // 是否为选中的项
            if (position == mSelectItemPosition) {
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setEnabled(mIsEnable);
                itemView.setEnabled(mIsEnable);
                itemView.setSelected(!mIsEnable);
                selectTips.setVisibility(View.VISIBLE);
                selectTips.setEnabled(mIsEnable);
            } else {
                cancelButton.setVisibility(View.INVISIBLE);
                itemView.setEnabled(false);
                itemView.setSelected(false);
                selectTips.setVisibility(View.INVISIBLE);
            }
        }
        // requestLayout is needed because the branches above switch views between GONE and
        // VISIBLE, which changes the row's size.
        itemView.requestLayout();
        itemView.invalidate();
        itemView.setTag(position);
    }

    /**
     * 更新视图
     *
     * @param view           控件
     * @param centerPosition 中心位置
     */
    @Override
    public void updateView(@NonNull View view, int centerPosition) {
        // Inserting two alpha digits after '#' turns #FFFFFF into an #AARRGGBB colour; distance 1
        // gives #CCFFFFFF.
        StringBuilder builder = new StringBuilder("#FFFFFF");
        TextView timeView = view.findViewById(R.id.tv_lyric_time);
        TextView contentView = view.findViewById(R.id.tv_lyric_content);

        // Distances past the table use its last entry and negative ones use the first, so any int
        // is accepted.
        if (centerPosition > mAlphaList.size() - 1) {
            centerPosition = mAlphaList.size() - 1;
        } else if (centerPosition < 0) {
            centerPosition = 0;
        }

        builder = builder.insert(1, mAlphaList.get(centerPosition));

        // While items are disabled, the alpha is ignored and both texts turn grey.
        timeView.setTextColor(mIsEnable ? Color.parseColor(builder.toString()) : mUnEnableTextColor);
        contentView.setTextColor(mIsEnable ? Color.parseColor(builder.toString()) : mUnEnableTextColor);
    }

    /**
     * 更新提示视图的状态
     *
     * @param view         视图
     * @param needShowTips 是否需要显示视图
     */
    @Override
    public void updateTipViewStatus(View view, boolean needShowTips) {
        // A null view leaves both the views and the stored flag unchanged.
        if (view != null) {
            ImageView tipsView = view.findViewById(R.id.scroll_tips);
            tipsView.setVisibility(needShowTips ? View.VISIBLE : View.INVISIBLE);
            mNeedShowTips = needShowTips;
        }
    }

    @Override
    public void setItemEnable(boolean itemEnable) {
        // The value is only stored; rows change colour on their next bind or updateView call.
        mIsEnable = itemEnable;
    }

    @Override
    public void setSelectItemPosition(int selectItemPosition) {
        mSelectItemPosition = selectItemPosition;
    }

    /**
     * 设置占位 View 的高度
     *
     * @param view            父布局视图
     * @param verticalPadding 高度
     */
    @Override
    public void setVerticalPadding(View view, int verticalPadding) {
        View paddingView = view.findViewById(R.id.vertical_padding_view);
        ViewGroup.LayoutParams params = paddingView.getLayoutParams();
        // LayoutParams height is in pixels, so verticalPadding is taken as a pixel value.
        params.height = verticalPadding;
        paddingView.setLayoutParams(params);
    }
}
