package com.QuariBex;

import android.graphics.Color;

final class ColorParser {
    /**
     * Parses "#RRGGBB" or "#AARRGGBB" (or a colour name) into a colour int; throws
     * IllegalArgumentException for anything else.
     */
    static int parseColor(String color) {
        // There is no fallback colour. A bad string reaches the caller as an exception.
        return Color.parseColor(color);
    }
}
