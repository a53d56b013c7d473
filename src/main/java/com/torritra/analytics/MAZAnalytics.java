package com.torritra.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The app's analytics: events and sessions go to the device log, a session's data with its end.
 */
public class MAZAnalytics {
	private static final String TAG = "MAZAnalytics";
	private static MAZAnalytics mInstance = null;

	public enum EventType {kPrintSubscriptionLoginEvent, kPreviewDownloadCompletedEvent, kIssueDownloadCompletedEvent}

	public enum SessionType {kWebSession, kFeaturedContentSession, kSFWebsite_session, kSFFacebook_session,
		kSFTwitter_session, kSFYoutube_session, kSFTumblr_session, kSFPinterest_session, kSFLinkedin_session,
		kSFGoogle_plus_session, kSFVimeo_session, kSFInstagram_session}

	private final Map<String, String> mOpenSessions = new HashMap<String, String>();

	public static synchronized MAZAnalytics getInstance() {
		if (mInstance == null) {
			mInstance = new MAZAnalytics();
		}
		return mInstance;
	}

	public void logEvent(EventType type, Map<String, Object> eventData) {
		Log.i(TAG, "event " + type + " " + eventData);
	}

	/**
	 * Returns the new session's id, which endSession takes.
	 */
	public synchronized String startSession(SessionType type, HashMap<String, Object> eventData) {
		String id = UUID.randomUUID().toString();
		mOpenSessions.put(id, type + " " + eventData);
		return id;
	}

	/**
	 * An empty or unknown id ends nothing.
	 */
	public synchronized void endSession(String id) {
		String session = mOpenSessions.remove(id);
		if (session != null) {
			Log.i(TAG, "session " + session + " ended");
		}
	}
}
