/*
 * Reads one issue, named by the product id it is started with. Before the pages show, it fetches
 * off the main thread what the issue lacks on disk: the pages zip (full when the issue is
 * purchased, the preview otherwise) and the links feed, which LinkFeedHandler stores. The pages
 * are the issue folder's images in name order: one a screen in portrait, two-page spreads in
 * landscape. The page views ask it for their links, and their touches come through onTouch.
 */
package com.torritra.reader;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.torritra.parser.LinkFeedHandler;
import com.torritra.provider.PublicationProvider.IssueData;
import com.torritra.provider.PublicationProvider.LinkData;
import com.torritra.s3helper.S3Downloader;
import com.torritra.s3helper.S3Url;
import com.torritra.tetb.R;
import com.torritra.ui.AudioPlayer;
import com.torritra.ui.AudioPlayer.PlayerState;
import com.torritra.ui.BaseActivity;
import com.torritra.ui.MagAppZineApp;
import com.torritra.ui.MazWebActivity;
import com.torritra.ui.PrintSubscriptionDialog;
import com.torritra.views.CustomImageView;
import com.zalnolin.mazsdk.StreamPrefsActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

public class MazReader extends BaseActivity implements View.OnTouchListener {

	public static final String PRODUCT_ID_EXTRA = "product_id";

	public enum PageType {ONE_PAGE, LEFT_PAGE, RIGHT_PAGE}

	private String mProductId;
	private ContentValues mIssue = new ContentValues();
	private final List<String> mPages = new ArrayList<String>();
	private boolean mTwoPages;
	private ViewPager mPager;
	private FragmentStatePagerAdapter mAdapter;
	private final AudioPlayer mAudioPlayer = new AudioPlayer();

	private CustomImageView mTouchedView;
	private GestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The pages are built afresh for this orientation, so the old pager fragments are not restored.
		super.onCreate(null);

		mProductId = getIntent().getStringExtra(PRODUCT_ID_EXTRA);
		if (!readIssue()) {
			finish();
			return;
		}

