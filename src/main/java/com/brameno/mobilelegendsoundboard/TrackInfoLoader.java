/*
 * AsyncTask base whose final onPostExecute forwards to each subclass's deliver, so results reach a
 * screen only through the Callback or the TrackMetadataListener fixed at construction. readTags
 * turns a MediaMetadataRetriever's tags into a TrackMetadata, and deliverTags routes file tags to
 * whichever receiver was given.
 */
package com.brameno.mobilelegendsoundboard;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the tasks that gather a track's details for the info dialog. The screens keep the
 * running task in a field and cancel it when the progress dialog is dismissed; the result is
 * handed over on the UI thread and never after a cancel.
 */
abstract class TrackInfoLoader<P, R> extends AsyncTask<P, Void, R> {

    /** Receives a stream's status, null when it could not be read. */
    interface Callback {
        void onTrackInfoLoaded(StreamMetadata metadata);
    }

    /** Who gets the result: a file task has one or the other, a stream task the callback. */
    final Callback callback;
    /**
     * Each constructor sets one of callback and listener and leaves the other null.
     */
    final TrackMetadataListener listener;

    TrackInfoLoader(Callback callback) {
        this.callback = callback;
        // If null is passed as the callback too, deliverTags sends nothing.
        this.listener = null;
    }

    TrackInfoLoader(TrackMetadataListener listener) {
        this.callback = null;
        this.listener = listener;
    }

    // After a cancel AsyncTask calls onCancelled instead, so nothing is delivered then.
    @Override
    protected final void onPostExecute(R result) {
        // final, so no subclass can bypass deliver.
        deliver(result);
    }

    /** Hands the result to the listener, on the UI thread. */
    abstract void deliver(R result);

    /** The tags of the retriever's source, or null when it has none. */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // All four missing counts as no tags; any one present gives an object with the others
        // null.
        if (title == null && artist == null && album == null && year == null)
            return null;
        return new TrackMetadata(title, artist, album, year);
    }

    /** Hands file tags to whichever listener the task was made with. */
    void deliverTags(TrackMetadata tags) {
        // A file has no stream status: the Callback form gets the shared empty instance, which
        // the screens read as "no stream block".
        if (listener != null)
            listener.onTrackMetadata(tags);
        else if (callback != null)
            callback.onTrackInfoLoaded(StreamMetadata.empty());
    }
}
