/*
 * Robolectric tests of the settings screen, the widget help screen and a hidden screen. The
 * settings test saves a full map, opens MainActivity and checks that the views show it. It then
 * edits and saves, and reads the result back through BLE.
 */
package pl.lanrovia.mibandmusiccontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** Jobs 2, 3 and 11: widget help, settings and the hidden screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    final Application app = RuntimeEnvironment.getApplication();

    String nextStartFrom() {
        // Takes the next queued service start, so calls must match the starts in order; with none
        // queued, the call throws a null pointer.
        return shadowOf(app).getNextStartedService().getStringExtra("startFrom");
    }

    @Test
    public void settingsShowStoredValuesAndSaveEveryKey() {
        Map<String, String> stored = new HashMap<>();
        // One value for each of the fourteen keys MainActivity saves, so the map compared at the
        // end has nothing extra or missing.
        String[] pairs = {"Mac", "C8:0F:10:12:34:56", "Single", "vol-", "Double", "photo", "Triple", "none",
                "MusicApp", "Spotify", "Interval", "700", "VBoC", "true", "VPoC", "false", "NoC", "true",
                "IgnoreFirst", "false", "Headset", "true", "SmT", "false", "RaS", "true", "RiB", "false"};
        for (int i = 0; i < pairs.length; i += 2) {
            stored.put(pairs[i], pairs[i + 1]);
        }
        UserData userData = new UserData();
        userData._params.putAll(stored);
        // Stored before the activity is built, so ShowParams in onCreate finds these values.
        app.getSharedPreferences("userData", 0).edit().putString("userData", new Gson().toJson(userData)).commit();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("mainActivityGetStatus", nextStartFrom());
        assertEquals("C8:0F:10:12:34:56", ((EditText) main.findViewById(R.id.mac_et)).getText().toString());
        // Passes only if "photo" is one of the double-press spinner's entries; otherwise
        // getPosition gives -1 and the default selection stays.
        assertEquals("photo", ((Spinner) main.findViewById(R.id.double_sp)).getSelectedItem());
        assertEquals("700", ((EditText) main.findViewById(R.id.interval_et)).getText().toString());
        assertTrue(((CompoundButton) main.findViewById(R.id.headset_sw)).isChecked());

        ((EditText) main.findViewById(R.id.mac_et)).setText("C8:0F:10:AA:BB:CC");
        ((CompoundButton) main.findViewById(R.id.smt_sw)).setChecked(true);
        main.findViewById(R.id.save_button).performClick();
        assertEquals("mainActivityUpdateParams", nextStartFrom());
        stored.put("Mac", "C8:0F:10:AA:BB:CC");
        stored.put("SmT", "true");
        // BLE reads the same preference entry, so equality shows that the saved JSON round-trips
        // every key, including the two edits.
        BLE ble = new BLE(app, "");
        ble.ReadParams();
        assertEquals(stored, ble._params);

        // The example button starts the service without saving first.
        main.findViewById(R.id.example_button).performClick();
        assertEquals("mainActivityPremiumExample", nextStartFrom());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("status").putExtra("status", "connected"));
        // LocalBroadcastManager delivers through a handler on the main looper, so the text changes
        // only after the looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("connected", ((TextView) main.findViewById(R.id.status_tv)).getText().toString());
    }

    @Test
    public void widgetHelpAndHiddenScreenShow() {
        WidgetActivity help = Robolectric.buildActivity(WidgetActivity.class).setup().get();
        assertEquals(app.getString(R.string.widget_help), ((TextView) help.findViewById(R.id.widget_help)).getText().toString());
        Robolectric.buildActivity(HiddenActivity.class).setup();
        // Checks only that opening the hidden screen shows this toast text.
        assertEquals("asd", ShadowToast.getTextOfLatestToast());
    }
}
