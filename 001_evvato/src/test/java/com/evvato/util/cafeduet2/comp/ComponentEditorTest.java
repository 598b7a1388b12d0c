/*
 * Opens components.xml in ComponentEditor and works its form widgets on the UI thread. The first
 * test selects an interface, raises its port count from 0 to 3 with the port combo, and saves. It
 * then parses a module.xml that pulls the saved file in as an external entity, checking both
 * components and their icsp-port elements with a namespace-aware parser. The second test checks
 * that unparsable XML opens the editor on its source page. find walks the control tree depth first
 * and returns the first widget of the type.
 */
package com.evvato.util.cafeduet2.comp;

import static com.evvato.TestSupport.ui;
import static com.evvato.TestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.evvato.TestSupport;

public class ComponentEditorTest
{
	private static final String DEV = "http://www.evvato.com/duet/devicesdk";

	@Test
	public void portsChosenForAnInterfaceAreSavedIntoComponentsXml() throws Exception
	{
		IProject project = TestSupport.javaProject("compmod").getProject();
		// components.xml uses the dev: prefix without declaring it. The prefix is resolved only
		// once the file is included inside module.xml's dev:module element, which binds it.
		IFile file = write(project, "META-INF/components.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<dev:components>\n"
				+ "<dev:component name=\"com.test.IRelay\"><dev:icsp-port port=\"1\" index=\"1\"/></dev:component>\n"
				+ "<dev:component name=\"com.test.IAmp\"/>\n</dev:components>\n");
		ComponentEditor editor = (ComponentEditor) open(file);
		String seen = ui(() -> {
			Control form = editor.getActivePageInstance().getPartControl();
			Table interfaces = find(form, Table.class);
			// setSelection raises no event, so the Selection event the editor listens for is sent
			// by hand, and the same is done for the combo.
			interfaces.setSelection(0);
			interfaces.notifyListeners(SWT.Selection, null);
			CCombo ports = find(form, CCombo.class);
			// The expected "com.test.IAmp 0" shows that row 0 is IAmp with no ports chosen yet.
			String before = interfaces.getItem(0).getText() + " " + ports.getText();
			// a count outside 0..3000 cannot be chosen: the combo lists only these and takes no typing
			String choices = ports.getEditable() + " " + ports.getItemCount() + " " + ports.getItem(ports.getItemCount() - 1);
			// The items run from 0 to 3000 (3001 of them), so index 3 is the count 3.
			ports.select(3);
			ports.notifyListeners(SWT.Selection, null);
			boolean dirty = editor.isDirty();
			// saveEditor with confirm false saves without asking. saved is true only if the save
			// succeeded and the editor is clean afterwards.
			boolean saved = editor.getSite().getPage().saveEditor(editor, false) && !editor.isDirty();
			editor.getSite().getPage().closeEditor(editor, false);
			return before + ", " + choices + ", " + dirty + " " + saved;
		});
		assertEquals("com.test.IAmp 0, false 3001 3000, true true", seen);

		// module.xml includes the file as the entity &components; inside dev:module
		File module = project.getLocation().append("META-INF/module.xml").toFile();
		// The entity's SYSTEM id is relative, so the parser resolves components.xml beside
		// module.xml in META-INF.
		Files.writeString(module.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n"
				+ "<!DOCTYPE module [<!ENTITY components SYSTEM \"components.xml\">]>\r\n<dev:module xmlns:dev=\"" + DEV + "\">\r\n\t&components;\r\n</dev:module>");
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document read = factory.newDocumentBuilder().parse(module);
		NodeList components = read.getDocumentElement().getElementsByTagNameNS(DEV, "component");
		// Both components survive the save in file order, IRelay keeping its single port.
		assertEquals(2, components.getLength());
		assertEquals("com.test.IRelay", ((Element) components.item(0)).getAttribute("name"));
		assertEquals(1, ((Element) components.item(0)).getElementsByTagNameNS(DEV, "icsp-port").getLength());
		Element amp = (Element) components.item(1);
		assertEquals("com.test.IAmp", amp.getAttribute("name"));
		NodeList ampPorts = amp.getElementsByTagNameNS(DEV, "icsp-port");
		// A count of 3 writes three icsp-port elements; the third carries port 3 and index 3.
		assertEquals(3, ampPorts.getLength());
		assertEquals("3", ((Element) ampPorts.item(2)).getAttribute("port"));
		assertEquals("3", ((Element) ampPorts.item(2)).getAttribute("index"));
	}

	@Test
	public void unreadableComponentsXmlOpensOnItsSourcePage() throws Exception
	{
		IProject project = TestSupport.javaProject("compbad").getProject();
		ComponentEditor editor = (ComponentEditor) open(write(project, "META-INF/components.xml", "<dev:components><oops"));
		// An unparsable file makes the editor open on the page with this id instead of the form.
		assertEquals("duetcomponent-context", ui(() -> editor.getActivePageInstance().getId()));
		ui(() -> editor.getSite().getPage().closeEditor(editor, false));
	}

	private static Object open(IFile file)
	{
		return ui(() -> {
			try
			{
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				return IDE.openEditor(page, file);
			}
			catch (PartInitException e)
			{
				throw new RuntimeException(e);
			}
		});
	}

	private static <T> T find(Control control, Class<T> type)
	{
		// Returns null when no control of the type is found.
		if (type.isInstance(control))
			return type.cast(control);
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
			{
				T found = find(child, type);
				if (found != null)
					return found;
			}
		return null;
	}
}
