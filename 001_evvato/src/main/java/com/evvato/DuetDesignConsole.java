/*
 * Creates one shared message console on first use, registers it with the workbench console manager
 * and shows it, and writes lines to it through a single cached stream. All state lives in static
 * fields that are filled lazily. Posting a message creates the console but does not register it
 * with the manager; only getManager or showConsole does that.
 */
package com.evvato;

import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

public class DuetDesignConsole {

	private static IConsole _console = null;
	private static IConsoleManager _manager = null;
	private static MessageConsoleStream _stream = null;
	
	public static IConsole getConsole() {
		if (_console == null) {
			_console = new MessageConsole("Duet Design Console", null); //default icon
		}
		return _console;
	}
	
	public static IConsoleManager getManager() {
		if (_manager == null) {
			
			IConsole console = getConsole();
			if (console != null) {
				_manager = ConsolePlugin.getDefault().getConsoleManager();
				IConsole[] existing = _manager.getConsoles();
				boolean exists = false;
				for (IConsole c : existing) {
					// Instances are compared by reference, because getConsole is public and other
					// code may already have added this same console.
					if (console == c) {
						exists = true;
					}
				}
				
				if (!exists) {
					_manager.addConsoles(new IConsole[]{console});
				}

				// This runs only when the manager is first fetched; later calls to showConsole
				// bring the view forward themselves.
				_manager.showConsoleView(console);
			}

		}
	
		return _manager;
	}
	
	// One stream serves every message, so streams do not pile up in the console.
	private static MessageConsoleStream getMessageConsoleStream() {
		if (_stream == null) {
			// The cast holds because getConsole only ever creates a MessageConsole.
			_stream = ((MessageConsole)getConsole()).newMessageStream();
		}
		return _stream;
	}
	
	public static void postConsoleMessage(String message) {
		getMessageConsoleStream().println(message);
	}
    
    public static void showConsole(){
		getManager().showConsoleView(getConsole());
    }
	
}
