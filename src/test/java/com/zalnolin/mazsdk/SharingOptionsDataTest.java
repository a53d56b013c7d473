/*
 * Checks the order of the three sharing-option lists that SharingOptionsData builds from the SDK
 * preferences, and how it stores, reads back and translates priorities. Preferences are written
 * through StreamUtils with commit(), and then fresh() drops the singleton so that getInstance()
 * builds a new object that reads them. The tests check the default lists, the icons and
 * post-button labels, targets that are turned off, a raised priority that is saved, and an older
 * stored layout that is translated once and then removed.
 */
package com.zalnolin.mazsdk;

import static com.zalnolin.mazsdk.StreamArcOptionType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SharingOptionsDataTest {

    /** A new instance, reading the SDK preferences as they are now. */
    private static SharingOptionsData fresh() throws Exception {
        // The field is static, so set(null, null) passes null as the target object and clears it;
        // if no field has this name, NoSuchFieldException fails the calling test.
        Field instance = SharingOptionsData.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        return SharingOptionsData.getInstance();
    }

    @Before
    public void reset() throws Exception {
        // Runs before each test, so no test starts with an object another test built or changed.
        fresh();
    }

    @Test
    public void defaultArrangementsWithIconsAndLabels() throws Exception {
        SharingOptionsData data = fresh();
        assertEquals(Arrays.asList(STREAM, EMAIL, TWITTER, PINTEREST, LINKEDIN, TUMBLR, CLIPBOARD, CAMERA, EVERNOTE, MESSAGE),
                data.getEnabledSharingOptionsForCreateClip());
        assertEquals(Arrays.asList(CLIP_GO_TO_SOURCE, EMAIL, TWITTER, PINTEREST, LINKEDIN, TUMBLR, CLIP_FLAG, CLIPBOARD, CAMERA, EVERNOTE,
                MESSAGE, CLIP_RESTREAM), data.getBrandClipEnabledSharingOptions());
        assertEquals(Arrays.asList(CLIP_GO_TO_SOURCE, EMAIL, TWITTER, PINTEREST, LINKEDIN, TUMBLR, CLIP_DELETE, CLIPBOARD, CAMERA, EVERNOTE,
                MESSAGE), data.getBrandUserClipEnabledSharingOptions());
        for (StreamArcOptionType option : StreamArcOptionType.values()) {
            // FACEBOOK is left out of the icon check; every other option must have an image.
            if (option != FACEBOOK) {
                assertNotNull(option.name(), data.getImageForOptionType(option));
            }
        }
        // Only the options in the create-clip list must have a label that is not empty.
        for (StreamArcOptionType option : data.getEnabledSharingOptionsForCreateClip()) {
            assertFalse(option.name(), data.getSharingSheetPostButtonLabel(option).isEmpty());
        }
        assertEquals("Tweet", data.getSharingSheetPostButtonLabel(TWITTER));
    }

    @Test
    public void disabledTargetsLeaveTheArrangements() throws Exception {
        // Both flags are committed before fresh() runs, so the new object reads them. The expected
        // orders below are not the defaults with two entries removed: EVERNOTE, CAMERA and
        // CLIPBOARD also move.
        StreamUtils.getInstance().getPrefsEditor().putBoolean("mazsdk_twitterpref", false).putBoolean("mazsdk_tmblrpref", false).commit();
        SharingOptionsData data = fresh();
        assertEquals(Arrays.asList(STREAM, EMAIL, EVERNOTE, CAMERA, CLIPBOARD, LINKEDIN, PINTEREST, MESSAGE),
                data.getEnabledSharingOptionsForCreateClip());
        assertEquals(Arrays.asList(CLIP_GO_TO_SOURCE, EMAIL, EVERNOTE, CAMERA, CLIPBOARD, CLIP_FLAG, LINKEDIN, PINTEREST, MESSAGE,
                CLIP_RESTREAM), data.getBrandClipEnabledSharingOptions());
    }

    @Test
    public void raisedPriorityIsStoredAndReadBack() throws Exception {
        SharingOptionsData data = fresh();
        // Raising LINKEDIN and then TUMBLR makes TUMBLR the second entry, right after STREAM, and
        // puts LINKEDIN last.
        data.increasePriorityForOption(LINKEDIN);
        data.increasePriorityForOption(TUMBLR);
        assertEquals(Arrays.asList(STREAM, TUMBLR, EMAIL, TWITTER, PINTEREST, CLIPBOARD, CAMERA, EVERNOTE, MESSAGE, LINKEDIN),
                data.getEnabledSharingOptionsForCreateClip());
        // Tumblr's priority is stored as 0; the -1 default would show if the key had not been
        // written.
        assertEquals(0, StreamUtils.getInstance().getPreferences().getInt("mazsdk_tblr_priority_pref", -1));
        // An object rebuilt only from the stored preferences gives the same list, so the raised
        // priorities persist.
        assertEquals(data.getEnabledSharingOptionsForCreateClip(), fresh().getEnabledSharingOptionsForCreateClip());
    }

    @Test
    public void olderLayoutIsTranslatedOnce() throws Exception {
        // The presence of the older key is what starts the translation.
        StreamUtils.getInstance().getPrefsEditor().putInt("mazsdk_enbld_priority_pref", 3).putInt("mazsdk_strm_priority_pref", 0).commit();
        // The older defaults, pairs swapped; the clipboard keeps the last slot.
        assertEquals(Arrays.asList(STREAM, TWITTER, PINTEREST, LINKEDIN, TUMBLR, CLIPBOARD, CAMERA, EVERNOTE, MESSAGE, EMAIL),
                fresh().getEnabledSharingOptionsForCreateClip());
        // The older key is removed after translation, so the second fresh() below does not
        // translate again and must give the same list.
        assertFalse(StreamUtils.getInstance().getPreferences().contains("mazsdk_enbld_priority_pref"));
        // After translation the clipboard is stored at priority 8, the last of the entries that
        // follow STREAM.
        assertEquals(8, StreamUtils.getInstance().getPreferences().getInt("mazsdk_cbrd_priority_pref", -1));
        assertEquals(Arrays.asList(STREAM, TWITTER, PINTEREST, LINKEDIN, TUMBLR, CLIPBOARD, CAMERA, EVERNOTE, MESSAGE, EMAIL),
                fresh().getEnabledSharingOptionsForCreateClip());
    }
}
