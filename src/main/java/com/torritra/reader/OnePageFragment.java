/*
 * Shows a single page image in a fragment. newInstance stores the image URL, page number and
 * current-page flag in the arguments bundle, and onCreate reads them back into fields.
 * onCreateView inflates the layout, attaches the progress bar and gives the image view the host
 * activity as a MazReader plus the page number. onActivityCreated then loads the URL, makes the
 * activity the touch listener when it implements one, and applies the first visibility. This order
 * matters because it needs the view from onCreateView.
 */
package com.torritra.reader;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.torritra.res.Res;
import com.torritra.views.CustomImageView;

public class OnePageFragment extends Fragment {
	/**
	 * newInstance and onCreate must use these same keys.
	 */
	private static final String ONE_IMAGE_URL = "one_image_url";
	private static final String ONE_PAGE = "one_page";
	private static final String IS_CURRENT_PAGE = "is_current_page";
	
	private boolean mIsCurrentPage;
	private String mOneImageUrl = null;
	/**
	 * Stays -1 only when no arguments bundle exists; a bundle lacking the key makes getInt return
	 * 0.
	 */
	private int mOnePage = -1;
	private CustomImageView mOneImage;

	public static OnePageFragment newInstance(String oneImageUrl, int onePage, boolean isCurrentPage) {
		OnePageFragment f = new OnePageFragment();

		// Supply the inputs as arguments.
		Bundle args = new Bundle();
		args.putString(ONE_IMAGE_URL, oneImageUrl);
		args.putInt(ONE_PAGE, onePage);
		args.putBoolean(IS_CURRENT_PAGE, isCurrentPage);
		
		// The framework keeps the arguments and supplies them again when it recreates the
		// fragment, so the inputs survive recreation.
		f.setArguments(args);

		return f;
	}
	
	public CustomImageView getImageView() {
		return mOneImage;
	}
	
	/**
	 * Does nothing before onCreateView has set the view, or when there is no URL. Visible means
	 * passing the flag twice to setVisibleToUser and then calling autoTriggerLink; hidden means
	 * resetting the scale to FIT_CENTER.
	 */
	public void onUserVisibility(boolean isVisibleToUser) {
		if (mOneImage != null && mOneImageUrl != null) {
			mOneImage.setVisibleToUser(isVisibleToUser, isVisibleToUser);
			if (!isVisibleToUser) {
				mOneImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			else {
				mOneImage.autoTriggerLink();
			}
		}
	}
	/**
	 * When creating, retrieve this instance's image URL, page and current-page flag from its arguments.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get parameters.
		Bundle args = getArguments();
		if (args != null) {
			mOneImageUrl = args.getString(ONE_IMAGE_URL);
			mOnePage = args.getInt(ONE_PAGE);
			mIsCurrentPage = args.getBoolean(IS_CURRENT_PAGE);
		}
	}

	/**
	 * The Fragment's UI is an image view with its progress bar.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(Res.layout.one_page_fragment, container, false);
		
		// The layout view must be a CustomImageView, or the cast throws.
		mOneImage = (CustomImageView)v.findViewById(Res.id.oneImage);
		mOneImage.setProgressBar((ProgressBar)v.findViewById(Res.id.oneProgressBar));
		
		// The host activity must be a MazReader, or this cast throws.
		MazReader reader = (MazReader)getActivity();
		mOneImage.setReaderData(reader, mOnePage, MazReader.PageType.ONE_PAGE);

		return v;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		// Only hiding is forwarded. Becoming visible is applied by onActivityCreated or by direct
		// callers of onUserVisibility.
		if (!isVisibleToUser)
			onUserVisibility(false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// loadImage is called even when the URL is null; only the touch wiring and the visibility
		// depend on it.
		mOneImage.loadImage(mOneImageUrl);

		if (mOneImageUrl != null && View.OnTouchListener.class.isInstance(getActivity())) {
			// Use the activity's method to handle touch.
			mOneImage.setOnTouchListener((View.OnTouchListener)getActivity());
		}
		
		onUserVisibility(mIsCurrentPage);
	}
	
	@Override
	public void onDestroy() {
		// Releases the image view before the framework tears down the fragment.
		mOneImage.onDestroy();
		super.onDestroy();
	}
}
