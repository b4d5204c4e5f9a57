package adfilter;

import android.content.Context;

import com.android.volley.RequestQueue;

/**
 * Every get() asks the module for a queue again. Any sharing of one queue must come from the
 * module or from a caching wrapper.
 */
public final class ProvidedVolleyQueueFactory implements injection.InstanceProvider<RequestQueue> {
  private final AppModule module;

  private final injection.InstanceProvider<Context> contextProvider;

  public ProvidedVolleyQueueFactory(AppModule module, injection.InstanceProvider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public RequestQueue get() {
    return provide(module, contextProvider.get());
  }

  public static ProvidedVolleyQueueFactory create(AppModule module,
      injection.InstanceProvider<Context> contextProvider) {
    return new ProvidedVolleyQueueFactory(module, contextProvider);
  }

  public static RequestQueue provide(AppModule instance, Context context) {
    // A null from provideRequestQueue is caught here with the non-null message.
    return bindings.Checks.checkNotNullFromProvides(instance.provideRequestQueue(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
