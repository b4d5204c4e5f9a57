package adfilter;

import android.content.Context;

import ads.AdManager;
import ads.InterstitialAdManager;
import ads.RemoteConfigRepository;

import app.segments.AppSettings;

/**
 * Builds an InterstitialAdManager through the module. The four dependencies are fetched from their
 * providers on every get(), and nothing is cached at this level.
 */
public final class InterstitialAdManagerFactory implements injection.InstanceProvider<InterstitialAdManager> {
  private final AppModule module;

  private final injection.InstanceProvider<Context> contextProvider;

  private final injection.InstanceProvider<AdManager> adManagerProvider;

  private final injection.InstanceProvider<AppSettings> settingsProvider;

  private final injection.InstanceProvider<RemoteConfigRepository> repositoryProvider;

  public InterstitialAdManagerFactory(AppModule module, injection.InstanceProvider<Context> contextProvider,
      injection.InstanceProvider<AdManager> adManagerProvider, injection.InstanceProvider<AppSettings> settingsProvider,
      injection.InstanceProvider<RemoteConfigRepository> repositoryProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.adManagerProvider = adManagerProvider;
    this.settingsProvider = settingsProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public InterstitialAdManager get() {
    // The arguments must stay in the order of provide's parameters: context, ad manager, settings,
    // repository.
    return provide(module, contextProvider.get(), adManagerProvider.get(), settingsProvider.get(), repositoryProvider.get());
  }

  public static InterstitialAdManagerFactory create(AppModule module, injection.InstanceProvider<Context> contextProvider,
      injection.InstanceProvider<AdManager> adManagerProvider, injection.InstanceProvider<AppSettings> settingsProvider,
      injection.InstanceProvider<RemoteConfigRepository> repositoryProvider) {
    return new InterstitialAdManagerFactory(module, contextProvider, adManagerProvider, settingsProvider, repositoryProvider);
  }

  public static InterstitialAdManager provide(AppModule instance, Context context,
      AdManager adManager, AppSettings settings, RemoteConfigRepository configuration) {
    // The module's result goes through checkNotNullFromProvides, so a null surfaces here with this
    // message rather than later at a use site.
    return bindings.Checks.checkNotNullFromProvides(instance.provideAdsLoader(context, adManager, settings, configuration), "Cannot return null from a non-@Nullable @Provides method");
  }
}
