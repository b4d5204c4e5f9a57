/*
 * Supplies ImageResizer instances for injection, each built around the Context that the context
 * provider returns at the time of the call.
 */
package adfilter;

import android.content.Context;

/**
 * Unlike the module-backed factories, this builds an ImageResizer directly, with a new instance on
 * every get().
 */
public final class ImageResizerFactory implements javax.inject.Provider<ImageResizer> {
  private final javax.inject.Provider<Context> contextProvider;

  public ImageResizerFactory(javax.inject.Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ImageResizer get() {
    return new ImageResizer(contextProvider.get());
  }

  /**
   * Equivalent to calling the constructor.
   */
  public static ImageResizerFactory create(javax.inject.Provider<Context> contextProvider) {
    return new ImageResizerFactory(contextProvider);
  }
}
