/*
 * Three cascading spinners pick a video format, a resolution and a frame rate from a SparseArray
 * whose keys are format codes (Integer.MAX_VALUE is labelled "Common") and whose values are lists
 * of Size. setFormats fills all three spinners to match a given size. After that, onItemSelected
 * refills the resolution spinner when a format is chosen, and the frame-rate spinner when a
 * resolution is chosen. Spinner positions double as indexes into formats and its lists, so the
 * adapters must keep that order. getSelectedSize turns the current positions into a new Size,
 * which replaces selectedSize when a resolution is chosen while selectionPending is set.
 */
package com.gallalio.android.usbdualcamera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatSpinner;

import com.gallalio.android.USBVideo.Size;
import com.gallalio.android.USBVideo.UVCCamera;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.ViewTouchListener;

public class VideoFormatView extends LinearLayout implements AdapterView.OnItemSelectedListener {
    /**
     * Size to preselect, and the match target whenever the format or resolution spinner is
     * refilled.
     */
    public Size selectedSize;
    /**
     * Keyed by format code, with List<Size> values; the format spinner position is passed straight
     * to valueAt.
     */
    public SparseArray formats;
    public AppCompatSpinner formatSpinner;
    public AppCompatSpinner resolutionSpinner;
    public AppCompatSpinner frameRateSpinner;
    /**
     * When true, the next resolution selection stores the spinner state in selectedSize; every
     * resolution event with a valid format index clears it, as does onNothingSelected.
     */
    public boolean selectionPending = false;

    /**
     * Builds a fresh Size from the current spinner positions; with a missing or empty resolution
     * list it returns selectedSize unchanged.
     */
    public final Size getSelectedSize() {
        int formatIndex = formatSpinner.getSelectedItemPosition();
        int resIndex = resolutionSpinner.getSelectedItemPosition();
        // With no format or resolution chosen yet, there is no size.
        if (formatIndex < 0 || resIndex < 0) return null;
        int fpsIndex = frameRateSpinner.getSelectedItemPosition();

        final List<Size> resList = (List<Size>) formats.valueAt(formatIndex);
        if (resList == null || resList.isEmpty()) return selectedSize;
        // Clamps the resolution index to the last entry; for example, index 5 in a 3-item list
        // becomes 2.
        if (resIndex >= resList.size() - 1) resIndex = resList.size() - 1;
        final Size rRes = resList.get(resIndex);
        final Size result = new Size(rRes);
        // Copies the chosen frame interval; with no frame-rate selection, no intervals, or an
        // index past the end of them, 0 is used.
        result.frameInterval = (fpsIndex == -1 || rRes.frameIntervals == null || rRes.frameIntervals.length <= fpsIndex) ? 0 : rRes.frameIntervals[fpsIndex];
        return result;
    }

    public VideoFormatView(MainActivity activity) {
        super(activity);
        initViews();
    }

