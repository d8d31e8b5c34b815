package unnamed;

/**
 * StreamEncoder's drain thread: while the encoder runs it waits for a frame (or at most 20 ms) and
 * drains the codec's output; kind 0 as Annex-B (H.264 and HEVC), kind 1 as AV1 OBUs. When the
 * encoder stops, it releases the codec and renderer.
 */
public final class WorkerRunnable implements Runnable {
    public final StreamEncoder encoder;
    public final int kind;

    public WorkerRunnable(StreamEncoder encoder, int kind) {
        this.encoder = encoder;
        this.kind = kind;
    }

    @Override
    public void run() {
        StreamEncoder encoder = this.encoder;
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
                        StreamEncoder.drainAnnexB(encoder);
                        break;
                    default:
                        StreamEncoder.drainOutput(encoder);
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        StreamEncoder.releaseEncoder(encoder);
    }
}
