/*
 * Eclipse UI plug-in singleton that seeds workspace preferences at start and builds external-tool
 * launch configurations for a native compiler, a console-clearing executable and javadoc run with
 * a custom doclet. start runs a fixed chain. Default platform, compiler and output paths derived
 * from commonFileDir go into empty preferences, the bundled device.xml is parsed into a map, and
 * then JDT compiler options and debug defaults are forced. generateDuetJavaDocXML runs javadoc
 * once per source package into temporary files and returns the one for the device class's package.
 * The static plugin field, set on construction and cleared in stop, backs the static helpers.
 */
package com.evvato.util.cafeduet2.plugin;

import com.evvato.cafeduet.tools.JavaModelUtil;
import com.evvato.itg.modulexmlgenerator.itgCommon.lang.text.StringUtils;
import com.evvato.itg.modulexmlgenerator.module.IMFConstants;
import com.evvato.util.cafeduet2.jarEncrypt.DuetDevice;
import com.evvato.util.cafeduet2.misc.DuetUtility;
import com.evvato.util.cafeduet2.preference.DuetModulePreferencePage;
import com.evvato.util.cafeduet2.preference.ManifestPreferencePage;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.forms.FormColors;
import org.eclipse.ui.internal.editors.text.EditorsPlugin;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.statushandlers.StatusManager;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The main AMX Plug-in class. Provides access to:
 * - preferences/settings
 * - resource bundle
 * - logging
 */
public class DuetModulePlugin extends AbstractUIPlugin implements IStartup, IMFConstants {

	/** The plugin ID */
	public static final String PLUGIN_ID = "com.evvato.duetdesign";
	/** An exception code indicating an internal error */
	public static final int INTERNAL_ERROR = 120;
	/** Paths and file names */
 	private static final String COMMON_FILE = "C:\\Program Files\\Common Files\\";
 	/**
 	 * Appended to commonFileDir to form the default platform directory; readPlatformSetting keeps
 	 * the result only if that directory exists.
 	 */
 	private static final String DUET_PATH = "\\AMXShare\\Duet\\";
 	/**
 	 * Resolved against the parent of the platform directory (its last segment removed), not
 	 * against the platform directory itself.
 	 */
 	private static final String DEFAULT_COMPILER_PATH = "COM\\nlrc.exe";
 	/**
 	 * Looked up in the directory returned by getCafeDuetPluginDirectory; without it no
 	 * clear-console configuration is created.
 	 */
 	private static final String CLEAR_VIEW_EXE = "DuetClearView.exe";
 	/**
 	 * Name of both the file checked beside the plug-in directory and the bundle entry that
 	 * iniDeviceMetadata actually parses.
 	 */
 	private static final String DEVICE_METADATA_FILE = "device.xml";
 	/**
 	 * Appended directly to the platform path, which ends with a separator, to give the default
 	 * output location.
 	 */
 	private static final String DEFAULT_OUTPUT_PATH = "module";
	/**
	 * The configured compiler file must have this name, compared ignoring case, or
	 * createNetLinxCompilerLaunchConfig refuses it.
	 */
	private static final String NETLINX_COMPILER = "nlrc.exe";
    /** Default version */
 	private static final String VERSION_DEFAULT = "1.8.0";
 	/**
 	 * Substituted by setBuildNum on null; the two below serve setPlatformBuildNum and
 	 * setRuntimeBuildNum the same way.
 	 */
 	private static final String BUILD_DEFAULT = "79";
    private static final String PLATFORM_BUILD_DEFAULT = "185";
    private static final String RUNTIME_BUILD_DEFAULT = "185";
    /** The plugin path */
 	public static final String PLUGIN_PATH = "plugins";
	/** Compiler option keys and the values set by setJavaProperty() */
 	private static final String SERIALUID = "org.eclipse.jdt.core.compiler.problem.missingSerialVersion"; //$NON-NLS-1$
 	private static final String COMPLIANCE_LEVEL = "org.eclipse.jdt.core.compiler.compliance";
 	private static final String TARGET_JAVA_PLATFORM = "org.eclipse.jdt.core.compiler.codegen.targetPlatform";
 	private static final String SOURCE_COMPATIBILITY_MODE = "org.eclipse.jdt.core.compiler.source";
 	/**
 	 * Compared ignoring case; together these make sources compile at compliance 1.4 with source
 	 * level 1.3 and class files targeting 1.2.
 	 */
 	private static final String DUET_COMPLIANCE_LEVEL = "1.4";
 	private static final String DUET_TARGET_JAVA_PLATFORM = "1.2";
 	private static final String DUET_SOURCE_COMPATIBILITY_MODE = "1.3";
    /** The AMX builder ID */
    public static final String BUILDER_ID = "com.evvato.cafeduet.builder";
    /** The AMX nature ID */
    public static final String NATURE_ID = "com.evvato.cafeduet.nature";
    /** Defaults used by setRemoteDebugProperty() */
	private static final int DUET_CONNECT_TIMEOUT_MS = 60000;
	/**
	 * Becomes the default of the text editors' line-number ruler preference.
	 */
	private static final boolean DUET_LINE_NUMBER_RULER = true;
	/**
	 * Default for the debug UI's switch-to-perspective preference, so launches ask before
	 * switching.
	 */
	private static final String DUET_SWITCH_TO_PERSPECTIVE = "prompt";
	/**
	 * Created lazily by getFormColors, marked shared, and disposed and cleared by shutdown.
	 */
	private FormColors formColors;
	/**
	 * Singleton read by getDefault; null before construction and after stop.
	 */
	private static DuetModulePlugin plugin;
	//Resource bundle
	private ResourceBundle resourceBundle;

	//Paths and filenames
	private String fDefaultPlatformPath = "";
	private String fDefaultOutputLocation = "";
	private String fDefaultCompilerPath = "";
    /**
     * Empty until setInstallPath runs; createJavaDocLaunchConfiguration prefixes the bundled JRE
     * paths with it.
     */
    private String fInstallPath = "";
    /**
     * Empty until setPluginPath gets a non-null value; getCafeDuetPluginDirectory falls back to
     * the bundle's own location while it is empty or missing.
     */
    private String fPluginPath = "";
    private boolean fExtractMetadata = true;
    //DuetPlatform project properties
	private String appVersion = "";
	private String pluginVersion = "";
    private String platformVersion = "";
	private String runtimeVersion = "";
    private String buildNum = "";
    private String platformBuildNum = "";
    private String runtimeBuildNum = "";
    /**
     * Base directory searched by readPlatformSetting; while it is empty no default paths are
     * derived.
     */
    private String commonFileDir = "";

	/**
	 *  The device metadata, keyed by device name.
	 */
	private HashMap<String, DuetDevice> fDeviceMetadata;

