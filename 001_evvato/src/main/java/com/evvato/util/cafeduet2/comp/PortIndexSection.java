/*
 * Edits the port list of one DevComponent. A read-only combo offers counts from 0 to PORT_MAX, and
 * picking a count rebuilds the component's ICSP_Port list with entries numbered from 1, shown in a
 * two-column port and index table. The component arrives through sectionChanged from a notifying
 * section, and update makes it the current one, sets it as the table input and shows its list size
 * in the combo. Column widths persist in the plug-in preference store: restoreWidgetValues runs at
 * the start of createClient so the columns are built with stored widths, and any column resize
 * writes both widths back.
 */
package com.evvato.util.cafeduet2.comp;

import com.evvato.util.cafeduet2.editor.DuetFormPage;
import com.evvato.util.cafeduet2.editor.DuetFormSection;
import com.evvato.util.cafeduet2.editor.IDuetNotifySelection;
import com.evvato.util.cafeduet2.editor.IEditingModel;
import com.evvato.util.cafeduet2.editor.IManifestModel;
import com.evvato.util.cafeduet2.editor.IModel;
import com.evvato.util.cafeduet2.editor.IModelChangeProvider;
import com.evvato.util.cafeduet2.plugin.DuetModulePlugin;

import java.util.ArrayList;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class PortIndexSection extends DuetFormSection {
	private CCombo indexCombo;
	protected IStructuredSelection multiSelection;
	private TableViewer portIndexTable;
	/**
	 * Last DevComponent received by sectionChanged, kept so that a later notification carrying
	 * some other object reapplies it.
	 */
	private DevComponent fComponent = null;
	/**
	 * Component whose list the combo edits; only update sets it, so before any selection
	 * applyComboChange does nothing.
	 */
	private Object fCurrentInterfaceSelection = null;
	/**
	 * Preference keys for the two column widths.
	 */
	private static final String PORT_COLUMN1 = "PortTableCol1";
	private static final String PORT_COLUMN2 = "PortTableCol2";
	/**
	 * Default widths in pixels, replaced by restoreWidgetValues unless the stored value is zero.
	 */
	private int fColumn1 = 110;
	private int fColumn2 = 110;
	/**
	 * Highest selectable count; the combo holds PORT_MAX + 1 entries, 0 through 3000.
	 */
	private static final int PORT_MAX = 3000;
	/**
	 * Extends the content provider for the Port Index Table
	 */
	public class PortIndexContentProvider implements IStructuredContentProvider {
		/**
		 * Item provider for the port index table 
		 */
		public Object[] getElements(Object inputElement) {
			if(inputElement instanceof DevComponent) {		
				DevComponent comp = (DevComponent)inputElement;		
				// Each ICSP_Port in the component's list becomes a row, in list order; input that
				// is not a component yields null.
				return comp.getIcspList().toArray();										
			}
			return null;
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}
	/**
	 * Table Layout for PortIndexSection 
	 */
	public class PortTableLabelProvider extends LabelProvider implements ITableLabelProvider {
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}
		
		public String getColumnText(Object element, int columnIndex) {
			if(element instanceof ICSP_Port) {
				ICSP_Port icsp_port = (ICSP_Port) element;			
				// Column 0 shows the port and column 1 the index; any other column is blank.
				switch(columnIndex) {
				case 0:
					return icsp_port.getPort();
				case 1:
					return icsp_port.getIndex();
				default:
					return "";
				}
			}
			return "";
		}
	}
	public PortIndexSection(DuetFormPage formPage, Composite parent) {
		super(formPage, parent, Section.DESCRIPTION);
		getSection().setText("Interface Details");
		getSection().setDescription("Define the port assignments for the selected interface.");
		// Building here means createClient, and with it restoreWidgetValues and initialize, runs
		// during construction.
		createClient(getSection(), formPage.getEditor().getToolkit());
	}

	public void commitChanges(boolean onSave) {
		if (!isDirty())
			return;			
		markDirty();
	}
	
	/**
	 *  Create the client
	 */
	protected void createClient(Section section, FormToolkit toolkit) {
		// Must precede column creation so that fColumn1 and fColumn2 hold the restored widths.
		restoreWidgetValues();
		IModel model = (IModel) getPage().getModel();	
		
		Composite container = toolkit.createComposite(section);		
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.verticalSpacing = 15;
		layout.marginWidth = 5;
		layout.marginHeight = 5;		
		container.setLayout(layout);

		toolkit.createLabel(container, "Port Assignment:");
		
 		indexCombo = new CCombo(container, SWT.READ_ONLY | SWT.FLAT);
		LoadPortMembers();
 		// A disabled combo for a read-only model also means applyComboChange is never triggered.
 		indexCombo.setEnabled(model.isEditable());
		indexCombo.pack();
		indexCombo.setBackground(toolkit.getColors().getBackground());
		indexCombo.setForeground(toolkit.getColors().getForeground());
		indexCombo.setVisibleItemCount(20);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		indexCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Only a user pick in the combo rebuilds the list; update sets the combo text directly and
		// does not pass through this listener.
		indexCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				applyComboChange();
			};
		});
		Table table = new Table(container, SWT.FULL_SELECTION | SWT.BORDER);
		data = new GridData(GridData.FILL_BOTH);
		data.heightHint = 300;
		data.horizontalSpan = 2;
		data.grabExcessHorizontalSpace = true;
		data.grabExcessVerticalSpace = true;
		table.setLayoutData(data);		
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		TableLayout tableLayout = new TableLayout();
		table.setLayout(tableLayout);		
		TableColumn column1 = new TableColumn(table, SWT.NONE);
		column1.setWidth(fColumn1);
		column1.setText("Port Assignment");		
		TableColumn column2 = new TableColumn(table, SWT.NONE);
		column2.setWidth(fColumn2);
		column2.setText("Index");
		portIndexTable = new TableViewer(table);
		portIndexTable.setLabelProvider(new PortTableLabelProvider());
		portIndexTable.setContentProvider(new PortIndexContentProvider());	
		
		// Resizing either column saves the widths of both columns.
		portIndexTable.getTable().getColumn(0).addControlListener(new ControlListener() {
			public void controlMoved(ControlEvent e) {
			}
			public void controlResized(ControlEvent e) {
			 saveWidgetValues();
			}
		});
			
		portIndexTable.getTable().getColumn(1).addControlListener(new ControlListener() {
			public void controlMoved(ControlEvent e) {
			}
			public void controlResized(ControlEvent e) {
			 saveWidgetValues();
			}
		});
				
		toolkit.paintBordersFor(container);
		initialize();
		section.setClient(container);
	}

	/**
	 * Add the port indexes 0 to PORT_MAX to the combobox.
	 */
	private void LoadPortMembers() {
		for (int i = 0; i <= PORT_MAX; i++)
			 indexCombo.add(Integer.toString(i));			
	}
	
	private void applyComboChange() {
		// The read-only combo holds only the decimal strings 0 to PORT_MAX, so the selected text
		// parses as an int.
		String strText = indexCombo.getText();
		DevComponent comp = (DevComponent)fCurrentInterfaceSelection;
		if(comp!= null) {
			ArrayList<ICSP_Port> list = comp.getIcspList();
			// The list is rebuilt rather than resized, so existing entries are discarded: choosing
			// 3 yields three entries whose two values are "1", "2" and "3" in turn, and choosing 0
			// leaves the list empty.
			list.clear(); //Reset!
			int count = Integer.parseInt(strText);		
			//Ports are numbered from 1
			for(int i = 1; i <= count; i++) {
				list.add(new ICSP_Port(Integer.toString(i), Integer.toString(i)));
			}
			// After the refresh, both the section and the editing model are flagged dirty so the
			// change is picked up on save.
			portIndexTable.refresh();
			markDirty();
			
			IEditingModel model = (IEditingModel)getPage().getModel();
			if(model != null)
				model.setDirty(true);
		}
	}
	
	public void dispose() {
		IModel model = (IModel)getPage().getModel();
		// Removes the listener that initialize added, but only when the model can hold listeners.
		if (model instanceof IModelChangeProvider) {
			((IModelChangeProvider)model).removeModelChangedListener(this);
		}
		super.dispose();
	}

	/**
	 * A change object that is not a DevComponent keeps the previous component; if none was ever
	 * received, update returns at once.
	 */
	public void sectionChanged(IDuetNotifySelection source, int changeType, Object changeObject) {
		if(changeObject instanceof DevComponent) {
			fComponent = (DevComponent) changeObject;
		}
		update(fComponent);
	}
	/**
	 * Called by the form page when model initialized
	 */
	public void initialize() {
		IManifestModel model = (IManifestModel) getPage().getModel();
		if (model == null) return;
		
		// The table input is set here only when the model itself is a DevComponent; otherwise it
		// arrives later through update.
		if(model instanceof DevComponent ) {	
			DevComponent component = (DevComponent) model;
			portIndexTable.setInput(component);
		}
		((IModelChangeProvider)model).addModelChangedListener(this);
	}	
	
	/**
	 * Do the update
	 * @param component - selected DevComponent object
	 */
	protected void update(DevComponent  component) {
		// A null component leaves the current selection, the table and the combo unchanged.
		if(component == null)
			return;
		fCurrentInterfaceSelection = component;
		portIndexTable.setInput(component);
		// The combo shows the list size, e.g. "4" for four entries, which matches the count that
		// produced the list.
		indexCombo.setText(Integer.toString(component.getIcspList().size()));
	}
	
	/**
	 * Save the column widths to the preference store
	 */
	public void saveWidgetValues() {		
		// Widths are read from the live columns, so each resize stores the current pair.
		IPreferenceStore store = DuetModulePlugin.getDefault().getPreferenceStore();		
		store.setValue(PORT_COLUMN1, portIndexTable.getTable().getColumn(0).getWidth());
		store.setValue(PORT_COLUMN2, portIndexTable.getTable().getColumn(1).getWidth());
	}
	
	/**
	 * Restore data from the last saved widget values
	 */
	public void restoreWidgetValues() {
		IPreferenceStore store = DuetModulePlugin.getDefault().getPreferenceStore();
		// getInt yields 0 for a key that was never stored, so 0 falls back to the 110-pixel
		// default.
		fColumn1 = store.getInt(PORT_COLUMN1);
		if ( fColumn1 == 0)
			fColumn1 = 110;
		fColumn2 = store.getInt(PORT_COLUMN2);
		if ( fColumn2 == 0)
			fColumn2 = 110;
	}
}
