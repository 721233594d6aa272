/*
 * Accumulates pass and fail counts and the run history of one script from TestStat records, and
 * orders scripts case-insensitively by filename. Each record added through addTestStat is appended
 * and also decides the latest-result flag.
 */
package veldavik;

import java.util.ArrayList;
import java.util.List;

/**
 * Automation script run statistics.
 * 
 */

public class ScriptStat implements Comparable<ScriptStat>
{
  private String scriptFilename = null;
  private String scriptFilenameLowercase = null;
  private int noTestsPassed = 0;
  private int noTestsFailed = 0;
  private List<TestStat> testHistory = new ArrayList<TestStat>();
  private boolean latestTestPassed = false;

  public ScriptStat(String scriptFilename)
  {
    this.scriptFilename = scriptFilename;
    // The lowercase copy lets compareTo avoid lowercasing on every comparison; setScriptFilename
    // keeps both in step, and a null name throws here.
    scriptFilenameLowercase = scriptFilename.toLowerCase();
  }

  public void addTestStat(TestStat testStat)
  {
    testHistory.add(testStat);

    // Any failed item makes the whole test count as failed, and only zero failures counts as
    // passed.
    if (testStat.getNoFailed() > 0)
    {
      noTestsFailed++;
      latestTestPassed = false;
    }
    else
    {
      noTestsPassed++;
      latestTestPassed = true;
    }
  }

  public List<TestStat> getTestStatHistory()
  {
    // Returns the internal list itself, so changes made by a caller alter this history.
    return testHistory;
  }

  public String getScriptFilename()
  {
    return scriptFilename;
  }

  public void setScriptFilename(String scriptFilename)
  {
    this.scriptFilename = scriptFilename;
    scriptFilenameLowercase = scriptFilename.toLowerCase();
  }

  public int getNoTests()
  {
    return noTestsPassed + noTestsFailed;
  }

  public int getNoTestsPassed()
  {
    return noTestsPassed;
  }

  public int getNoTestsFailed()
  {
    return noTestsFailed;
  }

  @Override
  public int compareTo(ScriptStat compareToScriptStat)
  {
    return getScriptFilenameLowercase().compareTo(compareToScriptStat.getScriptFilenameLowercase());
  }

  public boolean isLatestTestPassed()
  {
    return latestTestPassed;
  }

  public void setLatestTestPassed(boolean latestTestPassed)
  {
    this.latestTestPassed = latestTestPassed;
  }

  public String getScriptFilenameLowercase()
  {
    return scriptFilenameLowercase;
  }
}
