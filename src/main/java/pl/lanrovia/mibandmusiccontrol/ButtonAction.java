/*
 * Turns a click type ("Single", "Double" or "Triple") into a media or volume action, and does it
 * at once in the constructor. The constructor reads the action name stored under that click type
 * and the player name stored under "MusicApp". EventAction then dispatches on both names. For
 * "Spotify" the media key goes to that app's own receiver as a broadcast; for any other player,
 * key events go through AudioManager to the current media session. Volume steps go to the music
 * stream whatever the player.
 */
package pl.lanrovia.mibandmusiccontrol;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import java.util.Map;

class ButtonAction {
    private Context _ctx;
    private Map<String, String> _params;

    /**
     * Building the object is what performs the action, on the caller's thread. An action value
     * other than the three click types does nothing. _params must hold non-null values for the
     * click type and, for the three media actions, for "MusicApp": a switch on a null String
     * throws NullPointerException.
     */
    public ButtonAction(Context ctx, Map<String, String> params, String action){
        this._params = params;
        this._ctx = ctx;

        switch (action) {
            case "Single": EventAction(_params.get("Single"), _params.get("MusicApp")); break;
            case "Double": EventAction(_params.get("Double"), _params.get("MusicApp")); break;
            case "Triple": EventAction(_params.get("Triple"), _params.get("MusicApp")); break;
        }
    }
    /**
     * "next", "previous" and "play/pause" each pick a media keycode, and "vol+" and "vol-" each
     * move the music volume by one step. "none" and any other name fall through without effect.
     * Matching is exact and case-sensitive, so "Next" does nothing.
     */
    public void EventAction(String action, String program) {
        switch (action) {
            case "next":
                switch (program) {
                    case "Spotify":
                        // The explicit ComponentName sends the intent to that one receiver. Only
                        // an ACTION_UP event is sent, with no DOWN before it.
                        Intent nextIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                        nextIntent.setComponent(new ComponentName("com.spotify.music", "com.spotify.music.internal.receiver.MediaButtonReceiver"));
                        KeyEvent nextKeyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT);
                        nextIntent.putExtra(Intent.EXTRA_KEY_EVENT, nextKeyEvent);
                        _ctx.sendOrderedBroadcast(nextIntent, null);
                        break;
                    default:
                        // A complete key press is a DOWN event followed by an UP event, so both
                        // are sent, in that order.
                        AudioManager mAudioManager = (AudioManager) _ctx.getSystemService(Context.AUDIO_SERVICE);

                        KeyEvent event1 = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
                        mAudioManager.dispatchMediaKeyEvent(event1);

                        KeyEvent event2 = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT);
                        mAudioManager.dispatchMediaKeyEvent(event2);
                        break;
                }
                break;
            case "previous":
                switch (program) {
                    case "Spotify":
                        // Same delivery as the "next" branch, with the previous-track keycode.
                        Intent previousIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                        previousIntent.setComponent(new ComponentName("com.spotify.music", "com.spotify.music.internal.receiver.MediaButtonReceiver"));
                        KeyEvent previousKeyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                        previousIntent.putExtra(Intent.EXTRA_KEY_EVENT, previousKeyEvent);
                        _ctx.sendOrderedBroadcast(previousIntent, null);
                        break;
                    default:
                        // DOWN then UP again, with the previous-track keycode.
                        AudioManager mAudioManager = (AudioManager) _ctx.getSystemService(Context.AUDIO_SERVICE);

                        KeyEvent event1 = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                        mAudioManager.dispatchMediaKeyEvent(event1);

                        KeyEvent event2 = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                        mAudioManager.dispatchMediaKeyEvent(event2);
                        break;
                }
                break;
            case "play/pause":
                switch (program) {
                    case "Spotify":
                        // Same delivery as the "next" branch, with the toggle keycode, so one key
                        // both starts and pauses playback.
                        Intent playPauseIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                        playPauseIntent.setComponent(new ComponentName("com.spotify.music", "com.spotify.music.internal.receiver.MediaButtonReceiver"));
                        KeyEvent playPauseKeyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                        playPauseIntent.putExtra(Intent.EXTRA_KEY_EVENT, playPauseKeyEvent);
                        _ctx.sendOrderedBroadcast(playPauseIntent, null);
                        break;
                    default:
                        AudioManager mAudioManager = (AudioManager) _ctx.getSystemService(Context.AUDIO_SERVICE);

                        KeyEvent event1 = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                        mAudioManager.dispatchMediaKeyEvent(event1);

                        KeyEvent event2 = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                        mAudioManager.dispatchMediaKeyEvent(event2);
                        break;
                }
                break;
            case "vol+":
                // Flags 0 means no volume panel is shown and no sound is played.
                AudioManager mAudioManager = (AudioManager) _ctx.getSystemService(Context.AUDIO_SERVICE);
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
                break;
            case "vol-":
                AudioManager mAudioManager2 = (AudioManager) _ctx.getSystemService(Context.AUDIO_SERVICE);
                mAudioManager2.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
                break;

            case "photo":

                break;
            case "none":
                break;
        }
    }
}
