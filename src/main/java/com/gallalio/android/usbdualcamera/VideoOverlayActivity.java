/*
 * Dialog-style activity that shows VideoOverlayFragment with a single Close button: OK is
 * relabelled Close and Cancel is hidden. Each button gets a listener built with this activity, and
 * the result starts as CANCELED.
 */
package com.gallalio.android.usbdualcamera;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.gallalio.android.usbdualcamera.PrefFragment.VideoOverlayFragment;

import unnamed.OverlayButtonListener;

public class VideoOverlayActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses activity_dialog with its content, OK and Cancel ids, the same layout
        // VideoOutputOptionsActivity uses.
        setContentView(R.layout.activity_dialog);

        final FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction()
                .replace(R.id.content, new VideoOverlayFragment())
                .commit();

        Button btn = findViewById(R.id.buttonOk);
        btn.setOnClickListener(new OverlayButtonListener(this, 0));
        btn.setText(R.string.close);
        btn = findViewById(R.id.buttonCancel);
        btn.setOnClickListener(new OverlayButtonListener(this, 1));
        // GONE rather than INVISIBLE, so the hidden button takes no layout space.
        btn.setVisibility(View.GONE);

        setResult(RESULT_CANCELED);
    }

}
