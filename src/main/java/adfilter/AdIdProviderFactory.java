/*
 * Supplies AdIdProvider instances for injection, each built by AppModule.provideAdIdProvider.
 * get() takes a fresh SegmentConfigStore and AdFactory from their providers, while provide can be
 * called directly with both.
 */
package adfilter;

import app.segments.SegmentConfigStore;

import ads.AdManager;
import ads.AdIdProvider;

/**
 * Resolves the store and the ad factory from their providers on every get(), then asks the module
 * for the resolver.
 */
public final class AdIdProviderFactory implements javax.inject.Provider<AdIdProvider> {
  /**
   * Kept for the factory's lifetime; every instance comes from this one module.
   */
  private final AppModule module;

  /**
   * Held as providers, so each get() uses what they return at that time rather than a value fixed
   * at construction.
   */
  private final javax.inject.Provider<SegmentConfigStore> segmentConfigProvider;

  private final javax.inject.Provider<AdManager.AdFactory> adFactoryProvider;

  public AdIdProviderFactory(AppModule module, javax.inject.Provider<SegmentConfigStore> segmentConfigProvider,
      javax.inject.Provider<AdManager.AdFactory> adFactoryProvider) {
    this.module = module;
    this.segmentConfigProvider = segmentConfigProvider;
    this.adFactoryProvider = adFactoryProvider;
  }

  @Override
  public AdIdProvider get() {
    // The argument order is config store, then ad factory, matching both provide's parameters and
    // the module method.
    return provide(module, segmentConfigProvider.get(), adFactoryProvider.get());
  }

  /**
   * Same as the constructor; the providers are stored, not resolved.
   */
  public static AdIdProviderFactory create(AppModule module,
      javax.inject.Provider<SegmentConfigStore> segmentConfigProvider, javax.inject.Provider<AdManager.AdFactory> adFactoryProvider) {
    return new AdIdProviderFactory(module, segmentConfigProvider, adFactoryProvider);
  }

  public static AdIdProvider provide(AppModule instance,
      SegmentConfigStore segmentConfigStore, AdManager.AdFactory adFactory) {
    // provideAdIdProvider's result is returned as the AdIdProvider. A null result is caught
    // here rather than handed to dependents.
    return dagger.internal.Preconditions.checkNotNull(instance.provideAdIdProvider(segmentConfigStore, adFactory), "Cannot return null from a non-@Nullable @Provides method");
  }
}
