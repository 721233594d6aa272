/*
 * Turns the CSV logs of test runs and step durations into HTML reports, and backs up or clears
 * those logs. loadTestHistory groups run records by script filename into ScriptStat objects, and
 * loadTestSteps merges step records into one StepStat per script and step. Each report method
 * fills a template from report_templates by replacing placeholder tokens with generated table
 * rows, then writes the page with saveTextFile. The summary report also writes one history page
 * per script, which its links and the step duration report's links point to. All paths resolve
 * against the working directory and can be changed through the setters before a report is made.
 */
package veldavik;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

public class ReportGenerator {

    /**
     * Paths of the CSV logs read and the HTML files written, each resolved against the working
     * directory.
     */
    private String testHistoryFilename = "logs/test_history.csv";
    private String testHistoryBackupFilename = "logs/test_history_backup.csv";
    private String testStepsFilename = "logs/test_steps.csv";
    private String testStepsBackupFilename = "logs/test_steps_backup.csv";
    private String testSummaryFilename = "reports/test_summary.htm";
    private String testStepDurationFilename = "reports/test_step_duration.htm";
    private String testSummaryTemplateFilename = "report_templates/test_summary_template.htm";
    private String testStepDurationTemplateFilename = "report_templates/test_step_duration_template.htm";
    private String testHistoryTemplateFilename = "report_templates/test_history_template.htm";

    /**
     * Returns false if the history log cannot be read or the summary template cannot be loaded;
     * scripts with a blank filename get no row.
     */
    public boolean createTestSummaryReport() {
        Hashtable<String, ScriptStat> testHistory = loadTestHistory();
        if(testHistory == null) return false;
        StringBuffer table = new StringBuffer();
        List<ScriptStat> scriptStatList = new ArrayList<ScriptStat>();
        Enumeration<ScriptStat> scriptStatEnum = testHistory.elements();
        while(scriptStatEnum.hasMoreElements()) {
            scriptStatList.add(scriptStatEnum.nextElement());
        }
        Collections.sort(scriptStatList);        
        for(ScriptStat scriptStat : scriptStatList) {
            if(!"".equals(scriptStat.getScriptFilename().trim())) {
                String link = scriptStat.getScriptFilename() + ".htm";
                table.append("<tr>");
                table.append("<td><a href=\"" + link + "\">" + scriptStat.getScriptFilename() + "</a></td>");
                table.append("<td>" + scriptStat.getNoTests() + "</td>");
                table.append("<td>" + scriptStat.getNoTestsPassed() + "</td>");
                table.append("<td>" + scriptStat.getNoTestsFailed() + "</td>");
                if(scriptStat.isLatestTestPassed()) {
                    table.append("<td class=\"green\">Passed</td>");
                } else {
                    table.append("<td class=\"red\">Failed</td>");
                }
                table.append("</tr>");
                // Writes the per-script history page that this row's link targets, reusing the
                // ScriptStat already loaded.
                createTestHistoryReport(scriptStat);
            }
        }
        String template = loadTextFile(testSummaryTemplateFilename);
        if(template == null) return false;
        String testSummaryReport = replaceAllStrings(template, "ID_REPORT_TABLE_ROWS", table.toString());
        saveTextFile(testSummaryFilename, testSummaryReport);
        return true;
    }

    /**
     * The key is the lowercased bare filename, so a path with directories finds nothing and
     * returns false, while any letter case matches; the log is reread on each call.
     */
    public boolean createTestHistoryReport(String script) {
        Hashtable<String, ScriptStat> testHistory = loadTestHistory();
        if(testHistory == null) return false;
        ScriptStat scriptStat = testHistory.get(script.toLowerCase());
        if(scriptStat == null) return false;
        return createTestHistoryReport(scriptStat);
    }

