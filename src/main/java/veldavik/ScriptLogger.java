/*
 * Collects step results from a script runner, writes timestamped text logs and tab-separated
 * history and step-timing files under "logs", and builds one HTML report per finished script from
 * a template. scriptStarted records the current pass and fail totals for a script and drops its
 * earlier rows. stepExecutionStatus then counts each step, saves any screenshot and appends a row.
 * scriptCompleted, scriptFailed and scriptStopped append a history row before rendering the
 * report. The report copies every image named in a row, may draw a marker on the copy, and links
 * called scripts to their own reports through the history file. The counters, the row list, the
 * call times and logHistoryDate are shared by these calls, and logHistoryDate ties a history row's
 * time to the report's file name.
 */
package veldavik;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

/**
 * One instance is meant to live across a whole run, so counters and rows accumulate over every
 * script it is told about, including scripts started by call lines.
 */
public class ScriptLogger implements ScriptRunnerInterface {

	/**
	 * First tokens for which drawCircle will mark an image. Each of these 22 names appears in
	 * exactly one of the three lists below, and that list picks the marker's shape and colour.
	 */
	private final static String[] commands = {"Click", "DragDrop", "DragStart", "DoubleClick", "LeftRightClick", "MiddleClick", "MouseMove", "RightClick", "TripleClick", "Verify", "VerifyNot", "Wait", "WaitMouseMove", "WaitNot", "WaitVerify", "Capture", "Read", "Region", "If", "IfNot", "While", "WhileNot"};
	private final static String[] moveCommands = {"Click", "DragDrop", "DragStart", "DoubleClick", "LeftRightClick", "MiddleClick", "MouseMove", "RightClick", "TripleClick", "WaitMouseMove"};
	private final static String[] waitAndVerifyCommands = {"Verify", "VerifyNot", "Wait", "WaitNot", "WaitVerify"};
	private final static String[] selectionCommands	= {"Capture", "If", "IfNot", "Read", "Region", "While", "WhileNot"};
	/**
	 * Date and time columns are zero-padded and fixed width, so plain string comparison in
	 * getTestStat follows time order. The report and capture formats avoid ':' so they can go into
	 * file names, and the capture format adds milliseconds so two screenshots taken in the same
	 * second get different names.
	 */
	private static SimpleDateFormat simpleDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");	
	private static SimpleDateFormat simpleTime = new SimpleDateFormat("HH:mm:ss");
	private static SimpleDateFormat simpleReportDateTime = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
	private static SimpleDateFormat simpleCaptureDateTime = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS");
	/**
	 * Relative to the working directory. The constructor creates "logs" because writeLine does not
	 * create parent folders.
	 */
	private static String executionLogFilename = "logs/execution_log.txt";
	private static String testLogFilename = "logs/test_log.txt";
	private static String testHistoryFilename = "logs/test_history.csv";
	private static String testStepsFilename = "logs/test_steps.csv";

	/**
	 * Running totals over every script this instance has seen. Per-script figures come from
	 * subtracting the totals stored when that script started.
	 */
	private int noPassed = 0;
	private int noFailed = 0;
	/**
	 * Keyed by the script name exactly as the runner passes it. logHistory needs both entries, and
	 * recover reads the failed one.
	 */
	private Hashtable<String, Integer> scriptStartPassedValue = new Hashtable<String, Integer>();
	private Hashtable<String, Integer> scriptStartFailedValue = new Hashtable<String, Integer>();
	/**
	 * Set each time a history row is written and reused as the report's timestamp. This keeps the
	 * report file name equal to the date and time stored in that script's history row.
	 */
	private Date logHistoryDate = new Date();
	/**
	 * Rows for every script since the last clearExecutionLog. Each report picks out its own
	 * script's rows from this list.
	 */
	private List<CommandStatus> commandStatusList;	
	private String reportFilename = null;
	/**
	 * imageFolder is where image files are written on disk. imageUrl is the same folder as seen
	 * from a report inside "reports/", so "reports/images" on disk is "images" in the HTML. If one
	 * is changed, the other must be changed to match.
	 */
	private String imageFolder = "reports/images";
	private String imageUrl = "images";
	/**
	 * Remembers when each called script was called, keyed by its lowercased file name. The report
	 * uses it to choose which of that script's history rows to link to.
	 */
	private CallDateAndTimeLog callDateAndTime;
	private boolean testRunReport = true;
	/**
	 * Carried from row to row while a report is built. A "begin" row sets both values, and the
	 * next "end" row reads them to time the step.
	 */
	private String stepCommand = null;
	private long beginTimestamp = 0;
	/**
	 * Translucent marker colours: red for move commands, green for wait and verify commands, and
	 * blue for selection commands.
	 */
	private Color moveRectangleColor = new Color(255, 0, 0, 160);
	private Color verifyRectangleColor = new Color(0, 255, 0, 200);
	private Color selectionRectangleColor = new Color(0,0, 255, 160);
	
	/**
	 * The folders are created before anything is written, because writes into a missing folder
	 * fail without any error being reported.
	 */
	public ScriptLogger() {
		//Clear execution log
		clearExecutionLog();
		//Create image folder
		createFolder(imageFolder);
		//Create log folder
		createFolder("logs");
	}
	
