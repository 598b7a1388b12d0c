/*
 * Regenerates a module project for the device revision in its manifest. process resolves a shell,
 * resets the per-run fields and passes the first selected Java element or resource to regenerate,
 * which sets the project and calls processRegenerate. That method reads the manifest from disk
 * into the instance fields and checks the revision. It then renames source packages to carry a
 * ".dr<revision>" suffix, appends the same suffix to the bundle name and validates the manifest
 * values. Last, it writes and compiles the NetLinx stub and updates the manifest, through the open
 * manifest editor when there is one and otherwise by rewriting the file. The fields are shared by
 * every step, so the renames must run before the stub and manifest steps read fDeviceClass,
 * fActivator, fDeviceInterface and fNewPackageName.
 */
package com.evvato.cafeduet.handlers;

import com.evvato.DuetDesignConsole;
import com.evvato.util.cafeduet2.editor.DuetFormEditor;
import com.evvato.util.cafeduet2.editor.IManifestModel;
import com.evvato.util.cafeduet2.jarEncrypt.DuetDevice;
import com.evvato.util.cafeduet2.manifest.FileDependencySection;
import com.evvato.util.cafeduet2.manifest.GeneralSection;
import com.evvato.util.cafeduet2.manifest.ManifestEntry;
import com.evvato.util.cafeduet2.manifest.ManifestException;
import com.evvato.util.cafeduet2.manifest.ManifestFile;
import com.evvato.util.cafeduet2.manifest.ModuleManifestEditor;
import com.evvato.util.cafeduet2.manifest.PackageSection;
import com.evvato.util.cafeduet2.misc.DuetPluginMessage;
import com.evvato.util.cafeduet2.misc.DuetUtility;
import com.evvato.util.cafeduet2.plugin.DuetModulePlugin;
import com.evvato.util.cafeduet2.renamepackage.DuetRenamePackageWizard;
import com.evvato.util.cafeduet2.renamepackage.DuetUserInterfaceStarter;
import com.evvato.util.cafeduet2.wizards.ContentPage;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IRegion;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeHierarchy;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.corext.refactoring.rename.RenamePackageProcessor;
import org.eclipse.jdt.ui.refactoring.RefactoringSaveHelper;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ltk.core.refactoring.participants.RenameRefactoring;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Run state lives in instance fields rather than being passed between methods, so one instance
 * handles one regeneration at a time. The instance itself is handed to the manifest page's
 * regenerate call together with the new package name.
 */
public class RegenerateHandler extends AbstractHandler
{

	/**
	 * Marker that readNetLinxStub looks for in an existing stub. It is this class's own constant;
	 * createInitialNetLinxStub replaces DuetUtility.DUET_PROPERTY in the template instead.
	 */
	private static String DUET_PROPERTY = "DUET_PROPERTIES";
	/**
	 * _AXSFile, _TKOFile, _TKNFile and _SRCFile are derived together from the stub base name by
	 * setNetLinxFile and are never set on their own.
	 */
	private String _AXSFile = "";
	/**
	 * Project persistent property holding the bundle name. setStubFiles uses it as the second
	 * lookup for the stub name, after _netLinxKey.
	 */
	private final QualifiedName _bundleKey = new QualifiedName(DuetUtility.AMX_QUALIFIER, DuetUtility.BUNDLE_QUALIFIER);
	private String _NetLinxFile = "";
	/**
	 * Project persistent property holding the stub base name. After a successful stub write,
	 * generateNetLinxStub sets it and _bundleKey to the suffixed bundle name.
	 */
	private final QualifiedName _netLinxKey = new QualifiedName(DuetUtility.AMX_QUALIFIER, DuetUtility.NETLINX_QUALIFIER);
	private IProject _project = null;
	private String _SRCFile = "";
	private String _TKNFile = "";
	private String _TKOFile = "";
	/**
	 * Manifest values for the current run, read by processRegenerate. Several are rewritten during
	 * the run: fBundleName gets the revision suffix, and the class, activator and interface names
	 * follow a package rename.
	 */
	private String fActivator = "";
	private String fBundleName = "";
	private String fBundleVersion = "";
	private String fBundleManifestVersion = "";
	private String fBundleSymbolicName = "";
	private String fDeviceCategory = "";
	private String fDeviceChannels = "";
	private String fDeviceClass = "";
	private String fDeviceGUID = "";
	private String fDeviceInterface = "";
	private String fDeviceLevels = "";
	private String fDeviceMake = "";
	private String fDeviceModel = "";
	private String fDeviceRevision = "";
	private String fDeviceSDKClass = "";
	private String fDeviceSDKInterface = "";
	/**
	 * Set only by renameDeviceClassPackage, and passed to the manifest page when an editor is
	 * open.
	 */
	private String fNewPackageName = "";

	/**
	 * Replaces the attribute's values with the list's entries, in list order. Each element is cast
	 * to String, so any other element type throws ClassCastException. Every caller passes a
	 * non-empty list.
	 */
	private void AddElementToAttribute(ManifestFile.Attribute att, ArrayList<?> list)
	{

		// Clearing first makes the result a replacement of the values read from the file, not a
		// merge with them.
		att.clear();

		if (att != null && list != null && list.size() > 0)
		{
			for (int i = 0; i < list.size(); i++)
			{
				att.addValue((String) list.get(i));
			}
		}
	}

	/**
	 * Called at the start of every run, so values from a manifest read for another project cannot
	 * carry over. The stub file names are reset separately by setStubFiles.
	 */
	private void clearVariable()
	{
		// regenerate sets the project again from the selection before any step that uses it.
		setProject(null);

		fBundleName = "";
		fBundleVersion = "";
		fBundleManifestVersion = "";
		fBundleSymbolicName = "";
		fDeviceCategory = "";
		fDeviceMake = "";
		fDeviceModel = "";
		fDeviceSDKClass = "";
		fDeviceSDKInterface = "";
		fDeviceRevision = "";
		fActivator = "";
		fDeviceClass = "";
		fDeviceInterface = "";
		fNewPackageName = "";
		fDeviceLevels = "";
		fDeviceChannels = "";
		fDeviceGUID = "";

	}

