/*
 * Keeps, as a lazily created singleton, a priority order of nine sharing options, persisted in
 * shared preferences as one slot index per option, and builds the ordered icon lists for the
 * sharing arc from it. The constructor loads that order, remapping every slot through
 * updatePosFrom_4_4 when a marker key is present. increasePriorityForOption moves a used option to
 * the front and writes the whole order back. The three arc builders take either the prioritized
 * enabled list or a fixed stream list and interleave it with fixed clip actions. Per-option
 * four-letter keys derive resource names, tags and preference keys.
 */
package com.zalnolin.mazsdk;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

class SharingOptionsData {

    private static final Object mLockObject = new Object();
    /**
     * Size of the priority array: one slot per option the constructor places, with STREAM and the
     * clip actions kept out.
     */
    private static final int SHARING_OPTIONS_EXCEPT_STREAM = 9;
    /**
     * Created under mLockObject on the first getInstance call and kept for the process.
     */
    private static SharingOptionsData mInstance = null;

    // Sharing options ordered by priority
    private StreamArcOptionType[] mSharingOptionsPriorityList = null;

    /**
     * Reads each option's stored slot index from preferences; each stored int is an array index,
     * so every value must lie in 0 to 8.
     */
    private SharingOptionsData() {
        mSharingOptionsPriorityList = new StreamArcOptionType[SHARING_OPTIONS_EXCEPT_STREAM];
        boolean isUpdate = false;

        SharedPreferences sharedPref = StreamUtils.getInstance().getPreferences();
        // The remap branch is chosen by the mere presence of this key with any value other than
        // -1.
        if(sharedPref.getInt("mazsdk_enbld_priority_pref", -1) != -1){
            isUpdate = true;
        }
        // The marker key is removed and committed before remapping, so the next construction that
        // reads these preferences takes the plain branch.
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove("mazsdk_strm_priority_pref");
        editor.remove("mazsdk_enbld_priority_pref");
        editor.commit();

        // The remap branch writes its result back at the end, so later loads read the swapped
        // slots directly. With no stored keys the plain branch's defaults give the order EMAIL,
        // MESSAGE, TWITTER, EVERNOTE, PINTEREST, CAMERA, LINKEDIN, CLIPBOARD, TUMBLR.
        if(isUpdate){
            updatePosFrom_4_4("mazsdk_mail_priority_pref",   0, StreamArcOptionType.EMAIL);
            updatePosFrom_4_4("mazsdk_twtr_priority_pref",  1, StreamArcOptionType.TWITTER);
            updatePosFrom_4_4("mazsdk_mssg_priority_pref",    2, StreamArcOptionType.MESSAGE);
            updatePosFrom_4_4("mazsdk_pint_priority_pref",   3, StreamArcOptionType.PINTEREST);
            updatePosFrom_4_4("mazsdk_enot_priority_pref",    4, StreamArcOptionType.EVERNOTE);
            updatePosFrom_4_4("mazsdk_lkdn_priority_pref", 5, StreamArcOptionType.LINKEDIN);
            updatePosFrom_4_4("mazsdk_albm_priority_pref", 6, StreamArcOptionType.CAMERA);
            updatePosFrom_4_4("mazsdk_tblr_priority_pref", 7, StreamArcOptionType.TUMBLR);
            updatePosFrom_4_4("mazsdk_cbrd_priority_pref",  8, StreamArcOptionType.CLIPBOARD);

            storeUpdatedPriorityListInPref();
        }else{
            // Copying default preference values
            mSharingOptionsPriorityList[sharedPref.getInt("mazsdk_mail_priority_pref",  0)] = StreamArcOptionType.EMAIL;
            mSharingOptionsPriorityList[sharedPref.getInt("mazsdk_mssg_priority_pref",   1)] = StreamArcOptionType.MESSAGE;
            mSharingOptionsPriorityList[sharedPref.getInt("mazsdk_twtr_priority_pref",  2)] = StreamArcOptionType.TWITTER;
            mSharingOptionsPriorityList[sharedPref.getInt("mazsdk_enot_priority_pref",   3)] = StreamArcOptionType.EVERNOTE;
            mSharingOptionsPriorityList[sharedPref.getInt("mazsdk_pint_priority_pref",  4)] = StreamArcOptionType.PINTEREST;
            mSharingOptionsPriorityList[sharedPref.getInt("mazsdk_albm_priority_pref",   5)] = StreamArcOptionType.CAMERA;
            mSharingOptionsPriorityList[sharedPref.getInt("mazsdk_lkdn_priority_pref",  6)] = StreamArcOptionType.LINKEDIN;
            mSharingOptionsPriorityList[sharedPref.getInt("mazsdk_cbrd_priority_pref",7)] = StreamArcOptionType.CLIPBOARD;
            mSharingOptionsPriorityList[sharedPref.getInt("mazsdk_tblr_priority_pref",  8)] = StreamArcOptionType.TUMBLR;
        }
    }

