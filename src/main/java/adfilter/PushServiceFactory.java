package adfilter;

import android.content.Context;

import push.PushService;

/**
 * Builds the PushService through the services module from a context fetched on every get().
 */
public final class PushServiceFactory implements injection.InstanceProvider<PushService> {
  private final ServicesModule module;

  private final injection.InstanceProvider<Context> contextProvider;

  public PushServiceFactory(ServicesModule module, injection.InstanceProvider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public PushService get() {
    return provide(module, contextProvider.get());
  }

  public static PushServiceFactory create(ServicesModule module, injection.InstanceProvider<Context> contextProvider) {
    return new PushServiceFactory(module, contextProvider);
  }

  public static PushService provide(ServicesModule instance, Context context) {
    // createPushService must not return null. A null result is caught here with the non-null
    // message.
    return bindings.Checks.checkNotNullFromProvides(instance.createPushService(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
