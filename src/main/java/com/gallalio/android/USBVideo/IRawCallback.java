/*
 * Callback that receives a raw buffer and a long timestamp.
 */
package com.gallalio.android.USBVideo;

import java.nio.ByteBuffer;

public interface IRawCallback {
	void onRaw(final ByteBuffer buffer, final long timestamp);
}
