/*
 * Sends CacheManager's downloads over one pooled Apache client. Automatic content decompression is
 * switched off, so execute asks for gzip itself, and callers must read bodies through
 * getUngzippedContent, which unzips when the server complied.
 */
package com.lannovo.alarm.cache;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * Http client for CacheManager's downloads: fixed user agent and timeouts; a reply whose status is
 * not 2xx is an IOException.
 */
public final class MyHttpClient {
    /**
     * 20 s, used for connecting, for each socket read and for waiting on a pooled connection.
     */
    private static final int TIMEOUT = 20 * 1000;

    private final CloseableHttpClient mClient;

    private MyHttpClient(CloseableHttpClient client) {
        mClient = client;
    }

    public static MyHttpClient newInstance(String userAgent, Context context) {
        RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT).setSocketTimeout(TIMEOUT)
                .setConnectionRequestTimeout(TIMEOUT).build();
        // Plain http only: the app talks to its own server, and the SSL classes of httpclient 4.5
        // clash with the older copies inside the platform.
        PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
        // Only the http scheme is registered, so an https URL fails when a connection is
        // requested.
        return new MyHttpClient(HttpClientBuilder.create().setConnectionManager(manager).setUserAgent(userAgent)
                .setDefaultRequestConfig(config).disableContentCompression().build());
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        // Added per request because disableContentCompression also stops the client from sending
        // Accept-Encoding itself.
        request.addHeader("Accept-Encoding", "gzip");
        HttpResponse response = mClient.execute(request);
        int status = response.getStatusLine().getStatusCode();
        // For example, 204 passes, while 304 and 404 throw with the URI in the message.
        if (status < 200 || status >= 300) {
            throw new IOException("http status " + status + " for " + request.getURI());
        }
        return response;
    }

    public void close() {
        // Close errors are swallowed; the client cannot be used afterwards either way.
        try {
            mClient.close();
        } catch (IOException e) {
        }
    }

    /**
     * The entity's content, unzipped when it is gzip-encoded.
     */
    public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
        InputStream in = entity.getContent();
        // An entity with no body gives null, so callers must check.
        if (in == null) {
            return null;
        }
        Header encoding = entity.getContentEncoding();
        // Matched case-insensitively as a substring, so "x-gzip" also unzips. GZIPInputStream
        // reads the gzip header at once and throws IOException if the data is not gzip.
        if (encoding != null && encoding.getValue().toLowerCase().contains("gzip")) {
            in = new GZIPInputStream(in);
        }
        return in;
    }
}
