/*
 * Produces the AdManager by passing AppModule.provideAdsManager a Context, AppSettings, an
 * AdIdProvider and an AdManager.AdFactory. The AdFactory comes from adFactoryProvider, so each
 * get() also requests an AdFactory unless that provider caches. Nothing is stored here between
 * calls.
 */
package adfilter;

import android.content.Context;

import ads.AdManager;
import ads.AdIdProvider;

import app.segments.AppSettings;

public final class AdManagerFactory implements javax.inject.Provider<AdManager> {
  private final AppModule module;

  private final javax.inject.Provider<Context> contextProvider;

  private final javax.inject.Provider<AppSettings> settingsProvider;

  private final javax.inject.Provider<AdIdProvider> nameResolverProvider;

  private final javax.inject.Provider<AdManager.AdFactory> adFactoryProvider;

  public AdManagerFactory(AppModule module, javax.inject.Provider<Context> contextProvider,
      javax.inject.Provider<AppSettings> settingsProvider, javax.inject.Provider<AdIdProvider> nameResolverProvider,
      javax.inject.Provider<AdManager.AdFactory> adFactoryProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.settingsProvider = settingsProvider;
    this.nameResolverProvider = nameResolverProvider;
    this.adFactoryProvider = adFactoryProvider;
  }

  @Override
  public AdManager get() {
    // All four provider lookups complete, left to right, before provideAdsManager is entered; a
    // failure in any of them means the module is never called.
    return provide(module, contextProvider.get(), settingsProvider.get(), nameResolverProvider.get(), adFactoryProvider.get());
  }

  public static AdManagerFactory create(AppModule module, javax.inject.Provider<Context> contextProvider,
      javax.inject.Provider<AppSettings> settingsProvider, javax.inject.Provider<AdIdProvider> nameResolverProvider,
      javax.inject.Provider<AdManager.AdFactory> adFactoryProvider) {
    return new AdManagerFactory(module, contextProvider, settingsProvider, nameResolverProvider, adFactoryProvider);
  }

  public static AdManager provide(AppModule instance, Context context, AppSettings settings,
      AdIdProvider nameResolver, AdManager.AdFactory factory) {
    // A null from provideAdsManager becomes a NullPointerException carrying the message below,
    // instead of a null AdManager reaching the caller.
    return dagger.internal.Preconditions.checkNotNull(instance.provideAdsManager(context, settings, nameResolver, factory), "Cannot return null from a non-@Nullable @Provides method");
  }
}
