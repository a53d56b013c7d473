/*
 * Shows one large image file and decodes it at several detail levels. A half-size copy of the
 * whole image is decoded in the background first. When zoomed to full size outside portrait,
 * 256-pixel tiles are queued as onDraw finds them visible, and a dedicated thread decodes them and
 * posts redraws. In portrait at any other scale, a separate high-resolution whole-image bitmap is
 * used instead. Link drawables from the reader for the current page are laid over the image: a
 * background layer that fades in and out on touch, and a foreground layer of trigger and
 * audio-state drawables that a progress bar tracks. Bitmaps, the shared decoder, link layers and
 * the tile list are each guarded by their own lock.
 */
package com.torritra.views;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;

import com.torritra.reader.MazReader;
import com.torritra.reader.MazReader.PageType;
import com.torritra.ui.AudioPlayer.PlayerState;
import com.torritra.util.AsyncTask;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

public class CustomImageView extends View
{
	/**
	 * Namespace used to look up the android:scaleType attribute in readAttributes.
	 */
	final public static String ANDROID_NS = "http://schemas.android.com/apk/res/android";
	
	/**
	 * Key added to each link's ContentValues: its position in the foreground layer, or -1 when it
	 * has no trigger, until updateLinkState gives it the trailing placeholder position.
	 */
	private static final String FOREGROUND_DRAWABLE_INDEX = "foreground_drawable_index";

	/**
	 * Edge length, in image pixels, of each cache tile in the grid that initCache builds.
	 */
	private static final int MAX_TILE_SIZE = 256;
	
	/**
	 * Whole-file decoder, guarded by mDecoderLock, used only for the whole-image bitmaps;
	 * CacheThread opens its own decoder.
	 */
	private BitmapRegionDecoder mBitmapDecoder;
	/**
	 * Guarded by mBitmapLock together with mLowResBitmap; onDraw prefers this one, and a replaced
	 * bitmap is recycled in setImageBitmap.
	 */
	private Bitmap mHighResBitmap;
	private Bitmap mLowResBitmap;
	
	/**
	 * Background holds one drawable per link that yields one, starting fully transparent;
	 * foreground holds trigger drawables plus a trailing transparent placeholder. Both are guarded
	 * by mLinkLock.
	 */
	private LayerDrawable mLinkBackgroundLayer;
	private LayerDrawable mLinkForegroundLayer;
	/**
	 * adjustProgress calls this without a null check, so it must be set before anything scrolls,
	 * lays out or rescales links.
	 */
	private ProgressBar mProgressBar;
	
	/**
	 * Every tile of the current grid; onDraw walks it while holding its monitor.
	 */
	private ConcurrentLinkedQueue<BitmapRegion> mRegions = new ConcurrentLinkedQueue<BitmapRegion>();
	/**
	 * Tiles waiting for CacheThread, ordered by BitmapRegion.compareTo so the most recently
	 * requested tile is taken first.
	 */
	private PriorityBlockingQueue<BitmapRegion> mCacheQueue = new PriorityBlockingQueue<BitmapRegion>();
	
	/**
	 * Link whose audio is buffering, or -1; while it is set, adjustProgress shows the progress bar
	 * over that link.
	 */
	private int mPlayingLinkId = -1;
	
	private final Object mLinkLock = new Object();
	
	private MazReader mReader = null;
	private int mPage = -1;
	private PageType mPageType = PageType.ONE_PAGE;
	/**
	 * Links keyed 0 to n-1 in cursor row order; mLinkProcessed makes processLinks fill it at most
	 * once per view.
	 */
	private SparseArray<ContentValues> mLinkMap = new SparseArray<ContentValues>();
	private boolean mLinkProcessed = false;
	
	private FadeAnimation mFadeAnimation = null;
	/**
	 * Background link index kept fully opaque while the others fade, or -1 for none.
	 */
	private int mFadeInLeadLink = -1;
	
	/**
	 * mFadeAlphaMin and mFadeAlphaMax bound the range FadeAnimation interpolates across;
	 * mFadeAlpha is the alpha last applied, and 0 means the links are hidden.
	 */
	private int mFadeAlphaMin = 0;
	private int mFadeAlphaMax = 0xff;
	private int mFadeAlpha = 0x00;

	private final Object mDecoderLock = new Object();
	private final Object mBitmapLock = new Object();
	
	private Paint mPaint = new Paint();
	
	private ScaleType mScaleType = ScaleType.FIT_CENTER;
	/**
	 * Ratio of drawn size to image size. setScale clamps it to 0.5 to 1.0, and adjustBounds
	 * replaces it with the fitted scale in every mode except MATRIX.
	 */
	private float mScaleFactor = 0.25f;

	/**
	 * mViewBounds is the last layout rect, mImageBounds is 0,0 to the image size, and mDrawBounds
	 * is the scaled image size at the origin.
	 */
	private Rect mViewBounds = new Rect();
	private Rect mImageBounds = new Rect();
	private Rect mDrawBounds = new Rect();
	/**
	 * Scratch rects reused on every onDraw; postTighten reads the clip that onDraw last stored.
	 */
	private Rect mTileBounds = new Rect();
	private Rect mClipBounds = new Rect();
	
	/**
	 * Path of the current image; BitmapRegion.setBitmap compares against it to drop tiles decoded
	 * from an earlier file.
	 */
	private String mFilePathName = "";
	
	/**
	 * onDraw draws and requests tiles only while this thread is alive.
	 */
	private CacheThread mCacheThread = null;
	
	public CustomImageView(Context context)
	{
		super(context);
		init();
	}
	
