package adfilter;

import android.content.Context;

import app.joomla.JoomlaApi;
import app.segments.AppSettings;

import sk.fennorix.dzo.database.AppDatabase;

/**
 * Builds the FilterRepository through the module. Its four dependencies are fetched from their
 * providers on every get(), with nothing cached here.
 */
public final class FilterRepositoryFactory implements injection.InstanceProvider<FilterRepository> {
  private final AppModule module;

  private final injection.InstanceProvider<Context> contextProvider;

  private final injection.InstanceProvider<JoomlaApi> joomlaApiProvider;

  private final injection.InstanceProvider<AppSettings> settingsProvider;

  private final injection.InstanceProvider<AppDatabase> databaseProvider;

  public FilterRepositoryFactory(AppModule module, injection.InstanceProvider<Context> contextProvider,
      injection.InstanceProvider<JoomlaApi> joomlaApiProvider, injection.InstanceProvider<AppSettings> settingsProvider,
      injection.InstanceProvider<AppDatabase> databaseProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.joomlaApiProvider = joomlaApiProvider;
    this.settingsProvider = settingsProvider;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public FilterRepository get() {
    // The order is context, API, settings, database. It must match provide's parameters exactly,
    // since several are passed positionally to the module.
    return provide(module, contextProvider.get(), joomlaApiProvider.get(), settingsProvider.get(), databaseProvider.get());
  }

  public static FilterRepositoryFactory create(AppModule module, injection.InstanceProvider<Context> contextProvider,
      injection.InstanceProvider<JoomlaApi> joomlaApiProvider, injection.InstanceProvider<AppSettings> settingsProvider,
      injection.InstanceProvider<AppDatabase> databaseProvider) {
    return new FilterRepositoryFactory(module, contextProvider, joomlaApiProvider, settingsProvider, databaseProvider);
  }

  public static FilterRepository provide(AppModule instance, Context context,
      JoomlaApi joomlaApi, AppSettings settings, AppDatabase appDatabase) {
    // provideAdsRepository's result is returned as the FilterRepository. The check makes a null
    // result fail here with the standard message.
    return bindings.Checks.checkNotNullFromProvides(instance.provideAdsRepository(context, joomlaApi, settings, appDatabase), "Cannot return null from a non-@Nullable @Provides method");
  }
}
