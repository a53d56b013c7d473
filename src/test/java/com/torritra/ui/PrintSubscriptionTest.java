package com.torritra.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import com.torritra.provider.PublicationProvider.IssueData;
import com.torritra.provider.PublicationProvider.SubscriptionData;
import com.torritra.reader.MazReader;
import com.torritra.tetb.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Tests the print subscription check. PrintSubscriptionDialog collects an account number and a
 * postal code, and on submit it starts a PrintSubscription task held in the app's printSubTask
 * field, which is cleared when the task ends. submit fills and submits the dialog, then sleeps and
 * idles the main looper until that field is null or twenty seconds pass, so the result dialogs and
 * stored rows can be checked. A reply either stores a subscription and unlocks issues, or shows an
 * alert and stores nothing; a cancelled check also stores nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintSubscriptionTest {
	private final MagAppZineApp theApp = (MagAppZineApp) RuntimeEnvironment.getApplication();

	@Test
	public void currentSubscriberFromReaderMenuUnlocksIssuesWithinDates() throws Exception {
		// The cover dates bracket the subscription: a day before its start, its first day, a
		// middle day, its last day, and a day after.
		String[][] issues = {{"before", "2026-01-14"}, {"first", "2026-01-15"}, {"mid", "2026-06-01"}, {"last", "2027-01-14"}, {"after", "2027-01-15"}};
		for (String[] issue : issues) {
			ContentValues values = new ContentValues();
			values.put(IssueData.PRODUCT_ID, issue[0]);
			values.put(IssueData.COVER_DATE, issue[1]);
			values.put(IssueData.BASE_PATH, "s3://tetb-issues/h-printweb/" + issue[0] + "/");
			theApp.getContentResolver().insert(IssueData.CONTENT_URI, values);
		}
		MazReader reader = Robolectric.buildActivity(MazReader.class,
				new Intent(theApp, MazReader.class).putExtra(MazReader.PRODUCT_ID_EXTRA, "mid")).setup().get();
		// The reader's menu item opens the dialog, which is then fetched as the latest dialog
		// shown.
		shadowOf(reader).clickMenuItem(R.id.menu_print_subscription);
		PrintSubscriptionDialog dialog = (PrintSubscriptionDialog) ShadowDialog.getLatestDialog();

		submit(dialog, "1001", "94016");

		Cursor sub = theApp.getContentResolver().query(SubscriptionData.CONTENT_URI, null, null, null, null);
		assertTrue(sub.moveToFirst());
		assertEquals("print.sub", sub.getString(sub.getColumnIndex(SubscriptionData.PRODUCT_ID)));
		assertEquals("2026-01-15", sub.getString(sub.getColumnIndex(SubscriptionData.SUBSCRIPTION_START_DATE)));
		assertEquals("2027-01-14", sub.getString(sub.getColumnIndex(SubscriptionData.SUBSCRIPTION_END_DATE)));
		// The subscription row gets purchase status 2. Each issue whose cover date falls between
		// the start and end dates, both included, gets the same status, so only the first and last
		// of the five stay 0.
		assertEquals(2, sub.getInt(sub.getColumnIndex(SubscriptionData.PURCHASE_STATUS)));
		sub.close();
		assertEquals("0,2,2,2,0", purchaseStatuses(issues));
		assertTrue(logged("event kPrintSubscriptionLoginEvent"));
		assertEquals("Subscription confirmed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void repliesWithoutDatesShowTheMessageAndStoreNothing() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		PrintSubscriptionDialog dialog = open(activity);
		((EditText) dialog.findViewById(R.id.printSubAccountNumber)).setText("1001");
		// With the postal code empty, submit sets an error on that field and starts no task, so
		// the dialog stays open.
		dialog.findViewById(R.id.printSubSubmit).performClick();
		assertNotNull(((EditText) dialog.findViewById(R.id.printSubPostalCode)).getError());
		assertNull(theApp.printSubTask);
		assertTrue(dialog.isShowing());

		submit(open(activity), "1001", "00000");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Subscription not found", shadowOf(alert).getTitle().toString());
		// This reply has no neutral button; the expired reply below has one, and it opens the
		// renewal page in MazWebActivity.
		assertFalse(alert.getButton(AlertDialog.BUTTON_NEUTRAL).isShown());

		submit(open(activity), "1002", "10001");
		alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Subscription expired", shadowOf(alert).getTitle().toString());
		alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent renewal = shadowOf(activity).getNextStartedActivity();
		assertEquals(MazWebActivity.class.getName(), renewal.getComponent().getClassName());
		assertEquals("http://127.0.0.1:18081/renew", renewal.getStringExtra(MazWebActivity.WEB_URL_EXTRA));

		submit(open(activity), "1003", "60601");
		assertEquals("Subscribe in the app", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// This reply leaves the entered account number in the app's mPrintSubscriptionInAppData
		// field.
		JSONObject inApp = ReflectionHelpers.getField(theApp, "mPrintSubscriptionInAppData");
		assertEquals("1003", inApp.getString("account_number"));

		Cursor sub = theApp.getContentResolver().query(SubscriptionData.CONTENT_URI, null, null, null, null);
		// None of these replies stores a subscription row or logs the login event.
		assertEquals(0, sub.getCount());
		sub.close();
		assertFalse(logged("event kPrintSubscriptionLoginEvent"));
	}

	@Test
	public void cancelledCheckStoresNothingAndClearsTheTask() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PrintSubscriptionDialog dialog = open(activity);
		fill(dialog, "1001", "94016");
		// The task is kept in a local because the app's field is cleared, so the wait polls the
		// task's status until FINISHED.
		PrintSubscription task = theApp.printSubTask;
		dialog.cancel();
		long end = System.currentTimeMillis() + 20000;
		while (task.getStatus() != android.os.AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertNull(theApp.printSubTask);
		assertFalse(dialog.isShowing());
		// No result alert appears after a cancel.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		Cursor sub = theApp.getContentResolver().query(SubscriptionData.CONTENT_URI, null, null, null, null);
		assertEquals(0, sub.getCount());
		sub.close();
	}

	private static PrintSubscriptionDialog open(Activity activity) {
		PrintSubscriptionDialog dialog = new PrintSubscriptionDialog(activity);
		dialog.show();
		return dialog;
	}

	private void fill(Dialog dialog, String account, String postal) {
		((EditText) dialog.findViewById(R.id.printSubAccountNumber)).setText(account);
		((EditText) dialog.findViewById(R.id.printSubPostalCode)).setText(postal);
		dialog.findViewById(R.id.printSubSubmit).performClick();
		// Valid input starts a task right away, so printSubTask is already set when the click
		// returns.
		assertNotNull(theApp.printSubTask);
	}

	/** Sends the subscriber's info from the dialog and waits for the task to complete. */
	private void submit(Dialog dialog, String account, String postal) throws InterruptedException {
		fill(dialog, account, postal);
		long end = System.currentTimeMillis() + 20000;
		// Each pass sleeps 20 ms and idles the main looper so the task's completion callbacks run.
		// The 20-second limit stops a stuck task from hanging the test, and the assert below then
		// fails instead.
		while (theApp.printSubTask != null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNull(theApp.printSubTask);
		assertFalse(dialog.isShowing());
	}

	private String purchaseStatuses(String[][] issues) {
		StringBuilder statuses = new StringBuilder();
		for (String[] issue : issues) {
			Cursor c = theApp.getContentResolver().query(IssueData.CONTENT_URI, null, IssueData.PRODUCT_ID + " = ?", new String[] {issue[0]}, null);
			c.moveToFirst();
			// Each issue's PURCHASE_STATUS is appended in array order with commas between, giving
			// for example 0,2,2,2,0.
			statuses.append(statuses.length() > 0 ? "," : "").append(c.getInt(c.getColumnIndex(IssueData.PURCHASE_STATUS)));
			c.close();
		}
		return statuses.toString();
	}

	private static boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MAZAnalytics")) {
			// The match is by prefix, so a log line may carry more text after the event name.
			if (item.msg.startsWith(text)) {
				return true;
			}
		}
		return false;
	}
}
