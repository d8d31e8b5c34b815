package unnamed;

import android.media.AudioRecord;
import android.os.SystemClock;

import com.gallalio.android.usbdualcamera.USBCameraService;

import java.nio.ByteBuffer;

/**
 * The microphone capture thread that startAudioCapture starts once micRecord records. It reads
 * PCM blocks from the service's current micRecord and hands each one to
 * USBCameraService.handleAudioFrame, the same sink USB audio feeds. stopAudioCapture ends it by
 * clearing running; the thread also ends when micRecord goes away or a read fails.
 */
public final class AudioCapture extends Thread {
    public final USBCameraService service;
    public volatile boolean running = true;

    public AudioCapture(USBCameraService service) {
        super("AudioCapture");
        this.service = service;
    }

    @Override
    public final void run() {
        // 4096 bytes per block: about 21 ms of 16-bit stereo at 48000 Hz.
        final ByteBuffer buffer = ByteBuffer.allocateDirect(4096);
        while (running) {
            final AudioRecord record = service.micRecord;
            if (record == null) break;
            buffer.clear();
            final int read;
            try {
                read = record.read(buffer, buffer.capacity());
            } catch (Exception e) {
                break;
            }
            if (read < 0) break;
            if (read == 0) {
                // Nothing ready (a non-blocking source): wait a little instead of spinning.
                SystemClock.sleep(5);
                continue;
            }
            if (running) {
                USBCameraService.handleAudioFrame(service, buffer, read);
            }
        }
        running = false;
    }
}