	/**
	 * Builds a new stub from a template when the project has no existing one. The template is
	 * read, its DuetUtility.DUET_PROPERTY marker is replaced with a generated property array
	 * declaration, and the SAMPLE_MODULE marker is replaced with the bundle name. An IOException
	 * is logged and gives null.
	 */
	private InputStream createInitialNetLinxStub()
	{

		BufferedReader reader = null;
		int read = 0;
		InputStreamReader bis = null;
		StringBuffer buffer = null;
		char[] part = null;

		ByteArrayInputStream inputStream = null;
		try
		{
			buffer = new StringBuffer();
			part = new char[2048];
			read = 0;

			IPath tempPath = DuetModulePlugin.getDefault().getCafeDuetPluginDirectory();

			tempPath = tempPath.append(DuetUtility.NETLINXSTUB_TEMPLATE);

			bis = null;
			// A template file in the plugin directory takes precedence over the entry packaged
			// inside the plugin bundle.
			if (tempPath.toFile().exists())
				bis = new InputStreamReader(new FileInputStream(tempPath.toOSString()));
			else
				bis = new InputStreamReader(DuetModulePlugin.getDefault().getBundle()
						.getEntry(DuetUtility.NETLINXSTUB_TEMPLATE).openStream());
			reader = new BufferedReader(bis);

			// Reads in 2048-char chunks until read returns -1. Decoding uses the platform default
			// charset, and getBytes below encodes with the same charset.
			while ((read = reader.read(part)) != -1)
			{
				buffer.append(part, 0, read);
			}

			String content;
			if (buffer != null)
			{
				content = buffer.toString();

				String newContent;
				StringBuffer tempBuffer = new StringBuffer();

				// The declaration is the DUET_PROPERTIES name, then [rows][width], then an
				// initializer.
				tempBuffer.append(ContentPage.DUET_PROPERTIES);

				// The row count is one of two constants, chosen by whether a GUID line will be
				// written below.
				if (fDeviceGUID.length() > 0)
					tempBuffer.append(ContentPage.BUFFER_SIZE1);
				else
					tempBuffer.append(ContentPage.BUFFER_SIZE2);
				tempBuffer.append("][");

				int maxLen = ContentPage.MAXLEN;

				// The width is the longest written value plus EXTRA_LEN. For example, model
				// "DX100" (5), no SDK class, bundle name "Sample_dr1_0" (12), make "Acme" (4),
				// revision "1.0" (3) and no GUID give 12 + EXTRA_LEN. Category and version lengths
				// are not counted.
				if (fDeviceSDKClass != null && fDeviceSDKClass.length() > 0)
					maxLen = Math.max(fDeviceSDKClass.length(), fDeviceModel.length());
				else
					maxLen = fDeviceModel.length();

				maxLen = Math.max(maxLen, fBundleName.length());
				maxLen = Math.max(maxLen, fDeviceMake.length());
				maxLen = Math.max(maxLen, fDeviceRevision.length());
				maxLen = Math.max(maxLen, fDeviceGUID.length());

				tempBuffer.append(maxLen + ContentPage.EXTRA_LEN);

				// The initializer opens with a single quote and closes with "'\r\n}". All
				// key=value entries between them are joined by CONTENT_RETURN.
				tempBuffer.append("] = \r\n{\r\n\t'" + ContentPage.PHYSICAL_DEVICE + ContentPage.CONTENT_RETURN
						+ ContentPage.DUET_DEVICE + ContentPage.CONTENT_RETURN + ContentPage.DUET_MODULE);
				tempBuffer.append(fBundleName);
				tempBuffer.append(ContentPage.CONTENT_RETURN + ManifestEntry.BUNDLE_VERSION + DuetUtility.EQUAL_SIGN);
				tempBuffer.append(fBundleVersion);
				tempBuffer.append(ContentPage.CONTENT_RETURN + ManifestEntry.DEVICE_CATEGORY + DuetUtility.EQUAL_SIGN);
				// Only the category is lowercased; every other value is written as stored in the
				// fields.
				tempBuffer.append(fDeviceCategory.toLowerCase());
				tempBuffer.append(ContentPage.CONTENT_RETURN + ManifestEntry.DEVICE_MAKE + DuetUtility.EQUAL_SIGN);
				tempBuffer.append(fDeviceMake);
				tempBuffer.append(ContentPage.CONTENT_RETURN + ManifestEntry.DEVICE_MODEL + DuetUtility.EQUAL_SIGN);
				tempBuffer.append(fDeviceModel);
				// SDK class, revision and GUID lines appear only when the value is non-empty. The
				// GUID test matches the row-count choice made above.
				if (fDeviceSDKClass != null && fDeviceSDKClass.length() > 0)
				{
					tempBuffer.append(ContentPage.CONTENT_RETURN + ManifestEntry.DEVICE_SDKCLASS + DuetUtility.EQUAL_SIGN);
					tempBuffer.append(fDeviceSDKClass);
				}
				if (fDeviceRevision.length() > 0)
				{
					tempBuffer.append(ContentPage.CONTENT_RETURN + ManifestEntry.DEVICE_REVISION + DuetUtility.EQUAL_SIGN);
					tempBuffer.append(fDeviceRevision);
				}
				if (fDeviceGUID != null && fDeviceGUID.length() > 0)
				{
					tempBuffer.append(ContentPage.CONTENT_RETURN + ManifestEntry.DEVICE_GUID + DuetUtility.EQUAL_SIGN);
					tempBuffer.append(fDeviceGUID);
				}
				tempBuffer.append("'\r\n}");

				// Both the markers and the inserted values are taken literally, so a '$' or '\'
				// in a value is written as it is.
				newContent = content.replace(DuetUtility.DUET_PROPERTY, tempBuffer.toString());
				content = newContent.replace(DuetUtility.SAMPLE_MODULE, fBundleName);

				// On this path the returned stream is the only copy of the content.
				// generateNetLinxStub creates the file from it and closes it.
				inputStream = new ByteArrayInputStream(content.getBytes());
			}
		}
		catch (IOException ex)
		{
			DuetModulePlugin.logException(ex);
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (IOException ex)
				{
					DuetModulePlugin.logException(ex);
				}
			}
		}