		setContentView(R.layout.maz_reader);
		mPager = (ViewPager) findViewById(R.id.pager);
		mTwoPages = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public void onLongPress(MotionEvent e) {
				mTouchedView.onLongPress(e.getX(), e.getY());
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return mTouchedView.onScroll((int) distanceX, (int) distanceY);
			}
		});
		mScaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				mTouchedView.setScale(mTouchedView.getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});

		new FetchIssueTask().execute();
	}

	/**
	 * Reads the issue's row; false when the provider does not hold it.
	 */
	private boolean readIssue() {
		Cursor issue = (mProductId == null) ? null : getContentResolver().query(
				Uri.withAppendedPath(IssueData.CONTENT_ID_URI_BASE, Uri.encode(mProductId)), null, null, null, null);
		try {
			if (issue == null || !issue.moveToFirst()) {
				return false;
			}
			DatabaseUtils.cursorRowToContentValues(issue, mIssue);
			return true;
		} finally {
			if (issue != null) {
				issue.close();
			}
		}
	}

	@Override
	protected void onDestroy() {
		mAudioPlayer.reset();
		super.onDestroy();
	}

	/**
	 * Fetches the pages and the links the issue lacks, then shows the pages.
	 */
	private class FetchIssueTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			MagAppZineApp theApp = getTheApp();
			String basePath = mIssue.getAsString(IssueData.BASE_PATH);
			boolean purchased = isPurchased();
			Integer fullProgress = mIssue.getAsInteger(IssueData.DOWNLOAD_PROGRESS);
			if (listPages().isEmpty() || (purchased && (fullProgress == null || fullProgress != S3Downloader.DOWNLOAD_AND_UNZIP_COMPLETE))) {
				S3Downloader pages = new S3Downloader(theApp, new S3Url(basePath + "zips/" + (purchased ? "full_pages.zip" : "preview_pages.zip"),
						mProductId, mIssue.getAsString(IssueData.MAZ_PRODUCT_ID)), false, false, false);
				pages.setProgressUri(Uri.withAppendedPath(IssueData.CONTENT_ID_URI_BASE, Uri.encode(mProductId)),
						purchased ? IssueData.DOWNLOAD_PROGRESS : IssueData.PREVIEW_PROGRESS);
				pages.run();
			}

			String feedUrl = mIssue.getAsString(IssueData.ISSUELINK_URL);
			if (feedUrl != null && feedUrl.length() > 0) {
				S3Url feed = new S3Url(feedUrl, mProductId, mIssue.getAsString(IssueData.MAZ_PRODUCT_ID));
				new S3Downloader(theApp, feed, true, false, false).run();
				try (InputStream in = new FileInputStream(feed.getLocalFileName(theApp))) {
					SAXParserFactory factory = SAXParserFactory.newInstance();
					factory.setNamespaceAware(true);
					factory.newSAXParser().parse(in, new LinkFeedHandler(theApp, mProductId));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (!isFinishing() && !isDestroyed()) {
				showPages();
			}
		}
	}

	private boolean isPurchased() {
		Integer status = mIssue.getAsInteger(IssueData.PURCHASE_STATUS);
		return status != null && status == MagAppZineApp.PURCHASED;
	}

	/**
	 * The issue folder's page images in name order.
	 */
	private List<String> listPages() {
		List<String> pages = new ArrayList<String>();
		File[] files = new File(localFile(mIssue.getAsString(IssueData.BASE_PATH))).listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				String name = file.getName().toLowerCase();
				if (file.isFile() && (name.endsWith(".png") || name.endsWith(".jpg"))) {
					pages.add(file.getAbsolutePath());
				}
			}
		}
		return pages;
	}

	private void showPages() {
		mPages.clear();
		mPages.addAll(listPages());
		findViewById(R.id.readerProgress).setVisibility(View.GONE);

		mAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// Only the first item shown is built as current; later ones become current through onPageSelected.
				boolean current = (position == mPager.getCurrentItem()) && mPager.getChildCount() == 0;
				if (!mTwoPages) {
					return OnePageFragment.newInstance(mPages.get(position), position, current);
				}
				int left = position * 2;
				int right = left + 1;
				return TwoPageFragment.newInstance(mPages.get(left), (right < mPages.size()) ? mPages.get(right) : null, left, right, current);
			}

			@Override
			public int getCount() {
				return mTwoPages ? (mPages.size() + 1) / 2 : mPages.size();
			}

			@Override
			public Parcelable saveState() {
				// The pager keeps its item only; its fragments are not restored.
				return null;
			}
		};
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				Fragment fragment = (Fragment) mAdapter.instantiateItem(mPager, position);
				if (fragment instanceof OnePageFragment) {
					((OnePageFragment) fragment).onUserVisibility(true);
				} else {
					((TwoPageFragment) fragment).onUserVisibility(true);
				}
			}
		});
	}

	/**
	 * Shows the pager item holding the given one-based page.
	 */
	public void goToPage(int page) {
		mPager.setCurrentItem(mTwoPages ? (page - 1) / 2 : page - 1);
	}

	// =================== Links of the pages ========================

	/**
	 * The issue's links on the given one-based page.
	 */
	public Cursor getPageLinks(int page) {
		return getContentResolver().query(Uri.withAppendedPath(LinkData.CONTENT_ID_URI_BASE, Uri.encode(mProductId)), null,
				LinkData.PAGE + " = ?", new String[] {String.valueOf(page)}, null);
	}

	public boolean hasTrigger(ContentValues link) {
		String triggerUrl = link.getAsString(LinkData.TRIGGER_URL);
		return triggerUrl != null && triggerUrl.length() > 0 && new File(localFile(triggerUrl)).isFile();
	}

	/**
	 * Foreground: the trigger icon, null when the link has none. Background: the link area, and
	 * for a link with a trigger a layer of the link area and the trigger area.
	 */
	public Drawable getLinkDrawable(ContentValues link, boolean foreground) {
		if (foreground) {
			return hasTrigger(link) ? iconDrawable(link.getAsString(LinkData.TRIGGER_URL)) : null;
		}
		Drawable linkArea = new ColorDrawable(getResources().getColor(R.color.link_highlight));
		if (!hasTrigger(link)) {
			return linkArea;
		}
		return new LayerDrawable(new Drawable[] {linkArea, new ColorDrawable(getResources().getColor(R.color.trigger_highlight))});
	}

	/**
	 * Places the link's drawable on the page: the trigger rectangle for the foreground, the link
	 * rectangle (and the trigger's inside a layer) for the background, in 768x1004 reference
	 * pixels times the page scale.
	 */
	public void setLinkBounds(ContentValues link, Drawable drawable, boolean foreground, float pageScale) {
		Rect linkRect = scaledRect(link, "link_", pageScale);
		Rect triggerRect = scaledRect(link, "trigger_", pageScale);
		if (foreground) {
			drawable.setBounds(triggerRect);
		} else if (drawable instanceof LayerDrawable) {
			((LayerDrawable) drawable).getDrawable(0).setBounds(linkRect);
			((LayerDrawable) drawable).getDrawable(1).setBounds(triggerRect);
		} else {
			drawable.setBounds(linkRect);
		}
	}

	private static Rect scaledRect(ContentValues link, String prefix, float scale) {
		return new Rect((int) (link.getAsInteger(prefix + "x1") * scale), (int) (link.getAsInteger(prefix + "y1") * scale),
				(int) (link.getAsInteger(prefix + "x2") * scale), (int) (link.getAsInteger(prefix + "y2") * scale));
	}

	public boolean isAutoTrigger(ContentValues link) {
		Integer autoTrigger = link.getAsInteger(LinkData.LINK_AUTO_TRIGGER);
		return autoTrigger != null && autoTrigger != 0;
	}

	/**
	 * Acts on the link by its type; returns whether it acted.
	 */
	public boolean triggerLink(CustomImageView view, ContentValues link, int linkId, boolean autoTrigger) {
		String type = link.getAsString(LinkData.LINK_TYPE);
		String url = link.getAsString(LinkData.LINK_URL);
		if ("web".equalsIgnoreCase(type)) {
			Intent intent = new Intent(this, MazWebActivity.class);
			intent.putExtra(MazWebActivity.WEB_URL_EXTRA, url);
			intent.putExtra(MazWebActivity.PRODUCT_ID_EXTRA, mProductId);
			intent.putExtra(MazWebActivity.PAGE_NUM_EXTRA, link.getAsInteger(LinkData.PAGE));
			intent.putExtra(MazWebActivity.LINK_ID_EXTRA, link.getAsString(LinkData.LINK_ID));
			intent.putExtra(MazWebActivity.SHOW_FULLSCREEN_EXTRA, link.getAsInteger(LinkData.LINK_FULL_SCREEN) != 0);
			startActivity(intent);
		} else if ("email".equalsIgnoreCase(type)) {
			startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url.startsWith("mailto:") ? url : "mailto:" + url)));
		} else if ("page".equalsIgnoreCase(type)) {
			goToPage(Integer.parseInt(url.trim()));
		} else if ("audio".equalsIgnoreCase(type)) {
			mAudioPlayer.toggle(view, linkId, url);
		} else if ("video".equalsIgnoreCase(type)) {
			startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*"));
		} else {
			return false;
		}
		return true;
	}

	/**
	 * The pause icon while the audio plays, the play icon otherwise.
	 */
	public Drawable getAudioDrawable(ContentValues link, PlayerState state) {
		String iconUrl = link.getAsString(LinkData.TRIGGER_URL).replace("audio", (state == PlayerState.PLAYING) ? "pause" : "play");
		return iconDrawable(iconUrl);
	}

	private Drawable iconDrawable(String url) {
		return new BitmapDrawable(getResources(), BitmapFactory.decodeFile(localFile(url)));
	}

	private String localFile(String url) {
		return new S3Url(url, mProductId, null).getLocalFileName(this);
	}

	// =================== Touch ========================

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		mTouchedView = (CustomImageView) v;
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mTouchedView.onTouchDown(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_UP:
			mTouchedView.onTouchUp(event.getX(), event.getY(), event.getEventTime() - event.getDownTime());
			break;
		case MotionEvent.ACTION_CANCEL:
			mTouchedView.onTouchCancel(event.getX(), event.getY());
			break;
		}
		return true;
	}

	// =================== Menu ========================

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.maz_reader, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_stream_settings) {
			startActivity(new Intent(this, StreamPrefsActivity.class));
		} else if (item.getItemId() == R.id.menu_print_subscription) {
			new PrintSubscriptionDialog(this) {
				@Override
				public void onTaskComplete(boolean finished, boolean success, String title, String message) {
					super.onTaskComplete(finished, success, title, message);
					// A confirmed subscription may have bought this issue: read it again and fetch what it lacks.
					if (success && readIssue()) {
						new FetchIssueTask().execute();
					}
				}
			}.show();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
