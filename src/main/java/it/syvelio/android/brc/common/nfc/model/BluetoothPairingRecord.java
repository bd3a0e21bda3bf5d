/*
 * Encodes a device MAC for the Bluetooth out-of-band pairing media type as eight bytes: a
 * little-endian total length (8, then 0) followed by the six MAC bytes in reversed order. Decoding
 * reads the MAC back from bytes 2 to 7.
 */
package it.syvelio.android.brc.common.nfc.model;

import java.util.Arrays;

public final class BluetoothPairingRecord extends BrcNdefRecord {
    public static final String MEDIATYPE = "application/vnd.bluetooth.ep.oob";
    public static final Companion Companion = new Companion();

    private String deviceMac;

    public BluetoothPairingRecord(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public final String getDeviceMac() {
        return deviceMac;
    }

    public byte[] toBytes() {
        byte[] content = new byte[8];
        content[0] = (byte) (content.length & 0xFF);
        content[1] = (byte) ((content.length >> 8) & 0xFF);
        // toMacBytes must yield at least six bytes, or arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(BrcNdefRecordsKt.toMacBytes(deviceMac), 0, content, 2, 6);
        return content;
    }

    public static BluetoothPairingRecord fromBytes(byte[] record) {
        return Companion.fromBytes(record);
    }

    public static final class Companion {
        private Companion() {}

        public final BluetoothPairingRecord fromBytes(byte[] record) {
            return new BluetoothPairingRecord(BrcNdefRecordsKt.toMacString(Arrays.copyOfRange(record, 2, 8)));
        }
    }
}
