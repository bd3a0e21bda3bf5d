/*
 * Performs the delayed step of transitAfter, calling transit without rechecking the manager's
 * state when it runs.
 */
package it.syvelio.android.brc.ble;

import it.syvelio.android.brc.ble.model.BleState;

final class DelayedTransitTask implements Runnable {

    private final BleStateManager manager;
    private final BleState to;

    DelayedTransitTask(DelayedTransit options) {
        manager = options.manager;
        to = options.to;
    }

    @Override
    public final void run() {
        manager.transit(to);
    }
}
