/*
 * Starts an ad load by filling a shared scope object with the request, extras and a listener
 * binding. It then builds a request component from the graph's root, a session module wrapping
 * that scope, the given module and fixed mode and variant modules. The loader it yields makes its
 * own request and loads it, and that result is returned. Because the scope is one instance held in
 * a field, every call overwrites what the previous call stored in it.
 */
package unnamed;

import android.os.Bundle;

import com.google.android.gms.ads.internal.client.zzba;

public final class AdRequestHandler extends RequestHandlerBase {
    public final AdLoadTracker callbacks;
    public final ComponentModule module;
    public final ScopeProvider session;
    public final ComponentGraph signals;
    public final RequestOptions options;

    public AdRequestHandler(ComponentGraph graph,     ScopeProvider scope,     ComponentModule componentModule,     AdLoadTracker tracker,     RequestOptions requestOptions) {
        this.signals = graph;
        this.session = scope;
        this.module = componentModule;
        this.callbacks = tracker;
        this.options = requestOptions;
    }

    @Override
    public final  LoadResult createRequest(    AdWrapper request,     Bundle bundle,     ResponseConfig responseConfig,     LoadListener listener) {
        ScopeProvider session2 = this.session;
        session2.request = request;
        session2.extras = bundle;
        session2.listener = new ListenerBinding(13, listener, responseConfig, this.callbacks);
        // Options are copied in only while this config flag is on; otherwise the scope's options
        // field is left untouched.
        if (((Boolean) zzba.zzc().a(AdConfig.OPTIONS_ENABLED)).booleanValue()) {
            session2.options = this.options;
        }
        ComponentGraph root = this.signals.root;
        SessionModule sessionModule = new SessionModule(session2);
        ComponentModule module2 = this.module;
        Requirements.require(module2, ComponentModule.class);
        LoaderComponent loader = new RequestComponent(root, new ModeModule(2), module2, sessionModule, new VariantModule(6), null, null).zza();
        return loader.load(loader.request());
    }
}
