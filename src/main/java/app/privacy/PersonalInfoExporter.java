/*
 * Turns a flat list of personal-info items into display rows for one scope. For the all scope,
 * groupByScope emits identity, usage and device sections in that order, each headed by its
 * DataScope label and left out when empty. For any other scope it emits only that category's
 * items, with no header.
 */
package app.privacy;

import cn.norvofen.bigcaption.privacy.PersonalInfoItem;

import java.util.ArrayList;
import java.util.List;

public final class PersonalInfoExporter {
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ITEM = 1;

    private PersonalInfoExporter() {
    }

    /**
     * A row is either a header, with a title and a null item, or an item row, with the item and a
     * null title; getType tells which.
     */
    public static final class ExportRow {
        private final int type;
        private final String title;
        private final PersonalInfoItem item;

        private ExportRow(int type, String title, PersonalInfoItem item) {
            this.type = type;
            this.title = title;
            this.item = item;
        }

        public static ExportRow forHeader(String title) {
            return new ExportRow(TYPE_HEADER, title, null);
        }

        public static ExportRow forItem(PersonalInfoItem item) {
            return new ExportRow(TYPE_ITEM, null, item);
        }

        public int getType() {
            return type;
        }

        public String getTitle() {
            return title;
        }

        public PersonalInfoItem getItem() {
            return item;
        }
    }

    /**
     * In the all scope, items whose category is none of the three listed are not exported at all.
     */
    public static List<ExportRow> groupByScope(List<PersonalInfoItem> items, String scope) {
        List<ExportRow> rows = new ArrayList<>();
        if (DataScope.ALL_SCOPE.equals(scope)) {
            addCategory(rows, items, DataScope.USER_IDENTITY_SCOPE);
            addCategory(rows, items, DataScope.USER_USAGE_SCOPE);
            addCategory(rows, items, DataScope.DEVICE_SCOPE);
        } else {
            addItems(rows, filterByCategory(items, scope));
        }
        return rows;
    }

    private static void addCategory(List<ExportRow> rows, List<PersonalInfoItem> items, String categoryId) {
        List<PersonalInfoItem> filtered = filterByCategory(items, categoryId);
        if (filtered.isEmpty()) {
            return;
        }
        rows.add(ExportRow.forHeader(DataScope.getScopeLabel(categoryId)));
        addItems(rows, filtered);
    }

    private static void addItems(List<ExportRow> rows, List<PersonalInfoItem> items) {
        for (PersonalInfoItem item : items) {
            rows.add(ExportRow.forItem(item));
        }
    }

    /**
     * Keeps the input order and drops items whose category is null or different. The category id
     * must be non-null, or the first item checked throws NullPointerException.
     */
    private static List<PersonalInfoItem> filterByCategory(List<PersonalInfoItem> items, String categoryId) {
        List<PersonalInfoItem> result = new ArrayList<>();
        for (PersonalInfoItem item : items) {
            if (categoryId.equals(item.getCategoryId())) {
                result.add(item);
            }
        }
        return result;
    }
}
