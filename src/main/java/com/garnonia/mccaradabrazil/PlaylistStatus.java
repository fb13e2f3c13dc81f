/*
 * Names each step of a playlist's load, expansion and save, each with its in-progress, success,
 * error and cancelled outcomes.
 */
package com.garnonia.mccaradabrazil;

/** The state of a playlist manager's last load, expansion or save; persisted by name */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
