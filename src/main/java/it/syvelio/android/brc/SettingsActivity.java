/*
 * Hosts the settings screen as a tree of preference fragments in R.id.content. Each nested
 * preference screen is pushed as a new fragment on the back stack, and the toolbar switches
 * between the root icon and an up arrow as that stack changes. On each resume the activity runs
 * prerequisite checks, replaces an invalid activation key with a valid alternative one,
 * initializes the configuration once activation is valid and enables NFC foreground dispatch. Tags
 * found over NFC arrive through onNewIntent, survive recreation through saved state and are handed
 * out by getTag.
 */
package it.syvelio.android.brc;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import it.syvelio.android.brc.appwidget.BrcAppWidgetProvider;
import it.syvelio.android.brc.nfc.NfcHelper;
import it.syvelio.android.brc.lexter.cipherlabrs30.R;
import it.syvelio.android.brc.preference.ActivationPreference;
import it.syvelio.android.brc.preference.ActivationPreferenceDialog;
import it.syvelio.android.brc.preference.AppUpdatePreference;
import it.syvelio.android.brc.preference.AppUpdatePreferenceDialog;
import it.syvelio.android.brc.preference.BluetoothTriggerPreference;
import it.syvelio.android.brc.preference.BluetoothTriggerPreferenceFragment;
import it.syvelio.android.brc.preference.KeyCalibrationPreference;
import it.syvelio.android.brc.preference.KeyCalibrationPreferenceDialog;
import it.syvelio.android.brc.i.ActivationHelper;
import it.syvelio.android.brc.i.ConfigHelper;
import it.syvelio.android.brc.i.PrerequisiteChecks;
import it.syvelio.android.brc.i.RemoveBluetoothShortcut;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SettingsActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener,
        PreferenceFragmentCompat.OnPreferenceStartScreenCallback,
        NfcHelper.TagProvider {

    /**
     * A new instance serves each screen. The root uses the whole preferences XML, and each nested
     * screen gets its own instance, rooted at that screen's key through ARG_PREFERENCE_ROOT.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onResume() {
            super.onResume();

            // Pin requests exist only from API 26. The unpair shortcut preference is enabled if
            // the launcher accepts either a pinned widget or a pinned shortcut. Below API 26 its
            // enabled state is left unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                boolean pinEnabled = getContext().getSystemService(AppWidgetManager.class)
                        .isRequestPinAppWidgetSupported();

                if (!pinEnabled) {
                    pinEnabled = getContext().getSystemService(ShortcutManager.class)
                            .isRequestPinShortcutSupported();
                }

                // Null when this instance shows a nested screen that doesn't contain the
                // preference.
                Preference pref = findPreference(getString(R.string.pref_key_trigger_bluetooth_unpair_shortcut));

                if (pref != null) {
                    pref.setEnabled(pinEnabled);
                }
            }

            // show the stored activation key if it is valid
            String activationKey = ActivationHelper.getActivationKey(getContext());

            if (ActivationHelper.isActivationValid(getContext(), activationKey, false)) {
                Preference pref = findPreference(getString(R.string.pref_key_activation_string));

                if (pref instanceof ActivationPreference) {
                    ((ActivationPreference)pref).setActivationKey(activationKey);
                }
            }
        }

        @Override
        public boolean onPreferenceTreeClick(Preference pref) {
            // This key is handled here and never passed to super. A pinned widget is preferred,
            // and a pinned shortcut is the fallback. Below API 26 the click does nothing but is
            // still reported as handled.
            if (pref.hasKey() && pref.getKey().equals(getString(R.string.pref_key_trigger_bluetooth_unpair_shortcut))) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AppWidgetManager appWidgetManager =  getContext().getSystemService(AppWidgetManager.class);
                    ShortcutManager shortcutManager = getContext().getSystemService(ShortcutManager.class);

                    if (appWidgetManager.isRequestPinAppWidgetSupported()) {
                        // With null extras and a null callback, the launcher shows its own
                        // confirmation and nothing is reported back to the app.
                        appWidgetManager.requestPinAppWidget(new ComponentName(getContext(), BrcAppWidgetProvider.class),
                                null,
                                null);
                    } else if (shortcutManager.isRequestPinShortcutSupported()) {
                        ShortcutInfo shortcutInfo = RemoveBluetoothShortcut.create(getContext());

                        shortcutManager.requestPinShortcut(shortcutInfo, null);
                    }
                }

                return true;
            }

            return super.onPreferenceTreeClick(pref);
        }

        @Override
        public void onCreatePreferences(Bundle b, String rootKey) {
            // rootKey is null for the root fragment. For fragments created in
            // onPreferenceStartScreen it is the key of the nested screen.
            setPreferencesFromResource(R.xml.preferences, rootKey);
        }

        @Override
        public void onDisplayPreferenceDialog(Preference pref) {
            // Each custom preference type opens its own dialog fragment. The dialog targets this
            // fragment with request code 0 and is shown under one shared tag.
            if (pref instanceof ActivationPreference) {
                ActivationPreferenceDialog dialog =
                        ActivationPreferenceDialog.newInstance(pref.getKey());

                dialog.setTargetFragment(this, 0);
                dialog.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
            } else if (pref instanceof KeyCalibrationPreference) {
                KeyCalibrationPreferenceDialog dialog =
                        KeyCalibrationPreferenceDialog.newInstance(pref.getKey());

                dialog.setTargetFragment(this, 0);
                dialog.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
            } else if (pref instanceof AppUpdatePreference) {
                AppUpdatePreferenceDialog dialog =
                        AppUpdatePreferenceDialog.newInstance(pref.getKey());

                dialog.setTargetFragment(this, 0);
                dialog.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
            } else if (pref instanceof BluetoothTriggerPreference) {
                // When this returns false, nothing opens now. A later RESULT_OK for
                // REQUEST_ENABLE_BT_TRIGGER calls this method again through onActivityResult.
                if (PrerequisiteChecks.ensureBluetoothEnabled(getActivity(), REQUEST_ENABLE_BT_TRIGGER)) {
                    BluetoothTriggerPreferenceFragment dialog =
                            BluetoothTriggerPreferenceFragment.Companion.newInstance(pref.getKey());

                    dialog.setTargetFragment(this, 0);
                    dialog.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
                }
            } else {
                super.onDisplayPreferenceDialog(pref);
            }
        }
    }

    /**
     * Request codes must differ from each other so onActivityResult can tell the results apart.
     * REQUEST_ENABLE_BT_CALLBACK is public, so code outside this class can use it.
     */
    private final static int REQUEST_READ_PHONE_STATE_PERMISSION = 88;
    private final static int REQUEST_ENABLE_BT_TRIGGER = 89;
    public final static int REQUEST_ENABLE_BT_CALLBACK = 90;

    private Toolbar toolbar;
    /**
     * The most recent tag received while the activity is in the foreground. It is saved and
     * restored under the key s_tag.
     */
    private Tag nfcTag;

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
        Bundle args = new Bundle();

        // The root key makes the new fragment inflate only the subtree of the screen that was
        // tapped.
        args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, pref.getKey());

        Fragment fragment = new SettingsFragment();

        fragment.setArguments(args);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // The key serves as both fragment tag and back stack name. Adding the transaction to the
        // back stack makes Back return to the previous screen and fires onBackStackChanged, which
        // shows the up arrow.
        transaction.replace(R.id.content, fragment, pref.getKey());
        transaction.addToBackStack(pref.getKey());
        transaction.commit();

        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // inject custom font
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackStackChanged() {
        // Zero entries means the root preferences are showing again, for example after the last
        // nested screen is popped.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            showRootNavigation();
        } else {
            showBackNavigation();
        }
    }

    @Override
    public Tag getTag() {
        return nfcTag;
    }

    /**
     * Results for the phone-state and Bluetooth-callback codes are consumed with no action. The
     * Bluetooth trigger dialog opens once the enable request opened by its preference succeeds.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        switch (requestCode) {
            case REQUEST_READ_PHONE_STATE_PERMISSION:
            case REQUEST_ENABLE_BT_CALLBACK:
                break;
            // Passes the Bluetooth trigger preference to the fragment's dialog handler, which opens
            // the dialog now that Bluetooth is on. A refused request opens nothing.
            case REQUEST_ENABLE_BT_TRIGGER: {
                // preference callback
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);

                // The lookup runs on whatever screen currently fills R.id.content, not always on
                // the root screen.
                if (fragment instanceof SettingsFragment && resultCode == RESULT_OK) {
                    SettingsFragment settings = (SettingsFragment) fragment;

                    Preference pref = settings.findPreference(getString(R.string.pref_key_trigger_bluetooth));

                    settings.onDisplayPreferenceDialog(pref);
                }

                break;
            }
            default:
                super.onActivityResult(requestCode,
                        resultCode,
                        data);

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        // Only on a fresh start. After recreation the fragment manager restores the fragment
        // itself, so adding one again would stack a second fragment. The splash screen and root
        // navigation are likewise set up only here.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            transaction.add(R.id.content, new SettingsFragment());
            transaction.commit();

            showSplashScreen();
            showRootNavigation();
        } else {
            // Reads back the tag written in onSaveInstanceState. The result is null when no tag
            // was saved.
            nfcTag = savedInstanceState.getParcelable("s_tag");
        }

        // The listener is registered after the first transaction, which isn't on the back stack
        // and so doesn't fire it anyway.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Foreground dispatch uses FLAG_ACTIVITY_SINGLE_TOP, so tags reach the running instance
        // here. Other intents are ignored, and the activity's stored intent isn't replaced.
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
            nfcTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // The toolbar home or up button acts like Back. On a nested screen it pops one level. At
        // the root it leaves the activity.
        if (itemId == android.R.id.home) {
            onBackPressed();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        int permissionCheck =
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);

        // When isExpired returns false, only the date dialog is shown and the permission check is
        // skipped for this resume. The phone-state permission is checked only from API 28 (P).
        if (!PrerequisiteChecks.isExpired()) {
            PrerequisiteChecks.showDateSettingsDialog(this);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // When the system would show a rationale, the permission is requested directly.
                // Otherwise PrerequisiteChecks shows its own dialog.
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_PHONE_STATE},
                            REQUEST_READ_PHONE_STATE_PERMISSION);
                } else {
                    PrerequisiteChecks.showPermissionRequiredDialog(this);
                }
            }
        }

        String activationKey =
                ActivationHelper.getActivationKey(this);

        boolean activated =
                ActivationHelper.isActivationValid(this, activationKey, false);

        // if the main activation key is not matching,
        // then check if any of the others are and update
        // the main activation key accordingly
        if (!activated) {
            activationKey = ActivationHelper.getAlternativeActivationKey(this);

            activated = ActivationHelper.isActivationValid(this, activationKey, false);

            if (activated) {
                // Once the alternative key is saved, the next resume finds the main key valid and
                // skips this fallback.
                ActivationHelper.saveActivationKey(this, activationKey);
            }
        }

        // inject default settings if the activation
        // is valid and the configuration has not
        // yet been initialized
        if (activated &&
            !ConfigHelper.isInitialized(this)) {
            ConfigHelper.initialize(this);
        }

        // Null on devices without NFC. In that case foreground dispatch is never enabled and no
        // tags reach this activity.
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);

        // receive discovered NFC tags while this activity is in the foreground
        if (adapter != null) {
            // The intent reopens this activity in place, so discovered tags are delivered to
            // onNewIntent instead of starting a new instance.
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(this, 0,
                            new Intent(this, SettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

            IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);

            // Null tech lists leave the ACTION_TAG_DISCOVERED filter as the only condition.
            // Dispatch is enabled again on every resume.
            adapter.enableForegroundDispatch(this,
                    pendingIntent,
                    new IntentFilter[]{ tech },
                    null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a non-null tag is written, so onCreate reads null back when no tag was held.
        if (nfcTag != null) {
            outState.putParcelable("s_tag", nfcTag);
        }
    }

    /**
     * Also called from onCreate, so the first screen shows the app icon before any back stack
     * change happens.
     */
    private void showRootNavigation() {
        ActionBar actionbar = getSupportActionBar();

        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(false);
            toolbar.setNavigationIcon(R.drawable.ic_actionbar_icon);
            actionbar.setDisplayShowHomeEnabled(true);
        }
    }

    private void showSplashScreen() {
        // Inflated directly into the window's content root, on top of the settings fragment, so it
        // covers the whole screen until it fades out.
        LayoutInflater.from(this).inflate(R.layout.splash_screen, findViewById(android.R.id.content), true);

        View splash = findViewById(R.id.splashView);

        // Waits 2000 ms, then fades for 500 ms. At the end the view is set GONE but stays in the
        // view hierarchy.
        new Handler().postDelayed(new FadeOutRunnable(this, splash), 2000);
    }

    private void showBackNavigation() {
        ActionBar actionbar = getSupportActionBar();

        if (actionbar != null) {
            // Hides the home icon and shows the up arrow while a nested screen is on the back
            // stack. showRootNavigation reverses this.
            actionbar.setDisplayShowHomeEnabled(false);
            actionbar.setDisplayHomeAsUpEnabled(true);
        }
    }
}
