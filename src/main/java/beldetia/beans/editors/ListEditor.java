/*
 * A Swing list that also serves as a JavaBeans property editor: the list shows the given names,
 * and the values array holds the value each name stands for, paired with it by index. setValue
 * selects the item whose value equals the argument and fires a property change, and getValue maps
 * the current selection back to its value. setAsText parses the text into the type of the existing
 * values and then goes through setValue, so parsed text is accepted only if it equals one of the
 * values. The list is returned as its own custom editor.
 */
package beldetia.beans.editors;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.beans.PropertyEditor;

import javax.swing.JList;

public class ListEditor extends JList implements PropertyEditor {

    private String propertyName;
    /**
     * Parallel to the displayed names: the entry at index i is the value of list item i, so
     * getValue relies on every selectable index being within this array.
     */
    private Object[] propertyValues;

    public ListEditor(String name, Object[] vals, String[] names) {
        super(names);
        propertyName = name;
        propertyValues = vals;
    }

    /**
     * Each int is boxed as an Integer so that setValue's equals-based matching and setAsText's
     * Integer parsing apply to these values.
     */
    public ListEditor(String name, int[] ivals, String[] names) {
        super(names);
        propertyName = name;
        propertyValues = new Integer[ivals.length];
        for (int i = 0; i < ivals.length; i++) {
            propertyValues[i] = new Integer(ivals[i]);
        }
    }

    public boolean supportsCustomEditor() {
        return true;
    }

    public Component getCustomEditor() {
        return this;
    }

    /**
     * The first entry equal to the argument is selected, and a null argument matches a null entry.
     * An event fires only when the newly selected object is a different reference from the old
     * value, so selecting the already-selected value again fires nothing. A value not in the array
     * leaves the selection unchanged and throws with the value's text.
     */
    public void setValue(Object o) throws IllegalArgumentException {
        Object old = getValue();
        for (int i = 0; i < propertyValues.length; i++) {
            Object v = propertyValues[i];
            if ((v == null && o == null) ||
                (v != null && o != null && v.equals(o))) {
                setSelectedIndex(i);
                if (old != v) {
                    firePropertyChange(propertyName, old, v);
                }
                return;
            }
        }
        throw new IllegalArgumentException(o != null ? o.toString() : "null");
    }

    public Object getValue() {
        int i = getSelectedIndex();
        // getSelectedIndex gives -1 when nothing is selected, which maps to a null value.
        return i >= 0 ? propertyValues[i] : null;
    }

    /**
     * Example: with Integer values {1, 2, 3}, "2" parses to Integer 2 and selects index 1. "x"
     * raises NumberFormatException, which is rethrown as IllegalArgumentException("x"). With
     * String values the text is passed through unparsed, null included.
     */
    public void setAsText(String s) throws IllegalArgumentException {
        // The value type is taken from the first non-null entry among the first two values
        Object p = null;
        if (propertyValues != null && propertyValues.length > 0) {
            p = propertyValues[0];
            if (p == null && propertyValues.length > 1) {
                p = propertyValues[1];
            }
        }
        Object o = null;
        if (p == null) {
            // Reached when the array is empty or its first two entries are both null, so no type
            // can be inferred.
            throw new IllegalArgumentException("null");
        } else if (p instanceof String) {
            o = s;
        } else if (s == null) {
            throw new IllegalArgumentException("null");
        } else {
            try {
                if (p instanceof Integer) {
                    o = Integer.valueOf(s);
                } else if (p instanceof Byte) {
                    o = Byte.valueOf(s);
                } else if (p instanceof Short) {
                    o = Short.valueOf(s);
                } else if (p instanceof Long) {
                    o = Long.valueOf(s);
                } else if (p instanceof Float) {
                    o = Float.valueOf(s);
                } else if (p instanceof Double) {
                    o = Double.valueOf(s);
                } else {
                    throw new IllegalArgumentException("unknown type");
                }
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException(s);
            }
        }
        setValue(o);
    }

    public String getAsText() {
        Object o = getValue();
        return o != null ? o.toString() : null;
    }

    /**
     * Not paintable, so paintValue draws nothing.
     */
    public boolean isPaintable() {
        return false;
    }

    public void paintValue(Graphics gfx, Rectangle box) {
    }

    /**
     * Examples: Long 5 gives "5L", Float 2.5 gives "2.5F", Byte 3 gives "(byte)3", Integer 7 gives
     * "7", and the String abc gives "abc" wrapped in quotes.
     */
    public String getJavaInitializationString() {
        // Numeric values are written as literals of their own type, null as null, and other
        // values are quoted.
        Object o = getValue();
        if (o == null) {
            return "null";
        } else if (o instanceof Long) {
            return o + "L";
        } else if (o instanceof Float) {
            return o + "F";
        } else if (o instanceof Byte) {
            return "(byte)" + o;
        } else if (o instanceof Short) {
            return "(short)" + o;
        } else if (o instanceof Number) {
            return o.toString();
        }
        return "\"" + o + "\"";
    }

    /**
     * The tags are the values' toString texts, not the displayed names, and null entries give null
     * tags.
     */
    public String[] getTags() {
        String[] tags = new String[propertyValues.length];
        for (int i = 0; i < tags.length; i++) {
            Object v = propertyValues[i];
            tags[i] = v != null ? v.toString() : null;
        }
        return tags;
    }
}
