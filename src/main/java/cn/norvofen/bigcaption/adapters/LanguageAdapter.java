/*
 * Backs a list of DstLang entries, each row showing the language name and either a VIP corner
 * badge or a free-limit badge depending on isVipTrans. The row at selectedPos has its name view
 * set selected, so the layout can style it. selectById and setSelectedPos move that mark.
 * updateLanguages swaps the list and, depending on the member type, may set every entry to VIP.
 */
package cn.norvofen.bigcaption.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.models.style.DstLang;

import java.util.List;

public class LanguageAdapter extends BaseAdapter {
    private List<DstLang> languages;
    /**
     * Starts at 0, so the first entry counts as selected until told otherwise.
     */
    private int selectedPos;

    public LanguageAdapter(List<DstLang> languages) {
        this.languages = languages;
    }

    public int getSelectedPos() {
        return selectedPos;
    }

    /**
     * An id that matches no entry also leaves the first entry selected, but it does trigger a
     * refresh.
     */
    public void selectById(int id) {
        selectedPos = 0;
        // Ids -1, 0 and 999 keep the first entry selected without a refresh
        if (id != -1 && id != 0 && id != 999) {
            for (int i = 0; i < languages.size(); i++) {
                if (languages.get(i).getId() == id) {
                    selectedPos = i;
                    break;
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Does not refresh the list; the new mark appears at the next getView.
     */
    public void setSelectedPos(int selectedPos) {
        this.selectedPos = selectedPos;
    }

    /**
     * Marks the entries of the passed list itself and does not refresh. For member types 1 and 2,
     * the entries keep their existing VIP flags.
     */
    public void updateLanguages(List<DstLang> languages, int memberType) {
        // 999 is handled like member type 2
        if (memberType == 999) {
            memberType = 2;
        }
        boolean isVipLanguage = memberType == 2 || memberType == 1;

        // Any other member type marks every language as VIP
        if (!isVipLanguage) {
            for (int i = 0; i < languages.size(); i++) {
                DstLang lang = languages.get(i);
                lang.setVipTrans(true);
            }
        }

        this.languages = languages;
    }

    @Override
    public int getCount() {
        return languages.size();
    }

    @Override
    public Object getItem(int position) {
        return languages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DstLang lang = languages.get(position);

        // Recycled rows are reused as they are, so each view state below is set again on every
        // call.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_language_vip_item, parent, false);
        }

        ImageView vipCorner = convertView.findViewById(R.id.iv_vip_corner);
        ImageView freeLimit = convertView.findViewById(R.id.iv_free_limit);
        if (lang.isVipTrans()) {
            vipCorner.setVisibility(View.VISIBLE);
            freeLimit.setVisibility(View.GONE);
        } else {
            vipCorner.setVisibility(View.GONE);
            freeLimit.setVisibility(View.VISIBLE);
        }

        TextView langView = convertView.findViewById(R.id.tv_language);
        langView.setText(lang.getName());

        if (position == selectedPos) {
            langView.setSelected(true);
        } else {
            langView.setSelected(false);
        }

        return convertView;
    }
}
