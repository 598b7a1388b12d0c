/*
 * Checks that a posted message makes the console registered with the console manager, named "Duet
 * Design Console", and showing the message with a trailing newline.
 */
package com.evvato;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.MessageConsole;
import org.junit.Test;

public class DuetDesignConsoleTest
{
	@Test
	public void postedMessageShowsInTheDuetDesignConsole() throws Exception
	{
		DuetDesignConsole.showConsole();
		DuetDesignConsole.postConsoleMessage("regenerate started");
		assertTrue(Arrays.asList(ConsolePlugin.getDefault().getConsoleManager().getConsoles())
				.contains(DuetDesignConsole.getConsole()));
		MessageConsole console = (MessageConsole) DuetDesignConsole.getConsole();
		assertTrue(console.getName().equals("Duet Design Console"));
		// The text may reach the document later, so this polls up to 50 times at 100 ms, about
		// five seconds.
		for (int i = 0; i < 50 && !console.getDocument().get().contains("regenerate started"); i++)
			Thread.sleep(100);
		assertTrue(console.getDocument().get(), console.getDocument().get().contains("regenerate started\n"));
	}
}
