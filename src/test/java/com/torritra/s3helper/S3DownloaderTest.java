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
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class S3DownloaderTest {
	private final MagAppZineApp mApp = (MagAppZineApp) RuntimeEnvironment.getApplication();
	private final String mPrefix = "test-store-" + System.nanoTime() + "/";
	private final Uri mIssueUri = Uri.withAppendedPath(IssueData.CONTENT_ID_URI_BASE, Uri.encode("store's issue"));

	private S3Url put(String key, byte[] content) throws Exception {
		File file = new File(mApp.getCacheDir(), "upload");
		Files.write(file.toPath(), content);
		mApp.getS3Client().putObject("tetb-issues", mPrefix + key, file);
		return new S3Url("s3://tetb-issues/" + mPrefix + key, "store's issue", "maz-store");
	}

	private static byte[] bytes(int length) {
		byte[] bytes = new byte[length];
		new Random(length).nextBytes(bytes);
		return bytes;
	}

	private S3Downloader downloader(S3Url url, boolean ifModified, boolean useTemp) {
		S3Downloader downloader = new S3Downloader(mApp, url, ifModified, useTemp, false);
		downloader.setProgressUri(mIssueUri, IssueData.PREVIEW_PROGRESS);
		downloader.setNotificationUri(IssueData.CONTENT_URI);
		return downloader;
	}

	private int progress() {
		try (Cursor c = mApp.getContentResolver().query(mIssueUri, new String[] {IssueData.PREVIEW_PROGRESS}, null, null, null)) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	private byte[] local(S3Url url) throws Exception {
		return Files.readAllBytes(new File(url.getLocalFileName(mApp)).toPath());
	}

	private void startIssue() {
		ContentValues issue = new ContentValues();
		issue.put(IssueData.PRODUCT_ID, "store's issue");
		issue.put(IssueData.PREVIEW_PROGRESS, 50);
		mApp.getContentResolver().insert(IssueData.CONTENT_URI, issue);
		shadowOf(mApp.getContentResolver()).getNotifiedUris().clear();
	}

	private boolean notified() {
		return shadowOf(mApp.getContentResolver()).getNotifiedUris().stream().anyMatch(n -> n.uri.equals(IssueData.CONTENT_URI));
	}

	@Test
	public void downloadsWholeFileReportingProgress() throws Exception {
		startIssue();
		byte[] content = bytes(50000);
		S3Url url = put("pages/cover.jpg", content);
		final List<Integer> seen = new ArrayList<Integer>();
		mApp.getContentResolver().registerContentObserver(mIssueUri, false, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				seen.add(progress());
			}
		});

		S3Downloader downloader = downloader(url, false, false);
		downloader.run();

		assertTrue(downloader.isDone());
		assertArrayEquals(content, local(url));
		assertEquals(new File(mApp.getFilesDir(), mPrefix + "pages/cover.jpg").getPath(), url.getLocalFileName(mApp));
		assertTrue(seen.toString(), seen.size() > 2 && seen.get(0) < 100);
		for (int i = 1; i < seen.size(); i++) {
			assertTrue(seen.toString(), seen.get(i) > seen.get(i - 1));
		}
		assertEquals(100, progress());
		assertTrue(notified());
	}

	@Test
	public void resumesPartialFileAndStartsOverWhenLocalIsLarger() throws Exception {
		byte[] content = bytes(3000);
		S3Url url = put("partial.bin", content);
		new File(url.getLocalFileName(mApp)).getParentFile().mkdirs();
		byte[] prefix = new byte[1000];
		Files.write(new File(url.getLocalFileName(mApp)).toPath(), prefix);
		downloader(url, false, false).run();
		byte[] expected = content.clone();
		System.arraycopy(prefix, 0, expected, 0, prefix.length);
		assertArrayEquals(expected, local(url));

		Files.write(new File(url.getTempFileName(mApp)).toPath(), bytes(3500));
		downloader(url, false, true).run();
		assertArrayEquals(content, local(url));
		assertFalse(new File(url.getTempFileName(mApp)).exists());
	}

	@Test
	public void skipsUnchangedObjectAndFetchesChangedOne() throws Exception {
		S3Url url = put("icons/web.png", bytes(100));
		mApp.downloadFile(url.getUrl(), "");
		Files.write(new File(url.getLocalFileName(mApp)).toPath(), new byte[] {1});
		mApp.downloadFile(url.getUrl(), "");
		assertArrayEquals(new byte[] {1}, local(url));

		Thread.sleep(1500);  // S3 modification times have whole seconds
		byte[] changed = bytes(200);
		put("icons/web.png", changed);
		mApp.downloadFile(url.getUrl(), "");
		assertArrayEquals(changed, local(url));
	}

	@Test
	public void unzipsPagesZipAndLogsItsEvent() throws Exception {
		startIssue();
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			for (String name : new String[] {"page001.jpg", "page002.jpg"}) {
				out.putNextEntry(new ZipEntry(name));
				out.write(name.getBytes("UTF-8"));
			}
		}
		S3Url url = put("zips/preview_pages.zip", zip.toByteArray());
		downloader(url, false, false).run();

		assertFalse(new File(url.getLocalFileName(mApp)).exists());
		assertEquals("page002.jpg", new String(Files.readAllBytes(new File(mApp.getFilesDir(), mPrefix + "page002.jpg").toPath()), "UTF-8"));
		assertEquals(101, progress());
		assertTrue(ShadowLog.getLogsForTag("MAZAnalytics").stream().anyMatch(
				l -> l.msg.contains("kPreviewDownloadCompletedEvent") && l.msg.contains("store's issue")));
	}

	@Test
	public void missingObjectLeavesNoFileAndResetsProgress() {
		startIssue();
		S3Url url = new S3Url("s3://tetb-issues/" + mPrefix + "missing.jpg", "store's issue", "maz-store");
		downloader(url, false, false).run();

		assertFalse(new File(url.getLocalFileName(mApp)).exists());
		assertEquals(0, progress());
		assertTrue(notified());
	}
}
