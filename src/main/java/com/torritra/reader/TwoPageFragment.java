/*
 * Shows a left and a right page image side by side, with the same argument, view setup and
 * lifecycle flow as the one-page fragment, done once for each side. Each side has its own URL,
 * page number and progress bar, while the current-page flag is shared. onUserVisibility updates
 * both views; when it shows them, it tries the right page's auto-trigger first and falls back to
 * the left one only if the right returns false.
 */
package com.torritra.reader;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.torritra.res.Res;
import com.torritra.views.CustomImageView;

public class TwoPageFragment extends Fragment {
	/**
	 * These keys must match between newInstance and onCreate.
	 */
	private static final String LEFT_IMAGE_URL = "left_image_url";
	private static final String RIGHT_IMAGE_URL = "right_image_url";
	private static final String LEFT_PAGE = "left_page";
	private static final String RIGHT_PAGE = "right_page";
	private static final String IS_CURRENT_PAGE = "is_current_page";

	private boolean mIsCurrentPage;
	private String mLeftImageUrl = null;
	private String mRightImageUrl = null;
	/**
	 * Page numbers stay -1 only when no arguments bundle exists; a key missing from a bundle gives
	 * 0.
	 */
	private int mLeftPage = -1;
	private int mRightPage = -1;

	private CustomImageView mLeftImage, mRightImage;

	public static TwoPageFragment newInstance(String leftImageUrl, String rightImageUrl, int leftPage, int rightPage, boolean isCurrentPage) {
		TwoPageFragment f = new TwoPageFragment();

		// Supply the inputs as arguments.
		Bundle args = new Bundle();
		args.putString(LEFT_IMAGE_URL, leftImageUrl);
		args.putString(RIGHT_IMAGE_URL, rightImageUrl);
		args.putInt(LEFT_PAGE, leftPage);
		args.putInt(RIGHT_PAGE, rightPage);
		args.putBoolean(IS_CURRENT_PAGE, isCurrentPage);

		f.setArguments(args);

		return f;
	}

	/**
	 * true selects the left view and false the right; either is null before onCreateView.
	 */
	public CustomImageView getImageView(boolean isLeft) {
		return isLeft ? mLeftImage : mRightImage;
	}
	
	/**
	 * Each side is updated only when both its view and its URL exist. The second argument to
	 * setVisibleToUser is always false here, unlike the one-page fragment.
	 */
	public void onUserVisibility(boolean isVisibleToUser) {
		if (mLeftImage != null && mLeftImageUrl != null)
			mLeftImage.setVisibleToUser(isVisibleToUser, false);
		if (mRightImage != null && mRightImageUrl != null)
			mRightImage.setVisibleToUser(isVisibleToUser, false);
		
		if (isVisibleToUser) {
			boolean rightOK = false;
			
			// The left page only auto-triggers if the right one didn't.
			if (mRightImage != null && mRightImageUrl != null)
				rightOK = mRightImage.autoTriggerLink();
			// Example: the right URL is null, so rightOK stays false and the left page gets the
			// auto-trigger; if the right returns true, the left is skipped.
			if (!rightOK && mLeftImage != null && mLeftImageUrl != null)
				mLeftImage.autoTriggerLink();
		}
	}
	
	/**
	 * When creating, retrieve this instance's image URLs, pages and current-page flag from its arguments.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get parameters.
		Bundle args = getArguments();
		if (args != null) {
			mLeftImageUrl = args.getString(LEFT_IMAGE_URL);
			mRightImageUrl = args.getString(RIGHT_IMAGE_URL);
			mLeftPage = args.getInt(LEFT_PAGE);
			mRightPage = args.getInt(RIGHT_PAGE);
			mIsCurrentPage = args.getBoolean(IS_CURRENT_PAGE);
		}
	}

	/**
	 * The Fragment's UI is two image views with their progress bars.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Both image views and both progress bars must exist in this layout, or the casts and
		// calls below fail.
		View v = inflater.inflate(Res.layout.two_page_fragment, container, false);

		mLeftImage = (CustomImageView)v.findViewById(Res.id.leftImage);
		mRightImage = (CustomImageView)v.findViewById(Res.id.rightImage);
		mLeftImage.setProgressBar((ProgressBar)v.findViewById(Res.id.leftProgressBar));
		mRightImage.setProgressBar((ProgressBar)v.findViewById(Res.id.rightProgressBar));
		
		// The host activity must be a MazReader, or the cast throws.
		MazReader reader = (MazReader)getActivity();
		mLeftImage.setReaderData(reader, mLeftPage, MazReader.PageType.LEFT_PAGE);
		mRightImage.setReaderData(reader, mRightPage, MazReader.PageType.RIGHT_PAGE);
		
		return v;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// Only hiding is forwarded. Showing comes from onActivityCreated or direct calls to
		// onUserVisibility.
		if (!isVisibleToUser)
			onUserVisibility(false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Each side loads even with a null URL; a null URL only skips its touch wiring and its
		// visibility handling.
		mLeftImage.loadImage(mLeftImageUrl);
		if (mLeftImageUrl != null && View.OnTouchListener.class.isInstance(getActivity())) {
			// Use the activity's method to handle touch.
			mLeftImage.setOnTouchListener((View.OnTouchListener)getActivity());
		}
		mRightImage.loadImage(mRightImageUrl);
		if (mRightImageUrl != null && View.OnTouchListener.class.isInstance(getActivity())) {
			// Use the activity's method to handle touch.
			mRightImage.setOnTouchListener((View.OnTouchListener)getActivity());
		}
		
		// Applies the first visibility after both views are loaded and wired.
		onUserVisibility(mIsCurrentPage);
	}
	
	@Override
	public void onDestroy() {
		// Both views are released before the superclass call.
		mLeftImage.onDestroy();
		mRightImage.onDestroy();
		super.onDestroy();
	}
}
