// Stands in for a device's MediaCodec encoders under Robolectric, whose codec only passes samples
// through and gives no input Image: H.264 (a codec-config buffer, then every frame a key frame: an
// IDR frame with SPS and PPS, through jcodec) and AAC (through the Adts stand-in; the output keeps its ADTS headers, which the MP4
// muxer stand-in reads), each codec with its own encoder state; getInputImage hands out I420
// planes over the input buffer, as a device's YUV420Flexible image. A codec that a test registers
// itself (ShadowMediaCodec.addEncoder) is used instead, also by the name ShadowDeviceMediaCodecList
// lists for its type.
package com.gallalio.android.host;

import android.graphics.Rect;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.gallalio.android.Adts.Encoder;

import java.nio.ByteBuffer;
import java.util.Map;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaCodec.class)
public class ShadowDeviceMediaCodec extends ShadowMediaCodec {
    /** The codec whose input is being queued on this thread: the shared codec config hands the work to it. */
    private static final ThreadLocal<ShadowDeviceMediaCodec> QUEUING = new ThreadLocal<>();

    /** Each output buffer's flags beside the input's, set as its input is encoded. */
    private final int[] outputFlags = new int[10];
    private int queuing;
    private boolean configSent;
    private H264Encoder h264;
    private Picture picture;
    private Encoder aac;

    @Implementation
    @Override
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        CodecConfig.Codec device = (in, out) -> QUEUING.get().encode(in, out);
        // A codec that the test gave itself stays.
        Map<String, CodecConfig> given = ReflectionHelpers.getStaticField(ShadowMediaCodec.class, "encoders");
        if (!given.containsKey(MediaFormat.MIMETYPE_VIDEO_AVC)) {
            addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new CodecConfig(4 << 20, 1 << 20, device));
        }
        if (!given.containsKey(MediaFormat.MIMETYPE_AUDIO_AAC)) {
            addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new CodecConfig(1 << 17, 1 << 17, device));
        }
        // One created by its name in the device's codec list runs as the codec of its type.
        for (String[] listed : ShadowDeviceMediaCodecList.ENCODERS) {
            if (!nameIsType && listed[0].equals(name)) {
                addEncoder(name, given.get(listed[1]));
            }
        }
        super.__constructor__(name, nameIsType, encoder);
    }

    @Implementation
    @Override
    protected void native_queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        QUEUING.set(this);
        queuing = index;
        outputFlags[index] = 0;
        try {
            super.native_queueInputBuffer(index, offset, size, presentationTimeUs, flags);
        } finally {
            QUEUING.remove();
        }
    }

    @Implementation
    @Override
    protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        int index = super.native_dequeueOutputBuffer(info, timeoutUs);
        if (index >= 0) {
            info.flags |= outputFlags[index];
        }
        return index;
    }

    /** The input buffer as an I420 image of the configured size. */
    @Implementation
    protected Image getImage(boolean input, int index) {
        MediaFormat format = getInputFormat();
        ByteBuffer buffer = getBuffer(input, index);
        if (!input || buffer == null || !format.containsKey(MediaFormat.KEY_WIDTH)) {
            return null;
        }
        return new PlanarImage(buffer, format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
    }

    private void encode(ByteBuffer in, ByteBuffer out) {
        MediaFormat format = getInputFormat();
        if (format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
            int width = format.getInteger(MediaFormat.KEY_WIDTH), height = format.getInteger(MediaFormat.KEY_HEIGHT);
            if (in.remaining() < width * height * 3 / 2) {
                return;
            }
            if (h264 == null) {
                h264 = H264Encoder.createH264Encoder();
                picture = Picture.create(width, height, ColorSpace.YUV420J);
            }
            byte[][] planes = picture.getData();
            for (int p = 0, off = in.position(); p < 3; off += planes[p].length, p++) {
                for (int i = 0; i < planes[p].length; i++) {
                    planes[p][i] = (byte) ((in.get(off + i) & 0xff) - 128);
                }
            }
            ByteBuffer frame = h264.encodeIDRFrame(picture, ByteBuffer.allocate(h264.estimateBufferSize(picture)));
            // As a device's encoder, the first output is the codec config (SPS and PPS, the frame's
            // start up to its slice) and takes that frame's place; every other one is a key frame.
            outputFlags[queuing] = configSent ? MediaCodec.BUFFER_FLAG_KEY_FRAME : MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
            int slice = frame.position() + 3;
            while (!configSent && slice < frame.limit() && ((frame.get(slice) & 0x1f) != 5 || frame.get(slice - 1) != 1 || frame.get(slice - 2) != 0 || frame.get(slice - 3) != 0)) {
                slice++;
            }
            if (!configSent) {
                frame.limit(frame.get(slice - 4) == 0 ? slice - 4 : slice - 3);
                configSent = true;
            }
            out.put(frame);
        } else {
            if (aac == null) {
                aac = new Encoder();
                aac.open(format.getInteger(MediaFormat.KEY_SAMPLE_RATE), format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
            }
            aac.encode(in.slice(), in.remaining());
            for (ByteBuffer frame = aac.getOutput(); frame != null; frame = aac.getOutput()) {
                out.put(frame);
            }
        }
    }

    /** I420 planes over one buffer: Y, then U, then V, each tightly packed. */
    private static final class PlanarImage extends Image {
        private final int width, height;
        private final Plane[] planes;

        PlanarImage(ByteBuffer buffer, int width, int height) {
            this.width = width;
            this.height = height;
            mIsImageValid = true;
            int ySize = width * height, cSize = ySize / 4;
            planes = new Plane[] {plane(buffer, 0, ySize, width), plane(buffer, ySize, cSize, width / 2), plane(buffer, ySize + cSize, cSize, width / 2)};
            setCropRect(new Rect(0, 0, width, height));
        }

        private static Plane plane(ByteBuffer buffer, int offset, int size, int rowStride) {
            ByteBuffer view = buffer.duplicate();
            view.clear().position(offset).limit(offset + size);
            ByteBuffer slice = view.slice();
            return new Plane() {
                @Override
                public int getRowStride() {
                    return rowStride;
                }

                @Override
                public int getPixelStride() {
                    return 1;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return slice;
                }
            };
        }

        @Override
        public int getFormat() {
            return android.graphics.ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        @Override
        public void close() {
            mIsImageValid = false;
        }
    }
}
