/*
 * Drives the about screen under Robolectric the way settings reach it: the launcher is clicked
 * from a bare activity, and the intent it starts is captured and used to build AboutActivity. The
 * screen's three text fields and its three buttons are then checked in turn. A second test builds
 * the screen from an empty intent and expects it to close at once, so the extras the launcher adds
 * are what keep the screen open.
 */
package com.gallalio.android.common.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.gallalio.android.usbdualcamera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.AboutLauncher;

/** The about screen, opened the way the settings' "about" entry opens it. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    /**
     * Reads a TextView's text by id; the cast throws ClassCastException if the id names a view of
     * another type.
     */
    private static String text(AboutActivity about, int id) {
        return ((TextView) about.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutShowsNameAndVersionAndItsButtonsOpenTheirPages() {
        // The settings screen hands the launcher its activity.
        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        // A null preference is passed, so the launcher must start the screen from the activity it
        // was built with alone.
        new AboutLauncher(settings).onPreferenceClick(null);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());

        // Building from the captured intent carries the launcher's extras along; the empty-intent
        // test below shows the screen finishes without them.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals("USB Dual Camera", text(about, R.id.textView_app));
        assertTrue(text(about, R.id.textView_info).startsWith("USB Dual Camera "));
        assertEquals("Version 1.0", text(about, R.id.textView_ver));

        about.sinaButton.performClick();
        assertEquals("market://details?id=com.gallalio.android.usbdualcamera",
                shadowOf(about).getNextStartedActivity().getDataString());
        about.twitterButton.performClick();
        assertEquals("http://www.app-developer.example/", shadowOf(about).getNextStartedActivity().getDataString());
        // Before the third button the screen is still open; only that button is expected to finish
        // the screen as well as start its page.
        assertTrue(!about.isFinishing());
        about.donateButton.performClick();
        assertTrue(shadowOf(about).getNextStartedActivity().getDataString().startsWith("https://www.paypal.com/"));
        assertTrue(about.isFinishing());
    }

    @Test
    public void aboutWithoutItsExtrasCloses() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, new Intent()).setup().get();
        assertTrue(about.isFinishing());
    }
}
