package com.brabevia.taylorswiftmp3;

/**
 * Implemented by AudioCacheService, which keeps the status of cached files; nothing calls through it.
 */
public interface CacheStatusListener
{
}
