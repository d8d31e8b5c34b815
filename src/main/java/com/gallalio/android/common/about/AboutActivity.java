/*
 * Shows an about screen for an app whose name resource, icon resource and version string come as
 * intent extras, and closes at once if any of the three is missing. onCreate fills the layout's
 * text templates, applies an optional window brightness and routes four buttons to onClick, which
 * opens a store page, a web page or a donation page, or closes the screen. Two static helpers
 * stand apart: applyInsets pads a view by system-bar insets, and getVersionName reads the
 * package's version name.
 */
package com.gallalio.android.common.about;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.gallalio.android.usbdualcamera.R;

import java.util.Calendar;

import unnamed.ApplyInsetsListener;

public class AboutActivity extends Activity implements View.OnClickListener {
	public static final int ZERO_VALUE = 0;
	public Button closeButton;
	public Button sinaButton;
	public Button donateButton;
	public Button twitterButton;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_about);

		// The insets listener is installed only on Vanilla Ice Cream (API 35) and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			findViewById(android.R.id.content).setOnApplyWindowInsetsListener(new ApplyInsetsListener());
		}

		final Intent intent = getIntent();
		if (intent != null && intent.hasExtra("app_name") && intent.hasExtra("app_icon") && intent.hasExtra("app_ver")) {

			sinaButton = (Button) findViewById(R.id.button_sina);
			twitterButton = (Button) findViewById(R.id.button_twitter);
			donateButton = (Button) findViewById(R.id.button_donate);
			closeButton = (Button) findViewById(R.id.button_no);

			final TextView text_app = (TextView) findViewById(R.id.textView_app);
			final TextView text_info = (TextView) findViewById(R.id.textView_info);
			final TextView text_ver = (TextView) findViewById(R.id.textView_ver);

			sinaButton.setOnClickListener(this);
			twitterButton.setOnClickListener(this);
			donateButton.setOnClickListener(this);
			closeButton.setOnClickListener(this);

			// The name and icon extras are resource IDs, not text or images, and are resolved
			// here.
			final String app_name = getString(intent.getIntExtra("app_name",R.string.app_name));
			Drawable app_icon = getResources().getDrawable(intent.getIntExtra("app_icon",R.drawable.ic_launcher));
			// setCompoundDrawables draws nothing useful without bounds, so the icon is given its
			// intrinsic minimum size first.
			app_icon.setBounds(0, 0, app_icon.getMinimumWidth(), app_icon.getMinimumHeight());

			text_app.setText(app_name);
			text_app.setCompoundDrawables(app_icon, null, null, null);
			// The layout's own text is a format template; its format specifier is replaced by the
			// app name, and the version line below is filled the same way.
			text_info.setText(String.format(text_info.getText().toString(),app_name));
			text_ver.setText(String.format(text_ver.getText().toString(), intent.getStringExtra("app_ver")));
			((TextView) findViewById(R.id.textView_cp)).setText(String.format(getString(R.string.cp), Calendar.getInstance().get(Calendar.YEAR)));

			// Brightness is optional; if the extra holds no float, getFloatExtra falls back to the
			// window's current value, leaving it unchanged.
			if(intent.hasExtra("app_Brightness")) {
				final WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.screenBrightness = intent.getFloatExtra("app_Brightness", lp.screenBrightness);
				getWindow().setAttributes(lp);
			}

		} else {
			// Without all three required extras nothing is shown and the activity closes.
			finish();
		}
	}


	@Override
	public void onClick(View btn) {

		// Any failure, such as no app able to handle the URI, is swallowed so a tap never crashes
		// the screen.
		try {
			// Buttons are matched by identity against the fields set in onCreate.
			if (btn == sinaButton) {
				Uri uri = Uri.parse("market://details?id=" + getPackageName());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// NEW_TASK opens the store listing in its own task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} else if (btn == twitterButton) {
				Uri uri = Uri.parse("http://www.app-developer.example/");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			} else if (btn == donateButton) {
				// paypal
				Uri uri = Uri.parse("https://www.paypal.com/cgi-bin/webscr?cmd=_xclick&business=donations@app-developer.example&item_name=Donate");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				// Unlike the web link, the donation button also closes this screen after launching
				// the browser.
				finish();
			} else if (btn == closeButton) {
				finish();
			}
		} catch (Exception ignored) {}
	}


	// Pads the view by the system bars, and also by the display cutout when it cuts into a side edge
	public static void applyInsets(View view, WindowInsets insets) {
		DisplayCutout displayCutout = insets.getDisplayCutout();
		// A cutout that reaches only the top or bottom edge has zero side insets and takes the
		// second branch; only a side cutout adds cutout insets to the padding.
		if (displayCutout != null && (displayCutout.getSafeInsetLeft() > 0 || displayCutout.getSafeInsetRight() > 0)) {
			Insets bars = insets.getInsets(WindowInsets.Type.navigationBars() | WindowInsets.Type.statusBars()
					| WindowInsets.Type.displayCutout());
			view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
			return;
		}
		Insets bars = insets.getInsets(WindowInsets.Type.navigationBars() | WindowInsets.Type.statusBars());
		view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
	}


	/**
	 * Returns the package's version name, or an empty string when it is null, empty or the lookup
	 * throws.
	 */
	public static String getVersionName(Context activity) {
		String version = "";
		try {
			version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
			if (version != null && version.length() > 0) {
				return version;
			}
		} catch (Exception ignored) {}
		return "";
	}
}
