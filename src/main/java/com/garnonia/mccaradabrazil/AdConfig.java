package com.garnonia.mccaradabrazil;

/** Ad settings for the AdManager stand-in. */
public class AdConfig {
    /** Where an ad sits on a screen. */
    public enum AdPosition {
        CONTENT
    }
}
