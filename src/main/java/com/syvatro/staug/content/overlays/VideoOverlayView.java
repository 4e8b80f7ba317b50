/*
 * Shows one video overlay of an article, either playing it in place through a CustomVideoView with
 * CustomVideoControls or handing it to FullscreenVideoActivity when the model's playInContext is
 * false. Requests to play, pause, release and reset pass through _playDelegate, which checks them
 * with its base class and then runs the matching private method on the UI thread.
 * _lifecycleDelegate drives that flow from the overlay's distance and focus: nearby or in view it
 * subscribes to the view model's seek and playing signals, far away it closes the video, and on
 * unfocus it resets. The shared VideoOverlayViewModel carries seek time, playing flag and finished
 * position between this view and the full-screen activity. Overlay binding actions wait in
 * _currentExecutionDelegate until playback finishes or is abandoned.
 */
package com.syvatro.staug.content.overlays;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.R;
import com.syvatro.staug.analytics.overlays.ITrackableOverlay;
import com.syvatro.staug.analytics.overlays.OverlayTracker;
import com.syvatro.staug.analytics.overlays.VideoOverlayTracker;
import com.syvatro.staug.content.IPlayableContent;
import com.syvatro.staug.content.MediaPlaybackManager;
import com.syvatro.staug.content.delegates.ContentPlayDelegate;
import com.syvatro.staug.content.delegates.IContentLifecycle;
import com.syvatro.staug.content.delegates.IPlayable;
import com.syvatro.staug.content.overlays.binding.IOverlayActionTarget;
import com.syvatro.staug.content.overlays.binding.OverlayBindingActionService;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.foliomodel.Dimension;
import com.syvatro.staug.foliomodel.OnEventOverlayBinding;
import com.syvatro.staug.foliomodel.OverlayAction;
import com.syvatro.staug.foliomodel.PauseOverlayAction;
import com.syvatro.staug.foliomodel.StartOverlayAction;
import com.syvatro.staug.foliomodel.StopOverlayAction;
import com.syvatro.staug.foliomodel.VideoOverlay;
import com.syvatro.staug.folioview.controller.WindowLocation;
import com.syvatro.staug.folioview.gesture.FolioViewGestureDetector;
import com.syvatro.staug.folioview.gesture.HasOnDoubleTapListener;
import com.syvatro.staug.folioview.gesture.HasOnGestureListener;
import com.syvatro.staug.folioview.gesture.OnGestureListener;
import com.syvatro.staug.folioview.model.ContentViewModel;
import com.syvatro.staug.folioview.model.FolioViewModel;
import com.syvatro.staug.folioview.model.VideoOverlayViewModel;
import com.syvatro.staug.instantviewing.InstantViewingUtils;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.model.Orientation;
import com.syvatro.staug.signal.Signal;
import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.utils.ActivityLifecycleService;
import com.syvatro.staug.utils.concurrent.BackgroundExecutor;
import com.syvatro.staug.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

/**
 * The video view reports errors, completion, readiness and play-state changes back through the
 * listener interfaces implemented here, and the gesture interfaces hand the folio's gesture
 * detector the single _gestureListener.
 */
