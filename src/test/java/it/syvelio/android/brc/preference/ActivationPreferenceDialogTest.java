/*
 * Tests the activation dialog opened from settings. Online activation sends hashed credentials to
 * a local BrcServer and shows its refusal. With no network, no request is made. The Bluetooth path
 * serves a device token from a GATT server and checks the licence written back. A recreated,
 * activated dialog shows the licence details, and the licence check refuses malformed or badly
 * signed keys. A new server is started before each test and stopped after it, so lastAuthorization
 * reflects only that test's requests.
 */
package it.syvelio.android.brc.preference;

import static it.syvelio.android.brc.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.appspot.ca_brc.brc.server.BrcServer;

import it.syvelio.android.brc.SettingsActivity;
import it.syvelio.android.brc.ble.BleActivationServer;
import it.syvelio.android.brc.common.bluetooth.model.BleUuid;
import it.syvelio.android.brc.i.ActivationHelper;
import it.syvelio.android.brc.lexter.cipherlabrs30.R;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivationPreferenceDialogTest {

    /**
     * Local server; the tests read the Authorization header of its last request from
     * lastAuthorization.
     */
    private BrcServer server;

    @Before
    public void startServer() throws Exception {
        server = new BrcServer().start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void loginIsSentAndTheRefusalShown() throws Exception {
        SettingsActivity activity = openSettings();
        ActivationPreferenceDialog fragment = tapPreference(activity, R.string.pref_key_activation_string);
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        ((EditText) dialog.findViewById(R.id.usernameEditText)).setText("login");
        ((EditText) dialog.findViewById(R.id.passwordEditText)).setText("secret");

        // The click shows the progress layout and disables the positive button so a second request
        // cannot start while the first is running.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.progressLayout).getVisibility());
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // The result arrives after the click returns, so the test polls until a toast appears.
        waitFor(() -> ShadowToast.getLatestToast() != null);

        // Expected header: the password is hashed with SHA-256 and written as two lowercase hex
        // digits per byte, joined to the login with a colon, Base64-encoded without line wraps and
        // prefixed with "Basic ".
        byte[] hash = MessageDigest.getInstance("SHA-256").digest("secret".getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) hex.append(String.format("%02x", b));
        String credentials = "login:" + hex;
        assertEquals("Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP),
                server.lastAuthorization);
        // The server's refusal text shows in the error toast. Afterwards the progress is hidden,
        // the button is enabled again and the dialog stays open so the user can retry.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Activation error:"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Activation refused"));
        assertEquals(View.GONE, dialog.findViewById(R.id.progressLayout).getVisibility());
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void withoutNetworkTheTaskIsCancelled() {
        SettingsActivity activity = openSettings();
        // With no active network, the click must fail before any request is sent.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivationPreferenceDialog fragment = tapPreference(activity, R.string.pref_key_activation_string);
        AlertDialog dialog = (AlertDialog) fragment.getDialog();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // The connectivity error is shown and lastAuthorization stays null, so nothing reached the
        // server.
        assertEquals(activity.getString(R.string.error_connectivity_problems), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, dialog.findViewById(R.id.progressLayout).getVisibility());
        assertNull(server.lastAuthorization);
    }

    @Test
    public void bluetoothServesTheTokenAndChecksTheWrittenLicence() throws Exception {
        // Location permission, location services and an enabled adapter are set so the dialog
        // reports Bluetooth activation as available.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        BluetoothAdapter.getDefaultAdapter().enable();
        SettingsActivity activity = openSettings();
        ActivationPreferenceDialog fragment = tapPreference(activity, R.string.pref_key_activation_string);
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        assertEquals(activity.getString(R.string.lbl_bluetooth_activation_enabled),
                ((TextView) dialog.findViewById(R.id.bluetoothLabel)).getText().toString());

        // Gets the GATT server through the fragment's private scanner field, then the callback
        // registered on it, so the test can act as the phone.
        BluetoothGattServer gattServer = (BluetoothGattServer) field(field(fragment, "scanner"), "gattServer");
        BluetoothGattServerCallback callback = shadowOf(gattServer).getGattServerCallback();
        BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66");
        BluetoothGattCharacteristic token = gattServer.getService(BleUuid.CA_ACTIVATION_SERVICE.getUuid())
                .getCharacteristic(BleUuid.CA_ACTIVATION_CHARACTERISTIC_TOKEN.getUuid());
        // The read request has id 1 and offset 2. The expected response is the JSON from index 2
        // onward, so the server applies the offset to the token.
        callback.onCharacteristicReadRequest(phone, 1, 2, token);
        String json = "{\"serialNumber\":\"" + ActivationHelper.getSerialNumber(activity)
                + "\",\"packageName\":\"" + activity.getPackageName() + "\"}";
        assertArrayEquals(json.substring(2).getBytes(StandardCharsets.UTF_8), shadowOf(gattServer).getResponses().get(0));

        BluetoothGattCharacteristic license = gattServer.getService(BleUuid.CA_ACTIVATION_SERVICE.getUuid())
                .getCharacteristic(BleUuid.CA_ACTIVATION_CHARACTERISTIC_LICENSE.getUuid());
        // The licence arrives in two writes, and the fragment must join them before checking.
        callback.onCharacteristicWriteRequest(phone, 2, license, false, false, 0, "eyJhIjoxfQ==:AAAA".getBytes());
        callback.onCharacteristicWriteRequest(phone, 3, license, false, false, 0, "AA==".getBytes());
        idle();

        // After the write the dialog closes, yet no activation string is saved, so the joined
        // licence failed the check.
        assertFalse(dialog.isShowing());
        assertNull(PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(activity.getString(R.string.pref_key_activation_string), null));
    }

    @Test
    public void anActivatedDialogShowsTheLicence() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        ActivationPreferenceDialog fragment = tapPreference(controller.get(), R.string.pref_key_activation_string);
        // what the dialog keeps across recreation once a licence was accepted
        setField(fragment, "activated", true);
        setField(fragment, "activationData", ActivationHelper.getActivationData(Base64.encodeToString(
                "{\"customerName\":\"ACME\",\"activationDate\":\"2026-01-02T03:04:05Z\"}"
                        .getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));

        // Recreating the activity checks that activated and activationData survive. The dialog is
        // found again by the support library's preference dialog tag.
        controller.recreate();
        idle();
        fragment = (ActivationPreferenceDialog) controller.get().getSupportFragmentManager()
                .findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG");
        AlertDialog dialog = (AlertDialog) fragment.getDialog();

        // An activated dialog fills in the owner and a non-empty date, and hides the login form
        // and the negative button.
        assertEquals("ACME", ((TextView) dialog.findViewById(R.id.licenseOwnerTextView)).getText().toString());
        assertFalse(((TextView) dialog.findViewById(R.id.licenseDateTextView)).getText().toString().isEmpty());
        assertEquals(View.GONE, dialog.findViewById(R.id.activationFormLayout).getVisibility());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void theLicenceCheckRefusesWhatIsNotASignedLicenceOfThisDevice() {
        Context context = RuntimeEnvironment.getApplication();
        // The data is Base64 JSON naming this device's serial number; the signature is 256 bytes
        // of 7, not a real signature.
        String data = Base64.encodeToString(("{\"customerName\":\"ACME\",\"deviceSerialNumber\":\""
                + ActivationHelper.getSerialNumber(context) + "\"}").getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        byte[] signature = new byte[256];
        Arrays.fill(signature, (byte) 7);
        // The keys cover null, empty, no separator, non-Base64 halves, three parts, correct data
        // with a wrong signature, and altered data with that signature. Each key is the assertion
        // message, so a failure names the key that got through.
        for (String key : Arrays.asList(null, "", "garbage", "%%%:%%%", "a:b:c",
                data + ":" + Base64.encodeToString(signature, Base64.NO_WRAP),
                data.replace("A", "B") + ":" + Base64.encodeToString(signature, Base64.NO_WRAP))) {
            assertFalse(key, ActivationHelper.isActivated(context, key, false));
            assertFalse(key, ActivationHelper.isActivationValid(context, key, true));
        }
    }

}
