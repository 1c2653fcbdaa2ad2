/*
 * Playback controls for a single opened Play, with state queries and events sent to a
 * PlayerEngineListener.
 */
package com.lannovo.alarm.media;

public interface PlayerEngine {

    public void openPlay(Play play);

    public void play();

    public void pause();

    public void stop();

    public Play getPlay();

    public boolean isPlaying();

    public void setListener(PlayerEngineListener listener);

}
