package com.syvatro.staug.content.delegates;

/**
 * Playback control of a media content.
 */
public interface IPlayable {

    public enum PlayState {
        RESET,
        PAUSED,
        PLAYING
    }

    /**
     * @return true if the state changed to PLAYING
     */
    public boolean play();

    /**
     * @return true if the state changed from PLAYING to PAUSED
     */
    public boolean pause();

    /**
     * @return true if the state changed to RESET
     */
    public boolean reset();

    /**
     * Leaves the content RESET whatever its state, and reports no change.
     */
    public void release();

    public boolean changeVolume(float volume);

    public float getVolume();

    public PlayState getPlayState();
}
