/*
 * Builds a fixed object graph for ad requests, rendering and loading from eleven arguments, all
 * inside one constructor. The parent p supplies most raw inputs, which are wrapped in factories,
 * grouped into ProviderSet and ProviderMap collections, and composed step by step into request
 * listeners, a controller, a renderer map and finally adLoaderProvider. Locals and final fields
 * are interleaved: a field is assigned as soon as a later local needs it, and is then read back
 * through this. selfRef and selfHolder make the component itself one of the inputs of its own
 * graph.
 */
package unnamed;

import java.util.LinkedHashMap;

/**
 * Wires the whole graph of providers and factories in its constructor. Every field is final and
 * assigned exactly once there, so the graph cannot change after construction.
 */
public final class AdsComponent extends BaseComponent {

    /**
     * This field initializer runs before the constructor body, so selfRef already holds this while
     * every other final field is still unassigned.
     */
    public final AdsComponent selfRef = this;

    /**
     * Holds p exactly as passed. Every read of the parent in the constructor goes through p
     * directly, for example p.appContext and p.taskExecutor, never through this field.
     */
    public final AdsParent parent;
    /**
     * Holds am. The same am is the source of fifteen ModuleFactory objects, of
     * listenerSetProvider, of moduleConstantProvider and of moduleProvider, so all of them share
     * one module object.
     */
    public final AdsModule module;
    /**
     * Holds ac. The same ac also feeds configProvider, impressionConfigProvider,
     * eventTargetProvider, requestTargetProvider and three SettingsFactory objects numbered 0, 1
     * and 2.
     */
    public final AdsConfig config;
    /**
     * Holds nle under this name. The same nle also reaches nativeLibraryFactory (a KeyedFactory
     * keyed 9), nativeLibraryProvider and nativeLibraryHandleProvider.
     */
    public final NativeLibraryEntry scheduler;
    /**
     * Built from ac alone. It is the widest shared dependency in the graph: requestProvider,
     * loaderStateProvider, the controller, requestRenderer and adLoaderProvider are among the many
     * constructors that receive this one instance.
     */
    public final ConfigProvider configProvider;
    /**
     * A ConfigBoundFactory numbered 2 over configProvider. requestProvider, loaderStateProvider,
     * queueAssembly, settingsEvents and requestTargetProvider all read this field, so it has to be
     * set before any of them is built.
     */
    public final CachingProvider settingsProvider;
    /**
     * Pairs p.listenerRegistry with p.applicationInstance. Besides the ListenerFactory objects,
     * registryEvents (EventFactory numbered 0) also reads this field and is added to
     * sessionListeners.
     */
    public final CachingProvider listenerSourceProvider;
    /**
     * Its three EventFactory wrappers use 3 (loaderStateEvents, in adListeners), 2
     * (loaderStateChanges, in eventListeners) and 1 (the loaderStateEventFactory field).
     */
    public final CachingProvider loaderStateProvider;
    /**
     * Combines ac with p.appContext under 9. Its readers include joinedRunner, holderComposite,
     * cookieRequest, cookieHandler, targetEvents, selfDeferred, signalLoader, executorLoader,
     * firstPartyInteraction, thirdPartyCallback and customRenderer.
     */
    public final CachingProvider eventTargetProvider;
    /**
     * Contains only AdapterSources.DEFAULT. requestProvider, appSettingsMerge, cookieRequest and
     * requestRenderer receive AdapterSources.DEFAULT directly instead of through this set.
     */
    public final ProviderSet adapterSet;
    /**
     * A TaskFactory over p.delayedExecutor numbered 13, while the other nine TaskFactory objects
     * use 0 through 8. requestRenderer reads it as well as the readers listed where it is
     * assigned.
     */
    public final CachingProvider taskProvider;
    /**
     * Combines am with the seven-entry adListeners set under 10. Inside the constructor only
     * renderPipeline reads it.
     */
    public final CachingProvider listenerSetProvider;
    /**
     * Pairs p.appContext with p.adUnitInfo under 5. Its EventFactory wrappers use 5
     * (contextEvents, in eventListeners) and 4 (the contextEventListenerProvider field).
     */
    public final CachingProvider contextEventProvider;
    /**
     * Combines ac with settingsProvider under 8; eventTargetProvider is the other CombinedFactory
     * built straight from ac, with p.appContext and 9.
     */
    public final CachingProvider requestTargetProvider;
    /**
     * A LoaderPipelineFactory that shares configurationDelegate, p.httpClient and p.appContext
     * with loaderPipeline, the request listener built from the same factory type.
     */
    public final CachingProvider adViewProvider;
    /**
     * A FlowFactory over p.appContext, p.taskExecutor and taskProvider; requestFlow is the other
     * FlowFactory, built over requestProvider instead.
     */
    public final CachingProvider contextFlowProvider;
    /**
     * Wraps abcb. abcb is also passed to two ApiCallFactory objects, numbered 0 (apiCallEvents, in
     * eventListeners) and 1 (apiCallRenderer, read by recursiveRenderer).
     */
    public final ApiCallProvider apiCallProvider;
    /**
     * A KeyedFactory keyed 7 over the six-entry renderer map, so every renderer registered by name
     * is reached through this one field.
     */
    public final CachingProvider renderersProvider;
    /**
     * The last field built from the shared locals. It joins requestRenderer, allHandlers,
     * renderPipeline, loadHandlersProvider, networkDevice, controller and networkListeners into a
     * single provider.
     */
    public final CachingProvider adLoaderProvider;
    /**
     * This field and every field after it are assigned at the end of the constructor, and no other
     * object built in the constructor reads any of them.
     */
    public final ListenerFactory clickListenerFactory;
    /**
     * The ConstantFactory fields that take an int use 21 and 23 through 27, each once.
     */
    public final ConstantFactory clickConstantProvider;
    public final HandlerFactory clickHandlerFactory;
    public final ListenerFactory impressionListenerFactory;
    public final ModuleFactory impressionModuleFactory;
    /**
     * Built from ac like configProvider, but as a separate ConfigValueProvider object, so it is
     * not the configProvider instance.
     */
    public final ConfigValueProvider impressionConfigProvider;
    public final ModuleFactory loadModuleFactory;
    public final HandlerFactory loadHandlerFactory;
    /**
     * ListenerFactory numbered 9 over deferredProvider, the same base as openListenerProvider and
     * failureListenerProvider.
     */
    public final CachingProvider loadListenerProvider;
    public final ListenerFactory loadListenerFactory;
    public final ModuleFactory openModuleFactory;
    public final HandlerFactory openHandlerFactory;
    public final CachingProvider openListenerProvider;
    public final ListenerFactory openListenerFactory;
    public final ModuleFactory closeModuleFactory;
    public final ConstantFactory closeConstantProvider;
    public final ConstantFactory leaveConstantProvider;
    public final ModuleFactory leaveModuleFactory;
    public final CachingProvider leaveHandlerProvider;
    public final CachingProvider failureHandlerProvider;
    public final CachingProvider failureListenerProvider;
    public final CachingProvider requestListenerProvider;
    public final CachingProvider contextEventListenerProvider;
    /**
     * EventFactory numbered 9 over controllerSettings; the wrapper numbered 8 over the same
     * provider is controllerEvents in adListeners.
     */
    public final CachingProvider sessionListenerProvider;
    public final ModuleFactory sessionModuleFactory;
    public final ConstantFactory sessionConstantProvider;
    /**
     * Wraps a set whose two entries both come from addAll: viewListener (ListenerFactory 27) and
     * viewModule (ModuleFactory 12).
     */
    public final CachingProvider viewListenerProvider;
    public final ModuleFactory viewModuleFactory;
    /**
     * The only field built with no arguments.
     */
    public final EmptyFactory emptyProvider;
    public final ModuleFactory appEventModuleFactory;
    /**
     * One of two fields wrapping nle directly; nativeLibraryHandleProvider is the other.
     */
    public final NativeLibraryProvider nativeLibraryProvider;
    /**
     * The only use of sf. Unlike the other ListenerFactory calls, which take a provider and a
     * number, this one takes sf and listenerSourceProvider.
     */
    public final ListenerFactory secondaryListenerFactory;
    public final ModuleFactory videoModuleFactory;
    /**
     * The only ConstantFactory built from am; the other six take an int.
     */
    public final ConstantFactory moduleConstantProvider;
    /**
     * Built from am alone, like moduleConstantProvider, with no number.
     */
    public final ModuleProvider moduleProvider;
    public final ModuleFactory reportModuleFactory;
    /**
     * EventFactory numbered 1 over loaderStateProvider, the last of its three wrappers.
     */
    public final EventFactory loaderStateEventFactory;
    public final NativeLibraryHandle nativeLibraryHandleProvider;
    /**
     * Wraps a one-entry set holding ModuleFactory(am, 8), added through addAll.
     */
    public final CachingProvider moduleSetProvider;
    public final ConstantFactory reportConstantProvider;
    public final ConstantFactory metricsConstantProvider;

