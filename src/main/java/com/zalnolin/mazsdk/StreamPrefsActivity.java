/*
 * Runs a settings screen made of a list of option rows and a content area, shown either in one
 * pane where a single container swaps between list and content, or in two panes where the layout
 * supplies both fragments at once. A tapped row goes from the header list fragment to
 * onHeaderSelected. That method opens the login screen or a web page, or it hands the option type
 * to the content fragment. The content fragment then puts an account, login-options,
 * sharing-options or blank fragment into its own inner container. Option types move between
 * fragments and saved state as ints, through getValue and getStreamOptionFromValue. Logout prompts
 * and the pending login check are saved in bundles, so they come back after the activity is
 * recreated.
 */
package com.zalnolin.mazsdk;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.concurrent.Callable;

/**
 * The fragments below cast getActivity() to this class to call selectAccountHeader,
 * onHeaderSelected, isTwoPaneLayout and setTitleForActivity, so they can only be hosted by this
 * activity.
 */
public class StreamPrefsActivity extends Activity {
    /**
     * StreamUtils resolves this key to the activity layout; whether that layout holds a view
     * tagged OPTIONS_FRAG_CONTAINER_TAG decides one-pane or two-pane mode in onCreate.
     */
    private static final String ACTIVITY_RESOURCE_FILE_NAME = "mazsdk_prefs_headers";
    /**
     * Bundle key under which the header list saves its selected option type as an int.
     */
    private static final String SAVEDDATA_HEADER_POSITION = "stream_pref_header_position";
    /**
     * Serves two purposes: it is the content fragment's saved-state key and also the argument key
     * onHeaderSelected uses, so onCreateView reads both through the same name.
     */
    private static final String SAVEDDATA_CONTENT_POSITION = "stream_pref_content_position";
    /**
     * Fixed id set on the content fragment's inner container; updateContentView replaces fragments
     * by this id, so no other view in the same hierarchy may use it.
     */
    private static final int CONTENT_TOP_CNTR_ID = 289;
    private static final String CONTENT_TOP_CNTR_TAG = "content_topContainerTag";
    private static final String CONTENT_TOP_FRAG_TAG = "content_topFragTag";
    /**
     * Tag of the single-pane container; onCreate searches the decor view for it, and finding
     * nothing means two-pane mode.
     */
    private static final String OPTIONS_FRAG_CONTAINER_TAG = "stream_options_fragment_containerTag";
    /**
     * selectAccountHeader looks up the header fragment by this tag in two-pane mode, so a missing
     * fragment there would be null and fail on the call.
     */
    private static final String STREAM_HEADER_FRAG_TAG = "stream_option_headerTag";
    /**
     * In single-pane mode onHeaderSelected adds content fragments under this tag, and the home
     * button looks for it to decide between popping and finishing.
     */
    private static final String STREAM_CONTENT_FRAG_TAG = "stream_option_contentTag";
    /**
     * Only non-null in single-pane mode; its id is the target for both the header list and the
     * content fragments pushed over it.
     */
    private View mStreamFragmentContainerView;
    /**
     * Set once in onCreate and read through isTwoPaneLayout by every fragment.
     */
    private boolean mIsTwoPaneLayout;
    /**
     * Set when the login activity is launched from the account row; onResume then checks whether
     * the user logged in, and onSaveInstanceState keeps it across recreation.
     */
    private boolean mCheckForUserLogin = false;

    /**
     * Each constant carries an explicit int that is written into bundles, so these numbers must
     * stay in step with the switch in getStreamOptionFromValue.
     */
    private enum StreamOptionType {
        HEADER_ACCOUNT(0), OPTIONS_ACCOUNT(1), HEADER_STREAM(2), OPTIONS_SHARING(3), OPTIONS_LOGIN(4), OPTIONS_VERSION(5), HEADER_LEGAL(6), OPTIONS_TERMS_OF_SERVICE(7), OPTIONS_PRIVACY_POLICY(8), UNKNOWN(9);

        private int mValue;

        StreamOptionType(int val) {
            mValue = val;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Inverse of getValue for ints read back from bundles; any int outside 0 to 9, for example
         * 42, maps to UNKNOWN. Bundle.getInt gives 0 for a missing key, which maps to
         * HEADER_ACCOUNT rather than UNKNOWN.
         */
        public static StreamOptionType getStreamOptionFromValue(int val) {
            StreamOptionType type;
            switch (val) {
                case 0:
                    type = HEADER_ACCOUNT;
                    break;
                case 1:
                    type = OPTIONS_ACCOUNT;
                    break;
                case 2:
                    type = HEADER_STREAM;
                    break;
                case 3:
                    type = OPTIONS_SHARING;
                    break;
                case 4:
                    type = OPTIONS_LOGIN;
                    break;
                case 5:
                    type = OPTIONS_VERSION;
                    break;
                case 6:
                    type = HEADER_LEGAL;
                    break;
                case 7:
                    type = OPTIONS_TERMS_OF_SERVICE;
                    break;
                case 8:
                    type = OPTIONS_PRIVACY_POLICY;
                    break;
                case 9:
                    type = UNKNOWN;
                    break;
                default:
                    type = UNKNOWN;
            }
            return type;
        }
    }

