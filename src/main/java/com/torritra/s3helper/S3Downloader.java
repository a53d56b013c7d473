package com.torritra.s3helper;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.torritra.analytics.MAZAnalytics;
import com.torritra.ui.MagAppZineApp;
import com.torritra.util.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads one object from S3 to a local file, resuming a partial file when possible, unzipping
 * .zip files and reporting percent progress to an optional content Uri. Progress values run 0 to
 * 100, and 101 means unzipped too.
 */
public class S3Downloader implements Runnable {
	private static final String DOWNLOADER_PREFERENCES = S3Downloader.class.getSimpleName();  // Shared preferences file name
	private static final String DOWNLOAD_STARTED_PREFIX = "download_started:";  // Key prefix for the timestamps of started downloads
	
	public static final int DOWNLOAD_COMPLETE = 100;  // Download completed, % value
	public static final int DOWNLOAD_AND_UNZIP_COMPLETE = 101;  // Download and unzip completed, % value
	
	private Context mContext = null;
	private Uri mProgressUri = null;
	private String mProgressKey = null;
	private Uri mNotificationUri = null;
	private S3Url mS3Url = null;
	private boolean mDownloadIfModified = false;
	private volatile boolean mIsDone = false;
	private boolean mUseTemp = false;
	private boolean mIgnorePartial = false;
	
	public S3Downloader(Context context, S3Url s3Url, boolean downloadIfModified, boolean useTemp, boolean ignorePartial) {
		mContext = context;
		mS3Url = s3Url;
		mDownloadIfModified = downloadIfModified;
		mUseTemp = useTemp;
		mIgnorePartial = ignorePartial;
	}
	
	public synchronized S3Url getS3Url() {
		return mS3Url;
	}
	
	public synchronized void setProgressUri(Uri progressUri, String progressKey) {
		mProgressUri = progressUri;  // If a progress Uri is supplied, this class
		mProgressKey = progressKey;  // updates the given column with the download progress.
	}
	
	public synchronized void setNotificationUri(Uri notificationUri) {
		mNotificationUri = notificationUri;
	}
	
	public synchronized boolean isDone() {
		return mIsDone;
	}
	
