package unnamed;

/**
 * A lazy memoizing {@link ValueProvider}.
 *
 * <p>Calling {@link #get()} for this {@link ValueProvider} will first call the original delegate {@link
 * ValueProvider#get()}, cache the result, and return it. Any subsequent calls to {@link #get()} will
 * return the cached value.
 */
public final class LazyValueProvider implements ValueProvider {
  /**
   * Sentinel marking "not computed yet". A delegate that returns null still gets cached, because
   * null differs from this object.
   */
  public static final Object UNINITIALIZED = new Object();

  public volatile ValueFactory provider;
  public volatile Object instance;

  /**
   * Providers that are already lazy or delegated are returned unwrapped, so no second caching
   * layer is added.
   */
  public static ValueProvider of(ValueFactory provider) {
    Object instance = provider;
    if (!(instance instanceof LazyValueProvider) && !(instance instanceof DelegatedProvider)) {
      LazyValueProvider lazy = new LazyValueProvider();
      lazy.instance = UNINITIALIZED;
      lazy.provider = provider;
      return lazy;
    }
    return provider;
  }

  @Override
  public final Object get() {
    Object result = instance;
    if (result == UNINITIALIZED) {
      ValueProvider initializedProvider = provider;
      if (initializedProvider == null) {
        // The delegate is already released; reread the stored value.
        return instance;
      }

      result = initializedProvider.get();
      // The value is written before the delegate is cleared. A reader that sees a null provider
      // therefore finds the value when it rereads instance.
      instance = result;
      provider = null;
    }
    return result;
  }
}