    public VideoFormatView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public VideoFormatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public final void initViews() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.dialog_video_format, this);

        formatSpinner = (AppCompatSpinner) findViewById(R.id.sp_format);
        resolutionSpinner = (AppCompatSpinner) findViewById(R.id.sp_resolutions);
        frameRateSpinner = (AppCompatSpinner) findViewById(R.id.sp_framerate);

        formatSpinner.setOnItemSelectedListener(this);
        resolutionSpinner.setOnItemSelectedListener(this);
        resolutionSpinner.setOnTouchListener(new ViewTouchListener(3, this));
    }

    /**
     * Stores formats and the target size, then fills each spinner in turn, preselecting the
     * entries that match selectedSize's format, width and height, and frame interval; selectedSize
     * must not be null.
     */
    public final void setFormats(SparseArray formats, Size selectedSize) {
        this.formats = formats;
        this.selectedSize = selectedSize;
        int cIndex = -1;
        final List<String> names = new ArrayList<>();
        List<Size> rResolutions = null;
        for (int i = 0; i < formats.size(); i++) {
            int currentFormat = formats.keyAt(i);
            if (currentFormat == Integer.MAX_VALUE) {
                names.add("Common");
            } else {
                names.add(UVCCamera.fourccToName(currentFormat));
            }
            // The common sizes of several cameras are the only group, whatever the current format.
            if (currentFormat == selectedSize.format || currentFormat == Integer.MAX_VALUE) {
                // The last match wins, and SparseArray keys are ascending, so a Common group keyed
                // Integer.MAX_VALUE is always the one selected when present.
                cIndex = i;
                rResolutions = (List<Size>) formats.valueAt(i);
            }
        }
        final ArrayAdapter<String> formatAdapter = new ArrayAdapter<>(
                getContext(),
                android.R.layout.simple_spinner_item, names);
        formatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        formatSpinner.setAdapter(formatAdapter);
        formatSpinner.setSelection(cIndex);

        // Without a resolution list, the resolution and frame-rate spinners keep their previous
        // adapters.
        if (rResolutions == null || rResolutions.isEmpty()) return;

        final List<String> resNames = new ArrayList<>();
        cIndex = -1;
        for (int i = 0; i < rResolutions.size(); i++) {
            final Size item = rResolutions.get(i);
            resNames.add(String.format(Locale.US, "%dx%d", item.width, item.height));
            if (item.width == selectedSize.width && item.height == selectedSize.height) {
                cIndex = i;
            }
        }

        final ArrayAdapter<String> resAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, resNames);
        resAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        resolutionSpinner.setAdapter(resAdapter);
        // A size not found in the list falls back to the first resolution.
        if (cIndex == -1) cIndex = 0;
        resolutionSpinner.setSelection(cIndex);

        final Size sSize = rResolutions.get(cIndex);
        if (sSize.frameIntervals == null) return;

        final List<String> fpsNames = new ArrayList<>();
        cIndex = -1;
        for (int i = 0; i < sSize.frameIntervals.length; i++) {
            // Clamping to 1 avoids division by zero, and the integer division keeps three
            // decimals: an interval of 333333 gives 10000000000 / 333333 = 30000, shown as 30.0.
            final long ns = Math.max(1, sSize.frameIntervals[i]);
            float fps = (int) (10000000000L / ns) / 1000.0f;
            // Interlaced sizes show both rates, for example "60.0i -> 30.0p".
            fpsNames.add(String.valueOf(fps) + (sSize.interlaced ? ("i -> " + fps / 2.0f + "p") : "p"));
            // The comparison uses the clamped value, so a stored interval of 0 matches no entry
            // and leaves cIndex at -1.
            if (ns == selectedSize.frameInterval) cIndex = i;
        }

        final ArrayAdapter<String> fpsAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, fpsNames);
        fpsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        frameRateSpinner.setAdapter(fpsAdapter);
        frameRateSpinner.setSelection(cIndex);
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        final int viewID = parent.getId();
        if (viewID == R.id.sp_format) {
            Size localSize = this.selectedSize;
            // With no stored size, the current spinner state is the match target.
            if (localSize == null) localSize = getSelectedSize();
            // position indexes formats in the same order that setFormats used to build the format
            // names.
            final List<Size> rResolutions = (List<Size>) formats.valueAt(position);
            if (rResolutions.isEmpty()) return;

            final List<String> resNames = new ArrayList<>();
            int cIndex = -1;
            int maxFixedIndex = -1;
            for (int i = 0; i < rResolutions.size(); i++) {
                final Size item = rResolutions.get(i);
                if (item.frameRateFixed) {
                    maxFixedIndex = i;
                }
                resNames.add(String.format(Locale.US, "%dx%d", item.width, item.height));
                if (localSize != null && item.width == localSize.width && item.height == localSize.height) {
                    cIndex = i;
                }
            }

            // When no width and height match, this falls back to the last resolution marked
            // frameRateFixed; if none is marked, cIndex stays -1.
            if (cIndex == -1 && maxFixedIndex != -1) {
                cIndex = maxFixedIndex;
            }

            final ArrayAdapter<String> resAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, resNames);
            resAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            resolutionSpinner.setAdapter(resAdapter);
            resolutionSpinner.setSelection(cIndex);
        } else if (viewID == R.id.sp_resolutions) {
            Size localSize = this.selectedSize;
            if (localSize == null) localSize = getSelectedSize();
            // Reads the spinner's own position instead of the callback argument.
            position = parent.getSelectedItemPosition();
            int formatIndex = formatSpinner.getSelectedItemPosition();
            if (formatIndex >= 0) {
                final List<Size> rResolutions = (List<Size>) formats.valueAt(formatIndex);
                if (!rResolutions.isEmpty() && position >= 0) {
                    final Size sSize = rResolutions.get(position);
                    final long frameIntervals[] = sSize.frameIntervals;

                    if (frameIntervals != null) {
                        final List<String> fpsNames = new ArrayList<>();
                        int cIndex = -1;

                        int maxFixedIndex = -1;
                        for (int i = 0; i < frameIntervals.length; i++) {
                            final long ns = Math.max(1, sSize.frameIntervals[i]);
                            // Here maxFixedIndex marks the entry equal to the size's own
                            // frameInterval, used as the fallback when the stored interval is not
                            // listed.
                            if (sSize.frameInterval == ns) maxFixedIndex = i;
                            float fps = (int) (10000000000L / ns) / 1000.0f;
                            fpsNames.add(String.valueOf(fps) + (sSize.interlaced ? ("i -> " + fps / 2.0f + "p") : "p"));
                            if (localSize != null && ns == localSize.frameInterval) cIndex = i;
                        }

                        if (cIndex == -1 && maxFixedIndex != -1) {
                            cIndex = maxFixedIndex;
                        }

                        final ArrayAdapter<String> fpsAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, fpsNames);
                        fpsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                        frameRateSpinner.setAdapter(fpsAdapter);
                        final View rateParent = (View) frameRateSpinner.getParent();

                        // An empty interval list hides the whole frame-rate row, which is the
                        // spinner's parent view.
                        if (frameIntervals.length > 0) {
                            rateParent.setVisibility(VISIBLE);

                            frameRateSpinner.setSelection(cIndex);
                        } else {
                            rateParent.setVisibility(GONE);
                        }
                    }

                    // Commits the spinners to selectedSize only when a selection is pending, and
                    // only after the frame-rate list has been rebuilt.
                    if (selectionPending)
                        this.selectedSize = getSelectedSize();
                }
                selectionPending = false;
            }
        }
    }

    @Override
    public final void onNothingSelected(AdapterView parent) {
        // Drops a pending commit when the spinner loses its selection.
        selectionPending = false;
    }
}
