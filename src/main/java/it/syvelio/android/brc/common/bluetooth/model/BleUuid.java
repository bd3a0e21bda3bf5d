package it.syvelio.android.brc.common.bluetooth.model;

import kotlin.jvm.internal.Intrinsics;

import java.util.UUID;

public enum BleUuid {
    BUTTON_SERVICE("0000ffe0-0000-1000-8000-00805f9b34fb"),
    BUTTON_STATE("0000ffe1-0000-1000-8000-00805f9b34fb"),
    CLIENT_CHARACTERISTIC_CONFIG("00002902-0000-1000-8000-00805f9b34fb"),
    LINK_LOSS_SERVICE("00001803-0000-1000-8000-00805f9b34fb"),
    LINK_LOSS_ALERT_LEVEL("00002a06-0000-1000-8000-00805f9b34fb"),
    IMMEDIATE_ALERT_SERVICE("00001802-0000-1000-8000-00805f9b34fb"),
    IMMEDIATE_ALERT_LEVEL("00002a06-0000-1000-8000-00805f9b34fb"),
    CA_ACTIVATION_SERVICE("00000100-C0DE-C0DE-C0DE-4F142004F142"),
    CA_ACTIVATION_CHARACTERISTIC_TOKEN("00000110-C0DE-C0DE-C0DE-4F142004F142"),
    CA_ACTIVATION_CHARACTERISTIC_LICENSE("00000120-C0DE-C0DE-C0DE-4F142004F142");

    private final UUID uuid;

    BleUuid(String uuid) {
        UUID foo = UUID.fromString(uuid);
        if (foo == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        this.uuid = foo;
    }

    public final UUID getUuid() {
        return uuid;
    }
}
