/*
 * A settings screen for the text and picture overlay, built from an XML preference resource. Each
 * list, text and colour setting is given a starting summary and a change listener. The
 * GPS-location and speed switches stay off unless fine-location permission is granted: turning
 * either on triggers a request with code 200 or 201, and the permission result sets the switch.
 * Activity results with code 5 copy a picked picture into the logo file, and results with code 6
 * copy a font file into the app files directory. The font's name is stored under "custom_font",
 * which disables the built-in font choice and is what getCustomFontFile resolves.
 */
package com.gallalio.android.usbdualcamera.PrefFragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import com.jaredrummler.android.colorpicker.ColorPreferenceCompat;
import com.gallalio.android.usbdualcamera.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import unnamed.AppUtils;
import unnamed.ChipHelper;
import unnamed.MultiRoleHandler;
import unnamed.NativeLibraryEntry;
import unnamed.OverlayPreferenceListener;
import unnamed.UriUtils;

public class VideoOverlayFragment extends CommonFragment {
    /**
     * Resolves the stored name against the external files directory, or against internal storage
     * when that is unavailable. This is the same rule used when a font is saved. Returns null when
     * no name is stored or the file is missing.
     */
    public static File getCustomFontFile(final Context context) {
        final String customFontPath = PreferenceManager.getDefaultSharedPreferences(context).getString("custom_font", "");
        if (!TextUtils.isEmpty(customFontPath)) {
            final File ef = context.getExternalFilesDir(null);
            final File customFontFile = new File(ef == null ? context.getFilesDir() : ef, customFontPath);
            if (customFontFile.exists()) {
                return customFontFile;
            }
        }
        return null;
    }

    public static final String[] FONT_FAMILIES = new String[]{"sans-serif", "sans-serif-condensed", "sans-serif-smallcaps", "serif", "serif-monospace", "monospace", "casual", "cursive"};
    /**
     * "sans-serif", which is also the summary shown when no font is stored.
     */
    public static final String DEFAULT_FONT = FONT_FAMILIES[0];

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        final Context c = getContext();
        if (c == null) return;
        switch (requestCode) {
            case 200: {
                SwitchPreferenceCompat preference_gps = (SwitchPreferenceCompat) findPreference("display_gps_location");
                // Walks only as far as the shorter array and acts only on the fine-location entry.
                for (int i = 0; i < Math.min(permissions.length, grantResults.length); ++i) {
                    if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i])) {
                        // setChecked persists the result without calling the change listener, so a
                        // denial does not trigger another request.
                        preference_gps.setChecked(grantResults[i] == PackageManager.PERMISSION_GRANTED);
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            Toast.makeText(c, R.string.gps_disable_by_permission, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Same handling as code 200, applied to the speed switch.
            case 201: {
                SwitchPreferenceCompat preference_gps = (SwitchPreferenceCompat) findPreference("display_speed");
                for (int i = 0; i < Math.min(permissions.length, grantResults.length); ++i) {
                    if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i])) {
                        preference_gps.setChecked(grantResults[i] == PackageManager.PERMISSION_GRANTED);
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            Toast.makeText(c, R.string.gps_disable_by_permission, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, final String rootKey) {
        setPreferencesFromResource(R.xml.preferences_video_overlay, rootKey);

        ListPreference listPreference = (ListPreference)findPreference("speed_unit");
        listPreference.setOnPreferenceChangeListener(encoderProfileSummaryProvider);
        // The summary starts as the label of the selected entry.
        listPreference.setSummary(listPreference.getEntry());

        listPreference = (ListPreference)findPreference("text_position");
        listPreference.setOnPreferenceChangeListener(encoderProfileSummaryProvider);
        listPreference.setSummary(listPreference.getEntry());

        final ListPreference lsAnimateLongText = (ListPreference)findPreference("animate_long_text");
        lsAnimateLongText.setOnPreferenceChangeListener(encoderProfileSummaryProvider);
        lsAnimateLongText.setSummary(lsAnimateLongText.getEntry());

        EditTextPreference editTextPreference = (EditTextPreference)findPreference("text_custom");
        editTextPreference.setOnPreferenceChangeListener(textSummaryProvider);
        editTextPreference.setSummary(editTextPreference.getText());
        editTextPreference.setSingleLineTitle(false);

        final Context c = getContext();
        // Without a context, setup stops here and the remaining preferences get no listeners or
        // summaries.
        if (c == null) return;

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        editTextPreference = (EditTextPreference) findPreference("custom_dt_format");
        String dtFormat = editTextPreference.getText();
        // An empty stored format shows this fallback pattern as the summary. The fallback is not
        // saved.
        if (TextUtils.isEmpty(dtFormat)) dtFormat = "yyyy-MM-dd E HH:mm:ss";
        editTextPreference.setSummary(dtFormat);
        editTextPreference.setOnBindEditTextListener(ftpUserSummaryProvider);
        editTextPreference.setOnPreferenceChangeListener(new OverlayPreferenceListener(this, editTextPreference, 20, false));

        SwitchPreferenceCompat preference_gps = (SwitchPreferenceCompat) findPreference("display_gps_location");
        // A switch stored as on while permission is missing, for example after the user revoked
        // it, is turned off and the user is told why.
        if (preference_gps.isChecked() && ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            preference_gps.setChecked(false);
            Toast.makeText(c, R.string.gps_disable_by_permission, Toast.LENGTH_LONG).show();
        }

        SwitchPreferenceCompat preference_speed = (SwitchPreferenceCompat) findPreference("display_speed");
        if (preference_speed.isChecked() && ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            preference_speed.setChecked(false);
            Toast.makeText(c, R.string.gps_disable_by_permission, Toast.LENGTH_LONG).show();
        }

        preference_gps.setOnPreferenceChangeListener(new SwitchPreferenceCompat.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Turning the switch off is always accepted.
                if (!(Boolean)newValue) return true;
                if (ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 200);
                    // Rejects the change, so the switch stays off until the permission result
                    // under code 200 sets it.
                    return false;
                }
                return true;
            }
        });

