/*
 * Converts between colon-separated hex MAC strings and byte arrays stored in reversed order. A
 * round trip turns aa:bb:cc:dd:ee:ff into bytes FF EE DD CC BB AA and back into AA:BB:CC:DD:EE:FF,
 * in upper case.
 */
package it.syvelio.android.brc.common.nfc.model;

public final class BrcNdefRecordsKt {

    public static final byte[] toMacBytes(String s) {
        return parseMacBytes(s);
    }

    // Bytes are stored in reverse order of the textual MAC address
    private static final byte[] parseMacBytes(String s) {
        // Limit -1 keeps trailing empty parts, so a trailing colon makes parseInt throw
        // NumberFormatException; a part above ff keeps only its low eight bits after the cast.
        String[] parts = s.split(":", -1);
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            bytes[parts.length - 1 - i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }

    public static final String toMacString(byte[] bytes) {
        return formatMacString(bytes);
    }

    // Reverses the given array in place, then formats it as colon separated hex pairs
    private static final String formatMacString(byte[] bytes) {
        for (int i = 0, j = bytes.length - 1; i < j; i++, j--) {
            byte tmp = bytes[i];
            bytes[i] = bytes[j];
            bytes[j] = tmp;
        }
        StringBuilder builder = new StringBuilder(17);
        for (byte b : bytes) {
            // %02X prints a negative byte as its unsigned value, so (byte) 0xAB gives AB with no
            // sign.
            builder.append(String.format("%02X", b));
        }
        String hex = builder.toString();
        StringBuilder mac = new StringBuilder();
        for (int start = 0; start < hex.length(); start += 2) {
            if (start > 0) {
                mac.append(":");
            }
            mac.append(hex, start, Math.min(start + 2, hex.length()));
        }
        return mac.toString();
    }
}