    public static SharingOptionsData getInstance() {

        synchronized (mLockObject) {
            if (mInstance == null) {
                mInstance = new SharingOptionsData();
            }
        }

        return mInstance;
    }

    /**
     * Swaps adjacent pairs of positions: 0 becomes 1, 1 becomes 0, 6 becomes 7, 7 becomes 6. The
     * last slot, 8, has no partner and stays.
     */
    private void updatePosFrom_4_4(String prefKey, int defValue, StreamArcOptionType optionType){
        SharedPreferences sharedPref = StreamUtils.getInstance().getPreferences();
        // The default only applies when this option has no stored slot yet; it is then swapped
        // like a stored value, so EMAIL's default 0 lands in slot 1.
        int valueFromPref = sharedPref.getInt(prefKey, defValue);
        if(valueFromPref % 2 == 0){
            // Capping at 8 keeps the index inside the nine-slot array, since 8 + 1 would be out of
            // bounds.
            valueFromPref = Math.min(valueFromPref + 1, SHARING_OPTIONS_EXCEPT_STREAM - 1);
        }else{
            valueFromPref -= 1;
        }
        mSharingOptionsPriorityList[valueFromPref] = optionType;
    }

    // Get list of enabled sharing options
    private ArrayList<StreamArcOptionType> getEnabledSharingOptionsForStream()
    {
        // Order here is fixed and ignores the priority array; EMAIL, MESSAGE, CAMERA and CLIPBOARD
        // are always added, so the list holds 4 to 9 entries.
        ArrayList<StreamArcOptionType> enabledOptions = new ArrayList<StreamArcOptionType>();

        // First two items will be email and Message
        enabledOptions.add(StreamArcOptionType.EMAIL);
        enabledOptions.add(StreamArcOptionType.MESSAGE);

        if(getEnabledStateForOption(StreamArcOptionType.TWITTER)) {
            enabledOptions.add(StreamArcOptionType.TWITTER);
        }

        if(getEnabledStateForOption(StreamArcOptionType.EVERNOTE)) {
            enabledOptions.add(StreamArcOptionType.EVERNOTE);
        }

        if(getEnabledStateForOption(StreamArcOptionType.PINTEREST)) {
            enabledOptions.add(StreamArcOptionType.PINTEREST);
        }

        enabledOptions.add(StreamArcOptionType.CAMERA);

        if(getEnabledStateForOption(StreamArcOptionType.LINKEDIN)) {
            enabledOptions.add(StreamArcOptionType.LINKEDIN);
        }

        enabledOptions.add(StreamArcOptionType.CLIPBOARD);

        if(getEnabledStateForOption(StreamArcOptionType.TUMBLR)) {
            enabledOptions.add(StreamArcOptionType.TUMBLR);
        }

        return enabledOptions;
    }


    // Get prioritized array list from prefs, only enabled sharing options
    private ArrayList<StreamArcOptionType> getPrioritizedEnabledSharingOptions() {
        ArrayList<StreamArcOptionType> enabledOptions = new ArrayList<StreamArcOptionType>();

        // Walking slots from 0 upward keeps priority order in the result while dropping options
        // whose enabled flag is off.
        for (int i = 0; i < mSharingOptionsPriorityList.length; i++) {
            if(getEnabledStateForOption(mSharingOptionsPriorityList[i])) {
                enabledOptions.add(mSharingOptionsPriorityList[i]);
            }
        }

        return enabledOptions;
    }

