// Stand-in for the Facebook SDK's CrashShieldHandler: remembers the objects whose code threw, so
// their guarded entry points do nothing afterwards.
package com.facebook.internal.instrument.crashshield;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class CrashShieldHandler {
    private static final Set<Object> crashing = Collections.newSetFromMap(new WeakHashMap<>());

    private CrashShieldHandler() {}

    public static boolean isObjectCrashing(Object o) {
        return crashing.contains(o);
    }

    public static void handleThrowable(Throwable e, Object o) {
        // Ignores e, unlike the SDK's handler, which also reports the throwable.
        crashing.add(o);
    }
}
