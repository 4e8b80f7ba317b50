package com.syvatro.staug.content.delegates;

/**
 * Keeps the play state and volume of a playable content. Media types subclass it, call the super
 * method first and drive their player only when it reports a change.
 */
public class ContentPlayDelegate implements IPlayable {

    private PlayState _playState = PlayState.RESET;
    private float _volume = 1.0f;

    public ContentPlayDelegate() {
    }

    @Override
    public synchronized boolean play() {
        // Both PAUSED and RESET go to PLAYING and return true; only a repeated play() returns
        // false.
        if (_playState == PlayState.PLAYING) {
            return false;
        }
        _playState = PlayState.PLAYING;
        return true;
    }

    @Override
    public synchronized boolean pause() {
        // Pausing from RESET returns false and stays RESET.
        if (_playState != PlayState.PLAYING) {
            return false;
        }
        _playState = PlayState.PAUSED;
        return true;
    }

    @Override
    public synchronized boolean reset() {
        if (_playState == PlayState.RESET) {
            return false;
        }
        _playState = PlayState.RESET;
        return true;
    }

    /**
     * A released content starts over on the next play().
     */
    @Override
    public synchronized void release() {
        _playState = PlayState.RESET;
    }

    /**
     * @return true if the volume changed
     */
    @Override
    public synchronized boolean changeVolume(float volume) {
        // Exact float comparison; any other value is stored, with no range check here.
        if (_volume == volume) {
            return false;
        }
        _volume = volume;
        return true;
    }

    @Override
    public synchronized float getVolume() {
        return _volume;
    }

    @Override
    public synchronized PlayState getPlayState() {
        return _playState;
    }
}