    private ArrayList<StreamArcOptionType> getArrayList(StreamArcOptionType[] sharingOptions)
    {
        // Capacity is the array length, and entries keep their array order.
        ArrayList<StreamArcOptionType> sharingOptionsList = new ArrayList<StreamArcOptionType>(sharingOptions.length);

        for (int k = 0; k < sharingOptions.length; k++) {
            sharingOptionsList.add(sharingOptions[k]);
        }

        return sharingOptionsList;
    }

    // For create clip: stream option followed by the prioritized enabled sharing options
    public ArrayList<StreamArcOptionType> getEnabledSharingOptionsForCreateClip() {

        ArrayList<StreamArcOptionType> prioritizedEnabledOptions = getPrioritizedEnabledSharingOptions();

        int enabledOptionsSize = prioritizedEnabledOptions.size();
        // One extra slot holds STREAM at index 0.
        StreamArcOptionType[] enabledOptions = new StreamArcOptionType[enabledOptionsSize + 1];

        // Create left to right, bottom to top arrangement of enabled sharing+stream option.
        // Appending stream icon to the beginnning of sharing sheet
        enabledOptions[0] = StreamArcOptionType.STREAM;

        // Spread out the odd/even numbered lists in left to right, bottom to top arrangement
        int midForEvenEnabledOptions = (enabledOptionsSize + 1) / 2;
        // Even-indexed entries (0, 2, 4, ...) fill positions 1 upward, so the top-priority option
        // sits right after STREAM.
        for(int i=1; i <= midForEvenEnabledOptions; i++){
            enabledOptions[i] = prioritizedEnabledOptions.get(i*2-2);
        }

        // Odd-indexed entries fill from the last slot backward. For 5 entries l0 to l4 the result
        // is STREAM, l0, l2, l4, l3, l1, so l1 ends up last; with 0 entries only STREAM is
        // returned.
        int ind = enabledOptionsSize;
        int midForOddEnabledOptions = (enabledOptionsSize / 2);
        for(int i=0; i < midForOddEnabledOptions; i++){
            enabledOptions[ind] = prioritizedEnabledOptions.get(i*2+1);
            ind--;
        }

        return getArrayList(enabledOptions);
    }

    // For clips added to stream
    public ArrayList<StreamArcOptionType> getBrandClipEnabledSharingOptions() {

        // Uses the fixed stream order, not the priority array.
        ArrayList<StreamArcOptionType> prioritizedEnabledOptions = getEnabledSharingOptionsForStream();

        int enabledOptionsSize = prioritizedEnabledOptions.size();
        // Three extra slots: go-to-source, flag and restream.
        StreamArcOptionType[] enabledOptions = new StreamArcOptionType[enabledOptionsSize + 3];

        // Go-to-source first, restream last
        enabledOptions[0] = StreamArcOptionType.CLIP_GO_TO_SOURCE;
        enabledOptions[enabledOptionsSize+2] = StreamArcOptionType.CLIP_RESTREAM;

        // Spread out the odd/even numbered lists in left to right, bottom to top arrangement
        int midForEvenEnabledOptions = (enabledOptionsSize + 1) / 2;
        // Declared outside the loop because its final value, mid + 1, is where CLIP_FLAG goes,
        // directly after the last even-indexed entry.
        int i = 0;
        for(i=1; i <= midForEvenEnabledOptions; i++){
            enabledOptions[i] = prioritizedEnabledOptions.get(i*2-2);
        }

        enabledOptions[i] = StreamArcOptionType.CLIP_FLAG;

        // Odd entries start at n + 1 because n + 2 already holds CLIP_RESTREAM. For 4 entries l0
        // to l3 the result is GO_TO_SOURCE, l0, l2, FLAG, l3, l1, RESTREAM.
        int ind = enabledOptionsSize+1;
        int midForOddEnabledOptions = (enabledOptionsSize / 2);
        for(int j=0; j < midForOddEnabledOptions; j++){
            enabledOptions[ind] = prioritizedEnabledOptions.get(j*2+1);
            ind--;
        }

        return getArrayList(enabledOptions);
    }

