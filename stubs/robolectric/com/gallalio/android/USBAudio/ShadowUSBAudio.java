// Stand-in for the native library "USBAudio": a USB audio device that reports 16-bit mono and
// stereo at 48000 and 44100 Hz and, while capturing, delivers a 440 Hz sine tone as PCM16 every
// 10 ms; and the PCM16 mix and level helpers. Only a device with an audio streaming interface
// opens: on any other the device's set-up fails, as the library finds nothing to stream from.
package com.gallalio.android.USBAudio;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

import com.gallalio.android.host.ShadowUsbDeviceFile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.gallalio.android.USBAudio.USBAudio", isInAndroidSdk = false)
public class ShadowUSBAudio {

    private static final int[] RATES = {48000, 44100};
    private static final int[] CHANNELS = {2, 1};
    private static final int SUBCLASS_AUDIO_STREAMING = 2;
    private static final Map<Long, Device> devices = new ConcurrentHashMap<>();
    private static final AtomicLong ids = new AtomicLong();

    private static final class Device {
        volatile IAudioCallback callback;
        volatile boolean running;
        Thread thread;
        int bits = 16, rate = RATES[0], channels = CHANNELS[0];
        boolean streaming;
    }

    @Implementation
    protected static long nativeCreate(int fd) {
        long id = ids.incrementAndGet();
        Device d = new Device();
        UsbDevice usb = ShadowUsbDeviceFile.device(fd);
        for (int i = 0; usb != null && i < usb.getInterfaceCount(); i++)
            d.streaming |= usb.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO
                    && usb.getInterface(i).getInterfaceSubclass() == SUBCLASS_AUDIO_STREAMING;
        devices.put(id, d);
        return id;
    }

    @Implementation
    protected static int nativeInitDevice(long id) {
        Device d = devices.get(id);
        return d != null && d.streaming ? 0 : -1;
    }

    @Implementation
    protected static String nativeGetAudioInfoString(long id) {
        if (!devices.containsKey(id)) return null;
        StringBuilder json = new StringBuilder("[");
        for (int ch : CHANNELS) {
            if (json.length() > 1) json.append(',');
            json.append("{\"bitResolution\":16,\"channels\":").append(ch)
                    .append(",\"sampleRateType\":").append(RATES.length).append(",\"sampleRates\":[");
            for (int i = 0; i < RATES.length; i++) json.append(i > 0 ? "," : "").append(RATES[i]);
            json.append("]}");
        }
        return json.append(']').toString();
    }

    @Implementation
    protected static int nativeSetAudioCallback(long id, IAudioCallback cb) {
        Device d = devices.get(id);
        if (d == null) return -1;
        d.callback = cb;
        return 0;
    }

    @Implementation
    protected static int nativeSetErrorCallback(long id, IErrorCallback callback) {
        return devices.containsKey(id) ? 0 : -1;
    }

    /** Unsupported values fall back to the device's first rate and channel count. */
    @Implementation
    protected static void nativeStartCapture(long id, int bitResolution, int sampleRate, int channelCount) {
        Device d = devices.get(id);
        if (d == null) return;
        synchronized (d) {
            if (d.thread != null) return;
            d.rate = sampleRate == RATES[1] ? RATES[1] : RATES[0];
            d.channels = channelCount == 1 ? 1 : 2;
            d.running = true;
            d.thread = new Thread(() -> capture(d), "USBAudio capture");
            d.thread.start();
        }
    }

    private static void capture(Device d) {
        int frames = d.rate / 100;
        ByteBuffer block = ByteBuffer.allocateDirect(frames * d.channels * 2).order(ByteOrder.LITTLE_ENDIAN);
        long start = System.nanoTime();
        long sample = 0;
        for (long n = 1; d.running; n++) {
            for (int f = 0; f < frames; f++, sample++) {
                short v = (short) (16384 * Math.sin(2 * Math.PI * 440 * sample / d.rate));
                for (int c = 0; c < d.channels; c++) block.putShort((f * d.channels + c) * 2, v);
            }
            block.clear();
            IAudioCallback cb = d.callback;
            try {
                if (cb != null) cb.onAudio(block);
            } catch (RuntimeException e) {
                // As the native capture thread does, a callback that throws loses only its block.
                e.printStackTrace();
            }
            long wait = start + n * 10_000_000L - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    @Implementation
    protected static void nativeStopCapture(long id) {
        Device d = devices.get(id);
        if (d == null) return;
        Thread t;
        synchronized (d) {
            t = d.thread;
            d.thread = null;
            d.running = false;
        }
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Implementation
    protected static boolean nativeIsRunning(long id) {
        Device d = devices.get(id);
        return d != null && d.running;
    }

    @Implementation
    protected static void nativeDestroy(long id) {
        nativeStopCapture(id);
        devices.remove(id);
    }

    @Implementation
    protected static int nativeGetBitResolution(long id) {
        Device d = devices.get(id);
        return d == null ? 0 : d.bits;
    }

    @Implementation
    protected static int nativeGetChannelCount(long id) {
        Device d = devices.get(id);
        return d == null ? 0 : d.channels;
    }

    @Implementation
    protected static int nativeGetSampleRate(long id) {
        Device d = devices.get(id);
        return d == null ? 0 : d.rate;
    }

    /** dst = clip(dst * scale + src * scaleSrc) over the first samples 16-bit samples, in place. */
    @Implementation
    protected static void nativePcmMixTrack(ByteBuffer dst, float scale, ByteBuffer src, float scaleSrc, int samples) {
        ByteBuffer d = dst.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer s = src.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples * 2; i += 2) {
            float v = d.getShort(i) * scale + s.getShort(i) * scaleSrc;
            d.putShort(i, (short) Math.max(-32768, Math.min(32767, Math.round(v))));
        }
    }

    /**
     * RMS level of each channel over bytes bytes of PCM16, mapped from -60..0 dBFS to 0..100:
     * (left << 32) | right; mono gives the same level twice.
     */
    @Implementation
    protected static long nativePcmCalculateDB(ByteBuffer buf, int bytes, int channels) {
        ByteBuffer b = buf.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        int ch = channels == 2 ? 2 : 1;
        double[] sum = new double[ch];
        int frames = bytes / (2 * ch);
        for (int i = 0; i < frames * ch; i++) {
            double v = b.getShort(i * 2);
            sum[i % ch] += v * v;
        }
        long[] level = new long[ch];
        for (int c = 0; c < ch; c++) {
            double rms = frames == 0 ? 0 : Math.sqrt(sum[c] / frames) / 32768;
            double db = rms > 0 ? 20 * Math.log10(rms) : -60;
            level[c] = Math.max(0, Math.min(100, Math.round((db + 60) * 100 / 60)));
        }
        return (level[0] << 32) | level[ch - 1];
    }
}
