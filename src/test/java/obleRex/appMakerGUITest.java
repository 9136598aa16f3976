package obleRex;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;

import org.assertj.swing.core.BasicRobot;
import org.assertj.swing.core.GenericTypeMatcher;
import org.assertj.swing.core.Robot;
import org.assertj.swing.edt.GuiActionRunner;
import org.assertj.swing.finder.JFileChooserFinder;
import org.assertj.swing.finder.WindowFinder;
import org.assertj.swing.fixture.FrameFixture;
import org.assertj.swing.fixture.JFileChooserFixture;
import org.assertj.swing.timing.Condition;
import org.assertj.swing.timing.Pause;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the program once, as a user would, and drives its window and dialogs as a user would.
 */
public class appMakerGUITest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private static Robot robot;
	private static FrameFixture window;

	@BeforeClass
	public static void start() {
		robot = BasicRobot.robotWithCurrentAwtHierarchy();
		appMakerGUI.main(new String[0]);
		window = WindowFinder.findFrame(new GenericTypeMatcher<JFrame>(JFrame.class) {
			protected boolean isMatching(JFrame frame) {
				return "AppMaker 2".equals(frame.getTitle()) && frame.isShowing();
			}
		}).using(robot);
		// The window manager places the window after it shows
		Pause.pause(new Condition("AppMaker 2 centred on the screen") {
			public boolean test() {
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
		assertEquals(centred(), window.target().getLocation());
		window.button(startButton()).requireDisabled();

		choose("jarIcon.png", null);
		window.button(startButton()).requireDisabled();
		choose("jarIcon.png", tmp.newFile("my.tool.jar"));
		window.button(startButton()).requireEnabled();
	}

	/** Clicks the button that shows the named icon and approves file in its chooser, or cancels it. */
	private void choose(String buttonIcon, File file) {
		window.button(new GenericTypeMatcher<JButton>(JButton.class) {
			protected boolean isMatching(JButton button) {
				return button.getIcon() instanceof ImageIcon
						&& ((ImageIcon) button.getIcon()).getDescription().endsWith(buttonIcon);
			}
		}).click();
		JFileChooserFixture chooser = JFileChooserFinder.findFileChooser().using(robot);
		if (file == null) {
			chooser.cancel();
		} else {
			chooser.setCurrentDirectory(file.getParentFile()).selectFile(file).approve();
		}
	}

	private static Point centred() {
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		return new Point((screen.width - window.target().getWidth()) / 2, (screen.height - window.target().getHeight()) / 2);
	}

	private static GenericTypeMatcher<JButton> startButton() {
		return new GenericTypeMatcher<JButton>(JButton.class) {
			protected boolean isMatching(JButton button) {
				return "Start".equals(button.getText());
			}
		};
	}
}
