/*
 * Holds one CacheItem per download uri in a HashMap. Every setter goes through obtain, which adds
 * an entry on first write, while getters on an unknown uri return defaults (NONE, "", false, an
 * empty item) and add nothing. State changes pass through changeState, so the listener hears only
 * real transitions. The same five fields are written in one fixed order to both a data stream and
 * a Parcel, and are read back in that order.
 */
package com.QuariBex;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries, keyed by the uri each file is downloaded from. Setting anything on a uri not
 * yet in the map adds it. It travels in intents as a Parcelable and is written to a cache file by
 * AudioCacheSaver and read back by AudioCacheLoader.
 */
public class AudioCacheMap implements CacheStore, Parcelable
{
    /** A map that is never used as the live one; AudioCacheService replaces it on create. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Keyed by the source uri, not by the local path; getSourceName is the only way back from a
     * path to its key.
     */
    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * May stay null; changeState checks it before each call.
     */
    private CacheListener listener;

    public AudioCacheMap() { }

    /**
     * Lookup-or-create, so writes never fail on a new uri; readers use items.get directly so that
     * querying does not grow the map.
     */
    private CacheItem obtain(String fileName)
    {
        CacheItem item = items.get(fileName);
        if (item == null)
        {
            item = new CacheItem();
            items.put(fileName, item);
        }
        return item;
    }

    private void changeState(String fileName, CacheItem item, CacheState state)
    {
        // Setting the same state twice is a no-op and sends no second onStatusChanged.
        if (item.state != state)
        {
            item.state = state;
            if (listener != null) { listener.onStatusChanged(fileName, state); }
        }
    }

    @Override
    public void setListener(CacheListener listener)
    {
        this.listener = listener;
    }

    @Override
    public String getCacheDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.QuariBex/cache").getPath();
    }

    @Override
    public void setItemState(String fileName, int position, CacheState state)
    {
        CacheItem item = obtain(fileName);
        // Progress is stored before the state change, so by the time the listener runs the item
        // already holds the new position.
        item.progress = position;
        changeState(fileName, item, state);
    }

    /** The uri's last path segment, made safe for a file name, after a hash of the whole uri. */
    @Override
    public String createFilePath(String fileName)
    {
        // Keeps only the last path segment and turns every character outside letters, digits, dot,
        // underscore and dash into an underscore; a uri ending in "/" leaves an empty name.
        String name = fileName.substring(fileName.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The hash is printed as eight hex digits, negatives in two's complement, so two uris
        // sharing a last segment still get different names unless their hashes collide.
        return new File(getCacheDirectory(), String.format("%08x_%s", fileName.hashCode(), name)).getPath();
    }

    @Override
    public CacheState getStatus(String fileName)
    {
        CacheItem item = items.get(fileName);
        return item != null ? item.state : CacheState.NONE;
    }

    @Override
    public void setPath(String fileName, String path)
    {
        obtain(fileName).path = path;
    }

    @Override
    public boolean hasFile(String fileName)
    {
        CacheItem item = items.get(fileName);
        return item != null && item.downloaded;
    }

    @Override
    public String getFilePath(String fileName)
    {
        CacheItem item = items.get(fileName);
        return item != null ? item.path : "";
    }

    @Override
    public void setDownloaded(String fileName, boolean downloaded)
    {
        obtain(fileName).downloaded = downloaded;
    }

    @Override
    public boolean contains(String fileName)
    {
        return items.containsKey(fileName);
    }

    @Override
    public String getSourceName(String fileOrSourceName)
    {
        // A string that is already a key is returned as is; otherwise every entry is scanned for a
        // matching path, so this is linear in the map size.
        if (items.containsKey(fileOrSourceName)) { return fileOrSourceName; }
        for (Map.Entry<String, CacheItem> e : items.entrySet())
        {
            if (e.getValue().path.equals(fileOrSourceName)) { return e.getKey(); }
        }
        // No match gives an empty string, never null.
        return "";
    }

    @Override
    public void setProgress(String fileName, int progress)
    {
        obtain(fileName).progress = progress;
    }

    @Override
    public void setStatus(String fileName, CacheState status)
    {
        changeState(fileName, obtain(fileName), status);
    }

    @Override
    public CacheItem getItem(String fileName)
    {
        CacheItem item = items.get(fileName);
        // A missing uri yields a fresh empty item that is not stored, so changes made to it are
        // lost.
        return item != null ? item : CacheItem.empty();
    }

    /** Cache file format: the entry count, then per entry uri, path, state, downloaded, progress. */
    final void writeTo(DataOutputStream out) throws IOException
    {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet())
        {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.path);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
            out.writeInt(item.progress);
        }
    }

    static AudioCacheMap readFrom(DataInputStream in) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less yields an empty map; a file cut short ends in an IOException
        // instead.
        for (int n = in.readInt(); n > 0; n--)
        {
            // Going through obtain means a uri repeated in the file overwrites its earlier fields
            // instead of adding a second entry.
            CacheItem item = map.obtain(in.readUTF());
            item.path = in.readUTF();
            // An unknown state name throws IllegalArgumentException, which AudioCacheLoader treats
            // as an unreadable file.
            item.state = CacheState.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            item.progress = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet())
        {
            CacheItem item = e.getValue();
            out.writeString(e.getKey());
            out.writeString(item.path);
            out.writeString(item.state.name());
            // A Parcel has no boolean write here, so downloaded travels as 1 or 0 and any nonzero
            // reads back as true.
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
    {
        @Override
        public AudioCacheMap createFromParcel(Parcel in)
        {
            AudioCacheMap map = new AudioCacheMap();
            for (int n = in.readInt(); n > 0; n--)
            {
                CacheItem item = map.obtain(in.readString());
                item.path = in.readString();
                // Must read fields in exactly the order writeToParcel wrote them; adding a field
                // means changing both methods together.
                item.state = CacheState.valueOf(in.readString());
                item.downloaded = in.readInt() != 0;
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size)
        {
            return new AudioCacheMap[size];
        }
    };
}
