/*
 * Builds a new service object on each get call from the suppliers passed in, choosing what to
 * build by type: 0 builds a CoreService, 1 a ServiceClient with a ServiceConfigA from holder, and
 * any other value a ServiceClient with a ServiceConfigB. The first constructor always fixes type
 * 0, while the second takes the type as its last argument. Every call pulls fresh values from the
 * suppliers, calls adSupplier.create() and makes a new Registry, so two results share only what
 * the suppliers hand back.
 */
package unnamed;

import android.content.Context;

import java.util.concurrent.Executor;

public final class ServiceFactory implements Factory {

	/**
	 * Fixed at construction and read only by get to pick which object to build.
	 */
	public final int type;

	public final DelegatedProvider contextSupplier;
	public final Provider executorSupplier;
	public final AdProvider adSupplier;
	public final Provider versionInfoSupplier;
	/**
	 * Its value is cast to the config class that type expects, so it must carry a ServiceConfig,
	 * ServiceConfigA or ServiceConfigB to match.
	 */
	public final Wrapper holder;
	public final DelegatedProvider requestSupplier;


	public final Provider settingsSupplier;
	public final DelegatedProvider storageSupplier;
	public final Provider bridgeSupplier;

	public ServiceFactory(Wrapper holder, DelegatedProvider contextSupplier, DelegatedProvider executorSupplier, DelegatedProvider requestSupplier, AdProvider adSupplier, VersionInfoProvider versionInfoSupplier, DelegatedProvider settingsSupplier, DelegatedProvider storageSupplier, DelegatedProvider bridgeSupplier) {
		this.type = 0;
		this.holder = holder;
		this.contextSupplier = contextSupplier;
		this.executorSupplier = executorSupplier;
		this.requestSupplier = requestSupplier;
		this.adSupplier = adSupplier;
		// This constructor receives a VersionInfoProvider, which get casts back to that type for
		// type 0.
		this.versionInfoSupplier = versionInfoSupplier;
		this.settingsSupplier = settingsSupplier;
		this.storageSupplier = storageSupplier;
		this.bridgeSupplier = bridgeSupplier;
	}

	public ServiceFactory(DelegatedProvider contextSupplier, Provider executorSupplier, AdProvider adSupplier, Provider versionInfoSupplier, Wrapper holder, DelegatedProvider requestSupplier, Provider settingsSupplier, DelegatedProvider storageSupplier, Provider bridgeSupplier, int i) {
		this.type = i;
		this.contextSupplier = contextSupplier;
		this.executorSupplier = executorSupplier;
		this.adSupplier = adSupplier;
		this.versionInfoSupplier = versionInfoSupplier;
		this.holder = holder;
		this.requestSupplier = requestSupplier;
		this.settingsSupplier = settingsSupplier;
		this.storageSupplier = storageSupplier;
		this.bridgeSupplier = bridgeSupplier;
	}

	@Override
	public final Object get() {
		int currentType = this.type;

		Provider bridgeSupplier2 = this.bridgeSupplier;
		DelegatedProvider storageSupplier2 = this.storageSupplier;
		Provider settingsSupplier2 = this.settingsSupplier;
		DelegatedProvider requestSupplier2 = this.requestSupplier;
		Wrapper holder = this.holder;
		Provider versionInfoSupplier2 = this.versionInfoSupplier;
		AdProvider adSupplier2 = this.adSupplier;
		Provider executorSupplier2 = this.executorSupplier;
		DelegatedProvider contextSupplier2 = this.contextSupplier;
		switch (currentType) {
			case 0:
				ServiceConfig serviceConfig = (ServiceConfig) holder.value;
				Context context = (Context) contextSupplier2.get();
				Executor executor = (Executor) executorSupplier2.get();
				Requester requester = (Requester) requestSupplier2.get();
				// Type 0 needs holder.value to be a ServiceConfig and versionInfoSupplier to be a
				// VersionInfoProvider; otherwise get throws ClassCastException.
				return new CoreService(serviceConfig, executor, requester, adSupplier2.create(), ((VersionInfoProvider) versionInfoSupplier2).getVersionInfo(), new Registry(), (Settings) settingsSupplier2.get(), (Storage) storageSupplier2.get(), (SignalBinder) bridgeSupplier2.get());
			// For types other than 0 the two fields swap roles: executorSupplier is cast to
			// VersionInfoProvider for the version info and versionInfoSupplier supplies the
			// Executor, so the second constructor must receive them in that arrangement.
			case 1:
				return new ServiceClient((Context) contextSupplier2.get(),
						((VersionInfoProvider) executorSupplier2).getVersionInfo(),
						adSupplier2.create(),
						(Executor) versionInfoSupplier2.get(),
						(ServiceConfigA) holder.value,
						(Requester) requestSupplier2.get(),
						new Registry(),
						(Settings) settingsSupplier2.get(),
						(Storage) storageSupplier2.get(),
						(SignalBinder) bridgeSupplier2.get());
			// Any type other than 0 or 1 lands here. It differs from case 1 only in casting
			// holder.value to ServiceConfigB.
			default:
				return new ServiceClient((Context) contextSupplier2.get(),
						((VersionInfoProvider) executorSupplier2).getVersionInfo(),
						adSupplier2.create(),
						(Executor) versionInfoSupplier2.get(),
						(ServiceConfigB) holder.value,
						(Requester) requestSupplier2.get(),
						new Registry(),
						(Settings) settingsSupplier2.get(),
						(Storage) storageSupplier2.get(),
						(SignalBinder) bridgeSupplier2.get());
		}
	}
}
