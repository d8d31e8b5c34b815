/*
 * Wraps one native USB video camera instance behind a Java object. The constructor makes sure the
 * USBVideo library is loaded and creates the native instance, connect attaches it to an opened
 * device and reads its control masks and size list, and the preview, frame-feeding and control
 * methods forward to static natives with the stored pointer. A read-write lock guards that
 * pointer: ordinary calls share the read lock, while connect and the native teardown in release
 * take the write lock, so the pointer is not freed under a running call. Per-control ranges come
 * from a process-wide cache or from cacheParams on the single-thread executor, and the percent
 * setters and getters use them to scale between 0-100 and device units. The size JSON from the
 * native side is cached and parsed into Size lists grouped by fourcc, which getCurrentSize and
 * getDefaultSize search.
 */
package com.gallalio.android.USBVideo;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.util.SparseArray;
import android.view.Surface;

import dalvik.annotation.optimization.FastNative;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.getkeepsafe.relinker.ReLinker;

import unnamed.DeviceState;
import unnamed.StringUtils;

public class UVCCamera {
	/**
	 * Each constant packs four characters into one int with makeFourcc, first character in the top
	 * byte, so 'Y','U','Y','2' gives 0x59555932; fourccToName turns such a value back into its
	 * characters.
	 */
	public static final int yuyvFourcc  = makeFourcc('Y', 'U', 'Y', '2');
	public static final int mjpegFourcc = makeFourcc('M', 'J', 'P', 'G');
	public static final int h264Fourcc  = makeFourcc('H', '2', '6', '4');
	public static final int h265Fourcc  = makeFourcc('H', '2', '6', '5');
	/**
	 * isHevcFourcc accepts either this value or h265Fourcc, while getDefaultSize searches the two
	 * as separate formats.
	 */
	public static final int hevcFourcc  = makeFourcc('H', 'E', 'V', 'C');

	/**
	 * Address of the native camera object from nativeCreate, passed to every instance native call;
	 * release sets it to 0 only while holding writeLock, after destroying the native object.
	 */
	protected long mNativePtr;
	/**
	 * Minimum, maximum and default in device units for each control, all 0 until loadParams copies
	 * a cached array in or cacheParams runs. A control whose max equals min has a range of 0, and
	 * its percent setter then sends nothing while its getter returns 0.
	 */
	protected int mBacklightCompDef, mBacklightCompMax, mBacklightCompMin;
	protected int mBrightnessDef, mBrightnessMax, mBrightnessMin;
	protected int mContrastDef, mContrastMax, mContrastMin;
	protected int mExposureDef, mExposureMax, mExposureMin;
	protected int mFocusDef, mFocusMax, mFocusMin;
	protected int mGainDef, mGainMax, mGainMin;
	protected int mGammaDef, mGammaMax, mGammaMin;
	protected int mHueDef, mHueMax, mHueMin;
	protected int mIrisDef, mIrisMax, mIrisMin;
	protected int mPanDef, mPanMax, mPanMin;
	protected int mRollDef, mRollMax, mRollMin;
	protected int mSaturationDef, mSaturationMax, mSaturationMin;
	protected int mSharpnessDef, mSharpnessMax, mSharpnessMin;
	protected int mTiltDef, mTiltMax, mTiltMin;
	protected int mWhiteBalanceDef, mWhiteBalanceMax, mWhiteBalanceMin;
	protected int mWhiteBalanceCompoDef, mWhiteBalanceCompoMax, mWhiteBalanceCompoMin;
	protected int mZoomDef, mZoomMax, mZoomMin;

	/**
	 * Set once USBVideo is loaded, by the static block or by the constructor's ReLinker fallback;
	 * volatile so a load done on one thread is seen on others.
	 */
	public static volatile boolean libraryLoaded = false;
	/**
	 * Process-wide map from a device key to the 51-int array built by exportParams, shared by
	 * every instance so a reconnect to the same device can take its ranges from here instead of
	 * reading them again; connect shows how the key is built.
	 */
	public static final LongSparseArray paramsCache;

	static {
		// A failed load leaves libraryLoaded false, and the constructor then retries through
		// ReLinker with a Context. Both paths lock on UVCCamera.class, so only one load runs at
		// a time.
		synchronized (UVCCamera.class) {
			if (!libraryLoaded) {
				try {
					System.loadLibrary("USBVideo");
					libraryLoaded = true;
				} catch (UnsatisfiedLinkError ex) {
					libraryLoaded = false;
				}
			}
		}
		paramsCache = new LongSparseArray();
	}

	/**
	 * Copy of the DeviceState given to connect, owned by this object and closed in release; its
	 * file descriptor goes to nativeConnect and its vendor and product ids form the paramsCache
	 * key.
	 */
	public DeviceState controlBlock;
    /**
     * The lock pair is built first so every later method can rely on it. If the static block could
     * not load USBVideo, the library is loaded here through ReLinker with the given Context,
     * before nativeCreate needs it.
     */
    public UVCCamera(final Context context) {
        final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        readLock = lock.readLock();
        writeLock = lock.writeLock();
        synchronized (UVCCamera.class) {
            if (!libraryLoaded) {
                ReLinker.loadLibrary(context, "USBVideo");
                libraryLoaded = true;
            }
        }

        mNativePtr = nativeCreate();
    }

	/**
	 * Single worker thread, so tasks run one at a time in submission order; submitTask relies on
	 * this to run cacheParams before the caller's task. Once release has shut it down, further
	 * submits throw RejectedExecutionException.
	 */
	public final ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Shared by every call that only uses mNativePtr, so such calls can overlap each other.
	 * writeLock is taken by connect and by the teardown in release, and it waits until all readers
	 * have left.
	 */
	public final ReentrantReadWriteLock.ReadLock readLock;
	public final ReentrantReadWriteLock.WriteLock writeLock;

