package veldavik;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

/**
 * The engine: runs a script a line at a time, each line a command, and tells its listener of
 * every step and of how the script ended.
 */
public class ScriptRunner implements ManualResponseInterface {
	// What a step came to
	private final static int PASSED = 0;
	private final static int FAILED = 1;
	private final static int FAILED_GO_ON = 2;
	private final static int STOPPED = 3;
	/**
	 * HOLDS and NOT_HOLDS come from If and While lines and count as passed steps. FAILED_GO_ON
	 * fails the script but lets it run on. STOPPED ends every running script.
	 */
	private final static int HOLDS = 4;
	private final static int NOT_HOLDS = 5;

	/**
	 * How long the wait commands keep looking before they fail.
	 */
	private final static int WAIT_MS = 30000;
	// The pause between two looks at the screen, for the screen to change
	private final static int LOOK_MS = 250;
	// Smallest brightness change between neighbouring pixels that makes a derivative
	private final static int DERIVATIVE_THRESHOLD = 32;

	/**
	 * Static, so every runner shares it. Each remote call resets it first.
	 */
	private static String remoteReport = null;

	private ScriptRunnerInterface listener;
	private DerivativesCache derivativesCache = null;
	private Properties parameters = new Properties();
	private Robot robot = null;
	private Box region = null;
	private String scriptFolder = "";
	private boolean stopped = false;
	/**
	 * How deep runScript calls are nested. Only the outermost call clears stopped, so a stop
	 * inside a called script ends its callers too.
	 */
	private int depth = 0;
	private String stepError = null;
	private BufferedImage stepCapture = null;
	private ManualTestDialog manualTestDialog = null;
	/**
	 * Below zero while no answer has come; manual waits on it.
	 */
	private int manualResult = -1;
	private String manualText = null;

	public ScriptRunner(ScriptRunnerInterface listener) {
		this.listener = listener;
	}

	public void setDerivativesCache(DerivativesCache derivativesCache) {
		this.derivativesCache = derivativesCache;
	}

	/**
	 * @param name - "ImageFolder" is the folder that relative image paths resolve against
	 */
	public void setParameter(String name, String value) {
		parameters.setProperty(name, value);
	}

	/**
	 * @return String - the report path that the last remote call got back, null when it got none
	 */
	public static String getRemoteReport() {
		return remoteReport;
	}

	/**
	 * Run the script file named by args[0]
	 */
	public boolean runScript(String[] args) {
		if (args == null || args.length == 0 || args[0] == null) {
			listener.errorLogMessage(null, "No script file given", -1);
			return false;
		}
		return runScript(args[0]);
	}

