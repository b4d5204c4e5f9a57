/*
 * Supplies SignInProvider instances for injection by passing a Context from its provider to
 * ServicesModule.createSignInProvider; nothing is cached, so each get() calls the module again.
 */
package adfilter;

import android.content.Context;

import signin.SignInProvider;

/**
 * Builds the SignInProvider through the services module from a context fetched on every get().
 */
public final class SignInProviderFactory implements javax.inject.Provider<SignInProvider> {
  private final ServicesModule module;

  private final javax.inject.Provider<Context> contextProvider;

  /**
   * Both arguments are kept as given; the context is not resolved until get().
   */
  public SignInProviderFactory(ServicesModule module, javax.inject.Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public SignInProvider get() {
    return provide(module, contextProvider.get());
  }

  /**
   * Same as the constructor, as a static entry point that needs no instance.
   */
  public static SignInProviderFactory create(ServicesModule module, javax.inject.Provider<Context> contextProvider) {
    return new SignInProviderFactory(module, contextProvider);
  }

  public static SignInProvider provide(ServicesModule instance, Context context) {
    // createSignInProvider must not return null. A null result is caught here with the non-null
    // message.
    return dagger.internal.Preconditions.checkNotNull(instance.createSignInProvider(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
