/*
 * Background task that waits "Interval" milliseconds and then carries out the action configured
 * for its click type. If the thread is interrupted during that sleep, as AsyncTask.cancel(true)
 * does, the action is skipped. Volume actions first pass CheckPremium. The feedback comes before
 * the action: a toast with the action name, a band vibration, an optional phone vibration, then
 * ButtonAction. Toasts and phone vibration are posted to the main looper, because doInBackground
 * runs on a worker thread.
 */
package pl.lanrovia.mibandmusiccontrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.Toast;

import java.util.Map;

class ButtonTask extends AsyncTask<Void, Void, Void>
{
    private Context _ctx;
    private Map<String, String> _params;
    private String _type;
    private BLE _ble;
    private boolean running = true;

    public ButtonTask(Context ctx, Map<String, String> params, String type, BLE ble) {
        _ctx = ctx;
        _params = params;
        _type = type;
        _ble = ble;
    }

    /**
     * Returns false when nothing is stored. Otherwise it shows the stored value as a toast and
     * returns true only if the value is longer than one character: "ab" gives true, while "a" and
     * "" give false.
     */
    public boolean CheckPremium(){
        boolean ism = true;
        SharedPreferences sharedPref = _ctx.getSharedPreferences("sdfglsdfsdf", Context.MODE_PRIVATE );
        String email = sharedPref.getString("sdfglsdfsdf", null);
        if(email != null) {
            ShowToast(email);
            if(email.length() > 1) ism = true;
            else ism = false;
            return ism;
        }
        return false;
    }

    /**
     * Toast needs a Looper thread, so it is posted to the main thread. Any exception while posting
     * is swallowed.
     */
    public void ShowToast(final String txt){
        try {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(_ctx, txt, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) { }
    }

    /**
     * The pattern is built inside the posted Runnable. Any failure, such as a missing vibrator
     * service, is swallowed.
     */
    public void VibratePhone(final long ms, final int i) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Vibrator vibrator = (Vibrator) _ctx.getSystemService(Context.VIBRATOR_SERVICE);
                    // No delay, then i pulses of ms with pauses of ms between them.
                    long[] pattern = new long[i * 2];
                    // For i=2 and ms=100, index 0 stays 0 and k runs from 1 to 3, giving
                    // {0,100,100,100}.
                    for (int k = 1; k < i * 2; k++) {
                        pattern[k] = ms;
                    }
                    // A repeat index of -1 plays the pattern once.
                    vibrator.vibrate(pattern, -1);
                } catch (Exception e){}
            }
        });
    }

    /**
     * Boolean.valueOf is true only for "true" in any letter case. A missing "VPoC" or any other
     * value means no phone vibration. Each pulse is fixed at 100 ms.
     */
    public void Vibrate(int i){
        if(Boolean.valueOf(_params.get("VPoC")))
            VibratePhone(100, i);
    }


    @Override
    protected void onCancelled() {
        running = false;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // "Interval" must parse as an int. NumberFormatException is not caught here.
            Thread.sleep(Integer.parseInt(_params.get("Interval")));
            if(running) {
                // The value for _type must be non-null, or equalsIgnoreCase throws
                // NullPointerException.
                if((_params.get(_type).equalsIgnoreCase("vol+") || _params.get(_type).equalsIgnoreCase("vol-")) && !CheckPremium()){
                    ShowToast(_ctx.getString(R.string.toast_only_premium));
                } else {
                    // The click count (1, 2 or 3) sets the number of vibration pulses. Any other
                    // _type does nothing.
                    switch (_type) {
                        case "Single":
                            ShowToast(_params.get(_type));
                            _ble.VibrateOnClick(1);
                            Vibrate(1);
                            new ButtonAction(_ctx, _params, _type);
                            running = false;
                            break;
                        case "Double":
                            ShowToast(_params.get(_type));
                            _ble.VibrateOnClick(2);
                            Vibrate(2);
                            new ButtonAction(_ctx, _params, _type);
                            running = false;
                            break;
                        case "Triple":
                            ShowToast(_params.get(_type));
                            _ble.VibrateOnClick(3);
                            Vibrate(3);
                            new ButtonAction(_ctx, _params, _type);
                            running = false;
                            break;
                    }
                }
            }
        } catch (InterruptedException e) {
            // An interrupt during the sleep lands here, so no action runs.
            e.printStackTrace();
        }
        return null;
    }
}
