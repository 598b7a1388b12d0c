package com.evvato.util.cafeduet2.manifest;

import com.evvato.util.cafeduet2.editor.IModelChangedEvent;
import com.evvato.util.cafeduet2.editor.ModelChangedEvent;
import com.evvato.util.cafeduet2.misc.DuetUtility;
import com.evvato.util.cafeduet2.plugin.DuetModulePlugin;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.StringTokenizer;
import java.util.Vector;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;

/**
 * One header of the manifest: its name plus an ordered list of comma-separated value tokens. Edits
 * go through the owning model, which must be set before any editing method or writeEntry is
 * called.
 */
public class ManifestEntry
        extends ManifestObject
        implements IManifestEntry
{
    private Vector tokens = new Vector();
    private String name;
    /**
     * Starts true, but both the constructor and setName overwrite it from isDefaultName.
     */
    private boolean bDefaultDefined = true;
    private boolean bUserDefined = false;
    // these indicate the allowable value types
    private static final String datatypeCodes = "String,Integer,Boolean,";
    public static final String SPEC = "specification-version";
    public static final int MAX_LINE_LENGTH = 72;
    /**
     * 70 bytes per written section, so a continuation line with its leading space still stays
     * within the 72-byte limit.
     */
    public static final int MAX_HEADER_LENGTH = MAX_LINE_LENGTH - 2;
    public static final String BUNDLE_MANIFEST_VERSION = "Bundle-ManifestVersion";
    public static final String BUNDLE_MANIFEST_VERSION_VALUE = "2";
    public static final String BUNDLE_SYMBOLIC_NAME = "Bundle-SymbolicName";
    public static final String MANIFEST_VERSION = "Manifest-Version";
    public static final String BUNDLE_VERSION = "Bundle-Version";
    public static final String BUNDLE_NAME = "Bundle-Name";
    public static final String BUNDLE_ACTIVATOR = "Bundle-Activator";
    public static final String BUNDLE_CONTACTADDRESS = "Bundle-ContactAddress";
    public static final String BUNDLE_CLASSPATH = "Bundle-ClassPath";
    public static final String BUNDLE_COPYRIGHT = "Bundle-Copyright";
    public static final String BUNDLE_DESCRIPTION = "Bundle-Description";
    public static final String BUNDLE_DOCURL = "Bundle-DocURL";
    public static final String BUNDLE_UPDATELOCATION = "Bundle-UpdateLocation";
    public static final String BUNDLE_VENDOR = "Bundle-Vendor";
    public static final String IMPORT_PACKAGE = "Import-Package";
    public static final String EXPORT_PACKAGE = "Export-Package";
    public static final String IMPORT_SERVICE = "Import-Service";
    public static final String EXPORT_SERVICE = "Export-Service";
    public static final String BUNDLE_NATIVECODE = "Bundle-NativeCode";
    public static final String DEVICE_REVISION = "Device-Revision";
    public static final String DEVICE_MAKE = "Device-Make";
    public static final String DEVICE_CLASS = "Device-Class";
    public static final String DEVICE_INTERFACE = "Device-Interface";
    public static final String DEVICE_SDKCLASS = "Device-SDKClass";
    public static final String DEVICE_SDKINTERFACE = "Device-SDKInterface";

    public static final String ROUTER_SERVICE = "Router-Service";
    public static final String DEVICE_MODEL = "Device-Model";
    public static final String DEVICE_GUID = "Device-GUID";
    public static final String DEVICE_CATEGORY = "Device-Category";
    public static final String AMX_TYPE = "AMX-Type";
    public static final String FILE_DEPENDENCIES = "File-Dependencies";
    public static final String DUETFIRMWARE_VERSION = "Duet-Firmware-Version";
    public static final String DEVICE_CHANNEL = "Device-Channels";
    public static final String DEVICE_LEVEL = "Device-Levels";
    public static final String UI_TEMPLATE = "UI-Template";
    // value for the AMX-Type header
    public static final String AMX_TYPE_VALUE = "Duet";
    // value for the Router-Service header
    public static final String ROUTER_SERVICE_VALUE =
        "com.evvato.duet.routers.snapi.ISNAPIRouter";
    /**
     * Not listed in DEFAULTNAME, so isDefaultName returns false for this header.
     */
    public static final String DUET_MODULE = "Duet-Module";
    // Note: this list must match the static strings declared above
    private static final String[] DEFAULTNAME = {
            ManifestEntry.MANIFEST_VERSION,
            ManifestEntry.BUNDLE_NAME,
            ManifestEntry.BUNDLE_VERSION,
            ManifestEntry.BUNDLE_ACTIVATOR,
            ManifestEntry.BUNDLE_CONTACTADDRESS,
            ManifestEntry.BUNDLE_CLASSPATH, ManifestEntry.BUNDLE_COPYRIGHT,
            ManifestEntry.BUNDLE_DESCRIPTION, ManifestEntry.BUNDLE_DOCURL,
            ManifestEntry.BUNDLE_UPDATELOCATION, ManifestEntry.BUNDLE_VENDOR,
            ManifestEntry.BUNDLE_MANIFEST_VERSION,
            ManifestEntry.BUNDLE_SYMBOLIC_NAME,
            ManifestEntry.IMPORT_PACKAGE, ManifestEntry.EXPORT_PACKAGE,
            ManifestEntry.IMPORT_SERVICE, ManifestEntry.EXPORT_SERVICE,
            ManifestEntry.BUNDLE_NATIVECODE,
            ManifestEntry.DEVICE_REVISION, ManifestEntry.DEVICE_MAKE,
            ManifestEntry.DEVICE_CLASS, ManifestEntry.DEVICE_INTERFACE,
            ManifestEntry.DEVICE_SDKCLASS, ManifestEntry.DEVICE_SDKINTERFACE,
            ManifestEntry.ROUTER_SERVICE, ManifestEntry.DEVICE_MODEL,
            ManifestEntry.DEVICE_GUID,
            ManifestEntry.DEVICE_CATEGORY, ManifestEntry.AMX_TYPE,
            ManifestEntry.FILE_DEPENDENCIES,
            ManifestEntry.DUETFIRMWARE_VERSION,
            ManifestEntry.DEVICE_CHANNEL, ManifestEntry.DEVICE_LEVEL,
            ManifestEntry.UI_TEMPLATE
    };

    /**
     * Constructor for the manifest entry. If this is a system defined header, set the defined
     * flag.
     * 
     * @param theName the header name
     */
    public ManifestEntry(String theName)
    {
        name = theName;
        // bUserDefined is computed here before any token has been added.
        if (isDefaultName(theName))
        {
            bDefaultDefined = true;
        }
        else
        {
            // if not default, it is user defined until proven otherwise
            bDefaultDefined = false;
            isUserDefined();
        }
    }
    /**
     * @see com.evvato.util.cafeduet2.manifest.IManifestEntry#addToken(String ) Validates input and
     * stores token
     */
    public int addToken(String token)
        throws CoreException
    {
        ensureModelEditable();
        // Both -1 and -2 reject the token, so a token whose name is already present is never added
        // twice, whatever its version.
        int nReturn = isExist(token);
        if (nReturn < 0)
        {
            return nReturn;
        }
        tokens.add(token);
        getModel().fireModelChanged(new ModelChangedEvent(getModel(),
            IModelChangedEvent.INSERT, new Object[] {
                token
            }, null));
        // Index of the newly appended token, which is always zero or more.
        return tokens.size() - 1;
    }
    /**
     * Indicate whether the token string is already present or a conflict exists.
     * 
     * @see com.evvato.util.cafeduet2.manifest.IManifestEntry#isExist(String ) Returns -1 if the
     * token already exists, -2 if it exists with a different version, otherwise 1
     */
    public int isExist(String token)
    {
        // Compares the part before the first ";" and the value after the last "=". For example,
        // "com.x; specification-version=1.2" splits into "com.x" and "1.2". The first token with
        // the same name decides the result.
        String token1 = parseToken1(token);
        String token2 = parseToken2(token);
        String value1 = "";
        String value2 = "";
        for (int i = 0; i < tokens.size(); i++)
        {
            value1 = parseToken1(tokens.elementAt(i).toString());
            value2 = parseToken2(tokens.elementAt(i).toString());
            // compare name to prevent duplicate
            if (token1.equals(value1))
            {
                // version numbers are the same, token already exists
                if (token2.equals(value2))
                {
                    return -1;
                }
                else
                {
                    // warn but allow different versions in token
                    return -2;
                }
            }
        }
        return 1;
    }
    public String getName()
    {
        return name;
    }
    /**
     * Returns true if this is not a default header and its value is not a known data type
     */
    public boolean isUserDefined()
    {
        // For default headers the stored flag is returned and not recomputed.
        if (bDefaultDefined == true)
        {
            return bUserDefined;
        }
        bUserDefined = true;
        String datatype = getTokenString(tokens);
        // check if there is more than one data type token
        int delim = datatype.indexOf(",");
        if (delim >= 0) // more than one token
        {
            // get the first token, if unknown type, then it must be a literal
            datatype = datatype.substring(0, delim);
            // This is a substring search in datatypeCodes, so a fragment of a code name such as
            // "Int" also counts as a known type.
            if (datatypeCodes.indexOf(datatype) >= 0)
            {
                bUserDefined = false;
            }
        }
        else
        {
            // only one token exists, if it is a known type, then this is not user defined
            if (datatypeCodes.indexOf(datatype) >= 0)
            {
                bUserDefined = false;
            }
        }
        return bUserDefined;
    }
    public String[] getTokens()
    {
        String[] result = new String[tokens.size()];
        // Returns a new array, so callers cannot change the token list through it.
        tokens.copyInto(result);
        return result;
    }
    public int tokenNum()
    {
        return tokens.size();
    }
    /**
     * Reformat a list of tokens into a single string, separating each token with a comma
     * 
     * @param tokenList
     * @return the joined token string
     */
    public static String getTokenString(Vector tokenList)
    {
        String[] result = new String[tokenList.size()];
        tokenList.copyInto(result);
        return DuetUtility.getTokenString(result);
    }
    public boolean contains(String token)
    {
        return tokens.contains(token);
    }
    /**
     * No editability check and no change event. Tokens are appended to those already present.
     */
    public void processEntry(String value)
    {
        // StringTokenizer drops empty pieces between adjacent commas, but a blank-only piece
        // becomes an empty token after trim: "a, ,b" gives "a", "", "b".
        StringTokenizer stok = new StringTokenizer(value, ",");
        while (stok.hasMoreTokens())
        {
            String token = stok.nextToken();
            token = token.trim();
            tokens.add(token);
        }
    }
    public void setValue(String value)
        throws CoreException
    {
        ensureModelEditable();
        // Replaces the whole token list rather than merging into it.
        tokens.removeAllElements();
        processEntry(value);
        getModel().fireModelChanged(new ModelChangedEvent(getModel(),
            IModelChangedEvent.CHANGE, new Object[] {
                value
            }, getName()));
    }
    /**
     * @see com.evvato.util.cafeduet2.manifest.IManifestEntry#removeToken(String )
     */
    public void removeToken(String token)
        throws CoreException
    {
        ensureModelEditable();
        // Removes only the first equal token. The event is fired even when nothing matched.
        tokens.remove(token);
        getModel().fireModelChanged(new ModelChangedEvent(getModel(),
            IModelChangedEvent.REMOVE, new Object[] {
                token
            }, null));
    }
    /**
     * @see com.evvato.util.cafeduet2.manifest.IManifestEntry#updateVersion(String ) based on newValue,
     * update an existing token. If not found, then do nothing
     */
    public String updateVersion(String newValue)
        throws CoreException
    {
        String oldValue = "";
        ensureModelEditable();
        String token1 = parseToken1(newValue);
        String token2 = parseToken2(newValue);
        // A value without a version part never replaces anything.
        if (token2 == null || token2.length() <= 0)
        {
            return "";
        }
        // only update a token with the same name if its version changes
        String value1 = "";
        String value2 = "";
        for (int i = 0; i < tokens.size(); i++)
        {
            oldValue = tokens.elementAt(i).toString();
            value1 = parseToken1(oldValue);
            value2 = parseToken2(oldValue);
            // we need to update the version number for the specified token
            if (token1.equals(value1) && !token2.equals(value2))
            {
                tokens.set(i, newValue);
                getModel().fireModelChanged(new ModelChangedEvent(getModel(),
                    IModelChangedEvent.CHANGE, new Object[] {
                        oldValue
                    }, newValue));
                return oldValue;
            }
        }
        return "";
    }
    /**
     * Inverse of parseToken1/parseToken2: ("com.x", "1.2") gives "com.x;
     * specification-version=1.2". A null name gives null, and a null or empty version gives the
     * name alone.
     */
    public static String mergeToken(String token1, String token2)
    {
        if (token1 == null)
        {
            return null;
        }
        if (token2 == null || token2.equals(""))
        {
            return token1;
        }
        return token1 + "; " + SPEC + "=" + token2;
    }
    /**
     * Extracts the first token by tokenizing at the ";"
     */
    public static String parseToken1(String token)
    {
        String value = "";
        StringTokenizer st = new StringTokenizer(token, ";");
        if (st == null)
        {
            return value;
        }
        if (st.hasMoreTokens())
        {
            // Without a ";" this is the whole string, so "x=3" yields "x=3".
            value = st.nextToken();
        }
        return value.trim();
    }
    /**
     * Extracts the value after the last "=" of the last token, tokenizing at the ";". Any
     * additional tokens (3rd, 4th, ...) are skipped so that only the last one is used.
     */
    public static String parseToken2(String token)
    {
        String value = "";
        StringTokenizer st = new StringTokenizer(token, ";");
        if (st == null)
        {
            return value;
        }
        // keep only the last token
        while (st.hasMoreTokens())
        {
            // StringTokenizer skips empty segments, so "a;" leaves only "a" and the result is "".
            value = st.nextToken();
        }
        // after we capture the last token, we can search for the last "=" character
        String newValue = "";
        // If the last segment has no "=", the result is "". For example, "a;b=1;c=2" yields "2".
        int index = value.lastIndexOf("=");
        if (index != -1)
        {
            newValue = value.substring(index + 1, value.length());
        }
        return newValue.trim();
    }
    public void renameToken(String oldName, String newName)
        throws CoreException
    {
        ensureModelEditable();
        // Matches the whole token text exactly and renames only the first match. The event is
        // fired even if no token matched.
        for (int i = 0; i < tokens.size(); i++)
        {
            if (tokens.elementAt(i).toString().equals(oldName))
            {
                tokens.setElementAt(newName, i);
                break;
            }
        }
        getModel().fireModelChanged(new ModelChangedEvent(getModel(),
            IModelChangedEvent.CHANGE, new Object[] {
                oldName
            }, null));
    }
    public void setName(String theName)
        throws CoreException
    {
        ensureModelEditable();
        String oldValue = name;
        name = theName;
        // A default name is never user defined; for another name isUserDefined recomputes it.
        if (isDefaultName(theName))
        {
            bDefaultDefined = true;
            bUserDefined = false;
        }
        else
        {
            bDefaultDefined = false;
        }
        getModel().fireModelObjectChanged(this, "name", oldValue, theName);
    }
    public String toString()
    {
        return name;
    }
    /**
     * Write out a single line to the manifest file, separating the line as necessary and
     * continuing on the next line with a "space".
     * 
     * @param writer
     * @param line
     * @param bContinued
     * @throws IOException
     */
    private static void writeValue(PrintWriter writer, String line, boolean bContinued)
        throws IOException
    {
        // if the line doesn't fit on a single line, separate it
        // max line length is 72 bytes
        // a continued line is written after a leading space, which counts towards the limit
        while (line.getBytes().length > (bContinued ? MAX_LINE_LENGTH - 1 : MAX_LINE_LENGTH))
        {
            // split starting with 70 characters and assuming all single byte length
            int breakIndex = Math.min(MAX_HEADER_LENGTH, line.length());
            String section = line.substring(0, breakIndex);
            // if too long, continue to reduce size until correct length
            while (section.getBytes().length > MAX_HEADER_LENGTH && breakIndex > 0)
            {
                breakIndex--;
                section = line.substring(0, breakIndex);
            }
            // When no prefix fits, the line would never shrink, so the loop would repeat forever
            // without this exit.
            if (breakIndex == 0)
            {
                throw new IOException("Unable to write manifest line " + line);
            }
            // write the section to the file
            if (bContinued)
            {
                writer.print(" " + section + "\r\n");
                // the remaining lines already carry their leading space
                bContinued = false;
            }
            else
            {
                writer.print(section + "\r\n");
            }
            // slice the previous section off for continued length comparison
            line = " " + line.substring(breakIndex);
        }
        // line is small enough, write it out
        if (bContinued)
            writer.print(" " + line + "\r\n");
        else
            writer.print(line + "\r\n");
    }
    /**
     * Write out a token list to a string with the appropriate header string and then call
     * writeValue() to insure that lines do not exceed 72 bytes.
     * 
     * @param tokenList
     * @param header
     * @param project
     * @param writer
     */
    public static void write(Vector tokenList, String header, IProject project, PrintWriter writer)
    {
        try
        {
            // qualified name is used to write out certain values to the project persistence
            // file for use by the deployment and packaging tools.
            QualifiedName qualifiedname = null;
            // only write out the entry if it has one or more values
            if (tokenList.size() != 0)
            {
                // if more than one token, write each token on its own line followed by comma
                if (tokenList.size() != 1)
                {
                    writer.print(header + ": " + "\r\n");
                    // assemble the values into a properly formatted line and output
                    for (int i = 0; i < tokenList.size(); i++)
                    {
                        String line = "";
                        // check for last token, no comma on last token
                        if (tokenList.size() == i + 1)
                        {
                            line = tokenList.elementAt(i).toString();
                        }
                        else
                        {
                            line = tokenList.elementAt(i).toString() + ",";
                        }
                        writeValue(writer, line, true);
                    }
                }
                else
                {
                    // only one token, output it as single line
                    String line = header + ": " + tokenList.elementAt(0).toString();
                    writeValue(writer, line, false);
                }
            }
            // also store certain values in the persistence file so they can be used by other
            // tools
            if (project != null)
            {
                if (header.equals(BUNDLE_NAME))
                {
                    qualifiedname = new QualifiedName("com.evvato", "BundleName");
                    project.setPersistentProperty(qualifiedname, getTokenString(tokenList));
                }
                else if (header.equals(DEVICE_CLASS))
                {
                    qualifiedname = new QualifiedName("com.evvato", "DeviceClass");
                    project.setPersistentProperty(qualifiedname, getTokenString(tokenList));
                }
                else if (header.equals(DEVICE_INTERFACE))
                {
                    qualifiedname = new QualifiedName("com.evvato", "DeviceInterface");
                    project.setPersistentProperty(qualifiedname, getTokenString(tokenList));
                }
            }
        }
        catch (IOException e)
        {
            DuetModulePlugin.logException(e);
        }
        catch (CoreException e)
        {
            DuetModulePlugin.logException(e);
        }
    }
    /**
     * This references an array of Strings containing all the default headers which are necessary
     * for a valid entry.
     * 
     * @param entry
     * @return true if entry is a default header otherwise false
     */
    public static boolean isDefaultName(String entry)
    {
        // The match is exact and case-sensitive. A null entry throws NullPointerException.
        for (int i = 0; i < DEFAULTNAME.length; i++)
        {
            if (entry.equals(DEFAULTNAME[i]))
            {
                return true;
            }
        }
        return false;
    }
    public void writeEntry(PrintWriter writer)
    {
        // The model must be set and backed by a resource inside a project.
        IProject project = getModel().getUnderlyingResource().getProject();
        write(tokens, name, project, writer);
    }
}
