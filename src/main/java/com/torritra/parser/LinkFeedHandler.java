/*
 * Parses one issue's link feed with SAX and keeps that product's link rows in the publication
 * provider in step with it. The constructor first flags the product's existing rows as invalid.
 * startElement and endElement then move through the ISSUE, LINKS and LINK levels, gathering each
 * link's child-element text into one ContentValues, which storeLink inserts as a valid row when
 * the link closes. When the issue element closes, rows still flagged invalid are deleted, leaving
 * the rows this feed inserted. Along the way, image URLs are rewritten into a screen-density
 * folder and passed to the app's downloadFile.
 */
package com.torritra.parser;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.DisplayMetrics;

import com.torritra.provider.PublicationProvider;
import com.torritra.ui.MagAppZineApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class handles SAX xml parsing. Extract links data and calls 
 * an insertion method at end of each link.
 */
public class LinkFeedHandler extends DefaultHandler {

	/**
	 * Tracks where the parser is in the feed; startElement moves it down to LINKS and LINK, and
	 * endElement moves it back up on the matching closing tags.
	 */
	private enum ParseLevel {ISSUE, LINKS, LINK, TRIGGER}
	
	/**
	 * Static, so every handler shares it; storeLink fills it on its first call. A link whose type
	 * is not in it is never inserted.
	 */
	private static final List<String> mSupportedLinksTypes = new ArrayList<String>();
	
	private MagAppZineApp mContext = null;
	private String mProductId;
	/**
	 * Holds one link's columns; endElement swaps in a fresh instance after each link is stored, so
	 * fields never carry over to the next link.
	 */
	private ContentValues mValues = new ContentValues();
    /**
     * Product-scoped URI, used only for the invalidate update and the final delete; inserts go to
     * the base content URI instead.
     */
    private Uri mUri;
    /**
     * Text of the current element; reset at each start tag and extended by characters, which a
     * parser may call several times for one element.
     */
    private StringBuffer mChars = new StringBuffer();
    private ParseLevel mParseLevel = ParseLevel.ISSUE; 
		
	public LinkFeedHandler(MagAppZineApp context, String productId) {
		mContext = context;
		mProductId = productId; 
		mUri = Uri.withAppendedPath(
			PublicationProvider.LinkData.CONTENT_ID_URI_BASE, 
			mProductId);
		
	    // Must run before any parsing: it flags every existing row of this product, so endElement
	    // can later delete whichever of them are still flagged.
	    invalidateLinks();
	}
	
	 /**
     * This will be called when the tags of the XML starts.
     **/
    public void startElement(
    		String uri, 
    		String localName, 
    		String qName, 
    		Attributes atts) {
    	// Because of this reset, at an end tag mChars holds only the text since the latest start
    	// tag, which for a leaf element is its own text.
    	mChars = new StringBuffer();
    	if(localName.equalsIgnoreCase("links")) {
    		mParseLevel = ParseLevel.LINKS;
    	} else if(localName.equalsIgnoreCase("link")) {
    		mParseLevel = ParseLevel.LINK;
    	} 
  	}

