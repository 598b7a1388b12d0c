/*
 * Drives the two preference pages through a real preferences dialog. The fields are filled in on
 * the UI thread, the Apply and Close button is pressed by sending it a selection event, and then
 * the store is checked. Each test saves the current values of its keys first and restores them in
 * a finally block, so a run leaves the settings as they were. Each test first checks that a page
 * refusing its input keeps the dialog open and stores nothing. It then reopens the page with valid
 * values and checks that every value reached the store.
 */
package com.evvato.util.cafeduet2.preference;

import static com.evvato.TestSupport.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.Test;

import com.evvato.util.cafeduet2.plugin.DuetModulePlugin;

public class PreferencePagesTest
{
	private static final String DUET_PAGE = "com.evvato.duetdesign.preferences";
	private static final String MANIFEST_PAGE = "com.evvato.duetdesign.preferences.manifest";
	/**
	 * This is the plugin's own store, shared by all tests, so the tests change real plugin
	 * settings until restore puts them back.
	 */
	private static final IPreferenceStore STORE = DuetModulePlugin.getDefault().getPreferenceStore();

	/** Opens Window > Preferences on the page and types the values into its fields, top to bottom. */
	private static PreferenceDialog open(String pageId, String... values)
	{
		return ui(() -> {
			PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), pageId,
					new String[] { DUET_PAGE, MANIFEST_PAGE }, null);
			// Without this, open would wait until the dialog closed, and the fields could not be
			// filled before then.
			dialog.setBlockOnOpen(false);
			dialog.open();
			// Text fields are gathered depth-first in child order, so values[i] goes to the i-th
			// field. The count assert fails the test when the page has a different number of
			// fields than values passed.
			List<Text> fields = texts(((IPreferencePage) dialog.getSelectedPage()).getControl(), new ArrayList<Text>());
			assertEquals(values.length, fields.size());
			for (int i = 0; i < values.length; i++)
				fields.get(i).setText(values[i]);
			return dialog;
		});
	}

	private static List<Text> texts(Control control, List<Text> found)
	{
		if (control instanceof Text)
			found.add((Text) control);
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				texts(child, found);
		return found;
	}

	/** Presses Apply and Close; true when the dialog closed. */
	private static boolean applyAndClose(PreferenceDialog dialog)
	{
		return ui(() -> {
			press(dialog.getShell(), "Apply and Close");
			// Closing a JFace window drops its shell, so getShell returns null. A page that
			// rejects its input keeps the dialog open, and this returns false.
			return dialog.getShell() == null;
		});
	}

	private static void press(Control control, String label)
	{
		// Mnemonic ampersands are stripped before the compare, so "&Apply and Close" matches
		// "Apply and Close". Every matching button in the tree gets the event.
		if (control instanceof Button && ((Button) control).getText().replace("&", "").equals(label))
			control.notifyListeners(SWT.Selection, null);
		else if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				press(child, label);
	}

	/** The values the user had set (null for a default), to put back after the test. */
	private static String[] save(String... keys)
	{
		String[] values = new String[keys.length];
		for (int i = 0; i < keys.length; i++)
			values[i] = STORE.isDefault(keys[i]) ? null : STORE.getString(keys[i]);
		return values;
	}

	private static void restore(String[] keys, String[] values)
	{
		for (int i = 0; i < keys.length; i++)
			if (values[i] == null)
				STORE.setToDefault(keys[i]);
			else
				STORE.setValue(keys[i], values[i]);
	}

	@Test
	public void duetPageStoresThePathsAndRefusesABlankOne()
	{
		String[] keys = { DuetModulePreferencePage.DUET_PLATFORM_PATH, DuetModulePreferencePage.COMPILER_PATH,
				DuetModulePreferencePage.OUTPUT_LOCATION };
		String[] old = save(keys);
		// The compiler path is typed back in unchanged, so only the platform and output fields
		// carry new values.
		String compiler = STORE.getString(DuetModulePreferencePage.COMPILER_PATH);
		String platform = ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString();
		String output = System.getProperty("java.io.tmpdir");
		try
		{
			// A single space as the output location is the blank entry the page must refuse.
			PreferenceDialog dialog = open(DUET_PAGE, platform, compiler, " ");
			assertFalse(applyAndClose(dialog));
			// The page refused the whole apply, so even the valid platform path it was given must
			// not have reached the store.
			assertFalse(platform.equals(STORE.getString(DuetModulePreferencePage.DUET_PLATFORM_PATH)));
			// The refused apply left this dialog open, so it is closed here before the page is
			// opened again.
			ui(() -> dialog.close());

			assertTrue(applyAndClose(open(DUET_PAGE, platform, compiler, output)));
			assertEquals(platform, STORE.getString(DuetModulePreferencePage.DUET_PLATFORM_PATH));
			assertEquals(compiler, STORE.getString(DuetModulePreferencePage.COMPILER_PATH));
			assertEquals(output, STORE.getString(DuetModulePreferencePage.OUTPUT_LOCATION));
		}
		finally
		{
			restore(keys, old);
		}
	}

	@Test
	public void manifestPageStoresTheHeadersAndRefusesABadPackagePrefix()
	{
		String[] keys = { ManifestPreferencePage.CONTACT_ADDRESS, ManifestPreferencePage.COPYRIGHT,
				ManifestPreferencePage.DOCURL, ManifestPreferencePage.VENDOR, ManifestPreferencePage.UPDATE_LOCATION,
				ManifestPreferencePage.DEVICE_MAKE, ManifestPreferencePage.PACKAGE_PREFIX };
		// Each value lines up with the key at the same index and with the field at that position
		// on the page. Index 6 is the package prefix.
		String[] values = { "support@acme.example", "(C) Acme 2024", "http://docs.acme.example/cam",
				"Acme", "http://update.acme.example", "Acme", "com.1x" };
		String[] old = save(keys);
		try
		{
			PreferenceDialog dialog = open(MANIFEST_PAGE, values);
			assertFalse(applyAndClose(dialog));
			assertFalse("Acme".equals(STORE.getString(ManifestPreferencePage.VENDOR)));
			ui(() -> dialog.close());

			// Only the prefix is replaced, so a successful apply shows that the prefix alone
			// caused the first refusal.
			values[6] = "com.acme.duet";
			assertTrue(applyAndClose(open(MANIFEST_PAGE, values)));
			for (int i = 0; i < keys.length; i++)
				assertEquals(keys[i], values[i], STORE.getString(keys[i]));
		}
		finally
		{
			restore(keys, old);
		}
	}
}
