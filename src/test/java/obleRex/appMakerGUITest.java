/*
 * Drives the running appMakerGUI frame through AssertJ Swing, with one robot and one frame fixture
 * shared by all tests, since start() launches the program only once. Each test clicks through the
 * dialogs with the private helpers, in the order the program opens them: choose, then save, then
 * title and version, then finish or error. finish and error wait until Start is disabled again, so
 * the next test begins from the reset window. launch then runs a generated launcher script under
 * bash against a fake java, to check which Java versions it accepts.
 */
package obleRex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;

import org.assertj.swing.core.BasicRobot;
import org.assertj.swing.core.GenericTypeMatcher;
import org.assertj.swing.core.Robot;
import org.assertj.swing.edt.GuiActionRunner;
import org.assertj.swing.finder.JFileChooserFinder;
import org.assertj.swing.finder.JOptionPaneFinder;
import org.assertj.swing.finder.WindowFinder;
import org.assertj.swing.fixture.FrameFixture;
import org.assertj.swing.fixture.JFileChooserFixture;
import org.assertj.swing.fixture.JOptionPaneFixture;
import org.assertj.swing.timing.Condition;
import org.assertj.swing.timing.Pause;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the program once, as a user would, and makes one bundle after another in its window,
 * which resets after each. Its dialogs are driven as a user would.
 */
public class appMakerGUITest {

	/**
	 * JUnit creates a new folder before each test and deletes it afterwards, so the file names the
	 * tests reuse never clash.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Static because the frame is opened once for the whole class, so each test relies on the one
	 * before it leaving the window reset.
	 */
	private static Robot robot;
	private static FrameFixture window;

	@BeforeClass
	public static void start() {
		robot = BasicRobot.robotWithCurrentAwtHierarchy();
		appMakerGUI.main(new String[0]);
		window = WindowFinder.findFrame(new GenericTypeMatcher<JFrame>(JFrame.class) {
			protected boolean isMatching(JFrame frame) {
				// Requiring isShowing keeps a frame that has the title but is not yet visible from
				// matching.
				return "AppMaker 2".equals(frame.getTitle()) && frame.isShowing();
			}
		}).using(robot);
		// The window manager places the window after it shows
		Pause.pause(new Condition("AppMaker 2 centred on the screen") {
			public boolean test() {
				// The location is read on the event thread, and the check is polled for up to
				// 10000 ms until it equals centred().
				return centred().equals(GuiActionRunner.execute(() -> window.target().getLocationOnScreen()));
			}
		}, 10000);
	}

	@AfterClass
	public static void stop() {
		robot.cleanUp();
	}

	@Test
	public void startOpensCentredAndEnablesStartOnlyForAChosenJar() throws Exception {
		// This reads the location directly, which is reliable only because start() already waited
		// for the window to be centred.
		assertEquals(centred(), window.target().getLocation());
		window.button(startButton()).requireDisabled();

		// Cancelling the jar chooser keeps Start disabled; approving a file, even an empty one
		// from newFile, enables it.
		choose("jarIcon.png", null);
		window.button(startButton()).requireDisabled();
		choose("jarIcon.png", tmp.newFile("my.tool.jar"));
		window.button(startButton()).requireEnabled();
	}

	@Test
	public void bundleHoldsTheChosenFilesAndStartsOnlyTheChosenJavaOrNewer() throws Exception {
		File jar = write("my.tool.jar", "jar bytes");
		File icon = write("logo.icns", "icns bytes");
		// The space, '+' and '%' in the folder name check that the launcher copes with such paths.
		File folder = tmp.newFolder("C++ 100% tools");
		choose("jarIcon.png", jar);
		choose("iconIco.png", icon);
		save(new File(folder, "Tool"));
		title("My Tool");
		// The combo item "+1.8" is expected to turn into JAVA_MINOR=8 in the launcher.
		version("+1.8");
		finish("Tool");

		File contents = new File(folder, "Tool.app/Contents");
		File launcher = new File(contents, "MacOS/launcher");
		// Info.plist must match the template resource byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("src/main/resources/Misc/Info.plist").toPath()),
				Files.readAllBytes(new File(contents, "Info.plist").toPath()));
		assertArrayEquals(Files.readAllBytes(jar.toPath()),
				Files.readAllBytes(new File(contents, "MacOS/my.tool.jar").toPath()));
		assertArrayEquals(Files.readAllBytes(icon.toPath()),
				Files.readAllBytes(new File(contents, "Resources/application.icns").toPath()));
		List<String> lines = Files.readAllLines(launcher.toPath());
		List<String> template = Files.readAllLines(new File("src/main/resources/Misc/launcher").toPath());
		// Indexes are zero-based, so 5 to 7 are the sixth to eighth lines; line index 46 must
		// match the template unchanged while the dock icon is shown.
		assertEquals("JAVA_MINOR=8", lines.get(5));
		assertEquals("APP_JAR=\"my.tool.jar\"", lines.get(6));
		assertEquals("APP_NAME=\"My Tool\"", lines.get(7));
		assertEquals(template.get(46), lines.get(46));
		assertTrue(launcher.canExecute());

