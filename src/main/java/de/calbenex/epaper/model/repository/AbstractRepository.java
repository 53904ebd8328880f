/*
 * Stores issue records and page bookmarks in a two-table SQLite database managed through Android's
 * SQLiteOpenHelper, which creates the tables on first open and drops and recreates them whenever
 * the stored version differs from DATABASE_VERSION. Write methods build ContentValues from model
 * getters inside a try around getWritableDatabase and catch SQLiteException, so failures come back
 * as -1 or a silent no-op. Read methods run raw SELECTs and map each cursor row back through
 * setters. The bulk update, enable and disable methods loop over the single-row ones, so each row
 * is its own write.
 */
package de.calbenex.epaper.model.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.calbenex.epaper.model.Bookmark;
import de.calbenex.epaper.model.Issue;

import java.util.ArrayList;

/**
 * Opens the "calbenex" database. Every repository subclass shares this file, its schema and its
 * version.
 */
public class AbstractRepository extends SQLiteOpenHelper {
	/**
	 * Log tag; only onUpgrade and createIssue log through it, while the other writers print stack
	 * traces instead.
	 */
	protected static final String TAG = "AbstractRepository";

	/**
	 * Raising or lowering this number makes the helper call onUpgrade or onDowngrade on the next
	 * open, and both drop every table, so all stored issues and bookmarks are lost.
	 */
	protected static final int DATABASE_VERSION = 4;
	protected static final String DATABASE_NAME = "calbenex";

	/**
	 * The UNIQUE (sku) constraint is what lets createIssue skip an issue already stored; topics
	 * and toc are the only nullable text columns, and the two flags hold 0 or 1.
	 */
	protected static final String CREATE_TABLE_ISSUE = "CREATE TABLE IF NOT EXISTS issues(_id INTEGER PRIMARY KEY AUTOINCREMENT, sku VARCHAR(64) NOT NULL,title VARCHAR(64) NOT NULL,topics TEXT,price VARCHAR(15) NOT NULL,cover TEXT NOT NULL,toc TEXT,issue TEXT NOT NULL,is_bought INTEGER(1) DEFAULT 0 NOT NULL,is_favorite INTEGER(1) DEFAULT 0 NOT NULL,UNIQUE (sku));";
	/**
	 * UNIQUE (sku, pageno) allows one bookmark per page of an issue, e.g. a second bookmark for
	 * the same sku on page 12 is ignored by createBookmark.
	 */
	protected static final String CREATE_TABLE_BOOKMARK = "CREATE TABLE IF NOT EXISTS bookmarks(_id INTEGER PRIMARY KEY AUTOINCREMENT, title VARCHAR(256) NOT NULL,sku TEXT NOT NULL,pageno INTEGER(11) NOT NULL,UNIQUE (sku, pageno));";

	protected static final String DELETE_TABLE_ISSUE = "DROP TABLE IF EXISTS issues";
	protected static final String DELETE_TABLE_BOOKMARK = "DROP TABLE IF EXISTS bookmarks";

