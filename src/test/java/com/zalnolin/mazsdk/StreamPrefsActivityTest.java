/*
 * Drives StreamPrefsActivity through Robolectric by tapping header and page rows, filling in the
 * login screen, answering dialogs, and recreating or pausing the activity to check that the
 * account page and open dialogs come back. Helpers find views by tag, the header list by its
 * fragment tag and the page list by the CONTENT container id. Clicks post work to the main looper,
 * so each action is followed by idle(). Login results that arrive from other threads are awaited
 * with waitUntil. Login state is read directly from StreamData and from the network helper
 * singletons.
 */
package com.zalnolin.mazsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torritra.ui.MazWebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class StreamPrefsActivityTest {
    /**
     * content() looks this id up with findFragmentById, so it works only after a row has put a
     * page fragment there.
     */
    private static final int CONTENT = 289; // the content pane's inner container

    private static void idle() {
        // Advances the main looper's clock by 500 ms and runs every task due in that time,
        // including delayed posts, not just the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void waitUntil(Callable<Boolean> done) throws Exception {
        // The condition is checked before each sleep, so there is no wait when it already holds.
        // There are at most 600 rounds of 50 ms of real sleep plus idling, and it returns silently
        // on timeout, so the assertion that follows is what fails.
        for (int i = 0; i < 600 && !done.call(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    private static View tagged(Activity activity, String tag) {
        // Searches the whole window from the decor view and gives null when nothing has the tag,
        // which callers such as text() then dereference.
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    private static String text(Activity activity, String tag) {
        return ((TextView) tagged(activity, tag)).getText().toString();
    }

    private static ListView headers(Activity activity) {
        // Finds the fragment by tag, not by container, so it works in both the one-pane and the
        // two-pane layouts.
        return ((ListFragment) activity.getFragmentManager().findFragmentByTag("stream_option_headerTag")).getListView();
    }

    private static ListView content(Activity activity) {
        return ((ListFragment) activity.getFragmentManager().findFragmentById(CONTENT)).getListView();
    }

    private static void click(ListView list, int pos) {
        // getChildAt counts visible children, so pos is the adapter position only while the list
        // shows its first row at the top; the item id is passed as the same number.
        list.performItemClick(list.getChildAt(pos), pos, pos);
        idle();
    }

    /** The texts of a row, joined by spaces. */
    private static String row(ListView list, int pos) {
        StringBuilder texts = new StringBuilder();
        collect(list.getChildAt(pos), texts);
        // trim drops the space appended after the last text.
        return texts.toString().trim();
    }

    private static void collect(View view, StringBuilder texts) {
        // TextView is tested first, so EditText, Button and CheckBox texts are collected too;
        // groups are walked depth first in child order, which gives, for example, "Evernote Log
        // in" for a row holding those two texts.
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append(' ');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static AlertDialog dialog() {
        // Gives the dialog shown most recently anywhere, so after a recreation it is the rebuilt
        // dialog, not the old one.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void answer(int button) {
        // getButton gives null for a button the dialog lacks, and the click would then throw.
        dialog().getButton(button).performClick();
        idle();
    }

    /** Taps the account row and returns the login screen it opens. */
    private static StreamLoginActivity openLogin(StreamPrefsActivity prefs) {
        // While logged out, row 1 starts the login screen instead of showing a page.
        // getNextStartedActivity consumes that intent and gives null if nothing was started.
        click(headers(prefs), 1);
        Intent intent = shadowOf(prefs).getNextStartedActivity();
        assertEquals(StreamLoginActivity.class.getName(), intent.getComponent().getClassName());
        // The login screen is built separately from the captured intent; setup() takes it through
        // create, start and resume.
        return Robolectric.buildActivity(StreamLoginActivity.class, intent).setup().get();
    }

    private static void submit(StreamLoginActivity login, String email, String password) {
        ((EditText) tagged(login, "mazsdk_login_email")).setText(email);
        ((EditText) tagged(login, "mazsdk_login_password")).setText(password);
        // The result is not awaited here: callers check at once for a local rejection or use
        // waitUntil for a server answer.
        tagged(login, "mazsdk_login_button").performClick();
    }

    @Test
    public void emailLoginShowsAccountPageThenLogsOut() throws Exception {
        ActivityController<StreamPrefsActivity> controller = Robolectric.buildActivity(StreamPrefsActivity.class).setup();
        idle();
        StreamPrefsActivity prefs = controller.get();
        // With the default qualifiers the screen is too small for two panes.
        assertFalse(prefs.isTwoPaneLayout());
        assertEquals("Stream settings", prefs.getTitle().toString());
        assertEquals("Log in or create a stream account", row(headers(prefs), 1));
        assertEquals("Version 1.0.0.0", row(headers(prefs), 5));

        final StreamLoginActivity login = openLogin(prefs);
        // An empty password is rejected before any request, so its message is checked right away,
        // with no waiting.
        submit(login, "reader@example.com", "");
        assertEquals("Enter your e-mail and password.", text(login, "mazsdk_login_message"));
        submit(login, "reader@example.com", "wrong");
        // The lambda reads the message again on each poll, because the failure arrives
        // asynchronously.
        waitUntil(() -> text(login, "mazsdk_login_message").startsWith("Login failed"));
        assertEquals("Login failed: check your e-mail and password.", text(login, "mazsdk_login_message"));
        assertFalse(StreamData.getInstance().isUserLoggedIn());
        submit(login, "reader@example.com", "secret");
        waitUntil(login::isFinishing);
        assertTrue(login.isFinishing());

        // Recreated while the login screen was up: the pending check still opens the account page.
        controller.recreate();
        // The login screen finished while the settings activity was being recreated, and the
        // rebuilt activity still opens the account page.
        idle();
        prefs = controller.get();
        // The title changes from "Stream settings" to the account name, which shows that the
        // account page is on top.
        assertEquals("Reader", prefs.getTitle().toString());
        assertEquals("Logged in with Email", text(prefs, "mazsdk_prefs_account_loggedinwith"));

        // An open logout dialog comes back after recreation; cancel leaves the page as it was.
        tagged(prefs, "mazsdk_prefs_account_logout_row").performClick();
        idle();
        // Kept so the test can show that the dialog after recreation is a new instance.
        AlertDialog first = dialog();
        controller.recreate();
        idle();
        prefs = controller.get();
        // After recreation a new dialog object is showing, so the activity rebuilds the dialog
        // rather than keeping the old one.
        assertTrue(dialog() != first && dialog().isShowing());
        answer(DialogInterface.BUTTON_NEGATIVE);
        // The negative button cancels, and the stream login stays in place.
        assertTrue(StreamData.getInstance().isUserLoggedIn());
        assertEquals("Logged in with Email", text(prefs, "mazsdk_prefs_account_loggedinwith"));

        // Leaving the app briefly keeps the one open dialog.
        tagged(prefs, "mazsdk_prefs_account_logout_row").performClick();
        idle();
        AlertDialog open = dialog();
        // Pause, stop, restart and resume do not recreate the activity, so the same dialog object
        // must still be the latest.
        controller.pause().stop().restart().resume();
        idle();
        assertTrue(dialog() == open);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(StreamData.getInstance().isUserLoggedIn());
        // Logging out pops the account page, leaving only the header list.
        assertEquals(0, prefs.getFragmentManager().getBackStackEntryCount());
        assertEquals("Log in or create a stream account", row(headers(prefs), 1));
        // Home on the header list finishes the activity instead of popping a page.
        prefs.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(prefs.isFinishing());
    }

    /**
     * The xlarge-land qualifier gives a screen large enough for the two-pane layout.
     */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void twoPanesFacebookLoginAndLegalPages() throws Exception {
        ActivityController<StreamPrefsActivity> controller = Robolectric.buildActivity(StreamPrefsActivity.class).setup();
        idle();
        StreamPrefsActivity prefs = controller.get();
        assertTrue(prefs.isTwoPaneLayout());

        final StreamLoginActivity login = openLogin(prefs);
        tagged(login, "mazsdk_login_facebook").performClick();
        // FacebookHelper signs in with no dialog, and the login screen finishes once the stream
        // login is set to FACEBOOK.
        waitUntil(login::isFinishing);
        assertEquals(StreamData.LoginNetworkType.FACEBOOK, StreamData.getInstance().getUserLoginNetworkType());
        // The settings screen was behind the login screen, so its account texts are checked only
        // after a pause and a resume.
        controller.pause().resume();
        idle();
        assertEquals("Logged in with Facebook", text(prefs, "mazsdk_prefs_account_loggedinwith"));
        // The header shows the helper's user name, which is the network name followed by " user".
        assertEquals("Facebook user", row(headers(prefs), 1));

        // A row opens its page beside the list and stays highlighted.
        click(headers(prefs), 3);
        // The page opened from row 3 has one row for each of the 10 sharing options.
        assertEquals(10, content(prefs).getCount());
        // In two panes the chosen header stays pressed while its page shows beside the list.
        assertTrue(headers(prefs).getChildAt(3).findViewWithTag("mazsdk_prefs_category_selectablerow").isPressed());

        click(headers(prefs), 1);
        tagged(prefs, "mazsdk_prefs_account_logout_row").performClick();
        idle();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(StreamData.getInstance().isUserLoggedIn());
        assertFalse(FacebookHelper.getInstance(prefs).isLoggedIn());
        // After logging out in two panes, the page area holds a blank fragment instead of the
        // account page.
        assertTrue(prefs.getFragmentManager().findFragmentById(CONTENT) instanceof StreamPrefsActivity.StreamBlankFragment);
        assertEquals("Log in or create a stream account", row(headers(prefs), 1));

        // Rows 7 and 8 do not open a page; each starts MazWebActivity with its own URL extra.
        click(headers(prefs), 7);
        Intent web = shadowOf(prefs).getNextStartedActivity();
        assertEquals(MazWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://app.example/legal/terms", web.getStringExtra(MazWebActivity.WEB_URL_EXTRA));
        click(headers(prefs), 8);
        assertEquals("http://app.example/legal/privacy", shadowOf(prefs).getNextStartedActivity().getStringExtra(MazWebActivity.WEB_URL_EXTRA));
        prefs.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(prefs.isFinishing());
    }

    @Test
    public void loginOptionsSignInAndOut() throws Exception {
        ActivityController<StreamPrefsActivity> controller = Robolectric.buildActivity(StreamPrefsActivity.class).setup();
        idle();
        StreamPrefsActivity prefs = controller.get();
        // Row 4 opens the login options page, whose rows are read through content().
        click(headers(prefs), 4);
        assertEquals("Login options", prefs.getTitle().toString());
        assertEquals("Evernote Log in", row(content(prefs), 0));
        assertNotNull(((ImageView) content(prefs).getChildAt(0).findViewWithTag("mazsdk_prefs_login_option_img")).getDrawable());

        // Tapping a network that is signed out signs in at once; EvernoteHelper shows no dialog.
        click(content(prefs), 0);
        assertTrue(EvernoteHelper.getInstance(prefs).isLoggedIn());
        assertEquals("Evernote Log out", row(content(prefs), 0));
        // Tapping a network that is signed in asks for confirmation before logging out.
        click(content(prefs), 0);
        assertEquals("Log out of this network?", shadowOf(dialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(EvernoteHelper.getInstance(prefs).isLoggedIn());

        // The stream login used Twitter: logging out of Twitter ends it too, even after recreation.
        StreamData.getInstance().setUser("Twitter user", "", StreamData.LoginNetworkType.TWITTER);
        // The stream user and the Twitter helper are both set up directly, so row 3 (Twitter)
        // belongs to the network the stream login used.
        TwitterHelper.getInstance(prefs).doAuthentication(prefs, () -> null);
        click(content(prefs), 3);
        controller.recreate();
        idle();
        prefs = controller.get();
        // Because the stream login used Twitter, the restored dialog asks about the stream
        // account, not just the network.
        assertEquals("Log out of your stream account?", shadowOf(dialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(TwitterHelper.getInstance(prefs).isLoggedIn());
        assertFalse(StreamData.getInstance().isUserLoggedIn());
        // The row returns to its sign-in text once the stream and Twitter logins have ended.
        assertEquals("Twitter Log in", row(content(prefs), 3));

        // Home pops the page back to the list.
        prefs.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // Here home is used on a page, so it pops the page back to the header list instead of
        // finishing.
        idle();
        assertFalse(prefs.isFinishing());
        assertEquals(0, prefs.getFragmentManager().getBackStackEntryCount());
        // The header list has 9 rows.
        assertEquals(9, headers(prefs).getCount());
    }

    /**
     * The h800dp qualifier makes the screen tall enough for all 10 sharing rows to exist as
     * children, so getChildAt(i) reaches each one.
     */
    @Test
    @Config(qualifiers = "h800dp")
    public void sharingTogglesAreStoredAndReadBack() {
        ActivityController<StreamPrefsActivity> controller = Robolectric.buildActivity(StreamPrefsActivity.class).setup();
        idle();
        click(headers(controller.get()), 3);
        ListView sharing = content(controller.get());
        assertEquals(10, sharing.getChildCount());
        for (int i = 0; i < 10; i++) {
            View item = sharing.getChildAt(i);
            assertNotNull(((ImageView) item.findViewWithTag("mazsdk_prefs_sharing_option_img")).getDrawable());
            // Only these five rows show a checkbox; the other options cannot be turned off here.
            boolean toggled = i == 4 || i == 5 || i == 6 || i == 7 || i == 9; // Twitter, Evernote, Pinterest, LinkedIn, Tumblr
            assertEquals(row(sharing, i), toggled, item.findViewWithTag("mazsdk_prefs_sharing_option_cb").getVisibility() == View.VISIBLE);
        }
        assertEquals("Twitter", row(sharing, 4));
        ((CheckBox) sharing.getChildAt(4).findViewWithTag("mazsdk_prefs_sharing_option_cb")).performClick();
        ((CheckBox) sharing.getChildAt(9).findViewWithTag("mazsdk_prefs_sharing_option_cb")).performClick();
        // A checkbox click saves the enabled state at once, with no separate save step.
        assertFalse(SharingOptionsData.getInstance().getEnabledStateForOption(StreamArcOptionType.TWITTER));
        assertFalse(SharingOptionsData.getInstance().getEnabledStateForOption(StreamArcOptionType.TUMBLR));
        // The activity is destroyed and a new one is built, so the checkbox states below can only
        // come from stored preferences.
        controller.pause().stop().destroy();

        StreamPrefsActivity restarted = Robolectric.buildActivity(StreamPrefsActivity.class).setup().get();
        idle();
        click(headers(restarted), 3);
        sharing = content(restarted);
        assertFalse(((CheckBox) sharing.getChildAt(4).findViewWithTag("mazsdk_prefs_sharing_option_cb")).isChecked());
        assertTrue(((CheckBox) sharing.getChildAt(5).findViewWithTag("mazsdk_prefs_sharing_option_cb")).isChecked());
        assertFalse(((CheckBox) sharing.getChildAt(9).findViewWithTag("mazsdk_prefs_sharing_option_cb")).isChecked());

        // Scrolling reuses Twitter's row for Evernote, which is on; Twitter stays off.
        sharing.getAdapter().getView(5, sharing.getChildAt(4), sharing);
        // Binding Evernote's position into Twitter's old row view must not write Evernote's
        // checked state back to Twitter.
        assertFalse(SharingOptionsData.getInstance().getEnabledStateForOption(StreamArcOptionType.TWITTER));
    }
}
