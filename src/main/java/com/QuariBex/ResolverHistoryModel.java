package com.QuariBex;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.DataSetObservable;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Data model for choosing an activity to handle an {@link Intent}. It keeps the activities that
 * can handle the current intent and a history of the chosen components, which is read from and
 * written to a history file.
 */
class ResolverHistoryModel extends DataSetObservable
{
    /**
     * Tag for logging, taken from the class name.
     */
    static final String TAG = ResolverHistoryModel.class.getSimpleName();

    /**
     * Guards MODEL_REGISTRY, which is shared by all instances.
     */
    private static final Object LOCK = new Object();

    // Private file for reading/writing record history
    final String historyFile;

    // Context for loading and saving history
    final Context context;

    // Object sync across activity context in case multiple views using this model
    final Object instanceLock = new Object();

    // List of activities that can handle the currently set intent
    private final List activities = new ArrayList();

    // The intent whose handling activities are listed
    private Intent intent;

    // Sorts the activities using the historical records
    private ActivitySorter sorter = new DefaultActivitySorter(this, (byte) 0);

    // List of historical choice records
    final List historicalRecords = new ArrayList();

    // Maximum number of historical records kept
    private int historySize = 50;

    /**
     * Gets a chance to handle a choice before it is recorded.
     */
    private ChooseActivityListener listener;

    final Handler handler = new Handler();


    /**
     * Set after a write is scheduled, so the next getInstance call reads the history again.
     */
    private boolean readPending = true;

    /**
     * Must be true before any record is added, or addHistoricalRecord throws.
     */
    private boolean historyRead = false;

    /**
     * Starts true so the first getInstance call triggers a read.
     */
    boolean historyChanged = true;


    // Registry of model objects where one model can be associated with one history file
    private static final Map MODEL_REGISTRY = new HashMap();

    /**
     * A single thread keeps history reads and writes in the order they were submitted.
     */
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();


    /**
     * Create a new model whose context is assigned and can be accessed via {@link #context}.
     * The ".xml" extension is appended to the file name if missing.
     *
     * @param context Context for (1) load/save history and (2) data for package manager
     * @param filename Name of the file to read and write extended history to
     */
    private ResolverHistoryModel(Context context, String filename)
    {
        // The application context is kept so a shared, long-lived model does not hold on to an
        // activity.
        this.context = context.getApplicationContext();

        // Example: "history" becomes "history.xml". A null or empty name stays as it is, and no
        // file I/O is scheduled for it.
        if (!TextUtils.isEmpty(filename) && !filename.endsWith(".xml"))
            historyFile = filename + ".xml";
        else
            historyFile = filename;
    }


    /**
     * Get the data model for a specified history file name. All views using the same
     * history file share the same model.
     *
     * @param context Context for loading and saving historical data
     * @param historyFile The model for the history file needed
     * @return The shared model for the history file
     */
    public static ResolverHistoryModel getInstance(Context context, String historyFile)
    {
        // First check whether model with name already exists
        synchronized (LOCK)
        {
            // Models are keyed by the name passed in, before ".xml" is appended, so "a" and
            // "a.xml" give two separate models.
            ResolverHistoryModel dataModel = (ResolverHistoryModel) MODEL_REGISTRY.get(historyFile);

            if (dataModel == null)
            {
                dataModel = new ResolverHistoryModel(context, historyFile);
                MODEL_REGISTRY.put(historyFile, dataModel);
            }

            synchronized (dataModel.instanceLock)
            {
                // A read is scheduled only when one is pending and the history is marked changed.
                // The read flag is set at scheduling time, not when the read finishes.
                if (dataModel.readPending && dataModel.historyChanged)
                {
                    dataModel.readPending = false;
                    dataModel.historyRead = true;

                    if (!TextUtils.isEmpty(dataModel.historyFile))
                        EXECUTOR.execute(new HistoryReadTask(dataModel, (byte) 0));
                }
            }

            return dataModel;
        }
    }


    /**
     * Add a historical record, trim the history to its maximum size, schedule the history
     * to be written and re-sort the activities.
     *
     * @param record Historical record to add, which consists of package/class derived component
     * + updateDate: when item was last used + weight that has been assigned to the item
     * @return boolean Whether successfully added to current list
     * @throws IllegalStateException if the history has not been read before
     */
    private boolean addHistoricalRecord(HistoryRecord record)
    {
        // Also called from chooseActivity and setDefaultActivity, which take no lock themselves.
        // The nested lock below is reentrant.
        synchronized (instanceLock)
        {
            boolean added = historicalRecords.add(record);

            if (added)
            {
                // Marks the history as changed. trimHistory may set this again.
                historyChanged = true;

                // Trim history list to historySize entries
                trimHistory();

                synchronized (instanceLock)
                {
                    // Adding a record before getInstance has scheduled a read throws here. The
                    // record has already been appended and trimmed by this point.
                    if (!historyRead)
                        throw new IllegalStateException("No preceding call to #readHistoricalData");
                    else if (historyChanged)
                    {
                        historyChanged = false;
                        readPending = true;

                        if (!TextUtils.isEmpty(historyFile))
                            EXECUTOR.execute(new HistoryWriteTask(this, (byte) 0));
                    }
                }

                // The sort runs only if the list changed.
                sortActivities();
            }

            return added;
        }
    }



