/*
 * Checks how NfcActivity handles the Bluetooth trigger. An NDEF message with a trigger record
 * stores the trigger and announces it, a removal record or the removal intent clears it, and other
 * records are ignored. Each test inspects two things: the stored preference and the last
 * ACTION_UPDATE_BLUETOOTH_TRIGGER broadcast.
 */
package it.syvelio.android.brc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;

import it.syvelio.android.brc.lexter.cipherlabrs30.R;
import it.syvelio.android.brc.nfc.NfcHelper;
import it.syvelio.android.brc.preference.BluetoothTriggerPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NfcActivityTest {

    private static final String MAC = "AA:BB:CC:DD:EE:01";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void fresh() {
        // Runs before each test, so receivers registered in an earlier one do not react to this
        // test's broadcasts.
        AppTestSupport.freshLocalBroadcasts();
    }

    private String storedTrigger() {
        // Null when no trigger is stored.
        return PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.pref_key_trigger_bluetooth), null);
    }

    private Intent lastTriggerBroadcast() {
        // Keeps the last matching broadcast, or null if there was none, in which case the callers'
        // getStringExtra throws.
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("it.syvelio.android.brc.ACTION_UPDATE_BLUETOOTH_TRIGGER".equals(intent.getAction())) last = intent;
        }
        return last;
    }

    private NfcActivity deliver(NdefRecord... records) {
        // Wraps the records in one NDEF message, as a tag read delivers them, and runs the
        // activity up to resume, so its handling is done when this returns.
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(records)});
        return Robolectric.buildActivity(NfcActivity.class, intent).setup().get();
    }

    @Test
    public void theRemoveActionClearsTheTriggerAndConfirms() {
        // A trigger is stored first, so the removal has something to clear.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.pref_key_trigger_bluetooth),
                BluetoothTriggerPreference.encodeValue(MAC, new byte[]{0}, new byte[]{1})).commit();

        // Starts the activity from the intent its companion builds, which carries no NFC message.
        NfcActivity activity = Robolectric.buildActivity(NfcActivity.class, NfcActivity.Companion.createIntent(app)).setup().get();

        assertNull(storedTrigger());
        // The removal is announced with no address extra.
        assertNull(lastTriggerBroadcast().getStringExtra("e_btmac"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the dialog finishes the activity once the click's posted work has run.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aTagWithTheTriggerMessageStoresItAndPairs() {
        // NfcHelper builds the message from an address and two byte arrays, and the test expects
        // the same three values back in storage and in the broadcast.
        NdefMessage message = NfcHelper.Companion.createTriggerMessage(MAC, new byte[]{0x00}, new byte[]{0x01, 0x02});

        deliver(message.getRecords());

        assertEquals(BluetoothTriggerPreference.encodeValue(MAC, new byte[]{0x00}, new byte[]{0x01, 0x02}), storedTrigger());
        assertEquals(MAC, lastTriggerBroadcast().getStringExtra("e_btmac"));
        // e_mbtbvp carries the third value, the bytes {0x01, 0x02}.
        assertArrayEquals(new byte[]{0x01, 0x02}, lastTriggerBroadcast().getByteArrayExtra("e_mbtbvp"));
        // A dialog is shown once the trigger is stored.
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aRemovalRecordRemovesAndOtherRecordsAreSkipped() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.pref_key_trigger_bluetooth),
                BluetoothTriggerPreference.encodeValue(MAC, new byte[]{0}, new byte[]{1})).commit();

        // A text/plain record is not one the activity acts on, so the stored trigger stays.
        deliver(NdefRecord.createMime("text/plain", new byte[]{1}));
        assertNotNull(storedTrigger());

        // The record's removal MIME type is enough to remove the trigger; its payload is empty.
        deliver(NdefRecord.createMime("application/vnd.syvelio.brc.bttriggerrem", new byte[0]));
        assertNull(storedTrigger());
    }
}
