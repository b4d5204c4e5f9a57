/*
 * Supplies a LocationService by passing a Context from contextProvider to
 * ServicesModule.createLocationService. Each get() reads the Context anew and calls the static
 * provide, which throws NullPointerException if the module returns null.
 */
package adfilter;

import android.content.Context;

import location.LocationService;

public final class LocationServiceFactory implements javax.inject.Provider<LocationService> {
  private final ServicesModule module;

  private final javax.inject.Provider<Context> contextProvider;

  public LocationServiceFactory(ServicesModule module, javax.inject.Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public LocationService get() {
    // No caching: two get() calls make two module calls.
    return provide(module, contextProvider.get());
  }

  public static LocationServiceFactory create(ServicesModule module, javax.inject.Provider<Context> contextProvider) {
    return new LocationServiceFactory(module, contextProvider);
  }

  public static LocationService provide(ServicesModule instance, Context context) {
    return dagger.internal.Preconditions.checkNotNull(instance.createLocationService(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