	/**
	 * Stops preview and detaches callbacks under the read lock, waits for the pending cacheParams
	 * task, then destroys the native instance under the write lock and resets the cached device
	 * state. The wait runs with no lock held: cacheParams takes the read lock, so waiting while
	 * holding the write lock would leave the two threads blocked on each other.
	 */
	public final void release() {
		executor.shutdown();
		readLock.lock();
		nativeStopPreview(mNativePtr);
		nativeSetFrameCallback(mNativePtr, null);
		nativeSetRawCallback(mNativePtr, null);
		nativeSetErrorCallback(mNativePtr, null);
		nativeSetStatusCallback(mNativePtr, null);
		nativeSetButtonCallback(mNativePtr, null);
		readLock.unlock();

		// A failure of the cacheParams task, or an interrupt, is dropped here so the teardown
		// below still runs.
		try {
			if (previewFuture != null)
				previewFuture.get();
			previewFuture = null;
		} catch(Exception e) { }

		writeLock.lock();
		// The 0 check keeps a second release from destroying the same native instance twice.
		if (mNativePtr != 0) {
			nativeRelease(mNativePtr);
			nativeDestroy(mNativePtr);
			mNativePtr = 0;
		}
		writeLock.unlock();

		// Closed only after nativeRelease and nativeDestroy have run on the device attached to it.
		if (controlBlock != null) {
			controlBlock.close();
			controlBlock = null;
		}

		// previewFormat -1 matches no parsed Size, so getCurrentSize returns null until
		// setPreviewSize stores a real format.
		paramsLoaded = false;
		procSupports = 0;
		ctrlSupports = 0;
		previewFormat = -1;
		previewInterval = 0;
		supportedSizeJson = null;
		sizesByFormat = null;
		currentSize = null;
	}
	/**
	 * Attaches the native instance to the device under the write lock, first clearing every
	 * per-device cache so nothing from an earlier device survives. Any exception inside becomes
	 * result -1, and a nonzero result is turned into UnsupportedOperationException after the lock
	 * is released, with text such as "E:-1/" followed by nativeStrError's message. The masks and
	 * the size JSON are read even when nativeConnect returns an error, before the throw.
	 */
	public final void connect(
			final DeviceState controlBlock,
			final int vid,
			final float maxBandwidth
	) {
		int result = -1;
		writeLock.lock();
		try {
			deviceIndex = vid;
			paramsLoaded = false;
			procSupports = ctrlSupports = 0;
			previewFormat = -1;
			previewInterval = 0;
			supportedSizeJson = null;
			sizesByFormat = null;
			currentSize = null;

			// The caller's DeviceState is wrapped in a new one that this object closes in release.
			this.controlBlock = new DeviceState(controlBlock);
			result = nativeConnect(mNativePtr, this.controlBlock.getFileDescriptor(), vid, maxBandwidth);
			ctrlSupports = nativeGetCtrlSupports(mNativePtr);
			procSupports = nativeGetProcSupports(mNativePtr);
			supportedSizeJson = nativeGetSupportedSize(mNativePtr);
			// Ranges are only looked up when the device reports at least one control; a cache hit
			// sets paramsLoaded, so the cacheParams task queued by submitTask returns at once.
			if (ctrlSupports != 0 || procSupports != 0) {
				// Must be built exactly as in cacheParams, or cached arrays are never found.
				// Example: vendor 0x12, product 0x34, vid 1 gives 0x120000 | 0x34 | 0x100000000 =
				// 0x100120034.
				final long key = (((long)this.controlBlock.getVendorId()) << 16)
						| this.controlBlock.getProductId()
						| (((long) vid) << 32);
				final int[]params = (int[]) paramsCache.get(key);
				if (params != null) {
					loadParams(params);
					paramsLoaded = true;
				}
			}
		} catch (final Exception e) {
			result = -1;
		} finally {
			writeLock.unlock();
		}
		if (result != 0) {
			throw new UnsupportedOperationException("E:" + result + "/" + nativeStrError(result));
		}
	}
	/**
	 * Returns the cached JSON unless it is null or empty; otherwise it asks the native side again,
	 * so an empty answer is fetched again on every call.
	 */
	public final String getSupportedSize() {
		if (!TextUtils.isEmpty(supportedSizeJson))
			return supportedSizeJson;
		readLock.lock();
		supportedSizeJson = nativeGetSupportedSize(mNativePtr);
		readLock.unlock();
		return supportedSizeJson;
	}

	/**
	 * Kept on the Java side when setOutputRotate passes the value down, so getOutputRotation needs
	 * neither a native call nor the lock.
	 */
	public int outputRotation = Surface.ROTATION_0;

	/**
	 * Builds, once per connection, a map from fourcc to the list of Size entries for that format,
	 * parsed from the "formats" array of getSupportedSize. A format entry with a bad or missing
	 * key is left out whole, because its list is only put after parseSizes succeeds; any other
	 * parse failure keeps the formats parsed so far. The map is cached even when empty, and
	 * connect and release clear it.
	 */
	public final SparseArray getSizesByFormat() {
		if (sizesByFormat != null)
			return sizesByFormat;
		final String json = getSupportedSize();
		final SparseArray ret = new SparseArray();
		if (json != null) {
			try {
				final JSONArray info = new JSONObject(json).getJSONArray("formats");
				final int n = info.length();
				for (int i = 0; i < n; i++) {
					final JSONObject fmt = info.getJSONObject(i);
					try {
						final int ff = fmt.getInt("formatFourcc");
						final ArrayList r = new ArrayList();
						parseSizes(fmt, ff, r);
						ret.put(ff, r);
					} catch (final JSONException e) { }
				}
			} catch (final Throwable e) {
				// ignore
			}
		}
		sizesByFormat = ret;
		return sizesByFormat;
	}

	public static boolean isHevcFourcc(final int fourcc) {
		return fourcc == hevcFourcc || fourcc == h265Fourcc;
	}
    /**
     * Returns one flat list of Size entries for a single fourcc, or for every format when
     * targetFormat is -1, in JSON order. Unlike getSizesByFormat, sizes already appended by
     * parseSizes stay in the list when a later key in the same format is missing; null or
     * malformed JSON gives an empty list, and the result is never null.
     */
    public static ArrayList parseFormats(final int targetFormat, final String json) {
		final ArrayList formats = new ArrayList();
		if (json != null) {
			try {
				JSONArray info = new JSONObject(json).getJSONArray("formats");
				final int n = info.length();
				for (int i = 0; i < n; i++) {
					final JSONObject fmt = info.getJSONObject(i);
					try {
						final int ff = fmt.getInt("formatFourcc");
						if (ff != targetFormat && targetFormat != -1)
							continue;
						parseSizes(fmt, ff, formats);
					} catch (final JSONException e) { }
				}
			} catch (final Throwable e) {
				// ignore
			}
		}
		return formats;
    }
	/**
	 * Each argument keeps only its low 8 bits, placed from the top byte down: 'M','J','P','G' are
	 * 0x4D, 0x4A, 0x50, 0x47, giving 0x4D4A5047. A character above 0xFF loses its high bits.
	 */
	public static int makeFourcc(final char a, final char b, final char c, final char d) {
		return   (a << 24 & ~0x00FFFFFF) | (b << 16 & 0x00FF0000)
						| (c << 8 & 0x0000FF00) | (d & 0x000000FF);
	}
	/**
	 * Appends one Size per entry of fmt's "sizes" array to formats, tagging each with ff and the
	 * format's interlaced flag. frameRateFixed is true for the size whose frameIndex equals the
	 * format's defaultFrameIndex, which is what getDefaultSize looks for. frameInterval comes from
	 * "interval" and defaultFrameInterval from "minInterval"; each key is read with a getter that
	 * throws JSONException when it is missing, which can stop the loop partway.
	 */
	public static void parseSizes(final JSONObject fmt, final int ff, final ArrayList formats) throws JSONException {
		final JSONArray sizes = fmt.getJSONArray("sizes");
		final boolean interlaced = fmt.getBoolean("interlaced");
		final int defaultFrameIndex = fmt.getInt("defaultFrameIndex");
		final int bStillCaptureMethod = fmt.getInt("bStillCaptureMethod"); // don't care for now
		final int n = sizes.length();
		for (int j = 0; j < n; j++) {
			final JSONObject size = sizes.getJSONObject(j);
			final int frameIndex = size.getInt("frameIndex");
			final int width = size.getInt("width");
			final int height = size.getInt("height");
			final long frameInterval = size.getLong("interval");
			final long defaultFrameInterval = size.getLong("minInterval");
			final JSONArray intervals = size.getJSONArray("intervals");
			final long[]frameIntervals = new long[intervals.length()];
			for (int k = 0; k < frameIntervals.length; k++)
				frameIntervals[k] = intervals.getLong(k);
			final boolean frameRateFixed = defaultFrameIndex == frameIndex;
			final Size s = new Size();
			s.format = ff;
			s.width = width;
			s.height = height;
			s.interlaced = interlaced;
			s.frameRateFixed = frameRateFixed;
			s.frameInterval = frameInterval;
			s.frameIntervals = frameIntervals;
			s.defaultFrameInterval = defaultFrameInterval;
			formats.add(s);
		}
	}
	/**
	 * Turns a fourcc back into its four characters, top byte first, so mjpegFourcc gives "MJPG",
	 * decoded with the platform default charset. The two H.26x values and four fixed byte patterns
	 * get fixed names instead; the trailing zero byte in the array is never part of the result,
	 * since only four bytes are decoded.
	 */
	public static String fourccToName(final int fourcc) {
		if (fourcc == h264Fourcc)
			return "H.264";
		if (fourcc == h265Fourcc)
			return "H.265";
		final byte[] chars = {(byte) (fourcc >> 24), (byte) (fourcc >> 16), (byte) (fourcc >> 8), (byte) fourcc, 0};
		// formats that are identified by their leading bytes instead of a readable fourcc
		if ((chars[0] & 0xff) == 125 && (chars[1] & 0xff) == 235 && (chars[2] & 0xff) == 54 && (chars[3] & 0xff) == 228)
			return "BGR24";
		if ((chars[0] & 0xff) == 126 && (chars[1] & 0xff) == 235 && (chars[2] & 0xff) == 54 && (chars[3] & 0xff) == 228)
			return "BGRX";
		if ((chars[0] & 0xff) == 50 && (chars[1] & 0xff) == 0 && (chars[2] & 0xff) == 0 && (chars[3] & 0xff) == 0)
			return "L8/IR";
		if ((chars[0] & 0xff) == 81 && (chars[1] & 0xff) == 0 && (chars[2] & 0xff) == 0 && (chars[3] & 0xff) == 0)
			return "L16/IR";
		return new String(chars, 0, 4);
	}
	/**
	 * Like the other pass-through calls, holds the read lock only for the native call, so it can
	 * overlap other calls but not the teardown in release.
	 */
	public final void startPreview() {
		readLock.lock();
		try {
			nativeStartPreview(mNativePtr);
		} finally {
			readLock.unlock();
		}
	}
	public final void setPreviewDisplay(final Surface surface) {
		readLock.lock();
		try {
			nativeSetPreviewDisplay(mNativePtr, surface);
		} finally {
			readLock.unlock();
		}
	}
	public final void setFrameCallback(final IFrameCallback callback) {
		readLock.lock();
		try {
			nativeSetFrameCallback(mNativePtr, callback);
		} finally {
			readLock.unlock();
		}
	}
	public final void setFrameOutputFlip(final boolean flipHorizontal, final boolean flipVertical) {
		readLock.lock();
		nativeSetFrameOutputFlip(mNativePtr, flipHorizontal, flipVertical);
		readLock.unlock();
	}

