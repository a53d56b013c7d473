package com.torritra.s3helper;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * An S3 object named by its URL, s3://bucket/key or http(s)://bucket.host/key, with the local
 * file that mirrors its key below the app's files folder, so a zip at issue/zips/x.zip unzips
 * into issue/.
 */
public class S3Url {
	private static final String TEMP_EXTENSION = ".tmp";

	private final String mUrl;
	private final String mProductId;
	private final String mMAZProductId;

	public S3Url(String url, String productId, String mazProductId) {
		mUrl = url;
		mProductId = productId;
		mMAZProductId = mazProductId;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getBucket() {
		String host = Uri.parse(mUrl).getHost();
		int dot = host.indexOf('.');
		return (dot < 0) ? host : host.substring(0, dot);
	}

	public String getKey(Context context) {
		return Uri.parse(mUrl).getPath().substring(1);
	}

	public String getLocalFileName(Context context) {
		return new File(context.getFilesDir(), getKey(context)).getAbsolutePath();
	}

	public String getTempFileName(Context context) {
		return getLocalFileName(context) + TEMP_EXTENSION;
	}

	public String getProductId() {
		return mProductId;
	}

	public String getMAZProductId() {
		return mMAZProductId;
	}
}
