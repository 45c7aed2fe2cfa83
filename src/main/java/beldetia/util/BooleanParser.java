package beldetia.util;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * The BooleanParser class contains methods to solve logical expressions
 * with basic logical operators:
 *<ul>
 * <li>NOT : logical complement</li>
 * <li>AND : logical conjunction</li>
 * <li>OR  : logical disjunction</li>
 * <li>XOR : exclusive disjunction</li>
 *</ul>
 * The order of priority is NOT, AND, then OR and XOR. In order to define
 * another one use the "(" and ")" braces.
 *<br>Example cases:
 *<ul>
 * <li>NOT TRUE              = FALSE</li>
 * <li>TRUE AND FALSE        = FALSE</li>
 * <li>FALSE OR TRUE         = TRUE</li>
 * <li>TRUE XOR TRUE         = FALSE</li>
 * <li>TRUE AND FALSE OR NOT TRUE = (TRUE AND FALSE) OR (NOT TRUE)</li>
 *</ul>
 *
 * @see BadExpressionException
 */

public class BooleanParser {

  /**
   * Checks a word whether it encodes the boolean TRUE or FALSE or not.
   * @return true if the word is equivalent to TRUE
   * @return false if the word is equivalent to FALSE
   * @exception BadExpressionException is thrown if the word can not be easily
   * transformed to a boolean value.
   * @see BadExpressionException
   */
  private static boolean isTrue (String s) throws BadExpressionException {
    // Case and surrounding spaces are ignored, so " true " and "True" are accepted; any other word
    // is an error.
    s = s.trim().toUpperCase();
    if (s.equals("TRUE")) return true;
    if (s.equals("FALSE")) return false;
    throw new BadExpressionException();
  }

  /**
   * Word level variant of the <b>not</b> operation.
   * @param t1 word representing a boolean value
   * @return the string "true" if the input is equivalent to FALSE
   * @return the string "false" if the input is equivalent to TRUE
   * @exception BadExpressionException is thrown if the word can not be easily
   * transformed to a boolean value.
   * @see BadExpressionException
   */
  private static String notSt(String t1) throws BadExpressionException {
    if (!isTrue(t1)) return "true";
    else return "false";
  }

  /**
   * Word level variant of the <b>and</b> operation.
   * @param t1 word representing a boolean value
   * @param t2 word representing a boolean value
   * @return the string "true" if both input words are equivalent to TRUE
   * @return the string "false" otherwise
   * @exception BadExpressionException is thrown if any of the input words can
   * not be easily transformed to a boolean value.
   * @see BadExpressionException
   */
  private static String andSt(String t1, String t2) throws BadExpressionException {
    if (isTrue(t1) && isTrue(t2)) return "true";
    else return "false";
  }

  /**
   * Word level variant of the <b>or</b> operation.
   * @param t1 word representing a boolean value
   * @param t2 word representing a boolean value
   * @return the string "false" if both input words are equivalent to FALSE
   * @return the string "true" otherwise
   * @exception BadExpressionException is thrown if any of the input words can
   * not be easily transformed to a boolean value.
   * @see BadExpressionException
   */
  private static String orSt(String t1, String t2) throws BadExpressionException {
    if (!isTrue(t1) && !isTrue(t2)) return "false";
    else return "true";
  }

  /**
   * Word level variant of the <b>xor</b> operation.
   * @param t1 word representing a boolean value
   * @param t2 word representing a boolean value
   * @return the string "false" if both input words are equivalent to FALSE or
   *  both are equivalent to TRUE.
   * @return the string "true" otherwise
   * @exception BadExpressionException is thrown if any of the input words can
   * not be easily transformed to a boolean value.
   * @see BadExpressionException
   */
  private static String xorSt(String t1, String t2) throws BadExpressionException {
    if (isTrue(t1) != isTrue(t2)) return "true";
    else return "false";
  }

  /**
   * Identifies the logical operator of the string given.
   * @return Integer ID of the logical operator
   * @return -1 if the input string is NOT a logical operator
   */
  public static int opNum(String s) {
    if (s == null) return -1;
    if (s.length() == 0) return -1;
    // Matching ignores case; surrounding spaces are not trimmed here.
    s = s.toUpperCase();
    if (s.equals("NOT")) return 0;
    if (s.equals("AND")) return 1;
    if (s.equals("OR")) return 2;
    if (s.equals("XOR")) return 3;
    return -1;
  }

