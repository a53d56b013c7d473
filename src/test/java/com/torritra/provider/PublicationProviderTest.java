/*
 * Drives PublicationProvider through the content resolver on Robolectric. It covers inserts,
 * replacing inserts, queries by table and by item URI, updates and deletes limited to one item,
 * change notifications, MIME types, unknown URIs, and upgrades from older database versions. Issue
 * and subscription rows are keyed by _id, while links are keyed by product and _id together, which
 * the keys helper shows as product/id.
 */
package com.torritra.provider;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PublicationProviderTest {
	private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

	private static Uri uri(String path) {
		return Uri.parse("content://" + PublicationProvider.AUTHORITY + "/" + path);
	}

	private void insert(String table, String... pairs) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			values.put(pairs[i], pairs[i + 1]);
		}
		assertEquals(uri(table), mResolver.insert(uri(table), values));
	}

	/** Each row's key (product/id for links) in the cursor's order. */
	private List<String> keys(String path, String selection, String arg, String order) {
		String key = path.startsWith("links") ? "product_id||'/'||_id" : "_id";
		List<String> keys = new ArrayList<String>();
		try (Cursor c = mResolver.query(uri(path), new String[] {key}, selection, arg == null ? null : new String[] {arg}, order)) {
			while (c.moveToNext()) {
				keys.add(c.getString(0));
			}
		}
		return keys;
	}

	@Test
	public void insertsReplacesAndQueries() {
		insert("issues", "_id", "it's", "issue_name", "old", "cover_date", "2026-01");
		insert("issues", "_id", "b", "cover_date", "2026-02");
		// This insert has the same _id as the first one, so it replaces that row: the name query
		// below finds new but not old.
		insert("issues", "_id", "it's", "issue_name", "new", "cover_date", "2026-01");
		insert("subscription", "_id", "y.sub");
		insert("subscription", "_id", "x.sub");
		for (String link : new String[] {"1 p1 2", "2 p1 1", "1 r'2 1", "3 p1 3"}) {
			String[] f = link.split(" ");
			insert("links", "_id", f[0], "product_id", f[1], "page", f[2]);
		}
		// Empty values are refused for links, and a refused insert returns Uri.EMPTY rather than
		// throwing.
		assertEquals(Uri.EMPTY, mResolver.insert(uri("links"), new ContentValues()));

		// With no sort order, the provider's default puts b first; cover_date ASC reverses it.
		assertEquals(asList("b", "it's"), keys("issues", null, null, null));
		assertEquals(asList("it's", "b"), keys("issues", null, null, "cover_date ASC"));
		assertEquals(asList("it's"), keys("issues/it%27s", "issue_name=?", "new", null));
		assertEquals(asList(), keys("issues/it%27s", "issue_name=?", "old", null));
		assertEquals(asList("y.sub"), keys("subscription/y.sub", null, null, null));
		// page<3 keeps the links on pages 1 and 2 and drops p1/3; the expected order is the
		// provider's default for links.
		assertEquals(asList("r'2/1", "p1/2", "p1/1"), keys("links", "page<?", "3", null));
		// A link item URI names a product: links/r%272 decodes to r'2 and returns that product's
		// one link.
		assertEquals(asList("r'2/1"), keys("links/r%272", null, null, null));
	}

	@Test
	public void updatesAndDeletesOnlyTheItemAndNotifiesOnlyOnChange() {
		insert("issues", "_id", "a");
		insert("issues", "_id", "b");
		insert("links", "_id", "1", "product_id", "a");
		insert("links", "_id", "1", "product_id", "b");
		// The same list is asserted later, so clearing it here leaves only the notifications from
		// the calls below.
		List<?> notified = shadowOf(mResolver).getNotifiedUris();
		notified.clear();
		ContentValues bought = new ContentValues();
		bought.put("purchase_status", 2);

		// The item URI limits the update to a even though the caller's selection matches every
		// row, so exactly one row changes.
		assertEquals(1, mResolver.update(uri("issues/a"), bought, "purchase_status=? OR 1=1", new String[] {"0"}));
		assertEquals(asList("a"), keys("issues", "purchase_status=2", null, null));
		// The status of a is now 2, so nothing matches. Neither this update nor the delete of a
		// missing item adds a notification.
		assertEquals(0, mResolver.update(uri("issues/a"), bought, "purchase_status=?", new String[] {"0"}));
		assertEquals(0, mResolver.delete(uri("issues/none"), null, null));
		assertEquals(1, notified.size());
		// In the same way, links/a deletes only product a's link. The link of b with the same _id
		// stays, and this change is the second notification.
		assertEquals(1, mResolver.delete(uri("links/a"), "_id=? OR 1=1", new String[] {"1"}));
		assertEquals(asList("b/1"), keys("links", null, null, null));
		assertEquals(2, notified.size());
	}

	@Test
	public void typesAndUnknownUris() {
		StringBuilder types = new StringBuilder();
		for (String form : "issues issues/a subscription subscription/a links links/a other".split(" ")) {
			types.append(mResolver.getType(uri(form))).append(' ');
		}
		String expected = "";
		for (String table : "issues subscription links".split(" ")) {
			expected += "vnd.android.cursor.dir/vnd.filterer." + table + " vnd.android.cursor.item/vnd.filterer." + table + " ";
		}
		assertEquals(expected + "null ", types.toString());
		// Two segments after issues match no known form, so query gives null, insert gives
		// Uri.EMPTY, and update and delete change nothing.
		Uri unknown = uri("issues/a/b");
		assertNull(mResolver.query(unknown, null, null, null, null));
		assertEquals(Uri.EMPTY, mResolver.insert(unknown, new ContentValues()));
		assertEquals(0, mResolver.update(unknown, new ContentValues(), null, null) + mResolver.delete(unknown, null, null));
	}

	private String columns() {
		StringBuilder columns = new StringBuilder();
		for (String table : new String[] {"issues", "subscription", "links"}) {
			try (Cursor c = mResolver.query(uri(table), null, null, null, null)) {
				columns.append(new TreeSet<String>(asList(c.getColumnNames())));
			}
		}
		return columns.toString();
	}

	/** Versions 1 to 5 (lacking what later steps add) upgrade keeping rows; 0 is rebuilt empty. */
	@Test
	public void upgradesOldDatabases() {
		String fresh = columns();
		File file = RuntimeEnvironment.getApplication().getDatabasePath("publication.db");
		List<String> create = new ArrayList<String>();
		// The provider's current CREATE TABLE statements are read straight from sqlite_master. For
		// each older version they are rebuilt with the later parts removed.
		try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
				Cursor c = db.rawQuery("SELECT sql FROM sqlite_master WHERE name IN (?, ?, ?)", new String[] {"issues", "subscription", "links"})) {
			while (c.moveToNext()) {
				create.add(c.getString(0));
			}
		}
		// "first version with it, table, column"; "*" is the whole table
		String[] added = ("2 links *,3 subscription preferred_free_trial,3 subscription free_trial,4 issues default_clipping_url,"
				+ "4 issues default_clipping_text,4 links default_clipping_text,5 issues maz_product_id,6 issues issue_localized_price,"
				+ "6 subscription subscription_localized_price").split(",");
		// Each pass deletes the file, recreates the tables as they stood at that version, stores
		// one issue row and sets the user version. It then starts a new provider on the file,
		// which must bring the schema up to fresh.
		for (int version = 0; version <= 5; version++) {
			SQLiteDatabase.deleteDatabase(file);
			try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
				for (String sql : create) {
					for (String step : added) {
						String[] s = step.split(" ");
						// Version 0 uses the version 1 layout because of Math.max, so it differs
						// from version 1 only in its number. For version 3, every step from
						// version 4 on is stripped.
						if (sql != null && Math.max(version, 1) < Integer.parseInt(s[0]) && sql.startsWith("CREATE TABLE " + s[1] + " ")) {
							// The lookbehind removes one column definition together with its
							// trailing comma: removing b from "(a TEXT,b TEXT,c TEXT)" gives "(a
							// TEXT,c TEXT)". A "*" drops the whole table by setting sql to null,
							// and the null checks then skip it.
							sql = s[2].equals("*") ? null : sql.replaceFirst("(?<=[(,])" + s[2] + " [^,]*,", "");
						}
					}
					if (sql != null) {
						db.execSQL(sql);
					}
				}
				db.execSQL("INSERT INTO issues (_id) VALUES (?)", new String[] {"kept"});
				db.setVersion(version);
			}
			Robolectric.setupContentProvider(PublicationProvider.class, PublicationProvider.AUTHORITY);
			assertEquals("version " + version, fresh, columns());
			assertEquals("version " + version, version == 0 ? asList() : asList("kept"), keys("issues", null, null, null));
		}
	}
}
