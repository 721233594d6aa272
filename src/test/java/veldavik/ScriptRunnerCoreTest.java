/*
 * Runs scripts from text and from files through ScriptRunner with a Recorder or a ScriptLogger as
 * listener. Runs through a ScriptLogger leave logs/test_history.csv, logs/test_steps.csv and an
 * HTML report, whose content is checked. Other tests check the exact event sequence for an unknown
 * command, a missing script file and a failed call, and how CSVReader reads rows. read and write
 * use UTF-8 and are shared with the other test classes.
 */
package veldavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScriptRunnerCoreTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static String read(String filename) throws Exception {
		return new String(Files.readAllBytes(new File(filename).toPath()), StandardCharsets.UTF_8);
	}

	static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void callAndBeginEndLeaveHistoryStepsAndLinkedReport() throws Exception {
		// A name unique to this run keeps the history checks from matching an earlier run's row.
		String called = "core_called_" + System.nanoTime() + ".txt";
		write(new File(folder.getRoot(), called), "begin Inner\nend\n");
		ScriptLogger logger = new ScriptLogger();
		ScriptRunner runner = new ScriptRunner(logger);
		// A script with no name, as the fixtures run them, leaves no report and does not stop the next
		assertTrue(runner.runScript(null, "begin Nameless\nend\n", ""));

		// The last argument is the folder the called script is looked up in. The blank line
		// between commands is skipped.
		assertTrue(runner.runScript("core_caller.txt", "begin Login\n\ncall " + called + "\nend\n", folder.getRoot().getPath()));

		String history = read("logs/test_history.csv");
		// The called script's history row holds its full path, which ends in "/" and its name.
		assertTrue(history.contains("/" + called + "\"\t"));
		assertTrue(history.contains("\"core_caller.txt\"\t"));
		String steps = read("logs/test_steps.csv");
		assertTrue(steps.contains("\"core_caller.txt\"\t\"Login\"\t"));
		String report = read(logger.getReportFilename());
		// The report links the called script's own report by its lowercased name followed by "_".
		assertTrue(report.contains("<a href=\"" + called.toLowerCase() + "_"));
		assertTrue(report.contains("<b>end</b></td><td class=\"green\">Passed</td>"));
	}

	@Test
	public void unknownCommandFailsAndStopsAtItsLine() {
		Recorder recorder = new Recorder();
		assertFalse(new ScriptRunner(recorder).runScript("s", "BEGIN a\n\nbogus word\nend", ""));
		assertEquals(Arrays.asList("started s", "step 1 passed: BEGIN a", "error 3: Unknown command: bogus",
				"step 3 failed: bogus word", "failed s"), recorder.events);
	}

	@Test
	public void missingScriptFileFails() throws Exception {
		Recorder recorder = new Recorder();
		String missing = new File(folder.getRoot(), "missing.txt").getPath();
		// A script file that cannot be read is reported with line -1.
		assertFalse(new ScriptRunner(recorder).runScript(new String[] {missing}));
		assertEquals(Arrays.asList("started " + missing, "error -1: Failed to read script: " + missing,
				"step -1 failed: Failed to read script", "failed " + missing), recorder.events);
		// An empty array of scripts returns false.
		assertFalse(new ScriptRunner(recorder).runScript(new String[0]));
		// Its history row counts the failure, so the summary does not count the run as passed
		assertFalse(new ScriptRunner(new ScriptLogger()).runScript(missing));
		String[] history = read("logs/test_history.csv").split("\r?\n");
		String row = history[history.length - 1];
		// The row ends with 0 passed and 1 failed.
		assertTrue(row, row.startsWith("\"" + missing + "\"\t") && row.endsWith("\t0\t1"));
	}

	@Test
	public void failedCallFailsTheCallerAndCsvReaderReadsTheRows() throws Exception {
		Recorder recorder = new Recorder();
		write(new File(folder.getRoot(), "bad.txt"), "bogus\n");
		assertFalse(new ScriptRunner(recorder).runScript("caller", "call bad.txt\nend", folder.getRoot().getPath()));
		List<String> events = recorder.events;
		assertEquals("error 1: Script failed: bad.txt", events.get(events.size() - 3));
		assertEquals("failed caller", events.get(events.size() - 1));

		File csv = folder.newFile("rows.csv");
		// The header names columns A and B. The quoted cell loses its quotes, the empty row is
		// skipped, and the short row "3" fills only A.
		write(csv, "A\tB\r\n\"x y\"\t2\r\n\r\n3\r\n");
		CSVReader reader = new CSVReader(csv.getPath());
		assertEquals("x y", reader.next().getProperty("A"));
		assertEquals("{A=3}", reader.next().toString());
		assertFalse(reader.hasNext());
		// A file with no lines, not even a header, has no rows.
		assertFalse(new CSVReader(folder.newFile("empty.csv").getPath()).hasNext());
	}
}
