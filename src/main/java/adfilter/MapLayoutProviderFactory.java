/*
 * Supplies the map layout provider for injection by asking ServicesModule.getMapLayoutProvider on
 * each get(), throwing NullPointerException if that returns null.
 */
package adfilter;

import sk.fennorix.dzo.data.MapLayoutProvider;

/**
 * Takes no dependencies beyond the module itself, and asks it again on every get().
 */
public final class MapLayoutProviderFactory implements javax.inject.Provider<MapLayoutProvider> {
  private final ServicesModule module;

  public MapLayoutProviderFactory(ServicesModule module) {
    this.module = module;
  }

  @Override
  public MapLayoutProvider get() {
    return provide(module);
  }

  /**
   * Static counterpart of the constructor; provide can also be called directly with a module,
   * without a factory.
   */
  public static MapLayoutProviderFactory create(ServicesModule module) {
    return new MapLayoutProviderFactory(module);
  }

  public static MapLayoutProvider provide(ServicesModule instance) {
    // getMapLayoutProvider's result is returned as the MapLayoutProvider; a null is caught here.
    return dagger.internal.Preconditions.checkNotNull(instance.getMapLayoutProvider(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
