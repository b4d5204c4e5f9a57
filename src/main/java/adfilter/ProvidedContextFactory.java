/*
 * Exposes the Context held by an AppModule through provideAppContext. It needs no other Provider,
 * so get() simply forwards the module's value, and a null value throws NullPointerException.
 */
package adfilter;

import android.content.Context;

public final class ProvidedContextFactory implements javax.inject.Provider<Context> {
  private final AppModule module;

  public ProvidedContextFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    return provide(module);
  }

  public static ProvidedContextFactory create(AppModule module) {
    return new ProvidedContextFactory(module);
  }

  public static Context provide(AppModule instance) {
    return dagger.internal.Preconditions.checkNotNull(instance.provideAppContext(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
