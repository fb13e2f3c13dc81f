/*
 * Copies four text tags from a MediaMetadataRetriever into plain fields; the retriever must
 * already have its data source set.
 */
package com.garnonia.mccaradabrazil;

import android.media.MediaMetadataRetriever;

/** The tags of an audio file; a field is null when the file has no such tag. */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;

    /** The tags of the retriever's data source. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        // Each key is read separately, and extractMetadata returns null for a tag the file lacks.
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }
}
