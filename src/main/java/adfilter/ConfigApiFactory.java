/*
 * Turns a JoomlaApi into a ConfigApi through AppModule.provideConfigApi. get() fetches the
 * JoomlaApi from its provider on every call and passes it to the static provide. The factory keeps
 * no instance of its own, so repeated calls return whatever the module returns each time.
 */
package adfilter;

import ads.ConfigApi;

import app.joomla.JoomlaApi;

public final class ConfigApiFactory implements javax.inject.Provider<ConfigApi> {
  private final AppModule module;

  private final javax.inject.Provider<JoomlaApi> joomlaApiProvider;

  public ConfigApiFactory(AppModule module, javax.inject.Provider<JoomlaApi> joomlaApiProvider) {
    this.module = module;
    this.joomlaApiProvider = joomlaApiProvider;
  }

  @Override
  public ConfigApi get() {
    return provide(module, joomlaApiProvider.get());
  }

  public static ConfigApiFactory create(AppModule module, javax.inject.Provider<JoomlaApi> joomlaApiProvider) {
    return new ConfigApiFactory(module, joomlaApiProvider);
  }

  public static ConfigApi provide(AppModule instance, JoomlaApi joomlaApi) {
    // provideConfigApi's result is returned as the ConfigApi, and a null is caught here.
    return dagger.internal.Preconditions.checkNotNull(instance.provideConfigApi(joomlaApi), "Cannot return null from a non-@Nullable @Provides method");
  }
}
