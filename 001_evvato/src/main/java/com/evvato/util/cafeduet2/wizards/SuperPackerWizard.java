/*
 * Shows a small always-on-top Swing window that chains three Eclipse command handlers: regenerate,
 * module XML generation and JAR packing. Pressing Generate Jar runs doFullPack on the Swing event
 * thread, which hands each handler call to the SWT display thread. It waits for the first two
 * steps via syncExec and queues the pack via asyncExec. The three radio buttons start disabled and
 * are enabled and selected as each step is reached, and the window hides once the pack is queued.
 */
package com.evvato.util.cafeduet2.wizards;

import com.evvato.cafeduet.handlers.PackJarModuleHandler;
import com.evvato.cafeduet.handlers.RegenerateHandler;
import com.evvato.itg.modulexmlgenerator.handlers.ModuleXMLGeneratorHandler;
import com.evvato.util.cafeduet2.plugin.DuetModulePlugin;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.wb.swing.FocusTraversalOnArray;

public class SuperPackerWizard {

	/**
	 * Public so callers can show the frame, as main does.
	 */
	public JFrame frmSuperPacker;
	private JTextField txtModuleVersion;
	private JTextField txtDeviceRevision;
	/**
	 * Passed unchanged to all three handlers; it is null when the window is built through the
	 * no-argument constructor.
	 */
	private ExecutionEvent _event;
	private JRadioButton rdbtnRegen;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Builds and shows the window on the Swing event thread, with no event for the handlers.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					SuperPackerWizard window = new SuperPackerWizard();
					window.frmSuperPacker.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the application.
	 */
	public SuperPackerWizard() {
		_event = null;
		initialize();
	}

	public SuperPackerWizard(ExecutionEvent event) {
		_event = event;
		initialize();
	}
	
	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		
		frmSuperPacker = new JFrame();
		frmSuperPacker.setResizable(false);
		
		// Kept above other windows and excluded from application-modal blocking, so it stays
		// usable while modal dialogs are open.
		frmSuperPacker.setAlwaysOnTop(true);
		    
