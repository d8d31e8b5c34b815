package unnamed;

import androidx.documentfile.provider.DocumentFile;
import com.gallalio.android.USBVideo.Size;

import java.util.Comparator;

/**
 * A single comparator whose ordering is picked by mode. Callers build modes without a named
 * constant through the constructor. Modes 3 (files by date), 7 (audio formats, stereo first)
 * and 8 (sizes) are the app's; any other mode returns 1.
 */
public final class SortComparator implements Comparator {
    public final int mode;

    public SortComparator(int mode) {
        this.mode = mode;
    }
    @Override
    public final int compare(Object obj, Object obj2) {
        // Mode 2 (the Camera2 output sizes of the overlay camera): smaller width*height first.
        if (mode == 2) {
            android.util.Size size = (android.util.Size)obj;
            android.util.Size size2 = (android.util.Size)obj2;
            return Long.compare((long)size.getWidth() * size.getHeight(), (long)size2.getWidth() * size2.getHeight());
        }
        // Lower type sorts first; within the same type, the larger width*height sorts first.
        // Example: same type, 640x480 (307200) against 1280x720 (921600) falls through to return
        // 1.
        if (mode == 8) {
            Size size = (Size)obj;
            Size size2 = (Size)obj2;
            int i = size.width * size.height;
            int i2 = size2.width * size2.height;
            int i3 = size.format;
            int i4 = size2.format;
            if (i3 <= i4) {
                if (i3 < i4 || i > i2) {
                    return -1;
                }
                if (i >= i2) {
                    return 0;
                }
            }
        } else {
            if (mode == 7) {
                AudioProfile audioProfile = (AudioProfile)obj;
                AudioProfile audioProfile2 = (AudioProfile)obj2;
                int i7 = audioProfile.channels;
                int i8 = audioProfile2.channels;
                // More channels sort first. On equal channels, the larger last (lowest) sample rate
                // sorts first, and an empty array counts as 0.
                if (i7 >= i8) {
                    if (i7 > i8) {
                        return -1;
                    }
                    int[] iArr = audioProfile.sampleRates;
                    int i10 = iArr.length;
                    if (i10 > 0) {
                        i10 = iArr[i10 - 1];
                    } else {
                        i10 = 0;
                    }
                    int[] iArr2 = audioProfile2.sampleRates;
                    int i11 = iArr2.length;
                    if (i11 > 0) {
                        i11 = iArr2[i11 - 1];
                    }
                    if (i10 >= i11) {
                        if (i10 <= i11) {
                            return 0;
                        }
                        return -1;
                    }
                }
                return 1;
            } else {
                if (mode == 3) {
                    DocumentFile node = (DocumentFile)obj;
                    DocumentFile node2 = (DocumentFile)obj2;
                    // Ascending lastModified; a greater value drops to the shared return 1.
                    if (node.lastModified() <= node2.lastModified()) {
                        if (node.lastModified() >= node2.lastModified()) {
                            return 0;
                        }
                        return -1;
                    }
                }
            }
            // Shared "first sorts after" result for the branches above that do not return.
            return 1;
        }
        // Reached only from mode 8 when the first size sorts after the second.
        return 1;
    }
}
