/*
 * Reads version, build-number and directory settings from preference keys and hands each one to
 * the plugin object. The constructor opens the plugin's instance node and caches its key names.
 * AMXMetrics then asks loadPluginSettings for each setting, which writes and flushes the default
 * first whenever the key is not in that cache. sendMessage shows an error box if a workbench shell
 * is up, and then throws.
 */
package com.evvato.util.cafeduet2.plugin;

import com.evvato.util.cafeduet2.misc.DuetPluginMessage;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Reads settings from the "com.evvato.duetdesign" instance preferences and writes each default the
 * first time it is missing.
 */
public class DuetCheck {
	/**
	 * These paths only build preference key names: each is joined with "." and a value name, as in
	 * PLUGIN_INSTALL + ".BuildNum".
	 */
	private static final String APP_INSTALL = "SOFTWARE\\AMX Corp.\\Duet\\Core";
	private static final String PLUGIN_INSTALL = "SOFTWARE\\AMX Corp.\\Duet\\Plugin";
	private static final String PLATFORM_INSTALL = "SOFTWARE\\AMX Corp.\\Duet\\Platform";
	private static final String RUNTIME_INSTALL = "SOFTWARE\\AMX Corp.\\Duet\\Install";
	private static final String COMMON_FILES_DIR = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion";
	private static final String COMMONE_FILE = "CommonFilesDir";
	private static final String VERSION_VALUE = "Version";
	private static final String BUILD_NUM= "BuildNum";
	IEclipsePreferences _prefs;
	/**
	 * Snapshot of the node's keys taken by loadKeys; saves made later are not added to it.
	 */
	ArrayList<String> _lstKeys = null;
		
	public DuetCheck() {
		
		_prefs = InstanceScope.INSTANCE.getNode(DuetModulePlugin.PLUGIN_ID);
		loadKeys();
	}
	
    public boolean AMXMetrics(){
    	boolean bResult = false;
    	try{
    		String key = "";
    		String version = "";
    		DuetModulePlugin.getDefault().setAppVersion(loadPluginSettings(APP_INSTALL.concat(".").concat(VERSION_VALUE), "1.8.85"));
    		DuetModulePlugin.getDefault().setPluginVersion(loadPluginSettings(PLUGIN_INSTALL.concat(".").concat(VERSION_VALUE), "3.0.0"));
    		DuetModulePlugin.getDefault().setBuildNum(loadPluginSettings(PLUGIN_INSTALL.concat(".").concat(BUILD_NUM), "0"));
    		
    		DuetModulePlugin.getDefault().setPlatformVersion(loadPluginSettings(PLATFORM_INSTALL.concat(".").concat(VERSION_VALUE), "1.15.230"));
    		DuetModulePlugin.getDefault().setPlatformBuildNum(loadPluginSettings(PLATFORM_INSTALL.concat(".").concat(BUILD_NUM), "230"));
    		
    		DuetModulePlugin.getDefault().setRuntimeVersion(loadPluginSettings(RUNTIME_INSTALL.concat(".").concat(VERSION_VALUE), "1.15.230"));
    		DuetModulePlugin.getDefault().setRuntimeBuildNum(loadPluginSettings(RUNTIME_INSTALL.concat(".").concat(BUILD_NUM), "230"));
    		
    		DuetModulePlugin.getDefault().setCommonFileDir(loadPluginSettings(COMMON_FILES_DIR.concat(".").concat(COMMONE_FILE), "C:\\Program Files\\Common Files"));
    		DuetModulePlugin.getDefault().setRuntimeBuildNum(loadPluginSettings(RUNTIME_INSTALL.concat(".").concat(BUILD_NUM), "230"));
    		
    	}catch(UnsatisfiedLinkError e){
    		System.out.println(e);
    	}
    	return bResult;
    }
    
    /*
    * pull in the stored preference keys 
    */	
    private void loadKeys(){
    	try {
			_lstKeys = new ArrayList<String>(Arrays.asList(_prefs.keys()));
		} catch (BackingStoreException e) {
			e.printStackTrace();
			// After a read failure the cache is empty, so every load writes its default before
			// reading.
			_lstKeys = new ArrayList<String>();
		}
    }
    
    /*
    *saves a plugin setting
    */
    private void savePluginSettings(String key, String value){
    	try {
			_prefs.put(key, value);
			// flush writes the node to its backing store and sync picks up outside changes; a
			// failure in either is only printed.
			_prefs.flush();
			_prefs.sync();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
    }
    
    /*
    *adds a plugin setting if needed
    */   
    private String loadPluginSettings(String key, String defValue){
      	 //lazy initialization
       if(_lstKeys == null){
      	 loadKeys();
       }
       
       // Example on a new workspace: the BuildNum key under the plugin path is missing, so "0" is
       // stored and then returned; on later starts the stored value is returned unchanged.
       if(!_lstKeys.contains(key)){
      	 savePluginSettings(key, defValue);
       }      	
       return _prefs.get(key, defValue); 
    }
    
    /*
    *shows an error dialog, then throws a runtime exception
    */
    public void sendMessage(){
    	
    	Shell shell = DuetModulePlugin.getActiveWorkbenchShell();
	    
	    // With no active shell the dialog is skipped, but the exception below is still thrown.
	    if(shell != null){
		  MessageBox dialog = new MessageBox(shell,
				  SWT.ICON_ERROR | SWT.OK);
		  dialog.setMessage(DuetPluginMessage.getString("DuetCheck.Message"));
		  dialog.setText(DuetPluginMessage.getString("DuetCheck.InValid"));
		  dialog.open();		  
	    
	    }
	      
	   throw new RuntimeException(DuetPluginMessage.getString("DuetCheck.RunTimeException"));     	
    }   
}
