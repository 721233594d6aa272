/*
 * Writes small history and step CSV files into a temporary folder, points the ReportGenerator at
 * them, and checks the HTML it produces from the templates in report_templates/. Each test gets
 * fresh files through the @Before method. Reset is checked by comparing the backup with the
 * original content.
 */
package veldavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ReportGenerator on logs that the test writes; the templates are the ones in report_templates/.
 */
public class ReportGeneratorTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private ReportGenerator generator = new ReportGenerator();

	private String path(String name) {
		return new File(folder.getRoot(), name).getPath();
	}

	@Before
	public void useTemporaryFiles() throws Exception {
		// Per-script history pages go to reports/ under the working directory, which is why that
		// directory must exist.
		new File("reports").mkdirs();
		generator.setTestHistoryFilename(path("history.csv"));
		generator.setTestHistoryBackupFilename(path("history_backup.csv"));
		generator.setTestStepsFilename(path("steps.csv"));
		generator.setTestStepsBackupFilename(path("steps_backup.csv"));
		generator.setTestSummaryFilename(path("summary.htm"));
		generator.setTestStepDurationFilename(path("durations.htm"));
		// "x/rg_a.txt" and "RG_A.txt" count as the same script rg_a.txt. It therefore has 2 runs,
		// 1 passed and 1 failed, and its latest run is the failed one.
		ScriptRunnerCoreTest.write(new File(path("history.csv")), "Script\tDate\tTime\tPassed\tFailed\r\n"
				+ "\"x/rg_a.txt\"\t2026-01-01\t10:00:00\t3\t0\r\n"
				+ "\"RG_A.txt\"\t2026-01-02\t11:00:00\t2\t1\r\n"
				+ "\"rg_b.txt\"\t2026-01-03\t12:00:00\t4\t0\r\n");
		// Rows for script "ab" with step "c" and script "a" with step "bc" would join into the
		// same text, yet the report must keep them apart.
		ScriptRunnerCoreTest.write(new File(path("steps.csv")), "Script\tStep\tDate\tTime\tDuration\r\n"
				+ "\"ab\"\t\"c\"\t2026-01-01\t10:00:00\t100\r\n"
				+ "\"a\"\t\"bc\"\t2026-01-01\t10:00:00\t50\r\n"
				+ "\"ab\"\t\"c\"\t2026-01-01\t10:00:00\t301\r\n");
	}

	@Test
	public void summaryAndHistoryPagesCountRunsAndLink() throws Exception {
		assertTrue(generator.createTestSummaryReport());
		String summary = ScriptRunnerCoreTest.read(path("summary.htm"));
		assertTrue(summary.contains("<td><a href=\"rg_a.txt.htm\">rg_a.txt</a></td><td>2</td><td>1</td><td>1</td><td class=\"red\">Failed</td>"));
		assertTrue(summary.contains("<td><a href=\"rg_b.txt.htm\">rg_b.txt</a></td><td>1</td><td>1</td><td>0</td><td class=\"green\">Passed</td>"));
		assertTrue(generator.createTestHistoryReport("rg_b.txt"));
		String history = ScriptRunnerCoreTest.read("reports/rg_a.txt.htm");
		// The link name comes from the script name plus the run's date and time, with the colons
		// in the time turned into hyphens.
		assertTrue(history.contains("<a href=\"rg_a.txt_2026-01-01_10-00-00.htm\">"));
		assertTrue(history.contains("<td class=\"red\">1</td>"));
	}

	@Test
	public void stepDurationReportKeepsStepsApart() throws Exception {
		assertTrue(generator.createTestStepDurationReport());
		String report = ScriptRunnerCoreTest.read(path("durations.htm"));
		// The columns are count 2, minimum 100, average 200 and maximum 301. The average (100 +
		// 301) / 2 = 200.5 is shown as 200.
		assertTrue(report.contains(">ab</a></td><td>c</td><td>2</td><td>100</td><td>200</td><td>301</td>"));
		assertTrue(report.contains(">a</a></td><td>bc</td><td>1</td><td>50</td><td>50</td><td>50</td>"));
	}

	@Test
	public void resetKeepsABackup() throws Exception {
		String history = ScriptRunnerCoreTest.read(path("history.csv"));
		// The reset copies the history into the backup and then leaves the history file empty.
		assertTrue(generator.resetTestHistory());
		assertEquals(history, ScriptRunnerCoreTest.read(path("history_backup.csv")));
		assertEquals("", ScriptRunnerCoreTest.read(path("history.csv")));
		assertTrue(generator.resetTestSteps());
		assertTrue(ScriptRunnerCoreTest.read(path("steps_backup.csv")).contains("\"a\"\t\"bc\""));
		assertEquals("", ScriptRunnerCoreTest.read(path("steps.csv")));
	}
}
