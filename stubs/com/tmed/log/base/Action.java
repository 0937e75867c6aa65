/*
 * Stand-in for the maker's log library: the action that a log message tells of.
 */
package com.tmed.log.base;

public class Action {

	private final String name;

	public Action(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
