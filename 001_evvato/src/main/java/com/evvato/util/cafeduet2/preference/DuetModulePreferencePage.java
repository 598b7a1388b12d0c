/*
 * Lets the user edit three path settings for the plugin (a platform directory, a compiler file and
 * an export directory), kept in the plugin's preference store under the key constants below. The
 * constructor binds the store and seeds defaults from the plugin before any widget exists. The
 * framework then builds the controls: createControl calls super, which calls createFieldEditors to
 * make and register the three editors. performOk refuses to save while any of them is blank.
 */
package com.evvato.util.cafeduet2.preference;

import com.evvato.util.cafeduet2.help.IDuetHelpContextIds;
import com.evvato.util.cafeduet2.plugin.DuetModulePlugin;

import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public class DuetModulePreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

   // Duet Platform path
   public static final String DUET_PLATFORM_PATH = "DuetPlatformPath";
   
   // NetLinx Compiler path 
   public static final String COMPILER_PATH = "NetLinxCompilerPath";
   
   // Modules output location 
   public static final String OUTPUT_LOCATION = "ModuleOutputLocation";

   // UI objects 
   private DirectoryFieldEditor platformPath;
   /**
    * Assigned in createFieldEditors and read in performOk, so performOk depends on the controls
    * having been created first.
    */
   private DirectoryFieldEditor outputPath;
   private FileFieldEditor compilerPath;

   public DuetModulePreferencePage() {
      // GRID lays the field editors out in a grid. The directory and file editors each take three
      // columns (label, text and Browse button), which is why createSpace spans 3.
      super(GRID);
      setPreferenceStore(DuetModulePlugin.getDefault().getPreferenceStore());
      setDescription("General Settings for Duet:");
      // setDefault does not replace a value the user has stored. It only supplies what the page
      // shows when nothing is stored, and what Restore Defaults falls back to.
      initializeDefaults();
   }

   private void initializeDefaults() {
      IPreferenceStore store = DuetModulePlugin.getDefault().getPreferenceStore();
      store.setDefault(DUET_PLATFORM_PATH, DuetModulePlugin.getDefault().getDefaultPlatform());
      store.setDefault(COMPILER_PATH , DuetModulePlugin.getDefault().getDefaultCompilerPath());
      store.setDefault(OUTPUT_LOCATION , DuetModulePlugin.getDefault().getDefaultJarLocation());
   }

   public void createControl(Composite parent) {
      // set the context-sensitive help
      super.createControl(parent);
      // Must follow super.createControl, because getControl() has no control to attach the help
      // context to until then.
      PlatformUI.getWorkbench().getHelpSystem().setHelp(
               getControl(), IDuetHelpContextIds.DUET_PREFERENCE);
   }
   
   
   @Override
   public void createFieldEditors() {
      // The key ties each editor to a store entry, and addField makes the page load that entry
      // into the editor and later store it back.
      platformPath = new DirectoryFieldEditor(DUET_PLATFORM_PATH, "Platform Directory:", getFieldEditorParent());
      platformPath.setErrorMessage("Please select a valid directory for Duet Platform.");
      addField(platformPath);
      
      compilerPath = new FileFieldEditor(COMPILER_PATH,
            "NetLinx Compiler Path:", getFieldEditorParent());
      compilerPath.setErrorMessage("Please select a valid NetLinx Compiler.");
      addField(compilerPath);
      
      outputPath = new DirectoryFieldEditor(OUTPUT_LOCATION, "Module Export Directory:", getFieldEditorParent());
      outputPath.setErrorMessage("Please select a valid Modoule Export Location.");
      addField(outputPath);
      
      createSpace();
   }

   /**
    * Adds an empty label spanning the full three-column row, as a blank line under the last
    * editor.
    */
   private void createSpace() {
      Label label = new Label(getFieldEditorParent(), SWT.NONE);
      GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
      gd.horizontalSpan = 3;
      label.setLayoutData(gd);
   }
   
   @Override
   public boolean performOk()
   {
      // The checks run in field order and the first blank one wins. Because of trim, a value of
      // only spaces counts as blank. For example, a platform field holding "  " shows the platform
      // message and returns false, and nothing is stored.
      if(platformPath.getStringValue().trim().length() == 0 )
      {
         setErrorMessage("Please select a valid directory for Duet Platform.");
         return false;
      }
      
      if(compilerPath.getStringValue().trim().length() == 0 )
      {
         setErrorMessage("Please select a valid NetLinx Compiler.");
         return false;
      }
      
      if(outputPath.getStringValue().trim().length() == 0 )
      {
         setErrorMessage("Please select a valid Modoule Export Location.");
         return false;
      }
      // Reached only when all three fields are non-blank; super then writes every editor's value
      // to the store.
      return super.performOk();
   }

   public void init(IWorkbench workbench) {
   }
}
