/*
 * Holds the three paths for one library classpath entry, turning each non-null string into an
 * IPath; a null argument leaves its field null, meaning no source attachment.
 */
package com.evvato.cafeduet.nature;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class PathsToReferences
{
	public IPath path;
	public IPath pathToSource;
	public IPath pathToSourceRoot;

	public PathsToReferences(String path, String pathToSource, String pathToSourceRoot)
	{
		if (path != null)
			this.path = new Path(path);
		if (pathToSource != null)
			this.pathToSource = new Path(pathToSource);
		if (pathToSourceRoot != null)
			this.pathToSourceRoot = new Path(pathToSourceRoot);
	}
}
