/*
 * Plays one video overlay fullscreen, reading its state from the fullscreen overlay view model
 * held by the shared FolioViewModel and writing the seek time and play state back to it. onCreate
 * wires the CustomVideoView and its controls. onResume prepares the player, and onReady then seeks
 * to the saved time and may start playback. onPause saves progress and unprepares the player, and
 * onDestroy dispatches the final state when the activity is finishing. Analytics go through the
 * overlay's tracker. The activity finishes when the video ends or errors, when the fullscreen
 * button is pressed, or when the model reports that playback stopped.
 */
package com.syvatro.staug.content.overlays;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.R;
import com.syvatro.staug.analytics.overlays.VideoOverlayTracker;
import com.syvatro.staug.content.MediaPlaybackManager;
import com.syvatro.staug.content.delegates.IPlayable;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.foliomodel.VideoOverlay;
import com.syvatro.staug.folioview.model.ContentViewModel;
import com.syvatro.staug.folioview.model.FolioViewModel;
import com.syvatro.staug.folioview.model.VideoOverlayViewModel;
import com.syvatro.staug.instantviewing.InstantViewingUtils;
import com.syvatro.staug.signal.Signal;
import com.syvatro.staug.utils.DeviceUtils;
import com.syvatro.staug.utils.DpsActivity;

import javax.inject.Inject;

