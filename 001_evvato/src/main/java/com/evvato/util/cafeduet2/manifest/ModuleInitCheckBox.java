/*
 * Builds one editor row of SWT widgets bound to a manifest entry: an image label, three text
 * fields, an optional combo filled from a comma-separated item list, and a check button. The
 * integer mode decides, field by field, whether a widget is editable, which width hint it gets and
 * which listener it carries. The get...Control methods create each widget once, and doFillIntoGrid
 * or doFillIntoGridCombo places them in a GridLayout. The f-prefixed strings cache the last
 * accepted values and serve as rollback targets. Edits reach the entry either on focus loss,
 * checked through the parent section, or on every keystroke in modes 1 and 7, where
 * setValidatedValues rebuilds the entry value.
 */
package com.evvato.util.cafeduet2.manifest;

import com.evvato.util.cafeduet2.editor.DuetFormSection;
import com.evvato.util.cafeduet2.misc.DuetPluginMessage;
import com.evvato.util.cafeduet2.misc.DuetUtility;
import com.evvato.util.cafeduet2.plugin.DuetModulePlugin;

import java.util.StringTokenizer;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A row of controls that represents an IManifestEntry.
 */
public class ModuleInitCheckBox {
	/**
	 * Pixel width hints picked per mode by the gridDataFor methods; for example text1 gets 340 in
	 * modes 2 and 5, 100 in mode 7 and 180 otherwise.
	 */
	private static final int WIDTH_HINT = 180;
	private static final int WIDTH_HINT2 = 220;
	private static final int WIDTH_HINT3 = 340;
	private static final int WIDTH_HINT4 = 55;
	private static final int WIDTH_HINT5 = 100;
	private static final int WIDTH_HINT6 = 135;
	private static final int WIDTH_HINT7 =300;
	/**
	 * Comma-separated item string that setBothText stores as the combo text in mode 7.
	 */
	private static final String datatypeCodes="String,Integer,Boolean";
	private Label image;
	private Image userImage;
	private Text text1;
	/**
	 * The cached fText values are what rejected edits roll the widgets back to, so they only
	 * change once a value has been accepted or explicitly set.
	 */
	private String fText1 = ""; //$NON-NLS-1$
	private Text text2;
	private String fText2 = ""; //$NON-NLS-1$
	private Text text3;
	private String fText3 = ""; //$NON-NLS-1$
	private CCombo fCombo;
	/**
	 * Starts as "String", but getComboControl overwrites it with the entry's first token when the
	 * combo is created.
	 */
	private String fcomboText="String"; //$NON-NLS-1$
	private CCombo fDatatypeCombo;
	private Button check;
	private Color color;
	private IManifestEntry entry = null;
	/**
	 * Shared by getText2Control and getText3Control; creating text3 replaces the reference, though
	 * each Text keeps the listener it was given.
	 */
	private ModifyListener fModifyListener = null;
	private DuetFormSection parent;
	private ICheckBoxAdapter fCheckAdapter;
	/**
	 * Fixed at construction; every branch in this class that varies behaviour tests this value,
	 * and the code tests the values 1 to 7.
	 */
	private int mode;
	
    /**
     * Only stores references; no widget exists until one of the get...Control or doFillIntoGrid
     * methods runs.
     */
    ModuleInitCheckBox(DuetFormSection theParent, ICheckBoxAdapter adapter, IManifestEntry theEntry, int theMode) {
		parent = theParent;
		entry = theEntry;
		mode = theMode;
		fCheckAdapter = adapter;
	}
	
    /**
     * Updates only the cached strings, so the values are shown only if this runs before the text
     * controls are created. In mode 6 both fcomboText and fText2 become value2; in mode 7 fText2
     * becomes value2 and the combo text becomes "String,Integer,Boolean".
     */
    public void setBothText(final String value1, final String value2) {
    	fText1 = value1;
    	if(mode == 6)                                       			//combo text
    		fcomboText = value2;	
    	if (mode == 7 ) {                                            //for modules- datatype
    		fText2 = value2;
    		fcomboText = datatypeCodes;
    	} else {
    		fText2 = value2;                          	    		    //string field
    	}
    }
    
