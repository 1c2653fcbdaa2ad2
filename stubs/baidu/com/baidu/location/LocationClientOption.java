// Stand-in for the Baidu location SDK's options (kept, not acted on: the fix comes from a setting).
package com.baidu.location;

public class LocationClientOption {

    public enum LocationMode {
        Hight_Accuracy, Battery_Saving, Device_Sensors
    }

    LocationMode mMode;
    int mScanSpan;
    boolean mNeedAddress;
    boolean mOpenGps;

    public void setLocationMode(LocationMode mode) {
        mMode = mode;
    }

    public void setScanSpan(int scanSpan) {
        mScanSpan = scanSpan;
    }

    public void setIsNeedAddress(boolean needAddress) {
        mNeedAddress = needAddress;
    }

    public void setOpenGps(boolean openGps) {
        mOpenGps = openGps;
    }
}
