package veldavik;

import org.junit.Test;

/**
 * Use ScriptRunner in developer JUnit style automation scripts.
 * Target script is CalculatorDemo.txt.
 * 
 */

public class ScriptRunnerTest
{
  public ScriptRunnerTest()
  {
  }

  @Test
  public void test()
  {
    // Script failures reach JUnit through ScriptLoggerTest.scriptFailed.
    ScriptRunner scriptRunner = new ScriptRunner(new ScriptLoggerTest());
    scriptRunner.setDerivativesCache(new DerivativesCache());
    // Absolute paths; the images and script must exist at these locations.
    scriptRunner.setParameter("ImageFolder", "C:/VeldaVik/images");
    scriptRunner.runScript("C:/VeldaVik/scripts/CalculatorDemo.txt");
  }
}
