/*
 * Fetches a URL by HTTP GET and returns the open response body only when the server answers 200.
 * Up to three tries are made, and only when opening or reading the connection throws an
 * IOException.
 */
package com.mitara.weather;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpGetData {
    /**
     * Tries for a connection failure only; an answer other than 200 is final.
     */
    private static final int RETRY_COUNT = 3;

    /**
     * Used for both the connect and the read timeout, so a single try can wait up to ten seconds
     * in each phase.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * Returns the body of a 200 answer, or null when the server answers otherwise or every try
     * fails. The caller closes the stream.
     */
    public InputStream executeHttpGetWithRetry(String url) {
        for (int i = 0; i < RETRY_COUNT; i++) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                // getResponseCode sends the request; a connection failure throws here and leads to
                // the next loop pass.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    return connection.getInputStream();
                }
                connection.disconnect();
                // A non-200 answer leaves the loop at once, so the remaining tries are not used.
                return null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only when all three tries threw.
        return null;
    }
}
