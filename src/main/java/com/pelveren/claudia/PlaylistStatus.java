/*
 * Lists the states of a playlist request: loading, saving and expanding, each with working,
 * finished, error and cancelled forms.
 */
package com.pelveren.claudia;

/**
 * State of a playlist manager's last request. The manager stores the constant's name in its
 * preferences, so the names are part of the stored data.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
