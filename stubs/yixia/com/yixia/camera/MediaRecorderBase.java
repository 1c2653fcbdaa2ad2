// Stand-in for the Yixia camera SDK's recorder. There is no camera encoder here: setOutputDirectory
// names the clip <path>/<key>.mp4, and stopRecord writes a real small MP4 file there (an "ftyp"
// box and an empty "mdat" box) so the app's record -> preview -> publish flow goes on.
package com.yixia.camera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import android.hardware.Camera;

import com.yixia.camera.model.MediaObject;

public class MediaRecorderBase {

    private static final byte[] CLIP = {
            0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1',
            0, 0, 0, 8, 'm', 'd', 'a', 't' };

    private MediaObject mMediaObject;

    public static boolean isSupportFrontCamera() {
        return Camera.getNumberOfCameras() > 1;
    }

    public MediaObject setOutputDirectory(String key, String path) {
        mMediaObject = new MediaObject(new File(path, key + ".mp4").getPath());
        return mMediaObject;
    }

    public void startRecord() {
    }

    /** No camera here, so there is none to switch to. */
    public void switchCamera() {
    }

    public void stopRecord() throws IOException {
        File file = new File(mMediaObject.getOutputTempVideoPath());
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(CLIP);
        } finally {
            out.close();
        }
    }
}
