package com.jallelia.bestanimesongs;

/**
 * Status of a playlist manager, kept in its shared preferences and sent with its broadcasts.
 */
public enum PlaylistStatus {
    /**
     * The constants group by phase: loading, expanding, saving, each with its own failure states.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
