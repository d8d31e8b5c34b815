/*
 * A string setting edited in an AlertDialog that holds one EditText, with OK, Cancel and Scan
 * buttons. Accepted values go through setValue, which persists them and disables dependents while
 * the value is empty. The open dialog is kept in a field and cleared when it is dismissed. Saved
 * state carries the value, whether the dialog was open and the dialog's own bundle, so a recreated
 * screen reopens the dialog with the typed text.
 */
package com.gallalio.android.usbdualcamera.PrefFragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.AbsSavedState;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.preference.Preference;

import com.gallalio.android.usbdualcamera.R;

import unnamed.DialogCancelListener;
import unnamed.DialogClickHandler;

public class QrInputPreference extends Preference implements DialogInterface.OnDismissListener {
    /**
     * Called when the scan button of the dialog is pressed; the owner starts a scanner and later
     * sets the scanned text.
     */
    public interface ScanListener {
        void onPreferenceChanged(QrInputPreference preference);
    }

    /**
     * Current text. It is null until a value is first set.
     */
    public String value;
    /**
     * Turns true on the first accepted setValue, so a first call whose value equals the current
     * one is still persisted.
     */
    public boolean valueSet;
    /**
     * singleLine and inputType are applied to a new EditText each time the dialog is built.
     */
    public boolean singleLine = false;
    public ScanListener listener;
    public int inputType = 0;
    /**
     * The dialog on screen, or null once it has been dismissed.
     */
    public AlertDialog dialog;

    public static class SavedState extends Preference.BaseSavedState {
        public String value;
        public boolean dialogShowing;
        public Bundle dialogState;

        /**
         * Fields are read in the order writeToParcel writes them: string, a 1/0 flag, then the
         * bundle.
         */
        public SavedState(Parcel source) {
            super(source);
            value = source.readString();
            dialogShowing = source.readInt() == 1;
            dialogState = source.readBundle();
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(value);
            dest.writeInt(dialogShowing ? 1 : 0);
            dest.writeBundle(dialogState);
        }

        public SavedState() {
            // Starts from the empty base state. onSaveInstanceState does not chain the superclass
            // state.
            super(EMPTY_STATE);
        }

        /**
         * The Parcelable CREATOR, which the framework needs to rebuild this state.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new SavedStateCreator();
    }

    public QrInputPreference(Context context) {
        super(context, null);
    }

    public QrInputPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QrInputPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public QrInputPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final boolean shouldDisableDependents() {
        // Dependents are disabled while the value is null or "", or when the superclass asks for
        // it.
        return TextUtils.isEmpty(value) || super.shouldDisableDependents();
    }

    /**
     * Example: with value null and valueSet false, setValue(null) persists and sets valueSet but
     * sends no change notifications. setValue("a") then stores and persists "a" and notifies. A
     * second setValue("a") does nothing.
     */
    public final void setValue(String v) {
        if (callChangeListener(v)) {
            boolean wasBlocking = TextUtils.equals(value, v);
            if (!wasBlocking || !valueSet) {
                value = v;
                valueSet = true;
                persistString(v);
                if (!wasBlocking) {
                    notifyDependencyChange(shouldDisableDependents());
                    notifyChanged();
                }
            }
        }
    }

    public final void showDialog(Bundle state) {
        // Returns without building a second dialog while one is already showing.
        if (dialog != null && dialog.isShowing()) return;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins are in pixels, not dp.
        lp.setMargins(40, 0, 40, 0);
        Context c = getContext();
        EditText editText = new EditText(c);
        // An id lets the dialog's saved state carry the typed text.
        editText.setId(android.R.id.edit);
        editText.setInputType(inputType);
        editText.setSingleLine(singleLine);
        editText.setText(value);
        LinearLayout layout = new LinearLayout(c);
        layout.addView(editText, lp);
        dialog = new AlertDialog.Builder(c)
                .setTitle(getTitle())
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogCancelListener(this, 4, editText))
                .setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(R.string.scan, new DialogClickHandler(5, this))
                .setOnDismissListener(this)
                .create();
        // Restores before show(), so the EditText with the edit id gets back its saved text.
        if (state != null) dialog.onRestoreInstanceState(state);
        dialog.show();
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // Clearing the field lets onSaveInstanceState report the dialog as closed and lets the
        // next showDialog build a new one.
        this.dialog = null;
    }

    @Override
    public final void onClick() {
        showDialog(null);
    }

    @Override
    public final Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    public final void onRestoreInstanceState(Parcelable state) {
        // Needs an exact class match. Any other state, including the empty state saved for a
        // persistent preference, goes only to the superclass.
        if (!state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        // The restored value still passes through the change listener in setValue.
        setValue(savedState.value);
        if (savedState.dialogShowing) showDialog(savedState.dialogState);
    }

    @Override
    public final Parcelable onSaveInstanceState() {
        // The superclass result is discarded. The empty state is used as the base instead.
        super.onSaveInstanceState();
        AbsSavedState superState = AbsSavedState.EMPTY_STATE;
        // A persisted value is restored from storage, so nothing extra needs saving unless a dialog is open
        if (isPersistent() && (dialog == null || !dialog.isShowing())) return superState;
        SavedState myState = new SavedState();
        myState.value = value;
        // The dialog's bundle is saved even when it is not showing, as long as the field still
        // holds a dialog.
        myState.dialogShowing = dialog != null && dialog.isShowing();
        if (dialog != null) myState.dialogState = dialog.onSaveInstanceState();
        return myState;
    }

    @Override
    public final void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        String val;
        if (restoreValue) {
            // Falls back to the current in-memory value when nothing is persisted yet.
            val = getPersistedString(value);
        } else {
            // The default is the string that onGetDefaultValue read from the XML attribute.
            val = (String)defaultValue;
        }
        setValue(val);
    }
}
