/*
 * Wraps the system AudioManager, fetched from the application context at construction, to register
 * media-button and audio-becoming-noisy receivers and to create media players. Media-button
 * receivers are identified by a component built from the app's package name and the receiver's
 * class name, not by the receiver instance itself.
 */
package com.syvatro.staug.utils;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.syvatro.staug.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MediaUtils
{
    private final AudioManager _audioManager;

    @Inject
    public MediaUtils()
    {
        _audioManager = (AudioManager)
                MainApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Any receiver of the same class maps to the same component, so register and unregister need
     * not be passed the same instance.
     */
    public void registerMediaButtonEventReceiver(BroadcastReceiver receiver)
    {
        ComponentName mediaButtonReceiver =
                new ComponentName(MainApplication.getAppContext().getPackageName(),
                        receiver.getClass().getName());
        _audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
    }

    public void unregisterMediaButtonEventReceiver(BroadcastReceiver receiver)
    {
        ComponentName mediaButtonReceiver =
                new ComponentName(MainApplication.getAppContext().getPackageName(),
                        receiver.getClass().getName());
        _audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
    }

    public void registerAudioBecomingNoisyReceiver(BroadcastReceiver receiver)
    {
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // Registered on the application context rather than on an activity.
        MainApplication.getAppContext().registerReceiver(receiver, filter);
    }

    public AudioManager getAudioManager()
    {
        return _audioManager;
    }

    /**
     * Returns a new MediaPlayer on every call rather than a shared one.
     */
    public MediaPlayer getMediaPlayer()
    {
        return new MediaPlayer();
    }
}
