/*
 * Sets up the process before any activity runs: it enables multidex, installs a default
 * Calligraphy font for wrapped contexts and allows vector drawables from resources. On API 25 and
 * up it also publishes the single shortcut built by RemoveBluetoothShortcut.create as the app's
 * dynamic launcher shortcuts.
 */
package it.syvelio.android.brc;

import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.v7.app.AppCompatDelegate;

import it.syvelio.android.brc.lexter.cipherlabrs30.R;
import it.syvelio.android.brc.i.RemoveBluetoothShortcut;

import java.util.Collections;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class BrcApplication extends MultiDexApplication {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Loads the secondary dex files right after the base context is attached, so classes from
        // them can be used from onCreate on.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath(getString(R.string.font_default_path))
                .setFontAttrId(R.attr.fontPath)
                .build());

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // ShortcutManager exists only from API 25 (N_MR1). setDynamicShortcuts replaces whatever
        // dynamic shortcuts were published before, so after each start this one shortcut is the
        // only one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutInfo unpairShortcut = RemoveBluetoothShortcut.create(this);

            getSystemService(ShortcutManager.class)
                    .setDynamicShortcuts(Collections.singletonList(unpairShortcut));
        }
    }
}
