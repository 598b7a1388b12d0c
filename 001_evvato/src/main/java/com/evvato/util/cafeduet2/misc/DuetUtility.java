package com.evvato.util.cafeduet2.misc;

import com.evvato.cafeduet.tools.JavaModelUtil;
import com.evvato.util.cafeduet2.manifest.ManifestException;
import com.evvato.util.cafeduet2.manifest.ManifestFile;
import com.evvato.util.cafeduet2.manifest.PackageSection;
import com.evvato.util.cafeduet2.plugin.DuetModulePlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IRegion;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeHierarchy;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.corext.refactoring.util.JavaElementUtil;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class DuetUtility {
	public static String DUET_PROPERTY = "<DUET_PROPERTY>";//$NON-NLS-1$
	public static String SAMPLE_MODULE = "<SAMPLE_MODULE>";//$NON-NLS-1$
	public static String LINESEP = System.getProperty("line.separator");
	public static final String BUNDLE_QUALIFIER 	= "BundleName";		//$NON-NLS-1$
	public static final String DEVICE_QUALIFIER 	= "DeviceClass";	//$NON-NLS-1$
	public static final String INTERFACE_QUALIFIER 	= "DeviceInterface";//$NON-NLS-1$
	public static final String QUICKPACK_QUALIFIER 	= "quickpack";		//$NON-NLS-1$
	public static final String NETLINX_QUALIFIER 	= "NetLinxName";	//$NON-NLS-1$
	public static final String NETLINXSTUB_TEMPLATE = "ModuleTemplate.axs";		//$NON-NLS-1$
	public static final String ACTIVATOR_PARENT 	= "com.evvato.duet.devicesdk.base.ModuleActivator";//$NON-NLS-1$
	public static final String DEFAULT_VERSION 	    = "1.0.0"; //$NON-NLS-1$
	/**
	 * EOL is always CRLF, whatever the platform, whereas LINESEP follows the running JVM.
	 */
	public static final String EOL 				    = "\r\n";//$NON-NLS-1$
	/**
	 * Each field is reassigned to the jar most recently opened by the method that uses it, and
	 * closed by closeJar before that method returns.
	 */
	private static JarFile zipFile,zipFile2,zipFile3,zipFile4;
	public static final String META_INF = "META-INF"; //$NON-NLS-1$
	public static final String FILESEP = System.getProperty("file.separator");//$NON-NLS-1$
	public static final String MANIFEST_FILE = "manifest"; //$NON-NLS-1$
	public static final String MANIFEST_EXT = ".duetmf"; //$NON-NLS-1$
	public static final String NETLINX_EX 	= ".axs"; //$NON-NLS-1$
	public static final String NETLINX_SRC 	= ".src"; //$NON-NLS-1$
	public static final String NETLINX_TKN 	= ".tkn"; //$NON-NLS-1$
	public static final String NETLINX_TKO 	= ".tko"; //$NON-NLS-1$
	/**
	 * The character codes of '0' and '9', used as the digit range by isNumber.
	 */
	public static final int ASCII_0 = 48;
	public static final int ASCII_9 = 57;
	
	

	public final static String AMX_QUALIFIER = "com.evvato"; //$NON-NLS-1$
	/**
	 * "UTF8" is the Java charset alias for UTF-8, matching the encoding named in XML_HEADER.
	 */
	public final static String XML_CHARSET = "UTF8";
	public final static String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + EOL;
	public final static String CHARSET = "UTF-8";	 //$NON-NLS-1$
	public static final String EQUAL_SIGN = "=";
	public static final String INDENTWITH = "\t";
	
	
	/** compare two file's content
	 * 
	 * @param input1 input one
	 * @param input2 input two
	 * @return return true if they are same, otherwise, return false
	 */
	public static boolean compareFile(String input1, String input2){
		
		// File.compareTo compares the two abstract pathnames lexicographically. File contents are
		// not read, and the files need not exist.
		File file1 = new File(input1);
		File file2 = new File(input2);
		if (file1.compareTo(file2) == 0){
			return true;
		}
			
		return false;
	}

	/**
	 * This method checks if the given file exists in one of the resources
	 * 
	 * @param resources list of resources.
	 * @param file file to be tested.
	 * @return true when file is contained in resources list.
	 */
	public static boolean contains(List resources, IFile file) {
		// Every element of resources must be an IResource. Containers are searched depth first,
		// and the search stops at the first hit.
		if (resources == null || file == null)
			return false;
		// see if the list contains the file
		if (resources.contains(file))
			return true;

		// List does not explicitly contain the file..see if
		// file is contained in a subresource.
		Iterator iter = resources.iterator();
		while (iter.hasNext()) {
			IResource resource = (IResource) iter.next();
			if (resource == null)
				continue;
			if (resource.getType() == IResource.FILE)
				continue;
			IContainer container = (IContainer) resource;
			List<IResource> children = null;
			try {
				// A container whose members cannot be read is skipped, so the rest of the search
				// still runs.
				children = Arrays.asList(container.members());
			} catch (CoreException ex) {
				continue;
			}

			// Recursively search the container for the file
			if (children != null) {
				if (contains(children, file))
					return true;
			}
		}
		return false;
	}
	

	/**
	 * find the source packages
	 * 
	 * @param project
	 *            java project
	 * @return
	 */
	public static ArrayList<IPackageFragment> findAllSourcePackages(
			IProject project) {
		ArrayList<IPackageFragment> packageList = new ArrayList<IPackageFragment>();
		try {
			IJavaProject jproject = JavaCore.create(project);
			IPackageFragmentRoot[] roots = null;
			IClasspathEntry[] resolvedClasspath = jproject.getRawClasspath();
			// Only the package roots of the first source entry of the raw classpath are searched.
			// Later source folders are ignored.
			for (IClasspathEntry entry : resolvedClasspath) {
				if (entry.getEntryKind() == IClasspathEntry.CPE_SOURCE) {
					roots = jproject.findPackageFragmentRoots(entry);
					break;
				}// if
			}
			if (null != roots) {
				for (IPackageFragmentRoot root : roots) {
					for (IJavaElement elt : root.getChildren()) {
						if (elt instanceof IPackageFragment) {
							IPackageFragment fragment = (IPackageFragment) elt;
							// The default package and packages without Java resources are left
							// out. The result is empty if there is no source entry, and null only
							// when the Java model throws.
							if ((!fragment.isDefaultPackage())
									&& fragment.containsJavaResources()) {
								packageList.add(fragment);
							} 	// if
						} 		// if
					} 			// for
				}				// for
			} 					// if
			return packageList;
		} catch (CoreException e) {
			DuetModulePlugin.logException(e);
			return null;
		}
	}
	
	/**
	 * Example input string: 
     * 		com.company.LinearModuleSDK1,com.company.ModuleSDK1234,com.company.ModuleSDK1235;specification-version =1.1.1
     * @param strPackage
     * @param strContent
     * @return
     */
	public static String findPackageinJar(String strPackage, String strContent)
	{
        String strValue="";
        if ((null == strPackage) || (0 == strPackage.length()) ||
        		(null == strContent) || (0 == strContent.length()))
        {
        	return strValue;
        }
        
        // The first entry whose name equals strPackage wins. With the example above and strPackage
        // "com.company.ModuleSDK1235", the result is "com.company.ModuleSDK1235(1.1.1)", and for
        // an entry without a version it is the bare name.
        StringTokenizer stok = new StringTokenizer(strContent, ",");
        while (stok.hasMoreTokens()) {
            String token=stok.nextToken();
            // after this, you will get com.company.LinearModuleSDK1 token 
            // which belongs to the mainAttributes of the manifest in that jar 
            token = token.trim();
            String strName = getSpecName(token);
            String tempversion = getSpecVersion(token);
            if (strName.equals(strPackage))
            {
            	if (tempversion.length() > 0)
            		strValue = strName + "("+tempversion+")";
            	else
            		strValue = strName;
            	break;
            }
        }
                
        return strValue;
	}
	
	public static String findSpecVersion(String strPackage, String strContent){
        String strVersion="";
        // check with the NULL here 
        if ((null == strPackage) || (0 == strPackage.length()) ||
        		(null == strContent) || (0 == strContent.length()))
        {
        	return strVersion;
        }
        
        // Unlike findPackageinJar, an entry with a matching name but no version is skipped and the
        // search goes on. The result is "" when no matching entry carries a version.
        StringTokenizer stok = new StringTokenizer(strContent, ",");
        while (stok.hasMoreTokens()) {
            String token=stok.nextToken();
            // after this, you will get com.company.LinearModuleSDK1 token 
            // which belongs to the mainAttributes of the manifest in that jar 
            token = token.trim();
            String tempversion = getSpecVersion(token);
            String strName = getSpecName(token);
            if ((tempversion.length() > 0) && (strName.equals(strPackage)))
            {
            	strVersion = tempversion;
            	break;
            }
        }
                
        return strVersion;
	}
	
	/** get all super interfaces from a interface
	 * 
	 * @param type a java type
	 * @return return a array list of super interfaces
	 * @throws JavaModelException
	 */
    public static ArrayList<IType> getAllSuperInterfaces(IType type) throws JavaModelException {
        return new ArrayList<IType>(Arrays.asList(type.newSupertypeHierarchy(new NullProgressMonitor()).getAllSuperInterfaces(type)));
    }
    
	/**
	 * Read bundle name directly from the manifest file
	 * 
	 * @param project
	 * @return
	 */
	public static String getBundleNameFromManifest(IProject project) {
		// Reads <project>/META-INF/manifest.duetmf as UTF-8. The result is "" when the file is
		// missing, cannot be parsed, or has no Bundle-Name.
		String bundleName = ""; //$NON-NLS-1$
		String strFile = project.getLocation().toOSString() + DuetUtility.FILESEP
				+ DuetUtility.META_INF + DuetUtility.FILESEP
				+ DuetUtility.MANIFEST_FILE + DuetUtility.MANIFEST_EXT;
		FileInputStream fis = null;
		InputStreamReader isr = null;
		try {
			File file = new File(strFile);
			if (file.exists()) {
				fis = new FileInputStream(strFile);
				isr = new InputStreamReader(fis, DuetUtility.CHARSET);
				ManifestFile current = new ManifestFile(isr);
				Enumeration<String> keys = current.getMainSection().getAttributeKeys();
				while (keys.hasMoreElements()) {
					String key = keys.nextElement();
					String name = current.getMainSection().getAttribute(key)
							.getName();
					ManifestFile.Attribute attr = current.getMainSection().getAttribute(name);
					if (name.equals("Bundle-Name")) {
						bundleName = attr.getValue().trim();
						break;
					}
				}// while
			}// if
		} catch (IOException e) {
			DuetModulePlugin.logException(e);
		} catch (ManifestException e) {
			DuetModulePlugin.logException(e);
		} finally {
			if (null != fis) {
				try {
					fis.close();
				} catch (IOException e) {
					DuetModulePlugin.logException(e);
				}
			}
			if (null != isr) {
				try {
					isr.close();
				} catch (IOException e) {
					DuetModulePlugin.logException(e);
				}
			}
		}
		return bundleName;
	}
	
	

    /**
     * read device class from a java project
     * @param project
     * @return
     */
    public static String findDeviceClassFromProject(IProject project) {
		// Lookup order is the persistent property first, then the module manifest. A property
		// value is returned at once only if it names a type findable in the project; otherwise the
		// manifest entries decide.
		String deviceClass = null;
		String deviceSDKClass = null;
		try {
			QualifiedName qualifiedname = new QualifiedName(DuetUtility.AMX_QUALIFIER,
					DuetUtility.DEVICE_QUALIFIER);
			deviceClass = project.getPersistentProperty(qualifiedname);
		} catch (CoreException e) {
			DuetModulePlugin.logException(e);
		}

		IJavaProject javaProject = JavaCore.create(project);
		IType type = null;
		// If the deviceClass is non null then find the type
		try {
			if (deviceClass != null)
				type = javaProject.findType(deviceClass);
			if (type != null)
				return deviceClass;

		} catch (JavaModelException e) {
			DuetModulePlugin.logException(e);
		}
		if ((deviceClass == null) || (deviceClass.length() == 0) || type == null) {
			// Same manifest location as getBundleNameFromManifest, read as UTF-8.
			String manifestName = project.getLocation()
					.toOSString()
					+ DuetUtility.FILESEP
					+ DuetUtility.META_INF
					+ DuetUtility.FILESEP
					+ DuetUtility.MANIFEST_FILE
					+ DuetUtility.MANIFEST_EXT;//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			FileInputStream fis = null;
			InputStreamReader isr = null;
			try {
				File file = new File(manifestName);
				if (file.exists()) {
					fis = new FileInputStream(manifestName);
					isr = new InputStreamReader(fis, DuetUtility.CHARSET);
					ManifestFile current = new ManifestFile(isr);
					Enumeration<String> keys = current.getMainSection()
							.getAttributeKeys();
					while (keys.hasMoreElements()) {
						String key = keys.nextElement();
						String name = current.getMainSection().getAttribute(key)
								.getName();
						ManifestFile.Attribute attr = current.getMainSection().getAttribute(name);
						if (name.equals("Device-Class")) {
							deviceClass = attr.getValue().trim();
							// Scanning stops as soon as both Device-Class and Device-SDKClass have
							// been read, whichever comes first.
							if ((deviceClass != null) && (deviceSDKClass != null))
								break;
						} else if (name.equals("Device-SDKClass")) {
							deviceSDKClass = attr.getValue().trim();
							if ((deviceClass != null) && (deviceSDKClass != null))
								break;
						}
					}//while
				}//if

			} catch (IOException e) {
				DuetModulePlugin.logException(e);
			} catch (ManifestException e) {
				DuetModulePlugin.logException(e);
			} finally {
				if (null != fis) {
					try {
						fis.close();
					} catch (IOException e) {
						DuetModulePlugin.logException(e);
					}
				}
				if (null != isr) {
					try {
						isr.close();
					} catch (IOException e) {
						DuetModulePlugin.logException(e);
					}
				}
			}
		}// if

		// The result is null whenever the manifest gives no Device-SDKClass. With one, an
		// unresolvable Device-Class is replaced by the type PackageSection finds from the SDK
		// class, and that name is stored as the persistent property so the next call returns it
		// from the fast path above.
		try {
			if (deviceClass != null) {
				type = javaProject.findType(deviceClass);
				if ((type == null) && (deviceSDKClass != null)) {
					type = PackageSection.findDeviceClass(javaProject,deviceSDKClass);
					if (type == null) {
						deviceClass = null;
					} else {
						deviceClass = type.getFullyQualifiedName();
						QualifiedName qualifiedname = new QualifiedName(
								DuetUtility.AMX_QUALIFIER,DuetUtility.DEVICE_QUALIFIER);
						project.setPersistentProperty(qualifiedname,deviceClass);
					}
				} else if (deviceSDKClass == null) {
					deviceClass = null;
				}
			}
		} catch (JavaModelException e) {
			DuetModulePlugin.logException(e);
		} catch (CoreException e) {
			DuetModulePlugin.logException(e);
		}

		return deviceClass;
	}

    /** find a method in the list
     * 
     * @param method a duetsdk method
     * @param allMethods a list of method 
     * @return found a matched method in the list, otherwise, return null
     * @throws JavaModelException
     */
    public static IMethod findMethod(IMethod method, List<?> allMethods) throws JavaModelException {
        String name = method.getElementName();
        String[] paramTypes = method.getParameterTypes();
        boolean isConstructor = method.isConstructor();
        // The list is walked from the end, so the last entry with the same name, parameter types
        // and constructor flag is returned.
        for (int i = allMethods.size() - 1; i >= 0; i--) {
            IMethod curr = (IMethod) allMethods.get(i);
            if (JavaModelUtil.isSameMethodSignature(name, paramTypes,isConstructor, curr))
                return curr;
        }// for
        return null;
    }
	
	
	/** get the simple name of a type
	 * 
	 * @param strType a type name, possibly qualified
	 * @return the part after the last dot, or the whole string if there is none
	 */
    public static String getJavaTypeName(String strType){
		// Only the text after the last dot is kept, so "java.util.Map.Entry" gives "Entry".
		String strValue = strType;
		int index = strValue.lastIndexOf(".");
		if (index != -1)
			strValue = strValue.substring(index + 1,strValue.length());
		return strValue;
    }
	/** get selected java type from JDTTree
	 * 
	 * @param selection from jdt tree
	 * @return return the selected type
	 * @throws JavaModelException
	 */
	public static IType getSingleSelectedType(IStructuredSelection selection) throws JavaModelException {
		// Exactly one selected element is required. A compilation unit yields its main type, and
		// any other element yields null.
		if (selection.isEmpty() || selection.size() != 1) {
			return null;
		}
		Object first = selection.getFirstElement();
		if (first instanceof IType) {
			return (IType) first;
		}
		if (first instanceof ICompilationUnit) {
			return JavaElementUtil.getMainType((ICompilationUnit) first);
		}
		return null;
	}
    /** get all activators which are the subclass of base class "com.evvato.duet.devicesdk.base.ModuleActivator"
     * 
     * @param javaProject
     * @return
     */
	 public static IType getDefaultActivator(IJavaProject javaProject) {
        try{
            // The hierarchy region holds only source roots, so subclasses found in libraries are
            // not considered.
            IRegion region= JavaCore.newRegion();
            IPackageFragmentRoot[] roots = javaProject.getAllPackageFragmentRoots();
            for (IPackageFragmentRoot root : roots) {
            	if (root.getKind() == IPackageFragmentRoot.K_SOURCE) {
            		region.add(root);
            	}//if
            }//for
            IType type = javaProject.findType(DuetUtility.ACTIVATOR_PARENT);
            if (type == null)
            	return null;
            ITypeHierarchy typeHierarchy = javaProject.newTypeHierarchy(type,region,null);
            if (typeHierarchy == null)
            	return null;
            IType[] types = typeHierarchy.getAllSubtypes(type);
            if (types == null)
            	return null;
            // With several activators, the one returned is simply the first in the order the
            // hierarchy reports them.
            if (types.length > 0)
            	return types[0];
        } catch (CoreException e) {
        	DuetModulePlugin.logException(e);
        }//try catch
        return null;
       }//getDefaultActivator()
	 
    public static IEditorPart[] getDirtyEditors(){
    	Set<IEditorInput> inputs = new HashSet<IEditorInput>();
    	List<IEditorPart> result= new ArrayList<IEditorPart>(0);
		IWorkbench workbench = DuetModulePlugin.getDefault().getWorkbench();
		IWorkbenchWindow[] windows= workbench.getWorkbenchWindows();
		for (IWorkbenchWindow window : windows) {
			IWorkbenchPage[] pages= window.getPages();
			for (IWorkbenchPage page : pages) {
				IEditorPart[] editors= page.getDirtyEditors();
				for (IEditorPart ep : editors) {
					IEditorInput input= ep.getEditorInput();
					// Editors are de-duplicated by input, so an input open in several windows or
					// pages is returned once, as the first dirty editor found for it.
					if (!inputs.contains(input)) {
						inputs.add(input);
						result.add(ep);
					}
				}
			}
		}
		return result.toArray(new IEditorPart[result.size()]);
    }
    
    /** find a matched editor with input file name
     * 
     * @param fileName file name which is looked for 
     * @return
     */
	public static IEditorPart getEditors(String fileName){
		IWorkbench workbench = DuetModulePlugin.getDefault().getWorkbench();
		IWorkbenchWindow[] windows= workbench.getWorkbenchWindows();
		for (IWorkbenchWindow window : windows) {
			IWorkbenchPage[] pages= window.getPages();
			for (IWorkbenchPage page : pages) {
				IEditorReference[] references = page.getEditorReferences();
				for (IEditorReference reference : references) {
					String strTemp = reference.getTitleToolTip();
					// Editors are matched by their title tooltip taken as a path. getEditor(true)
					// restores an editor that has not yet been instantiated, and the first match
					// is returned.
					IPath tempPath = new Path(strTemp);
					IPath manifestPath = new Path(fileName);
					if (tempPath.equals(manifestPath))
						{
						
						return reference.getEditor(true);
					}//if
				}//for
			}//for
		}//for
		return null; 
	}        
	/**
	 * This method is going to find the package in which the type should reside in. We need to inspect
	 * Java "imports" along with the type name.
	 * @param type
	 * @param name
	 * @return
	 */
	public static String getFullyQualifiedName(IType type, String name)
	{
		String tempName = name;
		try {
			// resolveType gives null when the name cannot be resolved, in which case name is
			// returned unchanged. Otherwise only the first candidate (package, type) pair is used,
			// so "List" with an import of java.util.List gives "java.util.List".
			String resolvedType[][] = type.resolveType(name);
			if (resolvedType != null)
				tempName = resolvedType[0][0] + "." + resolvedType[0][1]; //$NON-NLS-1$
		} catch (JavaModelException e) {
			DuetModulePlugin.log(e);
		}
		return tempName;
	}
	

	
	public static String getSpecName(String token){
		// Returns the first ';' segment, trimmed. For "com.x.Foo;specification-version=1.1.1" that
		// is "com.x.Foo".
		String value = null;
		StringTokenizer st = new StringTokenizer(token,";");
		if (st.hasMoreTokens())
			value = st.nextToken();
		return value.trim();
	}
	/**
	 * Get the specification version
	 */
	public static String getSpecVersion(IJavaElement element) {
		
		IJavaElement parent = null;
		String strVersion = "";
		try {
			// Only package fragments are handled. Source packages take the project's
			// Bundle-Version, library and container packages take the specification-version of
			// their Export-Package entry, and any other element or entry kind gives "".
			if ((null != element) && element instanceof IPackageFragment) {
				parent = element.getParent();
				if ((null != parent) && parent instanceof IPackageFragmentRoot) {
					IPackageFragmentRoot root = (IPackageFragmentRoot) parent;
					if (null != root) {
						IClasspathEntry entry = root.getRawClasspathEntry();
						if (entry.getEntryKind() == IClasspathEntry.CPE_SOURCE) {
							strVersion = DuetUtility.readSpecVersionfromProject(element);
						} else if ((entry.getEntryKind() == IClasspathEntry.CPE_LIBRARY) || 
								(entry.getEntryKind() == IClasspathEntry.CPE_CONTAINER)) {
							String strFile = root.getPath().toOSString();
							strVersion = DuetUtility.readSpecVersionfromJar(strFile,
									element.getElementName(), true);
						}
					}			//if
				}
				
			}
		} catch (JavaModelException e) {
			DuetModulePlugin.logException(e);
		}
		
		return strVersion;		
	}
	
	

	/** get specification-version value from the sub string
	 * 
	 * @param token an entry value from the manifest
	 * @return specification-version value in the string
	 */
	public static String getSpecVersion(String token){
		String value = null;
		StringTokenizer st = new StringTokenizer(token,";");
		while (st.hasMoreTokens()){
			value = st.nextToken();
		}
		String newValue = "";
		// The value after the last '=' is taken only when the last ';' segment contains
		// "specification-version". For "com.x.Foo;specification-version =1.1.1" this gives
		// "1.1.1", and for "com.x.Foo" it gives "".
		int index1 = value.lastIndexOf("specification-version");
		int index2 = value.lastIndexOf("=");
		if ((index1!=-1) && (index2!=-1))
			newValue = value.substring(index2+1,value.length());
		return newValue.trim();
	}
	/**
	 * Get a string of all tokens, separated by a coma.
	 * @param tokenList
	 * @return
	 */
	public static String getTokenString(String tokenList[]) {

		String result = ""; //$NON-NLS-1$
		// {"a","b"} gives "a, b", and an empty array gives "". The separator is ", " although the
		// manifest entries above are split on "," alone.
		for (int i = 0; i < tokenList.length; i++) {
			if (i == 0)
				result += tokenList[i];
			else
				result += ", " + tokenList[i]; //$NON-NLS-1$
		}
		return result;
	}
	
	 /**
	 * This method determine if the string is a valid positive integer
	 * @param String
	 * @return true if the string is an interger, false otherwise
	 */
	static public boolean isNumber(String s){
		 for ( int i = 0; i < s.length(); i++ )
		   {
		   // Only the characters '0' through '9' pass, so signs and decimal points are rejected. A
		   // zero-length string returns true.
		   char c = s.charAt( i );
		   if  ( (c<ASCII_0) || (c>ASCII_9) )
		     return false;
		   }
		 return true;
	}
	/**
	 * Verifies if the version string has a valid format
	 * @param String version string
	 * @param boolean if true, the procedure will display a modal warning message dialog
	 * @return True if the version string has a valid format
	 */
	static public boolean isVersionValid(String version, boolean bShowMessage) {
		boolean bValid = true;
		int length = version.length();
		if (length == 0)
			bValid = false;
		if (bValid){
			if (version.charAt(0)=='.' || version.charAt(length-1)=='.')
				bValid = false;
			int dot = 0;
			// Each pass jumps to the next dot and rejects the string if another dot follows
			// directly. The loop ends when no dot is left or the dot is the last character.
			while ((dot != -1) && (dot < length-1)){
				dot = version.indexOf('.',dot+1);
				if ((dot != -1) && (dot < length-1) && (version.charAt(dot+1)=='.'))
					bValid = false;
			}//while
		}//if
		if (bValid){
			int nCount = 0;
			StringTokenizer st = new StringTokenizer (version,".");
			while (st.hasMoreTokens()){
				String token = st.nextToken();
				nCount ++;
				if (!isNumber(token))
					bValid = false;
			}
			if (nCount > 3)
				bValid = false;
		}
		if (!bValid) {
			if (bShowMessage) {
				// Showing the dialog needs an active workbench window to supply the parent shell.
				Shell tempShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
				MessageDialog.openError(tempShell,"Format error","Version must be in 'major.minor.micro' format. The old value will be restored.");		
			}
		}//if
		
		return bValid;
	}
	
	
	/**
	 * Creates a fully qualified path for the requested file. The requested file
	 * must be relative to this plugin workspace.
	 * 
	 * @param fileName
	 *            The requested file name.
	 * @return A fully qualified Path.
	 */
	public static Path makeFileURL(String fileName) {
			String file = DuetModulePlugin.getDefault().getBundle().getLocation();
			// Everything up to and including the first '/' of the bundle location is dropped.
			// fileName is then appended with no separator, so it has to supply one itself.
			int index = file.indexOf('/');
			String str = file.substring(index+1, file.length());
			str += fileName;
		    return new Path(str);
	}
	
	/** check if the current jar contain a special package
	 * 
	 * @param strZip a jar which is searched
	 * @param strPackage the package which is looked for
	 * @return return a matched package. If fail to find it, return a empty string
	 */
	public static String packageExistInJar(String strZip, String strPackage,
			boolean bExport) {
		try {
			zipFile3 = new JarFile(strZip);
			if (null == zipFile3)
				return "";
			Manifest manifest = zipFile3.getManifest();
			if (manifest == null)
				return "";

			String strContent = "";
			// bExport selects Export-Package, otherwise Import-Package. A missing manifest,
			// attribute or entry, or an I/O failure, gives "".
			if (bExport) {
				strContent = manifest
						.getMainAttributes().getValue("Export-Package");
			} else {
				strContent = manifest
						.getMainAttributes().getValue("Import-Package");
			}
			if ((null != strContent) && (strContent.length() > 0)) {
				return DuetUtility.findPackageinJar(strPackage, strContent);
			} else {
				return "";
			}
		} catch (IOException io) {
			DuetModulePlugin.logException(io);
			return "";
		} finally {
			DuetUtility.closeJar(zipFile3);
		}
	}
	


	/** Find all packages from a jar 
	 * 
	 * @param strLib a jar's absolute path 
	 * @param bExport
	 * @return all matched packages
	 */
	public static Object[] packageListfromJar(String strLib, boolean bExport) {
		// Returns null for an empty path. Otherwise it returns the trimmed entries with any ";..."
		// attributes still attached, or an empty array when the jar has no such attribute or
		// cannot be read.
		if ((null == strLib) || (0 == strLib.length())) {
			return null;
		}

		ArrayList<String> list = new ArrayList<String>();
		try {
			zipFile2 = new JarFile(strLib);
			if (null != zipFile2) {
				Manifest manifest = zipFile2.getManifest();
				if (manifest != null) {
					String strContent = "";
					if (bExport) {
						strContent = manifest
								.getMainAttributes().getValue(
										"Export-Package");
					} else {
						strContent = manifest
								.getMainAttributes().getValue(
										"Import-Package");
					}
					if ((null != strContent) && (strContent.length() > 0)) {
						// tokenize the string, e.g.
						// com.company.LinearModuleSDK1,
						// com.company.ModuleSDK1234,
						// com.company.ModuleSDK1235;specification-version=1.1.1
						StringTokenizer stok = new StringTokenizer(
								strContent, ",");
						while (stok.hasMoreTokens()) {
							String token = stok.nextToken();
							// after this, you will get
							// com.company.LinearModuleSDK1 token which belongs
							// to the
							// mainAttributes of the manifest in that jar
							token = token.trim();
							list.add(token);
						}
					}
				}
			}
		} catch (IOException e) {
			DuetModulePlugin.logException(e);
		} finally {
			DuetUtility.closeJar(zipFile2);
		}
		return list.toArray();
	}
	

	
	/*
	 * Strips a trailing "<newChar>dr<digit>..." or "<newChar>v<digit>..."
	 * suffix from the bundle name.
	 */
	
	public static String processBundleName(String bundleName, char newChar){
		// Only the last occurrence of the marker is examined, and only the single character right
		// after it must be a digit. With newChar '_', "Foo_dr2x" becomes "Foo" (marker at 3, 3+4
		// <= 8, char 6 is '2') and "Foo_v1" becomes "Foo". The "v" form is tried only when
		// "<newChar>dr" does not occur at all. An empty name, or one without a matching suffix, is
		// returned unchanged.
		String newBundleName = bundleName;
		String strReplace;
		strReplace =  Character.toString(newChar)+"dr";
		if (newBundleName.length() > 0){
			int nIndex;
			String temp="";
			nIndex = newBundleName.lastIndexOf(strReplace);
			if ((nIndex >= 0) && (nIndex+4 <= (newBundleName.length()))) {
				temp = newBundleName.substring(nIndex+3, nIndex + 4);
				if (isNumber(temp))
					newBundleName = newBundleName.substring(0,nIndex);
				else
					nIndex = -1;
			}
			else if (nIndex == -1){
				strReplace =  Character.toString(newChar) + "v";
				nIndex = newBundleName.lastIndexOf(strReplace);
				if ((nIndex >= 0) && (nIndex+3 <= (newBundleName.length()))) {
					temp = newBundleName.substring(nIndex+2, nIndex + 3);
					if (isNumber(temp))
						newBundleName = newBundleName.substring(0,nIndex);
					else
						nIndex = -1;
				}
			}
		}
		
		return newBundleName;
		
	}
	/**
	 * Read the specification version of a package from the jar providing it in a project
	 * 
	 * @param project
	 * @param strPackage
	 * @return
	 */
	public static String readSpecVersionfromJar(IJavaProject project,
			String strPackage, boolean bExport) {
		String strVersion = "";

		if ((null == project) || (0 == strPackage.length())) {
			return strVersion;
		}
		try {
			// The first package fragment with this name anywhere on the project's classpath
			// decides which jar is read.
			IPackageFragment[] fragments = project.getPackageFragments();
			for (IPackageFragment fragment : fragments) {
				if (fragment.getElementName().equals(strPackage)) {
					IPackageFragmentRoot root = (IPackageFragmentRoot) fragment
							.getParent();
					String strLib = (root.getPath()).toOSString();
					strVersion = DuetUtility.readSpecVersionfromJar(strLib, strPackage, true);
					break;
				}
			}

		} catch (JavaModelException e) {
			DuetModulePlugin.logException(e);
		}
		return strVersion;

	}

	
	
	public static String readSpecVersionfromJar(String strZip,
			String strPackage, boolean bExport) {
		String strVersion = "";

		try {
				zipFile4 = new JarFile(strZip);
				if (null != zipFile4) {
					Manifest manifest = zipFile4.getManifest();
					if (manifest != null) {
						String strContent = "";
						if (bExport) {
							strContent = manifest
									.getMainAttributes().getValue("Export-Package");
						} else {
							strContent = manifest
									.getMainAttributes().getValue("Import-Package");
						}
						if ((null != strContent) && (strContent.length() > 0)) {
							strVersion = DuetUtility.findSpecVersion(strPackage, strContent);
						}
					}
				}
			} catch (IOException io) {
				DuetModulePlugin.logException(io);
			} finally {
				DuetUtility.closeJar(zipFile4);
			}
			// The return value is never null: "" stands for no version found.
			if (null == strVersion)
				return "";
			else
				return strVersion;
	}
	
	public static String readSpecVersionfromProject(IJavaElement element)
	{
		FileInputStream fis = null;
		InputStreamReader isr = null;
		// Returns the raw Bundle-Version value untrimmed, or "" when the manifest or the attribute
		// is missing or cannot be parsed.
		String strVersion = "";
		
		try {
			IPath path = element.getJavaProject().getProject().getLocation();
			
			path = path.append(new Path("META-INF/manifest.duetmf"));
			File file = path.toFile();
			if (file.exists()) {
				fis = new FileInputStream(path.toOSString());
				isr = new InputStreamReader(fis,DuetUtility.CHARSET);
				ManifestFile current = new ManifestFile(isr);
				Enumeration<String> keys = current.getMainSection().getAttributeKeys();
				while (keys.hasMoreElements()) {
					String key = keys.nextElement();
					String name = current.getMainSection().getAttribute(key)
							.getName();
					if (name.equals("Bundle-Version")) {
						ManifestFile.Attribute attr = current.getMainSection().getAttribute(name);
						strVersion = attr.getValue(); 
						break;
					}
				}// while
			}// if
		} catch (IOException e) {
			DuetModulePlugin.logException(e);
		} catch (ManifestException e) {
			DuetModulePlugin.logException(e);
		} finally {
			if (null != fis) {
				try {
					fis.close();
				} catch (IOException e) {
					DuetModulePlugin.logException(e);
				}
			}
			if (null != isr) {
				try {
					isr.close();
				} catch (IOException e) {
					DuetModulePlugin.logException(e);
				}
			}
		}
		return strVersion;
	}
	

	/**
	 * Read the version information from manifest of a jar
	 * 
	 * @param strZip
	 * @return
	 */
	public static String readVersionInfofromJar(String strZip) {
		// The main attribute Bundle-Version is returned, or "" when it is absent or the jar cannot
		// be read.
		String strVersion = "";

		try {
			zipFile = new JarFile(strZip);
			if (null != zipFile) {
				Manifest manifest = zipFile.getManifest();
				if (manifest != null) {
					strVersion = manifest.getMainAttributes().getValue(
							"Bundle-Version");
				}
			}
		} catch (IOException io) {
			DuetModulePlugin.logException(io);
		} finally {
			DuetUtility.closeJar(zipFile);
		}
		if (null == strVersion)
			return "";
		else
			return strVersion;
	}

	/** Closes a jar that one of the readers above opened; a failure to close is logged and shown. */
	private static void closeJar(JarFile jar) {
		if (null != jar) {
			try {
				jar.close();
			} catch (IOException io) {
				DuetModulePlugin.logException(io);
			}
		}
	}

	

}
