/*
 * Callback contract through which script execution reports step results, log messages and errors,
 * and the start, failure, completion, stop or recovery of a script, each tagged with its filename.
 */
package veldavik;

import java.awt.image.BufferedImage;

public interface ScriptRunnerInterface
{
  public void stepExecutionStatus(String scriptFilename, String message, int lineNo, boolean passed,
      BufferedImage capture);

  public void executionLogMessage(String scriptFilename, String message, int lineNo);

  public void errorLogMessage(String scriptFilename, String message, int lineNo);

  public void scriptStarted(String scriptFilename);

  public void scriptFailed(String scriptFilename);

  public void scriptCompleted(String scriptFilename);

  public void scriptStopped(String scriptFilename);

  public void recover(String scriptFilename);
}
