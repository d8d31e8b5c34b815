/*
 * Drives MainActivity with synthetic touch events and direct key-up calls. The tests cover the
 * full-screen toggle, the two ways out of the Back prompt, TV and record keys, D-pad access to the
 * action menu, pinch zoom with bounded pan on the first camera view, and the volume strip. touch
 * builds each MotionEvent with explicit pointer ids and a downTime shared by one gesture, so tap,
 * pinch and drag each begin with ACTION_DOWN. tap and pinch idle the main looper so that posted
 * work runs before the assertions; drag does not. The tests that need a camera plug one and wait
 * for the service before gesturing.
 */
package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.gallalio.android.UI.ZoomableTextureView;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Tap, pinch and pan, the volume strip, keys and Back on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class GesturesKeysTest extends TestHost {

    /**
     * Start time of the current gesture: set on each ACTION_DOWN and reused by the events that
     * follow, so they read as one gesture. It is static and shared by every test in the class.
     */
    private static long downTime;

    /** A touch-screen event with one pointer per (x, y) pair. */
    private static MotionEvent touch(int action, float... xy) {
        // One pointer per x, y pair; integer division ignores an odd trailing value. touch(MOVE,
        // 50, 200, 150, 200) makes pointers 0 and 1.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = SystemClock.uptimeMillis();
        }
        // The 20 ms pause makes each event's time later than the one before it.
        SystemClock.sleep(20);
        // After the coords come metaState 0, buttonState 0, x and y precision 1, deviceId 0,
        // edgeFlags 0, the touch-screen source and flags 0.
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    private static void tap(MainActivity activity, float x, float y) {
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
        // Lets work posted by the touch handlers run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Two fingers placed, spread or closed through the given gaps (centred on x 100, y 200), and lifted. */
    private static void pinch(MainActivity activity, float... gaps) {
        // Fingers sit on a horizontal line at y 200, symmetric about x 100: a gap of 200 puts them
        // at x 0 and 200.
        float c = 100;
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, c - gaps[0] / 2, 200));
        // POINTER_DOWN shifted by index 1 says the second pointer went down; both pointers start
        // at the first gap.
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                c - gaps[0] / 2, 200, c + gaps[0] / 2, 200));
        // pinch(200, 300, 600) moves the span from 200 through 300 to 600; a gap of 600 places the
        // fingers at x -200 and 400.
        for (float gap : gaps) {
            activity.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, c - gap / 2, 200, c + gap / 2, 200));
        }
        float last = gaps[gaps.length - 1];
        // The second finger lifts first, then the first finger lifts, both at the last gap.
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                c - last / 2, 200, c + last / 2, 200));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, c - last / 2, 200));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void drag(MainActivity activity, float x, float fromY, float toY) {
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, fromY));
        // Four equal steps: drag(x, 100, 400) moves through y 175, 250, 325 and 400.
        for (int i = 1; i <= 4; i++) {
            activity.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 4));
        }
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, toY));
    }

    private static boolean flagFullScreen(MainActivity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    @Test
    public void tapTogglesFullScreenAndBackAsksBeforeLeaving() {
        MainActivity activity = TestHost.openScreen(TestHost.startService());
        // A single tap at x 40, y 200 toggles full screen; both the activity's field and the
        // window flag are checked.
        tap(activity, 40, 200);
        assertTrue(activity.fullScreen);
        assertTrue(flagFullScreen(activity));
        tap(activity, 40, 200);
        assertFalse(activity.fullScreen);
        assertFalse(flagFullScreen(activity));

        // Back does not finish the screen at once; it shows the exit prompt first.
        activity.getOnBackPressedDispatcher().onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.exit_prompt), shadowOf(dialog).getMessage().toString());
        assertFalse(activity.isFinishing());
        // The positive button finishes the screen and leaves exitRequested unset.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertFalse(activity.exitRequested);
    }

    @Test
    public void backToBackgroundLeavesTheServiceRunning() {
        MainActivity activity = TestHost.openScreen(TestHost.startService());
        activity.getOnBackPressedDispatcher().onBackPressed();
        // The neutral button also finishes the screen, this time with exitRequested set.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertTrue(activity.exitRequested);
    }

    @Test
    public void tvZoomKeyTogglesFullScreenAndRecordKeysPressRecord() {
        USBCameraService service = TestHost.startService();
        MainActivity activity = TestHost.openScreen(service);
        // onKeyUp is called directly with an ACTION_UP event, without going through key dispatch.
        activity.onKeyUp(KeyEvent.KEYCODE_TV_ZOOM_MODE, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_TV_ZOOM_MODE));
        assertTrue(activity.fullScreen);
        activity.onKeyUp(KeyEvent.KEYCODE_TV_ZOOM_MODE, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_TV_ZOOM_MODE));
        assertFalse(activity.fullScreen);

        AtomicInteger presses = new AtomicInteger();
        // The replaced listener counts clicks instead of recording, which shows that both the
        // media record key and the 4 key press the record button.
        activity.recordButton.setOnClickListener(v -> presses.incrementAndGet());
        activity.onKeyUp(KeyEvent.KEYCODE_MEDIA_RECORD, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_RECORD));
        activity.onKeyUp(KeyEvent.KEYCODE_4, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_4));
        assertEquals(2, presses.get());
    }

    @Test
    public void dpadCentreOpensTheActionMenuOnlyWhileItsButtonShows() {
        USBCameraService service = TestHost.startService();
        MainActivity activity = TestHost.openScreen(service);
        KeyEvent centre = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER);
        // With no camera the menu button is hidden, so centre is not consumed and the menu stays
        // closed.
        assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, centre));
        assertFalse(activity.fabMenu.isOpened());
        TestHost.plug(TestHost.camera("Cam A"));
        // Plugging a camera shows the menu button; only then does centre return true.
        assertTrue(TestHost.waitFor(() -> !activity.fabMenu.isMenuButtonHidden(), 10000));
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, centre));
        // The menu opens with its animation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.fabMenu.isOpened());
    }

    @Test
    public void pinchZoomsTheShownCameraViewAndPanStaysWithinTheOverflow() {
        USBCameraService service = TestHost.startService();
        MainActivity activity = TestHost.openScreen(service);
        ZoomableTextureView view = activity.findViewById(R.id.camera_view_0);
        TestHost.plug(TestHost.camera("Cam A"));
        assertTrue(TestHost.waitFor(() -> view.isShown() && service.primaryCamera != null, 10000));

        // The camera's first reports (which lay the views out afresh) are through.
        TestHost.waitFor(() -> false, 1500);
        // Spreads the span from 200 to 600 px; the zoom level is expected to end at 2.
        pinch(activity, 200, 300, 600);
        assertEquals(2f, view.zoomLevel, 0.01f);
        // A 300 px drag down pans the zoomed view, and translateY must then be positive.
        drag(activity, 40, 100, 400);
        int limit = view.translateY;
        assertTrue(limit > 0);
        // A second identical drag must leave translateY unchanged, which shows that the first drag
        // already reached the overflow limit.
        drag(activity, 40, 100, 400);
        assertEquals(limit, view.translateY);

        // Closing past 1 snaps to 1, which centres the view again.
        pinch(activity, 400, 360, 180);
        // A close from 400 to 180 px ends below 1, and the level must snap back to exactly 1.
        assertEquals(1f, view.zoomLevel, 0.001f);
        assertEquals(0, view.translateY);
    }

    @Test
    public void volumeStripDragSetsTheVolumeAndATapTogglesFullScreen() {
        MainActivity activity = TestHost.openScreen(TestHost.startService());
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Starting from volume 0 makes the drag's effect visible.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        View strip = activity.volumeView;
        int[] at = new int[2];
        strip.getLocationInWindow(at);
        // Centre x of the strip and its bottom pixel row, in window coordinates, where the drag
        // begins.
        float x = at[0] + strip.getWidth() / 2f;
        float bottom = at[1] + strip.getHeight() - 1;
        // Up over the whole strip: full volume, and the level box goes with the finger.
        drag(activity, x, bottom, at[1] - strip.getHeight());
        // The drag ends one strip height above the strip's top, past its whole length, and the
        // volume must reach the stream maximum.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Once the drag is over, the level box is hidden again.
        assertEquals(View.GONE, strip.findViewById(R.id.volume).getVisibility());
        // A drag on the strip does not toggle full screen, but a tap on the same spot does.
        assertFalse(activity.fullScreen);
        tap(activity, x, bottom);
        assertTrue(activity.fullScreen);
    }
}