		// Null after a read failure, in which case generateNetLinxStub creates no file and leaves
		// the project properties unchanged.
		return inputStream;
	}

	/**
	 * Returns null on every path; the work and its error dialogs happen in process.
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		process(event);
		return (null);
	}

	/**
	 * Acts only on the first element of a non-empty structured selection, and only if it is an
	 * IJavaElement or IResource. Any other element type shows an error dialog. An empty or
	 * unstructured selection does nothing.
	 */
	public void process(ExecutionEvent event)
	{
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);
		ISelection selection = HandlerUtil.getCurrentSelection(event);

		if (DuetModulePlugin.getDefault().isDebugging())
			DuetDesignConsole.postConsoleMessage("AMXPlugin: RegenerateAction run");

		{
			IWorkbenchWindow tempWindow = window;

			IWorkbench wb = null;
			Shell shell = null;

			// When the event carries no window, the active workbench window supplies the shell.
			if (tempWindow == null)
			{
				wb = PlatformUI.getWorkbench();
				tempWindow = wb.getActiveWorkbenchWindow();
			}
			else
			{
				wb = window.getWorkbench();
			}

			shell = tempWindow.getShell();

			// Field reset happens before the selection checks, so every run starts from empty
			// values even if it stops early.
			clearVariable();

			if (!selection.isEmpty() && (selection instanceof IStructuredSelection))
			{
				IStructuredSelection structuredSelection = (IStructuredSelection) selection;

				Object object = structuredSelection.getFirstElement();

				if ((object instanceof IJavaElement) || (object instanceof IResource))
				{

					// If the user cancels the save prompt, saveAllEditors returns false and
					// nothing happens.
					if (PlatformUI.getWorkbench().saveAllEditors(true))
					{
						// When the editor save flag is false, this run only sets it back to true
						// and does nothing else, so the next invocation proceeds to regenerate.
						if (DuetFormEditor.getSaveState())
						{
							DuetFormEditor.setSaveState(true);
							regenerate(object, shell, window);
						}
						else
						{
							DuetFormEditor.setSaveState(true);
						}
					}
				}
				else
				{
					MessageBox dialog = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);

					dialog.setMessage(DuetPluginMessage.getString("PackJarAction.invalidSelMeg"));
					dialog.setText(DuetPluginMessage.getString("Regenerate.invalidSel"));
					dialog.open();
				}
			}
		}
	}

	/**
	 * Writes the stub under the new name, fBundleName plus NETLINX_EX. An existing stub, found
	 * through the project properties, is rewritten: its old file is deleted when the name changed,
	 * and the old compiled outputs are removed. Without one, a new stub is created from the
	 * template. Then the properties are updated, the stub names are refreshed and the compiler is
	 * launched on the new file. Errors are only logged.
	 */
	private void generateNetLinxStub()
	{

		boolean bSameFile = false;

		IFile fNewFile;
		String strNewFile;
		String strNewLocation = null;
		InputStream stream = null;

		// Fills _NetLinxFile and the derived output names with the previous stub's name before
		// fFile is resolved from it.
		setStubFiles();

		try
		{
			// When no stub name was found, getNetLinxFile() is empty and this names a file called
			// only NETLINX_EX. The template path is taken unless such a file exists.
			IFile fFile = getProject().getFile(getNetLinxFile().concat(DuetUtility.NETLINX_EX));

			strNewFile = fBundleName.concat(DuetUtility.NETLINX_EX);
			fNewFile = getProject().getFile(strNewFile);
			// strNewLocation is kept for the existence check and the compiler launch at the end.
			strNewLocation = fNewFile.getLocation().toOSString();

			if ((fFile != null) && fFile.exists())
			{
				String location;

				// The comparison ignores case. For example, old "sample_dr1_0" and new
				// "Sample_dr1_0" count as the same file, so the old one is not deleted after the
				// new content is written.
				bSameFile = (getNetLinxFile() != null) && (getNetLinxFile().length() > 0)
						&& (getNetLinxFile().concat(DuetUtility.NETLINX_EX).equalsIgnoreCase(strNewFile));
				location = fFile.getLocation().toOSString();
				stream = readNetLinxStub(location);
				if (stream != null)
				{
					if (!fNewFile.exists())
					{
						fNewFile.create(stream, false, null);
					}
					else
					{
						// force=true writes even if the workspace is out of sync with disk;
						// keepHistory=true keeps the previous content in local history.
						fNewFile.setContents(stream, true, true, null);
					}
					stream.close();
				}

				// The old file is deleted only when new content was produced and the name differs.
				// If reading the old stub failed, it stays in place.
				if (!bSameFile && stream != null)
				{
					fFile.delete(true, false, null);
				}

				// Remove the compiled outputs of the previous stub
				if (getNetLinxFile() != null && getNetLinxFile().length() > 0)
				{
					// These names come from the first setStubFiles call, so they name the outputs
					// of the old stub, not the new one.
					fFile = getProject().getFile(getTKOFile());
					if (fFile.exists())
					{
						fFile.delete(true, false, null);
					}
					fFile = getProject().getFile(getTKNFile());
					if (fFile.exists())
					{
						fFile.delete(true, false, null);
					}
					fFile = getProject().getFile(getSRCFile());
					if (fFile.exists())
					{
						fFile.delete(true, false, null);
					}

				}
			}
			else
			{
				stream = createInitialNetLinxStub();
				if (stream != null)
				{
					fNewFile.create(stream, false, null);
					stream.close();
				}
			}

			// Both keys receive the suffixed bundle name only when a stream was produced. The next
			// setStubFiles therefore finds the new stub through _netLinxKey.
			if ((stream != null) && (_bundleKey != null))
			{
				getProject().setPersistentProperty(_bundleKey, fBundleName);
			}
			if ((stream != null) && (_netLinxKey != null))
			{
				getProject().setPersistentProperty(_netLinxKey, fBundleName);
			}
			// isCompliedComplete checks the files of the stub just written, not the old one.
			setStubFiles();

			// Checks the file on disk, so the compiler runs whenever the new stub file exists,
			// whether or not this run wrote it.
			File tempFile = new File(strNewLocation);
			if (tempFile.exists())
			{
				DuetModulePlugin.getDefault().launchNetLinxCompiler(strNewLocation);
			}
		}
		catch (CoreException ex)
		{
			DuetModulePlugin.logException(ex);
		}
		catch (IOException ex)
		{
			DuetModulePlugin.logException(ex);
		}

	}

	/**
	 * Returns fActivator unchanged when it names a type the project resolves. Otherwise it finds
	 * ACTIVATOR_PARENT, looks at its subtypes within the project's source roots, and takes the
	 * first one whose name differs from the parent. That name is stored back into fActivator. Null
	 * when the parent is missing, no subtype qualifies, or a CoreException is logged.
	 */
	public String getActivator(IJavaProject javaproject)
	{

		try
		{
			IType type = javaproject.findType(fActivator);

			if (type != null)
			{
				return fActivator;
			}

			// Limiting the region to K_SOURCE roots means only types defined in the project's own
			// sources, not in libraries, can be chosen.
			IRegion region = JavaCore.newRegion();

			IPackageFragmentRoot[] roots = javaproject.getAllPackageFragmentRoots();

			for (IPackageFragmentRoot root : roots)
			{
				if (root.getKind() == IPackageFragmentRoot.K_SOURCE)
					region.add(root);
			}
			type = javaproject.findType(DuetUtility.ACTIVATOR_PARENT);
			if (type == null)
			{
				return null;
			}

			ITypeHierarchy typeHierarchy = javaproject.newTypeHierarchy(type, region, null);

			if (typeHierarchy == null)
			{
				return null;
			}

			IType[] types = typeHierarchy.getAllSubtypes(type);

			if (types == null)
			{
				return null;
			}

			// When several subtypes exist, the order of the getAllSubtypes array decides which one
			// wins.
			for (IType candidate : types)
			{
				if (!candidate.getFullyQualifiedName().equals(DuetUtility.ACTIVATOR_PARENT))
				{
					fActivator = candidate.getFullyQualifiedName();
					return fActivator;
				}
			}
		}
		catch (CoreException e)
		{
			DuetModulePlugin.logException(e);
		}

		return null;
	}

	public String getAXSFile()
	{
		return _AXSFile;
	}

	/**
	 * Keeps the manifest value only when it parses as an int in 255..65535 inclusive. For example,
	 * "255" and "1000" are kept, while "254", "65536", "abc" or empty become
	 * DEVICE_CHANNEL_DEFAULT. The field itself is overwritten, so later reads see the normalized
	 * value.
	 */
	public String getDeviceChannels()
	{

		if ((fDeviceChannels != null) && (fDeviceChannels.length() > 0))
		{
			boolean bResult = true;
			try
			{
				int nTemp = Integer.parseInt(fDeviceChannels);
				if ((nTemp < 255) || (nTemp > 65535))
				{
					bResult = false;
				}
			}
			catch (Exception ex)
			{
				bResult = false;
			}

			if (!bResult)
			{
				fDeviceChannels = ContentPage.DEVICE_CHANNEL_DEFAULT;
			}
		}
		else
		{
			fDeviceChannels = ContentPage.DEVICE_CHANNEL_DEFAULT;
		}

		return fDeviceChannels;
	}

	/**
	 * Same search as getActivator, but rooted at fDeviceSDKClass. The first subtype found is taken
	 * with no name filter, and the result is stored in fDeviceClass. Null when the SDK class does
	 * not resolve or it has no subtypes in the source roots.
	 */
	public String getDeviceClass(IJavaProject javaproject)
	{

		try
		{
			IType type = javaproject.findType(fDeviceClass);

			if (type != null)
			{
				return fDeviceClass;
			}

			IRegion region = JavaCore.newRegion();

			IPackageFragmentRoot[] roots = javaproject.getAllPackageFragmentRoots();
			for (IPackageFragmentRoot root : roots)
			{
				if (root.getKind() == IPackageFragmentRoot.K_SOURCE)
					region.add(root);
			}
			type = javaproject.findType(fDeviceSDKClass);
			if (type == null)
			{
				return null;
			}

			ITypeHierarchy typeHierarchy = javaproject.newTypeHierarchy(type, region, null);
			if (typeHierarchy == null)
			{
				return null;
			}

			IType[] types = typeHierarchy.getAllSubtypes(type);
			if (types == null)
			{
				return null;
			}

			if (types.length > 0)
			{
				fDeviceClass = types[0].getFullyQualifiedName();
				return fDeviceClass;
			}
		}
		catch (CoreException e)
		{
			DuetModulePlugin.logException(e);
		}

		return null;
	}

	/**
	 * Follows a chain in which every missing link gives null. It goes from the device class to its
	 * superclass, then to the superclass's first super-interface, then to that interface's
	 * subtypes in the source roots. The first subtype that is itself an interface is stored in
	 * fDeviceInterface. updateManifestFile calls getDeviceClass first, so the fDeviceClass used
	 * here may already have been resolved there.
	 */
	public String getDeviceInterface(IJavaProject javaproject)
	{

		try
		{
			IType type = javaproject.findType(fDeviceInterface);

			if (type != null)
			{
				return fDeviceInterface;
			}

			if ((fDeviceClass == null) || (fDeviceClass.length() <= 0))
			{
				return null;
			}

			type = javaproject.findType(fDeviceClass);
			if (type == null)
			{
				return null;
			}

			// The superclass name may be unqualified in source, so it is resolved against the
			// device type's context before findType.
			String superClass = DuetUtility.getFullyQualifiedName(type, type.getSuperclassName());
			if ((superClass == null) || (superClass.length() <= 0))
			{
				return null;
			}

			IType superClassType = javaproject.findType(superClass);
			if (superClassType == null)
			{
				return null;
			}

			String[] interfaceNames = superClassType.getSuperInterfaceNames();
			if ((interfaceNames == null) || (interfaceNames.length <= 0))
			{
				return null;
			}

			IRegion region = JavaCore.newRegion();

			IPackageFragmentRoot[] roots = javaproject.getAllPackageFragmentRoots();
			for (IPackageFragmentRoot root : roots)
			{
				if (root.getKind() == IPackageFragmentRoot.K_SOURCE)
					region.add(root);
			}

			type = javaproject.findType(interfaceNames[0]);
			if (type == null)
			{
				return null;
			}

			ITypeHierarchy typeHierarchy = javaproject.newTypeHierarchy(type, region, null);
			if (typeHierarchy == null)
			{
				return null;
			}

			IType[] types = typeHierarchy.getAllSubtypes(type);
			if (types == null)
			{
				return null;
			}

			for (IType candidate : types)
			{
				if (candidate.isInterface())
				{
					fDeviceInterface = candidate.getFullyQualifiedName();

					return fDeviceInterface;
				}
			}
		}
		catch (CoreException e)
		{
			DuetModulePlugin.logException(e);
		}

		return null;
	}

	/**
	 * An existing value is checked against the SDK class, and any non-empty validation message
	 * replaces it with that class's default levels. An empty value also gets the default. The
	 * field keeps the result.
	 */
	public String getDeviceLevels()
	{

		if ((fDeviceLevels != null) && (fDeviceLevels.length() > 0))
		{
			String strMessage = GeneralSection.validateDeviceLevels(fDeviceSDKClass, fDeviceLevels);
			if (strMessage.length() > 0)
			{
				fDeviceLevels = GeneralSection.getDeviceLevels(fDeviceSDKClass);
			}
		}
		else
		{
			fDeviceLevels = GeneralSection.getDeviceLevels(fDeviceSDKClass);
		}

		return fDeviceLevels;

	}

	private String getNetLinxFile()
	{
		return _NetLinxFile;
	}

	public IProject getProject()
	{
		return _project;
	}

	public String getSRCFile()
	{
		return _SRCFile;
	}

	public String getTKNFile()
	{
		return _TKNFile;
	}

	public String getTKOFile()
	{
		return _TKOFile;
	}

	public String getDeviceRevision()
	{
		return fDeviceRevision;
	}

	/**
	 * True only when the AXS, TKO and TKN files for the current stub name all exist in the
	 * project; the SRC file is not checked. Any exception, such as having no project set, gives
	 * false.
	 */
	public boolean isCompliedComplete()
	{

		try
		{
			if (getProject().getFile(getAXSFile()).exists() && getProject().getFile(getTKOFile()).exists()
					&& getProject().getFile(getTKNFile()).exists())
			{
				return true;
			}
			return false;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Runs the regeneration steps in order and stops at the first one that fails. The manifest is
	 * read from disk, which holds current content because process saved all editors beforehand. It
	 * returns true only when the editor page or the file update reports success.
	 */
	private boolean processRegenerate(Shell shell, IWorkbenchWindow window)
	{

		boolean bFoundEditor = false;
		ModuleManifestEditor manifestEditor = null;

		String strFile = "";
		String manifestName = getProject().getName() + DuetUtility.FILESEP + DuetUtility.META_INF + DuetUtility.FILESEP
				+ DuetUtility.MANIFEST_FILE + DuetUtility.MANIFEST_EXT;
		// Looks up an open editor by the workspace-relative manifest path, not by the disk path
		// built below.
		IEditorPart editor = DuetUtility.getEditors(manifestName); // Find the open editor for this file, if
		// it is open.

		if ((editor != null) && (editor instanceof ModuleManifestEditor))
		{
			manifestEditor = (ModuleManifestEditor) editor;
			IEditorInput input = editor.getEditorInput();

			if ((input != null) && (input instanceof IFileEditorInput))
			{
				IManifestModel model = (IManifestModel) manifestEditor.getAggregateModel();
				if (model != null)
				{
					bFoundEditor = true;
				}
			}
		}  

		// If this file does not exist, every field stays empty, and the empty-revision check below
		// stops the run with an error dialog.
		strFile = getProject().getLocation().toOSString() + DuetUtility.FILESEP + DuetUtility.META_INF + DuetUtility.FILESEP
				+ DuetUtility.MANIFEST_FILE + DuetUtility.MANIFEST_EXT;
		FileInputStream fis = null;
		InputStreamReader isr = null;

		try
		{
			File file = new File(strFile);

			if (file.exists())
			{
				fis = new FileInputStream(strFile);
				// The manifest is decoded as UTF-8, unlike the stub files, which use the platform
				// charset.
				isr = new InputStreamReader(fis, "UTF-8");
				ManifestFile current = new ManifestFile(isr);

				// Each attribute is fetched again by its own name and compared with an exact,
				// case-sensitive match. Attributes not listed here leave their fields untouched.
				Enumeration<String> keys = current.getMainSection().getAttributeKeys();
				while (keys.hasMoreElements())
				{
					String key = keys.nextElement();

					String name = current.getMainSection().getAttribute(key).getName();
					ManifestFile.Attribute attr = current.getMainSection().getAttribute(name);

					if (name.equals("Bundle-Name"))
					{
						fBundleName = attr.getValue();
					}
					else if (name.equals("Bundle-Version"))
					{
						fBundleVersion = attr.getValue();
					}
					else if (name.equals("Device-Category"))
					{
						fDeviceCategory = attr.getValue();
					}
					else if (name.equals("Device-Model"))
					{
						fDeviceModel = attr.getValue();
					}
					else if (name.equals("Device-SDKClass"))
					{
						fDeviceSDKClass = attr.getValue();
					}
					else if (name.equals("Device-SDKInterface"))
					{
						fDeviceSDKInterface = attr.getValue();
					}
					else if (name.equals("Device-Make"))
					{
						fDeviceMake = attr.getValue();
					}
					else if (name.equals("Device-Revision"))
					{
						fDeviceRevision = attr.getValue();
					}
					else if (name.equals("Device-Class"))
					{
						fDeviceClass = attr.getValue();
					}
					else if (name.equals("Bundle-Activator"))
					{
						fActivator = attr.getValue();
					}
					else if (name.equals("Device-Interface"))
					{
						fDeviceInterface = attr.getValue();
					}
					else if (name.equals("Device-Channels"))
					{
						fDeviceChannels = attr.getValue();
					}
					else if (name.equals("Device-Levels"))
					{
						fDeviceLevels = attr.getValue();
					}
					else if (name.equals("Device-GUID"))
					{
						fDeviceGUID = attr.getValue();
					}
					else if (name.equals("Bundle-ManifestVersion"))
					{
						fBundleManifestVersion = attr.getValue();
					}
					else if (name.equals("Bundle-SymbolicName"))
					{
						fBundleSymbolicName = attr.getValue();
					}
				}
			}
		}
		catch (IOException e)
		{
			DuetModulePlugin.logException(e);
		}
		catch (ManifestException e)
		{
			DuetModulePlugin.logException(e);
		}
		finally
		{
			// Both streams are closed independently, so a failure closing one still lets the other
			// be closed.
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (IOException e)
				{
					DuetModulePlugin.logException(e);
				}
			}
			if (isr != null)
			{
				try
				{
					isr.close();
				}
				catch (IOException e)
				{
					DuetModulePlugin.logException(e);
				}
			}
		}

		boolean bResult = false;

		// Workspace-relative path, used only to name the manifest in the error messages.
		String tempFile = getProject().getName() + DuetUtility.FILESEP + DuetUtility.META_INF + DuetUtility.FILESEP
				+ DuetUtility.MANIFEST_FILE + DuetUtility.MANIFEST_EXT;

		// An empty or badly formatted revision ends the run before any package is renamed or file
		// is written.
		if ((fDeviceRevision == null) || (fDeviceRevision.length() == 0))
		{
			MessageBox dialog = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			String message = DuetPluginMessage.getFormattedString("Regenerate.emptyRevision", tempFile);

			dialog.setMessage(message);
			dialog.setText(DuetPluginMessage.getString("Regenerate.invalidRevision"));
			dialog.open();
		}
		else if (!DuetUtility.isVersionValid(fDeviceRevision, false))
		{
			MessageBox dialog = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			String message = DuetPluginMessage.getFormattedString("Regenerate.invalidFormat", tempFile);

			dialog.setMessage(message);
			dialog.setText(DuetPluginMessage.getString("Regenerate.invalidRevision"));
			dialog.open();
		}
		else
		{
			// Packages are renamed first so fDeviceClass, fActivator, fDeviceInterface and
			// fNewPackageName are final before validation, stub writing and the manifest update
			// use them.
			if (!renameDeviceClassPackage(shell))
			{
				return false;
			}

			if (!renameOtherPackages(shell))
			{
				return false;
			}

			// For example, a processed name "Sample" with revision "1.2" becomes "Sample_dr1_2".
			// This suffixed name is what the stub, the project properties and Bundle-Name receive.
			fBundleName = DuetUtility.processBundleName(fBundleName, '_');
			fBundleName += "_dr" + fDeviceRevision.replace('.', '_');

			// Runs after the suffix is added. Bundle-SymbolicName must equal the lowercase name
			// without its revision suffix, e.g. "sample" or "sample_dr1_0" for "Sample_dr1_2_3".
			if (!validateManifestFile(getProject(), window))
			{
				return false;
			}

			// The stub is written and its compile launched before the manifest update, so a later
			// manifest failure does not undo them.
			generateNetLinxStub();

			String message = "";

			if (bFoundEditor)
			{
				if (manifestEditor != null)
				{
					// An empty message means the page applied the update. Editors are then saved
					// without prompting, and any other message is shown as an error.
					message = manifestEditor.getManifestPage().regenerate(this, fNewPackageName);
					if (message.length() == 0)
					{
						PlatformUI.getWorkbench().saveAllEditors(false);
						bResult = true;
					}
					else
					{
						MessageBox dialog = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
						dialog.setMessage(message);
						dialog.setText(DuetPluginMessage.getString("Regenerate.invalidEntry"));
						dialog.open();
						bResult = false;
					}
				}
			}
			else
			{
				// With no usable open editor, the manifest file on disk is rewritten directly.
				bResult = updateManifestFile(getProject(), window);
			}
		}

		return bResult;
	}

	/**
	 * Rewrites an existing stub rather than starting from the template. The text between the first
	 * pair of single quotes becomes fBundleName, and the property block after DUET_PROPERTY is
	 * rebuilt from the current fields. The file must contain DUET_PROPERTY: without it,
	 * substring(0, -1) throws StringIndexOutOfBoundsException, which is shown like a read failure
	 * and gives null.
	 */
	private InputStream readNetLinxStub(String location)
	{

		int read = 0;
		int index = 0;
		int nTempLength = 0;
		String strFront = "";
		String strBottom = "";
		String strTemp = "";

		String content;

		BufferedReader reader = null;
		StringBuffer buffer = null;
		char[] part = null;
		InputStream ret = null;

		try
		{
			buffer = new StringBuffer();
			part = new char[2048];
			read = 0;
			index = 0;

			reader = new BufferedReader(new InputStreamReader(new FileInputStream(location)));

			while ((read = reader.read(part)) != -1)
			{
				buffer.append(part, 0, read);
			}

			if (buffer != null)
			{
				content = buffer.toString();
				// Swaps the text between the first two single quotes. For example, x='Old_dr1_0' y
				// becomes x='Sample_dr1_2' y. If there is no quote, the second indexOf gives -1
				// and substring(-1) throws, which the catch below turns into a null result.
				index = content.indexOf("'");
				strFront = content.substring(0, index + 1);

				strTemp = content.substring(index + 1);
				nTempLength = strTemp.indexOf("'");
				// strBottom starts at the closing quote, so that quote and everything after it are
				// kept.
				strBottom = strTemp.substring(nTempLength);

				content = strFront + fBundleName + strBottom;

				// Searched after the name swap. strFront keeps everything up to and including the
				// first "[" after the marker, and strBottom starts at the first "}" after it, so
				// only the sizes and the initializer between them are replaced.
				index = content.indexOf(DUET_PROPERTY);
				strFront = content.substring(0, index);

				strTemp = content.substring(index);
				nTempLength = strTemp.indexOf("[");
				strFront += strTemp.substring(0, (nTempLength + 1));

				nTempLength = strTemp.indexOf("}");
				strBottom = strTemp.substring(nTempLength);

				StringBuffer tempBuffer = new StringBuffer();

				// The marker name itself is already in strFront, so this buffer starts directly
				// with the row count.
				if (fDeviceGUID.length() > 0)
					tempBuffer.append(ContentPage.BUFFER_SIZE1);
				else
					tempBuffer.append(ContentPage.BUFFER_SIZE2);
				tempBuffer.append("][");

				// Same sizing rule as createInitialNetLinxStub, so both paths give the same
				// dimensions for the same field values.
				int maxLen = ContentPage.MAXLEN;

				if (fDeviceSDKClass != null && fDeviceSDKClass.length() > 0)
					maxLen = Math.max(fDeviceSDKClass.length(), fDeviceModel.length());
				else
					maxLen = fDeviceModel.length();

				maxLen = Math.max(maxLen, fBundleName.length());
				maxLen = Math.max(maxLen, fDeviceMake.length());
				maxLen = Math.max(maxLen, fDeviceRevision.length());
				maxLen = Math.max(maxLen, fDeviceGUID.length());

				tempBuffer.append(maxLen + ContentPage.EXTRA_LEN);

				tempBuffer.append("] = \r\n{\r\n\t'" + ContentPage.PHYSICAL_DEVICE + ContentPage.CONTENT_RETURN
						+ ContentPage.DUET_DEVICE + ContentPage.CONTENT_RETURN + ContentPage.DUET_MODULE);
				tempBuffer.append(fBundleName);
				tempBuffer.append(ContentPage.CONTENT_RETURN + ManifestEntry.BUNDLE_VERSION + DuetUtility.EQUAL_SIGN);
				tempBuffer.append(fBundleVersion);
				tempBuffer.append(ContentPage.CONTENT_RETURN + ManifestEntry.DEVICE_CATEGORY + DuetUtility.EQUAL_SIGN);
				tempBuffer.append(fDeviceCategory.toLowerCase());
				tempBuffer.append(ContentPage.CONTENT_RETURN + ManifestEntry.DEVICE_MAKE + DuetUtility.EQUAL_SIGN);
				tempBuffer.append(fDeviceMake);
				tempBuffer.append(ContentPage.CONTENT_RETURN + ManifestEntry.DEVICE_MODEL + DuetUtility.EQUAL_SIGN);
				tempBuffer.append(fDeviceModel);
				if (fDeviceSDKClass != null && fDeviceSDKClass.length() > 0)
				{
					tempBuffer.append(ContentPage.CONTENT_RETURN + ManifestEntry.DEVICE_SDKCLASS + DuetUtility.EQUAL_SIGN);
					tempBuffer.append(fDeviceSDKClass);
				}
				if (fDeviceRevision.length() > 0)
				{
					tempBuffer.append(ContentPage.CONTENT_RETURN + ManifestEntry.DEVICE_REVISION + DuetUtility.EQUAL_SIGN);
					tempBuffer.append(fDeviceRevision);
				}
				if (fDeviceGUID != null && fDeviceGUID.length() > 0)
				{
					tempBuffer.append(ContentPage.CONTENT_RETURN + ManifestEntry.DEVICE_GUID + DuetUtility.EQUAL_SIGN);
					tempBuffer.append(fDeviceGUID);
				}
				// Ends without "}" because strBottom already begins with it.
				tempBuffer.append("'\r\n");

				content = strFront + tempBuffer.toString() + strBottom;

				ret = new ByteArrayInputStream(content.getBytes());
			}
		}
		catch (IOException ex)
		{
			DuetModulePlugin.logException(ex);
		}
		catch (StringIndexOutOfBoundsException ex)
		{
			// Logged with a stub-specific message so a malformed existing stub is reported
			// separately from an I/O failure.
			DuetModulePlugin.logException(ex, DuetPluginMessage.getString("PackJarAction.NetLinxStub"), null);
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (IOException ex)
				{
					DuetModulePlugin.logException(ex);
				}
			}
		}

		return ret;
	}

	/**
	 * Refreshes the whole project tree from disk, to every depth. A CoreException is passed to the
	 * caller.
	 */
	public void refreshProject() throws CoreException
	{
		getProject().refreshLocal(IResource.DEPTH_INFINITE, null);
	}

	/**
	 * Sets the project from the selected element: a Java element through its Java project's
	 * resource, a resource through its project. It returns true on every path, including a logged
	 * CoreException.
	 */
	private boolean regenerate(Object object, Shell shell, IWorkbenchWindow window)
	{

		IJavaProject javaProject = null;

		try
		{
			if (object instanceof IJavaElement)
			{
				IJavaElement element = (IJavaElement) object;

				javaProject = element.getJavaProject();
				// For an IJavaProject, the corresponding resource is its IProject, which the cast
				// relies on.
				setProject((IProject) javaProject.getCorrespondingResource());
			}
			else if (object instanceof IResource)
			{
				IResource element = (IResource) object;

				setProject(element.getProject());
				javaProject = JavaCore.create(getProject());
			}

			processRegenerate(shell, window);
			return true;
		}
		catch (CoreException e)
		{
			DuetModulePlugin.logException(e);
		}

		return true;
	}

	/**
	 * Derives the revision package <processed package>.dr<revision>, e.g. revision "1.2" gives a
	 * suffix ".dr1_2". The package is renamed through the rename-package wizard; then fDeviceClass,
	 * fNewPackageName and the DeviceClass project property are updated, plus the activator and
	 * interface names when they resolve.
	 */
	private boolean renameDeviceClassPackage(Shell shell)
	{

		String strNewPackageName = "";
		String strInterfaceType = "";
		String strActivator = "";
		boolean bRenamePackage = false;

		if (getProject() == null)
		{
			return false;
		}

		IJavaProject javaProject = JavaCore.create(getProject());

		if (javaProject == null)
		{
			return false;
		}

		try
		{
			// The manifest's Device-Class may be empty or stale, in which case this lookup returns
			// null.
			IType deviceType = javaProject.findType(fDeviceClass);

			// Fall back to a subclass of the SDK class when the manifest's device class is not found
			if (deviceType == null)
			{
				deviceType = PackageSection.findDeviceClass(javaProject, fDeviceSDKClass);
			}
			if (deviceType == null)
			{
				// Uses the display's active shell here, not the shell passed in.
				MessageBox dialog = new MessageBox(PlatformUI.getWorkbench().getDisplay().getActiveShell(),
						SWT.ICON_ERROR | SWT.OK);

				dialog.setMessage("No Device Class found in project.  Please fix this in the project's manifest file");
				dialog.setText(DuetPluginMessage.getString("Regenerate.invalidEntry"));
				dialog.open();

				return false;
			}

			String deviceName = deviceType.getElementName();
			IPackageFragment fragment = deviceType.getPackageFragment();
			if (fragment == null)
			{
				return false;
			}

			// The current name is compared with the target name. When they are equal, the package
			// already carries this revision, so no rename happens and only the fields and the
			// DeviceClass property are set.
			String temp = fragment.getElementName();
			String tempPackageName = DuetUtility.processBundleName(fragment.getElementName(), '.');
			strNewPackageName = tempPackageName + ".dr" + fDeviceRevision.replace('.', '_');

			if (temp.equals(strNewPackageName))
			{
				bRenamePackage = false;
			}
			else
			{
				bRenamePackage = true;
			}

			if (!bRenamePackage)
			{
				fDeviceClass = deviceType.getFullyQualifiedName();
				fNewPackageName = strNewPackageName;

				QualifiedName qualifiedname = new QualifiedName(DuetUtility.AMX_QUALIFIER, DuetUtility.DEVICE_QUALIFIER);

				getProject().setPersistentProperty(qualifiedname, fDeviceClass);
			}
			else
			{

				// Simple names are captured before the rename. Afterwards the new names are
				// rebuilt as <new package>.<simple name> and kept only if they resolve, which
				// holds when those types lived in the renamed package.
				if ((fDeviceInterface != null) && (fDeviceInterface.length() > 0))
				{
					IType interfaceType = javaProject.findType(fDeviceInterface);

					if (interfaceType != null)
					{
						strInterfaceType = interfaceType.getElementName();
					}
				}

				if ((fActivator != null) && (fActivator.length() > 0))
				{
					IType activatorType = javaProject.findType(fActivator);

					if (activatorType != null)
					{
						strActivator = activatorType.getElementName();
					}
				}

				// A false result from renamePackage, such as a cancelled wizard, ends the whole
				// regeneration.
				if ((strNewPackageName == null) || (strNewPackageName.length() == 0)
						|| !renamePackage(fragment, strNewPackageName, shell))
				{
					return false;
				}

				fNewPackageName = strNewPackageName;
				// The device class name is rebuilt from the new package and its simple name rather
				// than looked up again.
				fDeviceClass = strNewPackageName + "." + deviceName;

				QualifiedName qualifiedname = new QualifiedName(DuetUtility.AMX_QUALIFIER, DuetUtility.DEVICE_QUALIFIER);

				getProject().setPersistentProperty(qualifiedname, fDeviceClass);

				if ((strActivator != null) && (strActivator.length() > 0))
				{
					strActivator = strNewPackageName + "." + strActivator;
					IType type = javaProject.findType(strActivator);

					if (type != null)
					{
						fActivator = strActivator;
					}
				}

				if ((strInterfaceType != null) && (strInterfaceType.length() > 0))
				{
					strInterfaceType = strNewPackageName + "." + strInterfaceType;
					IType type = javaProject.findType(strInterfaceType);
					if (type != null)
					{
						fDeviceInterface = strInterfaceType;
					}
				}
			}

			return true;
		}
		catch (CoreException ex)
		{
			DuetModulePlugin.logException(ex);
		}

		return false;
	}

	/**
	 * Gives every other source package the same ".dr<revision>" suffix. It runs after
	 * renameDeviceClassPackage, so fDeviceClass already resolves in the renamed package, and that
	 * package is skipped. The loop stops at the first rename that returns false, and that false is
	 * returned.
	 */
	private boolean renameOtherPackages(Shell shell)
	{

		boolean result = true;
		String strNewPackageName = "";

		ArrayList<IPackageFragment> list = null;
		IPackageFragment deviceTypeFragment = null;

		if (getProject() == null)
		{
			return false;
		}

		IJavaProject javaProject = JavaCore.create(getProject());

		if (javaProject == null)
		{
			return false;
		}

		try
		{
			IType tempDeviceType = javaProject.findType(fDeviceClass);

			if (tempDeviceType != null)
			{
				deviceTypeFragment = tempDeviceType.getPackageFragment();
			}

			// The package list is taken once before any rename in this loop.
			list = DuetUtility.findAllSourcePackages(getProject());
			for (int i = 0; result && (i < list.size()); i++)
			{
				IPackageFragment packageFragment = list.get(i);

				strNewPackageName = "";

				boolean bRenamePackage = false;

				// Reference comparison of fragments; a match skips the package
				// renameDeviceClassPackage already handled.
				if (deviceTypeFragment == packageFragment)
				{
					continue;
				}

				String temp = packageFragment.getElementName();
				String tempPackageName = DuetUtility.processBundleName(packageFragment.getElementName(), '.');

				strNewPackageName = tempPackageName + ".dr" + fDeviceRevision.replace('.', '_');

				// Packages already named for this revision are left alone, so running twice for
				// the same revision renames nothing.
				if (temp.equals(strNewPackageName))
				{
					bRenamePackage = false;
				}
				else
				{
					bRenamePackage = true;
				}

				if (!bRenamePackage)
				{
					continue;
				}

				if ((strNewPackageName == null) || (strNewPackageName.length() == 0))
				{
					return false;
				}

				result = renamePackage(packageFragment, strNewPackageName, shell);
			}
		}
		catch (CoreException ex)
		{
			DuetModulePlugin.logException(ex);
			return false;
		}

		return result;
	}

	/**
	 * Renames the package through the rename-package wizard, seeded with the new name. True when
	 * the user finished the wizard.
	 */
	private boolean renamePackage(IPackageFragment fragment, String newName, Shell shell) throws CoreException
	{
		RenamePackageProcessor processor = new RenamePackageProcessor(fragment);
		processor.setNewElementName(newName);
		RenameRefactoring refactoring = new RenameRefactoring(processor);
		DuetUserInterfaceStarter starter = new DuetUserInterfaceStarter();
		starter.initialize(new DuetRenamePackageWizard(refactoring));
		// SAVE_ALL makes the refactoring save dirty editors before it runs.
		return starter.activate(refactoring, shell, RefactoringSaveHelper.SAVE_ALL) == IDialogConstants.OK_ID;
	}

	/**
	 * Derives all four file names by appending a fixed extension constant to the base name. For
	 * example, "Sample_dr1_2" gives "Sample_dr1_2" plus NETLINX_EX, NETLINX_TKO, NETLINX_TKN and
	 * NETLINX_SRC. With an empty base, each name is the bare extension.
	 */
	private void setNetLinxFile(String _NetLinxFile)
	{
		this._NetLinxFile = _NetLinxFile;

		_AXSFile = _NetLinxFile.concat(DuetUtility.NETLINX_EX);
		_TKOFile = _NetLinxFile.concat(DuetUtility.NETLINX_TKO);
		_TKNFile = _NetLinxFile.concat(DuetUtility.NETLINX_TKN);
		_SRCFile = _NetLinxFile.concat(DuetUtility.NETLINX_SRC);
	}

	private void setProject(IProject project)
	{
		_project = project;
	}

	/**
	 * Finds the stub name by trying the _netLinxKey property, then the _bundleKey property, then a
	 * search of the project's files. The names are reset to empty first, so a failed lookup cannot
	 * leave a previous project's names behind. A CoreException is printed and leaves them empty.
	 */
	private void setStubFiles()
	{

		String strFile = null;

		setNetLinxFile("");

		try
		{
			strFile = getProject().getPersistentProperty(_netLinxKey);
			if ((strFile == null) || (strFile.length() == 0))
			{
				strFile = getProject().getPersistentProperty(_bundleKey);
				if ((strFile == null) || (strFile.length() == 0))
				{
					strFile = PackJarModuleHandler.findNetLinxFileInProject(getProject());
				}
			}

			if ((strFile != null) && (strFile.length() > 0))
			{
				setNetLinxFile(strFile);
			}
		}
		catch (CoreException e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Rereads the manifest and rewrites its attributes from the project and the current fields,
	 * then writes the file. When the device class or activator cannot be found, the file is still
	 * written before the error dialog and the method returns false.
	 */
	private boolean updateManifestFile(IProject project, IWorkbenchWindow window)
	{

		// Package and file-dependency lists are computed from the project as it stands after the
		// renames; export entries use fBundleVersion.
		ArrayList<?> importList = PackageSection.regenerateImportPackage(project);
		ArrayList<?> exportlist = PackageSection.regenerateExportPackage(project, fBundleVersion);
		ArrayList<?> fileList = FileDependencySection.regenerateFileDependencyPackage(project);

		String strFile = getProject().getLocation().toOSString() + DuetUtility.FILESEP + DuetUtility.META_INF
				+ DuetUtility.FILESEP + DuetUtility.MANIFEST_FILE + DuetUtility.MANIFEST_EXT;
		FileInputStream fis = null;
		InputStreamReader isr = null;
		ManifestFile current = null;
		String strMessage = "";

		try
		{
			File file = new File(strFile);
			if (file.exists())
			{
				fis = new FileInputStream(strFile);
				isr = new InputStreamReader(fis, "UTF-8");
				// Unlike processRegenerate, the project is passed to the ManifestFile constructor
				// here.
				current = new ManifestFile(isr, project);
			}
		}
		catch (IOException e)
		{
			DuetModulePlugin.logException(e);
		}
		catch (ManifestException e)
		{
			DuetModulePlugin.logException(e);
		}
		finally
		{
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (IOException e)
				{
					DuetModulePlugin.logException(e);
				}
			}
			if (isr != null)
			{
				try
				{
					isr.close();
				}
				catch (IOException e)
				{
					DuetModulePlugin.logException(e);
				}
			}
		}

		try
		{
			ManifestFile.Attribute att = null;

			// A null or empty list leaves the existing attribute as it is, so it is not cleared.
			if ((importList != null) && (importList.size() > 0))
			{
				att = current.getMainSection().getAttribute("Import-Package");
				if (att != null)
				{
					AddElementToAttribute(att, importList);
				}
				else
				{
					att = new ManifestFile.Attribute();
					att.setName("Import-Package");

					AddElementToAttribute(att, importList);
					current.getMainSection().addAttributeAndCheck(att);
				}
			}

			if ((exportlist != null) && (exportlist.size() > 0))
			{
				att = current.getMainSection().getAttribute("Export-Package");
				if (att != null)
				{
					AddElementToAttribute(att, exportlist);
				}
				else
				{
					att = new ManifestFile.Attribute();
					att.setName("Export-Package");

					AddElementToAttribute(att, exportlist);
					current.getMainSection().addAttributeAndCheck(att);
				}
			}

			if ((fileList != null) && (fileList.size() > 0))
			{
				att = current.getMainSection().getAttribute("File-Dependencies");
				if (att != null)
				{
					AddElementToAttribute(att, fileList);
				}
				else
				{
					att = new ManifestFile.Attribute();
					att.setName("File-Dependencies");

					AddElementToAttribute(att, fileList);
					current.getMainSection().addAttributeAndCheck(att);
				}
			}

			// Bundle-Name and the bundle project property both receive the suffixed name.
			att = current.getMainSection().getAttribute("Bundle-Name");

			if (att != null)
			{
				att.setValue(fBundleName);
			}
			else
			{
				att = new ManifestFile.Attribute("Bundle-Name", fBundleName);
				current.getMainSection().addAttributeAndCheck(att);
			}

			try
			{
				QualifiedName qualifiedname = null;

				qualifiedname = new QualifiedName(DuetUtility.AMX_QUALIFIER, DuetUtility.BUNDLE_QUALIFIER);
				getProject().setPersistentProperty(qualifiedname, fBundleName);
			}
			catch (CoreException ex)
			{
				DuetModulePlugin.logException(ex);
			}

			att = current.getMainSection().getAttribute("AMX-Type");

			if (att != null)
			{
				att.setValue(ManifestEntry.AMX_TYPE_VALUE);
			}
			else
			{
				att = new ManifestFile.Attribute("AMX-Type", ManifestEntry.AMX_TYPE_VALUE);
				current.getMainSection().addAttributeAndCheck(att);
			}

			att = current.getMainSection().getAttribute("Router-Service");

			if (att != null)
			{
				att.setValue(ManifestEntry.ROUTER_SERVICE_VALUE);
			}
			else
			{
				att = new ManifestFile.Attribute("Router-Service", ManifestEntry.ROUTER_SERVICE_VALUE);
				current.getMainSection().addAttributeAndCheck(att);
			}

			// Device-specific attributes for the SDK class are only added when missing; values
			// already in the manifest are kept.
			if ((fDeviceSDKClass != null) && (fDeviceSDKClass.length() > 0))
			{
				DuetDevice device = DuetModulePlugin.getDefault().getDeviceInfo(fDeviceSDKClass);

				if (device != null)
				{
					for (Object object : device.toArray())
					{
						DuetDevice.DeviceItem item = (DuetDevice.DeviceItem) object;

						if (item != null)
						{
							String key = item.getItemName();

							att = current.getMainSection().getAttribute(key);
							if (att == null)
							{
								att = new ManifestFile.Attribute(key, item.getDefaultValue());
								current.getMainSection().addAttributeAndCheck(att);
							}
						}
					}
				}
			}

			String temp;

			IJavaProject javaProject = JavaCore.create(project);

			// Returns the name set by the rename step when it resolves, or otherwise searches for
			// a subclass of the SDK class.
			temp = getDeviceClass(javaProject);
			if ((temp != null) && (temp.length() > 0))
			{
				att = current.getMainSection().getAttribute("Device-Class");

				if (att != null)
				{
					att.setValue(temp);
				}
				else
				{
					att = new ManifestFile.Attribute("Device-Class", temp);
					current.getMainSection().addAttributeAndCheck(att);
				}
			}
			else
			{
				// A missing device class removes the attribute and sets the error message, but the
				// file is still written below.
				att = current.getMainSection().getAttribute("Device-Class");
				if (att != null)
				{
					current.getMainSection().removeAttribute("Device-Class");
				}

				// Assigned, not appended. When the activator is also missing, only its message
				// below is shown.
				strMessage = DuetPluginMessage.getString("Regenerate.invalidDeviceClass");

			}

			temp = getActivator(javaProject);
			if ((temp != null) && (temp.length() > 0))
			{
				att = current.getMainSection().getAttribute("Bundle-Activator");

				if (att != null)
				{
					att.setValue(temp);
				}
				else
				{
					att = new ManifestFile.Attribute("Bundle-Activator", temp);
					current.getMainSection().addAttributeAndCheck(att);
				}
			}
			else
			{
				att = current.getMainSection().getAttribute("Bundle-Activator");
				if (att != null)
				{
					current.getMainSection().removeAttribute("Bundle-Activator");
				}

				strMessage = DuetPluginMessage.getString("Regenerate.invalidActivator");
			}

			// A missing interface removes the attribute silently and adds no message.
			temp = getDeviceInterface(javaProject);
			if ((temp != null) && (temp.length() > 0))
			{
				att = current.getMainSection().getAttribute("Device-Interface");
				if (att != null)
				{
					att.setValue(temp);
				}
				else
				{
					att = new ManifestFile.Attribute("Device-Interface", temp);
					current.getMainSection().addAttributeAndCheck(att);
				}
			}
			else
			{
				att = current.getMainSection().getAttribute("Device-Interface");
				if (att != null)
				{
					current.getMainSection().removeAttribute("Device-Interface");
				}
			}

			// Duet-Firmware-Version is only defaulted when absent; an existing value is never
			// changed here.
			att = current.getMainSection().getAttribute("Duet-Firmware-Version");
			if (att == null)
			{
				att = new ManifestFile.Attribute("Duet-Firmware-Version", ContentPage.DUET_FIRMWARE_DEFAULT);
				current.getMainSection().addAttributeAndCheck(att);
			}

			// Written with the normalized value, so an out-of-range channel count in the manifest
			// is replaced by the default.
			temp = getDeviceChannels();
			att = current.getMainSection().getAttribute("Device-Channels");
			if (att != null)
			{
				att.setValue(temp);
			}
			else
			{
				att = new ManifestFile.Attribute("Device-Channels", temp);
				current.getMainSection().addAttributeAndCheck(att);
			}

			temp = getDeviceLevels();
			att = current.getMainSection().getAttribute("Device-Levels");
			if (att != null)
			{
				att.setValue(temp);
			}
			else
			{
				att = new ManifestFile.Attribute("Device-Levels", temp);
				current.getMainSection().addAttributeAndCheck(att);
			}

			// Only added when absent. A present but different value already stopped the run in
			// validateManifestFile.
			att = current.getMainSection().getAttribute("Bundle-ManifestVersion");
			if (att == null)
			{
				att = new ManifestFile.Attribute("Bundle-ManifestVersion", ManifestEntry.BUNDLE_MANIFEST_VERSION_VALUE);
				current.getMainSection().addAttributeAndCheck(att);
				
			}

			att = current.getMainSection().getAttribute("Bundle-SymbolicName");
			// The lowercase suffixed bundle name, as MuseSection.regenerate sets it in the editor.
			if (att != null)
			{
				att.setValue(fBundleName.toLowerCase());
			}
			else
			{
				att = new ManifestFile.Attribute("Bundle-SymbolicName", fBundleName.toLowerCase());
				current.getMainSection().addAttributeAndCheck(att);
			}

			// Written before the message check, so a false return still leaves the updated file on
			// disk.
			current.write(strFile);

			if (strMessage.length() > 0)
			{

				IWorkbenchWindow tempWindow = window;
				IWorkbench wb = null;

				if (tempWindow == null)
				{
					wb = PlatformUI.getWorkbench();
					tempWindow = wb.getActiveWorkbenchWindow();
				}
				else
				{
					wb = window.getWorkbench();
				}

				MessageBox dialog = new MessageBox(tempWindow.getShell(), SWT.ICON_ERROR | SWT.OK);

				dialog.setMessage(strMessage);
				dialog.setText(DuetPluginMessage.getString("Regenerate.invalidEntry"));
				dialog.open();

				return false;
			}
			else
			{
				return true;
			}
		}
		catch (ManifestException e)
		{
			e.printStackTrace();

			DuetModulePlugin.logException(e);
		}

		return false;
	}

	/**
	 * Collects messages for four checks. The SDK interface and SDK class must resolve in the
	 * project, Bundle-ManifestVersion must equal the expected constant exactly, and
	 * Bundle-SymbolicName must match the processed bundle name. The first message is assigned and
	 * later ones are appended, so one dialog lists them all. It runs after the package renames,
	 * which stay in place when it returns false.
	 */
	private boolean validateManifestFile(IProject project, IWorkbenchWindow window)
	{

		String strMessage = "";

		IType type = null;

		IJavaProject javaProject = JavaCore.create(project);

		try
		{
			if ((fDeviceSDKInterface != null) && (fDeviceSDKInterface.length() != 0))
			{
				// findType searches the project's whole build path, so these types may come from a
				// library rather than from the sources.
				type = javaProject.findType(fDeviceSDKInterface);
				if (type == null)
				{
					strMessage = DuetPluginMessage.getString("Regenerate.invalidSDKInterface");
				}
			}
			else
			{
				strMessage = DuetPluginMessage.getString("Regenerate.emptySDKInterface");
			}

			if ((fDeviceSDKClass != null) && (fDeviceSDKClass.length() != 0))
			{
				type = javaProject.findType(fDeviceSDKClass);
				if (type == null)
				{
					strMessage += DuetPluginMessage.getString("Regenerate.invalidSDKClass");
				}
			}
			else
			{
				strMessage += DuetPluginMessage.getString("Regenerate.emptySDKClass");
			}

			if (fBundleManifestVersion != null && fBundleManifestVersion.length() != 0)
			{
				if (!ManifestEntry.BUNDLE_MANIFEST_VERSION_VALUE.equals(fBundleManifestVersion))
				{
					strMessage += DuetPluginMessage.getString("Regenerate.invalidBundleManifestVersion");
				}
			}
			else
			{
				strMessage += DuetPluginMessage.getString("Regenerate.emptyBundleManifestVersion");
			}

			if (fBundleSymbolicName != null && fBundleSymbolicName.length() != 0)
			{
				// fBundleName already carries the revision suffix when this comparison runs.
				if (!DuetUtility.processBundleName(fBundleSymbolicName, '_')
						.equals(DuetUtility.processBundleName(fBundleName, '_').toLowerCase()))
				{
					strMessage += DuetPluginMessage.getString("Regenerate.invalidBundleSymbolicName");
				}
			}
			else
			{
				strMessage += DuetPluginMessage.getString("Regenerate.emptyBundleSymbolicName");
			}
			if (strMessage.length() > 0)
			{

				IWorkbenchWindow tempWindow = window;
				IWorkbench wb = null;

				if (tempWindow == null)
				{
					wb = PlatformUI.getWorkbench();
					tempWindow = wb.getActiveWorkbenchWindow();
				}
				else
				{
					wb = window.getWorkbench();
				}

				// The re-enter hint is added once, after all problem messages.
				strMessage += "\r\n" + DuetPluginMessage.getString("Regenerate.reenter");
				MessageBox dialog = new MessageBox(tempWindow.getShell(), SWT.ICON_ERROR | SWT.OK);

				dialog.setMessage(strMessage);
				dialog.setText(DuetPluginMessage.getString("Regenerate.manifestProblem"));
				dialog.open();

				return false;
			}
			else
			{
				return true;
			}
		}
		catch (JavaModelException e)
		{
			DuetModulePlugin.logException(e);
		}

		return false;
	}
}
