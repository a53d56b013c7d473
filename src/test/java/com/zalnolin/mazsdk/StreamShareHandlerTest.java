package com.zalnolin.mazsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.torritra.ui.MagAppZineApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@RunWith(RobolectricTestRunner.class)
public class StreamShareHandlerTest {
	/**
	 * The address is set as the user in setUp and looked for in the first_clip_use list, so only
	 * this run can match.
	 */
	private final String mEmail = "sharer-" + UUID.randomUUID() + "@example.com";
	private final List<Object> mReplies = new ArrayList<Object>();
	private Thread mSuccessThread;
	private MagAppZineApp mApp;

	/**
	 * The failure callback records errors only; the last test reads the threads that finished
	 * instead of a callback thread.
	 */
	private final Callback<Map<String, Object>> mCallback = new Callback<Map<String, Object>>() {
		@Override
		public void success(Map<String, Object> reply, Response response) {
			mSuccessThread = Thread.currentThread();
			// A null reply is recorded as a string, so the reply count still rises and a later
			// cast to Map fails visibly.
			mReplies.add(reply == null ? "no reply" : reply);
		}

		@Override
		public void failure(RetrofitError error) {
			mReplies.add(error);
		}
	};

	@Before
	public void setUp() {
		mApp = (MagAppZineApp) RuntimeEnvironment.getApplication();
		StreamData.getInstance().setUser("Sharer", mEmail, StreamData.LoginNetworkType.EMAIL);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void newClipIsUploadedThenPostedWithItsShare() throws Exception {
		// The file content includes mEmail, so the object read back from S3 can only be this
		// upload; ISO-8859-1 turns each char into one byte.
		byte[] jpeg = ("\u00ff\u00d8\u00ff\u00e0 clip " + mEmail + " \u00ff\u00d9").getBytes("ISO-8859-1");
		File file = new File(mApp.getCacheDir(), "clip.jpg");
		OutputStream out = new FileOutputStream(file);
		out.write(jpeg);
		out.close();
		ClipMetaData clip = new ClipMetaData();
		clip.mFile = file;
		clip.mSharingText = "Spring issue #tetb #spring";
		clip.mStreamPrivate = true;
		clip.rect = "{{10,20},{300,200}}";
		clip.source_url = "http://example.com/issue-1/page/3";
		clip.alt_url = "http://example.com/alt";

		// The network options map should come back unchanged as network_options in the posted
		// share.
		new StreamShareHandler().UploadtoS3andSharetoStream(mApp, clip, StreamArcOptionType.TWITTER,
				Collections.singletonMap("twitter_handle", "@tetb"), mCallback);

		Map<String, Object> reply = (Map<String, Object>) awaitReply();
		String path = (String) reply.get("s3_path");
		// The stored path is a 36-character UUID-shaped name under clips/, with a .jpg suffix.
		assertTrue(path, path.matches("clips/[0-9a-f-]{36}\\.jpg"));
		// Reads the uploaded object back from the bucket and compares it byte for byte with the
		// local file.
		assertArrayEquals(jpeg, read(mApp.getS3Client().getObject("tetb-clips", path).getObjectContent()));

		JsonObject posted = get("/clips/" + reply.get("clip_id"));
		assertEquals(path, posted.get("s3_path").getAsString());
		assertEquals(clip.rect, posted.get("rect").getAsString());
		assertEquals(clip.source_url, posted.get("source_url").getAsString());
		assertEquals(clip.alt_url, posted.get("alt_url").getAsString());
		// Gson's JsonParser parses leniently, so single quotes and bare keys are allowed here. The
		// hash tags come from the text without their #, so "#tetb #spring" gives
		// ['tetb','spring'], and os_version is expected as a string.
		JsonObject share = new JsonParser().parse("{text:'Spring issue #tetb #spring', option_name:'Twitter',"
				+ " hash_tags:['tetb','spring'], app_version:'1.0', package_name:'com.torritra.tetb', os_version:'"
				+ Build.VERSION.SDK_INT + "', model:'" + Build.MODEL + "', stream_private:true,"
				+ " network_options:{twitter_handle:'@tetb'}}").getAsJsonObject();
		JsonArray shares = posted.getAsJsonArray("share_data");
		assertEquals(1, shares.size());
		// JsonObject equality compares members as a map, so the order of the keys does not matter.
		assertEquals(share, shares.get(0));
		assertEquals(1, mReplies.size());

		// Uploading this user's first clip must also record the address as a first clip use.
		assertTrue(awaitFirstClipUse());
	}

	@Test
	public void clipInStreamIsRestreamedAndCallbackRunsOnMainThread() throws Exception {
		// The clip record is created on the server first, so the clip has a c_id and an s3_url but
		// no file, and the handler must restream it instead of uploading.
		String id = post("/clips", "{\"s3_path\":\"clips/restream-" + mEmail + ".jpg\"}").get("clip_id").getAsString();
		ClipMetaData clip = new ClipMetaData();
		clip.s3_url = "s3://tetb-clips/clips/restream.jpg";
		clip.c_id = id;
		clip.mSharingText = "Again";

		StreamShareHandler handler = new StreamShareHandler();
		handler.UploadtoS3andSharetoStream(mApp, clip, StreamArcOptionType.FACEBOOK, null, mCallback);

		awaitReply();
		// The success callback must run on the main looper's thread, not on a worker.
		assertSame(Looper.getMainLooper().getThread(), mSuccessThread);
		JsonArray restreams = new JsonArray();
		// The restream can show up after the callback, so the test polls up to 200 times at 50 ms.
		for (int i = 0; i < 200 && restreams.size() == 0; i++) {
			Thread.sleep(50);
			restreams = get("/clips/" + id).getAsJsonArray("restreams");
		}
		assertEquals(1, restreams.size());
		// restreams is an array of arrays; the share is the first object in the first inner array.
		JsonObject share = restreams.get(0).getAsJsonArray().get(0).getAsJsonObject();
		assertEquals("Facebook", share.get("option_name").getAsString());
		assertEquals("Again", share.get("text").getAsString());

		// The same handler then uploads a new clip and posts it.
		mReplies.clear();
		ClipMetaData fresh = new ClipMetaData();
		// An empty temporary file is enough for a new upload and post through the same handler
		// object.
		fresh.mFile = File.createTempFile("fresh", ".jpg", mApp.getCacheDir());
		handler.UploadtoS3andSharetoStream(mApp, fresh, StreamArcOptionType.EMAIL, null, mCallback);
		assertTrue(((Map<?, ?>) awaitReply()).containsKey("clip_id"));
	}

	@Test
	public void clipWithoutFileOrFailedUploadPostsNothingAndReportsFailure() throws Exception {
		// A snapshot of the live threads lets the test find and join the threads the two calls
		// start.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		// This clip has neither a file nor a c_id; the next one points at a file that was never
		// written.
		new StreamShareHandler().UploadtoS3andSharetoStream(mApp, new ClipMetaData(), StreamArcOptionType.EMAIL, null, mCallback);
		ClipMetaData gone = new ClipMetaData();
		gone.mFile = new File(mApp.getCacheDir(), "gone.jpg");
		new StreamShareHandler().UploadtoS3andSharetoStream(mApp, gone, StreamArcOptionType.EMAIL, null, mCallback);

		Set<Thread> started = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		started.removeAll(before);
		for (Thread thread : started) {
			// Each new thread gets up to 20 s to end, and one still alive fails with its name.
			thread.join(20000);
			assertFalse(thread.getName(), thread.isAlive());
		}
		Thread.sleep(500);
		// The failure callbacks may be posted to the main looper, so it is run once after a short
		// sleep.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, mReplies.size());
		assertTrue(mReplies.get(0) instanceof RetrofitError && mReplies.get(1) instanceof RetrofitError);
		// A failed share must not record a first clip use; the check gives up after about 2 s.
		assertFalse(awaitFirstClipUse());
	}

	private Object awaitReply() throws InterruptedException {
		// Polls for up to 400 × 50 ms, running main-looper tasks each time so success callbacks
		// are delivered.
		for (int i = 0; i < 400 && mReplies.isEmpty(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Exactly one reply is expected, so a duplicate callback fails here.
		assertEquals(1, mReplies.size());
		return mReplies.get(0);
	}

	private boolean awaitFirstClipUse() throws Exception {
		for (int i = 0; i < 20; i++) {
			if (get("/users/first_clip_use").getAsJsonArray("emails").contains(new JsonPrimitive(mEmail))) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	private static JsonObject get(String path) throws Exception {
		// With a null body no output is set up, so HttpURLConnection sends a GET.
		return post(path, null);
	}

	private static JsonObject post(String path, String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:18082" + path).openConnection();
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			connection.getOutputStream().write(body.getBytes("UTF-8"));
		}
		// For an error status getInputStream throws, which ends the test with an exception.
		return new JsonParser().parse(new String(read(connection.getInputStream()), "UTF-8")).getAsJsonObject();
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Stops at -1, the end of the stream.
		for (int n; (n = in.read(buffer)) > 0; ) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toByteArray();
	}
}
