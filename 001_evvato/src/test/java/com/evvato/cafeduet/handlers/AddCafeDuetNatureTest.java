/*
 * Checks that the addNature command turns a plain Java project into a Duet module project. The
 * nature and its builder appear in .project, a META-INF folder is created, and the raw classpath
 * holds the seven bundled jars in a fixed order followed by the src folder. The test then writes a
 * module class that uses Vector, StringBuffer and the OSGi BundleContext, runs a full build, and
 * requires no error markers and a class file compiled for the 1.2 target.
 */
package com.evvato.cafeduet.handlers;

import static com.evvato.TestSupport.execute;
import static com.evvato.TestSupport.javaProject;
import static com.evvato.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaModelMarker;
import org.eclipse.jdt.core.IJavaProject;
import org.junit.Test;

public class AddCafeDuetNatureTest
{
	/**
	 * Expected order of the library entries, compared index by index with the raw classpath, so
	 * any reordering here must match the classpath the nature writes. Each path is matched only as
	 * a suffix after a slash, so only the trailing folder and jar name matter.
	 */
	private static final String[] LIBRARIES = { "lib/core.jar", "lib/http.jar", "lib/j2me.jar", "lib/morpheus.jar",
			"lib/oscar.jar", "runtime/snapirouter.jar", "runtime/devicesdk.jar" };

	@Test
	public void addingTheNatureMakesAModuleProjectThatBuildsAtTheDuetLevels() throws Exception
	{
		IJavaProject java = javaProject("NatureModule");
		IProject project = java.getProject();
		execute("addNature", java);

		String description = new String(Files.readAllBytes(project.getFile(".project").getLocation().toFile().toPath()));
		assertTrue(description, description.contains("<nature>com.evvato.cafeduet.nature</nature>"));
		assertTrue(description, description.contains("<name>com.evvato.cafeduet.builder</name>"));
		assertTrue(project.getFolder("META-INF").exists());
		IClasspathEntry[] entries = java.readRawClasspath();
		// Seven libraries plus one source entry; the fixed indexes 6 and 7 below depend on this
		// count.
		assertEquals(LIBRARIES.length + 1, entries.length);
		for (int i = 0; i < LIBRARIES.length; i++)
		{
			assertEquals(IClasspathEntry.CPE_LIBRARY, entries[i].getEntryKind());
			assertTrue(entries[i].getPath().toString(), entries[i].getPath().toString().endsWith("/" + LIBRARIES[i]));
			// The jar must exist on disk, not merely be named in the classpath.
			assertTrue(entries[i].getPath().toString(), entries[i].getPath().toFile().isFile());
		}
		// Only the last library, the device SDK jar, must have a source attachment that exists as
		// a file.
		assertTrue(entries[6].getSourceAttachmentPath().toFile().isFile());
		assertEquals(IClasspathEntry.CPE_SOURCE, entries[7].getEntryKind());
		assertEquals(project.getFolder("src").getFullPath(), entries[7].getPath());

		// a module class at the workspace levels the activator sets: class library, OSGi API, device SDK
		write(project, "src/com/acme/cam/CameraActivator.java", "package com.acme.cam;\nimport java.util.Vector;\n"
				+ "import org.osgi.framework.BundleContext;\n"
				+ "public class CameraActivator extends com.evvato.duet.devicesdk.base.ModuleActivator {\n"
				+ "\tprivate Vector cameras = new Vector();\n"
				+ "\tpublic void start(BundleContext context) throws Exception {\n"
				+ "\t\tcameras.addElement(new StringBuffer(\"cam\").append(cameras.size()).toString());\n\t}\n}\n");
		// A full build runs every builder registered on the project, including the one the nature
		// added.
		project.build(IncrementalProjectBuilder.FULL_BUILD, null);
		IMarker[] problems = project.findMarkers(IJavaModelMarker.JAVA_MODEL_PROBLEM_MARKER, true, IResource.DEPTH_INFINITE);
		// Warnings pass; any marker at error severity fails and reports its message.
		for (IMarker problem : problems)
			assertTrue(problem.getAttribute(IMarker.MESSAGE, ""), problem.getAttribute(IMarker.SEVERITY, 0) < IMarker.SEVERITY_ERROR);
		File compiled = project.getFile("bin/com/acme/cam/CameraActivator.class").getLocation().toFile();
		try (RandomAccessFile classFile = new RandomAccessFile(compiled, "r"))
		{
			// Offset 6 skips the 4-byte magic number and the 2-byte minor version and lands on the
			// major version. The value 46 is the major version for a 1.2 target.
			classFile.seek(6);
			assertEquals("class file version of target 1.2", 46, classFile.readUnsignedShort());
		}
	}
}
