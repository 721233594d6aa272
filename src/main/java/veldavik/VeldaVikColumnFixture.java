/*
 * Fit column fixture that runs each row's command through its own ScriptRunner and returns
 * "Passed" or "Failed". The fixture registers itself as the runner's callback target and ignores
 * every callback except error log messages. The first error records its message and line and sets
 * failAll, after which later rows fail without running. errorMessage and errorLineNo expose the
 * stored error for output columns.
 */
package veldavik;

import fit.ColumnFixture;

import java.awt.image.BufferedImage;

public class VeldaVikColumnFixture extends ColumnFixture implements ScriptRunnerInterface {

	private ScriptRunner   scriptRunner;
	private boolean failAll = false;
	/**
	 * Fit fills this public field from the command column before run is called.
	 */
	public String command = "";

	private String lastErrorLogMessage = "";
	private int lastErrorLineNo = 0;

	public VeldaVikColumnFixture() {
		this.scriptRunner = new ScriptRunner(this);
	}


	public String run() throws StopTestException {
		if (failAll) {
			lastErrorLogMessage = "";
			lastErrorLineNo = 0;
			return "Failed";
		}

		boolean result = this.scriptRunner.runScript(null, command, "");
		if (!result) {
			return "Failed";
		}
		else {
			return "Passed";
		}
	}


	// ScriptRunnerInterface implementation
	public void stepExecutionStatus(String scriptFilename, String message, int lineNo, boolean passed, BufferedImage capture) {
	}


	public void recover(String scriptFilename) {

	}


	public void executionLogMessage(String scriptFilename, String message, int lineNo) {
	}


	/**
	 * Keeps only the latest message and line if several errors arrive during one run.
	 */
	public void errorLogMessage(String scriptFilename, String message, int lineNo) {
		lastErrorLogMessage = message;
		lastErrorLineNo = lineNo;
		failAll = true;
	}


	public void scriptStarted(String scriptFilename) {

	}


	public void scriptFailed(String scriptFilename) {

	}


	public void scriptCompleted(String scriptFilename) {

	}


	public void scriptStopped(String scriptFilename) {

	}


	public String errorMessage() {
		return lastErrorLogMessage;
	}


	public int errorLineNo() {
		return lastErrorLineNo;
	}
}
