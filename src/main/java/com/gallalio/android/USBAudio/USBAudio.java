/*
 * Wraps one native audio-capture instance created from a USB device's file descriptor and exposes
 * its format query, capture control and callbacks. open() tears down any previous instance, stores
 * the device (a copy when duplicateOwner is true) and creates and initialises a new native handle.
 * release() frees that handle again. Both hold the write lock while they change nativeHandle;
 * every other per-handle call holds the read lock, so a handle is never swapped during a native
 * call. The device's formats arrive as JSON, are parsed into AudioProfile objects and are cached
 * in cachedAudioInfo. startCapture and the supports* checks read from that cache.
 */
package com.gallalio.android.USBAudio;

import android.hardware.usb.UsbDevice;

import android.content.Context;

import dalvik.annotation.optimization.FastNative;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AudioProfile;
import com.getkeepsafe.relinker.ReLinker;

import unnamed.DeviceState;
import unnamed.SortComparator;

public final class USBAudio {

    /**
     * Set by the static block on success; otherwise the first constructor call loads the library
     * through ReLinker with the service context.
     */
    public static volatile boolean libraryLoaded = false;
    static {
        synchronized (USBAudio.class) {
            if(!libraryLoaded) {
                try {
                    System.loadLibrary("USBAudio");
                    libraryLoaded = true;
                } catch (UnsatisfiedLinkError ignored) {
                    libraryLoaded = false;
                }
            }
        }
    }
    /**
     * The open device. When ownsDevice is true this is a copy made in open, and open or release
     * closes it.
     */
    public DeviceState device;
    /**
     * Native instance returned by nativeCreate; 0 means nothing is open. Only open and release
     * assign it, under writeLock.
     */
    public long nativeHandle;

    /**
     * True when open stored a copy of the device and this object must close it. False leaves the
     * caller's DeviceState open.
     */
    public boolean ownsDevice = true;

    /**
     * Both locks come from one ReentrantReadWriteLock. Readers may run concurrently with each
     * other but never alongside open or release.
     */
    public final ReentrantReadWriteLock.ReadLock readLock;
    public final ReentrantReadWriteLock.WriteLock writeLock;

    public USBAudio(Context context){
        ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        readLock = lock.readLock();
        writeLock = lock.writeLock();
        synchronized (USBAudio.class) {
            if(!libraryLoaded) {
                ReLinker.loadLibrary(context, "USBAudio");
                libraryLoaded = true;
            }
        }
        nativeHandle = 0;
    }

    private static native long nativeCreate(int fd);
    private static native int nativeInitDevice(long id);
    private static native int nativeSetAudioCallback(long id, IAudioCallback cb);
    private static native void nativeStartCapture(long id, int bitResolution, int sampleRate, int channelCount);
    private static native void nativeStopCapture(long id);
    private native static boolean nativeIsRunning(long id);
    private native static int nativeSetErrorCallback(long id, IErrorCallback callback);
    private static native void nativeDestroy(long id);
    private static native int nativeGetBitResolution(long id);
    private static native int nativeGetChannelCount(long id);
    private static native int nativeGetSampleRate(long id);
    private static native String nativeGetAudioInfoString(long id);
    @SuppressWarnings("unused")
    private static native String nativeGetCurrentStreamName(long id);

    /**
     * Static helpers that work on caller-supplied buffers and take no handle, so they are called
     * without either lock.
     */
    @FastNative
    public static native void nativePcmMixTrack(ByteBuffer dst, float scale, ByteBuffer src, float scaleSrc, int samples);
    @FastNative
    public static native long nativePcmCalculateDB(ByteBuffer buf, int samples, int channels);

