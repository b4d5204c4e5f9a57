/*
 * Creates an Analytics from ServicesModule.createAnalytics, using a Context drawn from
 * contextProvider on each get(). The static provide holds the null check, so both entry points
 * reject a null result with a NullPointerException.
 */
package adfilter;

import android.content.Context;

import analytics.Analytics;

public final class AnalyticsFactory implements javax.inject.Provider<Analytics> {
  private final ServicesModule module;

  private final javax.inject.Provider<Context> contextProvider;

  public AnalyticsFactory(ServicesModule module, javax.inject.Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public Analytics get() {
    return provide(module, contextProvider.get());
  }

  public static AnalyticsFactory create(ServicesModule module, javax.inject.Provider<Context> contextProvider) {
    return new AnalyticsFactory(module, contextProvider);
  }

  public static Analytics provide(ServicesModule instance, Context context) {
    return dagger.internal.Preconditions.checkNotNull(instance.createAnalytics(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
