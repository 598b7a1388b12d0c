/*
 * Shows the components of an editor model as a one-column table, each row a DevComponent drawn
 * with the JDT interface icon and sorted by name without regard to case. initialize reads the page
 * model and, when it is a ComponentModel, gives its component to the content provider, which turns
 * the components map into rows. It also registers the section as a model listener, which dispose
 * later removes, so createClient must build the viewer before initialize uses it. Picking a row
 * passes the first selected element to fireSelectionNotification and the whole selection to the
 * editor. A WORLD_CHANGED event reloads the rows and selects the first one.
 */
package com.evvato.util.cafeduet2.comp;

import com.evvato.util.cafeduet2.editor.DuetTablePart;
import com.evvato.util.cafeduet2.editor.DuetTableSection;
import com.evvato.util.cafeduet2.editor.IManifestModel;
import com.evvato.util.cafeduet2.editor.IModelChangedEvent;
import com.evvato.util.cafeduet2.editor.IModelChangedListener;

import java.util.Map;

import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * InterfaceSection - Section for editing the interface list.
 *
 */
public class InterfaceSection extends DuetTableSection implements IModelChangedListener {
	/**
	 * Viewer taken from the table part in createClient; it stays null until then, which setFocus
	 * checks for.
	 */
	private TableViewer interfaceTable;
	/**
	 * Extends the content provider for the Interface Table  
	 *
	 */
	public class InterfaceContentProvider implements IStructuredContentProvider {
		/**
		 * Item provider for the interface table 
		 */
		public Object[] getElements(Object inputElement) {		
			// Rows are the values of the components map in the map's own iteration order, and the
			// sorter set in createClient reorders them; input of any other type yields null.
			if(inputElement instanceof ComponentXML) {
				ComponentXML comp = (ComponentXML)inputElement;
				Map map = comp.getComponentsMap();
				return map.values().toArray();
			}
			return null;
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}
	
	public class InteraceLabelProvider extends LabelProvider {
		Image image = null;
		public InteraceLabelProvider() {
			super();
			// The interface icon is looked up once per provider and reused for every DevComponent
			// row.
			image = JavaUI.getSharedImages().getImage(org.eclipse.jdt.ui.ISharedImages.IMG_OBJS_INTERFACE);
		}		
		
		public String getText(Object obj) {
			if(obj instanceof DevComponent) {
				DevComponent comp = (DevComponent) obj;
				if(comp != null)
					return comp.getName();
			}
			return "";
		}
		
		public Image getImage(Object obj) {
			if(obj instanceof DevComponent)
				return this.image;
			return null;
		}
	}
	/**
	 * Constructs the interface section
	 * @param page the component page
	 * @param parent the parent composite
	 */
	public InterfaceSection(ComponentPage page, Composite parent) {
		super(page, parent, Section.DESCRIPTION ,null);
		getSection().setText("Component Interfaces");
		getSection().setDescription("Select an interface to set the port assignments.");
	}
	/**
	 *  Create the client
	 */
	protected void createClient(Section section, FormToolkit toolkit) {
		Composite container = createClientContainer(section, 2, toolkit);
		DuetTablePart tablePart = getTablePart();
		createViewerPartControl(container, 2, 2, toolkit);
		interfaceTable = tablePart.getTableViewer();
		interfaceTable.setContentProvider(new InterfaceContentProvider());
		interfaceTable.setLabelProvider(new InteraceLabelProvider());
		// Null elements sort first; the rest compare by name ignoring case, so "alpha" comes
		// before "Beta" even though plain string order puts 'B' before 'a'.
		interfaceTable.setSorter(new ViewerSorter() {
			 public int compare(Viewer iViewer, Object e1, Object e2) {
				  if (e1 == null) return -1;
				  if (e2 == null) return 1;
				  return ((DevComponent)e1).getName().compareToIgnoreCase(((DevComponent)e2).getName());
				 }
			});	
		toolkit.paintBordersFor(container);
		// Must follow the provider and sorter setup above, because it sets the viewer input and
		// registers the model listener.
		initialize();
		section.setClient(container);
	}
	/**
	 * Fire the selection notification
	 */
	protected void selectionChanged(IStructuredSelection sel) {
		// Only the first element of a multiple selection is announced to other sections, while the
		// editor receives the whole selection.
		Object item = sel.getFirstElement();
		fireSelectionNotification(item);
		getPage().getDuetEditor().setSelection(sel);
	}

	protected void handleDoubleClick(IStructuredSelection sel) {
		handleOpen(sel);
	}
	/**
	 * Button selected
	 * @param index of the button
	 */
	protected void buttonSelected(int index) {
		if (index == 0)
			handleNew();
	}
	
	public void dispose() {
		// Undoes the listener registration made in initialize before the base class tears down.
		IManifestModel model = (IManifestModel)getPage().getModel();
		if (model!=null) {
			model.removeModelChangedListener(this);
		}
		super.dispose();
	}

	public boolean doGlobalAction(String actionId) {
		if (actionId.equals(ActionFactory.DELETE.getId())) {
			handleDelete();
			return true;
		}
		if (actionId.equals(ActionFactory.CUT.getId())) {
			handleDelete();
			// Delete as part of cut, but report the action as not handled.
			return false;
		}
		if (actionId.equals(ActionFactory.PASTE.getId())) {
			doPaste();
			return true;
		}
		return false;
	}
	
	public void expandTo(Object object) {
	}
	
	protected void fillContextMenu(IMenuManager manager) {
	}
	
	private void handleDelete() {
	}
	
	private void handleNew() {
	}
	
	private void handleOpen(ISelection sel) {
	}
	
	public void initialize() {
		IManifestModel model = (IManifestModel) getPage().getModel();
		// Without a model the table gets no input and no listener is registered.
		if (model == null) return;	

	 	if (model instanceof ComponentModel) {
			ComponentModel component = (ComponentModel)model;
			// A model that is not a ComponentModel leaves the input unset, but the listener is
			// still added below.
			interfaceTable.setInput(component.getComponent());
	 	}
		model.addModelChangedListener(this);
	}

	public void refresh() {
		// The selection is cleared before the rows are re-read, so no row is selected after a
		// refresh.
		interfaceTable.setSelection(null);
		interfaceTable.refresh();		
		super.refresh();
	}
	
	public void modelChanged(IModelChangedEvent event) {
		// Only a replaced model reloads the table, and all other change types are ignored here.
		if(event.getChangeType() == IModelChangedEvent.WORLD_CHANGED) {			
			// Existing items are dropped before the input is reset from the page's current model,
			// which may be a different object after this kind of change.
			interfaceTable.getTable().removeAll();
			
			IManifestModel model = (IManifestModel)getPage().getModel();
		 	if (model instanceof ComponentModel) {
				ComponentModel component = (ComponentModel)model;
				interfaceTable.setInput(component.getComponent());
		 	}

			interfaceTable.refresh();	
		
			// When there is at least one row, the first in sorted order is selected and scrolled
			// into view.
			if(interfaceTable.getTable().getItemCount() > 0) {
				// Select the first item in the table
				Object obj = interfaceTable.getTable().getItem(0).getData();
				if(obj != null) {
					interfaceTable.setSelection(new StructuredSelection(obj), true);
				}
			}	
			return;
		}
	}
	
	public void commitChanges(boolean onSave) {
		// Marks the section dirty whether or not onSave is set.
		markDirty();
	}
	
	public void setFocus() {
		if(interfaceTable != null) {
			interfaceTable.getTable().setFocus();
		}
	}
}
