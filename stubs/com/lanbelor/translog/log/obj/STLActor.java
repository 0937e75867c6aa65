/*
 * Stand-in for the maker's transaction log library: the actor that logs.
 */
package com.lanbelor.translog.log.obj;

public enum STLActor {
	IDP
}
