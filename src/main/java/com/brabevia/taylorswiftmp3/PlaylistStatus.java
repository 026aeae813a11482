/*
 * A fixed set of statuses grouped by phase: loading, expanding and saving, plus UNKNOWN. Renaming
 * a constant would make valueOf fail on a name that was stored earlier.
 */
package com.brabevia.taylorswiftmp3;

/**
 * What the playlist manager is doing or last did. The manager stores the name and reads it back
 * with valueOf.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
