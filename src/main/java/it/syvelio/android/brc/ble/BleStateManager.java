/*
 * Runs a small state machine for one BLE device on the app-local broadcast bus. An event is
 * broadcast under an action made from the current state, two underscores and the event, and a
 * state change under two underscores and the new state. A receiver registered for a state and
 * event pair therefore fires only when that event arrived while the manager was in that state.
 * When an address is set, receivers ignore intents whose address extra differs, which keeps
 * managers that share one LocalBroadcastManager apart.
 */
package it.syvelio.android.brc.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.UUID;

import it.syvelio.android.brc.ble.model.BleEvent;
import it.syvelio.android.brc.ble.model.BleState;
import it.syvelio.android.brc.i.ConditionalReceiver;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class BleStateManager {

    static final String INTENT_EXTRA_MANAGED_ADDRESS = "e_m_addr";
    static final String INTENT_EXTRA_CHARACTERISTIC_UUID = "e_c_uuid";
    static final String INTENT_EXTRA_CHARACTERISTIC_VALUE = "e_c_value";

    private static final String TAG = "BleStateManager";

    public static final Companion Companion = new Companion();

    /**
     * Each receiver reads this field at receive time, so setAddress also changes filtering for
     * receivers registered earlier; null disables the address check.
     */
    private String address;

    private final LocalBroadcastManager localBroadcastManager;
    /**
     * Every receiver registered here, kept so that close can unregister them.
     */
    private final ArrayList<BroadcastReceiver> receivers;

    private BleState state;

    public BleStateManager(Context context) {
        this(context, null);
    }

    public BleStateManager(Context context, String address) {
        this.address = address;
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        receivers = new ArrayList<>();
        state = BleState.INIT;
    }

    public final void setAddress(String address) {
        this.address = address;
    }

    public final String getAddress() {
        return address;
    }

    public final BleState getState() {
        return state;
    }

    public final void broadcastEvent(
            BleEvent event,
            UUID characteristic,
            byte[] value
    ) {
        // The state is fixed into the action when the event is sent; LocalBroadcastManager
        // delivers asynchronously, so a transit before delivery does not change which receivers
        // match.
        Intent intent = Companion.createEventIntent(address, getState(), event, characteristic, value);

        Log.d(TAG, "Received event " + event + " and broadcasting " + intent.getAction());
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void transitOnEvent(BleState from, BleState to, BleEvent event) {
        transitOnEvent(from, to, event, null);
    }

    public final void transitOnEvent(
            BleState from,
            final BleState to,
            BleEvent event,
            final Function1<? super Bundle, Boolean> predicate
    ) {
        ConditionalReceiver receiver = new ConditionalReceiver((context, intent) -> {
            if (address != null && !address.equals(intent != null ? intent.getStringExtra(INTENT_EXTRA_MANAGED_ADDRESS) : null)) {
                return Unit.INSTANCE;
            }

            // With a predicate, an intent with no extras is dropped before the predicate runs,
            // since getExtras then returns null; events sent without address, UUID or value
            // therefore never pass.
            if (predicate != null) {
                Bundle bundle = intent != null ? intent.getExtras() : null;
                if (bundle == null) return Unit.INSTANCE;
                if (!predicate.invoke(bundle)) return Unit.INSTANCE;
            }

            transit(to);
            return Unit.INSTANCE;
        });
        // The receiver stays registered after firing, so every later matching event transits
        // again.
        localBroadcastManager.registerReceiver(receiver, Companion.createEventFilter(from, event));
        receivers.add(receiver);
    }

    public final void transitAfter(BleState from, BleState to) {
        transitAfter(from, to, 0);
    }

    public final void transitAfter(
            BleState from,
            BleState to,
            long delayMillis
    ) {
        // Listens for arrival in from and schedules the move to to after delayMillis; even the
        // default delay of zero is posted, so the transit runs on a later message rather than
        // inside the broadcast.
        ConditionalReceiver receiver = new ConditionalReceiver(new DelayedTransit(this, to, delayMillis));
        localBroadcastManager.registerReceiver(receiver, Companion.createStateFilter(from));
        receivers.add(receiver);
    }

    public final void onStateReached(
            BleState state,
            final Function0<Unit> handler
    ) {
        ConditionalReceiver receiver = new ConditionalReceiver((context, intent) -> {
            if (address != null && !address.equals(intent != null ? intent.getStringExtra(INTENT_EXTRA_MANAGED_ADDRESS) : null)) {
                return Unit.INSTANCE;
            }
            // Runs on every broadcast of that state, not just the first, until close.
            handler.invoke();
            return Unit.INSTANCE;
        });
        localBroadcastManager.registerReceiver(receiver, Companion.createStateFilter(state));
        receivers.add(receiver);
    }

    public final void transitIf(
            BleState current,
            BleState to
    ) {
        // Unlike the receivers, this check uses the state at call time and does nothing when the
        // state differs.
        if (getState() == current) {
            transit(to);
        }
    }

    public final void transit(BleState to) {
        Log.d(TAG, "Transit: " + getState() + " -> " + to);
        // The field is set before broadcasting, so receivers reacting to the new state already see
        // it through getState.
        state = to;
        localBroadcastManager.sendBroadcast(Companion.createStateIntent(address, to));
    }

    public final void close() {
        Log.d(TAG, "Close: unregister " + receivers.size() + " broadcast receivers");
        for (BroadcastReceiver receiver : receivers) {
            // Unregistering comes first, so the CLOSED broadcast sent by transit reaches none of
            // this manager's own receivers.
            localBroadcastManager.unregisterReceiver(receiver);
        }
        transit(BleState.CLOSED);
    }

    public static final class Companion {
        private Companion() {}

        public final Intent createStateIntent(
                String address,
                BleState state
        ) {
            Intent intent = new Intent("__" + state);
            if (address != null) {
                intent.putExtra(INTENT_EXTRA_MANAGED_ADDRESS, address);
            }
            return intent;
        }

        /**
         * With no states the filter has no actions and matches nothing.
         */
        public final IntentFilter createStateFilter(BleState... states) {
            IntentFilter filter = new IntentFilter();
            for (BleState state : states) {
                filter.addAction("__" + state);
            }
            return filter;
        }

        public final Intent createEventIntent(
                String address,
                BleState state,
                BleEvent event,
                UUID characteristic,
                byte[] value
        ) {
            Intent intent = new Intent(state + "__" + event);
            if (address != null) {
                intent.putExtra(INTENT_EXTRA_MANAGED_ADDRESS, address);
            }
            if (characteristic != null) {
                intent.putExtra(INTENT_EXTRA_CHARACTERISTIC_UUID, characteristic);
            }
            if (value != null) {
                intent.putExtra(INTENT_EXTRA_CHARACTERISTIC_VALUE, value);
            }
            return intent;
        }

        public final IntentFilter createEventFilter(BleState state, BleEvent event) {
            return new IntentFilter(state + "__" + event);
        }
    }
}
