/*
 * Runs an Android service that keeps the catalogue of downloaded audio files and forwards every
 * CacheStore call to the map held in cache. Downloads, cache-file saves and cache-file loads are
 * handed to the FileDownloader, AudioCacheSaver and AudioCacheLoader services through
 * startService. Their replies come back through three receivers that onCreate registers, which
 * update cache and rebroadcast the result under this service's own AudioCache actions. Switching
 * cache files is a two-step chain: the current file is saved first, and the target waits in
 * pendingFileName until the saver's reply triggers the load. onDestroy unregisters the receivers,
 * saves the current file and nulls cache, so later delegate calls return defaults.
 */
package com.QuariBex;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore
{
    private final Handler handler = new Handler();

    /**
     * Null until onCreate registers them and set back to null in onDestroy; the null checks in
     * both places keep each receiver from being registered or unregistered twice.
     */
    private FileDownloaderReceiver downloaderReceiver = null;
    private AudioCacheSaverReceiver saverReceiver = null;
    private AudioCacheLoaderReceiver loaderReceiver = null;

    /**
     * Name of the file whose contents are in cache. It is set only by a successful LOADED reply,
     * so while it is empty switchCacheFile loads directly instead of saving first.
     */
    String cacheFileName = "";
    boolean saving = false;
    boolean loading = false;
    /**
     * Together with the flags above, these names record the save and load requests in flight. They
     * let saveCacheFile and loadCache skip a repeat request for the same name, and let the
     * receivers ignore replies for any other name. onCreate sets both to an empty string.
     */
    String savingFileName;
    String loadingFileName;
    // cache file to load once the current one has been saved
    String pendingFileName = "";
    /**
     * Replaced wholesale by each map that AudioCacheLoader sends back, and set to null in
     * onDestroy; every delegate below checks it for null.
     */
    CacheStore cache = new AudioCacheMap();

    CacheListener listener;

    public AudioCacheService() { }

    /**
     * Turns FileDownloader replies into status changes on cache entries. Only URIs already in
     * cache are handled, so replies for unknown entries are dropped without a broadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        final AudioCacheService service;
        public FileDownloaderReceiver(final AudioCacheService svc) { service = svc; }

        @Override
        public void onReceive(Context ctx, Intent i)
        {
            String action = i.getAction();
            if ("com.QuariBex.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = i.getStringExtra(FILE_FROM_URI_EXTRA);
                // A missing or empty URI extra cannot name a cache entry, so the intent is
                // ignored.
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (service.cache.contains(fromUri))
                    {
                        String toPath = i.getStringExtra("com.QuariBex.extra.TO_PATH");
                        service.cache.setStatus(fromUri, CacheState.DOWNLOADING);

                        service.broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            // This test is separate from the DOWNLOADING test above, but an intent carries one
            // action, so at most one branch does anything.
            if ("com.QuariBex.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = i.getStringExtra(FILE_FROM_URI_EXTRA);
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (service.cache.contains(fromUri))
                    {
                        String toPath = i.getStringExtra("com.QuariBex.extra.TO_PATH");
                        // The downloaded flag and the DOWNLOADED status are both set.
                        // deleteCachedFile later clears the flag when it finds the file gone.
                        service.cache.setDownloaded(fromUri, true);
                        service.cache.setStatus(fromUri, CacheState.DOWNLOADED);
                        // The autoplay flag chosen in startDownload travels through FileDownloader
                        // and is passed on unchanged in FILE_DOWNLOADED_BROADCAST_ACTION.
                        boolean autoplay = i.getBooleanExtra("com.QuariBex.extra.AUTOPLAY", false);

                        service.broadcastDownloaded(fromUri, toPath, autoplay);
                    }
                }
            }
            else if ("com.QuariBex.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = i.getStringExtra(FILE_FROM_URI_EXTRA);
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (service.cache.contains(fromUri))
                    {
                        // A cancel from the downloader only changes the entry's status; no
                        // AudioCache broadcast is sent.
                        service.cache.setStatus(fromUri, CacheState.CANCELLED);
                    }
                }
            }
            else if ("com.QuariBex.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = i.getStringExtra(FILE_FROM_URI_EXTRA);
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (service.cache.contains(fromUri))
                    {
                        // With a message, broadcastErrorMessage sends it in ERROR_MESSAGE_EXTRA and
                        // the target path in FILE_EXTRA. Without one, FILE_EXTRA is empty.
                        service.cache.setStatus(fromUri, CacheState.ERROR);

                        String errorMessage = i.getStringExtra(ERROR_MESSAGE_EXTRA);
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            service.broadcastErrorMessage(i.getStringExtra("com.QuariBex.extra.TO_PATH"), errorMessage);
                        }
                        else
                        {
                            service.broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies. Saved, cancelled and error replies all end the save and
     * then start any pending load, so a file switch goes ahead even when the save did not succeed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        final AudioCacheService service;
        public AudioCacheSaverReceiver(final AudioCacheService svc) { service = svc; }

        @Override
        public void onReceive(Context ctx, Intent i)
        {
            String action = i.getAction();
            if ("com.QuariBex.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = i.getStringExtra(FILENAME_EXTRA);
                if (fileName != null)
                {
                    // Only the reply for the file in savingFileName counts; a reply for an earlier
                    // or unknown name leaves the saving state untouched.
                    if (fileName.equals(service.savingFileName))
                    {
                        service.broadcastSaved(fileName);

                        service.saving = false;
                        service.savingFileName = "";

                        // Example: with a.dat loaded, switchCacheFile("b.dat") sets
                        // pendingFileName to b.dat and saves a.dat; the SAVED reply for a.dat
                        // arrives here and calls loadCache("b.dat").
                        if (service.pendingFileName != null && service.pendingFileName.length() > 0)
                        {
                            service.loadCache(service.pendingFileName);
                            // Cleared here as well, because loadCache only clears pendingFileName
                            // when it actually starts a load; if b.dat was already loading, the
                            // pending name would otherwise stay set.
                            service.pendingFileName = "";
                        }
                    }
                }
            }
            else if ("com.QuariBex.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = i.getStringExtra(FILENAME_EXTRA);
                if (fileName != null)
                {
                    if (fileName.equals(service.savingFileName))
                    {
                        service.broadcastCancelled(fileName);

                        service.saving = false;
                        service.savingFileName = "";

                        if (service.pendingFileName != null && service.pendingFileName.length() > 0)
                        {
                            service.loadCache(service.pendingFileName);
                            service.pendingFileName = "";
                        }
                    }
                }
            }
            else if ("com.QuariBex.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = i.getStringExtra(FILENAME_EXTRA);
                if (fileName != null)
                {
                    if (fileName.equals(service.savingFileName))
                    {
                        service.broadcastError();

                        service.saving = false;
                        service.savingFileName = "";

                        if (service.pendingFileName != null && service.pendingFileName.length() > 0)
                        {
                            service.loadCache(service.pendingFileName);
                            service.pendingFileName = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. On LOADED the whole cache is replaced by the map sent
     * back, so entries in the previous map are no longer reachable through this service.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        final AudioCacheService service;
        public AudioCacheLoaderReceiver(final AudioCacheService svc) { service = svc; }

        @Override
        public void onReceive(Context ctx, Intent i)
        {
            String action = i.getAction();
            if ("com.QuariBex.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = i.getStringExtra(FILENAME_EXTRA);
                if (fileName != null)
                {
                    if (fileName.equals(service.loadingFileName))
                    {
                        // cacheFileName changes only here. A cancelled or failed load keeps the
                        // previous file name and map.
                        service.cacheFileName = fileName;

                        // The loaded catalogue arrives as a Parcelable AudioCacheMap under the
                        // same extra key that saveCacheFile uses to send it.
                        AudioCacheMap map = i.getParcelableExtra("com.QuariBex.extra.AUDIO_CACHE");
                        service.cache = map;

                        // The pending switch is complete once its target has loaded.
                        if (fileName.equals(service.pendingFileName))
                        {
                            service.pendingFileName = "";
                        }
                        // The loaded map gets a LoaderCacheListener built from this receiver, not
                        // the ServiceCacheListener that onCreate attached to the first map.
                        map.setListener(new LoaderCacheListener(this));

                        // The LOADED broadcast goes out before the loading state is cleared.
                        service.broadcastLoaded(fileName);

                        service.loading = false;
                        service.loadingFileName = "";
                    }
                }
            }
            else if ("com.QuariBex.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = i.getStringExtra(FILENAME_EXTRA);
                if (fileName != null)
                {
                    if (fileName.equals(service.loadingFileName))
                    {
                        service.broadcastCancelled(fileName);

                        service.loading = false;
                        service.loadingFileName = "";
                    }
                }
            }
            else if ("com.QuariBex.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = i.getStringExtra(FILENAME_EXTRA);
                if (fileName != null)
                {
                    if (fileName.equals(service.loadingFileName))
                    {
                        service.broadcastError();

                        service.loading = false;
                        service.loadingFileName = "";
                    }
                }
            }
        }
    }


    /**
     * Starts AudioCacheLoader for fileName; the result arrives later through loaderReceiver. It
     * does nothing for a null or empty name, after onDestroy has nulled cache, or when that same
     * name is already loading. It does not compare against cacheFileName or check saving, so
     * LOAD_CACHE_ACTION can reload the current file.
     */
    final void loadCache(String fileName)
    {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadingFileName))
        {
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra(FILENAME_EXTRA, fileName);

            // The loading state is recorded before the loader is started so the receiver can match
            // its reply.
            loading = true;
            loadingFileName = fileName;

            this.startService(i);

            if (fileName.equals(pendingFileName))
            {
                pendingFileName = "";
            }
        }
    }

    /**
     * Cases, for a non-empty name: if nothing is loaded yet, load it directly; if it differs from
     * the current file, save the current file and queue the name in pendingFileName for the saver
     * receiver; if it is the current file, drop any queued switch.
     */
    public final void switchCacheFile(String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            if (cacheFileName == null || cacheFileName.length() == 0)
            {
                loadCache(fileName);
            }
            else if (!fileName.equals(cacheFileName))
            {
                pendingFileName = fileName;
                // If cacheFileName is already being saved, saveCacheFile skips the request, and
                // the queued name waits for that earlier save's reply.
                saveCacheFile(cacheFileName);
            }
            else
            {
                pendingFileName = "";
            }
        }
    }

    /**
     * Sends the whole map to AudioCacheSaver as a Parcelable extra; the reply arrives through
     * saverReceiver. It skips a null or empty name, a null cache, and a name already being saved.
     * The cast requires cache to be an AudioCacheMap, which holds for both the map created here
     * and the maps the loader returns.
     */
    private void saveCacheFile(String fileName)
    {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName))
        {
            Intent i = new Intent(this, AudioCacheSaver.class);
            i.putExtra("com.QuariBex.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            i.putExtra(FILENAME_EXTRA, fileName);

            saving = true;
            savingFileName = fileName;

            this.startService(i);
        }
    }

    @Override
    public final void setListener(CacheListener listener)
    {
        this.listener = listener;
    }

    /**
     * Like the CacheStore methods below, this passes the call to cache and falls back to an empty
     * string, false, CacheState.NONE or CacheItem.empty() once onDestroy has nulled cache.
     */
    @Override
    public final String getCacheDirectory()
    {
        return cache != null ? cache.getCacheDirectory() : "";
    }


    @Override
    public final void setItemState(String fileName, int position, CacheState state)
    {
        if (cache != null) { cache.setItemState(fileName, position, state); }
    }

    @Override
    public final String createFilePath(String fileName)
    {
        return cache != null ? cache.createFilePath(fileName) : "";
    }

    /**
     * Returns true when the file is already cached on disk, or when a download was started.
     * Returns false for a null or empty url, after onDestroy, or when ConnectionInfo reports the
     * storage not ready.
     */
    public final boolean startDownload(String fromUrl, boolean overwrite, boolean autoplay)
    {
        if (cache != null && fromUrl != null && fromUrl.length() > 0)
        {
            // With overwrite set, the existing-file check is skipped and a new download is always
            // requested.
            if (!overwrite && cache.hasFile(fromUrl))
            {
                String filePath = cache.getFilePath(fromUrl);
                File f = new File(filePath);

                // An entry whose file is no longer on disk falls through and is downloaded again.
                if (f.exists())
                {
                    cache.setStatus(fromUrl, CacheState.READY);

                    // already got it
                    Intent messageIntent = new Intent();
                    // The intent carries the same URI, path and autoplay extras as the DOWNLOADED
                    // broadcast, so a receiver can treat both alike.
                    messageIntent.setAction("com.QuariBex.AudioCache.broadcast.ALREADY_IN_CACHE");
                    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    messageIntent.putExtra(FILE_FROM_URI_EXTRA, fromUrl);
                    messageIntent.putExtra("com.QuariBex.extra.TO_PATH", filePath);
                    messageIntent.putExtra("com.QuariBex.extra.AUTOPLAY", autoplay);
                    this.sendBroadcast(messageIntent);

                    return true;
                }
            }

            if (ConnectionInfo.isStorageReady())
            {
                cache.setStatus(fromUrl, CacheState.QUEUED);

                // The cache directory is created if missing; the result of mkdirs is not checked.
                File dir = new File(cache.getCacheDirectory());
                dir.mkdirs();

                // A fresh path is created and stored on the entry first, so the TO_PATH extra
                // below reads back the path just recorded.
                String filePath = cache.createFilePath(fromUrl);
                cache.setPath(fromUrl, filePath);

                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra(FILE_FROM_URI_EXTRA, fromUrl);
                i.putExtra("com.QuariBex.extra.TO_PATH", cache.getFilePath(fromUrl));
                i.putExtra("com.QuariBex.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("com.QuariBex.extra.AUTOPLAY", autoplay);
                i.putExtra(OVERWRITE_EXTRA, false);
                ArrayList<String> mimeTypes = new ArrayList<String>();
                mimeTypes.add("text/html");
                i.putStringArrayListExtra("com.QuariBex.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                this.startService(i);

                // True here only means the request was handed to FileDownloader; the outcome
                // arrives later through downloaderReceiver.
                return true;
            }
        }

        return false;
    }

    /**
     * Sends FileDownloader's CANCEL action only when the entry's status is DOWNLOADING; queued,
     * finished or unknown entries are left alone.
     */
    public final void cancelDownload(String urlOrName)
    {
        if (cache != null && urlOrName != null && urlOrName.length() > 0)
        {
            CacheState status = cache.getStatus(urlOrName);
            if (status != CacheState.QUEUED && status == CacheState.DOWNLOADING)
            {
                Intent i = new Intent("com.QuariBex.FileDownloader.action.CANCEL");
                i.putExtra(FILE_FROM_URI_EXTRA, urlOrName);

                this.startService(i);
            }
        }
    }

    /**
     * Returns true whenever the entry has a file, even if its path is empty. Returns false when
     * ConnectionInfo reports the storage that holds the file not ready.
     */
    public final boolean deleteCachedFile(String fileName)
    {
        if (cache != null && fileName != null && fileName.length() > 0 && ConnectionInfo.isStorageReady())
        {
            if (cache.hasFile(fileName))
            {
                String filePath = cache.getFilePath(fileName);
                if (filePath != null && filePath.length() > 0)
                {
                    File f = new File(filePath);
                    // An existing file is deleted by DeleteFileTask; updating the entry is left to
                    // DeleteCallback, which gets the service, name and path.
                    if (f.exists())
                    {
                        DeleteCallback callback = new DeleteCallback(this, fileName, filePath);
                        DeleteFileTask task = new DeleteFileTask(callback);

                        task.execute(filePath);
                    }
                    else
                    {
                        // If the file is already gone, the entry is reset at once: marked not
                        // downloaded and set to READY.
                        cache.setDownloaded(fileName, false);
                        cache.setStatus(fileName, CacheState.READY);
                    }
                }

                return true;
            }
        }

        return false;
    }


    @Override
    public final CacheState getStatus(String fileName)
    {
        return cache != null ? cache.getStatus(fileName) : CacheState.NONE;
    }

    @Override
    public final void setPath(String fileName, String path)
    {
        if (cache!= null)
        {
            cache.setPath(fileName, path);
        }
    }

    @Override
    public final boolean hasFile(String fileName) { return cache != null ? cache.hasFile(fileName) : false; }

    @Override
    public final String getFilePath(String fileName)
    {
        return cache != null ? cache.getFilePath(fileName) : "";
    }

    @Override
    public final void setDownloaded(String fileName, boolean downloaded)
    {
        if(cache != null) { cache.setDownloaded(fileName, downloaded);  }
    }

    @Override
    public final boolean contains(String fileName)
    {
        if (cache != null) { return cache.contains(fileName); }

        return false;
    }

    @Override
    public final String getSourceName(String fileOrSourceName)
    {
        return cache != null ? cache.getSourceName(fileOrSourceName) : "";
    }

    @Override
    public final void setProgress(String fileName, int progress)
    {
        if (cache != null) { cache.setProgress(fileName, progress);  }
    }

    @Override
    public final void setStatus(String fileName, CacheState status)
    {
        if (cache != null)
        {
            cache.setStatus(fileName, status);
        }
    }

    @Override
    public final CacheItem getItem(String fileName)
    {
        return cache != null ? cache.getItem(fileName) : CacheItem.empty();
    }

    /**
     * The status is sent as the enum constant's name, so a receiver must map the string back to a
     * CacheState.
     */
    final void broadcastStatusChange(String fileName, CacheState status)
    {
        Intent i = new Intent();
        i.setAction(AudioCacheService.CACHE_STATUS_CHANGE_BROADCAST_ACTION);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(STATUS_EXTRA, status.name());
        i.putExtra(FILE_EXTRA, fileName);
        this.sendBroadcast(i);
    }

    final void broadcastDeleted(String fromUrl, String toPath)
    {
        Intent i = new Intent();
        i.setAction(FILE_DELETED_BROADCAST_ACTION);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(FILE_FROM_URI_EXTRA, fromUrl);
        i.putExtra("com.QuariBex.extra.TO_PATH", toPath);
        this.sendBroadcast(i);
    }

    /**
     * The error, file-error and error-message broadcasts share one action; this variant sets
     * FILE_EXTRA to an empty string and sends no message.
     */
    final void broadcastError()
    {
        Intent i = new Intent();
        i.setAction(CACHE_ERROR_BROADCAST_ACTION);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(FILE_EXTRA, "");
        this.sendBroadcast(i);
    }

    final void broadcastDownloading(String fromUrl, String toPath)
    {
        Intent i = new Intent();
        i.setAction(FILE_DOWNLOADING_BROADCAST_ACTION);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(FILE_FROM_URI_EXTRA, fromUrl);
        i.putExtra("com.QuariBex.extra.TO_PATH", toPath);
        this.sendBroadcast(i);
    }

    final void broadcastLoaded(String fileName)
    {
        Intent i = new Intent();
        i.setAction(CACHE_LOADED_BROADCAST_ACTION);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(FILENAME_EXTRA, fileName);
        this.sendBroadcast(i);
    }

    final void broadcastCancelled(String fileName)
    {
        Intent i = new Intent();
        i.setAction(CACHE_FILE_CANCEL_BROADCAST_ACTION);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(FILENAME_EXTRA, fileName);
        this.sendBroadcast(i);
    }

    final void broadcastFileError(String filePath)
    {
        Intent i = new Intent();
        i.setAction(CACHE_ERROR_BROADCAST_ACTION);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(FILE_EXTRA, filePath);
        this.sendBroadcast(i);
    }

    final void broadcastErrorMessage(String filePath, String message)
    {
        Intent i = new Intent();
        i.setAction(CACHE_ERROR_BROADCAST_ACTION);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(ERROR_MESSAGE_EXTRA, message);
        i.putExtra(AudioCacheService.FILE_EXTRA, filePath);
        this.sendBroadcast(i);
    }

    final void broadcastDownloaded(String fromUrl, String toPath, boolean autoplay)
    {
        Intent i = new Intent();
        i.setAction(FILE_DOWNLOADED_BROADCAST_ACTION);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(FILE_FROM_URI_EXTRA, fromUrl);
        i.putExtra("com.QuariBex.extra.TO_PATH", toPath);
        i.putExtra("com.QuariBex.extra.AUTOPLAY", autoplay);
        this.sendBroadcast(i);
    }

    final void broadcastSaved(String fileName)
    {
        Intent i = new Intent();
        i.setAction(CACHE_SAVED_BROADCAST_ACTION);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(FILENAME_EXTRA, fileName);
        this.sendBroadcast(i);
    }

    /**
     * Dispatches the service's actions. START and SET_ITEM do nothing here beyond starting the
     * service, which runs onCreate and registers the receivers. Save and load fall back to
     * CACHE_NAME when no file name is given. START_NOT_STICKY tells Android not to restart the
     * service after killing it.
     */
    @Override
    public int onStartCommand(Intent i, int flags, int startId)
    {
        final String action = i.getAction();
        if (action.equals(AudioCacheService.START_ACTION))
        {

        }
        else if (action.equals(AudioCacheService.SAVE_CACHE_ACTION))
        {
            String fileNameArg = i.getStringExtra(FILENAME_EXTRA);
            if (fileNameArg == null || fileNameArg.length() == 0)
            {
                fileNameArg = CACHE_NAME;
            }

            saveCacheFile(fileNameArg);
        }
        else if (action.equals(AudioCacheService.LOAD_CACHE_ACTION))
        {
            String fileNameArg = i.getStringExtra(FILENAME_EXTRA);
            if (fileNameArg == null || fileNameArg.length() == 0)
            {
                fileNameArg = CACHE_NAME;
            }

            loadCache(fileNameArg);
        }
        else if (action.equals(AudioCacheService.SET_ITEM_ACTION))
        {

        }
        else if (action.equals(AudioCacheService.DOWNLOAD_ACTION))
        {
            String fromUri = i.getStringExtra(AudioCacheService.FILE_FROM_URI_EXTRA);
            boolean overwrite = i.getBooleanExtra(AudioCacheService.OVERWRITE_EXTRA, false);
            boolean autoplay = i.getBooleanExtra("com.QuariBex.extra.AUTOPLAY", false);

            // The boolean result is dropped; callers started by intent learn the outcome only from
            // the broadcasts.
            startDownload(fromUri, overwrite, autoplay);
        }
        else if (action.equals(AudioCacheService.DELETE_ACTION))
        {
            String fromUri = i.getStringExtra(AudioCacheService.FILE_FROM_URI_EXTRA);
            // The URI extra is used as the cache key for the delete.
            deleteCachedFile(fromUri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onCreate()
    {
        // AudioCacheMap.EMPTY is replaced as well as null, so the listener below is never set on
        // that shared instance.
        if(cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();

        // Only the map that exists now gets the ServiceCacheListener; a later loaded map gets the
        // loader's listener instead.
        cache.setListener(new ServiceCacheListener(this));

        if(downloaderReceiver == null)
        {
            IntentFilter iff = new IntentFilter("com.QuariBex.FileDownloader.broadcast.DOWNLOADED");
            iff.addAction("com.QuariBex.FileDownloader.broadcast.DOWNLOADING");
            iff.addAction("com.QuariBex.FileDownloader.broadcast.CANCELLED");
            iff.addAction("com.QuariBex.FileDownloader.broadcast.ERROR");
            iff.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver(this);
            if (downloaderReceiver != null)
            {
                registerAppReceiver(downloaderReceiver, iff);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter iff = new IntentFilter("com.QuariBex.AudioCacheSaver.broadcast.SAVED");
            iff.addAction("com.QuariBex.AudioCacheSaver.broadcast.CANCELLED");
            iff.addAction("com.QuariBex.AudioCacheSaver.broadcast.ERROR");
            iff.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver(this);
            if (saverReceiver != null)
            {
                registerAppReceiver(saverReceiver, iff);

                // Save and load state start empty, matching the freshly registered receivers that
                // would report on them.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter iff = new IntentFilter("com.QuariBex.AudioCacheLoader.broadcast.LOADED");
            iff.addAction("com.QuariBex.AudioCacheLoader.broadcast.CANCELLED");
            iff.addAction("com.QuariBex.AudioCacheLoader.broadcast.ERROR");
            iff.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null)
            {
                registerAppReceiver(loaderReceiver, iff);

                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * From Android 13 (TIRAMISU) on, a flag is required when registering a receiver;
     * RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. Older versions use the
     * plain call.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            this.registerReceiver(receiver, filter);
        }
    }

    /**
     * Unregisters the receivers, clears the in-flight state, saves the current catalogue and then
     * drops it.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            this.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            this.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null)
        {
            this.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // This must run before cache is set to null, because saveCacheFile does nothing when cache
        // is null or cacheFileName is empty. The saver's reply is not handled here, since
        // saverReceiver was unregistered above.
        saveCacheFile(cacheFileName);

        if (cache != null) { cache.setListener(null); }
        cache = null;
    }

    /**
     * Each bind gets a new ServiceBinder holding this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    public static final String START_ACTION = "com.QuariBex.AudioCache.action.START";
    public static final String SAVE_CACHE_ACTION = "com.QuariBex.AudioCache.action.SAVE_CACHE";
    public static final String LOAD_CACHE_ACTION = "com.QuariBex.AudioCache.action.LOAD_CACHE";
    public static final String DOWNLOAD_ACTION = "com.QuariBex.AudioCache.action.DOWNLOAD";
    public static final String DELETE_ACTION = "com.QuariBex.AudioCache.action.DELETE";
    public static final String SET_ITEM_ACTION = "com.QuariBex.AudioCache.action.SET_ITEM";

    /**
     * Default cache file name for SAVE_CACHE_ACTION and LOAD_CACHE_ACTION requests that carry no
     * FILENAME_EXTRA.
     */
    final static String CACHE_NAME = "com.QuariBex_cache.dat";
    public static final String CACHE_STATUS_CHANGE_BROADCAST_ACTION = "com.QuariBex.AudioCache.broadcast.STATUS_CHANGE";
    public static final String FILE_DELETED_BROADCAST_ACTION = "com.QuariBex.AudioCache.broadcast.DELETED";
    public static final String CACHE_ERROR_BROADCAST_ACTION = "com.QuariBex.AudioCache.broadcast.ERROR";
    public static final String FILE_DOWNLOADING_BROADCAST_ACTION = "com.QuariBex.AudioCache.broadcast.DOWNLOADING";
    public static final String FILE_DOWNLOADED_BROADCAST_ACTION = "com.QuariBex.AudioCache.broadcast.DOWNLOADED";
    public static final String CACHE_LOADED_BROADCAST_ACTION = "com.QuariBex.AudioCache.broadcast.LOADED";
    public static final String CACHE_SAVED_BROADCAST_ACTION = "com.QuariBex.AudioCache.broadcast.SAVED";
    public static final String CACHE_FILE_CANCEL_BROADCAST_ACTION = "com.QuariBex.AudioCache.broadcast.CANCELLED";

    /**
     * FILE_EXTRA carries paths in status and error broadcasts; FILENAME_EXTRA names cache files in
     * save and load requests, their replies and the rebroadcasts.
     */
    public static final String FILE_EXTRA = "com.QuariBex.extra.FILE";
    public static final String FILE_FROM_URI_EXTRA = "com.QuariBex.extra.FROM_URI";
    public static final String ERROR_MESSAGE_EXTRA = "com.QuariBex.extra.ERROR_MESSAGE";
    public static final String FILENAME_EXTRA = "com.QuariBex.extra.FILENAME";
    public static final String STATUS_EXTRA = "com.QuariBex.extra.STATUS";
    public static final String OVERWRITE_EXTRA = "com.QuariBex.extra.OVERWRITE";
}
