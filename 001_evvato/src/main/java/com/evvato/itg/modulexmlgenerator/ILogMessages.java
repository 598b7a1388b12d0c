/*
 * Declares the single message sink, postToLog, that FrmMain2 implements.
 */
package com.evvato.itg.modulexmlgenerator;

public interface ILogMessages {
	void postToLog(String msg);

}
