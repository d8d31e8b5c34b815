/*
 * Drives the settings activity through SettingsHost: a test opens it, reads or changes entries on
 * the main fragment or on a sub-fragment reached by clicking its entry, then checks the widgets or
 * the stored SharedPreferences. Up pops a sub-page back to the main fragment, and Up on the main
 * fragment finishes the activity. The activity controller in SettingsHost is static and shared by
 * every test, so the @After method must end the activity before the next test opens a new one.
 */
package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.gallalio.android.usbdualcamera.SettingsHost.*;

import android.text.InputType;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.gallalio.android.usbdualcamera.PrefFragment.MainFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The main page, its sub-pages and the keys the code reads, on the settings screen as Android opens it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Runs after each test, passed or failed, so a started activity is not carried into the next
     * test.
     */
    @After
    public void close() {
        SettingsHost.close();
    }

    @Test
    public void mainPageSummariesValidatorsAndSwitches() {
        SettingsActivity activity = open();
        PreferenceFragmentCompat main = page(activity);
        assertTrue(main instanceof MainFragment);
        assertEquals("8081", main.findPreference("Port").getSummary().toString());
        // The picture-in-picture controls are off while the output is not picture-in-picture.
        for (String key : new String[] {"pip_position", "pip_quality", "pip_size", "pip_padding"}) {
            assertFalse(key, main.findPreference(key).isEnabled());
        }

        // Each input is out of range (a port above 65535, port 0, a negative bitrate) and the test
        // expects it refused.
        enter(main, "Port", "70000");
        enter(main, "RtspPort", "0");
        enter(main, "bitrate", "-1");
        // These reads pass whether the key is absent or holds the default, so they show only that
        // the refused text was not stored.
        assertEquals("8081", prefs().getString("Port", "8081"));
        assertEquals("8554", prefs().getString("RtspPort", "8554"));
        assertEquals("10", prefs().getString("bitrate", "10"));
        // The empty default in the read below makes the assert prove the valid port was written,
        // and the summary follows it.
        enter(main, "Port", "8090");
        assertEquals("8090", prefs().getString("Port", ""));
        assertEquals("8090", main.findPreference("Port").getSummary().toString());

        // The app title and the server's user are typed in plain text, not as a password.
        for (String key : new String[] {"custom_app_title", "User"}) {
            int type = inputType(main, key);
            // Masking with TYPE_MASK_VARIATION keeps only the variation bits, so a password field
            // fails whatever its class bits.
            assertNotEquals(key, InputType.TYPE_TEXT_VARIATION_PASSWORD, type & InputType.TYPE_MASK_VARIATION);
        }

        // The switches and numbers the service reads are set as a user sets them.
        main.findPreference("disp_fps").performClick();
        // A click toggles a switch: disp_fps goes from false to true, upnp_on from true to false.
        main.findPreference("upnp_on").performClick();
        ((SeekBarPreference) main.findPreference("motion_timeout")).setValue(30);
        // Each fallback is the opposite of what was set, so a missing write fails the assert.
        assertTrue(prefs().getBoolean("disp_fps", false));
        assertFalse(prefs().getBoolean("upnp_on", true));
        assertEquals(30, prefs().getInt("motion_timeout", 15));
    }

    @Test
    public void subPagesOpenFromTheMainPageAndUpReturns() {
        SettingsActivity activity = open();
        // Each row pairs an entry key on the main page with the simple class name of the fragment
        // it opens.
        String[][] pages = {
            {"general_screen", "GeneralFragment"}, {"encoder_screen", "EncoderFragment"},
            {"loop_recording_screen", "LoopRecordingFragment"}, {"video_overlay_screen", "VideoOverlayFragment"},
            {"phy_buttons_screen", "PhysicalButtonsFragment"}, {"ftp_screen", "FTPFragment"}, {"mail_screen", "MailFragment"},
        };
        for (String[] entry : pages) {
            PreferenceFragmentCompat sub = openPage(activity, entry[0]);
            assertEquals(entry[1], sub.getClass().getSimpleName());
            // The main page opened it itself (CommonFragment.onPreferenceStartFragment), sliding it in.
            Object transaction = activity.getSupportFragmentManager().getBackStackEntryAt(0);
            // Index 0 is read because Up pops each sub-page before the next opens, leaving one
            // entry; its enter animation is a private field read by reflection.
            assertEquals(R.animator.fragment_slide_left_enter, (int) ReflectionHelpers.getField(transaction, "mEnterAnim"));
            up(activity);
            assertTrue(page(activity) instanceof MainFragment);
        }
        // With the back stack empty, Up on the main page finishes the activity.
        up(activity);
        assertTrue(activity.isFinishing());
    }

    /** Each key the code reads as a user's choice, on its page, stored as its reader reads it, with the reader's default. */
    @Test
    public void everySettingTheCodeReadsIsOnItsPageWithItsDefault() {
        // Each row starts with its sub-page's entry key, or null for the main page, then key=value
        // defaults; true or false means a switch, a number a seek bar.
        String[][] pages = {
            {null, "enable_yuyv=false", "maximum_bandwidth=50", "reduce_framerate=true", "mjpg_correction_2=false",
                "use_hardware_decoder_uvc=true", "save_latest_resolution=true", "auto_open_second_camera=true",
                "popup_sub_device_dialog=true", "disp_fps=false", "pip_view=true", "disp_audio_indicator=true",
                "ignore_device_rotation=false", "full_screen_startup=false", "vibration_feedback=true", "custom_bitrate=false",
                "recording_separately=false", "add_device_name_on_filename_2=false", "four_gb_limit=true", "motion_timeout=15",
                "number_of_continuous_shooting_int=1", "mix_with_usb_audio=false", "uvc_audio_playback=true",
                "background_audio_playback=true", "audio_volume_limit=true", "preferred_usb_audio_input=true", "upnp_on=true"},
            {"encoder_screen", "custom_server_bitrate=false", "custom_server_hevc_bitrate=false", "custom_server_av1_bitrate=false",
                "keyframe_interval=2", "hevc_keyframe_interval=2", "av1_keyframe_interval=2", "h264_bypass=false",
                "hevc_bypass=false", "mjpg_bypass=false"},
            {"loop_recording_screen", "loop_recording=false", "loop_recording_motion=false"},
            {"ftp_screen", "upload_to_ftp_server=false", "upload_manual_recording_to_ftp_server=false", "delete_after_upload=false"},
            {"mail_screen", "mail_send_snapshot=false", "mail_smtp_notify=false"},
            {"video_overlay_screen", "watermark_overlay=false", "watermark_padding_int=0", "watermark_max_area_occupied_int=36",
                "osd_size_int=100", "osd_padding_int=1"},
        };
        SettingsActivity activity = open();
        for (String[] keys : pages) {
            // A null first element reads the main fragment where it is; otherwise the sub-page is
            // opened by clicking its entry.
            PreferenceFragmentCompat page = keys[0] == null ? page(activity) : openPage(activity, keys[0]);
            for (int i = 1; i < keys.length; i++) {
                // Splitting at = gives key and expected default, e.g. motion_timeout=15 gives
                // motion_timeout and 15.
                String key = keys[i].split("=")[0];
                String value = keys[i].split("=")[1];
                Preference preference = page.findPreference(key);
                assertNotNull(key, preference);
                if (value.equals("true") || value.equals("false")) {
                    // With nothing stored, isChecked or getValue shows the default; a failing cast
                    // means the key has another widget type.
                    assertEquals(key, Boolean.parseBoolean(value), ((SwitchPreferenceCompat) preference).isChecked());
                } else {
                    assertEquals(key, Integer.parseInt(value), ((SeekBarPreference) preference).getValue());
                }
            }
            // Only a sub-page is left with Up; on the main page Up would finish the activity.
            if (keys[0] != null) {
                up(activity);
            }
        }
    }
}
