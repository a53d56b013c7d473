/*
 * Exposes a local SQLite database of publication issues, subscriptions and page links through an
 * Android content provider. Each incoming URI is matched to one table, plus an optional single key
 * taken from its last path segment. query, insert, update and delete each turn that into a table
 * name and a WHERE clause, run it on the helper's database, and notify observers of the URI when
 * rows change. The nested helper creates the three tables and migrates older schema versions step
 * by step. The three nested column classes hold the table names, column names, MIME types and URIs
 * shared by the helper, the provider and its callers. getType, query, insert, delete and update
 * are synchronized, so those calls on one instance run one at a time; the last four catch every
 * exception and return null, Uri.EMPTY or 0 instead.
 */
package com.torritra.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

public class PublicationProvider extends ContentProvider {

	/**
	 * Used both to register the matcher paths and to build every CONTENT_URI below, so it must
	 * equal the authority the provider is declared under.
	 */
	public static final String AUTHORITY = "com.torritra.tetb.maz.provider";

	/**
	 * Codes returned by mUriMatcher.match; they only need to be distinct, and an unmatched URI
	 * yields UriMatcher.NO_MATCH, which every switch sends to its default branch.
	 */
	private static final int ISSUES = 1;
	private static final int ISSUE_ID = 2;
	private static final int SUBSCRIPTIONS = 10;
	private static final int SUBSCRIPTION_ID = 20;
	private static final int LINKS = 100;
	private static final int LINK_ID = 200;
	

	/**
	 * Assigned in onCreate rather than the constructor because the provider's Context is only
	 * available once onCreate runs.
	 */
	private DatabaseHelper mOpenHelper;
	private final UriMatcher mUriMatcher;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		private static final String DATABASE_NAME = "publication.db";
		/**
		 * Raising this makes the next open call onUpgrade with the stored version. The switch
		 * there needs a case for every lower version and a final break case for this one, or a
		 * device at an unlisted version falls to default and loses its data.
		 */
		private static final int DATABASE_VERSION = 6;

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// SQLiteOpenHelper sends a database at version 0 here, not to onUpgrade, so its old
			// tables are dropped here as in onUpgrade's default case.
			db.execSQL("DROP TABLE IF EXISTS " + LinkData.TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + SubscriptionData.TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + IssueData.TABLE_NAME);
			createIssueTable(db);
			createSubscriptionTable(db);
			createLinkTable(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Downgrades never arrive here, because SQLiteOpenHelper routes them to onDowngrade.
			if (newVersion > oldVersion) {
				// each step falls through to apply all later migrations
				switch (oldVersion) {
				case 1:
					// Each step has its own try, so an SQLException only ends that step's block:
					// the later statements in the same block are skipped, but the switch still
					// falls through to the next case.
					try {
						createLinkTable(db);
					} catch (SQLException e) {
						// nothing to alter
					}
				case 2: 
					try {
						// If preferred_free_trial already exists, this throws, and the free_trial
						// column and the reset below are skipped for this upgrade.
						db.execSQL("ALTER TABLE subscription ADD preferred_free_trial INTEGER DEFAULT 0 ;");
						db.execSQL("ALTER TABLE subscription ADD free_trial Text ;");
						// Resets links_last_modified to an empty string on every issue row.
						db.execSQL("UPDATE issues SET links_last_modified = '' ;");
					} catch (SQLException e) {
						// nothing to alter
					}
				case 3:	
					try {
						// Starting from version 1, case 1 has just built links with
						// default_clipping_text already in it, so the links ALTER two lines down
						// throws and is caught after both issue columns were added.
						db.execSQL("ALTER TABLE issues ADD default_clipping_url TEXT ;");
						db.execSQL("ALTER TABLE issues ADD default_clipping_text TEXT ;");
						db.execSQL("ALTER TABLE links ADD default_clipping_text TEXT ;");
					} catch (SQLException e) {
						// nothing to alter
					}
				case 4: 
					try {
						db.execSQL("ALTER TABLE issues ADD maz_product_id TEXT ;");
					} catch (SQLException e) {
						// nothing to alter
					}
				case 5:	
					try {
						// The new column is NOT NULL, so SQLite needs the non-null default to fill
						// existing rows; every existing issue gets ''.
						db.execSQL("ALTER TABLE issues ADD issue_localized_price TEXT NOT NULL DEFAULT '';");
						db.execSQL("ALTER TABLE subscription ADD subscription_localized_price TEXT NOT NULL DEFAULT '';");
					} catch (SQLException e) {
						// nothing to alter
					}
				// End of the chain, reached by fall-through from every earlier case.
				case 6:
					break;
				// Any old version outside the known range gets no migration: all three tables are
				// dropped and rebuilt empty, and their data is lost. (Version 0 never gets here:
				// SQLiteOpenHelper sends it to onCreate, which drops them the same way.)
				default:
					db.execSQL("DROP TABLE IF EXISTS "
							+ LinkData.TABLE_NAME);
					db.execSQL("DROP TABLE IF EXISTS "
							+ SubscriptionData.TABLE_NAME);
					db.execSQL("DROP TABLE IF EXISTS "
							+ IssueData.TABLE_NAME);
					onCreate(db);
				}
				oldVersion++;
			}
		}

