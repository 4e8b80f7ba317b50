/*
 * Plays one audio overlay through an Android MediaPlayer and reports its progress, tracking and
 * audio focus. Play, pause, reset and release requests all go through a ContentPlayDelegate
 * subclass. The first play creates the player and prepares it asynchronously, and onPrepared
 * starts it only if the delegate is still in the PLAYING state. The delegate methods, the
 * callbacks and a self-reposting progress runnable share three pieces of state: the player, its
 * prepared flag and the focus flag. Stop actions, completion and permanent focus loss each call
 * reset and then release, so the next play builds a fresh player.
 */
package com.syvatro.staug.content.overlays;

import static com.syvatro.staug.MainApplication.getAppContext;
import static com.syvatro.staug.debug.log.DpsLogCategory.AUDIO;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.syvatro.staug.analytics.overlays.OverlayTracker;
import com.syvatro.staug.content.IPlayableContent;
import com.syvatro.staug.content.MediaPlaybackManager;
import com.syvatro.staug.content.delegates.ContentPlayDelegate;
import com.syvatro.staug.content.delegates.IPlayable;
import com.syvatro.staug.content.overlays.binding.IOverlayActionTarget;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.foliomodel.AudioOverlay;
import com.syvatro.staug.foliomodel.OnEventOverlayBinding;
import com.syvatro.staug.foliomodel.OverlayAction;
import com.syvatro.staug.foliomodel.PauseOverlayAction;
import com.syvatro.staug.foliomodel.StartOverlayAction;
import com.syvatro.staug.foliomodel.StopOverlayAction;
import com.syvatro.staug.instantviewing.InstantViewingUtils;
import com.syvatro.staug.utils.MediaUtils;
import com.syvatro.staug.utils.concurrent.CalledFromWrongThreadException;
import com.syvatro.staug.utils.concurrent.ThreadUtils;

