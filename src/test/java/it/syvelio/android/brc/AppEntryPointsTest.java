/*
 * Checks the app's ways in besides the launcher: the dynamic shortcut that removes the Bluetooth
 * trigger, the settings font, the unpair preference that pins that shortcut, and the home-screen
 * widget whose button opens the removal action. Each test works on the application Robolectric
 * creates for it, so the shortcuts it publishes at start are already there.
 */
package it.syvelio.android.brc;

import static it.syvelio.android.brc.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Typeface;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import it.syvelio.android.brc.appwidget.BrcAppWidgetProvider;
import it.syvelio.android.brc.lexter.cipherlabrs30.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppEntryPointsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theAppPublishesTheRemoveShortcutAndSetsTheFont() {
        List<ShortcutInfo> shortcuts = app.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        // The removal shortcut must be the first dynamic one, and its intent carries the same
        // action the widget test expects.
        assertEquals("bluetooth_trigger_remove", shortcuts.get(0).getId());
        assertEquals("it.syvelio.android.brc.ACTION_BT_TRIGGER_REMOVE", shortcuts.get(0).getIntent().getAction());

        SettingsActivity activity = openSettings();
        RecyclerView list = ((PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.content)).getListView();
        // The title of the first row, that is, of the first preference; a typeface other than
        // Typeface.DEFAULT shows the app applied its own font.
        TextView title = ((ViewGroup) list.getChildAt(0)).findViewById(android.R.id.title);
        assertNotNull(title.getTypeface());
        assertNotEquals(Typeface.DEFAULT, title.getTypeface());
    }

    @Test
    public void theUnpairPreferencePinsTheShortcutWhenWidgetsCantBePinned() {
        // With neither widgets nor shortcuts pinnable, the unpair preference has nothing to pin
        // and must come up disabled.
        shadowOf(app.getSystemService(AppWidgetManager.class)).setRequestPinAppWidgetSupported(false);
        ShortcutManager shortcutManager = app.getSystemService(ShortcutManager.class);
        shadowOf(shortcutManager).setIsRequestPinShortcutSupported(false);
        SettingsActivity activity = openSettings();
        Preference unpair = ((PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.content)).findPreference(activity.getString(R.string.pref_key_trigger_bluetooth_unpair_shortcut));
        assertFalse(unpair.isEnabled());

        // The enabled state is fixed when the screen is built, so the settings are opened again
        // after shortcut pinning is turned on.
        shadowOf(shortcutManager).setIsRequestPinShortcutSupported(true);
        activity = openSettings();
        tapPreference(activity, R.string.pref_key_trigger_bluetooth_unpair_shortcut);
        // The tap pinned the removal shortcut, found by the same id as the dynamic one.
        assertEquals("bluetooth_trigger_remove", shortcutManager.getPinnedShortcuts().get(0).getId());
    }

    @Test
    public void theWidgetButtonOpensTheRemoveAction() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(app);
        // The widget is created from the provider and its layout; the click below fires whatever
        // intent the provider attached to button1.
        int widgetId = shadowOf(appWidgetManager).createWidget(BrcAppWidgetProvider.class, R.layout.appwidget_remove_bt_cfg);

        shadowOf(appWidgetManager).getViewFor(widgetId).findViewById(android.R.id.button1).performClick();

        // The click started NfcActivity with the removal action, the same action the shortcut
        // carries.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(NfcActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("it.syvelio.android.brc.ACTION_BT_TRIGGER_REMOVE", started.getAction());
    }
}
