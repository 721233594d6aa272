package veldavik;

/**
 * One run of a script, as a row of the test history holds it.
 */
public class TestStat {
	private String scriptPath;
	private String scriptFilename;
	private String date;
	private String time;
	private int noPassed;
	private int noFailed;

	/**
	 * Arguments come in the order of a history row's columns: script, date and time as text, then
	 * the passed and failed counts.
	 */
	public TestStat(String scriptPath, String scriptFilename, String date, String time, int noPassed, int noFailed) {
		this.scriptPath = scriptPath;
		this.scriptFilename = scriptFilename;
		this.date = date;
		this.time = time;
		this.noPassed = noPassed;
		this.noFailed = noFailed;
	}

	public String getDate() {
		return date;
	}

	public String getTime() {
		return time;
	}

	public int getNoPassed() {
		return noPassed;
	}

	public int getNoFailed() {
		return noFailed;
	}
}
