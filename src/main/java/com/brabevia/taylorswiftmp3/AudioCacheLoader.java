/*
 * Reads one cache file on the worker thread and hands the map to AudioCacheService under that file
 * name. It answers with a local broadcast naming the outcome, and the broadcast carries the
 * starting intent's extras, so a receiver can tell which file it concerns.
 */
package com.brabevia.taylorswiftmp3;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a map and publishes it with AudioCacheService.putCache:
 * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR.
 */
public class AudioCacheLoader extends AudioCacheWorker
{
	public AudioCacheLoader()
	{
		// false: this worker never calls startForeground.
		super("AudioCacheLoader", false);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra(EXTRA + "FILENAME");
		try
		{
			AudioCacheMap map = AudioCacheMap.load(this, fileName);
			// A stop during the read sets cancelled through onDestroy, and the map that was read
			// is then dropped instead of published.
			if (cancelled)
			{
				broadcast(answer(intent, "CANCELLED"));
				return;
			}
			
			AudioCacheService.putCache(fileName, map);
			broadcast(answer(intent, "LOADED"));
		}
		catch (FileNotFoundException e)
		{
			broadcast(answer(intent, "FILE_NOT_FOUND"));
		}
		catch (IOException e)
		{
			broadcast(answer(intent, "ERROR"));
		}
	}
}
