/*
 * Reads the tags of a sound at a url in the loader's background step: doInBackground points a
 * MediaMetadataRetriever at the url, reads the tags through readTags and returns null when the url
 * can't be read. deliver then hands the result to deliverTags.
 */
package com.brameno.mobilelegendsoundboard;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote (not packaged) sound from its url. The Callback form hands over
 * StreamMetadata.empty(), as a file has no stream status; the TrackMetadataListener form hands
 * over the tags, null when there are none. The retriever blocks and cannot be interrupted, so a
 * cancel takes effect only once it returns.
 */
final class MetadataTask extends TrackInfoLoader<String, TrackMetadata> {

    MetadataTask(Callback callback) {
        super(callback);
    }

    MetadataTask(TrackMetadataListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map means no extra request headers are sent.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // The retriever throws for a url it cannot read.
            return null;
        } finally {
            try {
                // release runs in finally, so the retriever is freed whether the tags were read or
                // setDataSource threw.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    void deliver(TrackMetadata tags) {
        deliverTags(tags);
    }
}
