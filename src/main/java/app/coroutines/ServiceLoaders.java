package app.coroutines;

import java.util.Arrays;
import java.util.Iterator;
import java.util.ServiceConfigurationError;

public final class ServiceLoaders {

    // Returns a fixed list of implementations instead of a ServiceLoader lookup.
    public static Iterator<Service> loadServices() {
        try {
            // Any failure while building the fixed list is rethrown as ServiceConfigurationError,
            // the error type callers of a ServiceLoader lookup expect.
            return Arrays.asList(new Service[]{new platform.AndroidService()}).iterator();
        } catch (Throwable t) {
            throw new ServiceConfigurationError(t.getMessage(), t);
        }
    }
}
