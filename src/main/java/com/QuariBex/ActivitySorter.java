package com.QuariBex;

import java.util.List;

/**
 * Orders the activities of a {@link ResolverHistoryModel} by its historical records.
 */
interface ActivitySorter
{
    /**
     * @param activities The {@link ActivityEntry} list, sorted in place
     * @param historicalRecords The {@link HistoryRecord} list, oldest first
     */
    void sort(List<ActivityEntry> activities, List<HistoryRecord> historicalRecords);
}
