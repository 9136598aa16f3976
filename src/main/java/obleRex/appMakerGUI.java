/*
 * Builds a macOS .app bundle from a chosen JAR through a small Swing window. main finds the
 * bundle's own Misc folder by splitting the running code's location at "MacOS", and stores the
 * template Info.plist and launcher paths in static fields before it builds and shows the frame.
 * Choosing a JAR enables Start. Start asks for a save location and runs bundleJAR, which creates
 * Contents/MacOS and Contents/Resources, copies the optional icon, a launcher rewritten from the
 * template, Info.plist and the JAR, and then marks the launcher executable. The static choosers
 * and iconStatus carry selections from the click handlers to bundleJAR, and resetButtons clears
 * them after a completed run or an exception caught by the Start handler.
 */
package obleRex;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

public class appMakerGUI {

	/**
	 * The choosers are static and shared, so the file picked in a click handler is read later by
	 * bundleJAR through the same instance.
	 */
	protected static final JFileChooser jarFile = new JFileChooser(("/Users/"+System.getProperty("user.name")));
	protected static final JFileChooser iconFile = new JFileChooser(("/Users/"+System.getProperty("user.name")));
	protected static final JFileChooser appFile = new JFileChooser("/Applications");
	protected static final JCheckBox dockIconCheck = new JCheckBox("Hide Dock Icon");
	/**
	 * A value of -1 means no icon was chosen, and bundleJAR then skips the icon copy. resetButtons
	 * sets it back to -1, and so does a cancelled icon dialog.
	 */
	protected static int iconStatus = -1;
	private JProgressBar progressBar = null;
	private File appSelected = null;
	private JButton jarButton = null;
	private JButton startButton = null;
	private JButton iconButton = null;
	/**
	 * INFO and LAUNCH_SRC are set once in main before the frame exists. copyFile and copyLauncher
	 * read them, so bundling without main having run would use null paths.
	 */
	private static String INFO = null;
	private static String LAUNCH_SRC = null;
	protected int JARstatus = 0;
	private static JFrame frmAppmaker = null;
	/**
	 * Each showVersion call creates a new combo box here, and resetButtons clears it.
	 */
	private static JComboBox comboBox = null;

