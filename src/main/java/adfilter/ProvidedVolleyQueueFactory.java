/*
 * Supplies a Volley RequestQueue by calling AppModule.provideRequestQueue with a Context from
 * contextProvider. get() forwards to the static provide, and a null queue throws
 * NullPointerException. Each call reaches the module again, so a single shared queue depends on
 * caching elsewhere.
 */
package adfilter;

import android.content.Context;

import com.android.volley.RequestQueue;

public final class ProvidedVolleyQueueFactory implements javax.inject.Provider<RequestQueue> {
  private final AppModule module;

  private final javax.inject.Provider<Context> contextProvider;

  public ProvidedVolleyQueueFactory(AppModule module, javax.inject.Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public RequestQueue get() {
    return provide(module, contextProvider.get());
  }

  public static ProvidedVolleyQueueFactory create(AppModule module,
      javax.inject.Provider<Context> contextProvider) {
    return new ProvidedVolleyQueueFactory(module, contextProvider);
  }

  public static RequestQueue provide(AppModule instance, Context context) {
    return dagger.internal.Preconditions.checkNotNull(instance.provideRequestQueue(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
