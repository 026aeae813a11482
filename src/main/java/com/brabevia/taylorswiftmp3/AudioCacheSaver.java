/*
 * Takes the map that AudioCacheService holds under a file name and writes it to the app's private
 * file of that name, running as a foreground worker. It answers with a local broadcast, and a
 * missing map is reported as ERROR, the same as a failed write.
 */
package com.brabevia.taylorswiftmp3;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService published under FILENAME to the app's private file of that
 * name: SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends AudioCacheWorker
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver", true);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra(EXTRA + "FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(fileName);
		// Cancellation is checked only here, before writing; a stop that comes during save does
		// not interrupt the write.
		if (cancelled)
		{
			broadcast(answer(intent, "CANCELLED"));
			return;
		}
		
		try
		{
			if (map == null)
				throw new IOException("No cache " + fileName);
			
			map.save(this, fileName);
			broadcast(answer(intent, "SAVED"));
		}
		catch (IOException e)
		{
			broadcast(answer(intent, "ERROR"));
		}
	}
}