	static final ImageIcon eIcon = new ImageIcon(
			appMakerGUI.class.getResource("/icons/error.png")); // error icon

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {

		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					
					// Everything before the first "MacOS" is kept. For example,
					// "/Applications/X.app/Contents/MacOS/app.jar" gives
					// "/Applications/X.app/Contents/", so pathMISC becomes
					// "/Applications/X.app/Contents/Misc".
					String[] res = getClass().getProtectionDomain()
							.getCodeSource().getLocation().getPath()
							.split("MacOS");
					String pathMISC = decodePath(res[0]) + "Misc";
					INFO = pathMISC + "/Info.plist";
					LAUNCH_SRC = pathMISC + "/launcher";

					// GUI Startup
					new appMakerGUI();
					// Centring needs the 450x300 size set by setBounds in initialize, so it must
					// run after the constructor.
					centreWindow(frmAppmaker);
					frmAppmaker.setVisible(true);
					frmAppmaker.setDefaultLookAndFeelDecorated(true);

				} catch (Exception e) {
					// Any exception during startup shows the generic error dialog instead of the
					// window.
					showError();
				}
			}
		});
	}

	/**
	 * Create the application.
	 */
	public appMakerGUI() {
		initialize();
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		// The frame is kept in a static field so the static helpers can use it as the parent for
		// their dialogs.
		frmAppmaker = new JFrame();
		frmAppmaker.setBackground(Color.LIGHT_GRAY);
		frmAppmaker.setTitle("AppMaker 2");
		frmAppmaker.setBounds(100, 100, 450, 300);
		frmAppmaker.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		final JLabel lblAboutDev = new JLabel("About Dev | Jordan Example © 2015");
		lblAboutDev.setHorizontalAlignment(SwingConstants.CENTER);
		lblAboutDev.setVerticalAlignment(SwingConstants.BOTTOM);
		lblAboutDev.setForeground(Color.gray);
		// The label acts as a link. A click opens the developer page in the default browser when
		// Desktop is supported, browse failures are ignored, and the colour changes on hover.
		lblAboutDev.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (Desktop.isDesktopSupported()) {
					try {
						Desktop.getDesktop().browse(
								new URI("http://devsite.example"));
					} catch (IOException | URISyntaxException e1) {

					}
				}
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				lblAboutDev.setForeground(Color.BLUE);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				lblAboutDev.setForeground(Color.gray);
			}
		});

		startButton = new JButton("Start");
		// Start stays disabled until a JAR is approved, and resetButtons disables it again after
		// each run.
		startButton.setEnabled(false);
		startButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				// Create new save dialog for app name
				appFile.setMultiSelectionEnabled(false);
				// Each click builds a new .app filter. Removing the current filter first keeps
				// repeated clicks from piling up duplicate entries in the filter list.
				appFile.removeChoosableFileFilter(appFile.getFileFilter());
				FileNameExtensionFilter filter = new FileNameExtensionFilter(
						"Application File (.app)", "app");
				appFile.setFileFilter(filter);
				appFile.setFileSelectionMode(JFileChooser.FILES_ONLY);
				// On cancel or close, res is not APPROVE_OPTION and nothing is bundled.
				int res = appFile.showSaveDialog(null);

				try {
					if (res == JFileChooser.APPROVE_OPTION) {
						bundleJAR(jarFile, iconFile, appFile, dockIconCheck);
					}
				} catch (Exception e1) {
					// After a failure all selections are cleared, so the user has to pick the JAR
					// again.
					showError();
					resetButtons();
				}
			}
		});

		jarButton = new JButton("");
		jarButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			}
		});

		jarButton.setFocusable(false);
		jarFile.setMultiSelectionEnabled(false);
		FileNameExtensionFilter filter = new FileNameExtensionFilter(
				"Jar Files (.jar)", "jar");
		jarFile.setFileFilter(filter);
		jarFile.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// Selection is handled in the mouse listener, since the action listener is empty.
		// Approving marks the button with a lowered border, while cancelling leaves the earlier
		// state unchanged.
		jarButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				JARstatus = jarFile.showOpenDialog(null);
				if (JARstatus == JFileChooser.APPROVE_OPTION) {
					startButton.setEnabled(true);
					jarButton.setBorder(BorderFactory.createLoweredBevelBorder());

				}
			}
		});
		jarButton.setIcon(new ImageIcon(appMakerGUI.class.getResource("/icons/jarIcon.png"))); // Image
																						// resource
																						// from
																						// the
																						// classpath
		iconButton = new JButton();
		iconButton.setFocusable(false);
		iconFile.setMultiSelectionEnabled(false);
		FileNameExtensionFilter icns = new FileNameExtensionFilter(
				"Apple Icon Files (.icns)", "icns");
		iconFile.setFileFilter(icns);
		iconFile.setFileSelectionMode(JFileChooser.FILES_ONLY);
		iconButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A cancelled reopen sets iconStatus to -1 even if an icon was approved before, so
				// that icon is dropped. Its lowered border stays until resetButtons runs.
				iconStatus = iconFile.showOpenDialog(null);
				if (iconStatus == JFileChooser.APPROVE_OPTION) {
					iconButton.setBorder(BorderFactory.createLoweredBevelBorder());
				} else
					iconStatus = -1;
			}
		});
		iconButton.setIcon(new ImageIcon(appMakerGUI.class.getResource("/icons/iconIco.png")));
		dockIconCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			}
		});
		dockIconCheck.setFocusable(false);
		progressBar = new JProgressBar();
		// The layout uses fixed pixel gaps. Vertically it stacks the JAR and icon buttons, the
		// checkbox, Start beside the progress bar, and the label. Horizontally it puts the
		// progress bar under the JAR button and Start under the icon button.
		GroupLayout groupLayout = new GroupLayout(
				frmAppmaker.getContentPane());
		groupLayout
				.setHorizontalGroup(groupLayout
						.createParallelGroup(Alignment.TRAILING)
						.addGroup(
								groupLayout.createSequentialGroup().addGap(128)
										.addComponent(lblAboutDev, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										
										.addGap(112))
						.addGroup(
								groupLayout
										.createSequentialGroup()
										.addGap(38)
										.addGroup(
												groupLayout
														.createParallelGroup(
																Alignment.LEADING)
														.addComponent(
																progressBar,
																GroupLayout.DEFAULT_SIZE,
																165,
																Short.MAX_VALUE)
														.addComponent(
																jarButton,
																GroupLayout.PREFERRED_SIZE,
																162,
																GroupLayout.PREFERRED_SIZE))
										.addPreferredGap(
												ComponentPlacement.RELATED)
										.addGroup(
												groupLayout
														.createParallelGroup(
																Alignment.TRAILING)
														.addGroup(
																groupLayout
																		.createSequentialGroup()
																		.addGap(45)
																		.addComponent(
																				iconButton,
																				GroupLayout.DEFAULT_SIZE,
																				165,
																				Short.MAX_VALUE))
														.addGroup(
																groupLayout
																		.createSequentialGroup()
																		.addPreferredGap(
																				ComponentPlacement.RELATED)
																		.addComponent(
																				startButton,
																				GroupLayout.PREFERRED_SIZE,
																				160,
																				GroupLayout.PREFERRED_SIZE)))
										.addGap(37))
						.addGroup(
								groupLayout
										.createSequentialGroup()
										.addGap(153)
										.addComponent(dockIconCheck, GroupLayout.DEFAULT_SIZE, 165, Short.MAX_VALUE)
										.addGap(132)));
		groupLayout
				.setVerticalGroup(groupLayout
						.createParallelGroup(Alignment.TRAILING)
						.addGroup(
								groupLayout
										.createSequentialGroup()
										.addGap(31)
										.addGroup(
												groupLayout
														.createParallelGroup(
																Alignment.LEADING)
														.addComponent(
																iconButton)
														.addComponent(jarButton))
										.addPreferredGap(
												ComponentPlacement.UNRELATED)
										.addComponent(dockIconCheck).addPreferredGap(
												ComponentPlacement.RELATED,
												15, Short.MAX_VALUE)
										
										.addGroup(
												groupLayout
														.createParallelGroup(
																Alignment.LEADING,
																false)
														.addComponent(
																startButton,
																0,
																0,
																Short.MAX_VALUE)
														.addComponent(
																progressBar,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.DEFAULT_SIZE,
																Short.MAX_VALUE))
										
										.addGap(15)
										.addComponent(lblAboutDev)
										.addContainerGap()));
		frmAppmaker.getContentPane().setLayout(groupLayout);
		
	}

	// Bundle created app.
	protected void bundleJAR(JFileChooser jarFile, JFileChooser iconFile,
			JFileChooser appFile, JCheckBox dockIconCheck) throws Exception {

		// The progress bar steps through 0, 10, 30, 50, 70, 90 and 100 as each stage completes.
		progressBar.setValue(0);

		File jarSelected = jarFile.getSelectedFile();
		File iconSelected = null;
		String iconPath = null;
		String nameIcon = null;
		// The icon chooser is read only when iconStatus shows an approved selection.
		if (iconStatus != -1) {
			iconSelected = iconFile.getSelectedFile();
			iconPath = iconSelected.getAbsolutePath();
			nameIcon = iconSelected.getName();
		}

		appSelected = appFile.getSelectedFile();

		progressBar.setValue(10);

		String nameJAR = jarSelected.getName();
		// The regex splits only at the last dot, because the dot must be followed by non-dot
		// characters up to the end. So "my.tool.jar" gives ["my.tool", "jar"], and a name with no
		// dot stays whole in deftitle[0].
		String[] deftitle = nameJAR.split("\\.(?=[^\\.]+$)");
		// popupWindow falls back to this default only when the title dialog is cancelled.
		String appTitle = popupWindow(deftitle[0]);

		progressBar.setVisible(true);
		// ".app" is added only when it is missing. For example, "/Applications/Foo" becomes
		// "/Applications/Foo.app/Contents", while "/Applications/Foo.app" keeps its name.
		String basePath = appSelected + (appSelected.getName().endsWith(".app") ? "" : ".app") + "/Contents";

		// Create App Package
		new File(basePath + "/MacOS").mkdirs();
		new File(basePath + "/Resources").mkdir();

		// App Package Files
		File info = new File(basePath + "/Info.plist");
		File launcher = new File(basePath + "/MacOS" + "/launcher");
		File myjar = new File(basePath + "/MacOS/" + nameJAR);
		// The icon is always stored as application.icns, whatever the source file is called.
		File myicon = new File(basePath + "/Resources" + "/application.icns");
		
		// Launcher setup
		launcher.createNewFile();
		progressBar.setValue(30);
		
		// App icon
		if (iconSelected != null)
			copyFile(iconSelected.getAbsoluteFile(), myicon);
		// copyLauncher shows the Java version dialog. Only a missing template
		// (FileNotFoundException) reaches the Start handler. Other copy errors show the error
		// dialog or are printed, and bundling then goes on.
		copyLauncher(launcher, nameJAR, appTitle, dockIconCheck); // Create
																	// file
																	// launcher
																	// and copy
																	// all
																	// the
																	// contents
		progressBar.setValue(50);
		
		// App info file
		copyFile(new File(INFO), info);
		// The template Info.plist is copied byte for byte without changes.
		progressBar.setValue(70);
		
		// App package jar file
		copyFile(jarSelected.getAbsoluteFile(), myjar);
		progressBar.setValue(90);
		// Path passed as its own argument, not through a shell
		Runtime.getRuntime().exec(new String[] { "chmod", "+x", launcher.getAbsolutePath() });
		
		// End
		progressBar.setValue(100);
		// The success dialog is followed by resetButtons, so the window is ready for a new JAR.
		success();
	}

	private void success() {
		ImageIcon dIcon = new ImageIcon(
				appMakerGUI.class.getResource("/icons/done.png"));
		JOptionPane.showMessageDialog(frmAppmaker, "App: "
				+ appSelected.getName() + " was created successfully",
				"Finish", JOptionPane.INFORMATION_MESSAGE, dIcon);
		resetButtons();
	}

	private void resetButtons() {
		progressBar.setValue(0);
		startButton.setEnabled(false);
		iconStatus = -1;
		// Clearing the static selections and borders returns the window to the state it had at
		// startup.
		comboBox = null;
		dockIconCheck.setSelected(false);
		jarButton.setBorder(UIManager.getBorder("Button.border"));
		iconButton.setBorder(UIManager.getBorder("Button.border"));
	}

	// Copy all text from source to destiny
	private void copyLauncher(File launcherDest, String nameJAR,
			String appTitle, JCheckBox dockIconCheck) throws FileNotFoundException {
		try {
			// The template and the destination are opened before the version dialog. FileWriter
			// creates or truncates the launcher file at this point.
			FileReader orig = new FileReader(LAUNCH_SRC);
			FileWriter dest = new FileWriter(launcherDest);
			BufferedReader br = null;
			@SuppressWarnings("resource")
			PrintWriter pw = null;

			// A cancelled version dialog yields 6, so the launcher is still written.
			int versionDesired = showVersion(); // Java version selector

			try {

				br = new BufferedReader(orig); // original buffer
				pw = new PrintWriter(dest); // destination buffer
				String line;

				int nline = 1; // initial line
				while ((line = br.readLine()) != null) {

					if (nline == 6) {
						pw.println("JAVA_MINOR=" + versionDesired); // Minor
																	// Java
																	// version
					} else if (nline == 7) {
						// Each backslash, double quote, $ or backtick gets a backslash in front.
						// For example, a"b.jar is written as APP_JAR="a\"b.jar", so the shell
						// reads these characters literally inside the double quotes.
						pw.println("APP_JAR=\"" + nameJAR.replaceAll("[\\\\\"$`]", "\\\\$0") + "\""); // JAR file
																	// name
					} else if (nline == 8) {

						pw.println("APP_NAME=\"" + appTitle.replaceAll("[\\\\\"$`]", "\\\\$0") + "\""); // Custom
																		// title
					} else if (nline == 47 && dockIconCheck.isSelected()) { // JAR
																			// line
																			// for
																			// hide
																			// dock
																			// icon
						pw.println("exec $_java $VM_ARGS -Dapple.laf.useScreenMenuBar=true -Dcom.apple.macos.use-file-dialog-packages=true "
								+
								// That's where NOT to have the icon
								"-Dapple.awt.UIElement=true -Xdock:name=\"$APP_NAME\" -cp \".;$DIR;\" -jar \"$DIR/$APP_JAR\"");

					} else { // other line programmed in launcher
						// Every other template line is copied unchanged.
						pw.println(line);
					}

					nline++;
				}

				// Closing the PrintWriter flushes its buffer into the launcher file. Without the
				// close, the written lines may never reach the disk.
				br.close();
				pw.close(); // Release resources

			} catch (Exception e) {
				showError();
			}

		} catch (FileNotFoundException ex) {
			System.out.println(ex.getMessage() + " in the specified directory.");
			// The missing-template error is printed and then rethrown, so bundleJAR stops and the
			// Start handler shows the error.
			throw ex;

		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * FileOutputStream truncates an existing destination, and transferFrom copies source.size()
	 * bytes starting at position 0. Both channels are closed in finally, even when the copy
	 * throws.
	 */
	@SuppressWarnings("resource")
	public static void copyFile(File sourceFile, File destFile)
			throws Exception {
		if (!destFile.exists()) {
			destFile.createNewFile();
		}
		FileChannel source = null;
		FileChannel destination = null;
		try {
			source = new FileInputStream(sourceFile).getChannel();
			destination = new FileOutputStream(destFile).getChannel();
			destination.transferFrom(source, 0, source.size());
		} finally {
			if (source != null) {
				source.close();
			}
			if (destination != null) {
				destination.close();
			}
		}
	}

	/**
	 * Script used to host the window always on the center of the screen
	 * 
	 * @param frame
	 *            , the current application frame
	 */
	private static void centreWindow(Window frame) {
		Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
		// Worked example: on a 1440x900 screen, a 450x300 frame goes to x = (1440-450)/2 = 495 and
		// y = (900-300)/2 = 300.
		int x = (int) ((dimension.getWidth() - frame.getWidth()) / 2);
		int y = (int) ((dimension.getHeight() - frame.getHeight()) / 2);
		frame.setLocation(x, y);
	}

	private static String popupWindow(String def) {
		Icon nIcon = new ImageIcon(appMakerGUI.class.getResource("/icons/title.png"));
		// The field starts as "", so pressing OK on an empty field returns "" rather than def.
		// Only cancel yields null, which falls back to def.
		String str = (String) JOptionPane.showInputDialog(frmAppmaker, "Set your app title : ", "Set Application Title", JOptionPane.WARNING_MESSAGE, nIcon, null, "");
		if (str != null)
			return str;
		else
			return def;
	}

	private static int showVersion() {

		// The panel wraps a label and a combo box so that the confirm dialog shows both together.
		JPanel panel = new JPanel();
		panel.add(new JLabel("Minor JAVA version required:"));
		DefaultComboBoxModel model = new DefaultComboBoxModel();
		model.addElement("+1.0");
		model.addElement("+1.1");
		model.addElement("+1.2");
		model.addElement("+1.3");
		model.addElement("+1.4");
		model.addElement("+1.5");
		model.addElement("+1.6");
		model.addElement("+1.7");
		model.addElement("+1.8");
		comboBox = new JComboBox(model);
		panel.add(comboBox);
		if (JOptionPane.showConfirmDialog(null, panel,
				"Minor Java Version", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION) { // set default java version
			// The list index is the minor version: "+1.0" gives 0 and "+1.8" gives 8. Cancel gives 6,
			// the same value as choosing "+1.6".
			return comboBox.getSelectedIndex(); // if not exists
		} else {
			return 6;
		}

	}

	private static void showError() {
		// One generic message is shown whatever the cause, and no exception detail is given.
		JOptionPane.showMessageDialog(frmAppmaker,
				"An error occurred while processing this action. "
						+ "Please, try again!", "appMaker - Error",
				JOptionPane.WARNING_MESSAGE, eIcon);
	}

	@SuppressWarnings("unused")
	private static void showMsg(String msg) {
		// Shows any message in the same style as showError, with the same error icon.
		JOptionPane.showMessageDialog(frmAppmaker, msg, "appMaker - Message",
				JOptionPane.WARNING_MESSAGE, eIcon);
	}

	/**
	 * Turns the URL-encoded code location into a file system path, so a folder with a space (%20)
	 * is read correctly.
	 */
	private static String decodePath(String s) {
		try {
			// Decodes %xx escapes only: a '+' is escaped first, since URLDecoder would turn it
			// into a space. UTF-8 is always supported, so null is not expected here.
			return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
}