	//Creates a folder
	private void createFolder(String folderPath){	
		try{
			File imageFolderFile = new File(folderPath);
			//Create folder
			if (imageFolderFile.exists() == false) {
				imageFolderFile.mkdirs();
			}
		}catch(Exception e){;}		
	}
	
	/**
	 * Records one executed line. Every call moves exactly one of the two counters, so the
	 * per-script differences computed later in logHistory add up to the number of steps.
	 */
	public void stepExecutionStatus(String scriptFilename, String message, int lineNo, boolean passed,
			BufferedImage capture) {
		if (passed == true) {
			noPassed++;
		} else {
			noFailed++;
		}
		// Splits on spaces outside double quotes and drops the quotes. For example, Click "my
		// button.png" 10 20 becomes Click, my button.png, 10 and 20.
		List<String> commandLine = splitString(message, ' ', '"', '"', false, false, true);
		String captureFilename = null;
		if (capture != null) {			
			//Save capture as report image
			String captureDateTimeString = simpleCaptureDateTime.format(new Date());
			// The file goes into imageFolder, and only its bare name is stored in the row, so the
			// report can link to it through imageUrl.
			captureFilename = "screenshot_" + captureDateTimeString + ".png";			
			savePngImage(capture, imageFolder + "/" + captureFilename);
		}
		// For a call line, every argument ending in ".txt" is treated as a called script. Its bare
		// lowercased name is mapped to the current date and time. A later call to the same name
		// overwrites the earlier entry.
		if (isCall(message) == true) {
			Date date = new Date();
			String currentDateString = simpleDate.format(date);
			String currentTimeString = simpleTime.format(date);
			for (String param : commandLine) {
				String trimmedParam = param.trim().toLowerCase();
				if (trimmedParam.endsWith(".txt") == true) {
					String filename = getFilename(trimmedParam);
					callDateAndTime.put(filename, new DateAndTime(currentDateString, currentTimeString));
				}
			}
		}
		commandStatusList.add(new CommandStatus(scriptFilename, message, passed, lineNo, captureFilename));
	}

	/**
	 * Resets only the failed total to the value stored when the script started, so failures since
	 * then are left out of its history row. The passed total is kept as it is. Nothing happens for
	 * a script that was never started.
	 */
	public void recover(String scriptFilename) {
		if (scriptStartFailedValue.get(scriptFilename) != null) {
			int startNoFailed = scriptStartFailedValue.get(scriptFilename);
			noFailed = startNoFailed;
		}
	}

	public void executionLogMessage(String scriptFilename, String message, int lineNo) {
		executionLog(message);
	}

	public void errorLogMessage(String scriptFilename, String message, int lineNo) {
		// -1 means the error has no source line, so the " in line: " suffix is left off.
		if (lineNo == -1) {
			executionLog(message);
		} else {
			executionLog(message + " in line: " + lineNo);
		}
	}

	/**
	 * Must run before the script's steps. Otherwise logHistory finds no starting totals and writes
	 * no history row.
	 */
	public void scriptStarted(String scriptFilename) {
		if (scriptFilename != null && !"".equals(scriptFilename)) {
			testLog("Script \"" + scriptFilename + "\" started");
		} else {
			testLog("Script started");
		}
		// With a null name no starting totals are stored. The loop below also keeps every row,
		// because equals(null) is false.
		if (scriptFilename != null) {
			scriptStartPassedValue.put(scriptFilename, noPassed);
			scriptStartFailedValue.put(scriptFilename, noFailed);		
		}
		//Remove old commandStatusList entries belonging to scriptFilename
		List<CommandStatus> newCommandStatusList = new ArrayList<CommandStatus>();
		for (int i = 0; i < commandStatusList.size(); i++) {
			CommandStatus commandStatus = commandStatusList.get(i);
			String logFilename = commandStatus.getScriptFilename();
			if(logFilename != null && logFilename.equals(scriptFilename))
				continue;
			newCommandStatusList.add(commandStatus);
		}
		commandStatusList = newCommandStatusList;
	}
	
	public void scriptFailed(String scriptFilename) {
		if (scriptFilename != null && !"".equals(scriptFilename)) {
			testLog("Script \"" + scriptFilename + "\" failed");
		} else {
			testLog("Script failed");
		}
		// The history row is written before the report. This sets logHistoryDate for the report
		// name and puts this run into the history that the report reads back.
		logHistory(scriptFilename, noPassed, noFailed);
		if (testRunReport == true) {
			createTestRunReport(scriptFilename);		
		}
	}

	public void scriptCompleted(String scriptFilename) {
		if (scriptFilename != null && !"".equals(scriptFilename)) {
			testLog("Script \"" + scriptFilename + "\" completed");
		} else {
			testLog("Script completed");
		}
		// Same order as scriptFailed: the history row first, then the report.
		logHistory(scriptFilename, noPassed, noFailed);
		if (testRunReport == true) {
			createTestRunReport(scriptFilename);		
		}
	}

