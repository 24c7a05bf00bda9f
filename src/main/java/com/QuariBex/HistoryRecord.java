package com.QuariBex;

import android.content.ComponentName;

/**
 * One choice in the history of a {@link ResolverHistoryModel}: which activity, when, and how much
 * it counts.
 */
final class HistoryRecord
{
    /**
     * Matched by ComponentName equality against the activities being sorted.
     */
    final ComponentName activity;

    // When the choice was made, in milliseconds since the epoch
    final long time;

    /**
     * The record's value at full recency. DefaultActivitySorter scales it down for older records.
     */
    final float weight;

    HistoryRecord(ComponentName activity, long time, float weight)
    {
        this.activity = activity;
        this.time = time;
        this.weight = weight;
    }
}
