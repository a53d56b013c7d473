/*
 * Shows one web page in a WebView, either as a bottom panel whose top edge the user can drag down
 * to dismiss, or as an action-bar window when a title extra is supplied. onCreate reads the intent
 * extras, picks one of the two modes, configures the WebView and loads the URL. onStart opens an
 * analytics session and keeps its id in mAnalyticsWebSessionId; onStop or Back ends it. The panel
 * position lives in mSlidePosition, mDeviceHeight and the drawer's top padding, which touch
 * handling, state saving and configuration changes convert between. Mail links for two recognised
 * recipients become a prefilled send intent in the inner WebViewClient.
 */
package com.torritra.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.MailTo;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.torritra.analytics.MAZAnalytics;
import com.torritra.analytics.MAZAnalytics.SessionType;
import com.torritra.tetb.R;
import com.torritra.util.MiscUtils;
import com.zalnolin.mazsdk.ClipMetaDataProvider.ClipDataForClip;
import com.zalnolin.mazsdk.ClipMetaDataProvider.StreamClipData;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class MazWebActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

	private static final String TAG = MazWebActivity.class.getSimpleName();

	/**
	 * Intent extra for the action-bar title; its presence alone switches the activity from the
	 * sliding panel to action-bar mode.
	 */
	public static final String ACTION_BAR_TITLE_EXTRA = "action_bar_title";

	/**
	 * Bundle key under which onSaveInstanceState stores the panel fraction; onCreate restores it,
	 * and it takes priority over SHOW_FULLSCREEN_EXTRA.
	 */
	private static final String SLIDE_POSITION = "slide_position";

	/**
	 * Required extra; onCreate finishes at once when it is absent or empty.
	 */
	public static final String WEB_URL_EXTRA = "web_url";

	public static final String PRODUCT_ID_EXTRA = "prod_id";

	/**
	 * When present and not -1, onStart opens a web session tagged with this page, the product id
	 * and the link id.
	 */
	public static final String PAGE_NUM_EXTRA = "page_num";

	public static final String LINK_ID_EXTRA = "link_id";

	/**
	 * When true, the panel starts fully open at slide position 1 instead of half height.
	 */
	public static final String SHOW_FULLSCREEN_EXTRA = "show_fullscreen";

	/**
	 * Names a social network; onStart maps it through getMAZAnalyticsSessionType to choose the
	 * session type.
	 */
	public static final String SOCIAL_SESSION_NAME_EXTRA = "social_name";

	/*
	 * Instance variables
	 */
	private View mDrawer;

	/**
	 * Drag handle of the panel; hidden in action-bar mode, where it gets no touch listener.
	 */
	private View mHandle;

	/**
	 * Set once in onCreate from whether a title was given; every later branch on sliding behaviour
	 * checks it.
	 */
	private boolean mUsingActionBar = false;

	/**
	 * Display height in pixels, measured only in panel mode; the base for converting between slide
	 * fraction and top padding.
	 */
	private int mDeviceHeight;

	/**
	 * Fraction of the screen height the panel covers: 1 is full screen, 0.5 is half. The top
	 * padding is always height times (1 - fraction).
	 */
	private float mSlidePosition = 0.5f;

	private WebView mWebView;

	private ProgressBar mProgress;

	private String mUrl = null;
	
	/**
	 * Id returned by startSession; it stays empty when onStart opens no session, but onStop still
	 * passes it to endSession.
	 */
	private String mAnalyticsWebSessionId = "";

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		// Without extras there is no URL, so the activity closes before any view is inflated.
		if (extras == null) {
			// Required start parameters are missing
			finish();
			return;
		}

		mUrl = extras.getString(WEB_URL_EXTRA);
		if (mUrl == null || mUrl.length() <= 0) {
			// We must have a valid URL
			finish();
			return;
		}

        // Local file pages never make the progress bar reappear while loading; see the chrome
        // client below.
        final boolean isLocalUrl = mUrl.startsWith("file://");

		final String title = extras.getString(ACTION_BAR_TITLE_EXTRA);
		
		mUsingActionBar = (title != null);

		// Window features must be requested before setContentView, so the mode is decided here
		// before the layout is inflated.
		if (mUsingActionBar) {
			requestWindowFeature(15);
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		setContentView(R.layout.activity_maz_web);

		mDrawer = findViewById(R.id.drawer);
		mHandle = findViewById(R.id.handle);
		mWebView = (WebView) findViewById(R.id.content);
		mProgress = (ProgressBar) findViewById(R.id.progress);

		if (mUsingActionBar) {
			// Action-bar mode dims whatever lies behind the window fully and lets touches outside
			// this window reach the windows behind it.
			getWindow().getAttributes().dimAmount = 1.0f;
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

			final ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				actionBar.setTitle(title);
				actionBar.setDisplayShowTitleEnabled(true);
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			}
			mHandle.setVisibility(View.GONE);

			findViewById(R.id.rounded_corner).setBackgroundColor(getResources().getColor(android.R.color.transparent));
		} else {
			// Panel mode slides in from the bottom and takes the full screen, with the web content
			// drawn below the drawer's top padding.
			overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);

			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

			if (extras.getBoolean(SHOW_FULLSCREEN_EXTRA)) {
				mSlidePosition = 1.0f;
			}

			// A saved position from a previous instance overrides both the default and the
			// fullscreen extra.
			if (savedInstanceState != null) {
				mSlidePosition = savedInstanceState.getFloat(SLIDE_POSITION);
			}

			mDrawer.setOnClickListener(this);

			final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			mDeviceHeight = displayMetrics.heightPixels;

			// Example: a 1920 px screen at the default 0.5 gives a top padding of 960, so the
			// panel covers the lower half; at 1.0 the padding is 0.
			mDrawer.setPadding(0, (int) (mDeviceHeight * (1f - mSlidePosition)), 0, 0);
			mHandle.setOnTouchListener(this);
		}

		// Wide viewport with overview mode loads pages zoomed out to fit the width; pinch zoom is
		// on but the on-screen zoom buttons are hidden.
		final WebSettings settings = mWebView.getSettings();
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);

		mWebView.setWebViewClient(new SlidingWebViewClient());

		mWebView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int progress) {
				mProgress.setProgress(progress * 100);
				// At 100 the bar hides. At any lower value it is shown again unless the URL is a
				// local file, so later navigation in the same WebView brings it back.
				if (progress == 100) {
					mProgress.setVisibility(View.INVISIBLE);
				}

				else if (!isLocalUrl && !mProgress.isShown()) {
					mProgress.setVisibility(View.VISIBLE);
				}

			}
		});

		mWebView.loadUrl(mUrl);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Start the Activity lifecycle monitor
		final MagAppZineApp theApp = (MagAppZineApp) getApplicationContext();
		theApp.onActivityStarted(this);

		// At most one session kind starts, in priority order: a page-linked web session when
		// PAGE_NUM_EXTRA is set, a featured-content session when is_featured is true, otherwise a
		// social session when a non-empty social name is given.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			final int page_num = b.getInt(PAGE_NUM_EXTRA, -1);
			if (page_num != -1) {
				MAZAnalytics mAnalytics = MAZAnalytics.getInstance();
				
				// analytics orientation code: 1 for portrait, 3 otherwise
				int orientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 1 : 3;
				HashMap<String, Object> eventData = new HashMap<String, Object>();
				eventData.put("Device Orientation", orientation);
				eventData.put("Web Url", mUrl);
                // True only when the panel was opened at exactly 1.0, through
                // SHOW_FULLSCREEN_EXTRA or a restored full position; action-bar mode always
                // reports false.
                eventData.put("Is Full Page", mSlidePosition == 1.0f);
				eventData.put("Issue Id", b.getString(PRODUCT_ID_EXTRA));
				eventData.put("Page Number", page_num);
				eventData.put("Link Id", b.getString(LINK_ID_EXTRA));
				
				mAnalyticsWebSessionId = mAnalytics.startSession(SessionType.kWebSession, eventData);
			} else if (b.getBoolean("is_featured")) {
				MAZAnalytics mAnalytics = MAZAnalytics.getInstance();
				
				HashMap<String, Object> eventData = new HashMap<String, Object>();
				eventData.put("url", mUrl);
				eventData.put("is_video", false);
				mAnalyticsWebSessionId = mAnalytics.startSession(SessionType.kFeaturedContentSession, eventData);
			} else {
				String socialSessionName = b.getString(SOCIAL_SESSION_NAME_EXTRA);
				if (socialSessionName != null && !socialSessionName.isEmpty()) {
					// this is a social session, log an event on the appropriate Social Session
					MAZAnalytics mAnalytics = MAZAnalytics.getInstance();
					
					HashMap<String, Object> eventData = new HashMap<String, Object>();
					eventData.put("url", mUrl);
					
					mAnalyticsWebSessionId = mAnalytics.startSession(getMAZAnalyticsSessionType(socialSessionName), eventData);
				}
			}
		}
	}

	@Override
	public void onStop() {
		// Each start/stop pair closes the session it opened, and returning to the activity opens a
		// fresh one in onStart.
		MAZAnalytics mAnalytics = MAZAnalytics.getInstance();
		mAnalytics.endSession(mAnalyticsWebSessionId);
		
		// Stop the Activity lifecycle monitor
		MagAppZineApp theApp = (MagAppZineApp) getApplicationContext();
		theApp.onActivityStopped(this);

		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (!mUsingActionBar) {
			// Recomputed from the current padding rather than taken from mSlidePosition, because
			// dragging changes only the padding; e.g. padding 480 on a 1920 px screen saves 0.75.
			outState.putFloat(SLIDE_POSITION, 1f - ((mDrawer.getPaddingTop() * 1.0f) / mDeviceHeight));
		}
		super.onSaveInstanceState(outState);
	}
	
	@Override
    protected void onPause() {
		if (!mUsingActionBar) {
			// Panel mode plays the slide-down exit animation when leaving.
			overridePendingTransition(0, R.anim.slide_out_down);
		}
		try {
			// Pauses the WebView through reflection; any failure, including a missing method, is
			// ignored and the pause continues.
			Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(mWebView, (Object[]) null);
        } catch (ClassNotFoundException cnfe) {
        } catch (NoSuchMethodException nsme) {
        } catch (InvocationTargetException ite) {
        } catch (IllegalAccessException iae) {
        } catch (Exception e) {
        }
    	
    	super.onPause();
    	
    	// Notify the Activity lifecycle monitor
		MagAppZineApp theApp = (MagAppZineApp) getApplicationContext();
		theApp.onActivityPaused(this);
    }

	// =================== Listener Methods ========================

	/*
	 * Closes the activity when the drawer area is clicked
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		finish();
	}

	/*
	 * OnTouch listener will handle every touch event to enable smooth moving of sliding panel
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Lets the handle process the event itself first, then returns true so the handle keeps
		// receiving the whole gesture.
		v.onTouchEvent(event);

		// check if move event
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Raw Y is in screen coordinates, so the panel's top edge follows the finger. On a
			// 1920 px screen, dragging below 1344 px closes the activity; above that, the top
			// padding becomes the finger's Y.
			if (event.getRawY() > (0.7f * mDeviceHeight)) {
				// quit if drag offsets is more than 70% of available drag height
				finish();
			} else {
				// update drawer padding to allow sliding motion
				mDrawer.setPadding(0, (int) event.getRawY(), 0, 0);
			}
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// Back walks the WebView's history first; only when no history is left does it end the
		// session and close the activity.
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			MAZAnalytics mAnalytics = MAZAnalytics.getInstance();
			mAnalytics.endSession(mAnalyticsWebSessionId);
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home, the up arrow enabled in action-bar mode, closes the activity; every item is
		// reported as handled.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}

		return true;
	}

	/*
	 * When configuration changes like 'orientation change', keep the drawer's slide position
	 * proportional to the new display height
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The fraction is taken from the old padding and old height before the new metrics are
		// read; e.g. padding 960 of 1920 gives 0.5, which on a new height of 1080 becomes padding
		// 540.
		mSlidePosition = 1f - ((mDrawer.getPaddingTop() * 1.0f) / mDeviceHeight);
		super.onConfigurationChanged(newConfig);

		final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		mDeviceHeight = displayMetrics.heightPixels;

		mDrawer.setPadding(0, (int) (mDeviceHeight * (1f - mSlidePosition)), 0, 0);
	}
	
	/**
	 * Case-insensitive match of the social name to a session type, e.g. "Twitter" gives
	 * kSFTwitter_session; any unrecognised name falls back to the website session.
	 */
	private MAZAnalytics.SessionType getMAZAnalyticsSessionType(String name) {
		if (name.equalsIgnoreCase("website")) {
			return SessionType.kSFWebsite_session;
		} else if (name.equalsIgnoreCase("facebook")) {
			return SessionType.kSFFacebook_session;
		} else if (name.equalsIgnoreCase("twitter")) {
			return SessionType.kSFTwitter_session;
		} else if (name.equalsIgnoreCase("youtube")) {
			return SessionType.kSFYoutube_session;
		} else if (name.equalsIgnoreCase("tumblr")) {
			return SessionType.kSFTumblr_session;
		} else if (name.equalsIgnoreCase("pinterest")) {
			return SessionType.kSFPinterest_session;
		} else if (name.equalsIgnoreCase("linkedin")) {
			return SessionType.kSFLinkedin_session;
		} else if (name.equalsIgnoreCase("google plus")) {
			return SessionType.kSFGoogle_plus_session;
		} else if (name.equalsIgnoreCase("vimeo")) {
			return SessionType.kSFVimeo_session;
		} else if (name.equalsIgnoreCase("instagram")) {
			return SessionType.kSFInstagram_session;
		}
		return SessionType.kSFWebsite_session;
		
	}

	@Override
	protected StreamClipData getStreamMetaDataFromActivity(ClipDataForClip inputParams) {
		// Builds share data from the page currently shown rather than from inputParams: the
		// WebView's current URL and title ("Streamed" when no title is known), followed by the
		// stream_from string and the app name.
		StreamClipData returnParams = new StreamClipData();

		returnParams.mAlternateUrl = "web";
		returnParams.mSourceUrl = mWebView.getUrl();

		String sharingPrefix = mWebView.getTitle();
		if (sharingPrefix == null) {
			sharingPrefix = "Streamed";
		}
		sharingPrefix += " " + getResources().getString(R.string.stream_from) + " " + getTheApp().getAppName();

		returnParams.mSharingText = sharingPrefix;
		returnParams.mSharingSubject = sharingPrefix;

		return returnParams;
	}

	/**
	 * Takes over only mailto links for two recognised recipients; every other URL, including other
	 * mailto links, returns false and is left to the WebView.
	 */
	private class SlidingWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean consumed = false;

			if (MailTo.isMailTo(url)) {
				MailTo mt = MailTo.parse(url);
				String recipient = mt.getTo();

				String subject = mt.getSubject();
				String body = null;

				// Each recognised recipient gets its own subject and body prompt, and [App Name]
				// is later replaced with the app title. The feedback recipient becomes the app's
				// feedback address from its settings.
				if (recipient.equalsIgnoreCase("feedback@publisher.example")) {
					recipient = getString(R.string.feedback_mail);
					subject = "Ideas/Feedback for [App Name] on Android";
					body = "Please share your thoughts: ";
				} else if (recipient.equalsIgnoreCase("techsupport@publisher.example")) {
					subject = "Technical Support for [App Name] on Android";
					body = "Please describe the problem you are experiencing: ";
				} else {
					return consumed;
				}

				subject = subject.replace("[App Name]", ((MagAppZineApp) getApplicationContext()).getTitle());

				// Both recognised branches set a body, so it always gets a footer with the app
				// title, device model, manufacturer, Android release, version code and build
				// flavor.
				if (body != null && body.length() > 0) {
					body += "\n\n" + " \n\n" + "-------------------------- \n" + "App Name: " + ((MagAppZineApp) getApplicationContext()).getTitle() + "\n\n"
							+ "Device Information:\n" + "Model: " + android.os.Build.MODEL + "\n" + "Device name: " + android.os.Build.MANUFACTURER + "\n" + "OS: Android "
							+ android.os.Build.VERSION.RELEASE + "\n" + "Version: " + MiscUtils.getVersionCode(getApplicationContext()) + "\n" + "Flavor: " + MiscUtils.getAppFlavor();
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("plain/text");
				sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { recipient });

				subject = subject.replace("[App Name]", ((MagAppZineApp) getApplicationContext()).getTitle());
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
				sendIntent.putExtra(Intent.EXTRA_TEXT, body);

				// A chooser lets the user pick the mail app; returning true then stops the WebView
				// from navigating to the mailto URL.
				startActivity(Intent.createChooser(sendIntent, "Choose Application to send email:"));

				consumed = true;
			}
			return consumed;
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Every certificate error cancels the request; no error is ever allowed to proceed.
			handler.cancel();
		}
	}
}
