package adfilter;

import android.content.Context;

/**
 * Unlike the module-backed factories, this builds an ImageResizer directly, with a new instance on
 * every get().
 */
public final class ProvidedTypeFactory implements injection.InstanceProvider<ImageResizer> {
  private final injection.InstanceProvider<Context> contextProvider;

  public ProvidedTypeFactory(injection.InstanceProvider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ImageResizer get() {
    return new ImageResizer(contextProvider.get());
  }

  public static ProvidedTypeFactory create(injection.InstanceProvider<Context> contextProvider) {
    return new ProvidedTypeFactory(contextProvider);
  }
}
