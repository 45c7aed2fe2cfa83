package beldetia.util;

/** Easy processing of command line parameters.
*/
public class CmdLine
{
  /** Thrown when the parameter is not found or is bad
   */
  public static class CmdLineException extends RuntimeException
  {
    private final CmdLine cmdLine;

    public CmdLineException (CmdLine cmdLine)
    {
      super("An error occured in CmdLine");
      this.cmdLine = cmdLine;
    }

    public CmdLineException (CmdLine cmdLine, String msg)
    {
      super(msg);
      this.cmdLine = cmdLine;
    }
  }

  // Data members
  // --------------------------------------------------------------------------
  /** Command line parameters received from the main() function
  */
  private String[] args = null;

  /** Hash for available/used parameters
  */
  private int[] paramCount = null;

  /**
   * Stack of search windows indexed by lockPointer. Slot 0 always spans the whole argument list,
   * and there is room for four nested locks on top of it. Each window is half-open: blockBegin is
   * included and blockEnd is not.
   */
  private int[] blockBegin = null;
  private int[] blockEnd = null;
  private int lockPointer = 0;
  // --------------------------------------------------------------------------
  // Public functions
  /** Saves command line parameters as parameters array.
  */
  public CmdLine (String[] args)
  {
    this.args = args;
    // -1 marks an argument as not yet consumed. The searches and getUnused only look at entries
    // still holding -1.
    paramCount = new int[args.length];
    for (int i=0; i < args.length; i++)
      paramCount[i] = -1;

    blockBegin = new int[5];
    blockEnd = new int[5];
    blockBegin[lockPointer] = 0;
    blockEnd[lockPointer] = args.length;
  }

  public boolean isEmpty()
  {
    return args.length == 0;
  }

  /**
   * Pushes a window that starts at the first unused occurrence of the flag and ends before its
   * next unused occurrence, or at the enclosing window's end. For example, with args "-a x -a y"
   * and the full window locked on 'a', the new window is [0,2). When the flag is absent, nothing
   * is pushed and false is returned.
   */
  public boolean lockDynamicBlock (char shortForm, String longForm)
  {
    int first = findFirst(shortForm, longForm);
    if (first != -1)
    {
      int next = findBehind(shortForm, longForm, first+1);
      blockBegin[++lockPointer] = first;
      blockEnd[lockPointer] = (next != -1) ? next : blockEnd[lockPointer - 1];
    }
    return first != -1;
  }
  /**
   * Pops one window, so it should follow only a lock call that returned true.
   */
  public void unlockDynamicBlock ()
  {
    lockPointer--;
  }
  /** If args[pos] is not a parameter, it returns null, and in other case it
   *  returns the selected file name.
   */
  public String getFileName (int pos) throws CmdLineException
  {
    if (pos >= args.length)
      throw new CmdLineException(this, "Position out of range");

    if (!isParam(pos))
      return null;

    // Marks the argument as consumed with zero following values.
    paramCount[pos] = 0;
    return args[pos];
  }
  /** If args[pos] is not a parameter, it returns null, and in other cases it
      returns the selected command
   */
  public String getCommand (int pos) throws CmdLineException
  {
    if (pos >= args.length)
      throw new CmdLineException(this, "Position out of range");

    if (!isParam(pos))
      return null;

    int pc;
    // Counts the consecutive non-flag arguments after pos. Counting stops at the next argument
    // starting with '-' or at the end.
    for (pc=0; pos+pc+1<args.length && isParam(pos+pc+1); pc++) { }
    paramCount[pos] = pc;
    return args[pos];
  }
  /** Returns the given string (need only to use parameters registry)
   */
  public String getString (int pos) throws CmdLineException
  {
    if (pos >= args.length)
      throw new CmdLineException(this, "Position out of range");

    paramCount[pos] = 0;
    return args[pos];
  }
  /** Returns int value of the given string
   *  Throws CmdLineException if not an integer
   */
  public int getInt (int pos) throws CmdLineException
  {
    if (pos >= args.length)
      throw new CmdLineException(this, "Position out of range");

    // The argument is marked consumed before parsing, so an unparsable value still counts as used.
    // The message adds 1 to pos so the argument number is 1-based: pos 0 is reported as argument
    // 1.
    paramCount[pos] = 0;
    try {
      return Integer.parseInt( args[pos] );
    }
    catch (NumberFormatException nfe) {
      throw new CmdLineException(this,
        "Incorrect value " + args[pos] + " in argument " + (pos + 1) + ", should be integer");
    }
  }
  /** Returns double value of the given string
   *  Throws CmdLineException if not a double value
   */
  public double getDouble (int pos) throws CmdLineException
  {
    if (pos >= args.length)
      throw new CmdLineException(this, "Position out of range");

    paramCount[pos] = 0;
    try {
      return Double.parseDouble( args[pos] );
    }
    catch (NumberFormatException nfe) {
      throw new CmdLineException(this,
        "Incorrect value " + args[pos] + " in argument " + (pos + 1) + ", should be double");
    }
  }
  /** Returns float value of the given string
   *  Throws CmdLineException if not a float value
   */
  public float getFloat (int pos) throws CmdLineException
  {
    if (pos >= args.length)
      throw new CmdLineException(this, "Position out of range");

    paramCount[pos] = 0;
    try {
      return Float.parseFloat( args[pos] );
    }
    catch (NumberFormatException nfe) {
      throw new CmdLineException(this,
        "Incorrect value " + args[pos] + " in argument " + (pos + 1) + ", should be float");
    }
  }
  /** Gets a string value from the command line. Examples:
   *     java SampleJob -f value1 .. ok, returns value1
   *     java SampleJob -f        .. not ok, returns null
   */
  public String getParamString (char shortForm, String longForm)
  {
    // Requires exactly one value after the flag, and that value sits at p+1.
    int p = find(shortForm, longForm, 1, 1);
    if (p == -1)
      return null;
    return args[p+1];
  }
  /** Returns first parameter that is not yet used
   */
  public String getUnused ()
  {
    // Resets to the base window, dropping any locked blocks, so the scan covers every argument.
    lockPointer = 0;
    for (int i = blockBegin[lockPointer]; i < blockEnd[lockPointer]; i++)
      if (paramCount[i] == -1)
      {
        paramCount[i] = 0;
        return args[i];
      }
    return null;
  }
  /** Returns the count of the flag in the command line.
   * If a flag is used twice (-lp -l) then it function returns 2
   */
  public int countFlag (char shortForm, String longForm)
  {
    int counter = 0;

    // Counts only unused occurrences inside the current window and marks none of them as used.
    for (int pos = findFirst(shortForm, longForm); pos != -1;
      pos = findBehind(shortForm, longForm, pos+1))
      counter++;

    return counter;
  }
  /** Returns the number of values that follows the given flag.
   *  Must be used after searching for a flag with find() or exists()
   */
  public int getParamCount (int pos)
  {
    if (pos >= args.length)
      throw new CmdLineException(this, "Position out of range");

    // Returns -1 for an argument that no lookup has consumed yet.
    return paramCount[pos];
  }
  /** Returns the position of a switch in the command line.
   * Pay attention to the characteristics of the parameters:
   *   - short form or long form
   *   - for short form there is a given number of parameters that follow the flag
   *     or a range: min - max
   * -1 -> any number of parameters
   */
  public int find (char shortForm, String longForm)
  {
    // Only the flag is consumed. Its values stay unused and getUnused can still return them.
    int pos = findFirst(shortForm, longForm);
    if (pos != -1)
      paramCount[pos] = 0;    //.. select the current switch;  number of params is non-important

    return pos;
  }

