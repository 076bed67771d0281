/*
 * Lists personal-information items in grouped rows with section headers, filtered by a row of
 * category tabs. onCreate sets up the toolbar and builds the adapter, whose row clicks open
 * PersonalInfoDetailActivity with the clicked item. It then builds one tab per scope from
 * DataScope.getAllScopes and loads the rows. reloadItems rebuilds the items from
 * PersonalInfoBuilder and passes the rows that PersonalInfoExporter groups for the selected
 * category to the adapter. It runs on create, on every resume and on each tab change, so
 * categoryTabs and the adapter must be assigned before it first runs.
 */
package cn.norvofen.bigcaption.activities.settings;

import androidx.annotation.NonNull;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.BaseActivity;
import cn.norvofen.bigcaption.privacy.PersonalInfoItem;
import app.privacy.DataScope;
import app.privacy.PersonalInfoBuilder;
import app.privacy.PersonalInfoExporter;

import java.util.Collections;
import java.util.List;

/**
 * 收集个人信息清单
 */
public class PersonalInfoListActivity extends BaseActivity {

    /**
     * Assigned in onCreate; reloadItems dereferences it, so reloadItems must not run before that.
     */
    private PersonalInfoAdapter adapter;
    private LinearLayout categoryTabs;
    /**
     * Scope key of the active tab. It starts as "all", which categoryLabel maps to its own string
     * resource rather than to a DataScope label.
     */
    private String selectedCategory = "all";
    /**
     * The most recent list built by reloadItems; it is used only as input to the grouping.
     */
    private List<PersonalInfoItem> items;

    /**
     * Maps a scope key to its tab text: "all" gets a local string, and every other key gets the
     * label DataScope gives it.
     */
    private String categoryLabel(final String category) {
        if ("all".equals(category)) {
            return getString(R.string.text_personal_info_category_all);
        }
        return DataScope.getScopeLabel(category);
    }

    private void reloadItems() {
        // Items are rebuilt on every call rather than cached, so each reload shows whatever
        // PersonalInfoBuilder returns at that moment.
        items = PersonalInfoBuilder.buildPersonalInfoItems(this);
        adapter.setRows(PersonalInfoExporter.groupByScope(items, selectedCategory));
    }

    private void setCategory(final String category) {
        // Tapping the tab that is already active returns early, which skips both the restyling and
        // the reload.
        if (category.equals(selectedCategory)) return;
        selectedCategory = category;
        // Restyles every tab by comparing its tag, the scope key set in buildCategoryTabs, with
        // the new category. A tab whose tag matches becomes active and the others inactive.
        for (int i = 0; i < categoryTabs.getChildCount(); i++) {
            View child = categoryTabs.getChildAt(i);
            // Each child is an inflated tab layout; the tag is stored on the TextView inside it,
            // not on the child itself.
            TextView tabView = child.findViewById(R.id.tv_personal_info_category_tab);
            styleTab(tabView, category.equals(tabView.getTag()));
        }
        reloadItems();
    }

