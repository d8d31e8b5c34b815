/*
 * Form view for one stream target, used as the body of LivePushListActivity's editor dialog.
 * initViews inflates the form into this ScrollView and fills the mode and key-length spinners from
 * MODE_VALUES and PBKEYLEN_VALUES. It then watches the server field, so that typing an srt: URL
 * enables the extra SRT options and changes the stream-key hint. buildEntry reads the fields back
 * into a StreamConfig, using the same defaults that parseEntries uses for missing keys.
 */
package com.gallalio.android.usbdualcamera;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.google.android.material.textfield.TextInputLayout;

import unnamed.AppUtils;
import unnamed.CheckedChangeHandler;
import unnamed.StreamConfig;

public class LiveUrlEditorView extends ScrollView implements TextWatcher {
    public View rootView;
    public EditText titleEdit;
    public EditText serverEdit;
    public EditText streamKeyEdit;
    public TextInputLayout streamKeyLayout;

    public AppCompatSpinner modeSpinner;
    public EditText latencyEdit;
    public EditText lossMaxTtlEdit;
    public EditText maxBandwidthEdit;
    public EditText overheadBandwidthEdit;
    public AppCompatSpinner pbkeylenSpinner;
    public EditText passphraseEdit;
    public CheckBox moreOptionsCheckBox;
    public View advancedOptionsLayout;

    /**
     * Spinner positions index these arrays. showEditor and buildEntry both depend on this order,
     * so reordering breaks the mapping in both directions.
     */
    public final static String[] MODE_VALUES = {"caller", "listener", "rendezvous"};
    public final static String[] PBKEYLEN_VALUES = {"16", "24", "32"};

    public LiveUrlEditorView(Context context) {
        super(context);
        this.initViews();
    }

    /**
     * Returns null, and moves focus to the server field, when AppUtils.isStreamingUrl does not
     * accept the URL built from the fields. Callers must handle that case instead of saving.
     */
    public StreamConfig buildEntry() {
        StreamConfig entry = new StreamConfig();
        entry.title = titleEdit.getText().toString();
        entry.server = serverEdit.getText().toString();
        entry.streamKey = streamKeyEdit.getText().toString();
        int modePos = modeSpinner.getSelectedItemPosition();
        if (modePos >= 0 && modePos < MODE_VALUES.length) {
            entry.srtMode = MODE_VALUES[modePos];
        }
        long latency;
        try {
            // A blank or non-numeric latency, such as "abc", becomes -1, the same as a missing
            // latency key.
            latency = Long.parseLong(latencyEdit.getText().toString());
        } catch (Exception e) {
            latency = -1;
        }
        entry.srtLatency = latency;
        // A blank loss TTL falls back to 0 and a blank overhead to -1, matching the defaults that
        // parseEntries applies.
        entry.srtLossMaxTtl = AppUtils.parseIntOrDefault(0, lossMaxTtlEdit.getText().toString());
        long maxBandwidth = -1;
        try {
            maxBandwidth = Long.parseLong(maxBandwidthEdit.getText().toString());
        } catch (Exception e) {
            // keep the default
        }
        entry.srtMaxBw = maxBandwidth;
        entry.srtOverheadBw = AppUtils.parseIntOrDefault(-1, overheadBandwidthEdit.getText().toString());
        // Position 0 ("16") is stored as -1, so 16 is never written explicitly; only 24 and 32
        // are.
        entry.srtPbKeyLen = -1;
        if (pbkeylenSpinner.getSelectedItemPosition() == 1) {
            entry.srtPbKeyLen = 24;
        } else if (pbkeylenSpinner.getSelectedItemPosition() == 2) {
            entry.srtPbKeyLen = 32;
        }
        entry.srtPassphrase = passphraseEdit.getText().toString();
        entry.url = AppUtils.buildStreamUrl(entry);
        if (!AppUtils.isStreamingUrl(entry.url)) {
            serverEdit.requestFocus();
            return null;
        }
        return entry;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Each edit of the server field rechecks whether the SRT options apply.
        updateSrtVisibility(s.toString());
    }

    public void initViews() {
        // Inflating with this as the parent attaches the layout inside the ScrollView.
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_editor_rtmp, this);

        titleEdit = rootView.findViewById(R.id.editTextTitle);
        serverEdit = rootView.findViewById(R.id.editTextLiveServer);
        streamKeyEdit = rootView.findViewById(R.id.editTextLiveStreamKey);
        streamKeyLayout = rootView.findViewById(R.id.textInputLayoutLiveStreamKey);

        modeSpinner = rootView.findViewById(R.id.sp_mode);
        latencyEdit = rootView.findViewById(R.id.editTextSrtLatency);
        lossMaxTtlEdit = rootView.findViewById(R.id.editTextSrtLossmaxttl);
        maxBandwidthEdit = rootView.findViewById(R.id.editTextSrtMaxbw);
        overheadBandwidthEdit = rootView.findViewById(R.id.editTextSrtOheadbw);
        pbkeylenSpinner = rootView.findViewById(R.id.sp_pbkeylen);
        passphraseEdit = rootView.findViewById(R.id.editTextSrtPassphrase);
        advancedOptionsLayout = rootView.findViewById(R.id.ll_srt_options);

        moreOptionsCheckBox = rootView.findViewById(R.id.checkbox_more_options);
        moreOptionsCheckBox.setOnCheckedChangeListener(new CheckedChangeHandler(this, 1));

        ArrayAdapter<String> adapterMode = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, MODE_VALUES);
        adapterMode.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ArrayAdapter<String> adapterPb = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, PBKEYLEN_VALUES);
        adapterPb.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        modeSpinner.setAdapter(adapterMode);
        modeSpinner.setSelection(0);
        pbkeylenSpinner.setAdapter(adapterPb);
        pbkeylenSpinner.setSelection(0);

        // This runs before the watcher is attached and brings the form to its non-SRT state if the
        // checkbox starts enabled. Later setText calls on the server field, as in showEditor, go
        // through afterTextChanged.
        updateSrtVisibility("");
        serverEdit.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void updateSrtVisibility(String url) {
        boolean isSrt = url.toLowerCase().startsWith("srt:");
        if (isSrt && !moreOptionsCheckBox.isEnabled()) {
            moreOptionsCheckBox.setEnabled(true);
            advancedOptionsLayout.setVisibility(moreOptionsCheckBox.isChecked() ? View.VISIBLE : View.GONE);
            streamKeyLayout.setHint(streamKeyLayout.getResources().getText(R.string.stream_id_opt));
        } else if (!isSrt && moreOptionsCheckBox.isEnabled()) {
            moreOptionsCheckBox.setEnabled(false);
            advancedOptionsLayout.setVisibility(View.GONE);
            streamKeyLayout.setHint(streamKeyLayout.getResources().getText(R.string.stream_key_opt));
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public LiveUrlEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public LiveUrlEditorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }
}
