/*
 * Provides the receiver body for transitAfter: when the watched state is broadcast for the
 * matching address, it posts a DelayedTransitTask that moves the manager to the target state.
 */
package it.syvelio.android.brc.ble;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import it.syvelio.android.brc.ble.model.BleState;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

final class DelayedTransit implements Function2<Context, Intent, Unit> {

    /**
     * Package-visible so DelayedTransitTask can copy them.
     */
    final BleStateManager manager;
    final BleState to;
    private final long delayMillis;

    DelayedTransit(BleStateManager manager, BleState to, long delayMillis) {
        this.manager = manager;
        this.to = to;
        this.delayMillis = delayMillis;
    }

    @Override
    public Unit invoke(Context context, Intent intent) {
        if (manager.getAddress() != null
                && !manager.getAddress().equals(intent != null ? intent.getStringExtra(BleStateManager.INTENT_EXTRA_MANAGED_ADDRESS) : null)) {
            return Unit.INSTANCE;
        }
        // Handler() binds to the calling thread's looper, here the main looper that
        // LocalBroadcastManager delivers on; each matching broadcast posts its own task.
        new Handler().postDelayed(new DelayedTransitTask(this), delayMillis);
        return Unit.INSTANCE;
    }
}
