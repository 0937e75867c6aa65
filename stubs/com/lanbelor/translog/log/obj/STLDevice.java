/*
 * Stand-in for the maker's transaction log library: the device that logs.
 */
package com.lanbelor.translog.log.obj;

public enum STLDevice {
	SpiritSecurity
}
