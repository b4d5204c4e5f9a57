/*
 * Builds an AdManager.AdFactory by calling ServicesModule.createAdFactory with a Context, a
 * LocationService and an Analytics. Each get() pulls a value from all three dependency providers
 * and passes them to the static provide. Whether those values are shared instances depends on how
 * the providers given to create were wrapped. The static create and provide let a component either
 * hold this Provider or call the module path directly.
 */
package adfilter;

import android.content.Context;

import ads.AdManager;

import analytics.Analytics;

import location.LocationService;

public final class AdFactoryFactory implements javax.inject.Provider<AdManager.AdFactory> {
  private final ServicesModule module;

  private final javax.inject.Provider<Context> contextProvider;

  private final javax.inject.Provider<LocationService> locationProvider;

  private final javax.inject.Provider<Analytics> analyticsProvider;

  public AdFactoryFactory(ServicesModule module, javax.inject.Provider<Context> contextProvider,
      javax.inject.Provider<LocationService> locationProvider, javax.inject.Provider<Analytics> analyticsProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.locationProvider = locationProvider;
    this.analyticsProvider = analyticsProvider;
  }

  @Override
  public AdManager.AdFactory get() {
    // Arguments are evaluated left to right, so contextProvider is queried first, then
    // locationProvider, then analyticsProvider; if one of them throws, the later ones never run
    // and no AdFactory is made.
    return provide(module, contextProvider.get(), locationProvider.get(), analyticsProvider.get());
  }

  public static AdFactoryFactory create(ServicesModule module,
      javax.inject.Provider<Context> contextProvider, javax.inject.Provider<LocationService> locationProvider,
      javax.inject.Provider<Analytics> analyticsProvider) {
    return new AdFactoryFactory(module, contextProvider, locationProvider, analyticsProvider);
  }

  public static AdManager.AdFactory provide(ServicesModule instance, Context context,
      LocationService locationService, Analytics analytics) {
    // createAdFactory's result is returned as the AdFactory. A null result is caught here
    // rather than passed to the AdManager.
    return dagger.internal.Preconditions.checkNotNull(instance.createAdFactory(context, locationService, analytics), "Cannot return null from a non-@Nullable @Provides method");
  }
}