	public void scriptStopped(String scriptFilename) {
		if (scriptFilename != null && !"".equals(scriptFilename)) {
			testLog("Script \"" + scriptFilename + "\" stopped");
		} else {
			testLog("Script stopped");
		}
		logHistory(scriptFilename, noPassed, noFailed);
		if (testRunReport == true) {
			createTestRunReport(scriptFilename);		
		}
	}

	private void executionLog(String message) {
		log(executionLogFilename, message);
	}
	
	/**
	 * Resets only the in-memory rows and call times. The log files on disk are left untouched.
	 */
	public void clearExecutionLog() {
		commandStatusList = new ArrayList<CommandStatus>();
		callDateAndTime = new CallDateAndTimeLog();
	}
	
	/**
	 * Each test event goes to both the test log and the execution log.
	 */
	private void testLog(String message) {
		log(testLogFilename, message);
		executionLog(message);
	}
	
	private void log(String filename, String message) {
		String currentDateString = simpleDateTime.format(new Date());
		// Two spaces separate the timestamp from the message.
		String logMessage = currentDateString + "  " + message;
		writeLine(filename, logMessage, true);
	}

	/**
	 * Writes the steps passed and failed since scriptStarted. For example, starting totals of 5
	 * passed and 2 failed, with current totals of 8 and 2, give 3 and 0. It returns early for a
	 * blank name or a script whose starting totals were never stored.
	 */
	private void logHistory(String scriptFilename, int noPassed, int noFailed) {
		if (scriptFilename == null || "".equals(scriptFilename.trim())) {
			return;
		}
		if (scriptStartPassedValue.get(scriptFilename) == null || scriptStartFailedValue.get(scriptFilename) == null) { 
			return;
		}
		logHistoryDate = new Date();
		int startNoPassed = scriptStartPassedValue.get(scriptFilename);
		int startNoFailed = scriptStartFailedValue.get(scriptFilename);
		int diffNoPassed = noPassed - startNoPassed;
		int diffNoFailed = noFailed - startNoFailed;
		String currentDateString = simpleDate.format(logHistoryDate);
		String currentTimeString = simpleTime.format(logHistoryDate);
		String logMessage = quote(scriptFilename) + "\t" + currentDateString + "\t" + currentTimeString + "\t" + diffNoPassed + "\t" + diffNoFailed;
		File file = new File(testHistoryFilename);
		// The header is written, without append, only when the file is missing or empty. CSVReader
		// can then map columns by these names.
		if (file.exists() == false || file.length() == 0) {
			String header = "Script\tDate\tTime\tPassed\tFailed"; 
			writeLine(testHistoryFilename, header, false);
		}
		writeLine(testHistoryFilename, logMessage, true);
	}

	/**
	 * Appends one timed step as script, step name, date, time and duration. Both text fields are
	 * quoted, because a step name may contain spaces.
	 */
	private void logStep(String scriptFilename, String stepCommand, long duration) {
		if (scriptFilename == null || "".equals(scriptFilename.trim())) {
			return;
		}
		Date logDate = new Date();
		String currentDateString = simpleDate.format(logDate);
		String currentTimeString = simpleTime.format(logDate);
		scriptFilename = quote(scriptFilename);
		stepCommand = quote(stepCommand);
		String logMessage = scriptFilename + "\t" + stepCommand + "\t" + currentDateString + "\t" + currentTimeString + "\t" + duration;
		File file = new File(testStepsFilename);
		if (file.exists() == false || file.length() == 0) {
			String header = "Script\tStep\tDate\tTime\tDuration"; 
			writeLine(testStepsFilename, header, false);
		}
		writeLine(testStepsFilename, logMessage, true);
	}

	/**
	 * Each line ends with CRLF and is encoded in the platform's default charset. Any I/O error is
	 * ignored.
	 */
	private void writeLine(String filename, String text, boolean append) {
		String logMessage = text + "\r\n";
		File file = new File(filename);
		try (FileOutputStream out = new FileOutputStream(file, append)) {
			out.write(logMessage.getBytes());
		} catch (Exception e) {;}
	}

	public Date getLogHistoryDate() {
		return logHistoryDate;
	}
	
	/**
	 * Uses the full row list and the time of the last history row.
	 */
	public boolean createTestRunReport(String scriptFilename) {
		return createTestRunReport(scriptFilename, commandStatusList, getLogHistoryDate());
	}
	
