package adfilter;

import app.segments.AppSettings;

/**
 * Builds a new SegmentFilterHolder from the current settings on every get(); there is no null
 * check because a constructor cannot return null.
 */
public final class ProvidedHandlerFactory implements injection.InstanceProvider<SegmentFilterHolder> {
  private final injection.InstanceProvider<AppSettings> settingsProvider;

  public ProvidedHandlerFactory(injection.InstanceProvider<AppSettings> settingsProvider) {
    this.settingsProvider = settingsProvider;
  }

  @Override
  public SegmentFilterHolder get() {
    return new SegmentFilterHolder(settingsProvider.get());
  }

  public static ProvidedHandlerFactory create(injection.InstanceProvider<AppSettings> settingsProvider) {
    return new ProvidedHandlerFactory(settingsProvider);
  }
}
