/*
 * Performs one blocking HTTP GET or POST described by a RequestInfo and streams the response body
 * into a file, returning that file or null. simpleDownload drives the sequence: build the client,
 * send the request, open the entity stream through MyHttpClient.getUngzippedContent, pick the
 * destination, and copy the bytes. In its finally block it closes the client and has
 * cleanupDestination close the stream and delete the file unless the status reached 200. Failures
 * travel either as StopRequest with its own status or as any other Throwable, and both end in a
 * null return rather than a thrown exception.
 */
package com.lannovo.alarm.cache;

import android.content.Context;

import com.lannovo.alarm.util.DeviceUtil;
import com.lannovo.alarm.util.MyLog;
import com.lannovo.alarm.util.NetworkUtil;
import com.lannovo.alarm.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

public class Downloader {
    private final Context mContext;

    public Downloader(Context context) {
        mContext = context;
    }

    /**
     * Sends requestInfo.mRequestParams as the POST body and lets simpleDownload generate the
     * destination file.
     */
    protected File downloadFile(RequestInfo requestInfo, String uri) {
      return simpleDownload(requestInfo, uri, requestInfo.mRequestParams, null);
    }

    /**
     * Writes to the caller's file, but on failure that file is deleted as well and null is
     * returned.
     */
    public File downloadFile(RequestInfo requestInfo, String uri, File savedlocation) {
        return simpleDownload(requestInfo, uri, requestInfo.mRequestParams, savedlocation);
    }

    private File simpleDownload(RequestInfo requestInfo, String uri,
                                Object postValues, File savedlocation) {
        State state = new State(uri, requestInfo.mType);
        // Starts as a failure status; only completing transferData sets 200, and the finally block
        // decides whether to keep the file based on this value.
        int statusCompleted = 491;
        MyHttpClient client = null;
        try {
            client = MyHttpClient.newInstance("Mozilla/5.0 (Linux; Android 4.3; Nexus 10 Build/JSS15Q) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/29.0.1547.72 Safari/537.36",
                mContext);
            HttpUriRequest request;
            HttpResponse response;

            if (requestInfo.mResMethod == ResMethod.get) {
                request = new HttpGet(uri);
                response = client.execute(request);
            } else {
                request = new HttpPost(uri);
                if (postValues != null) {
                    // A List body is sent form-encoded in UTF-8, a String as a raw UTF-8 body; a
                    // null value or any other type sends a POST with no body.
                    if (postValues instanceof List) {
                        UrlEncodedFormEntity entity = new UrlEncodedFormEntity((List) postValues, "UTF-8");
                        ((HttpPost) request).setEntity(entity);

                    } else if (postValues instanceof String) {
                        StringEntity entity = new StringEntity((String) postValues, "UTF-8");
                        ((HttpPost) request).setEntity(entity);
                    }
                }
                response = client.execute(request);
            }

            // Checked first, so joining the parameters for the log happens only when debug logging
            // is on.
            if (MyLog.isLoggableD()) {
                if (requestInfo.mResMethod == ResMethod.get) {
                    MyLog.logD(CacheConstants.TAG, "receive the http response. url: " + uri);
                } else {
                    String params = null;
                    if (postValues != null) {
                        if (postValues instanceof List) {
                            params = StringUtil.join((Collection<?>) postValues, ",");
                        } else {
                            params = postValues.toString();
                        }
                    }
                    MyLog.logD(CacheConstants.TAG, "receive the http response. url: " + uri
                        + ", params: " + StringUtil.makeSafe(params));

                }
            }

            InputStream entityStream = openResponseEntity(requestInfo, response);
            byte data[] = new byte[2048];
            // The generated file goes to external storage (0) when media is mounted, otherwise to
            // internal storage (1).
            if (savedlocation == null) {
                // 0: external storage, 1: internal storage
                state.mFile =
                    Helpers.generateSaveFile(mContext, requestInfo.mType, uri,
                        DeviceUtil.isExternalMediaMounted() ? 0 : 1);
            } else {
                state.mFile = savedlocation;
            }
            transferData(state, data, entityStream);
            statusCompleted = 200;
        } catch (StopRequest error) {
            MyLog.logW(CacheConstants.TAG, "Aborting request for download " + uri + ": "
                + error.getMessage());
            // A StopRequest carries its own status; any other Throwable falls back to the default
            // failure status.
            statusCompleted = error.mFinalStatus;
        } catch (Throwable ex) {
            MyLog.logW(CacheConstants.TAG, "Exception for uri " + uri + ": "
                + ex);
            statusCompleted = 491;
        } finally {
            if (client != null) {
                client.close();
            }
            // Runs on every path, after the client is closed; on failure it nulls state.mFile,
            // which is what the method then returns.
            cleanupDestination(state, statusCompleted);
        }

        return state.mFile;
    }