    /**
     * Sort the activities that can handle the current intent based on the historical
     * records and notify observers.
     */
    final void sortActivities()
    {
        synchronized (instanceLock)
        {
            if (sorter != null && !activities.isEmpty())
            {
                sorter.sort(activities, Collections.unmodifiableList(historicalRecords));
                notifyChanged();
            }
        }
    }


    /**
     * Trim historical records to the most recent historySize entries.
     */
    final void trimHistory()
    {
        // Called with instanceLock held by addHistoricalRecord. Example: 53 records with a limit
        // of 50 removes the 3 oldest from the front.
        List recordList = historicalRecords;
        int recordCount = recordList.size();
        int diff = recordCount - this.historySize;

        if (diff > 0)
        {
            historyChanged = true;

            for (int i = 0; i < diff; i++)
                recordList.remove(0);
        }
    }

    public final int getActivityCount()
    {
        synchronized (instanceLock)
        {
            return activities.size();
        }
    }


    /**
     * Compares by reference, so only the exact ResolveInfo instance from this model matches.
     * Returns -1 otherwise. This method reads without taking the lock.
     */
    public final int getActivityIndex(ResolveInfo activity)
    {
        List<ActivityEntry> activities = this.activities;
        int activityCount = activities.size();

        for (int i = 0; i < activityCount; i++)
        {
            ActivityEntry currentActivity = activities.get(i);

            if (currentActivity.resolveInfo == activity)
                return i;
        }

        return -1;
    }


    public final ResolveInfo getActivity(int index)
    {
        synchronized (instanceLock)
        {
            return ((ActivityEntry) activities.get(index)).resolveInfo;
        }
    }


    public final void setIntent(Intent intent)
    {
        synchronized (instanceLock)
        {
            // Setting the same intent instance again does not re-query the package manager.
            if (this.intent == intent)
                return;

            this.intent = intent;

            activities.clear();

            if (this.intent != null)
            {
                // Load all components that can handle the intent
                List<ResolveInfo> resolveInfos =
                        context.getPackageManager().queryIntentActivities(intent, 0);

                int resolveCount = resolveInfos.size();

                for (int i = 0; i < resolveCount; i++)
                {
                    ResolveInfo resolveInfo = resolveInfos.get(i);
                    activities.add(new ActivityEntry(this, resolveInfo));
                }

                // Re-sort the activities given the newly added activities and historical records
                sortActivities();
            }
            else
            {
                // If set the intent to null we want to notify
                notifyChanged();
            }
        }
    }


    public final void setOnChooseActivityListener(ChooseActivityListener listener)
    {
        this.listener = listener;
    }


    /**
     * The choice is recorded with a weight of 1. Returns null if the listener consumes the choice,
     * otherwise the intent aimed at the chosen component.
     */
    public final Intent chooseActivity(int index)
    {
        ActivityEntry chosenActivity = (ActivityEntry) activities.get(index);

        ComponentName chosenComponent = new ComponentName(
                chosenActivity.resolveInfo.activityInfo.packageName,
                chosenActivity.resolveInfo.activityInfo.name);

        Intent chosenIntent = new Intent(intent);
        chosenIntent.setComponent(chosenComponent);

        if (listener != null)
        {
            // The listener gets a copy, so it cannot change the intent returned.
            Intent choiceIntent = new Intent(chosenIntent);

            // The listener may handle the choice itself
            if (listener.onChooseActivity(choiceIntent))
                return null;
        }

        HistoryRecord historicalRecord = new HistoryRecord(chosenComponent,
                System.currentTimeMillis(), 1);

        addHistoricalRecord(historicalRecord);

        return chosenIntent;
    }


    /**
     * The first activity in sorted order, or null when the list is empty.
     */
    public final ResolveInfo getDefaultActivity()
    {
        synchronized (instanceLock)
        {
            if (!activities.isEmpty())
                return ((ActivityEntry) activities.get(0)).resolveInfo;
        }
        return null;
    }


    /**
     * Index 0 must exist, so this throws on an empty list.
     */
    public final void setDefaultActivity(int index)
    {
        ActivityEntry newDefaultActivity = (ActivityEntry) activities.get(index);
        ActivityEntry oldDefaultActivity = (ActivityEntry) activities.get(0);

        float weight = 1.0F;

        // Weight the new default above the current first activity
        if (oldDefaultActivity != null)
            weight = oldDefaultActivity.weight - newDefaultActivity.weight + 5;

        ComponentName defaultName = new ComponentName(
                newDefaultActivity.resolveInfo.activityInfo.packageName,
                newDefaultActivity.resolveInfo.activityInfo.name);

        HistoryRecord historicalRecord = new HistoryRecord(defaultName,
                System.currentTimeMillis(), weight);

        addHistoricalRecord(historicalRecord);
    }
}
