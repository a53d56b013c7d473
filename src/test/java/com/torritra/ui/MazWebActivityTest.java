package com.torritra.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torritra.provider.PublicationProvider.IssueData;
import com.torritra.provider.PublicationProvider.LinkData;
import com.torritra.reader.MazReader;
import com.torritra.tetb.R;
import com.zalnolin.mazsdk.ClipMetaDataProvider;
import com.zalnolin.mazsdk.ClipMetaDataProvider.StreamClipData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Drives MazWebActivity through Robolectric. It covers opening the activity from a reader web
 * link, the sliding panel, the action-bar mode, how its WebViewClient handles mail links, and
 * which analytics sessions end. The helpers build an intent carrying the web URL extra, start the
 * activity with it, and send a move event to the handle. They also join every MAZAnalytics log
 * line that starts with "session ", so tests can check which sessions ended.
 */
@RunWith(RobolectricTestRunner.class)
public class MazWebActivityTest {
	private static final String URL = "http://127.0.0.1:18081/renew";
	private final MagAppZineApp theApp = (MagAppZineApp) RuntimeEnvironment.getApplication();

	@Test
	public void readerWebLinkShowsPageInHalfPanelAndBackWalksHistoryThenEndsSession() {
		ContentValues issue = new ContentValues();
		issue.put(IssueData.PRODUCT_ID, "web-issue");
		issue.put(IssueData.BASE_PATH, "s3://tetb-issues/h-printweb/web-issue/");
		theApp.getContentResolver().insert(IssueData.CONTENT_URI, issue);
		// The reader looks its issue up by product id, so the row has to be inserted before it
		// starts.
		MazReader reader = Robolectric.buildActivity(MazReader.class,
				new Intent(theApp, MazReader.class).putExtra(MazReader.PRODUCT_ID_EXTRA, "web-issue")).setup().get();
		ContentValues link = new ContentValues();
		link.put(LinkData.LINK_TYPE, "web");
		link.put(LinkData.LINK_URL, URL);
		link.put(LinkData.PAGE, 3);
		link.put(LinkData.LINK_ID, "7");
		link.put(LinkData.LINK_FULL_SCREEN, 0);
		// A web link that is not full screen makes the reader start MazWebActivity; the next line
		// builds that activity from the started intent.
		assertTrue(reader.triggerLink(null, link, 7, false));

		MazWebActivity web = Robolectric.buildActivity(MazWebActivity.class, shadowOf(reader).getNextStartedActivity()).setup().get();
		WebView page = (WebView) web.findViewById(R.id.content);
		ShadowWebView shadowPage = shadowOf(page);
		assertEquals(URL, shadowPage.getLastLoadedUrl());
		// A link that is not full screen opens the panel at half height, which shows as top
		// padding of half the display height on the drawer.
		assertEquals(web.getResources().getDisplayMetrics().heightPixels / 2, web.findViewById(R.id.drawer).getPaddingTop());
		View progress = web.findViewById(R.id.progress);
		// Reporting 100% loading hides the progress view.
		shadowPage.getWebChromeClient().onProgressChanged(page, 100);
		assertEquals(View.INVISIBLE, progress.getVisibility());

		StreamClipData share = ((ClipMetaDataProvider) web).getStreamMetaData(null);
		assertEquals(URL, share.mSourceUrl);
		// The sharing text is the page title followed by the magazine name.
		assertEquals(page.getTitle() + " from The Tetb Magazine", share.mSharingText);

		// With two history entries, the first back press goes back within the page instead of
		// closing. The second press closes the activity, and only then is the web session logged,
		// carrying the link's issue id, page number and link id.
		shadowPage.pushEntryToHistory(URL);
		shadowPage.pushEntryToHistory(URL + "/2");
		web.onBackPressed();
		assertEquals(1, shadowPage.getGoBackInvocations());
		assertFalse(web.isFinishing());
		assertEquals("", endedSessions());
		web.onBackPressed();
		assertTrue(web.isFinishing());
		String ended = endedSessions();
		assertTrue(ended, ended.startsWith("session kWebSession {") && ended.contains("Issue Id=web-issue")
				&& ended.contains("Page Number=3") && ended.contains("Link Id=7"));
	}

	@Test
	public void finishesWithoutUrl() {
		// The activity finishes at once when the URL extra is absent and also when it is empty.
		assertTrue(Robolectric.buildActivity(MazWebActivity.class).setup().get().isFinishing());
		assertTrue(start(new Intent().putExtra(MazWebActivity.WEB_URL_EXTRA, "")).get().isFinishing());
	}

