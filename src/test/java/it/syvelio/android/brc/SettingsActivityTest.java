package it.syvelio.android.brc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

import it.syvelio.android.brc.lexter.cipherlabrs30.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void opensWithTheFivePreferences() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        shadowOf(Looper.getMainLooper()).idle();

        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.content);
        PreferenceScreen screen = fragment.getPreferenceScreen();

        assertEquals(5, screen.getPreferenceCount());
        assertEquals(activity.getString(R.string.pref_key_activation_string), screen.getPreference(0).getKey());
        assertEquals(activity.getString(R.string.pref_title_app_update), screen.getPreference(4).getTitle());
    }
}
