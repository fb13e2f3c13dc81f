/*
 * Names the single playback kind the audio screens use.
 */
package com.garnonia.mccaradabrazil;

/** How the audio screens play their tracks; this app streams them (extra PLAYER_TYPE 0). */
public enum PlayerType {
    STREAM
}