	@Test
	public void panelOpensFullDragsRestoresClosesAndKeepsFractionOnRotation() {
		// Full screen opens the drawer with zero top padding.
		ActivityController<MazWebActivity> full = start(web().putExtra(MazWebActivity.SHOW_FULLSCREEN_EXTRA, true));
		View drawer = full.get().findViewById(R.id.drawer);
		assertEquals(0, drawer.getPaddingTop());
		int height = full.get().getResources().getDisplayMetrics().heightPixels;

		// Dragging the handle to a raw y of a quarter of the height moves the panel's top there.
		drag(full.get(), height / 4);
		assertEquals(height / 4, drawer.getPaddingTop());
		// After a recreate, and after a change to landscape, the panel keeps the same fraction of
		// the height, a quarter, within one pixel of rounding.
		full.recreate();
		drawer = full.get().findViewById(R.id.drawer);
		assertEquals(height / 4, drawer.getPaddingTop(), 1);

		RuntimeEnvironment.setQualifiers("+land");
		full.configurationChange();
		int landHeight = full.get().getResources().getDisplayMetrics().heightPixels;
		assertEquals(landHeight / 4, drawer.getPaddingTop(), 1);

		// A drag just past 70% of the landscape height finishes the activity.
		drag(full.get(), (int) (landHeight * 0.7f) + 1);
		assertTrue(full.get().isFinishing());

		MazWebActivity tapped = start(web()).get();
		// A click on the drawer also finishes the activity.
		tapped.findViewById(R.id.drawer).performClick();
		assertTrue(tapped.isFinishing());
	}

	@Test
	public void titleGivesActionBarModeWithoutHandleAndUpCloses() {
		// A title extra switches to action-bar mode: the title shows, the drag handle is gone, and
		// home/up finishes the activity.
		MazWebActivity web = start(web().putExtra(MazWebActivity.ACTION_BAR_TITLE_EXTRA, "Terms")).get();
		assertEquals("Terms", web.getActionBar().getTitle());
		assertEquals(View.GONE, web.findViewById(R.id.handle).getVisibility());
		shadowOf(web).clickMenuItem(android.R.id.home);
		assertTrue(web.isFinishing());
	}

	@Test
	public void supportMailOpensChooserWithPrefilledMailOtherLinksStayInPage() {
		MazWebActivity web = start(web()).get();
		WebView page = (WebView) web.findViewById(R.id.content);
		WebViewClient client = shadowOf(page).getWebViewClient();

		// Returning true means the activity handles the URL itself; for the support address it
		// starts a chooser that wraps a prefilled ACTION_SEND mail.
		assertTrue(client.shouldOverrideUrlLoading(page, "mailto:techsupport@publisher.example"));
		Intent chooser = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("techsupport@publisher.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Technical Support for The Tetb Magazine on Android", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.startsWith("Please describe the problem") && body.contains("App Name: The Tetb Magazine")
				&& body.contains("Flavor: standard"));

		// The feedback link also opens a chooser, but its recipient comes from the feedback_mail
		// string resource rather than from the link.
		assertTrue(client.shouldOverrideUrlLoading(page, "mailto:Feedback@publisher.example"));
		mail = shadowOf(web).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(web.getString(R.string.feedback_mail), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Ideas/Feedback for The Tetb Magazine on Android", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		// Any other mail or web URL returns false so the WebView loads it, and no activity is
		// started.
		assertFalse(client.shouldOverrideUrlLoading(page, "mailto:someone@publisher.example"));
		assertFalse(client.shouldOverrideUrlLoading(page, URL + "/more"));
		assertEquals(null, shadowOf(web).getNextStartedActivity());
	}

	@Test
	public void startOpensTheSessionTheExtrasAskForAndStopEndsIt() {
		// Each row holds an extra flag to set (or null), the social session name, and the session
		// expected to end on stop. An empty expected name means no session is logged.
		String[][] cases = {{"is_featured", null, "kFeaturedContentSession"}, {null, "TWITTER", "kSFTwitter_session"},
				{null, "Myspace", "kSFWebsite_session"}, {null, "", ""}};
		for (String[] c : cases) {
			Intent intent = web();
			if (c[0] != null) {
				intent.putExtra(c[0], true);
			}
			intent.putExtra(MazWebActivity.SOCIAL_SESSION_NAME_EXTRA, c[1]);
			ActivityController<MazWebActivity> controller = start(intent);
			// Clearing the log after start leaves only what pause and stop write.
			ShadowLog.reset();
			controller.pause().stop();
			String ended = endedSessions();
			assertTrue(ended, c[2].isEmpty() ? ended.isEmpty() : ended.startsWith("session " + c[2] + " {") && ended.contains("url=" + URL));
		}
	}

	private static Intent web() {
		return new Intent().putExtra(MazWebActivity.WEB_URL_EXTRA, URL);
	}

	private ActivityController<MazWebActivity> start(Intent intent) {
		// setClass aims the intent at MazWebActivity, so callers only need to add extras.
		return Robolectric.buildActivity(MazWebActivity.class, intent.setClass(theApp, MazWebActivity.class)).setup();
	}

	private static void drag(MazWebActivity web, int rawY) {
		// This is a single ACTION_MOVE at x 0 and y rawY, with zero times and meta state.
		MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, rawY, 0);
		web.findViewById(R.id.handle).dispatchTouchEvent(move);
	}

	private static String endedSessions() {
		// The lines are joined with no separator, so an empty result means no session ended.
		StringBuilder ended = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MAZAnalytics")) {
			if (item.msg.startsWith("session ")) {
				ended.append(item.msg);
			}
		}
		return ended.toString();
	}
}