    /**
     * This will be called when the tag of the XML ends.
     **/
    public void endElement(
    		String uri, 
    		String localName, 
    		String name) throws SAXException {
      // Field tags count only at LINK level; the same names seen at any other level are ignored.
      switch(mParseLevel) {
      case ISSUE:
    	  if("issue".equalsIgnoreCase(localName)) {
    		  // The closing issue tag is only acted on while at ISSUE level, which the closing
    		  // links tag restores. Rows re-inserted by storeLink carry link_invalid 0 and survive
    		  // this delete.
    		  deleteInvalidLinks();
    	  }
    	  break;
      case LINKS:
    	  if("links".equalsIgnoreCase(localName)) {
    		  mParseLevel = ParseLevel.ISSUE;
    	  }
    	  break;
      case LINK:
    	  if("page".equalsIgnoreCase(localName)) {
    		// Values go in as trimmed strings, so numeric fields such as coordinates stay text
    		// here.
    		mValues.put("page", mChars.toString().trim());
    	  } else if("link-id".equalsIgnoreCase(localName)) {
    		mValues.put(BaseColumns._ID, mChars.toString().trim());
    	  } else if("link-x1".equalsIgnoreCase(localName)) {
    		mValues.put("link_x1", mChars.toString().trim());
      	  } else if("link-y1".equalsIgnoreCase(localName)) {
      		mValues.put("link_y1", mChars.toString().trim());
      	  } else if("link-x2".equalsIgnoreCase(localName)) {
      		mValues.put("link_x2", mChars.toString().trim());
      	  } else if("link-y2".equalsIgnoreCase(localName)) {
      		mValues.put("link_y2", mChars.toString().trim());
      	  } else if("link-height".equalsIgnoreCase(localName)) {
      		mValues.put("link_height", mChars.toString().trim());
      	  } else if("link-width".equalsIgnoreCase(localName)) {
      		mValues.put("link_width", mChars.toString().trim());
      	  } else if("link-url".equalsIgnoreCase(localName)) {
      		mValues.put("link_url", mChars.toString().trim());
      	  } else if("link-type".equalsIgnoreCase(localName)) {
      		mValues.put("link_type", mChars.toString().trim());
      	  } else if("link-modified".equalsIgnoreCase(localName)) {
      		mValues.put("link_modified", mChars.toString().trim());
      	  } else if("link-created".equalsIgnoreCase(localName)) {
      		mValues.put("link_created", mChars.toString().trim());
        } else if("link-auto-trigger".equalsIgnoreCase(localName)) {
      		// Boolean.valueOf gives true only for "true" in any letter case; "1", "yes" or empty
      		// text give false.
      		mValues.put(
      			"link_auto_trigger", 
      			Boolean.valueOf(mChars.toString().trim()));
        } else if("link-full-screen".equalsIgnoreCase(localName)) {
      		mValues.put(
          		"link_full_screen", 
          		Boolean.valueOf(mChars.toString().trim()));
        } else if("link-inline".equalsIgnoreCase(localName)) {
      		mValues.put(
          		"link_inline", 
          		Boolean.valueOf(mChars.toString().trim()));
        } else if("link-clippings-url".equalsIgnoreCase(localName)) {
      		mValues.put(
          		"link_clippings_url", 
          		Boolean.valueOf(mChars.toString().trim()));
        }  else if("trigger-id".equalsIgnoreCase(localName)) {
	    	  mValues.put("trigger_id", mChars.toString().trim());
        } else if("trigger-url".equalsIgnoreCase(localName)) {
        	mValues.put("trigger_url", mChars.toString().trim());
    	} else if("trigger-x1".equalsIgnoreCase(localName)) {
    		mValues.put("trigger_x1", mChars.toString().trim());
    	} else if("trigger-y1".equalsIgnoreCase(localName)) {
    		mValues.put("trigger_y1", mChars.toString().trim());
    	} else if("trigger-x2".equalsIgnoreCase(localName)) {
    		mValues.put("trigger_x2", mChars.toString().trim());
    	} else if("trigger-y2".equalsIgnoreCase(localName)) {
    		mValues.put("trigger_y2", mChars.toString().trim());
    	} else if("default-clipping-text".equalsIgnoreCase(localName)) {
    		mValues.put(
    			"default_clipping_text", 
    			mChars.toString().trim());
    	}
      	  else if("link".equalsIgnoreCase(localName)) {
    		// storeLink receives mValues itself, so its edits through either name land in the same
    		// row; the new instance is made only after the insert.
    		storeLink(mValues);
    		mValues = new ContentValues();
    		mParseLevel = ParseLevel.LINKS;
    	  }
      	  break;
      default:
      }
    }
    
    /**
     * This is a callback of the Characters event
     * We use this to save characters of the tags.
     **/
    public void characters(char ch[], int start, int length) {
    	mChars.append(new String(ch, start, length));
    }

    /**
     * Only rows still at 0 are updated, so rows already flagged stay as they are.
     */
    private void invalidateLinks() {
    	ContentValues values = new ContentValues();
    	values.put("link_invalid", 1);
    	String where = "link_invalid= 0";
    	mContext.getContentResolver().update(mUri, values, where, null);   
	}

    private void deleteInvalidLinks() {
    	String where = "link_invalid= 1";
    	mContext.getContentResolver().delete(mUri, where, null);       	  
	}
 
