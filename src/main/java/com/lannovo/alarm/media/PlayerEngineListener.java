/*
 * Callbacks a PlayerEngine sends about progress, buffering, start, pause, stop and stream errors;
 * onTrackStart returns a boolean.
 */
package com.lannovo.alarm.media;

public interface PlayerEngineListener {

    public void onTrackProgress(int progress, int total);

    public void onTrackBuffering(int progress);

    public boolean onTrackStart();

    public void onTrackPause();

    public void onTrackStop();

    public void onTrackStreamError();

}
