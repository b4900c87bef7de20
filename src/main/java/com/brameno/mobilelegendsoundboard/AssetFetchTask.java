/*
 * In doInBackground it opens a MediaMetadataRetriever on the asset's byte range and reads the tags
 * through readTags. It always releases the retriever and closes the descriptor before deliver
 * hands the result on.
 */
package com.brameno.mobilelegendsoundboard;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a packaged sound, then closes its descriptor. The Callback form hands over
 * StreamMetadata.empty(), as a file has no stream status; the TrackMetadataListener form hands
 * over the tags, null when there are none.
 */
final class AssetFetchTask extends TrackInfoLoader<AssetFileDescriptor, TrackMetadata> {

    AssetFetchTask(Callback callback) {
        super(callback);
    }

    AssetFetchTask(TrackMetadataListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read, and any further arguments are ignored.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are passed because an asset descriptor may cover only part of
            // its underlying file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // The retriever throws for a file it cannot read.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
            try {
                file.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    void deliver(TrackMetadata tags) {
        deliverTags(tags);
    }
}
