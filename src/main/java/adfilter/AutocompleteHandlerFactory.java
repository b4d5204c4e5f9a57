package adfilter;

import sk.fennorix.location.AutocompleteHandler;

/**
 * Only a static provide method is offered here, with no instance provider wrapper.
 */
public final class AutocompleteHandlerFactory {
  public static AutocompleteHandler provide(ServicesModule instance) {
    // createAutocompleteHandler's result is returned as the AutocompleteHandler; a null is caught here.
    return dagger.internal.Preconditions.checkNotNull(instance.createAutocompleteHandler(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
