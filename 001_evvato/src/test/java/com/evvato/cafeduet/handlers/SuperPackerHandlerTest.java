/*
 * Opens the Super Packer window through its command on a module project built by
 * SuperPackHandlerTest.selectedModule. The test finds the window among the AWT frames by its title
 * and clicks Generate Jar on the event thread. It then checks the same packed result as superPack,
 * through assertPacked. closeFrames disposes every frame after each test, so no later test finds
 * this window or the generator log it opened.
 */
package com.evvato.cafeduet.handlers;

import static com.evvato.TestSupport.answer;
import static com.evvato.TestSupport.execute;
import static com.evvato.TestSupport.sleep;
import static com.evvato.TestSupport.waitForJobs;
import static org.junit.Assert.assertNotNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;

import org.eclipse.jdt.core.IJavaProject;
import org.junit.After;
import org.junit.Test;

public class SuperPackerHandlerTest
{
	@After
	public void closeFrames()
	{
		// the Super Packer window and the Module XML Generator log it opened
		for (Frame frame : Frame.getFrames())
			frame.dispose();
	}

	@Test
	public void superPackerWindowGeneratesTheJarAndHides() throws Exception
	{
		IJavaProject java = SuperPackHandlerTest.selectedModule("SuperPackerModule");
		execute("superPacker", java.getProject());
		Frame window = null;
		// Tries up to 100 times, 100 ms apart, because the window is shown some time after execute
		// returns.
		for (int i = 0; i < 100 && window == null; i++, sleep(100))
			for (Frame frame : Frame.getFrames())
				if (frame.isShowing() && "Super Packer".equals(frame.getTitle()))
					window = frame;
		assertNotNull(window);

		StringBuilder seen = answer("OK");
		AtomicReference<String> finished = PackJarModuleHandlerTest.finishWizard();
		JButton generate = button(window, "Generate Jar");
		// The click is queued with invokeLater so it runs on the AWT event thread while this
		// thread keeps polling.
		EventQueue.invokeLater(() -> generate.doClick());
		File jar = java.getProject().getLocation().append("Sample_dr1_0.jar").toFile();
		// Waits at most 900 × 100 ms (90 seconds) until all three hold: the window is hidden, the
		// wizard has finished, and the jar exists on disk.
		for (int i = 0; i < 900 && (window.isVisible() || finished.get() == null || !jar.exists()); i++)
			sleep(100);
		// Lets pending workspace jobs end before the project's types and files are checked.
		waitForJobs();
		SuperPackHandlerTest.assertPacked(java, seen, finished);
	}

	private static JButton button(Container container, String label)
	{
		for (Component child : container.getComponents())
		{
			if (child instanceof JButton && label.equals(((JButton) child).getText()))
				return (JButton) child;
			// Searches nested containers depth first. The first match in component order wins, and
			// null comes back when no button has the label.
			JButton found = child instanceof Container ? button((Container) child, label) : null;
			if (found != null)
				return found;
		}
		return null;
	}
}