    /**
     * Hands this whole row to the adapter, which decides what a check press means.
     */
    public void checkControlPressed() {
    	fCheckAdapter.checkBoxPressed(this);
    }

    /**
     * Both branches return 4, so assertEnoughColumns demands at least four columns whatever the
     * mode.
     */
    public int getNumberOfControls() {
    		if (mode == 7 ) {     //maximum # of controls(for modules- text,combo,text,button)
    		return 4;
    	} else 	
    		return 4;             //(for modules- text,combo,text,button)
	}
	
	public void setColor(Color theColor) {
		this.color = theColor;
	}
	/**
	 * Reports success without moving keyboard focus to any widget.
	 */
	public boolean setFocus() {
		return true;
	}

	/*
	 * Fills all control panes into the given composite.  The given 
	 * composite is assumed to be using GridLayout as its layout.
	 * 
	 * The given widget enables the check box or not.
	 * 
	 * @param theParent The composite into which we fill the controls into 
	 * @param nColumns The number of columns this method can use.  This
	 * must be at least 4
	 * @param bEnableCheck Whether the check button should be enabled
	 * @param bEnableAll Whether the text fields should be editable
	 */
	public Control[] doFillIntoGrid(Composite theParent, int nColumns, boolean bEnableCheck, boolean bEnableAll) {
		// Eclipse Assert throws an AssertionFailedException when nColumns is below four, before
		// any widget is created.
		assertEnoughColumns(nColumns);
		
        Label label = getLabelControl(theParent);
        GridData gd = gridDataForLabel();
		label.setLayoutData(gd);
		
		//text1
        Text theText1 = getText1Control(theParent);
		gd = gridDataForText1(1);
		theText1.setLayoutData(gd);
		// bEnableAll sets the base editability; the mode checks after it can only take editability
		// away, never grant it.
		if(bEnableAll == true)
  		  theText1.setEditable(true);
  	    else
        theText1.setEditable(false);
		//make text1 not editable in modes 2, 3 and 5
		if(mode == 5 || mode == 2 || mode == 3) {
			theText1.setEditable(false);
		}
		
		Text theText2 = getText2Control(theParent);
		gd = gridDataForText2(1);
		theText2.setLayoutData(gd);
		if(bEnableAll == true)
			theText2.setEditable(true);
  	    else
  	    theText2.setEditable(false);
		//make text2 not editable in modes 3 and 5
		if(mode == 3 || mode == 5) {
			theText2.setEditable(false);
		}
		
		Text theText3 = getText3Control(theParent);
		gd = gridDataForText3(1);
		theText3.setLayoutData(gd);
		if(bEnableAll == true)
  		  theText3.setEditable(true);
  	    else
  	    theText3.setEditable(false);
		//make text3 not editable in modes 3 and 5
		if(mode == 3 || mode == 5) {
			theText3.setEditable(false);
		}
		
		check = getCheckControl(theParent);
		gd = gridDataForCheck(1);
		check.setLayoutData(gd);
		check.setEnabled(bEnableCheck);
			
		// text3 is placed in the grid but is not part of the returned array.
		return new Control[]{label, theText1, theText2, check};
	}
	