	public CustomImageView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		// The scale type is read before init, and it only takes effect if changeScaleType accepts
		// it.
		readAttributes(attrs);
		init();
	}
	
	public CustomImageView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		readAttributes(attrs);
		init();
	}
	
	private void init()
	{
		// Filtering and dithering smooth bitmaps that drawBitmap stretches into mDrawBounds or
		// tile rects.
		mPaint.setFilterBitmap(true);
		mPaint.setDither(true);
	}
	
    /**
     * First treats the value as an index into ScaleType.values(), so "3" picks the fourth
     * constant. A non-number or an out-of-range index falls through to a lookup by constant name,
     * and an unknown value leaves FIT_CENTER in place. A valid index returns even when
     * changeScaleType rejects the type.
     */
    private void readAttributes(AttributeSet attrs)
    {
        String scaleTypeString = attrs.getAttributeValue(ANDROID_NS, "scaleType");
        if (scaleTypeString != null)
        {
        	try
        	{
        		ScaleType scaleType = ScaleType.values()[Integer.valueOf(scaleTypeString)];
        		changeScaleType(scaleType);
        		return;
        	}
        	catch (NumberFormatException e) {}
        	catch (Exception e) {}
        	
        	try
        	{
        		ScaleType scaleType = ScaleType.valueOf(scaleTypeString);
        		changeScaleType(scaleType);
        	}
        	catch (Exception e) {}
        }
    }
    
    /**
     * Only FIT_START, FIT_END, FIT_CENTER and MATRIX are stored. The other four return false, and
     * setScaleType then does nothing.
     */
    private boolean changeScaleType(ScaleType scaleType)
    {
		boolean changed = false;
		
		switch (scaleType)
		{
		case FIT_START:
		case FIT_END:
		case FIT_CENTER:
		case MATRIX:
			mScaleType = scaleType;
			changed = true;
			break;
		case CENTER:
		case CENTER_CROP:
		case CENTER_INSIDE:
		case FIT_XY:
			break;
		}
		
		return changed;
    }
    
	@Override
	public boolean canScrollHorizontally(int direction)
	{
		/* Returns true while the view can still scroll in the given direction.
		 */
		boolean canScroll = false;
		
		Rect visibleRect = new Rect();
		getGlobalVisibleRect(visibleRect);
		
		// With direction -10, scrolling left is possible only while scrollX is at least 10. To the
		// right, scrollX plus the visible width plus the step must still fit inside the scaled
		// image width.
		if (direction < 0)
		{
			canScroll = (getScrollX() >= -direction);
		}
		else
		{
			canScroll = ((getScrollX() + visibleRect.width() + direction) <= mDrawBounds.width());
		}
		
		return canScroll;
	}
	
	/**
	 * Clamps the scroll so the visible area, using the view height, stays inside mDrawBounds; a
	 * smaller image pins to 0.
	 */
	@Override
	public void scrollTo(int x, int y)
	{
		if (x < 0) x = 0;
		if (y < 0) y = 0;
		
		Rect visibleRect = new Rect();
		getGlobalVisibleRect(visibleRect);
		
		// The bottom is reset to the full view height, so a view that is partly off-screen still
		// clamps against its whole height while keeping its visible width.
		visibleRect.bottom = visibleRect.top + getHeight();
		
		// For example, with a 1200-wide image, an 800-wide visible area and x=500, x becomes 400.
		if ((visibleRect.width() + x) > mDrawBounds.width())
		{
			x = mDrawBounds.width() - visibleRect.width();
			if (x < 0) x = 0;
		}
		
		if ((visibleRect.height() + y) > mDrawBounds.height())
		{
			y = mDrawBounds.height() - visibleRect.height();
			if (y < 0) y = 0;
		}
		
		super.scrollTo(x, y);
		// Keeps the progress bar over its link after the content moves.
		adjustProgress();
	}
	
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        
        // Runs only when the rect really changed. adjustBounds calls setPadding, so rerunning it
        // on an identical layout pass would redo all bounds and link work.
        if (changed && 
        	(mViewBounds.left != left ||
        	 mViewBounds.top != top ||
        	 mViewBounds.right != right ||
        	 mViewBounds.bottom != bottom))
        {
	        mViewBounds.set(left, top, right, bottom);
	        adjustBounds();
 		}
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
    	super.onDraw(canvas);
    	
    	// Order matters: black fill, then the padding translation so mDrawBounds at the origin
    	// lands in the padded area, then the whole-image bitmap, then tiles on top of it, then
    	// links.
    	canvas.drawColor(Color.BLACK);
    	canvas.translate(getPaddingLeft(), getPaddingTop());
    	
    	synchronized (mBitmapLock)
    	{
			if (mHighResBitmap != null)
	    	{
	    		canvas.drawBitmap(mHighResBitmap, null, mDrawBounds, mPaint);
	    	}
	    	else if (mLowResBitmap != null)
	    	{
	    		canvas.drawBitmap(mLowResBitmap, null, mDrawBounds, mPaint);
	    	}
    	}
    	
		if ((mCacheThread != null) &&
  			 mCacheThread.isAlive())
		{
			// This clip is in the translated view space, so each tile is scaled by calculateBounds
			// before the overlap test.
			canvas.getClipBounds(mClipBounds);
			
	    	synchronized (mRegions)
	    	{
				for (BitmapRegion region : mRegions)
				{
					calculateBounds(mTileBounds, region.bounds);
					if (Rect.intersects(mTileBounds, mClipBounds))
					{
			    		if (region.valid())
			    		{
				    		region.draw(canvas, mTileBounds);
			    		}
			    		else
			    		{
			    			// A visible but undecoded tile is queued again with a fresh timestamp,
			    			// which moves it to the front of the queue.
			    			region.load();
			    		}
					}
					else
					{
						// Tiles that are off-screen but still queued are skipped by CacheThread
						// rather than decoded.
						region.setImportant(false);
					}
				}
	    	}
		}
		
		synchronized (mLinkLock)
		{
			if (mLinkBackgroundLayer != null)
			{
				mLinkBackgroundLayer.draw(canvas);
			}
			if (mLinkForegroundLayer != null)
			{
				mLinkForegroundLayer.draw(canvas);
			}
		}
		
		// Undoes the padding translation so anything drawn later uses the plain view origin.
		canvas.translate(-getPaddingLeft(), -getPaddingTop());
    }
    
	public void loadImage(String filePathName)
	{
		// Passing the same path does nothing. A different path first releases all tiles, bitmaps
		// and the old decoder through cleanup.
		if (!mFilePathName.equals(filePathName))
		{
			cleanup();
			
			if (filePathName != null)
			{
				mFilePathName = new String(filePathName);
				try
				{
	    			synchronized (mDecoderLock)
	    			{
						mBitmapDecoder = BitmapRegionDecoder.newInstance(mFilePathName, false);
						// Only right and bottom are set because left and top of mImageBounds stay
						// 0. On an IOException they remain 0 from cleanup and nothing is drawn.
						mImageBounds.right = mBitmapDecoder.getWidth();
						mImageBounds.bottom = mBitmapDecoder.getHeight();
	    			}
					adjustBounds();
					// Starts the background decode of the half-size whole image so something shows
					// before any tiles exist.
					loadBitmap(false);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	public void setProgressBar(ProgressBar progressBar)
	{
		mProgressBar = progressBar;
	}
	
	public void setReaderData(MazReader reader, int page, PageType type)
	{
		mReader = reader;
		mPage = page;
		mPageType = type;
		// Links load only on the first call; later calls change the reader and page but keep the
		// existing link map and layers.
		processLinks();
	}
	
	public int getPage()
	{
		return mPage;
	}
	
	public PageType getPageType()
	{
		return mPageType;
	}
	
	public void onDestroy()
	{
		cleanup();
	}
	
	public ScaleType getScaleType()
	{
		return mScaleType;
	}
	
	public float getScale()
	{
		return mScaleFactor;
	}
	
	public int getIntrinsicWidth()
	{
		return mImageBounds.width();
	}
	
	public int getIntrinsicHeight()
	{
		return mImageBounds.height();
	}
	
	/**
	 * Renders the view into a bitmap the size of the scaled image. The negative padding
	 * translation cancels the one onDraw applies, so the image lands at 0,0 with the link layers
	 * over it.
	 */
	public Drawable getDrawable()
	{
		BitmapDrawable drawable = null;
		Bitmap comboImage = Bitmap.createBitmap(mDrawBounds.width(), mDrawBounds.height(), Bitmap.Config.ARGB_8888);

		if (comboImage != null)
		{
			
			Canvas tempCanvas = new Canvas(comboImage);
			tempCanvas.translate(-getPaddingLeft(), -getPaddingTop());
			draw(tempCanvas);
			tempCanvas.translate(getPaddingLeft(), getPaddingTop());
			
			drawable = new BitmapDrawable(getResources(), comboImage);
		}
		
		return drawable;
	}
	
	public void setScaleType(ScaleType scaleType)
	{
		// Accepted types drop tiles but keep the high-resolution bitmap, refit the image and
		// padding, and return the scroll to the top left.
		if (changeScaleType(scaleType))
		{
			clearCache(false);
			adjustBounds();
			scrollTo(0, 0);
			update();
		}
	}
	
	public void setScale(float scale, float canvasX, float canvasY)
	{
		// Any explicit scale switches to MATRIX so that adjustBounds keeps mScaleFactor instead of
		// refitting.
		mScaleType = ScaleType.MATRIX;

		if (scale < 0.5f) scale = 0.5f;
		if (scale > 1.0f) scale = 1.0f;
		
		// Zooming in makes existing tiles or bitmaps too coarse, so initCache clears the tile
		// cache first.
		boolean imageObscured = (mScaleFactor < scale);
		
		mScaleFactor = scale;
		
		initCache(imageObscured);
		
		// The on-screen image rect is captured before adjustBounds rewrites the padding and draw
		// bounds, so the focus point maps against the old layout.
		Rect oldDrawBounds = new Rect(mDrawBounds);
		oldDrawBounds.offset(getPaddingLeft(), getPaddingTop());
		adjustBounds();
		

		// At full scale, view and image pixels match. For example, with an old rect at left 100
		// and width 400 and an image width of 1600, a touch at x=300 becomes 200, then 800 image
		// pixels, then 400 after subtracting half of an 800-wide view, centering the touch point.
		if (mScaleFactor == 1.0f)
		{
			if (canvasX < oldDrawBounds.left)
			{
				canvasX = oldDrawBounds.left;
			}
			else if (canvasX > oldDrawBounds.right)
			{
				canvasX = oldDrawBounds.right;
			}
			canvasX = canvasX - oldDrawBounds.left;
			
			if (canvasY < oldDrawBounds.top)
			{
				canvasY = oldDrawBounds.top;
			}
			else if (canvasY > oldDrawBounds.bottom)
			{
				canvasY = oldDrawBounds.bottom;
			}
			canvasY = canvasY - oldDrawBounds.top;
			
			canvasX *= (mImageBounds.width() * 1.0f) / oldDrawBounds.width();
			canvasY *= (mImageBounds.height() * 1.0f) / oldDrawBounds.height();
			
			Rect visibleRect = new Rect();
			getGlobalVisibleRect(visibleRect);
			
			visibleRect.bottom = visibleRect.top + getHeight();
			
			canvasX = canvasX - (visibleRect.width() / 2);
			canvasY = canvasY - (visibleRect.height() / 2);
			
			scrollTo((int)canvasX, (int)canvasY);
		}
		else
		{
			// Below full scale, the whole width fits, so the scroll resets.
			scrollTo(0, 0);
		}
		
		update();		
	}
	
	/**
	 * Gives the on-screen image rect in view coordinates: draw bounds shifted by padding and moved
	 * back by the current scroll.
	 */
	public void getImageBounds(Rect imageRect)
	{
		if (imageRect != null)
		{
			imageRect.set(mDrawBounds);
			imageRect.offset(getPaddingLeft(), getPaddingTop());
			imageRect.offset(-getScrollX(), -getScrollY());
		}
	}
	
	/**
	 * index is the link map key. The foreground lookup goes through the stored layer position,
	 * while the background layer is read at index itself. Returns null when there is no reader,
	 * the index is out of range, or no drawable exists; otherwise the rect is in view coordinates,
	 * like getImageBounds.
	 */
	public Rect getLinkBounds(int index, boolean getForeground)
	{
		Rect linkBounds = null;
		Drawable linkDrawable = null;
		
		if ((mReader != null) && (index < mLinkMap.size()))
		{
			ContentValues link = mLinkMap.get(index);
			if (getForeground)
			{
				if (mLinkForegroundLayer != null)
				{
					int drawableIndex = link.getAsInteger(FOREGROUND_DRAWABLE_INDEX);
					
					if ((drawableIndex != -1) && (drawableIndex < mLinkForegroundLayer.getNumberOfLayers()))
					{
						linkDrawable = mLinkForegroundLayer.getDrawable(drawableIndex);
					}
				}
			}
			else
			{
				if (mLinkBackgroundLayer != null)
				{
					linkDrawable = mLinkBackgroundLayer.getDrawable(index);
				}
			}
			
			if (linkDrawable != null)
			{
				linkBounds = new Rect(linkDrawable.getBounds());
				linkBounds.offset(getPaddingLeft(), getPaddingTop());
				linkBounds.offset(-getScrollX(), -getScrollY());
			}
		}
		
		return linkBounds;
	}
	
	/**
	 * Returns the larger of the draw width over 768 and the draw height over 1004. For example,
	 * 384 by 600 gives 0.5 and about 0.598, so 0.598.
	 */
	public float getPageScale()
	{
		float originalWidth = 768.0f;
		float originalHeight = 1004.0f;
		
		float scaleWidth = (mDrawBounds.width() * 1.0f) / originalWidth;
		float scaleHeight = (mDrawBounds.height() * 1.0f) / originalHeight;
		return (scaleWidth >= scaleHeight) ? scaleWidth : scaleHeight;
	}
	
	private void adjustProgress()
	{
		// Hides the bar when nothing is buffering. Otherwise it prefers the link's foreground
		// trigger rect and falls back to its background rect.
		if (mPlayingLinkId == -1)
		{
			mProgressBar.setVisibility(INVISIBLE);
		}
		else
		{
			boolean isTrigger = true;
			Rect linkBounds = getLinkBounds(mPlayingLinkId, true);
			if (linkBounds == null)
			{
				isTrigger = false;
				linkBounds = getLinkBounds(mPlayingLinkId, false);
			}
			
			float pageScale = getPageScale();
			if (linkBounds != null)
			{
				// The bar is a square of 59 times the page scale; a scale of 2.0 gives 118 pixels.
				int width = (int)(59 * pageScale);
				int height = (int)(59 * pageScale);
				// Margins are in the parent's space, so the view's own left and top are added; the
				// right and bottom margins stay 0.
				Rect newBounds = new Rect(getLeft() + linkBounds.left, getTop() + linkBounds.top, 0, 0);
				final LayoutParams params = (LayoutParams)mProgressBar.getLayoutParams();

				if (!isTrigger)
				{
					// A background rect gets the bar centered: for a 200-wide link and a 118-wide
					// bar, it moves in by 41. A trigger rect keeps the bar at its top-left corner.
					newBounds.left += ((linkBounds.width() - width) / 2);
					newBounds.top += ((linkBounds.height() - height) / 2);
				}

				params.setMargins(newBounds.left, newBounds.top, newBounds.right, newBounds.bottom);
				params.width = width;
				params.height = height;
				
				// The prepared params are applied later through post, along with making the bar
				// visible.
				post(new Runnable() 
				{
					@Override
					public void run()
					{
						mProgressBar.setLayoutParams(params);
						mProgressBar.setVisibility(VISIBLE);
					}
				});
			}
		}
	}

	/**
	 * Asks the reader to resize every link drawable for the current page scale. This happens while
	 * holding mLinkLock, so onDraw never draws a half-updated layer. Links without a foreground
	 * position are skipped in that layer.
	 */
	private void adjustLinks()
	{
		if (mReader != null)
		{
			float pageScale = getPageScale();
			
			synchronized (mLinkLock)
			{
				for (int i = 0; i < mLinkMap.size(); i++)
				{
					ContentValues link = mLinkMap.get(i);
					if (mLinkBackgroundLayer != null)
					{
						Drawable oldDrawable = mLinkBackgroundLayer.getDrawable(i);
						mReader.setLinkBounds(link, oldDrawable, false, pageScale);
					}
					
					if (mLinkForegroundLayer != null)
					{
						int drawableIndex = link.getAsInteger(FOREGROUND_DRAWABLE_INDEX);
						if (drawableIndex != -1)
						{
							Drawable oldDrawable = mLinkForegroundLayer.getDrawable(drawableIndex);
							mReader.setLinkBounds(link, oldDrawable, true, pageScale);
						}
					}
				}
			}
		}
		
		// Runs even without a reader, so the bar still follows scrolling and layout changes.
		adjustProgress();
	}
	
	/**
	 * Fits the image into the view width and height, then sets padding to position it
	 * by scale type; mDrawBounds holds the scaled image size from 0,0.
	 */
	private void adjustBounds()
	{
		
		if (mViewBounds.isEmpty())
		{
			// Before the first layout, the visible rect on screen stands in for the view rect.
			getGlobalVisibleRect(mViewBounds);
		}
		
		// This names the same object as mViewBounds, so setting its bottom also changes
		// mViewBounds.
		Rect maxDrawBounds = mViewBounds;
		
		if (maxDrawBounds.width() > 0)
		{
			maxDrawBounds.bottom = maxDrawBounds.top + getHeight();
			
			int imageWidth = mImageBounds.width();
			int imageHeight = mImageBounds.height();
			
			float finalWidth;
			float finalHeight;
			float finalScale;
			
			// Fits the image whole. For example, a view of 800 by 1000 and an image of 1600 by
			// 3000 give hScale 0.5 and vScale 0.333, so the height limits it: the width is about
			// 533, hPad about 133 and vPad 0.
			double hScale = (maxDrawBounds.width() * 1.0) / imageWidth;
			double vScale = (maxDrawBounds.height() * 1.0) / imageHeight;
			
			finalWidth = maxDrawBounds.width();
			finalHeight = maxDrawBounds.height();
			
			if (hScale <= vScale)
			{
				finalHeight = (float)(imageHeight * hScale);
				finalScale = (float)hScale;
			}
			else
			{
				finalWidth = (float)(imageWidth * vScale);
				finalScale = (float)vScale;
			}
			
			float hPad = (maxDrawBounds.width() - finalWidth) / 2;
			float vPad = (maxDrawBounds.height() - finalHeight) / 2;
			
			switch (mScaleType) 
			{
			case FIT_START:
				setPadding(0, (int)vPad, 0, 0);
				break;
				
			case FIT_END:
				// The left padding takes all the spare width, pushing the image against the right
				// edge.
				setPadding(maxDrawBounds.width() - (int)finalWidth, (int)vPad, 0, 0);
				break;
				
			case FIT_CENTER:
				// In landscape, a height-limited fit is replaced by a width fit. The image then
				// fills the width and is taller than the view, so vPad clamps to 0 and the page
				// scrolls vertically.
				if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) &&
					(finalScale < (float)hScale))
				{
					finalScale = (float)hScale;
					finalWidth = imageWidth * finalScale;
					finalHeight = imageHeight * finalScale;
					
					hPad = (maxDrawBounds.width() - finalWidth) / 2;
					vPad = (maxDrawBounds.height() - finalHeight) / 2;
					
					if (hPad < 0) hPad = 0;
					if (vPad < 0) vPad = 0;
				}
				
				setPadding((int)hPad, (int)vPad, (int)hPad, (int)vPad);
				break;
				
			case MATRIX:
				// Uses the caller's scale; when the scaled image is larger than the view, the
				// padding clamps to 0 and the image scrolls instead.
				finalScale = mScaleFactor;

				finalWidth = imageWidth * finalScale;
				finalHeight = imageHeight * finalScale;
				
				hPad = (maxDrawBounds.width() - finalWidth) / 2;
				vPad = (maxDrawBounds.height() - finalHeight) / 2;
				
				if (hPad < 0) hPad = 0;
				if (vPad < 0) vPad = 0;
				
				setPadding((int)hPad, (int)vPad, (int)hPad, (int)vPad);
				break;
				
			default:
				setPadding((int)hPad, (int)vPad, (int)hPad, (int)vPad);
				break;
			}
			
			mDrawBounds.set(0, 0, (int)finalWidth, (int)finalHeight);
			// Outside MATRIX, mScaleFactor follows the fitted scale, so calculateBounds places
			// tiles to match the whole-image bitmap.
			if (finalScale != mScaleFactor)
			{
				mScaleFactor = finalScale;
			}
		}
		else
		{
			// With no width to fit into, the image is drawn unscaled.
			mDrawBounds.set(mImageBounds);
		}
		
		// Every bounds change rescales the link drawables and moves the progress bar.
		adjustLinks();
	}
	
	private void calculateBounds(Rect targetBounds, Rect sourceBounds)
	{
		// Converts image pixels to view pixels, cutting off fractions. At scale 0.5, tile
		// 256,0,512,256 becomes 128,0,256,128.
		targetBounds.set(
			(int)(mScaleFactor * sourceBounds.left),
			(int)(mScaleFactor * sourceBounds.top),
			(int)(mScaleFactor * sourceBounds.right),
			(int)(mScaleFactor * sourceBounds.bottom));
	}
	
    public boolean onScroll(int distanceX, int distanceY)
    {
    	int oldX = getScrollX();
    	int oldY = getScrollY();
    	// scrollBy goes through the overridden scrollTo, so the move is clamped. The result is
    	// true only if the position actually changed.
    	scrollBy(distanceX, distanceY);
    	
    	return (oldX != getScrollX()) || (oldY != getScrollY());
    }
    
    public boolean onSingleTap(float x, float y)
    {
    	boolean updateUI = false;
    	
    	// Always returns false and takes no action.
    	return updateUI;
    }

    public boolean onTouchUp(float x, float y, long timeDelta)
    {
    	boolean updateUI = false;
    	
    	// Any release first fades out visible links and clears the lead link.
    	if (areLinksVisible())
    	{
    		mFadeInLeadLink = -1;
    		showLinks(false);
    	}
    	
    	if (mReader != null)
    	{
    		Rect newBounds = new Rect();
    		int linkId = getLinkIndexAt(x, y, newBounds);
    		if (linkId >= 0)
    		{
    			ContentValues link = mLinkMap.get(linkId);
    			// Triggers when the hit was on a trigger link, which fills newBounds, or when the
    			// press lasted between 200 ms and the long-press timeout.
    			if (!newBounds.isEmpty() ||
    				((timeDelta > 200) && (timeDelta < ViewConfiguration.getLongPressTimeout())))
    			{
    				updateUI = triggerLink(link, linkId, false);
    			}
    		}
    	}
    	
    	return updateUI;
    }
    
    public boolean onTouchCancel(float x, float y)
    {
    	boolean updateUI = false;
    	
    	if (areLinksVisible())
    	{
    		mFadeInLeadLink = -1;
    		showLinks(false);
    	}

    	return updateUI;
    }
    
    public boolean onTouchDown(float x, float y)
    {
    	boolean updateUI = false;
    	
    	// Only reverses a fade-out in progress, making the touched link the fully opaque lead.
    	if (areLinksAnimating() && mFadeAnimation.isFadeOut())
    	{
    		mFadeInLeadLink = getLinkIndexAt(x, y, null);
    		showLinks(true);
    	}

    	return updateUI;
    }
    
    public boolean onLongPress(float x, float y)
    {
    	boolean updateUI = false;
    	
    	// Shows all background links with the link under the finger, if any, kept fully opaque.
    	mFadeInLeadLink = getLinkIndexAt(x, y, null);
    	updateUI = showLinks(true);
    				
    	return updateUI;
    }
    
	public void setVisibleToUser(boolean visible, boolean highResolution)
	{
		// Stops any fade and hides the background links at once, then starts or drops
		// high-resolution caching.
		if (mFadeAnimation != null)
		{
			mFadeAnimation.cancel();
			mFadeAnimation = null;
		}
		mFadeInLeadLink = -1;
		
		setLinkBackgroundAlpha(0x00);
		setHighResolutionEnabled(highResolution);
	}

	private void setHighResolutionEnabled(boolean enable)
	{
		// Disabling releases the tiles and the high-resolution bitmap; enabling starts whichever
		// cache initCache picks for the current scale and orientation.
		if (!enable)
		{
			clearCache(true);
		}
		else
		{
	        initCache(false);
		}
			
		update();
	}
	
	public boolean autoTriggerLink()
	{
		boolean triggered = false;
		if (mReader != null)
		{
			// Scans from the last link to the first and triggers only the first auto-trigger link
			// found. For links 0 to 4 with 1 and 3 marked, link 3 fires.
			for (int i=mLinkMap.size(); i > 0; i--)
			{
				ContentValues link = mLinkMap.get(i - 1);
				if (mReader.isAutoTrigger(link))
				{
					triggered = triggerLink(link, i - 1, true);
					break;
				}
			}
		}
		
		return triggered;
	}
	
	public boolean triggerLink(int linkId)
	{
		boolean triggered = false;
		
		// Out-of-range ids and a missing reader return false without calling the reader.
		if ((mReader != null) && (linkId >= 0) && (linkId < mLinkMap.size()))
		{
			ContentValues link = mLinkMap.get(linkId);
			triggered = mReader.triggerLink(this, link, linkId, false);
		}
		
		return triggered;
	}
	
	public boolean triggerLink(ContentValues link, int linkId, boolean autoTrigger)
	{
		// Has no checks, so mReader must be set and link must come from mLinkMap.
		return mReader.triggerLink(this, link, linkId, autoTrigger);
	}
	
	private void updateLinkState(int linkId, PlayerState state)
	{
		synchronized (mLinkLock)
		{
			if (mLinkForegroundLayer != null)
			{
				Drawable newDrawable;
				int drawableIndex;
				
				ContentValues link = mLinkMap.get(linkId);
				newDrawable = mReader.getAudioDrawable(link, state);
				// Defaults to the last layer, the transparent placeholder from createLinkLayer.
				// With three triggers, that is position 3.
				drawableIndex = mLinkForegroundLayer.getNumberOfLayers() - 1;
				int triggerIndex = link.getAsInteger(FOREGROUND_DRAWABLE_INDEX);
				if (triggerIndex == -1)
				{
					// Links without a trigger take over the trailing placeholder layer
					link.put(FOREGROUND_DRAWABLE_INDEX, drawableIndex);
				}
				else
				{
					drawableIndex = triggerIndex;
				}
				
				// The layer gets id linkId + 1 so that setDrawableByLayerId can swap in the
				// drawable for this player state; link 0 gets id 1.
				mLinkForegroundLayer.setId(drawableIndex, linkId + 1);
				mLinkForegroundLayer.setDrawableByLayerId(linkId + 1, newDrawable);
			}
		}
	}
	
	public void onPlayerReset(int linkId)
	{
		// Clears the buffering link, returns the link's drawable to the UNKNOWN state, and moves
		// links and the bar.
		mPlayingLinkId = -1;
		if ((mReader != null) && (linkId >= 0) && (linkId < mLinkMap.size()))
		{
			updateLinkState(linkId, PlayerState.UNKNOWN);
		}
		adjustLinks();
		update();
	}
	
	public void onPlayerStateChanged(int linkId, PlayerState playerState)
	{
		if ((mReader != null) && (linkId >= 0) && (linkId < mLinkMap.size()))
		{
			// BUFFERING only records the link so the progress bar shows, leaving its drawable
			// unchanged. Every other state clears it and swaps the drawable.
			if (playerState == PlayerState.BUFFERING)
			{
				mPlayingLinkId = linkId;
			}
			else
			{
				mPlayingLinkId = -1;
				updateLinkState(linkId, playerState);
			}
		}
		else
		{
			mPlayingLinkId = -1;
		}
		adjustLinks();
		update();
	}
	
	private void processLinks()
	{
		// The flag is set even when there is no reader, so links are never loaded for this view
		// after a call with a null reader.
		if (!mLinkProcessed)
		{
			if (mReader != null)
			{
				// Queries the reader with mPage + 1.
				Cursor page = mReader.getPageLinks(mPage + 1);
				if (page != null)
				{
					try 
					{
						if (page.moveToFirst()) 
						{
							int trigger = 0;
							int id = 0;
							do
							{
								ContentValues link = new ContentValues();
								DatabaseUtils.cursorRowToContentValues(page, link);
								int index;
								if (mReader.hasTrigger(link))
								{
									// Trigger links get consecutive foreground positions in row
									// order, others -1; rows trigger, plain, trigger give 0, -1
									// and 1.
									index = trigger++;
								}
								else
								{
									index = -1;
								}
								link.put(FOREGROUND_DRAWABLE_INDEX, index);
								mLinkMap.put(id++, link);
								
							} while (page.moveToNext());
						}
					}
					finally 
					{
						// The cursor is closed even if a row conversion throws.
						page.close();
					}

					// Only the foreground layer is built here. The background layer waits until a
					// hit test or showLinks needs it.
					ensureLinkLayer(true);
				}
			}
			
			mLinkProcessed = true;
		}
	}
	
	private LayerDrawable createLinkLayer(boolean useForeground)
	{
		LayerDrawable layers = null;
		int totalLinks = mLinkMap.size();
		
		if (totalLinks > 0)
		{
			ArrayList<Drawable> drawables = new ArrayList<Drawable>();
			for (int index = 0; index < totalLinks; index++)
			{
				ContentValues link = mLinkMap.get(index);
				Drawable linkDrawable = mReader.getLinkDrawable(link, useForeground);
				if (linkDrawable != null)
				{
					if (!useForeground)
					{
						// Background drawables start invisible and become visible only through the
						// fade alpha.
						linkDrawable.setAlpha(0x00);
					}
					drawables.add(linkDrawable);
				}
			}
			
			if (useForeground)
			{
				// The trailing transparent layer gives updateLinkState a slot for links without a
				// trigger, and keeps the foreground layer non-null whenever any link exists.
				int color = getResources().getColor(android.R.color.transparent);
				drawables.add(new ColorDrawable(color));
			}
			
			if (drawables.size() > 0)
			{
				Drawable[] drawablesArray = new Drawable[drawables.size()];
				drawables.toArray(drawablesArray);
				layers = new LayerDrawable(drawablesArray);
			}
		}
		
		// Null when there are no links, or when there are no background drawables.
		return layers;
	}
	
	/**
	 * Builds the requested layer lazily and rescales links on every call. The result tells callers
	 * whether that layer exists.
	 */
	private boolean ensureLinkLayer(boolean useForeground)
	{
		boolean layerIsReady = true;
		if (useForeground)
		{
			synchronized(mLinkLock)
			{
				if (mLinkForegroundLayer == null)
				{
					mLinkForegroundLayer = createLinkLayer(true);
				}
				adjustLinks();
			}
			
			layerIsReady = (mLinkForegroundLayer != null);
		}
		else
		{
			synchronized(mLinkLock)
			{
				if (mLinkBackgroundLayer == null)
				{
					mLinkBackgroundLayer = createLinkLayer(false);
				}
				adjustLinks();
			}
			
			layerIsReady = (mLinkBackgroundLayer != null);
		}
		
		return layerIsReady;
	}
	
	private int getLinkIndexAt(float x, float y, Rect linkBounds)
	{
		int linkIndex = -1;
		
		if ((mReader != null) && ensureLinkLayer(false))
		{
			Rect imageBounds = new Rect();
			getImageBounds(imageBounds);
			
			// Touch points are made relative to the on-screen image origin, matching the space the
			// link drawables are sized in.
			x -= imageBounds.left;
			y -= imageBounds.top;
			
			synchronized(mLinkLock)
			{
				if (mLinkBackgroundLayer != null)
				{
					for (int index=0; index < mLinkMap.size(); index++)
					{
						boolean hasTrigger = (mLinkMap.get(index).getAsInteger(FOREGROUND_DRAWABLE_INDEX) != -1);
						Drawable linkDrawable = mLinkBackgroundLayer.getDrawable(index);
						if (linkDrawable != null)
						{
							// A two-layer link is tested on its second drawable first, then on its
							// first. Only a trigger link's second-layer hit copies bounds; after a
							// miss, hasTrigger is cleared, so a first-layer hit on such a link
							// never fills linkBounds.
							if (LayerDrawable.class.isInstance(linkDrawable))
							{
								LayerDrawable linkLayer = (LayerDrawable)linkDrawable;
								linkDrawable = linkLayer.getDrawable(0);
								Drawable hoverDrawable = linkLayer.getDrawable(1);
								if (hoverDrawable.getBounds().contains((int)x, (int)y))
								{
									if (hasTrigger && (linkBounds != null))
									{
										hoverDrawable.copyBounds(linkBounds);
									}
									linkIndex = index;
									break;
								}
								hasTrigger = false;
							}
							
							// The first link in index order that contains the point wins; -1 means
							// none did.
							if (linkDrawable.getBounds().contains((int)x, (int)y))
							{
								if (hasTrigger && (linkBounds != null))
								{
									linkDrawable.copyBounds(linkBounds);
								}
								linkIndex = index;
								break;
							}
						}
					}
				}
			}
		}
		
		return linkIndex;
	}
	
	private void setImageBitmap(Bitmap bitmap, boolean highRes)
	{
		// onDraw draws under the same lock, so a bitmap is never recycled while it is being drawn.
		synchronized (mBitmapLock)
    	{
			if (highRes)
			{
				if (mHighResBitmap != null)
				{
					mHighResBitmap.recycle();
				}
				
				mHighResBitmap = bitmap;
			}
			else
			{
				if (mLowResBitmap != null)
				{
					mLowResBitmap.recycle();
				}
				
				mLowResBitmap = bitmap;
			}
    	}
		
		update();
	}
	
    private class BitmapLoaderTask extends AsyncTask<Void, Void, Bitmap>
    {
        /**
         * A weak reference keeps a pending task from holding the view; if it is gone or the task
         * was cancelled, the decoded bitmap is recycled instead of shown.
         */
        private final WeakReference<CustomImageView> imageViewReference;
        private final boolean highRes;

        public BitmapLoaderTask(CustomImageView imageView, boolean highResolution) 
        {
            imageViewReference = new WeakReference<CustomImageView>(imageView);
            highRes = highResolution;
        }

        @Override
        protected Bitmap doInBackground(Void... params) 
        {
            Bitmap bitmap = null;
            final CustomImageView imageView = imageViewReference.get();
            
            if (imageView != null) 
            {
            	bitmap = imageView.decodeBitmap(highRes);
            }
            
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) 
        {
            final CustomImageView imageView = imageViewReference.get();
            if (!isCancelled() && (imageView != null))
            {
                imageView.setImageBitmap(bitmap, highRes);
            }
            else if (bitmap != null)
            {
            	bitmap.recycle();
            }
        }
    }

	private void loadBitmap(boolean highRes) 
	{
		BitmapLoaderTask task = new BitmapLoaderTask(this, highRes);
        task.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR);
	}
	
	private Bitmap decodeBitmap(boolean highRes)
	{
		Bitmap bitmap = null;
		
		try 
		{
			// Holding mDecoderLock keeps cleanup from recycling the decoder during a decode.
			synchronized (mDecoderLock)
			{
				if (mBitmapDecoder != null)
				{
					BitmapFactory.Options options = new BitmapFactory.Options();
			        if (highRes)
			        {
			        	// Both cases start at sample size 2, half of each dimension, so a 2000 by
			        	// 3000 image decodes to about 1000 by 1500.
			        	options.inSampleSize = 2;
			        }
			        else
			        {
			        	options.inSampleSize = 2;
			        }
			        do 
			        {
				        try 
				        {
				        	bitmap = mBitmapDecoder.decodeRegion(mImageBounds, options);
				        }
				        catch (OutOfMemoryError e) 
				        {
				        	bitmap = null;
				        	// Each out-of-memory failure retries with a coarser sample: 3, then 4,
				        	// and so on.
				        	options.inSampleSize++;
				        }
			        } while (bitmap == null);
				}
			}
		} 
		catch (Exception e) {}
		
		return bitmap;
	}
	
	private void initCache(boolean markAllRegionsStale)
	{
		if (markAllRegionsStale)
		{
	        clearCache(false /* keep highResBitmap */);
		}
		
		// In portrait at any scale other than 1.0, a single high-resolution whole-image bitmap is
		// used. Otherwise the image is split into tiles.
		if ((mScaleFactor != 1.0f) && 
			(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT))
        {
        	if (mHighResBitmap == null)
        	{
        		loadBitmap(true);
        	}
        }
        else
        {
        	// The grid is built only when no tile thread is running, so repeated calls do not add
        	// duplicate tiles.
        	if ((mCacheThread == null) ||
        			  !mCacheThread.isAlive())
        	{
		        synchronized (mRegions)
		        {
			        // Uses width / 256 + 1 columns and the same for rows, with edge tiles cut to
			        // the image. A 600 by 300 image gives 3 by 2 tiles, the last column spanning
			        // 512 to 600.
			        for (int cellX=0; cellX < ((mImageBounds.width() / MAX_TILE_SIZE) + 1); cellX++)
			        {
			        	for (int cellY=0; cellY < ((mImageBounds.height() / MAX_TILE_SIZE) + 1); cellY++)
			        	{
			        		int x1 = (cellX * MAX_TILE_SIZE);
			        		int y1 = (cellY * MAX_TILE_SIZE);
			        		int x2 = x1 + MAX_TILE_SIZE;
			        		int y2 = y1 + MAX_TILE_SIZE;
			        		
			        		if (x2 > mImageBounds.width()) x2 = mImageBounds.width();
			        		if (y2 > mImageBounds.height()) y2 = mImageBounds.height();
				        	
			        		BitmapRegion newRegion = new BitmapRegion(x1, y1, x2, y2);
				        	mRegions.offer(newRegion);
			        	}
			        }
		        }
				mCacheThread = new CacheThread();		
				mCacheThread.start();
        	}
        }
	}
	
    /**
     * Blocks until a tile is requested, opens its own decoder outside mDecoderLock, and decodes
     * every tile still marked important at full resolution. It waits up to 5 seconds for more
     * work, then recycles the decoder and blocks again. An interrupt from clearCache ends the
     * loop, and the finally block recycles any decoder still open.
     */
    private class CacheThread extends Thread
    {
    	@Override
        public void run() 
        {
            Bitmap bitmap;
            BitmapRegionDecoder localDecoder = null;
 
            try 
            {
				BitmapFactory.Options options = new BitmapFactory.Options();
				do
				{
		            BitmapRegion region = mCacheQueue.take();
	
	            	localDecoder = BitmapRegionDecoder.newInstance(mFilePathName, false);
		            
	                do
	                {
	                	if (region.isImportant())
	                	{
	                		bitmap = null;
							try
							{
			                	// An out-of-memory failure leaves the tile's bitmap null, and
			                	// setBitmap then frees tiles that are off-screen.
			                	bitmap = localDecoder.decodeRegion(region.bounds, options);
							}
							catch (OutOfMemoryError e) {}
			                // Passing the path the decode began with lets setBitmap ignore results
			                // once another file has been loaded.
			                region.setBitmap(bitmap, mFilePathName);
	                	}
	                	
	                	region = mCacheQueue.poll(5, TimeUnit.SECONDS);
	
	                } while (region != null);
	                
	                localDecoder.recycle();
	                localDecoder = null;
				} while (true);
            }
            catch (InterruptedException e) {} 
            catch (IOException e) {}
            catch (Exception e) {}
            finally
            {
            	if ((localDecoder != null) &&
            		!localDecoder.isRecycled())
            	{
            		localDecoder.recycle();
            	}
            }
        }
    }
	
	private void clearCache(boolean includeHighRes)
	{

		// true also drops the high-resolution whole-image bitmap; false keeps it for the next
		// redraw.
		if (includeHighRes)
		{
			synchronized (mBitmapLock)
	    	{
				if (mHighResBitmap != null)
				{
					mHighResBitmap.recycle();
					mHighResBitmap = null;
				}
	    	}
		}

		if (mCacheThread != null)
		{
			try
			{
				// The thread is stopped and joined before the queue and tiles are cleared, so it
				// is not writing into a tile as that tile is recycled.
				mCacheThread.interrupt();
				mCacheThread.join();
			}
			catch (InterruptedException e) {}
			mCacheThread = null;
		}
		mCacheQueue.clear();
		
		for (BitmapRegion region : mRegions)
		{
			region.clear();
		}
		mRegions.clear();
	}
	
	private void cleanup()
	{
		// Tiles and the high-resolution bitmap go first, then the low-resolution bitmap and the
		// decoder.
		clearCache(true);
		
		synchronized (mBitmapLock)
    	{
			if (mLowResBitmap != null)
			{
				mLowResBitmap.recycle();
				mLowResBitmap = null;
			}
    	}
		
		synchronized (mDecoderLock)
    	{
			if (mBitmapDecoder != null)
			{
				mBitmapDecoder.recycle();
				mBitmapDecoder = null;
			}
    	}
	
		// Zeroing the size makes the intrinsic width and height read 0 until the next load.
		mImageBounds.right = 0;
		mImageBounds.bottom = 0;
	}
	
	private void update()
	{
		// invalidate has to run on the UI thread, which is why the tile thread goes through
		// postUpdate and postTighten.
		invalidate();
	}
	
    private void postUpdate()
    {
		post(new Runnable() 
		{
			@Override
			public void run()
			{
				update();
			}
		});
    }
    
    /**
     * On the UI thread, frees every tile outside the clip that onDraw last recorded, releasing
     * memory after a decode fails.
     */
    private void postTighten()
    {
		post(new Runnable() 
		{
			@Override
			public void run()
			{
				synchronized (mRegions)
				{
					for (BitmapRegion region : mRegions)
					{
						// Tiles are in image pixels and the clip in view pixels, as in onDraw
						calculateBounds(mTileBounds, region.bounds);
						if (!Rect.intersects(mTileBounds, mClipBounds))
						{
				        	region.clear();
						}
					}
				}
				update();
			}
		});
    }

	private boolean areLinksAnimating()
	{
    	Transformation outTransform = new Transformation();
    	// getTransformation returns true while the fade still has frames left at the current
    	// animation time.
    	return ((mFadeAnimation != null) &&
   		        (mFadeAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), outTransform)));
	}
	
    private boolean areLinksVisible()
    {
    	// Links count as visible at any nonzero alpha, including partway through a fade.
    	return (mFadeAlpha != 0x00);
    }
    
    private boolean showLinks(boolean showLinks)
    {
    	boolean updateUI = true;
    	
    	// Without a background layer there is nothing to fade, so false is returned.
    	if (!ensureLinkLayer(false))
    	{
    		updateUI = false;
    	}
    	else
    	{
        	long animationDuration = getResources().getInteger(android.R.integer.config_longAnimTime);
        	long elapsedTime = animationDuration;
        	
        	if (areLinksVisible())
        	{
        		if (areLinksAnimating())
        		{
        			// A fade already running in the requested direction is left alone.
        			if ((mFadeAnimation.isFadeIn() && (showLinks)) ||
        				(mFadeAnimation.isFadeOut() && (!showLinks)))
        			{
        				return true;
        			}
        			
        			long startTime = mFadeAnimation.getStartTime();
        			if (startTime != -1)
        			{
        				// Reversing keeps the pace even. If the duration is 500 ms and a fade-in
        				// began 150 ms ago, the fade-out gets 150 ms; a fade-out reversed after
        				// 150 ms gives a fade-in of 350 ms.
        				long alreadyElapsed = AnimationUtils.currentAnimationTimeMillis() - startTime - mFadeAnimation.getStartOffset();
        				if (alreadyElapsed < animationDuration)
        				{
        					if (!showLinks)
        					{
        						elapsedTime = alreadyElapsed;
        					}
        					else
        					{
        						elapsedTime = animationDuration - alreadyElapsed;
        					}
        				}
        			}
        			mFadeAnimation.cancel();
        		}
        		else if (!showLinks)
    			{
    				// With no animation running, time scales with the alpha left to cover: at
    				// alpha 102 and 500 ms, a fade-out takes 200 ms.
    				elapsedTime = (int)(mFadeAlpha * animationDuration * 1.0f / 0xff);
    			}
        		else
        		{
        			elapsedTime = (int)((0xff - mFadeAlpha) * animationDuration * 1.0f / 0xff);
        		}

        		// The new fade starts from the current alpha instead of jumping to 0 or 255.
        		if (!showLinks)
    			{
    				mFadeAlphaMin = 0x00;
    				mFadeAlphaMax = mFadeAlpha;
    			}
        		else
        		{
        			mFadeAlphaMin = mFadeAlpha;
    				mFadeAlphaMax = 0xff;
        		}
        	}
        	else
        	{
            	mFadeAlphaMin = 0x00;
        		mFadeAlphaMax = 0xff;
        	}
        	
        	mFadeAnimation = new FadeAnimation(showLinks);
        	mFadeAnimation.setInterpolator(new DecelerateInterpolator());
        	mFadeAnimation.setDuration(elapsedTime);
        	// The fade runs as a view animation; its applyTransformation pushes each alpha step
        	// into the link layer.
        	startAnimation(mFadeAnimation);
    	}
    	
    	return updateUI;
    }
    
    private void setLinkBackgroundAlpha(int alpha)
    {
    	mFadeAlpha = alpha;
    	
		synchronized (mLinkLock)
		{
			if (mLinkBackgroundLayer != null)
			{
				int layerCount = mLinkBackgroundLayer.getNumberOfLayers();
				for (int index = 0; index < layerCount; index++)
				{
					Drawable linkDrawable = mLinkBackgroundLayer.getDrawable(index);
					if (linkDrawable != null)
					{
						// Layer index is compared with the link index, as getLinkIndexAt does, so
						// the lead link stays fully opaque during any fade.
						if (index == mFadeInLeadLink)
						{
							linkDrawable.setAlpha(0xff);
						}
						else
						{
							linkDrawable.setAlpha(mFadeAlpha);
						}
					}
				}
			}
		}
    }
    
    /**
     * One tile, with bounds in image pixels. The timestamp orders the decode queue, important is
     * cleared when the tile scrolls off, and bitmapLock guards the bitmap between the decode
     * thread and drawing.
     */
    private class BitmapRegion implements Comparable<BitmapRegion>
    {
    	private final Object bitmapLock = new Object();
    	
    	long timestamp = 0;
    	boolean important = false;
    	Bitmap bitmap = null;
    	Rect bounds = new Rect();
    	
    	public BitmapRegion(int left, int top, int right, int bottom)
    	{
    		bounds.left = left;
    		bounds.top = top;
    		bounds.right = right;
    		bounds.bottom = bottom;
    	}
    	
    	public boolean valid()
    	{
    		return (bitmap != null);
    	}
    	
		public void draw(Canvas canvas, Rect drawBounds)
    	{
			synchronized (bitmapLock)
			{
				if (bitmap != null)
				{
					canvas.drawBitmap(bitmap, null, drawBounds, mPaint);
				}
			}
    	}
    	
    	public void load()
    	{
    		timestamp = System.currentTimeMillis();
    		important = true;
    		// Removing and offering again makes the queue reorder the tile by its new timestamp,
    		// and keeps it from being queued twice.
    		mCacheQueue.remove(this);
    		mCacheQueue.offer(this);
    	}
    	
    	public boolean isImportant()
    	{
    		return important;
    	}
    	
    	public void setImportant(boolean importance)
    	{
    		important = importance;
    	}
    	
    	public void setBitmap(Bitmap newBitmap, String filePathName)
    	{
    		// Decodes that finished after the view switched to another file are dropped.
    		if (filePathName.equals(mFilePathName))
    		{
		    	synchronized (bitmapLock)
		    	{
		    		if (bitmap != null)
			    	{
			    		bitmap.recycle();
			    		bitmap = null;
			    	}
			    	
			    	if (newBitmap != null)
			    	{
			    		try
			    		{
			        		// The tile keeps a mutable ARGB_8888 copy; if the copy runs out of
			        		// memory, it stays empty.
			        		bitmap = newBitmap.copy(Bitmap.Config.ARGB_8888, true /* isMutable */);
			    		}
			    		catch (OutOfMemoryError e)
			    		{
			    			bitmap = null;
			    		}
			    	}
		    	}
		    	
		    	// An empty result frees tiles that are off-screen; a filled one only asks for a
		    	// redraw.
		    	if (bitmap == null)
		    	{
		    		postTighten();
		    	}
		    	else
		    	{
		    		postUpdate();
		    	}
    		}
    	}
    	
    	public void clear()
    	{
    		// Takes the tile out of the queue so the thread will not decode it after its bitmap is
    		// recycled.
    		mCacheQueue.remove(this);
    		
    		synchronized (bitmapLock)
    		{
    			if (bitmap != null)
		    	{
		    		bitmap.recycle();
		    		bitmap = null;
		    	}
    		}
    	}
    	
    	@Override
    	public int compareTo(BitmapRegion compareRegion)
    	{
    		// A larger timestamp ranks earlier, so a tile requested at 2000 is decoded before one
    		// requested at 1000.
    		if (timestamp > compareRegion.timestamp) return -1;
    		if (timestamp < compareRegion.timestamp) return 1;
    		return 0;
    	}
    }
    
    /**
     * The fade direction is fixed at construction; reversing means building a new animation in
     * showLinks.
     */
    private class FadeAnimation extends Animation
    {
    	private final boolean mFadeIn;
    	
    	public FadeAnimation(boolean fadeIn)
    	{
    		super();
    		mFadeIn = fadeIn;
    	}
    	
    	public boolean isFadeIn()
    	{
    		return mFadeIn;
    	}
    	
    	public boolean isFadeOut()
    	{
    		return !mFadeIn;
    	}
    	
        @Override
        protected void applyTransformation(float r, final Transformation t)
        {
            super.applyTransformation(r, t);
            if (!mFadeIn)
            {
            	// For a fade-out, progress runs backward, so alpha moves from the maximum to the
            	// minimum. With 0 and 255 at r=0.2, r becomes 0.8 and alpha 204.
            	r = 1 - r;
            }
            
            final int alpha = (int)((mFadeAlphaMax - mFadeAlphaMin) * r) + mFadeAlphaMin;
            setLinkBackgroundAlpha(alpha);
            
    		update();
        }
    }
}
