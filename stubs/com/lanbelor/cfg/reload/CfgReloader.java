/*
 * Stand-in for the maker's configuration reload service: a plug-in that the service calls to
 * reload one configuration.
 */
package com.lanbelor.cfg.reload;

import com.lanbelor.cfg.reload.define.ReloadStatus;

public interface CfgReloader {

	ReloadStatus cfgReload();

	/**
	 * The name of the configuration that this reloader reloads.
	 */
	String getName();
}
