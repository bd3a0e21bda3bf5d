/*
 * Lets a Kotlin function act as a BroadcastReceiver: each broadcast's context and intent go
 * straight to the stored function, and its Unit result is dropped.
 */
package it.syvelio.android.brc.i;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Runs the function it was built with for each broadcast; the function decides whether to act.
 */
public final class ConditionalReceiver extends BroadcastReceiver {

    /**
     * Called for every broadcast the receiver is registered for; any filtering is up to the
     * function.
     */
    private final Function2<? super Context, ? super Intent, Unit> onReceive;

    public ConditionalReceiver(Function2<? super Context, ? super Intent, Unit> onReceive) {
        this.onReceive = onReceive;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        onReceive.invoke(context, intent);
    }
}
