package it.syvelio.android.brc.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

import kotlin.jvm.internal.ArrayIteratorsKt;

import it.syvelio.android.brc.NfcActivity;
import it.syvelio.android.brc.lexter.cipherlabrs30.R;

import java.util.Iterator;

public final class BrcAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context,
                         AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, 0, NfcActivity.Companion.createIntent(context), 0);
        Iterator iterator = ArrayIteratorsKt.iterator(appWidgetIds);
        while (iterator.hasNext()) {
            int appWidgetId = ((Number) iterator.next()).intValue();
            RemoteViews v2 = new RemoteViews(context.getPackageName(), R.layout.appwidget_remove_bt_cfg);
            v2.setOnClickPendingIntent(android.R.id.button1, pendingIntent);

            appWidgetManager.updateAppWidget(appWidgetId, v2);
        }
    }
}
