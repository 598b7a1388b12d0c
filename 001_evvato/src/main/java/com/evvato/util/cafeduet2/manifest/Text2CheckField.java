/*
 * Builds and runs one row of a form section for a manifest entry: an image label, a first text,
 * then either a second text or a combo, and a check box, placed in four grid columns. The
 * constructor only stores the section, the check adapter, the entry and the integer mode, and the
 * get*Control methods create each widget lazily. Image, colour and cached texts must therefore be
 * set before the row is filled. The mode decides widths, editability and which listener acts on
 * edits. Edits go through the section's validate methods, are written to the entry with setName,
 * renameToken or setValue, and then markDirty is called; a rejected edit restores the cached text.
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
 * The composite of a label, a text field, a text field, a button, for DuetFormSection
 */
public class Text2CheckField {
  // Values for data length
  private static final int WIDTH_HINT= 180;
  /**
   * WIDTH_HINT2 is the second field's width outside modes 2 and 5, WIDTH_HINT3 widens the first
   * field in modes 2 and 5, and WIDTH_HINT4 narrows the second field in those modes.
   */
  private static final int WIDTH_HINT2= 220;
  private static final int WIDTH_HINT3= 340;
  private static final int WIDTH_HINT4= 60;
  // Values for data
  private Label image;
  /**
   * Shown by the label only when getLabelControl first creates it, so setImage must come before
   * filling.
   */
  private Image userImage;
  private Text text1;
  /**
   * Last accepted first-field value, used to restore a rejected edit and as the first half of a
   * token when the second field is renamed.
   */
  private String fText1;
  private Text text2;
  private String fText2;
  private CCombo fCombo;
  /**
   * Last accepted combo value; doVerifyCombo compares against it and restores it on an empty
   * choice.
   */
  private String fcomboText;
  private Button check;
  /**
   * Applied only while each control is being created, so a later setColor does not recolour
   * existing widgets.
   */
  private Color color;
  // Data memebers
  private IManifestEntry entry= null;                  // attribute name and attribute value
  /**
   * Assigned only in mode 1, where it writes every keystroke of the second text to the entry.
   */
  private ModifyListener fModifyListener= null;
  private DuetFormSection parent;
  private ICheckButtonAdapter fCheckAdapter;
  /**
   * Selects behaviour: 1 edits the name and the value directly, 2 renames a merged token from the
   * second text, 3 and 5 are read-only with a service-style token, 4 is read-only display, and 6
   * uses the combo row.
   */
  private int mode;
  
  /**
   * No widgets are created here; they appear on the first call to the matching get*Control method.
   */
  Text2CheckField(DuetFormSection theParent, ICheckButtonAdapter adapter, IManifestEntry theEntry, int theMode)
  {
    parent= theParent;
    entry= theEntry;
    mode= theMode;
    fCheckAdapter= adapter;

  }
  
  /**
   * In mode 6 the second value goes to the combo cache, but getComboControl later overwrites that
   * cache from the entry's tokens.
   */
  public void setBothText(String value1, String value2)
  {
    fText1= value1;
    if (mode == 6)
      fcomboText= value2;
    else
      fText2= value2;
  }
  
  /**
   * Passes this field so the adapter can read the entry and the check state.
   */
  public void checkControlPressed()
  {
    fCheckAdapter.checkControlPressed(this);
  }
  /**
   * Returns the number of controls contained in this Text2CheckField
   */
  public int getNumberOfControls() {
    // Matches the four controls returned by both fill methods, and assertEnoughColumns requires at
    // least this many columns.
    return 4;
  }
  
  public void setColor(Color theColor)
  {
    color= theColor;
  }
  
  public boolean setFocus() {
    return true;
  }