    /**
     * One row per recorded run, in the ScriptStat's list order; a run with any failure turns all
     * four cells red. The page goes to reports/ under the script filename, which is where the
     * summary links look.
     */
    private boolean createTestHistoryReport(ScriptStat scriptStat) {
        String template = loadTextFile(testHistoryTemplateFilename);
        if(template == null) return false;
        StringBuffer table = new StringBuffer();
        List<TestStat> testStatHistory = scriptStat.getTestStatHistory();
        for(TestStat testStat : testStatHistory) {
            int noPassed = testStat.getNoPassed();
            int noFailed = testStat.getNoFailed();
            String td;
            if(noFailed > 0) {
                td = "<td class=\"red\">";
            } else {
                td = "<td class=\"green\">";
            }
            // Date and time are formatted in the browser by toLocalDate and toLocalTime, so the
            // page built from the template must define those functions for these cells to show
            // text.
            String localDate = "<script type=\"text/javascript\">document.write(toLocalDate(\"" + testStat.getDate() + "\"));</script>";
            String localTime = "<script type=\"text/javascript\">document.write(toLocalTime(\"" + testStat.getTime() + "\"));</script>";
            // Links to a per-run page named from filename, date and time with colons replaced,
            // e.g. login.txt with date D and time 14:05:09 gives login.txt_D_14-05-09.htm.
            String dateTime = testStat.getDate() + "_" + testStat.getTime().replace(':', '-');
            String url = scriptStat.getScriptFilename() + "_" + dateTime + ".htm";
            String link = "<a href=\"" + url + "\">";
            table.append("<tr>");
            table.append(td + link + localDate + "</a></td>");
            table.append(td + link + localTime + "</a></td>");
            table.append(td + noPassed + "</td>");
            table.append(td + noFailed + "</td>");
            table.append("</tr>");
        }
        String testHistoryReport = replaceAllStrings(template, "ID_REPORT_FILENAME", scriptStat.getScriptFilename());
        testHistoryReport = replaceAllStrings(testHistoryReport, "ID_REPORT_TABLE_ROWS", table.toString());
        saveTextFile("reports/" + scriptStat.getScriptFilename() + ".htm", testHistoryReport);
        return true;
    }

    /**
     * Any failure, such as a Passed or Failed field that is not a whole number, discards all rows
     * read so far and returns null. Records are grouped case-insensitively by bare filename, so
     * Login.txt in one folder and login.txt in another share one ScriptStat named by whichever
     * came first.
     */
    private Hashtable<String, ScriptStat> loadTestHistory() {
        try {
            Hashtable<String, ScriptStat> testHistory = new Hashtable<String, ScriptStat>();
            CSVReader csvReader = new CSVReader(testHistoryFilename);
            while(csvReader.hasNext()) {
                Properties p = csvReader.next();
                // Missing columns fall back to empty text or zero counts.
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
        } catch(Exception ex) {
            return null;
        }
    }

    /**
     * Same flow as the summary: load, sort by StepStat's ordering, build rows and fill the
     * template; rows with a blank script filename are skipped, and each row links to that script's
     * history page.
     */
    public boolean createTestStepDurationReport() {
        List<StepStat> testSteps = loadTestSteps();
        if(testSteps == null) return false;
        StringBuffer table = new StringBuffer();
        Collections.sort(testSteps);
        for(StepStat testStep : testSteps) {
            if(!"".equals(testStep.getScriptFilename().trim())) {
                String link = testStep.getScriptFilename() + ".htm";
                table.append("<tr>");
                table.append("<td><a href=\"" + link + "\">" + testStep.getScriptFilename() + "</a></td>");
                table.append("<td>" + testStep.getStep() + "</td>");
                table.append("<td>" + testStep.getNoDurations() + "</td>");
                table.append("<td>" + testStep.getMinDuration() + "</td>");
                table.append("<td>" + testStep.getAverageDuration() + "</td>");
                table.append("<td>" + testStep.getMaxDuration() + "</td>");
                table.append("</tr>");
            }
        }
        String template = loadTextFile(testStepDurationTemplateFilename);
        if(template == null) return false;
        String testStepDurationReport = replaceAllStrings(template, "ID_REPORT_TABLE_ROWS", table.toString());
        saveTextFile(testStepDurationFilename, testStepDurationReport);
        return true;
    }

    /**
     * Keeps one StepStat per script filename and step, both compared case-insensitively, in order
     * of first appearance; later records only add their duration, so the path, date and time kept
     * are those of the first record. Returns null on any failure, e.g. a Duration that is not a
     * whole number.
     */
    private List<StepStat> loadTestSteps() {
        Hashtable<String, StepStat> testStepsHashtable;
        List<StepStat> testSteps;
        try {
            testStepsHashtable = new Hashtable<String, StepStat>();
            testSteps = new ArrayList<StepStat>();
            CSVReader csvReader = new CSVReader(testStepsFilename);
            while(csvReader.hasNext()) {
                Properties p = csvReader.next();
                String scriptPath = p.getProperty("Script", "");
                String scriptFilename = getFilename(scriptPath);
                String step = p.getProperty("Step", "");
                String date = p.getProperty("Date", "");
                String time = p.getProperty("Time", "");
                long duration = Long.parseLong(p.getProperty("Duration", "0"));
                // A tab, which no field of the tab-separated file holds, keeps name and step apart,
                // so a name of "ab" with step "c" and a name of "a" with step "bc" stay two rows.
                String compareString = (scriptFilename.toLowerCase() + "\t" + step.toLowerCase());
                StepStat existingStep = testStepsHashtable.get(compareString);
                if(existingStep == null) {
                    StepStat stat = new StepStat(scriptPath, scriptFilename, step, date, time, duration);
                    testStepsHashtable.put(compareString, stat);
                    testSteps.add(stat);
                } else {
                    existingStep.addDuration(duration);
                }
            }
            return testSteps;
        } catch(Exception ex) {
            return null;
        }
    }

    /**
     * Reads the file as UTF-8 and ends every line with \n, including the last, whatever line
     * endings it had; returns null on any failure so callers can stop.
     */
    private static String loadTextFile(String filePath) {
        StringBuffer buf = new StringBuffer();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF8"))) {
            String str;
            while((str = in.readLine()) != null) {
                buf.append(str);
                buf.append('\n');
            }
            return buf.toString();
        } catch(Exception ex) {
            return null;
        }
    }

