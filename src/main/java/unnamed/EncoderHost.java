package unnamed;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/**
 * The MP4 muxer of one recording (CameraRecorder.host). The encoders register themselves in
 * BaseEncoder's constructor (trackCount); the muxer starts once every registered encoder has added
 * its track, takes samples only while started, and stops when the last started track is released.
 */
public final class EncoderHost {
    public final MediaMuxer muxer;
    public final WeakReference<Context> contextRef;
    public VideoEncoder videoEncoder;
    public AudioEncoder audioEncoder;
    /** Encoders registered on this muxer, set by BaseEncoder's constructor. */
    public int trackCount;
    /** Tracks added and not yet released. */
    public int addedTracks;
    public boolean started;
    public boolean closed;

    public EncoderHost(Context context, ParcelFileDescriptor descriptor) throws IOException {
        this.contextRef = new WeakReference<>(context);
        this.muxer = MediaMuxerFactory.createMuxer(descriptor.getFileDescriptor());
    }

    /** Adds a track; the one that completes the set of registered encoders starts the muxer. */
    public synchronized int addTrack(MediaFormat format) {
        if (started || closed) {
            throw new IllegalStateException("muxer already started");
        }
        int track = muxer.addTrack(format);
        addedTracks++;
        if (trackCount > 0 && addedTracks >= trackCount) {
            muxer.start();
            started = true;
        }
        return track;
    }

    public synchronized boolean areAllTracksAdded() {
        return addedTracks >= trackCount;
    }

    /**
     * True once the muxer has started, or once the recording was stopped (the recorder detached
     * its encoders), so an encoder waiting for another one's track goes on to finish.
     */
    public synchronized boolean canStart() {
        return started || closed || (videoEncoder == null && audioEncoder == null);
    }

    /** Samples that come before the muxer starts (or after it stopped) are dropped. */
    public synchronized void writeSample(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (started) {
            muxer.writeSampleData(track, data, info);
        }
    }

    /** An encoder with a track is done; the last one stops and releases the muxer. */
    public synchronized void releaseTrack() {
        addedTracks--;
        if (started && addedTracks <= 0) {
            close();
        }
    }

    /** Stops the muxer if it started and releases it; later calls do nothing. */
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        try {
            if (started) {
                started = false;
                muxer.stop();
            }
        } catch (Exception e) {
            Log.w("EncoderHost", "muxer stop failed", e);
        }
        muxer.release();
    }
}
