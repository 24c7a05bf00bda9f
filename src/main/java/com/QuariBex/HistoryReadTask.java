/*
 * Opens the file and skips to the root element, then parses every historical-record into a local
 * list. Only then does it merge that list into the model under instanceLock and post trimming and
 * sorting to model.handler.
 */
package com.QuariBex;

import android.content.ComponentName;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the history file of a {@link ResolverHistoryModel} (as {@link HistoryWriteTask} writes it)
 * and puts its records before the ones added since, then trims and re-sorts on the model's handler.
 */
final class HistoryReadTask implements Runnable
{
    private final ResolverHistoryModel model;

    HistoryReadTask(ResolverHistoryModel model, byte unused)
    {
        this.model = model;
    }

    public void run()
    {
        // A missing file is the normal case before any write and leaves the model untouched; it
        // returns before the try below, so no stream needs closing.
        FileInputStream in;
        try
        {
            in = model.context.openFileInput(model.historyFile);
        }
        catch (FileNotFoundException e)
        {
            // No history written yet
            return;
        }

        try
        {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);

            // Skips the XML declaration and any whitespace or comments up to the root element; an
            // empty document stops at END_DOCUMENT, where getName is null and the check below
            // throws.
            int type = parser.next();
            while (type != XmlPullParser.END_DOCUMENT && type != XmlPullParser.START_TAG)
                type = parser.next();

            if (!"historical-records".equals(parser.getName()))
                throw new XmlPullParserException("History file does not start with historical-records");

            List<HistoryRecord> readRecords = new ArrayList<HistoryRecord>();
            // Only start tags are looked at; end tags and text between records are skipped, and
            // any element other than historical-record aborts the whole read.
            for (type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next())
            {
                if (type != XmlPullParser.START_TAG)
                    continue;
                if (!"historical-record".equals(parser.getName()))
                    throw new XmlPullParserException("History file not well-formed");

                // Each record is rebuilt from the three attributes HistoryWriteTask writes;
                // unflattenFromString reverses the flattenToString used there.
                ComponentName activity = ComponentName.unflattenFromString(parser.getAttributeValue(null, "activity"));
                long time = Long.parseLong(parser.getAttributeValue(null, "time"));
                float weight = Float.parseFloat(parser.getAttributeValue(null, "weight"));
                readRecords.add(new HistoryRecord(activity, time, weight));
            }

            // The merge happens only after the whole file has parsed, so a bad file adds nothing.
            // Index 0 keeps file records first: file [A, B] and live [C] give [A, B, C].
            synchronized (model.instanceLock)
            {
                // The file's records are older than any added since the model was made
                model.historicalRecords.addAll(0, readRecords);
            }

            // Trimming runs under instanceLock on the handler's thread like the merge above, and
            // sorting follows it outside the lock.
            model.handler.post(new Runnable()
            {
                public void run()
                {
                    synchronized (model.instanceLock)
                    {
                        model.trimHistory();
                    }
                    model.sortActivities();
                }
            });
        }
        catch (XmlPullParserException e)
        {
            Log.e(ResolverHistoryModel.TAG, "Error reading historical record file: " + model.historyFile, e);
        }
        catch (IOException e)
        {
            Log.e(ResolverHistoryModel.TAG, "Error reading historical record file: " + model.historyFile, e);
        }
        finally
        {
            try
            {
                // Reached on every path after the file opened, including parse errors, so the
                // stream is closed each time.
                in.close();
            }
            catch (IOException e)
            {
                // nothing left to do
            }
        }
    }
}
