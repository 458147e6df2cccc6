package com.elvovia.ad.internal.http.client;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdError;

// events of a DownloadRequest, called on the request's thread
public interface DownloadListener {
    void onConnected();

    // a 206 response with its Content-Range
    void onRangeResponse(int requestedBegin, int sentEnd, int contentLength);

    // a 200 response: the whole content from its start
    void onFullContentResponse();

    // a 416 response: the requested range starts at or past the end of the content
    void onContentLength(int contentLength);

    void onDataReceived(@NonNull byte[] data, int dataSize);

    void onRequestFinished();

    void onRequestAborted();

    void onResponseError(@NonNull AdError error);

    void onRequestError(@NonNull AdError error);
}
