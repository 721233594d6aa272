/*
 * Runs Manual, Display and Execute script commands through ScriptRunner on a background thread, so
 * the test thread stays free to find the dialog a run opens and answer it, either through its
 * components or with Robot mouse and key input. start hands a script to the executor with the
 * current Recorder as listener and ImageFolder set to the temporary folder. Each test then waits
 * for the dialog, acts on it, and checks the run's boolean result and the recorded event lines.
 * waitForWindow polls the open windows until a dialog shows or closes. stop ends the executor and
 * disposes any ManualTestDialog still open.
 */
package veldavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Manual, Display and Execute, under Xvfb.
 */
public class DialogCommandsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * The script runs here because a run that opens a dialog only finishes once the test has
	 * answered it. With one thread, runs started in the same test execute one after another.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Tests replace this between runs so that each run's events can be checked on their own.
	 */
	private Recorder recorder = new Recorder();

	@After
	public void stop() {
		// shutdownNow also interrupts a run that is still waiting on a dialog.
		executor.shutdownNow();
		// A dialog that a failed test left open must not answer the next test
		for (Window window : Window.getWindows()) {
			if (window instanceof ManualTestDialog) {
				window.dispose();
			}
		}
	}

	/**
	 * The recorder field is read when start is called, so a run keeps that Recorder even if a test
	 * replaces the field later.
	 */
	private Future<Boolean> start(String script) {
		ScriptRunner runner = new ScriptRunner(recorder);
		runner.setParameter("ImageFolder", folder.getRoot().getPath());
		return executor.submit((Callable<Boolean>) () -> runner.runScript("dialogs.txt", script, ""));
	}

	/**
	 * Polls up to 100 times, 100 ms apart, which is about ten seconds. With visible true it
	 * returns the first showing window of the type. With visible false it returns any window of
	 * the type that is not showing, or null once none of that type is showing. It throws only when
	 * the loop runs out.
	 */
	private static Window waitForWindow(Class<?> type, boolean visible) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (Window window : Window.getWindows()) {
				if (type.isInstance(window) && window.isShowing() == visible) {
					return window;
				}
			}
			if (!visible && !anyShowing(type)) {
				return null;
			}
			Thread.sleep(100);
		}
		throw new AssertionError(type.getSimpleName() + (visible ? " never showed" : " never closed"));
	}

	private static boolean anyShowing(Class<?> type) {
		for (Window window : Window.getWindows()) {
			if (type.isInstance(window) && window.isShowing()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Depth-first search through nested containers. A null text matches the first component of the
	 * type. A non-null text casts the component to AbstractButton and compares its label, so any
	 * other type must be searched with null text.
	 */
	static Component find(Container container, Class<?> type, String text) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component) && (text == null || text.equals(((AbstractButton) component).getText()))) {
				return component;
			}
			if (component instanceof Container) {
				Component found = find((Container) component, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void click(Robot robot, int x, int y) {
		robot.mouseMove(x, y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		// waitForIdle lets the event queue handle the press and release before the caller goes on
		// to check the result.
		robot.waitForIdle();
	}

	/**
	 * Both steps run on the event thread through invokeAndWait. The result text is therefore in
	 * the text area before the button's handler runs.
	 */
	private void answerManual(String button, String result) throws Exception {
		Window dialog = waitForWindow(ManualTestDialog.class, true);
		SwingUtilities.invokeAndWait(() -> {
			((JTextArea) find(dialog, JTextArea.class, null)).setText(result);
			((AbstractButton) find(dialog, AbstractButton.class, button)).doClick();
		});
	}

	@Test
	public void manualPassGoesOnAndFailAllStopsTheScript() throws Exception {
		Future<Boolean> run = start("Manual \"<b>Log in</b>\"\nbegin after");
		answerManual("Pass", "done it");
		assertTrue(run.get());
		assertTrue(recorder.events.contains("log 1: Manual result: done it"));
		assertTrue(recorder.events.contains("step 2 passed: begin after"));
		// Waiting for the dialog to close keeps the next answerManual from finding this dialog
		// instead of the next one.
		waitForWindow(ManualTestDialog.class, false);

		recorder = new Recorder();
		run = start("Manual \"Check it\"\nbegin never");
		answerManual("Fail All", "");
		assertFalse(run.get());
		assertEquals("stopped dialogs.txt", recorder.events.get(recorder.events.size() - 1));
		assertFalse(recorder.events.contains("step 2 passed: begin never"));
		waitForWindow(ManualTestDialog.class, false);

		// Pass has the focus once the dialog shows, so Space accepts
		run = start("Manual \"Press Space\"");
		Window dialog = waitForWindow(ManualTestDialog.class, true);
		Robot robot = new Robot();
		// Without a window manager the dialog has the keyboard once it is clicked: beside the label
		click(robot, dialog.getX() + 300, dialog.getY() + 10);
		robot.keyPress(KeyEvent.VK_SPACE);
		robot.keyRelease(KeyEvent.VK_SPACE);
		// The timeout keeps the test from hanging if the key press never reaches the dialog.
		assertTrue(run.get(10, TimeUnit.SECONDS));
		waitForWindow(ManualTestDialog.class, false);
	}

	@Test
	public void manualFailGoesOnAndEndsFailed() throws Exception {
		Future<Boolean> run = start("Manual \"Check it\"\nbegin after");
		answerManual("Fail", "broken");
		assertFalse(run.get());
		assertTrue(recorder.events.contains("step 2 passed: begin after"));
		assertEquals("failed dialogs.txt", recorder.events.get(recorder.events.size() - 1));
	}

	@Test
	public void displayShowsEachPageAndClosesAfterTheLast() throws Exception {
		for (String name : new String[] {"a.png", "b.png"}) {
			ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(folder.getRoot(), name));
		}
		// nope.png is not in the folder, so the run fails on reading it.
		assertFalse(start("Display a.png nope.png").get());
		assertTrue(recorder.events.contains("error 1: Failed to read image: " + new File(folder.getRoot(), "nope.png").getPath()));
		// No dialog shows when one of the pages cannot be read.
		assertFalse(anyShowing(DisplayDialog.class));
		// The run returns while the dialog stays open, so the dialog is then waited for and
		// clicked through separately.
		assertTrue(start("Display a.png b.png").get());
		Window dialog = waitForWindow(DisplayDialog.class, true);
		// The page shows the file that ImageFolder names
		String html = ((JEditorPane) find(dialog, JEditorPane.class, null)).getText();
		assertTrue(html, html.contains(new File(folder.getRoot(), "a.png").toURI().toString()));
		Robot robot = new Robot();
		for (int page = 0; page < 2; page++) {
			assertTrue(dialog.isShowing());
			// Each click in the middle of the dialog turns one page. After two clicks the last
			// page is gone and the dialog closes.
			click(robot, dialog.getX() + dialog.getWidth() / 2, dialog.getY() + dialog.getHeight() / 2);
			// Gives the page turn time to happen before the next isShowing check.
			robot.delay(300);
		}
		waitForWindow(DisplayDialog.class, false);
		// Shown again, a dialog holds only the new pages, and one Enter turns one page
		SwingUtilities.invokeAndWait(() -> {
			DisplayDialog again = new DisplayDialog("Display", 200, 100);
			again.showDialog(Arrays.asList("<p>1</p>", "<p>2</p>"));
			again.showDialog(Arrays.asList("<p>1</p>", "<p>2</p>"));
			again.dispatchEvent(new KeyEvent(again, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ENTER, KeyEvent.CHAR_UNDEFINED));
			// After the second showDialog the content pane holds two components, not four.
			assertEquals(2, again.getContentPane().getComponentCount());
			assertTrue(again.isShowing());
			again.disposeDialog();
		});
	}

	@Test
	public void executeLogsItsOutputAndFailsOnNonZeroExit() throws Exception {
		assertTrue(start("Execute \"echo hello world\"").get());
		assertTrue(recorder.events.contains("log 1: hello world"));
		assertFalse(start("Execute false\nbegin never").get());
		assertTrue(recorder.events.contains("error 1: Execute ended with 1: false"));
		assertFalse(recorder.events.contains("step 2 passed: begin never"));
		// A command that outlasts the timeout is stopped and does not count as passed
		CommandCall call = new CommandCall(new StringBuffer(), new StringBuffer());
		// With a timeout of 0, the five-second sleep outlasts it, and call returns -1 instead of
		// an exit code.
		call.setTimeout(0);
		assertEquals(-1, call.call("sleep 5"));
	}
}
