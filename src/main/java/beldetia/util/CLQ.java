package beldetia.util;

import java.util.Arrays;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * A support class to process command line arguments, making it
 * easier to select the command line arguments from a
 * <code>String</code> array passed to the program.
 */
public class CLQ {

  boolean[] used;
  String[] args;
  Properties prop;

  /**
   * A single parameter of a command line argument list.
   */
  public static class Parameter
  {
    /**
     * data[0] is the parameter name and the rest are its fields; a positional parameter has an
     * empty name.
     */
    String[] data = null;

    protected Parameter(String[] data,Properties prop,String propname, boolean save) {
      this.data = data;

      if (save) {
        String pr = "";
        // Stores only the fields after the name, joined with single spaces, so readProperty can
        // split them back into tokens.
        for (int i=1;i<data.length;i++)
          pr += data[i]+(i<data.length-1 ? " " : "");
        prop.setProperty(propname,pr);
      }
    }

    /**
     * Returns the size of the parameter.
     * Its value is the number of the fields after the name.
     * For example <code>-n 100 1.8</code> will give 2.
     */
    public int size() {return data.length-1;}

    /**
     * Returns the name of the parameter.
     * For example <code>-n 10 0.5</code> will return "-n".
     * @return name of parameter
     */
    public String name() {return data[0];}

    /**
     * Returns an <code>integer</code> value from the parameter.
     * For example if the parameter is <code>-n 500</code>,
     * this method will return 500.
     * @return <code>integer</code> represented by the parameter
     */
    public int getInt() throws ArgumentException {
      return getInt(0);
    }

    /**
     * Returns a <code>double</code> value from the parameter.
     * For example if the parameter is <code>-x 0.05</code>,
     * this method will return 0.05.
     * @return <code>double</code> represented by the parameter
     */
    public double getDouble() throws ArgumentException {
      return getDouble(0);
    }

    /**
     * Returns a <code>String</code> value from the parameter.
     * For example if the parameter is <code>foo.txt</code>,
     * this method will return "foo.txt".
     * @return <code>String</code> represented by the parameter
     */
    public String getString() throws ArgumentException {
      return getString(0);
    }

    /**
     * Returns an <code>integer</code> value from the parameter's
     * <code>element</code>th field.
     * For example if the parameter is <code>-m 100 2</code>,
     * <code>getInt(1)</code> will return 2.
     * @return <code>integer</code> represented by the <code>element</code>th
     * field of the parameter
     * @param element index of the field
     */
    public int getInt(int element) throws ArgumentException {
      int i = 0;
      try {
        // Field indices are offset by one to skip the name; a missing field or a non-number both
        // become ArgumentException.
        i = Integer.parseInt(data[element+1]);
      }
      catch (Exception exc) {
        throw new ArgumentException("Error parsing "+name());
      }
      return i;
    }

    /**
     * Returns a <code>double</code> value from the parameter's
     * <code>element</code>th field.
     * For example if the parameter is <code>0.05 2.5</code>,
     * <code>getDouble(1)</code> will return 2.5.
     * @return <code>double</code> represented by the <code>element</code>th
     * field of the parameter
     * @param element index of the field
     */
    public double getDouble(int element) throws ArgumentException {
      double d = 0;
      try {
        d = Double.parseDouble(data[element+1]);
      }
      catch (Exception exc) {
        throw new ArgumentException("Error parsing "+name());
      }
      return d;
    }

    /**
     * Returns a <code>String</code> value from the parameter's
     * <code>element</code>th field.
     * For example if the parameter is <code>foo 23 bar</code>,
     * <code>getString(2)</code> will return "bar".
     * @return <code>String</code> represented by the <code>element</code>th
     * field of the parameter
     * @param element index of the field
     */
    public String getString(int element) throws ArgumentException {
      String s = "";
      try {
        s = data[element+1];
      }
      catch (Exception exc) {
        throw new ArgumentException("Error parsing "+name());
      }
      return s;
    }
  }

  /**
   * Command line arguments can be read from the <code>String</code> array
   * <code>args</code>. <br>
   * Default values missing from the command line arguments can
   * be read from a <code>Properties</code> object.
   * @param args the command line arguments
   * @param prop the <code>Properties</code> object from which default values
   * are read when there is no needed parameter in the command line arguments
   */
  public CLQ(String[] args, Properties prop) {
    this.args = args;
    this.prop = prop;

    used = new boolean[args.length];
    for (int i=0;i<used.length;i++) used[i] = false;
  }

