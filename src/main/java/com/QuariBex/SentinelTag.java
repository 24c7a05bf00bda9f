/*
 * Stateless marker type; its package-level constructor ignores the byte argument.
 */
package com.QuariBex;

public final class SentinelTag {

    private SentinelTag() {
    }

    SentinelTag(final byte marker) {
        this();
    }
}
