/*
 * Supplies a FilterRepository by calling AppModule.provideAdsRepository with a Context, a
 * JoomlaApi, AppSettings and an AppDatabase. get() resolves the four providers in that order and
 * passes the results to the static provide, which rejects a null return. Nothing is cached here,
 * so each get() asks the module again unless the component wraps this factory in a caching
 * provider.
 */
package adfilter;

import android.content.Context;

import app.joomla.JoomlaApi;
import app.segments.AppSettings;

import sk.fennorix.dzo.database.AppDatabase;

public final class FilterRepositoryFactory implements javax.inject.Provider<FilterRepository> {
  private final AppModule module;

  private final javax.inject.Provider<Context> contextProvider;

  private final javax.inject.Provider<JoomlaApi> joomlaApiProvider;

  private final javax.inject.Provider<AppSettings> settingsProvider;

  private final javax.inject.Provider<AppDatabase> databaseProvider;

  public FilterRepositoryFactory(AppModule module, javax.inject.Provider<Context> contextProvider,
      javax.inject.Provider<JoomlaApi> joomlaApiProvider, javax.inject.Provider<AppSettings> settingsProvider,
      javax.inject.Provider<AppDatabase> databaseProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.joomlaApiProvider = joomlaApiProvider;
    this.settingsProvider = settingsProvider;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public FilterRepository get() {
    // If any of the four providers throws, for example while opening the database, the exception
    // propagates and provideAdsRepository is never reached.
    return provide(module, contextProvider.get(), joomlaApiProvider.get(), settingsProvider.get(), databaseProvider.get());
  }

  public static FilterRepositoryFactory create(AppModule module, javax.inject.Provider<Context> contextProvider,
      javax.inject.Provider<JoomlaApi> joomlaApiProvider, javax.inject.Provider<AppSettings> settingsProvider,
      javax.inject.Provider<AppDatabase> databaseProvider) {
    return new FilterRepositoryFactory(module, contextProvider, joomlaApiProvider, settingsProvider, databaseProvider);
  }

  public static FilterRepository provide(AppModule instance, Context context,
      JoomlaApi joomlaApi, AppSettings settings, AppDatabase appDatabase) {
    // A null from provideAdsRepository throws NullPointerException here, before any caller can
    // hold it.
    return dagger.internal.Preconditions.checkNotNull(instance.provideAdsRepository(context, joomlaApi, settings, appDatabase), "Cannot return null from a non-@Nullable @Provides method");
  }
}
