/*
 * Marker record holding only a media type constant; it carries no fields and has no toBytes or
 * fromBytes.
 */
package it.syvelio.android.brc.common.nfc.model;

public final class BluetoothTriggerRemoveConfigurationNdefRecord extends BrcNdefRecord {
    public static final String MEDIATYPE = "application/vnd.syvelio.brc.bttriggerrem";
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {}
    }
}
