package pl.lanrovia.mibandmusiccontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Jobs 4 to 8 and 10: the band link, with Robolectric's Bluetooth shadows as the band. */
@RunWith(RobolectricTestRunner.class)
public class BandLinkTest {
    static final String MAC = "C8:0F:10:12:34:56";
    final Application app = RuntimeEnvironment.getApplication();
    final BluetoothGattCharacteristic button = characteristic("00000010-0000-3512-2118-0009af100700");
    final BluetoothGattCharacteristic vibrate = characteristic("00002A06-0000-1000-8000-00805f9b34fb");
    final BluetoothGattCharacteristic text = characteristic("00002A46-0000-1000-8000-00805f9b34fb");
    final BluetoothGattCharacteristic textEnable = characteristic("00000003-0000-3512-2118-0009af100700");
    ServiceController<BLEService> service;

    static BluetoothGattCharacteristic characteristic(String uuid) {
        return new BluetoothGattCharacteristic(UUID.fromString(uuid), BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    /** Saves settings as MainActivity does; keyValues override the defaults. */
    void saveParams(String... keyValues) {
        UserData userData = new UserData();
        String[] defaults = {"Mac", MAC, "Single", "next", "Double", "previous", "Triple", "play/pause",
                "MusicApp", "Default player", "Interval", "250"};
        for (String[] pairs : new String[][]{defaults, keyValues}) {
            for (int i = 0; i < pairs.length; i += 2) {
                userData._params.put(pairs[i], pairs[i + 1]);
            }
        }
        app.getSharedPreferences("userData", 0).edit().putString("userData", new Gson().toJson(userData)).commit();
    }

    /** Plays Android's part: runs the service commands and stops that the app asked for. */
    void host() {
        while (true) {
            if (shadowOf(app).getNextStoppedService() != null && service != null) {
                service.destroy();
                service = null;
                idle();
            }
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            if (service == null) {
                service = Robolectric.buildService(BLEService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
            idle();
        }
    }

    void start(String startFrom) {
        app.startService(new Intent(app, BLEService.class).putExtra("startFrom", startFrom));
        host();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<BluetoothGatt> gatts() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).getBluetoothGatts();
    }

    BluetoothGatt gatt() {
        return gatts().get(gatts().size() - 1);
    }

    /** The band comes in range: it offers its service and reports the connection. */
    void connectBand() {
        BluetoothGattService band = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        button.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        for (BluetoothGattCharacteristic c : new BluetoothGattCharacteristic[]{button, vibrate, text, textEnable}) {
            band.addCharacteristic(c);
        }
        shadowOf(gatt()).addDiscoverableService(band);
        shadowOf(gatt()).notifyConnection(MAC);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Saves the settings, connects from the settings screen's start command, and brings the band in range. */
    void connectWith(String... keyValues) {
        saveParams(keyValues);
        start("mainActivity");
        connectBand();
    }

    /** Presses the band's button count times in quick succession, then waits for the press's action. */
    void press(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            shadowOf(gatt()).getGattCallback().onCharacteristicChanged(gatt(), button);
            Thread.sleep(10);
        }
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        idle();
    }

    List<Integer> mediaKeys() {
        List<Integer> keys = new ArrayList<>();
        for (KeyEvent event : shadowOf(app.getSystemService(AudioManager.class)).getDispatchedMediaKeyEvents()) {
            keys.add(event.getKeyCode());
        }
        return keys;
    }

    static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    @Test
    public void settingsScreenConnectsShowsStatusAndDisconnects() {
        saveParams();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        host();
        main.findViewById(R.id.connect_button).performClick();
        host();
        assertEquals(1, gatts().size());

        connectBand();
        TextView status = main.findViewById(R.id.status_tv);
        assertEquals("connected", status.getText().toString());
        main.findViewById(R.id.connect_button).performClick();
        host();
        assertTrue(shadowOf(gatts().get(0)).isClosed());
        connectBand();
        MainActivity reopened = Robolectric.buildActivity(MainActivity.class).setup().get();
        host();
        assertEquals("connected", ((TextView) reopened.findViewById(R.id.status_tv)).getText().toString());

        main.findViewById(R.id.disconnect_button).performClick();
        host();
        assertEquals("disconnected", status.getText().toString());
        assertTrue(shadowOf(gatt()).isClosed());
    }

    @Test
    public void badMacOrNoSettingsShowToast() {
        start("mainActivity");
        assertEquals(app.getString(R.string.toast_set_correct_mac), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        saveParams("Mac", "12:34");
        start("mainActivity");
        assertEquals(app.getString(R.string.toast_set_correct_mac), ShadowToast.getTextOfLatestToast());
        assertTrue(gatts().isEmpty());
        start("mainActivityPremiumExample");
    }

    @Test
    public void connectEnablesButtonNotificationsAndVibratesBand() {
        connectWith("NoC", "true");
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, button.getDescriptors().get(0).getValue());
        assertArrayEquals(bytes(0xff, 0x64, 0, 0, 0, 1), vibrate.getValue());
    }

    @Test
    public void pressesGroupIntoSingleDoubleAndTriple() throws InterruptedException {
        connectWith("VBoC", "true", "VPoC", "true");
        press(1);
        assertEquals("next", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(bytes(0xff, 0x64, 0, 0, 0, 1), vibrate.getValue());
        assertTrue(shadowOf(app.getSystemService(android.os.Vibrator.class)).isVibrating());
        press(2);
        press(3);
        assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_NEXT,
                KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PREVIOUS,
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE), mediaKeys());
    }

    @Test
    public void spotifyGetsAnOrderedMediaButtonBroadcast() throws InterruptedException {
        connectWith("MusicApp", "Spotify");
        press(1);
        Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_BUTTON, sent.getAction());
        assertEquals("com.spotify.music", sent.getComponent().getPackageName());
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, sent.<KeyEvent>getParcelableExtra(Intent.EXTRA_KEY_EVENT).getKeyCode());
        assertTrue(mediaKeys().isEmpty());
    }

