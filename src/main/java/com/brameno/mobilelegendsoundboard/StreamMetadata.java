/*
 * Immutable holder for the seven fields StreamMetadataTask parses from a status page, plus one
 * shared empty value.
 */
package com.brameno.mobilelegendsoundboard;

/**
 * A live stream's status, as its server's 7.html page gives it.
 */
final class StreamMetadata {

    /**
     * All counters are zero and the title is empty; empty() returns this very object, so identity
     * tells it apart from a parsed page full of zeros.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String streamTitle;

    StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as empty, so getStreamTitle never returns null.
        this.streamTitle = streamTitle != null ? streamTitle : "";
    }

    /** The shared "no metadata" instance; callers compare against it by identity. */
    static StreamMetadata empty() {
        return EMPTY;
    }

    /** The current song title, never null. */
    String getStreamTitle() {
        return streamTitle;
    }
}
