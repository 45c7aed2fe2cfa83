package beldetia.marvin.modules.nameimport;

import java.util.StringTokenizer;

public class PosNumConverter {

   private static final char[] CS = { ')', ']', '}', '~' };
   private static CharCollection closeSep = new CharCollection(CS);
   private static final char[] OS = { '(', '[', '{', '~' };
   private static CharCollection openSep = new CharCollection(OS);

   /**
    * indicates weather the string in SimpleLocantFormat format
    * this means for example: 1,2,3,4,9
    * @param text string to converting
    */
   public static boolean isSimpleLocantFormat(String text) {
      if (text.equals("")) {
         return false;
      }

      // The letter 'h' counts as a digit here, so "5h" is a valid simple locant.
      char[] numdata = {
         '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'h'};
      char[] sepdata = {
         ',', '.', '?', '^', '(', ')', '{', '}', '[', ']'};

      return isLocantFormat(text, new CharCollection(numdata), new CharCollection(sepdata));
   }

   /**
    * indicates weather the string in ComplexLocantFormat format
    * this means for example: 1;3,4,7;8
    * @param text string to converting
    */
   public static boolean isComplexLocantFormat(String text) {
      if (text.equals("")) {
         return false;
      }

      char[] numdata = {
         '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'h'};
      char[] sepdata = {
         ',', '.', ';', ':', '\'', '"', '?', '^',
         '(', ')', '{', '}', '[', ']'};

      return isLocantFormat(text, new CharCollection(numdata), new CharCollection(sepdata));
   }

   /**
    * indicates weather the string contains only the numberformat and separators
    * @param text string to converting
    * @param numFormat collection of characters can take part at numbers
    * @param sepFormat collection of characters can take part at separators
    */
   private static boolean isLocantFormat(String text, CharCollection numFormat,
                                         CharCollection sepFormat) {
      String tmp;
      if (text.equals("")) {
         return false;
      }

      for (int i = 0; i < text.length(); i++) {
         if (!numFormat.contains(text.charAt(i)) &&
             !sepFormat.contains(text.charAt(i))) {

            tmp = text.substring(i);
            // An embedded "$l" must be followed by "^", then an open separator (or "~"), then only
            // digits up to a close separator. Any other shape rejects the whole text.
            if (tmp.startsWith("$l") &&
                openSep.contains(tmp.charAt(3)) &&
                tmp.charAt(2) == '^') {

               tmp = tmp.substring(4);
               int j = 0;
               while (!closeSep.contains(tmp.charAt(j))) {
                  if (!numFormat.contains(tmp.charAt(j)))
                     return false;

                  j++;
               }
               // This skips past the prefix and the digits. The loop's i++ then moves past the
               // closing separator.
               i += 4 + j;
            } else
               return false;
         }
      }
      // The first char must be a digit, 'h', "$l" or "?". A leading separator such as "," is
      // rejected.
      boolean retVal = numFormat.contains(text.charAt(0)) ||
             text.startsWith("$l") || text.startsWith("?");
      return retVal;
   }

   /**
    * indicates weather the string in ringnumberformat
    * this means for example: 1.2 or [1~2~3.3]
    * @param text string to converting
    */
   public static boolean isRingNumFormat(String text) {
      // Outer square brackets are removed only when they enclose the whole text.
      if (text.startsWith("[")) {
         if (NameToStructure.findPairOfSeparator(text, 0) == text.length() - 1) {
            text = text.substring(1, text.length() - 1);
         }
      }
      boolean inBracket = false;
      char data[] = {
         '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '.', '^',
         ',', '(', ')', '[', ']', '{', '}', '~'};
      CharCollection RINGFORMAT = new CharCollection(data);
      // A ring format needs a '.' and at least 3 chars, for example "1.2".
      if (!text.equals("") &&
          text.indexOf('.') >= 0 &&
          text.length() >= 3) {
         for (int i = 0; i < text.length(); i++) {
            if (RINGFORMAT.contains(text.charAt(i))) {
               switch (text.charAt(i)) {
                  case '(':
                  case '{':
                  case '[':
                     // An opening bracket falls through to the ',' check, so a comma is accepted
                     // only inside brackets. A closing bracket falls through to the '.'/'^' check,
                     // which rejects those inside brackets. '~' toggles inBracket as both an
                     // opening and a closing mark.
                     inBracket = !inBracket;
                  case ',':
                     if (!inBracket) { // ',' outside brackets
                        return false;
                     }
                     break;
                  case ')':
                  case '}':
                  case ']':
                     inBracket = !inBracket;
                  case '.':
                  case '^':
                     if (inBracket) { // '^' or '.' inside brackets
                        return false;
                     }
                     break;
                  case '~':
                     inBracket =  !inBracket;
                     break;

               }
            } else {
               return false;
            }
         }
         return !inBracket;
      } else
         return false;
   }

   /**
    * indicates weather the string in simply or complex numbering format
    * this means for example: 1;3,4,7;1,4  or 1,4,5,9 or 3,5h,7
    * @param text string to converting
    */
   public static boolean isNumFormat(String text) {
      return isSimpleLocantFormat(text)
             || isComplexLocantFormat(text);
   }

   /**
    * indicates weather the text in HydroxKeyns format
    * this means for example: 1,2h
    * @param text string to converting
    */
   public static boolean isHAddition(String text) {
      if (text.equals("")) {
         return false;
      }
      char[] data =
         {
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '\'',
                '"'};
      CharCollection FORMAT = new CharCollection(data);
      StringTokenizer st = new StringTokenizer(text, ",");
      String tmp;

      while (st.hasMoreTokens()) {
         tmp = st.nextToken();
         // Every comma-separated token needs at least one char before its trailing 'h', and only
         // digits and primes are allowed there.
         if (tmp.length() < 2 || !tmp.endsWith("h")) {
            return false;
         }
         for (int i = 0; i < tmp.length() - 1; i++) {
            if (!FORMAT.contains(tmp.charAt(i))) {
               return false;
            }
         }
      }
      return true;
   }

   /**
    * return string contains simply locants in simplyhydrons format
    * this means for example: 1,2h
    * @param text string to converting
    */
   public static String getHAdditions(String text) {
      StringBuffer retVal = new StringBuffer();
      StringTokenizer st = new StringTokenizer(text, ",");
      String tmp;
      while (st.hasMoreTokens()) {
         tmp = st.nextToken();
         // Each token loses its trailing 'h', so "1h,2h" becomes "1,2".
         retVal.append(tmp.substring(0, tmp.length() - 1));
         if (st.hasMoreTokens()) {
            retVal.append(',');
         }
      }
      return retVal.toString();
   }

   /**
    * converts ringnumbering from smile to rings format
    * @param text string to converting
    */
   public static int[][] convertToRingNums(String text)
          throws NumberFormatException, StringIndexOutOfBoundsException {
      int tmp = 0, j = 0;
      int[] len, head1, head2;

      int mainhead1 = 1, mainhead2 = Integer.MAX_VALUE;

      String[] nums = StoreKeeper.split(text, '.');
      len = new int[nums.length];
      head1 = new int[nums.length];
      head2 = new int[nums.length];

      for (int i = 0; i < nums.length; i++) {
         // The ring size is read up to "^". Without "^", default heads of 1 and Integer.MAX_VALUE
         // are used.
         while (j < nums[i].length() && nums[i].charAt(j) != '^') {
            tmp = tmp * 10 + intVal(nums[i].charAt(j));
            j++;
         }
         len[i] = tmp;

         //one postions of rings numbers
         if (j == nums[i].length()) {
            head1[i] = mainhead1;
            head2[i] = mainhead2;
            //two position of rings numbers
         } else {
            tmp = 0;
            // This skips "^" and the opening separator.
            j += 2;

            while (nums[i].charAt(j) != ',' && !closeSep.contains(nums[i].charAt(j))) {
               tmp = tmp * 10 + intVal(nums[i].charAt(j));
               j++;
            }

            head1[i] = tmp;
            tmp = 0;
            j++;
            if (j < nums[i].length()) {
               while (!closeSep.contains(nums[i].charAt(j))) {
                  tmp = tmp * 10 + intVal(nums[i].charAt(j));
                  j++;
               }

               // The heads are stored in ascending order, so "5^(4,2)" gives head1 2, head2 4, and
               // 2 and 4 swap into order.
               if (head1[i] > tmp) {
                  head2[i] = head1[i];
                  head1[i] = tmp;
               } else
                  head2[i] = tmp;
            }
         }
         tmp = 0;
         j = 0;
      }
      int[][] retVal = { len, head1, head2 };
      return retVal;
   }


   /**
    * convert numbering string in simply numbering format to one dimensional arrays
    * @param text string to converting
    */
   public static FiFo convertToSimpNumFormat(String text, StringBuffer hydr)
      throws NumberFormatException {
      return convertToSimpNumFormat(text, ',', hydr);
   }

   /**
    * converts numbering string in simply numbering format to one dimensional arrays
    * @param text string to converting
    * @param delim delimiter char
    */
   public static FiFo convertToSimpNumFormat(String text, char delim,
                                             StringBuffer hydr)
      throws NumberFormatException {

      int lambindex, hydrindex;
      String[] tmp = StoreKeeper.split(text, delim);
      FiFo retVal = new FiFo();
      for (int i = 0; i < tmp.length; i++) {
         if (!tmp[i].equals("")) {

            lambindex = max(tmp[i].indexOf('?'), tmp[i].indexOf("$l"));
            hydrindex = tmp[i].indexOf('h');
            if (lambindex < 0 && hydrindex < 0) {
               retVal.add(Integer.parseInt(tmp[i]));
            } else if (hydrindex < 0) {
               retVal.add(Integer.parseInt(tmp[i].substring(0, lambindex)));
            } else if (hydr != null) {
               // Hydrogen tokens go into hydr as a locant followed by 0, not into the result.
               hydr.append(tmp[i].substring(0, tmp[i].length() - 1)).append(',');
               hydr.append(0).append(',');
            }
         }
      }
      return retVal;
   }

   private static int max(int first, int second) {
      return (first > second) ? first : second;
   }

   /**
    * converting numbering string in complex dimensional arrays numbering format to one dimensional arrays
    * @param text string to converting
    */
   public static FiFo convertToCompNumFormat(String text, StringBuffer hydr)
          throws NullPointerException {
      String[] tmp = StoreKeeper.split(text, ':');
      FiFo retVal = new FiFo();
      FiFo f;
      for (int i = 0; i < tmp.length; i++) {
         String[] tmp2 = StoreKeeper.split(tmp[i], ',');
         for (int j = 0; j < tmp2.length; j++) {
            if (tmp2[j].endsWith("h")) {
               // Tokens ending in 'h' are sent to hydr, which therefore must not be null when they
               // occur.
               int[] pp = compNumFormat(tmp2[j].substring(0, tmp2[j].length() - 1));
               f = new FiFo();
               f.add(pp);
               hydr.append(f.toString());
            } else {
               int[] pp = compNumFormat(tmp2[j]);
               retVal.add(pp);
            }
         }
      }
      return retVal;
   }

   /**
    * converting numbering string in complex dimensional arrays numbering format to one dimensional arrays
    * @param text string to converting
    */
   private static int[] compNumFormat(String text) {
      int pos, from, index;
      // Each prime after the number adds 1 to "from" and each double prime adds 2, so "3''" gives
      // {3,2}.
      index = max(text.indexOf('\''), text.indexOf('"'));
      if (index < 1) {
         pos = Integer.parseInt(text);
         from = 0;;
      } else {
         pos = Integer.parseInt(text.substring(0, index));
         from = 0;
         char c;
         for (int k = index; k < text.length(); k++) {
            c = text.charAt(k);
            switch (c) {
               case '\'':
                  from++;
                  break;
               case '"':
                  from += 2;
                  break;
               default:
                  throw new NumberFormatException("invalid numbering");
            }
         }
      }
      int[] retVal =
             {
             pos, from};
      return retVal;
   }

   /**
    * returns non standard valence positions
    * @param text name containg non standard valence
    */
   public static FiFo getNonStandardValence(String text)
          throws NumberFormatException {
      FiFo retVal = new FiFo();
      String[] tmp = StoreKeeper.split(text, ',');
      int lind, locant;
      String loc, val;
      int valence;
      for (int i = 0; i < tmp.length; i++) {
         lind = max(tmp[i].indexOf("?^"), tmp[i].indexOf("$l^"));
         if (lind > -1) {
            loc = tmp[i].substring(0, lind);
            // A valence mark with no locant before it defaults to locant 1.
            locant = (lind == 0) ? 1 : Integer.parseInt(loc);
            val = ( tmp[i]).substring(tmp[i].indexOf('^') + 2,
                tmp[i].length() - 1);
            valence = Integer.parseInt(val);
            retVal.add(locant);
            retVal.add(valence);
         }
      }
      return retVal;
   }

   /**
    * simple function for smart converting char (digit) to integer
    */
   private static int intVal(char c) {
      int i = (int) c;
      if (i >= 48 && i <= 57) {
         // A non-digit returns -100, which corrupts the running number instead of throwing.
         return i - 48;
      } else
         return -100;
   }


}
