/*
 * A mutable holder for one playable stream uri, whose text also serves as its name in logs.
 */
package com.lannovo.alarm.media;

import android.net.Uri;

/**
 * One item for the player engine: the stream it plays.
 */
public class Play {
    private Uri mStream;

    public void setStream(Uri stream) {
        mStream = stream;
    }

    public Uri getStream() {
        return mStream;
    }

    /**
     * Only used in log lines.
     */
    public String getName() {
        return String.valueOf(mStream);
    }
}