    /**
     * Same layout as getBrandClipEnabledSharingOptions, with CLIP_DELETE in the middle and no
     * restream slot.
     */
    public ArrayList<StreamArcOptionType> getBrandUserClipEnabledSharingOptions() {

        ArrayList<StreamArcOptionType> prioritizedEnabledOptions = getEnabledSharingOptionsForStream();

        int enabledOptionsSize = prioritizedEnabledOptions.size();
        StreamArcOptionType[] enabledOptions = new StreamArcOptionType[enabledOptionsSize + 2];

        // Go-to-source first
        enabledOptions[0] = StreamArcOptionType.CLIP_GO_TO_SOURCE;

        // Spread out the odd/even numbered lists in left to right, bottom to top arrangement
        int midForEvenEnabledOptions = (enabledOptionsSize + 1) / 2;
        int i = 0;
        for(i=1; i <= midForEvenEnabledOptions; i++){
            enabledOptions[i] = prioritizedEnabledOptions.get(i*2-2);
        }

        enabledOptions[i] = StreamArcOptionType.CLIP_DELETE;

        // Here n + 1 is the last slot. For 5 entries l0 to l4 the result is GO_TO_SOURCE, l0, l2,
        // l4, DELETE, l3, l1.
        int ind = enabledOptionsSize+1;
        int midForOddEnabledOptions = (enabledOptionsSize / 2);
        for(int j=0; j < midForOddEnabledOptions; j++){
            enabledOptions[ind] = prioritizedEnabledOptions.get(j*2+1);
            ind--;
        }

        return getArrayList(enabledOptions);
    }

    public void enableStateChanged(StreamArcOptionType sharingType, boolean enabled) {
    }

    // When any sharing option is used to share/post stuff and we require to update their
    // priority accordingly
    public void increasePriorityForOption(StreamArcOptionType optionType) {

        // Ignore stream and clip options, they are not in the priority list
        if (optionType == StreamArcOptionType.STREAM ||
                optionType == StreamArcOptionType.CLIP_DELETE ||
                optionType == StreamArcOptionType.CLIP_FLAG ||
                optionType == StreamArcOptionType.CLIP_GO_TO_SOURCE ||
                optionType == StreamArcOptionType.CLIP_RESTREAM) {
            return;
        }

        // The front slot; the chosen option is always moved here, not up by one.
        int highestPriorityLoc = 0;

        // A type with no slot in the array matches nothing, so the loop ends with no change and
        // nothing is stored.
        for (int i = 0; i < mSharingOptionsPriorityList.length; i++) {

            if (mSharingOptionsPriorityList[i] == optionType) {

                // If already at position 0, don't do anything here
                if(i == highestPriorityLoc){
                    return;
                }

                // Shifts every earlier entry one slot right, overwriting the option's own slot.
                // For A, B, C, D and option C, this gives C, A, B, D.
                for (int j = i - 1; j >= highestPriorityLoc; j--) {
                    mSharingOptionsPriorityList[j + 1] = mSharingOptionsPriorityList[j];
                }

                mSharingOptionsPriorityList[highestPriorityLoc]= optionType;

                // Persisting after each move keeps the stored slot indexes in step with the array,
                // which the constructor reads back.
                storeUpdatedPriorityListInPref();

                break;
            }
        }
    }

    /**
     * Writes each option's current array index under the same keys the constructor reads, then
     * commits synchronously.
     */
    private void storeUpdatedPriorityListInPref() {

        SharedPreferences.Editor prefEditor = StreamUtils.getInstance().getPrefsEditor();

        for (int i = 0; i < mSharingOptionsPriorityList.length; i++) {
            String prefKey = null;

            switch (mSharingOptionsPriorityList[i]) {
                case EMAIL:
                    prefKey = "mazsdk_mail_priority_pref";
                    break;
                case MESSAGE:
                    prefKey = "mazsdk_mssg_priority_pref";
                    break;
                case TWITTER:
                    prefKey = "mazsdk_twtr_priority_pref";
                    break;
                case CAMERA:
                    prefKey = "mazsdk_albm_priority_pref";
                    break;
                case PINTEREST:
                    prefKey = "mazsdk_pint_priority_pref";
                    break;
                case EVERNOTE:
                    prefKey = "mazsdk_enot_priority_pref";
                    break;
                case TUMBLR:
                    prefKey = "mazsdk_tblr_priority_pref";
                    break;
                case CLIPBOARD:
                    prefKey = "mazsdk_cbrd_priority_pref";
                    break;
                case LINKEDIN:
                    prefKey = "mazsdk_lkdn_priority_pref";
                    break;
            }

            // Entries whose type has no case above get no key and are skipped.
            if (prefKey != null) {
                prefEditor.putInt(prefKey, i);
            }
        }

        // Saving the updated priority of the sharing options in preference
        prefEditor.commit();
    }

