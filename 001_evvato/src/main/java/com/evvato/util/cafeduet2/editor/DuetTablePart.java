/*
 * Builds a section's table viewer and, when button labels are given, a column of push buttons
 * beside it, and forwards row selection, double clicks and button presses to the owning
 * DuetTableSection. createControl must run before getTableViewer, which returns null until then.
 */
package com.evvato.util.cafeduet2.editor;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * The table of a DuetTableSection; selection, double click and buttons go to the section.
 */
public class DuetTablePart {
	private final DuetTableSection fSection;
	private final String[] fButtonLabels;
	private TableViewer fTableViewer;

	DuetTablePart(DuetTableSection section, String[] buttonLabels) {
		fSection = section;
		fButtonLabels = buttonLabels;
	}

	void createControl(Composite parent, int style, int span, FormToolkit toolkit) {
		fTableViewer = new TableViewer(toolkit.createTable(parent, style | SWT.H_SCROLL | SWT.V_SCROLL));
		GridData gd = new GridData(GridData.FILL_BOTH);
		// With buttons, the table leaves one grid column for the button composite: a span of 2
		// gives the table 1 column and the buttons 1, while without buttons the table takes the
		// whole span.
		gd.horizontalSpan = fButtonLabels != null ? span - 1 : span;
		fTableViewer.getTable().setLayoutData(gd);
		fTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				// A TableViewer reports structured selections, so the cast holds for the section's
				// handler.
				fSection.selectionChanged((IStructuredSelection) event.getSelection());
			}
		});
		fTableViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				fSection.handleDoubleClick((IStructuredSelection) event.getSelection());
			}
		});
		// With null labels no button composite is made, so the table alone fills the span.
		if (fButtonLabels == null)
			return;
		Composite buttons = toolkit.createComposite(parent);
		buttons.setLayout(new GridLayout());
		buttons.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		for (int i = 0; i < fButtonLabels.length; i++) {
			// Each listener captures its own copy of the loop index, so a press reports that
			// button's position in fButtonLabels.
			final int index = i;
			Button button = toolkit.createButton(buttons, fButtonLabels[i], SWT.PUSH);
			button.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			button.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					fSection.buttonSelected(index);
				}
			});
		}
	}

	public TableViewer getTableViewer() {
		return fTableViewer;
	}
}