    /**
     * Empty full-size placeholder the content pane shows for UNKNOWN, the legal rows and the
     * account row when nobody is logged in.
     */
    public static class StreamBlankFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Built in code rather than from a layout resource, so it needs no resource key.
            RelativeLayout contentTopLevelView = new RelativeLayout(getActivity());
            RelativeLayout.LayoutParams contentTopLevelLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            contentTopLevelView.setLayoutParams(contentTopLevelLayoutParams);
            contentTopLevelView.setBackgroundColor(0x8E8E93);
            return contentTopLevelView;
        }
    }

    /**
     * Shows the fixed option rows. A row's list position is its index into kHeaderOptions, so the
     * adapter, click handling and findHeaderOptionPos all depend on that one array and its order.
     */
    public static class StreamOptionHeaderFragment extends ListFragment {
        /**
         * Row order on screen. UNKNOWN is left out, so findHeaderOptionPos returns -1 for it.
         */
        private final StreamOptionType[] kHeaderOptions = {StreamOptionType.HEADER_ACCOUNT, StreamOptionType.OPTIONS_ACCOUNT, StreamOptionType.HEADER_STREAM, StreamOptionType.OPTIONS_SHARING, StreamOptionType.OPTIONS_LOGIN, StreamOptionType.OPTIONS_VERSION, StreamOptionType.HEADER_LEGAL, StreamOptionType.OPTIONS_TERMS_OF_SERVICE, StreamOptionType.OPTIONS_PRIVACY_POLICY};
        private HeaderListAdapter mAdapter = null;
        /**
         * Row currently treated as selected; UNKNOWN means none. It is saved in
         * onSaveInstanceState and drives both the highlight and what updateContent reports.
         */
        StreamOptionType mSelectedHeader = StreamOptionType.UNKNOWN;
        /**
         * True after a restore, so onStart can re-apply the highlight once the list has laid out
         * its rows.
         */
        boolean mRestoringFromSavedInstance = false;
        /**
         * Position of the row highlighted last, so the next selectHeader can clear it; -1 means
         * nothing to clear.
         */
        int mPrevViewToDeselectPos = -1;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // See if there was a previously selected fragment
            if (savedInstanceState != null) {
                // Reads the value written in onSaveInstanceState, which always writes this key, so
                // a restored fragment gets back the same option it saved.
                mSelectedHeader = StreamOptionType.getStreamOptionFromValue(savedInstanceState.getInt(SAVEDDATA_HEADER_POSITION));
                mRestoringFromSavedInstance = true;
            } else {
                mRestoringFromSavedInstance = false;
            }
            
            // Set title of the activity
            ((StreamPrefsActivity) getActivity()).setTitleForActivity("mazsdk_stream_options", true);

            // Inflate the top view
            int resourceId = StreamUtils.getInstance().getLayoutFromKey("mazsdk_prefs_category");
            // attachToRoot is false because the fragment manager attaches the returned view to the
            // container itself.
            View inflatedView = inflater.inflate(resourceId, container, false);
            return inflatedView;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Initialize the list that will show the options headers
            mAdapter = new HeaderListAdapter(getActivity());
            // The adapter is created here, after the activity exists, because its constructor
            // takes the LayoutInflater service from the Activity.
            setListAdapter(mAdapter);
        }

        @Override
        public void onStart() {
            super.onStart();
            // Only a restored fragment re-highlights; a fresh one starts with no selection.
            if (mRestoringFromSavedInstance) {
                // Posting defers selectHeader until the list has laid out its children; run at
                // once, getChildAt would return null and selectItem would quietly do nothing.
                getListView().post(new Runnable() {
                    public void run() {
                        selectHeader(true);
                    }
                });
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Stores the enum's int, which getStreamOptionFromValue turns back into the type on
            // restore.
            outState.putInt(SAVEDDATA_HEADER_POSITION, mSelectedHeader.getValue());
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            // Only the five option rows react. Header rows and the version row fall through with
            // no effect, so tapping position 0 (HEADER_ACCOUNT) changes nothing.
            switch (kHeaderOptions[position]) {
                case OPTIONS_ACCOUNT:
                case OPTIONS_LOGIN:
                case OPTIONS_SHARING:
                case OPTIONS_PRIVACY_POLICY:
                case OPTIONS_TERMS_OF_SERVICE:
                    // The selection is stored first because selectHeader and updateContent both
                    // read mSelectedHeader.
                    mSelectedHeader = kHeaderOptions[position];
                    selectHeader(true);
                    updateContent();
                    break;
            }
        }

        /**
         * Linear search over kHeaderOptions; for example OPTIONS_SHARING gives 3, and an option
         * not in the array gives -1.
         */
        private int findHeaderOptionPos(StreamOptionType option) {
            int i = 0;
            for (; i < kHeaderOptions.length; i++) {
                if (option == kHeaderOptions[i]) {
                    break;
                }
            }
            // The loop ends with i equal to the array length when no match was found, which is
            // turned into the -1 sentinel.
            if (i >= kHeaderOptions.length) {
                // could not find the option
                i = -1;
            }
            return i;
        }

        /**
         * Highlighting only happens in two-pane mode; in single pane the list is replaced by the
         * content anyway, so this is a no-op.
         */
        private void selectHeader(boolean shouldSelect) {
            StreamPrefsActivity parentActivity = (StreamPrefsActivity) getActivity();
            // parentActivity is null once the fragment is detached, for example when the posted
            // Runnable from onStart runs late.
            if (parentActivity != null && parentActivity.isTwoPaneLayout()) {
                int pos = findHeaderOptionPos(mSelectedHeader);
                // Example: moving from OPTIONS_ACCOUNT to OPTIONS_SHARING releases row 1, presses
                // row 3, then remembers 3 for next time; tapping the pressed row keeps it pressed.
                selectItem(mPrevViewToDeselectPos, false);
                // With shouldSelect false, or an option outside the list such as UNKNOWN, no new
                // row is pressed and only the old highlight is cleared.
                if (shouldSelect && pos != -1) {
                    selectItem(pos, true);
                }
                mPrevViewToDeselectPos = pos;
            }
        }

        /**
         * The highlight is the pressed state of the row's tagged subview, not the ListView's own
         * choice mode. A position of -1 and rows with no child view are skipped.
         */
        private void selectItem(int position, boolean shouldSelect) {
            if (position != -1) {
                View listItemView = getListView().getChildAt(position);
                if (listItemView != null) {
                    // Relies on every selectable row layout having a view with this tag; the
                    // text-only layout uses the same tag for its text view.
                    View selectableRow = listItemView.findViewWithTag("mazsdk_prefs_category_selectablerow");
                    selectableRow.setPressed(shouldSelect);
                }
            }
        }

        /**
         * Hands the stored selection to the activity, which decides whether to change the content
         * pane, open another activity or do nothing.
         */
        private void updateContent() {
            StreamPrefsActivity parentActivity = (StreamPrefsActivity) getActivity();
            if (parentActivity != null) {
                parentActivity.onHeaderSelected(mSelectedHeader);
            }
        }

        /**
         * Called by the activity after login or logout. true selects the account row; false drops
         * the selection to UNKNOWN so that no row stays highlighted.
         */
        public void selectAccountRow(boolean shouldSelect) {
            if (!shouldSelect) {
                mSelectedHeader = StreamOptionType.UNKNOWN;
            } else {
                mSelectedHeader = StreamOptionType.OPTIONS_ACCOUNT;
            }

            // Highlight first, then redraw, so the account row can switch between its logged-in
            // and create-account forms.
            selectHeader(shouldSelect);
            ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
            // Finally passes the new selection on, so the content pane follows the header change.
            updateContent();
        }

        /**
         * Inflates a fresh view on every getView call and never uses convertView, so a row never
         * inherits a layout of the wrong type from another position.
         */
        class HeaderListAdapter extends BaseAdapter {
            private static final String LOGGEDIN_USER = "image";
            private static final String VERSION_TEXT = "versiontxt";
            private static final String TEXT_WITH_ARROW_TYPE = "arrow";
            private static final String TEXT_TYPE = "text";
            private static final String HEADER_TYPE = "header";

            private LayoutInflater mLayoutInflater;

            /**
             * The inflater comes from the Activity passed in, so inflated rows use the activity's
             * theme.
             */
            public HeaderListAdapter(Activity ac){
                // Inflate this view using Activity'context intead of the application's context.
                // If the activity is gone, this data is also gone.
                mLayoutInflater = (LayoutInflater) ac.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            @Override
            public int getCount() {
                return kHeaderOptions.length;
            }

            @Override
            public Object getItem(int position) {
                // The position itself is the item; callers use kHeaderOptions to learn what a
                // position means.
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Stays null only for an option the switch does not handle; every entry in
                // kHeaderOptions has a case.
                View listItemView = null;
    
                // Choose the resource layout based on the type of layout
                switch (kHeaderOptions[position]) {
                    case OPTIONS_ACCOUNT:
                        // When logged in, the row shows the user's name as literal text, which is
                        // why isTextKey is false, and uses the logged-in layout without dividers.
                        if (StreamData.getInstance().isUserLoggedIn()) {
                            // getUserName falls back to the e-mail address when no user name is
                            // stored.
                            String text = StreamOptionContentFragment.getUserName();
                            // Set the text of the view
                            listItemView = inflateResourceForType(LOGGEDIN_USER, text, false);
                        } else {
                            // Set the text
                            listItemView = inflateResourceForType(TEXT_TYPE, "mazsdk_create_stream_account", true);

                            // Show the full divider
                            showFullDivider(listItemView, true);
                        }
                        break;
                    case OPTIONS_LOGIN:
                        // Set the text
                        listItemView = inflateResourceForType(TEXT_WITH_ARROW_TYPE, "mazsdk_login_options", true);
                        break;
                    case OPTIONS_SHARING:
                        // Set the text
                        listItemView = inflateResourceForType(TEXT_WITH_ARROW_TYPE, "mazsdk_sharing_options", true);
                        break;
                    case OPTIONS_PRIVACY_POLICY:
                        // Set the text
                        listItemView = inflateResourceForType(TEXT_TYPE, "mazsdk_privacy_policy", true);

                        // Show the short divider
                        showFullDivider(listItemView, false);
                        break;
                    case OPTIONS_TERMS_OF_SERVICE:
                        // Set the text
                        listItemView = inflateResourceForType(TEXT_TYPE, "mazsdk_terms_of_service", true);

                        // Show the full divider
                        showFullDivider(listItemView, true);
                        break;
                    case HEADER_ACCOUNT:
                        // Set the text
                        listItemView = inflateResourceForType(HEADER_TYPE, "mazsdk_stream_account", true);
                        // Only this header row carries its position as its view tag.
                        listItemView.setTag(position);
                        break;
                    case HEADER_LEGAL:
                        // Set the text
                        listItemView = inflateResourceForType(HEADER_TYPE, "mazsdk_legal", true);
                        break;
                    case HEADER_STREAM:
                        // Set the text
                        listItemView = inflateResourceForType(HEADER_TYPE, "mazsdk_prefs_stream", true);
                        break;
                    case OPTIONS_VERSION:
                        // Set the text
                        listItemView = inflateResourceForType(VERSION_TEXT, "mazsdk_version", true);
                        // The version layout has a second text view, found by its own tag, for the
                        // number beside the label.
                        TextView txtView2 = (TextView) listItemView.findViewWithTag("mazsdk_prefs_category_vtext_text2");
                        txtView2.setText("1.0.0.0");
                        break;
                    default:
                        break;
                }
                return listItemView;
            }

            /**
             * Maps a row type to a layout key and the tag of that layout's text view. isTextKey
             * chooses whether textKey is looked up as a string key or shown as is. Example:
             * ("arrow", "mazsdk_login_options", true) inflates the text-and-arrow layout and shows
             * the looked-up string.
             */
            private View inflateResourceForType(String type, String textKey, boolean isTextKey) {
                // These header defaults also apply to any type string that matches none of the
                // branches.
                String resourceKey = "mazsdk_prefs_category_header";
                String textTag = "mazsdk_prefs_category_header_text";

                // Choose the resource layout based on the type of layout
                if (type.equals(TEXT_TYPE)) {
                    resourceKey = "mazsdk_prefs_category_textonly";
                    textTag = "mazsdk_prefs_category_selectablerow";
                } else if (type.equals(TEXT_WITH_ARROW_TYPE)) {
                    resourceKey = "mazsdk_prefs_category_textandarrow";
                    textTag = "mazsdk_prefs_category_textandarrow_text";
                } else if (type.equals(LOGGEDIN_USER)) {
                    resourceKey = "mazsdk_prefs_category_loggedinuser";
                    textTag = "mazsdk_prefs_category_email";
                } else if (type.equals(VERSION_TEXT)) {
                    resourceKey = "mazsdk_prefs_category_versiontext";
                    textTag = "mazsdk_prefs_category_vtext";
                } else if (type.equals(HEADER_TYPE)) {
                    // Default settings cover this.
                }

                // Inflate the appropriate view again from the xml file
                int resId = StreamUtils.getInstance().getLayoutFromKey(resourceKey);
                // Inflated with no parent, so the ListView supplies the row's layout params when
                // it adds the row.
                View inflatedView = mLayoutInflater.inflate(resId, null);

                // Update the text of the layout with the passed in the string.
                TextView txtView = (TextView) inflatedView.findViewWithTag(textTag);
                // The chosen layout must contain a TextView with textTag, or txtView is null and
                // setText throws.
                txtView.setText(isTextKey ? StreamUtils.getInstance().getStringFromKey(textKey) : textKey);

                return inflatedView;
            }

            /**
             * Exactly one of the two dividers stays visible. Both tagged views must exist in the
             * row layout, which holds for the text-only rows this is called on.
             */
            private void showFullDivider(View listItemView, boolean showFull) {
                View fullDivider = listItemView.findViewWithTag("mazsdk_prefs_category_full_divider");
                View shortDivider = listItemView.findViewWithTag("mazsdk_prefs_category_short_divider");

                if (showFull) {
                    fullDivider.setVisibility(View.VISIBLE);
                    shortDivider.setVisibility(View.GONE);
                } else {
                    fullDivider.setVisibility(View.GONE);
                    shortDivider.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Content pane. It builds a full-size wrapper around a container with the fixed
     * CONTENT_TOP_CNTR_ID and swaps child fragments into that container through the activity's
     * fragment manager.
     */
    public static class StreamOptionContentFragment extends Fragment {
        /**
         * Option currently shown. It is compared in updateContentView to skip redundant swaps and
         * is saved for restore.
         */
        StreamOptionType mCurrentHeader = StreamOptionType.UNKNOWN;
        /**
         * True after a restore; the fragment manager then brings back the inner fragment, so
         * onStart must not insert a new one.
         */
        boolean mIsRestoring = false;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // See if there was a previously selected fragment
            if (savedInstanceState != null) {
                // After recreation the saved option wins over any arguments.
                mCurrentHeader = StreamOptionType.getStreamOptionFromValue(savedInstanceState.getInt(SAVEDDATA_CONTENT_POSITION));
                mIsRestoring = true;
            } else {
                // See if an argument was passed when the fragment was instantiated
                Bundle args = getArguments();
                // Arguments exist when onHeaderSelected created this fragment for single-pane
                // mode; in two-pane mode it comes from the layout and starts at UNKNOWN.
                if (args != null) {
                    mCurrentHeader = StreamOptionType.getStreamOptionFromValue(args.getInt(SAVEDDATA_CONTENT_POSITION));
                } else {
                    mCurrentHeader = StreamOptionType.UNKNOWN;
                }
            }

            // Create a top level layout
            RelativeLayout contentTopLevelView = new RelativeLayout(getActivity());
            // The whole view is built in code, so it needs no layout resource.
            RelativeLayout.LayoutParams contentTopLevelLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            contentTopLevelView.setLayoutParams(contentTopLevelLayoutParams);
            contentTopLevelView.setTag(CONTENT_TOP_FRAG_TAG);

            // Create a container to insert the fragment
            RelativeLayout contentContainerView = new RelativeLayout(getActivity());
            RelativeLayout.LayoutParams contentContainerLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            contentContainerLayoutParams.addRule(RelativeLayout.ALIGN_TOP);
            contentContainerLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM);
            contentContainerLayoutParams.addRule(RelativeLayout.ALIGN_LEFT);
            contentContainerLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT);
            contentContainerView.setLayoutParams(contentContainerLayoutParams);
            // The tag and id let the replace in updateContentView find this container.
            contentContainerView.setTag(CONTENT_TOP_CNTR_TAG);
            contentContainerView.setId(CONTENT_TOP_CNTR_ID);

            // Add the container to the top level view
            contentTopLevelView.addView(contentContainerView);
            return contentTopLevelView;
        }

        @Override
        public void onStart() {
            super.onStart();
            // A fresh fragment fills its container; isInit forces the swap even though
            // mCurrentHeader already equals the requested option.
            if (!mIsRestoring) {
                updateContentView(mCurrentHeader, true);
            }
        }

        /**
         * Public entry for header taps; re-selecting the option already shown does nothing.
         */
        public void updateContentView(StreamOptionType optionType) {
            updateContentView(optionType, false);
        }

        public void updateContentView(StreamOptionType optionType, boolean isInit) {
            // The swap only runs for a changed option or a forced first fill.
            if (mCurrentHeader != optionType || isInit) {
                mCurrentHeader = optionType;

                String fragmentName = null;
                String titleKey = null;
                boolean isTitleKey = true;

                // Depending on what was selected, replace the second pane fragment
                switch(mCurrentHeader) {
                    case OPTIONS_ACCOUNT:
                        // Logged in: the account page titled with the user's name as literal text.
                        // Logged out: a blank page, and the account row selection is cleared.
                        if (StreamData.getInstance().isUserLoggedIn()) {
                            fragmentName = AccountFragment.class.getName();
                            titleKey = getUserName();
                            isTitleKey = false;
                        } else {
                            // User is not loggedin
                            fragmentName = StreamBlankFragment.class.getName();

                            // Update the selection on the header list
                            ((StreamPrefsActivity) getActivity()).selectAccountHeader(false);
                            // Reset to UNKNOWN so a later tap on the account row counts as a
                            // change instead of being skipped as a repeat.
                            mCurrentHeader = StreamOptionType.UNKNOWN;
                        }
                        break;
                    case OPTIONS_LOGIN:
                        fragmentName = OptionsLoginFragment.class.getName();
                        titleKey = "mazsdk_login_options";
                        break;
                    case OPTIONS_SHARING:
                        fragmentName = OptionsSharingFragment.class.getName();
                        titleKey = "mazsdk_sharing_options";
                        break;
                    case OPTIONS_PRIVACY_POLICY:
                    case OPTIONS_TERMS_OF_SERVICE:
                    // The legal rows open a web page from onHeaderSelected, so the pane here only
                    // shows the blank placeholder.
                    case UNKNOWN:
                        fragmentName = StreamBlankFragment.class.getName();
                        break;
                    default:
                        break;
                }

                if (fragmentName != null) {
                    // Fragment.instantiate needs a public class with a public no-argument
                    // constructor, which the static nested fragments here provide.
                    Fragment contentFragment = Fragment.instantiate(getActivity(), fragmentName, null);
                    // Replace the content container with the desired fragment
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    // Not added to the back stack, so Back does not step through earlier content
                    // pages in this container.
                    transaction.replace(CONTENT_TOP_CNTR_ID, contentFragment);
                    transaction.commit();

                    // Update the title for the activity if not two pane layout
                    StreamPrefsActivity ac = (StreamPrefsActivity) getActivity();
                    // In two-pane mode the title stays as the header list set it. A null titleKey,
                    // as for the blank page, leaves the title unchanged.
                    if (!ac.isTwoPaneLayout() && titleKey != null) {
                        ac.setTitleForActivity(titleKey, isTitleKey);
                    }
                }
            }
        }
        
        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Written under the same key as the arguments, so a restore and a first creation are
            // read in the same way.
            outState.putInt(SAVEDDATA_CONTENT_POSITION, mCurrentHeader.getValue());
        }

        /**
         * Static so the header adapter can label the account row too; returns the e-mail address
         * when no user name is stored.
         */
        private static String getUserName() {
            String username = StreamData.getInstance().getUserName();
            if (username == null) {
                username = StreamData.getInstance().getUserEmail();
            }
            return username;
        }
    }

    /**
     * Account page. It shows which network the user logged in with and a logout row whose
     * confirmation dialog reports back through onAlertDismiss.
     */
    public static class AccountFragment extends Fragment implements onAlertDismissListener {
        /**
         * True while the logout dialog is up; saved so that onStart shows the dialog again after
         * recreation.
         */
        private boolean mAlertIsShown = false;
        /**
         * Kept so onDestroy can dismiss the dialog and it does not outlive the fragment.
         */
        private AlertDialog mAlertDialog = null;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            int resourceId = StreamUtils.getInstance().getLayoutFromKey("mazsdk_prefs_account_options");

            View inflatedView = inflater.inflate(resourceId, container, false);

            // Update the labels
            TextView loggedInView = (TextView) inflatedView.findViewWithTag("mazsdk_prefs_account_loggedinwith");
            String networkType = null;
            // Picks a fixed label for the login network; UNKNOWN gives an empty label, so the line
            // ends with the base string and a space.
            switch (StreamData.getInstance().getUserLoginNetworkType()) {
                case FACEBOOK:
                    networkType = "Facebook";
                    break;
                case TWITTER:
                    networkType = "Twitter";
                    break;
                case EMAIL:
                    networkType = "Email";
                    break;
                case UNKNOWN:
                    networkType = "";
                    break;
            }
            String baseString = StreamUtils.getInstance().getStringFromKey("mazsdk_logged_in_with");
            // Example: a base string of "Logged in with" and the TWITTER network give "Logged in
            // with Twitter".
            loggedInView.setText(baseString + " " + networkType);

            TextView logoutRow = (TextView) inflatedView.findViewWithTag("mazsdk_prefs_account_logout_row");
            logoutRow.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    // Clears the row's pressed look before the dialog opens over it.
                    v.setPressed(false);
                    showAlert();
                }
                
            });

            // Restores whether the dialog was open; onStart shows it again.
            if (savedInstanceState != null) {
                mAlertIsShown = savedInstanceState.getBoolean("mazsdk_prefs_account_alert_shown");
            }

            return inflatedView;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            // Saves the dialog flag that onCreateView reads back.
            outState.putBoolean("mazsdk_prefs_account_alert_shown", mAlertIsShown);
        }

        private void showAlert() {
            // The flag is set before the dialog opens, so a state save while it is showing records
            // it.
            mAlertIsShown = true;

            String alertTitle = StreamUtils.getInstance().getStringFromKey("mazsdk_logout_alert_title");
            String alertMsg = StreamUtils.getInstance().getStringFromKey("mazsdk_stream_account_logout_message");

            mAlertDialog = StreamUtils.getInstance().showAlert(getActivity(), alertTitle, alertMsg, true, this);
        }

        @Override
        public void onAlertDismiss(boolean confirmed) {
            // Only a confirmed logout acts; a cancel just clears the flag below.
            if (confirmed) {
                // The network type is read before StreamData.logOut runs, then used to log out of
                // the matching network helper first.
                StreamData.LoginNetworkType loginNw = StreamData.getInstance().getUserLoginNetworkType();
                if (loginNw == StreamData.LoginNetworkType.FACEBOOK) {
                    FacebookHelper.getInstance(getActivity()).logOut();
                } else if (loginNw ==  StreamData.LoginNetworkType.TWITTER) {
                    TwitterHelper.getInstance(getActivity()).logOut();
                }
                
                // After the stream logout, selectAccountHeader(false) either clears the account
                // row in two panes or pops back to the list in one pane.
                StreamData.getInstance().logOut();
                ((StreamPrefsActivity) getActivity()).selectAccountHeader(false);
            }
            // Cleared for both answers, so onStart does not show the dialog again.
            mAlertIsShown = false;
        }

        @Override
        public void onStart() {
            super.onStart();
            // Shows the dialog again after recreation, with the same title and message; a dialog
            // still open from before a stop stays the only one.
            if (mAlertIsShown && mAlertDialog == null) {
                showAlert();
            }
        }

        @Override
        public void onDestroy() {
            // Dismissing here stops the dialog window from staying attached to an activity that is
            // going away.
            if (mAlertDialog != null) {
                mAlertDialog.dismiss();
                mAlertDialog = null;
            }
            super.onDestroy();
        }

        @Override
        public void onResume() {
            super.onResume();
        }
    }

    /**
     * Lists the login networks with a login or logout label. A tap starts the helper's
     * authentication, or asks for logout confirmation when already logged in.
     */
    public static class OptionsLoginFragment extends ListFragment implements onAlertDismissListener {
        /**
         * Row order; list positions index this array.
         */
        private final StreamArcOptionType[] kLoginOptions = {StreamArcOptionType.EVERNOTE, StreamArcOptionType.LINKEDIN, StreamArcOptionType.TUMBLR, StreamArcOptionType.TWITTER};
        /**
         * True while the logout dialog is up; saved and used in onStart to show it again.
         */
        private boolean mAlertIsShown = false;
        private AlertDialog mAlertDialog = null;
        /**
         * Helper whose logout is pending between showAlert and onAlertDismiss; cleared when the
         * dialog closes.
         */
        private AuthorizationDialogManager mAuthMgr = null;
        /**
         * Kept so updateUI can refresh the rows.
         */
        private OptionsLoginListAdapter mAdapter = null;
        /**
         * True when the tapped TWITTER row is also the account the stream login used, so logging
         * out of it also ends the stream login.
         */
        private boolean mShouldLogOutFromStream = false;
        /**
         * Row tapped last; saved with the dialog flag, so onStart can tap it again after recreation.
         */
        private int mAlertPos = 0;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Restores whether the logout dialog was showing before recreation, and for which row.
            if (savedInstanceState != null) {
                mAlertIsShown = savedInstanceState.getBoolean("mazsdk_prefs_login_alert_shown");
                mAlertPos = savedInstanceState.getInt("mazsdk_prefs_login_alert_pos");
            }

            int resourceId = StreamUtils.getInstance().getLayoutFromKey("mazsdk_prefs_sharing_login_options");
            return inflater.inflate(resourceId, container, false);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            mAdapter = new OptionsLoginListAdapter(getActivity());
            setListAdapter(mAdapter);
            // Any focus change of the list redraws the rows, and getView asks each helper for its
            // current login state.
            getListView().setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    updateUI();
                }
            });
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            AuthorizationDialogManager authMgr = null;
            // Reset on every tap, so only a TWITTER tap that matches the stream login network can
            // set it.
            mShouldLogOutFromStream = false;
            mAlertPos = position;

            switch (kLoginOptions[position]) {
                case EVERNOTE:
                    authMgr = EvernoteHelper.getInstance(getActivity());
                    break;
                case LINKEDIN:
                    authMgr = LinkedInHelper.getInstance(getActivity());
                    break;
                case TUMBLR:
                    authMgr = TumblrHelper.getInstance(getActivity());
                    break;
                case TWITTER:
                    authMgr = TwitterHelper.getInstance(getActivity());
                    // Example: the stream login used TWITTER and the TWITTER row is tapped, so the
                    // dialog uses the stream-account logout message.
                    if (StreamData.getInstance().getUserLoginNetworkType() == StreamData.LoginNetworkType.TWITTER) {
                        mShouldLogOutFromStream = true;
                    }
                    break;
            }

            if (authMgr != null) {
                // Logged in leads to a logout confirmation; logged out starts authentication, and
                // the callback redraws the rows once it runs.
                if (authMgr.isLoggedIn()) {
                    mAuthMgr = authMgr;
                    showAlert();
                } else {
                    authMgr.doAuthentication(getActivity(), new Callable<Void>(){
                        @Override
                        public Void call() {
                            updateUI();
                            return null;
                        }
                    });
                }
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            // Saves the dialog flag that onCreateView reads back.
            outState.putBoolean("mazsdk_prefs_login_alert_shown", mAlertIsShown);
            outState.putInt("mazsdk_prefs_login_alert_pos", mAlertPos);
        }

        @Override
        public void onStart() {
            super.onStart();
            // Shows the dialog again after recreation by tapping the same row again, which finds
            // its helper and mShouldLogOutFromStream, on which the message depends. A dialog still
            // open from before a stop stays the only one.
            if (mAlertIsShown && mAlertDialog == null) {
                onListItemClick(getListView(), null, mAlertPos, mAlertPos);
            }
        }

        @Override
        public void onDestroy() {
            if (mAlertDialog != null) {
                mAlertDialog.dismiss();
                mAlertDialog = null;
            }
            super.onDestroy();
        }

        /**
         * The rows hold no login state, so redrawing makes getView query every helper again.
         */
        private void updateUI() {
            mAdapter.notifyDataSetChanged();
        }

        /**
         * Chooses between the plain network logout message and the stream-account one, then keeps
         * the dialog for onDestroy.
         */
        private void showAlert() {
            mAlertIsShown = true;

            String msgKey = "mazsdk_network_logout_message";
            if (mShouldLogOutFromStream) {
                msgKey = "mazsdk_stream_account_logout_message";
            }

            String alertTitle = StreamUtils.getInstance().getStringFromKey("mazsdk_logout_alert_title");
            String alertMsg = StreamUtils.getInstance().getStringFromKey(msgKey);

            mAlertDialog = StreamUtils.getInstance().showAlert(getActivity(), alertTitle, alertMsg, true, this);
        }

        /**
         * A confirmed logout logs out of the remembered helper. All pending state is cleared
         * whether the user confirmed or cancelled.
         */
        @Override
        public void onAlertDismiss(boolean confirmed) {
            if (confirmed) {
                mAuthMgr.logOut();
                // This branch also ends the stream login when it used the same network.
                if (mShouldLogOutFromStream) {
                    StreamData.getInstance().logOut();
                    StreamPrefsActivity prefsAc = (StreamPrefsActivity) getActivity();
                    prefsAc.selectAccountHeader(false);
                    // In one pane, selectAccountHeader(false) pops back to the list and this
                    // pushes the login options again. In two panes, the account row is cleared and
                    // the content pane returns to login options.
                    prefsAc.onHeaderSelected(StreamOptionType.OPTIONS_LOGIN);
                }
                updateUI();
            }
            // Clearing mAlertDialog here means onDestroy will not dismiss a dialog that has
            // already closed.
            mAlertIsShown = false;
            mShouldLogOutFromStream = false;
            mAuthMgr = null;
            mAlertDialog = null;
        }

        /**
         * All rows share one layout, so convertView is reused and its subviews are cached in a
         * ViewHolder stored as the row's tag.
         */
        class OptionsLoginListAdapter extends BaseAdapter {
            private LayoutInflater mLayoutInflater;

            public OptionsLoginListAdapter(Activity ac){
                // Inflate this view using Activity'context intead of the application's context.
                // If the activity is gone, this data is also gone.
                mLayoutInflater = (LayoutInflater) ac.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            @Override
            public int getCount() {
                return kLoginOptions.length;
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View listItemView = null;
                ImageView imgView = null;
                TextView shareTypeView = null;
                TextView logoutView = null;

                // Inflate the view if it is null else resuse the convertView
                if (convertView == null) {
                    // Inflate the view again from the xml file
                    int resId = StreamUtils.getInstance().getLayoutFromKey("mazsdk_prefs_login_option_listitem");
                    // Inflated with no parent, so the ListView supplies the row's layout params.
                    listItemView = mLayoutInflater.inflate(resId, null);

                    // The holder stores the three tagged subviews so that reused rows skip the
                    // findViewWithTag searches.
                    ViewHolder holder = new ViewHolder();

                    // Set the image
                    imgView = (ImageView) listItemView.findViewWithTag("mazsdk_prefs_login_option_img");
                    holder.mImgView = imgView;

                    // Set the logout view
                    logoutView = (TextView) listItemView.findViewWithTag("mazsdk_prefs_login_option_logout");
                    holder.mLogoutTextView = logoutView;
                    
                    shareTypeView = (TextView) listItemView.findViewWithTag("mazsdk_prefs_login_option_sharetype");
                    holder.mSharingOptionTextView = shareTypeView;

                    listItemView.setTag(holder);
                } else {
                    // A recycled row already carries its holder from the branch above.
                    listItemView = convertView;

                    ViewHolder holder = (ViewHolder) listItemView.getTag();
                    imgView = holder.mImgView;
                    logoutView = holder.mLogoutTextView;
                    shareTypeView = holder.mSharingOptionTextView;
                }

                String shareTypeText = null;
                boolean isLoggedIn = false;
                // The icon is set on every bind, because a recycled row may show another option's
                // icon.
                imgView.setImageDrawable(SharingOptionsData.getInstance().getImageForOptionType(kLoginOptions[position]));
                // The label and login state come from the option at this position; the state is
                // read live from the matching helper.
                switch (kLoginOptions[position]) {
                    case EVERNOTE:
                        shareTypeText = StreamUtils.getInstance().getStringFromKey("mazsdk_evernote");
                        isLoggedIn = EvernoteHelper.getInstance(listItemView.getContext()).isLoggedIn();
                        break;
                    case LINKEDIN:
                        shareTypeText = StreamUtils.getInstance().getStringFromKey("mazsdk_linkedin");
                        isLoggedIn = LinkedInHelper.getInstance(listItemView.getContext()).isLoggedIn();
                        break;
                    case TUMBLR:
                        shareTypeText = StreamUtils.getInstance().getStringFromKey("mazsdk_tumblr");
                        isLoggedIn = TumblrHelper.getInstance(listItemView.getContext()).isLoggedIn();
                        break;
                    case TWITTER:
                        shareTypeText = StreamUtils.getInstance().getStringFromKey("mazsdk_twitter");
                        isLoggedIn = TwitterHelper.getInstance(listItemView.getContext()).isLoggedIn();
                        break;
                }

                // Set the text
                shareTypeView.setText(shareTypeText);

                // A logged-in network offers logout, any other offers login, which matches what
                // onListItemClick does on tap.
                if (isLoggedIn) {
                    logoutView.setText(StreamUtils.getInstance().getStringFromKey("mazsdk_logout"));
                } else {
                    logoutView.setText(StreamUtils.getInstance().getStringFromKey("mazsdk_login"));
                }

                return listItemView;
            }

            /**
             * Cached subviews of one login row.
             */
            class ViewHolder {
                public ImageView mImgView;
                public TextView mSharingOptionTextView;
                public TextView mLogoutTextView;
            }
        }
    }

    /**
     * Lists the share targets. Five of them have a checkbox bound to a boolean preference; the
     * others show no checkbox.
     */
    public static class OptionsSharingFragment extends ListFragment {
        /**
         * Row order; list positions index this array.
         */
        private final StreamArcOptionType[] kSharingOptions = {StreamArcOptionType.STREAM, StreamArcOptionType.CAMERA, StreamArcOptionType.EMAIL, StreamArcOptionType.MESSAGE, StreamArcOptionType.TWITTER, StreamArcOptionType.EVERNOTE, StreamArcOptionType.PINTEREST, StreamArcOptionType.LINKEDIN, StreamArcOptionType.CLIPBOARD, StreamArcOptionType.TUMBLR};
        /**
         * Kept so the adapter stays reachable after setListAdapter.
         */
        private OptionsSharingListAdapter mAdapter = null;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            int resourceId = StreamUtils.getInstance().getLayoutFromKey("mazsdk_prefs_sharing_login_options");
            return inflater.inflate(resourceId, container, false);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            mAdapter = new OptionsSharingListAdapter(getActivity());
            setListAdapter(mAdapter);
        }

        /**
         * Serves as the shared listener for every checkbox and finds the preference key through a
         * tag on the checkbox's parent.
         */
        class OptionsSharingListAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
            private LayoutInflater mLayoutInflater;

            public OptionsSharingListAdapter(Activity ac){
                // Inflate this view using Activity'context intead of the application's context.
                // If the activity is gone, this data is also gone.
                mLayoutInflater = (LayoutInflater) ac.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            @Override
            public int getCount() {
                return kSharingOptions.length;
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View listItemView = null;
                ImageView imgView = null;
                TextView shareTypeView = null;
                CheckBox checkBox = null;

                // Inflate the view if it is null else resuse the convertView
                if (convertView == null) {
                    // Inflate the view again from the xml file
                    int resId = StreamUtils.getInstance().getLayoutFromKey("mazsdk_prefs_sharing_option_listitem");
                    // Inflated with no parent, so the ListView supplies the row's layout params.
                    listItemView = mLayoutInflater.inflate(resId, null);

                    ViewHolder holder = new ViewHolder();

                    // Set the image
                    imgView = (ImageView) listItemView.findViewWithTag("mazsdk_prefs_sharing_option_img");
                    holder.mImgView = imgView;

                    // Set the checkbox
                    checkBox = (CheckBox) listItemView.findViewWithTag("mazsdk_prefs_sharing_option_cb");
                    holder.mCheckBox = checkBox;
                    
                    shareTypeView = (TextView) listItemView.findViewWithTag("mazsdk_prefs_sharing_option_sharetype");
                    holder.mSharingOptionTextView = shareTypeView;

                    // A recycled row brings back this holder in the else branch.
                    listItemView.setTag(holder);
                } else {
                    listItemView = convertView;

                    ViewHolder holder = (ViewHolder) listItemView.getTag();
                    imgView = holder.mImgView;
                    checkBox = holder.mCheckBox;
                    shareTypeView = holder.mSharingOptionTextView;
                }

                // Stays null only if an option matched no case; every entry in kSharingOptions has
                // one.
                String shareTypeText = null;

                imgView.setImageDrawable(SharingOptionsData.getInstance().getImageForOptionType(kSharingOptions[position]));

                // Only options given a prefKey get a toggle; CAMERA, CLIPBOARD, EMAIL, MESSAGE and
                // STREAM leave it null.
                String prefKey = null;
                switch (kSharingOptions[position]) {
                    case EVERNOTE:
                        shareTypeText = StreamUtils.getInstance().getStringFromKey("mazsdk_evernote");
                        prefKey = "mazsdk_evernotepref";
                        break;
                    case LINKEDIN:
                        shareTypeText = StreamUtils.getInstance().getStringFromKey("mazsdk_linkedin");
                        prefKey = "mazsdk_linkedinpref";
                        break;
                    case TUMBLR:
                        shareTypeText = StreamUtils.getInstance().getStringFromKey("mazsdk_tumblr");
                        prefKey = "mazsdk_tmblrpref";
                        break;
                    case TWITTER:
                        shareTypeText = StreamUtils.getInstance().getStringFromKey("mazsdk_twitter");
                        prefKey = "mazsdk_twitterpref";
                        break;
                    case PINTEREST:
                        shareTypeText = StreamUtils.getInstance().getStringFromKey("mazsdk_pinterest");
                        prefKey = "mazsdk_pinterestpref";
                        break;
                    case CAMERA:
                        shareTypeText = StreamUtils.getInstance().getStringFromKey("mazsdk_camera");
                        break;
                    case CLIPBOARD:
                        shareTypeText = StreamUtils.getInstance().getStringFromKey("mazsdk_clipboard");
                        break;
                    case EMAIL:
                        shareTypeText = StreamUtils.getInstance().getStringFromKey("mazsdk_email");
                        break;
                    case MESSAGE:
                        shareTypeText = StreamUtils.getInstance().getStringFromKey("mazsdk_msg");
                        break;
                    case STREAM:
                        shareTypeText = StreamUtils.getInstance().getStringFromKey("mazsdk_stream");
                        break;
                }

                // Set the text
                shareTypeView.setText(shareTypeText);

                // Based on the key, figure out where the data needs to be saved
                if (prefKey != null) {
                    // Missing preferences default to true, so a target counts as enabled until the
                    // user unchecks it.
                    boolean checkSelected = StreamUtils.getInstance().getPreferences().getBoolean(prefKey, true);
                    checkBox.setVisibility(View.VISIBLE);
                    // A recycled row still has the listener and tag of its previous option, so
                    // the listener is cleared before the stored state is shown.
                    checkBox.setOnCheckedChangeListener(null);
                    checkBox.setChecked(checkSelected);
                    // The checkbox's parent carries the tag so onCheckedChanged can go from the
                    // checkbox that fired to its preference key and sharing type.
                    View checkBoxParent = (View) checkBox.getParent();
                    CheckBoxParentTag cbParentTag = (CheckBoxParentTag) checkBoxParent.getTag();
                    // An existing tag on a recycled row is reused and overwritten instead of a new
                    // one being created.
                    if (cbParentTag == null) {
                        cbParentTag = new CheckBoxParentTag();
                    }
                    cbParentTag.mSharingType = kSharingOptions[position];
                    cbParentTag.mPrefKey = prefKey;

                    checkBoxParent.setTag(cbParentTag);
                    // This adapter is the listener for every toggle; it tells rows apart only by
                    // the parent tag.
                    checkBox.setOnCheckedChangeListener(this);
                } else {
                    // INVISIBLE rather than GONE keeps the space, so rows with and without toggles
                    // line up.
                    checkBox.setVisibility(View.INVISIBLE);
                }

                return listItemView;
            }

            /**
             * Writes the new state under the row's key, then tells SharingOptionsData which target
             * changed.
             */
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // buttonView is a checkbox
                View parentView = (View) buttonView.getParent();
                CheckBoxParentTag parentTag = (CheckBoxParentTag) parentView.getTag();
                SharedPreferences.Editor editor = StreamUtils.getInstance().getPrefsEditor();
                editor.putBoolean(parentTag.mPrefKey, isChecked);
                // commit writes synchronously, so the value is stored before SharingOptionsData is
                // told of the change.
                editor.commit();
                SharingOptionsData.getInstance().enableStateChanged(parentTag.mSharingType, isChecked);
            }

            /**
             * Cached subviews of one sharing row.
             */
            class ViewHolder {
                public ImageView mImgView;
                public CheckBox mCheckBox;
                public TextView mSharingOptionTextView;
            }

            /**
             * Row binding kept on the checkbox's parent: the preference key to write and the
             * target to report.
             */
            class CheckBoxParentTag {
                public String mPrefKey;
                public StreamArcOptionType mSharingType;
            }
        }
    }

    /**
     * The layout chooses the mode. A view tagged OPTIONS_FRAG_CONTAINER_TAG means one pane with a
     * fragment container; no such view means two panes declared in the layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout resource is looked up by key through StreamUtils.
        setContentView(StreamUtils.getInstance().getLayoutFromKey(ACTIVITY_RESOURCE_FILE_NAME));

        // Try to figure out it there is only one fragment portion that needs to be added to the prefs
        mStreamFragmentContainerView = getWindow().getDecorView().findViewWithTag(OPTIONS_FRAG_CONTAINER_TAG);

        // update the action bar
        ActionBar actionBar = getActionBar();
        // The home button is handled in onOptionsItemSelected.
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        // Restores a pending login check, so onResume still reacts after the activity is
        // recreated.
        if (savedInstanceState != null) {
            mCheckForUserLogin = savedInstanceState.getBoolean("mazsdk_stream_userlogincheck");
        }

        // In one pane the header list is added only on a fresh start. After recreation the
        // fragment manager restores it together with any content fragment and the back stack.
        if (mStreamFragmentContainerView != null) {
            // Only one fragment needs to be attached to this container
            mIsTwoPaneLayout = false;
            // If a new instance then create a new fragment as needed depending on the screen size.
            if (savedInstanceState == null) {
                // add the first fragment
                StreamOptionHeaderFragment firstFragment = new StreamOptionHeaderFragment();

                // In case this activity was started with special instructions from an Intent,
                // pass the Intent's extras to the fragment as arguments
                firstFragment.setArguments(getIntent().getExtras());

                // Add the fragment to the top level container
                getFragmentManager().beginTransaction().add(mStreamFragmentContainerView.getId(), firstFragment, STREAM_HEADER_FRAG_TAG).commit();
            }
        } else {
            // Both panes come from the layout itself
            mIsTwoPaneLayout = true;
        }
    }

    /**
     * Runs when returning from the login activity. If the check is pending and the user is now
     * logged in, the account row is selected, which opens the account page.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Without a pending check, resuming changes nothing.
        if (mCheckForUserLogin) {
            // Check if the user is logged in
            if (StreamData.getInstance().isUserLoggedIn()) {     // If the user logged in, select the account row
                // The check is done once, so a later resume does not push the account page again.
                mCheckForUserLogin = false;
                // In one pane this goes through onHeaderSelected, which pushes the account page;
                // in two panes it selects the row in the header fragment.
                selectAccountHeader(true);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Saves the pending login flag that onCreate reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("mazsdk_stream_userlogincheck", mCheckForUserLogin);
    }
    
    /**
     * Returns true for every item, so the framework does nothing further with any menu item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home in one pane with a content fragment on top pops back to the list; in two panes,
            // or with only the list showing, it finishes the activity.
            case android.R.id.home:
                // For a tabled layout, just quit
                if (!isTwoPaneLayout()) {
                    // If there are back fragments on the stack, just pop them
                    Fragment contentFrag = getFragmentManager().findFragmentByTag(STREAM_CONTENT_FRAG_TAG);
                    if (contentFrag != null) {
                        // This break leaves the switch, so finish is skipped after popping.
                        getFragmentManager().popBackStack();
                        break;
                    }
                }

                finish();
                break;
            default:
                break;
        }
        return true;
    }


    /**
     * Updates the account row after a login or logout. In two panes the header fragment handles
     * it; in one pane the account page is pushed, or the current content is popped back to the
     * list.
     */
    void selectAccountHeader(boolean shouldSelect) {
        if (isTwoPaneLayout()) {
            StreamOptionHeaderFragment streamOptionsFrag = (StreamOptionHeaderFragment) getFragmentManager().findFragmentByTag(STREAM_HEADER_FRAG_TAG);
            // Needs the header fragment to be registered under STREAM_HEADER_FRAG_TAG; if it is
            // missing, this call fails on null.
            streamOptionsFrag.selectAccountRow(shouldSelect);
        } else {
            // User needs to be going to the Accounts fragment.
            if (shouldSelect) {
                // Goes back through onHeaderSelected, which pushes the account page now that the
                // user is logged in.
                onHeaderSelected(StreamOptionType.OPTIONS_ACCOUNT);
            } else {
                // There is nothing else to do, because the user did not log in.
                getFragmentManager().popBackStack();
            }
        }
    }
    
    /**
     * Central handler for a row choice. It decides whether another activity opens and whether
     * content changes. In two panes the content fragment always gets the option; in one pane a new
     * content fragment is pushed only for options that have a page.
     */
    public void onHeaderSelected(StreamOptionType optionType) {
        // true means no content fragment is pushed in one pane; only the account, login and
        // sharing options set it to false.
        boolean skipSecondFragmentForSingleLayout = true;
        // Figure out what to do next depending on the header selection.
        switch (optionType) {
            case OPTIONS_ACCOUNT:
                // Not logged in yet: show the login screen and check again on resume
                if (!StreamData.getInstance().isUserLoggedIn()) {
                    // Opens the login screen instead of an account page; mCheckForUserLogin makes
                    // onResume select the account row once the user returns logged in.
                    StreamLoginActivity.createAndShow(this);
                    skipSecondFragmentForSingleLayout = true;
                    mCheckForUserLogin = true;
                } else {
                    // A logged-in user gets the account page.
                    skipSecondFragmentForSingleLayout = false;
                }
                break;
            // Both option lists always have a content page.
            case OPTIONS_LOGIN:
            case OPTIONS_SHARING:
                skipSecondFragmentForSingleLayout = false;
                break;
            // The legal rows open a web activity; in two panes the content fragment then shows the
            // blank page for them.
            case OPTIONS_TERMS_OF_SERVICE:
                // Show terms of service
                skipSecondFragmentForSingleLayout = true;
                StreamUtils.getInstance().showWebActivity(this, "http://app.example/legal/terms", null, true);
                break;
            case OPTIONS_PRIVACY_POLICY:
                // Show privacy policy
                skipSecondFragmentForSingleLayout = true;
                StreamUtils.getInstance().showWebActivity(this, "http://app.example/legal/privacy", null, true);
                break;
            default:
                // Just get out of there for all other cases.
                skipSecondFragmentForSingleLayout = true;
                break;
        }

        // In two panes every option, UNKNOWN included, goes to the content fragment, which decides
        // what to show and skips repeats.
        if (isTwoPaneLayout()) {
            // Access the second fragment
            StreamOptionContentFragment streamOptionsFrag = (StreamOptionContentFragment) getFragmentManager().findFragmentByTag(STREAM_CONTENT_FRAG_TAG);
            // Needs the content fragment registered under STREAM_CONTENT_FRAG_TAG in the two-pane
            // layout.
            streamOptionsFrag.updateContentView(optionType);
        } else if (!skipSecondFragmentForSingleLayout) {  // Don't continue if skipSecondFragmentForSingleLayout
            // Instantiate a new fragment
            StreamOptionContentFragment newFragment = new StreamOptionContentFragment();

            // Pass the position as an instruction for new fragment
            Bundle args = new Bundle();
            // The content fragment reads this argument in onCreateView. Example: OPTIONS_SHARING
            // goes in as 3 and comes out as OPTIONS_SHARING again.
            args.putInt(SAVEDDATA_CONTENT_POSITION, optionType.getValue());
            newFragment.setArguments(args);

            // The new fragment replaces whatever the single container holds and is added to the
            // back stack. Back, the home button and selectAccountHeader(false) can then pop back
            // to the header list.
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            // Replace whatever is in the fragment_container view with this fragment
            transaction.replace(mStreamFragmentContainerView.getId(), newFragment, STREAM_CONTENT_FRAG_TAG);

            // Add the transaction to the back stack so that pressing back button will take you to the previous fragment. 
            transaction.addToBackStack(null);

            // Commit the transaction
            transaction.commit();
        }
    }

    /**
     * Fixed in onCreate; fragments use it to choose between highlighting rows, setting titles and
     * pushing fragments.
     */
    public boolean isTwoPaneLayout() {
        return mIsTwoPaneLayout;
    }

    /**
     * With isKey true the argument is looked up as a string key; with false it is shown as is, as
     * with the user name used as the account page title.
     */
    public void setTitleForActivity(String stringKey, boolean isKey) {
        setTitle(isKey ? StreamUtils.getInstance().getStringFromKey(stringKey) : stringKey);
    }

}
