/*
 * Stand-in for a far VeldaVik host, which is not part of this code. It serves the folder it is
 * started in: a GET for a .txt path runs that script there with the real ScriptRunner and
 * ScriptLogger and answers 200 (passed) or 500 (failed) with the path of the report made; a GET
 * for another file returns it; a file that is not there is a 404.
 *
 * Start, in the folder that holds the scripts and report_templates/:
 *   java -cp target/classes stubs/RemoteVeldaVik.java PORT
 */
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import veldavik.DerivativesCache;
import veldavik.ScriptLogger;
import veldavik.ScriptRunner;

public class RemoteVeldaVik {

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/", RemoteVeldaVik::handle);
		server.start();
		System.out.println("Serving " + new File("").getAbsolutePath() + " on port " + args[0]);
	}

	private static synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		File file = new File(path);
		int status = 404;
		byte[] body = ("Not found: /" + path).getBytes(StandardCharsets.UTF_8);
		if (file.isFile() && path.toLowerCase().endsWith(".txt")) {
			ScriptLogger logger = new ScriptLogger();
			ScriptRunner runner = new ScriptRunner(logger);
			runner.setDerivativesCache(new DerivativesCache());
			status = runner.runScript(path) ? 200 : 500;
			body = ("/" + logger.getReportFilename()).getBytes(StandardCharsets.UTF_8);
		} else if (file.isFile()) {
			status = 200;
			body = Files.readAllBytes(file.toPath());
		}
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