    /**
     * Returns false for null text or for an existing file that is not writable; otherwise
     * overwrites the file with the text in UTF-8 with CRLF line endings, and returns true once it
     * is written and synced.
     */
    private boolean saveTextFile(String filename, String text) {
        if(text == null) return false;
        File file = new File(filename);
        if(file != null) {
            if(file.exists()) {
                if(file.canWrite()) {
                } else {
                    return false;
                }
            }
        }
        FileOutputStream o = null;
        try {
            o = new FileOutputStream(filename, false);
            FileDescriptor fd = o.getFD();
            o.write(addCarriageReturns(text).getBytes("UTF-8"));
            o.flush();
            // sync waits until the operating system has written the bytes to the storage device,
            // so a finished report or cleared log survives a crash right afterwards.
            fd.sync();
        } catch(Exception ex) {
            return false;
        } finally {
            try {o.close();} catch(Exception ex) {} // ensure the file is closed
        }
        return true;
    }

    /**
     * Normalises line ends to CRLF: each \n becomes \r\n and every \r is dropped, so "a\r\nb" and
     * "a\nb" both become "a\r\nb" and a lone \r disappears.
     */
    private static String addCarriageReturns(String s) {
        StringBuffer buf = new StringBuffer();
        for(int i=0; i<s.length(); i++) {
            int c = s.charAt(i);
            switch(c) {
                case 10:
                    buf.append("\r\n");
                    break;
                case 13:
                    // suppress
                    break;
                default:
                    buf.append((char)c);
                    break;
            }
        }
        return buf.toString();
    }

    /**
     * Replaces occurrences one at a time from the start until none remain; replaceString returns
     * the same instance when nothing matched, which the identity check relies on. The cap means at
     * most 1000 occurrences are replaced, and a replacement that contains the token cannot loop
     * forever.
     */
    private static String replaceAllStrings(String text, String from, String to) {
        String notReplaced = text;
        for(int i=0; i<1000; i++) {
            String replaced = replaceString(notReplaced, from, to);
            if(replaced == notReplaced) return replaced;
            notReplaced = replaced;
        }
        return notReplaced;
    }

    /**
     * Replaces only the first occurrence, passing an inclusive end index: for "xIDy" and the token
     * "ID", fromPos is 1 and toPos is 2, giving "x" + to + "y".
     */
    private static String replaceString(String text, String from, String to) {
        int fromPos = text.indexOf(from);
        if(fromPos != -1) {
            int len = from.length();
            int toPos = fromPos + len - 1;
            return replaceString(text, to, fromPos, toPos);
        } else {
            return text;
        }
    }

    /**
     * end is inclusive; when the match runs to the end of the text nothing follows it, and
     * lastPart stays empty.
     */
    private static String replaceString(String text, String insert, int start, int end) {
        String firstPart = text.substring(0, start);
        String lastPart = "";
        if(text.length() > (end + 1)) {
            lastPart = text.substring(end + 1);
        }
        return (firstPart + insert + lastPart);
    }

