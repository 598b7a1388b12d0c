/*
 * Swing window that runs module XML generation for one workspace project and shows its progress. A
 * caller sets the project name and location, which fill the labels and the fields doGenerate
 * reads, and then calls doGenerate. doGenerate clears the log, runs the generator on the META_INF
 * folder under the location, refreshes the workspace project and logs completion. Every message
 * goes through postToLog, which writes to the design console and the shared _logmsg buffer and
 * then redraws the text area from that buffer.
 */
package com.evvato.itg.modulexmlgenerator;

import com.evvato.DuetDesignConsole;
import com.evvato.itg.modulexmlgenerator.itgCommon.lang.fileio.FilenameUtils;
import com.evvato.itg.modulexmlgenerator.itgCommon.lang.text.StringUtils;
import com.evvato.itg.modulexmlgenerator.itgCommon.lang.time.DateFunctions;
import com.evvato.itg.modulexmlgenerator.module.GeneratorImpl;
import com.evvato.itg.modulexmlgenerator.module.IMFConstants;
import com.evvato.itg.modulexmlgenerator.module.LogImpl;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
 * The "main" part of the application to do the actual work of generating the Module XML.
 *
 */
public class FrmMain2 extends JFrame implements IMFConstants, ILogMessages {
	private static final long serialVersionUID = 5403313904637554455L;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Builds and shows the frame on the event dispatch thread; started this way, no name or
		// location is set, so both labels stay blank.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
					FrmMain2 frame = new FrmMain2();
					frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
					frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
	}

	/**
	 * Public so a launching handler can store the command event on the frame; nothing in this
	 * class reads it.
	 */
	public ExecutionEvent event = null;
	/**
	 * Holds every message posted since the last clearLog; the text area always shows its full
	 * content.
	 */
	private final LogImpl _logmsg = new LogImpl();
	private String _projectLocation = "";
	private String _projectName = "";
	private final JLabel lblProjectFolder;
	private final JLabel lblProjectName;
	private final JTextArea logArea;

	/**
	 * Create the frame.
	 */
	public FrmMain2() {
		setResizable(false);
		setIconImage(Toolkit.getDefaultToolkit().getImage(FrmMain2.class.getResource("/icons/itglogo.png")));
		setTitle("Module XML Generator");
		setBounds(100, 100, 766, 381);
		// With a null layout every component is placed by its own setBounds, and the fixed,
		// non-resizable size keeps those coordinates valid.
		getContentPane().setLayout(null);

		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBounds(10, 61, 739, 245);
		scrollPane.setViewportBorder(null);
		getContentPane().add(scrollPane);

		logArea = new JTextArea(50, 100);
		scrollPane.setViewportView(logArea);
		logArea.setMargin(new Insets(5, 5, 5, 5));
		logArea.setLineWrap(true);
		logArea.setFont(new Font("Monospaced", Font.PLAIN, 14));
		logArea.setEditable(false);
		// Read-only and given the frame's background, so the log reads as part of the window
		// rather than as an input field.
		logArea.setBackground(getContentPane().getBackground());

		JButton btnClose = new JButton("Close");
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
				dispose();
			}
		});
		btnClose.setBounds(672, 321, 77, 23);
		getContentPane().add(btnClose);

		// Computed once here, so the label keeps showing the bundle version from the time the
		// frame was built.
		JLabel lblVersion = new JLabel(getPluginVersionInfo());
		lblVersion.setBounds(10, 330, 200, 14);
		getContentPane().add(lblVersion);

		JLabel lblProjectFolderCaption = new JLabel("Project Folder:");
		lblProjectFolderCaption.setBounds(10, 36, 77, 14);
		getContentPane().add(lblProjectFolderCaption);

		JLabel lblProjectNameCaption = new JLabel("Project Name:");
		lblProjectNameCaption.setBounds(10, 11, 77, 14);
		getContentPane().add(lblProjectNameCaption);

		lblProjectName = new JLabel("");
		lblProjectName.setBounds(97, 11, 639, 14);
		getContentPane().add(lblProjectName);

		lblProjectFolder = new JLabel("");
		lblProjectFolder.setBounds(97, 36, 639, 14);
		getContentPane().add(lblProjectFolder);

		// Must run after setBounds, because centerFrame uses getWidth and getHeight, which are 766
		// and 381 at that point.
		centerFrame();
	}

	/**
	 * Builds the label text from the bundle's major, minor and micro version plus the qualifier
	 * read as a build time. Any exception, including a missing bundle or a qualifier that doesn't
	 * parse, yields an empty label.
	 */
	private String getPluginVersionInfo() {
		try {
			Bundle bundle = Platform.getBundle("com.evvato.itg.modulexmlgenerator");
			Version version = bundle.getVersion();
			System.out.println(version.getQualifier());
			// A non-empty qualifier is parsed as the 12-digit yyyyMMddHHmm pattern and rewritten
			// as MM/dd/yyyy HH:mm.
			String cmpDate = StringUtils.isEmpty(version.getQualifier()) ? ""
					: new SimpleDateFormat("MM/dd/yyyy HH:mm").format(
							new SimpleDateFormat("yyyyMMddHHmm").parse(version.getQualifier()));
			// Joins the pieces with no separator; with version 1.2.3 and an empty qualifier the
			// result "v1.2.3 " is trimmed to "v1.2.3".
			return StringUtils.trimToEmpty(StringUtils.join(new String[] {"v",
																		  String.valueOf(version.getMajor()),
																		  ".", String.valueOf(version.getMinor()),
																		  ".", String.valueOf(version.getMicro()), " ",
																		  cmpDate }));
		} catch (ParseException e) {
			return "";
		} catch (Exception e) {
			return "";
		}
	}

	public void clearLog() {
		_logmsg.clear();
		postToLog("Initated at " + DateFunctions.currentFormattedTime());
		logArea.setText(_logmsg.getLog());
	}

	public void doGenerate() {
		clearLog();

		postToLog(getProjectName());
		postToLog(getProjectLocation());

		// Passes this frame, which implements ILogMessages, to the generator; the target folder is
		// META_INF joined onto the location set earlier.
		new GeneratorImpl(this).doGenerate(FilenameUtils.concat(this.getProjectLocation(), META_INF));
		// The refresh lets the workspace see files written on disk; a CoreException is only
		// printed, and the completion line is still posted.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(this.getProjectName());
		try {
			project.refreshLocal(IResource.DEPTH_INFINITE, null);
			postToLog("Refresh Project issued.");
		} catch (CoreException e) {
			// log Refresh exception
			e.printStackTrace();
		}

		postToLog("Completed at " + DateFunctions.currentFormattedTime());
	}

	public String getProjectLocation() {
		return _projectLocation;
	}

	public String getProjectName() {
		return _projectName;
	}

	/**
	 * This method posts a message to the Output Window and the logArea text area.
	 */
	public void postToLog(String msg) {
		// Writes to the console first, then the buffer; the text area is then replaced with the
		// whole buffer, so each post rewrites all earlier lines.
		DuetDesignConsole.postConsoleMessage(msg);
		_logmsg.postMsg(msg);
		logArea.setText(_logmsg.getLog());
	}

	public void setProjectLocation(String projectLocation) {
		// Label and field change together, so the window shows exactly the location doGenerate
		// will use.
		lblProjectFolder.setText(projectLocation);
		_projectLocation = projectLocation;
	}

	public void setProjectName(String projectName) {
		lblProjectName.setText(projectName);
		_projectName = projectName;
	}

	private void centerFrame() {
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		// Centers horizontally and puts the frame a quarter of the way down the spare height: on a
		// 1920x1080 screen, left is (1920-766)/2 = 577 and top is (1080-381)/4 = 174.
		int left = (dim.width - this.getWidth()) / 2;
		int top = (dim.height - this.getHeight()) / 4;
		this.setLocation(left, top);
	}
}
