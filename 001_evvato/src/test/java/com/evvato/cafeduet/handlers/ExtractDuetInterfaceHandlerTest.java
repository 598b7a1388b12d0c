/*
 * Checks that the extractInterface command, run on a class in a Duet module project, creates an
 * interface and makes the class implement it. A daemon thread plays the user. It polls the active
 * shell on the UI thread until it finds a text field, types the interface name into it, then
 * presses OK, while execute runs on the test thread.
 */
package com.evvato.cafeduet.handlers;

import static com.evvato.TestSupport.answer;
import static com.evvato.TestSupport.execute;
import static com.evvato.TestSupport.javaProject;
import static com.evvato.TestSupport.sleep;
import static com.evvato.TestSupport.ui;
import static com.evvato.TestSupport.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

public class ExtractDuetInterfaceHandlerTest
{
	@Test
	public void extractInterfaceCreatesTheInterfaceTheTypeImplements() throws Exception
	{
		IJavaProject java = javaProject("ExtractModule");
		execute("addNature", java);
		write(java.getProject(), "src/com/acme/cam/Camera.java",
				"package com.acme.cam;\npublic class Camera {\n\tpublic void zoom(int level) {\n\t}\n}\n");
		IType camera = java.findType("com.acme.cam.Camera");

		// the user types the interface name in the refactoring dialog, then presses OK
		Thread typing = new Thread(() -> {
			// Up to 300 tries, 100 ms apart. ui returns the lambda's result, so the loop stops
			// once a field has been filled.
			for (int i = 0; i < 300 && !ui(() -> typeName(Display.getDefault().getActiveShell(), "ICamera")); i++)
				sleep(100);
			answer("OK");
		});
		// A daemon thread cannot keep the test JVM alive if it is still polling after a failure.
		typing.setDaemon(true);
		typing.start();
		execute("extractInterface", camera);

		IType extracted = java.findType("com.acme.cam.ICamera");
		assertTrue(extracted != null && extracted.isInterface());
		// The name appears unqualified, as written in source, because the interface sits in the
		// class's own package.
		assertArrayEquals(new String[] { "ICamera" }, camera.getSuperInterfaceNames());
	}

	/**
	 * Depth-first search that fills the first Text it finds. It returns false for a missing shell
	 * or for the workbench window itself, so it only ever types into a dialog.
	 */
	private static boolean typeName(Control control, String name)
	{
		if (control == null || control == PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell())
			return false;
		if (control instanceof Text)
		{
			((Text) control).setText(name);
			return true;
		}
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				if (typeName(child, name))
					return true;
		return false;
	}
}
