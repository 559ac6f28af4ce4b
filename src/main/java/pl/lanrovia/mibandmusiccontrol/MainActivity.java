/*
 * Settings screen flow: on creation it fills the form from the stored JSON, listens for local
 * "status" broadcasts to show the service state, and asks BLEService for its current status. Save
 * and Connect write the form back before starting the service with their request tag, Example
 * starts it without saving, and Disconnect stops it. Form views and stored keys are paired by
 * index across parallel arrays.
 */
package pl.lanrovia.mibandmusiccontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;

/**
 * The settings screen. It shows and saves UserData as Gson JSON in SharedPreferences "userData"
 * under "userData", where BLE and BLEService read it, and drives BLEService by its "startFrom"
 * extra.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * SPINNER_KEYS and SPINNER_IDS are parallel: key i is read from and shown in view i, so both
     * arrays must keep the same length and order.
     */
    private static final String[] SPINNER_KEYS = {"Single", "Double", "Triple", "MusicApp"};
    private static final int[] SPINNER_IDS = {R.id.single_sp, R.id.double_sp, R.id.triple_sp, R.id.music_app_sp};
    /**
     * Parallel to SWITCH_IDS in the same way; each switch is stored as the string "true" or
     * "false".
     */
    private static final String[] SWITCH_KEYS = {"VBoC", "VPoC", "NoC", "IgnoreFirst", "Headset", "SmT", "RaS", "RiB"};
    private static final int[] SWITCH_IDS = {R.id.vboc_sw, R.id.vpoc_sw, R.id.noc_sw, R.id.ignore_first_sw,
            R.id.headset_sw, R.id.smt_sw, R.id.ras_sw, R.id.rib_sw};

    private TextView _statusText;

    private BroadcastReceiver _statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            _statusText.setText(intent.getStringExtra("status"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        _statusText = (TextView) findViewById(R.id.status_tv);
        ShowParams();
        // Registered after _statusText is assigned, so onReceive never sees it unset.
        LocalBroadcastManager.getInstance(this).registerReceiver(_statusReceiver, new IntentFilter("status"));
        // Comes after registration because local broadcasts are not sticky, and a reply sent
        // before the receiver existed would be lost.
        StartBLEService("mainActivityGetStatus");
    }

    @Override
    protected void onDestroy() {
        // Unregistering keeps LocalBroadcastManager from holding this destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_statusReceiver);
        super.onDestroy();
    }

    private void ShowParams() {
        String somePref = getSharedPreferences("userData", Context.MODE_PRIVATE).getString("userData", null);
        // Nothing saved yet, so every view keeps its layout default.
        if (somePref == null) {
            return;
        }
        UserData userData = new Gson().fromJson(somePref, UserData.class);
        ((EditText) findViewById(R.id.mac_et)).setText(userData._params.get("Mac"));
        for (int i = 0; i < SPINNER_KEYS.length; i++) {
            Spinner spinner = (Spinner) findViewById(SPINNER_IDS[i]);
            // getPosition returns -1 for a null or unlisted value, e.g. a missing "Single" key,
            // and the spinner then keeps its default selection.
            int position = ((ArrayAdapter<String>) spinner.getAdapter()).getPosition(userData._params.get(SPINNER_KEYS[i]));
            if (position >= 0) {
                spinner.setSelection(position);
            }
        }
        // A missing Interval leaves the layout's default text in place.
        if (userData._params.get("Interval") != null) {
            ((EditText) findViewById(R.id.interval_et)).setText(userData._params.get("Interval"));
        }
        for (int i = 0; i < SWITCH_KEYS.length; i++) {
            ((CompoundButton) findViewById(SWITCH_IDS[i])).setChecked(Boolean.valueOf(userData._params.get(SWITCH_KEYS[i])));
        }
    }

    private void SaveParams() {
        // Built from scratch, so the stored JSON holds exactly the keys written below.
        UserData userData = new UserData();
        userData._params.put("Mac", ((EditText) findViewById(R.id.mac_et)).getText().toString().trim());
        for (int i = 0; i < SPINNER_KEYS.length; i++) {
            userData._params.put(SPINNER_KEYS[i], ((Spinner) findViewById(SPINNER_IDS[i])).getSelectedItem().toString());
        }
        userData._params.put("Interval", ((EditText) findViewById(R.id.interval_et)).getText().toString());
        for (int i = 0; i < SWITCH_KEYS.length; i++) {
            userData._params.put(SWITCH_KEYS[i], String.valueOf(((CompoundButton) findViewById(SWITCH_IDS[i])).isChecked()));
        }
        SharedPreferences.Editor editor = getSharedPreferences("userData", Context.MODE_PRIVATE).edit();
        editor.putString("userData", new Gson().toJson(userData));
        // apply updates the in-memory preferences at once and writes the file in the background.
        editor.apply();
    }

    private void StartBLEService(String startFrom) {
        Intent intent = new Intent(this, BLEService.class);
        // The tag tells BLEService which request this is; starting a running service delivers a
        // new start command rather than a second instance.
        intent.putExtra("startFrom", startFrom);
        startService(intent);
    }

    public void Save(View view) {
        SaveParams();
        // Saving first lets the service read the new settings when it handles the update.
        StartBLEService("mainActivityUpdateParams");
    }

    public void Connect(View view) {
        SaveParams();
        StartBLEService("mainActivity");
    }

    public void Disconnect(View view) {
        // stopService ends the service however many times it was started.
        stopService(new Intent(this, BLEService.class));
    }

    public void Example(View view) {
        StartBLEService("mainActivityPremiumExample");
    }
}
