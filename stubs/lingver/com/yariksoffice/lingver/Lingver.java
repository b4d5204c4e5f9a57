// Stand-in for the Lingver locale library (com.yariksoffice.lingver): keeps the app's locale in
// shared preferences and applies it to the default Locale, the application's resources and each
// activity's resources as the activity is created.
package com.yariksoffice.lingver;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import java.util.Locale;

public final class Lingver {
    private static final String PREFERENCES = "lingver_preference";
    private static final String KEY_LANGUAGE = "language_key";

    private final Application application;
    private final SharedPreferences preferences;
    private Locale locale;

    private Lingver(Application application, Locale defaultLocale) {
        this.application = application;
        preferences = application.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String stored = preferences.getString(KEY_LANGUAGE, null);
        locale = stored != null ? Locale.forLanguageTag(stored) : defaultLocale;
    }

    /** Starts the library with the stored locale, or defaultLocale when none is stored yet. */
    public static Lingver init(Application application, Locale defaultLocale) {
        // Each call here makes a separate instance that nothing else can reach; the library keeps
        // a single one, returned by getInstance, and rejects a second init.
        Lingver lingver = new Lingver(application, defaultLocale);
        // Only activity creation reapplies the locale here; the library also reapplies it when the
        // device configuration changes.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                lingver.apply(activity);
            }

            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
        lingver.apply(application);
        return lingver;
    }

    /** Stores the locale and applies it to the given context and to the application. */
    public void setLocale(Context context, Locale locale) {
        this.locale = locale;
        preferences.edit().putString(KEY_LANGUAGE, locale.toLanguageTag()).apply();
        apply(context);
        apply(application);
    }

    @SuppressWarnings("deprecation")
    private void apply(Context context) {
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
