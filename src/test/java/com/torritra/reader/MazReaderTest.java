/*
 * Runs the reader activity on Robolectric with native graphics over the sample issue that
 * SampleIssue sets up. What is drawn is checked by rendering page views into bitmaps. Points are
 * given in page pixels and mapped into each view, and taps are synthetic DOWN/UP pairs whose hold
 * time comes from their event times. Page decoding and downloads finish later, so the helpers idle
 * the main looper with short sleeps and poll until the results show. The tests cover paging,
 * spreads in landscape, zoom limits, unlocking the full issue, link triggers, page links with
 * auto-triggers, and an audio link's play and pause icons.
 */
package com.torritra.reader;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.torritra.provider.PublicationProvider.IssueData;
import com.torritra.provider.PublicationProvider.LinkData;
import com.torritra.tetb.R;
import com.torritra.ui.MazWebActivity;
import com.torritra.views.CustomImageView;
import com.zalnolin.mazsdk.StreamPrefsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MazReaderTest {
	/**
	 * The first page's colour at every point where the tests sample it.
	 */
	private static final int RED = 0xffd32f2f;

	@Test
	public void readsSampleIssueThenPagesAndOpensWebLink() throws Exception {
		MazReader reader = SampleIssue.open().get();

		ViewPager pager = (ViewPager) reader.findViewById(R.id.pager);
		assertEquals("the preview's two pages", 2, pager.getAdapter().getCount());
		Cursor issue = reader.getContentResolver().query(Uri.withAppendedPath(IssueData.CONTENT_ID_URI_BASE, SampleIssue.PRODUCT_ID), null, null, null, null);
		issue.moveToFirst();
		// The test expects the preview progress column to read 101 once the reader is shown.
		assertEquals(101, issue.getInt(issue.getColumnIndex(IssueData.PREVIEW_PROGRESS)));
		issue.close();
		Cursor links = reader.getContentResolver().query(Uri.withAppendedPath(LinkData.CONTENT_ID_URI_BASE, SampleIssue.PRODUCT_ID), null, null, null, null);
		assertEquals(6, links.getCount());
		links.close();
		CustomImageView first = page(reader, 0);
		assertEquals(RED, pixel(first, 600, 900));

		pager.setCurrentItem(1);
		idle();
		assertEquals(0xff388e3c, pixel(page(reader, 1), 600, 900));

		pager.setCurrentItem(0);
		idle();
		// A quick tap here opens the web link, while a quick tap off the trigger in
		// linkFiresOnTriggerOrHeldPressOnly does not, so this point lies inside that link's
		// trigger area.
		touch(first, 150, 150, 50);
		Intent web = shadowOf(reader).getNextStartedActivity();
		assertEquals(MazWebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://127.0.0.1:18081/renew", web.getStringExtra(MazWebActivity.WEB_URL_EXTRA));
		assertEquals(SampleIssue.PRODUCT_ID, web.getStringExtra(MazWebActivity.PRODUCT_ID_EXTRA));
		// Page numbers in the extras start at 1, so the pager's item 0 is page 1.
		assertEquals(1, web.getIntExtra(MazWebActivity.PAGE_NUM_EXTRA, -1));
		assertEquals("1", web.getStringExtra(MazWebActivity.LINK_ID_EXTRA));
		assertTrue(web.getBooleanExtra(MazWebActivity.SHOW_FULLSCREEN_EXTRA, false));
	}

	@Test
	public void menuOpensStreamSettings() throws Exception {
		MazReader reader = SampleIssue.open().get();
		shadowOf(reader).clickMenuItem(R.id.menu_stream_settings);
		assertEquals(StreamPrefsActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeShowsSpreads() throws Exception {
		MazReader reader = SampleIssue.open().get();
		ViewPager pager = (ViewPager) reader.findViewById(R.id.pager);
		// In landscape the two pages share one item, with page 0 on the left and page 1 on the
		// right.
		assertEquals(1, pager.getAdapter().getCount());
		View spread = pager.getChildAt(0);
		assertEquals(RED, pixel((CustomImageView) spread.findViewById(R.id.leftImage), 600, 1000));
		assertEquals(0xff388e3c, pixel((CustomImageView) spread.findViewById(R.id.rightImage), 100, 1000));
	}

	@Test
	public void wholePageFitsTheViewAndZoomedPageScrollsToItsBottom() throws Exception {
		CustomImageView first = page(SampleIssue.open().get(), 0);
		assertEquals(RED, pixel(first, 384, 1000));
		Rect image = new Rect();
		first.getImageBounds(image);
		assertTrue(image.toShortString(), image.top >= 0 && image.bottom <= first.getHeight());

		first.setScale(1, 0, 0);
		// A scroll far past the page is clamped, which leaves the image's bottom at the view's
		// bottom.
		first.onScroll(0, 100000);
		first.getImageBounds(image);
		assertEquals(first.getHeight(), image.bottom);
	}

	@Test
	public void turningTheDeviceShowsSpreadsThenOnePageAgain() throws Exception {
		ActivityController<MazReader> controller = SampleIssue.open();
		// "+land" changes only the orientation on top of the current qualifiers, and recreate
		// rebuilds the activity under it, as turning the device does.
		RuntimeEnvironment.setQualifiers("+land");
		MazReader reader = SampleIssue.shown(controller.recreate());
		ViewPager pager = (ViewPager) reader.findViewById(R.id.pager);
		assertEquals(1, pager.getAdapter().getCount());
		View spread = pager.getChildAt(0);
		assertEquals(RED, pixel((CustomImageView) spread.findViewById(R.id.leftImage), 600, 500));
		assertEquals(0xff388e3c, pixel((CustomImageView) spread.findViewById(R.id.rightImage), 100, 500));

		RuntimeEnvironment.setQualifiers("+port");
		reader = SampleIssue.shown(controller.recreate());
		assertEquals(2, ((ViewPager) reader.findViewById(R.id.pager)).getAdapter().getCount());
		assertEquals(RED, pixel(page(reader, 0), 600, 500));
	}

	@Test
	public void unlockFromTheReadersMenuFetchesTheFullPages() throws Exception {
		MazReader reader = SampleIssue.open().get();
		ViewPager pager = (ViewPager) reader.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());

		shadowOf(reader).clickMenuItem(R.id.menu_print_subscription);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.printSubAccountNumber)).setText("1001");
		((EditText) dialog.findViewById(R.id.printSubPostalCode)).setText("94016");
		dialog.findViewById(R.id.printSubSubmit).performClick();
		// The unlock finishes in the background. This loop polls up to 100 idle rounds, about 30
		// seconds of sleep, until the pager has four pages.
		for (int i = 0; i < 100 && pager.getAdapter().getCount() != 4; i++) {
			idle();
		}
		assertEquals("the full issue's four pages", 4, pager.getAdapter().getCount());
		Cursor issue = reader.getContentResolver().query(Uri.withAppendedPath(IssueData.CONTENT_ID_URI_BASE, SampleIssue.PRODUCT_ID), null, null, null, null);
		issue.moveToFirst();
		// The download progress column is expected to read 101 after the unlock.
		assertEquals(101, issue.getInt(issue.getColumnIndex(IssueData.DOWNLOAD_PROGRESS)));
		issue.close();
		pager.setCurrentItem(3);
		idle();
		assertEquals(0xfffbc02d, pixel(page(reader, 3), 600, 500));
	}

	@Test
	public void linkFiresOnTriggerOrHeldPressOnly() throws Exception {
		MazReader reader = SampleIssue.open().get();
		CustomImageView first = page(reader, 0);

		touch(first, 300, 250, 50);   // web link, outside its trigger, a quick tap
		touch(first, 700, 700, 300);  // no link there
		touch(first, 250, 450, 50);   // the email link, a quick tap
		// None of the three presses starts an activity: a quick tap fires nothing unless it lands
		// on a trigger.
		assertNull(shadowOf(reader).getNextStartedActivity());

		touch(first, 250, 450, 300);  // the email link, held
		Intent mail = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:editor@example.com", mail.getDataString());
	}

	@Test
	public void pageLinkLeadsToPageWhoseAutoTriggerFires() throws Exception {
		ContentValues purchased = new ContentValues();
		purchased.put(IssueData.PURCHASE_STATUS, 2);
		// The issue is stored and marked purchased, status 2, before the reader starts, so the
		// reader opens with all four pages and no unlock.
		SampleIssue.insert();
		RuntimeEnvironment.getApplication().getContentResolver().update(
				Uri.withAppendedPath(IssueData.CONTENT_ID_URI_BASE, SampleIssue.PRODUCT_ID), purchased, null, null);
		MazReader reader = SampleIssue.start().get();
		ViewPager pager = (ViewPager) reader.findViewById(R.id.pager);
		assertEquals("the full issue's four pages", 4, pager.getAdapter().getCount());
		pager.setCurrentItem(1);
		idle();

		// A held press on page 2's page link moves the pager to item 2. Arriving there fires that
		// page's auto-trigger, which opens the web page with page number 3.
		touch(page(reader, 1), 250, 200, 300);
		assertEquals(2, pager.getCurrentItem());
		Intent web = shadowOf(reader).getNextStartedActivity();
		assertEquals("http://127.0.0.1:18081/renew", web.getStringExtra(MazWebActivity.WEB_URL_EXTRA));
		assertEquals(3, web.getIntExtra(MazWebActivity.PAGE_NUM_EXTRA, -1));
		assertNull("the auto-trigger fires once", shadowOf(reader).getNextStartedActivity());

		pager.setCurrentItem(0);
		idle();
		reader.goToPage(3);  // as a page link does, to a page not yet built
		idle();
		// The auto-trigger fires again after a fresh arrival on page 3.
		assertEquals(3, shadowOf(reader).getNextStartedActivity().getIntExtra(MazWebActivity.PAGE_NUM_EXTRA, -1));
		assertNull("the auto-trigger fires once", shadowOf(reader).getNextStartedActivity());
	}

	@Test
	public void audioLinkPlaysThenPauses() throws Exception {
		// Registers the audio source with a 60000 ms duration and no preparation delay, so
		// playback can start without real media.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:18081/tone.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
		MazReader reader = SampleIssue.open().get();
		((ViewPager) reader.findViewById(R.id.pager)).setCurrentItem(1);
		idle();
		CustomImageView second = page(reader, 1);
		// The trigger is 120,420 to 180,480; its icons are compared at 30% of their width.
		assertEquals(icon(reader, "audio"), pixel(second, 138, 450));

		touch(second, 138, 450, 50);
		// Each quick tap on the trigger toggles the drawn icon, first to pause and then back to
		// play.
		assertEquals(icon(reader, "pause"), pixel(second, 138, 450));
		touch(second, 138, 450, 50);
		assertEquals(icon(reader, "play"), pixel(second, 138, 450));
	}

	/**
	 * Each call runs the main looper ten times with 30 ms sleeps, about 300 ms in all, giving
	 * background work time to post its results back.
	 */
	private static void idle() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(30);
		}
	}

	/**
	 * Only pages already built are children of the pager, so asking for one that has not been
	 * built fails the test.
	 */
	private static CustomImageView page(MazReader reader, int page) {
		ViewGroup pager = (ViewGroup) reader.findViewById(R.id.pager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			CustomImageView view = (CustomImageView) pager.getChildAt(i).findViewById(R.id.oneImage);
			if (view.getPage() == page) {
				return view;
			}
		}
		throw new AssertionError("page " + page + " not shown");
	}

	/**
	 * Where the reference point (768x1004 page pixels) lies in the view.
	 */
	private static float[] at(CustomImageView view, float x, float y) {
		Rect image = new Rect();
		view.getImageBounds(image);
		// For example, with the image's left edge at 20 and a scale of 0.5, page x 600 maps to 20
		// + 300 = 320.
		float scale = view.getPageScale();
		return new float[] {image.left + x * scale, image.top + y * scale};
	}

	private static void touch(CustomImageView view, float x, float y, long heldMillis) throws InterruptedException {
		float[] point = at(view, x, y);
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
		// The UP event is stamped heldMillis after DOWN with no real wait between them, so the
		// view judges the hold length from the event times.
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + heldMillis, MotionEvent.ACTION_UP, point[0], point[1], 0));
		idle();
	}

	/**
	 * The drawn colour at the reference point, once the page's image has been decoded (black
	 * until then).
	 */
	private static int pixel(CustomImageView view, float x, float y) throws InterruptedException {
		float[] point = at(view, x, y);
		int color = 0xff000000;
		// Makes up to 100 tries, idling before each one; a page that never decodes leaves the
		// result opaque black.
		for (int i = 0; i < 100 && color == 0xff000000; i++) {
			idle();
			Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bitmap));
			color = bitmap.getPixel((int) point[0], (int) point[1]);
		}
		return color;
	}

	private static int icon(MazReader reader, String name) {
		Bitmap icon = BitmapFactory.decodeFile(new File(reader.getFilesDir(), "issue-1/icons/mdpi/" + name + ".png").getPath());
		assertNotNull(name, icon);
		// Three tenths of the width and half the height matches the point 138,450 inside the
		// trigger from 120,420 to 180,480: 120 + 0.3 × 60 = 138, and 450 is halfway between 420
		// and 480.
		return icon.getPixel(icon.getWidth() * 3 / 10, icon.getHeight() / 2);
	}
}
