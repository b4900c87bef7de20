/*
 * Runs on an AsyncTask background thread: doInBackground derives the status page from the stream
 * URL, fetches it with ten-second timeouts, and parse turns its text into a StreamMetadata. Any
 * failure, from a bad URL to a non-200 reply or an unreadable body, becomes null. onPostExecute in
 * the base class calls deliver on the UI thread, which passes the result to the Callback given at
 * construction.
 */
package com.brameno.mobilelegendsoundboard;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status from its server's status page, scheme://host:port/7.html. The
 * page's text is "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,
 * bitrate,songtitle"; the title may itself hold commas. The callback gets null when the page
 * cannot be fetched or read.
 */
final class StreamMetadataTask extends TrackInfoLoader<String, StreamMetadata> {

    /**
     * Applies to both connecting and reading, so a dead server ends the task after about ten
     * seconds per phase.
     */
    private static final int TIMEOUT_MS = 10000;

    StreamMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uris[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Status pages of these servers answer browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any other status, redirects included, yields null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            StringBuilder body = new StringBuilder();
            InputStream in = connection.getInputStream();
            try {
                Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
                char[] buffer = new char[1024];
                for (int n; (n = reader.read(buffer)) != -1; )
                    body.append(buffer, 0, n);
            } finally {
                in.close();
            }
            // The whole body is read as UTF-8 before parsing.
            return parse(body.toString());
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /** The status held by a 7.html page, or null when the page does not hold one. */
    private static StreamMetadata parse(String page) {
        // Tags are stripped first, then the split limit of 7 leaves every further comma in the
        // title, e.g. "<body>5,1,9,100,4,128,Song, Live</body>" gives the title "Song, Live".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields, as on an error page, yields null.
        if (fields.length < 7)
            return null;
        try {
            // Each number is trimmed first, so spaces around commas are allowed; any field that is
            // not an integer yields null.
            return new StreamMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A null result is passed on as it is, so the callback must handle it.
     */
    @Override
    void deliver(StreamMetadata metadata) {
        callback.onTrackInfoLoaded(metadata);
    }
}