    /**
     * Parses the audio formats reported by the device.
     * @return the formats, or null if no device is open or the report can't be parsed
     */
    public final AudioProfile[] queryAudioInfo() {
        // Returns null before the first open and after release, because both leave nativeHandle at
        // 0.
        if (nativeHandle == 0) return null;
        final String audioInfoString;
        readLock.lock();
        try {
            audioInfoString = nativeGetAudioInfoString(nativeHandle);
        } finally {
            readLock.unlock();
        }
        // Each entry must hold bitResolution, channels, sampleRateType and sampleRates. A missing
        // key or malformed JSON throws into the catch, and the whole result becomes null.
        try {
            final JSONArray arr = new JSONArray(audioInfoString);
            final AudioProfile[] audioInfo = new AudioProfile[arr.length()];

            for (int i = 0; i < audioInfo.length; i++) {
                final JSONObject obj = arr.getJSONObject(i);
                final JSONArray srArr = obj.getJSONArray("sampleRates");
                final int srCount = srArr.length();
                final AudioProfile audioProfile = new AudioProfile();
                audioProfile.bitResolution = obj.getInt("bitResolution");
                audioProfile.channels = obj.getInt("channels");
                // A sampleRateType of 0 means sampleRates holds a range rather than a list of
                // discrete rates.
                audioProfile.sampleRateRange = obj.getInt("sampleRateType") == 0;

                final ArrayList<Integer> srList = new ArrayList<>();

                // A range such as [16000, 48000] becomes the listed standard rates inside it:
                // 48000, 44100, 32000, 24000, 22050 and 16000. A range of [8000, 96000] takes all
                // nine, and 96000 is appended because it is not in the table.
                if(audioProfile.sampleRateRange && srCount == 2) {
                    final int[] stdSampleRates =
                            new int[] {48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000};
                    final int min = srArr.getInt(0);
                    int max = srArr.getInt(1);
                    for(int std : stdSampleRates) {
                        if(std >= min && std <= max) {
                            srList.add(std);
                        }
                    }
                    // The contains checks keep an end point that is already a standard rate from
                    // appearing twice.
                    if(!srList.contains(min)) {
                        srList.add(min);
                    }
                    if(!srList.contains(max)) {
                        srList.add(max);
                    }
                } else {
                    for (int j = 0; j < srCount; j++) {
                        srList.add(srArr.getInt(j));
                    }
                }

                // Rates are stored highest first. In the 16000–48000 example the order is 48000
                // down to 16000.
                Collections.sort(srList, Collections.reverseOrder());
                audioProfile.sampleRates = new int[srList.size()];
                for (int j = 0; j < audioProfile.sampleRates.length; j++) {
                    audioProfile.sampleRates[j] = srList.get(j);
                }
                audioInfo[i] = audioProfile;
            }
            Arrays.sort(audioInfo, new SortComparator(7));
            return audioInfo;
        } catch (Exception e) {
            return null;
        }
    }

    public final void release() {
        writeLock.lock();
        // The handle is taken and zeroed under the write lock, so later readers see 0. The native
        // teardown then runs outside the lock on the local copy.
        final long id = nativeHandle;
        nativeHandle = 0;
        writeLock.unlock();
        if(id != 0){
            // Capture is stopped and both callbacks are cleared before destroy, and the device is
            // closed only after the native instance is gone.
            nativeStopCapture(id);
            nativeSetAudioCallback(id, null);
            nativeSetErrorCallback(id, null);
            nativeDestroy(id);
            if(device != null) {
                if(ownsDevice) device.close();
                device = null;
            }
        }
    }

    /**
     * Cached audio formats of the open device
     */
    public AudioProfile[] cachedAudioInfo = null;

    public AudioProfile[] getCachedAudioInfo() {
        // A failed query leaves the cache null, so the next call queries again.
        if(cachedAudioInfo == null) {
            cachedAudioInfo = queryAudioInfo();
        }
        return cachedAudioInfo;
    }

    /**
     * The read lock keeps open or release from replacing nativeHandle while the native call runs.
     */
    public int getBitResolution() {
        int result = 0;
        readLock.lock();
        try {
            result = nativeGetBitResolution(nativeHandle);
        } finally {
            readLock.unlock();
        }
        return result;
    }

    public int getChannelCount() {
        int result = 0;
        readLock.lock();
        try {
            result = nativeGetChannelCount(nativeHandle);
        } finally {
            readLock.unlock();
        }
        return result;
    }

