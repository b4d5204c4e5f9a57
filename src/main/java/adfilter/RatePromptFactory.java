/*
 * Supplies RatePrompt instances for injection by passing an activity from its provider to
 * RatePromptModule.createRatePrompt, and throws NullPointerException on a null result.
 */
package adfilter;

import android.app.Activity;

import app.ratedialog.RatePrompt;

/**
 * Builds a RatePrompt from the module and an activity. The activity is pulled fresh from its
 * provider on each get().
 */
public final class RatePromptFactory implements javax.inject.Provider<RatePrompt> {
  /**
   * Used for every prompt; createRatePrompt builds from the activity passed to it, so the module's
   * own activity plays no part here.
   */
  private final RatePromptModule module;

  private final javax.inject.Provider<Activity> activityProvider;

  public RatePromptFactory(RatePromptModule module,
      javax.inject.Provider<Activity> activityProvider) {
    this.module = module;
    this.activityProvider = activityProvider;
  }

  @Override
  public RatePrompt get() {
    // The activity is resolved before the module call, so a failing activity provider prevents
    // createRatePrompt from running.
    return provide(module, activityProvider.get());
  }

  /**
   * Equivalent to the constructor.
   */
  public static RatePromptFactory create(RatePromptModule module,
      javax.inject.Provider<Activity> activityProvider) {
    return new RatePromptFactory(module, activityProvider);
  }

  public static RatePrompt provide(RatePromptModule instance, Activity activity) {
    // createRatePrompt must not return null for the given activity.
    return dagger.internal.Preconditions.checkNotNull(instance.createRatePrompt(activity), "Cannot return null from a non-@Nullable @Provides method");
  }
}
