/*
 * Rebuilds a jar so that selected entries are replaced by files from disk. updateJarFile copies
 * every source entry whose name does not contain an update entry name into a temporary jar. It
 * then appends each update file under "package/fileName". Only when all of that succeeds does it
 * move the temporary jar over the source, or into the first update's save folder. Errors are
 * reported through postMsg to the console and to the optional log.
 */
package com.evvato.itg.modulexmlgenerator.module.jarUpdate;

import com.evvato.DuetDesignConsole;
import com.evvato.itg.modulexmlgenerator.ILogMessages;
import com.evvato.itg.modulexmlgenerator.itgCommon.lang.fileio.FilenameUtils;
import com.evvato.itg.modulexmlgenerator.itgCommon.lang.text.StringUtils;
import com.evvato.itg.modulexmlgenerator.module.UpdatesData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

public class JarUpdateImpl
{
	private final ILogMessages _log;

	public JarUpdateImpl(final ILogMessages log)
	{

		this._log = log;
	}

	// actually move the file
	private boolean moveUpdatedFile(final String tmpJar, final String trgJar)
	{
		boolean ret = true;
		try
		{
			// Any existing target is replaced; on IOException the error is posted and false is
			// returned.
			Files.move(Paths.get(tmpJar).toAbsolutePath(), Paths.get(trgJar).toAbsolutePath(), StandardCopyOption.REPLACE_EXISTING);

		} catch (final IOException e)
		{
			postMsg("Jar replace failed. " + e.getMessage());
			ret = false;
		}
		return ret;
	}

	private void postMsg(final String msg)
	{
		DuetDesignConsole.postConsoleMessage(msg);
		if (this._log != null && msg != null)
			this._log.postToLog(msg);
	}

	// return false if something went wrong
	public boolean updateJarFile(final String srcJarFile, final List<UpdatesData> updates, final boolean overwrite,
			final boolean ignorecomplierwarnings) throws IOException
	{
		// If creating the temporary file, opening the source jar or opening the output stream
		// throws, the IOException reaches the caller instead of a false return.
		final File tmpJarFile = File.createTempFile("tempJar", ".tmp");

		final JarFile jarFile = new JarFile(srcJarFile);
		boolean jarUpdated = false;
		boolean ret = true;

		final JarOutputStream tempJarOutputStream = new JarOutputStream(new FileOutputStream(tmpJarFile));

		// <saved file path, entry name inside the jar>
		final Map<String, String> updatesByPath = new HashMap<>();
		for (final UpdatesData update : updates)
		{
			// Keyed by save-as path, so two updates with the same path collapse into one, and the
			// later update wins.
			updatesByPath.put(update.getSaveAsPath(), StringUtils.join(new String[] { update.getTargetPackage(), "/", update.getFileName() }));
		}

		final String[] updFiles = updatesByPath.values().toArray(new String[0]);

		try
		{

			// get the entries
			final Enumeration<JarEntry> jarEntries = jarFile.entries();
			while (jarEntries.hasMoreElements())
			{
				// grab each entry
				final JarEntry entry = jarEntries.nextElement();

				System.out.println("===========: " + entry.getName());

				// find a matching entry, if not found, copy over, otherwise skip
				if (StringUtils.indexOfAny(entry.getName(), updFiles) == -1)
				{
					// Matching is by substring: an entry is skipped when its name contains any
					// update name anywhere, e.g. "a/b/module.xml" is skipped for the update
					// "b/module.xml".
					final InputStream entryInputStream = jarFile.getInputStream(entry);
					// The entry is recompressed, so its compressed size is left for the stream to
					// compute; the one recorded in the source jar may differ.
					entry.setCompressedSize(-1);
					tempJarOutputStream.putNextEntry(entry);
					byte[] buffer = new byte[1024];
					int bytesRead = 0;

					while ((bytesRead = entryInputStream.read(buffer)) != -1)
					{
						tempJarOutputStream.write(buffer, 0, bytesRead);
					}
				}
			}

			// add in the updated files, regardless
			for (final Map.Entry<String, String> mapping : updatesByPath.entrySet())
			{
				byte[] buffer = new byte[1024];
				int bytesRead = 0;
				// Every update is written whether or not the source jar had a matching entry, so
				// an update can also add a new file.
				tempJarOutputStream.putNextEntry(new JarEntry(mapping.getValue()));

				final FileInputStream fis = new FileInputStream(mapping.getKey());
				while ((bytesRead = fis.read(buffer)) != -1)
				{
					tempJarOutputStream.write(buffer, 0, bytesRead);
				}
				fis.close();
				// When the updates list is empty this flag stays false, and the source jar is left
				// untouched.
				jarUpdated = true;
			}

		} catch (final Exception ex)
		{
			// A ZipOutputStream with no entries throws on close, so a placeholder entry is added
			// before the stream is closed in finally.
			tempJarOutputStream.putNextEntry(new JarEntry("stub"));
			postMsg("Jar file update failed. " + ex.getMessage());
			ret = false;
		} finally
		{
			tempJarOutputStream.close();
			jarFile.close();
		}

		// only replace the jar when the update succeeded
		if (ret && jarUpdated)
		{
			// With overwrite the source jar itself is replaced. Otherwise the jar's name is placed
			// in the first update's folder, e.g. "/x/mod.jar" with folder "/out" gives
			// "/out/mod.jar". jarUpdated being true ensures that first update exists.
			ret = moveUpdatedFile(tmpJarFile.getAbsolutePath(),
					overwrite
							? srcJarFile
							: FilenameUtils.concat(updates.get(0).getSaveToFolder(), new File(srcJarFile).getName()));
			if (ret)
				postMsg("Jar file has been updated. " + srcJarFile);
		}

		// delete the tmp file
		tmpJarFile.delete();
		return ret;
	}

}
