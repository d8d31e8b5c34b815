/*
 * Contract for a client that connects through a callback and disconnects with or without a reason.
 * It reports connecting and connected state and the last disconnect message. It exposes its scopes
 * and available features, and fetches a remote service for a given scope set.
 */
package unnamed;

import com.google.android.gms.common.Feature;

import java.util.Set;

/**
 * The basic interface of a connection to a Google API endpoint.
 */
public interface ConnectionClient {

    int getMinApkVersion();

    Set getScopes();

    boolean isConnected();

    boolean isConnecting();

    String getEndpointPackageName();

    void connect(ConnectCallback callback);

    void disconnect();

    void disconnect(String reason);

    void onUserSignOut(SignOutCallback callback);

    void getRemoteService(RemoteServiceCallback callback, Set scopes);

    String getLastDisconnectMessage();

    Feature[] getAvailableFeatures();

    boolean requiresSignIn();

    boolean requiresGooglePlayServices();
}
