/*
 * Keeps the identity and timing of one script step with every duration recorded for it, and
 * reports their count, minimum, maximum and integer average. Steps sort case-insensitively by
 * script filename, then by step text.
 */
package veldavik;

import java.util.ArrayList;
import java.util.List;

/**
 * Automation script step statistics.
 * 
 */

public class StepStat implements Comparable<StepStat>
{
  private String scriptPath = null;
  private String scriptFilename = null;
  private String step = null;
  private String date = null;
  private String time = null;
  private List<Long> durations = new ArrayList<Long>();

  public StepStat(String scriptPath, String scriptFilename, String step, String date, String time, long duration)
  {
    this.scriptPath = scriptPath;
    this.scriptFilename = scriptFilename;
    this.step = step;
    this.date = date;
    this.time = time;

    // Seeding the list here guarantees at least one duration, since nothing removes any, so the
    // min, max and average never see an empty list.
    durations.add(duration);
  }

  public String getScriptPath()
  {
    return scriptPath;
  }

  public void setScriptPath(String scriptPath)
  {
    this.scriptPath = scriptPath;
  }

  public String getStep()
  {
    return step;
  }

  public void setStep(String step)
  {
    this.step = step;
  }

  public String getDate()
  {
    return date;
  }

  public void setDate(String date)
  {
    this.date = date;
  }

  public String getTime()
  {
    return time;
  }

  public void setTime(String time)
  {
    this.time = time;
  }

  public int getNoDurations()
  {
    return durations.size();
  }

  public long getMinDuration()
  {
    // The first duration is the starting candidate, which the loop then compares again harmlessly.
    long min = durations.get(0);
    for (long duration : durations)
    {
      if (duration < min)
      {
        min = duration;
      }
    }
    return min;
  }

  public long getMaxDuration()
  {
    long max = durations.get(0);
    for (long duration : durations)
    {
      if (duration > max)
      {
        max = duration;
      }
    }
    return max;
  }

  public long getAverageDuration()
  {
    long total = 0;
    for (long duration : durations)
    {
      total += duration;
    }
    // Integer division truncates: durations 3, 4 and 4 give 11 / 3 = 3.
    return total / durations.size();
  }

  public void addDuration(long duration)
  {
    durations.add(duration);
  }

  public String getScriptFilename()
  {
    return scriptFilename;
  }

  public void setScriptFilename(String scriptFilename)
  {
    this.scriptFilename = scriptFilename;
  }

  @Override
  public int compareTo(StepStat compareTo)
  {
    int compareFilename = scriptFilename.toLowerCase().compareTo(compareTo.getScriptFilename().toLowerCase());
    if (compareFilename != 0)
    {
      return compareFilename;
    }
    // Only reached on equal filenames; for example in the same script "Click OK" sorts before
    // "click save" because case is ignored.
    return step.toLowerCase().compareTo(compareTo.getStep().toLowerCase());
  }
}
