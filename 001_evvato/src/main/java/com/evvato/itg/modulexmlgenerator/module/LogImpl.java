/*
 * Collects messages into one string, with a newline between messages and none at the end; clear
 * empties it.
 */
package com.evvato.itg.modulexmlgenerator.module;

public class LogImpl {
	StringBuilder _sb;

	public LogImpl() {
		super();
		this._sb = new StringBuilder();
	}

	public void clear() {
		this._sb.setLength(0);
	}

	public String getLog() {
		return _sb.toString();
	}

	public void postMsg(final String msg) {
		if (_sb.length() > 0) {
			_sb.append("\n");
		}
		_sb.append(msg);
	}
}
