/*
 * Maps a panel file name to its transfer path under /AMXPanel/, choosing a fonts, images or sounds
 * subfolder from the file's extension.
 */
package com.evvato.util.file.panel;

public class AMXPanel
{
	/**
	 * The subfolder constants carry no slashes, so DELIM is added after them, while PANEL_XFER_LOC
	 * already ends in one.
	 */
	public static final String PANEL_XFER_LOC = "/AMXPanel/";
	public static final String IMAGE_XFER_LOC = "images";
	public static final String SOUND_XFER_LOC = "sounds";
	public static final String FONT_XFER_LOC = "fonts";
	public static final String DELIM = "/";
	
	
	/**
	 * Finds the appropriate panel file transfer directory for the extension for the file name passed in
	 * and returns the original file name prepended with that directory string.
	 */
	public static String prependTransferDirectory(String panelFileName) 
	{
		String result = null;
		// Only all-lowercase or all-uppercase extensions match, so "logo.png" gives
		// "/AMXPanel/images/logo.png" while "logo.Png" falls through to "/AMXPanel/logo.Png";
		// .xma, .xml and unknown extensions go directly under /AMXPanel/, and a null name throws
		// NullPointerException.
		if (panelFileName.endsWith(".xma") || panelFileName.endsWith(".XMA")) result = PANEL_XFER_LOC + panelFileName;
		else if (panelFileName.endsWith(".xml") || panelFileName.endsWith(".XML")) result = PANEL_XFER_LOC + panelFileName;
		else if (panelFileName.endsWith(".ttf") || panelFileName.endsWith(".TTF")) result = PANEL_XFER_LOC + FONT_XFER_LOC + DELIM + panelFileName;
		else if (panelFileName.endsWith(".ttc") || panelFileName.endsWith(".TTC")) result = PANEL_XFER_LOC + FONT_XFER_LOC + DELIM + panelFileName;
		else if (panelFileName.endsWith(".png") || panelFileName.endsWith(".PNG")) result = PANEL_XFER_LOC + IMAGE_XFER_LOC + DELIM + panelFileName;
		else if (panelFileName.endsWith(".jpg") || panelFileName.endsWith(".JPG")) result = PANEL_XFER_LOC + IMAGE_XFER_LOC + DELIM + panelFileName;
		else if (panelFileName.endsWith(".wav") || panelFileName.endsWith(".WAV")) result = PANEL_XFER_LOC + SOUND_XFER_LOC + DELIM + panelFileName;
		else if (panelFileName.endsWith(".mp3") || panelFileName.endsWith(".MP3")) result = PANEL_XFER_LOC + SOUND_XFER_LOC + DELIM + panelFileName;
		else result = PANEL_XFER_LOC + panelFileName;
		return result;
	}

}
