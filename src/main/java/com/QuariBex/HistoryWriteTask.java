/*
 * Copies the record list under instanceLock and writes the copy to the model's private file
 * without holding the lock. Other threads may therefore change the list during the write, and
 * those changes wait for the next run. The output is the format HistoryReadTask parses back.
 */
package com.QuariBex;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the historical records of a {@link ResolverHistoryModel} to its history file, as
 * &lt;historical-records&gt; holding one &lt;historical-record activity time weight/&gt; each.
 */
final class HistoryWriteTask implements Runnable
{
    private final ResolverHistoryModel model;

    HistoryWriteTask(ResolverHistoryModel model, byte unused)
    {
        this.model = model;
    }

    public void run()
    {
        // The records as they are when the write runs, so a read merged before it is included
        List<HistoryRecord> records;
        // Only this copy is written; the lock is held just long enough to copy, not during file
        // I/O.
        synchronized (model.instanceLock)
        {
            records = new ArrayList<HistoryRecord>(model.historicalRecords);
        }

        FileOutputStream out = null;
        try
        {
            // MODE_PRIVATE replaces any earlier file instead of appending, so the file holds
            // exactly this snapshot.
            out = model.context.openFileOutput(model.historyFile, Context.MODE_PRIVATE);
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, "UTF-8");
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "historical-records");
            for (HistoryRecord record : records)
            {
                serializer.startTag(null, "historical-record");
                // Time and weight are written as decimal strings that the reader turns back with
                // Long.parseLong and Float.parseFloat.
                serializer.attribute(null, "activity", record.activity.flattenToString());
                serializer.attribute(null, "time", String.valueOf(record.time));
                serializer.attribute(null, "weight", String.valueOf(record.weight));
                serializer.endTag(null, "historical-record");
            }
            serializer.endTag(null, "historical-records");
            // endDocument closes any open tags and flushes the serializer's output to the stream
            // before it is closed.
            serializer.endDocument();
        }
        catch (IOException e)
        {
            Log.e(ResolverHistoryModel.TAG, "Error writing historical record file: " + model.historyFile, e);
        }
        finally
        {
            // out stays null when openFileOutput threw, and then there is nothing to close.
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException e)
                {
                    // nothing left to do
                }
            }
        }
    }
}
