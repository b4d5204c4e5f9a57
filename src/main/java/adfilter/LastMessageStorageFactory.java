/*
 * Supplies LastMessageStorage instances for injection from the AppSettings provider.
 */
package adfilter;

import app.segments.AppSettings;

/**
 * Builds a new LastMessageStorage from the current settings on every get(); there is no null
 * check because a constructor cannot return null.
 */
public final class LastMessageStorageFactory implements javax.inject.Provider<LastMessageStorage> {
  private final javax.inject.Provider<AppSettings> settingsProvider;

  public LastMessageStorageFactory(javax.inject.Provider<AppSettings> settingsProvider) {
    this.settingsProvider = settingsProvider;
  }

  @Override
  public LastMessageStorage get() {
    // Each new storage subscribes to segment changes on the settings it receives, so every
    // instance clears itself on its own.
    return new LastMessageStorage(settingsProvider.get());
  }

  public static LastMessageStorageFactory create(javax.inject.Provider<AppSettings> settingsProvider) {
    return new LastMessageStorageFactory(settingsProvider);
  }
}
