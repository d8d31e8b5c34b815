package unnamed;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;

/**
 * The recording's audio encoder: AAC-LC through MediaCodec, fed 16-bit PCM by
 * CameraRecorder.writeAudio, whose presentation time advances by the duration of the bytes queued.
 */
public final class AudioEncoder extends BaseEncoder {
    public final int sampleRate;
    public final int channelCount;
    /** Small PCM writes collect here until at least 2048 bytes are pending. */
    public final byte[] pending = new byte[65536];
    public int pendingSize;
    public long presentationTimeUs;

    public AudioEncoder(EncoderHost host, EncoderSession callback, int sampleRate, int channelCount) {
        super(host, callback);
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
    }

    /** Duration of size bytes of 16-bit PCM, in microseconds. */
    public final long durationUs(int size) {
        return size * 1000000L / (2L * channelCount * sampleRate);
    }

    public final void prepareEncoder() throws IOException {
        startTimeUs = 0;
        pauseStartUs = 0;
        trackIndex = -1;
        muxerStarted = false;
        pendingSize = 0;
        presentationTimeUs = 0;
        try {
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 64000 * channelCount);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 65536);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
        } finally {
            if (callback != null) {
                try {
                    callback.onEncoderPrepared();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public final boolean isReady() {
        return codec != null;
    }

    @Override
    public final void finishEncoding() {
        signalEndOfStream(presentationTimeUs);
    }
}
