/*
 * Routes an encoded video frame to a CameraHttpServer according to a mode fixed at construction.
 * Mode 0 uses the server's H.264 method and mode 1 its HEVC method. Any other mode sends AV1 data
 * directly to the server's publishers. The FLV publisher is used when flvFormat is 2, and every
 * RTMP publisher when rtmpFormat is 2 and RTMP is connected. On key frames, metadata built from
 * the SPS buffer, picture size and the server's audio settings is set on each publisher before its
 * packet.
 */
package unnamed;

import com.gallalio.android.RTMPPublisher.RTMPPublisher;

import java.nio.ByteBuffer;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FrameDispatcher {
    /**
     * Only 0 and 1 have dedicated paths; every other value takes the AV1 branch.
     */
    public final int mode;
    public final CameraHttpServer target;

    public FrameDispatcher(CameraHttpServer target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    public final void sendFrame(ByteBuffer encodedData, int length, ByteBuffer sps, int spsLength, boolean isKeyFrame, int pictureHeight, int pictureWidth, long presentationTimeUs) {
        switch (mode) {
            case 0 -> this.target.sendH264Frame(encodedData, length, sps, spsLength, isKeyFrame, pictureHeight, pictureWidth, presentationTimeUs);
            case 1 -> this.target.sendHevcFrame(encodedData, length, sps, spsLength, isKeyFrame, pictureHeight, pictureWidth, presentationTimeUs);
            default -> {
                // Only the AV1 branch drops null or empty frames. The H.264 and HEVC calls receive
                // such frames unchanged.
                if (encodedData == null || length <= 0) {
                    return;
                }
                final CameraHttpServer cameraHttpServer = this.target;
                // The FLV and RTMP checks are independent, so one frame can reach both outputs.
                if (cameraHttpServer.flvFormat == 2) {
                    if (!cameraHttpServer.flvClients.isEmpty()) {
                        // Metadata is refreshed before the key-frame packet, so the publisher has
                        // the current dimensions and audio settings when that packet is sent.
                        if (isKeyFrame) {
                            cameraHttpServer.flvPublisher.setAv1Metadata(sps, spsLength, pictureHeight, pictureWidth, cameraHttpServer.audioSampleRate, cameraHttpServer.audioChannels);
                        }
                        cameraHttpServer.flvPublisher.sendAV1Packet(encodedData, length, presentationTimeUs, isKeyFrame);
                    } else {
                        // With no FLV clients, the publisher is reset instead of sending the
                        // frame.
                        cameraHttpServer.flvPublisher.reset();
                    }
                }
                // Returning here skips only the RTMP step, because the FLV step above has already
                // finished.
                if (cameraHttpServer.rtmpFormat != 2 || !cameraHttpServer.isRtmpConnected()) {
                    return;
                }
                // Iterating a CopyOnWriteArrayList walks a snapshot, so adding or removing
                // publishers concurrently does not throw ConcurrentModificationException.
                for (RTMPPublisher rtmpPublisher : (CopyOnWriteArrayList<RTMPPublisher>) cameraHttpServer.rtmpPublishers) {
                    if (isKeyFrame) {
                        rtmpPublisher.setAv1Metadata(sps, spsLength, pictureHeight, pictureWidth, cameraHttpServer.audioSampleRate, cameraHttpServer.audioChannels);
                    }
                    rtmpPublisher.sendAV1Packet(encodedData, length, presentationTimeUs, isKeyFrame);
                }
            }
        }
    }
}