    private InputStream openResponseEntity(RequestInfo requestInfo,
        HttpResponse response) throws StopRequest {
        try {
            return MyHttpClient.getUngzippedContent(response.getEntity());
        } catch (IOException ex) {
            logNetworkState();
            throw new StopRequest(491, "while getting entity: "
                + ex.toString(), ex);
        }
    }

    /**
     * The stream is stored in state before copying, so cleanupDestination can close it even if a
     * write throws. Data is copied in buffer-sized chunks (2048 bytes from simpleDownload) until
     * read returns -1; a read of 0 writes nothing and loops again.
     */
    private void transferData(State state, byte[] data, InputStream entityStream)
        throws StopRequest, IOException, Helpers.GenerateSaveFileError {
        state.mStream = new FileOutputStream(state.mFile);
        for (;;) {
            int bytesRead = readFromResponse(data, entityStream);
            if (bytesRead == -1) { // success, end of stream already reached
                return;
            }
            state.mStream.write(data, 0, bytesRead);
        }
    }

    /**
     * An IOException becomes a StopRequest after the network state is logged, so simpleDownload
     * receives an explicit failure status.
     */
    private int readFromResponse(byte[] data, InputStream entityStream) throws StopRequest {
        try {
            return entityStream.read(data);
        } catch (IOException ex) {
            logNetworkState();
            throw new StopRequest(491, "while reading response: "
                + ex.toString(), ex);
        }
    }

    private void cleanupDestination(State state, int finalStatus) {
        closeDestination(state);
        // Any status other than 200 deletes whatever was written, so a partial file is never
        // returned.
        if (state.mFile != null && finalStatus != 200) {
            state.mFile.delete();
            state.mFile = null;
        }
    }

    /**
     * Close errors are only logged, and mStream stays set if close throws.
     */
    private void closeDestination(State state) {
        try {
            // close the file
            if (state.mStream != null) {
                state.mStream.close();
                state.mStream = null;
            }
        } catch (IOException ex) {
            MyLog.logV(CacheConstants.TAG,
                "exception when closing the file after download : " + ex);
            // nothing can really be done if the file can't be closed
        }
    }

    /**
     * Logged beside I/O failures, so the log shows whether connectivity was present when reading
     * failed.
     */
    private void logNetworkState() {
        MyLog.logD(CacheConstants.TAG,
            "Net " + (NetworkUtil.isNetworkAvailable(mContext) ? "Up" : "Down"));
    }

    /**
     * Stores information about the completed download, if successful.
     */
    private static class State {
        /**
         * Per-call progress: mFile is the destination and the eventual return value, and mStream
         * is the open output that cleanup must close.
         */
        public String mUri;
        public File mFile;
        public ResType mResType;
        public FileOutputStream mStream;

        public State(String uri, ResType resType) {
            mUri = uri;
            mResType = resType;
        }
    }

    /**
     * Raised to indicate that the current request should be stopped immediately. Note the message passed to this
     * exception will be logged.
     */
    private class StopRequest extends Throwable {
        /**
         * Read by simpleDownload's catch block as the final status of the aborted download.
         */
        public int mFinalStatus;

        public StopRequest(int finalStatus, String message) {
            super(message);
            mFinalStatus = finalStatus;
        }

        public StopRequest(int finalStatus, String message, Throwable throwable) {
            super(message, throwable);
            mFinalStatus = finalStatus;
        }
    }
}
