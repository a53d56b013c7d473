package com.torritra.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.torritra.provider.PublicationProvider.LinkData;
import com.torritra.ui.MagAppZineApp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LinkFeedHandlerTest {
	private static final String ICONS = "s3://tetb-issues/issue-1/icons/";
	private static final String PRODUCT = "store-feed";

	private final MagAppZineApp mApp = (MagAppZineApp) RuntimeEnvironment.getApplication();

	private static String link(String id, String type, String url, String trigger) {
		return "<link><page>" + id + "</page><link-id>" + id + "</link-id><link-x1>1</link-x1><link-y1>2</link-y1>"
				+ "<link-x2>3</link-x2><link-y2>4</link-y2><link-url>" + url + "</link-url><link-type>" + type + "</link-type>"
				+ "<link-auto-trigger>true</link-auto-trigger><link-full-screen>false</link-full-screen><trigger-url>" + trigger
				+ "</trigger-url><trigger-x1>5</trigger-x1><trigger-y1>6</trigger-y1><trigger-x2>7</trigger-x2><trigger-y2>8</trigger-y2></link>";
	}

	private Map<String, ContentValues> parse(String product, String... links) throws Exception {
		String feed = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><issue><links>" + String.join("", links) + "</links></issue>";
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.newSAXParser().parse(new ByteArrayInputStream(feed.getBytes("UTF-8")), new LinkFeedHandler(mApp, product));
		return rows(product);
	}

	private Map<String, ContentValues> rows(String product) {
		Map<String, ContentValues> rows = new TreeMap<String, ContentValues>();
		try (Cursor c = mApp.getContentResolver().query(LinkData.CONTENT_ID_URI_BASE.buildUpon().appendPath(product).build(), null, null, null, null)) {
			while (c.moveToNext()) {
				ContentValues row = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(c, row);
				rows.put(row.getAsString(LinkData.LINK_ID), row);
			}
		}
		return rows;
	}

	private boolean icon(String path) {
		return new File(mApp.getFilesDir(), "issue-1/icons/" + path).length() > 0;
	}

	@Test
	public void importsLinksWithIconsAndDropsLinksGoneFromTheFeed() throws Exception {
		parse("other", link("1", "web", "http://other", ""));
		String web = link("1", "web", "http://127.0.0.1:18081/renew", ICONS + "web.png");
		String audio = link("2", "audio", "s3://tetb-issues/issue-1/media/tone.mp3", ICONS + "audio.png");
		String email = link("3", "email", "mailto:editor@example.com", "");

		Map<String, ContentValues> rows = parse(PRODUCT, web, audio, email);
		assertEquals("[1, 2, 3]", rows.keySet().toString());
		ContentValues row = rows.get("1");
		assertEquals("http://127.0.0.1:18081/renew", row.getAsString(LinkData.LINK_URL));
		assertEquals("web 1 1 2 3 4 1 0 5 8 store-feed 0", String.join(" ", row.getAsString(LinkData.LINK_TYPE), row.getAsString(LinkData.PAGE),
				row.getAsString(LinkData.LINK_X1), row.getAsString(LinkData.LINK_Y1), row.getAsString(LinkData.LINK_X2),
				row.getAsString(LinkData.LINK_Y2), row.getAsString(LinkData.LINK_AUTO_TRIGGER), row.getAsString(LinkData.LINK_FULL_SCREEN),
				row.getAsString(LinkData.TRIGGER_X1), row.getAsString(LinkData.TRIGGER_Y2), row.getAsString(LinkData.PRODUCT_ID),
				row.getAsString(LinkData.LINK_INVALID)));
		assertEquals(ICONS + "mdpi/web.png", row.getAsString(LinkData.TRIGGER_URL));
		assertEquals(ICONS + "mdpi/audio.png", rows.get("2").getAsString(LinkData.TRIGGER_URL));
		assertEquals("", rows.get("3").getAsString(LinkData.TRIGGER_URL));
		for (String name : new String[] {"web", "audio", "play", "pause"}) {
			assertTrue(name, icon("mdpi/" + name + ".png"));
		}

		assertEquals("[2, 3]", parse(PRODUCT, audio, email).keySet().toString());
		assertEquals("[1]", rows("other").keySet().toString());
	}

	@Test
	public void indicatorTakesItsIconAndAreaFromTheLinkAndOtherTypesAreSkipped() throws Exception {
		Map<String, ContentValues> rows = parse(PRODUCT, link("1", "Indicator", ICONS + "video.png", ICONS + "play.png"),
				link("2", "gallery", "http://gallery", ICONS + "pause.png"));
		assertEquals("[1]", rows.keySet().toString());
		ContentValues row = rows.get("1");
		assertEquals(ICONS + "mdpi/video.png", row.getAsString(LinkData.TRIGGER_URL));
		assertEquals("1 2 3 4", String.join(" ", row.getAsString(LinkData.TRIGGER_X1), row.getAsString(LinkData.TRIGGER_Y1),
				row.getAsString(LinkData.TRIGGER_X2), row.getAsString(LinkData.TRIGGER_Y2)));
		assertTrue(icon("mdpi/video.png"));
		assertFalse(icon("mdpi/play.png") || icon("mdpi/pause.png"));
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void iconUrlTakesTheScreenDensityFolder() throws Exception {
		assertEquals(ICONS + "hdpi/web.png", parse(PRODUCT, link("1", "web", "http://web", ICONS + "web.png")).get("1").getAsString(LinkData.TRIGGER_URL));
		assertTrue(icon("hdpi/web.png"));
	}
}
