/*
 * Command-line entry point: runs the arguments as a script through a ScriptRunner with a logger
 * and a derivatives cache, and exits with status 1 on failure.
 */
package veldavik;

/**
 * Contains the main method of the application.
 */
public class VeldaVik {

	public VeldaVik(String[] args) {

		ScriptRunner scriptRunner = new ScriptRunner(new ScriptLogger());
		scriptRunner.setDerivativesCache(new DerivativesCache());

		if (!scriptRunner.runScript(args))
			System.exit(1);
	}


	public static void main(final String[] args) {
		new VeldaVik(args);
	}
}
