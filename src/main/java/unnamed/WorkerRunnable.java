package unnamed;

/**
 * The drain loop of a VideoEncoder2, picked by kind: 0 hands the output on as Annex B (H.264,
 * HEVC), 1 as AV1 OBUs. It drains whenever the encoder wakes it (a new frame, or stop) and at
 * least every 10 ms, until the encoder stops; then it releases the codec and renderer.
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
                // running is read under lock only: stop() holds the encoder's monitor while it
                // joins this thread, so the synchronized isRunning() would never return.
                synchronized (encoder.lock) {
                    if (!encoder.running) {
                        break;
                    }
                    encoder.lock.wait(10L);
                    if (!encoder.running) {
                        break;
                    }
                }
                switch (kind) {
                    case 0:
                        VideoEncoder2.drainAnnexB(encoder);
                        break;
                    case 1:
                        VideoEncoder2.drainOutput(encoder);
                        break;
                    default:
                        return;
                }
            }
        } catch (Exception drainError) {
            drainError.printStackTrace();
        }
        VideoEncoder2.releaseEncoder(encoder);
    }
}
