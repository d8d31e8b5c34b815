/*
 * Holds a scheduled executor and two reusable MotionEvents, one up and one down, both obtained
 * with time 0 at coordinates (0, 0) with no meta state.
 */
package unnamed;

import android.view.MotionEvent;

import java.util.concurrent.ScheduledExecutorService;

public final class TouchEventHolder {
    public MotionEvent upEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0);
    public MotionEvent downEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
    public final ScheduledExecutorService executor;

    public TouchEventHolder(final ScheduledExecutorService scheduledExecutorService) {
        this.executor = scheduledExecutorService;
    }
}
