/*
 * Runs one module generation: loads a manifest either from inside a jar or from a manifest file in
 * a directory, writes the updated manifest under META-INF of saveToPath, reloads it from that
 * written copy, then builds module.xml from its property map and writes it too. When a jar was the
 * source, the written files are passed to JarUpdateImpl to be put back into that jar. Progress and
 * errors go to the console and also to the log when one was given.
 */
package com.evvato.itg.modulexmlgenerator.module;

import com.evvato.DuetDesignConsole;
import com.evvato.itg.modulexmlgenerator.ILogMessages;
import com.evvato.itg.modulexmlgenerator.itgCommon.lang.fileio.FileFunctions;
import com.evvato.itg.modulexmlgenerator.itgCommon.lang.fileio.FilenameUtils;
import com.evvato.itg.modulexmlgenerator.module.jarUpdate.JarUpdateImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;

public class GeneratorImpl implements IMFConstants {

	private final ILogMessages _log;

	public GeneratorImpl() {
		_log = null;
	}

	public GeneratorImpl(final ILogMessages log) {
		_log = log;
	}

	public void doGenerate(final String jarMFFilePath) {
		// Directory mode, saving the output back into the same path, with no jar update and no
		// overwrite.
		doGenerate(jarMFFilePath, jarMFFilePath, Boolean.FALSE, false, true);
	}

	public void doGenerate(final String jarMFFilePath, final String saveToPath,
			final Boolean doJarUpdate, final boolean overwrite,
			final boolean ignorecomplierwarnings) {
		postMsg("Generate Module XML initiated");

		final ModuleXMLImpl mxl = new ModuleXMLImpl(_log);
		final ManifestImpl mfi = new ManifestImpl(_log);
		String mfName = null;
		try {
			JarFile _jarFile = null;

			try {
				if (doJarUpdate) {
					// read mf from jar
					_jarFile = new JarFile(jarMFFilePath);
					mfi.setMFFromJar(_jarFile);
					mfName = MANIFEST_MF;
				} else {
					// read mf from file
					if (FileFunctions.fileExists(FilenameUtils.concat(
							jarMFFilePath, DUET_MANIFEST_MF))) {
						// manifest.duetmf is checked first, so it wins when both files exist; if
						// neither exists the method returns before writing anything.
						mfName = DUET_MANIFEST_MF;
					} else if (FileFunctions.fileExists(FilenameUtils.concat(
							jarMFFilePath, MANIFEST_MF))) {
						mfName = MANIFEST_MF;
					} else {
						postMsg("Cannot locate Manifest, " + jarMFFilePath);
						return;
					}

					mfi.setMFFromFile(FilenameUtils.concat(jarMFFilePath,
							mfName));
				}
			} catch (final Exception e) {
				// Nothing is written without a manifest: the finally still closes the jar.
				postMsg("Generate Module failed with " + e.getMessage());
				e.printStackTrace();
				return;
			} finally {
				// close the jar file
				if (_jarFile != null) {
					_jarFile.close();
				}
			}

			final List<UpdatesData> lstupds = new ArrayList<UpdatesData>();

			final UpdatesData upmi = new UpdatesData(META_INF, mfName,
					saveToPath);

			// writeout manifest file
			if (mfi.writeOutManifest(upmi)) {
				lstupds.add(upmi);
			}
			// Reloading from the written copy means module.xml is built from the updated headers,
			// not the source ones.
			mfi.setMFFromFile(upmi.getSaveAsPath());

			mxl.doGenerate(mfi.getMFPropMap());

			final UpdatesData upmxl = new UpdatesData(META_INF, MODULE_XML,
					saveToPath);
			// write out module xml
			if (mxl.writeOutModuleXML(upmxl)) {
				lstupds.add(upmxl);
			}

			// lstupds holds only the files whose write succeeded, so a failed write is left out of
			// the jar update.
			if (doJarUpdate) {
				final JarUpdateImpl jui = new JarUpdateImpl(_log);
				jui.updateJarFile(jarMFFilePath, lstupds, overwrite,
						ignorecomplierwarnings);
			}
		} catch (final IOException e) {
			postMsg("Generate Module XML failed. " + e.getMessage());
			e.printStackTrace();
		}
	}

	private void postMsg(final String msg) {
		DuetDesignConsole.postConsoleMessage(msg);
		if (_log != null && msg != null) {
			_log.postToLog(msg);
		}
	}
}