		frmSuperPacker.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);

		frmSuperPacker.setType(Window.Type.UTILITY);
		
		
		frmSuperPacker.setTitle("Super Packer");
		frmSuperPacker.setIconImage(Toolkit.getDefaultToolkit().getImage("C:\\Users\\devuser\\Dropbox\\work\\Java Projects\\Source Code\\Cafe Duet\\com.evvato.duetdesign\\icons\\superman_logo.png"));
		frmSuperPacker.setBounds(100, 100, 435, 235);
		frmSuperPacker.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		// With a null layout, every component below is placed by absolute bounds inside the fixed
		// 435 by 235 frame.
		frmSuperPacker.getContentPane().setLayout(null);
		
		JLabel lblModuleVersion = new JLabel("Module Version:");
		lblModuleVersion.setBounds(22, 11, 86, 14);
		frmSuperPacker.getContentPane().add(lblModuleVersion);
		
		txtModuleVersion = new JTextField();
		// Prints the field's text to standard output when input method text changes.
		txtModuleVersion.addInputMethodListener(new InputMethodListener() {
			public void caretPositionChanged(InputMethodEvent event) {
			}
			public void inputMethodTextChanged(InputMethodEvent event) {
				System.out.println(txtModuleVersion.getText());
				
			}
		});
		lblModuleVersion.setLabelFor(txtModuleVersion);
		txtModuleVersion.setBounds(136, 8, 86, 20);
		frmSuperPacker.getContentPane().add(txtModuleVersion);
		txtModuleVersion.setColumns(10);
		
		JLabel lblDeviceRevision = new JLabel("Device Revision:");
		lblDeviceRevision.setBounds(22, 36, 86, 14);
		frmSuperPacker.getContentPane().add(lblDeviceRevision);
		
		txtDeviceRevision = new JTextField();
		txtDeviceRevision.addInputMethodListener(new InputMethodListener() {
			public void caretPositionChanged(InputMethodEvent event) {
			}
			public void inputMethodTextChanged(InputMethodEvent event) {
				System.out.println(txtDeviceRevision.getText());
				
			}
		});
		lblDeviceRevision.setLabelFor(txtDeviceRevision);
		txtDeviceRevision.setColumns(10);
		txtDeviceRevision.setBounds(136, 33, 86, 20);
		frmSuperPacker.getContentPane().add(txtDeviceRevision);
		
		JSeparator separator = new JSeparator();
		separator.setForeground(Color.DARK_GRAY);
		separator.setBounds(10, 61, 308, 2);
		frmSuperPacker.getContentPane().add(separator);
		
		JButton btnUpdateManifest = new JButton("Update Manifest");
		btnUpdateManifest.setMnemonic('U');
		btnUpdateManifest.setEnabled(false);
		btnUpdateManifest.setBounds(232, 32, 117, 23);
		frmSuperPacker.getContentPane().add(btnUpdateManifest);
		
		JButton btnGenerateJar = new JButton("Generate Jar");
		// A click runs doFullPack directly on the Swing event thread.
		btnGenerateJar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) 
			{
				doFullPack();
			}
		});
		btnGenerateJar.setMnemonic('G');
		btnGenerateJar.setBounds(232, 165, 117, 23);
		frmSuperPacker.getContentPane().add(btnGenerateJar);
		
		rdbtnRegen = new JRadioButton("Re-gen");
		// The radio buttons serve as a progress display and stay disabled until doFullPack reaches
		// their step.
		rdbtnRegen.setEnabled(false);
		rdbtnRegen.setBounds(20, 70, 148, 23);
		frmSuperPacker.getContentPane().add(rdbtnRegen);
		
		rdbtnCreateModuleXml = new JRadioButton("Create Module XML");
		rdbtnCreateModuleXml.setEnabled(false);
		rdbtnCreateModuleXml.setBounds(20, 96, 148, 23);
		frmSuperPacker.getContentPane().add(rdbtnCreateModuleXml);
		
		rdbtnPackModule = new JRadioButton("Pack Module");
		rdbtnPackModule.setEnabled(false);
		rdbtnPackModule.setBounds(20, 122, 148, 23);
		frmSuperPacker.getContentPane().add(rdbtnPackModule);
		
		JSeparator separator_1 = new JSeparator();
		separator_1.setForeground(Color.DARK_GRAY);
		separator_1.setBounds(10, 152, 308, 2);
		frmSuperPacker.getContentPane().add(separator_1);
		
		// Tab order follows this array, which includes the labels and separators.
		frmSuperPacker.getContentPane().setFocusTraversalPolicy(new FocusTraversalOnArray(new Component[]{lblModuleVersion, txtModuleVersion, lblDeviceRevision, txtDeviceRevision, btnUpdateManifest, separator, rdbtnRegen, rdbtnCreateModuleXml, rdbtnPackModule, separator_1, btnGenerateJar}));
	}
	
	/**
	 * Created once per window and reused on every Generate Jar click, so doFullPack queries the
	 * same regenerate handler that doRH just ran.
	 */
	private final PackJarModuleHandler _pjmh = new PackJarModuleHandler();
	private final RegenerateHandler _rh = new RegenerateHandler();
	private final ModuleXMLGeneratorHandler _mxgh = new ModuleXMLGeneratorHandler();
	private JRadioButton rdbtnCreateModuleXml;
	private JRadioButton rdbtnPackModule;
	
	private void doPack(){
		// asyncExec returns at once, so the pack runs later on the SWT thread; its errors are only
		// logged, and doFullPack never learns the outcome.
		Display.getDefault().asyncExec(new Runnable() {
			   public void run() {
					try {
						_pjmh.execute(_event);
					} catch (ExecutionException e) {
						DuetModulePlugin.logException(e);
					}
			   }
			  });
	}
	//end doPack()
	
	private void doRH()
	{
		// syncExec blocks the Swing thread until the regenerate handler returns. An exception is
		// only printed, so doFullPack relies on isCompliedComplete to decide whether to go on.
		Display.getDefault().syncExec(new Runnable() {
			   public void run() {
					try {
						_rh.execute(_event);

					} catch (ExecutionException e) {
						e.printStackTrace();
					}
			   }
		});
	}
	//end doRH()
	
	private boolean _mxghFailed;
	
	private void doMXGH()
	{
		// The handler only queues the generation on the Swing event thread, which runs doFullPack.
		_mxghFailed = false;
		// Because syncExec waits, the flag is read in doFullPack only after the handler has
		// returned; it is reset before each run and set only when execute throws.
		Display.getDefault().syncExec(new Runnable() {
			   public void run() {
					try {
						_mxgh.execute(_event);
					} catch (ExecutionException e) {
						_mxghFailed = true;
						DuetModulePlugin.logException(e);
					}
			   }
			  });		
	}
	//end doMXGH()
	
	public void doFullPack()
	{
		// Runs on the Swing event thread and hands each step to the SWT display thread. The radio
		// buttons mark progress. If regenerate is not complete, or module XML generation fails,
		// the later steps are skipped and the window stays open.
		rdbtnRegen.setEnabled(true);
		doRH();
		rdbtnRegen.setSelected(true);		
		// Decides whether the chain continues, using the regenerate result reported by the handler
		// instance that doRH just ran.
		if (_rh.isCompliedComplete()){
			rdbtnCreateModuleXml.setEnabled(true);
			frmSuperPacker.repaint();
			doMXGH();
			if (_mxghFailed)
				return;
			rdbtnCreateModuleXml.setSelected(true);
			rdbtnPackModule.setEnabled(true);
			frmSuperPacker.repaint();
			// Queued behind the module XML generation, so the pack finds module.xml.
			EventQueue.invokeLater(() -> doPack());
			// Hidden rather than disposed, so the frame and its handlers still exist after the
			// pack has been queued.
			frmSuperPacker.setVisible(false);
		}
		
	}
	//end doFullPack()
	
}