	//Create html report for a test run
	private boolean createTestRunReport(String scriptPath, List<CommandStatus> commandStatusList, Date logHistoryDate) {
		if(scriptPath == null || scriptPath.length() == 0)
			return false;
		String currentDateTimeString = simpleReportDateTime.format(logHistoryDate);
		// The report file's name without ".htm"; each picture copy starts with it
		String reportName = getFilename(scriptPath) + "_" + currentDateTimeString;
		String currentDateString = simpleDate.format(logHistoryDate);
		String currentTimeString = simpleTime.format(logHistoryDate);
		Hashtable<String, ScriptStat> testHistory = loadTestHistory();		
		if(testHistory == null)
			return false;		
		// Counts only this script's rows, so image copies are numbered 1, 2, 3 within each report.
		int lineNo = 0;
		StringBuffer table = new StringBuffer();
		for(int row = 0; row < commandStatusList.size(); row++) {						
			CommandStatus commandStatus = commandStatusList.get(row);
			if(scriptPath.equals(commandStatus.getScriptFilename())) {
				lineNo++;
				List<String> commandLine = splitString(commandStatus.getMessage(), ' ', '"', '"', false, false, true);
				String td;
				if(commandStatus.isPassed() == true)
					td = "<td class=\"green\">";
				else
					td = "<td class=\"red\">";
				// Step timing works as follows. After "Begin Login", a later "end" row logs step
				// "Login" with the timestamp difference. The length check (trimmed length over 5)
				// guarantees substring(6) is within range.
				if("begin".equalsIgnoreCase(commandLine.get(0)) == true) {
					stepCommand = commandStatus.getMessage();
					beginTimestamp = commandStatus.getTimestamp();
				} else if("end".equalsIgnoreCase(commandLine.get(0)) == true && (stepCommand != null && stepCommand.trim().length() > 5)) {
					long duration = commandStatus.getTimestamp() - beginTimestamp;
					String command = stepCommand.substring(6).trim();
					logStep(scriptPath, command, duration);
				}
				String line = "";
				for (String param : commandLine) {
					if (line.length() > 0) line += " ";
					String trimmedParam = param.trim().toLowerCase();
					if (isImage(trimmedParam) == true) {
						// lineNo counts only this script's rows. Prefixing it and the report's name
						// gives each row of each report its own image copy, so each copy can carry
						// its own annotation without overwriting another.
						String imageFilename = reportName + "_" + lineNo + getFilename(trimmedParam);
						line += "<img src=\"" + imageUrl + "/" + imageFilename + "\"/>";
						// The image is loaded from the original-case argument, not the lowercased
						// one. The img tag is emitted even when loading fails, and in that case no
						// copy is saved.
						BufferedImage image = loadImage(param);
						if (image != null) {
							// Only images that pass isAiImage get a marker drawn on the copy.
							// Every other image is saved unchanged.
							if(isAiImage(image) == true) {
								drawCircle(commandLine, image);
							}
							savePngImage(image, imageFolder + "/" + imageFilename);
						}
					} else if (trimmedParam.endsWith(".txt") == true) {
						if ((trimmedParam.startsWith("http://") == true || trimmedParam.startsWith("https://") == true) && ScriptRunner.getRemoteReport() != null) {
							String report = ScriptRunner.getRemoteReport();
							int endHost = trimmedParam.indexOf('/', trimmedParam.indexOf("//") + 2);
							if (endHost >= 0) {
								String remoteHost = trimmedParam.substring(0, endHost); 
								String url = remoteHost + report;
								line += "<a href=\"" + url + "\"/>" + param + "</a>";
							} else {
								line += "\"" + param + "\"";
							}
						} else {
							String scriptFilename = getFilename(trimmedParam);
							// The history is keyed by lowercased file name, which matches the
							// lowercased trimmedParam. A script with no history rows is shown
							// quoted, without a link.
							ScriptStat scriptStat = testHistory.get(scriptFilename.toLowerCase());
							if(scriptStat != null) {
								List<TestStat> testStatHistory = scriptStat.getTestStatHistory();
								if(testStatHistory == null || testStatHistory.size() <= 0) {
									line += "\"" + param + "\"";
								} else {
									TestStat testStat = getTestStat(testStatHistory, scriptFilename, commandStatus.getLineNo());
									// Rebuilds the called script's report name from its history
									// row. Date 2024-01-02 and time 10:20:30 give
									// name_2024-01-02_10-20-30.htm, which is the same form as
									// reportName.
									String dateTime = testStat.getDate() + "_" + testStat.getTime().replace(':', '-');
									String link = scriptFilename + "_" + dateTime + ".htm";				
									line += "<a href=\"" + link + "\"/>" + param + "</a>";
								}
							} else {
								line += "\"" + param + "\"";
							}
						} 		
					} else if (line.length() == 0) {
						line += "<b>" + param + "</b>";
					} else if (param.indexOf(' ') >= 0) {
						line += "\"" + param + "\"";
					} else {
						line += param;
					}
				}
				table.append("<tr>");
				table.append(td + line + "</td>");
				String status;
				if(commandStatus.isPassed() == true) {
					status = "Passed";
				} else {
					status = "Failed";
				}		
				String captureFilename = commandStatus.getCaptureFilename();
				// A row with a saved screenshot gets a link to it under its status.
				if(captureFilename != null &&  captureFilename.trim().length() > 0) {
					String link = "<a href=\"" + imageUrl + "/" + captureFilename + "\"/>Screenshot</a>";
					table.append(td + status + "<br>" + link + "</td>");
				} else {
					table.append(td + status + "</td>");
				}
				table.append("</tr>");
			}
		}
		// The stored date and time are written into the page as calls to toLocalDate and
		// toLocalTime, which the template page has to define.
		String localDate = "<script type=\"text/javascript\">document.write(toLocalDate(\""+ currentDateString +"\"));</script>";
		String localTime = "<script type=\"text/javascript\">document.write(toLocalTime(\""+ currentTimeString +"\"));</script>";
		String scriptFilename = getFilename(scriptPath);
		// Path relative to the working directory. Without the template, no report is written.
		String template = loadTextFile("report_templates/test_run_template.htm");
		if (template == null) {
			return false;
		}
		// Each placeholder is replaced at every occurrence through replaceAllStrings.
		String testRunReport = replaceAllStrings(template, "ID_REPORT_FILENAME", scriptFilename);
		testRunReport = replaceAllStrings(testRunReport, "ID_REPORT_TABLE_ROWS", table.toString());
		testRunReport = replaceAllStrings(testRunReport, "ID_REPORT_DATE", localDate);
		testRunReport = replaceAllStrings(testRunReport, "ID_REPORT_TIME", localTime);
		reportFilename = "reports/" + reportName + ".htm"; 
		saveTextFile(reportFilename, testRunReport);
		return true;
	}
	
