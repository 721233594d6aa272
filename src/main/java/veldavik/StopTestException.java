/*
 * Checked exception whose message describes why a test is being stopped.
 */
package veldavik;

/**
 * Stop test event.
 */

public class StopTestException extends Exception
{
  public StopTestException(String message)
  {
    super(message);
  }
}
