/*
 * Window of icon buttons, one per row of a CSV file, each of which runs its script on a background
 * thread through one shared ScriptRunner. The window size is loaded from a properties file at
 * startup and written back when the window closes, which then exits the process or only hides the
 * window, depending on exitOnClose. Clicks hand the script path to the new thread through the
 * scriptPath field.
 */
package veldavik;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

public class VeldaVikLaunchpad {

	private JFrame mainFrame;
	private ScriptRunner scriptRunner;
	private String scriptPath = null;
	private Properties properties;
	/**
	 * When true, closing the window ends the process with status 0; when false, it only hides the
	 * window.
	 */
	private boolean exitOnClose = true;
	private String propertiesFilename = null;

	public VeldaVikLaunchpad(String launchpadTitle, String propertiesFilename, String csvFilename) {

		this.propertiesFilename = propertiesFilename;

		scriptRunner = new ScriptRunner(new ScriptLogger());
		scriptRunner.setDerivativesCache(new DerivativesCache());

		// A missing or unreadable properties file is ignored and leaves the properties empty, so
		// the size falls back to 420 by 420.
		try {
			// Retrive last size of application
			properties = new Properties();
			try (FileInputStream in = new FileInputStream(propertiesFilename)) {
				properties.load(in);
			}
		} catch (Exception e) {
		}

		mainFrame = new JFrame(launchpadTitle);
		mainFrame.setLayout(new FlowLayout());
		mainFrame.getContentPane().setBackground(Color.BLACK);
		mainFrame.getContentPane().setForeground(Color.WHITE);

		// Each CSV row gives title, script and image keys, with defaults when absent; any failure
		// shows one message and keeps the buttons added so far.
		try {
			CSVReader csvReader = new CSVReader(csvFilename);

			while (csvReader.hasNext()) {
				Properties parameters = csvReader.next();

				String title = parameters.getProperty("title", "No title");
				String script = parameters.getProperty("script", "No script");
				String image = parameters.getProperty("image", "No image");


				mainFrame.add(createButton(title, image, script));
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(mainFrame, "Failed to read " + csvFilename);
		}


		// Non-numeric stored sizes make parseInt throw NumberFormatException out of the
		// constructor.
		int width = Integer.parseInt(properties.getProperty("width", "420"));
		int height = Integer.parseInt(properties.getProperty("height", "420"));
		mainFrame.setSize(width, height);
		mainFrame.setVisible(true);

		mainFrame.addWindowListener(new WindowEventHandler());
	}


	/**
	 * The file names are relative, so they resolve against the working directory.
	 */
	public static void main(final String[] args) {
		new VeldaVikLaunchpad("VeldaVik Launchpad", "launchpad.properties", "launchpad.csv");
	}


	class WindowEventHandler extends WindowAdapter {

		public void windowClosing(WindowEvent e) {

			int width = (int) mainFrame.getSize().getWidth();
			int height = (int) mainFrame.getSize().getHeight();
			properties.setProperty("width", Integer.toString(width));
			properties.setProperty("height", Integer.toString(height));

			// Write failures are ignored, so the size is simply not saved.
			try (FileOutputStream out = new FileOutputStream(propertiesFilename)) {
				properties.store(out, null);
			} catch (Exception e1) {
			}

			// What do we want to happen? Exit or stop visible
			if (exitOnClose) {
				// if exit then do it
				System.exit(0);
			} else {
				// if not exit then make the dialog invisible
				mainFrame.setVisible(false);
			}
		}
	}

	/**
	 * The button is transparent, with its text under the icon, and is not focusable; a missing
	 * icon file still gives a button with text.
	 */
	private JButton createButton(String text, String iconPath, final String script) {
		JButton button = new JButton(text, new ImageIcon(iconPath));
		button.setVerticalTextPosition(SwingConstants.BOTTOM);
		button.setHorizontalTextPosition(SwingConstants.CENTER);
		button.setOpaque(false);
		button.setContentAreaFilled(false);
		button.setBorderPainted(false);

		button.setFocusable(false);
		button.setForeground(Color.WHITE);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// scriptPath is set just before the thread object is built, and its field
				// initializer copies the value, so each click keeps its own script.
				scriptPath = script;
				Thread runner = new RunnerThread();
				runner.start();
			}
		});
		return button;
	}

	class RunnerThread extends Thread {
		// The clicked script is taken when the button is clicked, and runs wait for each other
		private String script = scriptPath;

		public void run() {
			String[] args = new String[1];
			args[0] = script;
			// Locking on the one ScriptRunner lets only one script run at a time across clicks,
			// and later clicks block until it is free.
			synchronized (scriptRunner) {
				scriptRunner.runScript(args);
			}
		}
	}


	public boolean isExitOnClose() {
		return exitOnClose;
	}


	public void setExitOnClose(boolean exitOnClose) {
		this.exitOnClose = exitOnClose;
	}
}