  /**
   * bEnableAll sets editability first, then the mode can only lock fields. For example, mode 2
   * with bEnableAll true leaves the first text locked and the second editable.
   */
  public Control[] doFillIntoGrid(Composite theParent, int nColumns, boolean bEnableCheck, boolean bEnableAll)
  {
    assertEnoughColumns(nColumns);
    
    Label label= getLabelControl(theParent);  
    label.setLayoutData(gridDataForLabel());
    
    Text theText1= getText1Control(theParent);
    theText1.setLayoutData(gridDataForText1(1));
    theText1.setEditable(bEnableAll);
    if (mode == 5 ||mode == 2 || 
        mode == 3)
    	theText1.setEditable(false);
    
    Text theText2= getText2Control(theParent);
    theText2.setLayoutData(gridDataForText2(1));
    theText2.setEditable(bEnableAll);
    if (mode == 3 ||mode == 5)
    	theText2.setEditable(false);
   
    // getCheckControl already stores the button in check, so this reassignment has no further
    // effect.
    check= getCheckControl(theParent);
    check.setLayoutData(gridDataForCheck(1));
    // This overrides the enabled state that getCheckControl set from isEnabled.
    check.setEnabled(bEnableCheck);
    
    return new Control[] { label, theText1, theText2, check};
  }
  /**
   * Fills the label, the first text field, a combo and the check button into the grid
   * @return the created controls
   */
  public Control[] doFillIntoGridCombo(Composite theParent, FormToolkit toolkit,
      int nColumns, boolean bEnableCheck, boolean bEditable, String itemList)
  {
    // The combo takes the second field's place, and bEditable governs the first text, the combo
    // and whether the combo receives any items.
    assertEnoughColumns(nColumns);
    
    Label label= getLabelControl(theParent);  
    label.setLayoutData(gridDataForLabel());
    
    Text theText1= getText1Control(theParent);
    theText1.setLayoutData(gridDataForText1(1));
    theText1.setEditable(bEditable);
    
    CCombo theCombo= getComboControl(theParent, toolkit, itemList, bEditable);
    theCombo.setEditable(bEditable);
    theCombo.setLayoutData(gridDataForText2(1));
    // Limits the open drop-down to ten rows before it scrolls.
    theCombo.setVisibleItemCount(10);
    
    
    check= getCheckControl(theParent);
    check.setLayoutData(gridDataForCheck(1));
    check.setEnabled(bEnableCheck);
    
    return new Control[] { label, theText1, theCombo, check};
  }
  
  /**
   * Computes + returns the grid data for the first text control
   * @return the grid data for the first text control.
   */
  protected GridData gridDataForText1(int span)
  {
    GridData gd= new GridData();
    gd.horizontalAlignment= GridData.FILL;
    gd.grabExcessHorizontalSpace= true;
    // Mode 2 gives first and second widths of 340 and 60, while mode 1 gives 180 and 220.
    if (mode != 2 && mode != 5)                              /* for all other modes, we define a text with SMALLER width */
      gd.widthHint= Text2CheckField.WIDTH_HINT;              /* */
    else                                                     /* for modes 2 and 5, we define a text with LARGER width */
      gd.widthHint= Text2CheckField.WIDTH_HINT3;
    gd.horizontalSpan= span;
    return gd;
  }

  /**
   * Computes + returns the grid data for the text field
   * @return the grid data for the text field.
   */
  protected GridData gridDataForText2(int span) {
    GridData gd= new GridData();
    gd.horizontalAlignment= GridData.FILL;
    gd.grabExcessHorizontalSpace= true;
    if (mode != 2 && mode != 5)                              /* for other modes, we define a text with LARGE width */
      gd.widthHint= Text2CheckField.WIDTH_HINT2;             /* */
    else                                                     /* for modes 2 and 5, we define a text with SMALL width */
      gd.widthHint= Text2CheckField.WIDTH_HINT4;
    gd.horizontalSpan= span;
    return gd;
  }

  /**
   * Computes + returns the grid data for the label
   * @return the grid data for the label.
   */
  protected GridData gridDataForLabel() {
    GridData gd= new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
    gd.horizontalAlignment= GridData.BEGINNING;
    return gd;
  }
  protected static GridData gridDataForCheck(int span) {
    // FILL_HORIZONTAL also sets grabbing, and only the alignment is then reset to BEGINNING, so
    // the cell stretches but the box stays left.
    GridData gd= new GridData(GridData.FILL_HORIZONTAL);
    gd.horizontalAlignment= GridData.BEGINNING;
    gd.horizontalSpan= span;
    return gd;      
  }
  
