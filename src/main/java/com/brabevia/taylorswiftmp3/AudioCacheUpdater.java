/*
 * Marks one URL as downloaded at a given path, keeps it, and then writes the cache file. It
 * prefers the map that AudioCacheService holds in memory, so the change shows there too. Otherwise
 * it reads the file, and it starts an empty map when there is no file.
 */
package com.brabevia.taylorswiftmp3;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, in its
 * map in memory if there is one, else in the file, and saves the file: SAVED, CANCELLED or ERROR.
 */
public class AudioCacheUpdater extends AudioCacheWorker
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater", true);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		try
		{
			AudioCacheMap map = AudioCacheService.getCache(fileName);
			if (map == null)
			{
				try
				{
					map = AudioCacheMap.load(this, fileName);
				}
				catch (FileNotFoundException e)
				{
					// With no file yet, the first download creates the cache file holding only
					// this one entry.
					map = new AudioCacheMap(null);
				}
			}
			
			if (cancelled)
			{
				broadcast(answer(intent, "CANCELLED"));
				return;
			}
			
			// setStatus must come first because it is the only call that adds an entry; setPath
			// and setKeep skip a URL that has none.
			map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
			map.setKeep(key, true);
			map.save(this, fileName);
			broadcast(answer(intent, "SAVED"));
		}
		catch (IOException e)
		{
			broadcast(answer(intent, "ERROR"));
		}
	}
}
