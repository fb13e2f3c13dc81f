/*
 * Holds one reading of a stream's status page as immutable fields, with a single shared value for
 * when no status is known.
 */
package com.garnonia.mccaradabrazil;

/** A live stream's status, as its SHOUTcast server reports it on its status page. */
public class ShoutcastInfo {
    /**
     * The shared empty value: every number is 0, so status reads as offline, and the title is ""
     * rather than null, so getTitle never returns null for it.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 0 when the stream is offline, else online. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String title;

    /** The fields in the order of the status page's line. */
    public ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String title) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.title = title;
    }

    /** The one "no status" value; callers compare it by reference. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The title of the song the stream plays, "" when none. */
    public String getTitle() {
        return title;
    }
}
