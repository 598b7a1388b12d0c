/*
 * Packs the selected module project: execute takes the first selected element and hands it to
 * processPackModule, which runs a chain of checks before opening PackBundleWizard. The checks run
 * in a fixed order: the compiled token file, saving editors, an editor save-state flag, the
 * Export-Package check, manifest validation, the comparison of the stub source with the manifest,
 * and then the device class check. Any check can stop the run, usually after a dialog; where a
 * dialog offers YES/NO, YES lets packing go on. The eight f* fields are shared state for one run.
 * execute clears them, validateSynchronization fills them from the manifest, and
 * validateNetLinxStub compares the stub source against them, so the manifest must be read before
 * the stub comparison.
 */
package com.evvato.cafeduet.handlers;

import com.evvato.itg.modulexmlgenerator.itgCommon.lang.text.StringUtils;
import com.evvato.util.cafeduet2.editor.DuetFormEditor;
import com.evvato.util.cafeduet2.editor.IManifestModel;
import com.evvato.util.cafeduet2.manifest.IManifest;
import com.evvato.util.cafeduet2.manifest.IManifestEntry;
import com.evvato.util.cafeduet2.manifest.ManifestEntry;
import com.evvato.util.cafeduet2.manifest.ManifestException;
import com.evvato.util.cafeduet2.manifest.ManifestFile;
import com.evvato.util.cafeduet2.manifest.ModuleManifestEditor;
import com.evvato.util.cafeduet2.misc.DuetPluginMessage;
import com.evvato.util.cafeduet2.misc.DuetUtility;
import com.evvato.util.cafeduet2.plugin.DuetModulePlugin;
import com.evvato.util.cafeduet2.wizards.PackBundleWizard;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Command handler that validates a Duet module project and opens the
 * wizard that packs it into a bundle.
 */

public class PackJarModuleHandler extends AbstractHandler {
    /**
     * Delimiter around values in the stub source text. validateNetLinxStub cuts each value at the
     * next occurrence of this quote.
     */
    private static final String SINGLE_QUOTO = "'";
    
    
	/**
	 * Manifest values for the current run. clearVariable resets them to "" and
	 * validateSynchronization sets them from the manifest main section; an attribute the manifest
	 * lacks stays "".
	 */
	private String fBundleName;
	private String fBundleVersion;
	private String fDeviceCategory;
	private String fDeviceMake;
	private String fDeviceModel;
	private String fDeviceSDKClass;
	private String fDeviceRevision;
	private String fDeviceClass;


	/**
	 * Find the NetLinx source file (.axs) in the project root
	 * @param project
	 * @return NetLinx file name without extension, or an empty string
	 */
	public static String findNetLinxFileInProject(IProject project) {
		// Only the project's top-level members are scanned, not subfolders, and the first .axs
		// file in member order wins. The extension test ignores case, so "Main.AXS" also matches
		// and gives "Main". A CoreException is logged and the method returns "".
		try {
				IResource[] members = project.members();
				for (IResource resource : members) {
					if (resource.getType() == IResource.FILE) {
						String extension = resource.getFileExtension();
						if ("axs".equalsIgnoreCase(extension)) {
							String strName = resource.getName();
							// The name is cut at the last dot, so "main.v2.axs" gives "main.v2".
							int index = strName.lastIndexOf('.');
							if (index !=-1) {
								strName = strName.substring(0, index);
							}
							return strName;
						}
					}
				}
		} catch (CoreException ex) {
			DuetModulePlugin.logException(ex);
		}
		return "";
	}


