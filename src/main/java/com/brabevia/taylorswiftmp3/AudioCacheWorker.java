/*
 * Base of the IntentService workers, which take their intents one at a time on a worker thread.
 * onDestroy raises cancelled so that a running onHandleIntent can stop early. answer builds the
 * reply intent, and broadcast sends it only within the process.
 */
package com.brabevia.taylorswiftmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * What the worker services of AudioCacheService share. Each answers with local broadcasts
 * "com.brabevia.taylorswiftmp3.<its class>.broadcast.<name>" that carry the extras it was started
 * with, and a worker stopped before its work is done answers CANCELLED.
 */
public abstract class AudioCacheWorker extends IntentService
{
	static final String EXTRA = "com.brabevia.taylorswiftmp3.extra.";
	
	/**
	 * Written on the main thread by onDestroy and read on the worker thread, hence volatile; it is
	 * only ever set to true.
	 */
	volatile boolean cancelled;
	/**
	 * A worker started with startForegroundService must call startForeground itself.
	 */
	private final boolean foreground;
	
	AudioCacheWorker(String name, boolean foreground)
	{
		super(name);
		this.foreground = foreground;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// This runs in onCreate, before any intent is handled, so the service is in the foreground
		// before its work starts.
		if (foreground)
			startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
					.setSmallIcon(android.R.drawable.stat_notify_sync)
					.build());
	}
	
	@Override
	public void onDestroy()
	{
		// Set before super.onDestroy, so that a handler still running sees the stop at its next
		// check.
		cancelled = true;
		super.onDestroy();
	}
	
	final Intent answer(Intent started, String name)
	{
		// For example, AudioCacheSaver answering SAVED sends
		// com.brabevia.taylorswiftmp3.AudioCacheSaver.broadcast.SAVED.
		Intent answer = new Intent("com.brabevia.taylorswiftmp3." + getClass().getSimpleName() + ".broadcast." + name);
		// An IntentFilter matches only when it lists every category of the intent, so receivers
		// must add CATEGORY_DEFAULT.
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies every extra of the starting intent, so the reply names the file or URL it
		// concerns.
		answer.putExtras(started);
		return answer;
	}
	
	final void broadcast(Intent answer)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}
}
