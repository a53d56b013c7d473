package com.torritra.ui;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.torritra.provider.PublicationProvider.IssueData;
import com.torritra.provider.PublicationProvider.SubscriptionData;
import com.torritra.s3helper.S3Downloader;
import com.torritra.s3helper.S3Url;
import com.torritra.tetb.R;
import com.zalnolin.mazsdk.StreamUtils;

import org.json.JSONObject;

public class MagAppZineApp extends Application {
	private static final String TAG = MagAppZineApp.class.getSimpleName();

	/** purchase_status of a bought issue or a confirmed subscription. */
	public static final int PURCHASED = 2;

	/** The print subscription check that is running, if any. */
	public PrintSubscription printSubTask;

	private AmazonS3Client mS3Client;
	private JSONObject mPrintSubscriptionInAppData;

	@Override
	public void onCreate() {
		super.onCreate();
		StreamUtils.init(this);
	}

	/**
	 * Downloads the file on the caller's thread, unless it is unchanged since the last download.
	 */
	public void downloadFile(String url, String productId) {
		new S3Downloader(this, new S3Url(url, productId, ""), true, false, false).run();
	}

	/**
	 * The S3 client of the settings' endpoint and account, with path-style access.
	 */
	public synchronized AmazonS3Client getS3Client() {
		if (mS3Client == null) {
			mS3Client = new AmazonS3Client(new BasicAWSCredentials(getString(R.string.s3_identity), getString(R.string.s3_credential)));
			mS3Client.setEndpoint(getString(R.string.s3_endpoint));
			mS3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
		}
		return mS3Client;
	}

	public void logGAEvent(String action, String label) {
		Log.i(TAG, "GA event " + action + " " + label);
	}

	/**
	 * Marks as purchased every issue whose cover date lies within a confirmed subscription.
	 */
	public void unlockIssues() {
		Cursor subscriptions = getContentResolver().query(SubscriptionData.CONTENT_URI, null,
				SubscriptionData.PURCHASE_STATUS + " = ?", new String[] {String.valueOf(PURCHASED)}, null);
		if (subscriptions == null) {
			return;
		}
		try {
			while (subscriptions.moveToNext()) {
				ContentValues values = new ContentValues();
				values.put(IssueData.PURCHASE_STATUS, PURCHASED);
				getContentResolver().update(IssueData.CONTENT_URI, values,
						IssueData.COVER_DATE + " >= ? AND " + IssueData.COVER_DATE + " <= ?",
						new String[] {
							subscriptions.getString(subscriptions.getColumnIndexOrThrow(SubscriptionData.SUBSCRIPTION_START_DATE)),
							subscriptions.getString(subscriptions.getColumnIndexOrThrow(SubscriptionData.SUBSCRIPTION_END_DATE))});
			}
		} finally {
			subscriptions.close();
		}
	}

	/**
	 * Keeps the subscriber's request for the in-app offer.
	 */
	public void putPrintSubscriptionInAppData(JSONObject info) {
		mPrintSubscriptionInAppData = info;
	}

	public void onActivityStarted(Activity activity) {
		Log.d(TAG, "started " + activity.getLocalClassName());
	}

	public void onActivityStopped(Activity activity) {
		Log.d(TAG, "stopped " + activity.getLocalClassName());
	}

	public void onActivityPaused(Activity activity) {
		Log.d(TAG, "paused " + activity.getLocalClassName());
	}

	public String getTitle() {
		return getString(R.string.app_name);
	}

	public String getAppName() {
		return getTitle();
	}
}