	/*
	 * Fills all control panes into the given composite.  The given 
	 * composite is assumed to be using GridLayout as its layout.
	 * 
	 * The given widget enables the check box or not.
	 * 
	 * @param theParent The composite into which we fill the controls into 
	 * @param nColumns The number of columns this method can use.  This
	 * must be at least 4
	 * @param bEnableCheck Whether the check button should be enabled
	 * @param bEditable Whether the text fields should be editable
	 */
    public Control[] doFillIntoGridCombo(Composite theParent, FormToolkit toolkit, int nColumns, boolean bEnableCheck, boolean bEditable, String itemList) {
	  // Unlike doFillIntoGrid, text1 here follows bEditable alone, with no mode override.
	  assertEnoughColumns(nColumns);
		
		Label label = getLabelControl( theParent);
		GridData gd = gridDataForLabel();
		label.setLayoutData(gd);
        
		//string field
		Text theText1 = getText1Control(theParent);
		gd = gridDataForText1(1);
		theText1.setLayoutData(gd);
		theText1.setEditable(bEditable);
		
		//datatype combo
		CCombo combo = getComboControl(theParent,toolkit,itemList,bEditable);
		// A non-editable CCombo only accepts choices from its list, so the combo text can only
		// change through a selection.
		combo.setEditable(false);
		gd= gridDataForCombo(1);
		combo.setLayoutData(gd);
		// The drop-down shows at most three items before it scrolls.
		combo.setVisibleItemCount(3);
		
		//initial size
		Text theText2 = getText2Control(theParent);
		gd =gridDataForText2(1);
		theText2.setLayoutData(gd);
		theText2.setEditable(bEditable);
		if(mode == 3 || mode == 5) {
			theText2.setEditable(false);
		}
		
		//max size
		Text theText3 = getText3Control(theParent);
		gd =gridDataForText3(1);
		theText3.setLayoutData(gd);
		theText3.setEditable(bEditable);
		if(mode == 3 || mode == 5) {
			theText3.setEditable(false);
		}
		check = getCheckControl(theParent);
		gd = gridDataForCheck(1);
		check.setLayoutData(gd);
		check.setEnabled(bEnableCheck);
		
		
		// The array holds the combo in the third slot; text2 and text3 are laid out but not
		// returned.
		return new Control[]{label, theText1, combo, check};
	}
	
	/**
	 * Creates a filling grid data for our text field
	 */
	protected GridData gridDataForText1(int span)
	{
		// No excess space is grabbed, so the width hint fixes the column width.
		GridData gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.grabExcessHorizontalSpace = false;
		if(mode == 2 || mode == 5)
			gd.widthHint = WIDTH_HINT3;
		else if(mode == 7)
		    gd.widthHint = WIDTH_HINT5;
		
		else
			gd.widthHint = WIDTH_HINT;
		gd.horizontalSpan = span;
		return gd;
	}
	
	/**
	 * Creates a filling grid data for our combo
	 */
	protected GridData gridDataForCombo(int span)
	{
		GridData gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.grabExcessHorizontalSpace = false;
		
        gd.widthHint = WIDTH_HINT4;       
		gd.horizontalSpan = span;
		return gd;
	}
	
	/**
	 * Creates a filling grid data for our text2 field
	 */
	protected GridData gridDataForText2(int span)
	{
		// text2 gets 55 pixels in modes 2 and 5, 100 in mode 7 and 220 otherwise.
		GridData gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.grabExcessHorizontalSpace = false;
		if(mode == 2 || mode == 5)
			gd.widthHint	= WIDTH_HINT4;
		
		else
		    if(mode == 7)
		    	gd.widthHint = WIDTH_HINT5;
			else
			gd.widthHint = WIDTH_HINT2;
		gd.horizontalSpan = span;
		return gd;
	}
	
	/**
	 * Creates a filling grid data for our text3 field
	 */
	protected GridData gridDataForText3(int span)
	{
		GridData gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		// Only text3 grabs excess horizontal space, so it absorbs whatever row width the other
		// fields leave.
		gd.grabExcessHorizontalSpace = true;
		if(mode == 2 || mode == 5)
			gd.widthHint	= WIDTH_HINT4;
		else
	    if(mode == 7)
	    	gd.widthHint	= WIDTH_HINT7;	
		else
		gd.widthHint = WIDTH_HINT2;
		gd.horizontalSpan = span;
		return gd;
	}
	
	
	
	/**
	 * Creates a left-aligned grid data for our label field
	 */
	protected GridData gridDataForLabel()
	{
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		gd.horizontalAlignment = GridData.BEGINNING;
		return gd;
	}
	//	Creates a left-aligned grid data for our check button field
	protected static GridData gridDataForCheck(int span)
	{
		// FILL_HORIZONTAL also sets grabbing; resetting the alignment to BEGINNING keeps the
		// button at the left of a cell that still takes spare width.
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalAlignment = GridData.BEGINNING;
		gd.horizontalSpan = span;
		return gd;	
	}
	
