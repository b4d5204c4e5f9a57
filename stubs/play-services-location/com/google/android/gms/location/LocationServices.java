// Stand-in for Play services' LocationServices: hands out the stand-in's SettingsClient.
package com.google.android.gms.location;

import android.app.Activity;

public final class LocationServices {
    private LocationServices() {}

    public static SettingsClient getSettingsClient(Activity activity) {
        return new SettingsClient(activity);
    }
}
