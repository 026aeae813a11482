package com.brabevia.taylorswiftmp3;

/**
 * Told by an AudioCacheMap when the status of an entry changes; fileName is the entry's URL.
 */
public interface StatusCallback
{
	void onStatusChanged(String fileName, CacheItem.CacheStatus status);
}