	public final void setEnableMjpgOutput(final boolean enable) {
		readLock.lock();
		nativeSetEnableMJPGOutput(mNativePtr, enable);
		readLock.unlock();
	}

	/**
	 * The Java copy is updated after the native call, inside the same lock, so getOutputRotation
	 * reflects only rotations already passed down.
	 */
	public final void setOutputRotate(final int rotation) {
		readLock.lock();
		nativeSetOutputRotate(mNativePtr, rotation);
		outputRotation = rotation;
		readLock.unlock();
	}

	public final int getOutputRotation() {
		return outputRotation;
	}

	public final void setRawCallback(final IRawCallback callback) {
		readLock.lock();
		nativeSetRawCallback(mNativePtr, callback);
		readLock.unlock();
	}
	/**
	 * Also detaches the frame, raw, error, status and button callbacks, so a later preview needs
	 * its callbacks set again.
	 */
	public final void stopPreview() {
		readLock.lock();
		try {
			nativeStopPreview(mNativePtr);
			nativeSetFrameCallback(mNativePtr, null);
			nativeSetRawCallback(mNativePtr, null);
			nativeSetErrorCallback(mNativePtr, null);
			nativeSetStatusCallback(mNativePtr, null);
			nativeSetButtonCallback(mNativePtr, null);
		} finally {
			readLock.unlock();
		}
	}
	/**
	 * Null before connect and after release, both of which leave controlBlock cleared or replaced.
	 */
	public final UsbDevice getUsbDevice() {
		if (controlBlock != null) {
			return controlBlock.getUsbDevice();
		}
		return null;
	}
	/**
	 * Requested preview format and size, MJPEG at 640x480 until setPreviewSize changes them.
	 * previewInterval 0 makes getCurrentSize keep the interval listed for the matching size.
	 */
	public int previewFormat = mjpegFourcc;
	public int previewWidth = 640;
	public int previewHeight = 480;
    public long previewInterval = 0;
	public Size currentSize;
	/**
	 * Finds the listed size that exactly matches previewWidth, previewHeight and previewFormat,
	 * and returns a new Size built from it, with the requested interval when one above 0 was set.
	 * Example: a request for 1280x720 MJPG with previewInterval 0 keeps that size's listed
	 * frameInterval, while previewInterval 333333 replaces it. With no match the result is null
	 * and is not cached, so the search runs again on the next call.
	 */
	public final Size getCurrentSize() {
		if (currentSize != null)
			return currentSize;
		final SparseArray sizes = getSizesByFormat();
		List<Size> crt = (List<Size>) sizes.get(previewFormat);
		// parseFormats never returns null, so the loop below always has a list.
		if (crt == null)
			crt = parseFormats(previewFormat, getSupportedSize());
		for(final Size size: crt) {
			if (size.width == previewWidth && size.height == previewHeight && size.format == previewFormat) {
				currentSize = new Size(size);
				currentSize.frameInterval = previewInterval > 0 ? previewInterval : size.frameInterval;
				break;
			}
		}
		return currentSize;
	}

	/**
	 * Clears the cached current size first, even when the arguments are rejected, so the next
	 * getCurrentSize searches again. The requested values are stored before the native call and
	 * stay stored if it fails; the result is true only when the native side returns 0.
	 */
	public final boolean setPreviewSize(final long interval, final int width, final int height, final int format) {
		currentSize = null;
		if (width <= 0 || height <= 0)
			return false;
		boolean result = false;
		readLock.lock();
		try {
			previewFormat = format;
            previewInterval = interval;
			previewWidth = width;
			previewHeight = height;
			final int r = nativeSetPreviewSize(mNativePtr, width, height, interval, format);
			if (r == 0)
				result = true;
		} finally {
			readLock.unlock();
		}
		return result;
	}

	/**
	 * Falls back to parsing the JSON again when the map has no entry; for a format whose entry
	 * failed to parse this can yield the sizes read before the failure, and otherwise an empty
	 * list.
	 */
	public final List getSizesForFormat(final int format) {
		final SparseArray sizes = getSizesByFormat();
		List ret = (List) sizes.get(format);
		if (ret != null)
			return ret;
		ret = parseFormats(format, getSupportedSize());
		return ret;
	}