    /**
     * Precondition: the link had a link-type element, since otherwise getAsString returns null and
     * toLowerCase cannot run. Locale.US keeps the lowering the same whatever the device language.
     */
    private void storeLink(ContentValues values) {
    	String linkType = values.getAsString("link_type").toLowerCase(
			Locale.US);
    	if(mSupportedLinksTypes.isEmpty()) {
    		mSupportedLinksTypes.add("audio");
    		mSupportedLinksTypes.add("web");
    		mSupportedLinksTypes.add("email");
    		mSupportedLinksTypes.add("page");
    		mSupportedLinksTypes.add("video");
    		mSupportedLinksTypes.add("indicator");
    		mSupportedLinksTypes.add("clipping");
    		mSupportedLinksTypes.add("cliparea");    	
    	}

    	if(mSupportedLinksTypes.contains(linkType)) {
	    	values.put("product_id", mProductId);
	    	values.put("link_invalid", 0);
	    	String linkImageUrl;
    		// Indicator links take their image from link_url and all others from trigger_url;
    		// either way, the rewritten URL is stored back as trigger_url.
    		if("indicator".equalsIgnoreCase(linkType)) {
	    		linkImageUrl = values.getAsString("link_url");
	    	} else {
	    		linkImageUrl = values.getAsString("trigger_url");
	    	}
	    	if(linkImageUrl != null && !linkImageUrl.isEmpty()) {
	    		String  density;
				switch(
					mContext.getResources().getDisplayMetrics().densityDpi) {
				case DisplayMetrics.DENSITY_LOW:
					density = "ldpi";
					break;
				case DisplayMetrics.DENSITY_MEDIUM:
					density = "mdpi";
					break;
				case DisplayMetrics.DENSITY_HIGH:
					density = "hdpi";
					break;
				case DisplayMetrics.DENSITY_XHIGH:
					density = "xhdpi";
					break;
				default: // other densities fall back to hdpi
					density = "hdpi";
				}     		
	    		String resourceName = linkImageUrl.substring(
	    			linkImageUrl.lastIndexOf('/'), 
	    			linkImageUrl.length());	    		
	        	String folderPath = linkImageUrl.substring(
	        		0, 
	        		linkImageUrl.lastIndexOf('/') + 1);
	    	    String newLinkImageUrl = folderPath + density + resourceName;
	    	    // values and mValues are the same object here, so this change reaches the inserted
	    	    // row.
	    	    mValues.remove("trigger_url");
	    	    mValues.put("trigger_url", newLinkImageUrl);
	    		// An indicator's trigger area is set to its link rectangle, copied one coordinate
	    		// at a time.
	    		if("indicator".equalsIgnoreCase(linkType)) {
	    	    	mValues.remove("trigger_x1");
	    	    	mValues.remove("trigger_y1");
	    	    	mValues.remove("trigger_x2");
	    	    	mValues.remove("trigger_y2");
	    	    	mValues.put(
	    	    		"trigger_x1", 
	    	    		mValues.getAsString("link_x1"));
		    	    mValues.put(
		    	    	"trigger_y1", 
		    	    	mValues.getAsString("link_y1"));
		    	    mValues.put(
		    	    	"trigger_x2", 
		    	    	mValues.getAsString("link_x2"));
		    	    mValues.put(
		    	    	"trigger_y2", 
		    	    	mValues.getAsString("link_y2"));
	    	    }
	    	    mContext.downloadFile(newLinkImageUrl, "");
	    	    if("audio".equalsIgnoreCase(linkType)) {
	    	    	// Play and pause icon URLs are derived from the audio icon URL
	    	    	String playIconUrl = newLinkImageUrl.replace(
	    	    		"audio", 
	    	    		"play");
		    	    mContext.downloadFile(playIconUrl, "");
	    	    	String pauseIconUrl = newLinkImageUrl.replace(
	    	    		"audio", 
	    	    		"pause");
		    	    mContext.downloadFile(pauseIconUrl, "");
	    	    }
	    	}
	    	// Only supported types reach this insert; the product_id set above ties the new row to
	    	// this product for the later delete.
	    	mContext.getContentResolver().insert(
	    		PublicationProvider.LinkData.CONTENT_URI, 
	    		values);    	
		}
	}
}