	private static boolean copy(String from_name, String to_name)
	{
		try
		{
			File from_file = new File(from_name);
			File to_file = new File(to_name);
			if ( !from_file.exists() )
				return false;
			if ( !from_file.isFile() )
				return false;
			if ( !from_file.canRead() )
				return false;
			FileInputStream from = null;
			FileOutputStream to = null;
			try {
				from = new FileInputStream(from_file);
				to = new FileOutputStream(to_file);
				byte[] buffer = new byte[4096];
				int bytes_read;
	
				while ( (bytes_read = from.read(buffer)) != -1 ) {
					to.write(buffer, 0, bytes_read); // write
				}
			}
			finally {
				if ( from != null )
					try {
						from.close();
					} catch (IOException e)
					{ ; }
				if ( to != null )
					try {
						to.close();
					} catch (IOException e)
					{ ; }
			}
		} catch (Exception e)
		{
			return false;
		}
		return true;
	}

	/**
	 * Groups the history rows by lowercased bare file name, in file order, so the same name from
	 * different folders shares one entry. Any read error or non-numeric count makes the whole
	 * method return null.
	 */
	private Hashtable<String, ScriptStat> loadTestHistory() {
		try {
			Hashtable<String, ScriptStat> testHistory = new Hashtable<String, ScriptStat>(); 
			CSVReader csvReader = new CSVReader(testHistoryFilename);
			while (csvReader.hasNext()) {
				Properties p = csvReader.next();
				String scriptPath = p.getProperty("Script", "");
				String scriptFilename = getFilename(scriptPath);
				String date = p.getProperty("Date", "");
				String time = p.getProperty("Time", "");
				int passed = Integer.parseInt(p.getProperty("Passed", "0"));
				int failed = Integer.parseInt(p.getProperty("Failed", "0"));
				TestStat testStat = new TestStat(scriptPath, scriptFilename, date, time, passed, failed);			
				String scriptFilenameLower = scriptFilename.toLowerCase();
				ScriptStat scriptStat = testHistory.get(scriptFilenameLower);			
				if(scriptStat == null) {
					scriptStat = new ScriptStat(scriptFilename);
					testHistory.put(scriptFilenameLower, scriptStat);
				}
				scriptStat.addTestStat(testStat);				
			}		
			return testHistory;		
		} catch(Exception e) {
			return null;
		}
	}
	
	private static List<String> splitString(String s, char delimiter, char protectDelimiter, char endProtectDelimiter, boolean addEmpty, boolean addProtection) {
		return splitString(s, delimiter, protectDelimiter, endProtectDelimiter, addEmpty, addProtection, protectDelimiter, endProtectDelimiter);
	}

	/**
	 * Uses the protect characters as sub-protection too. This is the form used for command lines,
	 * with escaping turned on.
	 */
	static List<String> splitString(String s, char delimiter, char protectDelimiter, char endProtectDelimiter, boolean addEmpty, boolean addProtection, boolean escapeProtector) {
		return splitString(s, delimiter, protectDelimiter, endProtectDelimiter, addEmpty, addProtection, protectDelimiter, endProtectDelimiter, escapeProtector);
	}

	private static List<String> splitString(String s, char delimiter, char protectDelimiter, char endProtectDelimiter, boolean addEmpty, boolean addProtection, char subProtectDelimiter, char subEndProtectDelimiter) {
		return splitString(s, delimiter, protectDelimiter, endProtectDelimiter, addEmpty, addProtection, subProtectDelimiter, subEndProtectDelimiter, false);
	}

