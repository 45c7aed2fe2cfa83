/*
 * Provides no document class identifier: getMarvinDocumentClsid always returns null.
 */
package beldetia.marvin.util;

public class ReadReg {

    public static String getMarvinDocumentClsid() {
        return null;
    }
}
