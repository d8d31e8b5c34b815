/*
 * Network receiver that keeps the context, signal source, state reporter and telephony service it
 * needs, and passes the connection factory and start callback to its base class. A shared static
 * table collapses the platform's detailed network states into the coarser NetworkState values used
 * by this tracker.
 */
package unnamed;

import android.content.Context;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import com.google.android.gms.ads.internal.util.zzj;

public final class NetworkStateTracker extends BaseNetworkReceiver {

    /** Maps the ordinal of a {@link NetworkInfo.DetailedState} to a {@link NetworkState}. */
    public static final SparseArray STATE_MAP = new SparseArray<>();

    static {
        // Keyed by enum ordinal, so lookups must also use ordinal(); a state absent from the table
        // yields null from SparseArray.get.
        STATE_MAP.put(NetworkInfo.DetailedState.CONNECTED.ordinal(), NetworkState.CONNECTED);
        STATE_MAP.put(NetworkInfo.DetailedState.AUTHENTICATING.ordinal(), NetworkState.CONNECTING);
        STATE_MAP.put(NetworkInfo.DetailedState.CONNECTING.ordinal(), NetworkState.CONNECTING);
        STATE_MAP.put(NetworkInfo.DetailedState.OBTAINING_IPADDR.ordinal(), NetworkState.CONNECTING);

        STATE_MAP.put(NetworkInfo.DetailedState.DISCONNECTING.ordinal(), NetworkState.DISCONNECTING);
        // BLOCKED, FAILED, IDLE and SCANNING are all grouped with DISCONNECTED itself.
        STATE_MAP.put(NetworkInfo.DetailedState.BLOCKED.ordinal(), NetworkState.DISCONNECTED);
        STATE_MAP.put(NetworkInfo.DetailedState.DISCONNECTED.ordinal(), NetworkState.DISCONNECTED);
        STATE_MAP.put(NetworkInfo.DetailedState.FAILED.ordinal(), NetworkState.DISCONNECTED);
        STATE_MAP.put(NetworkInfo.DetailedState.IDLE.ordinal(), NetworkState.DISCONNECTED);
        STATE_MAP.put(NetworkInfo.DetailedState.SCANNING.ordinal(), NetworkState.DISCONNECTED);

        STATE_MAP.put(NetworkInfo.DetailedState.SUSPENDED.ordinal(), NetworkState.SUSPENDED);
        // Treat these intermediate states as connecting.
        STATE_MAP.put(NetworkInfo.DetailedState.CAPTIVE_PORTAL_CHECK.ordinal(), NetworkState.CONNECTING);
        STATE_MAP.put(NetworkInfo.DetailedState.VERIFYING_POOR_LINK.ordinal(), NetworkState.CONNECTING);
    }

    /**
     * Most recent signal reading; mutable and not set by the constructor, so it stays null until
     * something assigns it.
     */
    public SignalSnapshot lastSnapshot;
    public final Context context;
    public final SignalSource signalSource;
    public final StateReporter stateReporter;
    public final TelephonyManager telephonyManager;

    public NetworkStateTracker(Context context, SignalSource signalSource, StateReporter stateReporter, ConnectionFactory connectionFactory, zzj startNetworkCallback) {
        super(connectionFactory, startNetworkCallback);
        this.context = context;
        this.signalSource = signalSource;
        this.stateReporter = stateReporter;
        // Resolved once at construction and reused, rather than fetched on each use.
        this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