	/**
	 * Picks the first size with frameRateFixed set, searching MJPEG, YUY2, H.264, H.265 and HEVC
	 * in that order, then every other format in the map's key order. The returned Size is the
	 * object held in the cached lists, not a new one; null when no format has such a size.
	 */
	public final Size getDefaultSize() {
		final int hevc = hevcFourcc;
		final int h265 = h265Fourcc;
		final int formats[] = new int[] {
			mjpegFourcc, yuyvFourcc, h264Fourcc, h265, hevc
		};
		// Works on a clone so the removals below leave the cached map untouched; the lists inside
		// are shared but only read.
		final SparseArray sizes = getSizesByFormat().clone();
		List sz;
		Iterator i;
		// try to find default size
		for (int j = 0; j < formats.length; j++) {
			sz = (List) sizes.get(formats[j]);
			if (sz == null)
				continue;
			i = sz.iterator();
			while (i.hasNext()) {
				Size s = (Size) i.next();
				if (s.frameRateFixed)
					return s;
			}
		}
		// fallback: find sizes without listed format
		for (int j = 0; j < formats.length; j++) {
			// The five preferred formats were searched above; removing them from this copy of the
			// map returned by getSizesByFormat leaves only the others for the second pass.
			sizes.remove(formats[j]);
		}
		for (int j = 0; j < sizes.size(); j++) {
			sz = (List)sizes.valueAt(j);
			if (sz == null)
				continue;
			i = sz.iterator();
			while (i.hasNext()) {
				Size s = (Size) i.next();
				if (s.frameRateFixed)
					return s;
			}
		}
		return null;
	}

	/**
	 * Both are dropped by connect and release and filled again on demand by getSupportedSize and
	 * getSizesByFormat.
	 */
	public String supportedSizeJson;
	public SparseArray sizesByFormat;

	public final int getExposureMode() {
		readLock.lock();
		try {
			return nativeGetExposureMode(mNativePtr);
		} finally {
			readLock.unlock();
		}
	}
	public final void setExposureMode(final int exposureMode) {
		readLock.lock();
		nativeSetExposureMode(mNativePtr, exposureMode);
		readLock.unlock();
	}

	/**
	 * vid from the last connect, kept for the paramsCache key that cacheParams builds.
	 */
	public int deviceIndex;
	/**
	 * Bit masks of supported controls read from the native side in connect; when both are 0,
	 * cacheParams skips reading ranges.
	 */
	public long ctrlSupports;
	public long procSupports;
    /**
     * Set once the ranges are in the fields or known to be unneeded; applyDefaultValues does
     * nothing while it is false.
     */
    public boolean paramsLoaded = false;

    /**
     * Future of the cacheParams task only, so release can wait for it before tearing the native
     * instance down.
     */
    public Future previewFuture;

	/**
	 * True only when every bit of the mask is set in ctrlSupports; a mask of 0 is true.
	 */
	public final boolean supportsCtrl(final long bit) { return (ctrlSupports & bit) == bit; }
	/**
	 * For masks within the low 31 bits this is the same test as supportsCtrl, applied to
	 * procSupports.
	 */
	public final boolean supportsProc(final long bit) { return (procSupports & bit) == (bit & 0x7FFFFFFFL); }

	/**
	 * Queues cacheParams ahead of runnable on the single worker, so runnable starts only after the
	 * ranges are loaded or found unneeded. Only the first future is kept in previewFuture; the
	 * runnable's own future is dropped.
	 */
	public final void submitTask(final Runnable runnable) {
		previewFuture = executor.submit(new Runnable() {
			@Override
			public final void run() {
				if (!paramsLoaded)
					cacheParams();
			}
		});
		executor.submit(runnable);
	}

