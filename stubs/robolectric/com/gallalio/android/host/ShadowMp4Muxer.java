// Stands in for a device's MediaMuxer (MPEG-4 output) under Robolectric, whose own muxer writes the
// samples without any MP4 structure: the tracks and samples go through jcodec's MP4 muxer into the
// descriptor. H.264 samples are Annex-B (jcodec moves SPS and PPS into avcC); AAC samples carry
// ADTS headers, as the codec stand-in gives them, one or more frames a sample.
package com.gallalio.android.host;

import android.media.MediaCodec;
import android.media.MediaMuxer;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.jcodec.common.AudioCodecMeta;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each muxer gets a numbered handle mapped to an Output, and the native calls must come in the
 * order setup, add tracks, start, write and stop. Track formats are only recorded when added and
 * become jcodec tracks at start, in the order they were added. Each sample is held back until the
 * next sample of its track arrives and sets its duration: video is timed in microseconds, and
 * audio is split into ADTS frames timed in samples at the track's sample rate. Stop writes the
 * held samples with fixed durations (33333 for video, 1024 for audio) and finishes the file, and
 * release forgets the handle.
 */
@Implements(MediaMuxer.class)
public class ShadowMp4Muxer {
    private static final AtomicLong NEXT = new AtomicLong(1);
    private static final Map<Long, Output> OUTPUTS = new ConcurrentHashMap<>();

    /** One muxer's file and tracks; each track holds back its last sample until the next gives its duration. */
    private static final class Output {
        final FileDescriptor fd;
        final List<Map<String, Object>> formats = new ArrayList<>();
        final List<MuxerTrack> tracks = new ArrayList<>();
        final List<Packet> held = new ArrayList<>();
        MP4Muxer mp4;
        long frameNo;

        Output(FileDescriptor fd) {
            this.fd = fd;
        }
    }

    @Implementation
    protected static long nativeSetup(FileDescriptor fd, int format) throws IOException {
        if (fd == null || !fd.valid()) {
            throw new IOException("invalid descriptor");
        }
        long handle = NEXT.getAndIncrement();
        OUTPUTS.put(handle, new Output(fd));
        return handle;
    }

    @Implementation
    protected static int nativeAddTrack(long handle, String[] keys, Object[] values) {
        Map<String, Object> format = new java.util.HashMap<>();
        for (int i = 0; i < keys.length; i++) {
            format.put(keys[i], values[i]);
        }
        Output output = OUTPUTS.get(handle);
        output.formats.add(format);
        return output.formats.size() - 1;
    }

    @Implementation
    protected static void nativeStart(long handle) throws IOException {
        Output output = OUTPUTS.get(handle);
        output.mp4 = MP4Muxer.createMP4MuxerToChannel(new FileChannelWrapper(new FileOutputStream(output.fd).getChannel()));
        for (Map<String, Object> format : output.formats) {
            String mime = (String) format.get("mime");
            if (mime.startsWith("video/")) {
                Size size = new Size((Integer) format.get("width"), (Integer) format.get("height"));
                output.tracks.add(output.mp4.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(size, ColorSpace.YUV420J)));
            } else {
                AudioFormat audio = new AudioFormat((Integer) format.get("sample-rate"), 16, (Integer) format.get("channel-count"), true, false);
                output.tracks.add(output.mp4.addAudioTrack(Codec.AAC, AudioCodecMeta.fromAudioFormat(audio)));
            }
            output.held.add(null);
        }
    }

    @Implementation
    protected static void nativeWriteSampleData(long handle, int track, ByteBuffer buffer, int offset, int size, long timeUs, int flags)
            throws IOException {
        Output output = OUTPUTS.get(handle);
        if (output == null || output.mp4 == null || size <= 0) {
            return;
        }
        ByteBuffer sample = ByteBuffer.allocate(size);
        ByteBuffer source = buffer.duplicate();
        source.limit(offset + size).position(offset);
        sample.put(source).flip();
        if (output.formats.get(track).get("mime").toString().startsWith("video/")) {
            hold(output, track, sample, timeUs, 1000000, (flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0);
            return;
        }
        // ADTS frames of 1024 samples each, timed in samples.
        int rate = (Integer) output.formats.get(track).get("sample-rate");
        long time = timeUs * rate / 1000000;
        for (int at = 0; at + 7 <= size; ) {
            int length = (sample.get(at + 3) & 3) << 11 | (sample.get(at + 4) & 0xff) << 3 | (sample.get(at + 5) & 0xff) >> 5;
            if ((sample.get(at) & 0xff) != 0xFF || length < 7 || at + length > size) {
                break;
            }
            ByteBuffer frame = sample.duplicate();
            frame.limit(at + length).position(at);
            hold(output, track, frame.slice(), time, rate, true);
            time += 1024;
            at += length;
        }
    }

    private static void hold(Output output, int track, ByteBuffer data, long time, int timescale, boolean key) throws IOException {
        Packet last = output.held.get(track);
        if (last != null) {
            last.setDuration(Math.max(1, time - last.getPts()));
            output.tracks.get(track).addFrame(last);
        }
        output.held.set(track, Packet.createPacket(data, time, timescale, 0, output.frameNo++,
                key ? Packet.FrameType.KEY : Packet.FrameType.UNKNOWN, null));
    }

    @Implementation
    protected static void nativeStop(long handle) throws IOException {
        Output output = OUTPUTS.get(handle);
        if (output == null || output.mp4 == null) {
            return;
        }
        for (int track = 0; track < output.tracks.size(); track++) {
            Packet last = output.held.get(track);
            if (last != null) {
                last.setDuration(last.getTimescale() == 1000000 ? 33333 : 1024);
                output.tracks.get(track).addFrame(last);
            }
        }
        output.mp4.finish();
        output.mp4 = null;
    }

    @Implementation
    protected static void nativeRelease(long handle) {
        OUTPUTS.remove(handle);
    }
}