	/**
	 * The constructor.
	 */
	public DuetModulePlugin() {
		super();
		// Set here as well as in start, so getDefault already returns this instance before the
		// framework calls start.
		plugin = this;
		try {
			// Loaded by base name from the classpath; when it is missing the field stays null and
			// getResourceString echoes keys back.
			resourceBundle = ResourceBundle.getBundle("com.evvato.util.cafeduet2.plugin.DuetModulePluginResources");
		} catch (MissingResourceException x) {
			resourceBundle = null;
		}
	}

	/**
	 * This method is called upon plug-in activation but not waiting while the plug-in is completely initialzied.
	 * It brings an interactivity to users.
	 */
	public void earlyStartup() {
		// Prints only when the platform runs this bundle in debug mode.
		if (getDefault().isDebugging()) {
			System.out.println("AMXPlugin: early startup");
		}
	}
	
	/**
	 * Returns the shared instance of this plug-in. 
	 * @return the default instance of this plug-in
	 */
	public static DuetModulePlugin getDefault() {
		return plugin;
	}

	/**
	 * This method is called upon plug-in activation.
	 * Initializes operation.
	 */
	@Override
	public void start(BundleContext context) {
		try {
		    // The base start runs first so the bundle-backed services used below, such as the
		    // preference store, are set up.
		    super.start(context);
		    if (getDefault().isDebugging()) {
		    	System.out.println("AMXPlugin: startup");
		    }
		    plugin = this;
		    // The calls below run in this order: setDuetPlatformPath reads commonFileDir,
		    // iniDeviceMetadata needs the plug-in directory, and the two property setters write
		    // preferences; an exception in one skips all later ones.
		    new DuetCheck().AMXMetrics();
		    setDuetPlatformPath();
		    iniDeviceMetadata();
		    setJavaProperty();
		    setRemoteDebugProperty();
		    setDuetLib();
		} catch(Exception e) {
			// Failures are only printed, so no Exception leaves start and the bundle activates
			// with whatever state was set before the failure.
			e.printStackTrace();
		}
	}
	
	/** Does nothing. */
	private void setDuetLib() {
	}