    /**
     * Returns the four-letter segment shared by this option's preference, tag and resource keys;
     * types with no case return null.
     */
    private String getKeyForOptionType(StreamArcOptionType sharingType)
    {
        String iconKey = null;

        switch (sharingType) {
            case EMAIL:
                iconKey = "mail";
                break;
            case MESSAGE:
                iconKey = "mssg";
                break;
            case TWITTER:
                iconKey = "twtr";
                break;
            case CAMERA:
                iconKey = "albm";
                break;
            case PINTEREST:
                iconKey = "pint";
                break;
            case EVERNOTE:
                iconKey = "enot";
                break;
            case TUMBLR:
                iconKey = "tblr";
                break;
            case CLIPBOARD:
                iconKey = "cbrd";
                break;
            case LINKEDIN:
                iconKey = "lkdn";
                break;
            case STREAM:
                iconKey = "strm";
                break;
            case CLIP_RESTREAM:
                iconKey = "rstr";
                break;
            case CLIP_DELETE:
                iconKey = "tras";
                break;
            case CLIP_FLAG:
                iconKey = "flag";
                break;
            case CLIP_GO_TO_SOURCE:
                iconKey = "sorc";
                break;
        }

        return iconKey;
    }

    /**
     * Builds the tag from the option's key segment, e.g. EMAIL gives "mazsdk_mail_tag".
     */
    public String getTagForOptionType(StreamArcOptionType sharingType) {

        return "mazsdk_" + getKeyForOptionType(sharingType) + "_tag";
    }

    /**
     * Looks up the arc icon resource by name, e.g. TWITTER gives "mazsdk_sharing_arc_icon_twtr".
     */
    public Drawable getImageForOptionType(StreamArcOptionType sharingType){

        String iconKey = "mazsdk_sharing_arc_icon_" + getKeyForOptionType(sharingType);
        return StreamUtils.getInstance().getDrawableFromKey(iconKey);
    }

    /**
     * Returns the key of the post-success message, not the message text.
     */
    public String getPostingMsgKeyForOptionType(StreamArcOptionType sharingType) {

        return "mazsdk_post_success_" + getKeyForOptionType(sharingType);
    }

    /**
     * Unlike getPostingMsgKeyForOptionType, this resolves the key to the string itself through
     * StreamUtils.
     */
    public String getSharingSheetPostButtonLabel(StreamArcOptionType sharingType)
    {
        String stringKey = "mazsdk_sharing_sheet_post_button_" + getKeyForOptionType(sharingType);
        return StreamUtils.getInstance().getStringFromKey(stringKey);
    }

    /**
     * Decides which options appear in both the prioritized and the stream lists.
     */
    public boolean getEnabledStateForOption(StreamArcOptionType sharingType)
    {
        boolean enabled = false;

        SharedPreferences sharedPref = StreamUtils.getInstance().getPreferences();

        // Options with no toggle are always on; types with no case stay false.
        switch (sharingType) {
            case EMAIL:
            case MESSAGE:
            case CAMERA:
            case CLIPBOARD:
            case STREAM:
            case CLIP_RESTREAM:
            case CLIP_DELETE:
            case CLIP_FLAG:
            case CLIP_GO_TO_SOURCE:
                enabled = true;
                break;
            // Each network-backed option has its own boolean preference, and a missing value
            // counts as enabled.
            case TWITTER:
                enabled = sharedPref.getBoolean("mazsdk_twitterpref", true);
                break;
            case PINTEREST:
                enabled = sharedPref.getBoolean("mazsdk_pinterestpref", true);
                break;
            case EVERNOTE:
                enabled = sharedPref.getBoolean("mazsdk_evernotepref", true);
                break;
            case TUMBLR:
                enabled = sharedPref.getBoolean("mazsdk_tmblrpref", true);
                break;
            case LINKEDIN:
                enabled = sharedPref.getBoolean("mazsdk_linkedinpref", true);
                break;
        }

        return enabled;
    }
}
