/*
 * Tests S3Downloader and the app's downloadFile against objects uploaded under a prefix unique to
 * each test instance, so tests never share files. put uploads bytes and returns the matching
 * S3Url. download stores an issue row at 50% progress, runs a downloader that reports into that
 * row's PREVIEW_PROGRESS column, and checks that the content URI was notified. progress, file and
 * local then read the results back. Content from bytes is seeded by its length, so equal lengths
 * give equal bytes.
 */
package com.torritra.s3helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.torritra.provider.PublicationProvider.IssueData;
import com.torritra.ui.MagAppZineApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Against the S3 stand-in, on objects of this test's own prefix. */
@RunWith(RobolectricTestRunner.class)
public class S3DownloaderTest {
	private static final String ISSUE = "store's issue";
	private final MagAppZineApp mApp = (MagAppZineApp) RuntimeEnvironment.getApplication();
	/**
	 * System.nanoTime keeps the prefix apart from other instances; it also names the folder under
	 * the files dir that page zips unpack into.
	 */
	private final String mPrefix = "test-store-" + System.nanoTime() + "/";
	/**
	 * The row is addressed by the encoded product id, and ISSUE holds a space and an apostrophe,
	 * so the encoding matters.
	 */
	private final Uri mIssueUri = Uri.withAppendedPath(IssueData.CONTENT_ID_URI_BASE, Uri.encode(ISSUE));

	private S3Url put(String key, byte[] content) throws Exception {
		// Every upload goes through this one cache file, overwritten on each call.
		File file = new File(mApp.getCacheDir(), "upload");
		Files.write(file.toPath(), content);
		mApp.getS3Client().putObject("tetb-issues", mPrefix + key, file);
		return new S3Url("s3://tetb-issues/" + mPrefix + key, ISSUE, "maz-store");
	}

	private static byte[] bytes(int length) {
		byte[] bytes = new byte[length];
		// Seeding with the length makes the output repeatable: two calls to bytes(3000) return
		// equal arrays, which the asserts below rely on.
		new Random(length).nextBytes(bytes);
		return bytes;
	}

	/** Runs a download as the reader does, after storing the issue at 50% progress. */
	private void download(S3Url url, boolean useTemp) {
		ContentValues issue = new ContentValues();
		issue.put(IssueData.PRODUCT_ID, ISSUE);
		issue.put(IssueData.PREVIEW_PROGRESS, 50);
		mApp.getContentResolver().insert(IssueData.CONTENT_URI, issue);
		// Clearing the recorded notifications first makes the final check count only those sent by
		// this run, not the one from the insert.
		shadowOf(mApp.getContentResolver()).getNotifiedUris().clear();
		S3Downloader downloader = new S3Downloader(mApp, url, false, useTemp, false);
		downloader.setProgressUri(mIssueUri, IssueData.PREVIEW_PROGRESS);
		downloader.setNotificationUri(IssueData.CONTENT_URI);
		downloader.run();
		assertTrue(shadowOf(mApp.getContentResolver()).getNotifiedUris().stream().anyMatch(n -> n.uri.equals(IssueData.CONTENT_URI)));
	}

	private int progress() {
		try (Cursor c = mApp.getContentResolver().query(mIssueUri, new String[] {IssueData.PREVIEW_PROGRESS}, null, null, null)) {
			// The row always exists here because download inserted it first.
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	private File file(S3Url url) {
		return new File(url.getLocalFileName(mApp));
	}

	private byte[] local(S3Url url) throws Exception {
		return Files.readAllBytes(file(url).toPath());
	}

	@Test
	public void downloadsWholeFileReportingProgress() throws Exception {
		byte[] content = bytes(50000);
		S3Url url = put("pages/cover.jpg", content);
		final List<Integer> seen = new ArrayList<Integer>();
		mApp.getContentResolver().registerContentObserver(mIssueUri, false, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				seen.add(progress());
			}
		});
		download(url, false);

		assertArrayEquals(content, local(url));
		// Comparing the values with their sorted, de-duplicated copy asserts that each observed
		// progress value is strictly greater than the one before.
		assertEquals(seen.toString(), new ArrayList<Integer>(new TreeSet<Integer>(seen)), seen);
		// More than three values shows progress was reported along the way, not only at the start
		// and the end.
		assertTrue(seen.toString(), seen.size() > 3);
		assertEquals(100, progress());
	}

