/*
 * Applies the settings' defaults once and keeps a flag in the default preferences so callers can
 * tell it was done; isConfigured and configure are further names for the same check and action.
 */
package it.syvelio.android.brc.i;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

import it.syvelio.android.brc.lexter.cipherlabrs30.R;

/**
 * Writes the default values of the settings once, and records that it did.
 */
public final class ConfigHelper {

    private static final String KEY_INITIALIZED = "config_initialized";

    public static boolean isInitialized(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_INITIALIZED, false);
    }

    public static void initialize(Context context) {
        // With readAgain true the defaults are applied even if this ran before; keys that already
        // hold a value keep it.
        PreferenceManager.setDefaultValues(context, R.xml.preferences, true);
        // Written after the defaults, so the flag is true only once they are in place.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(KEY_INITIALIZED, true)
                .apply();
    }

    public static boolean isConfigured(Context context) {
        return isInitialized(context);
    }

    public static void configure(Context context) {
        initialize(context);
    }
}