	public AbstractRepository(Context ctx) {
		// The database is only opened on the first getReadableDatabase or getWritableDatabase
		// call, not here.
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Called by the helper only when the database file is new, and again from onUpgrade right
		// after both tables are dropped.
		db.execSQL(CREATE_TABLE_ISSUE);
		db.execSQL(CREATE_TABLE_BOOKMARK);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// No data migration: whatever the versions, both tables are dropped and rebuilt empty, so
		// a move from 3 to 4 loses every issue and bookmark.
		Log.w(TAG, "Upgrading database from old version " + oldVersion + " to new version " + newVersion);
	    //Drop the old table
		db.execSQL(DELETE_TABLE_ISSUE);
		db.execSQL(DELETE_TABLE_BOOKMARK);

	    //create a new table
	    onCreate(db);
	}
	
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A downgrade is handled exactly like an upgrade; the helper's default onDowngrade would
		// throw instead of opening a file with a higher version.
		onUpgrade(db, oldVersion, newVersion);
	}

	public void close(SQLiteDatabase db) {
		// Closes only the handle passed in; the helper itself stays usable and opens the database
		// again on the next get call.
		db.close();
	}

	/*
	 * Issue functions
	 */

	public long createIssue(Issue issue) {
		SQLiteDatabase db = null;
		// Stays -1 when opening the database or inserting raises an SQLiteException.
		long issueId = -1;

		try {
			db = this.getWritableDatabase();

			ContentValues cv = new ContentValues();
			cv.put("sku", issue.getSku());
			cv.put("title", issue.getTitle());
			cv.put("topics", issue.getTopics());
			cv.put("price", issue.getPrice());
			cv.put("cover", issue.getCover());
			cv.put("toc", issue.getToc());
			cv.put("issue", issue.getIssue());
			// Booleans are stored by SQLite as 1 or 0, which the readers turn back into flags with
			// a greater-than-zero test.
			cv.put("is_bought", issue.isBought());
			cv.put("is_favorite", issue.isFavorite());

			// CONFLICT_IGNORE means an issue whose sku is already stored leaves the existing row
			// unchanged instead of raising an error; changing such a row needs updateIssue.
			issueId = db.insertWithOnConflict("issues", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		} catch(SQLiteException e) {
			Log.e(TAG, "createIssue()", e);
		}

		return issueId;
	}

	public ArrayList<Issue> getAllIssues() {
		ArrayList<Issue> issues = new ArrayList<>();
		String selectQuery = "SELECT  * FROM issues";

		// Not inside a try, so an SQLiteException from opening or querying reaches the caller,
		// unlike in the write methods.
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (c.moveToFirst()) {
			// moveToFirst returns false on an empty table, so an empty list is returned rather
			// than null.
			do {
				Issue issue = new Issue();
				issue.setId(c.getInt(c.getColumnIndex("_id")));
				issue.setSku(c.getString(c.getColumnIndex("sku")));
				issue.setTitle(c.getString(c.getColumnIndex("title")));
				issue.setTopics(c.getString(c.getColumnIndex("topics")));
				issue.setPrice(c.getString(c.getColumnIndex("price")));
				issue.setCover(c.getString(c.getColumnIndex("cover")));
				issue.setToc(c.getString(c.getColumnIndex("toc")));
				issue.setIssue(c.getString(c.getColumnIndex("issue")));
				// Any non-zero stored value counts as true.
				issue.setIsBought(c.getInt(c.getColumnIndex("is_bought")) > 0 ? true : false);
				issue.setIsFavorite(c.getInt(c.getColumnIndex("is_favorite")) > 0 ? true : false);
				issues.add(issue);
			} while (c.moveToNext());
		}
		c.close();
		return issues;
	}

	public ArrayList<Issue> getFavoriteIssues() {
		ArrayList<Issue> issues = new ArrayList<>();
		// Only rows with the flag exactly 1 match; the writers store true as 1.
		String selectQuery = "SELECT  * FROM issues WHERE is_favorite = 1";
	
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);
		
		// looping through all rows and adding to list
		if (c.moveToFirst()) {
		    do {
				Issue issue = new Issue();
				issue.setId(c.getInt(c.getColumnIndex("_id")));
				issue.setSku(c.getString(c.getColumnIndex("sku")));
				issue.setTitle(c.getString(c.getColumnIndex("title")));
				issue.setTopics(c.getString(c.getColumnIndex("topics")));
				issue.setPrice(c.getString(c.getColumnIndex("price")));
				issue.setCover(c.getString(c.getColumnIndex("cover")));
				issue.setToc(c.getString(c.getColumnIndex("toc")));
				issue.setIssue(c.getString(c.getColumnIndex("issue")));
				issue.setIsBought(c.getInt(c.getColumnIndex("is_bought")) > 0 ? true : false);
				issue.setIsFavorite(c.getInt(c.getColumnIndex("is_favorite")) > 0 ? true : false);
				issues.add(issue);
		    } while (c.moveToNext());
		}
		c.close();
		return issues;
	}

	public Issue getIssueBySku(String sku) {
		Issue issue;

		// The sku is used as a LIKE pattern, so SQLite matches it case-insensitively for ASCII
		// letters and treats % and _ in it as wildcards; when several rows match, only the first
		// row the cursor returns is mapped.
		String selectQuery = "SELECT  * FROM issues WHERE sku LIKE ?";
	
		SQLiteDatabase db = this.getReadableDatabase();
		// String.valueOf turns a null sku into the text "null".
		Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(sku) });
		
		if (c.moveToFirst()) {
			issue = new Issue();
			issue.setId(c.getInt(c.getColumnIndex("_id")));
			issue.setSku(c.getString(c.getColumnIndex("sku")));
			issue.setTitle(c.getString(c.getColumnIndex("title")));
			issue.setTopics(c.getString(c.getColumnIndex("topics")));
			issue.setPrice(c.getString(c.getColumnIndex("price")));
			issue.setCover(c.getString(c.getColumnIndex("cover")));
			issue.setToc(c.getString(c.getColumnIndex("toc")));
			issue.setIssue(c.getString(c.getColumnIndex("issue")));
			issue.setIsBought(c.getInt(c.getColumnIndex("is_bought")) > 0 ? true : false);
			issue.setIsFavorite(c.getInt(c.getColumnIndex("is_favorite")) > 0 ? true : false);
			c.close();
		} else {
			c.close();
			// A miss yields a new empty Issue rather than null, so callers get a non-null object
			// in both cases.
			issue = new Issue();
		}
		return issue;
	}

	public void updateIssue(Issue issue) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();

			ContentValues cv = new ContentValues();
			cv.put("sku", issue.getSku());
			cv.put("title", issue.getTitle());
			cv.put("topics", issue.getTopics());
			cv.put("price", issue.getPrice());
			cv.put("cover", issue.getCover());
			cv.put("toc", issue.getToc());
			cv.put("issue", issue.getIssue());
			cv.put("is_bought", issue.isBought());
			cv.put("is_favorite", issue.isFavorite());

			// Rows are matched by _id, so the issue must carry the id read from the database;
			// every column is overwritten, and an id with no row changes nothing. Changing sku to
			// one held by another row breaks UNIQUE (sku), and that error is caught and printed.
			db.update("issues", cv, "_id = ?", new String[] { String.valueOf(issue.getId()) });
		} catch(SQLiteException e) {
			e.printStackTrace();
		}

	}

	public void updateIssues(ArrayList<Issue> issues) { 
		for(Issue issue : issues) {
			// Each issue is written with its own update, so a failure on one still leaves the
			// others written.
			this.updateIssue(issue);
		}
	}

	public void disableIssue(Issue issue) {
		// The flag is changed on the caller's object as well as in the table.
		issue.setIsBought(false);
		this.updateIssue(issue);
	}

	public void disableIssues(ArrayList<Issue> issues) {
		for(Issue issue : issues) {
			this.disableIssue(issue);
		}
	}

	public void disableAllIssues() {
		// Reads every row and writes each back with the bought flag cleared: one query and then
		// one update per issue.
		ArrayList<Issue> issues = this.getAllIssues();
		this.disableIssues(issues);
	}

	public void enableIssue(Issue issue) {
		issue.setIsBought(true);
		this.updateIssue(issue);
	}

	public void enableIssues(ArrayList<Issue> issues) {
		for(Issue issue : issues) {
			this.enableIssue(issue);
		}
	}

	public void enableAllIssues() {
		// Same read-then-write loop as disableAllIssues, setting the bought flag on every stored
		// issue.
		ArrayList<Issue> issues = this.getAllIssues();
		this.enableIssues(issues);
	}

	public void deleteIssue(long id) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			// Bookmarks with this issue's sku stay, since the two tables share only the sku text
			// and no foreign key.
			db.delete("issues", "_id = ?", new String[]{ String.valueOf(id) });
		} catch(SQLiteException e) {
			e.printStackTrace();
		}
	}

	public void deleteAllIssues() {
		try {
		SQLiteDatabase db = this.getWritableDatabase();
		// A where clause of "1" matches every row, emptying the issues table while keeping its
		// schema; bookmarks are untouched.
		db.delete("issues", "1", null);
		} catch(SQLiteException e) {
			e.printStackTrace();
		}
	}

	/*
	 * Bookmark functions
	 */

	public long createBookmark(Bookmark bookmark) {
		SQLiteDatabase db = null;
		long bookmarkId = -1;

		try {
			db = this.getWritableDatabase();

			ContentValues cv = new ContentValues();
			cv.put("title", bookmark.getTitle());
			cv.put("sku", bookmark.getSku());
			cv.put("pageno", bookmark.getPageNumber());

			// Same ignore rule as createIssue, keyed on sku plus page number; -1 is returned when
			// an SQLiteException is caught.
			bookmarkId = db.insertWithOnConflict("bookmarks", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		} catch(SQLiteException e) {
			e.printStackTrace();
		}

		return bookmarkId;
	}

	public ArrayList<Bookmark> getAllBookmarks() {
		ArrayList<Bookmark> bookmarks = new ArrayList<>();
		String selectQuery = "SELECT  * FROM bookmarks";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (c.moveToFirst()) {
		    do {
		    		Bookmark bookmark = new Bookmark();
					bookmark.setId(c.getInt(c.getColumnIndex("_id")));
					bookmark.setTitle(c.getString(c.getColumnIndex("title")));
					bookmark.setSku(c.getString(c.getColumnIndex("sku")));
					bookmark.setPageNumber(c.getInt(c.getColumnIndex("pageno")));
		        	bookmarks.add(bookmark);
		    } while (c.moveToNext());
		}
		c.close();

		return bookmarks;
	}

	public void updateBookmark(Bookmark bookmark) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();

			ContentValues cv = new ContentValues();
			cv.put("title", bookmark.getTitle());
			cv.put("sku", bookmark.getSku());
			cv.put("pageno", bookmark.getPageNumber());

			// Same _id matching as updateIssue; moving a bookmark onto an sku and page that
			// already have one breaks UNIQUE (sku, pageno) and is caught.
			db.update("bookmarks", cv, "_id = ?", new String[] { String.valueOf(bookmark.getId()) });
		} catch(SQLiteException e) {
			e.printStackTrace();
		}

	}

	public void updateBookmarks(ArrayList<Bookmark> bookmarks) {
		for(Bookmark bookmark : bookmarks) {
			// One update per bookmark, so earlier writes stand if a later one fails.
			this.updateBookmark(bookmark);
		}
	}

	public void deleteBookmark(long id) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			db.delete("bookmarks", "_id = ?", new String[]{ String.valueOf(id) });
		} catch(SQLiteException e) {
			e.printStackTrace();
		}
	}

	public void deleteAllBookmarks() {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			// Empties only the bookmarks table; issues are untouched.
			db.delete("bookmarks", "1", null);
		} catch(SQLiteException e) {
			e.printStackTrace();
		}
	}
}