public class FullscreenVideoActivity extends DpsActivity
        implements CustomVideoView.OnErrorListener, CustomVideoView.OnFinishedListener,
        CustomVideoView.OnReadyListener {

    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    FolioViewModel _folioViewModel;
    @Inject
    InstantViewingUtils _instantViewingUtils;
    @Inject
    MediaPlaybackManager _mediaManager;

    private VideoOverlayViewModel _videoViewModel;
    private VideoOverlayTracker _tracker;
    private CustomVideoView _videoView = null;
    private CustomVideoControls _videoControls = null;
    /**
     * onReady fires after every prepare, so this flag limits autoplay of videos that don't play in
     * context to the first ready.
     */
    private boolean _isFirstTimeBeingReady = true;
    /**
     * Set on each onResume and cleared by the first tracked play, so a rotation doesn't send a
     * second start event.
     */
    private boolean _needsAnalyticsStartEvent = false;

    /**
     * Pressing the fullscreen button while already fullscreen leaves the activity.
     */
    private Signal.Handler<Void> _fullscreenButtonClickedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void value) {
            finish();
        }
    };

    private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>() {
        @Override
        public void onDispatch(Object source) {
            // When the model says playback has stopped, the player is closed and the activity
            // ends.
            if (source != this && !_videoViewModel.isPlaying()) {
                _videoView.close();
                finish();
            }
        }
    };

    private final Signal.Handler<IPlayable.PlayState> _togglePlayButtonClickedHandler
            = new Signal.Handler<IPlayable.PlayState>() {
        @Override
        public void onDispatch(IPlayable.PlayState state) {
            if (state == IPlayable.PlayState.PLAYING) {
                // Only the first play after a resume logs the start events; later plays log only a
                // resume.
                if (_needsAnalyticsStartEvent) {
                    _needsAnalyticsStartEvent = false;
                    _tracker.trackStart(false);
                    _tracker.trackVideoStart(_videoView.getDuration(),
                            _videoView.getProgress());
                }
                _tracker.trackVideoResume(_videoView.getProgress());
                _videoView.play();
            }
            else if (state == IPlayable.PlayState.PAUSED) {
                _tracker.trackVideoPause(_videoView.getProgress());
                _videoView.pause();
            }
            else {
                // The controls are expected to report only PLAYING or PAUSED.
                throw new IllegalArgumentException("Unexpected play state: " + state);
            }
        }
    };

    public FullscreenVideoActivity() {
        // Injecting in the constructor fills the fields before onCreate reads them.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _videoViewModel = _folioViewModel.getFullscreenVideoOverlay();
        // The caller must store the fullscreen overlay in FolioViewModel before launching this
        // activity.
        if (_videoViewModel == null) {
            throw new IllegalStateException("View model did not contain the video overlay");
        }

        _tracker = _videoViewModel.getTracker();

        _videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);

        final VideoOverlay video = _videoViewModel.model;

        setContentView(R.layout.fullscreen_video_overlay);

        _videoView = (CustomVideoView)findViewById(R.id.fullscreenVideoView);
        _videoView.setDataUri(_instantViewingUtils.getRemoteUriIfNecessary(video.uri));
        _videoView.addOnReadyListener(this);
        _videoView.addOnFinishedListener(this);
        _videoView.addOnErrorListener(this);
        _videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the video shows or hides the controls only for overlays that allow
                // pausing.
                if (_videoViewModel.model.allowPause) {
                    toggleControlVisibility();
                }
            }
        });

        _videoControls = (CustomVideoControls)findViewById(R.id.video_controls);
        _videoControls.setCustomVideoView(_videoView);
        // The controls start hidden and are shown by a tap.
        _videoControls.setVisibility(View.INVISIBLE);
        _videoControls.setFullscreenState(CustomVideoControls.FullscreenState.YES);
        _videoControls.getFullscreenClickedSignal().add(_fullscreenButtonClickedHandler);
        _videoControls.getTogglePlayClickedSignal().add(_togglePlayButtonClickedHandler);

        // A saved seek time equal to the finished seek time means the last play ran to the end:
        // for example, with both at 30000 the model is reset so the video starts over instead of
        // reopening at its end.
        if (_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime()) {
            _videoViewModel.reset();
        }
    }

    @Override
    public void onReady() {
        int seekToTime = _videoViewModel.getSeekTime();
        _videoView.seekTo(seekToTime, true);
        _videoControls.setSeekBarProgress(seekToTime);

        // Playback starts if the model is already playing, or on the first ready of a video that
        // doesn't play in context. A first open of such a video logs a start, while an in-context
        // video that is already playing logs a resume.
        if (_videoViewModel.isPlaying()
                || (!_videoViewModel.model.playInContext && _isFirstTimeBeingReady)) {
            // Clearing the flag stops the toggle handler from logging the start a second time.
            _needsAnalyticsStartEvent = false;
            if (!_videoViewModel.model.playInContext) {
                _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
            }
            else {
                _tracker.trackVideoResume(_videoView.getProgress());
            }
            _videoView.play();
        }

        _isFirstTimeBeingReady = false;
    }

    @Override
    public void onFinishedPlaying() {
        _tracker.trackVideoStop(_videoView.getProgress());
        // The finished seek time stored here is what onCreate compares against the next time the
        // video opens.
        _videoViewModel.setFinishedSeekTime(_videoView.getProgress());
        _videoViewModel.reset();
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Progress is saved only from a prepared player, whose position is meaningful.
        if (_videoView.isPrepared()) {
            _videoViewModel.setSeekTime(_videoView.getProgress(), _videoView, ContentViewModel.DispatchChange.NO);
            // A real trip to the background marks the video as paused. During a rotation or a
            // finish, the current play state is kept so the recreated activity or the in-page view
            // can carry on.
            if (!isChangingConfigurations() && !isFinishing()) {
                _videoViewModel.setPlaying(false, _videoView, ContentViewModel.DispatchChange.NO);
            }
            else {
                _videoViewModel.setPlaying(_videoView.getState() == CustomVideoView.State.PLAYING,
                        _videoView, ContentViewModel.DispatchChange.NO);
            }
        }

        if (_videoView.getState() == CustomVideoView.State.PLAYING) {
            _tracker.trackVideoPause(_videoView.getProgress());
            _videoView.pause();
        }

        // Releases the player; onResume prepares it again.
        _videoView.unprepare();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // We do the following so that orientation changes don't send multiple
        // start tracking, etc., calls
        _needsAnalyticsStartEvent = true;

        // Must be run even after config changes, as the _videoView is recreated.
        _videoView.prepare();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (isFinishing()) {
            // Reapplies the current values with DispatchChange.YES so listeners are notified once
            // on exit; onPause stored them with NO.
            _videoViewModel.setPlaying(_videoViewModel.isPlaying(), _videoView, ContentViewModel.DispatchChange.YES);
            _videoViewModel.setSeekTime(_videoViewModel.getSeekTime(), _videoView, ContentViewModel.DispatchChange.YES);

            if (!_videoViewModel.model.playInContext) {
                _tracker.trackVideoStop(_videoView.getProgress());
            }
        }
        // Removing the handler keeps the shared view model from calling into a destroyed activity.
        _videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);
        _videoView.close();
    }

    @Override
    public void finish() {
        super.finish();
        // Prevent a transition when finishing the activity.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent came in, recreate
        recreate();
    }

    @Override
    public void onError(MediaPlayer mediaPlayer, int what, int extra) {
        DpsLog.e(DpsLogCategory.VIDEO, "An error occured while rendering fullscreen video " +
                        "(what=%d, extra=%d).",
                what, extra);
        // An error is handled like reaching the end: progress is recorded as finished, the model
        // is reset and the activity closes.
        onFinishedPlaying();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result = super.dispatchTouchEvent(ev);
        // While a finger is down on visible controls the auto-hide timer is paused, and it
        // restarts on release.
        if (_videoControls.getVisibility() == View.VISIBLE) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                _videoControls.setHideTimerEnabled(false);
            }
            else if (ev.getAction() == MotionEvent.ACTION_UP) {
                _videoControls.setHideTimerEnabled(true);
            }
        }
        return result;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Covers the move to the background; for a finish, onDestroy logs the stop instead, and
        // only for videos that don't play in context.
        if (!isChangingConfigurations() && !isFinishing()) {
            _tracker.trackVideoStop(_videoView.getProgress());
        }
    }

    /**
     * Shows or hides the controls, logging a tracker start on each tap.
     */
    private void toggleControlVisibility() {
        _tracker.trackStart(false);

        if (_videoControls.getVisibility() == View.VISIBLE) {
            // The timer is turned off before hiding and on only after showing, so it never fires
            // while the controls are hidden.
            _videoControls.setHideTimerEnabled(false);
            _videoControls.setVisibility(View.INVISIBLE);
        }
        else {
            _videoControls.setVisibility(View.VISIBLE);
            _videoControls.setHideTimerEnabled(true);
        }
    }
}
