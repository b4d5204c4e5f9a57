package adfilter;

import android.content.Context;

/**
 * Unlike the module-backed factories, this builds an ImageResizer directly, with a new instance on
 * every get().
 */
public final class ProvidedTypeFactory implements javax.inject.Provider<ImageResizer> {
  private final javax.inject.Provider<Context> contextProvider;

  public ProvidedTypeFactory(javax.inject.Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ImageResizer get() {
    return new ImageResizer(contextProvider.get());
  }

  public static ProvidedTypeFactory create(javax.inject.Provider<Context> contextProvider) {
    return new ProvidedTypeFactory(contextProvider);
  }
}
