package com.torritra.reader;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import com.torritra.provider.PublicationProvider.IssueData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of opening the sample issue of stubs/: its row goes into the provider, as
 * `adb shell content insert` would put it, then MazReader starts with its product id and fetches
 * the rest from the stand-ins.
 */
class SampleIssue {
	static final String PRODUCT_ID = "issue-1";

	static ContentValues insert() throws IOException {
		Properties row = new Properties();
		try (Reader in = new FileReader("stubs/sample/issue-1.properties")) {
			row.load(in);
		}
		ContentValues values = new ContentValues();
		for (String column : row.stringPropertyNames()) {
			values.put(column, row.getProperty(column));
		}
		RuntimeEnvironment.getApplication().getContentResolver().insert(IssueData.CONTENT_URI, values);
		return values;
	}

	static ActivityController<MazReader> open() throws Exception {
		insert();
		return start();
	}

	/**
	 * Starts the reader on the sample issue and waits until its pages show.
	 */
	static ActivityController<MazReader> start() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MazReader.class).putExtra(MazReader.PRODUCT_ID_EXTRA, PRODUCT_ID);
		ActivityController<MazReader> controller = Robolectric.buildActivity(MazReader.class, intent).setup();
		shown(controller);
		return controller;
	}

	/**
	 * Waits until the reader's pages show.
	 */
	static MazReader shown(ActivityController<MazReader> controller) throws InterruptedException {
		for (int i = 0; i < 600 && controller.get().findViewById(com.torritra.tetb.R.id.readerProgress).getVisibility() != android.view.View.GONE; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return controller.get();
	}
}
