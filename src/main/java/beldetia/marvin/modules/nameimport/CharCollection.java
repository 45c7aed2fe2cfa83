package beldetia.marvin.modules.nameimport;

/**
 * A fixed set of characters, asked whether it holds a given one.
 */
public class CharCollection {
   /**
    * contains scans the string, so duplicate characters do no harm.
    */
   private final String chars;

   public CharCollection(char[] data) {
      chars = new String(data);
   }

   public boolean contains(char c) {
      return chars.indexOf(c) >= 0;
   }
}
