/*
 * Shows watermark icons in an adapter view; each row loads its icon with Glide and shows a VIP
 * corner and a progress indicator. The progress indicator follows loadingItems, which markLoading
 * and unmarkLoading change. The selected icon follows selectedPos, where -1 means none. None of
 * these setters refreshes the view, so a change appears at the next getView.
 */
package cn.norvofen.bigcaption.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.models.item.WatermarkItem;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class WatermarkAdapter extends BaseAdapter {
    private Context context;
    private List<WatermarkItem> loadingItems;
    private List<WatermarkItem> items;
    private int selectedPos = -1;

    public WatermarkAdapter(Context context, List<WatermarkItem> items) {
        this.context = context;
        this.items = items;
        loadingItems = new ArrayList<>();
    }

    /**
     * Matches items by equals, as List.contains does.
     */
    private boolean isLoading(WatermarkItem item) {
        return loadingItems.contains(item);
    }

    /**
     * The same item can be added more than once; unmarkLoading clears every copy.
     */
    public void markLoading(WatermarkItem item) {
        loadingItems.add(item);
    }

    public List<WatermarkItem> getItems() {
        return items;
    }

    public void unmarkLoading(WatermarkItem item) {
        // List.remove(Object) drops only the first match, so the loop repeats until no copy
        // remains.
        while (loadingItems.contains(item)) {
            loadingItems.remove(item);
        }
    }

    public void setSelectedPos(int selectedPos) {
        this.selectedPos = selectedPos;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WatermarkItem item = items.get(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_watermark_item, parent, false);
        }

        ImageView vipImage = convertView.findViewById(R.id.iv_vip_corner);
        vipImage.setVisibility(item.isVip() ? View.VISIBLE : View.GONE);

        ImageView iconImage = convertView.findViewById(R.id.watermark_icon);
        Glide.with(convertView)
                .asBitmap()
                .load(item.getIconPath())
                .into(iconImage);

        View progress = convertView.findViewById(R.id.font_download_loading);
        progress.setVisibility(isLoading(item) ? View.VISIBLE : View.GONE);

        // The icon's selected state is what marks the chosen watermark.
        iconImage.setSelected(position == selectedPos);

        return convertView;
    }
}
