package unnamed;

/**
 * The settings of an overlay drawn over the camera picture (the phone's camera or the screen
 * capture), as InternalCameraOptionsView edits them: position (0-3 corners, 4-7 edge centres, 8
 * centre), quality and rotation (0-3, quarter turns) as spinner positions, the size and padding in
 * percent of the frame, the opacity in percent, and whether the overlay keeps running in the
 * background.
 */
public final class LevelMeter {
    public int position;
    public int overlayQuality;
    public int rotation;
    public int pipWidthPercent = 50;
    public int pipPaddingPercent = 10;
    public int uiOpacityPercent = 100;
    public boolean keepOnBackground;
}
