/*
 * Stand-in for the maker's transaction log library: the kind of system that logs.
 */
package com.lanbelor.translog.log.obj;

public enum STLType {
	Backend
}