    @Test
    public void volumeActionsNeedPremium() throws InterruptedException {
        connectWith("Single", "vol+");
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        press(1);
        assertEquals(app.getString(R.string.toast_only_premium), ShadowToast.getTextOfLatestToast());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        app.getSharedPreferences("sdfglsdfsdf", 0).edit().putString("sdfglsdfsdf", "paid@example.org").commit();
        press(1);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void ignoreFirstAndHeadsetHoldPressesBack() throws InterruptedException {
        connectWith("IgnoreFirst", "true", "Headset", "true");
        press(1);
        assertTrue(mediaKeys().isEmpty());
        app.sendStickyBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        press(1);
        assertTrue(mediaKeys().isEmpty());
        Thread.sleep(300);
        press(1);
        assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_NEXT), mediaKeys());
    }

    @Test
    public void songTitleAfterPressReachesBand() throws InterruptedException {
        Intent bind = new Intent(RemoteControlService.BIND_RC_CONTROL_SERVICE).setPackage(app.getPackageName());
        RemoteControlService rcService = Robolectric.buildService(RemoteControlService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, RemoteControlService.class), rcService.onBind(bind));
        connectWith("SmT", "true", "Single", "none");
        press(1);
        // The host makes the playing app's session the remote controller's top transport.
        MediaController controller = new MediaController(app, new MediaSession(app, "player").getSessionToken());
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(rcService, "mRemoteController"),
                "updateController", ReflectionHelpers.ClassParameter.from(MediaController.class, controller));
        shadowOf(controller).executeOnMetadataChanged(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, "A title of more than eighteen characters").build());
        idle();
        assertArrayEquals("\u0005\u0001A title of more t.".getBytes(), shadowOf(gatt()).getLatestWrittenBytes());
        assertArrayEquals(bytes(6, 0x10, 0, 1, 1), textEnable.getValue());

        start("mainActivityPremiumExample");
        assertArrayEquals("\u0005\u0001SongTitleOnChange".getBytes(), shadowOf(gatt()).getLatestWrittenBytes());
    }

    @Test
    public void keepAliveReconnectsLostLink() {
        connectWith();
        shadowOf(gatt()).notifyDisconnection(MAC);
        shadowOf(gatt()).setGattCallback(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertEquals(2, gatts().size());
        // One keep-alive run stays pending, not one more per reconnect.
        assertEquals(1, ((ShadowPausedMessageQueue) shadowOf(Looper.getMainLooper().getQueue())).internalGetSize());
    }

    @Test
    public void restoreAfterRestartFollowsRasAndRib() {
        saveParams("RaS", "true");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        host();
        assertEquals(1, gatts().size());

        Robolectric.buildService(BLEService.class).create().get().onStartCommand(null, 0, 1);
        assertEquals(2, gatts().size());

        start("other");
        assertEquals(2, gatts().size());
        saveParams("RiB", "true");
        start("other");
        assertEquals(3, gatts().size());
    }
}