	public final String getDescriptions() {
        readLock.lock();
		try {
			return nativeGetDescriptions(mNativePtr);
		} finally {
			readLock.unlock();
		}
	}
    public final String getVersion() {
        readLock.lock();
        try {
            return nativeGetVersion(mNativePtr);
        } finally {
            readLock.unlock();
        }
    }
	/**
	 * Copies a 51-entry array, laid out as min, max, default for each of 17 controls, into the
	 * range fields; p needs at least 51 entries. The order must match exportParams exactly, since
	 * every array in paramsCache comes from there.
	 */
	public final void loadParams(final int[]p) {
		mBrightnessMin = p[0];
		mBrightnessMax = p[1];
		mBrightnessDef = p[2];
		mContrastMin = p[3];
		mContrastMax = p[4];
		mContrastDef = p[5];
		mSharpnessMin = p[6];
		mSharpnessMax = p[7];
		mSharpnessDef = p[8];
		mGainMin = p[9];
		mGainMax = p[10];
		mGainDef = p[11];
		mGammaMin = p[12];
		mGammaMax = p[13];
		mGammaDef = p[14];
		mWhiteBalanceMin = p[15];
		mWhiteBalanceMax = p[16];
		mWhiteBalanceDef = p[17];
		mWhiteBalanceCompoMin = p[18];
		mWhiteBalanceCompoMax = p[19];
		mWhiteBalanceCompoDef = p[20];
		mBacklightCompMin = p[21];
		mBacklightCompMax = p[22];
		mBacklightCompDef = p[23];
		mHueMin = p[24];
		mHueMax = p[25];
		mHueDef = p[26];
		mSaturationMin = p[27];
		mSaturationMax = p[28];
		mSaturationDef = p[29];
		mIrisMin = p[30];
		mIrisMax = p[31];
		mIrisDef = p[32];
		mExposureMin = p[33];
		mExposureMax = p[34];
		mExposureDef = p[35];
		mZoomMin = p[36];
		mZoomMax = p[37];
		mZoomDef = p[38];
		mPanMin = p[39];
		mPanMax = p[40];
		mPanDef = p[41];
		mTiltMin = p[42];
		mTiltMax = p[43];
		mTiltDef = p[44];
		mRollMin = p[45];
		mRollMax = p[46];
		mRollDef = p[47];
		mFocusMin = p[48];
		mFocusMax = p[49];
		mFocusDef = p[50];
	}
	/**
	 * Packs the range fields in the same order loadParams reads them; cacheParams stores the
	 * result in paramsCache.
	 */
	public final int[]exportParams() {
		return new int[] {
				mBrightnessMin,
						mBrightnessMax,
						mBrightnessDef,
						mContrastMin,
						mContrastMax,
						mContrastDef,
						mSharpnessMin,
						mSharpnessMax,
						mSharpnessDef,
						mGainMin,
						mGainMax,
						mGainDef,
						mGammaMin,
						mGammaMax,
						mGammaDef,
						mWhiteBalanceMin,
						mWhiteBalanceMax,
						mWhiteBalanceDef,
						mWhiteBalanceCompoMin,
						mWhiteBalanceCompoMax,
						mWhiteBalanceCompoDef,
						mBacklightCompMin,
						mBacklightCompMax,
						mBacklightCompDef,
						mHueMin,
						mHueMax,
						mHueDef,
						mSaturationMin,
						mSaturationMax,
						mSaturationDef,
						mIrisMin,
						mIrisMax,
						mIrisDef,
						mExposureMin,
						mExposureMax,
						mExposureDef,
						mZoomMin,
						mZoomMax,
						mZoomDef,
						mPanMin,
						mPanMax,
						mPanDef,
						mTiltMin,
						mTiltMax,
						mTiltDef,
						mRollMin,
						mRollMax,
						mRollDef,
						mFocusMin,
						mFocusMax,
						mFocusDef
		};
	}
	/**
	 * Writes the stored defaults back to the device, then turns auto focus and auto white balance
	 * on, privacy off, and sets an exposure mode. It does nothing when there is no native instance
	 * or paramsLoaded is false, so it must follow cacheParams or a cache hit in connect. The
	 * manual values are written before the auto modes are switched on.
	 */
	public final void applyDefaultValues() {
		readLock.lock();
		try {
			if (mNativePtr == 0 || !paramsLoaded)
				return;
			nativeSetBrightness(mNativePtr, mBrightnessDef);
			nativeSetContrast(mNativePtr, mContrastDef);
			nativeSetFocus(mNativePtr, mFocusDef);
			nativeSetGain(mNativePtr, mGainDef);
			nativeSetHue(mNativePtr, mHueDef);
			nativeSetGamma(mNativePtr, mGammaDef);
			nativeSetIris(mNativePtr, mIrisDef);
			nativeSetSaturation(mNativePtr, mSaturationDef);
			nativeSetSharpness(mNativePtr, mSharpnessDef);
			nativeSetWhiteBalance(mNativePtr, mWhiteBalanceDef);
			nativeSetBacklightComp(mNativePtr, mBacklightCompDef);
			nativeSetZoom(mNativePtr, mZoomDef);
			nativeSetExposure(mNativePtr, mExposureDef);
			nativeSetPan(mNativePtr, mPanDef);
			nativeSetTilt(mNativePtr, mTiltDef);
			nativeSetRoll(mNativePtr, mRollDef);
			nativeSetAutoFocus(mNativePtr, true);
			nativeSetAutoWhiteBalance(mNativePtr, true);
			nativeSetPrivacy(mNativePtr, false);
			// try exposure mode 2 first, use mode 8 if the camera does not accept it
			nativeSetExposureMode(mNativePtr, 2);
			final int mode = nativeGetExposureMode(mNativePtr);
			if (mode != 2)
				nativeSetExposureMode(mNativePtr, 8);
		} finally {
			readLock.unlock();
		}
	}
	/**
	 * Unlike applyDefaultValues this does not check paramsLoaded, so before the ranges load it
	 * sends 0.
	 */
	public final void applyExposureDefault() {
		readLock.lock();
		nativeSetExposure(mNativePtr, mExposureDef);
		readLock.unlock();
	}
	/**
	 * Feeds an externally produced NV12 frame into the native instance; like the I420 and
	 * plane-based variants below it holds only the read lock, so it may run alongside control
	 * calls but not alongside the teardown in release.
	 */
	public final void addNV12Frame(final ByteBuffer nv12, final int nv12Offset,
							 final int width, final int height, final int pixelStride, final long timestamp) {
		readLock.lock();
		try {
			nativeAddNV12Frame(mNativePtr, nv12, nv12Offset, width, height, pixelStride, timestamp);
		} finally {
			readLock.unlock();
		}
	}
	public final void addI420Frame(final ByteBuffer i420Frame, final int i420Offset,
							 final int width, final int height, final int pixelStride,
							 final long timestamp) {
		readLock.lock();
		try {
			nativeAddI420Frame(mNativePtr, i420Frame, i420Offset, width, height, pixelStride, timestamp);
		} finally {
			readLock.unlock();
		}
	}
	public final void requestFrame() {
		readLock.lock();
		try {
			nativeRequestFrame(mNativePtr);
		} finally {
			readLock.unlock();
		}
	}
	/**
	 * Takes separate Y, U and V planes, each with its own pixel and row stride, and passes them
	 * down as they are, so split-plane images need not be merged into one buffer on the Java side.
	 */
	public final void addImageFrame(final ByteBuffer yBuffer, final ByteBuffer uBuffer, final ByteBuffer vBuffer,
							  final int yPixelStride, final int uPixelStride, final int vPixelStride,
							  final int yRowStride, final int uRowStride, final int vRowStride,
							  final int width, final int height, final int yFormat, final int uFormat,
							  final long timestamp) {
		readLock.lock();
		try {
			nativeAddImageFrame(mNativePtr, yBuffer, uBuffer, vBuffer, yPixelStride, uPixelStride, vPixelStride,
					yRowStride, uRowStride, vRowStride, width, height,
					yFormat, uFormat, timestamp);
		} finally {
			readLock.unlock();
		}
	}
	/**
	 * Reads the control ranges once per connection and stores them in paramsCache. paramsLoaded is
	 * set before the mask check, so a device with no controls is also marked done and later calls
	 * return at once. exportParams reads the fields right after nativeUpdateCameraParams, under a
	 * key built as in connect, and append replaces any entry already stored for that key.
	 */
	public final void cacheParams() {
		readLock.lock();
		try {
			// With no native instance both masks are cleared, so supportsCtrl and supportsProc
			// report no nonzero mask as supported.
			if (mNativePtr == 0) {
				ctrlSupports = procSupports = 0;
				return;
			}
			if (paramsLoaded)
				return;
			paramsLoaded = true;
			if (ctrlSupports == 0 && procSupports == 0)
				return;
			nativeUpdateCameraParams(mNativePtr);
			if (mNativePtr != 0 && controlBlock != null) {
				final long key = (((long)this.controlBlock.getVendorId()) << 16)
						| this.controlBlock.getProductId()
						| (((long) deviceIndex) << 32);
				paramsCache.append(key, exportParams());
			}
		} finally {
			readLock.unlock();
		}
	}

	public final void setErrorCallback(final IErrorCallback callback) {
		nativeSetErrorCallback(mNativePtr, callback);
	}

	/**
	 * Any positive native result counts as on; 0 and negative results give false.
	 */
	public final boolean getAutoFocus() {
		readLock.lock();
		try {
			return nativeGetAutoFocus(mNativePtr) > 0;
		} finally {
			readLock.unlock();
		}
	}

	public final void setAutoFocus(final boolean autoFocus) {
		readLock.lock();
		nativeSetAutoFocus(mNativePtr, autoFocus);
		readLock.unlock();
	}

