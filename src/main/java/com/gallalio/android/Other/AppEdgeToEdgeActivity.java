package com.gallalio.android.Other;

import android.content.res.ColorStateList;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import com.serenegiant.common.R;

import unnamed.BarAppearanceController;
import unnamed.ContentInsetsListener;
import unnamed.EdgeToEdgeHelper;
import unnamed.InsetsControllerApi26;
import unnamed.InsetsControllerApi30;
import unnamed.InsetsControllerBase;
import unnamed.MultiHolder;
import unnamed.ThemeWrapper;
import unnamed.ToolbarInsetsListener;
import unnamed.ViewInsetsHelper;
import unnamed.WindowAttributesHelper;

abstract public class AppEdgeToEdgeActivity extends AppCompatActivity {
    @Override
    public final void setContentView(int layoutResID) {
        final int sdk = Build.VERSION.SDK_INT;
        // Edge-to-edge layout, bar appearance and cutout handling are applied only from API 28 on.
        if (sdk >= 28 /* Android P */) {
            EdgeToEdgeHelper.enable(this);
            final Window window = getWindow();
            final BarAppearanceController windowInsetsController;
            final View decor = getWindow().getDecorView();
            MultiHolder holder = new MultiHolder(decor);
            if (sdk >= 30 /* Android R */) {
                windowInsetsController = new InsetsControllerApi30(window, holder);
            } else if (sdk >= 26 /* Android O */) {
                windowInsetsController = new InsetsControllerApi26(window, holder);
            } else {
                windowInsetsController = new InsetsControllerBase(window, holder);
            }
            windowInsetsController.setAppearanceLightStatusBars(false);
            windowInsetsController.setAppearanceLightNavigationBars(false);
            final WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            // ALWAYS is only available from API 30; older versions fall back to SHORT_EDGES.
            if (Build.VERSION.SDK_INT >= 30 /* Android R */) {
                WindowAttributesHelper.setLayoutInDisplayCutoutMode(layoutParams, 3 /* LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS */);
            } else {
                WindowAttributesHelper.setLayoutInDisplayCutoutMode(layoutParams, 1 /* LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES */);
            }
            // Edits to the attributes object only take effect once they are set back on the
            // window.
            getWindow().setAttributes(layoutParams);
        }
        super.setContentView(layoutResID);
        // The insets listener is installed after super.setContentView so that the content view
        // exists for findViewById.
        if (sdk >= 28 /* Android P */) {
            final View rootView = findViewById(R.id.content);
            ViewInsetsHelper.setOnApplyWindowInsetsListener(rootView, new ContentInsetsListener(17));
        }
        final LinearLayout toolbarLayout = (LinearLayout) findViewById(com.gallalio.android.usbdualcamera.R.id.tb_toolbar);
        // The toolbar is built in code with a dark theme overlay rather than taken from the
        // layout.
        final Toolbar toolbarLocal = new Toolbar(new ThemeWrapper(this, R.style.ThemeOverlay_AppCompat_Dark), null);
        // action bar title appearance in white
        toolbarLocal.s = R.style.TextAppearance_AppCompat_Widget_ActionBar_Title;
        final AppCompatTextView titleView = toolbarLocal.i;
        // The title view may not exist yet, so it is only styled when present.
        if (titleView != null) {
            titleView.setTextAppearance(this, R.style.TextAppearance_AppCompat_Widget_ActionBar_Title);
        }
        // -1 is 0xFFFFFFFF, opaque white.
        final ColorStateList titleColor = toolbarLocal.G = ColorStateList.valueOf(-1);
        final TextView titleTextView = toolbarLocal.i;
        if (titleTextView != null) {
            titleTextView.setTextColor(titleColor);
        }
        toolbarLocal.setTouchscreenBlocksFocus(false);
        if (sdk >= 28 /* Android P */) {
            ViewInsetsHelper.setOnApplyWindowInsetsListener(toolbarLocal, new ToolbarInsetsListener(13));
        }
        // The toolbar is added to the layout before it becomes the support action bar.
        toolbarLayout.addView(toolbarLocal);
        setSupportActionBar(toolbarLocal);
    }
}
