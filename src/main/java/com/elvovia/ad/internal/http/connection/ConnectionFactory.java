/*
 * Turns a URL string into an HttpURLConnection that is not yet connected.
 */
package com.elvovia.ad.internal.http.connection;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ConnectionFactory {
    @NonNull
    public HttpURLConnection open(@NonNull final String url) throws IOException {
        // A malformed URL throws MalformedURLException, an IOException, and a non-HTTP scheme
        // fails the cast.
        return (HttpURLConnection) new URL(url).openConnection();
    }
}