	public final boolean getAutoWhiteBalance() {
		readLock.lock();
		try {
			return nativeGetAutoWhiteBalance(mNativePtr) > 0;
		} finally {
			readLock.unlock();
		}
	}
	public final void setAutoWhiteBalance(final boolean autoWhiteBalance) {
		readLock.lock();
		nativeSetAutoWhiteBalance(mNativePtr, autoWhiteBalance);
		readLock.unlock();
	}
	/**
	 * Adds mRollMin to the value StringUtils.percentToValue derives from the percent and the
	 * range; with a range of 0, as before the ranges load, nothing is sent. The read lock is held
	 * only around the native call.
	 */
	public final void setRoll(int percent) {
		final float range = Math.abs(mRollMax - mRollMin);
		if (range > 0.0f) {
			final int val = StringUtils.percentToValue(percent, 100.0f, range) + mRollMin;
			readLock.lock();
			nativeSetRoll(mNativePtr, val);
			readLock.unlock();
		}
	}
	/**
	 * Converts the device value back to a rounded percent of the range: with min -64, max 64 and a
	 * device value of 0, (0 - -64) * 100 / 128 = 50. A range of 0 returns 0, though the native
	 * value is still read.
	 */
	public final int getRoll() {
		readLock.lock();
		try {
			final float range = Math.abs(mRollMax - mRollMin);
			return range > 0.0f ? Math.round((nativeGetRoll(mNativePtr) - mRollMin) * 100.0f / range): 0;
		} finally {
			readLock.unlock();
		}
	}
	/**
	 * Same mapping as setRoll, against the pan range.
	 */
	public final void setPan(int percent) {
		final float range = Math.abs(mPanMax - mPanMin);
		if (range > 0.0f) {
			final int val = StringUtils.percentToValue(percent, 100.0f, range) + mPanMin;
			readLock.lock();
			nativeSetPan(mNativePtr, val);
			readLock.unlock();
		}
	}
	/**
	 * With min -36000, max 36000 and a device value of 18000, (18000 + 36000) * 100 / 72000 = 75.
	 */
	public final int getPan() {
		readLock.lock();
		try {
			final float range = Math.abs(mPanMax - mPanMin);
			return range > 0.0f ? Math.round((nativeGetPan(mNativePtr) - mPanMin) * 100.0f / range): 0;
		} finally {
			readLock.unlock();
		}
	}
    public final void setTilt(int percent) {
        final float range = Math.abs(mTiltMax - mTiltMin);
        if (range > 0.0f) {
            final int val = StringUtils.percentToValue(percent, 100.0f, range) + mTiltMin;
            readLock.lock();
            nativeSetTilt(mNativePtr, val);
            readLock.unlock();
        }
    }
    public final int getTilt() {
        readLock.lock();
        try {
            final float range = Math.abs(mTiltMax - mTiltMin);
            return range > 0.0f ? Math.round((nativeGetTilt(mNativePtr) - mTiltMin) * 100.0f / range): 0;
        } finally {
            readLock.unlock();
        }
    }
	public final void setAutoContrast(final boolean autoContrast) {
		readLock.lock();
		nativeSetAutoContrast(mNativePtr, autoContrast);
		readLock.unlock();
	}
	public final boolean getAutoContrast() {
		readLock.lock();
		try {
			return nativeGetAutoContrast(mNativePtr) > 0;
		} finally {
			readLock.unlock();
		}
	}
	public final void setAutoHue(final boolean autoHue) {
		readLock.lock();
		nativeSetAutoHue(mNativePtr, autoHue);
		readLock.unlock();
	}
	public final boolean getAutoHue() {
		readLock.lock();
		try {
			return nativeGetAutoHue(mNativePtr) > 0;
		} finally {
			readLock.unlock();
		}
	}
	public final String getTransferMethod() {
		readLock.lock();
		try {
			return nativeGetCurrentTransferMethod(mNativePtr);
		} finally {
			readLock.unlock();
		}
	}
	public final void setPowerlineFrequency(final int frequency) {
		readLock.lock();
		nativeSetPowerlineFrequency(mNativePtr, frequency);
		readLock.unlock();
	}
	public final int getPowerlineFrequency() {
		readLock.lock();
		try {
			return nativeGetPowerlineFrequency(mNativePtr);
		} finally {
			readLock.unlock();
		}
	}
	public final void setDeinterlaceType(final int type) {
		readLock.lock();
		nativeSetDeinterlaceType(mNativePtr, type);
		readLock.unlock();
	}
	/**
	 * Same mapping as setRoll, against the brightness range.
	 */
	public final void setBrightness(final int percent) {
		final float range = Math.abs(mBrightnessMax - mBrightnessMin);
		if (range > 0.0f) {
			final int val = StringUtils.percentToValue(percent, 100.0f, range) + mBrightnessMin;
			readLock.lock();
			nativeSetBrightness(mNativePtr, val);
			readLock.unlock();
		}
	}
	/**
	 * With min 0, max 255 and a device value of 128 this returns Math.round(12800 / 255f) = 50.
	 */
	public final int getBrightness() {
		readLock.lock();
		try {
			final float range = Math.abs(mBrightnessMax - mBrightnessMin);
			return range > 0.0f ? Math.round((nativeGetBrightness(mNativePtr) - mBrightnessMin) * 100.0f / range): 0;
		} finally {
			readLock.unlock();
		}
	}
	public final void setContrast(final int percent) {
		final float range = Math.abs(mContrastMax - mContrastMin);
		if (range > 0.0f) {
			final int val = StringUtils.percentToValue(percent, 100.0f, range) + mContrastMin;
			readLock.lock();
			nativeSetContrast(mNativePtr, val);
			readLock.unlock();
		}
	}
	public final int getContrast() {
		readLock.lock();
		try {
			final float range = Math.abs(mContrastMax - mContrastMin);
			return range > 0.0f ? Math.round((nativeGetContrast(mNativePtr) - mContrastMin) * 100.0f / range): 0;
		} finally {
			readLock.unlock();
		}
	}
	public final void setSharpness(final int percent) {
		final float range = Math.abs(mSharpnessMax - mSharpnessMin);
		if (range > 0.0f) {
			final int val = StringUtils.percentToValue(percent, 100.0f, range) + mSharpnessMin;
			readLock.lock();
			nativeSetSharpness(mNativePtr, val);
			readLock.unlock();
		}
	}
	/**
	 * With min 1, max 7 and a device value of 4, (4 - 1) * 100 / 6 = 50.
	 */
	public final int getSharpness() {
		readLock.lock();
		try {
			final float range = Math.abs(mSharpnessMax - mSharpnessMin);
			return range > 0.0f ? Math.round((nativeGetSharpness(mNativePtr) - mSharpnessMin) * 100.0f / range): 0;
		} finally {
			readLock.unlock();
		}
	}
	public final void setGain(final int percent) {
		final float range = Math.abs(mGainMax - mGainMin);
		if (range > 0.0f) {
			final int val = StringUtils.percentToValue(percent, 100.0f, range) + mGainMin;
			readLock.lock();
			nativeSetGain(mNativePtr, val);
			readLock.unlock();
		}
	}
	public final int getGain() {
		readLock.lock();
		try {
			final float range = Math.abs(mGainMax - mGainMin);
			return range > 0.0f ? Math.round((nativeGetGain(mNativePtr) - mGainMin) * 100.0f / range): 0;
		} finally {
			readLock.unlock();
		}
	}
	public final void setGamma(final int percent) {
		final float range = Math.abs(mGammaMax - mGammaMin);
		if (range > 0.0f) {
			final int val = StringUtils.percentToValue(percent, 100.0f, range) + mGammaMin;
			readLock.lock();
			nativeSetGamma(mNativePtr, val);
			readLock.unlock();
		}
	}
	public final int getGamma() {
		readLock.lock();
		try {
			final float range = Math.abs(mGammaMax - mGammaMin);
			return range > 0.0f ? Math.round((nativeGetGamma(mNativePtr) - mGammaMin) * 100.0f / range): 0;
		} finally {
			readLock.unlock();
		}
    }
    public final int getWhiteBalance() {
        readLock.lock();
        try {
            final float range = Math.abs(mWhiteBalanceMax - mWhiteBalanceMin);
            return range > 0.0f ? Math.round((nativeGetWhiteBalance(mNativePtr) - mWhiteBalanceMin) * 100.0f / range): 0;
        } finally {
            readLock.unlock();
        }
    }
    public final void setWhiteBalance(int percent) {
        final float range = Math.abs(mWhiteBalanceMax - mWhiteBalanceMin);
        if (range > 0.0f) {
            final int val = StringUtils.percentToValue(percent, 100.0f, range) + mWhiteBalanceMin;
            readLock.lock();
            nativeSetWhiteBalance(mNativePtr, val);
            readLock.unlock();
        }
    }
    public final void setBacklightComp(int percent) {
        final float range = Math.abs(mBacklightCompMax - mBacklightCompMin);
        if (range > 0.0f) {
            final int val = StringUtils.percentToValue(percent, 100.0f, range) + mBacklightCompMin;
            readLock.lock();
            nativeSetBacklightComp(mNativePtr, val);
            readLock.unlock();
        }
    }
	public final int getBacklightComp() {
        readLock.lock();
        try {
            final float range = Math.abs(mBacklightCompMax - mBacklightCompMin);
            return range > 0.0f ? Math.round((nativeGetBacklightComp(mNativePtr) - mBacklightCompMin) * 100.0f / range): 0;
        } finally {
            readLock.unlock();
        }
	}
	public final void setHue(int percent) {
        final float range = Math.abs(mHueMax - mHueMin);
        if (range > 0.0f) {
            final int val = StringUtils.percentToValue(percent, 100.0f, range) + mHueMin;
            readLock.lock();
            nativeSetHue(mNativePtr, val);
            readLock.unlock();
        }
    }
	public final int getHue() {
        readLock.lock();
        try {
            final float range = Math.abs(mHueMax - mHueMin);
            return range > 0.0f ? Math.round((nativeGetHue(mNativePtr) - mHueMin) * 100.0f / range): 0;
        } finally {
            readLock.unlock();
        }
	}
	public final void setSaturation(int percent) {
        final float range = Math.abs(mSaturationMax - mSaturationMin);
        if (range > 0.0f) {
            final int val = StringUtils.percentToValue(percent, 100.0f, range) + mSaturationMin;
            readLock.lock();
            nativeSetSaturation(mNativePtr, val);
            readLock.unlock();
        }
    }
	public final int getSaturation() {
        readLock.lock();
        try {
            final float range = Math.abs(mSaturationMax - mSaturationMin);
            return range > 0.0f ? Math.round((nativeGetSaturation(mNativePtr) - mSaturationMin) * 100.0f / range): 0;
        } finally {
            readLock.unlock();
        }
	}
	public final void setZoom(int percent) {
        final float range = Math.abs(mZoomMax - mZoomMin);
        if (range > 0.0f) {
            final int val = StringUtils.percentToValue(percent, 100.0f, range) + mZoomMin;
            readLock.lock();
            nativeSetZoom(mNativePtr, val);
            readLock.unlock();
        }
    }
	/**
	 * With min 100, max 500 and a device value of 300, (300 - 100) * 100 / 400 = 50.
	 */
	public final int getZoom() {
        readLock.lock();
        try {
            final float range = Math.abs(mZoomMax - mZoomMin);
            return range > 0.0f ? Math.round((nativeGetZoom(mNativePtr) - mZoomMin) * 100.0f / range): 0;
        } finally {
            readLock.unlock();
        }
	}
	public final void setIris(int percent) {
        final float range = Math.abs(mIrisMax - mIrisMin);
        if (range > 0.0f) {
            final int val = StringUtils.percentToValue(percent, 100.0f, range) + mIrisMin;
            readLock.lock();
            nativeSetIris(mNativePtr, val);
            readLock.unlock();
        }
    }
	public final int getIris() {
        readLock.lock();
        try {
            final float range = Math.abs(mIrisMax - mIrisMin);
            return range > 0.0f ? Math.round((nativeGetIris(mNativePtr) - mIrisMin) * 100.0f / range): 0;
        } finally {
            readLock.unlock();
        }
	}
	public final void setFocus(int percent) {
        final float range = Math.abs(mFocusMax - mFocusMin);
        if (range > 0.0f) {
            final int val = StringUtils.percentToValue(percent, 100.0f, range) + mFocusMin;
            readLock.lock();
            nativeSetFocus(mNativePtr, val);
            readLock.unlock();
        }
    }
	public final int getFocus() {
        readLock.lock();
        try {
            final float range = Math.abs(mFocusMax - mFocusMin);
            return range > 0.0f ? Math.round((nativeGetFocus(mNativePtr) - mFocusMin) * 100.0f / range): 0;
        } finally {
            readLock.unlock();
        }
	}
	/**
	 * Same mapping as setRoll; the range uses Math.abs, so it is positive even if max is below
	 * min.
	 */
	public final void setExposure(int percent) {
        final float range = Math.abs(mExposureMax - mExposureMin);
        if (range > 0.0f) {
            final int val = StringUtils.percentToValue(percent, 100.0f, range) + mExposureMin;
            readLock.lock();
            nativeSetExposure(mNativePtr, val);
            readLock.unlock();
        }
    }
	public final int getExposure() {
        readLock.lock();
        try {
            final float range = Math.abs(mExposureMax - mExposureMin);
            return range > 0.0f ? Math.round((nativeGetExposure(mNativePtr) - mExposureMin) * 100.0f / range): 0;
        } finally {
            readLock.unlock();
        }
	}

