package com.QuariBex;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gives each activity the sum of the weights of its historical records, the newest counting most,
 * and sorts the heaviest first.
 */
final class DefaultActivitySorter implements ActivitySorter
{
    // Each matching record counts this much less than the next newer one
    private static final float WEIGHT_DECAY_COEFFICIENT = 0.95F;

    private static final Comparator<ActivityEntry> HEAVIEST_FIRST = new Comparator<ActivityEntry>()
    {
        public int compare(ActivityEntry a, ActivityEntry b)
        {
            // b is compared before a, so the largest weight comes first. Collections.sort is
            // stable, so equal weights keep their order.
            return Float.compare(b.weight, a.weight);
        }
    };

    /**
     * Neither argument is kept. The sorter holds no state between sorts.
     */
    DefaultActivitySorter(ResolverHistoryModel model, byte unused)
    {
    }

    public void sort(List<ActivityEntry> activities, List<HistoryRecord> historicalRecords)
    {
        Map<ComponentName, ActivityEntry> componentToActivity = new HashMap<ComponentName, ActivityEntry>();

        for (ActivityEntry activity : activities)
        {
            // Reset first so that weights from an earlier sort do not accumulate.
            activity.weight = 0.0F;
            ActivityInfo info = activity.resolveInfo.activityInfo;
            // If two entries share a component, the later one replaces the earlier in the map and
            // only it gets weight.
            componentToActivity.put(new ComponentName(info.packageName, info.name), activity);
        }

        // Newest record first, at full weight
        float nextRecordWeight = 1.0F;

        // Walks from the end of the list, where the newest record is.
        for (int i = historicalRecords.size() - 1; i >= 0; i--)
        {
            HistoryRecord record = historicalRecords.get(i);
            ActivityEntry activity = componentToActivity.get(record.activity);

            if (activity != null)
            {
                activity.weight += record.weight * nextRecordWeight;
                // Only matching records use up weight. For example, the third match counts 0.95 ×
                // 0.95 = 0.9025 of its own weight.
                nextRecordWeight = nextRecordWeight * WEIGHT_DECAY_COEFFICIENT;
            }
        }

        Collections.sort(activities, HEAVIEST_FIRST);
    }
}
