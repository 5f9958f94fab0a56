/*
 * Holds the listener counts, bitrate, source status and current title of a live stream. parse
 * fills them from the status page text; otherwise they stay at zeros and an empty title.
 */
package com.ralvitro.atiajur;

/**
 * A live stream's state as its SHOUTcast v1 status page (7.html) reports it. empty() is the one
 * shared "no info" instance, which the screens compare by identity.
 */
final class StreamInfo {

    /**
     * All counts are 0 and the title is ""; this file never changes it, since parse always builds
     * a new instance.
     */
    private static final StreamInfo EMPTY = new StreamInfo();

    int currentListeners;
    /**
     * Non-zero while the server has a source feeding the stream.
     */
    int streamStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    /**
     * In kbit/s.
     */
    int bitrate;
    /**
     * Starts as "" so that both EMPTY and parsed instances return a non-null title.
     */
    private String streamTitle = "";

    static StreamInfo empty() {
        return EMPTY;
    }

    /**
     * @return the song now playing; "" when there is none, never null
     */
    String getStreamTitle() {
        return streamTitle;
    }

    /**
     * Reads a status page, "&lt;html&gt;&lt;body&gt;" then CURRENTLISTENERS, STREAMSTATUS,
     * PEAKLISTENERS, MAXLISTENERS, UNIQUELISTENERS, BITRATE and SONGTITLE separated by commas, then
     * "&lt;/body&gt;&lt;/html&gt;". The song title comes last and keeps any commas of its own; for
     * example "3,1,5,32,2,128,Artist, Song" gives the title "Artist, Song".
     *
     * @return the info, or null when the page is not of that form
     */
    static StreamInfo parse(String page) {
        int start = page.indexOf("<body>");
        int end = page.indexOf("</body>");
        // A missing "</body>" gives end -1, which is below any found start, so one test covers a
        // missing tag of either kind.
        if ((start < 0) || (end < start)) {
            return null;
        }
        // The limit of 7 makes split stop after six commas; with only five commas, six fields come
        // back and the page is rejected.
        String[] values = page.substring(start + "<body>".length(), end).split(",", 7);
        if (values.length < 7) {
            return null;
        }
        StreamInfo info = new StreamInfo();
        // One unparsable number, even an empty field, rejects the whole page instead of leaving a
        // partial result.
        try {
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.streamStatus = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // Trimmed like the numbers; an empty title stays "".
        info.streamTitle = values[6].trim();
        return info;
    }
}