	/**
	 * Read the given script file (UTF-8) and run it
	 */
	public boolean runScript(String scriptFilename) {
		String script;
		try {
			script = new String(Files.readAllBytes(new File(scriptFilename).toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Started is reported even on a read failure, so every start has a matching end.
			listener.scriptStarted(scriptFilename);
			listener.errorLogMessage(scriptFilename, "Failed to read script: " + scriptFilename, -1);
			listener.stepExecutionStatus(scriptFilename, "Failed to read script", -1, false, null);
			listener.scriptFailed(scriptFilename);
			return false;
		}
		return runScript(scriptFilename, script, "");
	}

	/**
	 * Run the given script text under the given name
	 * @param scriptFolder - the folder that relative paths resolve against, "" for the working folder
	 * @return boolean - true when the script completed with every step passed
	 */
	public boolean runScript(String scriptFilename, String script, String scriptFolder) {
		// The caller's folder and region are saved and restored in finally, so a called script
		// starts on the whole screen.
		String callerFolder = this.scriptFolder;
		Box callerRegion = region;
		this.scriptFolder = scriptFolder == null ? "" : scriptFolder;
		region = null;
		if (depth++ == 0) {
			stopped = false;
		}
		boolean failed = false;
		try {
			listener.scriptStarted(scriptFilename);
			// Accepts both \n and \r\n endings. The line numbers reported start at 1.
			String[] lines = script.split("\r?\n");
			for (int i = 0; i < lines.length && !stopped; i++) {
				List<String> words = words(lines[i]);
				if (words.isEmpty()) {
					continue;
				}
				int code = runLine(scriptFilename, lines[i], words, i + 1);
				// The body of an If or While is the next non-blank line. If runs it once when the
				// condition holds. While repeats it while it passes and a new look still holds. In
				// either case the body line is skipped afterwards, whether it ran or not.
				if (code == HOLDS || code == NOT_HOLDS) {
					// If and While act on the next line
					int next = i + 1;
					while (next < lines.length && words(lines[next]).isEmpty()) {
						next++;
					}
					boolean loop = words.get(0).toLowerCase().startsWith("while");
					boolean holds = code == HOLDS;
					while (holds && next < lines.length && !stopped) {
						code = runLine(scriptFilename, lines[next], words(lines[next]), next + 1);
						// The condition is checked again with the While line's own words.
						holds = loop && code == PASSED && condition(words) == HOLDS;
					}
					i = next;
				}
				// After a block, code is the body's last result, so a failing body fails the
				// script.
				if (code == FAILED || code == FAILED_GO_ON || code == STOPPED) {
					failed = true;
					// stopped is shared, so STOPPED also ends the loops of every calling script.
					stopped |= code == STOPPED;
					if (code != FAILED_GO_ON) {
						break;
					}
				}
			}
		} finally {
			depth--;
			this.scriptFolder = callerFolder;
			region = callerRegion;
		}
		// A stop is reported ahead of a failure.
		if (stopped) {
			listener.scriptStopped(scriptFilename);
		} else if (failed) {
			listener.scriptFailed(scriptFilename);
		} else {
			listener.scriptCompleted(scriptFilename);
		}
		return !failed && !stopped;
	}

	private static List<String> words(String line) {
		return ScriptLogger.splitString(line.trim(), ' ', '"', '"', false, false, true);
	}

	/**
	 * Run one line and report it as a step
	 */
	private int runLine(String scriptFilename, String line, List<String> words, int lineNo) {
		// Reset for each step, so an error or capture is never reported with the wrong line.
		stepError = null;
		stepCapture = null;
		int code;
		try {
			code = execute(scriptFilename, words, lineNo);
		} catch (Exception e) {
			stepError = e.getMessage() != null ? e.getMessage() : e.toString();
			code = FAILED;
		}
		// A condition line that was evaluated counts as passed, whichever way it came out.
		boolean passed = code == PASSED || code == HOLDS || code == NOT_HOLDS;
		if (!passed) {
			listener.errorLogMessage(scriptFilename, stepError, lineNo);
		}
		listener.stepExecutionStatus(scriptFilename, line.trim(), lineNo, passed, stepCapture);
		return code;
	}

	private int execute(String scriptFilename, List<String> words, int lineNo) throws Exception {
		String command = words.get(0).toLowerCase();
		if (command.equals("begin") || command.equals("end")) {
			return PASSED;
		} else if (command.equals("call")) {
			return call(words);
		} else if (command.equals("manual")) {
			return manual(scriptFilename, words, lineNo);
		} else if (command.equals("display")) {
			return display(words);
		} else if (command.equals("execute")) {
			return execute(scriptFilename, String.join(" ", words.subList(1, words.size())), lineNo);
		} else if (command.equals("capture") && words.size() == 1) {
			stepCapture = robot().createScreenCapture(screen());
			return PASSED;
		} else if (command.equals("region") && words.size() == 1) {
			region = null;
			return PASSED;
		} else if (ScriptLogger.isMoveOrSelectionCommand(command) || ScriptLogger.isWaitOrVerifyCommand(command)) {
			return screenCommand(scriptFilename, command, words, lineNo);
		}
		stepError = "Unknown command: " + words.get(0);
		return FAILED;
	}

	/**
	 * Run each .txt file named, a URL on its far host, a file here as a script of its own
	 */
	private int call(List<String> words) throws Exception {
		String error = null;
		int called = 0;
		for (String word : words.subList(1, words.size())) {
			String lower = word.toLowerCase();
			// Words that don't end in .txt are ignored. A call with no such word fails.
			if (!lower.endsWith(".txt")) {
				continue;
			}
			called++;
			if (lower.startsWith("http://") || lower.startsWith("https://")) {
				String remoteError = callRemote(word);
				// Only the first error is kept, whether it is remote or local.
				error = error == null ? remoteError : error;
			} else if (!runScript(resolve(word, scriptFolder).getPath()) && error == null) {
				error = "Script failed: " + word;
			}
			if (stopped) {
				break;
			}
		}
		// The called scripts' steps overwrote stepCapture and stepError, so both are set again
		// here for the Call line.
		stepCapture = null;
		stepError = called == 0 ? "No script to call" : error;
		return stopped ? STOPPED : (stepError == null ? PASSED : FAILED);
	}

	/**
	 * GET the URL: its far host runs the script and answers with the path of its report
	 * @return String - why the call failed, null when it passed
	 */
	private static String callRemote(String url) throws Exception {
		// Cleared so a failed call never leaves the previous run's report.
		remoteReport = null;
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		int status;
		try {
			// getResponseCode throws IOException when no connection could be made. Other
			// exceptions fail the step through runLine.
			status = connection.getResponseCode();
		} catch (IOException e) {
			return "Remote call " + url + " got no answer: " + e;
		}
		// For an error status, getInputStream would throw. getErrorStream may return null, which
		// gives an empty body.
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
		connection.disconnect();
		// A run that passed (200) or failed (500) answers with its report
		if (status == 200 || status == 500) {
			remoteReport = body;
		}
		return status == 200 ? null : "Remote call " + url + " answered " + status + " " + body;
	}

	private int manual(String scriptFilename, List<String> words, int lineNo) throws Exception {
		final String instruction = String.join(" ", words.subList(1, words.size()));
		manualResult = -1;
		// invokeAndWait throws if called on the event dispatch thread, so scripts must run on
		// another thread.
		SwingUtilities.invokeAndWait(() -> {
			manualTestDialog = new ManualTestDialog(this, false);
			manualTestDialog.showDialog(instruction);
		});
		// The loop guards against spurious wakeups. manualResponse sets the value under the same
		// lock.
		synchronized (this) {
			while (manualResult < 0) {
				wait();
			}
		}
		disposeManualTestDialog();
		if (manualText != null && manualText.length() > 0) {
			listener.executionLogMessage(scriptFilename, "Manual result: " + manualText, lineNo);
		}
		// Always set, but only reported when the result isn't PASSED.
		stepError = manualResult == STOPPED ? "Manual test failed: Fail All" : "Manual test failed";
		return manualResult;
	}

	/**
	 * synchronized so the waiting script thread sees the new value. notifyAll wakes it.
	 */
	private synchronized void manualResponse(int result, String responseValue) {
		manualText = responseValue;
		manualResult = result;
		notifyAll();
	}

	public void handlePassResponse(String responseValue) {
		manualResponse(PASSED, responseValue);
	}

	public void handleFailResponse(String responseValue) {
		// Fail lets the script go on. Fail All stops all running scripts.
		manualResponse(FAILED_GO_ON, responseValue);
	}

	public void handleFailAllResponse(String responseValue) {
		manualResponse(STOPPED, responseValue);
	}

	public void disposeManualTestDialog() {
		// The field is taken and cleared first, so a second call disposes nothing. Disposal is
		// left to the event thread.
		final ManualTestDialog dialog = manualTestDialog;
		manualTestDialog = null;
		if (dialog != null) {
			SwingUtilities.invokeLater(() -> dialog.disposeDialog());
		}
	}

	/**
	 * Show each image named as a page of a DisplayDialog; the script goes on
	 */
	private int display(List<String> words) throws Exception {
		final List<String> pages = new ArrayList<String>();
		for (String image : words.subList(1, words.size())) {
			// An unreadable image throws here, before any dialog is shown.
			loadImage(image);
			// Given as a file URI so the HTML page can load the image.
			pages.add("<img src=\"" + imageFile(image).toURI() + "\">");
		}
		if (pages.isEmpty()) {
			stepError = "No image to display";
			return FAILED;
		}
		SwingUtilities.invokeAndWait(() -> {
			DisplayDialog dialog = new DisplayDialog("Display", 800, 600);
			dialog.setScriptRunner(this);
			dialog.showDialog(pages);
		});
		return PASSED;
	}

	private int execute(String scriptFilename, String commandLine, int lineNo) throws Exception {
		StringBuffer out = new StringBuffer();
		StringBuffer err = new StringBuffer();
		int exitValue = new CommandCall(out, err).call(commandLine);
		if (out.length() > 0) {
			listener.executionLogMessage(scriptFilename, out.toString(), lineNo);
		}
		if (err.length() > 0) {
			listener.executionLogMessage(scriptFilename, err.toString(), lineNo);
		}
		// Always set, but only reported when the exit value isn't 0.
		stepError = "Execute ended with " + exitValue + ": " + commandLine;
		return exitValue == 0 ? PASSED : FAILED;
	}

	private static File resolve(String path, String folder) {
		File file = new File(path);
		// An absolute path, or a path with no folder, is used as given.
		if (file.isAbsolute() || folder == null || folder.length() == 0) {
			return file;
		}
		return new File(folder, path);
	}

	private Robot robot() throws Exception {
		if (robot == null) {
			robot = new Robot();
			// Robot waits 20 ms after each generated event.
			robot.setAutoDelay(20);
		}
		return robot;
	}

	private static Rectangle screen() {
		return new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
	}

	/**
	 * Look again at the screen for While and WhileNot, after giving it time to change
	 */
	private int condition(List<String> words) {
		boolean found = false;
		try {
			robot().delay(LOOK_MS);
			found = findImage(loadImage(words.get(1))) != null;
		} catch (Exception e) {
		}
		// Holds when "found" differs from "name ends in not". Found with While: true != false, so
		// it holds. Found with WhileNot: true != true, so it doesn't.
		return found != words.get(0).toLowerCase().endsWith("not") ? HOLDS : NOT_HOLDS;
	}

	/**
	 * The commands that find a picture on the screen and act on it
	 */
	private int screenCommand(String scriptFilename, String command, List<String> words, int lineNo) throws Exception {
		// 2 words: image only. 4 words: image and a click position. 6 words: image, then an x, y
		// offset and a width and height.
		if (words.size() != 2 && words.size() != 4 && words.size() != 6) {
			stepError = "Expected an image and 0, 2 or 4 numbers: " + String.join(" ", words);
			return FAILED;
		}
		BufferedImage image = loadImage(words.get(1));
		boolean wantFound = !command.endsWith("not");
		// Only the wait commands look again, for up to WAIT_MS. The others get end = now and look
		// once.
		long end = System.currentTimeMillis() + (command.startsWith("wait") ? WAIT_MS : 0);
		Box found = findImage(image);
		if (command.startsWith("if") || command.startsWith("while")) {
			return (found != null) == wantFound ? HOLDS : NOT_HOLDS;
		}
		while ((found != null) != wantFound && System.currentTimeMillis() < end) {
			robot().delay(LOOK_MS);
			found = findImage(image);
		}
		if ((found != null) != wantFound) {
			stepError = (wantFound ? "Image not found: " : "Image found: ") + words.get(1);
			// The screen at the time of failure goes with the step to the report.
			stepCapture = robot().createScreenCapture(screen());
			boolean goOn = command.equals("verify") || command.equals("verifynot") || command.equals("waitverify");
			return goOn ? FAILED_GO_ON : FAILED;
		}
		if (ScriptLogger.isWaitOrVerifyCommand(command)) {
			return PASSED;
		}
		Box area = found;
		// Example: image found at (100,50) with "10 5 30 20" gives Box(110,55,139,74).
		if (words.size() == 6) {
			int x = found.getX() + Integer.parseInt(words.get(2));
			int y = found.getY() + Integer.parseInt(words.get(3));
			area = new Box(x, y, x + Integer.parseInt(words.get(4)) - 1, y + Integer.parseInt(words.get(5)) - 1);
		}
		if (command.equals("capture")) {
			stepCapture = capture(area);
		} else if (command.equals("region")) {
			Rectangle screen = screen();
			area.cutFrame(0, 0, screen.width, screen.height);
			// The region stays in force until a bare Region or the end of this script.
			region = area;
		} else if (command.equals("read")) {
			String text = readText(capture(area));
			if (text.length() == 0) {
				stepError = "No text read";
				return FAILED;
			}
			listener.executionLogMessage(scriptFilename, "Read: " + text, lineNo);
		} else {
			int x = area.getCenterX();
			int y = area.getCenterY();
			// Positions are taken against the found image, not the six-word area.
			if (words.size() == 4) {
				x = position(words.get(2), found.getX(), found.getWidth(), x);
				y = position(words.get(3), found.getY(), found.getHeight(), y);
			}
			mouse(command, x, y);
		}
		return PASSED;
	}

	/**
	 * A signed value is a pixel offset from the centre, an unsigned one a percentage of the size
	 */
	private static int position(String value, int start, int size, int center) {
		// "+10" gives center + 10. "25" with start 100 and size 40 gives 110.
		if (value.startsWith("+") || value.startsWith("-")) {
			return center + Integer.parseInt(value);
		}
		int percent = Integer.parseInt(value);
		if (percent < 0 || percent > 100) {
			throw new IllegalArgumentException("Not a percentage from 0 to 100: " + value);
		}
		return start + (int) (size * (percent / 100.0));
	}

	private void mouse(String command, int x, int y) throws Exception {
		Robot robot = robot();
		robot.mouseMove(x, y);
		int left = InputEvent.BUTTON1_DOWN_MASK;
		if (command.equals("dragstart")) {
			// The button stays down until dragdrop releases it.
			robot.mousePress(left);
		} else if (command.equals("dragdrop")) {
			robot.mouseRelease(left);
		} else if (!command.endsWith("mousemove")) {
			int buttons = command.equals("rightclick") ? InputEvent.BUTTON3_DOWN_MASK
					: command.equals("middleclick") ? InputEvent.BUTTON2_DOWN_MASK
					: command.equals("leftrightclick") ? left | InputEvent.BUTTON3_DOWN_MASK : left;
			int clicks = command.equals("doubleclick") ? 2 : command.equals("tripleclick") ? 3 : 1;
			for (int i = 0; i < clicks; i++) {
				robot.mousePress(buttons);
				robot.mouseRelease(buttons);
			}
		}
		// Lets the events be processed before the next step looks at the screen.
		robot.waitForIdle();
	}

	private BufferedImage capture(Box area) throws Exception {
		return robot().createScreenCapture(new Rectangle(area.getX(), area.getY(), area.getWidth(), area.getHeight()));
	}

	private File imageFile(String path) {
		// The ImageFolder parameter, when set, replaces the script folder for images.
		return resolve(path, parameters.getProperty("ImageFolder", scriptFolder));
	}

	private BufferedImage loadImage(String path) throws Exception {
		File file = imageFile(path);
		BufferedImage image = null;
		try {
			// ImageIO.read returns null when no reader fits. Both that and an exception end in the
			// same error.
			image = ImageIO.read(file);
		} catch (Exception e) {
		}
		if (image == null) {
			throw new Exception("Failed to read image: " + file.getPath());
		}
		return image;
	}

	/**
	 * Find the image on the screen, within the region when one is set
	 * @return Box - where it is on the screen, null when it isn't there
	 */
	private Box findImage(BufferedImage image) throws Exception {
		Rectangle screen = screen();
		// Box ends are inclusive, hence width - 1.
		Box area = region != null ? region : new Box(0, 0, screen.width - 1, screen.height - 1);
		Box found = findImage(image, getDerivatives(image), capture(area));
		if (found == null) {
			return null;
		}
		// Moves the result from capture coordinates to screen coordinates.
		return new Box(found.getX() + area.getX(), found.getY() + area.getY(), found.getEndX() + area.getX(), found.getEndY() + area.getY());
	}

	private List<Derivative> getDerivatives(BufferedImage image) {
		String checksum = null;
		if (derivativesCache != null) {
			CRC32 crc = new CRC32();
			// The key is the size plus a CRC over every ARGB pixel, so the same picture from
			// another file hits the same cache entry.
			for (int rgb : image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth())) {
				crc.update(new byte[] {(byte) (rgb >> 24), (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
			}
			checksum = image.getWidth() + "x" + image.getHeight() + ":" + Long.toHexString(crc.getValue());
			List<Derivative> cached = derivativesCache.getDerivatives(checksum);
			if (cached != null) {
				return cached;
			}
		}
		List<Derivative> derivatives = derivatives(image);
		if (derivativesCache != null) {
			derivativesCache.putDerivatives(checksum, derivatives);
		}
		return derivatives;
	}

	/**
	 * A Derivative for each pair of neighbouring pixels whose brightness differs by more than the
	 * threshold, the largest delta first
	 */
	static List<Derivative> derivatives(BufferedImage image) {
		int width = image.getWidth();
		int height = image.getHeight();
		int[] brightness = brightness(image);
		List<Derivative> derivatives = new ArrayList<Derivative>();
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Each pixel is paired with its right and lower neighbour only, so every pair is
				// taken once.
				Pixel pixel = new Pixel(x, y, brightness[y * width + x]);
				if (x + 1 < width) {
					addDerivative(derivatives, pixel, new Pixel(x + 1, y, brightness[y * width + x + 1]));
				}
				if (y + 1 < height) {
					addDerivative(derivatives, pixel, new Pixel(x, y + 1, brightness[(y + 1) * width + x]));
				}
			}
		}
		Collections.sort(derivatives);
		return derivatives;
	}

	private static void addDerivative(List<Derivative> derivatives, Pixel from, Pixel to) {
		int delta = Math.abs(from.getBrightness() - to.getBrightness());
		// Strictly greater: a delta of exactly 32 is not kept.
		if (delta > DERIVATIVE_THRESHOLD) {
			derivatives.add(new Derivative(from, to, delta));
		}
	}

	private static int[] brightness(BufferedImage image) {
		int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
		for (int i = 0; i < pixels.length; i++) {
			int rgb = pixels[i];
			// Plain mean of R, G and B, with alpha ignored. Example: pure red (255,0,0) gives 85.
			pixels[i] = (((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff)) / 3;
		}
		return pixels;
	}

	/**
	 * Find the image in the screen capture. A place matches when at least 90 % of the image's
	 * derivatives show there, in the same direction and with at least half their delta. The
	 * strongest are looked at first, so most places are dropped after a few looks. An image
	 * without derivatives is one flat colour: its pixels are compared.
	 * @return Box - the best place, in the capture's coordinates, or null
	 */
	static Box findImage(BufferedImage image, List<Derivative> derivatives, BufferedImage screen) {
		int width = image.getWidth();
		int height = image.getHeight();
		int screenWidth = screen.getWidth();
		// An image larger than the capture never matches.
		if (width > screenWidth || height > screen.getHeight()) {
			return null;
		}
		int n = derivatives.size();
		// Brightness for the derivatives, the pixels themselves only for an image without any
		int[] brightness = n > 0 ? brightness(screen) : null;
		int[] pixels = n == 0 ? screen.getRGB(0, 0, screenWidth, screen.getHeight(), null, 0, screenWidth) : null;
		int[] imagePixels = n == 0 ? image.getRGB(0, 0, width, height, null, 0, width) : null;
		int[] bright = new int[n];
		int[] dark = new int[n];
		int[] halfDelta = new int[n];
		for (int k = 0; k < n; k++) {
			Derivative derivative = derivatives.get(k);
			// Offsets relative to a place's top-left corner, so checking a place only adds one
			// offset.
			bright[k] = derivative.getBrightestPoint().y * screenWidth + derivative.getBrightestPoint().x;
			dark[k] = derivative.getDarkestPoint().y * screenWidth + derivative.getDarkestPoint().x;
			// The screen needs only half the contrast, and in the same direction. A delta of 100
			// needs the bright side at least 50 above the dark.
			halfDelta[k] = derivative.getDelta() / 2;
		}
		// Example: 45 derivatives allow 4 misses, so a place with 5 or more is never kept. Below
		// 10 derivatives, no miss is allowed.
		int allowed = n / 10;
		int bestMisses = allowed + 1;
		Box best = null;
		for (int y = 0; y + height <= screen.getHeight(); y++) {
			for (int x = 0; x + width <= screenWidth; x++) {
				int offset = y * screenWidth + x;
				int misses = 0;
				if (n == 0) {
					// A flat image needs every RGB value equal, alpha ignored. It stops at the
					// first difference; with bestMisses 1, only an exact place is kept.
					for (int i = 0; i < width * height && misses == 0; i++) {
						misses = ((pixels[offset + (i / width) * screenWidth + i % width] ^ imagePixels[i]) & 0xffffff) == 0 ? 0 : 1;
					}
				}
				// Counting stops once a place can't beat the best. Ties keep the first place in
				// top-to-bottom, left-to-right order.
				for (int k = 0; k < n && misses < bestMisses; k++) {
					// Two misses among the strongest ten drop the place
					if (brightness[offset + bright[k]] - brightness[offset + dark[k]] < halfDelta[k] && ++misses > 1 && k < 10) {
						misses = n + 1;
					}
				}
				if (misses < bestMisses) {
					bestMisses = misses;
					best = new Box(x, y, x + width - 1, y + height - 1);
					if (misses == 0) {
						return best;
					}
				}
			}
		}
		return best;
	}

	/**
	 * Read the text in the picture. Text and background are told apart by brightness; the
	 * characters are the runs of columns that hold text, each compared with the printable ASCII
	 * characters drawn with Java's own fonts at its size. A gap wider than a third of the text's
	 * height is a space.
	 * @return String - the text, "" when there is none
	 */
	static String readText(BufferedImage picture) {
		int width = picture.getWidth();
		int[] brightness = brightness(picture);
		long sum = 0;
		int low = 255;
		int high = 0;
		for (int b : brightness) {
			sum += b;
			low = Math.min(low, b);
			high = Math.max(high, b);
		}
		PixelStats stats = new PixelStats((double) sum / brightness.length, low, high);
		// A spread under 64 is taken as no text.
		if (stats.getHighBrightness() - stats.getLowBrightness() < 64) {
			return "";
		}
		// The background is what most of the area shows
		boolean lightBackground = stats.getAverage() > (low + high) / 2.0;
		double background = lightBackground ? high : low;
		double textBrightness = lightBackground ? low : high;
		double[] ink = new double[brightness.length];
		for (int i = 0; i < ink.length; i++) {
			// 0 at the background, 1 at the text, clamped. Example: background 230, text 20, pixel
			// 125 gives 0.5, which inkRow doesn't count as ink.
			ink[i] = Math.max(0, Math.min(1, (background - brightness[i]) / (background - textBrightness)));
		}
		List<CompareableRectangle> characters = new ArrayList<CompareableRectangle>();
		int start = -1;
		// x runs to width, so a character touching the right edge is still closed.
		for (int x = 0; x <= width; x++) {
			int top = x < width ? inkRow(ink, width, x, x + 1, true) : -1;
			if (top >= 0 && start < 0) {
				start = x;
			} else if (top < 0 && start >= 0) {
				top = inkRow(ink, width, start, x, true);
				int bottom = inkRow(ink, width, start, x, false);
				// Neighbouring columns with ink form one character, so touching characters read as
				// one.
				characters.add(new CompareableRectangle(new Rectangle(start, top, x - start, bottom - top + 1)));
				start = -1;
			}
		}
		Collections.sort(characters);
		int lineTop = Integer.MAX_VALUE;
		int lineBottom = 0;
		// Counts how many characters end at each bottom edge. The most common bottom is the
		// baseline. The array has height + 1 entries because y + height can equal the height.
		int[] bottoms = new int[picture.getHeight() + 1];
		int baseline = 0;
		for (Rectangle character : characters) {
			lineTop = Math.min(lineTop, character.y);
			lineBottom = Math.max(lineBottom, character.y + character.height);
			if (++bottoms[character.y + character.height] > bottoms[baseline]) {
				baseline = character.y + character.height;
			}
		}
		// Read once against the tallest ink, then again against the capitals' height and top that the
		// characters read tell
		double capTop = lineTop;
		// At least 1, so the division below never divides by zero.
		double capHeight = Math.max(1, baseline - lineTop);
		List<ReadChar> read = new ArrayList<ReadChar>();
		// The first pass only sets capTop and capHeight. read keeps the second pass's characters.
		for (int pass = 0; pass < 2; pass++) {
			// The pixel at the text brightness has ink 1, so there is at least one character here
			// and the medians below exist.
			double[] heights = new double[characters.size()];
			double[] tops = new double[characters.size()];
			read.clear();
			for (int i = 0; i < characters.size(); i++) {
				Rectangle character = characters.get(i);
				double[] match = new double[1];
				Glyph glyph = bestGlyph(ink, width, character, capTop, capHeight, match);
				read.add(new ReadChar(glyph.character, match[0], character));
				// Each character gives an estimate of the capital height. One 14 px tall read as a
				// glyph of 0.5 capitals gives 28.
				heights[i] = character.height / glyph.height;
				tops[i] = character.y - glyph.top * heights[i];
			}
			Arrays.sort(heights);
			Arrays.sort(tops);
			// Medians, so a few misread characters don't move the estimate.
			capHeight = heights[heights.length / 2];
			capTop = tops[tops.length / 2];
		}
		StringBuffer text = new StringBuffer();
		Rectangle previous = null;
		for (ReadChar readChar : read) {
			Rectangle character = readChar.getRectangle();
			if (previous != null && character.x - previous.x - previous.width > (lineBottom - lineTop) / 3.0) {
				text.append(' ');
			}
			text.append(readChar.getCharacter());
			previous = character;
		}
		return text.toString();
	}

	/**
	 * @return int - the first (or, with fromTop false, the last) row with text between the columns, -1 for none
	 */
	private static int inkRow(double[] ink, int width, int fromX, int toX, boolean fromTop) {
		int height = ink.length / width;
		for (int i = 0; i < height; i++) {
			int y = fromTop ? i : height - 1 - i;
			for (int x = fromX; x < toX; x++) {
				if (ink[y * width + x] > 0.5) {
					return y;
				}
			}
		}
		return -1;
	}

	/**
	 * The best match among the glyphs: the shape drawn at the character's size, then its place and
	 * size against the capitals
	 * @param match - gets how well the shape matched, from 0 to 1
	 */
	private static Glyph bestGlyph(double[] ink, int width, Rectangle character, double capTop, double capHeight, double[] match) {
		double top = (character.y - capTop) / capHeight;
		double height = character.height / capHeight;
		double characterWidth = character.width / capHeight;
		Glyph best = null;
		double bestScore = -Double.MAX_VALUE;
		for (Glyph glyph : glyphs()) {
			BufferedImage drawn = glyph.draw(character.height);
			int difference = 0;
			for (int y = 0; y < character.height; y++) {
				for (int x = 0; x < character.width; x++) {
					// Nearest-neighbour scaling of the drawn glyph to the character's box. A blue
					// value under 128 counts as ink.
					boolean glyphInk = (drawn.getRGB(x * drawn.getWidth() / character.width, y * drawn.getHeight() / character.height) & 0xff) < 128;
					if (glyphInk != ink[(character.y + y) * width + character.x + x] > 0.5) {
						difference++;
					}
				}
			}
			double shapeMatch = 1 - difference / (double) (character.width * character.height);
			// Top, height and width are all in capital heights. Shapes that match alike are told
			// apart by where they sit and how big they are.
			double score = shapeMatch - 0.5 * (Math.abs(top - glyph.top) + Math.abs(height - glyph.height) + Math.abs(characterWidth - glyph.width));
			if (score > bestScore) {
				bestScore = score;
				match[0] = shapeMatch;
				best = glyph;
			}
		}
		return best;
	}

	private static List<Glyph> glyphs = null;

	/**
	 * Built once and shared by every runner: 3 families × 2 styles × 94 characters gives 564
	 * glyphs.
	 */
	private static synchronized List<Glyph> glyphs() {
		if (glyphs == null) {
			glyphs = new ArrayList<Glyph>();
			for (String family : new String[] {Font.DIALOG, Font.SERIF, Font.MONOSPACED}) {
				for (int style : new int[] {Font.PLAIN, Font.BOLD}) {
					Font font = new Font(family, style, 48);
					// 'H' gives each font its capital top and height.
					Glyph capital = new Glyph('H', font, null);
					// 33 to 126 leaves out the space; spaces come only from gaps.
					for (char c = 33; c < 127; c++) {
						glyphs.add(new Glyph(c, font, capital));
					}
				}
			}
		}
		return glyphs;
	}

	/**
	 * A printable character drawn in memory, with its place and size against the capitals
	 */
	private static class Glyph {
		private char character;
		private Font font;
		private Rectangle box;
		private double top;
		private double height;
		private double width;
		private Hashtable<Integer, BufferedImage> drawings = new Hashtable<Integer, BufferedImage>();

		Glyph(char character, Font font, Glyph capital) {
			this.character = character;
			this.font = font;
			box = new Rectangle();
			draw(character, font, box);
			// With no capital, the glyph measures against itself, so 'H' gets top 0 and height 1.
			Rectangle cap = capital == null ? box : capital.box;
			top = (box.y - cap.y) / (double) cap.height;
			height = box.height / (double) cap.height;
			width = box.width / (double) cap.height;
		}

		/**
		 * @return BufferedImage - the glyph's ink, black on white, drawn at the given height in pixels
		 */
		synchronized BufferedImage draw(int pixelHeight) {
			BufferedImage drawing = drawings.get(pixelHeight);
			if (drawing == null) {
				// Scales the font so the ink is about pixelHeight tall. Ink 34 px at 48 pt with
				// pixelHeight 17 gives 24 pt.
				drawing = draw(character, font.deriveFont(48f * pixelHeight / box.height), new Rectangle());
				drawings.put(pixelHeight, drawing);
			}
			return drawing;
		}

		/**
		 * @param box - set to where the ink is, against the baseline at y = 2 * size
		 * @return BufferedImage - the part of the drawing that holds ink
		 */
		private static BufferedImage draw(char character, Font font, Rectangle box) {
			int size = (int) font.getSize2D() + 1;
			// Three sizes square, with the baseline at 2 * size, leaves room for tall ink above
			// and descenders below.
			BufferedImage image = new BufferedImage(3 * size, 3 * size, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, 3 * size, 3 * size);
			g.setColor(Color.BLACK);
			g.setFont(font);
			g.drawString(String.valueOf(character), size / 2, 2 * size);
			g.dispose();
			double[] ink = new double[9 * size * size];
			for (int i = 0; i < ink.length; i++) {
				ink[i] = (image.getRGB(i % (3 * size), i / (3 * size)) & 0xff) < 128 ? 1 : 0;
			}
			int left = 0;
			// left stops at the last column and right never passes left, so a glyph with no ink
			// still gives a one-pixel box.
			while (left < 3 * size - 1 && inkRow(ink, 3 * size, left, left + 1, true) < 0) {
				left++;
			}
			int right = 3 * size - 1;
			while (right > left && inkRow(ink, 3 * size, right, right + 1, true) < 0) {
				right--;
			}
			// max(0, ...) keeps the box inside the image when no row has ink (-1).
			int top = Math.max(0, inkRow(ink, 3 * size, left, right + 1, true));
			int bottom = Math.max(top, inkRow(ink, 3 * size, left, right + 1, false));
			box.setBounds(left, top, right - left + 1, bottom - top + 1);
			return image.getSubimage(left, top, right - left + 1, bottom - top + 1);
		}
	}
}
