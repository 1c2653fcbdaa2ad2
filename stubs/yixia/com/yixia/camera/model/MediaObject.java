// Stand-in for the Yixia camera SDK's recorded clip.
package com.yixia.camera.model;

import java.io.File;
import java.io.Serializable;

public class MediaObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String mOutputTempVideoPath;

    public MediaObject(String outputTempVideoPath) {
        mOutputTempVideoPath = outputTempVideoPath;
    }

    public String getOutputTempVideoPath() {
        return mOutputTempVideoPath;
    }

    public void delete() {
        new File(mOutputTempVideoPath).delete();
    }
}
