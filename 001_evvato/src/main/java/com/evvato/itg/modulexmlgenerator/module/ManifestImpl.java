package com.evvato.itg.modulexmlgenerator.module;

import com.evvato.DuetDesignConsole;
import com.evvato.itg.modulexmlgenerator.ILogMessages;
import com.evvato.itg.modulexmlgenerator.itgCommon.lang.fileio.FileFunctions;
import com.evvato.itg.modulexmlgenerator.itgCommon.lang.fileio.IOUtils;
import com.evvato.itg.modulexmlgenerator.itgCommon.lang.text.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class ManifestImpl implements IMFConstants {

	/**
	 * Static, so every instance shares one map, and each load clears and refills it. getMFPropMap
	 * returns this live map.
	 */
	private static final Map<String, String> _propMap = new HashMap<String, String>();
	private final ILogMessages _log;
	private Manifest _manifest = null;

	private boolean _mfUpdateNeeded = false;

	public ManifestImpl(final ILogMessages log) {
		super();
		this._log = log;
	}

	public String getExportPackageUpdate() {
		final String bundleActivator = StringUtils.substringBefore(
				getManifest().getMainAttributes().getValue(BUNDLE_ACTIVATOR),
				".Activator");
		final String bundleVersion = getManifest().getMainAttributes()
				.getValue(BUNDLE_VERSION);

		// The result has the form "<activator prefix>; specification-version=<Bundle-Version>",
		// where the prefix is the Bundle-Activator value taken before ".Activator".
		return StringUtils.trimToEmpty(StringUtils.join(new String[] {
				bundleActivator, "; ", SPECIFICATION_VERSION, bundleVersion }));
	}

	public String getBundleName() {
		return getManifest().getMainAttributes().getValue(BUNDLE_NAME);
	}

	/**
	 * @return the manifest
	 */
	public Manifest getManifest() {
		return _manifest;
	}

	public Map<String, String> getMFPropMap() {
		return _propMap;
	}

	/**
	 * @return whether the manifest needs updating
	 */
	public boolean isManifestUpdatedNeeded() {
		return _mfUpdateNeeded;
	}

	public void setMFFromFile(final String mfPath)
			throws FileNotFoundException, IOException {
		// The file is normalized in place before parsing, so Manifest reads the rewritten text.
		fixUpManifest(mfPath);
		try (FileInputStream in = new FileInputStream(new File(mfPath))) {
			_manifest = new Manifest(in);
		}
		setManifestUpdatedNeeded();
		setMFPropMap();
	}

	public Map<String, String> readManifest(final String mfPath)
			throws FileNotFoundException, IOException {
		setMFFromFile(mfPath);
		setMFPropMap();
		return getMFPropMap();
	}

	/**
	 * Rewrites the file line by line: each line is trimmed, continuation lines keep one leading
	 * space, and a line ending in ':' gets no CRLF so the value line after it joins it. For
	 * example, "Export-Package:" followed by " com.a" becomes "Export-Package: com.a". Read or
	 * write errors are only printed, and parsing then goes on with whatever the file holds.
	 */
	private void fixUpManifest(final String mfPath) {
		List<String> lst;
		try {
			lst = IOUtils.readLines(mfPath);
			final StringBuilder sb = new StringBuilder();
			for (final String line : lst) {
				final String tmp;
				if (StringUtils.startsWith(line, " ")) {
					tmp = StringUtils.join(
							new String[] { " ", StringUtils.trimToEmpty(line) });
				} else {
					tmp = StringUtils.trimToEmpty(line);
				}
				sb.append(tmp);
				if (!StringUtils.endsWith(StringUtils.trimToEmpty(line), ":")) {
					sb.append("\r\n");
				}
			}
			FileFunctions.writeToFile(mfPath, sb);
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}

	public void setMFFromJar(final JarFile jarFile)
			throws FileNotFoundException, IOException {
		_manifest = jarFile.getManifest();
		setManifestUpdatedNeeded();
		setMFPropMap();
	}

	public Manifest updateManifest() {
		if (!isManifestUpdatedNeeded()) {
			return getManifest();
		}

		// The copy constructor gives a separate Manifest, so the loaded _manifest keeps its
		// original headers.
		final Manifest updated = new Manifest(getManifest());
		final Attributes mattr = updated.getMainAttributes();
		mattr.putValue(BUNDLE_COPYRIGHT, COPYRIGHT);
		mattr.putValue(BUNDLE_VENDOR, VENDOR);
		mattr.putValue(BUNDLE_MANIFEST_VERSION, "2");
		// Requires a Bundle-Name header; the symbolic name is its lowercase form.
		mattr.putValue(BUNDLE_SYMBOLIC_NAME, getBundleName().toLowerCase());
		mattr.putValue(DYNAMICIMPORT_PACKAGE, SPLAT);
		mattr.putValue(EXPORT_PACKAGE, getExportPackageUpdate());

		return updated;
	}

	public boolean writeOutManifest(final UpdatesData updmi) {
		try {
			FileFunctions.deleteIfFileExists(updmi.getSaveAsPath());
			try (FileOutputStream out = new FileOutputStream(updmi.getSaveAsPath())) {
				updateManifest().write(out);
			}
			addHasNotesPropery(updmi.getSaveAsPath());
			postMsg(updmi.getFileName() + " written " + updmi.getSaveAsPath()
					+ " successfully.");
			return true;
		} catch (final IOException e) {
			postMsg("Unable to write " + updmi.getFileName() + " "
					+ e.getMessage());
			return false;
		}
	}

	private void addHasNotesPropery(final String filePath) {
		try {
			String data;
			data = IOUtils.readFile(filePath);
			if (StringUtils.doesNotContain(data, PROPERTY_HAS_NOTES)) {
				// Trailing line breaks are removed first, so the new header follows the last
				// header directly rather than the blank line Manifest.write puts after the main
				// section. The header is only appended when absent, so rewriting the same file
				// does not duplicate it.
				data = StringUtils.stripEnd(data, "\r\n");

				data = StringUtils.join(new String[] { data, "\r\n",
						PROPERTY_HAS_NOTES_ADD, "\r\n" });

				final FileOutputStream output = new FileOutputStream(filePath);
				IOUtils.write(data, output);
				output.close();

			}
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}

	private void postMsg(final String msg) {
		DuetDesignConsole.postConsoleMessage(msg);
		if (_log != null && msg != null) {
			_log.postToLog(msg);
		}
	}

	private void setManifestUpdatedNeeded() {
		if (getManifest() == null) {
			_mfUpdateNeeded = false;
			return;
		}

		final Attributes mattr = getManifest().getMainAttributes();

		if (StringUtils.notEqualsIgnoreCase(mattr.getValue(BUNDLE_COPYRIGHT),
				COPYRIGHT)) {
			_mfUpdateNeeded = true;
		} else if (StringUtils.notEqualsIgnoreCase(
				mattr.getValue(BUNDLE_VENDOR), VENDOR)) {
			_mfUpdateNeeded = true;
		} else if (StringUtils.contains(mattr.getValue(EXPORT_PACKAGE), ',')) {
			_mfUpdateNeeded = true;
		} else {
			_mfUpdateNeeded = false;
		}
	}

	private void setMFPropMap() throws IOException {
		_propMap.clear();
		final Attributes mattr = getManifest().getMainAttributes();
		// Keys are Attributes.Name objects, and their string form, the header name, is the map
		// key.
		for (final Object key : mattr.keySet()) {
			if (_propMap.containsKey(key.toString())) {
				System.out
						.println("----------------- duplicate key:" + key.toString());
				continue;
			}
			_propMap.put(key.toString(), mattr.getValue((Attributes.Name) key));
		}

	}

}
