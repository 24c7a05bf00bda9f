package com.QuariBex;

/**
 * Told by DeleteFileTask whether a cached file was deleted. On success the entry is reset as
 * AudioCacheService.deleteCachedFile does for a file already gone, and DELETED is broadcast;
 * otherwise an ERROR with a message.
 */
final class DeleteCallback
{
    final AudioCacheService service;
    final String fileName;
    final String filePath;

    DeleteCallback(AudioCacheService service, String fileName, String filePath)
    {
        this.service = service;
        this.fileName = fileName;
        this.filePath = filePath;
    }

    void onDeleted(boolean deleted)
    {
        if (deleted)
        {
            service.setDownloaded(fileName, false);
            // The state becomes READY, not NONE: the entry stays in the cache without its file.
            service.setStatus(fileName, CacheState.READY);
            service.broadcastDeleted(fileName, filePath);
        }
        else
        {
            // On failure the entry is left as it was, still marked downloaded.
            service.broadcastErrorMessage(filePath, service.getString(R.string.cache_delete_failed, filePath));
        }
    }
}
