/*
 * Checks the byte layout of the NFC records. A MAC address is stored as six bytes in reverse
 * order. The trigger record puts length-prefixed idle and pressed values after the MAC, and the
 * pairing record puts a two-byte header before it. Decoding must reject data shorter than the
 * lengths it declares.
 */
package it.syvelio.android.brc.common.nfc.model;

import static org.junit.Assert.*;

import org.junit.Test;

public class BrcNdefRecordsTest {

    @Test
    public void macAddressesAreStoredInReverseByteOrder() {
        // "AA:BB:CC:DD:EE:FF" becomes FF EE DD CC BB AA, and toMacString turns that back into the
        // string, so the two functions are inverses.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xEE, (byte) 0xDD, (byte) 0xCC, (byte) 0xBB, (byte) 0xAA},
                BrcNdefRecordsKt.toMacBytes("AA:BB:CC:DD:EE:FF"));
        assertEquals("AA:BB:CC:DD:EE:FF", BrcNdefRecordsKt.toMacString(
                new byte[]{(byte) 0xFF, (byte) 0xEE, (byte) 0xDD, (byte) 0xCC, (byte) 0xBB, (byte) 0xAA}));
    }

    @Test
    public void theTriggerRecordHasLengthPrefixedValuesAndRoundTrips() {
        byte[] bytes = new BluetoothTriggerConfigurationNdefRecord("01:02:03:04:05:06", new byte[]{9, 8}, new byte[]{7}).toBytes();
        // Traced: 6,5,4,3,2,1 is the reversed MAC 01..06, then length 2 with idle bytes 9,8, then
        // length 1 with pressed byte 7. That makes 6+1+2+1+1 = 11 bytes.
        assertArrayEquals(new byte[]{6, 5, 4, 3, 2, 1, 2, 9, 8, 1, 7}, bytes);

        BluetoothTriggerConfigurationNdefRecord record = BluetoothTriggerConfigurationNdefRecord.fromBytes(bytes);
        assertEquals("01:02:03:04:05:06", record.getDeviceMac());
        assertArrayEquals(new byte[]{9, 8}, record.getIdleVal());
        assertArrayEquals(new byte[]{7}, record.getPressedVal());

        // Each of these must be refused. Three bytes cannot hold a MAC. The second declares an
        // idle length of 2 but has only one byte left. The third declares a pressed length of 3
        // but has only one byte after it.
        for (byte[] tooShort : new byte[][]{{1, 2, 3}, {6, 5, 4, 3, 2, 1, 2, 9}, {6, 5, 4, 3, 2, 1, 0, 3, 1}}) {
            try {
                BluetoothTriggerConfigurationNdefRecord.fromBytes(tooShort);
                fail("accepted a record of " + tooShort.length + " bytes");
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void thePairingRecordIsLengthThenMac() {
        byte[] bytes = new BluetoothPairingRecord("01:02:03:04:05:06").toBytes();
        // The two bytes 8, 0 come first, and 8 matches the record's total length; the reversed MAC
        // follows.
        assertArrayEquals(new byte[]{8, 0, 6, 5, 4, 3, 2, 1}, bytes);
        assertEquals("01:02:03:04:05:06", BluetoothPairingRecord.fromBytes(bytes).getDeviceMac());
    }
}
