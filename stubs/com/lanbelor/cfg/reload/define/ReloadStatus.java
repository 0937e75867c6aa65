/*
 * Stand-in for the maker's configuration reload service: the outcome of one reload.
 */
package com.lanbelor.cfg.reload.define;

public enum ReloadStatus {
	SUCCESS,
	FAILED
}