public class VideoOverlayView extends FrameLayout implements
        ITrackableOverlay, IPlayableContent,
        CustomVideoView.OnErrorListener,
        CustomVideoView.OnFinishedListener,
        CustomVideoView.OnPlayStateChangeListener,
        CustomVideoView.OnReadyListener,
        IOverlayView,
        IOverlayActionTarget,
        HasOnDoubleTapListener,
        HasOnGestureListener {
    private final Article _article;
    private final VideoOverlayViewModel _videoViewModel;

    /**
     * Filled by inject(this) in the constructor, which runs before initView() because initView()
     * already needs _instantViewingUtils.
     */
    @Inject FolioViewModel _folioViewModel;
    @Inject InstantViewingUtils _instantViewingUtils;
    @Inject BackgroundExecutor _executor;
    @Inject ThreadUtils _threadUtils;
    @Inject FolioViewGestureDetector _gestureDetector;
    @Inject MediaPlaybackManager _mediaManager;

    private final VideoOverlayTracker _tracker;
    private final Orientation _orientation;
    /**
     * Set only when playInContext is true, so each use of it outside the handlers wired in
     * initView() first checks that flag.
     */
    private CustomVideoView _videoView = null;
    private CustomVideoControls _videoControls = null;
    private View _videoContainer = null;
    private final ContentPlayDelegate _playDelegate;
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    /**
     * Guards prepare() and unload() so the two view model handlers are added at most once and
     * removed only when added.
     */
    private boolean _listeningToViewModel = false;
    /**
     * Pending action from executeAction. Playback finishing calls done() on it; an error, a reset,
     * a newer start action or a full-screen launch calls cancel().
     */
    private ExecutionDelegate _currentExecutionDelegate = null;
    /**
     * Set by play() and cleared by reset(); a single tap toggles controls or pause only once this
     * is true, and onReady() restores the view model's seek time only while it is false.
     */
    private boolean _hasPlayedSinceLastReset = false;
    /**
     * True only for the span of launchFullScreenActivity(); release() checks it so no stop event
     * is tracked while the launch is in progress.
     */
    private boolean _launchingFullScreen = false;


    /**
     * Handles the play/pause button of the controls; any state other than PLAYING or PAUSED
     * throws.
     */
    private final Signal.Handler<IPlayable.PlayState> _togglePlayClickedHandler =
            new Signal.Handler<IPlayable.PlayState>() {
                @Override
                public void onDispatch( IPlayable.PlayState playState ) {
                    if ( playState == IPlayable.PlayState.PLAYING ) {
                        // When the last playback ended where progress still sits, for example
                        // finished seek time 30000 and progress 30000, the video is rewound to 0
                        // first so play starts over instead of ending at once.
                        if ( _videoView.getProgress() == _videoViewModel.getFinishedSeekTime() ) {
                            _videoView.seekTo( 0, true );
                        }
                        _playDelegate.play();
                    }
                    else if ( playState == IPlayable.PlayState.PAUSED ) {
                        _playDelegate.pause();
                    }
                    else {
                        throw new IllegalArgumentException( "Unexpected play state: " + playState );
                    }
                }
            };

    /**
     * The controls' full-screen button moves playback to FullscreenVideoActivity.
     */
    private final Signal.Handler<Void> _fullScreenClickedHandler =
            new Signal.Handler<Void>() {
                @Override
                public void onDispatch( Void data ) {
                    launchFullScreenActivity();
                }
            };

    /**
     * When the video view is about to create its media player, this overlay makes itself the media
     * manager's focus content.
     */
    private final Signal.Handler<CustomVideoView> _creatingMediaPlayerHandler =
            new Signal.Handler<CustomVideoView>() {
                @Override
                public void onDispatch( CustomVideoView cvv ) {
                    _mediaManager.setFocusContent( VideoOverlayView.this );
                }
            };

    /**
     * Applies a seek time written to the view model by another party, such as the full-screen
     * activity.
     */
    private final Signal.Handler<CustomVideoView> _seekChangedHandler =
            new Signal.Handler<CustomVideoView>() {
                @Override
                public void onDispatch( CustomVideoView cvv ) {
                    // Ignores dispatches whose argument is this view's own _videoView, which is
                    // the value this class passes when it writes to the view model.
                    if ( cvv != _videoView ) {
                        // A seek to the recorded finished position on a video that hides when done
                        // resets the overlay instead of seeking; any other value moves both the
                        // video and the seek bar.
                        if ( _videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime()
                                && _videoViewModel.model.hideWhenFinishedPlaying ) {
                            _playDelegate.reset();
                        }
                        else {
                            int seekTo = _videoViewModel.getSeekTime();
                            _videoView.seekTo( seekTo, true);
                            _videoControls.setSeekBarProgress( seekTo );
                        }
                    }
                }
            };

    /**
     * Mirrors the view model's playing flag onto this overlay, skipping dispatches that carry this
     * view's own _videoView; playing only resumes in place when playInContext is set, otherwise
     * the delegate pauses.
     */
    private final Signal.Handler<Object> _isPlayingChangedHandler =
            new Signal.Handler<Object>() {
                @Override
                public void onDispatch( Object data ) {
                    if ( data != _videoView ) {
                        if ( _videoViewModel.isPlaying()
                                && _videoViewModel.model.playInContext ) {
                            _playDelegate.play();
                        }
                        else {
                            _playDelegate.pause();
                        }
                    }
                }
            };

    /**
     * Serves as both gesture and double-tap listener for the folio's gesture detector.
     */
    private final OnGestureListener.SimpleOnGestureListener _gestureListener =
            new OnGestureListener.SimpleOnGestureListener() {
                @Override
                public boolean onDown( MotionEvent e ) {
                    // While a finger is down the visible controls are kept from auto-hiding; onUp
                    // turns the hide timer back on.
                    if ( _videoControls.getVisibility() == View.VISIBLE ) {
                        _videoControls.setHideTimerEnabled( false );
                    }
                    return true;
                }

                @Override
                public boolean onUp( MotionEvent e ) {
                    if ( _videoControls.getVisibility() == View.VISIBLE ) {
                        _videoControls.setHideTimerEnabled( true );
                    }
                    return false;
                }

                // A tap is left unhandled when pausing is disallowed on an auto-starting in-place
                // video. Once the video has played since the last reset, a tap toggles the
                // controls if they are shown by default, or else toggles play and pause; before
                // that first play, or in full-screen mode, a tap always starts playback.
                @Override
                public boolean onSingleTapConfirmed( MotionEvent e ) {
                    if ( !_videoViewModel.model.allowPause ) {
                        if ( _videoViewModel.model.playInContext && _videoViewModel.model.autoStart ) {
                            return false;
                        }
                        DpsLog.w( DpsLogCategory.VIDEO, "video properties invalid: allowPause == false preconditions not met" );
                    }
                    if ( _videoViewModel.model.playInContext
                            && _hasPlayedSinceLastReset ) {
                        if ( !_videoViewModel.model.allowPause ) {
                            if ( _videoViewModel.model.playInContext && _videoViewModel.model.autoStart ) {
                                return false;
                            }
                            else {
                                DpsLog.w( DpsLogCategory.VIDEO, "Video authoring is incorrect: video does not support allowPause == false" );
                            }
                        }
                        // Here the tap shows or hides the controls rather than pausing, and a
                        // visible result restarts their hide timer.
                        if ( _videoViewModel.model.showControlsByDefault ) {
                            _tracker.trackStart( false );
                            int newVis = _videoControls.getVisibility() == View.VISIBLE ?
                                    View.INVISIBLE : View.VISIBLE;
                            _videoControls.setVisibility( newVis );
                            if ( _videoControls.getVisibility() == View.VISIBLE ) {
                                _videoControls.setHideTimerEnabled( true );
                            }
                            return true;
                        }


                        if ( _videoView.getState( ) == CustomVideoView.State.PLAYING ) {
                            _playDelegate.pause();
                        }
                        else {
                            _playDelegate.play();
                        }
                        return true;

                    }
                    else {
                        _playDelegate.play();
                        return true;
                    }
                }
            };



    /**
     * The delegates are built after initView(), so any code they run sees the wired video view and
     * controls.
     */
    public VideoOverlayView(
            Context context,
            Article article,
            VideoOverlayViewModel videoVM,
            Orientation orientation,
            OverlayBindingActionService overlayBindingService,
            ActivityLifecycleService activityLifecycleService,
            SignalFactory signalFactory ) {
        super( context );
        _article = article;
        _videoViewModel = videoVM;
        _orientation = orientation;
        MainApplication app = MainApplication.getApplication();
        app.getApplicationGraph().inject( this );
        _tracker = _videoViewModel.getTracker();
        initView();

        // Only a non-null automation description replaces the view's content description.
        if ( _videoViewModel.model.contentDescriptionForAutomation != null ) {
            setContentDescription( _videoViewModel.model.contentDescriptionForAutomation );
        }

        _playDelegate = new ContentPlayDelegate() {
            @Override
            public boolean play() {
                // Full-screen overlays go ahead even when the base delegate declines, since the
                // activity manages its own playback; the real work is posted to the UI thread and
                // true is returned.
                if ( super.play() ||
                        !_videoViewModel.model.playInContext) {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VideoOverlayView.this.play();
                        }
                    });
                    return true;
                }

                return false;
            }

            @Override
            public boolean pause() {
                // The private pause runs only when the base delegate accepts the pause, and the
                // result reports that.
                if ( super.pause() ) {
                    _threadUtils.runOnUiThread( new Runnable() {
                        @Override
                        public void run() {
                            VideoOverlayView.this.pause();
                        }
                    } );
                    return true;
                }
                else {
                    return false;
                }
            }

            @Override
            public void release() {
                super.release();
                _threadUtils.runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        VideoOverlayView.this.release();
                    }
                } );
            }

            @Override
            public boolean reset() {
                // The private reset runs only if the base delegate accepts the reset; onError and
                // onFinishedPlaying rely on this boolean result.
                if ( super.reset() ) {
                    _threadUtils.runOnUiThread( new Runnable() {
                        @Override
                        public void run() {
                            VideoOverlayView.this.reset();
                        }
                    } );
                    return true;
                }
                else {
                    return false;
                }
            }

            @Override
            public boolean changeVolume( float volume ) {
                return super.changeVolume( volume );
            }
        };
        // Autostart flag and delay come from the overlay model, and the lifecycle callbacks below
        // turn distance and focus changes into prepare, unload, reset and tracking calls.
        _lifecycleDelegate = new OverlayLifecycleDelegate( this, overlayBindingService, _videoViewModel.model.autoStart,
                _videoViewModel.model.autoStartDelay, _executor, activityLifecycleService,
                signalFactory ) {
            @Override
            public void onNear( int overlayDistance, WindowLocation location ) {
                super.onNear( overlayDistance, location );
                // Subscribing to the view model already when near lets seek and playing changes
                // made elsewhere land before the overlay scrolls into view.
                prepare();
            }

            @Override
            public void onInView() {
                super.onInView();
                // Each entry into view is counted by the tracker before the signal subscriptions
                // are made.
                _tracker.trackView();
                prepare();
            }

            @Override
            public void onAutoStart() {
                // Autostarts are tracked with true, while user and action starts are tracked with
                // false in play().
                _tracker.trackStart( true );
                getPlayDelegate().play();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                unload();
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();

                // Losing focus always resets playback; unloading follows only when the lifecycle
                // state is ordered before NEAR in the enum, that is, farther away.
                getPlayDelegate().reset();
                if (getLifecycleState().ordinal() < IContentLifecycle.LifecycleState.NEAR.ordinal()) {
                    unload();
                }
            }

            @Override
            public IContentLifecycle.ReadyState getReadyState() {
                // Reports FULL readiness in every lifecycle state.
                return IContentLifecycle.ReadyState.FULL;
            }

            @Override
            public boolean addVisibilityBlocker( Object blocker ) {
                // While the delegate is PLAYING the blocker is refused and not registered.
                if ( _playDelegate.getPlayState() == IPlayable.PlayState.PLAYING ) {
                    //can't show poster over a playing video
                    return false;
                }
                return super.addVisibilityBlocker( blocker );
            }
        };
        // A view model already marked as playing, for example after returning from the full-screen
        // activity, makes the new view start playback at once.
        if ( _videoViewModel.isPlaying() ) {
            getPlayDelegate().play();
        }
    }

    private void initView() {
        Rect bounds;
        // Only portrait picks portraitBounds; every other orientation uses landscapeBounds.
        if ( _orientation == Orientation.PORTRAIT ) {
            bounds = _videoViewModel.model.portraitBounds;
        }
        else {
           bounds = _videoViewModel.model.landscapeBounds;
        }

        // Without bounds the view is left uninflated, so _videoControls and _videoContainer stay
        // null.
        if ( bounds == null ) {
            DpsLog.e( DpsLogCategory.OVERLAYS, "VideoOverlayView: called for non-existent orientation" );
            return;
        }
        // The overlay takes exactly the authored pixel size for this orientation.
        setLayoutParams( new LayoutParams( bounds.width(), bounds.height() ) );

        inflate( getContext(), R.layout.folioviewer_video_overlay, this);

        _videoControls = (CustomVideoControls) findViewById( R.id.video_controls );

        // Only in-place overlays get a video view, data source, listeners and control bindings;
        // full-screen overlays keep just the controls and container.
        if ( _videoViewModel.model.playInContext ) {
            _videoView = (CustomVideoView) findViewById( R.id.video_view );
            // The instant-viewing helper decides whether the model's URI is replaced by a remote
            // one.
            _videoView.setDataUri( _instantViewingUtils.getRemoteUriIfNecessary( _videoViewModel.model.uri ) );
            _videoView.addOnFinishedListener( this );
            _videoView.addOnReadyListener( this );
            _videoView.addOnErrorListener( this );
            _videoView.addOnPlayStateChangeListener( this );
            _videoView.setSize( new Dimension( bounds.width(), bounds.height() ) );
            // bind the control and the view
            _videoControls.setCustomVideoView( _videoView );
            _videoControls.getTogglePlayClickedSignal().add( _togglePlayClickedHandler );
            _videoControls.getFullscreenClickedSignal().add( _fullScreenClickedHandler );
            _videoView.getCreatingMediaPlayerSignal().add(  _creatingMediaPlayerHandler  );
        }
        _videoContainer = findViewById( R.id.video_container );
        // Both start hidden; playVideo() reveals the container and taps reveal the controls.
        _videoContainer.setVisibility( View.INVISIBLE );
        _videoControls.setVisibility( View.INVISIBLE );
    }

    /**
     * Adds the seek and playing handlers once, for in-place overlays only; repeated calls from
     * onNear and onInView do nothing more.
     */
    private void prepare() {
        if ( _videoViewModel.model.playInContext ) {
            if ( !_listeningToViewModel ) {
                _videoViewModel.getSeekTimeChangedSignal().add( _seekChangedHandler );
                _videoViewModel.getIsPlayingChangedSignal().add( _isPlayingChangedHandler );
                _listeningToViewModel = true;
            }
        }
    }

    /**
     * Closes the in-place video and drops the view model subscriptions so a far overlay keeps no
     * player and gets no updates.
     */
    public void unload() {
        if ( _videoViewModel.model.playInContext ) {
            _videoView.close( );
            if ( _listeningToViewModel ) {
                _videoViewModel.getSeekTimeChangedSignal().remove( _seekChangedHandler );
                _videoViewModel.getIsPlayingChangedSignal().remove( _isPlayingChangedHandler );
                _listeningToViewModel = false;
            }
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public int getMemoryEstimate( IContentLifecycle.LifecycleState lifecycleState ) {
        // Returns 0 for every lifecycle state.
        return 0;
    }

    private void play() {
        // Playback is only started while the overlay is IN_VIEW; in any other state the call does
        // nothing even though the delegate already returned true.
        if ( _lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW ) {
            _tracker.trackStart( false );

            _hasPlayedSinceLastReset = true;
            // Tells the lifecycle delegate playback was started by hand.
            _lifecycleDelegate.manuallyStart();
            if ( _videoViewModel.model.playInContext) {
                playVideo();
            } else {
                // Full-screen playback never reports its end to this view, so a pending start
                // action is cancelled here.
                if ( _currentExecutionDelegate != null ) {
                    _currentExecutionDelegate.cancel();
                    _currentExecutionDelegate = null;
                }
                launchFullScreenActivity();
            }
        }
    }

    private void launchFullScreenActivity() {
        // Works out whether the full-screen player should start playing: the view model's flag by
        // default, the in-place player's real state once it is prepared, and always true for
        // overlays without in-place playback.
        boolean shouldBePlaying = _videoViewModel.isPlaying();
        if ( _videoViewModel.model.playInContext ) {
            if ( _videoView.isPrepared() ) {
                shouldBePlaying =
                        _videoView.getState() == CustomVideoView.State.PLAYING;
            }
            _videoView.pause();
        } else {
            shouldBePlaying = true;
        }
        _launchingFullScreen = true;
        // This overlay gives up media focus and stores its playing flag and seek position in the
        // view model without dispatching, so its own handlers do not react before the activity
        // takes over.
        _mediaManager.setFocusContent( null );
        _videoViewModel.setPlaying( shouldBePlaying, _videoView,
                ContentViewModel.DispatchChange.NO );
        _videoViewModel.setSeekTime( _videoControls.getSeekBarProgress(),
                _videoView, ContentViewModel.DispatchChange.NO );
        // The activity finds which overlay to show through the folio view model, so this must be
        // set before startActivity.
        _folioViewModel.setFullscreenVideoOverlay( _videoViewModel );
        Intent intent = new Intent( getContext(), FullscreenVideoActivity.class );
        // REORDER_TO_FRONT brings an existing FullscreenVideoActivity in the task forward instead
        // of stacking a second one.
        intent.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
        getContext().startActivity( intent );
        _launchingFullScreen = false;
    }

    private void playVideo() {
        // The container becomes visible before play so the video surface can show.
        _videoContainer.setVisibility( View.VISIBLE );
        // Let's be more defensive to prevent crashes
        if ( _videoView.getState() != CustomVideoView.State.UNPREPARED ) {
            // Duration and progress are read for tracking only when the player is past UNPREPARED.
            _tracker.trackVideoStart( _videoView.getDuration(), _videoView.getProgress() );
        }
        _videoView.play();
    }

    private void pause() {
        if ( _videoViewModel.model.playInContext ) {
            _videoView.pause();
        }
        // Unlike the writes in launchFullScreenActivity, this change is dispatched, so listeners
        // of the view model's playing signal see the pause.
        _videoViewModel.setPlaying( false, _videoView,
                ContentViewModel.DispatchChange.YES );
    }

    private void release() {
        if ( _videoViewModel.model.playInContext ) {
            // Let's be more defensive to prevent crashes
            if ( _videoView.getState() != CustomVideoView.State.UNPREPARED && !_launchingFullScreen ) {
                _tracker.trackVideoStop( _videoView.getProgress() );
            }
            _videoView.unprepare();
        }
    }

    private void reset() {
        // A reset abandons any pending start action.
        if ( _currentExecutionDelegate != null ) {
            _currentExecutionDelegate.cancel();
            _currentExecutionDelegate = null;
        }

        _hasPlayedSinceLastReset = false;
        // In-place overlays are tracked as stopped, paused, rewound to 0, and their video and
        // controls hidden; the view model is reset in both modes.
        if ( _videoViewModel.model.playInContext ) {
            _tracker.trackVideoStop( _videoView.getProgress() );
            _videoView.pause();
            _videoView.seekTo( 0, false );
            _videoControls.setVisibility( View.INVISIBLE );
            _videoContainer.setVisibility( View.INVISIBLE );
        }

        _videoViewModel.reset();

    }

    @Override
    public void onFinishedPlaying() {
        if ( _videoViewModel.model.playInContext ) {
            _tracker.trackVideoStop( _videoView.getProgress() );
        }

        //TODO: should we make a viewmodel isPlaying delegate for this event and have the pause below be responsive
        _videoViewModel.setFinishedSeekTime( _videoView.getProgress() );
        // Hide-when-finished overlays reset to their initial hidden state; others stay paused on
        // the last frame.
        if ( _videoViewModel.model.hideWhenFinishedPlaying ) {
            _playDelegate.reset();
        } else {
            _playDelegate.pause();
        }

        // A start action still pending after the reset or pause above is reported done.
        if ( _currentExecutionDelegate != null ) {
            _currentExecutionDelegate.done();
            _currentExecutionDelegate = null;
        }
    }

    @Override
    public VideoOverlay getData() {
        return _videoViewModel.model;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public boolean setLayerType( int layerType ) {
        // Ignores the requested layer type and returns false.
        return false;
    }

    @Override
    public void onReady() {
        if ( _videoViewModel.model.playInContext ) {
            // A player that is already ready and playing when it reports readiness is tracked as
            // started here.
            if ( _videoView.getState() == CustomVideoView.State.READY
                    && _videoView.isPlaying() ) {
                _tracker.trackVideoStart( _videoView.getDuration(), _videoView.getProgress() );
            }
        }
        // Before this overlay has played, a prepared player is moved to the view model's seek
        // time; for example seek time 12000 with progress 0 seeks to 12000.
        if ( !_hasPlayedSinceLastReset ) {
            if ( _videoViewModel.getSeekTime() != _videoView.getProgress() ) {
                _videoView.seekTo( _videoViewModel.getSeekTime(), true );
            }
        }
    }

    @Override
    public void executeAction( OverlayAction action, ExecutionDelegate delegate,
            OnEventOverlayBinding.Type type ) {
        // A start action is taken up only for full-screen overlays or when the in-place video is
        // not playing; otherwise it is ignored. The stored delegate is completed by
        // onFinishedPlaying or cancelled by reset, error or a full-screen play.
        if ( action instanceof StartOverlayAction ) {
            if ( !_videoViewModel.model.playInContext || !_videoView.isPlaying() ) {
                // A newer start action replaces the pending one, which is cancelled first.
                if ( _currentExecutionDelegate != null ) {
                    _currentExecutionDelegate.cancel();
                }
                _currentExecutionDelegate = delegate;
                // Playback is queued on the UI thread through post instead of running inside the
                // action dispatch.
                post( new Runnable() {
                    @Override
                    public void run() {
                        _playDelegate.play();
                    }
                } );
            }
        }
        else if ( action instanceof PauseOverlayAction ) {
            post( new Runnable() {
                @Override
                public void run() {
                    _playDelegate.pause();
                }
            } );
            // Pause and stop actions report done as soon as their work is queued, before it runs;
            // other action types do nothing.
            delegate.done();
        }
        else if ( action instanceof StopOverlayAction ) {
            post( new Runnable() {
                @Override
                public void run() {
                    _playDelegate.reset();
                }
            } );
            delegate.done();
        }
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }

    @SuppressWarnings("boxing")
    @Override
    public void onError( MediaPlayer mediaPlayer, int what, int extra ) {
        // Logs the media player's codes and the overlay id.
        DpsLog.e( DpsLogCategory.VIDEO, "An error occurred rendering video overlay (what=%d, extra=%d) (id = %s)", what, extra, _videoViewModel.model.id );

        if ( _currentExecutionDelegate != null ) {
            _currentExecutionDelegate.cancel();
            _currentExecutionDelegate = null;
        }

        // Only when the delegate accepts the pause is the player released and rewound to 0; any
        // pending start action has already been cancelled.
        if ( _playDelegate.pause() ) {
            _playDelegate.release();
            _videoView.seekTo( 0, false );
        }
    }

    @Override
    public OverlayLifecycleDelegate getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public IPlayable getPlayDelegate() {
        return _playDelegate;
    }

    @Override
    public void onPlayStateChange( Playing playing ) {
        if ( _videoViewModel.model.playInContext ) {
            // A player that stops on its own is paused through the delegate so the view model
            // follows, and the pause is tracked; any other state is tracked as a resume.
            if ( playing == Playing.NO ) {
                _playDelegate.pause();
                _tracker.trackVideoPause( _videoView.getProgress() );
            }
            else {
                _tracker.trackVideoResume( _videoView.getProgress() );
            }
        }
    }

    @Override
    public void onWindowSystemUiVisibilityChanged( int visibility ) {
        // Only API level 16 devices with a playing in-place video run this; when the fullscreen UI
        // flag is set, the video is redrawn 400 ms later.
        if ( Build.VERSION.SDK_INT == 16 ) {
            if ( _videoView != null && _videoView.isPlaying() ) {
                if ( ( visibility & SYSTEM_UI_FLAG_FULLSCREEN ) != 0 ) {
                    postDelayed( new Runnable() {
                        @Override
                        public void run() {
                            // Works around the video freezing on API 16
                            DpsLog.d( DpsLogCategory.ACTIVITY, "Invalidating video to prevent freezing." );
                            _videoView.invalidate();
                        }
                    }, 400 );
                }
            }
        }
    }
}
