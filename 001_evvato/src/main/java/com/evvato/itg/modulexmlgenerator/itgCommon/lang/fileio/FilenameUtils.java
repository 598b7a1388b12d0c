package com.evvato.itg.modulexmlgenerator.itgCommon.lang.fileio;

import java.io.File;

/**
 * Static file name helpers.
 */
public class FilenameUtils {

	/**
	 * The name appended to the base path with the platform separator, e.g. "C:\p" and "META-INF"
	 * give "C:\p\META-INF".
	 */
	public static String concat(final String basePath, final String fileNameToAdd) {
		return new File(basePath, fileNameToAdd).getPath();
	}
}
