/*
 * Holds one shared SentinelTagTwo, created when this class is initialized.
 */
package com.QuariBex;

final class SentinelTagHolderTwo {
    public static final SentinelTagTwo instance = new SentinelTagTwo((byte) 0);
}