	/**
	 * This method is called when the plug-in is stopped.
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		if (getDefault().isDebugging()) {
			System.out.println("AMXPlugin: shutdown");
		}
		// Cleared before the base stop; afterwards getDefault returns null,
		// getActiveWorkbenchWindow returns null and the log helpers have no instance to write
		// through.
		plugin = null;
		super.stop(context);
	}
	/**
	 * Returns the workspace.
	 */
	public static IWorkspace getWorkspace() {
		return ResourcesPlugin.getWorkspace();
	}
	/**
	 * Returns the string for the given key from the plug-in's resource bundle, or the key itself if not found.
	 */
	public static String getResourceString(String key) {
		// Falls back to the key itself both when the bundle could not be loaded and when the key
		// is missing, so "foo" with no entry returns "foo".
		ResourceBundle bundle = DuetModulePlugin.getDefault().getResourceBundle();
		try {
			return ( (bundle!=null) ? bundle.getString(key) : key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
	/**
	 * Returns the plug-in's resource bundle.
	 */
	public ResourceBundle getResourceBundle() {
		// Null when the bundle named in the constructor could not be found.
		return resourceBundle;
	}

	/**
	 * Looks for the DuetPlatform directory under the Common Files directory
	 * and stores the default platform, compiler and output paths in the
	 * preferences where none is set.
	 */
	public void setDuetPlatformPath() {
		// Fills the three path fields first, so the defaults stored below are current.
		readPlatformSetting();
		IPreferenceStore prefStore = getDefault().getPreferenceStore();
		// IPreferenceStore.getString returns "" for an unset key, so an empty string counts as
		// unset.
		String strDefaultPlatformPath = prefStore.getString(DuetModulePreferencePage.DUET_PLATFORM_PATH);
		if (strDefaultPlatformPath == null || strDefaultPlatformPath.length() == 0) {
			// A path the user chose is not overwritten; the derived value, possibly empty, is
			// stored only when the preference is empty.
			prefStore.setValue(DuetModulePreferencePage.DUET_PLATFORM_PATH, fDefaultPlatformPath);
		}
		// getString does not return null for a standard store, so the compiler and output defaults
		// are applied independently of the platform preference.
		if (strDefaultPlatformPath != null) {
			String strDefaultCompilerPath = prefStore.getString(DuetModulePreferencePage.COMPILER_PATH);
			if (strDefaultCompilerPath == null || strDefaultCompilerPath.length() == 0) {
				prefStore.setValue(DuetModulePreferencePage.COMPILER_PATH, fDefaultCompilerPath);
			}
			String strDefaultOutputPath = prefStore.getString(DuetModulePreferencePage.OUTPUT_LOCATION);
			if (strDefaultOutputPath == null || strDefaultOutputPath.length() == 0) {
				prefStore.setValue(DuetModulePreferencePage.OUTPUT_LOCATION, fDefaultOutputLocation);
			}
		}
	}
	/**
	 * These getters return the last derived values, possibly empty, and do not read the preference
	 * store.
	 */
	public String getDefaultPlatform() {
		return fDefaultPlatformPath;
	}
	public String getDefaultCompilerPath() {
		return fDefaultCompilerPath;
	}
	public String getDefaultJarLocation() {
		return fDefaultOutputLocation;
	}
	/** 
	 * Derives the default platform, compiler and output paths from the Common Files directory;
	 * a path that does not exist is left empty.
	 */
	private void readPlatformSetting() {
		// Paths are recomputed only when commonFileDir is non-empty; otherwise the fields keep
		// their previous values, which are empty on the first call.
		String strLocation = "";
		File file = null;
		strLocation = getCommonFileDir();
		//If the DuetPlatform dir is found under the Common Files dir
		//the set plugin preference section accordingly.
		if (null != strLocation && strLocation.length()>0) {
			fDefaultPlatformPath = strLocation + DUET_PATH;
			file = new File(fDefaultPlatformPath);
			if (!file.exists()) {
				fDefaultPlatformPath = "";
			}
			//If the DuetPlatform has a path
			//the set its compiler plugin section.
			if (fDefaultPlatformPath.length()>0) {
				// Dropping the last segment of the platform directory means the compiler is sought
				// one level above it, under DEFAULT_COMPILER_PATH.
				IPath path = new Path(fDefaultPlatformPath);
				IPath newPath = path.removeLastSegments(1);
				fDefaultCompilerPath = newPath.toOSString() + DEFAULT_COMPILER_PATH;
				file = new File(fDefaultCompilerPath);
				if (!file.exists()) {
					fDefaultCompilerPath = "";
				}
				// Checked the same way; a missing output directory leaves the default empty rather
				// than being created.
				fDefaultOutputLocation = fDefaultPlatformPath + DEFAULT_OUTPUT_PATH;
				file = new File(fDefaultOutputLocation);
				if (!file.exists()) {
					fDefaultOutputLocation = "";
				}
			}
		}
	}

	public static String getPluginId() {
		 return PLUGIN_ID;
	}
    /**
     * Logs the given exception and shows it in an error dialog.
     */
    public static void logException(Throwable t, final String title, String message) {
        // Unwraps one level of InvocationTargetException, so the log and dialog show the real
        // cause.
        if (t instanceof InvocationTargetException) {
            t= ((InvocationTargetException) t).getTargetException();
        }
        IStatus status= null;
        // A CoreException supplies its own status, in which case the message argument is ignored.
        if (t instanceof CoreException) {
            status= ((CoreException) t).getStatus();
        } else {
            // The message falls back to the throwable's message, then to its toString, so the
            // status gets a non-null message.
            if (message == null) {
                message= t.getMessage();
            }
            if (message == null) {
                message= t.toString();
            }
            status= new Status(IStatus.ERROR, getPluginId(), IStatus.OK, message, t);
        }
        log(status);
        Display display= getStandardDisplay();
        final IStatus fstatus= status;
        // The dialog is queued with asyncExec, so this method can be called from any thread and
        // returns before the dialog is shown; with a null message, ErrorDialog uses the status
        // text.
        display.asyncExec(new Runnable() {
            @Override
			public void run() {
                ErrorDialog.openError(null, title, null, fstatus);
            }
        });
    }
    /**
     * Uses the calling thread's display when it has one, otherwise the default display.
     */
    public static Display getStandardDisplay() {
        Display d= Display.getCurrent();
        if (d == null) {
            d= Display.getDefault();
        }
        return d;
    }
    /**
     * Passing null title and message means the message comes from the throwable.
     */
    public static void logException(Throwable t) {
        logException(t, null, null);
    }
    /**
     * Logs without a dialog; unlike logException, a throwable with no message gives a status with
     * a null message.
     */
    public static void log(Throwable t) {
        if (t instanceof InvocationTargetException) {
            t= ((InvocationTargetException) t).getTargetException();
        }
        IStatus status= null;
        if (t instanceof CoreException) {
            status= ((CoreException) t).getStatus();
        } else {
            status= new Status(IStatus.ERROR, getPluginId(), IStatus.OK, t.getMessage(), t);
        }
        log(status);
    }
	/**
	 * Writes to this bundle's log through the singleton, so it must be called between construction
	 * and stop.
	 */
	public static void log(IStatus status) {
		getDefault().getLog().log(status);
	}
	public static void logErrorMessage(String message) {
		// Uses INTERNAL_ERROR as the status code and carries no exception.
		log(new Status(IStatus.ERROR, getPluginId(), INTERNAL_ERROR, message, null)); 
	}
	public static void logErrorStatus(String message, IStatus status) {
		// A null child status degrades to a plain error message; otherwise the child is wrapped in
		// a MultiStatus under the given message.
		if (status == null) {
			logErrorMessage(message);
			return;
		}
		MultiStatus multi= new MultiStatus(getPluginId(), INTERNAL_ERROR, message, null); 
		multi.add(status);
		log(multi);
	}

	/**
	 * These three helpers return null when there is no active window or page, so callers must
	 * check the result.
	 */
	public static Shell getActiveWorkbenchShell() {
		IWorkbenchWindow workBenchWindow= getActiveWorkbenchWindow();
		if (workBenchWindow == null) {
			return null;
		}
		return workBenchWindow.getShell();
	}
	public static IWorkbenchWindow getActiveWorkbenchWindow() {
	    if(getDefault() == null) return null;
	    IWorkbench workBench = getDefault().getWorkbench();
	    if(workBench == null) return null;
		return workBench.getActiveWorkbenchWindow();
	}
	public static IWorkbenchPage getActivePage() {
		IWorkbenchWindow activeWorkbenchWindow= getActiveWorkbenchWindow();
		if (activeWorkbenchWindow == null) {
			return null;
		}
		return activeWorkbenchWindow.getActivePage();
	}
	
    /**
     * Runs javadoc with the Duet doclet for the given package.
     * @return false if no launch configuration could be created
     */
	public boolean launchJavaDoc(IProject project, String strOutputFile, String strCmdFile, String strPackageName) {
		// Creating the configuration also writes strCmdFile, so the argument file exists whenever
		// a configuration comes back.
		ILaunchConfiguration configuration = createJavaDocLaunchConfiguration(project, strOutputFile, strCmdFile, strPackageName);
		// false means no configuration could be made or the launch failed. The launch runs in the
		// calling thread and, as it is not a background launch, returns once javadoc has ended, so
		// the caller may delete the command file and read the output.
		if(configuration == null) return false;
		try {
			// buildAndLaunch may first build the workspace, as the launch preferences require,
			// before javadoc runs.
			DebugUITools.buildAndLaunch(configuration, ILaunchManager.RUN_MODE, new NullProgressMonitor());
		} catch(CoreException e) {
			logException(e);
			return false;
		}
		return true;
	}
/**
 * Creates the launch configuration that runs the NetLinx compiler on the given file.
 * @param strFile
 * @return launch configuration of the net linx compiler
 */	

	public ILaunchConfiguration createNetLinxCompilerLaunchConfig(String strFile) {
		// Each of the three checks below shows an error box on the active window's shell and
		// returns null, so this must run on the UI thread with a workbench window open.
		IPreferenceStore prefStore = getDefault().getPreferenceStore();
		String strCompilerPath = prefStore.getString(DuetModulePreferencePage.COMPILER_PATH);
		if (strCompilerPath == null || strCompilerPath.length() == 0) {
			MessageBox dialog = new MessageBox(getActiveWorkbenchWindow().getShell(), SWT.ICON_ERROR | SWT.OK);
			dialog.setMessage("Please specify the NetLinx Compiler path in the Preference Dialog's Duet section. ");
			dialog.setText("NetLinx Compiler Not Found");
			dialog.open();
	    	return null;
		}

		File file = new File(strCompilerPath);
		if (!file.exists()) {
			MessageBox dialog = new MessageBox(getActiveWorkbenchWindow().getShell(), SWT.ICON_ERROR | SWT.OK);
			dialog.setMessage("Please specify the NetLinx Compiler path in the Preference Dialog's Duet section. ");
			dialog.setText("NetLinx Compiler Does Not Exist");
			dialog.open();
			return null;			
		}else {
			String strfile = file.getName();
			// Only the file name is checked, ignoring case: a path ending in \bin\NLRC.EXE passes,
			// and one ending in compiler.exe is rejected.
			if(!strfile.equalsIgnoreCase(NETLINX_COMPILER))
			{
				MessageBox dialog = new MessageBox(getActiveWorkbenchWindow().getShell(), SWT.ICON_ERROR | SWT.OK);
				dialog.setMessage("This is an invalid NetLinx Compiler. Please specify a valid NetLinx Compiler path in the Preference Dialog's Duet section. ");
				dialog.setText("Invalid NetLinx Compiler");
				dialog.open();
				return null;				
			}

		}

	    // Uses the external-tools program launch type, so the compiler runs as an ordinary
	    // external program.
	    ILaunchManager manager= DebugPlugin.getDefault().getLaunchManager();
	    ILaunchConfigurationType type= manager.getLaunchConfigurationType("org.eclipse.ui.externaltools.ProgramLaunchConfigurationType");
	    ILaunchConfigurationWorkingCopy workingCopy;
	    try {
			// A null container keeps the saved configuration in workspace metadata rather than in
			// a project file.
			workingCopy= type.newInstance(null, "NetLinxCompiler");
		    workingCopy.setAttribute("org.eclipse.ui.externaltools.ATTR_REFRESH_RECURSIVE", true);
		    // The file is wrapped in double quotes, so a path with spaces stays one argument.
		    String strArguments = "\"" + strFile + "\"";
		    workingCopy.setAttribute("org.eclipse.ui.externaltools.ATTR_TOOL_ARGUMENTS", strArguments);
		    // After the run the enclosing project is refreshed recursively, so files the compiler
		    // writes become visible.
		    workingCopy.setAttribute("org.eclipse.debug.core.ATTR_REFRESH_SCOPE", "${project}");
		    workingCopy.setAttribute("org.eclipse.debug.ui.target_debug_perspective", "perspective_default");
		    workingCopy.setAttribute("org.eclipse.debug.ui.target_run_perspective", "perspective_default");
		    workingCopy.setAttribute("org.eclipse.ui.externaltools.ATTR_LOCATION", strCompilerPath);

		    // Foreground launch; the configuration saved by doSave is what launchNetLinxCompiler
		    // starts.
		    workingCopy.setAttribute("org.eclipse.debug.ui.ATTR_LAUNCH_IN_BACKGROUND", false);
		    return workingCopy.doSave();

	    } 
	    catch(CoreException e) {
	    	// Failures are logged and shown, and null is returned, as for the validation failures
	    	// above.
	    	logException(e);
	    }
	    return null;
	}
	
	/**
     * The method is called for checking spaces in javadoc classpath 
     * 
	 */
	private String checkForSpaces(String curr) {
		// Applied to each javadoc argument written to the command file; a string without a space
		// is written unchanged.
		if (curr.indexOf(' ') == -1) {
			// this string does not contain any spaces, use as it as
			return curr;
		}

		// Example: C:\My Docs\a.jar becomes 'C:\\My Docs\\a.jar', with each backslash and single
		// quote preceded by a backslash and the whole wrapped in single quotes.
		StringBuffer buf= new StringBuffer();
		// it contains a space, so quote it
		buf.append('\'');
		for(int i= 0; i < curr.length(); i++) {
			char ch= curr.charAt(i);
			if (ch == '\\' || ch == '\'') {
				buf.append('\\');
			}
			buf.append(ch);
		}
		buf.append('\'');

		return buf.toString();
	}
	
	/**
     * The method is called by createClearConsoleConfiguration() and createJavaDocLaunchConfiguration()
     * @return the plug-in directory
     */
    public IPath getCafeDuetPluginDirectory() {
    	
    	// Prefers the configured plug-in path; when that is empty or not on disk, the bundle's
    	// root is located and resolved to a file system location.
    	IPath tempPath = null;
		String strTemp = getPluginPath();
		tempPath = new Path(strTemp);
		if(!tempPath.toFile().exists()) {
			System.getProperty("user.dir");
			// The location of the plugin and resources
			Bundle bundle = DuetModulePlugin.getDefault().getBundle(); 
			// The root entry "/" of the bundle stands for the plug-in's own directory.
			IPath path = new Path("/"); //$NON-NLS-1$
			URL fileURL = FileLocator.find(bundle, path, null);

			try {

				// For a bundle installed as a directory, resolve gives a file: URL whose path part
				// is taken; on IOException strTemp keeps the configured path.
				URL fURL = FileLocator.resolve(fileURL);
				strTemp = fURL.getFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			System.out.println("AMXPlugin: strTemp=" + strTemp);  // DEBUG
			tempPath = new Path(strTemp);
		}
        System.out.println("AMXPlugin: tempPath=" + tempPath);  // DEBUG
 	return tempPath;
    }		
    
    /**
     * Creates the launch configuration that runs DuetClearView.exe, called from launchClearConsole()
     * @return Launch Configuration of DuetClearConsole
     */
    public ILaunchConfiguration createClearConsoleConfiguration() {

    	// Appends the executable name to the plug-in directory; when the file is missing, null is
    	// returned and the reason is printed only in debug mode.
    	IPath tempPath = getCafeDuetPluginDirectory();
    	tempPath = tempPath.append(new Path(CLEAR_VIEW_EXE));
    	File file = tempPath.toFile();
    	if(file.exists()) {
	    	ILaunchManager manager= DebugPlugin.getDefault().getLaunchManager();
	    	ILaunchConfigurationType type= manager.getLaunchConfigurationType("org.eclipse.ui.externaltools.ProgramLaunchConfigurationType");
	    	ILaunchConfigurationWorkingCopy workingCopy;
	    	try {
	    		// Unlike the compiler configuration, no arguments or refresh are set, only the
	    		// location and the foreground flag.
	    		workingCopy= type.newInstance(null, "DuetClearConsole");

	    		workingCopy.setAttribute("org.eclipse.ui.externaltools.ATTR_LOCATION", file.toString());

	    		workingCopy.setAttribute("org.eclipse.debug.ui.ATTR_LAUNCH_IN_BACKGROUND", false);
	    		return workingCopy.doSave();

	    	} 
	    	catch(CoreException e) {
	    		logException(e);
	    	}
    	} else {
        	if(getDefault().isDebugging()) {
        		System.out.println("AMXPlugin: " + CLEAR_VIEW_EXE + " does not exist.");
        	}
    	}
    	return null;
    }
    
    /**
     * Runs the NetLinx compiler on the given file.
     * @param strFile
     * @return false if no launch configuration could be created
     */
    public boolean launchNetLinxCompiler(String strFile) {
		// true only means a configuration was created and handed to DebugUITools.launch, not that
		// the compiler succeeded; a null configuration has already shown its error box.
		ILaunchConfiguration configuration = createNetLinxCompilerLaunchConfig(strFile);
		if(configuration == null) return false;
 		DebugUITools.launch(configuration, ILaunchManager.RUN_MODE);
		return true;
	}
	
    /**
     * Runs DuetClearView.exe.
     * @return false if no launch configuration could be created
     */
	public boolean launchClearConsole() {
		// Returns false, silently unless debugging, when the executable is missing.
		ILaunchConfiguration configuration = createClearConsoleConfiguration();
		if(configuration == null) return false;
 		DebugUITools.launch(configuration, ILaunchManager.RUN_MODE);
		return true;
	}

	/*
	 *  Methods to get and set various properties for new versions of DuetPlatform
	 */
	
	public String getAppVersion() { return appVersion; }
	public String getPlatformVersion() { return platformVersion; }
	public String getPluginVersion() { return pluginVersion; }
	public String getRuntimeVersion() { return runtimeVersion; }
	
	/**
	 * Each setter below maps null to its constant default and stores any other value as is,
	 * including an empty string.
	 */
	public void setAppVersion(String value) { 
		if (null == value) {  
			appVersion = VERSION_DEFAULT; 
		} else { 
			appVersion = value; 
		} 
	}
	public void setPlatformVersion(String value) { 
		if (null == value) {  
			platformVersion = VERSION_DEFAULT; 
		} else { 
			platformVersion = value; 
		} 
	}
	public void setPluginVersion(String value) { 
		if (null == value) {  
			pluginVersion = VERSION_DEFAULT; 
		} else { 
			pluginVersion = value; 
		} 
	}
	public void setRuntimeVersion(String value) { 
		if (null == value) {  
			runtimeVersion = VERSION_DEFAULT; 
		} else { 
			runtimeVersion = value; 
		} 
	}
	public String getBuildNum() { return buildNum; }
	public void setBuildNum(String value) { 
		if (null == value) { 
			buildNum = BUILD_DEFAULT;
		} else { 
			buildNum = value; 
		} 
	}
	public String getPlatformBuildNum() { return platformBuildNum; }
	public void setPlatformBuildNum(String value) { 
		if (null == value) { 
			platformBuildNum = PLATFORM_BUILD_DEFAULT;
		} else { 
			platformBuildNum = value; 
		} 
	}
	public String getRuntimeBuildNum() { return runtimeBuildNum; }
	public void setRuntimeBuildNum(String value) { 
		if (null == value) { 
			runtimeBuildNum = RUNTIME_BUILD_DEFAULT;
		} else { 
			runtimeBuildNum = value; 
		} 
	}
	public String getCommonFileDir() { return commonFileDir; }
	/**
	 * A null value restores the hard-coded Common Files directory, which readPlatformSetting then
	 * searches.
	 */
	public void setCommonFileDir(String value) { 
		if (null == value) {  
			commonFileDir = COMMON_FILE; 
		} else { 
			commonFileDir = value; 
		} 
	}
	public String getInstallPath() { 
		return fInstallPath;
	}
	/**
	 * A null value asks the platform for its install location and stores it as a URI string; if
	 * that URI cannot be formed, the error is reported and the field keeps its previous value.
	 */
	public void setInstallPath(String value) {
		if (null != value) {
		    fInstallPath = value;
		} else {
		    try {
				fInstallPath = Platform.getInstallLocation().getURL().toURI().toString();
			} catch (URISyntaxException e) {
				e.printStackTrace();
				StatusManager.getManager().handle(new Status(IStatus.ERROR, PLUGIN_ID, IStatus.ERROR, e.getMessage(),e));
			}
		}
	}
	public String getPluginPath() { return fPluginPath; }
	/**
	 * Null is ignored, so the field keeps its previous value, which is empty at first.
	 */
	public void setPluginPath(String value) { 
		if (null != value) {
		    fPluginPath = value; 
		}
	}	
    /**
     * The display from the first call is the one used; later calls return the same shared instance
     * until shutdown disposes it.
     */
    public FormColors getFormColors(Display display) {
		if (formColors == null) {
			formColors= new FormColors(display);
			formColors.markShared();
		}
		return formColors;
	}
	public boolean getExtractMetadata() {
		return fExtractMetadata;
	}
	public void setExtractMetadata(boolean bSet) {
		fExtractMetadata = bSet;
	}
	/**
	 * Disposes the shared form colors and clears the device metadata.
	 */
	public void shutdown() throws CoreException {
		// Pairs with the lazy creation in getFormColors; a later getFormColors call makes a new
		// instance.
		if (formColors != null) {
			formColors.dispose();
			formColors = null;
		}
		// The map is emptied but kept, so getDeviceInfo returns null for every name afterwards.
		if (this.fDeviceMetadata != null) {
			this.fDeviceMetadata.clear();
		}
	}

	/**
	 * Runs the Duet doclet on each source package of the project.
	 * @return the output file of the device class's package, or "" on error
	 */
	public String generateDuetJavaDocXML(Object object, ArrayList<String> tempFiles) {
		
		// Stays "" unless a package name equals the device class's package; the catch below also
		// returns "".
		String tempDeviceXMLFile = "";
		
		boolean bReturn = true;

		/** Generated tokens and characters*/  
		File tempOutputFile = null;			// Temp Output File Handle
		File tempCmdFile = null;			// Temp Command File Handle
		String strOutputFile = "";			// Generated Output Token 
		String strCmdFile = ""; 			// Generated Command Token

		IProject project = null;

		try {
			// A Java element maps to its project's resource, and any resource to its project;
			// other objects leave project null, which ends in the catch below with an empty
			// result.
			if(object instanceof IJavaElement) // IJavaElement|IJavaProject
		    {
		       IJavaElement element = (IJavaElement) object;
		       project = (IProject)element.getJavaProject().getCorrespondingResource();
	        } 
	        else if(object instanceof IResource) // IPackageFragment|IProject|IFile
	        {
	           IResource element = (IResource) object;
	           project = element.getProject();
	        }
    	}
    	catch(JavaModelException e){
    		logException(e);
    	}
		
		try {
			IPackageFragment frag = null;
	        // An exception anywhere from here on, including one caused by a null project, is
	        // logged and turns the result into "".
	        ArrayList<?> packageList = DuetUtility.findAllSourcePackages(project);
	
			int j;
	        // The device class name comes from the project's persistent property under this
	        // qualified name.
	        QualifiedName qualifiedname = new QualifiedName(DuetUtility.AMX_QUALIFIER, DuetUtility.DEVICE_QUALIFIER);
	        String strPackageName  = "";
	        // Only the package that holds the type named in the project's com.evvato:DeviceClass
	        // property has its output file returned.
	        String deviceClass = project.getPersistentProperty(qualifiedname);
		
	        IJavaProject javaProject = JavaCore.create(project);
	        // When the type is found, its container name is compared with each package name below
	        // to pick the returned output file; otherwise strPackageName stays empty.
	        IType deviceType = javaProject.findType(deviceClass);
	        if(deviceType != null)
				{
	            strPackageName = JavaModelUtil.getTypeContainerName(deviceType);
	        }
	        
			// Generate Javadoc Config File for each package
	        
			for(j = 0; j < packageList.size(); j++)
		    {
				// Each package gets its own output and argument files, created empty so their
				// names are unique. With packages a.b and a.c and the device class in a.c, the
				// second output path is returned and both paths go into tempFiles.
				tempOutputFile = File.createTempFile("devxml", ".tmp");
				strOutputFile = tempOutputFile.getPath();
				tempCmdFile = File.createTempFile("devcmd", ".tmp");
				strCmdFile = tempCmdFile.getPath();

				frag = (IPackageFragment)packageList.get(j);
				if (strPackageName.compareTo(frag.getElementName()) == 0)
				{
					tempDeviceXMLFile = strOutputFile;
				}
				// Javadoc runs with -subpackages, so each run also covers the subpackages of the
				// named package.
				bReturn = launchJavaDoc(project, strOutputFile, strCmdFile, frag.getElementName());
			    // The argument file is removed right after each run; the output file is kept and
			    // handed to the caller through tempFiles.
			    if(tempCmdFile.exists())
			    {
			    	if(!tempCmdFile.delete()) 
			    	{
			    		System.out.println("'" + strCmdFile + "' in generating Module.xml process does not be deleted");
			    	}
			    }
			    tempFiles.add(strOutputFile);
			}
			// The clear-console tool runs once after the loop, only when the last javadoc launch
			// reported success, and its own result is not returned.
			if(bReturn == true) {
				bReturn = launchClearConsole();			
			}
	     }
		catch(Exception ex) {
			logException(ex);
			return "";
		}
		
		return tempDeviceXMLFile;
	}

/**
 * Writes the javadoc argument file and creates the launch configuration that runs javadoc with the Duet doclet.
 * @return the launch configuration, or null if a required file is missing or an error occurred
 */
	public ILaunchConfiguration createJavaDocLaunchConfiguration(IProject project, String strOutputFile, String strCmdFile, String strPackageName) {
    	IPath location= null;
		// javadoc.exe and tools.jar are looked for first under a Jre folder of the install path
		// and then under java.home, and the doclet jar in the plug-in directory; each missing file
		// makes this return null.
		String strJavaDocPath = getInstallPath() + "Jre\\bin\\javadoc.exe";	
		String strToolPath = getInstallPath() + "Jre\\lib\\tools.jar";
		String strDocletPath = getCafeDuetPluginDirectory() + "\\DuetPlugin.jar";

		// JavaDoc Absolute Path
		File file = new File(strJavaDocPath);
		if (!file.exists()) {
			// Example: java.home C:\jdk\jre gives C:\jdk\jre\bin\javadoc.exe; if that is missing
			// too, null is returned before any configuration is made.
			strJavaDocPath = System.getProperty("java.home");
			IPath path = new Path(strJavaDocPath);
			path = path.append(new Path("\\bin\\javadoc.exe"));
			if(!path.toFile().exists()) {
	        	if(getDefault().isDebugging()) {
	        		System.out.println("AMXPlugin: '" + strJavaDocPath + "' does not exist.");
	        	}
				return null;
			}
			strJavaDocPath = path.toOSString();
		}
	
		// Tools Path
		file = new File(strToolPath);
		if (!file.exists()) {
			strToolPath = System.getProperty("java.home");
			IPath path = new Path(strToolPath);
			path = path.append(new Path("\\lib\\tools.jar"));
			if(!path.toFile().exists()) {
	        	if(getDefault().isDebugging()) {
	        		System.out.println("AMXPlugin: '" + strToolPath + "' does not exist.");
	        	}
				return null;
			}
			strToolPath = path.toOSString();
		}
		
	    // Doclet Path
		file = new File(strDocletPath);
		if (!file.exists()) {
			// Retries with Path.append, which supplies the separator itself, instead of the string
			// concatenation above.
			IPath path = getCafeDuetPluginDirectory();
			path = path.append(new Path("DuetPlugin.jar"));
			if(!path.toFile().exists()) {
	        	if(getDefault().isDebugging()) {
	        		System.out.println("AMXPlugin: '" + strDocletPath + "' does not exist.");
	        	}
				return null;
			}
			strDocletPath = path.toOSString();
		}
		
	    ILaunchManager manager= DebugPlugin.getDefault().getLaunchManager();
	    ILaunchConfigurationType type= manager.getLaunchConfigurationType("org.eclipse.ui.externaltools.ProgramLaunchConfigurationType");
	    ILaunchConfigurationWorkingCopy workingCopy;
	    try {
	    	workingCopy= type.newInstance(null, "DuetJavaDoc");
	    	IJavaProject javaProject = JavaCore.create(project);
	    	// Source folders are resolved against the project's file system location, so a project
	    	// without a local location gets no configuration.
	    	location= project.getLocation();
	        if (location == null) {
	        	if(getDefault().isDebugging()) {
	        		System.out.println("AMXPlugin: Javadoc sourcepath is not valid.");
	        	}
	        	return null;
		    }
	        
	        // Declare Command Arguments
	        ArrayList<String> comArgs = new ArrayList<String>();
	       	// The argument list pairs each option with its value: -sourcepath, -classpath,
	       	// -docletpath, -doclet, -subpackages and -output, in that order.
	       	comArgs.add("-sourcepath");
	       	
		    // Check for Class Paths
	        IClasspathEntry[] classPaths = javaProject.getResolvedClasspath(true);
	       	// tools.jar leads the classpath, and library and variable entries follow, each
	       	// preceded by a semicolon; project and other entry kinds are left out.
	       	StringBuffer pathBuffer = new StringBuffer();
	       	StringBuffer srcpathBuffer = new StringBuffer();
	       	int srcCount = 0;
	       	String classPathString = "";
	       	pathBuffer.append(strToolPath);
	       	for(int j=0;j<classPaths.length;j++)
	        {
	        	IPath srcPath = null;
	        	classPathString = classPaths[j].getPath().toOSString();
	            // getResolvedClasspath(true) has already expanded containers, so their jars arrive
	            // here as library entries.
	            if((classPaths[j].getEntryKind()==IClasspathEntry.CPE_LIBRARY) || (classPaths[j].getEntryKind()==IClasspathEntry.CPE_VARIABLE))
	            {
                   pathBuffer.append(";");
                   pathBuffer.append(classPathString);
	            }
	            else if(classPaths[j].getEntryKind()==IClasspathEntry.CPE_SOURCE){
	            	// Example: source entry /MyProj/src with project location C:\ws\MyProj drops
	            	// the project segment and yields C:\ws\MyProj\src; a second source folder is
	            	// appended after a semicolon.
	            	srcPath = classPaths[j].getPath();
	            	if(srcPath.segmentCount() > 0){
	            		srcPath = location.append(srcPath.removeFirstSegments(1).toOSString());
	                    if (srcCount == 0 && srcPath != null) {
	                    	srcpathBuffer.append(srcPath.toOSString());
	                    }
	                    else if (srcPath != null) {
	                    	srcpathBuffer.append(";");
	                    	srcpathBuffer.append(srcPath.toOSString());
	                    }
		            	srcCount++;
	            	}
	            }
	        }		
		    comArgs.add(srcpathBuffer.toString());
	        comArgs.add("-classpath");
		    comArgs.add(pathBuffer.toString());
		    comArgs.add("-docletpath");
		    comArgs.add(strDocletPath);
		    comArgs.add("-doclet");
		    comArgs.add("com.evvato.util.cafeduet2.jarEncrypt.DuetDoclet");
		    comArgs.add("-subpackages");
		    comArgs.add(strPackageName);
			comArgs.add("-output");
		    comArgs.add(strOutputFile);

		    // Every argument is followed by a space, and arguments containing a space are quoted
		    // by checkForSpaces; FileWriter uses the platform default encoding.
		    FileWriter writer = new FileWriter(strCmdFile);
		    try {
				for(int i= 0; i < comArgs.size(); i++) {
					String curr= comArgs.get(i);
					curr = checkForSpaces(curr);
					writer.write(curr);
					writer.write(' ');
				}
		    }
			finally {
				// Closing in finally releases the file even when a write fails; the IOException
				// then reaches the catch below, and null is returned.
				writer.close();
			}
			
	    	// The "@" prefix makes javadoc read its arguments from the command file rather than
	    	// the command line. The whole argument is wrapped in double quotes, which the tool's
	    	// argument parser keeps together, so a temp directory with spaces still works.
	    	String strCommand= "\"@" + strCmdFile + "\"";
		    // The argument file is the only argument javadoc receives.
		    workingCopy.setAttribute("org.eclipse.ui.externaltools.ATTR_TOOL_ARGUMENTS", strCommand);
		    workingCopy.setAttribute("org.eclipse.ui.externaltools.ATTR_LOCATION", strJavaDocPath);
		    workingCopy.setAttribute("org.eclipse.debug.ui.ATTR_LAUNCH_IN_BACKGROUND", false);
		    // doSave returns the saved configuration; a CoreException or IOException is logged and
		    // shown, and null is returned.
		    return workingCopy.doSave();
	    } 
	    catch(CoreException e) {
	    	logException(e);
	    }
	    catch(IOException e) {
	    	logException(e);
	    }
	    return null;
	}

    /**
     * The method is called when the plug-in is started. 
     * @return true after parsing the bundled device.xml file
     */	
	private boolean iniDeviceMetadata()	{
		IPath tempPath;

		// The location of the plugin and resources
		tempPath = getCafeDuetPluginDirectory();
		// The file beside the plug-in directory is only checked for a debug message; parsing below
		// reads the entry from the bundle itself, so the file's absence does not stop loading.
		tempPath = tempPath.append(new Path(DEVICE_METADATA_FILE));
		if(!tempPath.toFile().exists()) {
        	if(getDefault().isDebugging()) {
        		System.out.println("AMXPlugin: '" + tempPath.toOSString() + "' does not exist.");
        	}
		}

		try {
			// Obtain a new instance of a factory that can give us a document builder
	    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	        // Specify other factory configuration settings
	    	factory.setIgnoringElementContentWhitespace(true);
	        // External general and parameter entities are switched off, so the parser reads
	        // nothing beyond the bundled stream.
	        factory.setIgnoringComments(true);
	        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        
			// Create a document builder that parses the document
	        DocumentBuilder parser = factory.newDocumentBuilder();
	        // getEntry resolves the name relative to the bundle root.
	        Document document = parser.parse(getBundle().getEntry(DEVICE_METADATA_FILE).openStream());
			
	        Element docletElement = document.getDocumentElement();
	        // Parser configuration, parse and I/O errors are logged and shown with a dialog and
	        // give false; start ignores the return value.
	        loadDeviceMetadata(docletElement);
	        return true;
		}
		catch(ParserConfigurationException e) {
			logException(e);
		}
		catch(IOException e) {
			logException(e);
		}
		catch(SAXException e)
		{
			logException(e);
		}
		return false;
    }

    /**
     * The method is called from iniDeviceMetadata method.
     * Reads the device elements into the device metadata map.
     * @param elementRoot
     * @return true
     */	
	private boolean loadDeviceMetadata(Element elementRoot)	{

		// A fresh map replaces any earlier one, so loading again drops previous entries.
		fDeviceMetadata = new HashMap<String, DuetDevice>();
		try {

			NodeList children = elementRoot.getChildNodes();
		    String key = "";
			// Only direct children of the root are examined; each element child is one device,
			// whatever its tag name.
			for (int i = 0; i != children.getLength(); i++) {
				key = "";

		    	Node child = children.item(i);
	            if (child instanceof Element) {
		    		Element element = (Element) child;
		    		NamedNodeMap attrs = element.getAttributes();
	                // The device key is the trimmed name attribute; an element without one is
	                // stored under an empty key with no items, because the item check below
	                // requires a non-empty key.
	                Attr attr = (Attr) attrs.getNamedItem("name");
	                if (attr != null) {
	                	key = StringUtils.trimToEmpty(attr.getValue()); // Doclet/Device Name
	                }
		    		
		    		if(key != null) {
		    			DuetDevice devicedata = new DuetDevice();
		    		    
		    			NodeList arraychildren = element.getChildNodes();
		    			// Each element child of a device is one item; its attributes name,
		    			// default, type, control and data are matched ignoring case, and other
		    			// attributes are ignored.
		    			for (int k = 0; k < arraychildren.getLength(); k++) {
		    		    	String theName = "";
		    		    	String value = "";
		    				String type = "";
		    		    	// An item without a control attribute gets "text"; a missing name,
		    		    	// default, type or data stays empty.
		    		    	String controlType = "text";
		       				String controlItemList = "";
		    				Node arraychild = arraychildren.item(k);
			    			if(arraychild instanceof Element) {
					    		Element arrayelement = (Element) arraychild;
					    		NamedNodeMap arrayattrs = arrayelement.getAttributes();
				                Attr arrayattr = null;
					    		for (int l = 0; l < arrayattrs.getLength(); l++) {
					    			arrayattr = (Attr) arrayattrs.item(l);
									String arrayname = arrayattr.getName();
					    			String arraydata = StringUtils.trimToEmpty(arrayattr .getValue());
					    			if(arrayname.equalsIgnoreCase("name")){
					    				theName = arraydata;
					    			} else if(arrayname.equalsIgnoreCase("default")) {
					    				value =  arraydata;
					    			} else if(arrayname.equalsIgnoreCase("type")) {
					    				type = arraydata;
					    			} else if(arrayname.equalsIgnoreCase("control")) {
					    				controlType = arraydata;
					    			} else if(arrayname.equalsIgnoreCase("data")) {
					    				controlItemList = arraydata;
					    			}
					    		}
						    		
			    				// Items without a name are skipped. Example: an item with
			    				// name="Port" default="1" type="int" adds Port with value 1, type
			    				// int, control text and an empty list.
			    				if(key.length() > 0 && theName.length() > 0 && devicedata != null) {
			    					devicedata.addItem(theName, value, type, controlType, controlItemList);
			    				}	
			    			}
		    			}
		    			// A later device with the same name replaces the earlier one.
		    			this.fDeviceMetadata.put(key, devicedata);
		    		}
				}
			}
	
			// Returns true whether or not an exception occurred; after a failure the map holds the
			// devices read so far.
			return true;
		}
		catch (Exception ex)
		{
			logException(ex);
		}

		return true;
	}

	/**
     * Returns the metadata of the given device.
     * @param key
     * @return DuetDevice, or null if none is known
	 */
	public DuetDevice getDeviceInfo(String key)	{

		// Returns null before iniDeviceMetadata has run, after shutdown, or for an unknown name.
		DuetDevice device = null;
	
		if(this.fDeviceMetadata != null) {
			Object obj = this.fDeviceMetadata.get(key);
			if(obj != null) {
				if(obj instanceof DuetDevice) {
					device = (DuetDevice) obj;
				}
			}
		}

		return device;
	}

	/** Sets Duet Project specific settings. */
	private void setJavaProperty() {
		IPreferenceStore prefStore = getDefault().getPreferenceStore();
		prefStore.setDefault(ManifestPreferencePage.COPYRIGHT, COPYRIGHT);
		prefStore.setDefault(ManifestPreferencePage.VENDOR, "Example Vendor");
		// The javadoc option is set as a value, not just as a default, so it is turned back on at
		// every start.
		prefStore.setValue("org.eclipse.jdt.ui.javadoc", true);
		prefStore.setDefault("org.eclipse.jdt.ui.javadoc", true);

		// Changes to this table take effect only when it is passed back through setOptions.
		Hashtable<String, String> options = JavaCore.getOptions ();
		// Each of the four options follows the same rule: a string value that differs ignoring
		// case, or a missing value, is replaced and the whole table is written back; a non-string
		// value is left alone.
		Object value = options.get(SERIALUID);
		String temp;
		if (value instanceof String) {
			temp = (String)value;
			if (!temp.equalsIgnoreCase("ignore")) {
				options.put (SERIALUID, "ignore");
				JavaCore.setOptions (options);
			}
		} else if(value == null){
			options.put (SERIALUID, "ignore");
			JavaCore.setOptions (options);
		}	
		value = options.get(COMPLIANCE_LEVEL);
		if (value instanceof String) {
			temp = (String)value;
			if (!temp.equalsIgnoreCase(DUET_COMPLIANCE_LEVEL)) {
				options.put (COMPLIANCE_LEVEL, DUET_COMPLIANCE_LEVEL);
				JavaCore.setOptions (options);
			}
		} else if(value == null){
			options.put (COMPLIANCE_LEVEL, DUET_COMPLIANCE_LEVEL);
			JavaCore.setOptions (options);
		}	
		value = options.get(TARGET_JAVA_PLATFORM);
		if (value instanceof String) {
			temp = (String)value;
			if (!temp.equalsIgnoreCase(DUET_TARGET_JAVA_PLATFORM)) {
				options.put (TARGET_JAVA_PLATFORM, DUET_TARGET_JAVA_PLATFORM);
				JavaCore.setOptions (options);
			}
		} else if(value == null){
			options.put (TARGET_JAVA_PLATFORM, DUET_TARGET_JAVA_PLATFORM);
			JavaCore.setOptions (options);
		}	
		value = options.get(SOURCE_COMPATIBILITY_MODE);
		if (value instanceof String) {
			temp = (String)value;
			if (!temp.equalsIgnoreCase(DUET_SOURCE_COMPATIBILITY_MODE)) {
				options.put (SOURCE_COMPATIBILITY_MODE, DUET_SOURCE_COMPATIBILITY_MODE);
				JavaCore.setOptions (options);
			}
		} else if(value == null){
			options.put (SOURCE_COMPATIBILITY_MODE, DUET_SOURCE_COMPATIBILITY_MODE);
			JavaCore.setOptions (options);
		}	
	}

	/** Sets Remote Debug properties. */
	private void setRemoteDebugProperty() {
		// Set Remote Debug properties
		Preferences runtimeStore = JavaRuntime.getPreferences();
		// Only defaults are changed here, so a connect timeout, ruler setting or perspective
		// choice the user set still takes precedence.
		int connectTimeout = runtimeStore.getDefaultInt(JavaRuntime.PREF_CONNECT_TIMEOUT);
		if(connectTimeout != DUET_CONNECT_TIMEOUT_MS) {
			runtimeStore.setDefault(JavaRuntime.PREF_CONNECT_TIMEOUT, DUET_CONNECT_TIMEOUT_MS);
		}		
		IPreferenceStore editorStore = EditorsPlugin.getDefault().getPreferenceStore();
		boolean lineNumberRuler = editorStore.getDefaultBoolean ( "lineNumberRuler" );
		if(lineNumberRuler != DUET_LINE_NUMBER_RULER) {
			editorStore.setDefault("lineNumberRuler", DUET_LINE_NUMBER_RULER);
		}
		IPreferenceStore debugStore = DebugUIPlugin.getDefault().getPreferenceStore();
		// getDefaultString yields "" when no default exists, so this comparison also covers an
		// unset preference.
		String setting = debugStore.getDefaultString("org.eclipse.debug.ui.switch_to_perspective");
		if(!setting.equalsIgnoreCase(DUET_SWITCH_TO_PERSPECTIVE)) {
			debugStore.setDefault("org.eclipse.debug.ui.switch_to_perspective", DUET_SWITCH_TO_PERSPECTIVE);
		}
	}
	
}
