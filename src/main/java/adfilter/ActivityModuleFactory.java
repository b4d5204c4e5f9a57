package adfilter;

import android.app.Activity;

/**
 * Exposes the module's activity as an injectable value, fetching it on every get().
 */
public final class ActivityModuleFactory implements javax.inject.Provider<Activity> {
  private final ContactIntentFactory module;

  public ActivityModuleFactory(ContactIntentFactory module) {
    this.module = module;
  }

  @Override
  public Activity get() {
    return provide(module);
  }

  public static ActivityModuleFactory create(ContactIntentFactory module) {
    return new ActivityModuleFactory(module);
  }

  public static Activity provide(ContactIntentFactory instance) {
    // The module's getActivity must not return null; a null result is caught here.
    return dagger.internal.Preconditions.checkNotNull(instance.getActivity(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
