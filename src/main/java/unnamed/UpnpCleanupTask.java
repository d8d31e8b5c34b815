package unnamed;

/**
 * Cleanup task picked by kind. Kind 20 (target: the server's UpnpManager, on its executor)
 * deletes every port mapping the server made on the router.
 */
public final class UpnpCleanupTask implements Runnable {
    public final int kind;
    public final Object target;

    public UpnpCleanupTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 20:
                ((UpnpManager) target).deleteAll();
                return;
            default:
                return;
        }
    }
}