    public UsbDevice getUsbDevice() {
        return device != null ? device.getUsbDevice() : null;
    }

    public int getSampleRate() {
        int result = 0;
        readLock.lock();
        try {
            result = nativeGetSampleRate(nativeHandle);
        } finally {
            readLock.unlock();
        }
        return result;
    }

    public boolean isRunning() {
        boolean result = false;
        readLock.lock();
        try {
            result = nativeIsRunning(nativeHandle);
        } finally {
            readLock.unlock();
        }
        return result;
    }

    public int open(DeviceState device, boolean duplicateOwner) {
        int result = -1;
        writeLock.lock();
        try {
            // The previous instance's callbacks are cleared and the instance is destroyed before
            // the old device is closed and the cache is reset, so stale formats are not reused for
            // the new device.
            nativeSetAudioCallback(nativeHandle, null);
            nativeSetErrorCallback(nativeHandle, null);
            nativeDestroy(nativeHandle);
            nativeHandle = 0;
            if(ownsDevice && this.device != null) this.device.close();
            this.device = null;
            cachedAudioInfo = null;
            try {
                // With duplicateOwner false, the caller's object is stored as it is and this class
                // never closes it.
                ownsDevice = duplicateOwner;
                this.device = duplicateOwner ? new DeviceState(device) : device;
                // The descriptor is read from the argument itself, not from the stored copy.
                nativeHandle = nativeCreate(device.getFileDescriptor());
                result = nativeInitDevice(nativeHandle);
            } catch (Exception e) {
                // An exception from copying, nativeCreate or nativeInitDevice is reported as -1.
                // Otherwise the result is whatever nativeInitDevice returns.
                result = -1;
            }
        } finally {
            writeLock.unlock();
        }
        return result;
    }

    public void setAudioCallback(IAudioCallback callback) {
        readLock.lock();
        try {
            nativeSetAudioCallback(nativeHandle, callback);
        } finally {
            readLock.unlock();
        }
    }

    /**
     *
     * @param bitResolution the bit resolution; if not supported, 16 is used, or 0 if 16 is not supported either
     * @param sampleRate the sample rate
     * @param channelCount the channel count
     */
    public void startCapture(int bitResolution, int sampleRate, int channelCount) {
        readLock.lock();
        try {
            final long id = nativeHandle;
            // Requesting 24 bits when only 16-bit profiles exist sends 16. If no 16-bit profile
            // exists either, 0 is sent. The check may fill the cache by taking the read lock
            // again, which the reentrant lock allows.
            if(bitResolution <= 0 || !supportsBitResolution(bitResolution)) {
               bitResolution = 16;
                if (!supportsBitResolution(bitResolution))
                    bitResolution = 0;
            }
            nativeStartCapture(id, bitResolution, sampleRate, channelCount);
        } finally {
            readLock.unlock();
        }
    }

    public void stopCapture() {
        readLock.lock();
        try {
            nativeStopCapture(nativeHandle);
        } finally {
            readLock.unlock();
        }
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    public boolean supportsLowSampleRate() {
        // Returns true as soon as any profile lists a rate at or below 48000; for example, a
        // single profile with 96000 and 44100 qualifies. Returns false when the query fails.
        if(cachedAudioInfo == null) cachedAudioInfo = queryAudioInfo();
        if(cachedAudioInfo != null) {
            for (final AudioProfile audioProfile : cachedAudioInfo) {
                for (final int value : audioProfile.sampleRates) {
                    if (value <= 48000) return true;
                }
            }
        }
        return false;
    }

    /**
     * if an audio format with this bit resolution exists
     * @param bitResolution the bit resolution
     * @return is supported
     */
    public boolean supportsBitResolution(int bitResolution) {
        // Matches on bitResolution alone, whatever the channels or rates. Returns false when no
        // formats could be read.
        if(cachedAudioInfo == null) cachedAudioInfo = queryAudioInfo();
        if(cachedAudioInfo != null)
            for (final AudioProfile audioProfile : cachedAudioInfo) {
                if ((audioProfile.bitResolution == bitResolution))
                    return true;
            }
        return false;
    }
}
