package veldavik;

/**
 * The outcome of one script step, as ScriptLogger keeps it for the run report.
 */
public class CommandStatus {
	/**
	 * Nothing here changes after the constructor.
	 */
	private String scriptFilename;
	private String message;
	private boolean passed;
	private int lineNo;
	private String captureFilename;
	/**
	 * Set when the status object is made, in ms since the epoch, not when the step began.
	 */
	private long timestamp = System.currentTimeMillis();

	public CommandStatus(String scriptFilename, String message, boolean passed, int lineNo, String captureFilename) {
		this.scriptFilename = scriptFilename;
		this.message = message;
		this.passed = passed;
		this.lineNo = lineNo;
		this.captureFilename = captureFilename;
	}

	public String getScriptFilename() {
		return scriptFilename;
	}

	public String getMessage() {
		return message;
	}

	public boolean isPassed() {
		return passed;
	}

	public int getLineNo() {
		return lineNo;
	}

	public String getCaptureFilename() {
		return captureFilename;
	}

	/**
	 * @return long - the time in ms when the status was made
	 */
	public long getTimestamp() {
		return timestamp;
	}
}
