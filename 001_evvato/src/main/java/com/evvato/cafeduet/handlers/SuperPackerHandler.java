package com.evvato.cafeduet.handlers;

import com.evvato.util.cafeduet2.wizards.SuperPackerWizard;

import java.awt.EventQueue;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

/**
 * Opens the Super Packer window with this command's event, which it hands to regenerate, module
 * XML generation and pack.
 */
public class SuperPackerHandler extends AbstractHandler {

	@Override
	public Object execute(final ExecutionEvent event) throws ExecutionException {
		// The window is Swing, so it is made and shown on the Swing event thread, as its main does.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				new SuperPackerWizard(event).frmSuperPacker.setVisible(true);
			}
		});
		return null;
	}
}