  /**
   * Big logical expression solver method.
   * The expression to solve should have the following form:<br>
   * <i>&lt; boolean1 &gt; &lt; operator1 &gt; &lt; boolean2 &gt; &lt; operator2 &gt;...&lt; booleann &gt;</i>
   * @return String containing the boolean value, which is the result of the
   *         calculation. Intended to return "true" or "false".
   * @exception BadExpressionException describes the problem if the input was
   * in bad format.
   */
  private static String solve(String s) throws BadExpressionException {
    ArrayList words = new ArrayList();
    String statement = new String();

    {//replacing each braced part with its solved value
      int p = 0;
      int l = 0;
      int r = 0;
      // Each outermost parenthesised part is solved recursively and replaced by its value; p skips
      // past the substituted text so the search resumes after it.
      while ((l=s.indexOf('(',p)) >= p) {
        int lnum = 1;
        int rnum = 0;
        r = l;
        do {
          // Reaching the last character with unbalanced counts means a missing closing
          // parenthesis.
          if ((r == s.length()-1) && (lnum != rnum))
            throw new BadExpressionException();
          r++;
          if (s.charAt(r) == '(') lnum++;
          if (s.charAt(r) == ')') rnum++;
        } while (lnum != rnum && r < s.length());
        // Empty parentheses "()" are rejected.
        if (r == l+1) throw new BadExpressionException();
        String oldPart = s.substring(l+1, r);
        String s1 = s.substring(0,l);
        String s2 = s.substring(r+1);
        s = s1 + solve(oldPart);
        p = s.length();
        // The space keeps the substituted value from joining the next token; solve pads its result
        // with spaces for the same reason.
        s = s + " " + s2;
      }
    }

    //words is a list where all the strings between space characters exist
    //as new strings
    StringTokenizer st = new StringTokenizer(s);
    while (st.hasMoreTokens()) {
      String token = st.nextToken();
      words.add(token);
    }

    //solve all the NOTs
    for(int x = words.size()-1; x >= 0; x--) {
      String curr = (String)words.get(x);
      if(opNum(curr) == 0) {
        if(x == words.size()-1) {
          throw new BadExpressionException();
        }
        String next = (String)words.get(x+1);
        // NOT must be followed by a value, not by another operator.
        if(opNum(next) >= 0) {
          throw new BadExpressionException();
        }
        String newSt = notSt(next);
        words.set(x, newSt);
        words.remove(x+1);
      }
    }

    //solve all the ANDs
    for(int x = words.size()-1; x >= 0; x--) {
      String curr = (String)words.get(x);
      if(opNum(curr) == 1) {
        if(x == words.size()-1) {
          throw new BadExpressionException();
        }
        if(x == 0) {
          throw new BadExpressionException();
        }
        String next = (String)words.get(x+1);
        String prev = (String)words.get(x-1);
        if(opNum(next) >= 0) {
          throw new BadExpressionException();
        }
        if(opNum(next) >= 0) {
          throw new BadExpressionException();
        }
        String newSt = andSt(prev, next);
        // The result replaces the left operand; removing x+1 before x keeps index x valid.
        words.set(x-1, newSt);
        words.remove(x+1);
        words.remove(x);
      }
    }

    //solve all the ORs and XORs
    for(int x = words.size()-1; x >= 0; x--) {
      String curr = (String)words.get(x);
      if(opNum(curr) == 2 || opNum(curr) == 3) {
        if(x == words.size()-1) {
          throw new BadExpressionException();
        }
        if(x == 0) {
          throw new BadExpressionException();
        }
        String next = (String)words.get(x+1);
        String prev = (String)words.get(x-1);
        if(opNum(next) >= 0) {
          throw new BadExpressionException();
        }
        if(opNum(next) >= 0) {
          throw new BadExpressionException();
        }
        String newSt = null;
        if(opNum(curr) == 2) newSt = orSt(prev, next);
        else newSt = xorSt(prev, next);
        words.set(x-1, newSt);
        words.remove(x+1);
        words.remove(x);
      }
    }

    // Anything other than exactly one remaining word, including an empty expression, is malformed.
    if (words.size() != 1) throw new BadExpressionException();
    statement = " " + (String)words.get(0) + " ";
    return statement;
  }

  /**
   * This static method calculates the boolean value of a boolean logical
   * expression.
   * See class description for details on proper expressions.
   * @param expression String containing the expression
   * @return boolean value containing the result of the calculation given in
   * {@code expression}
   * @exception BadExpressionException describes the problem if the input was
   * in bad format.
   */
  public static boolean booleanValue(String expression) throws BadExpressionException {
    // The result from solve is padded with spaces; isTrue trims them before comparing.
    String result = solve(expression);
    return isTrue(result);
  }

  /**
   * Main method for testing.
   * @param args the command line arguments. Optionally a boolean expression
   * can be given.
   */
  public static void main(String args[]) {
    String expression = null;
    String result = null;
    if(args.length > 1) {
      System.err.println("Too many arguments");
      System.exit(1);
    }
    if(args.length == 1) {
      expression = args[0];
    }
    else expression = "not(true and (false or true) )";
    System.out.println("The expression to solve: " + expression);
    try {
      result = solve(expression);
    }
    catch(BadExpressionException ex) {
      System.err.println("Please check your expression.");
      System.exit(1);
    }
    System.out.println("The result: " + result);
  }

} /***** END class BooleanParser *****/
