/*
 * A wizard page that builds no widgets of its own. It mostly holds shared constants and static
 * helpers for deciding whether a library belongs to the configured platform. isPlatformFile reads
 * the platform root from the plugin preferences. It can rule out the three bundle jars named
 * below, then accepts only files under the root's lib or bundle folder.
 */
package com.evvato.util.cafeduet2.wizards;

import com.evvato.util.cafeduet2.misc.DuetPluginMessage;
import com.evvato.util.cafeduet2.misc.DuetUtility;
import com.evvato.util.cafeduet2.plugin.DuetModulePlugin;
import com.evvato.util.cafeduet2.preference.DuetModulePreferencePage;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.ui.wizards.NewContainerWizardPage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Composite;

public class ContentPage extends NewContainerWizardPage {
   
   public static final String BUNDLE_ACTIVATOR = "org.osgi.framework.BundleActivator";
   public static final String AMX_DRIVER = "com.evvato.duet.driver.AmxDriver";
   public static final String SYS_CONSTANT = "com.evvato.duet.core.master.SystemConstants";
   public static final String DEVICE_MODULE = "com.evvato.duet.devicesdk.base.Module";
   public static final String DEVICESDK = "devicesdk.jar";
   public static final String DEVICESDKRT = "devicesdkrt.jar";
   /**
    * These relative paths use backslash separators and are appended as plain text to the platform
    * root in isPlatformFile.
    */
   public static final String DEVICESDK_PATH = "bundle\\devicesdk.jar";
   public static final String DEVICESDKRT_PATH = "bundle\\devicesdkrt.jar";
   public static final String DEVICE_CHANNEL_DEFAULT = "255";
   public static final String SNAPI_PATH = "bundle\\snapirouter.jar";
   public static final String DUET_FIRMWARE_DEFAULT = "v3.50.430";
   
   public static final int   MAXLEN          = 80;
   public static int   EXTRA_LEN    = 17;
   public static String BUFFER_SIZE1 = "10";
   public static String BUFFER_SIZE2 = "9";
   public static String CONTENT_RETURN = "',\r\n\t'";
   
   
   public static String DUET_PROPERTIES = "CHAR DUET_PROPERTIES[";
   public static String PHYSICAL_DEVICE = "Physical-Device";
   public static String DUET_DEVICE = "Duet-Device";
   public static String DUET_MODULE = "Duet-Module=";
   
   private static String LIB = "lib";
   private static String BUNDLE = "bundle";
   
   public ContentPage(String pageName) {
      super(pageName);
      setTitle(DuetPluginMessage.getString("ContentPage.title") );
      setDescription(DuetPluginMessage.getString("ContentPage.description") );
   }
   
   public void createControl(Composite parent) {
      // Do nothing
   }

   /**
    * Returns true only for a file under the root's lib or bundle folder. When bIncludeSDK is
    * false, the devicesdk, snapirouter and devicesdkrt jars return false even though they sit in
    * bundle. For example, root plus "bundle\devicesdk.jar" gives false with bIncludeSDK false and
    * true with it set.
    */
   public static boolean isPlatformFile(String strlib, boolean bIncludeSDK) {
      IPreferenceStore prefStore = DuetModulePlugin.getDefault().getPreferenceStore();
      String strPath = prefStore.getString(DuetModulePreferencePage.DUET_PLATFORM_PATH);
      IPath path = new Path(strPath);
      // The trailing separator keeps the root and the appended "bundle\..." as separate segments.
      // Without it, the folder name would be glued onto the last segment of the root.
      strPath = path.addTrailingSeparator().toOSString();
      if (!bIncludeSDK) {
         String strSDK = strPath + DEVICESDK_PATH;
         String strSNAPI = strPath + SNAPI_PATH;
         String strSDKRT = strPath + DEVICESDKRT_PATH;
          if (DuetUtility.compareFile(strlib, strSDK)) {
              return false;
          } else if (DuetUtility.compareFile(strlib, strSNAPI)) {
              return false;
          } else if (DuetUtility.compareFile(strlib, strSDKRT)) {
              return false;
          }
      }
      // Gets the root as an OS string with a trailing separator, which comparePlatformFolder
      // parses back into a path.
      if (ContentPage.comparePlatformFolder(strlib, strPath)) {
          return true;
      }
      return false;
   }
   
   /**
    * file matches only if it sits under platformRoot/lib or platformRoot/bundle. isPrefixOf
    * compares whole segments, so "root/library/x.jar" does not match.
    */
   public static boolean comparePlatformFolder(String file, String platformRoot) {
      IPath filePath = new Path(file);
      IPath rootPath = new Path(platformRoot);
      IPath libPath = rootPath.append(LIB);
      IPath sdkPath = rootPath.append(BUNDLE);
      // isPrefixOf also accepts an equal path, so a file equal to root/lib or root/bundle itself
      // returns true.
      if ((libPath.isPrefixOf(filePath)) || (sdkPath.isPrefixOf(filePath))) {
         return true;
      }
      return false;
   }
}
