/*
 * Callback that receives a status class, event, selector, attribute and data buffer.
 */
package com.gallalio.android.USBVideo;

import java.nio.ByteBuffer;

public interface IStatusCallback {

	void onStatus(final int statusClass, final int event, final int selector,
				  final int statusAttribute, final ByteBuffer data);

}
