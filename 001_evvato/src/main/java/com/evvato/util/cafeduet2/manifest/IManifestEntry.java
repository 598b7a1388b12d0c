package com.evvato.util.cafeduet2.manifest;

import com.evvato.util.cafeduet2.editor.IManifestModel;

import java.io.PrintWriter;

import org.eclipse.core.runtime.CoreException;

/**
 * One named manifest entry whose value is a list of tokens. addToken returns a negative index when
 * the token is not added; FileDependencySection treats -2 as an existing token whose version
 * updateVersion replaces.
 */
public interface IManifestEntry {
	/**
	 * Property name used for the entry name.
	 */
	public static String P_NAME = "name"; //$NON-NLS-1$

	public static String JAR_PREFIX = "source."; //$NON-NLS-1$

	/**
	 * get current value list
	 * 
	 * @return the current value in the manifest entry
	 */
	public String[] getTokens();

	/**
	 * add a new token into the manifest entry list
	 * 
	 * @param newToken
	 *            The new token to be added
	 * @return the index of the new token in the manifest entry
	 * @throws CoreException
	 */
	public int addToken(String newToken) throws CoreException;

	/**
	 * Get the model from current manifest entry
	 * 
	 * @return
	 */
	public IManifestModel getModel();

	/**
	 * test whether the token exist in the manifest entry list
	 * 
	 * @param token
	 * @return the index of the exist token in the manifest entry
	 */
	public int isExist(String token);

	/**
	 * Get the name of current entry
	 * 
	 * @return entry name
	 */
	public String getName();

	/**
	 * get the number of tokens in the entry
	 * 
	 * @return
	 */
	public int tokenNum();

	/**
	 * set the value of the manifest entry
	 * 
	 * @param newValue
	 * @throws CoreException
	 */
	public void setValue(String newValue) throws CoreException;

	/**
	 * test whether the manifest entry include a certain token
	 * 
	 * @param value
	 *            The token to be tested
	 */
	public boolean contains(String value);

	/**
	 * remove the certain token from current entry
	 * 
	 * @param value
	 *            The token to be removed
	 * @throws CoreException
	 */
	public void removeToken(String value) throws CoreException;

	/***************************************************************************
	 * modify the certain token to the new token. After the modification, an
	 * event will be fired in order to notify the related pages to refresh
	 * themselves
	 * 
	 * @param oldToken
	 *            The old token to be modified
	 * @param newToken
	 *            The new token
	 * @throws CoreException
	 */
	public void renameToken(String oldToken, String newToken)
			throws CoreException;

	/**
	 * Change name of entry to a new name
	 * 
	 * @param value
	 *            The new name to be assigned
	 * @throws CoreException
	 */
	public void setName(String value) throws CoreException;

	/**
	 * Judge if current manifest entry is defined by user or not
	 * 
	 * @return true if the entry is user defined
	 */
	public boolean isUserDefined();

	/**
	 * used to update the version of a entry
	 * 
	 * @param value
	 * @return
	 */
	public String updateVersion(String value) throws CoreException;

	/**
	 * write the entries back to a PrintWriter
	 * 
	 * @param output
	 */
	public void writeEntry(PrintWriter output);
}