    /**
     * All wiring happens in this one call. Each local must be built before the first constructor
     * call that receives it, so the statement order follows the dependency order. Only sroi, al
     * and an explicit null go through InstanceHolder.ofNullable; every other argument is passed on
     * as given.
     */
    public AdsComponent(AdsParent p, MultiHolder ah, NativeLibraryEntry nle, SecondaryModule sf,
                        AdsModule am, AdsConfig ac, AdsSettings as, TaggedHolder th,
                        ApiCallBase abcb, RequestOptions sroi, AdsLoader al) {
        // parent, module, config and scheduler are set first, and none of them is read back later;
        // the constructor uses p, am, ac and nle directly.
        this.parent = p;
        this.module = am;
        this.config = ac;
        this.scheduler = nle;

        // p is stored above without being read. A null p first fails here, with a
        // NullPointerException at p.appContext, before any provider exists.
        CachingProvider appInfoSource = CachingProvider.of(new PairedFactory(p.appContext, p.appInfo, 11));
        // appInfoSource on the previous line is kept as a local because loaderPipeline reuses it
        // much later. appInfoEvents, numbered 12, is the first add in adListeners.
        EventFactory appInfoEvents = new EventFactory(appInfoSource, 12);
        // contextFactory goes to sessionProvider on the next statements and to the controller, so
        // both use the same ContextBoundFactory.
        ContextBoundFactory contextFactory = new ContextBoundFactory(p.appContext, 19);
        // The same stateProvider object goes to sessionProvider here and to the controller further
        // down.
        CachingProvider stateProvider = CachingProvider.of(StateSources.DEFAULT);
        // sessionProvider is read three more times: by deferredProvider, by sessionKinds together
        // with the kind map, and by signalLoader.
        CachingProvider sessionProvider = CachingProvider.of(new SessionFactory(p.appContext, contextFactory,
            p.executor, SignalSources.DEFAULT, stateProvider));
        // requestOptionsHolder is shared by deferredProvider and requestOptionsFactory, so both
        // receive the same holder around sroi.
        InstanceHolder requestOptionsHolder = InstanceHolder.ofNullable(sroi);
        // Combines sessionProvider with the holder around sroi. Its six ListenerFactory wrappers
        // go to adListeners, eventListeners, loadHandlers and the fields loadListenerProvider,
        // openListenerProvider and failureListenerProvider.
        CachingProvider deferredProvider = CachingProvider.of(new DeferredFactory(sessionProvider, requestOptionsHolder, 1));
        // The ListenerFactory instances over deferredProvider use 9 through 14, each once.
        CachingProvider deferredListener = CachingProvider.of(new ListenerFactory(deferredProvider, 10));
        // This is assigned before anything else reads it. settingsProvider, requestProvider,
        // loaderStateProvider and most factories below take configProvider, so moving this line
        // below any of them would hand them an unassigned field.
        this.configProvider = new ConfigProvider(ac);
        // The three ConfigBoundFactory objects over configProvider use 2, 3 and 4, each once; only
        // this one is wrapped by CachingProvider.of and kept as a field.
        this.settingsProvider = CachingProvider.of(new ConfigBoundFactory(this.configProvider, 2));
        // requestProvider is read by requestFlow, pipelineProvider, loaderPipeline,
        // requestRenderer, firstPartyInteraction and renderPipeline. p.requestConfig goes both
        // here and into requestFlow.
        CachingProvider requestProvider = CachingProvider.of(new AdRequestFactory(p.appContext, p.requestConfig,
            p.appInfo, this.configProvider, this.settingsProvider, AdapterSources.DEFAULT, p.clock, p.deviceTier));
        // requestFlow combines requestProvider with p.requestConfig and p.appContext; its three
        // wrappers go to adListeners, eventListeners and the requestListenerProvider field.
        CachingProvider requestFlow = CachingProvider.of(new FlowFactory(requestProvider, p.requestConfig, p.appContext, 1));
        // The ListenerFactory instances over requestFlow use 15, 16 and 17, each once.
        CachingProvider flowListener = CachingProvider.of(new ListenerFactory(requestFlow, 16));
        // Assigned before registryListener on the next line. All seven ListenerFactory instances
        // over it read the field.
        this.listenerSourceProvider = CachingProvider.of(new PairedFactory(p.listenerRegistry, p.applicationInstance, 4));
        // The ListenerFactory instances over listenerSourceProvider use 22, 23, 24, 26, 27, 28 and
        // 29, each once.
        ListenerFactory registryListener = new ListenerFactory(this.listenerSourceProvider, 23);
        // Each ModuleFactory built from am in this constructor carries a different number: 0
        // through 14 are each used exactly once.
        ModuleFactory moduleListener = new ModuleFactory(am, 2);
        // Assigned before loaderStateEvents reads it. loaderStateChanges and
        // loaderStateEventFactory later read the same field.
        this.loaderStateProvider = CachingProvider.of(new LoaderFactory(p.inspector, this.configProvider,
            this.settingsProvider));
        // loaderStateEvents, numbered 3, is added to adListeners with add.
        EventFactory loaderStateEvents = new EventFactory(this.loaderStateProvider, 3);
        // signalsProvider and rendererProvider exist only to be the two values of kindMap.
        CachingProvider signalsProvider = CachingProvider.of(CommonSources.SIGNALS_SOURCE);
        RendererSource rendererSource = RendererSources.DEFAULT;
        CachingProvider rendererProvider = CachingProvider.of(rendererSource);
        int defaultSize = ProviderMap.DEFAULT_SIZE;
        // The capacity of 2 matches the two puts. A LinkedHashMap keeps insertion order, so
        // SIGNALS comes before RENDERER.
        LinkedHashMap kindMap = CollectionUtils.newLinkedHashMap(2);
        // kindMap is keyed by ComponentKind values and wrapped whole in kindProviders on the next
        // lines.
        kindMap.put(ComponentKind.SIGNALS, signalsProvider);
        kindMap.put(ComponentKind.RENDERER, rendererProvider);
        ProviderMap kindProviders = new ProviderMap(kindMap);
        // sessionKinds (19) combines sessionProvider with kindProviders; KeyedFactory 17 then
        // wraps it, and the result enters sessionListeners through addAll.
        CombinedFactory sessionKinds = new CombinedFactory(sessionProvider, kindProviders, 19);
        CachingProvider sessionKindsProvider = CachingProvider.of(new KeyedFactory(17, sessionKinds));
        // The two builder arguments always equal the counts of add and addAll calls that follow:
        // here two add calls and no addAll. Every ProviderSet.builder in this constructor follows
        // that pattern, so adding, removing or switching an entry between add and addAll means
        // updating both numbers.
        ProviderSetBuilder loadListenersBuilder = ProviderSet.builder(2, 0);
        // Both entries are INSTANCE singletons, and loadListeners is read only by
        // pipelineProvider.
        loadListenersBuilder.add(LoadListenerSource.INSTANCE);
        loadListenersBuilder.add(EventListenerSource.INSTANCE);
        ProviderSet loadListeners = loadListenersBuilder.build();
        // pipelineProvider combines requestProvider, loadListeners and p.adConfiguration; its only
        // reader is pipelineListener (ListenerFactory 19), an add entry of sessionListeners.
        CachingProvider pipelineProvider = CachingProvider.of(new PipelineFactory(requestProvider, loadListeners,
            p.adConfiguration));
        CachingProvider pipelineListener = CachingProvider.of(new ListenerFactory(pipelineProvider, 19));
        // registryEvents (EventFactory 0 over listenerSourceProvider) is read only as an addAll
        // entry of sessionListeners.
        EventFactory registryEvents = new EventFactory(this.listenerSourceProvider, 0);
        // timerProvider is read three times: by timedSettings, by controllerSession and by
        // networkChain.
        CachingProvider timerProvider = CachingProvider.of(TimerSource.INSTANCE);
        ContextBoundFactory contextSettingsFactory = new ContextBoundFactory(p.appContext, 23);
        // The settings chain grows one layer per step: contextSettingsFactory with
        // p.backgroundExecutor (24), then p.settingsStore (26), then timerProvider (27), then
        // KeyedFactory 19. backgroundSettings is also reused by controllerSession.
        CombinedFactory backgroundSettings = new CombinedFactory(contextSettingsFactory, p.backgroundExecutor, 24);
        CombinedFactory storedSettings = new CombinedFactory(backgroundSettings, p.settingsStore, 26);
        CombinedFactory timedSettings = new CombinedFactory(timerProvider, storedSettings, 27);
        CachingProvider timedSettingsProvider = CachingProvider.of(new KeyedFactory(19, timedSettings));
        // Two add calls (pipelineListener and timedSettingsProvider) and two addAll calls,
        // matching builder(2, 2).
        ProviderSetBuilder sessionListenersBuilder = ProviderSet.builder(2, 2);
        // The four entries are, in order, sessionKindsProvider, pipelineListener, registryEvents
        // and timedSettingsProvider.
        sessionListenersBuilder.addAll(sessionKindsProvider);
        sessionListenersBuilder.add(pipelineListener);
        sessionListenersBuilder.addAll(registryEvents);
        sessionListenersBuilder.add(timedSettingsProvider);
        ProviderSet sessionListeners = sessionListenersBuilder.build();
        // sessionListenerFactory is read only by listenerRunner. That TaskRunnerFactory takes
        // p.taskExecutor first and no number, so it is outside the numbered runners.
        SetBoundFactory sessionListenerFactory = new SetBoundFactory(sessionListeners, 24);
        // listenerRunner is one instance shared by joinedRunner, controller, rtbRenderer,
        // thirdPartyRenderer, customRenderer, renderPipeline and adLoaderProvider.
        CachingProvider listenerRunner = CachingProvider.of(new TaskRunnerFactory(p.taskExecutor, sessionListenerFactory));
        // This must stay above joinedRunner and holderComposite, the first two readers of
        // eventTargetProvider.
        this.eventTargetProvider = CachingProvider.of(new CombinedFactory(ac, p.appContext, 9));
        // joinedRunner (JoinedFactory 11) has one reader, the controller.
        CachingProvider joinedRunner = CachingProvider.of(new JoinedFactory(listenerRunner, this.eventTargetProvider, 11));
        // The only use of ah. holderFactory is shared by configComposite, holderComposite and
        // recursiveRenderer.
        KeyedFactory holderFactory = new KeyedFactory(1, ah);
        // configComposite joins p.appContext, configProvider and holderFactory under 12;
        // configTask then pairs it with p.taskExecutor (3) for requestListeners.
        CompositeFactory configComposite = new CompositeFactory(p.appContext, this.configProvider, holderFactory, 12);
        CombinedFactory configTask = new CombinedFactory(configComposite, p.taskExecutor, 3);
        // configBound (3) is wrapped with p.taskExecutor under 4 and becomes the second add of
        // requestListeners.
        ConfigBoundFactory configBound = new ConfigBoundFactory(this.configProvider, 3);
        CombinedFactory configBoundTask = new CombinedFactory(configBound, p.taskExecutor, 4);
        // One add and no addAll, matching builder(1, 0).
        ProviderSetBuilder adapterSetBuilder = ProviderSet.builder(1, 0);
        adapterSetBuilder.add(AdapterSources.DEFAULT);
        // A single entry, matching builder(1, 0). It is assigned before holderComposite and
        // adapterSetFactory read it.
        this.adapterSet = adapterSetBuilder.build();
        // holderComposite joins holderFactory, eventTargetProvider and adapterSet; holderTask adds
        // p.taskExecutor under 5.
        CompositeFactory holderComposite = new CompositeFactory(holderFactory, this.eventTargetProvider, this.adapterSet, 24);
        CombinedFactory holderTask = new CombinedFactory(holderComposite, p.taskExecutor, 5);
        // One of two ViewFactory objects, both built from four values and no number; clockView is
        // the other. sessionViewTask then pairs it with p.taskExecutor (29).
        ViewFactory sessionView = new ViewFactory(p.adSession, this.configProvider, p.appContext, p.eventLogger);
        CombinedFactory sessionViewTask = new CombinedFactory(sessionView, p.taskExecutor, 29);
        // From here through contextBoundRunner each group builds one request listener from a value
        // of p, most of them paired with p.taskExecutor. Only the outermost wrapper of each group
        // is added to requestListenersBuilder; intermediate objects such as appContextTask are not
        // added themselves.
        TaskFactory appContextTask = new TaskFactory(p.appContext, 6);
        // Across this constructor the TaskRunnerFactory numbers run from 0 through 13, each used
        // once.
        TaskRunnerFactory appContextRunner = new TaskRunnerFactory(appContextTask, p.taskExecutor, 9);
        // webViewQuery takes no executor itself; webViewRunner adds p.taskExecutor with 0.
        QueryFactory webViewQuery = new QueryFactory(p.webView, p.userAgent, p.networkState, 1);
        TaskRunnerFactory webViewRunner = new TaskRunnerFactory(webViewQuery, p.taskExecutor, 0);
        TaskFactory contextStatusTask = new TaskFactory(p.appContext, 2);
        TaskRunnerFactory contextStatusRunner = new TaskRunnerFactory(contextStatusTask, p.taskExecutor, 4);
        // connectivityQuery takes p.timeoutConfig but no p.taskExecutor, and no runner wraps it.
        CompositeSource connectivitySource = new CompositeSource(p.connectivity, p.sharedPreferences, p.appContext);
        QueryFactory connectivityQuery = new QueryFactory(connectivitySource, p.storageInfo, p.timeoutConfig, 5);
        ContextSource contextSource = new ContextSource(p.appContext);
        // The six TimedTaskFactory objects each take a source, an info value, p.timeoutConfig and
        // p.taskExecutor, and use 0 through 5, each once.
        TimedTaskFactory batteryTask = new TimedTaskFactory(contextSource, p.batteryInfo, p.timeoutConfig,
            p.taskExecutor, 2);
        ContextStateSource contextStateSource = new ContextStateSource(p.appContext, p.executor, p.timestamp);
        TimedTaskFactory visibilityTask = new TimedTaskFactory(contextStateSource, p.visibilityInfo, p.timeoutConfig,
            p.taskExecutor, 4);
        // sessionTask and localeTask pass p.taskExecutor straight to a PairedFactory instead of
        // going through a runner.
        PairedFactory sessionTask = new PairedFactory(p.adSession, p.taskExecutor, 8);
        ContextDataSource contextDataSource = new ContextDataSource(p.appContext);
        TimedTaskFactory memoryTask = new TimedTaskFactory(contextDataSource, p.memoryInfo, p.timeoutConfig,
            p.taskExecutor, 5);
        PairedFactory localeTask = new PairedFactory(p.localeInfo, p.taskExecutor, 7);
        // screenQuery is the only QueryFactory that takes p.taskExecutor itself.
        QueryFactory screenQuery = new QueryFactory(p.screenInfo, p.timeoutConfig, p.taskExecutor, 4);
        TaskFactory audioTask = new TaskFactory(p.audioInfo, 7);
        TaskRunnerFactory audioRunner = new TaskRunnerFactory(audioTask, p.taskExecutor, 10);
        PairedFactory advertisingIdPair = new PairedFactory(p.advertisingId, p.appContext, 9);
        TaskRunnerFactory advertisingIdRunner = new TaskRunnerFactory(advertisingIdPair, p.taskExecutor, 12);
        // executorTask (1) and executorTasks (0) are both TaskFactory objects over p.taskExecutor;
        // the first enters requestListeners through add, the second through addAll.
        TaskFactory executorTask = new TaskFactory(p.taskExecutor, 1);
        TaskFactory renderInBrowserTask = new TaskFactory(p.renderInBrowser, 5);
        TaskRunnerFactory renderInBrowserRunner = new TaskRunnerFactory(renderInBrowserTask, p.taskExecutor, 8);
        LoggerSource loggerSource = new LoggerSource(p.eventLogger);
        TimedTaskFactory loggerTask = new TimedTaskFactory(loggerSource, p.loggingConfig, p.timeoutConfig,
            p.taskExecutor, 0);
        TaskFactory contextInfoTask = new TaskFactory(p.appContext, 8);
        TaskRunnerFactory contextInfoRunner = new TaskRunnerFactory(contextInfoTask, p.taskExecutor, 13);
        // The only use of al; loaderOptions (OptionsFactory 2) reads this holder and loaderRunner
        // (2) pairs it with p.taskExecutor.
        InstanceHolder loaderHolder = InstanceHolder.ofNullable(al);
        OptionsFactory loaderOptions = new OptionsFactory(loaderHolder, 2);
        TaskRunnerFactory loaderRunner = new TaskRunnerFactory(loaderOptions, p.taskExecutor, 2);
        // The numbered MergedFactory objects use 1, 2 and 4; configurationMerge is the one built
        // with three values and no number.
        MergedFactory appSettingsMerge = new MergedFactory(p.appSettings, this.configProvider, AdapterSources.DEFAULT, 2);
        TaskRunnerFactory appSettingsRunner = new TaskRunnerFactory(appSettingsMerge, p.taskExecutor, 3);
        TaskFactory executorTasks = new TaskFactory(p.taskExecutor, 0);
        TaskFactory inspectorTask = new TaskFactory(p.inspector, 4);
        TaskRunnerFactory inspectorRunner = new TaskRunnerFactory(inspectorTask, p.taskExecutor, 7);
        ConfigBoundFactory configTaskSource = new ConfigBoundFactory(this.configProvider, 4);
        TaskRunnerFactory configRunner = new TaskRunnerFactory(configTaskSource, p.taskExecutor, 6);
        // The two PairFactory objects over configProvider use 1 (with p.consentInfo) and 2 (with
        // p.appInfo).
        PairFactory consentPair = new PairFactory(this.configProvider, p.consentInfo, 1);
        CombinedFactory consentTask = new CombinedFactory(consentPair, p.taskExecutor, 28);
        ContextInfoSource contextInfoSource = new ContextInfoSource(p.appContext);
        QueryFactory packageQuery = new QueryFactory(contextInfoSource, p.packageInfo, p.timeoutConfig, 3);
        // executorMerge joins p.appContext, configProvider and p.executor, and runner 11 pairs it
        // with p.taskExecutor.
        MergedFactory executorMerge = new MergedFactory(p.appContext, this.configProvider, p.executor, 4);
        TaskRunnerFactory executorRunner = new TaskRunnerFactory(executorMerge, p.taskExecutor, 11);
        ExecutorSource executorSource = new ExecutorSource(p.executor);
        TimedTaskFactory threadTask = new TimedTaskFactory(executorSource, p.threadInfo, p.timeoutConfig,
            p.taskExecutor, 1);
        TaskFactory contextLookupTask = new TaskFactory(p.appContext, 3);
        TaskRunnerFactory contextLookupRunner = new TaskRunnerFactory(contextLookupTask, p.taskExecutor, 5);
        ContextValueSource contextValueSource = new ContextValueSource(p.appContext, p.cacheInfo);
        TimedTaskFactory cacheTask = new TimedTaskFactory(contextValueSource, p.cacheConfig, p.timeoutConfig,
            p.taskExecutor, 3);
        // contextBoundRunner uses runner number 1 and is the last of the per-value tasks.
        ContextBoundFactory contextBoundFactory = new ContextBoundFactory(p.appContext, 29);
        TaskRunnerFactory contextBoundRunner = new TaskRunnerFactory(contextBoundFactory, p.taskExecutor, 1);
        // configurationMerge joins p.adConfiguration, p.appInfo and configProvider; the chain
        // built from it feeds configurationDelegate, loaderPipeline and six HandlerFactory
        // objects.
        CachingProvider configurationMerge = CachingProvider.of(new MergedFactory(p.adConfiguration, p.appInfo,
            this.configProvider));
        // The cast is checked at run time, so construction throws ClassCastException if
        // p.adConfiguration is not a ValueProvider. The same applies to the casts on
        // p.taskExecutor, p.webView and p.appContext further down.
        CachingProvider configurationChain = CachingProvider.of(new ChainedFactory(
            (ValueProvider) p.adConfiguration, configurationMerge, 1));
        // configurationDelegate (13) is shared by loaderPipeline and adViewProvider;
        // interactionDelegate is the other DelegateFactory, numbered 10.
        DelegateFactory configurationDelegate = new DelegateFactory(configurationChain, 13);
        // Takes nine inputs, among them configurationChain both directly and through
        // configurationDelegate, and appInfoSource from the start of the constructor.
        LoaderPipelineFactory loaderPipeline = new LoaderPipelineFactory(p.appContext, configurationDelegate,
            p.httpClient, configurationChain, appInfoSource, this.configProvider, requestProvider, p.requestQueue,
            p.responseCache);
        // p.responseCache is read three times: by loaderPipeline, by cacheMerge and by clockView.
        MergedFactory cacheMerge = new MergedFactory(p.adConfiguration, this.configProvider, p.responseCache, 1);
        // Reads the adapterSet field, which must already be assigned at this point.
        ContextBoundFactory adapterSetFactory = new ContextBoundFactory(this.adapterSet, 28);
        // configSettings is SettingsFactory 0; KeyedFactory 20 wraps it for requestListeners.
        SettingsFactory configSettings = new SettingsFactory(ac, 0);
        KeyedFactory configSettingsKeyed = new KeyedFactory(20, configSettings);
        // Uses the same holder around sroi as deferredProvider, with number 3.
        OptionsFactory requestOptionsFactory = new OptionsFactory(requestOptionsHolder, 3);
        PairFactory appInfoPair = new PairFactory(this.configProvider, p.appInfo, 2);
        // clockView joins p.clock, p.appContext, configProvider and p.responseCache;
        // clockViewChain then links it with p.taskExecutor under 12.
        CachingProvider clockView = CachingProvider.of(new ViewFactory(p.clock, p.appContext, this.configProvider,
            p.responseCache));
        ChainedFactory clockViewChain = new ChainedFactory(clockView, (ValueProvider) p.taskExecutor, 12);
        // webViewProvider has two readers: cookieRequest and webViewChain.
        CachingProvider webViewProvider = CachingProvider.of(new ContextBoundFactory(p.webView, 26));
        // The second AdRequestFactory; it shares only configProvider and AdapterSources.DEFAULT
        // with requestProvider.
        AdRequestFactory cookieRequest = new AdRequestFactory(p.taskExecutor, AdapterSources.DEFAULT, p.cookieStore,
            this.eventTargetProvider, this.configProvider, webViewProvider, p.webView, p.headerStore);
        // settingsEvents (EventFactory 10) is the only event wrapper over the settingsProvider
        // field.
        EventFactory settingsEvents = new EventFactory(this.settingsProvider, 10);
        QueryFactory loggerQuery = new QueryFactory(p.appContext, p.eventLogger, p.taskExecutor, 2);
        // topicsFactory is shared by settingsChain and topicsProvider, which the flag map
        // registers under invokeGetTopicsApiWithRecordObservation.
        ContextBoundFactory topicsFactory = new ContextBoundFactory(p.appContext, 25);
        // One of three ModuleChainFactory objects, each built from six values; rendererChain and
        // deviceChain are the others.
        ModuleChainFactory settingsChain = new ModuleChainFactory(p.settingsStore, p.appContext, p.taskExecutor,
            topicsFactory, this.configProvider, p.executor);
        // There are 42 add calls below and 2 addAll calls (executorTasks and contextLookupRunner),
        // for 44 entries in all.
        ProviderSetBuilder requestListenersBuilder = ProviderSet.builder(42, 2);
        requestListenersBuilder.add(configTask);
        requestListenersBuilder.add(configBoundTask);
        requestListenersBuilder.add(holderTask);
        requestListenersBuilder.add(sessionViewTask);
        requestListenersBuilder.add(appContextRunner);
        requestListenersBuilder.add(webViewRunner);
        requestListenersBuilder.add(contextStatusRunner);
        requestListenersBuilder.add(connectivityQuery);
        requestListenersBuilder.add(batteryTask);
        requestListenersBuilder.add(visibilityTask);
        requestListenersBuilder.add(sessionTask);
        requestListenersBuilder.add(memoryTask);
        requestListenersBuilder.add(localeTask);
        requestListenersBuilder.add(screenQuery);
        requestListenersBuilder.add(audioRunner);
        requestListenersBuilder.add(advertisingIdRunner);
        requestListenersBuilder.add(executorTask);
        requestListenersBuilder.add(renderInBrowserRunner);
        requestListenersBuilder.add(loggerTask);
        requestListenersBuilder.add(contextInfoRunner);
        requestListenersBuilder.add(loaderRunner);
        requestListenersBuilder.add(appSettingsRunner);
        // One of the two addAll entries; executorTask above is the add entry over the same
        // executor.
        requestListenersBuilder.addAll(executorTasks);
        requestListenersBuilder.add(inspectorRunner);
        requestListenersBuilder.add(configRunner);
        requestListenersBuilder.add(consentTask);
        requestListenersBuilder.add(packageQuery);
        requestListenersBuilder.add(executorRunner);
        requestListenersBuilder.add(threadTask);
        requestListenersBuilder.addAll(contextLookupRunner);
        requestListenersBuilder.add(cacheTask);
        requestListenersBuilder.add(contextBoundRunner);
        requestListenersBuilder.add(loaderPipeline);
        requestListenersBuilder.add(cacheMerge);
        requestListenersBuilder.add(adapterSetFactory);
        requestListenersBuilder.add(configSettingsKeyed);
        requestListenersBuilder.add(requestOptionsFactory);
        requestListenersBuilder.add(appInfoPair);
        requestListenersBuilder.add(clockViewChain);
        // The only entry taken straight from p rather than from a local built here.
        requestListenersBuilder.add(p.defaultListener);
        requestListenersBuilder.add(cookieRequest);
        requestListenersBuilder.add(settingsEvents);
        requestListenersBuilder.add(loggerQuery);
        requestListenersBuilder.add(settingsChain);
        // requestListeners has one reader, requestPipeline.
        ProviderSet requestListeners = requestListenersBuilder.build();
        // Assigned here because requestPipeline on the next line reads it. contextFlowProvider,
        // rendererChain, renderPipeline and networkChain read it later.
        this.taskProvider = CachingProvider.of(new TaskFactory(p.delayedExecutor, 13));
        // requestPipeline is passed only to the controller.
        PipelineFactory requestPipeline = new PipelineFactory(p.appContext, requestListeners, this.taskProvider);
        // queueAssembly joins p.adConfiguration, p.requestQueue, configProvider and
        // settingsProvider under 4.
        CachingProvider queueAssembly = CachingProvider.of(new AssemblyFactory(p.adConfiguration, p.requestQueue,
            this.configProvider, this.settingsProvider, 4));
        // queueAssembly feeds both this handler and failureHandlerProvider, which uses 20 instead
        // of 21.
        CachingProvider queueHandler = CachingProvider.of(new HandlerFactory(queueAssembly, 21));
        // One addAll and no add, matching builder(0, 1).
        ProviderSetBuilder queueHandlersBuilder = ProviderSet.builder(0, 1);
        queueHandlersBuilder.addAll(queueHandler);
        ProviderSet queueHandlers = queueHandlersBuilder.build();
        // queueHandlersProvider (SetBoundFactory 16) is the controller's last argument and has no
        // other reader.
        CachingProvider queueHandlersProvider = CachingProvider.of(new SetBoundFactory(queueHandlers, 16));
        // The controller needs requestPipeline, queueHandlersProvider, joinedRunner and
        // stateProvider, so all of them must exist first. This single controller instance is then
        // shared by controllerSession and adLoaderProvider.
        ControllerFactory controller = new ControllerFactory(listenerRunner, p.executor, p.connectivity, contextFactory,
            p.sharedPreferences, joinedRunner, p.settingsStore, stateProvider, requestPipeline, this.configProvider,
            queueHandlersProvider);
        // controllerSession reads the controller together with timerProvider, backgroundSettings
        // and p.settingsStore.
        SessionFactory controllerSession = new SessionFactory(p.appContext, controller, timerProvider,
            backgroundSettings, p.settingsStore);
        // controllerSettings combines controllerSession with p.settingsStore once more (25). Its
        // EventFactory wrappers use 8 here and 9 for the sessionListenerProvider field.
        CachingProvider controllerSettings = CachingProvider.of(new CombinedFactory(controllerSession,
            p.settingsStore, 25));
        CachingProvider controllerEvents = CachingProvider.of(new EventFactory(controllerSettings, 8));
        // Entries in order: appInfoEvents, deferredListener, flowListener, registryListener,
        // moduleListener, loaderStateEvents, controllerEvents.
        ProviderSetBuilder adListenersBuilder = ProviderSet.builder(5, 2);
        adListenersBuilder.add(appInfoEvents);
        adListenersBuilder.add(deferredListener);
        adListenersBuilder.add(flowListener);
        adListenersBuilder.addAll(registryListener);
        adListenersBuilder.addAll(moduleListener);
        adListenersBuilder.add(loaderStateEvents);
        adListenersBuilder.add(controllerEvents);
        ProviderSet adListeners = adListenersBuilder.build();
        // adListeners has 5 add calls and 2 addAll calls, matching builder(5, 2).
        this.listenerSetProvider = CachingProvider.of(new CombinedFactory(am, adListeners, 10));
        // The HandlerFactory instances over configurationChain use 14 through 19, each once.
        HandlerFactory configurationHandler = new HandlerFactory(configurationChain, 18);
        // deferredEventListener uses 14 over deferredProvider and goes to eventListeners.
        CachingProvider deferredEventListener = CachingProvider.of(new ListenerFactory(deferredProvider, 14));
        // interactionProvider is read only through interactionDelegate on the next line.
        CachingProvider interactionProvider = CachingProvider.of(new InteractionFactory(p.appContext,
            this.configProvider, p.executor, p.settingsStore, p.userAgent, p.delayedExecutor, p.inspector));
        CachingProvider interactionDelegate = CachingProvider.of(new DelegateFactory(interactionProvider, 10));
        CachingProvider eventBusProvider = CachingProvider.of(new ContextBoundFactory(p.eventBus, 15));
        CachingProvider flowEventListener = CachingProvider.of(new ListenerFactory(requestFlow, 15));
        // registryListeners (26) and moduleListeners (11) are the two addAll entries of
        // eventListeners.
        ListenerFactory registryListeners = new ListenerFactory(this.listenerSourceProvider, 26);
        ModuleFactory moduleListeners = new ModuleFactory(am, 11);
        EventFactory loaderStateChanges = new EventFactory(this.loaderStateProvider, 2);
        // advertisingIdPair above pairs the same two values in the opposite order, with 9; this
        // one uses 6 and is wrapped by KeyedFactory 18.
        PairedFactory advertisingIdSource = new PairedFactory(p.appContext, p.advertisingId, 6);
        CachingProvider advertisingIdProvider = CachingProvider.of(new KeyedFactory(18, advertisingIdSource));
        // contextEventProvider is assigned just before contextEvents reads it.
        this.contextEventProvider = CachingProvider.of(new PairedFactory(p.appContext, p.adUnitInfo, 5));
        CachingProvider contextEvents = CachingProvider.of(new EventFactory(this.contextEventProvider, 5));
        CachingProvider apiCallEvents = CachingProvider.of(new ApiCallFactory(abcb, 0));
        // There are 9 add calls and 2 addAll calls (registryListeners and moduleListeners),
        // matching builder(9, 2).
        ProviderSetBuilder eventListenersBuilder = ProviderSet.builder(9, 2);
        // Entries in order: configurationHandler, deferredEventListener, interactionDelegate,
        // eventBusProvider, flowEventListener, registryListeners, moduleListeners,
        // loaderStateChanges, advertisingIdProvider, contextEvents, apiCallEvents.
        eventListenersBuilder.add(configurationHandler);
        eventListenersBuilder.add(deferredEventListener);
        eventListenersBuilder.add(interactionDelegate);
        eventListenersBuilder.add(eventBusProvider);
        eventListenersBuilder.add(flowEventListener);
        eventListenersBuilder.addAll(registryListeners);
        eventListenersBuilder.addAll(moduleListeners);
        eventListenersBuilder.add(loaderStateChanges);
        eventListenersBuilder.add(advertisingIdProvider);
        eventListenersBuilder.add(contextEvents);
        eventListenersBuilder.add(apiCallEvents);
        ProviderSet eventListeners = eventListenersBuilder.build();
        // This one eventListenerFactory instance is shared by requestRenderer and
        // networkListeners.
        SetBoundFactory eventListenerFactory = new SetBoundFactory(eventListeners, 11);
        // requestRenderer takes eventListenerFactory as its last argument and is itself read only
        // by adLoaderProvider.
        RendererFactory requestRenderer = new RendererFactory(p.applicationInstance, p.appContext, p.executor,
            this.configProvider, AdapterSources.DEFAULT, this.taskProvider, requestProvider, p.taskExecutor,
            p.errorReporter, eventListenerFactory);

        // Handlers keyed by setting name
        ContextBoundFactory measurementNpaFactory = new ContextBoundFactory(p.measurement, 9);
        // p.inspector feeds three map entries: inspectorServerFactory (4) here and
        // inspectorGestureFactory (3) and testModeFactory (11) in the flag map.
        ContextBoundFactory inspectorServerFactory = new ContextBoundFactory(p.inspector, 4);
        ContextBoundFactory deviceTierFactory = new ContextBoundFactory(p.deviceTier, 7);
        // Three entries, matching builder(3).
        ProviderMapBuilder settingsHandlersBuilder = ProviderMap.builder(3);
        settingsHandlersBuilder.putEntry("setAppMeasurementNPA", measurementNpaFactory);
        settingsHandlersBuilder.put("setInspectorServerData", inspectorServerFactory);
        settingsHandlersBuilder.put("SetDeviceTier", deviceTierFactory);
        ProviderMap settingsHandlers = settingsHandlersBuilder.build();
        // HandlerFactory 4 over eventTargetProvider; the other HandlerFactory objects are built
        // over configurationChain or queueAssembly.
        HandlerFactory cookieHandler = new HandlerFactory(this.eventTargetProvider, 4);
        ContextBoundFactory renderInBrowserFactory = new ContextBoundFactory(p.renderInBrowser, 8);
        // The only flag handler wrapped by CachingProvider.of before going into the map.
        CachingProvider urlOptOutProvider = CachingProvider.of(new ContextBoundFactory(p.settingsStore, 1));
        ContextBoundFactory verticalOptOutFactory = new ContextBoundFactory(p.settingsStore, 2);
        ContextBoundFactory measurementConsentFactory = new ContextBoundFactory(p.appContext, 5);
        ContextBoundFactory inspectorGestureFactory = new ContextBoundFactory(p.inspector, 3);
        ContextBoundFactory testModeFactory = new ContextBoundFactory(p.inspector, 11);
        // The only value in the constructor built with OnceProvider.of.
        ValueProvider privacyConsentProvider = OnceProvider.of(CommonSources.PRIVACY_CONSENT_SOURCE);
        // topicsProvider is KeyedFactory 0 over the topicsFactory that settingsChain also
        // receives.
        KeyedFactory topicsProvider = new KeyedFactory(0, topicsFactory);
        // p.settingsStore feeds four flag entries: urlOptOutProvider (1), verticalOptOutFactory
        // (2), inflightLimitFactory (10) and queueCapacityFactory (6).
        ContextBoundFactory inflightLimitFactory = new ContextBoundFactory(p.settingsStore, 10);
        ContextBoundFactory queueCapacityFactory = new ContextBoundFactory(p.settingsStore, 6);
        // Eleven entries, matching builder(11).
        ProviderMapBuilder flagHandlersBuilder = ProviderMap.builder(11);
        flagHandlersBuilder.put("setCookie", cookieHandler);
        flagHandlersBuilder.put("setRenderInBrowser", renderInBrowserFactory);
        flagHandlersBuilder.put("contentUrlOptedOutSetting", urlOptOutProvider);
        flagHandlersBuilder.put("contentVerticalOptedOutSetting", verticalOptOutFactory);
        flagHandlersBuilder.put("setAppMeasurementConsentConfig", measurementConsentFactory);
        flagHandlersBuilder.put("setInspectorGesture", inspectorGestureFactory);
        flagHandlersBuilder.put("setTestMode", testModeFactory);
        flagHandlersBuilder.put("setPrivacyPreservingApiConsent", privacyConsentProvider);
        flagHandlersBuilder.put("invokeGetTopicsApiWithRecordObservation", topicsProvider);
        flagHandlersBuilder.put("setZenithTotalInflightAdLimit", inflightLimitFactory);
        flagHandlersBuilder.put("setZenithDefaultQueueCapacity", queueCapacityFactory);
        // flagHandlers has one reader, allHandlers.
        ProviderMap flagHandlers = flagHandlersBuilder.build();
        // Combines the 3 setting names with the 11 flag names, 14 names in all. No name appears in
        // both maps.
        CombinedFactory allHandlers = new CombinedFactory(settingsHandlers, flagHandlers, 1);

        // measurementQuery (QueryFactory 0) joins p.appMeasurementConfig, p.queryInfo and
        // p.adUnitInfo and is read only by settingsSession.
        QueryFactory measurementQuery = new QueryFactory(p.appMeasurementConfig, p.queryInfo, p.adUnitInfo, 0);
        // This must precede settingsSession, its first reader. It is also read by
        // recursiveRenderer, renderPipeline and adLoaderProvider.
        this.requestTargetProvider = CachingProvider.of(new CombinedFactory(ac, this.settingsProvider, 8));
        // The only use of as.
        SessionFactory settingsSession = new SessionFactory(as, p.adConfiguration, measurementQuery,
            this.requestTargetProvider, p.errorReporter);
        // settingsSessionProvider has four readers: adViewProvider, recursiveRenderer,
        // rendererChain and renderPipeline.
        CachingProvider settingsSessionProvider = CachingProvider.of(settingsSession);
        // SettingsFactory 1 over ac; configSettings uses 0 and rendererSettings uses 2.
        SettingsFactory configSettingsFactory = new SettingsFactory(ac, 1);
        // formatProvider is read only by adViewProvider.
        CachingProvider formatProvider = CachingProvider.of(CommonSources.FORMAT_SOURCE);
        // Assigned before rendererChain and renderPipeline, which both read it.
        this.adViewProvider = CachingProvider.of(new LoaderPipelineFactory(settingsSessionProvider, p.executor,
            configurationDelegate, p.httpClient, p.appContext, configSettingsFactory, formatProvider,
            p.adConfiguration, p.clock));
        // Passing this here hands out the component before its constructor has finished. At this
        // point contextFlowProvider, apiCallProvider, renderersProvider, adLoaderProvider and
        // every field from clickListenerFactory onward are still null. The objects that receive
        // selfHolder (selfDeferred, firstPartyInteraction, thirdPartyCallback and customRenderer)
        // can only see a fully built component once construction returns.
        InstanceHolder selfHolder = InstanceHolder.of(this);
        // selfDeferred (DeferredFactory 4) joins eventTargetProvider with the self holder;
        // deferredProvider is the other DeferredFactory, numbered 1.
        DeferredFactory selfDeferred = new DeferredFactory(this.eventTargetProvider, selfHolder, 4);
        // webViewChain links webViewProvider with p.webView cast to ValueProvider, under 11.
        ChainedFactory webViewChain = new ChainedFactory(webViewProvider, (ValueProvider) p.webView, 11);
        // rtbRenderer is AssemblyFactory 2 and is registered only under RtbRendererBanner.
        AssemblyFactory rtbRenderer = new AssemblyFactory(listenerRunner, p.rendererConfig, selfDeferred,
            webViewChain, 2);
        // contextFlowProvider and apiCallProvider are set just before signalLoader because
        // signalLoader reads both.
        this.contextFlowProvider = CachingProvider.of(new FlowFactory(p.appContext, p.taskExecutor, this.taskProvider));
        // Wraps abcb directly, without a number.
        this.apiCallProvider = new ApiCallProvider(abcb);
        // signalLoader is read only by firstPartyInteraction.
        CachingProvider signalLoader = CachingProvider.of(new AdLoaderFactory(this.eventTargetProvider, p.clock,
            this.contextFlowProvider, p.executor, p.logger, sessionProvider, this.apiCallProvider,
            p.signalCollector, p.signalConfig, p.adUnitInfo, p.adUnitConfig));
        // executorLoader is the second LoaderFactory; loaderStateProvider is built from the same
        // type with p.inspector instead.
        CachingProvider executorLoader = CachingProvider.of(new LoaderFactory(this.eventTargetProvider, p.executor,
            this.configProvider));
        // firstPartyInteraction reads both signalLoader and executorLoader, so both are built just
        // before it.
        InteractionFactory firstPartyInteraction = new InteractionFactory(selfHolder, this.eventTargetProvider,
            p.appVersionInfo, signalLoader, this.configProvider, executorLoader, requestProvider);
        // KeyedFactory 5 is what the renderer map registers under FirstPartyRendererBanner.
        KeyedFactory firstPartyRenderer = new KeyedFactory(5, firstPartyInteraction);
        SettingsFactory rendererSettings = new SettingsFactory(ac, 2);
        // The TaggedFactory objects over th use 1 here and 0 for customTagged.
        TaggedFactory taggedRenderer = new TaggedFactory(th, 1);
        ModuleFactory rendererModule = new ModuleFactory(am, 14);
        KeyedFactory nativeLibraryFactory = new KeyedFactory(9, nle);
        CachingProvider apiCallRenderer = CachingProvider.of(new ApiCallFactory(abcb, 1));
        // recursiveRenderer is reached two ways: under its own name and inside rendererSwitcher.
        RendererFactory recursiveRenderer = new RendererFactory(p.applicationInstance, rendererSettings,
            taggedRenderer, rendererModule, nativeLibraryFactory, this.apiCallProvider, holderFactory,
            apiCallRenderer, settingsSessionProvider, this.requestTargetProvider);
        // CallbackFactory 0 joins eventTargetProvider, the self holder and p.appVersionInfo; only
        // thirdPartyRenderer reads it.
        CallbackFactory thirdPartyCallback = new CallbackFactory(this.eventTargetProvider, selfHolder,
            p.appVersionInfo, 0);
        // The AssemblyFactory objects use 4 (queueAssembly), 2 (rtbRenderer) and 13 here; both
        // renderer ones take listenerRunner and p.rendererConfig first.
        AssemblyFactory thirdPartyRenderer = new AssemblyFactory(listenerRunner, p.rendererConfig,
            p.thirdPartyConfig, thirdPartyCallback, 13);
        // The switcher wraps the same recursiveRenderer and thirdPartyRenderer objects that are
        // also registered under their own names in the renderer map below.
        CombinedFactory rendererSwitcher = new CombinedFactory(recursiveRenderer, thirdPartyRenderer, 6);
        // customRenderer is a SessionFactory registered under CustomRenderer and has no other
        // reader.
        TaggedFactory customTagged = new TaggedFactory(th, 0);
        SessionFactory customRenderer = new SessionFactory(this.eventTargetProvider, selfHolder, listenerRunner,
            p.rendererConfig, customTagged);

        // Renderers keyed by name
        ProviderMapBuilder renderersBuilder = ProviderMap.builder(6);
        // Six puts, matching builder(6).
        renderersBuilder.put("RtbRendererBanner", rtbRenderer);
        renderersBuilder.put("FirstPartyRendererBanner", firstPartyRenderer);
        renderersBuilder.put("RecursiveRendererSwitcher", rendererSwitcher);
        renderersBuilder.put("ThirdPartyRendererBanner", thirdPartyRenderer);
        renderersBuilder.put("CustomRenderer", customRenderer);
        renderersBuilder.put("RecursiveRendererBanner", recursiveRenderer);
        ProviderMap renderers = renderersBuilder.build();
        // Assigned before rendererChain and renderPipeline, which both read it.
        this.renderersProvider = CachingProvider.of(new KeyedFactory(7, renderers));
        // rendererChain combines the renderer map with settingsSessionProvider and adViewProvider,
        // and is read only by renderPipeline.
        ModuleChainFactory rendererChain = new ModuleChainFactory((ValueProvider) p.appContext, this.taskProvider,
            (ValueProvider) p.taskExecutor, this.renderersProvider, settingsSessionProvider, this.adViewProvider);
        // renderPipeline takes twelve inputs, including both renderersProvider and rendererChain,
        // which also reads renderersProvider.
        RenderPipelineFactory renderPipeline = new RenderPipelineFactory(p.appContext, listenerRunner,
            settingsSessionProvider, this.listenerSetProvider, this.adViewProvider, p.errorReporter,
            this.renderersProvider, p.taskExecutor, this.requestTargetProvider, this.taskProvider, rendererChain,
            requestProvider);
        // configurationLoadHandler (19) and deferredLoadListener (12) are the two add entries of
        // loadHandlers.
        HandlerFactory configurationLoadHandler = new HandlerFactory(configurationChain, 19);
        CachingProvider deferredLoadListener = CachingProvider.of(new ListenerFactory(deferredProvider, 12));
        ProviderSetBuilder loadHandlersBuilder = ProviderSet.builder(2, 0);
        loadHandlersBuilder.add(configurationLoadHandler);
        loadHandlersBuilder.add(deferredLoadListener);
        ProviderSet loadHandlers = loadHandlersBuilder.build();
        // loadHandlersProvider (SetBoundFactory 15) is read only by adLoaderProvider.
        CachingProvider loadHandlersProvider = CachingProvider.of(new SetBoundFactory(loadHandlers, 15));
        // This slot of adLoaderProvider always receives a holder built from null; nothing passed
        // to the constructor can change it.
        InstanceHolder emptyHolder = InstanceHolder.ofNullable(null);
        ContextBoundFactory networkContextFactory = new ContextBoundFactory(p.appContext, 21);
        ContextBoundFactory appStateFactory = new ContextBoundFactory(p.appState, 22);
        // deviceChain is shared by networkDevice and targetDevice.
        ModuleChainFactory deviceChain = new ModuleChainFactory(p.appContext, p.device, appStateFactory,
            p.networkClient, p.delayedExecutor, p.urlLoader);
        CombinedFactory networkDevice = new CombinedFactory(networkContextFactory, deviceChain, 23);
        // targetEvents (EventFactory 7) is read only by targetDevice.
        EventFactory targetEvents = new EventFactory(this.eventTargetProvider, 7);
        CombinedFactory targetDevice = new CombinedFactory(targetEvents, deviceChain, 21);
        // networkChain is the only value of the Network map.
        ModuleChainFactory networkChain = new ModuleChainFactory(p.appContext, this.configProvider, targetDevice,
            p.taskExecutor, timerProvider, this.taskProvider);
        // A single entry, matching the capacity of 1.
        LinkedHashMap networkMap = CollectionUtils.newLinkedHashMap(1);
        networkMap.put("Network", networkChain);
        // Wrapped in KeyedProviderMap rather than ProviderMap, unlike kindMap.
        KeyedProviderMap networkProviders = new KeyedProviderMap(networkMap);
        // Reuses eventListenerFactory, the instance already given to requestRenderer.
        CombinedFactory networkListeners = new CombinedFactory(networkProviders, eventListenerFactory, 22);
        // adLoaderProvider receives allHandlers, emptyHolder, networkDevice and controller, none
        // of which has any other reader.
        this.adLoaderProvider = CachingProvider.of(new AdLoaderFactory(requestRenderer, this.configProvider,
            listenerRunner, allHandlers, renderPipeline, loadHandlersProvider, emptyHolder, networkDevice,
            controller, networkListeners, this.requestTargetProvider));

        // From here on every field is built only from parameters and from locals and fields
        // assigned above. These assignments can change order among themselves, as long as
        // viewListenerProvider stays after viewListenersBuilder.
        this.clickListenerFactory = new ListenerFactory(this.listenerSourceProvider, 24);
        // ConstantFactory objects take only a number and no other input.
        this.clickConstantProvider = new ConstantFactory(21);
        this.clickHandlerFactory = new HandlerFactory(configurationChain, 15);
        this.impressionListenerFactory = new ListenerFactory(this.listenerSourceProvider, 22);
        this.impressionModuleFactory = new ModuleFactory(am, 5);
        this.impressionConfigProvider = new ConfigValueProvider(ac);
        this.loadModuleFactory = new ModuleFactory(am, 10);
        this.loadHandlerFactory = new HandlerFactory(configurationChain, 14);
        this.loadListenerProvider = CachingProvider.of(new ListenerFactory(deferredProvider, 9));
        this.loadListenerFactory = new ListenerFactory(this.listenerSourceProvider, 28);
        this.openModuleFactory = new ModuleFactory(am, 1);
        this.openHandlerFactory = new HandlerFactory(configurationChain, 16);
        this.openListenerProvider = CachingProvider.of(new ListenerFactory(deferredProvider, 11));
        this.openListenerFactory = new ListenerFactory(this.listenerSourceProvider, 29);
        this.closeModuleFactory = new ModuleFactory(am, 4);
        this.closeConstantProvider = new ConstantFactory(25);
        this.leaveConstantProvider = new ConstantFactory(27);
        this.leaveModuleFactory = new ModuleFactory(am, 13);
        this.leaveHandlerProvider = CachingProvider.of(new HandlerFactory(configurationChain, 17));
        this.failureHandlerProvider = CachingProvider.of(new HandlerFactory(queueAssembly, 20));
        this.failureListenerProvider = CachingProvider.of(new ListenerFactory(deferredProvider, 13));
        this.requestListenerProvider = CachingProvider.of(new ListenerFactory(requestFlow, 17));
        this.contextEventListenerProvider = CachingProvider.of(new EventFactory(this.contextEventProvider, 4));
        this.sessionListenerProvider = CachingProvider.of(new EventFactory(controllerSettings, 9));
        this.sessionModuleFactory = new ModuleFactory(am, 9);
        this.sessionConstantProvider = new ConstantFactory(23);
        ListenerFactory viewListener = new ListenerFactory(this.listenerSourceProvider, 27);
        ModuleFactory viewModule = new ModuleFactory(am, 12);
        // Two addAll calls and no add, matching builder(0, 2).
        ProviderSetBuilder viewListenersBuilder = ProviderSet.builder(0, 2);
        viewListenersBuilder.addAll(viewListener);
        viewListenersBuilder.addAll(viewModule);
        ProviderSet viewListeners = viewListenersBuilder.build();
        // SetBoundFactory 14; viewListeners is built just above and must exist first.
        this.viewListenerProvider = CachingProvider.of(new SetBoundFactory(viewListeners, 14));
        this.viewModuleFactory = new ModuleFactory(am, 0);
        this.emptyProvider = new EmptyFactory();
        this.appEventModuleFactory = new ModuleFactory(am, 3);
        this.nativeLibraryProvider = new NativeLibraryProvider(nle);
        this.secondaryListenerFactory = new ListenerFactory(sf, this.listenerSourceProvider);
        this.videoModuleFactory = new ModuleFactory(am, 6);
        this.moduleConstantProvider = new ConstantFactory(am);
        // Like moduleConstantProvider, built from am alone.
        this.moduleProvider = new ModuleProvider(am);
        this.reportModuleFactory = new ModuleFactory(am, 7);
        // The third event wrapper over loaderStateProvider.
        this.loaderStateEventFactory = new EventFactory(this.loaderStateProvider, 1);
        this.nativeLibraryHandleProvider = new NativeLibraryHandle(nle);
        ModuleFactory moduleSetEntry = new ModuleFactory(am, 8);
        // A single addAll call, matching builder(0, 1).
        ProviderSetBuilder moduleSetBuilder = ProviderSet.builder(0, 1);
        moduleSetBuilder.addAll(moduleSetEntry);
        ProviderSet moduleSet = moduleSetBuilder.build();
        // SetBoundFactory 7 over the one-entry moduleSet.
        this.moduleSetProvider = CachingProvider.of(new SetBoundFactory(moduleSet, 7));
        this.reportConstantProvider = new ConstantFactory(26);
        this.metricsConstantProvider = new ConstantFactory(24);
    }
}
