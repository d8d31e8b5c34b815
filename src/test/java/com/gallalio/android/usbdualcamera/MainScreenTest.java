/*
 * Builds MainActivity with Robolectric after starting the service, and checks what the screen
 * shows at start. These are the bound service, the title, the hidden action menu, the key views,
 * and two prompts that come back at each start until they are dismissed in a certain way. The
 * prompt tests build the activity three times in one test and reset ShadowDialog between builds,
 * so dialogSaying and dialogTitled find only the latest build's dialogs. What a dismissal records
 * must therefore survive a new activity build. The UVC prompt test forces SDK_INT to Android 10
 * and restores it in finally.
 */
package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.github.clans.fab.FloatingActionMenu;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The main screen opens with the service started and bound; its title and one-time prompts. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends TestHost {

    @Test
    public void mainScreenOpensWithTheServiceBound() {
        USBCameraService service = TestHost.startService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Binding completes asynchronously. The wait gives up after 2 s, and assertSame then fails
        // on null.
        TestHost.waitFor(() -> activity.cameraService != null, 2000);
        assertSame(service, activity.cameraService);
        // The next started service recorded for the application must be USBCameraService.
        assertEquals(USBCameraService.class.getName(), shadowOf(TestHost.app()).getNextStartedService().getComponent().getClassName());
        assertEquals("USB Dual Camera", toolbar(activity).getTitle().toString());
        // With no camera plugged, the action menu's button is hidden.
        assertTrue(((FloatingActionMenu) activity.findViewById(R.id.fab)).isMenuButtonHidden());
        for (int id : new int[] {R.id.camera_view_0, R.id.camera_view_1, R.id.server_content, R.id.buttonQRCode,
                R.id.floating_action_record, R.id.textViewRecording, R.id.textViewFps1, R.id.textViewUVCPromptInfo}) {
            assertNotNull(activity.findViewById(id));
        }
    }

    @Test
    public void customAppTitleReplacesTheAppName() {
        // The custom title is stored before the activity is built, so it is in place at creation.
        PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit().putString("custom_app_title", "Garage").commit();
        TestHost.startService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Garage", toolbar(activity).getTitle().toString());
    }

    @Test
    public void removeDeviceWarningShowsAtEachStartUntilOk() {
        TestHost.startService();
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog warning = dialogSaying(TestHost.app().getString(R.string.remove_device_warning));
        assertNotNull(warning);
        // Forgets the dialogs shown so far, so the next lookup sees only the new activity's.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        warning = dialogSaying(TestHost.app().getString(R.string.remove_device_warning));
        assertNotNull(warning);
        // Neutral is the dismissal that keeps the warning away, as the third build shows.
        warning.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(dialogSaying(TestHost.app().getString(R.string.remove_device_warning)));
    }

    /** Android 10 only, with the camera permission: the box can be ticked after 4 s; ticked, OK keeps the prompt away. */
    @Test
    public void uvcIssuePromptStaysAwayOnlyWhenDontShowIsTicked() {
        // The prompt is expected only with the camera permission granted.
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.CAMERA);
        TestHost.startService();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to Q (Android 10) for the prompt, and finally restores the real value
        // so later tests see it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            AlertDialog prompt = dialogTitled(TestHost.app().getString(R.string.uvc_permission_unable));
            assertNotNull(prompt);
            CheckBox dontShow = prompt.findViewById(R.id.checkBoxDontShow);
            // The don't-show box starts disabled and is enabled after 4 s of main-looper time.
            assertFalse(dontShow.isEnabled());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
            assertTrue(dontShow.isEnabled());
            // OK with the box unticked: the prompt must come back on the next build.
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            ShadowDialog.reset();
            Robolectric.buildActivity(MainActivity.class).setup();
            prompt = dialogTitled(TestHost.app().getString(R.string.uvc_permission_unable));
            assertNotNull(prompt);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
            ((CheckBox) prompt.findViewById(R.id.checkBoxDontShow)).setChecked(true);
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            ShadowDialog.reset();
            Robolectric.buildActivity(MainActivity.class).setup();
            assertNull(dialogTitled(TestHost.app().getString(R.string.uvc_permission_unable)));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    private static Toolbar toolbar(MainActivity activity) {
        // The title is read from the first child of the tb_toolbar container, cast to Toolbar.
        return (Toolbar) ((ViewGroup) activity.findViewById(R.id.tb_toolbar)).getChildAt(0);
    }

    private static AlertDialog dialogSaying(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(android.R.id.message);
            // Only a showing dialog whose message view holds exactly this text counts;
            // contentEquals compares by characters with any CharSequence.
            if (dialog.isShowing() && text != null && message.contentEquals(text.getText())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    private static AlertDialog dialogTitled(String title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Matches by title and showing state; every shown dialog is cast to AlertDialog to
            // read its title.
            if (dialog.isShowing() && title.contentEquals(shadowOf((AlertDialog) dialog).getTitle())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }
}