		/**
		 * Any column a migration adds must also appear here (and the reverse), so fresh and
		 * upgraded databases expose the same columns. The product id is stored in the _id column
		 * and is the primary key.
		 */
		private void createIssueTable(SQLiteDatabase db) {

			db.execSQL("CREATE TABLE " + IssueData.TABLE_NAME + " ("
					+ IssueData.PRODUCT_ID + " TEXT NOT NULL,"
					+ IssueData.ISSUE_NAME + " TEXT NOT NULL DEFAULT '',"
					+ IssueData.ISSUE_DESCRIPTION + " TEXT NOT NULL DEFAULT '',"
					+ IssueData.ISSUE_PRICE + " REAL NOT NULL DEFAULT '',"
					+ IssueData.ISSUE_LAST_MODIFIED + " TEXT NOT NULL DEFAULT '',"
					+ IssueData.COVER_DATE + " TEXT NOT NULL DEFAULT '',"
					+ IssueData.BASE_PATH + " TEXT NOT NULL DEFAULT '',"
					+ IssueData.ISSUELINK_URL + " TEXT NOT NULL DEFAULT '',"
					+ IssueData.LINKS_LAST_MODIFIED + " TEXT NOT NULL DEFAULT '',"
					+ IssueData.TABLE_OF_CONTENTS + " INTEGER NOT NULL DEFAULT 0,"
					+ IssueData.PAGE_OFFSET + " INTEGER NOT NULL DEFAULT 0,"
					+ IssueData.IS_ISSUE_LANDSCAPE + " INTEGER NOT NULL DEFAULT 0,"
					+ IssueData.ISSUE_DELETED + " TEXT NOT NULL DEFAULT 'NO',"
					+ IssueData.DEFAULT_CLIPPING_URL + " TEXT ,"
					+ IssueData.DEFAULT_CLIPPING_TEXT + " TEXT ,"
					+ IssueData.ISSUE_INVALID + " INTEGER NOT NULL DEFAULT 0,"
					+ IssueData.RESOLUTION_USED + " TEXT NOT NULL DEFAULT '',"
					+ IssueData.DOWNLOAD_PROGRESS + " INTEGER NOT NULL DEFAULT 0,"
					+ IssueData.PREVIEW_PROGRESS + " INTEGER NOT NULL DEFAULT 0,"
					+ IssueData.PURCHASE_STATUS + " INTEGER NOT NULL DEFAULT 0,"
					+ IssueData.LAST_READ_PAGE + " INTEGER NOT NULL DEFAULT 0,"
					+ IssueData.MAZ_PRODUCT_ID + " TEXT ,"
					+ IssueData.ISSUE_LOCALIZED_PRICE + " TEXT NOT NULL DEFAULT '',"

					+ "PRIMARY KEY (" + IssueData.PRODUCT_ID + "),"
					+ "UNIQUE (" + IssueData.PRODUCT_ID + ")"
					+ ");");
		}
		
