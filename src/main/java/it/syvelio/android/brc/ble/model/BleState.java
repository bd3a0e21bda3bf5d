/*
 * Names the states the BLE state machines move through, from adapter setup and device discovery,
 * through connecting and configuring the button, to ready, pressed and closed.
 */
package it.syvelio.android.brc.ble.model;

/**
 * States of the BLE state machines (BleContext and BleTriggerConfiguration).
 */
public enum BleState {
    INIT,
    ADAPTER_DISABLED,
    DISCOVERING_DEVICES,
    DISCOVERED_DEVICES,
    CONNECTING,
    CONNECTED,
    SERVICE_DISCOVERED,
    READ_BUTTON_IDLE_VALUE,
    READ_BUTTON_IDLE_VALUE_SUCCESS,
    SENDING_BUTTON_DESCRIPTOR,
    SENT_BUTTON_DESCRIPTOR,
    SENDING_LINK_LOSS,
    SENT_LINK_LOSS,
    READY,
    IDLE,
    BUTTON_PRESSED,
    CLOSED
}
