/*
 * Sends one file plus optional text fields as a multipart/form-data POST and returns the reply
 * body decoded as UTF-8. The built-in host in the URL is swapped before connecting. The body is
 * written in order: each field as its own part, the file part's headers, the raw bytes, and the
 * closing boundary. The connection is disconnected in finally, whether writing or reading throws.
 */
package com.lannovo.alarm.util;

import com.lannovo.alarm.Constants;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * 上传文件：multipart/form-data POST，返回服务器的应答正文。
 */
public class MediaUpload {

    /**
     * The server splits the body at "--" plus this text, so it must not occur inside a field value
     * or the file bytes.
     */
    private static final String BOUNDARY = "----alarm-upload-boundary";

    /**
     * The upload URLs name the built-in host; like the api requests, they go to the debug host when
     * one is set, else to the host that Constants.Url.BASE was set to.
     */
    public static String doUploadFile(String url, Map<String, String> fields, String fileField, String fileName,
                                      String contentType, byte[] data) throws Exception {
        // Requires BASE to end with "/s/api?": exactly that many characters are cut off to leave
        // the scheme and host in front of it.
        String host = StringUtil.isNotEmpty(Constants.Url.BASE_DEBUG_HOST) ? Constants.Url.BASE_DEBUG_HOST
                : Constants.Url.BASE.substring(0, Constants.Url.BASE.length() - "/s/api?".length());
        // replace swaps every occurrence of BASE_HOST. A URL without it is used unchanged.
        HttpURLConnection connection = (HttpURLConnection) new URL(url.replace(Constants.Url.BASE_HOST, host))
                .openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            // Both timeouts are in milliseconds: 20 s to connect, 60 s to read the reply.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(60000);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            if (fields != null) {
                for (Map.Entry<String, String> field : fields.entrySet()) {
                    // Each part header ends with a blank line (CRLF CRLF) before its value. Names
                    // and values are written as UTF-8 without escaping.
                    out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + field.getKey()
                            + "\"\r\n\r\n" + field.getValue() + "\r\n").getBytes("UTF-8"));
                }
            }
            out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fileField
                    + "\"; filename=\"" + fileName + "\"\r\nContent-Type: "
                    + (StringUtil.isEmpty(contentType) ? "application/octet-stream" : contentType)
                    + "\r\n\r\n").getBytes("UTF-8"));
            out.write(data);
            out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
            // Closing the stream ends the request body. getInputStream then throws an IOException
            // for an HTTP error status (400 and above), so such a reply reaches the caller as an
            // exception, not as text.
            out.close();

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // For a nonempty buffer read returns at least 1 or -1, so "> 0" stops only at end of
            // stream.
            while ((n = in.read(buffer)) > 0) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
