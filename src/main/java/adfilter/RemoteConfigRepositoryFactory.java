/*
 * Builds the RemoteConfigRepository from AppModule.provideConfiguration, using a Context and a
 * ConfigApi. The ConfigApi comes from configApiProvider, so each get() also requests a ConfigApi,
 * which in turn needs a JoomlaApi if that provider is a ConfigApiFactory.
 */
package adfilter;

import android.content.Context;

import ads.ConfigApi;
import ads.RemoteConfigRepository;

public final class RemoteConfigRepositoryFactory implements javax.inject.Provider<RemoteConfigRepository> {
  private final AppModule module;

  private final javax.inject.Provider<Context> contextProvider;

  private final javax.inject.Provider<ConfigApi> configApiProvider;

  public RemoteConfigRepositoryFactory(AppModule module, javax.inject.Provider<Context> contextProvider,
      javax.inject.Provider<ConfigApi> configApiProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.configApiProvider = configApiProvider;
  }

  @Override
  public RemoteConfigRepository get() {
    // The Context is fetched before the ConfigApi; both must succeed before the module is called.
    return provide(module, contextProvider.get(), configApiProvider.get());
  }

  public static RemoteConfigRepositoryFactory create(AppModule module, javax.inject.Provider<Context> contextProvider,
      javax.inject.Provider<ConfigApi> configApiProvider) {
    return new RemoteConfigRepositoryFactory(module, contextProvider, configApiProvider);
  }

  public static RemoteConfigRepository provide(AppModule instance, Context context,
      ConfigApi configApi) {
    // A null repository throws NullPointerException with the message below.
    return dagger.internal.Preconditions.checkNotNull(instance.provideConfiguration(context, configApi), "Cannot return null from a non-@Nullable @Provides method");
  }
}
