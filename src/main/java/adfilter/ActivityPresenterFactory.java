package adfilter;

import android.app.Activity;

import app.ratedialog.RatePrompt;

/**
 * Builds a RatePrompt from the module and an activity. The activity is pulled fresh from its
 * provider on each get().
 */
public final class ActivityPresenterFactory implements javax.inject.Provider<RatePrompt> {
  private final ContactIntentFactory module;

  private final javax.inject.Provider<Activity> activityProvider;

  public ActivityPresenterFactory(ContactIntentFactory module,
      javax.inject.Provider<Activity> activityProvider) {
    this.module = module;
    this.activityProvider = activityProvider;
  }

  @Override
  public RatePrompt get() {
    // The activity is resolved before the module call, so a failing activity provider prevents
    // createRequest from running.
    return provide(module, activityProvider.get());
  }

  public static ActivityPresenterFactory create(ContactIntentFactory module,
      javax.inject.Provider<Activity> activityProvider) {
    return new ActivityPresenterFactory(module, activityProvider);
  }

  public static RatePrompt provide(ContactIntentFactory instance, Activity activity) {
    // createRequest must not return null for the given activity.
    return dagger.internal.Preconditions.checkNotNull(instance.createRequest(activity), "Cannot return null from a non-@Nullable @Provides method");
  }
}