	/**
	 * Resolves the project and its Java project from either kind of element, collects the exported
	 * package names, and asks isPackageExported whether the device class package is among them.
	 * Returns true when the check passes, when the user answers YES to the warning, or when a
	 * CoreException occurs, so a failing lookup does not block packing.
	 */
	private boolean checkExportPackage(Object object) {
		IProject project = null;
		IJavaProject javaProject = null;
		boolean bReturn = true;
		try {
			if (object instanceof IJavaElement) {
				IJavaElement element = (IJavaElement)object;
				javaProject = element.getJavaProject();
				project = (IProject) javaProject.getCorrespondingResource();
			}

			else if (object instanceof IResource) {
				IResource element = (IResource) object;
				project = element.getProject();
				javaProject = JavaCore.create(project);
			}

			List<String> names = getManifestExportPackageList(project);
			// getManifestExportPackageList returns a list even when nothing is found; an empty
			// list makes isPackageExported fail whenever the device class package holds Java
			// resources.
			if (names != null) {
				bReturn = isPackageExported(javaProject, names);
			}
		} catch (CoreException e) {
			DuetModulePlugin.logException(e);
			return true;
		}

		if (!bReturn) {
			MessageBox dialog =
					new MessageBox(DuetModulePlugin.getActiveWorkbenchWindow().getShell(),
						SWT.ICON_WARNING | SWT.YES | SWT.NO | SWT.APPLICATION_MODAL);
			dialog.setMessage(DuetPluginMessage.getString("PackJarAction.exportPackage"));
			dialog.setText(DuetPluginMessage.getString("PackJarAction.exportTitle"));
			int result = dialog.open();
			if (result == SWT.YES) {
				return true;
			}
		}

		return bReturn;
	}


	/**
	 * Returns the project only when the compiled token file exists and is at least as new as the
	 * stub source; otherwise it shows a warning with OK only and returns null, which stops
	 * processPackModule.
	 */
	private IProject checkTokenFileExist(Object object) {
		IProject project = null;
		boolean bFound = false;
		String msg = DuetPluginMessage.getString("PackJarAction.fileNotFound");

		try {
			if (object instanceof IJavaElement) {
				IJavaElement element = (IJavaElement)object;
				project = (IProject) element.getJavaProject().getCorrespondingResource();
			}
			else if (object instanceof IResource) {
				IResource element = (IResource) object;
				project = element.getProject();
			}

			// The stub name is looked up in three steps: the persistent property under
			// NETLINX_QUALIFIER, then the one under BUNDLE_QUALIFIER, then a scan for a top-level
			// .axs file. validateNetLinxStub uses the same order, so both checks find the same
			// file.
			if (project != null) {
				QualifiedName qualifiedname =
						new QualifiedName(DuetUtility.AMX_QUALIFIER, DuetUtility.NETLINX_QUALIFIER);
				String netLinx = project.getPersistentProperty(qualifiedname);

				if (netLinx == null || netLinx.length() == 0) {
					qualifiedname =	new QualifiedName(DuetUtility.AMX_QUALIFIER, DuetUtility.BUNDLE_QUALIFIER);
					netLinx = project.getPersistentProperty(qualifiedname);
				}

				if (netLinx == null || netLinx.length() == 0) {
					netLinx = findNetLinxFileInProject(project);
				}

				if (netLinx != null && netLinx.length() > 0) {
					// Both paths use the project's file-system location plus the stub name and an
					// extension constant; they are checked with java.io.File, not through
					// workspace resources.
					IPath path =
						project.getLocation().append(new Path(netLinx + DuetUtility.NETLINX_EX));
					IPath tokenFile =
						project.getLocation().append(new Path(netLinx + DuetUtility.NETLINX_TKO));
					if (path != null && path.toFile().exists()) {
						if (tokenFile.toFile().exists()) {
							// lastModified is in milliseconds. With the source at 1000 and the
							// token at 900, the token is older and a recompile is asked for; equal
							// times count as up to date.
							if (tokenFile.toFile().lastModified() <
								path.toFile().lastModified())
							{
								bFound = false;
								msg = DuetPluginMessage.getString("PackJarAction.recompileNetLinx");
							}
							else {
								bFound = true;
							}
						}
						else {
							bFound = false;
							msg = DuetPluginMessage.getString("PackJarAction.compileNetLinx");
						}
					}
					else {
						bFound = false;
						msg = DuetPluginMessage.getString("PackJarAction.fileNotFound");
					}
				}
				else
				{
					bFound = false;
					msg = DuetPluginMessage.getString("PackJarAction.fileNotFound");
				}
			}
			else {
				msg = DuetPluginMessage.getString("PackJarAction.invalidSelMeg");
				bFound = false;
			}
		} catch (JavaModelException e) {
			DuetModulePlugin.logException(e);
		} catch (CoreException e) {
			DuetModulePlugin.logException(e);
		}

		if (!bFound) {
			MessageBox dialog =
					new MessageBox(DuetModulePlugin.getActiveWorkbenchWindow().getShell(),
						 SWT.ICON_WARNING | SWT.OK | SWT.APPLICATION_MODAL);
			dialog.setMessage(msg);
			dialog.setText(DuetPluginMessage.getString("PackJarAction.NetLinx"));
			dialog.open();
			return null;
		}

		return project;
	}

