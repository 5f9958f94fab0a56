/*
 * Copies the tag values out of a MediaMetadataRetriever in one pass, so the retriever can be
 * released as soon as the constructor returns.
 */
package com.ralvitro.atiajur;

import android.media.MediaMetadataRetriever;

/**
 * The tags of one audio file, as {@link TrackInfoFetchTask} and {@link AssetInfoTask} read them.
 * A missing text tag is null and a missing year is -1.
 */
final class AudioInfo {

    String artist;
    String albumArtist;
    String album;
    String title;
    /**
     * MediaMetadataRetriever has no key for the comment tag, so this stays null and the screens
     * keep the item's own description.
     */
    String comment;
    /**
     * Stays -1 when the year tag is missing or is not a whole number.
     */
    int year = -1;

    /**
     * Reads the tags of the source the retriever was set to.
     */
    AudioInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        albumArtist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String yearTag = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (yearTag != null) {
            try {
                // Trimming lets " 42 " give 42. A value with other characters, such as a full
                // date, throws and leaves -1.
                year = Integer.parseInt(yearTag.trim());
            } catch (NumberFormatException e) {
                // Not a number: no year.
            }
        }
    }
}
