package unnamed;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * The platform's hardware video decoder (MediaCodec) for a UVC camera's H.264 or HEVC stream, as
 * MultiRoleHandler (kind 3) and HevcDecoderHelper use it: the owner sets configured, the size,
 * useAsyncApi and callbackRef, then hands it access units; the codec is made on the first one.
 * Each decoded picture goes to the callback as an Image. With useAsyncApi the codec reports its
 * buffers through MediaCodec.Callback (an access unit that finds no free input buffer is dropped);
 * otherwise decode() polls the codec. decode() throws on any codec error; release() frees it.
 */
public final class HardwareDecoder {
    public final String mimeType;
    public boolean configured;
    public MediaCodec codec;
    public MediaFormat format;
    public int width;
    public int height;
    public boolean useAsyncApi;
    public WeakReference<DecoderCallback> callbackRef;
    public final ArrayDeque<Integer> freeInputs = new ArrayDeque<>();

    public HardwareDecoder(String mimeType) {
        this.mimeType = mimeType;
    }

    public synchronized void decode(ByteBuffer accessUnit, long timestampUs) throws IOException {
        if (this.codec == null) {
            this.format = MediaFormat.createVideoFormat(this.mimeType, this.width, this.height);
            this.format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            this.codec = MediaCodec.createDecoderByType(this.mimeType);
            if (this.useAsyncApi) {
                this.codec.setCallback(new MediaCodec.Callback() {
                    @Override
                    public void onInputBufferAvailable(MediaCodec mc, int index) {
                        synchronized (HardwareDecoder.this) {
                            HardwareDecoder.this.freeInputs.add(index);
                        }
                    }

                    @Override
                    public void onOutputBufferAvailable(MediaCodec mc, int index, MediaCodec.BufferInfo info) {
                        HardwareDecoder.this.deliver(mc, index, info.presentationTimeUs);
                    }

                    @Override
                    public void onError(MediaCodec mc, MediaCodec.CodecException e) {
                        HardwareDecoder.this.release();
                    }

                    @Override
                    public void onOutputFormatChanged(MediaCodec mc, MediaFormat newFormat) {
                        HardwareDecoder.this.format = newFormat;
                    }
                });
            }
            this.codec.configure(this.format, null, null, 0);
            this.codec.start();
        }
        final int size = accessUnit.remaining();
        final Integer index = this.useAsyncApi ? this.freeInputs.poll() : (Integer) this.codec.dequeueInputBuffer(10000L);
        if (index != null && index >= 0) {
            this.codec.getInputBuffer(index).put(accessUnit);
            this.codec.queueInputBuffer(index, 0, size, timestampUs, 0);
        }
        if (this.useAsyncApi) {
            return;
        }
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int out;
        while ((out = this.codec.dequeueOutputBuffer(info, 0L)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (out >= 0) {
                deliver(this.codec, out, info.presentationTimeUs);
            } else if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                this.format = this.codec.getOutputFormat();
            }
        }
    }

    public final void deliver(MediaCodec mc, int index, long timestampUs) {
        final DecoderCallback callback = this.callbackRef != null ? this.callbackRef.get() : null;
        final Image image = mc.getOutputImage(index);
        if (image != null && callback != null) {
            callback.onImage(image, timestampUs);
        }
        mc.releaseOutputBuffer(index, false);
    }

    public synchronized void release() {
        this.configured = false;
        this.freeInputs.clear();
        final MediaCodec mc = this.codec;
        this.codec = null;
        if (mc != null) {
            try {
                mc.stop();
            } catch (Exception ignored) {
                // a codec in its error state cannot stop; it is released all the same
            }
            mc.release();
        }
    }
}
