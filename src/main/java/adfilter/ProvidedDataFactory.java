package adfilter;

import sk.fennorix.dzo.data.MapLayoutProvider;

/**
 * Takes no dependencies beyond the module itself, and asks it again on every get().
 */
public final class ProvidedDataFactory implements javax.inject.Provider<MapLayoutProvider> {
  private final ServicesModule module;

  public ProvidedDataFactory(ServicesModule module) {
    this.module = module;
  }

  @Override
  public MapLayoutProvider get() {
    return provide(module);
  }

  public static ProvidedDataFactory create(ServicesModule module) {
    return new ProvidedDataFactory(module);
  }

  public static MapLayoutProvider provide(ServicesModule instance) {
    // getServiceProvider's result is returned as the MapLayoutProvider; a null is caught here.
    return dagger.internal.Preconditions.checkNotNull(instance.getServiceProvider(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