	public Label getLabelControl(Composite theParent) {
		// Created once; later calls return the existing label and ignore theParent.
		if (image == null) {
			assertCompositeNotNull(theParent);
			image =  new Label(theParent, SWT.LEFT);
			// The image and colour are read only at creation, so setImage or setColor afterwards
			// do not change an existing label.
			image.setImage(userImage);
			image.setBackground(color);
		}
		return image;
	}

	public Text getText1Control(Composite theParent) {
		if (text1 == null) {
			assertCompositeNotNull(theParent);
			FocusListener focus = new FocusListener() {
				public void focusGained(FocusEvent e)
				{
				} 
				public void focusLost(FocusEvent e)
				{
				// Only modes 1 and 6 or above commit a name change when text1 loses focus.
				if (mode==1 || mode>=6)	
				doVerifyText1(e);
				}
			};
			
			// Modes 1, 4 and 6 or above get a bordered field; other modes get a read-only one.
			if(mode==1 || mode==4 || mode >=6) {
				//editable single line
				text1= new Text(theParent,  SWT.BORDER | SWT.SINGLE);
				
			} else {
				text1= new Text(theParent, SWT.SINGLE | SWT.READ_ONLY);
				
			}
			// In these modes the entry's name replaces any value cached by setText1 or
			// setBothText.
			if((mode == 1 || mode >=6) && entry != null ) {
				fText1 = entry.getName();
			    text1.setText(fText1);	
			} else {
			text1.setText(fText1);
			}
			text1.setFont(theParent.getFont());
			text1.addFocusListener(focus);
			text1.setBackground(color);
			// isEnabled always returns true, so this always enables the widget.
			text1.setEnabled(isEnabled());
		}
		return text1;
	}
	
	
	public Text getText2Control(Composite theParent) {
		if (text2 == null)
		{
			assertCompositeNotNull(theParent);	
			// Modes 1 and 7 write through on every keystroke. The initial text is the entry's
			// second token, or empty when there are fewer than two; tokens "Integer", "10", "100"
			// give "10".
			if (mode == 1 || mode == 7) {
				fModifyListener = new ModifyListener() {
					public void modifyText(ModifyEvent e) {
						// Without braces the condition guards only doModifyText2; doModifyText3
						// runs on every modification.
						if(mode == 1 || mode == 2|| mode == 7)
						doModifyText2(e);						
						doModifyText3(e);
					}
				};
				text2= new Text(theParent, SWT.BORDER | SWT.SINGLE);
				text2.setText(entry.tokenNum() <= 1? "": entry.getTokens()[1]);  //$NON-NLS-1$
				text2.addModifyListener(fModifyListener);
			} else if (mode == 2)	{
			    FocusListener focus = new FocusListener() {
				public void focusGained(FocusEvent e) {
				};
				public void focusLost(FocusEvent e) {
						doVerifyText2ForPackages(e);										
						doVerifyText3ForPackages(e);		
				}
			};
			text2= new Text(theParent, SWT.BORDER | SWT.SINGLE);
			text2.setText(fText2);
			text2.addFocusListener(focus);
			} else if (mode == 3 || mode == 5) {
				// Modes 3 and 5 create a read-only field yet still attach the service check on
				// focus loss.
				FocusListener focus = new FocusListener() {
				public void focusGained(FocusEvent e) {
				}; 
				public void focusLost(FocusEvent e) {
						doVerifyText2ForServices(e);																				
						doVerifyText3ForServices(e);
				}
			};
			text2= new Text(theParent, SWT.SINGLE | SWT.READ_ONLY);
			text2.setText(fText2);
			text2.addFocusListener(focus);
			} else if (mode == 4 ) {
				// Mode 4 shows the cached value read-only with no listener.
				text2= new Text(theParent, SWT.SINGLE | SWT.READ_ONLY);
				text2.setText(fText2);
			}
			
			text2.setFont(theParent.getFont());
			text2.setBackground(color);
			text2.setEnabled(isEnabled());
		}
		return text2;
	}
	
