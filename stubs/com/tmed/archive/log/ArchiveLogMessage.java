/*
 * Stand-in for the maker's archive log library: the log of one action. Every call gathers a line;
 * log() writes the gathered lines through java.util.logging and empties the list.
 */
package com.tmed.archive.log;

import com.tmed.log.base.Action;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class ArchiveLogMessage {

	private final Logger logger;
	private final String prefix;
	private final List<LogRecord> lines = new ArrayList<LogRecord>();

	public ArchiveLogMessage(String type, String device, String actor, String application, Action action, String detail) {
		this.logger = Logger.getLogger(application);
		this.prefix = "[" + type + "/" + device + "/" + actor + "] " + action.getName()
				+ (detail == null || detail.isEmpty() ? "" : " (" + detail + ")") + ": ";
	}

	private synchronized void add(Level level, String message, Throwable t) {
		LogRecord r = new LogRecord(level, prefix + message);
		r.setLoggerName(logger.getName());
		r.setThrown(t);
		lines.add(r);
	}

	public void info(String message) {
		add(Level.INFO, message, null);
	}

	public void warn(String message) {
		add(Level.WARNING, message, null);
	}

	public void error(String message) {
		add(Level.SEVERE, message, null);
	}

	public void error(String message, Throwable t) {
		add(Level.SEVERE, message, t);
	}

	public void addInfo(String message) {
		info(message);
	}

	public void addWarn(String message) {
		warn(message);
	}

	public void addError(String message) {
		error(message);
	}

	public void addError(String message, Throwable t) {
		error(message, t);
	}

	public void addFinest(String message) {
		add(Level.FINEST, message, null);
	}

	/**
	 * Writes the gathered lines and empties the list.
	 */
	public synchronized void log() {
		for (LogRecord r : lines) {
			logger.log(r);
		}
		lines.clear();
	}

	public boolean shouldLog(Level level) {
		return logger.isLoggable(level);
	}

	public boolean shouldLogFinest() {
		return shouldLog(Level.FINEST);
	}
}
