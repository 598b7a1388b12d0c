/*
 * Records where one generated file is saved on disk and where it belongs inside a jar. The target
 * package plus the file name give the jar entry, and the save folder joined with the file name
 * gives the save-as path.
 */
package com.evvato.itg.modulexmlgenerator.module;

import com.evvato.itg.modulexmlgenerator.itgCommon.lang.fileio.FilenameUtils;

public class UpdatesData
{
	private final String _saveAsPath;
	private String _saveToFolder;
	private String _fileName;
	private String _targetPackage;

	public UpdatesData(final String targetPackage, final String fileName, final String saveToFolder)
	{
		setTargetPackage(targetPackage);
		setFileName(fileName);
		setSaveToFolder(saveToFolder);
		// The path is computed once from the constructor arguments, and the setters are private,
		// so no field changes after construction.
		this._saveAsPath = FilenameUtils.concat(saveToFolder, fileName);
	}

	public String getFileName()
	{
		return this._fileName;
	}

	public String getSaveAsPath()
	{
		return this._saveAsPath;
	}

	public String getSaveToFolder()
	{
		return this._saveToFolder;
	}

	public String getTargetPackage()
	{
		return this._targetPackage;
	}

	private void setFileName(final String fileName)
	{
		this._fileName = fileName;
	}

	private void setSaveToFolder(final String saveToFolder)
	{
		this._saveToFolder = saveToFolder;
	}

	private void setTargetPackage(final String targetPackage)
	{
		this._targetPackage = targetPackage;
	}
}
