/*
 * Builds a small dependency graph from one RatePromptModule and hands out its RatePrompt. The
 * Builder takes the module, and build() checks that the module was supplied before constructing
 * the component. getRatePrompt then pulls the RatePrompt through two DoubleCheck-wrapped
 * providers, so each value is created at most once per component and every call returns the same
 * RatePrompt.
 */
package adfilter;

import android.app.Activity;

import app.ratedialog.RatePrompt;

/**
 * Component for one module. Its providers are built once at construction and reused by getRatePrompt.
 */
public final class ActivityComponent implements RatePromptProvider {
  private javax.inject.Provider<Activity> activityProvider;

  private javax.inject.Provider<RatePrompt> presenterProvider;

  private ActivityComponent(RatePromptModule module) {

    initialize(module);

  }

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(final RatePromptModule module) {
    // Order matters: presenterProvider is built from activityProvider, so activityProvider must be
    // assigned first or the RatePrompt factory would receive null.
    this.activityProvider = dagger.internal.DoubleCheck.provider(ActivityModuleFactory.create(module));
    this.presenterProvider = dagger.internal.DoubleCheck.provider(RatePromptFactory.create(module, activityProvider));
  }

  @Override
  public RatePrompt getRatePrompt() {
    return presenterProvider.get();
  }

  public static final class Builder {
    private RatePromptModule module;

    private Builder() {
    }

    public Builder module(RatePromptModule module) {
      // A null module fails here at once with a NullPointerException, before build() is ever
      // reached.
      this.module = dagger.internal.Preconditions.checkNotNull(module);
      return this;
    }

    public RatePromptProvider build() {
      // Throws IllegalStateException if module() was never called, because the module is the only
      // source of the Activity.
      dagger.internal.Preconditions.checkBuilderRequirement(module, RatePromptModule.class);
      return new ActivityComponent(module);
    }
  }
}