	/**
	 * Splits s on delimiter, except inside protected spans. For example, a "b c" d gives a, b c
	 * and d. With escapeProtector on, a backslash before the delimiter or a quote character keeps
	 * only that character (\" gives "). Before any other character the backslash is kept.
	 */
	private static List<String> splitString(String s, char delimiter, char protectDelimiter, char endProtectDelimiter, boolean addEmpty, boolean addProtection, char subProtectDelimiter, char subEndProtectDelimiter, boolean escapeProtector) {
		List<String> result = new ArrayList<String>();
		StringBuffer current = new StringBuffer();
		int isProtected = 0;
		int isSubProtected = 0;
		boolean escapeProtectorActive = false;
		for(int i = 0; i < s.length(); i++) {
			char nextChar = s.charAt(i);
			if(escapeProtector == true) {
				if(escapeProtectorActive == true) {
					if(nextChar != delimiter && nextChar != protectDelimiter && nextChar != endProtectDelimiter) {
						current.append('\\');
					}
					current.append(nextChar);
					escapeProtectorActive = false;
					continue;
				} else if(nextChar == '\\') {
					escapeProtectorActive = true;
					continue;
				}
			}
			// A delimiter outside any protection ends the token. Empty tokens are kept only with
			// addEmpty, so repeated spaces do not produce empty tokens.
			if(isProtected == 0 && isSubProtected == 0 && nextChar == delimiter) {
				if(current.length() == 0) {
					if(addEmpty) {
						result.add(current.toString());
						current = new StringBuffer();
					}
				} else {
					result.add(current.toString());
					current = new StringBuffer();
				}
			} else if(protectDelimiter == endProtectDelimiter && nextChar == protectDelimiter && isSubProtected == 0) {
				if(isProtected == 0) {
					isProtected = 1;
				} else {
					isProtected = 0;
				}
				if(addProtection) {
					current.append(nextChar);
				}
			} else if(nextChar == protectDelimiter && isSubProtected == 0) {
				isProtected++;
				if(addProtection) {
					current.append(nextChar);
				}
			} else if(nextChar == endProtectDelimiter && isSubProtected == 0) {
				if(isProtected > 0) {
					isProtected--;
				}
				if(addProtection) {
					current.append(nextChar);
				}
			} else if (nextChar == subProtectDelimiter) {
				isSubProtected++;
				current.append(nextChar);
			} else if (nextChar == subEndProtectDelimiter) {
				if (isSubProtected > 0) {
					isSubProtected--;
				}
				current.append(nextChar);
			} else {
				current.append(nextChar);
			}
		}		
		// Whatever remains after the last delimiter becomes the final token.
		if(current.length() == 0) {
			if(addEmpty) {
				result.add(current.toString());
			}
		} else {
			result.add(current.toString());
		}
		return result;
	}

	private static String getFilename(String path) {
		if (path == null) {
			return "";
		}
		int i = dirSepIndex(path);
		if (i == -1) {
			return path;
		}
		return path.substring(i+1);
	}