		/**
		 * Keyed by the product id held in _id, so one row per subscription product.
		 */
		private void createSubscriptionTable(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + SubscriptionData.TABLE_NAME + " ("
					+ SubscriptionData.PRODUCT_ID + " TEXT NOT NULL,"
					+ SubscriptionData.SUBSCRIPTION_PRICE + " REAL NOT NULL DEFAULT 0,"

					+ SubscriptionData.FREE_TRIAL + " TEXT ,"
					+ SubscriptionData.PREFERRED_FREE_TRIAL + " INTEGER DEFAULT 0,"
					
					+ SubscriptionData.SUBSCRIPTION_INVALID + " INTEGER NOT NULL DEFAULT 0,"
					+ SubscriptionData.PURCHASE_STATUS + " INTEGER NOT NULL DEFAULT 0,"
					+ SubscriptionData.SUBSCRIPTION_START_DATE + " TEXT NOT NULL DEFAULT '',"
					+ SubscriptionData.SUBSCRIPTION_END_DATE + " TEXT NOT NULL DEFAULT '',"
					+ SubscriptionData.SUBSCRIPTION_LOCALIZED_PRICE + " TEXT NOT NULL DEFAULT '',"

					+ "PRIMARY KEY (" + SubscriptionData.PRODUCT_ID + "),"
					+ "UNIQUE (" + SubscriptionData.PRODUCT_ID + ")"
					+ ");");
		}
		
		/**
		 * The key is the pair (_id, product_id), so the same link id may recur under different
		 * products. An insert with an equal pair replaces the old row.
		 */
		private void createLinkTable(SQLiteDatabase db) {

			db.execSQL("CREATE TABLE " + LinkData.TABLE_NAME + " ("
					+ LinkData.LINK_ID + " INTEGER NOT NULL DEFAULT 0,"
					+ LinkData.PAGE + " INTEGER NOT NULL DEFAULT 0,"
					+ LinkData.LINK_X1 + " INTEGER NOT NULL DEFAULT 0,"
					+ LinkData.LINK_Y1 + " INTEGER NOT NULL DEFAULT 0,"
					+ LinkData.LINK_X2 + " INTEGER NOT NULL DEFAULT 0,"
					+ LinkData.LINK_Y2 + " INTEGER NOT NULL DEFAULT 0,"
					+ LinkData.LINK_HEIGHT + " INTEGER NOT NULL DEFAULT 0,"
					+ LinkData.LINK_WIDTH + " INTEGER NOT NULL DEFAULT 0,"
					+ LinkData.LINK_URL + " TEXT NOT NULL DEFAULT '',"
					+ LinkData.LINK_TYPE + " TEXT NOT NULL DEFAULT '',"
					+ LinkData.LINK_MODIFIED + " TEXT NOT NULL DEFAULT '',"
					+ LinkData.LINK_CREATED + " TEXT NOT NULL DEFAULT '',"
					+ LinkData.LINK_AUTO_TRIGGER + " INTEGER NOT NULL DEFAULT 0,"
					+ LinkData.LINK_FULL_SCREEN + " INTEGER NOT NULL DEFAULT 0,"
					+ LinkData.LINK_INLINE + " INTEGER NOT NULL DEFAULT 0,"
					+ LinkData.LINK_CLIPPINGS_URL + " INTEGER NOT NULL DEFAULT 0,"			
					
					+ LinkData.TRIGGER_ID + " INTEGER NOT NULL DEFAULT 0,"
					+ LinkData.TRIGGER_URL + " TEXT NOT NULL DEFAULT '',"
					+ LinkData.TRIGGER_X1 + " INTEGER NOT NULL DEFAULT 0,"
					+ LinkData.TRIGGER_Y1 + " INTEGER NOT NULL DEFAULT 0,"
					+ LinkData.TRIGGER_X2 + " INTEGER NOT NULL DEFAULT 0,"
					+ LinkData.TRIGGER_Y2 + " INTEGER NOT NULL DEFAULT 0,"
					+ LinkData.LINK_DEFAULT_CLIPPING_TEXT + " TEXT ,"
					+ LinkData.LINK_INVALID + " INTEGER NOT NULL DEFAULT 0,"
					+ LinkData.PRODUCT_ID + " TEXT NOT NULL DEFAULT '',"
					
					+ "PRIMARY KEY (" + LinkData.LINK_ID + "," + LinkData.PRODUCT_ID + "),"+ "UNIQUE (" + LinkData.LINK_ID + "," + LinkData.PRODUCT_ID + ")"
					+ ");");
		}
	}

	/**
	 * "*" matches exactly one path segment of any text. For example, issues/abc maps to ISSUE_ID,
	 * while issues/a/b matches nothing. The literal paths equal the TABLE_NAME values that the
	 * CONTENT_URIs are built from.
	 */
	public PublicationProvider() {
		mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		mUriMatcher.addURI(AUTHORITY, "issues", ISSUES);
		mUriMatcher.addURI(AUTHORITY, "issues/*", ISSUE_ID);
		mUriMatcher.addURI(AUTHORITY, "subscription", SUBSCRIPTIONS);
		mUriMatcher.addURI(AUTHORITY, "subscription/*", SUBSCRIPTION_ID);
		mUriMatcher.addURI(AUTHORITY, "links", LINKS);
		mUriMatcher.addURI(AUTHORITY, "links/*", LINK_ID);
	}

	@Override
	public boolean onCreate() {
		// Returning true reports a successful load; the database file is only opened, created or
		// upgraded on the first getReadableDatabase or getWritableDatabase call.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public synchronized String getType(Uri uri) {

		// Stays null for a URI that matches none of the six patterns.
		String result = null;
		switch (mUriMatcher.match(uri)) {
		case ISSUES:
			result = IssueData.CONTENT_TYPE;
			break;
		case ISSUE_ID:
			result = IssueData.CONTENT_ITEM_TYPE;
			break;
		case SUBSCRIPTIONS:
			result = SubscriptionData.CONTENT_TYPE;
			break;
		case SUBSCRIPTION_ID:
			result = SubscriptionData.CONTENT_ITEM_TYPE;
			break;
		case LINKS:
			result = LinkData.CONTENT_TYPE;
			break;
		case LINK_ID:
			result = LinkData.CONTENT_ITEM_TYPE;
			break;
		}
		return result;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {

		try {
	
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
	
			String orderBy = null;
			int match = mUriMatcher.match(uri);
			SQLiteDatabase db = null;
			switch (match) {
			case ISSUE_ID:
				// The segment is decoded and quoted as an SQL literal. A segment decoding to ABC'
				// becomes _id='ABC''', and the case then falls through to set the table and sort
				// order shared with ISSUES.
				qb.appendWhere(IssueData._ID + "="
						+ DatabaseUtils.sqlEscapeString(Uri.decode(uri.getLastPathSegment())));
			case ISSUES:
				qb.setTables(IssueData.TABLE_NAME);
				orderBy = IssueData.DEFAULT_SORT_ORDER;
				// The caller's sort order replaces the default only when it is non-empty.
				if (!TextUtils.isEmpty(sortOrder)) {
					orderBy = sortOrder;
				}
				break;
	
			case SUBSCRIPTION_ID:
				qb.appendWhere(SubscriptionData._ID + "="
						+ DatabaseUtils.sqlEscapeString(Uri.decode(uri.getLastPathSegment())));
			case SUBSCRIPTIONS:
				qb.setTables(SubscriptionData.TABLE_NAME);
				orderBy = SubscriptionData.DEFAULT_SORT_ORDER;
				if (!TextUtils.isEmpty(sortOrder)) {
					orderBy = sortOrder;
				}
				break;
	
			case LINK_ID:
				// Item URIs for links filter on product_id, not _id, so they return all links of
				// one product, one row per link.
				qb.appendWhere(LinkData.PRODUCT_ID + "="
						+ DatabaseUtils.sqlEscapeString(Uri.decode(uri.getLastPathSegment())));
			case LINKS:
				qb.setTables(LinkData.TABLE_NAME);
				orderBy = LinkData.DEFAULT_SORT_ORDER;
				if (!TextUtils.isEmpty(sortOrder)) {
					orderBy = sortOrder;
				}
				break;
	
			default:
				return null;
			}
	
			// Opening here may run DatabaseHelper.onCreate or onUpgrade on first access.
			db = mOpenHelper.getReadableDatabase();
	
			// SQLiteQueryBuilder ANDs the appendWhere clause with the caller's selection, so an
			// item URI further narrows any caller filter.
			Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
	
			// Tell the cursor what uri to watch, so it knows when its source data
			// changes
			c.setNotificationUri(getContext().getContentResolver(), uri);
	
			return c;
		} catch (Exception e) {
			// Any failure, including a failure to open the database, reaches the caller as a null
			// cursor.
			return null;
		}
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {

		try {
		String table = null;
		switch (mUriMatcher.match(uri)) {
		// Item URIs insert into the same table as their collection URIs; the path segment is
		// ignored, so the key must be supplied in values.
		case ISSUES:
		case ISSUE_ID:
			table = IssueData.TABLE_NAME;
			break;
		case SUBSCRIPTIONS:
		case SUBSCRIPTION_ID:
			table = SubscriptionData.TABLE_NAME;
			break;
		case LINKS:
		case LINK_ID:
			table = LinkData.TABLE_NAME;
			break;
		default:
			return Uri.EMPTY;
		}
		
		// nothing to insert without values
		if (values == null || values.size() <= 0) {
			// A null or empty ContentValues inserts nothing and reports Uri.EMPTY, just as an
			// unmatched URI does.
			return Uri.EMPTY;
		}

		// insert the data
		long rowId = mOpenHelper.getWritableDatabase().insertWithOnConflict(table, null,
				values, SQLiteDatabase.CONFLICT_REPLACE);
		if (rowId <= 0) {
			return Uri.EMPTY;
		}

		getContext().getContentResolver().notifyChange(uri, null);
		// Returns the URI that was passed in, not one carrying the new row id.
		return uri;
		} catch (Exception e) {
			e.printStackTrace();
			return Uri.EMPTY;
		}
	}

	@Override
	public synchronized int delete(Uri uri, String where, String[] whereArgs) {

		try {
		String table = null;
		// Opened before matching, so even an unmatched URI opens the database before returning 0.
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		String finalWhere = null;
		switch (mUriMatcher.match(uri)) {
		case ISSUE_ID:
			// Holds the key filter for item URIs. It falls through so the table is set by the
			// collection case; for collection URIs it stays null.
			finalWhere = IssueData._ID + "="
					+ DatabaseUtils.sqlEscapeString(Uri.decode(uri.getLastPathSegment()));
		case ISSUES:
			table = IssueData.TABLE_NAME;
			break;
		case SUBSCRIPTION_ID:
			finalWhere = SubscriptionData._ID + "="
					+ DatabaseUtils.sqlEscapeString(Uri.decode(uri.getLastPathSegment()));
		case SUBSCRIPTIONS:
			table = SubscriptionData.TABLE_NAME;
			break;
		case LINK_ID:
			finalWhere = LinkData.PRODUCT_ID + "="
					+ DatabaseUtils.sqlEscapeString(Uri.decode(uri.getLastPathSegment()));
		case LINKS:
			table = LinkData.TABLE_NAME;
			break;
		default:
			return 0;
		}

		// The caller's clause is wrapped in parentheses and ANDed after the key filter. For
		// example, issues/abc with where "x=1" becomes _id='abc' AND (x=1).
		if (where != null) {
			if (finalWhere == null) {
				finalWhere = where;
			} else {
				finalWhere = finalWhere + " AND (" + where + ")";
			}

		}

		// A null finalWhere, from a collection URI with no where, deletes every row in the table.
		int rowsDeleted = db.delete(table, finalWhere, whereArgs);

		if (rowsDeleted > 0) {
			// Observers are notified only when at least one row was removed.
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return rowsDeleted;
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {

		try {
	String table = null;
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		String finalWhere = null;
		switch (mUriMatcher.match(uri)) {
		case ISSUE_ID:
			// Builds the key filter as delete does, falling through to the shared table
			// assignment.
			finalWhere = IssueData._ID + "="
					+ DatabaseUtils.sqlEscapeString(Uri.decode(uri.getLastPathSegment()));
		case ISSUES:
			table = IssueData.TABLE_NAME;
			break;
		case SUBSCRIPTION_ID:
			finalWhere = SubscriptionData._ID + "="
					+ DatabaseUtils.sqlEscapeString(Uri.decode(uri.getLastPathSegment()));
		case SUBSCRIPTIONS:
			table = SubscriptionData.TABLE_NAME;
			break;
		case LINK_ID:
			finalWhere = LinkData.PRODUCT_ID + "="
					+ DatabaseUtils.sqlEscapeString(Uri.decode(uri.getLastPathSegment()));
		case LINKS:
			table = LinkData.TABLE_NAME;
			break;
		default:
			return 0;
		}

		// Combines the caller's clause the same way as delete: key filter first, then AND with the
		// caller's clause in parentheses.
		if (where != null) {
			if (finalWhere == null) {
				finalWhere = where;
			} else {
				finalWhere = finalWhere + " AND (" + where + ")";
			}

		}

		// With a null finalWhere, the values are written to every row of the table.
		int rowsUpdated = db.update(table, values, finalWhere, whereArgs);

		if (rowsUpdated > 0) {
			// Observers are notified only when at least one row changed.
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return rowsUpdated;
	
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * PRODUCT_ID equals the inherited BaseColumns._ID, "_id", so item URIs built on
	 * CONTENT_ID_URI_BASE filter on the issue's product id, which is its primary key.
	 */
	public static final class IssueData implements BaseColumns {

		/**
		 * Evaluates to vnd.android.cursor.dir/vnd.filterer.issues, which getType returns for the
		 * collection URI; the item form uses the vnd.android.cursor.item prefix.
		 */
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.filterer."
				+ IssueData.TABLE_NAME;
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.filterer."
				+ IssueData.TABLE_NAME;
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + IssueData.TABLE_NAME);
		/**
		 * Has a trailing slash so that an encoded product id can be appended to address one issue.
		 */
		public static final Uri CONTENT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/" + IssueData.TABLE_NAME
				+ "/");
		/**
		 * Used by query when the caller passes no sort order: cover_date descending under
		 * Android's LOCALIZED collation.
		 */
		public static final String DEFAULT_SORT_ORDER = IssueData.COVER_DATE + " COLLATE LOCALIZED DESC";
		public static final String ISSUE_LOCALIZED_PRICE = "issue_localized_price";
		public static final String ISSUE_DELETED = "issue_deleted";

		public static final String TABLE_NAME = "issues";
		public static final String PRODUCT_ID = "_id";
		public static final String BASE_PATH = "base_path";
		public static final String COVER_DATE = "cover_date";
		public static final String IS_ISSUE_LANDSCAPE = "is_issue_landscape";
		public static final String ISSUELINK_URL = "issuelink_url";
		public static final String ISSUE_DESCRIPTION = "issue_description";
		public static final String ISSUE_INVALID = "issue_invalid";
		public static final String ISSUE_NAME = "issue_name";
		public static final String ISSUE_PRICE = "issue_price";
		public static final String ISSUE_LAST_MODIFIED = "issue_last_modified";
		public static final String MAZ_PRODUCT_ID = "maz_product_id";

		public static final String PAGE_OFFSET = "page_offset";
		public static final String PREVIEW_PROGRESS = "preview_progress";
		public static final String DOWNLOAD_PROGRESS = "download_progress";
		public static final String LINKS_LAST_MODIFIED  = "links_last_modified";
		
		public static final String DEFAULT_CLIPPING_TEXT = "default_clipping_text";
		public static final String DEFAULT_CLIPPING_URL = "default_clipping_url";
		public static final String TABLE_OF_CONTENTS = "table_of_contents";


		public static final String RESOLUTION_USED = "resolution_used";
		public static final String PURCHASE_STATUS = "purchase_status";
		public static final String LAST_READ_PAGE = "last_read_page";

		private IssueData() {
		}
		
	}

	/**
	 * PRODUCT_ID is also "_id" here, so subscription item URIs match on the product id key.
	 */
	public static final class SubscriptionData implements BaseColumns {

		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.filterer."
				+ SubscriptionData.TABLE_NAME;
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.filterer."
				+ SubscriptionData.TABLE_NAME;

		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + SubscriptionData.TABLE_NAME);
		public static final Uri CONTENT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/" + SubscriptionData.TABLE_NAME
				+ "/");
		/**
		 * Used when the caller gives no sort order: product ids in ascending LOCALIZED order.
		 */
		public static final String DEFAULT_SORT_ORDER = SubscriptionData.PRODUCT_ID + " COLLATE LOCALIZED ASC";
		public static final String TABLE_NAME = "subscription";
		
		public static final String PRODUCT_ID = "_id";
		public static final String SUBSCRIPTION_PRICE = "subscription_price";
		public static final String SUBSCRIPTION_INVALID = "subscription_invalid";
		public static final String SUBSCRIPTION_END_DATE = "subscription_end_date";
		public static final String SUBSCRIPTION_START_DATE = "subscription_start_date";
		public static final String SUBSCRIPTION_LOCALIZED_PRICE = "subscription_localized_price";
		public static final String PURCHASE_STATUS = "purchase_status";
		public static final String PREFERRED_FREE_TRIAL = "preferred_free_trial";
		public static final String FREE_TRIAL = "free_trial";

		public static final String PRODUCT_ID_PRINT_SUB = "print.sub";
		public static final String DUMMY_SUB_EXTENSION = ".sub";
		

		private SubscriptionData() {
		}
		
	}

	/**
	 * Unlike the other two classes, the item URIs of this class match product_id rather than _id,
	 * and rows are keyed by the pair of both.
	 */
	public static final class LinkData implements BaseColumns {

		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.filterer."
				+ LinkData.TABLE_NAME;
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.filterer."
				+ LinkData.TABLE_NAME;
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + LinkData.TABLE_NAME);
		public static final Uri CONTENT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/" + LinkData.TABLE_NAME
				+ "/");
		/**
		 * Groups rows by product id, descending, and then orders each product's links by ascending
		 * page number.
		 */
		public static final String DEFAULT_SORT_ORDER = LinkData.PRODUCT_ID + " COLLATE LOCALIZED DESC, " + LinkData.PAGE + " ASC";
		public static final String TABLE_NAME = "links";
		
		public static final String LINK_ID = "_id";
		public static final String PAGE = "page";
		public static final String LINK_X1 = "link_x1";
		public static final String LINK_Y1 = "link_y1";
		public static final String LINK_X2 = "link_x2";
		public static final String LINK_Y2 = "link_y2";
		public static final String LINK_HEIGHT = "link_height";
		public static final String LINK_WIDTH = "link_width";
		public static final String LINK_URL = "link_url";
		public static final String LINK_TYPE = "link_type";
		public static final String LINK_MODIFIED = "link_modified";
		public static final String LINK_CREATED = "link_created";
		public static final String LINK_AUTO_TRIGGER = "link_auto_trigger";
		public static final String LINK_FULL_SCREEN = "link_full_screen";
		public static final String LINK_INLINE = "link_inline";
		public static final String LINK_CLIPPINGS_URL = "link_clippings_url";
		public static final String TRIGGER_ID = "trigger_id";
		public static final String TRIGGER_URL = "trigger_url";
		public static final String TRIGGER_X1 = "trigger_x1";
		public static final String TRIGGER_Y1 = "trigger_y1";
		public static final String TRIGGER_X2 = "trigger_x2";
		public static final String TRIGGER_Y2 = "trigger_y2";
		/**
		 * Same column name as the issues column of that name, and the one the version-3 migration
		 * adds to links.
		 */
		public static final String LINK_DEFAULT_CLIPPING_TEXT = "default_clipping_text";
		public static final String LINK_INVALID = "link_invalid";
		public static final String PRODUCT_ID = "product_id";
		
		private LinkData() {
		}
	}
}