  public Label getLabelControl(Composite theParent)
  {
    // Created once, so theParent is ignored on every later call.
    if (image == null)
    {
      assertCompositeNotNull(theParent);
      image = new Label(theParent, SWT.LEFT);
      image.setImage(userImage);
      image.setBackground(color);
    }
    return image;
  }
  
  public Text getText1Control(Composite theParent)
  {
    if (text1 == null)
    {
      assertCompositeNotNull(theParent);
      
      FocusListener focus= new FocusListener() {
        public void focusGained(FocusEvent e) {
        }
        
        public void focusLost(FocusEvent e) {
          // The listener is attached in every mode, but only modes 1 and 6 act on losing focus.
          if (mode == 1 || mode == 6)
            doVerifyText1(e);
        }
      };
      
      // Only modes 1, 4 and 6 get a bordered text without the READ_ONLY style.
      if (mode != 1 && mode != 4 && mode != 6)
        text1 = new Text(theParent, SWT.READ_ONLY | SWT.SINGLE);
      else
        text1 = new Text(theParent, SWT.BORDER | SWT.SINGLE);
      
      
      // Modes 1 and 6 take the initial text from the entry name and refresh the cache. Other modes
      // show the cached fText1, so it must be set before the control is created.
      if (((mode == 1 || mode == 6)) && (entry != null))
      {
        fText1= entry.getName();
        text1.setText(fText1);
      }
      else
      {
        text1.setText(fText1);
      }

      text1.setFont(theParent.getFont());
      text1.addFocusListener(focus);
      text1.setBackground(color);
      // isEnabled always returns true, so these controls start enabled.
      text1.setEnabled(isEnabled());
    }
      
    return text1;
  }
  
  public Text getText2Control(Composite theParent)
  {
    if (text2 == null)
    {
      assertCompositeNotNull(theParent);
      // In mode 1 the field shows the entry's tokens joined by DuetUtility.getTokenString, and
      // every change is written straight to the entry value.
      if (mode == 1)
      {
        fModifyListener= new ModifyListener() {
          public void modifyText(ModifyEvent e) {
            if (mode == 1 || mode == 2)
              doModifyText2(e);
          }
        };
        
        
        text2 = new Text(theParent, SWT.BORDER | SWT.SINGLE);
        text2.setText(DuetUtility.getTokenString(entry.getTokens()));
        text2.addModifyListener(fModifyListener);
      }
      else if (mode == 2)
      {
        // Mode 2 checks the edit only when focus leaves, so the token is renamed once per finished
        // edit rather than per keystroke.
        FocusListener focus= new FocusListener() {
          public void focusGained(FocusEvent e) {
          }
          
          public void focusLost(FocusEvent e) {
            doVerifyText2ForPackages(e);
          }
        };
        
        text2 = new Text(theParent, SWT.BORDER | SWT.SINGLE);
        text2.setText(fText2);
        text2.addFocusListener(focus);
        
      }
      else if (mode == 3 || mode == 5)
      {
      
        // The field is created READ_ONLY, but a verifier is still attached that would rename a
        // service token on focus loss.
        FocusListener focus= new FocusListener() {
          public void focusGained(FocusEvent e) {
          }
          
          public void focusLost(FocusEvent e) {
            doVerifyText2ForServices(e);
          }
        };
        
        text2 = new Text(theParent,SWT.READ_ONLY | SWT.SINGLE);
      
        text2.setText(fText2);
        text2.addFocusListener(focus);
      }
      else if (mode == 4)
      {
        text2 = new Text(theParent, SWT.READ_ONLY | SWT.SINGLE);
        text2.setText(fText2);
      }
      
      text2.setFont(theParent.getFont());
      text2.setBackground(color);
      text2.setEnabled(isEnabled());
    }
    
    return text2;
  }
  
