/*
 * Holds the issues table and column names as string constants for use as SQL identifiers. The
 * nested entry class is abstract and only carries these static names.
 */
package de.calbenex.epaper.model.repository.contract;

import android.provider.BaseColumns;

public final class IssueContract {
    public IssueContract() {}

    /* Inner class that defines the table contents */
    public static abstract class IssueEntry implements BaseColumns {
        public static final String TABLE_NAME = "issues";
        /**
         * Same string as the inherited BaseColumns._ID.
         */
        public static final String COLUMN_NAME_ID = "_id";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_SKU = "sku";
        public static final String COLUMN_NAME_ISSUE = "issue";
        public static final String COLUMN_NAME_COVER = "cover";
        public static final String COLUMN_NAME_PRICE = "price";
        public static final String COLUMN_NAME_TOPICS = "topics";
        public static final String COLUMN_NAME_TOC = "toc";
        public static final String COLUMN_NAME_IS_FAVORITE = "is_favorite";
        public static final String COLUMN_NAME_IS_BOUGHT = "is_bought";
    }
}
