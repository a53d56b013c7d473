/*
 * Feeds small XML issues built from link records through LinkFeedHandler, then reads back through
 * the publication provider what was stored for one product. Each row comes back as one
 * space-joined string of its columns, so a whole link is checked with a single string comparison.
 * The tests cover stored links, trigger icons fetched into the density folder, links dropped when
 * they leave the feed, other products left alone, the Indicator type and skipped types.
 */
package com.torritra.parser;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import com.torritra.provider.PublicationProvider.LinkData;
import com.torritra.ui.MagAppZineApp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Feeds written here; their icons are the S3 stand-in's sample issue icons. */
@RunWith(RobolectricTestRunner.class)
public class LinkFeedHandlerTest {
	/**
	 * Trigger URLs point under this path. The handler stores each one with the density folder
	 * inserted, so web.png becomes mdpi/web.png, and saves the file under issue-1/icons in the
	 * app's files.
	 */
	private static final String ICONS = "s3://tetb-issues/issue-1/icons/";
	private final MagAppZineApp mApp = (MagAppZineApp) RuntimeEnvironment.getApplication();

	/** A link with link area 1 2 3 4, trigger area 5 6 7 8, auto trigger and not full screen. */
	private static String link(String id, String type, String url, String trigger) {
		return "<link><page>" + id + "</page><link-id>" + id + "</link-id><link-x1>1</link-x1><link-y1>2</link-y1><link-x2>3</link-x2>"
				+ "<link-y2>4</link-y2><link-url>" + url + "</link-url><link-type>" + type + "</link-type><link-auto-trigger>true"
				+ "</link-auto-trigger><link-full-screen>false</link-full-screen><trigger-url>" + trigger + "</trigger-url>"
				+ "<trigger-x1>5</trigger-x1><trigger-y1>6</trigger-y1><trigger-x2>7</trigger-x2><trigger-y2>8</trigger-y2></link>";
	}

	/** Imports the feed as the reader does, then lists the product's stored links. */
	private List<String> parse(String product, String... links) throws Exception {
		String feed = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><issue><links>" + String.join("", links) + "</links></issue>";
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.newSAXParser().parse(new ByteArrayInputStream(feed.getBytes("UTF-8")), new LinkFeedHandler(mApp, product));
		return rows(product);
	}

	private List<String> rows(String product) {
		// The names are joined with ||' '|| into one SQL expression, so column 0 holds every value
		// separated by spaces. Booleans read back as 1 and 0, and an empty trigger URL leaves a
		// trailing space.
		String columns = "_id page link_type link_url link_x1 link_y1 link_x2 link_y2 link_auto_trigger link_full_screen "
				+ "trigger_x1 trigger_y1 trigger_x2 trigger_y2 link_invalid product_id trigger_url";
		List<String> rows = new ArrayList<String>();
		try (Cursor c = mApp.getContentResolver().query(Uri.withAppendedPath(LinkData.CONTENT_ID_URI_BASE, product),
				new String[] {columns.replace(" ", "||' '||")}, null, null, LinkData.LINK_ID)) {
			while (c.moveToNext()) {
				rows.add(c.getString(0));
			}
		}
		return rows;
	}

	private boolean icon(String path) {
		// A file that was never written also counts as absent, because its length is 0.
		return new File(mApp.getFilesDir(), "issue-1/icons/" + path).length() > 0;
	}

	@Test
	public void importsLinksWithIconsAndDropsLinksGoneFromTheFeed() throws Exception {
		// A link with the same id in another product checks that later imports touch only their
		// own product.
		parse("other", link("1", "web", "http://other", ""));
		String web = link("1", "web", "http://web", ICONS + "web.png");
		String audio = link("2", "audio", "s3://tetb-issues/issue-1/media/tone.mp3", ICONS + "audio.png");
		String email = link("3", "email", "mailto:editor@example.com", "");

		assertEquals(asList("1 1 web http://web 1 2 3 4 1 0 5 6 7 8 0 feed " + ICONS + "mdpi/web.png",
				"2 2 audio s3://tetb-issues/issue-1/media/tone.mp3 1 2 3 4 1 0 5 6 7 8 0 feed " + ICONS + "mdpi/audio.png",
				"3 3 email mailto:editor@example.com 1 2 3 4 1 0 5 6 7 8 0 feed "), parse("feed", web, audio, email));
		for (String name : new String[] {"web", "audio", "play", "pause"}) {
			assertTrue(name, icon("mdpi/" + name + ".png"));
		}

		// Importing again without link 1 deletes it and leaves links 2 and 3, while the row for
		// other survives.
		List<String> again = parse("feed", audio, email);
		assertTrue(again.size() == 2 && again.get(0).startsWith("2 "));
		assertEquals(1, rows("other").size());
	}

	@Test
	public void indicatorTakesItsIconAndAreaFromTheLinkAndOtherTypesAreSkipped() throws Exception {
		// An Indicator's trigger URL is its link URL moved into the density folder, and its
		// trigger area copies the link area, 1 2 3 4 in place of 5 6 7 8. Its own play.png is
		// neither stored nor fetched, and the gallery link is left out entirely.
		assertEquals(asList("1 1 Indicator " + ICONS + "video.png 1 2 3 4 1 0 1 2 3 4 0 feed " + ICONS + "mdpi/video.png"),
				parse("feed", link("1", "Indicator", ICONS + "video.png", ICONS + "play.png"),
						link("2", "gallery", "http://gallery", ICONS + "pause.png")));
		assertTrue(icon("mdpi/video.png"));
		assertFalse(icon("mdpi/play.png") || icon("mdpi/pause.png"));
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void iconUrlTakesTheScreenDensityFolder() throws Exception {
		assertTrue(parse("feed", link("1", "web", "http://web", ICONS + "web.png")).get(0).endsWith(" " + ICONS + "hdpi/web.png"));
		assertTrue(icon("hdpi/web.png"));
	}
}