  public int find (char shortForm, String longForm, int minParamCount, int maxParamCount)
  {
    // -1 means no upper limit. args.length is enough because there can never be more values than
    // that.
    if (maxParamCount == -1)
      maxParamCount = args.length;

    int pos = findFirst(shortForm, longForm);
    while (pos != -1) {

        // number of existing parameters until the next flag
        int pc = 0;
        // Counts at most maxParamCount values. Any further values stay unused.
        for (; pc < maxParamCount && isParam(pos+1+pc); pc++) { }

        if (minParamCount > pc || pc > maxParamCount)
        {
            // Too few values here, so the next unused occurrence of the same flag is tried.
            pos = findBehind(shortForm, longForm, pos+1);
        }
        else
        {
            // Records the value count on the flag and consumes each value, so getUnused skips them
            // later.
            paramCount[pos] = pc;
            for (int pi = 0; pi < pc; pi++)
                paramCount[pos+1+pi] = 0;
            break;
        }
    }
    return pos;
  }

  public int find (char shortForm, String longForm, int paramCount)
  {
    return find(shortForm, longForm, paramCount, paramCount);
  }

  /** Tests the existence of a switch.
   * - long form
   * - short form
   */
  public boolean exists (char shortForm, String longForm)
  {
    return findFirst(shortForm, longForm) != -1;
  }
  /** Tests if the first parameter matches to the given flag.
   * - long form
   * - short form
   */
  public boolean flagEqual (int pos, char shortForm, String longForm)
  {
    if (pos >= args.length)
      throw new CmdLineException(this, "Position out of range");

    // The short form matches only a two-character argument such as "-f". The long form needs "--"
    // followed by exactly longForm.
    if (args[pos].length() < 2 || args[pos].charAt(0) != '-')
      return false;
    else
    if (args[pos].charAt(1) == shortForm && args[pos].length() == 2)
      return true;
    else
    if (args[pos].charAt(1) == '-'
        && args[pos].length() == longForm.length()+2
        && args[pos].regionMatches(2, longForm, 0, longForm.length()) )
      return true;
    else
      return false;
  }

  // Private functions
  // --------------------------------------------------------------------------
  /** Checks if a string is a command parameter or a simple string.
   *  It checks, whether pos args[] contains the character '-' at the first position.
   */
  private boolean isParam (int pos)
  {
    // Positions past the end count as non-values, which ends the counting loops.
    if (pos >= args.length)
      return false;

    return args[pos].charAt(0) != '-';
  }
  /** Returns the position of the first appearance of the given flag within the
   *  open block. If there is none then it returns -1.
   */
  private int findFirst (char shortForm, String longForm)
  {
    // Consumed arguments are skipped, so a flag already taken by find() is not found again.
    for (int i = blockBegin[lockPointer]; i < blockEnd[lockPointer]; i++)
      if (paramCount[i] == -1)
        if (flagEqual(i, shortForm, longForm))
          return i;

    return -1;
  }
  private int findBehind (char shortForm, String longForm, int behind)
  {
    // Starts at behind instead of blockBegin, but stays within the current window's end.
    for (int i = behind; i < blockEnd[lockPointer]; i++)
      if (paramCount[i] == -1)
        if (flagEqual(i, shortForm, longForm))
          return i;

    return -1;
  }
}
