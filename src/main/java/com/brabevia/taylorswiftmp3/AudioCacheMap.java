/*
 * Keeps one cache entry per URL, holding path, status, keep flag and size, and writes them to and
 * reads them from a binary file private to the app. setStatus is the only call that creates an
 * entry, so setPath, setKeep and setSize do nothing for a URL not yet added. Status changes go out
 * through statusCallback. A file whose path is replaced is deleted and reported through
 * deleteListener.
 */
package com.brabevia.taylorswiftmp3;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The entries of one cache file, by URL. The service on the main thread and the worker services on
 * theirs share a map, so its calls are synchronized.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDeleted(String url, String path, boolean result);
	}
	
	/**
	 * Shared, so no service writes into it.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
	
	/**
	 * The constructor does not set it; while it is null, status changes go unreported.
	 */
	public StatusCallback statusCallback;
	public DeleteListener deleteListener;
	/**
	 * A LinkedHashMap keeps insertion order, so save writes entries in the order they were first
	 * added and load restores that order.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	
	public AudioCacheMap(DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}
	
	public synchronized boolean hasEntry(String url)
	{
		return items.containsKey(url);
	}
	
	/**
	 * A downloaded file that is kept: DOWNLOADED, or READY once it was found in the cache.
	 */
	public synchronized boolean isCached(String url)
	{
		CacheItem item = items.get(url);
		return item != null && item.keep
				&& (item.status == CacheItem.CacheStatus.DOWNLOADED || item.status == CacheItem.CacheStatus.READY);
	}
	
	public synchronized CacheItem getItem(String url)
	{
		CacheItem item = items.get(url);
		// An unknown URL gets a fresh default item instead of null, with an empty path and READY
		// status, so callers need no null check; changing that item changes no entry.
		return item != null ? item : CacheItem.empty();
	}
	
	public synchronized String getFilePath(String url)
	{
		return getItem(url).path;
	}
	
	/**
	 * Adds the entry when it is new; a new entry or another status is told to statusCallback.
	 */
	public synchronized void setStatus(String url, CacheItem.CacheStatus status)
	{
		// Setting the status an entry already has returns early, so the callback sees only real
		// changes; a new entry is always reported, even when the status is READY.
		CacheItem item = items.get(url);
		if (item == null)
		{
			item = new CacheItem();
			item.url = url;
			items.put(url, item);
		}
		else if (item.status == status)
			return;
		
		item.status = status;
		if (statusCallback != null)
			statusCallback.onStatusChanged(url, status);
	}
	
	public synchronized void setKeep(String url, boolean keep)
	{
		CacheItem item = items.get(url);
		if (item != null)
			item.keep = keep;
	}
	
	public synchronized void setSize(String url, int size)
	{
		CacheItem item = items.get(url);
		if (item != null)
			item.size = size;
	}
	
	/**
	 * The file of a path that is replaced is deleted, and deleteListener told.
	 */
	public synchronized void setPath(String url, String path)
	{
		CacheItem item = items.get(url);
		if (item == null)
			return;
		
		// The old path is taken before it is replaced; for an entry with no path yet it is the
		// empty default, which the isEmpty test skips, so nothing is deleted.
		File oldFile = new File(item.path);
		item.path = path;
		// Setting the same path again deletes nothing; replacing /a with /b deletes /a and reports
		// url, /a and the result of delete.
		if (!oldFile.getPath().isEmpty() && !oldFile.getPath().equals(path) && oldFile.exists())
		{
			boolean result = oldFile.delete();
			if (deleteListener != null)
				deleteListener.onDeleted(url, oldFile.getPath(), result);
		}
	}
	
	/**
	 * The folder of the downloaded files. On Android java.io.tmpdir is the app's cache folder.
	 */
	public String getDirectory()
	{
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}
	
	/**
	 * A path in getDirectory that no file has yet, ending in the URL's file name.
	 */
	public String newFilePath(String url)
	{
		String name = Uri.parse(url).getLastPathSegment();
		// The random UUID prefix keeps two downloads of the same name apart: a URL whose last
		// segment is song.mp3 gives <uuid>-song.mp3, and a URL with no path segment gives the UUID
		// alone.
		return new File(getDirectory(), UUID.randomUUID() + (name != null ? "-" + name : "")).getPath();
	}
	
	/**
	 * Takes the entries of the other map that this one lacks.
	 */
	public synchronized void mergeFrom(AudioCacheMap other)
	{
		// Locks this map, then the other; entries already here win, and the CacheItem objects are
		// put in as they are, so later changes made through either map reach the same item.
		synchronized (other)
		{
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
			{
				if (!items.containsKey(entry.getKey()))
					items.put(entry.getKey(), entry.getValue());
			}
		}
	}
	
	/**
	 * Writes the entries to the app's private file fileName, which load reads.
	 */
	public synchronized void save(Context context, String fileName) throws IOException
	{
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))))
		{
			// The layout is the entry count, then for each entry its url, path, status name, keep
			// flag and size; load must read the fields in this same order.
			out.writeInt(items.size());
			for (CacheItem item : items.values())
			{
				out.writeUTF(item.url);
				out.writeUTF(item.path);
				out.writeUTF(item.status.name());
				out.writeBoolean(item.keep);
				out.writeInt(item.size);
			}
		}
	}
	
	/**
	 * Throws FileNotFoundException when there is no such file, and IOException when it can't be read.
	 */
	public static AudioCacheMap load(Context context, String fileName) throws IOException
	{
		// The new map has no delete listener and no status callback; the caller sets them.
		AudioCacheMap map = new AudioCacheMap(null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName))))
		{
			// A count of zero or less gives an empty map.
			for (int count = in.readInt(); count > 0; count--)
			{
				CacheItem item = new CacheItem();
				item.url = in.readUTF();
				item.path = in.readUTF();
				// valueOf throws IllegalArgumentException for an unknown status name; the catch
				// below turns it into an IOException, so callers handle a single failure type.
				item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
				item.keep = in.readBoolean();
				item.size = in.readInt();
				map.items.put(item.url, item);
			}
		}
		catch (IllegalArgumentException e)
		{
			throw new IOException(e);
		}
		
		return map;
	}
}
