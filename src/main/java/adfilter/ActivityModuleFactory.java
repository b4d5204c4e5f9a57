/*
 * Supplies the Activity held by a RatePromptModule. get() delegates to the static provide, so the
 * same null check applies whether callers use the Provider or call provide directly.
 */
package adfilter;

import android.app.Activity;

public final class ActivityModuleFactory implements javax.inject.Provider<Activity> {
  private final RatePromptModule module;

  public ActivityModuleFactory(RatePromptModule module) {
    this.module = module;
  }

  @Override
  public Activity get() {
    return provide(module);
  }

  public static ActivityModuleFactory create(RatePromptModule module) {
    return new ActivityModuleFactory(module);
  }

  public static Activity provide(RatePromptModule instance) {
    // Each call asks the module again; any single-instance behaviour comes from a wrapper such as
    // DoubleCheck, not from this method.
    return dagger.internal.Preconditions.checkNotNull(instance.getActivity(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
