/*
 * Frame callback handed to native code by SuperCamera. It has a preprocess hook that returns a
 * boolean, plus notifications for frames, still frames, size changes and frame-rate changes.
 */
package com.gallalio.android.USBVideo;

import java.nio.ByteBuffer;

public interface IFrameCallback {
	boolean onFramePreprocess(final ByteBuffer frame, final int width, final int height,
							  final int format);

	void onFrame(final ByteBuffer frame, final int width, final int height);

	void onStillFrame(final ByteBuffer frame, final int width, final int height);
	void onFrameSizeChanged(int width, int height);
	void onFrameRateUpdated(float frameRate);
}
