/*
 * Home-screen widget provider that draws each widget in its inactive layout with its saved title,
 * and turns taps into BLEService starts or stops. onUpdate redraws every given widget and asks the
 * service for its status. onReceive first passes the standard widget broadcasts to the base class,
 * then handles the two click actions.
 */
package pl.lanrovia.mibandmusiccontrol;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * The home-screen widget. Its inactive layout connects to the band when tapped, the active one
 * (shown by BLE once connected) disconnects.
 */
public class MiBand2Widget extends AppWidgetProvider {

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Always the inactive layout; the title comes from the configure screen's per-widget
        // preference.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.mi_band2_widget_deactive);
        views.setTextViewText(R.id.appwidget_text, MiBand2WidgetConfigureActivity.loadTitlePref(context, appWidgetId));
        Intent intent = new Intent(context, MiBand2Widget.class);
        intent.setAction(BLEService.CLICK_DEACTIVE);
        // Request code 0 and one shared action give every widget the same pending broadcast;
        // onReceive does not check which widget sent it.
        views.setOnClickPendingIntent(R.id.miband_widget, PendingIntent.getBroadcast(context, 0, intent, 0));
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    private static void startBLEService(Context context, String startFrom) {
        Intent intent = new Intent(context, BLEService.class);
        intent.putExtra("startFrom", startFrom);
        context.startService(intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
        startBLEService(context, "widgetGetStatus");
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            MiBand2WidgetConfigureActivity.deleteTitlePref(context, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches the update and delete broadcasts to onUpdate and onDeleted.
        super.onReceive(context, intent);
        if (BLEService.CLICK_DEACTIVE.equals(intent.getAction())) {
            // "widgetActivity" starts a connection; the other click action stops the service
            // instead.
            startBLEService(context, "widgetActivity");
        } else if (BLEService.CLICK_ACTIVE.equals(intent.getAction())) {
            context.stopService(new Intent(context, BLEService.class));
        }
    }
}
