/*
 * Opens a GET connection and returns its response stream for status 200; otherwise it disconnects
 * and throws an IOException naming the URL, code and message.
 */
package ru.ellenor.caloriecounter.shop.transport;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UrlConnectionHttpService {

    public InputStream get(String url) throws IOException {
        URL urlObject = new URL(url);

        HttpURLConnection connection = (HttpURLConnection) urlObject.openConnection();

        if (connection.getResponseCode() != 200) {
            String message = String.format("Error getting data from '%s'. %d %s",
                    url, connection.getResponseCode(), connection.getResponseMessage());
            connection.disconnect();
            throw new IOException(message);
        }

        // The caller owns this stream and must close it.
        return connection.getInputStream();
    }

}