	@FastNative
	public static native void nativeRGBAtoI420(ByteBuffer src, int w, int h, int pixelStride, int format, ByteBuffer dst, int pixelStride_dst, int format_dst);

	@FastNative
	public static native void nativeI420toNV12(ByteBuffer src, ByteBuffer dst, int width, int height);

	@FastNative
	public static native void nativeDirectByteBufferCopy(ByteBuffer src, ByteBuffer dst, int length);

	@FastNative
	public static native ByteBuffer nativeExtractSpspps(ByteBuffer frame, int skipFourCC);

	@FastNative
	public static native ByteBuffer nativeExtractVpsspspps(ByteBuffer frame, int skipFourCC);

	@FastNative
	public static native int nativeI420ToJpeg(ByteBuffer i420Src, ByteBuffer outJpeg, int i420Size, int quality, int jpegBufLen);

	public static native void nativeSetIgnoreJpegWarning(boolean ignore);

	@FastNative
	public static native void nativeI420toImage(ByteBuffer inY, ByteBuffer inU, ByteBuffer inV, int yRowStride, int uRowStride, int vRowStride, int yPixelStride, int uPixelStride, int vPixelStride, int width, int height, int outFormat, ByteBuffer i420Dst, int finalWidth, int finalHeight);

	/**
	 * The instance feeders take the camera pointer explicitly, which is why their Java wrappers
	 * hold the read lock around them.
	 */
	@FastNative
	private static native void nativeAddNV12Frame(long native_ptr, ByteBuffer nv12, int nv12Offset, int width, int height, int pixelStride, long timestamp);

	@FastNative
	private static native void nativeAddI420Frame(long native_ptr, ByteBuffer i420Frame, int i420Offset, int width, int height, int pixelStride, long timestamp);

	@FastNative
	private static native void nativeAddImageFrame(long native_ptr, ByteBuffer yBuffer, ByteBuffer uBuffer, ByteBuffer vBuffer,
			int yPixelStride, int uPixelStride, int vPixelStride, int yRowStride, int uRowStride, int vRowStride,
			int width, int height, int yFormat, int uFormat, long timestamp);

	@FastNative
	private static native void nativeRequestFrame(long native_ptr);

	@FastNative
	public static native void nativePipI420FrameBuffer(ByteBuffer byteBuffer, ByteBuffer cameraBuffer, int main_width, int main_height, int cameraViewWidth, int cameraViewHeight, int cameraX, int cameraY, int cameraWidth, int cameraHeight);

	@FastNative
	public static native void nativeStereoI420FrameLeftBuffer(ByteBuffer rgbBuffer, ByteBuffer yuvBuffer, boolean isDistortion, boolean isVRMode, int width, int height);

	@FastNative
	public static native void nativeStereoI420FrameRightBuffer(ByteBuffer rgbBuffer, ByteBuffer yuvBuffer, boolean isDistortion, boolean isVRMode, int width, int height);

