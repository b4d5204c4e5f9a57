package adfilter;

import android.content.Context;

import ads.ConfigApi;
import ads.RemoteConfigRepository;

/**
 * Builds the repository through the module. The context and config API are fetched from their
 * providers on every get(), with no caching at this level.
 */
public final class RemoteConfigRepositoryFactory implements injection.InstanceProvider<RemoteConfigRepository> {
  private final AppModule module;

  private final injection.InstanceProvider<Context> contextProvider;

  private final injection.InstanceProvider<ConfigApi> configApiProvider;

  public RemoteConfigRepositoryFactory(AppModule module, injection.InstanceProvider<Context> contextProvider,
      injection.InstanceProvider<ConfigApi> configApiProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.configApiProvider = configApiProvider;
  }

  @Override
  public RemoteConfigRepository get() {
    // The context is resolved before the config API, so a failure in the context provider prevents
    // the second lookup.
    return provide(module, contextProvider.get(), configApiProvider.get());
  }

  public static RemoteConfigRepositoryFactory create(AppModule module, injection.InstanceProvider<Context> contextProvider,
      injection.InstanceProvider<ConfigApi> configApiProvider) {
    return new RemoteConfigRepositoryFactory(module, contextProvider, configApiProvider);
  }

  public static RemoteConfigRepository provide(AppModule instance, Context context,
      ConfigApi configApi) {
    // provideConfiguration must not return null; a null result is caught here with the standard
    // message.
    return bindings.Checks.checkNotNullFromProvides(instance.provideConfiguration(context, configApi), "Cannot return null from a non-@Nullable @Provides method");
  }
}
