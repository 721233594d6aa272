/*
 * Fixture that runs one command per execute call through its own ScriptRunner, and registers
 * itself as the runner's callback target while ignoring every callback. A failed command throws
 * StopTestException naming the command.
 */
package veldavik;

import java.awt.image.BufferedImage;

public class VeldaVikFixture implements ScriptRunnerInterface {

	private ScriptRunner   scriptRunner;

	public VeldaVikFixture() {
		this.scriptRunner = new ScriptRunner(this);
	}


	/**
	 * Never returns false: failure is reported only through the exception, and success returns
	 * true.
	 */
	public boolean execute(String command) throws StopTestException {

		// Execute the command
		boolean result = this.scriptRunner.runScript(null, command, "");

		if (!result) {
			throw new StopTestException("Failed to execute: " + command);
		}

		return true;
	}


	// ScriptRunnerInterface implementation
	public void stepExecutionStatus(String scriptFilename, String message, int lineNo, boolean passed, BufferedImage capture) {
	}


	public void recover(String scriptFilename) {

	}


	public void executionLogMessage(String scriptFilename, String message, int lineNo) {
	}


	public void errorLogMessage(String scriptFilename, String message, int lineNo) {
	}


	public void scriptStarted(String scriptFilename) {

	}


	public void scriptFailed(String scriptFilename) {

	}


	public void scriptCompleted(String scriptFilename) {

	}


	public void scriptStopped(String scriptFilename) {

	}
}