	@FastNative
	public static native void nativeUpDownI420FrameUpBuffer(ByteBuffer rgbBuffer, ByteBuffer yuvBuffer, boolean isDistortion, boolean isVRMode, int width, int height);

	@FastNative
	public static native void nativeUpDownI420FrameDownBuffer(ByteBuffer rgbBuffer, ByteBuffer yuvBuffer, boolean isDistortion, boolean isVRMode, int width, int height);

	@FastNative
	public static native void nativeI420Blend(ByteBuffer frame, int main_width, int main_height,
			ByteBuffer src,ByteBuffer mask,
			int src_width,int src_height, int pixStep, int alpha);

	/**
	 * create the native camera instance
	 */
	private native long nativeCreate();
	/**
	 * destroy the native camera instance
	 */
	private native void nativeDestroy(long id_camera);

	/**
	 * make connection to USB device
	 */
	private native int nativeConnect(long id_camera, int fileDescriptor, int busNum, float packetSizePercent);
	/**
	 * release calls this before nativeDestroy, only while holding the write lock.
	 */
	private static native int nativeRelease(long id_camera);
	/**
	 * Passing null detaches the callback, as stopPreview and release do for each of these.
	 */
	private static native int nativeSetStatusCallback(long mNativePtr, final IStatusCallback callback);
	private static native int nativeSetButtonCallback(long mNativePtr, final IButtonCallback callback);
	private static native int nativeSetErrorCallback(long mNativePtr, final IErrorCallback callback);

	/**
	 * start camera preview
	 */
	private static native int nativeStartPreview(long id_camera);
	/**
	 * stop camera preview
	 */
	private static native int nativeStopPreview(long id_camera);

	/**
	 * set frame size
	 */
	private static native int nativeSetPreviewSize(final long id_camera, final int width, final int height, final long interval, final int fourcc);

	private static native int nativeSetPreviewDisplay(final long id_camera, final Surface surface);
	private static native int nativeSetFrameCallback(final long mNativePtr, final IFrameCallback callback);
	private static native int nativeSetRawCallback(final long mNativePtr, final IRawCallback callback);

	private static native void nativeSetFrameOutputFlip(final long id_camera, final boolean frameFlip, final boolean bitmapFlip);
	private static native void nativeSetEnableMJPGOutput(final long id_camera, final boolean isMjpegOut);
	private static native void nativeSetOutputRotate(final long id_camera, final int rotation);

	private static native int nativeTriggerStill(final long id_camera);

	private static native int nativeSetStillSize(final long id_camera, int width, int height);

	private static native void nativeSetDeinterlaceType(final long id_camera, int type);

	private static native float nativeGetCurrentFrameRate(final long id_camera);

    private static native String nativeGetCurrentTransferMethod(final long id_camera);

	/**
	 * set auto white balance
	 */
	private static native int nativeSetAutoWhiteBalance(long id_camera, boolean autoWhiteBalance);
	/**
	 * get auto white balance
	 */
	private static native int nativeGetAutoWhiteBalance(long id_camera);
	private static native int nativeSetAutoFocus(long id_camera, boolean autoFocus);
	private static native int nativeGetAutoFocus(long id_camera);
	private static native int nativeSetAutoContrast(long id_camera, boolean autoContrast);
	private static native int nativeGetAutoContrast(long id_camera);
    private static native int nativeGetAutoWhiteBalanceCompo(long id_camera);
    private static native int nativeSetAutoWhiteBalanceCompo(long id_camera, boolean autoAutoWhiteBalanceCompo);
	private static native int nativeSetPrivacy(long id_camera, boolean privacy);
	private static native int nativeGetPrivacy(long id_camera);

	private static native int nativeSetAutoHue(long id_camera, boolean autoHue);
	private static native int nativeGetAutoHue(long id_camera);
	private static native int nativeGetAnalogVideoLockState(long id_camera);
	private static native int nativeGetAnalogVideoStandard(long id_camera);
	private static native String nativeGetDescriptions(long id_camera);

	/**
	 * get supported frame size list
	 */
	private static native String nativeGetSupportedSize(long id_camera);
	private static native int nativeSetPowerlineFrequency(long id_camera, int frequency);
	private static native int nativeGetPowerlineFrequency(long id_camera);

	private static native int nativeSetExposureMode(long id_camera, int exposureMode);
	private static native int nativeGetExposureMode(long id_camera);
	private static native int nativeGetExposurePriority(long id_camera);
    private static native int nativeSetExposurePriority(long id_camera, int exposurePriority);

	private static native int nativeSetScanningMode(long id_camera, int scan_mode);
	private static native int nativeGetScanningMode(long id_camera);
	private static native int nativeGetConnectionSpeed(long id_camera);
	private static native String nativeGetSupportedStillSize(long id_camera);
	/**
	 * One of four non-static natives, with create, destroy and connect; cacheParams calls it just
	 * before exportParams reads the range fields.
	 */
	private native int nativeUpdateCameraParams(long id_camera);

    private static native int nativeSetBrightness(long id_camera, int brightness);
    private static native int nativeGetBrightness(long id_camera);
    private static native int nativeSetContrast(long id_camera, int contrast);
    private static native int nativeGetContrast(long id_camera);
    private static native int nativeSetSharpness(long id_camera, int sharpness);
    private static native int nativeGetSharpness(long id_camera);
    private static native int nativeSetGain(long id_camera, int gain);
    private static native int nativeGetGain(long id_camera);
    private static native int nativeSetGamma(long id_camera, int gamma);
    private static native int nativeGetGamma(long id_camera);
    private static native int nativeSetWhiteBalance(long id_camera, int whiteBalance);
    private static native int nativeGetWhiteBalance(long id_camera);
    private static native int nativeSetWhiteBalanceCompo(long id_camera, int whiteBalance);
    private static native int nativeGetWhiteBalanceCompo(long id_camera);
    private static native int nativeSetBacklightComp(long id_camera, int backlight_comp);
    private static native int nativeGetBacklightComp(long id_camera);
    private static native int nativeSetHue(long id_camera, int hue);
    private static native int nativeGetHue(long id_camera);
    private static native int nativeSetSaturation(long id_camera, int saturation);
    private static native int nativeGetSaturation(long id_camera);
    private static native int nativeSetZoom(long id_camera, int zoom);
    private static native int nativeGetZoom(long id_camera);
    private static native int nativeSetIris(long id_camera, int iris);
    private static native int nativeGetIris(long id_camera);
    private static native int nativeSetFocus(long id_camera, int focus);
    private static native int nativeGetFocus(long id_camera);
    private static native int nativeSetExposure(long id_camera, int exposure);
    private static native int nativeGetExposure(long id_camera);
    private static native int nativeSetPan(long id_camera, int pan);
    private static native int nativeGetPan(long id_camera);
    private static native int nativeSetTilt(long id_camera, int tilt);
    private static native int nativeGetTilt(long id_camera);
    private static native int nativeSetRoll(long id_camera, int roll);
    private static native int nativeGetRoll(long id_camera);
    /**
     * Read once in connect into ctrlSupports and procSupports, which decide whether ranges are
     * looked up at all.
     */
    private static native long nativeGetCtrlSupports(long id_camera);
    private static native long nativeGetProcSupports(long id_camera);
	private static native String nativeGetVersion(long nativePtr);

	/**
	 * Turns a native result code into text; connect puts it in its exception message after the
	 * code.
	 */
	public native static String nativeStrError(int errno);
}
