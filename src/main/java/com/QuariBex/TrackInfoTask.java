package com.QuariBex;

/**
 * A running track info lookup (StreamInfoTask, LocalInfoTask, MetadataRetrieverTask) that its
 * screen keeps so it can cancel it; AsyncTask's cancel(boolean) implements it.
 */
public interface TrackInfoTask {
    /**
     * As with AsyncTask, false means the task could not be cancelled, for example because it
     * already finished.
     */
    boolean cancel(boolean mayInterruptIfRunning);
}