        preference_speed.setOnPreferenceChangeListener(new SwitchPreferenceCompat.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (!(Boolean)newValue) return true;
                if (ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 201);
                    // Same as above, with code 201 for the speed switch.
                    return false;
                }
                return true;
            }
        });

        ColorPreferenceCompat colorPreference = (ColorPreferenceCompat)findPreference("text_color");
        // Shows the colour as eight hex digits, alpha first. For example, Color.WHITE shows as
        // "#FFFFFFFF".
        colorPreference.setSummary(String.format("#%08X", pref.getInt("text_color", Color.WHITE)));
        colorPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object o) {
                if (o instanceof Integer) {
                    preference.setSummary(String.format("#%08X", (int)o));
                    return true;
                }

                // Any non-Integer value is rejected, so neither the stored colour nor the summary
                // changes.
                return false;
            }
        });

        colorPreference = (ColorPreferenceCompat)findPreference("background_color");
        // With no stored value the summary reads "#00000000", which is Color.TRANSPARENT.
        colorPreference.setSummary(String.format("#%08X", pref.getInt("background_color", Color.TRANSPARENT)));
        colorPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object o) {
                if (o instanceof Integer) {
                    preference.setSummary(String.format("#%08X", (int)o));
                    return true;
                }

                return false;
            }
        });

        Preference preference = findPreference("text_font");
        preference.setOnPreferenceClickListener(new NativeLibraryEntry(this, c, 20, false));
        preference.setSummary(pref.getString("text_font", DEFAULT_FONT));

        final String customFontFile = pref.getString("custom_font", "");
        final Preference customFontFilePreference = findPreference("custom_font");
        // While a custom font name is stored, the built-in font picker is disabled and the custom
        // font setting shows that name.
        if (!TextUtils.isEmpty(customFontFile)) {
            preference.setEnabled(false);
            customFontFilePreference.setSummary(customFontFile);
        } else {
            preference.setEnabled(true);
        }
        customFontFilePreference.setOnPreferenceClickListener(new MultiRoleHandler(this, pref, c, preference, customFontFilePreference));

        listPreference = (ListPreference)findPreference("font_style");
        listPreference.setOnPreferenceChangeListener(encoderProfileSummaryProvider);
        listPreference.setSummary(listPreference.getEntry());

        listPreference = (ListPreference)findPreference("watermark_position");
        listPreference.setOnPreferenceChangeListener(encoderProfileSummaryProvider);
        listPreference.setSummary(listPreference.getEntry());

        // The cast requires that the XML declares this key as a PicturePickerPreference.
        preference = (PicturePickerPreference)findPreference("watermark_picker");
        preference.setOnPreferenceClickListener(new OverlayPreferenceListener(this, preference, 21, false));
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        Context c = getContext();
        if (c == null) return;
        // Only RESULT_OK is handled. The catch at the end swallows every exception from reading or
        // writing, leaving earlier steps in place.
        if (resultCode == Activity.RESULT_OK) {
            try {
                if (requestCode == 5) {
                    if (resultData == null) return;
                    Uri returnUri = resultData.getData();
                    if (returnUri == null) return;
                    InputStream is = c.getContentResolver().openInputStream(returnUri);
                    if (is == null) return;
                    // The picture is read whole before the old logo is replaced.
                    final ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    try (is) {
                        AppUtils.copyStream(is, buf);
                    }
                    File logoFile = PicturePickerPreference.getLogoFile(c);
                    // The old logo is deleted only after the new picture has been read fully.
                    if (logoFile.exists()) logoFile.delete();
                    try (FileOutputStream os = new FileOutputStream(logoFile)) {
                        buf.writeTo(os);
                    }
                    ((PicturePickerPreference)findPreference("watermark_picker")).updatePreview();
                } else if (requestCode == 6) {
                    if (resultData == null) return;
                    Uri returnUri = resultData.getData();
                    if (returnUri == null) return;

                    // The name comes from the display name, then the URI's last path segment, then
                    // "custom.ttf". For example, with no display name and no path segment the name
                    // is "custom.ttf". Only names taken from the URI are sanitised.
                    String fontFileName = UriUtils.getColumnString(c, returnUri, OpenableColumns.DISPLAY_NAME);
                    if (TextUtils.isEmpty(fontFileName)) fontFileName = returnUri.getLastPathSegment();
                    if (TextUtils.isEmpty(fontFileName)) fontFileName = "custom.ttf";
                    else fontFileName = AppUtils.sanitizeFileName(fontFileName);
                    InputStream is = c.getContentResolver().openInputStream(returnUri);
                    if (is == null) return;
                    final ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    try (is) {
                        AppUtils.copyStream(is, buf);
                    }
                    File externalFiles = c.getExternalFilesDir(null);
                    // Uses the same directory rule as getCustomFontFile. A file with the same name
                    // is overwritten.
                    File fontFile = new File(externalFiles == null ? c.getFilesDir() : externalFiles, fontFileName);
                    try (FileOutputStream os = new FileOutputStream(fontFile)) {
                        buf.writeTo(os);
                    }

                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
                    editor.putString("custom_font", fontFileName);
                    // commit() writes synchronously, so the name is stored before the preferences
                    // are updated and getCustomFontFile can find the file.
                    editor.commit();

                    // Mirrors the state that onCreatePreferences sets when a custom font is
                    // stored.
                    findPreference("text_font").setEnabled(false);
                    findPreference("custom_font").setSummary(fontFileName);
                }
            } catch (Exception ignored) {
            }
        }
    }
}
