package adfilter;

import android.app.Activity;

import app.ratedialog.RatePrompt;

/**
 * Component for one module. Its providers are built once at construction and reused by getRequest.
 */
public final class ActivityComponent implements IntentProvider {
  private injection.InstanceProvider<Activity> activityProvider;

  private injection.InstanceProvider<RatePrompt> presenterProvider;

  private ActivityComponent(ContactIntentFactory module) {

    initialize(module);

  }

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(final ContactIntentFactory module) {
    // The presenter factory receives the cached activity provider, so it must be created after it.
    // Both presenter calls then see the same activity.
    this.activityProvider = bindings.CachingProvider.wrap(ActivityModuleFactory.create(module));
    this.presenterProvider = bindings.CachingProvider.wrap(ActivityPresenterFactory.create(module, activityProvider));
  }

  @Override
  public RatePrompt getRequest() {
    // Because the provider is cached, repeated calls return the same RatePrompt.
    return presenterProvider.get();
  }

  public static final class Builder {
    private ContactIntentFactory module;

    private Builder() {
    }

    public Builder module(ContactIntentFactory module) {
      // A null module is rejected when it is set, not later when build runs.
      this.module = bindings.Checks.checkNotNull(module);
      return this;
    }

    public IntentProvider build() {
      // build fails if module was never set.
      bindings.Checks.checkBuilderRequirement(module, ContactIntentFactory.class);
      return new ActivityComponent(module);
    }
  }
}
