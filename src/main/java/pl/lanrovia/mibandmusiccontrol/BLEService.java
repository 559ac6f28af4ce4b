/*
 * Sticky Android service that holds at most one BLE instance and acts on the "startFrom" extra of
 * each start command. It can connect fresh for the app or the widget, report status, reload params
 * or send an example text. At boot, for unknown values, or with no extra at all, it restores a
 * connection depending on the saved RaS or RiB flags. A null intent or a missing extra reconnects
 * only when no instance exists and RaS is set. onDestroy disconnects and drops the instance, and
 * binding is not supported.
 */
package pl.lanrovia.mibandmusiccontrol;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.Map;

public class BLEService extends Service {

	Context context=this;

	/**
	 * Loaded here only to decide whether to restore; each BLE reads its own copy.
	 */
	public Map<String, String> _params;

	/**
	 * The single live connection; the app and widget branches disconnect it before replacing it.
	 */
	BLE ble;

	String startFrom;

	public static String CLICK_ACTIVE = "ClickActive";

	public static String CLICK_DEACTIVE = "ClickDeactive";

	private Toast toast;

	@Override
	public void onCreate() {
		super.onCreate();
		toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// Reset on each command, so the restore branches create a BLE with an empty startFrom, and
		// that instance sends no local status broadcasts.
		startFrom="";
		String status=null;
		if(intent!=null){
			status = intent.getStringExtra("startFrom");
		}
		if(status!=null){
			switch(status){
				case "mainActivity":
					startFrom=status;
					if(ble!=null){
						ble.Disconnect();
					}
					ble = new BLE(context,startFrom);
					ble.Connect();
					break;
				case "mainActivityGetStatus":
					// When not connected, the service stops itself with the same intent, which
					// runs onDestroy and its disconnect.
					if(ble!=null && ble.GetConnectionState()) {
						sendBroadcast("status", "connected");
					}
					else{
						stopService(intent);
					}
					break;
				case "mainActivityUpdateParams":
					if(ble!=null){
						ble.ReadParams();
					}
					break;
				case "mainActivityPremiumExample":
					if(ble!=null){
						ble.ShowPremiumExample();
					}
					break;
				case "bootActivity":
					SharedPreferences userData = context.getSharedPreferences("userData", Context.MODE_PRIVATE);
					String somePref = userData.getString("userData", null);
					if (somePref != null) {
						Gson gson = new Gson();
						_params = gson.fromJson(somePref, UserData.class)._params;
						if (Boolean.valueOf(_params.get("RaS"))) {//Restore after restart
							ble = new BLE(context,startFrom);
							ble.Connect();
						}
					}
					break;
				case "widgetActivity":
					startFrom=status;
					if(ble!=null){
						ble.Disconnect();
					}
					ble = new BLE(context,startFrom);
					ble.Connect();
					break;
				case "widgetGetStatus":
					if(ble!=null) {
						ble.sendToWidget( "connected");
					}
					else{
						sendToWidget();
						stopService(intent);
					}
					break;
				// Any other startFrom value restores only when RiB is set.
				default:
					SharedPreferences defaultUserData = context.getSharedPreferences("userData", Context.MODE_PRIVATE);
					String defaultDRestoreString = defaultUserData.getString("userData", null);
					if (defaultDRestoreString != null) {
						Gson gson = new Gson();
						_params = gson.fromJson(defaultDRestoreString, UserData.class)._params;
						if (Boolean.valueOf(_params.get("RiB"))) { //Restore in Background
							ble = new BLE(context,startFrom);
							ble.Connect();
						}
					}
					break;
			}
		}
		else{
			// The null check keeps a redelivered start from opening a second connection.
			if (ble == null) {
				SharedPreferences userData = context.getSharedPreferences("userData", Context.MODE_PRIVATE);
				String somePref = userData.getString("userData", null);
				if (somePref != null) {
					Gson gson = new Gson();
					_params = gson.fromJson(somePref, UserData.class)._params;
					if (Boolean.valueOf(_params.get("RaS"))) {
						ble = new BLE(context,startFrom);
						ble.Connect();
					}
				}
			}
		}
		// After the system kills the service it recreates it and calls this method with a null
		// intent, which reaches the else branch above.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if(ble!=null){
			// Set so that the disconnect status broadcast from the GATT callback reaches the
			// activity.
			ble._startFrom="mainActivity";
			ble.Disconnect();
			ble=null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Always throws, so the service can only be started, not bound.
		throw new UnsupportedOperationException("Not yet implemented");
	}

	/**
	 * The key is used both as the intent action and as the extra name.
	 */
	private void sendBroadcast(String key , String message)
	{
		Intent intent = new Intent(key);
		intent.putExtra(key, message);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Shows the inactive widget layout when no BLE instance exists to do it.
	 */
	private void sendToWidget() {
		RemoteViews view2 = new RemoteViews(context.getPackageName(), R.layout.mi_band2_widget_deactive);
		Intent intent2 = new Intent(context, MiBand2Widget.class);
		intent2.setAction(CLICK_DEACTIVE);
		PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context, 0, intent2, 0);
		view2.setOnClickPendingIntent(R.id.miband_widget, pendingIntent2);
		AppWidgetManager.getInstance(context).updateAppWidget(new ComponentName(context, MiBand2Widget.class), view2);
	}
}
