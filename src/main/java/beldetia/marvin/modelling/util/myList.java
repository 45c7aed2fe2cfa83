package beldetia.marvin.modelling.util;

import java.util.ArrayList;

/** A list with an initial capacity. */
public class myList extends ArrayList {
    /**
     * A raw ArrayList: elements are Objects and are cast when read.
     */
    public myList(int capacity) {
        super(capacity);
    }
}
