package unnamed;

/**
 * VideoEncoder2's drain thread: while the encoder runs it waits for a frame (or at most 20 ms) and
 * drains the codec's output; kind 0 as Annex-B (H.264 and HEVC), kind 1 as AV1 OBUs. When the
 * encoder stops, it releases the codec and renderer.
 */
public final class WorkerRunnable implements Runnable {
    public final VideoEncoder2 encoder;
    public final int kind;

    public WorkerRunnable(VideoEncoder2 encoder, int kind) {
        this.encoder = encoder;
        this.kind = kind;
    }

    @Override
    public void run() {
        VideoEncoder2 encoder = this.encoder;
        try {
            while (true) {
                synchronized (encoder.lock) {
                    if (!encoder.running) {
                        break;
                    }
                    try {
                        encoder.lock.wait(20);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                if (encoder.codec == null) {
                    break;
                }
                switch (kind) {
                    case 0:
                        VideoEncoder2.drainAnnexB(encoder);
                        break;
                    default:
                        VideoEncoder2.drainOutput(encoder);
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        VideoEncoder2.releaseEncoder(encoder);
    }
}
