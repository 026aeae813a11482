/*
 * A one-method callback, called while the map's lock is held.
 */
package com.brabevia.taylorswiftmp3;

/**
 * Told by an AudioCacheMap when the status of the entry of a URL changes.
 */
public interface StatusCallback
{
	void onStatusChanged(String url, CacheItem.CacheStatus status);
}
