package com.evvato.util.cafeduet2.preference;

import com.evvato.util.cafeduet2.help.IDuetHelpContextIds;
import com.evvato.util.cafeduet2.plugin.DuetModulePlugin;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.core.JavaConventions;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public class ManifestPreferencePage extends FieldEditorPreferencePage implements 
         IWorkbenchPreferencePage {

   public static final String CONTACT_ADDRESS = "ContactAddress";
   
   public static final String COPYRIGHT = "CopyRight";
   
   // DocURL location 
   public static final String DOCURL = "DocURL";
   public static final String VENDOR = "Vendor";
   public static final String DEVICE_MAKE = "DeviceMake";
   public static final String UPDATE_LOCATION = "UpdateLocation";
   
   public static final String PACKAGE_PREFIX = "PackagePrefix";
   /**
    * Kept as a field because performOk reads its text. The other editors are only registered with
    * addField and never referenced again.
    */
   private StringFieldEditor fPackagePrefix;

   public ManifestPreferencePage()
   {
      super(GRID);
      setPreferenceStore(DuetModulePlugin.getDefault().getPreferenceStore());
      setDescription("Specify the manifest editor settings below:");
      // Runs on every construction, but setDefault never overwrites a stored value. Contact
      // address, doc URL and update location default to blank.
      initializeDefaults();
   }

   private void initializeDefaults()
   {
      IPreferenceStore store = DuetModulePlugin.getDefault().getPreferenceStore();
      store.setDefault(CONTACT_ADDRESS, "");
      store.setDefault(COPYRIGHT, "(C) Copyright Example Vendor 2004 - 2021. All Rights Reserved.");
      store.setDefault(DOCURL , "");
      store.setDefault(VENDOR , "Example Vendor");
      store.setDefault(UPDATE_LOCATION , "");
      store.setDefault(PACKAGE_PREFIX , "com.evvato.duet.impl");
   }
   
   public void createControl(Composite parent)
   {
      // set the context-sensitive help
      super.createControl(parent);
      // Attached after super.createControl, since the page control does not exist before it.
      PlatformUI.getWorkbench().getHelpSystem().setHelp(
               getControl(), IDuetHelpContextIds.MANIFEST_PREFERENCE);
   }

   @Override
   public void createFieldEditors()
   {
      addField(new StringFieldEditor(CONTACT_ADDRESS,
            "Module-ContactAddress:", getFieldEditorParent()));
      addField(new StringFieldEditor(COPYRIGHT,
            "Module-Copyright:", getFieldEditorParent()));
      addField(new StringFieldEditor(DOCURL,
            "Module-DocURL:", getFieldEditorParent()));
      addField(new StringFieldEditor(VENDOR,
            "Module-Vendor:", getFieldEditorParent()));
      addField(new StringFieldEditor(UPDATE_LOCATION,
            "Module-UpdateLocation:", getFieldEditorParent()));
      addField(new StringFieldEditor(DEVICE_MAKE,
            "Device-Make:", getFieldEditorParent()));
      
      // Built separately from the others so its reference can be kept for validation in performOk.
      fPackagePrefix = new StringFieldEditor(PACKAGE_PREFIX,
            "Device Package Prefix:", getFieldEditorParent());
      addField(fPackagePrefix);
   }

   /**
    * Nothing to set up here, because the constructor already binds the preference store.
    */
   public void init(IWorkbench workbench)
   {
      
   }

   @Override
   public boolean performOk()
   {
      // Validation runs on the trimmed text, so leading or trailing spaces do not by themselves
      // fail the check.
      String strPrefix = fPackagePrefix.getStringValue().trim();
      IStatus val = JavaConventions.validatePackageName(strPrefix);
      // A blank prefix skips the check. A non-blank one must pass the JDT package-name check with
      // neither an error nor a warning. For example, "com.evvato.duet.impl" passes, but "com.1x"
      // fails because a segment starts with a digit.
      if(strPrefix != null && strPrefix.length() > 0)
      {
         if (val.getSeverity() == IStatus.ERROR
               || val.getSeverity() == IStatus.WARNING)
         {
            setErrorMessage("Please enter a valid Package Name.");
            return false;
         }
      }
      // Runs only when the prefix is blank or valid, and stores all seven field values together.
      return super.performOk();
   }
}
