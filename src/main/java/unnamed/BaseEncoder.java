/*
 * Base for a codec encoder that runs its own worker thread and writes encoded output to an
 * EncoderHost muxer. The constructor puts the encoder in the muxer's video or audio slot, starts
 * the thread and blocks until run() wakes it. Callers then use startRecording, requestFrame for
 * each unit of work and stopRecording; the worker drains codec output per request and, on stop,
 * finishes, drains to end of stream and releases. Flags and pendingFrames are shared with the
 * worker through lock.
 */
package unnamed;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public abstract class BaseEncoder implements Runnable {

    public volatile boolean paused;
    public long pauseStartUs;
    public long startTimeUs;

    public int pendingFrames;
    public volatile boolean running;
    public volatile boolean stopRequested;

    public MediaCodec codec;
    public MediaCodec.BufferInfo bufferInfo;
    public boolean muxerStarted;
    public int trackIndex;
    /**
     * Weak, so the encoder does not keep the muxer alive; each use rechecks get() for null.
     */
    public final WeakReference<EncoderHost> muxerRef;

    public final Object lock;
    public final EncoderSession callback;

    public static long currentTimeMicros() {
        return System.nanoTime() / 1000;
    }

    /**
     * The first call fixes the base and returns 0; later calls return the offset, e.g. 5,000,000
     * then 5,033,000 gives 33,000. A startTimeUs of 0 means no base yet.
     */
    public final long relativeTimestamp(long timestamp) {
        if (startTimeUs == 0) {
            startTimeUs = timestamp;
            return 0;
        }
        return timestamp - startTimeUs;
    }

    public BaseEncoder(EncoderHost muxer, EncoderSession callback) {
        lock = new Object();
        startTimeUs = 0;
        pauseStartUs = 0;
        if (muxer == null) {
            SneakyThrows.throwRuntime("MediaMuxerWrapper is null");
            throw null;
        }
        muxerRef = new WeakReference<>(muxer);
        // A muxer takes at most one encoder of each kind; a second of the same kind is rejected.
        if ((this instanceof VideoEncoder)) {
            if (muxer.videoEncoder != null) {
                SneakyThrows.throwRuntime("Video encoder already added.");
                throw null;
            }
            muxer.videoEncoder = (VideoEncoder) this;
        } else if ((this instanceof AudioEncoder)) {
            if (muxer.audioEncoder != null) {
                SneakyThrows.throwRuntime("Video encoder already added.");
                throw null;
            }
            muxer.audioEncoder = (AudioEncoder) this;
        } else {
            SneakyThrows.throwRuntime("unsupported encoder");
            throw null;
        }

        // Counts the filled slots: 1 after the first encoder, 2 once both kinds are registered.
        muxer.trackCount = (muxer.videoEncoder != null ? 1 : 0) + (muxer.audioEncoder != null ? 1 : 0);
        this.callback = callback;
        // The lock is held while the thread starts, so run() cannot send its notify before wait()
        // releases the lock; the constructor returns once the worker is alive.
        synchronized (lock) {
            bufferInfo = new MediaCodec.BufferInfo();
            new Thread(this, getClass().getSimpleName()).start();
            try {
                lock.wait();
            } catch (InterruptedException ignored) {
            }
        }
    }

    public abstract void finishEncoding();

    public abstract boolean isReady();

    public final void drainEncoder(boolean endOfStream) {
        if (codec == null) {
            return;
        }
        final int TIMEOUT_USEC = 1001;
        ByteBuffer[] encoderOutputBuffers = codec.getOutputBuffers();
        EncoderHost muxer = muxerRef.get();
        if (muxer == null) {
            return;
        }
        while (running) {
            int encoderStatus = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // With nothing ready, a normal drain stops, but an end-of-stream drain keeps
                // polling until the EOS buffer arrives.
                if (!endOfStream) {
                    break;
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                encoderOutputBuffers = codec.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The track is added once; if the other track is still missing, this thread waits
                // in 20 ms steps on muxerRef until canStart before any sample is written.
                if (muxerStarted) {
                    SneakyThrows.throwRuntime("format changed twice");
                    return;
                }
                MediaFormat format = codec.getOutputFormat();
                trackIndex = muxer.addTrack(format);
                muxerStarted = true;
                if (!muxer.areAllTracksAdded()) {
                    synchronized (muxerRef) {
                        while (!muxer.canStart()) {
                            try {
                                muxerRef.wait(20);
                            } catch (InterruptedException ignored) {
                                return;
                            }
                        }
                    }
                }
            } else if (encoderStatus < 0) {
                Log.w("MediaEncoder", "encoderStatus < 0");
            } else {
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    SneakyThrows.throwRuntime("encoderOutputBuffer " + encoderStatus + " was null");
                    return;
                }
                // Codec config data is not written as a sample: its size is zeroed so the write is
                // skipped, yet the buffer is still released.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    bufferInfo.size = 0;
                }

                if (bufferInfo.size != 0) {
                    if (!muxerStarted) {
                        SneakyThrows.throwRuntime("drain:muxer hasn't started");
                        return;
                    }
                    muxer.writeSample(trackIndex, encodedData, bufferInfo);
                }
                codec.releaseOutputBuffer(encoderStatus, false);
                // The end-of-stream flag clears running, which ends this loop and turns later
                // feeds and requests into no-ops.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    running = false;
                    break;
                }
            }
        }
    }

    /**
     * Copies the sample into a free codec input buffer; if none frees up within 1001 microseconds
     * the sample is dropped, and calls while stopped or stopping are ignored.
     */
    public final void feedInputBuffer(long timestampUsec, ByteBuffer buffer, int offset, int sampleSize) {
        if (!running || stopRequested) {
            return;
        }
        ByteBuffer[] inputBuffers = codec.getInputBuffers();
        final int inputBufIndex = codec.dequeueInputBuffer(1001);
        if (inputBufIndex >= 0) {
            ByteBuffer inputBuffer = inputBuffers[inputBufIndex];
            inputBuffer.clear();
            inputBuffer.put(buffer);
            codec.queueInputBuffer(inputBufIndex, offset, sampleSize, timestampUsec, 0);
        }
    }

    public final void requestFrame() {
        synchronized (lock) {
            if (!running || stopRequested) {
                return;
            }
            pendingFrames++;
            lock.notifyAll();
        }
    }

    /**
     * The first call marks the pause start; the second moves startTimeUs forward by the paused
     * span, e.g. start 1,000,000, pause at 3,000,000, resume at 3,500,000 gives 1,500,000, so
     * relativeTimestamp leaves out the gap.
     */
    public final void togglePause() {
        if (!isReady()) {
            return;
        }
        if (pauseStartUs == 0) {
            paused = true;
            pauseStartUs = currentTimeMicros();
        } else {
            startTimeUs = startTimeUs + currentTimeMicros() - pauseStartUs;
            pauseStartUs = 0;
            paused = false;
        }
    }

    /**
     * codec is cleared only if flush, stop and release all succeed; the muxer track is released
     * only when one was added, and callback.release runs either way.
     */
    public synchronized void releaseCodec() {
        running = false;
        pauseStartUs = 0;
        if (codec != null) {
            try {
                codec.flush();
                codec.stop();
                codec.release();
                codec = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (muxerStarted && muxerRef != null) {
            EncoderHost muxer = muxerRef.get();
            if (muxer != null) {
                muxer.releaseTrack();
            }
        }

        bufferInfo = null;
        try {
            callback.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void signalEndOfStream(long presentationTimeUs) {
        int retryCount = 1000;
        // The post-decrement leaves the count at -1 only when all 1000 attempts are used, while a
        // break keeps it at 0 or more, e.g. 999 when the first attempt returns another error code.
        while (retryCount-- > 0) {
            final int index = codec.dequeueInputBuffer(1001);
            if (index >= 0) {
                codec.queueInputBuffer(index, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                return;
            }
            if (index != MediaCodec.INFO_TRY_AGAIN_LATER) {
                break;
            }
            Log.w(BaseEncoder.this.getClass().getSimpleName(), "retry signalEndOfBuffer " + (retryCount));
        }
        // All retries used up: give up without logging a failure
        if (retryCount < 0) {
            return;
        }
        Log.e(BaseEncoder.this.getClass().getSimpleName(), "signalEndOfBuffer failed");
    }

    public final void startRecording() {
        synchronized (lock) {
            running = true;
            stopRequested = false;
            paused = false;
            lock.notifyAll();
        }
    }

    /**
     * An open pause is closed first so its time is not counted; the stop flag is set once and
     * ignored when not running.
     */
    public final void stopRecording() {
        if (pauseStartUs != 0) {
            startTimeUs = startTimeUs + currentTimeMicros() - pauseStartUs;
            pauseStartUs = 0;
            paused = false;
        }

        synchronized (lock) {
            if (!running || stopRequested) {
                return;
            }
            stopRequested = true;
            lock.notifyAll();
        }
    }

    @Override
    public final void run() {
        try {
            boolean awaitingFrame;
            boolean identicalFrame;
            synchronized (lock) {
                stopRequested = false;
                pendingFrames = 0;
                lock.notify();
            }
            while (true) {
                // Check for stop signal
                synchronized (lock) {
                    awaitingFrame = stopRequested;
                    // Flags are read and one pending unit taken under lock, but drain work runs
                    // outside it so requestFrame callers are not blocked.
                    int pending = pendingFrames;
                    identicalFrame = (pending > 0);
                    if (identicalFrame) {
                        pendingFrames = --pending;
                    }
                }
                // Stop wins over pending frames: drain what is ready, let the subclass finish,
                // drain until end of stream, then release.
                if (awaitingFrame) {
                    drainEncoder(false);
                    finishEncoding();
                    drainEncoder(true);
                    releaseCodec();
                    break;
                }
                if (identicalFrame) {
                    // Handle encoding
                    drainEncoder(false);
                } else {
                    // Wait next frame to come
                    synchronized (lock) {
                        try {
                            // Waits with no timeout until startRecording, requestFrame or
                            // stopRecording notifies; an interrupt ends the loop.
                            lock.wait();
                        } catch (InterruptedException ex) {
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after a stop, an interrupt or a caught exception; clearing running makes
        // requestFrame and stopRecording do nothing afterwards.
        synchronized (lock) {
            stopRequested = true;
            running = false;
            paused = false;
        }
    }
}
