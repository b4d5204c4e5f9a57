/*
 * Creates the InterstitialAdManager through AppModule.provideAdsLoader, combining a Context, an
 * AdManager, AppSettings and a RemoteConfigRepository. The AdManager and RemoteConfigRepository
 * arrive through Providers, so a single get() may first trigger construction of those
 * dependencies. No result is kept between calls.
 */
package adfilter;

import android.content.Context;

import ads.AdManager;
import ads.InterstitialAdManager;
import ads.RemoteConfigRepository;

import app.segments.AppSettings;

public final class InterstitialAdManagerFactory implements javax.inject.Provider<InterstitialAdManager> {
  private final AppModule module;

  private final javax.inject.Provider<Context> contextProvider;

  private final javax.inject.Provider<AdManager> adManagerProvider;

  private final javax.inject.Provider<AppSettings> settingsProvider;

  /**
   * Handed to provideAdsLoader as its configuration argument.
   */
  private final javax.inject.Provider<RemoteConfigRepository> repositoryProvider;

  public InterstitialAdManagerFactory(AppModule module, javax.inject.Provider<Context> contextProvider,
      javax.inject.Provider<AdManager> adManagerProvider, javax.inject.Provider<AppSettings> settingsProvider,
      javax.inject.Provider<RemoteConfigRepository> repositoryProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.adManagerProvider = adManagerProvider;
    this.settingsProvider = settingsProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public InterstitialAdManager get() {
    // All four dependencies are obtained before provideAdsLoader runs; if any provider throws, no
    // InterstitialAdManager is built.
    return provide(module, contextProvider.get(), adManagerProvider.get(), settingsProvider.get(), repositoryProvider.get());
  }

  public static InterstitialAdManagerFactory create(AppModule module, javax.inject.Provider<Context> contextProvider,
      javax.inject.Provider<AdManager> adManagerProvider, javax.inject.Provider<AppSettings> settingsProvider,
      javax.inject.Provider<RemoteConfigRepository> repositoryProvider) {
    return new InterstitialAdManagerFactory(module, contextProvider, adManagerProvider, settingsProvider, repositoryProvider);
  }

  public static InterstitialAdManager provide(AppModule instance, Context context,
      AdManager adManager, AppSettings settings, RemoteConfigRepository configuration) {
    // A null from provideAdsLoader throws NullPointerException with the message below rather than
    // returning null.
    return dagger.internal.Preconditions.checkNotNull(instance.provideAdsLoader(context, adManager, settings, configuration), "Cannot return null from a non-@Nullable @Provides method");
  }
}