	@Override
	public void run() {
		MagAppZineApp theApp = (MagAppZineApp)mContext.getApplicationContext();
		
		String key = mS3Url.getKey(mContext);
		S3Object s3Object = null;
		long lastModifiedDate = 0;
		// When partial files are ignored, the whole file is always fetched again and the modified
		// check is skipped.
		boolean isModified = mIgnorePartial;  // True means download the whole file again
		
		try {
			if (!isModified) {
				if (mDownloadIfModified) {
					try {
						SharedPreferences downloaderPrefs = mContext.getSharedPreferences(DOWNLOADER_PREFERENCES, Context.MODE_PRIVATE);
	
						String hashKey = Utils.makeHashKey(mS3Url.getUrl());
						long cachedS3Date = downloaderPrefs.getLong(hashKey, 0);  // Unix timestamp in milliseconds
						
						GetObjectRequest s3GetObjectRequest = new GetObjectRequest(mS3Url.getBucket(), key);
						s3Object = theApp.getS3Client().getObject(s3GetObjectRequest);
						lastModifiedDate = s3Object.getObjectMetadata().getLastModified().getTime();
						
						// The stored timestamp is compared with the object's last-modified time;
						// an equal or older time means the local copy is current and the run ends,
						// though the finally block still notifies and sets mIsDone.
						if (lastModifiedDate > cachedS3Date) {
							// File has been updated; newer timestamp from current download request
							hashKey = Utils.makeHashKey(DOWNLOAD_STARTED_PREFIX + mS3Url.getUrl());
							long partialDate = downloaderPrefs.getLong(hashKey, 0);
							if (partialDate != lastModifiedDate)
								isModified = true;  // Any partial file belongs to another version; start over
							
							SharedPreferences.Editor prefsEditor = downloaderPrefs.edit();
							// Records which version the partial file belongs to, so a resumed run
							// can tell whether its bytes still match.
							prefsEditor.putLong(hashKey, lastModifiedDate);
							prefsEditor.commit();
						}
						else {
							try {
								s3Object.close();
							} catch (IOException ex) {}
							return;  // Nothing to download; file is up-to-date
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						isModified = true;  // The local version is unknown; start over
					}
				}
			}
			
			File localFile = null;
			// -1 until the object answers, so the empty file made for a missing object is discarded
			long contentLength = -1, startPosition = 0;
			int prevPercent = 0, currPercent = 0;
			S3ObjectInputStream in = null;
			BufferedOutputStream out = null;
			OutputStream outputStream = null;

			localFile = new File(mUseTemp ? mS3Url.getTempFileName(mContext) : mS3Url.getLocalFileName(mContext));
			if (!localFile.exists()) {
				try {
					File parentDir = localFile.getParentFile();
					if (!parentDir.exists())
						parentDir.mkdirs();
					localFile.createNewFile();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			
			try {
				if (s3Object == null) {
					GetObjectRequest s3GetObjectRequest = new GetObjectRequest(mS3Url.getBucket(), key);
					s3Object = theApp.getS3Client().getObject(s3GetObjectRequest);
				}
				
				contentLength = s3Object.getObjectMetadata().getContentLength();
				
				// A local file as large as the object or larger cannot be resumed, so it is
				// truncated and downloaded again from zero.
				if (!isModified && localFile.exists()) {
					startPosition = localFile.length();
					if (startPosition >= contentLength) {
						isModified = true;
						startPosition = 0;
					}
				}
				
				try {
					outputStream = new FileOutputStream(localFile, !isModified);  // Append to the file if it exists; elsewise (re)create it
				} catch (FileNotFoundException ex) {
					ex.printStackTrace();
				}
				
				if (startPosition < contentLength) {  // Only process streams to write if necessary
					if (startPosition > 0) {
						s3Object.close();
						// The range is inclusive, so for 1000 bytes with 400 on disk it asks for
						// bytes 400 to 999.
						GetObjectRequest s3GetObjectRequest = new GetObjectRequest(mS3Url.getBucket(), key).withRange(startPosition, contentLength - 1);
						s3Object = theApp.getS3Client().getObject(s3GetObjectRequest);
					}
					
					long totalDownloaded = startPosition;
					in = s3Object.getObjectContent();
					out = new BufferedOutputStream(outputStream, 8192);
					
					byte[] buffer = new byte[1024];
					// With -1, even a first chunk that rounds to 0% is reported.
					prevPercent = -1;  // Don't skip on first one, even if it's 0
					while (true) {
						int nRead = in.read(buffer);
						if (nRead <= 0)
							break;
						out.write(buffer, 0, nRead);
						totalDownloaded += nRead;
						// Integer percent, so 512 of 1000 bytes gives 51.
						currPercent = (int)(totalDownloaded * 1.0 / contentLength * 100.0);
						// Only update progress when the whole percentage changes
						if (currPercent != prevPercent) {
							if (mProgressUri != null) {
								final ContentValues values = new ContentValues();
								values.put(mProgressKey, currPercent);
								mContext.getContentResolver().update(mProgressUri, values, null, null);
							}
							prevPercent = currPercent;
						}
					}
				}
				else
					currPercent = DOWNLOAD_COMPLETE;
			}
			catch (IOException ex) {
				ex.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				try {
					if (out != null)
						out.close();
				} catch (IOException ex) {}
				try {
					if (in != null)
						in.close();
					
					if (outputStream != null)
						outputStream.close();
				} catch (IOException ex) {}
			}
			
			// An incomplete file is discarded and its progress reset; a partial file is kept when
			// the object did not answer, so a later run can resume it
			if (localFile.exists() && localFile.length() != contentLength && (contentLength >= 0 || localFile.length() == 0)) {
				localFile.delete();
				currPercent = 0;
				if (mProgressUri != null) {
					final ContentValues values = new ContentValues();
					values.put(mProgressKey, currPercent);
					mContext.getContentResolver().update(mProgressUri, values, null, null);
				}
			}
			
			if (currPercent == DOWNLOAD_COMPLETE) {
				// With a temp file, localFile then points at the renamed file, so the .zip test and
				// unzip use its final path.
				if (mUseTemp) {
					File finalFile = new File(mS3Url.getLocalFileName(mContext));
					localFile.renameTo(finalFile);
					localFile = finalFile;
				}
				
				// File exists; if it's a .zip, unzip it
				String fileName = localFile.getAbsolutePath();
				
				if (fileName.endsWith(".zip")) {
					// Extracts into the grandparent folder of the zip; a failure reports 0, and
					// the zip is deleted either way.
					if (Utils.unZipFile(fileName, localFile.getParentFile().getParent()))
						currPercent = DOWNLOAD_AND_UNZIP_COMPLETE;
					else
						currPercent = 0;
					localFile.delete();  // Remove the zip
				}
				
				// Report the unzip outcome
				if (currPercent != DOWNLOAD_COMPLETE) {
					if (mProgressUri != null) {
						final ContentValues values = new ContentValues();
						values.put(mProgressKey, currPercent);
						mContext.getContentResolver().update(mProgressUri, values, null, null);
					}
				}
				
				// Stores the new timestamp only after success, so a failed download is tried again
				// next time.
				if (mDownloadIfModified && currPercent >= DOWNLOAD_COMPLETE) {
					try {
						SharedPreferences downloaderPrefs = mContext.getSharedPreferences(DOWNLOADER_PREFERENCES, Context.MODE_PRIVATE);
						String hashKey = Utils.makeHashKey(mS3Url.getUrl());
						String partialHashKey = Utils.makeHashKey(DOWNLOAD_STARTED_PREFIX + mS3Url.getUrl());
						
						SharedPreferences.Editor prefsEditor = downloaderPrefs.edit();
						prefsEditor.remove(partialHashKey);  // Don't track partial downloads once done
						prefsEditor.putLong(hashKey, lastModifiedDate);
						prefsEditor.commit();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				
				if (mS3Url.getProductId() != null && !mS3Url.getProductId().isEmpty()) {
					boolean isPreview = key.endsWith("preview_pages.zip");
					if (isPreview || key.endsWith("full_pages.zip")) {
						theApp.logGAEvent((isPreview ? "preview" : "download"), mS3Url.getMAZProductId());
						
						Map<String, Object> eventData = new HashMap<String, Object>();
						eventData.put("Issue Id", mS3Url.getProductId());
						
						if (isPreview) {
							MAZAnalytics.getInstance().logEvent(MAZAnalytics.EventType.kPreviewDownloadCompletedEvent, eventData);
						} else {
							MAZAnalytics.getInstance().logEvent(MAZAnalytics.EventType.kIssueDownloadCompletedEvent, eventData);
						}
					}
				}
			}
		}
		finally {
			// Runs on every exit, including the early return, so observers always hear that the
			// run ended.
			if (mNotificationUri != null) {
				mContext.getContentResolver().notifyChange(mNotificationUri, null);
			}
			
			mIsDone = true;
		}
	}
}