	public Text getText3Control(Composite theParent) {
		if (text3 == null)
		{ 
			assertCompositeNotNull(theParent);
			if (mode == 1 || mode ==7) {
			 fModifyListener = new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					if(mode == 1 || mode == 2|| mode == 7)
					doModifyText3(e);
					doModifyText2(e);	
				}
			};
			text3= new Text(theParent, SWT.BORDER | SWT.SINGLE);
			// getArrayValue returns everything after the second comma of the joined token string;
			// a string like "Integer,10,100" yields "100".
			String maxSize = getArrayValue(DuetUtility.getTokenString(entry.getTokens()), ",", 3).trim();
			if(maxSize.equals(null)) {
				maxSize = ""; //$NON-NLS-1$
			}
			text3.setText(maxSize);
			// The listener is added after setText, so filling in the initial value does not write
			// to the entry.
			text3.addModifyListener(fModifyListener);
			} else if (mode == 2)  {
			FocusListener focus = new FocusListener() {
				public void focusGained(FocusEvent e) {
				};
				public void focusLost(FocusEvent e) {
						doVerifyText3ForPackages(e);
						doVerifyText2ForPackages(e);
				}
			};
			text3= new Text(theParent, SWT.BORDER | SWT.SINGLE);
			text3.setText(fText3);
			text3.addFocusListener(focus);
			} else if (mode == 3 || mode == 5)	{
				FocusListener focus = new FocusListener() {
				public void focusGained(FocusEvent e) {
				}; 
				public void focusLost(FocusEvent e) {
						doVerifyText3ForServices(e);		
						doVerifyText2ForServices(e);
						
				}
			};
			text3= new Text(theParent, SWT.SINGLE | SWT.READ_ONLY);
			text3.setText(fText3);
			text3.addFocusListener(focus);
			} else if (mode == 4 )	{
				text3= new Text(theParent, SWT.SINGLE | SWT.READ_ONLY);
		    	text3.setText(fText3);
		    	}
			
