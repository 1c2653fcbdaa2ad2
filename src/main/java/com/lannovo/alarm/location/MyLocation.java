/*
 * Extends the platform Location so that a fix can carry an address string set after construction.
 */
package com.lannovo.alarm.location;

import android.location.Location;

/**
 * A location fix with the street address the provider reports, if any.
 */
public class MyLocation extends Location {
    private String mAddress;

    public MyLocation(String provider) {
        super(provider);
    }

    public void setAddress(String address) {
        mAddress = address;
    }
}
