/*
 * Immutable value passed from the loader tasks to a TrackMetadataListener; readTags creates one
 * only when at least one tag is present.
 */
package com.brameno.mobilelegendsoundboard;

/**
 * The tags read from an audio file; a field is null when the file lacks that tag.
 */
final class TrackMetadata {

    final String title;
    final String artist;
    final String album;
    final String year;

    TrackMetadata(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
