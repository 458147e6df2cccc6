/*
 * Fetches one byte range of an ad's movie over HTTP on a new thread and reports every outcome to a
 * DownloadListener. download sends a Range header, turns the status and Content-Range into one
 * response callback, then, for 200 or 206, streams the body in 16 KiB chunks to onDataReceived.
 * The cancelled flag can be set from any thread; it stops the read loop and makes the request end
 * in onRequestAborted instead of onRequestFinished or onRequestError.
 */
package com.elvovia.ad.internal.http.client;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.http.connection.ConnectionFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

// one HTTP range request for an ad's movie, run on its own thread.
public class DownloadRequest {
    public static final int CHUNK_SIZE = 16 * 1024;

    @NonNull public final Ad ad;
    @NonNull public final DownloadListener listener;
    @NonNull public final ConnectionFactory connectionFactory;
    /**
     * Volatile so the download thread sees a cancel made on another thread; it is checked before
     * each read, after the loop and in the catch.
     */
    public volatile boolean cancelled;

    public DownloadRequest(@NonNull final Ad ad, @NonNull final DownloadListener listener, @NonNull final ConnectionFactory connectionFactory) {
        this.ad = ad;
        this.listener = listener;
        this.connectionFactory = connectionFactory;
    }

    // requests size bytes from offset on, or all the rest when size is 0
    public void start(final int offset, final int size) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(offset, size);
            }
        }, "ElvoviaAdDownload").start();
    }

    // stops the request; it ends in onRequestAborted
    public void cancel() {
        // A read that is already blocked is not interrupted; the flag takes effect at the next
        // check.
        cancelled = true;
    }

    public final void download(final int offset, final int size) {
        HttpURLConnection connection = null;
        try {
            connection = connectionFactory.open(ad.movieUrl);
            // For offset 65536 and size 65536 the header is bytes=65536-131071; with size 0 it is
            // bytes=65536-, which is open-ended.
            connection.setRequestProperty("Range", "bytes=" + offset + "-" + (size > 0 ? String.valueOf(offset + size - 1) : ""));
            final int status = connection.getResponseCode();
            // Fires for every status that got a response, before the status is classified.
            listener.onConnected();
            final String contentRange = connection.getHeaderField("Content-Range");
            if (status == HttpURLConnection.HTTP_PARTIAL && contentRange != null && contentRange.matches("bytes \\d+-\\d+/\\d+")) {
                // bytes <begin>-<end>/<length>
                final String[] range = contentRange.substring("bytes ".length()).split("[-/]");
                // For bytes 0-65535/300000, splitting on '-' or '/' gives 0, 65535 and 300000.
                listener.onRangeResponse(Integer.parseInt(range[0]), Integer.parseInt(range[1]), Integer.parseInt(range[2]));
            } else if (status == HttpURLConnection.HTTP_OK) {
                listener.onFullContentResponse();
            } else if (status == 416 && contentRange != null && contentRange.matches("bytes \\*/\\d+")) {
                // bytes */<length>
                listener.onContentLength(Integer.parseInt(contentRange.substring("bytes */".length())));
            } else {
                // also a range answer without a whole Content-Range, such as an unknown length
                listener.onResponseError(new AdError(ErrorCode.HTTP_STATUS_ERROR, "HTTP " + status + " for " + ad.movieUrl, null, null));
            }
            if (status == HttpURLConnection.HTTP_PARTIAL || status == HttpURLConnection.HTTP_OK) {
                final InputStream in = connection.getInputStream();
                byte[] chunk = new byte[CHUNK_SIZE];
                int read;
                while (!cancelled && (read = in.read(chunk)) != -1) {
                    listener.onDataReceived(chunk, read);
                    // A fresh array per read, so an array already passed to onDataReceived is
                    // never overwritten by the next read.
                    chunk = new byte[CHUNK_SIZE];
                }
            }
            if (cancelled) {
                listener.onRequestAborted();
            } else if (status == HttpURLConnection.HTTP_PARTIAL || status == HttpURLConnection.HTTP_OK || status == 416) {
                // A 416 also ends here, after onContentLength; any other status gets only
                // onResponseError.
                listener.onRequestFinished();
            }
        } catch (IOException e) {
            if (cancelled) {
                listener.onRequestAborted();
            } else {
                listener.onRequestError(new AdError(ErrorCode.HTTP_CONNECTION_ERROR, e.getMessage(), e, null));
            }
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
