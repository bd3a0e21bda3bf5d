/*
 * Shared helpers for the Robolectric tests. They reset state left over between tests, reach
 * private fields, open the settings screen with the permission its start checks want, tap
 * preferences and run the main looper. Nothing on the main looper runs until a helper idles it, so
 * openSettings and tapPreference idle before returning, while settle and waitFor give timed and
 * cross-thread work room.
 */
package it.syvelio.android.brc;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceFragmentCompat;

import it.syvelio.android.brc.lexter.cipherlabrs30.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Opens the settings screen and its dialogs the way a user does. */
public final class AppTestSupport {

    /**
     * Robolectric makes an application per test, but LocalBroadcastManager's singleton outlives
     * it: drop it, so that no receiver of an earlier test hears this test's broadcasts.
     */
    public static void freshLocalBroadcasts() {
        try {
            // mInstance is the support library's static singleton field; getInstance creates a new
            // manager once it is null.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field fails the test at once, instead of letting it run
            // with the old receivers.
            throw new AssertionError(e);
        }
    }

    /** Reads a private field: state a test starts from, behind a check it can't pass. */
    public static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    public static void setField(Object owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    public static SettingsActivity openSettings() {
        // Granted before the activity starts, so its start checks do not open the permission
        // dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        // Runs the work the activity posted while starting.
        idle();
        return activity;
    }

    /** Taps the preference with the given key and returns the dialog fragment it opens. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T tapPreference(SettingsActivity activity, int keyId) {
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.content);
        settings.findPreference(activity.getString(keyId)).performClick();
        idle();
        // The tag is the one the preference fragment gives its dialogs. The result is null when
        // the tap opened none, and the cast is unchecked, so a wrong T fails only at the caller.
        return (T) activity.getSupportFragmentManager()
                .findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG");
    }

    public static void idle() {
        // Runs only the tasks already due; delayed ones wait for settle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets two seconds of posted and delayed work run, as the BLE state machines need. */
    public static void settle() {
        // Twenty steps of 100 ms add up to two seconds of main-looper time.
        for (int i = 0; i < 20; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Idles the main looper until the condition holds, for work done on other threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 20 ms, about ten seconds; after that it returns even if the
        // condition still fails, so callers assert it themselves.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            // Sleeping gives the other thread time, and idling then runs whatever it posted to the
            // main looper.
            idle();
        }
    }
}