			  text3.setFont(theParent.getFont());
			  text3.setBackground(color);
			  text3.setEnabled(isEnabled());
		}
		return text3;
	
	}
	
	/**
	 * Items are added only when bEditable is true; otherwise the drop-down list stays empty.
	 */
	public CCombo getComboControl(Composite theParent, FormToolkit toolkit, String itemList, boolean bEditable) {
		if (fCombo == null)
		{
			//datatype combo
			assertCompositeNotNull(theParent);
			// Created once; later calls return the existing combo and ignore all arguments.
			fCombo=new CCombo(theParent,SWT.FLAT|SWT.BORDER);
			fCombo.removeAll();
			if(bEditable) {
				StringTokenizer tokenizer = new StringTokenizer(itemList, ",", false); //$NON-NLS-1$
				String token = ""; //$NON-NLS-1$
					while (tokenizer.hasMoreTokens()){
						token = tokenizer.nextToken();
						fCombo.add(token);
					}
				}
			fCombo.pack();
            fCombo.setBackground(toolkit.getColors().getBackground());
			fCombo.setForeground(toolkit.getColors().getForeground());
			// doFillIntoGridCombo replaces this layout data with gridDataForCombo right after this
			// method returns.
			fCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));		
			fCombo.addSelectionListener(new SelectionAdapter() {
		    public void widgetSelected(SelectionEvent e) {
					doVerifyCombo(e);
		    }
			});
			
			
			// The entry's first token becomes both the cached and the shown combo text, overriding
			// any value set through setBothText.
			fcomboText = entry.getTokens()[0];  
		    fCombo.setText(fcomboText);
		}
			return fCombo;
	}
	
	public Button getCheckControl(Composite theParent)
	{
		if (check == null)
		{
			assertCompositeNotNull(theParent);
			// Starts unchecked every time it is created, whatever the entry holds.
			check = new Button(theParent, SWT.FLAT | SWT.CHECK);
			check.setSelection(false);
			check.setEnabled(isEnabled());
			check.setBackground(color);
			// Default selection and plain selection both forward to the adapter.
			check.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent e)
				{
					checkControlPressed();
				} 
				public void widgetSelected(SelectionEvent e)
				{
					checkControlPressed();
				}
			});
		}
        return check;		
	}

	/**
	 * Commits a changed name: it compares the trimmed text with the entry's current name, asks the
	 * parent to validate it against the cached text2, and restores the old name on rejection.
	 */
	private void doVerifyText1(FocusEvent e) {
	
		if (entry == null) return;
		if (isOkToUse(text1)) {
			String newText = text1.getText();
			String oldName = entry.getName();
			newText = newText.trim();
			
			//change the name
			if (oldName.equals(newText)) return;
			if (!parent.validateText1Field(newText, entry,fText2)) {
				text1.setText(oldName);
				return;
			}
			
			try {
				entry.setName(newText);
				// fText1 follows only a successful setName; when a CoreException is logged, the
				// widget keeps the typed text while fText1 stays unchanged.
				fText1 = newText;
				parent.markDirty();
			} catch (CoreException ex) {
				DuetModulePlugin.logException(ex);
			}
		}
	}
	
	/**
	 * Package variant: it validates the trimmed text2 and renames the entry token merged from
	 * text1 and text2, then tells the parent to update its file map with the old and new tokens.
	 */
	private void doVerifyText2ForPackages(FocusEvent e) {
		if (entry == null || fText2 == null || !isOkToUse(text2)) 
			return;
			String newText = text2.getText();
			newText = newText.trim();
			//change the name
			if (fText2.equals(newText)) return;

			// A rejected value rolls text2, text3 and the combo, where there is one, back to the
			// last accepted values.
			if (!parent.validateText2Field(newText, entry,fText1)) {
				text2.setText(fText2);
				text3.setText(fText3);
				if (fCombo != null)
					fCombo.setText(fcomboText);
				return;
			}
			
			try {
				// Both tokens are built with the current fText1, so a rename of text1 made earlier
				// is already reflected.
				String oldToken = ManifestEntry.mergeToken(fText1, fText2);
				String newToken = ManifestEntry.mergeToken(fText1, newText);
				entry.renameToken(oldToken, newToken);
				fText2 = newText;
				parent.updateFileMap(oldToken, newToken);
				parent.markDirty();
			} catch (CoreException ex) {
				DuetModulePlugin.logException(ex);
			}
	}
	
	private void doVerifyText3ForPackages(FocusEvent e) {
            if (entry == null || fText3 == null || !isOkToUse(text3)) 
			return;
			String newText = text3.getText();
			newText = newText.trim();
			//change the name
			if (fText3.equals(newText)) return;

			// text3 goes through the same parent validation as text2, and a rejection rolls back
			// all fields together.
			if (!parent.validateText2Field(newText, entry,fText1)) {
				text2.setText(fText2);
				text3.setText(fText3);
				if (fCombo != null)
					fCombo.setText(fcomboText);
				return;
			}
			
			try {
				String oldToken = ManifestEntry.mergeToken(fText1, fText3);
				String newToken = ManifestEntry.mergeToken(fText1, newText);
				entry.renameToken(oldToken, newToken);
				fText3 = newText;
				parent.updateFileMap(oldToken, newToken);
				parent.markDirty();
			} catch (CoreException ex) {
				DuetModulePlugin.logException(ex);
			}
		
	}
	
		
	/**
	 * Runs on combo selection; an empty choice rolls back all three widgets, and any other new
	 * choice becomes the cached combo text before the entry value is rebuilt.
	 */
	private void doVerifyCombo(SelectionEvent e){
		if (entry == null || fCombo == null) return;				
		
	  	    String newText = fCombo.getText();
            newText = newText.trim();			
			if (fcomboText.equals(newText)) {
				return;
			} else if(newText == null||newText.length() == 0) {
				text2.setText(fText2);
				text3.setText(fText3);
				fCombo.setText(fcomboText);
				return;
            }
			// Cached before the value write, so if setValidatedValues fails the new combo text is
			// still kept.
			fcomboText = newText;	
			//check if text init is valid
			if(isOkToUse(text2)) {
	 			// text2 is re-read unvalidated here so the rebuilt value matches what the row
	 			// shows.
	 			fText2 = text2.getText();
	 			
	 			if(setValidatedValues())
					parent.markDirty();
			}
	}
	
	
	
	/**
	 * Service variant: the token is the text2 value, a dot, then text1, so fText2 "pkg" and fText1
	 * "Name" rename "pkg.Name" to "newpkg.Name" for new text "newpkg".
	 */
	private void doVerifyText2ForServices(FocusEvent e) {
		
        if (entry == null || fText2 == null || !isOkToUse(text2)) 
			return;
		    String newText = text2.getText();			
			//change the name
			newText = newText.trim();							
			if (newText.equals(fText2)) return;						
			if (!parent.validateText2Field(newText, entry,fText1)) {
				text2.setText(fText2);
				text3.setText(fText3);
				if (fCombo != null)
					fCombo.setText(fcomboText);
				return;
			}
			
			try {
				
                final String oldToken = fText2 + "." +fText1;  //$NON-NLS-1$
				final String newToken = newText + "." + fText1;  //$NON-NLS-1$
				entry.renameToken(oldToken, newToken);
				fText2 = newText;
				parent.markDirty();
			} catch (CoreException ex) {
				DuetModulePlugin.logException(ex);
			}
			
			// Runs after the try as well, so the section is marked dirty even when renameToken
			// threw.
			parent.markDirty();
			
		}
	
	/**
	 * Same as the text2 service check but for text3, producing tokens of the form text3 dot text1.
	 */
	private void doVerifyText3ForServices(FocusEvent e) {
		
        if (entry == null || fText3 == null || !isOkToUse(text2)) 
			return;
		    String newText = text3.getText();			
			//change the name
			newText = newText.trim();							
			if (newText.equals(fText3)) return;						
			if (!parent.validateText2Field(newText, entry,fText1)) {
				text2.setText(fText2);
				text3.setText(fText3);
				if (fCombo != null)
					fCombo.setText(fcomboText);
				return;
			}
			
			try {
				
                final String oldToken = fText3 + "." +fText1;  //$NON-NLS-1$
				final String newToken = newText + "." + fText1;  //$NON-NLS-1$
				entry.renameToken(oldToken, newToken);
				fText3 = newText;
				parent.markDirty();
			} catch (CoreException ex) {
				DuetModulePlugin.logException(ex);
			}
			
			parent.markDirty();
			
		}
	


	/**
	 * Keystroke handler: caches the raw, untrimmed text and rebuilds the entry value at once,
	 * marking the section dirty only if the write succeeded.
	 */
	private void doModifyText2(ModifyEvent e) {
		if(isOkToUse(text2)) {
		   fText2 = text2.getText();
		  if(setValidatedValues())
			  parent.markDirty();
		}
	}
	
	/**
	 * Same as doModifyText2 for text3; both handlers write the entry value, each using the other
	 * field's cached text.
	 */
	private void doModifyText3(ModifyEvent e) {
			if(isOkToUse(text3)) {
		      fText3 = text3.getText();
			  if(setValidatedValues())
			  parent.markDirty();
		  }				
	}
	
	
	
	
	public Image getImage() {
		return this.userImage;
	}
	
	public void setImage(final Image theImage) {
		this.userImage = theImage;
	}
		
	/**
	 * Reads the widget, so text1 must already have been created.
	 */
	public String getText1() {
		return text1.getText();
	}
	
	/**
	 * Changes only the cache and the widget; the entry is not renamed.
	 */
	public void setText1(final String theText) {
		this.fText1 = theText;
		if (isOkToUse(text1)){
			text1.setText(fText1);
		}
	}
	
	/**
	   * Sets the initial size
	   */
	  public void setText2(String theText) {
	    // In modes 1 and 7 SWT fires a Modify event on setText, so the attached listener also
	    // rewrites the entry value.
	    this.fText2 = theText;
	    if (isOkToUse(text2) == true)
	      text2.setText(fText2);
	  }
	  
	  public String getText2() {
		    return text2.getText();
		  }
	  
	  public String getText3() {
		    return text3.getText();
		  }
	  
	  public void setText3(String theText) {
		    this.fText3 = theText;
		    if (isOkToUse(text3) == true)
		      text3.setText(fText3);
		  }

	  
	  	
	/**
	 * Reads the live button, so the check control must exist.
	 */
	public boolean getCheckState() {
		return check.getSelection();
	}

	public final boolean isEnabled() {
		return true;
	}
	
	/**
	 * Returns the entry this box stands for
	 */
	public IManifestEntry getManifestEntry()
	{
		return entry;
	}
	
	/**
	 *	Verifies the control is OK to further process.
	 */
	protected final boolean isOkToUse(Control theControl)
	{
		// A disposed widget throws on access, so every handler checks this before touching a
		// control.
		if (theControl == null || theControl.isDisposed() == true)
			return false;
		
		return true;
	}
	
	/**
	 * Verifies the composite is not null
	 */
	protected final void assertCompositeNotNull(Composite theParent) {
		// Throws an AssertionFailedException with the localized message when theParent is null.
		Assert.isNotNull(theParent, DuetPluginMessage.getString("ModuleInitCheck.nullControl")); //$NON-NLS-1$
	}
	
	/**
	 * Verifies the number of columns is enough.
	 */
	protected final void assertEnoughColumns(int nColumns) {
		Assert.isTrue(nColumns >= getNumberOfControls(), 
					  DuetPluginMessage.getString("ModuleInitCheck.smallColumns")); //$NON-NLS-1$
	}
	
	/**
	 * Joins the combo text and the two cached sizes with comma and space; with "Integer", "10" and
	 * "100" the last branch writes "Integer, 10, 100". Returns true only when setValue throws no
	 * CoreException.
	 */
	protected boolean setValidatedValues() {
	
		boolean bValueSet = false;

	try {
		
		if(fText2.equals(null) && fText3.equals(null)){
			entry.setValue(fcomboText);
		
		} else if (!fText2.equals(null) && fText3.equals(null)) {
			entry.setValue(fcomboText + ", " + (fText2.equals(null) ? "" : fText2));
		
		} else if (fText2.equals(null) && !fText3.equals(null)) {
			entry.setValue(fcomboText + ", , " + (fText3.equals(null) ? "" : fText3));
		
		} else {		
			entry.setValue(fcomboText + ", " + (fText2.equals(null) ? "" : fText2) + ", " + (fText3.equals(null) ? "" : fText3));		
		}
		
	
		bValueSet = true;
     
	} catch (CoreException ex) {
		DuetModulePlugin.logException(ex);
	}
		
	return bValueSet;
}
	
	
	/**
	 * Returns the text after the second occurrence of delim, so the result for position 3 can
	 * itself contain commas.
	 */
	protected String getArrayValue(String data, String delim, int position) 
	{

		StringTokenizer tokenizer = new StringTokenizer(data, delim);
		// StringTokenizer skips empty tokens, so "a,,c" counts two and gets a comma appended,
		// becoming "a,,c,".
		if(tokenizer.countTokens() < position) {
			data += ",";
			tokenizer = new StringTokenizer(data, delim);
		}

		// The tokenized array only fills the first slots; its last slot is replaced below by
		// substring logic.
		String value[] = new String[position];

		int num = 0;

		while(tokenizer.hasMoreTokens()) {
			value[num++] = tokenizer.nextToken();
			if(num == position)
				break;				
		}

		// Finds the second delimiter; for "a,b,c" this is index 3, giving "c", and for "a,,c,"
		// index 2, giving "c,".
		num = data.indexOf(delim);
		num = data.indexOf(delim, num+1);

		// With no second delimiter, as for "a," built from "a", the result is empty.
		if(num >= 0) {
			value[position-1] = data.substring(num+1);
		}
		else
			value[position-1] = "";

		if(value[position-1].equals(null))
			value[position-1] = "";
		return value[position-1];
	}
}
