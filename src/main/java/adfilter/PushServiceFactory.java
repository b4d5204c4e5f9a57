package adfilter;

import android.content.Context;

import signin.SignInProvider;

/**
 * Builds the PushService through the services module from a context fetched on every get().
 */
public final class PushServiceFactory implements javax.inject.Provider<SignInProvider> {
  private final ServicesModule module;

  private final javax.inject.Provider<Context> contextProvider;

  public PushServiceFactory(ServicesModule module, javax.inject.Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public SignInProvider get() {
    return provide(module, contextProvider.get());
  }

  public static PushServiceFactory create(ServicesModule module, javax.inject.Provider<Context> contextProvider) {
    return new PushServiceFactory(module, contextProvider);
  }

  public static SignInProvider provide(ServicesModule instance, Context context) {
    // createPushService must not return null. A null result is caught here with the non-null
    // message.
    return dagger.internal.Preconditions.checkNotNull(instance.createPushService(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
