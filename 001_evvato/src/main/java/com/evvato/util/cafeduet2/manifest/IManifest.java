package com.evvato.util.cafeduet2.manifest;

import java.io.PrintWriter;

import org.eclipse.core.runtime.CoreException;

/**
 * A list of named manifest entries that can be validated, looked up by name and written out in
 * order.
 */
public interface IManifest {
	/**
	 * Add a new entry into manifest entry list
	 * 
	 * @param entry
	 * @throws CoreException
	 */
	public boolean add(IManifestEntry entry) throws CoreException;

	/**
	 * Get all the available manifest entries
	 * 
	 * @return
	 */
	public IManifestEntry[] getManifestEntries();

	/**
	 * Get entry according to the certain name
	 * 
	 * @param name
	 *            Name of entry
	 * @return
	 */
	public IManifestEntry getEntry(String name);

	/**
	 * Remove the certain entry
	 * 
	 * @param entry
	 */
	public void remove(IManifestEntry entry) throws CoreException;

	/**
	 * Process manifest entry value
	 * 
	 * @param value
	 */
	public IManifestEntry processEntry(String name, String value,
			boolean bFireEvent);

	/**
	 * Sets the named entry's value, adding a new entry when no entry has that name.
	 */
	public void setValue(String name, String value) throws CoreException;

	/**
	 * Check if an entry with the name exists
	 * 
	 * @param name
	 * @return
	 */
	public boolean isExist(String name);

	/**
	 * validate the entry name for the manifest
	 * 
	 * @param name
	 * @return
	 */
	public int validateName(String name);

	/**
	 * Get all the user defined entry
	 * 
	 * @return
	 */
	public IManifestEntry[] getUserDefinedManifestEntries();

	/**
	 * Number of user-defined entries; 0 when there are none.
	 */
	public int getUserDefinedEntryNum();

	/**
	 * Get all the module init manifest entries, which are neither default
	 * nor user defined
	 * 
	 * @return
	 */
	public IManifestEntry[] getModuleInitManifestEntries();

	/**
	 * Generate a unique key name
	 * 
	 * @return the unique key name
	 */
	public String generateUniqueKey();

	/**
	 * Number of entries that are neither default nor user defined; 0 when there are none.
	 */
	public int getModuleInitEntryNum();

	/**
	 * Write the entries to the writer
	 * 
	 * @param writer
	 */
	public void write(PrintWriter writer);

}
