/*
 * Home-screen widget provider: on every update it gives each widget instance the same layout,
 * whose button opens NfcActivity through one shared PendingIntent.
 */
package it.syvelio.android.brc.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

import it.syvelio.android.brc.NfcActivity;
import it.syvelio.android.brc.lexter.cipherlabrs30.R;

public final class BrcAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context,
                         AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        // Built once, outside the loop, because every widget id gets the same target; request code
        // 0 and flags 0 let the system hand back an existing matching PendingIntent.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, 0, NfcActivity.Companion.createIntent(context), 0);
        for (int appWidgetId : appWidgetIds) {
            // Each id gets a fresh RemoteViews, and the click goes to android.R.id.button1 in that
            // layout.
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_remove_bt_cfg);
            views.setOnClickPendingIntent(android.R.id.button1, pendingIntent);

            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
