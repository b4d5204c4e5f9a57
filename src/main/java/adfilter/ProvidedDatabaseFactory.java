/*
 * Supplies the AppDatabase by passing a Context from contextProvider to AppModule.provideDatabase.
 * Each get() makes a fresh module call through the static provide, so the database is shared only
 * if the module or a wrapping provider caches it.
 */
package adfilter;

import android.content.Context;

import sk.fennorix.dzo.database.AppDatabase;

public final class ProvidedDatabaseFactory implements javax.inject.Provider<AppDatabase> {
  private final AppModule module;

  private final javax.inject.Provider<Context> contextProvider;

  public ProvidedDatabaseFactory(AppModule module, javax.inject.Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public AppDatabase get() {
    return provide(module, contextProvider.get());
  }

  public static ProvidedDatabaseFactory create(AppModule module, javax.inject.Provider<Context> contextProvider) {
    return new ProvidedDatabaseFactory(module, contextProvider);
  }

  public static AppDatabase provide(AppModule instance, Context context) {
    // A null database throws NullPointerException here.
    return dagger.internal.Preconditions.checkNotNull(instance.provideDatabase(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
