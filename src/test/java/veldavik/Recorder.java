/*
 * Turns each listener callback into a line of text, kept in call order, such as "step 2 passed:
 * begin after" or "error 1: ...". Tests compare these lines with expected strings or look for
 * them.
 */
package veldavik;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Test listener: writes down what a script run tells, one line an event.
 */
public class Recorder implements ScriptRunnerInterface {
	List<String> events = new ArrayList<String>();
	/**
	 * Set only when a step hands over a picture, so it keeps the latest non-null capture across
	 * steps.
	 */
	BufferedImage capture = null;

	public void stepExecutionStatus(String scriptFilename, String message, int lineNo, boolean passed, BufferedImage capture) {
		events.add("step " + lineNo + " " + (passed ? "passed" : "failed") + ": " + message);
		if (capture != null) {
			this.capture = capture;
		}
	}

	public void executionLogMessage(String scriptFilename, String message, int lineNo) {
		events.add("log " + lineNo + ": " + message);
	}

	public void errorLogMessage(String scriptFilename, String message, int lineNo) {
		events.add("error " + lineNo + ": " + message);
	}

	public void scriptStarted(String scriptFilename) {
		events.add("started " + scriptFilename);
	}

	public void scriptFailed(String scriptFilename) {
		events.add("failed " + scriptFilename);
	}

	public void scriptCompleted(String scriptFilename) {
		events.add("completed " + scriptFilename);
	}

	public void scriptStopped(String scriptFilename) {
		events.add("stopped " + scriptFilename);
	}

	/**
	 * Recovery leaves no event line.
	 */
	public void recover(String scriptFilename) {
	}
}
