package com.evvato.itg.modulexmlgenerator.itgCommon.lang.fileio;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Static file helpers taking paths.
 */
public class FileFunctions {

	public static boolean fileExists(final String path) {
		return new File(path).isFile();
	}

	public static boolean isDir(final Path path) {
		return Files.isDirectory(path);
	}

	/**
	 * True when a file or a directory exists at the path.
	 */
	public static boolean isFileDirectoryExist(final String path) {
		return new File(path).exists();
	}

	public static void deleteIfFileExists(final String path) {
		new File(path).delete();
	}

	/**
	 * Writes the text as UTF-8, replacing the file's content.
	 */
	public static void writeToFile(final String path, final CharSequence text) throws IOException {
		Files.write(Paths.get(path), text.toString().getBytes(StandardCharsets.UTF_8));
	}
}
