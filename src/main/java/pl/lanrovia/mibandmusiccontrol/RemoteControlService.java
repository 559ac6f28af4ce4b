/*
 * Notification listener that also serves as a bound service. A bind with BIND_RC_CONTROL_SERVICE
 * returns a local binder that hands out the service object; any other bind gets the listener's own
 * binding. A client then calls setRemoteControllerEnabled to register a RemoteController with
 * AudioManager, and setClientUpdateListener to receive its updates. The two calls can come in
 * either order, because each forwarded update checks for a listener only when it arrives.
 */
package pl.lanrovia.mibandmusiccontrol;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RemoteController;
import android.os.Binder;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;

/**
 * Notification listener that, once the user grants notification access, may watch the playing
 * media. BLE binds it by BIND_RC_CONTROL_SERVICE and takes the song metadata from its
 * RemoteController.
 */
public class RemoteControlService extends NotificationListenerService {
    public static final String BIND_RC_CONTROL_SERVICE = "pl.lanrovia.mibandmusiccontrol.BIND_RC_CONTROL_SERVICE";

    /**
     * Local binder, usable only by clients in the same process, since getService returns the
     * object itself.
     */
    private final IBinder mBinder = new RCBinder();
    private RemoteController mRemoteController;
    /**
     * Null until setClientUpdateListener is called; updates that arrive before then are dropped.
     */
    private RemoteController.OnClientUpdateListener mExternalClientUpdateListener;

    public class RCBinder extends Binder {
        public RemoteControlService getService() {
            return RemoteControlService.this;
        }
    }

    /** Hands each client update on to the listener that setClientUpdateListener set, if any. */
    private final RemoteController.OnClientUpdateListener mClientUpdateListener = new RemoteController.OnClientUpdateListener() {
        @Override
        public void onClientChange(boolean clearing) {
            if (mExternalClientUpdateListener != null) {
                mExternalClientUpdateListener.onClientChange(clearing);
            }
        }

        @Override
        public void onClientPlaybackStateUpdate(int state) {
            if (mExternalClientUpdateListener != null) {
                mExternalClientUpdateListener.onClientPlaybackStateUpdate(state);
            }
        }

        @Override
        public void onClientPlaybackStateUpdate(int state, long stateChangeTimeMs, long currentPosMs, float speed) {
            if (mExternalClientUpdateListener != null) {
                mExternalClientUpdateListener.onClientPlaybackStateUpdate(state, stateChangeTimeMs, currentPosMs, speed);
            }
        }

        @Override
        public void onClientTransportControlUpdate(int transportControlFlags) {
            if (mExternalClientUpdateListener != null) {
                mExternalClientUpdateListener.onClientTransportControlUpdate(transportControlFlags);
            }
        }

        @Override
        public void onClientMetadataUpdate(RemoteController.MetadataEditor metadataEditor) {
            if (mExternalClientUpdateListener != null) {
                mExternalClientUpdateListener.onClientMetadataUpdate(metadataEditor);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        if (BIND_RC_CONTROL_SERVICE.equals(intent.getAction())) {
            return mBinder;
        }
        // Other binds, such as the system's bind for notification access, get the base class's
        // binder.
        return super.onBind(intent);
    }

    public void setRemoteControllerEnabled(Context context) {
        // Updates can flow only after this runs. The controller delivers to mClientUpdateListener
        // and not directly to the external listener, so that listener can be swapped later.
        mRemoteController = new RemoteController(context, mClientUpdateListener);
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).registerRemoteController(mRemoteController);
    }

    public void setClientUpdateListener(RemoteController.OnClientUpdateListener listener) {
        // Passing null stops the forwarding without touching the controller.
        mExternalClientUpdateListener = listener;
    }
}
