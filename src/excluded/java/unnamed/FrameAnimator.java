/*
 * Runs one view animation from elapsed time: progress climbs toward 1 until start() is called,
 * then each update() runs it back toward 0. Each step passes progress, interpolated if an
 * interpolator is set, to animator.animate, and invalidates the MotionLayout while motion or the
 * animator goes on. At either end the view tags are stamped or cleared and the instance joins
 * owner.holder; the constructor also adds it to owner.filters and takes a first step.
 */
package unnamed;

import android.graphics.Rect;
import android.view.animation.Interpolator;

import androidx.constraintlayout.motion.widget.MotionLayout;

import java.util.ArrayList;

public final class FrameAnimator {
  public final int period, startTagKey, endTagKey;
  public final MultiRoleHandler owner;
  public final ViewAnimator animator;
  public final TransitionState state = new TransitionState(0);
  public final Interpolator interpolator;
  public final Rect bounds = new Rect();
  public boolean oneShot = false;
  public float progress;
  public float speed;
  public long lastFrameTime;
  public boolean started = false;

  public FrameAnimator(MultiRoleHandler owner, ViewAnimator animator, int duration, int
  		period, int repeat, Interpolator interpolator, int startTagKey, int endTagKey) {
    this.owner = owner;
    this.animator = animator;
    this.period = period;
    this.lastFrameTime = System.nanoTime();
    if (owner.filters == null) {
      owner.filters = new ArrayList<>();
    }
    owner.filters.add(this);
    this.interpolator = interpolator;
    this.startTagKey = startTagKey;
    this.endTagKey = endTagKey;
    // Repeat code 3 keeps the forward end from adding this instance to owner.holder.
    if (repeat == 3) {
      oneShot = true;
    }

    // Speed is progress per millisecond: a duration of 300 gives 1/300, so a 16 ms frame adds
    // about 0.053; a zero duration gives Float.MAX_VALUE, so any elapsed time reaches the end at
    // once.
    this.speed = duration == 0 ? Float.MAX_VALUE : 1f / duration;
    update();
  }

  public final void start() {
    started = true;
    // A period of -1 keeps the constructor's duration-based speed for the backward run, and 0
    // makes it drop to 0 at once.
    if (period != -1) {
      speed = period == 0 ? Float.MAX_VALUE : 1f / period;
    }
    ((MotionLayout) owner.context).invalidate();
    lastFrameTime = System.nanoTime();
  }

  public final void update() {
    boolean advance;
    if (started) {
      long now = System.nanoTime();
      long delta = now - lastFrameTime;
      lastFrameTime = now;
      // Nanoseconds times 1e-6 gives milliseconds, which matches the per-millisecond speed.
      progress -= (float) (delta * 1e-6) * speed;
      if (progress < 0) {
        progress = 0;
      }

      float p = progress;
      if (interpolator != null) {
        p = interpolator.getInterpolation(progress);
      }
      advance = animator.animate(p, now, state, animator.view);
      if (progress <= 0) {
        if(startTagKey != -1) animator.view.setTag(startTagKey, System.nanoTime());
        if(endTagKey != -1) animator.view.setTag(endTagKey, null);
        owner.holder.add(this);
      }
      if (progress > 0 || advance) {
        ((MotionLayout) owner.context).invalidate();
      }
    } else {
    	long now = System.nanoTime();
      	long delta = now - lastFrameTime;
      	lastFrameTime = now;
        progress += (float) (delta * 1e-6) * speed;
        if (progress >= 1) {
            progress = 1;
        }

      float p = progress;
      if (interpolator != null) {
        p = interpolator.getInterpolation(progress);
      }
      advance = animator.animate(p, now, state, animator.view);
      if (progress >= 1) {
        if(startTagKey != -1) animator.view.setTag(startTagKey, System.nanoTime());
        if(endTagKey != -1) animator.view.setTag(endTagKey, null);
        if (!oneShot) {
          owner.holder.add(this);
        }
      }
      if (progress < 1 || advance)  {
        ((MotionLayout) owner.context).invalidate();
      }
    }
  }
}
