/*
 * Makes every subclass's content view draw edge to edge on Android P and later, then builds a
 * toolbar in code and installs it as the support action bar. setContentView is final, so each
 * subclass gets the same order of steps. Window setup comes before the layout is inflated, insets
 * listeners come after it, and the toolbar comes last, once the layout that holds it exists.
 */
package com.gallalio.android.Other;

import android.content.res.ColorStateList;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.gallalio.android.usbdualcamera.R;

import unnamed.InsetsListener;

abstract public class AppEdgeToEdgeActivity extends AppCompatActivity {
    @Override
    public final void setContentView(int layoutResID) {
        final int sdk = Build.VERSION.SDK_INT;
        // The decor-fitting flag and the cutout mode are applied before the layout is set, so
        // content is laid out behind the system bars from the start. Passing false for light
        // appearance asks for light bar icons.
        if (sdk >= 28 /* Android P */) {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            final Window window = getWindow();
            final View decor = getWindow().getDecorView();
            final WindowInsetsControllerCompat windowInsetsController = new WindowInsetsControllerCompat(window, decor);
            windowInsetsController.setAppearanceLightStatusBars(false);
            windowInsetsController.setAppearanceLightNavigationBars(false);
            final WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            if (Build.VERSION.SDK_INT >= 30 /* Android R */) {
                layoutParams.layoutInDisplayCutoutMode = 3 /* LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS */;
            } else {
                layoutParams.layoutInDisplayCutoutMode = 1 /* LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES */;
            }
            getWindow().setAttributes(layoutParams);
        }
        super.setContentView(layoutResID);
        if (sdk >= 28 /* Android P */) {
            // Padding for the system bars is left to InsetsListener. It is attached to the content
            // root here and to the toolbar further down, with different arguments.
            final View rootView = findViewById(R.id.content);
            ViewCompat.setOnApplyWindowInsetsListener(rootView, new InsetsListener(17));
        }
        // The layout must contain a LinearLayout with id tb_toolbar, otherwise the cast or addView
        // fails. AppCompat also rejects setSupportActionBar when the theme already supplies a
        // window action bar.
        final LinearLayout toolbarLayout = (LinearLayout) findViewById(com.gallalio.android.usbdualcamera.R.id.tb_toolbar);
        final Toolbar toolbarLocal = new Toolbar(new ContextThemeWrapper(this, R.style.ThemeOverlay_AppCompat_Dark), null);
        // action bar title appearance in white
        toolbarLocal.setTitleTextAppearance(this, R.style.TextAppearance_AppCompat_Widget_ActionBar_Title);
        toolbarLocal.setTitleTextColor(ColorStateList.valueOf(-1));
        toolbarLocal.setTouchscreenBlocksFocus(false);
        if (sdk >= 28 /* Android P */) {
            ViewCompat.setOnApplyWindowInsetsListener(toolbarLocal, new InsetsListener(13));
        }
        toolbarLayout.addView(toolbarLocal);
        setSupportActionBar(toolbarLocal);
    }
}