  /**
   * Looks for two different "names" of the parameter or its default value
   * in the <code>Properties</code> object passed in the constructor.
   * @param abbr 1st (abbreviated) "name" of the parameter
   * @param name 2nd (full) "name" of the parameter
   * @param propname 3rd "name" of the parameter if we want to specify
   * the default value of the parameter in a <code>Properties</code> object
   * @param length number of fields of the parameter, including its name
   * @param required is reading the parameter required
   * @param save do we want to store the value of the parameter in a
   * <code>Properties</code> object
   */
  public Parameter lookup(String abbr,String name,String propname,int length,boolean required,boolean save) throws ArgumentException {
    Parameter hit = null;
    try {
      // The abbreviation is tried first, then the full name, and the property default only when
      // required.
      hit = lookup(abbr,propname,length,false,save);
    }
    catch (Exception exc) {
      throw new ArgumentException("Parameter "+name+" missing.");
    }
    try {
      if (hit == null) hit = lookup(name,propname,length,false,save);
    }
    catch (Exception exc) {
      throw new ArgumentException("Parameter "+name+" missing.");
    }
    try {
      // A property is read only when the parameter is required; an optional one missing from the
      // command line gives null even if a default exists.
      if (hit == null && required) hit = readProperty(propname,length);
    }
    catch (Exception exc) {
      throw new ArgumentException("Parameter "+name+" missing.");
    }

    return hit;
  }

  /**
   * Looks for the specified <code>name</code> of the parameter.
   * @param name name of the parameter
   * @param propname 2nd "name" of the parameter if we want to specify
   * the default value of the parameter in a <code>Properties</code> object
   * @param length number of fields of the parameter, including its name
   * @param required is the reading of the parameter required
   * @param save do we want to store the value of the parameter in a
   * <code>Properties</code> object
   */
  public Parameter lookup(String name, String propname, int length, boolean required, boolean save) throws ArgumentException {
    int pos = -1;
    for (int i=0;i<args.length;i++) {
      // Only the first occurrence whose fields pass check is taken.
      if (name.equals(args[i]) && check(args,i,length)) {
        pos = i;
        break;
      }
    }
    if (pos != -1) {
      // Marks the name and all its fields as consumed so later lookups and notUsed skip them.
      for (int i=0;i<length;i++) used[pos+i] = true;
      return new Parameter(copy(args,pos,length), prop, propname, save);
    }
    else {
      if (required)
        throw new ArgumentException("Error reading "+name+".");
      else return null;
    }
  }

  /**
   * Reads a specified number of fields starting at the given index.
   * @param index index of the name of the needed parameter
   * @param length number of fields of the parameter, including its name
   * @param propname 2nd "name" of the parameter if we want to specify
   * the default value of the parameter in a <code>Properties</code> object
   * @param required is the reading of the parameter required
   * @param save do we want to store the value of the parameter in a
   * <code>Properties</code> object
   */
  public Parameter lookup(int index, int length, String propname, boolean required, boolean save) throws ArgumentException {
    if (check(args,index,length)) {
      return new Parameter(copy(args,index,length),prop,propname, save);
    } else {
      // Falls back to the stored default before deciding whether absence is an error.
      if (prop.getProperty(propname) != null) {
        return readProperty(propname,length);
      }
      else {
        if (required)
          throw new ArgumentException("Error reading parameter "+index);
        else return null;
      }
    }
  }

  /**
   * Looks for two different "names" of the parameter or its default value
   * in the Properties object passed in the constructor.
   * @param abbr 1st (abbreviated) "name" of the parameter
   * @param name 2nd (full) "name" of the parameter
   * @param propname 3rd "name" of the parameter if we want to specify
   * the default value of the parameter in a <code>Properties</code> object
   * @param required is the reading of the parameter required
   * @param save do we want to store the value of the parameter in a
   * <code>Properties</code> object
   */
  public Parameter lookup(String abbr, String name, String propname, boolean required, boolean save) throws ArgumentException {
    int index = -1;
    int length = 0;
    for (int i=0;i<args.length;i++) {
      if ((index == -1) && (
        (abbr != null && abbr.equals(args[i])) ||
        (name != null && name.equals(args[i])) ||
        ("".equals(abbr) || "".equals(name)) && !used[i])) // when abbr or name is empty,
                                                           // the first unused field is taken
      {
        index = i;
      }

      // The length runs from the match up to the next used field or the end, so the parameter
      // takes every unused field that follows.
      if (index != -1) {
        if (used[i]) break;
        else length++;
      }
    }

    if (index != -1) {
      if (check(args,index,length)) {
        for (int i=index;i<index+length;i++) used[i] = true;

        String[] param = null;
        if (args[index].equals(abbr) || args[index].equals(name))
          param = copy(args,index,length);
        else {
          // A positional match gets an empty name at index 0 so that field indexing stays the same
          // as for named parameters.
          param = new String[length+1];
          param[0] = "";
          System.arraycopy(args,index,param,1,length);
        }
        return new Parameter(param,prop,propname,save);
      }
      else if (prop != null && prop.getProperty(propname) != null) {
        return readProperty(propname,length);
      }
      else {
        if (required)
          throw new ArgumentException("Error reading parameter "+index);
        else return null;
      }
    }
    else {
      if (required)
        throw new ArgumentException("Parameter "+name+" missing.");
      else return null;
    }
  }