	@Test
	public void resumesPartialFileAndStartsOverWhenLocalIsLarger() throws Exception {
		byte[] content = bytes(3000);
		S3Url url = put("partial.bin", content);
		file(url).getParentFile().mkdirs();
		Files.write(file(url).toPath(), new byte[1000]);  // a prefix unlike the object's
		download(url, false);
		// The download resumes at byte 1000 and keeps the local prefix, so the expected file is
		// the object with its first 1000 bytes zeroed.
		Arrays.fill(content, 0, 1000, (byte) 0);
		assertArrayEquals(content, local(url));

		// A 3500-byte temp file is larger than the 3000-byte object, so the run through the temp
		// file starts over; the result is the whole object and the temp file is gone.
		Files.write(new File(url.getTempFileName(mApp)).toPath(), bytes(3500));
		download(url, true);
		assertArrayEquals(bytes(3000), local(url));
		assertFalse(new File(url.getTempFileName(mApp)).exists());
	}

	@Test
	public void skipsUnchangedObjectAndFetchesChangedOne() throws Exception {
		S3Url url = put("icons/web.png", bytes(100));
		mApp.downloadFile(url.getUrl(), "");
		// The second downloadFile keeps this single byte, which shows that an unchanged object is
		// not fetched again.
		Files.write(file(url).toPath(), new byte[] {1});
		mApp.downloadFile(url.getUrl(), "");
		assertArrayEquals(new byte[] {1}, local(url));

		// The wait gives the re-upload a later modification time than the local copy, so it is
		// fetched.
		Thread.sleep(1500);  // S3 modification times have whole seconds
		put("icons/web.png", bytes(200));
		mApp.downloadFile(url.getUrl(), "");
		assertArrayEquals(bytes(200), local(url));
	}

	@Test
	public void unzipsPagesZipAndLogsItsEvent() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("page001.jpg"));
			out.write(1);
		}
		S3Url url = put("zips/preview_pages.zip", zip.toByteArray());
		download(url, false);

		// The zip itself is removed once it has been unpacked.
		assertFalse(file(url).exists());
		assertArrayEquals(new byte[] {1}, Files.readAllBytes(new File(mApp.getFilesDir(), mPrefix + "page001.jpg").toPath()));
		// After unzipping, progress reads 101, one past the 100 a plain download ends at.
		assertEquals(101, progress());
		assertTrue(ShadowLog.getLogsForTag("MAZAnalytics").stream().anyMatch(
				l -> l.msg.contains("kPreviewDownloadCompletedEvent") && l.msg.contains(ISSUE)));

		File page = new File(mApp.getFilesDir(), mPrefix + "page001.jpg");
		page.delete();
		download(url, true);  // through a temp file, renamed before it is unzipped
		assertTrue(page.exists());
		assertFalse(file(url).exists() || new File(url.getTempFileName(mApp)).exists());
	}

	@Test
	public void missingObjectLeavesNoEmptyFileButKeepsAPartialOne() throws Exception {
		S3Url url = new S3Url("s3://tetb-issues/" + mPrefix + "missing.jpg", ISSUE, "maz-store");
		download(url, false);
		// A missing object leaves no file, and progress drops from the stored 50 to 0.
		assertFalse(file(url).exists());
		assertEquals(0, progress());

		Files.write(file(url).toPath(), new byte[] {1, 2});  // a partial file stays for a later run
		download(url, false);
		// An existing partial file survives a failed fetch unchanged.
		assertArrayEquals(new byte[] {1, 2}, local(url));
	}
}
