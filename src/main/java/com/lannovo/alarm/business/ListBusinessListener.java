/*
 * Callback interface for load start, errors with a code and message, loaded data, and finish.
 */
package com.lannovo.alarm.business;

public interface ListBusinessListener {

    public void onStartLoad();

    public void onError(int error, String message);

    public void onDataLoaded();

    public void onLoadFinish();

}
