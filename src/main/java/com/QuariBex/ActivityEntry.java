package com.QuariBex;

import android.content.pm.ResolveInfo;

/**
 * An activity that can handle the intent of a {@link ResolverHistoryModel}, with the weight its
 * history gives it.
 */
final class ActivityEntry
{
    // The activity as the package manager resolved it
    final ResolveInfo resolveInfo;

    // Weight from the historical records, set by the sorter; the heaviest sorts first
    float weight;

    /**
     * Only resolveInfo is stored; weight starts at 0 until a sorter sets it.
     */
    ActivityEntry(ResolverHistoryModel model, ResolveInfo resolveInfo)
    {
        this.resolveInfo = resolveInfo;
    }
}
