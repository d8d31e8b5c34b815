/*
 * Routes a USB attach intent to one of three outcomes: a device that USBCameraService rejects is
 * dropped, the camera service is started in the foreground when the background-only preference is
 * set, and otherwise the launcher MainActivity is brought forward. The activity shows no UI and
 * finishes on every path; onCreate and onNewIntent both hand their intent to handleIntent.
 */
package com.gallalio.android.usbdualcamera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

public class UsbIntentReceiver extends Activity {
	public final void handleIntent(Intent intent) {
		if (intent != null) {
			UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

			// An intent without a device extra skips this check and goes on to the start logic.
			if (device != null && !USBCameraService.isAllowedDevice(device)) {
				finish();
				return;
			}
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Camera permission is checked only on API 28+ with a target of 28+; if it is denied
		// there, the main activity opens instead of the service.
		if(prefs.getBoolean("start_background_only", false) == true && (Build.VERSION.SDK_INT < 28 || getApplicationInfo().targetSdkVersion < 28 || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
			Intent serviceIntent = new Intent(this, USBCameraService.class);

			ContextCompat.startForegroundService(this, serviceIntent);
			finish();
			return;
		}

		Intent mainIntent = new Intent(Intent.ACTION_MAIN);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		mainIntent.setClass(this, MainActivity.class);
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
							Intent.FLAG_ACTIVITY_SINGLE_TOP |
							Intent.FLAG_ACTIVITY_NEW_TASK |
							Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		startActivity(mainIntent);
		finish();
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handleIntent(getIntent());
	}

	@Override
	public final void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		handleIntent(intent);
	}
}
