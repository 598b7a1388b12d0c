package com.evvato.itg.modulexmlgenerator.itgCommon.lang.fileio;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Static helpers reading whole text files and writing text to streams, all in UTF-8.
 */
public class IOUtils {

	public static String readFile(final String path) throws IOException {
		return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
	}

	/**
	 * The file's lines without their line endings.
	 */
	public static List<String> readLines(final String path) throws IOException {
		return Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
	}

	public static void write(final String data, final OutputStream output) throws IOException {
		output.write(data.getBytes(StandardCharsets.UTF_8));
	}
}
