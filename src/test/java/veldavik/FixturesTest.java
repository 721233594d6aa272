/*
 * Runs scripts through the Fit column fixture, the script fixture and ScriptLoggerTest, and checks
 * how each reports a failing command.
 */
package veldavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import fit.Parse;

/**
 * The FitNesse fixtures and the JUnit helper ScriptLoggerTest, each running scripts through ScriptRunner.
 */
public class FixturesTest {

	@Test
	public void columnFixtureFailsTheFailingRowAndEveryRowAfterIt() throws Exception {
		// Each row after the header feeds the command cell to the fixture and checks run(),
		// errorMessage() and errorLineNo(). The second row's script fails on its second line.
		Parse table = new Parse("<table><tr><td>veldavik.VeldaVikColumnFixture</td></tr>"
				+ "<tr><td>command</td><td>run()</td><td>errorMessage()</td><td>errorLineNo()</td></tr>"
				+ "<tr><td>begin a</td><td>Passed</td><td></td><td>0</td></tr>"
				+ "<tr><td>begin b\nbogus</td><td>Failed</td><td>Unknown command: bogus</td><td>2</td></tr>"
				+ "<tr><td>end</td><td>Failed</td><td></td><td>0</td></tr></table>");
		VeldaVikColumnFixture fixture = new VeldaVikColumnFixture();
		fixture.doTable(table);
		// Seven rights comes from 2 + 3 + 2 checked cells; the blank errorMessage cells in the
		// first and third rows add none.
		assertEquals(fixture.counts.toString(), 7, fixture.counts.right);
		assertEquals(0, fixture.counts.wrong + fixture.counts.exceptions);
	}

	@Test
	public void scriptFixtureThrowsStopTestExceptionOnAFailingCommand() throws Exception {
		VeldaVikFixture fixture = new VeldaVikFixture();
		assertTrue(fixture.execute("begin a"));
		// The failing command surfaces as a StopTestException carrying the command text, not as a
		// false return.
		try {
			fixture.execute("bogus");
			fail();
		} catch (StopTestException e) {
			assertEquals("Failed to execute: bogus", e.getMessage());
		}
	}

	@Test
	public void scriptLoggerTestFailsJUnitWithScriptLineAndMessage() {
		assertTrue(new ScriptRunner(new ScriptLoggerTest()).runScript("junit.txt", "begin a\nend", ""));
		try {
			new ScriptRunner(new ScriptLoggerTest()).runScript("junit.txt", "begin a\nbogus", "");
			fail();
		} catch (AssertionError e) {
			assertEquals("Script: \"junit.txt\", Line: 2, Message: \"Unknown command: bogus\"", e.getMessage());
		}
	}
}
