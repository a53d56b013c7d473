package com.torritra.ui;

import android.support.v4.app.FragmentActivity;

import com.zalnolin.mazsdk.ClipMetaDataProvider;

/**
 * The app's screens: they reach the app, and give the stream the share data of what they show.
 */
public class BaseActivity extends FragmentActivity implements ClipMetaDataProvider {

	public MagAppZineApp getTheApp() {
		return (MagAppZineApp) getApplication();
	}

	/**
	 * A screen with something to share overrides this; by default there is nothing.
	 */
	protected StreamClipData getStreamMetaDataFromActivity(ClipDataForClip inputParams) {
		return null;
	}

	@Override
	public StreamClipData getStreamMetaData(ClipDataForClip inputParams) {
		return getStreamMetaDataFromActivity(inputParams);
	}
}
