/*
 * Serializes a trigger configuration, a device MAC plus an idle and a pressed byte value, into the
 * length-prefixed layout described on toBytes. Parsing reverses it, with a bounds check before
 * every read.
 */
package it.syvelio.android.brc.common.nfc.model;

import java.util.Arrays;

public final class BluetoothTriggerConfigurationNdefRecord extends BrcNdefRecord {
    public static final String MEDIATYPE = "application/vnd.syvelio.brc.bttriggercfg";
    public static final Companion Companion = new Companion();

    private String deviceMac;
    private byte[] idleVal;
    private byte[] pressedVal;

    public BluetoothTriggerConfigurationNdefRecord(String deviceMac, byte[] idleVal, byte[] pressedVal) {
        this.deviceMac = deviceMac;
        this.idleVal = idleVal;
        this.pressedVal = pressedVal;
    }

    public final String getDeviceMac() {
        return deviceMac;
    }

    public final byte[] getIdleVal() {
        return idleVal;
    }

    public final byte[] getPressedVal() {
        return pressedVal;
    }

    // Layout: 6 bytes MAC, 1 byte idle length, idle value, 1 byte pressed length, pressed value
    public byte[] toBytes() {
        // Example: a 2-byte idle value and a 1-byte pressed value give 6+1+2+1+1 = 11 bytes, with
        // the idle length at index 6, idle at 7 and 8, the pressed length at 9 and pressed at 10.
        byte[] content = new byte[6 + 1 + idleVal.length + 1 + pressedVal.length];
        int offset = 0;

        System.arraycopy(BrcNdefRecordsKt.toMacBytes(deviceMac), 0, content, offset, 6);
        offset += 6;

        // Only the low eight bits of the length are stored, so each value must be at most 255
        // bytes long for fromBytes to read it back.
        content[offset++] = (byte) (idleVal.length & 0xFF);
        System.arraycopy(idleVal, 0, content, offset, idleVal.length);
        offset += idleVal.length;

        content[offset++] = (byte) (pressedVal.length & 0xFF);
        System.arraycopy(pressedVal, 0, content, offset, pressedVal.length);

        return content;
    }

    public static BluetoothTriggerConfigurationNdefRecord fromBytes(byte[] record) {
        return Companion.fromBytes(record);
    }

    public static final class Companion {
        private Companion() {}

        public final BluetoothTriggerConfigurationNdefRecord fromBytes(byte[] record) {
            int offset = 0;

            requireAvailable(record, offset, 6);
            // A fresh copy is passed because toMacString reverses its argument in place, which
            // leaves the record itself unchanged.
            String mac = BrcNdefRecordsKt.toMacString(Arrays.copyOfRange(record, 0, 6));
            offset += 6;

            requireAvailable(record, offset, 1);
            // Masking turns the signed byte into 0 to 255, so a stored 0xFF reads as 255 rather
            // than -1; zero gives an empty value.
            int idleValLen = record[offset++] & 0xFF;
            requireAvailable(record, offset, idleValLen);
            byte[] idleVal = Arrays.copyOfRange(record, offset, offset + idleValLen);
            offset += idleValLen;

            requireAvailable(record, offset, 1);
            int pressedValLen = record[offset++] & 0xFF;
            requireAvailable(record, offset, pressedValLen);
            byte[] pressedVal = Arrays.copyOfRange(record, offset, offset + pressedValLen);

            return new BluetoothTriggerConfigurationNdefRecord(
                    mac,
                    idleVal,
                    pressedVal
            );
        }

        private static void requireAvailable(byte[] record, int offset, int count) {
            // Comparing offset with length minus count avoids overflowing offset plus count; a
            // null record throws the same IllegalArgumentException rather than a
            // NullPointerException.
            if (record == null || count < 0 || offset < 0 || offset > record.length - count) {
                throw new IllegalArgumentException("Record too short");
            }
        }
    }
}
