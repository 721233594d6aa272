/*
 * Shows one Swing frame holding buttons and labels, and saves a screenshot of each part as a
 * picture file. Screen commands, given those pictures by name, are then run against it. run
 * creates a fresh Recorder and ScriptRunner for each script, moves the mouse away first, and
 * points ImageFolder at the pictures. Button presses are counted through a listener, and results
 * are checked on the recorded events and captures. The matcher and the derivatives cache are also
 * tested directly on images built in memory.
 */
package veldavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Screen commands and Read on a Swing frame, under Xvfb.
 */
public class ScreenCommandsTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	static JFrame frame;
	/**
	 * Incremented on the event thread and read on the test thread, hence the atomic counter.
	 */
	static AtomicInteger presses = new AtomicInteger();
	static Recorder recorder;

	@BeforeClass
	public static void showFrame() throws Exception {
		List<JComponent> parts = new ArrayList<JComponent>();
		SwingUtilities.invokeAndWait(() -> {
			frame = new JFrame("Screen commands");
			// The 20-pixel gaps keep the parts, and so the captured pictures, from overlapping.
			JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 20, 20));
			JButton press = new JButton("Press");
			press.addActionListener(e -> presses.incrementAndGet());
			JPanel blank = new JPanel();
			blank.setPreferredSize(new java.awt.Dimension(40, 30));
			parts.add(press);
			parts.add(new JButton("Other"));
			parts.add(new JLabel("Total 42"));
			parts.add(blank);
			JLabel gone = new JLabel("Gone soon");
			JButton hide = new JButton("Hide");
			hide.addActionListener(e -> gone.setVisible(false));
			parts.add(gone);
			parts.add(hide);
			for (JComponent part : parts) {
				// No focus ring: a button looks the same before and after a click
				part.setFocusable(false);
				panel.add(part);
			}
			frame.add(panel);
			// The frame's fixed place and size make the later screenshots repeatable.
			frame.setBounds(100, 100, 700, 120);
			frame.setVisible(true);
		});
		Robot robot = new Robot();
		robot.mouseMove(900, 900);
		robot.waitForIdle();
		// Gives the frame time to paint before its parts are captured.
		robot.delay(1000);
		String[] names = {"press.png", "other.png", "total.png", "blank.png", "gone.png", "hide.png"};
		for (int i = 0; i < names.length; i++) {
			// The parts list and the names array are in the same order, so each part is saved
			// under its own name.
			Rectangle bounds = new Rectangle(parts.get(i).getLocationOnScreen(), parts.get(i).getSize());
			ImageIO.write(robot.createScreenCapture(bounds), "png", new File(folder.getRoot(), names[i]));
		}
		BufferedImage missing = new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB);
		// 600 is 30 × 20, so each pixel is set once: i % 30 gives the column and i / 30 the row.
		for (int i = 0; i < 600; i++) {
			missing.setRGB(i % 30, i / 30, (i * 7919) % 3 == 0 ? 0xff0000 : 0x00ff00);
		}
		ImageIO.write(missing, "png", new File(folder.getRoot(), "missing.png"));
	}

	@AfterClass
	public static void closeFrame() throws Exception {
		SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	static boolean run(String script) throws Exception {
		// Away from the buttons, so that they show as they were captured
		Robot robot = new Robot();
		robot.mouseMove(900, 900);
		robot.waitForIdle();
		robot.delay(300);
		recorder = new Recorder();
		ScriptRunner runner = new ScriptRunner(recorder);
		// A new DerivativesCache for each run keeps one script's cached pictures out of the next.
		runner.setDerivativesCache(new DerivativesCache());
		runner.setParameter("ImageFolder", folder.getRoot().getPath());
		return runner.runScript("screen.txt", script, "");
	}

	@Test
	public void clickPressesTheButton() throws Exception {
		int before = presses.get();
		assertTrue(run("Click press.png"));
		assertEquals(before + 1, presses.get());
		// A button under the mouse shows its rollover: each run starts with the mouse away
		assertTrue(run("MouseMove press.png 10 +0"));
		// DoubleClick adds two presses to the single press from the first Click, giving three in
		// all.
		assertTrue(run("DoubleClick press.png 20 8 4 4"));
		assertEquals(before + 3, presses.get());
	}

	@Test
	public void waitAndVerifyPassAndVerifyNotFailsButGoesOn() throws Exception {
		assertFalse(run("Wait press.png\nVerify press.png\nVerifyNot press.png\nbegin after"));
		assertTrue(recorder.events.contains("error 3: Image found: press.png"));
		assertTrue(recorder.events.contains("step 4 passed: begin after"));
		assertEquals("failed screen.txt", recorder.events.get(recorder.events.size() - 1));
	}

	@Test
	public void pictureNotOnScreenOrUnreadableFails() throws Exception {
		assertFalse(run("Verify missing.png"));
		assertTrue(recorder.events.contains("error 1: Image not found: missing.png"));
		// A failing Verify hands a screen capture to the listener.
		assertNotNull(recorder.capture);
		assertTrue(run("WaitNot missing.png"));
		assertFalse(run("Click nothing.png\nbegin never"));
		assertTrue(recorder.events.contains("error 1: Failed to read image: " + new File(folder.getRoot(), "nothing.png").getPath()));
		assertFalse(recorder.events.contains("step 2 passed: begin never"));
	}

	@Test
	public void ifSkipsItsNextLine() throws Exception {
		assertTrue(run("IfNot press.png\nbogus\nIf press.png\nbegin ran"));
		assertFalse(recorder.events.toString().contains("bogus"));
		assertTrue(recorder.events.contains("step 4 passed: begin ran"));
	}

	@Test
	public void whileRunsItsNextLineUntilThePictureLeaves() throws Exception {
		// The first While runs the Click once, which hides the label. The second While then finds
		// no label and skips the bogus line, so step 2 passes exactly once.
		assertTrue(run("While gone.png\nClick hide.png\nWhile gone.png\nbogus"));
		assertEquals(1, recorder.events.stream().filter(e -> e.startsWith("step 2 passed")).count());
		assertFalse(recorder.events.toString().contains("bogus"));
	}

	@Test
	public void regionLimitsWherePicturesAreFound() throws Exception {
		// Region limits the search to where other.png is, so press.png is not found there. Region
		// with no argument lifts the limit again.
		assertTrue(run("Region other.png\nVerifyNot press.png\nVerify other.png\nRegion\nVerify press.png"));
	}

	@Test
	public void captureHandsOverThePictureAsked() throws Exception {
		// The four numbers give an area 10 wide and 8 high.
		assertTrue(run("Capture press.png 2 3 10 8"));
		assertEquals(10, recorder.capture.getWidth());
		assertEquals(8, recorder.capture.getHeight());
		assertTrue(run("Capture"));
		// With no argument, Capture hands over the whole screen, which is 1280 pixels wide on the
		// display these tests run on.
		assertEquals(1280, recorder.capture.getWidth());
	}

	@Test
	public void readGivesTheLabelsText() throws Exception {
		assertTrue(run("Read total.png"));
		assertTrue(recorder.events.contains("log 1: Read: Total 42"));
		assertFalse(run("Read blank.png"));
		assertTrue(recorder.events.contains("error 1: No text read"));
	}

	@Test
	public void matcherFindsThePictureUntilItChanges() {
		// Forty rectangles with colours and places taken from i give the screen enough detail for
		// the 30 × 20 piece at (70, 40) to be found in one place only.
		BufferedImage screen = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = screen.createGraphics();
		for (int i = 0; i < 40; i++) {
			g.setColor(new Color((i * 97) % 256, (i * 53) % 256, (i * 31) % 256));
			g.fillRect((i * 37) % 190, (i * 23) % 140, 5 + i % 13, 4 + i % 9);
		}
		BufferedImage image = screen.getSubimage(70, 40, 30, 20);
		List<Derivative> derivatives = ScriptRunner.derivatives(image);
		// The derivatives come back ordered from the largest delta down.
		assertTrue(derivatives.get(0).getDelta() >= derivatives.get(derivatives.size() - 1).getDelta());
		Box found = ScriptRunner.findImage(image, derivatives, screen);
		assertEquals(new Point(70, 40), new Point(found.getX(), found.getY()));
		// getSubimage shares its pixels with the screen image. Without this copy, painting the
		// area white would change the searched picture as well.
		image = copy(image);
		g.setColor(Color.WHITE);
		g.fillRect(70, 40, 30, 20);
		assertNull(ScriptRunner.findImage(image, derivatives, screen));
	}

	static BufferedImage copy(BufferedImage image) {
		BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		copy.getGraphics().drawImage(image, 0, 0, null);
		return copy;
	}

	@Test
	public void derivativesCacheKeepsTheNewestWithinItsSize() {
		List<Derivative> six = new ArrayList<Derivative>();
		for (int i = 0; i < 6; i++) {
			six.add(new Derivative(new Pixel(i, 0, 0), new Pixel(i + 1, 0, 100), 100));
		}
		// The cache size fits two lists of six derivatives but not three. Putting c therefore
		// drops a, the oldest, while b and c stay.
		DerivativesCache cache = new DerivativesCache(152 * 10);
		cache.putDerivatives("a", six);
		cache.putDerivatives("b", six);
		cache.putDerivatives("c", six);
		assertNotNull(cache.getDerivatives("c"));
		assertNotNull(cache.getDerivatives("b"));
		assertNull(cache.getDerivatives("a"));
	}
}
