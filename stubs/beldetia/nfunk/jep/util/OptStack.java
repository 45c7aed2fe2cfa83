/*
 * Stand-in for the maker's modified JEP parser (beldetia.nfunk.jep): the evaluation stack that
 * functions pop their arguments from and push their result onto.
 */
package beldetia.nfunk.jep.util;

import java.util.Stack;

public class OptStack extends Stack {

    public OptStack() {
    }

    public OptStack(int capacity) {
        ensureCapacity(capacity);
    }
}
