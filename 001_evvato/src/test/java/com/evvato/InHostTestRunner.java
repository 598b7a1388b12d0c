package com.evvato;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Runs the JUnit 4 tests of this fragment inside the running workbench, prints the closing line
 * "N passed, N failed" and closes the workbench. The system property duet.tests narrows the run to
 * the classes whose name contains it.
 */
public class InHostTestRunner implements IStartup
{
	public void earlyStartup()
	{
		Bundle bundle = FrameworkUtil.getBundle(getClass());
		String only = System.getProperty("duet.tests", "");
		List<Class<?>> classes = new ArrayList<Class<?>>();
		int failed = 0;
		Result result = null;
		try
		{
			Enumeration<URL> entries = bundle.findEntries("/com/evvato", "*Test.class", true);
			while (entries != null && entries.hasMoreElements())
			{
				String name = entries.nextElement().getPath().substring(1).replace('/', '.');
				name = name.substring(0, name.length() - ".class".length());
				if (name.contains(only) && !name.contains("$"))
					classes.add(bundle.loadClass(name));
			}
			classes.sort((a, b) -> a.getName().compareTo(b.getName()));
			JUnitCore core = new JUnitCore();
			result = core.run(classes.toArray(new Class<?>[0]));
			for (Failure failure : result.getFailures())
				System.out.println("FAILED " + failure.getTestHeader() + ": " + failure.getTrace());
			failed = result.getFailureCount();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			failed++;
		}
		int run = result == null ? 0 : result.getRunCount();
		System.out.println();
		System.out.println((run - (result == null ? 0 : result.getFailureCount())) + " passed, " + failed + " failed");
		System.out.flush();
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> PlatformUI.getWorkbench().close());
	}
}
