package adfilter;

import android.content.Context;

import ads.AdManager;

import analytics.Analytics;

import location.LocationService;

/**
 * Produces an AdManager.AdFactory from the services module, fetching the context, location service
 * and analytics on every get().
 */
public final class AdFactoryFactory implements injection.InstanceProvider<AdManager.AdFactory> {
  private final ServicesModule module;

  private final injection.InstanceProvider<Context> contextProvider;

  private final injection.InstanceProvider<LocationService> locationProvider;

  private final injection.InstanceProvider<Analytics> analyticsProvider;

  public AdFactoryFactory(ServicesModule module, injection.InstanceProvider<Context> contextProvider,
      injection.InstanceProvider<LocationService> locationProvider, injection.InstanceProvider<Analytics> analyticsProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.locationProvider = locationProvider;
    this.analyticsProvider = analyticsProvider;
  }

  @Override
  public AdManager.AdFactory get() {
    // The argument order is context, location, analytics, matching provide's parameters.
    return provide(module, contextProvider.get(), locationProvider.get(), analyticsProvider.get());
  }

  public static AdFactoryFactory create(ServicesModule module,
      injection.InstanceProvider<Context> contextProvider, injection.InstanceProvider<LocationService> locationProvider,
      injection.InstanceProvider<Analytics> analyticsProvider) {
    return new AdFactoryFactory(module, contextProvider, locationProvider, analyticsProvider);
  }

  public static AdManager.AdFactory provide(ServicesModule instance, Context context,
      LocationService locationService, Analytics analytics) {
    // createLocationPort's result is returned as the AdFactory. A null result is caught here
    // rather than passed to the AdManager.
    return bindings.Checks.checkNotNullFromProvides(instance.createLocationPort(context, locationService, analytics), "Cannot return null from a non-@Nullable @Provides method");
  }
}
