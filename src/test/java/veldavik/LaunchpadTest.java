/*
 * Builds a launchpad from a one-row tab-separated button list and clicks its button. It then waits
 * for the script's row to appear in logs/test_history.csv. Finally it closes the window and reads
 * back the width saved in the properties file.
 */
package veldavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LaunchpadTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void buttonRunsItsScriptAndTheWindowSizeIsKept() throws Exception {
		// A name unique to this run means the history search can only match the row this click
		// writes.
		File script = new File(folder.getRoot(), "launch_" + System.nanoTime() + ".txt");
		ScriptRunnerCoreTest.write(script, "begin Launch\nend\n");
		File csv = new File(folder.getRoot(), "launchpad.csv");
		// The columns are title, script and image, with CRLF line ends. The image cell is left
		// empty.
		ScriptRunnerCoreTest.write(csv, "title\tscript\timage\r\nRun it\t" + script.getPath() + "\t\r\n");
		File properties = new File(folder.getRoot(), "launchpad.properties");
		VeldaVikLaunchpad launchpad = new VeldaVikLaunchpad("Launchpad test", properties.getPath(), csv.getPath());
		// Keeps the close at the end of the test from ending the JVM.
		launchpad.setExitOnClose(false);
		Frame frame = null;
		// The last showing frame with this title wins.
		for (Frame each : Frame.getFrames()) {
			frame = "Launchpad test".equals(each.getTitle()) && each.isShowing() ? each : frame;
		}
		AbstractButton button = (AbstractButton) DialogCommandsTest.find(frame, AbstractButton.class, "Run it");
		SwingUtilities.invokeAndWait(() -> button.doClick());
		File history = new File("logs/test_history.csv");
		// Polls for up to about ten seconds, since the button runs its script without the click
		// waiting for it.
		for (int i = 0; i < 100 && !(history.exists() && ScriptRunnerCoreTest.read(history.getPath()).contains(script.getName())); i++) {
			Thread.sleep(100);
		}
		assertTrue(ScriptRunnerCoreTest.read("logs/test_history.csv").contains(script.getName() + "\""));

		Frame window = frame;
		// The closing event, dispatched on the event thread, is what makes the launchpad write its
		// properties.
		SwingUtilities.invokeAndWait(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
		Properties kept = new Properties();
		kept.load(new FileInputStream(properties));
		// The properties file holds text, so the saved width is compared as a string.
		assertEquals("420", kept.getProperty("width"));
	}
}
