package com.QuariBex;

/**
 * Where a screen places ads. NONE: the screen shows no ad.
 */
public enum AdContainer {
    /**
     * This is the only constant, so every screen passes NONE and no ad is placed.
     */
    NONE
}