	private static int dirSepIndex(String path) {
		for (int i = (path.length()-1) ; i >= 0 ; i--) {
			char ch = path.charAt(i);
			if(ch == '\\' || ch == '/' || ch == ':') {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Always writes PNG data, whatever extension filepath has. It reports failure on the console
	 * and returns false.
	 */
	private boolean savePngImage(BufferedImage image, String filepath) {
        try {
        	ImageIO.write(image, "png", new File(filepath));
        } catch (Exception e) {
        	System.out.println("Failed to save image: " + e.toString());
        	return false;
        }
        return true;
	}

	/**
	 * Reads the file as UTF-8, ending each line with '\n' whatever the original line ending was.
	 * It returns null on any error.
	 */
	private static String loadTextFile(String filePath) {
		StringBuffer buf = new StringBuffer();
		String str;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF8"))) {
		    while ((str = in.readLine()) != null) {
		    	buf.append(str);
		    	buf.append('\n');
		    }			
		    return buf.toString();
		} catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * replaceString returns the very same object when nothing matches, which the identity check
	 * uses to stop. Each pass searches from the start, so the loop stops after 1000 passes at
	 * most.
	 */
	private static String replaceAllStrings(String text, String from, String to) {
		String notReplaced = text;
		for(int i = 0; i < 1000; i++) {
			String replaced = replaceString(notReplaced, from, to);
			if(replaced == notReplaced) {
				return replaced;
			} else {
				notReplaced = replaced;
			}
		}
		return notReplaced;
	}

	/**
	 * Overwrites the file in UTF-8 with CRLF line endings and syncs it to disk before closing. It
	 * returns false for null text or on any error.
	 */
	private boolean saveTextFile(String filename, String text) {
		if(text == null) {
			return false;
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(filename, false);
			FileDescriptor fd = out.getFD();
			out.write(addCarriageReturns(text).getBytes("UTF-8"));
			out.flush();
			fd.sync();
		} catch(Exception e) {
			return false;
		} finally {
			try {
				if(out != null) {
					out.close();
				}
			} catch(Exception e) {;}
		}
		return true;
	}

	/**
	 * Replaces only the first match. For example, for aXYb with from XY, fromPos is 1 and toPos is
	 * 2, so the result is a, then to, then b.
	 */
	private static String replaceString(String text, String from, String to) {
		int fromPos = text.indexOf(from);
		if(fromPos != -1) { 
			int len = from.length();
			int toPos = fromPos + len -1;
			return replaceString(text, to, fromPos, toPos);
		} else {
			return text;
		}
	}
	
	/**
	 * Both start and end are inclusive. Nothing follows the insert when end is the last index.
	 */
	private static String replaceString(String text, String insert, int start, int end) {
		String firstPart = text.substring(0, start);
		String lastPart = "";
		if(text.length() > end + 1) {
			lastPart = text.substring(end + 1);
		}
		return firstPart + insert + lastPart;
	}

	/**
	 * Drops every CR and writes every LF as CRLF. So both a\nb and a\r\nb become a\r\nb.
	 */
	private static String addCarriageReturns(String s) {
		StringBuffer buf = new StringBuffer();
		for(int i = 0; i < s.length(); i++) {
			int c = s.charAt(i);
			switch(c) {
				case 13:
					break;
				case 10:
					buf.append("\r\n");
					break;
				default:
					buf.append((char) c);
			}
		}
		return buf.toString();
	}
	
	public String getReportFilename() {
		return reportFilename;
	}

	/**
	 * Checks only the ending, ignoring case: .png, .gif or .jpg.
	 */
	private static boolean isImage(String text) {
		text = text.toLowerCase();
		if(text.endsWith(".png") == false && text.endsWith(".gif") == false && text.endsWith(".jpg") == false) {
			return false;
		}
		return true;
	}

	public String getImageFolder() {
		return imageFolder;
	}

	/**
	 * Does not create the folder. Only the default folder is created by the constructor.
	 */
	public void setImageFolder(String imageFolder) {
		this.imageFolder = imageFolder;
	}

	public String getImageUrl() {
		return imageUrl;
	}


	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	
	private boolean isCall(String line) {
		// Matches any message whose first four letters are "call", in any case.
		if(line.length() >= 4 && line.substring(0, 4).toLowerCase().equals("call") == true) {
			return true;
		} else {
			return false;
		}
	}
	
	//Returns the latest test run started no later than the call of the script, or the latest run
	private TestStat getTestStat(List<TestStat> testStatHistory, String scriptFilename, int lineNo) {
		DateAndTime dateAndTime = callDateAndTime.get(scriptFilename);
		if(dateAndTime == null) {
			return testStatHistory.get(testStatHistory.size() - 1);
		}	
		// Walks from the newest row back. Because dates and times are fixed-width strings,
		// compareTo matches time order. For example, a call at 2024-01-02 10:00:00 picks a run at
		// 09:59:00 over one at 10:05:00.
		for(int i = testStatHistory.size() - 1; i >= 0; i--) {
			TestStat testStat = testStatHistory.get(i);
			int dateCompare = testStat.getDate().compareTo(dateAndTime.getDate());
			if(dateCompare < 0 || (dateCompare == 0 && testStat.getTime().compareTo(dateAndTime.getTime()) <= 0)) {
				return testStatHistory.get(i);
			}
		}	
		return testStatHistory.get(testStatHistory.size() - 1);
	}
	
	public boolean isTestRunReport() {
		return testRunReport;
	}

	public void setTestRunReport(boolean testRunReport) {
		this.testRunReport = testRunReport;
	}
	
	/**
	 * Leaves text alone if it is already wrapped in double quotes, so a name is never quoted
	 * twice.
	 */
	private String quote(String text) {
		if(text.startsWith("\"") && text.endsWith("\"")) {
			return text;
		} else {
			return "\"" + text + "\"";
		}
	}
	
	/**
	 * Draws on image in place. A 2-token line marks the centre. A 4-token line marks a point given
	 * by offsets or percentages. A 6-token line draws a rectangle. It returns false for invalid
	 * lines, for percentages outside 0 to 100, and for 2- or 4-token lines whose command is not a
	 * move command.
	 */
	public boolean drawCircle(List<String> commandLine, BufferedImage image) {
		if (isValidParameters(commandLine) == false) {
			return false;
		}		
		String currentCommand = commandLine.get(0);
		int currentX = image.getWidth() / 2;
		int currentY = image.getHeight() / 2;
		if (commandLine.size() == 2) {
			if(isMoveCommand(currentCommand) == true) {
				drawOval(image, currentX, currentY, moveRectangleColor, 40, 30, 4f);
				return true;
			}
			//else do nothing
		} else if (commandLine.size() == 4) {		
			String xs = commandLine.get(2);
			String ys = commandLine.get(3);
			// A signed value such as +10 shifts the point from the centre. An unsigned value is a
			// percentage of the size. With width 800, "50" gives 400 + 400 - 400 = 400, and "+10"
			// gives 410.
			if (isRelativeIntString(xs) == true) {
				int rel = string2Int(xs);
				currentX += rel;
			} else {
				int percentX = string2Int(xs);
				if (percentX < 0 || percentX > 100) {
					return false;
				}
				double rel = image.getWidth() * (percentX/100.0);
				currentX += (int)rel - (image.getWidth() / 2); 
			}
			if (isRelativeIntString(ys) == true) {
				int rel = string2Int(ys);
				currentY += rel;
			} else {
				int percentY = string2Int(ys);
				if (percentY < 0 || percentY > 100) {
					return false;
				}
				double rel = image.getHeight() * (percentY/100.0);
				currentY += (int)rel - (image.getHeight() / 2); 
			}	
			if(isMoveCommand(currentCommand) == true) {
				drawOval(image, currentX, currentY, moveRectangleColor, 40, 30, 4f);
				return true;
			}
			//else do nothing
		} else if (commandLine.size() == 6) {
			int x = string2Int(commandLine.get(2));
			int y = string2Int(commandLine.get(3));
			int width = string2Int(commandLine.get(4));
			int height = string2Int(commandLine.get(5));
			Color color = getCommandColor(currentCommand);
			drawRectangle(image, x - 5, y - 5, width + 10, height + 10, color, 4f, 10);
			return true;
		}
		return false;
	}
	
	/**
	 * Wait and verify commands get green, selection commands get blue, and anything else gets the
	 * move colour.
	 */
	private Color getCommandColor(String currentCommand) {
		if(isWaitOrVerifyCommand(currentCommand) == true) {
			return verifyRectangleColor;
		} else if(isSelectionCommand(currentCommand) == true) {
			return selectionRectangleColor;
		} else {
			return moveRectangleColor;
		}
	}

	/**
	 * The radii give the size of the bounding box, so 40 and 30 draw an 80x60 oval centred on the
	 * point.
	 */
	public BufferedImage drawOval(BufferedImage image, int centerX, int centerY, Color color, int radiusX, int radiusY, float stroke) {
		Graphics2D g2 = image.createGraphics();
        g2.drawImage(image, 0, 0, image.getWidth(), image.getHeight(), null);
        g2.setColor(color);
        g2.setStroke(new BasicStroke(stroke));
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.drawOval(centerX - radiusX , centerY - radiusY, radiusX*2, radiusY*2);
        g2.dispose();
		return image;
	}
	
	/**
	 * arc is the corner rounding width and height used by drawRoundRect.
	 */
	public BufferedImage drawRectangle(BufferedImage image, int x, int y, int width, int height, Color color, float stroke, int arc) {
		Graphics2D g2 = image.createGraphics();
        g2.drawImage(image, 0, 0, image.getWidth(), image.getHeight(), null);
        g2.setColor(color);
        g2.setStroke(new BasicStroke(stroke));
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.drawRoundRect(x, y, width, height, arc, arc);
        g2.dispose();
		return image;
	}
	
	/**
	 * Accepts only 2, 4 or 6 tokens, a known command in any case, and an image file as the second
	 * token.
	 */
	private static boolean isValidParameters(List<String> commandLine) {
		if (commandLine.size() != 2 && commandLine.size() != 4 && commandLine.size() != 6) {
			return false;
		}
		String command = commandLine.get(0);
		if (isValidCommand(command) == false) {
			return false;
		}
		if (isImage(commandLine.get(1)) == false) {
			return false;
		}
		return true;
	}
	
	private static boolean isValidCommand(String checkCommand) {
		for(String command : commands) {
			if(command.equalsIgnoreCase(checkCommand)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isMoveOrSelectionCommand(String checkCommand) {
		if (isMoveCommand(checkCommand) == false && isSelectionCommand(checkCommand) == false) {
			return false;
		}
		return true;
	}

	public static boolean isMoveCommand(String checkCommand) {
		for(String command : moveCommands) {
			if(command.equalsIgnoreCase(checkCommand)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isWaitOrVerifyCommand(String checkCommand) {
		for(String command : waitAndVerifyCommands) {
			if(command.equalsIgnoreCase(checkCommand)) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean isSelectionCommand(String checkCommand) {
		for(String command : selectionCommands) {
			if(command.equalsIgnoreCase(checkCommand)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * True only for a sign followed by digits, as in +10 or -3. Unsigned 10 is false. An empty or
	 * blank string is also true, and string2Int turns it into 0.
	 */
	private static boolean isRelativeIntString(String s) {
		String text = s.trim();
		for (int i = 0; i < text.length(); i++){
			char c = text.charAt(i);
			if (i == 0) {
				if (c != '-' && c != '+') {
					return false;
				}
			} else if (!Character.isDigit(c)) {
				return false;
			}
		}
		return true;
	}

	private static int string2Int(String s) {
		return string2Int(s, 0);
	}

	/**
	 * A leading '+' is removed before parsing. Blank text gives 0. Text that cannot be parsed,
	 * such as "-" or "abc", gives otherwise.
	 */
	private static int string2Int(String s, int otherwise) {
		String text = s.trim();
		if (text.length() == 0) {
			return 0;
		}
		char c = text.charAt(0);
		if (c == '+') {
			text = text.substring(1);
		}
		try {
			return Integer.parseInt(text);
		} catch (Exception e) {}
		return otherwise;
	}

	/**
	 * Returns null when the name is not an image file, when the file is missing, or on a read
	 * error. ImageIO.read itself also returns null for formats it cannot decode.
	 */
	public BufferedImage loadImage(String filename) {
		BufferedImage image = null;
		if (isImage(filename)) {
			try {
				File file = new File(filename);
		        if (file.exists() == false) {
		        	return null;
		        }
		        image = ImageIO.read(file);
	        } catch (Exception e) {
	        	return null;
	        }
		} else {	
			return null;
		}
		return image;
	}
	
	//Images whose width and height are whole multiples of 100 are treated as AI images
	private static boolean isAiImage(BufferedImage image) {
		// For example, 800x600 passes, but 801x600 fails.
		if(image.getWidth() % 100 != 0 || image.getHeight() % 100 != 0) {
			return false;
		} else {
			return true;
		}	
	}

}
