package adfilter;

import app.segments.AppSettings;

/**
 * Builds a new SegmentFilterHolder from the current settings on every get(); there is no null
 * check because a constructor cannot return null.
 */
public final class SegmentFilterHolderFactory implements javax.inject.Provider<SegmentFilterHolder> {
  private final javax.inject.Provider<AppSettings> settingsProvider;

  public SegmentFilterHolderFactory(javax.inject.Provider<AppSettings> settingsProvider) {
    this.settingsProvider = settingsProvider;
  }

  @Override
  public SegmentFilterHolder get() {
    return new SegmentFilterHolder(settingsProvider.get());
  }

  public static SegmentFilterHolderFactory create(javax.inject.Provider<AppSettings> settingsProvider) {
    return new SegmentFilterHolderFactory(settingsProvider);
  }
}
