package com.torritra.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Utils {
	/** The publisher's date, as its subscription server sends it. */
	private static final String PUBLISHER_DATE_FORMAT = "MM/dd/yyyy";
	/** The date as the app stores it, so stored dates compare as text. */
	private static final String STORED_DATE_FORMAT = "yyyy-MM-dd";

	/**
	 * A stable hash text of the given text, fit for a preference key.
	 */
	public static String makeHashKey(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder key = new StringBuilder();
			for (byte b : digest) {
				key.append(String.format("%02x", b));
			}
			return key.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The publisher's date as the app stores it; bad input throws.
	 */
	public static String formatDate(String publisherDate) throws ParseException {
		SimpleDateFormat in = new SimpleDateFormat(PUBLISHER_DATE_FORMAT, Locale.US);
		in.setLenient(false);
		return new SimpleDateFormat(STORED_DATE_FORMAT, Locale.US).format(in.parse(publisherDate));
	}

	public static String convertStreamToString(InputStream is) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			sb.append(line).append('\n');
		}
		return sb.toString();
	}

	/**
	 * Extracts every entry of the zip into the folder; true when all were extracted.
	 */
	public static boolean unZipFile(String zipFileName, String folder) {
		File target = new File(folder);
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFileName))) {
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				File file = new File(target, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(file)) {
					int n;
					while ((n = zip.read(buffer)) > 0) {
						out.write(buffer, 0, n);
					}
				}
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
