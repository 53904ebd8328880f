/*
 * Holds the bookmarks table and column names as shared string constants, so SQL and cursor code
 * can name that table's columns in one place.
 */
package de.calbenex.epaper.model.repository.contract;

import android.provider.BaseColumns;

public final class BookmarkContract {
    public BookmarkContract() {}

    /* Inner class that defines the table contents */
    public static abstract class BookmarkEntry implements BaseColumns {
        public static final String TABLE_NAME = "bookmarks";
        /**
         * Same string as the _ID constant inherited from BaseColumns.
         */
        public static final String COLUMN_NAME_ID = "_id";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_SKU = "sku";
        public static final String COLUMN_NAME_PAGENUMBER = "pageno";
    }
}
