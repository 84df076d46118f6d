/*
 * Maps a media button broadcast to one of the service's actions and starts the service with it;
 * other broadcasts and other keys are ignored. The headset hook and play-pause both toggle, and
 * stop only pauses.
 */
package de.renlezo.brightsound.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Turns the presses of media buttons (headset, Bluetooth, lock screen) into the service's actions.
 */
public class BrightSoundMusicIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Each press arrives as a down and an up event; only the down event acts, so one press
        // gives one action.
        if (keyEvent == null || keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        String action;
        switch (keyEvent.getKeyCode()) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                action = BrightSoundService.ACTION_TOGGLE_PLAY_PAUSE;
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                action = BrightSoundService.ACTION_PLAY;
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
                action = BrightSoundService.ACTION_PAUSE;
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                action = BrightSoundService.ACTION_NEXT;
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                action = BrightSoundService.ACTION_PREV;
                break;
            default:
                return;
        }
        // The intent is made explicit with the app's own package name, so only this app's service
        // receives it.
        context.startService(new Intent(action).setPackage(context.getPackageName()));
    }
}