	/**
	 * Runs at the start of every execute so that values from an earlier run cannot be compared in
	 * this one. Using "" rather than null also keeps the equals calls in validateNetLinxStub from
	 * failing on fields the manifest did not set.
	 */
	private void clearVariable() {
		fBundleName = "";
		fBundleVersion = "";
		fDeviceCategory = "";
		fDeviceMake = "";
		fDeviceModel = "";
		fDeviceSDKClass = "";
		fDeviceRevision = "";
		fDeviceClass = "";
	}


	/**
	 * Handler entry point. Only the first selected element is used, and it must be a Java element
	 * or a workspace resource. processPackModule reports its own failures, so msg is set here only
	 * for a bad or empty selection. Returns null as the command result.
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {
        IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);

        
        ISelection selection = HandlerUtil.getCurrentSelection(event);


		String msg = "";
		PackBundleWizard wizard =null;

		if (DuetModulePlugin
				.getDefault().isDebugging()) {
			System.out.println("AMXPlugin: PackJarAction run");
		}

		IWorkbenchWindow tempWindow = window;
		IWorkbench wb = null;
		// When the event carries no window, the workbench's active window is used instead, because
		// the error dialog below needs a shell.
		if (tempWindow == null) {
		   wb = PlatformUI.getWorkbench();
		   tempWindow = wb.getActiveWorkbenchWindow();
		} else {
			wb = window.getWorkbench();
		}

		clearVariable();

		if (!selection.isEmpty() && selection instanceof IStructuredSelection) {
			IStructuredSelection structuredSelection =  (IStructuredSelection) selection;
			Object object = structuredSelection.getFirstElement();
			if (object instanceof IJavaElement || object instanceof IResource) {
				processPackModule(object, event);
			} else {
				msg = DuetPluginMessage.getString("PackJarAction.invalidSelMeg");
			}
		}
		else {
			msg = DuetPluginMessage.getString("PackJarAction.invalidSelMeg");
		}

		if (msg != null && msg.length() > 0) {
			MessageBox dialog =
						new MessageBox(tempWindow.getShell(),
						 SWT.ICON_ERROR | SWT.OK);
			dialog.setMessage(msg);
			dialog.setText(DuetPluginMessage.getString("PackJarAction.errorTitle"));
			dialog.open();
		}
		return null;
	}

	/**
	 * The checks below run in sequence, each returning early on failure. The token check comes
	 * first because it also yields the project that the wizard is initialised with.
	 */
	public void processPackModule(Object object, ExecutionEvent event) {
        IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);

        IProject project = checkTokenFileExist(object);
		if (project == null)
			return;

		//prompt user to save open editors
		if (!PlatformUI.getWorkbench().saveAllEditors(true))
			return;

		// A false save-state flag stops packing, but the flag is first set back to true, so it is
		// true after either branch and the next run is not blocked by it.
		if (!DuetFormEditor.getSaveState()) {
			DuetFormEditor.setSaveState(true);
			return;
		} else {
			DuetFormEditor.setSaveState(true);
		}

		if (!checkExportPackage(object))
			return;

		IWorkbenchWindow tempWindow = window;
		IWorkbench wb = null;
		if (tempWindow == null) {
		   wb = PlatformUI.getWorkbench();
		   tempWindow = wb.getActiveWorkbenchWindow();
		} else {
			wb = window.getWorkbench();
		}

		//check manifest and NetLinx stub are in sync
		if (!validateSynchronization(object, tempWindow)) {
			return;
		}

		//check device class exist
		if (!validateDeviceClass(object, tempWindow)) {
			return;
		}

