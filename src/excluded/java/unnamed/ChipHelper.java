// Library roles of unnamed.ChipHelper: the shared presets of kinds 0-11, the ChipGroup constructor (kind 19) and the members outside the input-type binders and preference validators of kinds 20-29 (protobuf MessageInfoFactory, AppCompat MenuPresenter callback, Material animator duration scale, ReLinker-style APK native library lookup, window-insets padding helpers), which no app code creates; moved out of the build unchanged.
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import com.google.android.material.chip.ChipGroup;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
    public static final ChipHelper PRESET_0 = new ChipHelper(0);
    public static final ChipHelper PRESET_1 = new ChipHelper(1);
    public static final ChipHelper PRESET_2 = new ChipHelper(2);
    public static final ChipHelper PRESET_3 = new ChipHelper(3);
    public static final ChipHelper PRESET_4 = new ChipHelper(4);
    public static final ChipHelper PRESET_5 = new ChipHelper(5);
    public static final ChipHelper PRESET_6 = new ChipHelper(6);
    public static final ChipHelper PRESET_7 = new ChipHelper(7);
    public static final ChipHelper PRESET_8 = new ChipHelper(8);
    public static final ChipHelper PRESET_9 = new ChipHelper(9);
    public static final ChipHelper PRESET_10 = new ChipHelper(10);
    public static final ChipHelper PRESET_11 = new ChipHelper(11);

    /**
     * The group argument is not kept; only kind 19 is recorded.
     */
    public ChipHelper(ChipGroup group) {
        this.kind = 19;
    }
    /**
     * Returns the current setting of the system animator duration scale.
     *
     * @param cr the content resolver to use
     * @return the animator duration scale
     */
    public static float getAnimatorDurationScale(ContentResolver cr) {
        return Settings.Global.getFloat(cr, Settings.Global.ANIMATOR_DURATION_SCALE, 1.0f);
    }

    /**
     * @return array containing the main APK file and optional split APK files
     */
    public static String[] getApkPaths(Context context) {
        // The main APK is always first, followed by any splits in their given order.
        ApplicationInfo appInfo = context.getApplicationInfo();
        String[] splitPaths = appInfo.splitSourceDirs;
        if(splitPaths == null || splitPaths.length == 0) {
            return new String[] {appInfo.sourceDir};
        }

        String[] apkPaths = new String[splitPaths.length + 1];
        apkPaths[0] = appInfo.sourceDir;
        System.arraycopy(splitPaths, 0, apkPaths, 1, splitPaths.length);
        return apkPaths;
    }

    /**
     * Find a specific native library entry in the APK.
     *
     * @param context Context of the application.
     * @param cpuAbis List of ABIs that might contain the library.
     * @param libName Name of the library to find.
     * @return Native library entry, or {@code null} if not found.
     */
    public static NativeLibraryEntry findNativeLibraryEntry(Context context, String[] cpuAbis, String libName) {
        // APKs are searched in getApkPaths order and ABIs in the caller's order. The first match
        // wins, so callers list preferred ABIs first.
        for(String apkPath : getApkPaths(context)) {
            // Try up to five times to open the APK.
            ZipFile zip = null;
            // Failed opens are retried immediately with no delay. If all five fail, this APK is
            // skipped.
            for(int i = 0; i < 5; i++) {
                try {
                    zip = new ZipFile(new File(apkPath), ZipFile.OPEN_READ);
                    break;
                } catch(IOException ignore) {
                }
            }
            if(zip != null) {
                // The lookup is repeated up to five times.
                for(int i = 0; i < 5; i++) {
                    for(String cpuAbi : cpuAbis) {
                        // Example: cpuAbi "arm64-v8a" and libName "libx.so" give
                        // "lib/arm64-v8a/libx.so" on Android.
                        String entryName = "lib" + File.separatorChar + cpuAbi + File.separatorChar + libName;
                        Logger.info("Looking for %s in APK %s...", entryName, apkPath);
                        ZipEntry entry = zip.getEntry(entryName);
                        if(entry != null) {
                            NativeLibraryEntry jniLibraryEntry = new NativeLibraryEntry(3, false);
                            // The ZipFile stays open inside the returned entry, and the caller
                            // then owns closing it. It is closed here only when nothing is found.
                            jniLibraryEntry.zipFile = zip;
                            jniLibraryEntry.entry = entry;
                            return jniLibraryEntry;
                        }
                    }
                }
                closeQuietly(zip);
            }
        }
        return null;
    }

    /**
     * Find all available ABIs for a native library in the APK files.
     *
     * @param context Context of the application.
     * @param libName Native library name.
     * @return List of available ABIs.
     */
    public static String[] findLibraryAbis(Context context, String libName) {
        // The group captures exactly one path segment. "lib/x86/libx.so" yields "x86", while
        // deeper paths do not match.
        Pattern pattern = Pattern.compile("lib" + File.separatorChar + "([^\\" + File.separatorChar + "]*)" + File.separatorChar + libName);
        // A set, so an ABI found in several APKs is reported once. The result order is
        // unspecified.
        HashSet<String> cpuAbis = new HashSet<>();
        for(String apkPath : getApkPaths(context)) {
            ZipFile zip;
            try {
                zip = new ZipFile(new File(apkPath), ZipFile.OPEN_READ);
            } catch(IOException e) {
                // An APK that cannot be opened is skipped without retry.
                continue;
            }

            Enumeration<? extends ZipEntry> entries = zip.entries();
            while(entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                Matcher matcher = pattern.matcher(entry.getName());
                if(matcher.matches()) {
                    cpuAbis.add(matcher.group(1));
                }
            }
            closeQuietly(zip);
        }
        // Returns an empty array when no APK contains the library.
        return cpuAbis.toArray(new String[cpuAbis.size()]);
    }

    /**
     * Close an object, ignoring any I/O exception.
     *
     * @param o Object to close.
     */
    public static void closeQuietly(Closeable o) {
        if(o != null) {
            try {
                o.close();
            } catch (IOException ignore) {}
        }
    }

    @Override
    public MessageInfo messageInfoFor(Class aClass) {
        if(!MessageBase.class.isAssignableFrom(aClass)) {
            AnimatedDrawables.logMessage("Unsupported message type: " + aClass.getName());
            // Returns null, rather than throwing, for unsupported types and for failed lookups
            // alike.
            return null;
        }

        Class messageClass = aClass.asSubclass(MessageBase.class);
        try {
            MessageInfo info = (MessageInfo)MessageBase.defaultInstance(messageClass).runMethod(3);
            return info;
        } catch(Exception e) {
            AnimatedDrawables.logException("Unable to get message info for " + aClass.getName(), e);
            return null;
        }
    }

    @Override
    public boolean isSupported(Class aClass) {
        return MessageBase.class.isAssignableFrom(aClass);
    }

    @Override
    public void onItemChanged(PreferenceValue value, boolean changed) {}


    @Override
    public boolean canHandle(PreferenceValue value) {
        return false;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat WindowInsetsCompat, PaddingState padding) {
        // Insets are added to the existing padding state, so each call grows it further.
        padding.bottom += WindowInsetsCompat.a();
        // The value 1 is View.LAYOUT_DIRECTION_RTL. In RTL the right inset becomes the start
        // padding, because setPaddingRelative works in start/end terms.
        boolean isRtl = view.getLayoutDirection() == 1;
        int left = WindowInsetsCompat.b();
        int right = WindowInsetsCompat.c();
        padding.start += isRtl?right:left;
        padding.end += isRtl?left:right;
        view.setPaddingRelative(padding.start, padding.top, padding.end, padding.bottom);
        return WindowInsetsCompat;
    }

    @Override
    public WindowInsetsCompat applyWindowInsetPadding(View view, WindowInsetsCompat WindowInsetsCompat) {
        WindowInsetsImpl impl = WindowInsetsCompat.a;
        cutoutCompat cutout = impl.getDisplayCutout();
        if(cutout != null) {
            int sdk = Build.VERSION.SDK_INT;
            // Below API 28 both insets are 0, so the cutout branch never applies.
            int left = sdk >= 28 ? CutoutHelper.getSafeInsetLeft(cutout.cutout) : 0;
            int right = sdk >= 28 ? CutoutHelper.getSafeInsetRight(cutout.cutout) : 0;
            // Pad for the cutout as well when it has side insets.
            if(left > 0 | right > 0) {
                Insets2 padding = impl.getInsets(130);
                view.setPadding(padding.left, padding.top, padding.right, padding.bottom);
                return WindowInsetsCompat;
            }
        }

        Insets2 padding = impl.getInsets(2);
        view.setPadding(padding.left, padding.top, padding.right, padding.bottom);
        return WindowInsetsCompat;
    }
