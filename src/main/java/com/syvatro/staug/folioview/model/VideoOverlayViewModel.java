/*
 * Holds the playback state of one video overlay, a seek time and a playing flag, guarded by the
 * inherited read/write lock, with a signal for each that can fire on change. Setters release the
 * write lock before dispatching, and the DispatchChange argument decides whether listeners hear
 * about the change. A finished-playing seek time and an analytics tracker sit alongside this
 * state.
 */
package com.syvatro.staug.folioview.model;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.analytics.overlays.VideoOverlayTracker;
import com.syvatro.staug.content.overlays.CustomVideoView;
import com.syvatro.staug.foliomodel.VideoOverlay;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.signal.SignalFactory;

public class VideoOverlayViewModel extends ContentViewModel<VideoOverlay>
{
    private int _seekTime = 0;
    private boolean _isPlaying = false;
    private int _finishedPlayingSeekTime = -1;

    /**
     * Field initializers run after the superclass constructor has injected _signalFactory, so the
     * factory is already set when these signals are created.
     */
    private final SignalFactory.SignalImpl<CustomVideoView> _seekTimeChangedSignal = _signalFactory.createSignal();
    private final SignalFactory.SignalImpl<Object> _isPlayingChangedSignal = _signalFactory.createSignal();

    private VideoOverlayTracker _tracker;

    public VideoOverlayViewModel(VideoOverlay overlay, Article article)
    {
        super(overlay, article);
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _tracker = new VideoOverlayTracker(overlay, article);
    }

    public SignalFactory.SignalImpl<CustomVideoView> getSeekTimeChangedSignal()
    {
        return _seekTimeChangedSignal;
    }

    /**
     * The sender is passed as the signal payload, so a listener can tell which view made the
     * change.
     */
    public void setSeekTime(int seekTime, CustomVideoView sender, DispatchChange dispatchChange)
    {
        _writeLock.lock();
        try {
            _seekTime = seekTime;
        } finally {
            _writeLock.unlock();
        }

        // Fires only after the write lock is released, so listeners run without holding it; with
        // NO the value changes without notifying anyone.
        if (dispatchChange == DispatchChange.YES)
            _seekTimeChangedSignal.dispatch(sender);

    }

    public int getSeekTime()
    {
        _readLock.lock();
        try {
            return _seekTime;
        } finally {
            _readLock.unlock();
        }
    }

    public SignalFactory.SignalImpl<Object> getIsPlayingChangedSignal()
    {
        return _isPlayingChangedSignal;
    }

    /**
     * Same pattern as setSeekTime: write under the lock, then dispatch outside it only when YES is
     * passed.
     */
    public void setPlaying(boolean isPlaying, Object sender, DispatchChange dispatchChange)
    {
        _writeLock.lock();
        try {
            _isPlaying = isPlaying;
        } finally {
            _writeLock.unlock();
        }

        if (dispatchChange == DispatchChange.YES)
            _isPlayingChangedSignal.dispatch(sender);
    }

    public boolean isPlaying()
    {
        _readLock.lock();
        try {
            return _isPlaying;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Sets the seek time at which the video overlay last finished playing.
     *
     * A -1 seekTime means that we haven't finished playing anything
     *
     * @param finishedPlayingSeekTime
     */
    public void setFinishedSeekTime(int finishedPlayingSeekTime)
    {
        // Unlike seek time and playing state, this value is written without taking the lock and
        // fires no signal.
        _finishedPlayingSeekTime = finishedPlayingSeekTime;
    }

    /**
     * Returns the seek time of the last finished playing overlay.
     */
    public int getFinishedSeekTime()
    {
        return _finishedPlayingSeekTime;
    }

    /**
     * Resets the playing state and the seek time.
     */
    public void reset()
    {
        // Both values change under a single lock hold, so a reader never sees one reset without
        // the other; no signal fires, and the finished seek time is left as it was.
        _writeLock.lock();
        try {
            _isPlaying = false;
            _seekTime = 0;
        } finally {
            _writeLock.unlock();
        }
    }

    public VideoOverlayTracker getTracker()
    {
        return _tracker;
    }
}
