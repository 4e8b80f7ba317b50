package com.syvatro.staug.content.overlays;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.foliomodel.Dimension;
import com.syvatro.staug.signal.Signal;
import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.utils.MediaUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * The view always has a state: it starts UNPREPARED and moves to PREPARING, READY and PLAYING, and
 * back to READY or UNPREPARED. The media player exists only while a prepare is in flight or done.
 * A screenshot taken on unprepare is drawn over the texture until the next prepare.
 */
public class CustomVideoView extends ViewGroup implements MediaPlayer.OnCompletionListener,
                                                          MediaPlayer.OnErrorListener,
                                                          MediaPlayer.OnPreparedListener,
                                                          TextureView.SurfaceTextureListener {

    /**
     * Video view without playback controls.
     *
     * When the media is unprepared, a screenshot of the last displayed frame is
     * captured and drawn in place of the video until playback is prepared again.
     */

    public enum State {
        UNPREPARED,   //! Machine not prepared to play
        PREPARING,    //! Asynchronously consuming resources to prepare for playback
        READY,        //! Machine prepared, but not playing
        PLAYING       //! Machine playing
    }

    public interface OnReadyListener {
        /** Media player is ready for playback */
        void onReady();
    }

    public interface OnFinishedListener {
        /** Playing finished */
        void onFinishedPlaying();
    }

    public interface OnProgressListener {
        /** Progress update */
        void onProgress(final int progress);
    }

    public interface OnErrorListener {
        /** Media player error */
        void onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnPlayStateChangeListener {
        public enum Playing {
            YES,
            NO
        }

        /** Media player play state */
        void onPlayStateChange(final Playing isPlaying);
    }

    //region Data Members

    /** Audio-focus helper */
    @Inject
    MediaUtils _mediaUtils;

    /** Audio manager */
    private final AudioManager _audioManager;

    /** State machine handling */
    @Inject
    SignalFactory _signalFactory;
    /**
     * Dispatched just before each new MediaPlayer is built, so a listener can react before this
     * view takes media resources.
     */
    private final SignalFactory.SignalImpl<CustomVideoView> _creatingMediaPlayerSignal;

    /** This view's playback engine */
    private MediaPlayer _mediaPlayer = null;
    private TextureView _textureView = null;
    /** Video location */
    private Uri _dataUri = null;
    /** Intended playback view size - does not necessarily have to match the video size */
    private Dimension _size = null;
    /** Current state of our machine */
    private State _state = null;

    /**
     * Holds the position in milliseconds while no player is prepared. onPrepared seeks to it, so a
     * seek or an unprepare survives a rebuilt player.
     */
    private int _seekProgress = 0;
    /**
     * Set by play() before the media is prepared, and consumed once in onPrepared. pause() clears
     * it, so a pause during preparing cancels the pending start.
     */
    private AtomicBoolean _needsPlayOnPrepared = new AtomicBoolean(false);

    /**
     * Cached after the first prepared measure and never reset, so a later video of another size
     * keeps the first aspect ratio.
     */
    private Dimension _videoDimensions = null;
    private int _videoDuration = 0;

    /**
     * Screenshot of the most recent frame coming from the displayed video.
     * Captured on unprepare to be displayed in place of the video when
     * it's not playing.
     */
    private Bitmap _screenshot = null;

    /** Rect used to paint the screenshot Bitmap to the Canvas */
    private final Rect _screenshotCanvasRect = new Rect(0, 0, 0, 0);

    private final List<OnReadyListener> _readyListeners;
    private final List<OnFinishedListener> _finishedListeners;
    private final List<OnProgressListener> _progressListeners;
    private final List<OnErrorListener> _errorListeners;
    private final List<OnPlayStateChangeListener> _playStateChangeListeners;

    /** Runnable for posting progress updates on the progress listeners */
    private Runnable _progressUpdate = new Runnable() {
        public void run() {
            sendProgressUpdate();
        }
    };

    /** Audio focus helper members */
    private boolean _shouldRequestAudioFocus;
    /**
     * Tracks focus held through this view, so play() does not ask again and pause() only clears it
     * after a granted abandon.
     */
    private boolean _hasDeviceAudioFocus = false; // whether the device currently has audio focus

    /**
     * Transient and permanent losses both pause. Ducking only lowers the volume to 0.2, and a gain
     * puts it back to full. Each case checks for null because the player can be released while
     * focus is still held.
     */
    private AudioManager.OnAudioFocusChangeListener _onAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    DpsLog.d(DpsLogCategory.AUDIO,
                            "Gained audio focus. Restoring the audio volume back to normal. %s",
                            _dataUri);
                    if (_mediaPlayer != null)
                        _mediaPlayer.setVolume(1.0f, 1.0f);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    DpsLog.d(DpsLogCategory.AUDIO,
                            "Permanently lost audio focus. Pausing the video. %s",
                            _dataUri);
                    pause();
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    DpsLog.d(DpsLogCategory.AUDIO,
                            "Temporarily lost audio focus. Pausing the video. %s",
                            _dataUri);
                    pause();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    DpsLog.d(DpsLogCategory.AUDIO,
                            "Temporarily lost audio focus. Decreasing the audio volume until focus is restored. %s",
                            _dataUri);
                    if (_mediaPlayer != null)
                        _mediaPlayer.setVolume(0.2f, 0.2f);
                    break;
                default:
                    DpsLog.v(DpsLogCategory.AUDIO, "Unhandled audio focus change %d - %s",
                            focusChange, _dataUri);
                    break;
            }
        }
    };
    //endregion

    /**
     * Constructor
     * @param context Context
     * @param attrs   AttributeSet
     */
    public CustomVideoView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // The injected fields are used on the next two lines, so injection has to run first.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _creatingMediaPlayerSignal = _signalFactory.createSignal();
        _audioManager = _mediaUtils.getAudioManager();

        // setState only notifies listeners when leaving or entering PLAYING, so setting the first
        // state fires nothing.
        setState(State.UNPREPARED);
        _dataUri = Uri.parse("");
        _size = Dimension.NULL;

        _readyListeners = new ArrayList<OnReadyListener>();
        _finishedListeners = new ArrayList<OnFinishedListener>();
        _progressListeners = new ArrayList<OnProgressListener>();
        _errorListeners = new ArrayList<OnErrorListener>();
        _playStateChangeListeners = new ArrayList<OnPlayStateChangeListener>();

        setSoundEffectsEnabled(false); // Prevents sounds from playing on click events
    }

    //region Public Functions

    /**
     * Prepare the media for playback.
     *
     *  Kinda like pressing the play button on a CD player.
     */
    public void prepare() {
        if (_state != State.UNPREPARED) { // this is prepared, or in the process
            return;
        }
        setState(State.PREPARING);

        // The player cannot be built until the TextureView has a surface. On the first prepare,
        // creation waits for onSurfaceTextureAvailable. Later prepares reuse the existing surface.
        if (_textureView == null) { // First prepare: the media player is created once the surface is available
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            _textureView = new TextureView(getContext());
            
            _textureView.setLayoutParams(lp);
            _textureView.setSurfaceTextureListener(this);
            // This is a near-identity scale, so the view keeps its size on screen while holding a
            // non-default transform.
            _textureView.setScaleX(1.00001f);

            CustomVideoView.this.addView(_textureView);
        } else { // Texture view already exists; create the player on its surface
            createMediaPlayer(_textureView.getSurfaceTexture());
        }
    }

    /**
     * Unprepare media.
     *
     * Like taking the CD out of the player.
     */
    public void unprepare() {
        // Saves the current position into _seekProgress before the player is released, so the next
        // prepare resumes from there.
        updateProgress();

        if (_state == State.PLAYING) {
            pause();
        }

        if (_mediaPlayer != null) {

            // Capture the last frame before release, so dispatchDraw can show it in place of the
            // video. Any failure is only logged, and the view may then draw black.
            if (Build.VERSION.SDK_INT > 17 && _textureView.isAvailable()) {
                try {
                    _screenshot = _textureView.getBitmap();
                } catch (Throwable e) {
                    DpsLog.e(DpsLogCategory.VIDEO, e,
                            "Failed to generate a video snapshot. This may result in a black screen.");
                }
            }

            _mediaPlayer.release(); // try to dereference and free up some resources while we still have TextureView.
            _mediaPlayer = null;
        }

        setState(State.UNPREPARED);
    }

    /**
     * Close the viewcontroller.
     *
     * Destructor
     */
    public void close() {
        if (_state == State.PLAYING) {
            pause();
        }
        // A player that exists while UNPREPARED is only dropped here, not released.
        if (_mediaPlayer != null) {
            if (_state != State.UNPREPARED) {
                _mediaPlayer.release(); // try to dereference and free up some resources while we still have TextureView.
            }
            _mediaPlayer = null;
        }
        if (_screenshot != null) {
            _screenshot.recycle();
            _screenshot = null;
        }
        if (_textureView != null) {
            _textureView.setKeepScreenOn(false);
            removeView(_textureView);
            _textureView = null;
        }

        setState(State.UNPREPARED);
    }

    /**
     * Play the media.
     *
     * Like pressing the play button on a CD player.
     */
    public void play() {
        // Before the media is prepared, play only records the request. onPrepared calls play()
        // again once the media is READY.
        if (isPrepared() == false) { // Playing requiring preparing first.
            _needsPlayOnPrepared.set(true);
            if (_state != State.UNPREPARED) { // already in the process of preparing
                return;
            }
            prepare(); // Playback starts once the media is prepared
        } else {
            if (_state == State.PLAYING) {
                return;
            }

            if (_screenshot != null) {
                _screenshot.recycle();
                _screenshot = null;
            }
            // Focus is requested only when the media has an audio track. A refusal is logged, and
            // playback goes on anyway.
            if (!_hasDeviceAudioFocus && _shouldRequestAudioFocus) {
                final int result = _audioManager.requestAudioFocus(_onAudioFocusChangeListener, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    _hasDeviceAudioFocus = true;
                } else {
                    DpsLog.e(DpsLogCategory.AUDIO, "Request for audio focus refused. %s", _dataUri);
                }

                _mediaPlayer.setVolume(1.0f, 1.0f);
            } else {
                DpsLog.i(DpsLogCategory.AUDIO,
                        "Audio focus NOT requested. Either we already have audio focus (%s) or the video does not have an audio track (%s). %s",
                        _hasDeviceAudioFocus, _shouldRequestAudioFocus, _dataUri);
            }

            _mediaPlayer.start();

            setState(State.PLAYING);
        }
        // This runs on both paths, so _textureView must already exist. On the first path,
        // prepare() has just created it.
        _textureView.setKeepScreenOn(true);
        // Starts the progress loop. sendProgressUpdate reposts itself every 300 ms while PLAYING.
        this.postDelayed(_progressUpdate, 300);
    }

    /**
     * Pause media.
     *
     * Like pressing the pause button on a CD player.
     */
    public void pause() {
        _needsPlayOnPrepared.set(false);
        if (_state == State.PLAYING && _mediaPlayer != null) {
            _mediaPlayer.pause();
            _textureView.setKeepScreenOn(false);
            setState(State.READY);
        }

        // Focus is abandoned on every pause of media with audio, even one that was not playing.
        // _hasDeviceAudioFocus is cleared only on a granted result.
        if (_shouldRequestAudioFocus) {
            final int result = _audioManager.abandonAudioFocus(_onAudioFocusChangeListener);

            if (_hasDeviceAudioFocus) {
                switch (result) {
                    case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                        DpsLog.e(DpsLogCategory.AUDIO, "Unable to abandon audio focus. %s",
                                _dataUri);
                        break;
                    case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
                        DpsLog.v(DpsLogCategory.AUDIO, "Just abandoned audio focus. %s", _dataUri);
                        _hasDeviceAudioFocus = false;
                        break;
                    default:
                        DpsLog.e(DpsLogCategory.AUDIO,
                                "Unexpected abandonAudioFocus response: %d. %s", result, _dataUri);
                        break;
                }
            }
        }
    }

    /**
     * Seek to the given playback position.
     *
     * @param progress                 Time position in milliseconds.
     * @param automaticallyCallPrepare Automatically set this into prepare mode
     */
    public void seekTo(final int progress, final boolean automaticallyCallPrepare) {
        // Before the media is prepared, the position is stored and applied in onPrepared. It only
        // starts a prepare when the view is fully UNPREPARED and the caller asks for it.
        if (isPrepared() == false) {
            _seekProgress = progress;
            if (_state == State.UNPREPARED && automaticallyCallPrepare) {
                prepare();
            }
            return;
        }

        _mediaPlayer.seekTo(progress);
        this.post(_progressUpdate);
    }

    /**
     * Add a ready callback listener.
     * Ready means that the video is prepared to play, but is not yet playing.
     *
     * @param listener Listener for 'ready' events
     */
    public void addOnReadyListener(final OnReadyListener listener) { _readyListeners.add(listener); }

    /**
     * Add a finish callback listener.
     *
     * @param listener Listener for 'finished' events
     */
    public void addOnFinishedListener(final OnFinishedListener listener) {
        _finishedListeners.add(listener);
    }

    /**
     * Add a progress callback listener.
     *
     * @param listener Listener for 'progress' events
     */
    public void addOnProgressListener(final OnProgressListener listener) {
        _progressListeners.add(listener);
    }

    /**
     * Add an error callback listener.
     *
     * @param listener Listener for 'error' events.
     */
    public void addOnErrorListener(final OnErrorListener listener) {
        _errorListeners.add(listener);
    }

    /**
     * Add a play state callback listener.
     *
     * @param listener Listener for 'play' state change events
     */
    public void addOnPlayStateChangeListener(final OnPlayStateChangeListener listener) {
        _playStateChangeListeners.add(listener);
    }

    public void removeOnReadyListener(final OnReadyListener listener) {
        _readyListeners.remove(listener);
    }

    public void removeOnProgressListener(final OnProgressListener listener) {
        _progressListeners.remove(listener);
    }

    public void removeOnPlayStateChangeListener(final OnPlayStateChangeListener listener) {
        _playStateChangeListeners.remove(listener);
    }

    //endregion

    //region Getters/Setters

    /**
     * Getter function for progress position, in milliseconds.
     *
     * @return Current progress
     */
    public int getProgress() {
        // Reports the live position once prepared, and otherwise the stored or pending position.
        return (isPrepared() && _mediaPlayer != null) ? _mediaPlayer.getCurrentPosition() : _seekProgress;
    }

    /**
     * Getter for the data uri associated with the media being displayed.
     *
     * @return Data uri.
     */
    public Uri getDataUri() {
        return _dataUri;
    }

    /**
     * Getter for the media's display size.
     *
     * @return Media size.
     */
    public Dimension getDisplayedVideoSize() {
        return _size;
    }

    /**
     * Getter for the view's internal state machine enumeration.
     *
     * @return State of the mediaview.
     */
    public State getState() {
        return _state;
    }

    /**
     * Getter for media duration.
     * @return Progress duration.
     */
    public int getDuration() {
        // The cached duration is kept after unprepare, so the last known value is still returned.
        if (isPrepared() ) {
            _videoDuration = _mediaPlayer.getDuration();
        }
        return _videoDuration;
    }

    /**
     * Setter for media data uri.
     *
     * @param dataUri Data uri
     */
    public void setDataUri(Uri dataUri) { _dataUri = dataUri; }

    /**
     * Setter for media size.
     *
     * @param size Media size.
     */
    public void setSize(final Dimension size) { _size = size; }

    public boolean isPrepared() { return (_state != State.UNPREPARED && _state != State.PREPARING); }

    public boolean isPlaying() {
        // A pending play-on-prepare counts as playing, so callers see the intended state during
        // preparation.
        return (_state == State.PLAYING || _needsPlayOnPrepared.get());
    }

    /**
     * Getter for the creating media player signal.
     * Internally available to manage the lifecycle of the internally generated mediaplayer
     * @return Signal for creating-the-underlying-mediaplayer.
     */
    Signal<CustomVideoView> getCreatingMediaPlayerSignal() {
        return _creatingMediaPlayerSignal;
    }

    //endregion

    //region Listener Handlers

    /**
     * Send a progress update to all progress listeners.
     */
    private void sendProgressUpdate() {
        updateProgress();
        if (_state == State.PLAYING) {
            this.postDelayed(_progressUpdate, 300);
        }
    }

    private void updateProgress() {
        _seekProgress = getProgress();

        for (OnProgressListener listener : _progressListeners) {
            listener.onProgress(_seekProgress);
        }
    }

    //endregion

    //region Event Handlers

    // --- MediaPlayer.OnPreparedListener ---

    @SuppressLint("NewApi")
    @Override
    public void onPrepared(MediaPlayer mp) {
        // The media was unprepared or closed while preparing, so the stale callback is ignored.
        if (_state == State.UNPREPARED) {
            return;
        }
        if (_mediaPlayer != mp) {
            // Do we need to point at the most recent instance?
        }

        // This is where the screenshot of the paused video gets cleared
        boolean didScreenshot = false;
        if (_screenshot != null) {
            didScreenshot = true;
            _screenshot.recycle();
            _screenshot = null;
        }

        // Applies any seek or resume position stored while the media was not prepared.
        _mediaPlayer.seekTo(_seekProgress);
        this.post(_progressUpdate);

        // Force view to draw again
        if (didScreenshot) {
            // Toggles visibility to force a redraw once the screenshot overlay is gone.
            _textureView.setVisibility(View.INVISIBLE);
            _textureView.setVisibility(View.VISIBLE);
        }

        // On SDK 16 and up, focus is requested only if some track is audio. On older SDKs, track
        // info is not queried, and focus is always requested.
        if (Build.VERSION.SDK_INT > 15) {
            MediaPlayer.TrackInfo[] info = _mediaPlayer.getTrackInfo();

            for (MediaPlayer.TrackInfo track : info) {
                if (track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    _shouldRequestAudioFocus = true;
                    break;
                }
            }
        }
        else {
            _shouldRequestAudioFocus = true;
        }

        // Change state
        setState(State.READY);

        // Notify listeners
        for (OnReadyListener listener : _readyListeners) {
            listener.onReady();
        }

        // getAndSet clears the flag before play() runs. Otherwise play() would find it still set.
        if (_needsPlayOnPrepared.getAndSet(false) == true) {
            play();
        }

        // The video size is now known, so measure and layout run again to fit the aspect ratio.
        requestLayout();
    }

    // --- MediaPlayer.OnErrorListener ---

    @Override
    public boolean onError(MediaPlayer mp, final int what, final int extra) {
        for (OnErrorListener listener : _errorListeners) {
            listener.onError(mp, what, extra);
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    // --- MediaPlayer.OnCompletionListener ---

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (isPrepared()) {
            setState(State.READY);
        }

        // Notify listeners
        for (OnFinishedListener listener : _finishedListeners) {
            listener.onFinishedPlaying();
        }
    }

    // --- TextureView.SurfaceTextureListener ---

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, final int width, final int height) {
        createMediaPlayer(surface);
    }

    private void createMediaPlayer(SurfaceTexture surface) {
        try {
            // A stale surface callback after unprepare or close must not build a player. A null
            // surface happens when the reused TextureView has none yet.
            if (_state == State.UNPREPARED || surface == null) {
                return; // Not preparing, or no surface to render to
            }
            // A player that already exists, as after the view is detached and attached again,
            // gets the new surface; a second player is never built.
            if (_mediaPlayer != null) {
                _mediaPlayer.setSurface(new Surface(surface));
                return;
            }

            // Any failure below, including a bad URI in setDataSource, releases the player, returns
            // the state to UNPREPARED and notifies the error listeners.
            _creatingMediaPlayerSignal.dispatch(this);

            _mediaPlayer = new MediaPlayer();
            _mediaPlayer.setOnCompletionListener(this);
            _mediaPlayer.setOnErrorListener(this);
            _mediaPlayer.setOnPreparedListener(this);
            _mediaPlayer.setDataSource(getContext(), _dataUri);

            _mediaPlayer.setSurface(new Surface(surface));
            _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // OnPrepared should eventually be triggered.
            _mediaPlayer.prepareAsync();
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.VIDEO, e, "Exception thrown while preparing MediaPlayer. %s",
                    _dataUri);
            final MediaPlayer failedPlayer = _mediaPlayer;
            _mediaPlayer = null;
            if (failedPlayer != null) {
                failedPlayer.release();
            }
            setState(State.UNPREPARED);
            onError(failedPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, final int width, final int height) {
        // On older SDKs, cycle the visibility to force the texture view to redraw
        if (_textureView != null && Build.VERSION.SDK_INT < 17) {
            if (_textureView.getVisibility() == VISIBLE) {
                _textureView.setVisibility(View.INVISIBLE);
                _textureView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    //endregion

    //region Private Methods

    private void setState(final State state) {
        // Listeners hear only the edges into and out of PLAYING. Moves between other states are
        // silent.
        if (_state != state) {
            if (state == State.PLAYING) {
                notifyOfPlayStateChange(OnPlayStateChangeListener.Playing.YES);
            }
            else if (_state == State.PLAYING) {
                notifyOfPlayStateChange(OnPlayStateChangeListener.Playing.NO);
            }

            _state = state;
        }
    }
    //endregion
    
    private void notifyOfPlayStateChange(final OnPlayStateChangeListener.Playing isPlaying) {
        for (OnPlayStateChangeListener listener : _playStateChangeListeners) {
            listener.onPlayStateChange(isPlaying);
        }
    }

    //region ViewGroup Methods

    private Dimension getScaledVideoDimensions() {
        if (_videoDimensions == null && isPrepared()) {
            _videoDimensions = new Dimension(_mediaPlayer.getVideoWidth(), _mediaPlayer.getVideoHeight());
        }

        if (_videoDimensions != null) {
            final float dstWidth = this.getMeasuredWidth();
            final float dstHeight = this.getMeasuredHeight();

            // Scales the video to fit inside the view and keep its aspect ratio. For example, a
            // 1920x1080 video in a 1000x1000 view gives ratio min(0.52, 0.926) = 0.52, so the
            // target is 1000x563 (rounded).
            if (dstWidth > 0 && dstHeight > 0) {
                final float ratiow = dstWidth / this._videoDimensions.width;
                final float ratioh = dstHeight / this._videoDimensions.height;
                final float ratio = Math.min(ratiow, ratioh);

                int targetWidth = Math.round(ratio * this._videoDimensions.width);
                int targetHeight = Math.round(ratio * this._videoDimensions.height);

                return new Dimension(targetWidth, targetHeight);
            }
        }

        return Dimension.NULL;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Measure ourselves to fill the available parent space
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));

        // Measure the child TextureView to fit this ViewGroup (ratio considered)
        if (_textureView != null) {
            final Dimension scaledSize = getScaledVideoDimensions();
            // The raw sizes are passed as measure specs, which means UNSPECIFIED mode with that
            // size.
            _textureView.measure(scaledSize.width, scaledSize.height);
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        if (_textureView != null) {
            class LayoutDimensionHelper {
                public int left;
                public int top;

                public int right;
                public int bottom;
            }

            final LayoutDimensionHelper helper = new LayoutDimensionHelper();

            final int dstWidth = this.getMeasuredWidth();
            final int dstHeight = this.getMeasuredHeight();
            final Dimension scaledSize = getScaledVideoDimensions();

            // Integer division, so an odd leftover width rounds down. For example, (1000-563)/2 =
            // 218.
            helper.left = Math.round((dstWidth - scaledSize.width) / 2);
            helper.right = scaledSize.width + helper.left;
            helper.top = Math.round((dstHeight - scaledSize.height) / 2);
            helper.bottom = scaledSize.height + helper.top;

            // Center the scaled texture view
            _textureView.layout(helper.left, helper.top, helper.right, helper.bottom);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (_screenshot != null) {
            class LayoutDimensionHelper {
                public int left;
                public int top;

                public int right;
                public int bottom;
            }

            final int dstWidth = CustomVideoView.this.getMeasuredWidth();
            final int dstHeight = CustomVideoView.this.getMeasuredHeight();
            final Dimension scaledSize = getScaledVideoDimensions();
            final LayoutDimensionHelper helper = new LayoutDimensionHelper();

            // Uses the same centering as onLayout, so the screenshot sits exactly where the
            // texture was.
            helper.left = Math.round((dstWidth - scaledSize.width) / 2);
            helper.right = scaledSize.width + helper.left;
            helper.top = Math.round((dstHeight - scaledSize.height) / 2);
            helper.bottom = scaledSize.height + helper.top;

            _screenshotCanvasRect.set(helper.left, helper.top, helper.right, helper.bottom);
            canvas.drawBitmap(_screenshot, null, _screenshotCanvasRect, null);
        }
    }

    //endregion
}
