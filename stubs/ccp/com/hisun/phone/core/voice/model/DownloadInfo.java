// Stand-in for the Cloopen CCP SDK's DownloadInfo: an attachment to fetch to a local path.
package com.hisun.phone.core.voice.model;

public class DownloadInfo {
    public final String mUrl;
    public final String mLocalPath;

    public DownloadInfo(String url, String localPath, boolean chunked) {
        mUrl = url;
        mLocalPath = localPath;
    }
}
