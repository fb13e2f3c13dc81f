package com.garnonia.mccaradabrazil;

/** Receives the tags that AssetInfoTask or HttpInfoTask read, on the main thread. */
public interface DialogCallback {
    /** info is null when the file's tags cannot be read. */
    void onTrackInfo(TrackInfo info);
}
