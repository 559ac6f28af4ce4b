/*
 * Connects to a band over Bluetooth GATT using the MAC address saved in preferences, enables
 * notifications on one characteristic, and turns each incoming notification into a single, double
 * or triple click task by timing the gaps between presses. Every outgoing write (vibration, text)
 * searches all discovered services for its target characteristic. Sending text takes two steps:
 * PrepereTextNoti stores the text and writes an enable value, and when that write completes
 * onCharacteristicWrite calls SendTextNotification. When the SmT flag is on, it binds
 * RemoteControlService and pushes a new song title to the band shortly after a press. After
 * Connect, a main-looper handler rechecks the connection every 120 seconds, and status changes go
 * to local broadcasts and to the home-screen widget.
 */
package pl.lanrovia.mibandmusiccontrol;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteController;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.gson.Gson;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class BLE extends BLEService {
	private BluetoothAdapter _mBluetoothAdapter;
	private BluetoothGatt _mGatt;
	private BluetoothDevice _mBluetoothDevice;
	private Context _ctx;
	/**
	 * Gets one timestamp per counted press, newest at size-1; the click logic reads only the last
	 * three entries.
	 */
	private List<Long> _eventList;
	/**
	 * The latest task of each kind is kept so that a longer click sequence can cancel the task
	 * started by the shorter one just before it.
	 */
	private ButtonTask _singleTask;
	private ButtonTask _doubleTask;
	private ButtonTask _tripleTask;
	/**
	 * Characteristic whose notifications are treated as button presses in onCharacteristicChanged.
	 */
	private UUID _charUuid;
	private UUID _vibreUuid;
	private UUID _textNotiUuid;
	/**
	 * Written by PrepereTextNoti; completion of a write to it is what triggers
	 * SendTextNotification.
	 */
	private UUID _textNotiEnableUuid;
	/**
	 * Descriptor that onServicesDiscovered sets to ENABLE_NOTIFICATION_VALUE; its write completion
	 * drives onDescriptorWrite.
	 */
	private UUID _descUuid;
	/**
	 * String map loaded from saved UserData; flags are read with Boolean.valueOf, so a missing key
	 * counts as false, while Interval goes through Integer.parseInt and must be present.
	 */
	public Map<String, String> _params;
	public static final String START_REMOTE_CONTROLLER_ACTION = "pl.lanrovia.mibandmusiccontrol.START_REMOTE_CONTROLLER";
	protected RemoteControlService mRCService;
	protected boolean mBound = false;
	public String currentSongArtist;
	public String currentSongTitle;
	/**
	 * Time of the last counted press; metadata updates within 5000 ms of it may push the new title
	 * to the band.
	 */
	public long currentClickTime;
	/**
	 * Text waiting between the enable write and its completion; empty means nothing follows the
	 * enable write.
	 */
	public String currentTextToSend;
	public Handler handler;
	/**
	 * Local broadcasts are sent only when this equals "mainActivity" (ignoring case).
	 */
	public String _startFrom;
	public boolean connectionStatus;
	/**
	 * Lets the anonymous GATT callback hand this instance to each ButtonTask.
	 */
	public BLE _ble;

	/* SONG TITLE */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Bound to RemoteControlService, cast the IBinder and get
			// the service instance
			RemoteControlService.RCBinder binder = (RemoteControlService.RCBinder) service;
			mRCService = binder.getService();
			// Enabling the controller and registering the listener are what make
			// onClientMetadataUpdate fire.
			mRCService.setRemoteControllerEnabled(_ctx);
			mRCService.setClientUpdateListener(mClientUpdateListener);
			mBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Clearing the flag lets Connect try to bind again.
			mBound = false;
		}

	};

	private RemoteController.OnClientUpdateListener mClientUpdateListener = new RemoteController.OnClientUpdateListener() {

		@Override
		public void onClientPlaybackStateUpdate(int state, long stateChangeTimeEs, long currentPosMs, float speed) {

		}

		@Override
		public void onClientTransportControlUpdate(int transportControlFlags) {

		}

		@Override
		public void onClientPlaybackStateUpdate(int state) {

		}

		@Override
		public void onClientMetadataUpdate(RemoteController.MetadataEditor metadataEditor) {
			long nowTime = System.currentTimeMillis();
			String nowArtist = metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "");
			String nowTitle = metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_TITLE, "");

			// Example: a press at time t and new metadata at t+3000 push the title if SmT is on;
			// the same change at t+6000 is only stored. A title equal to the stored one is never
			// resent.
			if ((nowTime - currentClickTime < 5000) && !nowTitle.isEmpty() && !nowTitle.equalsIgnoreCase(currentSongTitle)) {
				if (Boolean.valueOf(_params.get("SmT"))) {
					SendSongToBand(nowTitle);
				}
			}

			// Stored on every update, so the comparison above always uses the previous track.
			currentSongArtist = nowArtist;
			currentSongTitle = nowTitle;
		}

		@Override
		public void onClientChange(boolean clearing) {

		}
	};

	Runnable updateData = new Runnable() {
		@Override
		public void run() {
			// The RSSI probe fails, so the existing gatt is asked to reconnect first; a fresh
			// Connect runs only when there is no gatt or connect() refuses.
			if (!GetConnectionState()) {
				if (_mGatt==null || !_mGatt.connect()) {
					Connect();
				}
			}
			// Connect may have posted it already; only one run stays pending.
			handler.removeCallbacks(updateData);
			handler.postDelayed(updateData, 120000);
		};
	};

	public BLE(Context ctx,String startFrom) {
		_ctx = ctx;
		_eventList = new ArrayList<Long>();
		_charUuid = UUID.fromString("00000010-0000-3512-2118-0009af100700");
		_vibreUuid = UUID.fromString("00002A06-0000-1000-8000-00805f9b34fb");
		_textNotiUuid = UUID.fromString("00002A46-0000-1000-8000-00805f9b34fb");
		_textNotiEnableUuid = UUID.fromString("00000003-0000-3512-2118-0009af100700");
		_descUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
		_startFrom = startFrom;
		connectionStatus=false;

		// Bind errors are swallowed so that construction always completes.
		try {
			if (!(mBound) && _params != null && Boolean.valueOf(_params.get("SmT"))) {
				Intent i = new Intent(RemoteControlService.BIND_RC_CONTROL_SERVICE);
				i.setPackage("pl.lanrovia.mibandmusiccontrol");
				_ctx.bindService(i, mConnection, Context.BIND_AUTO_CREATE);
			}
		} catch (Exception e) {
			//Do nothing...
		}

		_ble=this;
	}

	/**
	 * True only when the calling process or this one holds the storage permission.
	 */
	private boolean checkWriteExternalPermission() {

		String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
		int res = _ctx.checkCallingOrSelfPermission(permission);
		return (res == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * Posted to the main looper so that it can be called from GATT callback threads.
	 */
	public void ShowToast(String txt)
	{
		Handler h = new Handler(Looper.getMainLooper());
		h.post(new Runnable() {
			public void run() {
				Toast.makeText(_ctx, txt, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Reloads the JSON stored under "userData". When nothing is saved, _params keeps its old
	 * value, and a null value makes Connect fail into its MAC toast.
	 */
	public void ReadParams()
	{
		SharedPreferences userData = _ctx.getSharedPreferences("userData", Context.MODE_PRIVATE);
		String somePref = userData.getString("userData", null);
		if (somePref != null) {
			Gson gson = new Gson();
			_params = gson.fromJson(somePref, UserData.class)._params;
		}
	}

	public void SetStatusText(String txt) {

	}

	/**
	 * The key is used both as the intent action and as the extra name; the send is posted to the
	 * main thread.
	 */
	private void sendBroadcast(final String key , final String value)
	{
		if (_startFrom.equalsIgnoreCase("mainActivity")) {
			try {
				Handler h = new Handler(Looper.getMainLooper());
				h.post(new Runnable() {
					public void run() {
						Intent intent = new Intent(key);
						intent.putExtra(key, value);
						LocalBroadcastManager.getInstance(_ctx).sendBroadcast(intent);
					}
				});
			} catch (Exception e) {}
		}
	}

	public static String CLICK_ACTIVE = "ClickActive";
	public static String CLICK_DEACTIVE = "ClickDeactive";

	/**
	 * Swaps the widget to the active or inactive layout and points its click at a broadcast
	 * carrying CLICK_ACTIVE or CLICK_DEACTIVE; any other status string does nothing.
	 */
	public void sendToWidget( final String status) {
		try {
			Handler h = new Handler(Looper.getMainLooper());
			h.post(new Runnable() {
				@Override
				public void run() {
					switch (status) {
						case "connected":

							RemoteViews view1 = new RemoteViews(_ctx.getPackageName(), R.layout.mi_band2_widget_active);
							Intent intent1 = new Intent(_ctx, MiBand2Widget.class);
							intent1.setAction(CLICK_ACTIVE);
							PendingIntent pendingIntent1 = PendingIntent.getBroadcast(_ctx, 0, intent1, 0);
							view1.setOnClickPendingIntent(R.id.miband_widget, pendingIntent1);
							AppWidgetManager.getInstance(_ctx).updateAppWidget(new ComponentName(_ctx, MiBand2Widget.class), view1);

							break;
						case "disconnected":
							RemoteViews view2 = new RemoteViews(_ctx.getPackageName(), R.layout.mi_band2_widget_deactive);
							Intent intent2 = new Intent(_ctx, MiBand2Widget.class);
							intent2.setAction(CLICK_DEACTIVE);
							PendingIntent pendingIntent2 = PendingIntent.getBroadcast(_ctx, 0, intent2, 0);
							view2.setOnClickPendingIntent(R.id.miband_widget, pendingIntent2);
							AppWidgetManager.getInstance(_ctx).updateAppWidget(new ComponentName(_ctx, MiBand2Widget.class), view2);

							break;
					}
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * Steps: reload params, validate the MAC, open GATT, bind the remote control service when SmT
	 * is on, then start the 120 s check. Any exception, including a null _params or an address
	 * that getRemoteDevice rejects, ends in the MAC toast.
	 */
	public void Connect()
	{
		try {
			ReadParams();
			String mac = _params.get("Mac");

			if (!ValidateMac(mac)) {
				ShowToast(_ctx.getString(R.string.toast_set_correct_mac));
			} else {

				_mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				_mBluetoothDevice = _mBluetoothAdapter.getRemoteDevice(mac);
				// With autoConnect set to true, the stack connects whenever the band comes into
				// range instead of failing at once.
				_mGatt = _mBluetoothDevice.connectGatt(_ctx, true, gattCallback);
			}

			if (!(mBound) && _params != null && Boolean.valueOf(_params.get("SmT"))) {
				Intent i = new Intent(RemoteControlService.BIND_RC_CONTROL_SERVICE);
				i.setPackage("pl.lanrovia.mibandmusiccontrol");
				_ctx.bindService(i, mConnection, Context.BIND_AUTO_CREATE);
			}

			// The handler is created here, so updateData and Disconnect depend on Connect having
			// run.
			handler=new Handler(_ctx.getMainLooper());
			handler.postDelayed(updateData, 120000);
		} catch (Exception e) {
			ShowToast(_ctx.getString(R.string.toast_set_correct_mac));
		}
	}

	/**
	 * Uses the RSSI read request as a liveness probe: true when the request could be started,
	 * false when there is no gatt or device yet.
	 */
	public Boolean GetConnectionState()
	{
		if (_mGatt != null && _mBluetoothDevice != null) {
			return _mGatt.readRemoteRssi();
		}
		return false;
	}

	/**
	 * Only asks for a disconnect; the gatt is closed later, in onConnectionStateChange on
	 * STATE_DISCONNECTED. The periodic check and the service binding are stopped here as well.
	 */
	public void Disconnect()
	{
		if (_mGatt != null) {
			_mGatt.disconnect();
		}

		if (handler != null) {
			handler.removeCallbacks(updateData);
		}

		if (mBound) {
			_ctx.unbindService(mConnection);
			mBound = false;
		}
	}

	public void PrepereTextNoti(String txt)
	{
		// Stored before the write so that the write-completion callback finds it.
		currentTextToSend=txt;
		if (_mGatt == null) {
			return;
		}
		for (BluetoothGattService serv : _mGatt.getServices()) {
			String enableHex = "0610000101";
			// BigInteger.toByteArray drops leading zero bytes, so this conversion keeps every byte
			// only because the string does not start with 00.
			byte[] enableValue = new BigInteger(enableHex, 16).toByteArray();
			BluetoothGattCharacteristic charac = serv.getCharacteristic(_textNotiEnableUuid);
			if (charac != null) {
				charac.setValue(enableValue);
				_mGatt.writeCharacteristic(charac);
			}
		}
	}

	public void ShowPremiumExample()
	{
		// Sends a fixed text through the same enable-then-send path.
		PrepereTextNoti("SongTitleOnChange");
	}

	/**
	 * Vibrates the phone, not the band. Example: count 2 and ms 200 give the pattern
	 * [0,200,200,200], and -1 means it plays once.
	 */
	public void VibratePhone(final long ms,final int count)
	{
		try {
			Handler h = new Handler(Looper.getMainLooper());
			h.post(new Runnable() {
				public void run() {

					// No delay, then count pulses of ms with pauses of ms between them.
					long[] repeat = new long[count * 2];
					for (int i = 1; i < count * 2; i++) {
						repeat[i] = ms;
					}
					((Vibrator) _ctx.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(repeat, -1);
				}
			});
		} catch (Exception e1) {
		}
	}

	/**
	 * Builds a six-byte message: 0xff, span as a 16-bit little-endian value, a second 16-bit
	 * little-endian value that is nonzero only when count > 1, then count as one byte. Example:
	 * span 100 gives 0x64 0x00. Any exception, such as having no gatt yet, is swallowed.
	 */
	public void SendVibrate(int span, int count)
	{
		int vibrate = 0;
		if (count > 1) {
			vibrate = 2131099738;
		} else {
			vibrate = 0;
		}
		try {
			byte[] msg = new byte[]{(byte) 0xff, (byte) (span & 0xff), (byte) ((span >> 8) & 0xff), (byte) (vibrate & 0xff), (byte) ((vibrate >> 8) & 0xff), (byte) count};

			for (BluetoothGattService serv : _mGatt.getServices()) {
				BluetoothGattCharacteristic charac = serv.getCharacteristic(_vibreUuid);
				if (charac != null) {
					charac.setValue(msg);
					_mGatt.writeCharacteristic(charac);
				}
			}
		} catch (Exception e2) {
		}
	}

	/**
	 * Payload is the two header bytes followed by the text in the platform default charset; for
	 * example, "Hi" becomes 05 01 48 69.
	 */
	public void SendTextNotification(String text)
	{
		byte[] header = new byte[]{0x05, 0x01};
		byte[] textBytes = text.getBytes();
		byte[] payload = new byte[header.length + textBytes.length];

		System.arraycopy(header, 0, payload, 0, header.length);
		System.arraycopy(textBytes, 0, payload, header.length, textBytes.length);

		for (BluetoothGattService serv : _mGatt.getServices()) {
			BluetoothGattCharacteristic charac = serv.getCharacteristic(_textNotiUuid);
			if (charac != null) {
				charac.setValue(payload);
				_mGatt.writeCharacteristic(charac);
			}
		}
		// Cleared so that a later enable write with no new text does not resend this one.
		currentTextToSend="";
	}

	/**
	 * Titles longer than 18 characters become their first 17 characters plus "."; for example, a
	 * 20-character title becomes 18 characters. An empty title sends nothing.
	 */
	public void SendSongToBand(String txt)
	{
		if (!txt.isEmpty()) {
			String toShow;
			if (txt.length() <= 18) {
				toShow = txt;
			} else {
				toShow = txt.substring(0, 17) + ".";
			}

			// the text itself is sent once the enable write has completed
			PrepereTextNoti(toShow);
		}
	}

	public void VibrateOnClick(int count)
	{
		if (Boolean.valueOf(_params.get("VBoC"))) {
			// Both the span (100) and the count go to the band, not to the phone vibrator.
			SendVibrate(100, count);
		}
	}

	/**
	 * Accepts six hex pairs separated by ':' or '-', including mixed separators. A null input
	 * throws inside matcher(), which Connect catches.
	 */
	public boolean ValidateMac(String macToValidate) {
		Pattern p = Pattern.compile("^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$");
		Matcher m = p.matcher(macToValidate);
		return m.find();
	}


	public boolean isHeadsetConnected() {

		AudioManager mAudioManager;
		try {
			mAudioManager = (AudioManager) _ctx.getSystemService(Context.AUDIO_SERVICE);
		} catch (Exception e) {
			return false;
		}
		try {
			// check headset jack
			IntentFilter iFilter = new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);
			// Registering a null receiver returns the last sticky headset broadcast, where state 1
			// means plugged in. Each check that fails is treated as not connected, and the next
			// check is tried.
			Intent intent = _ctx.registerReceiver(null, iFilter);
			int state = intent.getIntExtra("state", 0);
			if (state == 1) {
				return true;
			}
		} catch (Exception e) {
		}

		try {
			// check BT A2DP device
			if (mAudioManager.isBluetoothA2dpOn()) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
			Log.i("onConnectionStateChange", "Status: " + status);
			switch (newState) {
				case BluetoothProfile.STATE_CONNECTED:
					// Discovery must come first; notification setup happens once
					// onServicesDiscovered runs.
					bluetoothGatt.discoverServices();
					connectionStatus = true;
					Log.i("gattCallback", "STATE_CONNECTED");
					ShowToast("connected");
					sendBroadcast("status", "connected");
					sendToWidget("connected");
					break;
				case BluetoothProfile.STATE_DISCONNECTED:
					Log.e("gattCallback", "STATE_DISCONNECTED");
					ShowToast("disconnected");
					connectionStatus = false;
					sendBroadcast("status", "disconnected");
					sendToWidget( "disconnected");
					// Closing releases the client object once the link is down.
					_mGatt.close();
					break;
				default:
					Log.e("gattCallback", "STATE_OTHER");
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			List<BluetoothGattService> services = gatt.getServices();
			for (BluetoothGattService serv : services) {
				BluetoothGattCharacteristic charac = serv.getCharacteristic(_charUuid);
				if (charac != null) {
					gatt.setCharacteristicNotification(charac, true);
					for (BluetoothGattDescriptor desc : charac.getDescriptors()) {
						if (desc.getUuid().equals(_descUuid)) {
							desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
							gatt.writeDescriptor(desc);
						}
					}
				}
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if (descriptor != null) {
				if (descriptor.getUuid().toString().equalsIgnoreCase(_descUuid.toString())) {
					if (Boolean.valueOf(_params.get("NoC"))) {
						SendVibrate(100, 1);
					}

					Handler handler = new Handler(_ctx.getMainLooper());
					Runnable r = new Runnable() {
						public void run() {
							PrepereTextNoti("");
						}
					};
					handler.postDelayed(r, 500);
				}
			}
		};

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
			if (characteristic != null) {
				if (characteristic.getUuid().toString().equalsIgnoreCase(_charUuid.toString())) {
					boolean ignoreFirstClick = Boolean.valueOf(_params.get("IgnoreFirst"));
					boolean worksOnlyWhenHeadset = Boolean.valueOf(_params.get("Headset"));
					boolean isHeadsetConnected = false;
					if (worksOnlyWhenHeadset) {
						isHeadsetConnected = isHeadsetConnected();
					}

					if ((!worksOnlyWhenHeadset) || (worksOnlyWhenHeadset && isHeadsetConnected)) {
						long current = System.currentTimeMillis();
						currentClickTime = current;
						int interval = Integer.parseInt(_params.get("Interval"));
						_eventList.add(current);
						int size = _eventList.size();
						// && binds tighter than ||, so with IgnoreFirst off every press passes.
						if ((!ignoreFirstClick || size != 1 && _eventList.get(size - 1) - _eventList.get(size - 2) <= 5000)) {
							if (size > 2 && _eventList.get(size - 1) - _eventList.get(size - 2) < interval && _eventList.get(size - 2) - _eventList.get(size - 3) < interval) {
								if (_doubleTask != null) {
									_doubleTask.cancel(true);
								}
								_tripleTask = new ButtonTask(_ctx, _params, "Triple",_ble);
								_tripleTask.execute();
							} else if (size > 1 && _eventList.get(size - 1) - _eventList.get(size - 2) < interval) {
								if (_singleTask != null) {
									_singleTask.cancel(true);
								}
								_doubleTask = new ButtonTask(_ctx, _params, "Double",_ble);
								_doubleTask.execute();
							} else {
								_singleTask = new ButtonTask(_ctx, _params, "Single",_ble);
								_singleTask.execute();
							}
						}
					}
				}
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

			if (characteristic != null) {
				if (characteristic.getUuid().toString().equalsIgnoreCase(_textNotiEnableUuid.toString())) {
					if (!currentTextToSend.isEmpty()) {
						SendTextNotification(currentTextToSend); // send new notification
					}
				}
			}
		}
	};
}
