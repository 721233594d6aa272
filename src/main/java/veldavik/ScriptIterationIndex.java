package veldavik;

import java.util.Hashtable;

/**
 * The ScriptIterationIndex class contains methods to update and query script
 * execution iteration indexes per script. For example, before a script is run
 * add() is called to add it as the first entry in ScriptIterationIndex. If the
 * same script plays again, add() is called again to bump the iteration index to
 * 2. Each script filename maintains its own iteration index.
 * 
 */

public class ScriptIterationIndex
{
  /**
   * Keys match exactly, so differing case or path spelling counts as separate scripts. Hashtable
   * rejects null keys, so a null filename throws NullPointerException.
   */
  private Hashtable<String, Integer> scriptIterationIndex = new Hashtable<String, Integer>();

  public ScriptIterationIndex()
  {
  }

  /**
   * Add a new or update an existing script iteration index. 1 ~ new script 2 ~
   * script run 2 times 3 ~ script run 3 times
   * 
   * @param scriptFilename
   *          Script to update index for.
   * @return Current iteration index for the loaded script.
   */

  public int add(String scriptFilename)
  {
    Integer iterationIndex = scriptIterationIndex.get(scriptFilename);
    if (iterationIndex == null)
    {
      // The first run stores 1, so a stored index is never below 1.
      scriptIterationIndex.put(scriptFilename, 1);
      return 1;
    }
    scriptIterationIndex.put(scriptFilename, iterationIndex + 1);
    return iterationIndex + 1;
  }

  /**
   * Get the index of the specified script.
   * 
   * @param scriptFilename
   *          Script to get index for.
   * @return Index of the specified script, 0 if it has not been added.
   */

  public int getIndexOf(String scriptFilename)
  {
    Integer iterationIndex = scriptIterationIndex.get(scriptFilename);
    if (iterationIndex == null)
    {
      // 0 can only mean the script was never added, since add() stores at least 1.
      return 0;
    }
    return iterationIndex;
  }
}
