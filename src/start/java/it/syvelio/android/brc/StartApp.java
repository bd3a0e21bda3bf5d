/*
 * Runs the whole app once under Robolectric, inside a single JUnit test, and reports what it sees.
 * It starts a BrcServer offering an update, grants the phone-state permission, pairs a Bluetooth
 * button as the trigger, and drives the reader service through one scan whose result lands in the
 * clipboard. It then opens the settings screen, prints each top-level preference and draws the
 * window into target/screen.png. Each main-looper idle gives the posted and delayed work of the
 * step before it time to run.
 */
package it.syvelio.android.brc;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.view.View;

import blebutton.BleButtonStandIn;

import com.appspot.ca_brc.brc.server.BrcServer;

import it.syvelio.android.brc.lexter.cipherlabrs30.R;
import it.syvelio.android.brc.preference.BluetoothTriggerPreference;
import it.syvelio.android.brc.service.ReaderService;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import scanner.ScannerStandIn;

/**
 * The start command: Robolectric is the host. BrcApplication is created, the settings screen is
 * launched and resumed, the reader service created, the server stand-in started; the settings list is printed and the screen
 * saved to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the maker's server stand-in, with one update on offer
        BrcServer server = new BrcServer().start();
        // Offers version code 18 for this app's package name.
        server.offer(app.getPackageName(), 18, "http://localhost/updates/brc-18.apk");
        System.out.println("Server stand-in at " + System.getProperty("brc.rootUrl"));
        // the user has granted the phone-state permission that the start checks ask for
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        // a Bluetooth button, paired as the trigger, and the scanner, both stand-ins
        BluetoothAdapter.getDefaultAdapter().enable();
        // The button object must use the same address as the stored trigger below.
        BleButtonStandIn button = new BleButtonStandIn("00:11:22:33:44:55", new byte[]{0x00}, true);
        // commit writes synchronously, so the trigger is stored before the reader service is
        // created below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.pref_key_trigger_bluetooth),
                BluetoothTriggerPreference.encodeValue("00:11:22:33:44:55", new byte[]{0x00}, new byte[]{0x01})).commit();
        ScannerStandIn scanner = ScannerStandIn.register(app);

        // Creates the service; its Bluetooth work runs on the main looper, so it only makes
        // progress in the idle that follows.
        ReaderService service = Robolectric.setupService(ReaderService.class);
        // One second of main-looper time lets the service connect to the button before it is
        // pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The barcode is placed before the press, so the read the press starts has something to
        // return.
        scanner.placeBarcode("4006381333931");
        // The press sends {0x01}, the same bytes as the last value stored in the trigger above.
        button.press(new byte[]{0x01});
        // Gives the read a second to finish before the button is released and the clipboard is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        button.release();
        ClipboardManager clipboard = (ClipboardManager) service.getSystemService(Context.CLIPBOARD_SERVICE);
        // getPrimaryClip is null if no read reached the clipboard, and the run then stops with a
        // NullPointerException.
        System.out.println("Reader service running; the Bluetooth button read "
                + clipboard.getPrimaryClip().getItemAt(0).getText() + " into the clipboard");
        // setupActivity takes the activity through create, start and resume and makes it visible.
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        // past the splash screen
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // The settings fragment is the one placed in R.id.content.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.content);
        PreferenceScreen screen = fragment.getPreferenceScreen();
        System.out.println("Settings:");
        // Only the screen's direct children are listed; a disabled one is marked.
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference pref = screen.getPreference(i);
            System.out.println("  " + pref.getTitle() + " | " + pref.getSummary()
                    + (pref.isEnabled() ? "" : " (disabled)"));
        }

        View decor = activity.getWindow().getDecorView();
        // With the w360dp-h640dp-xhdpi qualifiers, xhdpi's factor of two makes the decor view at
        // most 720 by 1280 pixels; the native graphics mode is what lets draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory; the target directory must already exist,
        // or FileOutputStream throws.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
        // Reached only if every step above succeeded.
        server.stop();
    }
}