		//display wizard
		PackBundleWizard wizard = new PackBundleWizard(null, "");
		wizard.init(wb, project);
		WizardDialog dialog =
				new WizardDialog(tempWindow.getShell(), wizard);
		dialog.open();
	}





	/**
	 * Collects the package names from Export-Package, with any attributes after ';' dropped. If
	 * the manifest is open in a ModuleManifestEditor with a file input and a model, the editor's
	 * model is read; otherwise the file is read from disk. The result is empty, never null, when
	 * neither source has the attribute or reading fails.
	 */
	private List<String> getManifestExportPackageList(IProject project) {
		List<String> names = new ArrayList<String>();
		boolean bFoundEditor = false;
		// The editor is looked up by a workspace-relative name built from the project name, while
		// the disk read below builds an absolute path from the project location.
		String manifestName =  project.getName() + DuetUtility.FILESEP + DuetUtility.META_INF +
				DuetUtility.FILESEP + DuetUtility.MANIFEST_FILE + DuetUtility.MANIFEST_EXT;
		IEditorPart editor = DuetUtility.getEditors(manifestName);
		if (editor != null && editor instanceof ModuleManifestEditor) {
			ModuleManifestEditor manifestEditor = (ModuleManifestEditor)editor;
			IEditorInput input = editor.getEditorInput();
			if (input instanceof IFileEditorInput) {
				IManifestModel model = (IManifestModel)manifestEditor.getAggregateModel();
				if (model != null) {
					bFoundEditor = true;
					IManifest manifest = model.getManifest();
					IManifestEntry entry = manifest.getEntry("Export-Package");
					if (entry != null) {
						String[] tokens = entry.getTokens();
						for (String token : tokens) {
							// Editor tokens are reduced by ManifestEntry.parseToken1; the disk
							// branch uses this class's parseToken instead.
							names.add(ManifestEntry.parseToken1(token));
					   }
					}
				}
			}
		}

		if (!bFoundEditor) {
			//read manifest
			String strFile = project.getLocation().toOSString() + DuetUtility.FILESEP  +
				DuetUtility.META_INF + DuetUtility.FILESEP  + DuetUtility.MANIFEST_FILE + DuetUtility.MANIFEST_EXT;
			FileInputStream fis = null;
			InputStreamReader isr = null;
			try {
				File file = new File(strFile);
				if (file.exists()) {
					fis = new FileInputStream(strFile);
					isr = new InputStreamReader(fis, "UTF-8");
					ManifestFile current = new ManifestFile(isr);
					Enumeration<String> keys = current.getMainSection().getAttributeKeys();
					// The keys are scanned for the attribute whose name is exactly
					// "Export-Package"; the loop breaks after the first match.
					while(keys.hasMoreElements()) {
					 String key = keys.nextElement();
					 String name = current.getMainSection().getAttribute(key).getName();
					 if (name.equals("Export-Package")) {
						 ManifestFile.Attribute attr = current.getMainSection().getAttribute(name);
						 String value = attr.getValue();
						 // The value is split on commas, and each piece is trimmed and cut at ';'.
						 // For example, "com.a.b;version=1.0, com.c" gives ["com.a.b", "com.c"].
						 StringTokenizer stok = new StringTokenizer(value, ",");
						 while(stok.hasMoreTokens()) {
							 String token = stok.nextToken();
							 token = token.trim();
							 names.add(parseToken(token));
						 }
						 break;
					 }
					}
				}
			}
			catch(IOException e) {
				DuetModulePlugin.logException(e);
			} catch (ManifestException e) {
				DuetModulePlugin.logException(e);
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						DuetModulePlugin.logException(e);
					}
				}
				if (isr != null) {
					try {
						isr.close();
					} catch (IOException e) {
						DuetModulePlugin.logException(e);
					}
				}
			}
		}
		return names;
	}

	/**
	 * For a nested type, returns the enclosing type's dotted fully qualified name; for a top-level
	 * type, returns its package name. For example, com.x.Outer.Inner gives "com.x.Outer" and
	 * com.x.Dev gives "com.x".
	 */
	private String getTypeContainerName(IType type) {
		IType outerType= type.getDeclaringType();
		if (outerType != null) {
			return outerType.getFullyQualifiedName('.');
		} else {
			return type.getPackageFragment().getElementName();
		}
	}

	/**
	 * True only when the project's DEVICE_QUALIFIER property is set, the type it names can be
	 * found in the Java project, and that type's container name equals name exactly; every other
	 * case, including a CoreException, gives false.
	 */
	private boolean isDeviceClassPackage(IJavaProject javaProject, String name ) {
		try {
			QualifiedName qualifiedname =
					new QualifiedName(DuetUtility.AMX_QUALIFIER, DuetUtility.DEVICE_QUALIFIER);
			IProject project = javaProject.getProject();
			String deviceClass = project.getPersistentProperty(qualifiedname);
			if (deviceClass != null && deviceClass.length() > 0) {
				IType deviceType = javaProject.findType(deviceClass);
				if (deviceType == null)
					return false;

				String strPackageName = getTypeContainerName(deviceType);
				if (!name.equals(strPackageName)) {
					return false;
				}
			} else {
				return false;
			}
		} catch (CoreException e) {
			DuetModulePlugin.logException(e);
			return false;
		}
		return true;
	}

	/**
	 * Looks only at the package fragment roots of the first source entry on the raw classpath. Of
	 * their packages, only the one holding the device class, and only if it is not the default
	 * package and contains Java resources, must appear in names. Every other package is ignored,
	 * and a CoreException yields true.
	 */
	private boolean isPackageExported(IJavaProject project, List<String> names) {
		try {
			IPackageFragmentRoot[] roots = null;
			IClasspathEntry[] entries = project.getRawClasspath();
			for (IClasspathEntry entry: entries) {
				// The break means any further source folders are not examined.
				if (entry.getEntryKind() == IClasspathEntry.CPE_SOURCE) {
					roots = project.findPackageFragmentRoots(entry);
					break;
				}
			}
			if (roots != null) {
				for (IPackageFragmentRoot root : roots) {
					IJavaElement[] children = root.getChildren();
					for (IJavaElement element : children) {
						if ( element instanceof IPackageFragment) {
							IPackageFragment fragment = ( IPackageFragment)element;
							String packageName = fragment.getElementName();
							// isDeviceClassPackage reads the persistent property and searches for
							// the type again for every package in the loop.
							if (isDeviceClassPackage(project, packageName)) {
								if (!fragment.isDefaultPackage() &&
										fragment.containsJavaResources()) {
									if (! names.contains(fragment.getElementName())) {
										return false;
									}
								}
							}
						}
					}
				}
			}
		} catch (CoreException e) {
			DuetModulePlugin.logException(e);
		}
		return true;
	}

	/**
	 * Keeps the text before the first ';', trimmed. "com.a ;version=1" gives "com.a", and an empty
	 * token gives "".
	 */
	private String parseToken(String token) {
		String value = "";
		StringTokenizer st = new StringTokenizer(token, ";");
		if (st.hasMoreTokens()) {
			value = st.nextToken();
		}
		return value.trim();
	}

	/**
	 * Stops packing with an error dialog (OK only) when DuetUtility.findDeviceClassFromProject
	 * returns null. A CoreException while resolving the project returns true.
	 */
	private boolean validateDeviceClass(Object object, IWorkbenchWindow window) {
		IProject project = null;
		try {
			if (object instanceof IJavaElement) {
				IJavaElement element = (IJavaElement)object;
				project = (IProject) element.getJavaProject().getCorrespondingResource();
			}

			else if (object instanceof IResource) {
				IResource element = (IResource) object;
				project = element.getProject();
			}
		} catch (CoreException e) {
			DuetModulePlugin.logException(e);
			return true;
		}

		String strMessage = null;
		String deviceClass = DuetUtility.findDeviceClassFromProject(project);
		if (deviceClass == null) {
			strMessage = DuetPluginMessage.getString("PackJarAction.invalidDeviceClasse");
			MessageBox dialog =
					new MessageBox(window.getShell(), SWT.ICON_ERROR |
						SWT.OK | SWT.APPLICATION_MODAL);
			dialog.setMessage(strMessage);
			dialog.setText(DuetPluginMessage.getString("PackJarAction.invalidDeviceClassTitle"));
			dialog.open();
			return false;
		}
		return true;
	}

	/**
	 * Validate manifest file
	 * @return true if packing should continue
	 */
	public boolean validateManifestFile(IProject project, IWorkbenchWindow window) {
		String strMessage = ManifestFile.validateManifestFile(project);
		if (strMessage.length() > 0) {
			strMessage += " " + DuetPluginMessage.getString("PackJarAction.regenerate");
			MessageBox dialog =
					new MessageBox(window.getShell(), SWT.ICON_WARNING |
						SWT.YES | SWT.NO | SWT.APPLICATION_MODAL);
			dialog.setMessage(strMessage);
			dialog.setText(DuetPluginMessage.getString("PackJarAction.manifest"));
			int nReturn = dialog.open();
			if (nReturn == SWT.YES) {
				return true;
			} else
				return false;
		}
		return true;
	}

	/**
	 * Validate NetLinx stub code match manifest data
	 * @param project
	 * @return true if packing should continue
	 */
    private boolean validateNetLinxStub(IProject project, IWorkbenchWindow window) {
	    BufferedReader reader =  null;
	    String strMessage = "";
	    String strFile = "";
	    int index = -1;
	    boolean bReturn = true;


	    try {
			QualifiedName key =
					new QualifiedName(DuetUtility.AMX_QUALIFIER, DuetUtility.NETLINX_QUALIFIER);
			strFile = project.getPersistentProperty(key);

			if (strFile == null || strFile.length() == 0) {
				key =
					new QualifiedName(DuetUtility.AMX_QUALIFIER, DuetUtility.BUNDLE_QUALIFIER);
				strFile = project.getPersistentProperty(key);
			}

			if (strFile == null || strFile.length() == 0) {
				strFile = findNetLinxFileInProject(project);
			}

			IFile fFile = null;
			if ( strFile!= null && strFile.length() != 0) {
				// The name is resolved relative to the project root; fFile is non-null whenever
				// strMessage is still empty below.
				strFile += DuetUtility.NETLINX_EX;
				fFile = project.getFile(strFile);
				if (!fFile.exists()) {
					strMessage = DuetPluginMessage.getFormattedString("PackJarAction.NetLinxnotexist", strFile);
				}
			}
			else {
				strMessage = DuetPluginMessage.getString("PackJarAction.fileNotExist");
			}

			if (strMessage.length() == 0) {
				String location = fFile.getLocation().toOSString();
				StringBuffer buffer = new StringBuffer();
				char[] part = new char[2048];
				int read = 0;
				// The file is read in 2048-character chunks with the platform default charset, not
				// UTF-8 as the manifest is read.
				reader = new BufferedReader( new InputStreamReader( new FileInputStream(location)));
				while ((read = reader.read(part)) != -1) {
					buffer.append(part, 0, read);
				}

				if (buffer != null) {
					String content = buffer.toString();
					// The first check takes the text between the first and second single quotes in
					// the file and compares it, trimmed and case-sensitively, with Bundle-Name.
					index = content.indexOf(SINGLE_QUOTO);
					String strTemp = content.substring(index +1);
					strTemp = strTemp.substring(0, strTemp.indexOf(SINGLE_QUOTO));
					//compare name
					if (!fBundleName.equals(strTemp.trim())) {
						strMessage =
								DuetPluginMessage.getString("PackJarAction.nameNotMatch");
					}

					//Module
					if (strMessage.length() == 0) {
						// Each key check uses the first occurrence of the key in the text and
						// takes the text after the next '=' up to the next quote. For example,
						// "Bundle-Version=1.0.0'" yields "1.0.0", which is then trimmed.
						index = content.indexOf("Duet-Module");
						if (index > -1) {
							strTemp = content.substring(index);
							strTemp = strTemp.substring(strTemp.indexOf("=")+1,
									strTemp.indexOf(SINGLE_QUOTO));
							if (!fBundleName.equals(strTemp.trim())) {
								strMessage =
										DuetPluginMessage.getString("PackJarAction.nameNotMatch");
							}
						} else {
							strMessage =
									DuetPluginMessage.getString("PackJarAction.noModule");
						}
					}

					//Bundle-Version
					if (strMessage.length() == 0) {
						index = content.indexOf("Bundle-Version");
						if (index > -1) {
							strTemp = content.substring(index);
							strTemp = strTemp.substring(strTemp.indexOf("=")+1,
									strTemp.indexOf(SINGLE_QUOTO));
							//compare version
							if (!fBundleVersion.equals(strTemp.trim())) {
								strMessage =
										DuetPluginMessage.getString("PackJarAction.versionNotMatch");
							}
						} else {
							strMessage =
									DuetPluginMessage.getString("PackJarAction.noVersion");
						}
					}

					//Device-Category
					if (strMessage.length() == 0) {
						index = content.indexOf("Device-Category");
						if (index > -1) {
							strTemp = content.substring(index);
							strTemp = strTemp.substring(strTemp.indexOf("=")+1,
									strTemp.indexOf(SINGLE_QUOTO));
							strTemp = StringUtils.trim(strTemp);
							// Compares the category trimmed and ignoring case, unlike the other
							// fields, which must match exactly.
							if (StringUtils.notEqualsIgnoreCase(fDeviceCategory, strTemp)) {
								// The stub may leave out the RS-232 part of the category. A
								// manifest value "Switcher,RS-232" is lower-cased to
								// "switcher,rs-232", loses "rs-232" to give "switcher,", then
								// loses the trailing comma to give "switcher". That equals a stub
								// value "Switcher" when case is ignored; any other difference is a
								// mismatch.
								String tm = StringUtils.remove(fDeviceCategory.toLowerCase(), "rs-232");
								if (StringUtils.endsWith(tm, ",")) {
									tm = StringUtils.removeEnd(tm, ",").trim();
								}
								if (StringUtils.notEqualsIgnoreCase(strTemp, tm)) {
									strMessage =
										DuetPluginMessage.getString("PackJarAction.categoryNotMatch");
								}
							}
						} else {
							strMessage =
									DuetPluginMessage.getString("PackJarAction.noCategory");
						}
					}

					//Device-Make
					if (strMessage.length() == 0) {
						index = content.indexOf("Device-Make");
						if (index > -1) {
							strTemp = content.substring(content.indexOf(
									"Device-Make"));
							strTemp = strTemp.substring(strTemp.indexOf("=")+1,
									strTemp.indexOf(SINGLE_QUOTO));
							//compare make
							if (!fDeviceMake.equals(strTemp.trim())) {
								strMessage =
										DuetPluginMessage.getString("PackJarAction.makeNotMatch");
							}
						} else {
							strMessage =
									DuetPluginMessage.getString("PackJarAction.noMake");
						}
					}

					//Device-Model
					if (strMessage.length() == 0) {
						index = content.indexOf("Device-Model");
						if (index > -1) {
							strTemp = content.substring(index);
							strTemp = strTemp.substring(strTemp.indexOf("=")+1,
									strTemp.indexOf(SINGLE_QUOTO));
							//compare model
							if (!fDeviceModel.equals(strTemp.trim())) {
								strMessage =
										DuetPluginMessage.getString("PackJarAction.modelNotMatch");
							}
						} else {
							strMessage =
									DuetPluginMessage.getString("PackJarAction.noModel");
						}
					}

					//Device-SDKClass
					if (strMessage.length() == 0) {
						index = content.indexOf("Device-SDKClass");
						if (index > -1) {
							strTemp = content.substring(index);
							strTemp = strTemp.substring(strTemp.indexOf("=")+1,
									strTemp.indexOf(SINGLE_QUOTO));
							//compare SDK class
							if (!fDeviceSDKClass.equals(strTemp.trim())) {
								strMessage =
										DuetPluginMessage.getString("PackJarAction.sdkClassNotMatch");
							}
						} else {
							strMessage =
									DuetPluginMessage.getString("PackJarAction.noDeviceSDK");
						}
					}

					//Device-Revision
					if (strMessage.length() == 0 && fDeviceRevision !=null &&
						fDeviceRevision.length() > 0) {
						index = content.indexOf("Device-Revision");
						if (index > -1) {
							strTemp = content.substring(index);
							if (strTemp.length() > 0) {
								strTemp = strTemp.substring(strTemp.indexOf("=")+1,
									strTemp.indexOf(SINGLE_QUOTO));
								//compare revision
								if (!fDeviceRevision.equals(strTemp.trim())) {
									strMessage = DuetPluginMessage.getString(
											"PackJarAction.revisionNotMatch");
								}
							}
						} else {
							strMessage =
									DuetPluginMessage.getString("PackJarAction.noDeviceRevision");
						}
					}
				}
			}
	    } catch (CoreException ex) {
			DuetModulePlugin.logException(ex);
			bReturn = false;
		} catch (IOException ex) {
			DuetModulePlugin.logException(ex);
			bReturn = false;
		} catch (Exception e) {
			DuetModulePlugin.logException(e);
			bReturn = false;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ex) {
					DuetModulePlugin.logException(ex);
					bReturn = false;
				}
			}
		}

	    if (!bReturn)
	    	return false;

        // A mismatch is shown as YES/NO with the regenerate text added; YES continues packing
        // despite the mismatch.
        if (strMessage.length() > 0) {
			strMessage += " " + DuetPluginMessage.getString("PackJarAction.regenerate");
        	MessageBox dialog = new MessageBox(window.getShell(),
        			SWT.ICON_WARNING | SWT.YES | SWT.NO | SWT.APPLICATION_MODAL);
        	dialog.setMessage(strMessage);
        	dialog.setText(DuetPluginMessage.getString("PackJarAction.NetLinxStub"));
            int result = dialog.open();
			if (result == SWT.YES) {
				return true;
	        }
			return false;
		}
		return true;
	}

	/**
	 * Validate manifest with NetLinx stub code
	 * @return boolean
	 */
	private boolean validateSynchronization(Object object, IWorkbenchWindow window) {
		IProject project = null;
		try {
			if (object instanceof IJavaElement) {
				IJavaElement element = (IJavaElement)object;
				project = (IProject) element.getJavaProject().getCorrespondingResource();
			}

			else if (object instanceof IResource) {
				IResource element = (IResource) object;
				project = element.getProject();
			}
		} catch (CoreException e) {
			DuetModulePlugin.logException(e);
			return true;
		}

		//read manifest and save value
		String strFile = project.getLocation().toOSString() + DuetUtility.FILESEP  +
				DuetUtility.META_INF + DuetUtility.FILESEP  + DuetUtility.MANIFEST_FILE + DuetUtility.MANIFEST_EXT;
		FileInputStream fis = null;
		InputStreamReader isr = null;
		try {
			File file = new File(strFile);
			if (file.exists()) {
				fis = new FileInputStream(strFile);
				isr = new InputStreamReader(fis, "UTF-8");
				ManifestFile current = new ManifestFile(isr);
				Enumeration<String> keys = current.getMainSection().getAttributeKeys();
				// Each attribute is looked up by its name and matched against eight names; other
				// attributes are ignored, and those absent keep the "" set by clearVariable.
				while(keys.hasMoreElements()) {
				 String key = keys.nextElement();
				 String name = current.getMainSection().getAttribute(key).getName();

				 ManifestFile.Attribute attr =
						 current.getMainSection().getAttribute(name);
				 if (name.equals("Bundle-Name")) {
					 fBundleName = attr.getValue().trim();
				 }
				 else if (name.equals("Bundle-Version")) {
					 fBundleVersion = attr.getValue().trim();
				 }
				 else if (name.equals("Device-Category")) {
					 fDeviceCategory = attr.getValue().trim();
				 }
				 else if (name.equals("Device-Model")) {
					 fDeviceModel = attr.getValue().trim();
				 }
				 else if (name.equals("Device-SDKClass")) {
					 fDeviceSDKClass = attr.getValue().trim();
				 }
				 else if (name.equals("Device-Make")) {
					 fDeviceMake = attr.getValue().trim();
				 }
				 else if (name.equals("Device-Revision")) {
					 fDeviceRevision = attr.getValue().trim();
				 }
				 else if (name.equals("Device-Class")) {
					 fDeviceClass = attr.getValue().trim();
				 }
				}
			}
		}
		catch(IOException e) {
			DuetModulePlugin.logException(e);
		} catch (ManifestException e) {
			DuetModulePlugin.logException(e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					DuetModulePlugin.logException(e);
				}
			}
			if (isr != null) {
				try {
					isr.close();
				} catch (IOException e) {
					DuetModulePlugin.logException(e);
				}
			}
		}


		try {
			// The property is set only when it is currently empty, so an existing device class
			// property is never overwritten by the manifest.
			if (fDeviceClass != null && fDeviceClass.length() > 0 ) {
				QualifiedName qualifiedname =
						new QualifiedName(DuetUtility.AMX_QUALIFIER, DuetUtility.DEVICE_QUALIFIER);
				String deviceClassPersist = project.getPersistentProperty(qualifiedname);
				if (deviceClassPersist == null || deviceClassPersist.length() == 0) {
					project.setPersistentProperty(qualifiedname, fDeviceClass);
				}
			}
		} catch (CoreException e) {
			DuetModulePlugin.logException(e);
		}

		if (!validateManifestFile(project, window)) {
			return false;
		}

		if (!validateNetLinxStub(project, window)) {
			return false;
		}
		return true;
	}
}
