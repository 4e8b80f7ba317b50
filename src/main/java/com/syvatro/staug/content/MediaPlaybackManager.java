/*
 * Holds the one piece of playable content that has playback focus and drives its play delegate
 * from outside events. Activity lifecycle signals register the manager for media button broadcasts
 * while a FolioActivity is resumed. On pause they unregister it and pause and release the focused
 * content. Media button and audio-becoming-noisy broadcasts reach onReceive, which hands them to
 * the graph's instance and acts only when the focus is an AudioPlayable. Changing the focus, or
 * the article, pauses and releases the previous content first.
 */
package com.syvatro.staug.content;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.content.delegates.IPlayable;
import com.syvatro.staug.content.overlays.AudioPlayable;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.foliomodel.AudioOverlay;
import com.syvatro.staug.folioview.FolioActivity;
import com.syvatro.staug.signal.Signal;
import com.syvatro.staug.utils.ActivityLifecycleService;
import com.syvatro.staug.utils.MediaUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MediaPlaybackManager extends BroadcastReceiver {

    @Inject
    ActivityLifecycleService _activityLifecycleService;

    @Inject
    MediaUtils _mediaUtils;

    /**
     * The content that currently owns playback, or null when nothing has focus; every path that
     * replaces or clears it pauses and releases the old value first.
     */
    private IPlayableContent _focusContent = null;

    private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            if (activity instanceof FolioActivity) {
                // Media buttons are routed to this manager only while a FolioActivity is in the
                // foreground; the paused handler below undoes the registration.
                _mediaUtils.registerMediaButtonEventReceiver(MediaPlaybackManager.this);
            }
        }
    };

    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            if (activity instanceof FolioActivity) {
                _mediaUtils.unregisterMediaButtonEventReceiver(MediaPlaybackManager.this);

                // The focus is paused and released on every pause, but the reference is kept
                // unless the activity is finishing, so the same content is still focused when the
                // activity resumes.
                if (_focusContent != null) {
                    _focusContent.getPlayDelegate().pause();
                    _focusContent.getPlayDelegate().release();

                    if (activity.isFinishing()) {
                        _focusContent = null;
                    }
                }
            }
        }
    };

    private final Signal.Handler<Activity> _activityDestroyedHandler = new Signal.Handler<Activity>() {

        @Override
        public void onDispatch(Activity activity) {

            if (activity instanceof FolioActivity) {
                if (((FolioActivity) activity).isFinishing()) {

                }
            }
        }
    };

    @Inject
    public MediaPlaybackManager() {
        // With no application object nothing is injected, so both fields stay null, the noisy
        // receiver is not registered, and the null check below skips subscribing to the lifecycle
        // signals.
        if (MainApplication.getApplication() != null) {
            MainApplication.getApplication().getApplicationGraph().inject(this);
            _mediaUtils.registerAudioBecomingNoisyReceiver(this);
        }

        if (_activityLifecycleService != null) {
            if (_activityLifecycleService.getActivityResumedSignal() != null) {
                _activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);
            }

            if (_activityLifecycleService.getActivityPausedSignal() != null) {
                _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
            }

            if (_activityLifecycleService.getActivityDestroyedSignal() != null) {
                _activityLifecycleService.getActivityDestroyedSignal().add(_activityDestroyedHandler);
            }
        }
    }

    public void setFocusContent(IPlayableContent focusContent, boolean manualFocus) {
        // Setting the content that already has focus does nothing, so its playback is not
        // interrupted; passing null pauses and releases the current focus and leaves none.
        if (_focusContent != focusContent) {
            if (_focusContent != null) {
                _focusContent.getPlayDelegate().pause();
                _focusContent.getPlayDelegate().release();
            }

            _focusContent = focusContent;
        }
    }

    public void setFocusContent(IPlayableContent focusedContent) {
        setFocusContent(focusedContent, false);
    }

    /**
     * Unlike setFocusContent, this always clears the focus after pausing and releasing it, so no
     * content is focused until something sets it again.
     */
    public void onFocusArticleChanged() {
        if (_focusContent != null) {
            _focusContent.getPlayDelegate().pause();
            _focusContent.getPlayDelegate().release();
            _focusContent = null;
        }
    }

    public IPlayableContent getFocusContent() {
        return _focusContent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The platform delivers media buttons to a new instance made from the manifest; the focus
        // is held by the graph's instance, so the broadcast is handed on to it.
        MediaPlaybackManager graphManager = MainApplication.getApplication().getApplicationGraph().get(MediaPlaybackManager.class);
        if (graphManager != this) {
            graphManager.onReceive(context, intent);
            return;
        }

        if (_focusContent == null) {
            return;
        }

        // Only audio content reacts to these broadcasts; any other focused type ignores them.
        if (_focusContent instanceof AudioPlayable) {

            IPlayable playDelegate = _focusContent.getPlayDelegate();
            AudioOverlay audioOverlay = ((AudioPlayable) _focusContent).getAudioOverlay();

            String action = intent.getAction();

            if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
                KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // A press sends key down then key up; only the down acts, or PLAY_PAUSE would undo itself.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return;
                }
                int keyCode = event.getKeyCode();

                switch (keyCode) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        DpsLog.d(DpsLogCategory.AUDIO, "Received PLAY key event. Playing audio. %s", audioOverlay.id);
                        playDelegate.play();
                        break;

                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        DpsLog.d(DpsLogCategory.AUDIO, "Received PAUSE key event. Pausing audio. %s", audioOverlay.id);
                        playDelegate.pause();
                        break;

                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        // PLAY_PAUSE toggles from the current state: paused or reset starts
                        // playback, playing pauses it, and any other state is left as it is.
                        switch (playDelegate.getPlayState()) {
                            case PAUSED:
                            case RESET:
                                DpsLog.d(DpsLogCategory.AUDIO,
                                    "Received PLAY_PAUSE key event while audio was paused or reset. Playing audio. %s", audioOverlay.id);
                                playDelegate.play();
                                break;

                            case PLAYING:
                                DpsLog.d(DpsLogCategory.AUDIO,
                                    "Received PLAY_PAUSE key event while audio was playing. Pausing audio. %s", audioOverlay.id);
                                playDelegate.pause();
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            } else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                // The system sends this when output is about to switch to the device speaker, for
                // example when headphones are unplugged, so playback is paused rather than
                // continuing aloud.
                DpsLog.d(DpsLogCategory.AUDIO,
                    "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing audio. %s", audioOverlay.id);
                playDelegate.pause();
            }

        }
    }
}
