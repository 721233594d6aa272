package veldavik;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Calls to the far-host stand-in (stubs/RemoteVeldaVik.java), started on this machine.
 */
public class RemoteCallTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	static Process host;
	static int port;

	@BeforeClass
	public static void startHost() throws Exception {
		// The host runs with the temporary folder as its working directory, so it needs its own
		// copy of the report templates there.
		File templates = new File(folder.getRoot(), "report_templates");
		templates.mkdir();
		for (File template : new File("report_templates").listFiles()) {
			Files.copy(template.toPath(), new File(templates, template.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		ScriptRunnerCoreTest.write(new File(folder.getRoot(), "pass.txt"), "begin far\nend\n");
		ScriptRunnerCoreTest.write(new File(folder.getRoot(), "fail.txt"), "bogus\n");
		// Binding to port 0 gets a free port from the system. The socket is closed again so the
		// host can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		host = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", new File("target/classes").getAbsolutePath(),
				new File("stubs/RemoteVeldaVik.java").getAbsolutePath(), Integer.toString(port))
				.directory(folder.getRoot()).inheritIO().start();
		// Tries to connect up to 300 times, 100 ms apart, which is about thirty seconds. The first
		// successful connection means the host is listening.
		for (int i = 0; i < 300; i++) {
			try (Socket socket = new Socket("localhost", port)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("The stand-in did not start");
	}

	@AfterClass
	public static void stopHost() {
		host.destroy();
	}

	@Test
	public void remoteCallsPassOrFailAndLinkTheFarReport() throws Exception {
		String url = "http://localhost:" + port;
		ScriptLogger logger = new ScriptLogger();
		assertTrue(new ScriptRunner(logger).runScript("remote_caller.txt", "call " + url + "/pass.txt", ""));
		// The report path is relative to the host's working directory, as the isFile check below
		// shows.
		String report = ScriptRunner.getRemoteReport();
		assertTrue(report, report.startsWith("/reports/pass.txt_"));
		assertTrue(new File(folder.getRoot(), report).isFile());
		assertTrue(ScriptRunnerCoreTest.read(logger.getReportFilename()).contains("<a href=\"" + url + report + "\""));
		// A secure far host keeps its host name in the link
		logger.scriptStarted("secure.txt");
		// Feeds the logger a step directly, without a run, so that an https URL can be checked
		// without a secure host running.
		logger.stepExecutionStatus("secure.txt", "call https://localhost:8443/pass.txt", 1, true, null);
		logger.scriptCompleted("secure.txt");
		assertTrue(ScriptRunnerCoreTest.read(logger.getReportFilename()).contains("<a href=\"https://localhost:8443" + report + "\""));

		Recorder recorder = new Recorder();
		assertFalse(new ScriptRunner(recorder).runScript("remote_caller.txt", "call " + url + "/fail.txt", ""));
		assertTrue(ScriptRunner.getRemoteReport().startsWith("/reports/fail.txt_"));
		assertTrue(recorder.events.contains("step 1 failed: call " + url + "/fail.txt"));

		assertFalse(new ScriptRunner(recorder).runScript("remote_caller.txt", "call " + url + "/none.txt", ""));
		assertTrue(recorder.events.contains("error 1: Remote call " + url + "/none.txt answered 404 Not found: /none.txt"));
		// A call that brings back no report leaves none to link
		assertNull(ScriptRunner.getRemoteReport());
	}
}
