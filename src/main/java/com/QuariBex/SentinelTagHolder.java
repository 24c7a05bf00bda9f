/*
 * Holds one shared SentinelTag, created when this class is initialized.
 */
package com.QuariBex;

final class SentinelTagHolder {
    public static final SentinelTag instance = new SentinelTag((byte) 0);
}
