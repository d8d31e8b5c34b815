/*
 * Callback that receives a button number and its state as integers.
 */
package com.gallalio.android.USBVideo;

public interface IButtonCallback {
	void onButton(final int button, final int state);
}
