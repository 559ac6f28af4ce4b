/*
 * Robolectric tests of the widget, with the shadow app widget manager acting as the home screen.
 * Placing a widget runs MiBand2Widget.onUpdate, the configure activity saves the widget's title,
 * and taps and deletion go through the provider's broadcasts.
 */
package pl.lanrovia.mibandmusiccontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Job 9: the home-screen widget, with ShadowAppWidgetManager as the home screen. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));

    String nextStartFrom() {
        return shadowOf(app).getNextStartedService().getStringExtra("startFrom");
    }

    @Test
    public void placingSavesTitleAndTapsConnectAndDisconnect() {
        // Creating the widget runs onUpdate, which asks the service for its status.
        int id = home.createWidget(MiBand2Widget.class, R.layout.mi_band2_widget_deactive);
        assertEquals("widgetGetStatus", nextStartFrom());
        // The configure activity reads the widget id from this extra; without it, the activity
        // cancels, as the second test checks.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        MiBand2WidgetConfigureActivity activity = Robolectric.buildActivity(MiBand2WidgetConfigureActivity.class, configure).setup().get();
        ((EditText) activity.findViewById(R.id.appwidget_text)).setText("Music");
        activity.findViewById(R.id.add_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        View widget = home.getViewFor(id);
        // The view shown for this id carries the title typed into the configure screen.
        assertEquals("Music", ((TextView) widget.findViewById(R.id.appwidget_text)).getText().toString());

        widget.findViewById(R.id.miband_widget).performClick();
        // The tap sends the widget's pending broadcast, which reaches onReceive only once the main
        // looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("widgetActivity", nextStartFrom());
        // Sends the active-layout action directly, which makes the provider stop the service.
        app.sendBroadcast(new Intent(app, MiBand2Widget.class).setAction(BLE.CLICK_ACTIVE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BLEService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setComponent(new ComponentName(app, MiBand2Widget.class)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        // After deletion, the title preference is gone and loadTitlePref falls back to the default
        // title string.
        assertEquals(app.getString(R.string.appwidget_text), MiBand2WidgetConfigureActivity.loadTitlePref(app, id));
    }

    @Test
    public void configureWithoutWidgetIdIsCanceled() {
        MiBand2WidgetConfigureActivity activity = Robolectric.buildActivity(MiBand2WidgetConfigureActivity.class).setup().get();
        // Without a widget id, the activity finishes at once with a canceled result.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