    private void buildCategoryTabs() {
        // Existing tabs are cleared first so that calling this again does not duplicate them.
        categoryTabs.removeAllViews();
        for (String scope : DataScope.getAllScopes()) {
            // attachToRoot is false, so inflate returns the tab view itself, which is added to the
            // row explicitly below.
            View tabView = LayoutInflater.from(this).inflate(R.layout.item_personal_info_category_tab, categoryTabs, false);
            TextView tabText = tabView.findViewById(R.id.tv_personal_info_category_tab);
            tabText.setText(categoryLabel(scope));
            tabText.setTag(scope);
            styleTab(tabText, scope.equals(selectedCategory));
            tabText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each listener captures the scope of its own loop pass, so a tab always
                    // selects the scope it was built for.
                    setCategory(scope);
                }
            });
            categoryTabs.addView(tabView);
        }
    }

    private void styleTab(final TextView tabView, final boolean active) {
        // The selected state feeds any selector in the tab layout, and the text colour is set
        // directly: pink when active, gray when inactive.
        tabView.setSelected(active);
        tabView.setTextColor(androidx.core.content.ContextCompat.getColor(this,
                active ? R.color.colorNorvoFenPink : R.color.colorAboutUsTextGray));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_info_list);
        setPermissionState(false, false, null);
        setCanResume(false);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.text_personal_info_collect_list);

        categoryTabs = (LinearLayout) findViewById(R.id.layout_personal_info_category_tabs);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_personal_info_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // A row click starts the detail screen with the item under the detail activity's own extra
        // key.
        adapter = new PersonalInfoAdapter(new OnItemClickListener() {
            @Override
            public void onItemClick(PersonalInfoItem item) {
                Intent intent = new Intent(PersonalInfoListActivity.this, PersonalInfoDetailActivity.class);
                intent.putExtra(PersonalInfoDetailActivity.EXTRA_PERSONAL_INFO, item);
                startActivity(intent);
            }
        });
        recyclerView.setAdapter(adapter);

        // Tabs are styled from selectedCategory, so they are built before the first reload.
        buildCategoryTabs();
        reloadItems();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after the reload in onCreate as well, and again whenever the user returns from the
        // detail screen.
        reloadItems();
    }

    /**
     * Callback that the adapter's item rows use to report a click to the activity.
     */
    public interface OnItemClickListener {
        void onItemClick(PersonalInfoItem item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * 列表 Adapter
     */
    public static class PersonalInfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final OnItemClickListener listener;
        /**
         * Starts as an empty list, so the item count is 0 until the first setRows call.
         */
        private List<PersonalInfoExporter.ExportRow> rows = Collections.emptyList();

        public PersonalInfoAdapter(OnItemClickListener listener) {
            this.listener = listener;
        }

        /**
         * Replaces the list reference and redraws every row; no diffing is done.
         */
        public void setRows(List<PersonalInfoExporter.ExportRow> rows) {
            this.rows = rows;
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // The type each exported row reports chooses its layout: onCreateViewHolder treats 0
            // as a section header and any other value as an item row.
            return rows.get(position).getType();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // view type 0 is a section header, anything else a personal info row
            if (viewType == 0) {
                view = inflater.inflate(R.layout.item_personal_info_section_header, parent, false);
                return new SectionHeaderViewHolder(view);
            } else {
                view = inflater.inflate(R.layout.item_personal_info, parent, false);
                return new PersonalInfoViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            PersonalInfoExporter.ExportRow row = rows.get(position);
            // Dispatches on the holder's class rather than the row type. A header row supplies
            // getTitle and an item row supplies getItem.
            if (holder instanceof SectionHeaderViewHolder) {
                ((SectionHeaderViewHolder) holder).setTitle(row.getTitle());
            } else if (holder instanceof PersonalInfoViewHolder) {
                ((PersonalInfoViewHolder) holder).bind(row.getItem(), listener);
            }
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        /**
         * 分组标题 ViewHolder
         */
        public static class SectionHeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView titleView;

            public SectionHeaderViewHolder(@NonNull View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.tv_personal_info_section_title);
            }

            public void setTitle(String title) {
                titleView.setText(title);
            }
        }

        /**
         * 列表项 ViewHolder
         */
        public static class PersonalInfoViewHolder extends RecyclerView.ViewHolder {

            private final TextView nameView;
            private final TextView statusView;

            public PersonalInfoViewHolder(@NonNull View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.tv_personal_info_name);
                statusView = itemView.findViewById(R.id.tv_personal_info_collect_status);
            }

            /**
             * Holders are recycled across positions, so a new click listener is set on each bind
             * to capture the item bound now.
             */
            public void bind(final PersonalInfoItem item, final OnItemClickListener listener) {
                nameView.setText(item.getName());
                boolean collected = item.isCollected();
                statusView.setText(collected ? R.string.text_personal_info_collected
                        : R.string.text_personal_info_not_collected);
                statusView.setTextColor(androidx.core.content.ContextCompat.getColor(itemView.getContext(),
                        collected ? R.color.colorNorvoFenPink : R.color.colorAboutUsTextGray));
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(item);
                    }
                });
            }
        }
    }
}
