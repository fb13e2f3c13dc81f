/*
 * Gives the audio screens their player type; every context yields the streaming player, and the
 * class cannot be instantiated.
 */
package com.garnonia.mccaradabrazil;

import android.content.Context;

/** The player preferences the audio screens read when they start. */
public final class PodcastPreferences {
    private PodcastPreferences() {}

    /** The only player type this app has is the streaming player. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
