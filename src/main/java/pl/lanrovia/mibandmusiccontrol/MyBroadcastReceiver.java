/*
 * Starts BLEService for any broadcast it receives, with a startFrom extra set to bootActivity to
 * mark where the start came from.
 */
package pl.lanrovia.mibandmusiccontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyBroadcastReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, BLEService.class);
        serviceIntent.putExtra("startFrom", "bootActivity");
        context.startService(serviceIntent);
    }
}