		// The launcher, in a folder with '+', '%' and a space, starts a 1.8 or a 17 and refuses a 1.5
		File output = new File(tmp.getRoot(), "output");
		assertEquals(0, launch(launcher, "1.8.0_292", output));
		String out = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8).trim();
		// The fake java only echoes its arguments, so the output ends with the -jar path built
		// from the canonical path of the MacOS folder.
		assertTrue(out, out.endsWith(" -jar " + launcher.getParentFile().getCanonicalPath() + "/my.tool.jar"));
		assertEquals(0, launch(launcher, "17.0.2", output));
		assertEquals(1, launch(launcher, "1.5.0_22", output));
		out = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
		assertTrue(out, out.contains("needs Java 1.8 or newer"));
	}

	@Test
	public void hiddenDockIconAndCancelledDialogsGiveTheDefaults() throws Exception {
		File folder = tmp.newFolder("out");
		choose("jarIcon.png", write("my.tool.jar", "jar bytes"));
		window.checkBox().click();
		save(new File(folder, "Tool"));
		// Cancelling both the title dialog and the version dialog is expected to give the name
		// "my.tool", the jar name without ".jar", and JAVA_MINOR=6.
		JOptionPaneFinder.findOptionPane().using(robot).cancelButton().click();
		JOptionPaneFinder.findOptionPane().using(robot).cancelButton().click();
		finish("Tool");

		List<String> lines = Files.readAllLines(new File(folder, "Tool.app/Contents/MacOS/launcher").toPath());
		assertEquals("JAVA_MINOR=6", lines.get(5));
		assertEquals("APP_NAME=\"my.tool\"", lines.get(7));
		List<String> template = Files.readAllLines(new File("src/main/resources/Misc/launcher").toPath());
		// The ticked checkbox adds -Dapple.awt.UIElement=true in front of -Xdock: on the java
		// line.
		assertEquals(template.get(46).replace(" -Xdock:", " -Dapple.awt.UIElement=true -Xdock:"), lines.get(46));
		assertFalse(new File(folder, "Tool.app/Contents/Resources/application.icns").exists());
		window.checkBox().requireNotSelected();
	}

	@Test
	public void unwritableBundleOrMissingTemplateShowsTheErrorAndResets() throws Exception {
		File jar = write("my.tool.jar", "jar bytes");
		choose("jarIcon.png", jar);
		// The parent of the bundle is a plain file, so creating it fails and the error dialog
		// follows the title dialog.
		save(new File(write("plain.txt", "not a folder"), "Tool"));
		title("My Tool");
		error();

		// This works only while the resource is a plain file on disk. The finally block renames it
		// back even when a step fails, so later tests still find the template.
		File template = new File(appMakerGUI.class.getResource("/Misc/launcher").toURI());
		File aside = new File(template.getParentFile(), "launcher.aside");
		assertTrue(template.renameTo(aside));
		try {
			choose("jarIcon.png", jar);
			save(new File(tmp.newFolder("out"), "Tool"));
			title("My Tool");
			error();
		} finally {
			assertTrue(aside.renameTo(template));
		}
	}

	@Test
	public void aboutDevTurnsBlueUnderTheMouse() {
		JLabel about = window.label(new GenericTypeMatcher<JLabel>(JLabel.class) {
			protected boolean isMatching(JLabel label) {
				return label.getText().startsWith("About Dev");
			}
		}).target();
		robot.moveMouse(about);
		// The label turns blue while the mouse is over it and returns to gray once the mouse moves
		// to Start.
		assertEquals(Color.BLUE, about.getForeground());
		robot.moveMouse(window.button(startButton()).target());
		assertEquals(Color.gray, about.getForeground());
	}

	/** Clicks the button that shows the named icon and approves file in its chooser, or cancels it. */
	private void choose(String buttonIcon, File file) {
		window.button(new GenericTypeMatcher<JButton>(JButton.class) {
			protected boolean isMatching(JButton button) {
				// Matches on the icon description ending with the image file name, so a button
				// without an ImageIcon never matches.
				return button.getIcon() instanceof ImageIcon
						&& ((ImageIcon) button.getIcon()).getDescription().endsWith(buttonIcon);
			}
		}).click();
		JFileChooserFixture chooser = JFileChooserFinder.findFileChooser().using(robot);
		if (file == null) {
			chooser.cancel();
		} else {
			// The current directory is set first so that the file is in the listing when
			// selectFile looks for it.
			chooser.setCurrentDirectory(file.getParentFile()).selectFile(file).approve();
		}
	}

	private void save(File app) {
		window.button(startButton()).click();
		JFileChooserFixture chooser = JFileChooserFinder.findFileChooser().using(robot);
		// The absolute path is typed into the name box, so the chooser's current folder does not
		// matter.
		chooser.fileNameTextBox().setText(app.getAbsolutePath());
		chooser.approve();
	}

	private void title(String text) {
		JOptionPaneFixture dialog = JOptionPaneFinder.findOptionPane().using(robot);
		dialog.textBox().enterText(text);
		dialog.okButton().click();
	}

	private void version(String item) {
		JOptionPaneFixture dialog = JOptionPaneFinder.findOptionPane().using(robot);
		dialog.comboBox().selectItem(item);
		dialog.okButton().click();
	}

	private void finish(String app) {
		JOptionPaneFixture dialog = JOptionPaneFinder.findOptionPane().using(robot);
		dialog.requireTitle("Finish").requireMessage("App: " + app + " was created successfully");
		dialog.okButton().click();
		awaitReset();
	}

	private void error() {
		JOptionPaneFixture error = JOptionPaneFinder.findOptionPane().using(robot);
		error.requireTitle("appMaker - Error");
		error.okButton().click();
		awaitReset();
	}

	/** Waits for the window to reset, which it does once the last dialog has closed. */
	private void awaitReset() {
		// The button is looked up once. Its enabled state is polled on the event thread, with
		// Pause's default timeout.
		JButton start = window.button(startButton()).target();
		Pause.pause(new Condition("Start disabled") {
			public boolean test() {
				return !GuiActionRunner.execute(() -> start.isEnabled());
			}
		});
	}

	private static Point centred() {
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// Integer division truncates; for example a 1920x1080 screen and a 400x300 window give
		// (760, 390).
		return new Point((screen.width - window.target().getWidth()) / 2, (screen.height - window.target().getHeight()) / 2);
	}

	private static GenericTypeMatcher<JButton> startButton() {
		return new GenericTypeMatcher<JButton>(JButton.class) {
			protected boolean isMatching(JButton button) {
				return "Start".equals(button.getText());
			}
		};
	}

	private File write(String name, String text) throws Exception {
		return Files.write(new File(tmp.getRoot(), name).toPath(), text.getBytes(StandardCharsets.UTF_8)).toFile();
	}

	/**
	 * Runs launcher with bash and a JAVA_HOME whose java answers -version as javaVersion and
	 * otherwise prints its arguments; gives the exit status, and what was printed in output.
	 */
	private int launch(File launcher, String javaVersion, File output) throws Exception {
		// Each call makes a folder tmp/jdk<version>/bin. newFolder fails if the folder exists, so
		// one test cannot launch the same version twice.
		File java = new File(tmp.newFolder("jdk" + javaVersion, "bin"), "java");
		// Like a real java, the fake prints the -version line to stderr; for any other call it
		// prints its arguments to stdout.
		Files.write(java.toPath(), ("#!/bin/sh\nif [ \"$1\" = -version ]; then echo 'java version \""
				+ javaVersion + "\"' >&2; else echo \"$@\"; fi\n").getBytes(StandardCharsets.UTF_8));
		java.setExecutable(true);
		ProcessBuilder builder = new ProcessBuilder("bash", launcher.getAbsolutePath());
		// JAVA_HOME is the parent of bin, so the launcher finds the fake at $JAVA_HOME/bin/java.
		builder.environment().put("JAVA_HOME", java.getParentFile().getParent());
		// stderr is merged into stdout so the launcher's messages reach output as well. The output
		// file is truncated on each call, so it holds only the latest run.
		return builder.redirectErrorStream(true).redirectOutput(output).start().waitFor();
	}
}
