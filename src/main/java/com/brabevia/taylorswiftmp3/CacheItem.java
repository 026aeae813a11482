/*
 * A mutable record of one cached URL, with an empty url and path, READY status and a size of zero
 * by default.
 */
package com.brabevia.taylorswiftmp3;

/**
 * One entry of an AudioCacheMap: the file that a URL is downloaded to, and how far it got.
 */
public class CacheItem
{
	public enum CacheStatus
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}
	
	/**
	 * Empty instead of null, so that AudioCacheMap.setPath can build a File from it and save can
	 * write it.
	 */
	public String url = "";
	public String path = "";
	public CacheStatus status = CacheStatus.READY;
	public boolean keep;
	public int size;
	
	/**
	 * Stands for no entry.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