  /**
   * Looks for the specified <code>name</code> of the parameter or for
   * its default value in the Properties object.
   * @param name name of the parameter
   * @param propname 2nd "name" of the parameter if we want to specify
   * the default value of the parameter in a <code>Properties</code> object
   * @param required is the reading of the parameter required
   * @param save do we want to store the value of the parameter in a
   * <code>Properties</code> object
   */
  public Parameter lookup(String name, String propname, boolean required, boolean save) throws ArgumentException {
    // Passing null as the abbreviation limits matching to the full name.
    return lookup(null,name,propname,required,save);
  }

  /**
   * Reads the parameter called <code>name</code>
   * with the specified length from the <code>Properties</code> object.
   * @param name name of the parameter in the <code>Properties</code> object
   * @param length number of fields belonging to the parameter
   */
  public Parameter readProperty(String name,int length) throws ArgumentException {

    if (prop.getProperty(name) == null)
      throw new ArgumentException ("Error reading "+name+" from property file.");

    String[] data = new String[length];
    data[0] = name;
    // With two fields, the whole property value, spaces included, becomes one field.
    if (length == 2) {
      data[1] = prop.getProperty(name);
    }
    else if (length > 2) {
      StringTokenizer st = new StringTokenizer(prop.getProperty(name));
      if(st.countTokens() != data.length-1) {
      }
      // Fields beyond the available tokens stay null; a token count mismatch is not reported.
      for(int i=1; i<data.length; i++) {
        if(st.hasMoreTokens()) {
          data[i] = st.nextToken();
        }
      }
    }

    // save is false because the value already comes from the properties.
    return new Parameter(data,prop,name,false);
  }

  protected static String[] cut(String[] args,int pos,int length) {
    String[] param = new String[length];
    System.arraycopy(args,pos,param,0,length);
    // Unlike copy, the taken fields are cleared in the source array.
    Arrays.fill(args,pos,pos+length,null);
    return param;
  }

  /**
   * Returns <code>length</code> number of fields starting from the
   * <code>pos</code>th one.
   * @param args the command line arguments
   * @param pos index of the first wanted field
   * @param length number of the wanted fields
   */
  protected static String[] copy(String[] args,int pos,int length) {
    String[] param = new String[length];
    System.arraycopy(args,pos,param,0,length);
    return param;
  }

  /**
   * Returns whether the index of all these items can be used.
   * An index can not already be a name of a parameter.
   * @param args the command line arguments
   * @param pos index of the first tested field
   * @param length number of the tested fields
   */
  protected boolean check(String[] args,int pos,int length) throws ArgumentException {
    boolean pu = true;

    if (pos+length > args.length) return false;

    try {
      for (int i=pos;i<pos+length && pu;i++) {
        // A field after the first that looks like an option, a lone "-" or "-" followed by a
        // letter, is an error; "-5" passes as a negative number.
        if (i>pos && args[i].length() > 0 && args[i].charAt(0) == '-' && (args[i].length() == 1 || Character.isLetter(args[i].charAt(1)))) {
          throw new ArgumentException("Unknown option: "+args[i]);
        }
        // Rejects a range where an unused field follows a used one, which would span a gap in the
        // consumed arguments.
        pu = i == pos || used[i-1] == used[i] || (used[i-1] && !used[i]);
      }
    }
    catch (ArgumentException exc) {
      throw exc;
    }
    catch (Exception exc) {
      exc.printStackTrace();
      return false;
    }
    // The last field must be unused; combined with the loop, this requires the whole range to be
    // unused.
    return pu && !used[pos+length-1];
  }

  /**
   * Returns the next unused field from the command line arguments
   * and marks it used.
   */
  public String notUsed() {
    // Marks the returned field used, so repeated calls walk through the leftover arguments in
    // order.
    for (int i=0;i<used.length;i++) {
      if (!used[i]) {
        used[i] = true;
        return args[i];
      }
    }
    return null;
  }
}
