package com.elvovia.ad.internal.http.movcache;

// called by a DownloadCallback when it needs more data
public interface ProgressListener {
    void onMoreDataNeeded();
}
