package com.torritra.provider;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.torritra.provider.PublicationProvider.IssueData;
import com.torritra.provider.PublicationProvider.LinkData;
import com.torritra.provider.PublicationProvider.SubscriptionData;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class PublicationProviderTest {
	private final Context mContext = RuntimeEnvironment.getApplication();
	private final ContentResolver mResolver = mContext.getContentResolver();

	private static ContentValues values(String... pairs) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			values.put(pairs[i], pairs[i + 1]);
		}
		return values;
	}

	private static Uri item(Uri base, String key) {
		return Uri.withAppendedPath(base, Uri.encode(key));
	}

	/** Each row's key (product/id for links) in the cursor's order. */
	private List<String> keys(Uri uri, String selection, String arg, String order) {
		String key = uri.getPathSegments().get(0).equals(LinkData.TABLE_NAME) ? "product_id||'/'||_id" : "_id";
		List<String> keys = new ArrayList<String>();
		try (Cursor c = mResolver.query(uri, new String[] {key}, selection, arg == null ? null : new String[] {arg}, order)) {
			while (c.moveToNext()) {
				keys.add(c.getString(0));
			}
		}
		return keys;
	}

	@Test
	public void insertsReplacesAndQueries() {
		assertEquals(IssueData.CONTENT_URI, mResolver.insert(IssueData.CONTENT_URI, values("_id", "it's", "issue_name", "old", "cover_date", "2026-01")));
		mResolver.insert(IssueData.CONTENT_URI, values("_id", "b", "cover_date", "2026-02"));
		mResolver.insert(IssueData.CONTENT_URI, values("_id", "it's", "issue_name", "new", "cover_date", "2026-01"));
		mResolver.insert(SubscriptionData.CONTENT_URI, values("_id", "y.sub"));
		mResolver.insert(SubscriptionData.CONTENT_URI, values("_id", "x.sub"));
		for (String[] link : new String[][] {{"1", "p1", "2"}, {"2", "p1", "1"}, {"1", "r'2", "1"}, {"3", "p1", "3"}}) {
			mResolver.insert(LinkData.CONTENT_URI, values("_id", link[0], "product_id", link[1], "page", link[2]));
		}
		assertEquals(Uri.EMPTY, mResolver.insert(LinkData.CONTENT_URI, new ContentValues()));

		assertEquals(asList("b", "it's"), keys(IssueData.CONTENT_URI, null, null, null));
		assertEquals(asList("it's", "b"), keys(IssueData.CONTENT_URI, null, null, "cover_date ASC"));
		assertEquals(asList("it's"), keys(item(IssueData.CONTENT_ID_URI_BASE, "it's"), "issue_name=?", "new", null));
		assertEquals(asList(), keys(item(IssueData.CONTENT_ID_URI_BASE, "it's"), "issue_name=?", "old", null));
		assertEquals(asList("y.sub"), keys(item(SubscriptionData.CONTENT_ID_URI_BASE, "y.sub"), null, null, null));
		assertEquals(asList("r'2/1", "p1/2", "p1/1"), keys(LinkData.CONTENT_URI, "page<?", "3", null));
		assertEquals(asList("r'2/1"), keys(item(LinkData.CONTENT_ID_URI_BASE, "r'2"), null, null, null));
	}

	@Test
	public void updatesAndDeletesOnlyTheItemAndNotifiesOnlyOnChange() {
		mResolver.insert(IssueData.CONTENT_URI, values("_id", "a"));
		mResolver.insert(IssueData.CONTENT_URI, values("_id", "b"));
		mResolver.insert(LinkData.CONTENT_URI, values("_id", "1", "product_id", "a"));
		mResolver.insert(LinkData.CONTENT_URI, values("_id", "1", "product_id", "b"));
		List<ShadowContentResolver.NotifiedUri> notified = shadowOf(mResolver).getNotifiedUris();
		notified.clear();

		Uri issueA = item(IssueData.CONTENT_ID_URI_BASE, "a");
		assertEquals(1, mResolver.update(issueA, values("purchase_status", "2"), "purchase_status=? OR 1=1", new String[] {"0"}));
		assertEquals(asList("a"), keys(IssueData.CONTENT_URI, "purchase_status=2", null, null));
		assertEquals(0, mResolver.update(issueA, values("purchase_status", "1"), "purchase_status=?", new String[] {"0"}));
		assertEquals(0, mResolver.delete(item(IssueData.CONTENT_ID_URI_BASE, "none"), null, null));
		assertEquals(1, mResolver.delete(item(LinkData.CONTENT_ID_URI_BASE, "a"), "_id=? OR 1=1", new String[] {"1"}));
		assertEquals(asList("b/1"), keys(LinkData.CONTENT_URI, null, null, null));
		assertEquals(2, notified.size());
		assertEquals(issueA, notified.get(0).uri);
	}

	@Test
	public void typesAndUnknownUris() {
		String[] forms = {"issues", "issues/a", "subscription", "subscription/a", "links", "links/a", "other"};
		String[] types = {IssueData.CONTENT_TYPE, IssueData.CONTENT_ITEM_TYPE, SubscriptionData.CONTENT_TYPE,
				SubscriptionData.CONTENT_ITEM_TYPE, LinkData.CONTENT_TYPE, LinkData.CONTENT_ITEM_TYPE, null};
		for (int i = 0; i < forms.length; i++) {
			assertEquals(types[i], mResolver.getType(Uri.parse("content://" + PublicationProvider.AUTHORITY + "/" + forms[i])));
		}
		Uri unknown = Uri.parse("content://" + PublicationProvider.AUTHORITY + "/issues/a/b");
		assertNull(mResolver.query(unknown, null, null, null, null));
		assertEquals(Uri.EMPTY, mResolver.insert(unknown, values("_id", "a")));
		assertEquals(0, mResolver.update(unknown, values("_id", "a"), null, null));
		assertEquals(0, mResolver.delete(unknown, null, null));
	}

	private String columns() {
		StringBuilder columns = new StringBuilder();
		for (Uri table : new Uri[] {IssueData.CONTENT_URI, SubscriptionData.CONTENT_URI, LinkData.CONTENT_URI}) {
			try (Cursor c = mResolver.query(table, null, null, null, null)) {
				columns.append(new TreeSet<String>(asList(c.getColumnNames())));
			}
		}
		return columns.toString();
	}

	/**
	 * Databases left at versions 1 to 5 (each lacking what the later steps add) upgrade to the
	 * fresh columns with their rows; one at 0 is rebuilt empty.
	 */
	@Test
	public void upgradesOldDatabases() {
		String fresh = columns();
		List<String> create = new ArrayList<String>();
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(mContext.getDatabasePath("publication.db").getPath(), null, 0);
				Cursor c = db.rawQuery("SELECT sql FROM sqlite_master WHERE type = ? AND name NOT LIKE ?", new String[] {"table", "android%"})) {
			while (c.moveToNext()) {
				create.add(c.getString(0));
			}
		}
		// "first version with it table column"; "*" is the whole table
		String[] added = ("2 links *,3 subscription preferred_free_trial,3 subscription free_trial,4 issues default_clipping_url,"
				+ "4 issues default_clipping_text,4 links default_clipping_text,5 issues maz_product_id,6 issues issue_localized_price,"
				+ "6 subscription subscription_localized_price").split(",");
		for (int version = 0; version <= 5; version++) {
			mContext.deleteDatabase("publication.db");
			try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(mContext.getDatabasePath("publication.db"), null)) {
				for (String sql : create) {
					for (String step : added) {
						String[] s = step.split(" ");
						if (sql != null && Math.max(version, 1) < Integer.parseInt(s[0]) && sql.startsWith("CREATE TABLE " + s[1] + " ")) {
							sql = s[2].equals("*") ? null : sql.replaceFirst("(?<=[(,])" + s[2] + " [^,]*,", "");
						}
					}
					if (sql != null) {
						db.execSQL(sql);
					}
				}
				db.insert(IssueData.TABLE_NAME, null, values("_id", "kept"));
				db.setVersion(version);
			}
			Robolectric.setupContentProvider(PublicationProvider.class, PublicationProvider.AUTHORITY);
			assertEquals("version " + version, fresh, columns());
			assertEquals("version " + version, version == 0 ? asList() : asList("kept"), keys(IssueData.CONTENT_URI, null, null, null));
		}
	}
}