public class AudioPlayable
    implements AudioManager.OnAudioFocusChangeListener,
               MediaPlayer.OnCompletionListener,
               MediaPlayer.OnErrorListener,
               MediaPlayer.OnPreparedListener,
               IPlayableContent,
               IOverlayActionTarget {

  /**
   * Null until the first successful play() and set back to null by release(), so every use checks
   * it first.
   */
  private MediaPlayer _mediaPlayer = null;
  /**
   * Lets gainFocusAndStartPlaying skip a second focus request and makes abandonFocus give focus up
   * at most once.
   */
  private boolean _hasDeviceAudioFocus = false;
  /**
   * True only between onPrepared and the next reset or release, and guards the player queries in
   * the progress runnable and in changeVolume.
   */
  private boolean _isMediaPlayerPrepared = false;
  private ProgressListener _progressListener = null;
  /**
   * Milliseconds between progress polls; onPrepared may lower it but never raises it above 314.
   */
  private int _progressUpdateInterval = 314; // 3 times per second

  private final int _pauseAssetCount;
  private final OverlayTracker _tracker;
  private final ThreadUtils _threadUtils;
  private final MediaUtils _mediaUtils;
  private final AudioManager _audioManager;
  private final MediaPlaybackManager _mediaPlaybackManager;
  private final InstantViewingUtils _instantViewingUtils;
  private final AudioOverlay _audioOverlay;
  private final IPlayable _playDelegate;
  private final Runnable _progressRunnable =
      new Runnable() {
        @Override
        public void run() {
          // Sends one progress sample and reposts itself only while the player is playing, so
          // polling stops by itself after a pause or completion; setProgressListener and
          // gainFocusAndStartPlaying start it again.
          if (_progressListener != null) {
            if (_mediaPlayer != null && _isMediaPlayerPrepared) {
              boolean playing = false;
              int current = 0;
              int duration = 0;
              // If the player is in a state where these queries throw, the listener gets false, 0
              // and 0, and the runnable does not repost because playing stays false.
              try {
                playing = _mediaPlayer.isPlaying();
                current = _mediaPlayer.getCurrentPosition();
                duration = _mediaPlayer.getDuration();
              } catch (IllegalStateException e) {
                // Ignore
              }
              _progressListener.onProgress(playing, current, duration);
              if (playing) {
                _threadUtils.postOnUiThread(_progressRunnable, _progressUpdateInterval, true);
              }
            } else {
              // No media player. Playback stopped.
              _progressListener.onProgress(false, 0, 0);
            }
          }
          // Runs even with no listener set, so each run that finds the player missing or not
          // playing also stops overlay tracking.
          if (_mediaPlayer == null || !_mediaPlayer.isPlaying()) {
            _tracker.trackStop();
          }
        }
      };

  public AudioPlayable(
      AudioOverlay overlay,
      int pauseAssetCount,
      OverlayTracker tracker,
      ThreadUtils threadUtils,
      MediaUtils mediaUtils,
      MediaPlaybackManager mediaPlaybackManager,
      InstantViewingUtils instantViewingUtils) {
    _pauseAssetCount = pauseAssetCount;
    _tracker = tracker;
    _threadUtils = threadUtils;
    _mediaUtils = mediaUtils;
    // The AudioManager comes from MediaUtils rather than from a separate argument.
    _audioManager = _mediaUtils.getAudioManager();
    _mediaPlaybackManager = mediaPlaybackManager;
    _instantViewingUtils = instantViewingUtils;
    _audioOverlay = overlay;
    // Each override first asks super whether the state change applies and does nothing more when
    // super returns false; the four lifecycle methods throw if called off the main thread.
    _playDelegate =
        new ContentPlayDelegate() {
          @Override
          public boolean play() {
            if (!_threadUtils.isMainThread()) {
              throw new CalledFromWrongThreadException("Must call play() on main thread");
            }
            if (super.play()) {
              _tracker.trackStart(false);
              // prepareAsync returns at once and onPrepared starts playback later; if a player
              // exists but is still preparing, neither branch runs and onPrepared does the start.
              if (_mediaPlayer == null) {
                // Initialize the audio player and start the play when the audio
                // is complete preparing.
                try {
                  DpsLog.d(
                      AUDIO,
                      "Audio media player is null. Preparing player for playback. "
                          + "continuePlayingInBackground=%b, id=%s",
                      _audioOverlay.continuePlayingInBackground,
                      _audioOverlay.id);
                  // Registers this overlay as the focused media before the player exists, passing
                  // whether it should keep playing in the background.
                  _mediaPlaybackManager.setFocusContent(
                      AudioPlayable.this, _audioOverlay.continuePlayingInBackground);
                  _mediaPlayer = _mediaUtils.getMediaPlayer();
                  _mediaPlayer.setOnCompletionListener(AudioPlayable.this);
                  _mediaPlayer.setOnErrorListener(AudioPlayable.this);
                  _mediaPlayer.setOnPreparedListener(AudioPlayable.this);
                  // The overlay URI may be swapped for a remote one by InstantViewingUtils before
                  // it becomes the data source.
                  _mediaPlayer.setDataSource(
                      getAppContext(),
                      _instantViewingUtils.getRemoteUriIfNecessary(_audioOverlay.uri));
                  _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                  _mediaPlayer.prepareAsync();
                } catch (Exception e) {
                  DpsLog.e(AUDIO, e, "Failed to setDataSource for overlay %s", _audioOverlay.id);
                  reset();
                  release();
                }
              } else if (_isMediaPlayerPrepared && !_mediaPlayer.isPlaying()) {
                // Request the audio focus and start playing the audio.
                gainFocusAndStartPlaying();
              }
              return true;
            }
            return false;
          }

          @Override
          public boolean pause() {
            if (!_threadUtils.isMainThread()) {
              throw new CalledFromWrongThreadException("Must call pause() on main thread");
            }
            if (super.pause()) {
              // Pause the playable content
              if (_mediaPlayer != null && _mediaPlayer.isPlaying()) {
                DpsLog.d(AUDIO, "Pausing audio overlay: %s", _audioOverlay.id);
                _mediaPlayer.pause();
              }
              // Pause the overlay tracking
              _tracker.trackStop();
              return true;
            }
            return false;
          }

          @Override
          public void release() {
            if (!_threadUtils.isMainThread()) {
              throw new CalledFromWrongThreadException("Must call release() on main thread");
            }
            // super.release() runs whether or not a player exists, and the method returns nothing.
            super.release();
            if (_mediaPlayer != null) {
              DpsLog.d(AUDIO, "Releasing audio overlay: %s", _audioOverlay.id);
              // Stop the playback progress callback
              if (_progressListener != null) {
                // The duration is read before the player is released because a released player can
                // no longer be queried.
                _progressListener.onProgress(false, 0, _mediaPlayer.getDuration());
              }
              // Destroy the audio player and abandon the audio focus
              _mediaPlayer.release();
              _mediaPlayer = null;
              _isMediaPlayerPrepared = false;
              abandonFocus();
            }
          }

          @Override
          public boolean reset() {
            if (!_threadUtils.isMainThread()) {
              throw new CalledFromWrongThreadException("Must call reset() on main thread");
            }
            // Reset keeps the same MediaPlayer object but clears its prepared flag; callers in
            // this class follow it with release, which nulls the player so the next play rebuilds
            // it.
            if (super.reset()) {
              // Reset the timing of the audio
              if (_mediaPlayer != null) {
                DpsLog.d(AUDIO, "Resetting audio overlay: %s", _audioOverlay.id);
                // Stop the playback progress callback
                if (_progressListener != null) {
                  _progressListener.onProgress(false, 0, _mediaPlayer.getDuration());
                }
                // Reset the playback timing
                _mediaPlayer.reset();
                _isMediaPlayerPrepared = false;
              }
              return true;
            }
            return false;
          }

          @Override
          public boolean changeVolume(float volume) {
            // Change the media player's volume
            if (super.changeVolume(volume)) {
              // If the player is not prepared yet, super still stores the volume, and onPrepared
              // applies it later.
              if (_mediaPlayer != null && _isMediaPlayerPrepared) {
                _mediaPlayer.setVolume(volume, volume);
              }
              return true;
            }
            return false;
          }
        };
  }

  /**
   * Posting at once with no delay gives a new listener the current state right away.
   */
  public void setProgressListener(ProgressListener listener) {
    _progressListener = listener;
    if (_progressListener != null) {
      _threadUtils.postOnUiThread(_progressRunnable, 0, true);
    }
  }

  public AudioOverlay getAudioOverlay() {
    return _audioOverlay;
  }

  /**
   * Starts playback only while audio focus is held; if focus is denied, the delegate is paused and
   * the player is never started.
   */
  private void gainFocusAndStartPlaying() {
    DpsLog.d(AUDIO, "Gain focus and start playing audio for overlay %s", _audioOverlay.id);
    if (_hasDeviceAudioFocus) {
      _mediaPlayer.start();
      if (_progressListener != null) {
        _threadUtils.postOnUiThread(_progressRunnable, 0, true);
      }
    } else {
      // Focus is requested for the music stream, the same stream type the player is set to in
      // play().
      if (_audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
          == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
        _hasDeviceAudioFocus = true;
        _mediaPlayer.start();
        if (_progressListener != null) {
          _threadUtils.postOnUiThread(_progressRunnable, 0, true);
        }
      } else {
        // The audio focus has not been granted. Start paused mode.
        _playDelegate.pause();
      }
    }
  }

  /**
   * Clears the flag before abandoning focus, so repeated calls from release do nothing.
   */
  private void abandonFocus() {
    if (_hasDeviceAudioFocus) {
      _hasDeviceAudioFocus = false;
      _audioManager.abandonAudioFocus(this);
    }
  }

  /////////////////////////////////////////////////////////////////////////////
  // IPlayableContent Overrides
  public OverlayTracker getTracker() {
    return _tracker;
  }

  @Override
  public IPlayable getPlayDelegate() {
    return _playDelegate;
  }

  /////////////////////////////////////////////////////////////////////////////
  // IOverlayActionTarget Overrides
  @Override
  public void executeAction(
      OverlayAction action, ExecutionDelegate delegate, OnEventOverlayBinding.Type type) {
    // Start maps to play and Pause to pause; Stop does reset then release, and any other action
    // type is ignored.
    if (action instanceof StartOverlayAction) {
      _playDelegate.play();
    } else if (action instanceof PauseOverlayAction) {
      _playDelegate.pause();
    } else if (action instanceof StopOverlayAction) {
      _playDelegate.reset();
      _playDelegate.release();
    }
  }

  /////////////////////////////////////////////////////////////////////////////
  // MediaPlayer Overrides
  @Override
  public void onPrepared(MediaPlayer player) {
    // The identity check ignores callbacks from a player that has already been released and
    // replaced.
    if (player != null && _mediaPlayer == player) {
      DpsLog.d(AUDIO, "Audio finished preparing. %s", _audioOverlay.id);
      _isMediaPlayerPrepared = true;
      int duration = _mediaPlayer.getDuration();
      if (duration > 0 && _pauseAssetCount > 0) {
        // With a 2000 ms clip and 10 pause assets, 2000/10/2 = 100, so polling runs every 100 ms;
        // with 10000 ms and 5 assets, 10000/5/2 = 1000, so it stays at 314.
        _progressUpdateInterval = Math.min(314, duration / _pauseAssetCount / 2);
      }
      // Applies the volume stored on the delegate, so a volume change made while preparing takes
      // effect here.
      _mediaPlayer.setVolume(_playDelegate.getVolume(), _playDelegate.getVolume());
      // Only PLAYING starts playback; a pause during preparation leaves the player prepared but
      // idle, and a later play() starts it through the prepared branch.
      switch (_playDelegate.getPlayState()) {
        case PLAYING:
          gainFocusAndStartPlaying();
          break;
      }
    }
  }

  @Override
  public void onCompletion(MediaPlayer player) {
    // Completion stops tracking and tears the player down, so replaying creates and prepares a new
    // one.
    if (player != null && _mediaPlayer == player) {
      DpsLog.d(AUDIO, "Audio play completed. Resetting overlay. %s", _audioOverlay.id);
      _tracker.trackStop();
      _playDelegate.reset();
      _playDelegate.release();
    }
  }

  @Override
  public boolean onError(MediaPlayer player, int what, int extra) {
    DpsLog.e(
        AUDIO,
        "An error occured preparing audio for playback (what=%d, "
            + "extra=%d) (id = %s)",
        what,
        extra,
        _audioOverlay.id);
    // Returning false lets MediaPlayer go on to call onCompletion, which stops tracking and
    // releases the player.
    return false;
  }

  /////////////////////////////////////////////////////////////////////////////
  // AudioManager Overrides
  public void onAudioFocusChange(int focusChange) {
    // Ducking lowers the volume to 0.2 and regaining focus raises it to 1.0, but a paused overlay
    // is not resumed on gain; permanent loss resets and releases, and the release also abandons
    // focus.
    switch (focusChange) {
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
        DpsLog.d(
            AUDIO,
            "Temporarily lost audio focus. Decreasing the audio volume until "
                + "focus is restored. %s",
            _audioOverlay.id);
        _playDelegate.changeVolume(0.2f);
        break;
      case AudioManager.AUDIOFOCUS_GAIN:
        DpsLog.d(AUDIO, "Gained audio focus. Restoring the audio volume back to " + "normal. %s",
            _audioOverlay.id);
        _playDelegate.changeVolume(1.0f);
        break;
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
        DpsLog.d(AUDIO, "Lost audio focus. Pausing the audio overlay. %s",
            _audioOverlay.id);
        _playDelegate.pause();
        break;
      case AudioManager.AUDIOFOCUS_LOSS:
        DpsLog.d(AUDIO, "Lost audio focus. Resetting the audio overlay. %s",
            _audioOverlay.id);
        _playDelegate.reset();
        _playDelegate.release();
        break;
      default:
        DpsLog.v(AUDIO, "Unhandled audio focus change %d - %s", focusChange,
            _audioOverlay.id);
        break;
    }
  }

  /**
   * Positions and durations are MediaPlayer milliseconds; playing is false with 0 and 0 when no
   * prepared player exists, and false with 0 and the duration on reset or release.
   */
  public interface ProgressListener {
    void onProgress(boolean playing, int currentPosition, int duration);
  }
}