    /**
     * Creates an empty history log first if none exists, so there is always a source to copy and a
     * reset can still succeed.
     */
    public boolean backupTestHistory() {
        if(!new File(testHistoryFilename).exists()) {
            saveTextFile(testHistoryFilename, ""); // ensure file exists
        }
        return copy(testHistoryFilename, testHistoryBackupFilename);
    }

    /**
     * Clears the log only after a successful backup, so the previous history survives in the
     * backup file.
     */
    public boolean resetTestHistory() {
        if(backupTestHistory()) {
            return saveTextFile(testHistoryFilename, "");
        } else {
            return false;
        }
    }

    /**
     * Unlike the history backup, a missing steps log is not created here, so the copy fails and
     * resetTestSteps leaves everything unchanged.
     */
    public boolean backupTestSteps() {
        return copy(testStepsFilename, testStepsBackupFilename);
    }

    public boolean resetTestSteps() {
        if(backupTestSteps()) {
            return saveTextFile(testStepsFilename, "");
        } else {
            return false;
        }
    }

    /**
     * Refuses identical paths, since opening the target for writing would truncate the source
     * before it is read; it also refuses a source that is missing, not a regular file or
     * unreadable. The target is overwritten, and any I/O error gives false.
     */
    private static boolean copy(String from_name, String to_name) {
        try {
            File from_file = new File(from_name);
            File to_file = new File(to_name);
            if(from_file.getCanonicalPath().equals(to_file.getCanonicalPath())) return false;
            if(!from_file.exists()) return false;
            if(!from_file.isFile()) return false;
            if(!from_file.canRead()) return false;
            FileInputStream from = null;
            FileOutputStream to = null;
            try {
                from = new FileInputStream(from_file);
                to = new FileOutputStream(to_file);
                byte[] buffer = new byte[4096];
                int bytes_read;
                while((bytes_read = from.read(buffer)) != -1) {
                    to.write(buffer, 0, bytes_read);
                }
                return true;
            } finally {
                if(from != null) try {from.close();} catch(IOException e) {}
                if(to != null) try {to.close();} catch(IOException e) {}
            }
        } catch(Exception ex) {
            return false;
        }
    }

    /**
     * Keeps only the last path element, e.g. scripts/login.txt gives login.txt; this bare name is
     * the grouping key in both loaders.
     */
    private static String getFilename(String path) {
        return new File(path).getName();
    }

    public String getTestHistoryFilename() {
        return testHistoryFilename;
    }

    public void setTestHistoryFilename(String testHistoryFilename) {
        this.testHistoryFilename = testHistoryFilename;
    }

    public String getTestHistoryBackupFilename() {
        return testHistoryBackupFilename;
    }

    public void setTestHistoryBackupFilename(String testHistoryBackupFilename) {
        this.testHistoryBackupFilename = testHistoryBackupFilename;
    }

    public String getTestStepsFilename() {
        return testStepsFilename;
    }

    public void setTestStepsFilename(String testStepsFilename) {
        this.testStepsFilename = testStepsFilename;
    }

    public String getTestStepsBackupFilename() {
        return testStepsBackupFilename;
    }

    public void setTestStepsBackupFilename(String testStepsBackupFilename) {
        this.testStepsBackupFilename = testStepsBackupFilename;
    }

    public String getTestSummaryFilename() {
        return testSummaryFilename;
    }

    public void setTestSummaryFilename(String testSummaryFilename) {
        this.testSummaryFilename = testSummaryFilename;
    }

    public String getTestStepDurationFilename() {
        return testStepDurationFilename;
    }

    public void setTestStepDurationFilename(String testStepDurationFilename) {
        this.testStepDurationFilename = testStepDurationFilename;
    }

    public String getTestSummaryTemplateFilename() {
        return testSummaryTemplateFilename;
    }

    public void setTestSummaryTemplateFilename(String testSummaryTemplateFilename) {
        this.testSummaryTemplateFilename = testSummaryTemplateFilename;
    }

    public String getTestStepDurationTemplateFilename() {
        return testStepDurationTemplateFilename;
    }

    public void setTestStepDurationTemplateFilename(String testStepDurationTemplateFilename) {
        this.testStepDurationTemplateFilename = testStepDurationTemplateFilename;
    }

    public String getTestHistoryTemplateFilename() {
        return testHistoryTemplateFilename;
    }

    public void setTestHistoryTemplateFilename(String testHistoryTemplateFilename) {
        this.testHistoryTemplateFilename = testHistoryTemplateFilename;
    }

}