  // Creates the combo filled with the comma separated items of itemList
  public CCombo getComboControl(Composite theParent, FormToolkit toolkit, String itemList, boolean bEditable)
  {

    if (fCombo == null)
    {
      assertCompositeNotNull(theParent);
      fCombo= new CCombo(theParent, SWT.BORDER | SWT.FLAT);
      fCombo.removeAll();
      if (bEditable)
      {
        // Empty pieces are skipped and spaces kept, so "a,,b " adds "a" and "b ".
        StringTokenizer tokenizer= new StringTokenizer(itemList, ",", false);
        String token = "";
        while (tokenizer.hasMoreTokens()) {
          token = tokenizer.nextToken();
          fCombo.add(token);
        }
      }
      
      fCombo.pack();
      fCombo.setBackground(toolkit.getColors().getBackground());
      fCombo.setForeground(toolkit.getColors().getForeground());
      fCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      fCombo.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e) {
          doVerifyCombo(e);
        }
      });
      
      // The initial combo text always comes from the entry's tokens, not from setBothText.
      fcomboText = DuetUtility.getTokenString(entry.getTokens());
      fCombo.setText(fcomboText);
    }

    return fCombo;
  }
  
  
  public Button getCheckControl(Composite theParent)
  {
    if (check == null)
    {
      assertCompositeNotNull(theParent);
      
      check= new Button(theParent, SWT.CHECK | SWT.FLAT);
      // The check state starts cleared and is not derived from the entry.
      check.setSelection(false);
      check.setEnabled(isEnabled());
      check.setBackground(color);
       
      // Both the plain and the default selection events call the adapter, so one gesture can
      // notify it more than once.
      check.addSelectionListener(new SelectionListener() {
        public void widgetDefaultSelected(SelectionEvent e) {
          checkControlPressed();
        }
        public void widgetSelected(SelectionEvent e) {
          checkControlPressed();
        }
      });
    }
    return check;
  }
  
  /**
   * Trims the typed name and returns if it matches the entry's name. It then asks the section to
   * validate, restoring the old name on refusal. On a CoreException the widget keeps the new text
   * while the entry and fText1 keep the old value.
   */
  private void doVerifyText1(FocusEvent e) 
  {
    String oldName;
    if (entry == null)
      return;
    
    if (isOkToUse(text1) )
    {   
      String newText = text1.getText();
      oldName= entry.getName();
      
      newText= newText.trim();
      if (oldName.equals(newText))
        return;
      
      // Let the section validate the new name
      if (!parent.validateText1Field(newText, entry, fText2))
      { 
        text1.setText(oldName);
        return;
      }
      
      try {
        entry.setName(newText);
        fText1= newText;
        parent.markDirty();
      } catch (CoreException ex){
        DuetModulePlugin.logException(ex);
      }     
    }
  }

  
  /**
   * Builds old and new tokens with ManifestEntry.mergeToken from fText1 and the old and new second
   * values. It renames the token in the entry before the section's file map, so a failed rename
   * leaves both the map and fText2 unchanged.
   */
  private void doVerifyText2ForPackages(FocusEvent e)
  {
    if ((entry == null) || (fText2 == null))
      return;
    
    if (isOkToUse(text2))
    {
      String newText= text2.getText();
      String  oldToken, newToken;

      newText= newText.trim();
      
      if (fText2.equals(newText))
        return;
      
      // Let the section validate the new value
      if (!parent.validateText2Field(newText, entry, fText1))
      {
        text2.setText(fText2);
        return;
      }
      try
      {
        oldToken= ManifestEntry.mergeToken(fText1, fText2);
        newToken = ManifestEntry.mergeToken(fText1, newText);         
        entry.renameToken(oldToken, newToken);
        fText2= newText;
        
        // Update the file map for source/destination
        parent.updateFileMap(oldToken, newToken);
        
        parent.markDirty();
      } catch (CoreException ex){
        DuetModulePlugin.logException(ex);
      }
    }
  }
  
  /**
   * Trims the chosen text. An empty result restores the last value, while any other change becomes
   * the entry value.
   */
  private void doVerifyCombo(SelectionEvent e)
  {
    if ((entry == null) || (fCombo == null)) 
      return;
      
    String newText= fCombo.getText();
    
    newText= newText.trim();
    
    if (fcomboText.equals(newText))
      return;
    
    if ((newText == null) || (newText.length() == 0))
    {
      fCombo.setText(fcomboText);
    }
    else
    {
      try {
        entry.setValue(newText);
        fcomboText= newText;
        parent.markDirty();
      } catch (CoreException ex){
        DuetModulePlugin.logException(ex);
      }
    }
  }
  
  
  
  /**
   * Tokens are formed as second value, dot, first value, so "svc" and "Name" give "svc.Name".
   * After a validated change, markDirty runs again outside the try, even when renameToken has
   * failed.
   */
  private void doVerifyText2ForServices(FocusEvent e)
  {
    if ((entry == null) || (fText2 == null))
      return;
    
    if (isOkToUse(text2))
    {
      String newText= text2.getText();
      String  oldToken, newToken;
      newText= newText.trim();
     
      if (newText.equals(fText2))
      {
        return;
      }
      
      // Let the section validate the new value
      if (!parent.validateText2Field(newText, entry, fText1))
      {
        text2.setText(fText2);
        return;
      }
      try
      { 
        oldToken= fText2 + "." + fText1;
        newToken= newText + "." + fText1;

        entry.renameToken(oldToken, newToken);
        fText2= newText;
        parent.markDirty();
      } catch (CoreException ex){
        DuetModulePlugin.logException(ex);
      }
      parent.markDirty();
    }
  }
  
  /**
   * Unlike the focus verifiers, this writes the untrimmed text with no validation on every
   * modification.
   */
  private void doModifyText2(ModifyEvent e) {
    try {
      if (isOkToUse(text2))
      { 
        fText2= text2.getText();
        entry.setValue(fText2);
        parent.markDirty();
      }
    } catch (CoreException ex){
      DuetModulePlugin.logException(ex);
    }
  }

 
  public Image getImage() {
    return userImage;
  }
  
  public void setImage(Image theImage)
  {
    userImage= theImage;
  }
  
  /**
   * Reads the widget, so the first text must already have been created.
   */
  public String getText1() {
    return text1.getText();
  }
  
  /**
   * The cache is updated even before the widget exists, so the value is shown when the control is
   * created.
   */
  public void setText1(String text) {
    fText1= text;
    if (isOkToUse(text1)) {
      text1.setText(text);
    }
  }
  
  public String getText2() {
    return text2.getText();
  }
  
  public void setText2(String text) {
    fText2= text;
    if (isOkToUse(text2)) {
      text2.setText(text);
    }
  }
  
  /**
   * Requires the check button to have been created by a fill method or getCheckControl.
   */
  public boolean getCheckState()
  {
    return check.getSelection();
  }
  
  
  /**
   * Determines if a field is enabled
   * @return Returns <code> true </code> if enabled
   */
  public final boolean isEnabled()
  {
    return true;
  }
  
  /*Return the reference to the manifest entry of this Text2CheckField */
  
  public IManifestEntry getManifestEntry()
  {
    return entry;
  }
  
  //---- Helper methods -------------------------------------------------------------------------------------------------
  /**
   * checks a control is not null nor disposed
   */
  protected final boolean isOkToUse(Control control)
  {
    // Guards updates to widgets that may not have been created yet or may already be disposed.
    if (control == null || control.isDisposed())
      return false;
    else
      return true;
  }

  /**
   * Asserts that the given control is not <code>null</code>.
   */
  protected final void assertCompositeNotNull(Composite comp) {
    // Assert.isNotNull throws an assertion failure carrying the bundle message when comp is null.
    Assert.isNotNull(comp, DuetPluginMessage.getString("Text2Check.nullControl")); 
  }
  
  /**
   * assert the composite has enough columns to display the field properly
   */
  protected final void assertEnoughColumns(int nColumns) {
    // A grid with fewer than four columns would wrap the row, so it is rejected up front.
    Assert.isTrue(nColumns >= getNumberOfControls(), DuetPluginMessage.getString("Text2Check.smallColumns")); //$NON-NLS-1$       
  }

}
