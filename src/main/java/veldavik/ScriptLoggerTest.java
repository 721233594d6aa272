/*
 * Records the last error message and line number reported through errorLogMessage, and turns a
 * script failure into a JUnit assertion failure that cites them. scriptStarted, scriptCompleted
 * and scriptStopped reset that record, so an error left over from an earlier script is not
 * reported against a later one. Step status, execution messages and recover are ignored.
 */
package veldavik;

import java.awt.image.BufferedImage;

import org.junit.Assert;

/**
 * A simple implementation of the ScriptRunner logging output methods to create
 * JUnit tests if used by ScriptRunner.
 * 
 */

public class ScriptLoggerTest implements ScriptRunnerInterface
{
  private String errorMessage = null;
  private int errorLineNo = 0;

  public ScriptLoggerTest()
  {
  }

  @Override
  public void stepExecutionStatus(String scriptFilename, String message, int lineNo, boolean passed,
      BufferedImage capture)
  {
  }

  @Override
  public void recover(String scriptFilename)
  {
  }

  @Override
  public void executionLogMessage(String scriptFilename, String message, int lineNo)
  {
  }

  @Override
  public void errorLogMessage(String scriptFilename, String message, int lineNo)
  {
    // A later error overwrites an earlier one, so only the last error logged before scriptFailed
    // appears in the failure.
    errorMessage = message;
    errorLineNo = lineNo;
  }

  @Override
  public void scriptStarted(String scriptFilename)
  {
    errorMessage = null;
    errorLineNo = 0;
  }

  @Override
  public void scriptFailed(String scriptFilename)
  {
    // When no error was logged since the last reset, the failure message names only the script.
    if (errorMessage != null)
    {
      Assert.fail(new StringBuilder().append("Script: \"").append(scriptFilename).append("\", Line: ")
          .append(errorLineNo).append(", Message: \"").append(errorMessage).append("\"").toString());
    }
    else
    {
      Assert.fail(new StringBuilder().append("Script: \"").append(scriptFilename).append("\"").toString());
    }
  }

  @Override
  public void scriptCompleted(String scriptFilename)
  {
    errorMessage = null;
    errorLineNo = 0;
  }

  @Override
  public void scriptStopped(String scriptFilename)
  {
    errorMessage = null;
    errorLineNo = 0;
  }
}
