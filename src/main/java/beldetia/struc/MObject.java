package beldetia.struc;

import beldetia.marvin.util.text.ColorParser;

import java.awt.Color;
import java.awt.Graphics;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Vector;

/**
 *  MObject is the abstract class that all graphical objects inherit.
 *  MObject has the capability for transformation, selection, cloning, etc.
 */
public abstract class MObject implements Serializable, Cloneable {

    private static final long serialVersionUID = 2435517510938087080L;


    /**
     *  PAINT_ANTIALIAS flag for a paint method attribute meaning that antialiasing
     *  should be used while drawing
     */
    public static final int PAINT_ANTIALIAS = 1;

    /**
     *  PAINT_FOCUSED flag for a paint method attribute meaning that the drawing
     *  mechanism should draw a focus rectangle around the object.
     */
    public static final int PAINT_FOCUSED = 2;

    /*
     *  Transformation attributes
     */

    /**
     *  TRANSFORM_DISTORT flag for a transform method attribute meaning that
     *  the transformation contains some shear or non-uniform scale.
     */
    public static final int TRANSFORM_DISTORT = 1;

    
    private transient Color color;
    
    private transient Color lineColor;    
    
    private transient Color background;
    
    private transient boolean selected;

    
    // Constructor

    /**
     *  The constructor of MObject
     *  @param color the color of the object used in drawing. This may be null 
     *  @param background the backgound color of the object. This may be null 
     *  meaning transparent
     *  @param lineColor the color of the line of the object used in drawing.
     *  This may be null.
     */
    protected MObject(Color color, Color lineColor, Color background) {
        this.color = color;
        this.lineColor = lineColor;
        this.background = background;
        this.selected = false;
    }

    /**
     *  The copy constructor of MObject
     *  @param o original object
     */
    protected MObject(MObject o) {
        // Color references are shared with the source object, and the selection state is copied as
        // well.
        this.color = o.color;
        this.lineColor = o.lineColor;
        this.background = o.background;            
        this.selected = o.selected;
    }

    /**
     *  Clones the object with all internal data
     *  @return the clone object
     */
    public abstract Object clone();

    /**
     *  Tests whether this object is empty or not. Coordinate, bond order, etc.
     *  information makes the object nonempty.
     *  @return <b>true</b> if the object is empty, <b>false</b> otherwise
     */
    public boolean isEmpty() {
        return false;
    }

    /**
     *  Tests whether the object is a descendant of the object <i>o</i>.
     *  @param o the parent object
     *  @return <b>true</b> if the object is a descendant, <b>false</b> otherwise
     */
    public boolean isChildOf(MObject o) {
        return false;
    }

    /**
     *  Checks the validity of the object: checks whether the object has enough
     *  information. If not, an error message is added to
     *  the <i>invec</i> vector.
     *  @param doc the document containing the object (may be null)
     *  @param invec the vector to which the error messages are added. It should be
     *  emptied before the first use.
     *  @return <b>true</b> if the object is valid (no messages added), <b>false</b>
     *  if the object has some problems
     */
    public boolean checkValidity(MDocument doc, Collection invec) {
        return true;
    }

    /**
     *  Removes the recursively the object <i>o</i> and its descendants from the
     *  descendant list of this object
     *  @param o the object to be removed
     */
    public void removeChild(MObject o) {
    }

    public boolean containsAtom(MolAtom atom) {
        return false;
    }

    public void replaceAtom(MolAtom from, MolAtom to) {
    }

    /**
     *  Tests whether the objects internal points (e.g. MPoint points) can be
     *  transformed internally.
     *  @return <b>true</b> if the object should be considered as transformable
     */
    public boolean isTransformable() {
        return true;
    }

    /**
     *  Tests whether the object considered as internal selectable in real-time
     *  selection mode
     *  @return <b>true</b> if the object is internal selectable, <b>false</b>
     *  otherwise
     */
    public boolean isInternalSelectable() {
        return false;
    }

    /**
     *  Tests whether the object is in selectable mode.
     *  @return <b>true</b> if the object is selectable, <b>false</b>
     *  otherwise
     */
    public boolean isSelectableNow() {
        return true;
    }

    public void addNotify() {
    }

    public void removeNotify() {
    }

    /**
     *  Gets the number of internal point objects. Internal point objects are
     *  exposed by the <i>getPoint</i> method
     *  @return the number of point objects
     */
    public abstract int getPointCount();

    /**
     *  Gets the <i>i</i>th point object. The index of objects starts from
     *  zero.
     *  @param i the index of the point object
     *  @return acopy of the point object
     */
    public abstract MPoint getPoint(int i);

    /**
     *  Gets the number of internal point references. Internal point references are
     *  accessible by the <i>getPointRef</i> method. This number may be less
     *  or equal to the number of point objects
     *  @return the number of point references
     *  @see #getPointRef(int, CTransform3D)
     */
    public int getPointRefCount() {
        return 0;
    }

    /**
     *  Gets the <i>i</i>th point reference. The index of point references 
     *  is the same as the one of point objects.
     *  @param i the index of the point object
     *  @param trot transformation to apply (may be null)
     *  @return the point reference
     */
    public MPoint getPointRef(int i, CTransform3D trot) {
        // The default object exposes no point references, which matches getPointRefCount returning
        // 0. Any index is therefore out of range.
        throw new ArrayIndexOutOfBoundsException(
                "No point references in object");
    }

    /**
     * These names are the keys getAttribute and setAttribute accept. Subclasses that add
     * attributes should add their keys here too.
     */
    public void addAttributeKeys(Vector invec) {
        invec.addElement("color");
        invec.addElement("background");
        invec.addElement("lineColor");
    }

    public void addCdataAttributeKeys(Vector invec) {
    }
    
    /**
     * Keys match without regard to case. An unknown key gives null, and a null key throws
     * NullPointerException. This returns whatever ColorParser.toString gives for a null color.
     */
    public String getAttribute(String key) {
        if (key.equalsIgnoreCase("color")) {
            return ColorParser.toString(color);
        } else
        if (key.equalsIgnoreCase("background")) {
            return ColorParser.toString(background);
        } else
        if (key.equalsIgnoreCase("lineColor")) {
            return ColorParser.toString(lineColor);
        }        
        return null;
    }
    
    /**
     * Unknown keys are ignored silently. A known key with a value makeColor cannot parse throws
     * IllegalArgumentException and leaves the field unchanged.
     */
    public void setAttribute(String key, String value) {
        if (key.equalsIgnoreCase("color")) {
            color = makeColor(value);
        } else
        if (key.equalsIgnoreCase("background")) {
            background = makeColor(value);
        } else
        if (key.equalsIgnoreCase("lineColor")) {
            lineColor = makeColor(value);
        }                
    }
    
    /**
     *  Transforms the object with the given transformation matrix
     *  @param t transformation to apply
     *  @param opts options of transformation
     *  @param trot transformation to use only for the orientation
     */
    public abstract void transform(CTransform3D t, int opts, CTransform3D trot);

    /**
     *  Calculates the center of the object after transformation.
     *  @param p the object to hold the result
     *  @param t transformation
     */
    public abstract void calcCenter(DPoint3 p, CTransform3D t);

    /**
     *  Calculates the minimal distance of the transformed object from
     *  pixel positioned (x, y)
     *  @param x the horizontal coordinate in pixels
     *  @param y the vertical coordinate in pixels
     *  @return the calculated distance
     */
    public double distanceFrom(double x, double y) {
        return distanceFrom(x, y, null);
    }

    /**
     *  Calculates the minimal distance of the transformed object from
     *  pixel positioned (x, y)
     *  @param x the horizontal coordinate in pixels
     *  @param y the vertical coordinate in pixels
     *  @param trot transformation (may be null)
     *  @return the calculated distance
     */
    public abstract double distanceFrom(double x, double y, CTransform3D trot);

    /**
     *  Paints the object according to the transformation matrix
     *  @param g graphics to paint
     *  @param t transformation
     *  @param attrs drawing options (PAINT_ANTIALIAS, PAINT_FOCUSED)
     *  @param c the forced color (when it is not null)
     *  @param selcolor the forced color for selection (when it is not null)
     *  @param focuscolor the forced color fot focusing (when it is not null)
     *  @see #PAINT_ANTIALIAS
     *  @see #PAINT_FOCUSED
     */
    public void paint(Graphics g, CTransform3D t, int attrs,
            Color c, Color selcolor, Color focuscolor) {
        // The base class only applies a forced color. Subclasses do the actual drawing.
        if (c != null) {
            g.setColor(c);
        }
    }

    /**
     *  Tests whether the object is selected
     *  @return <b>true</b> if the object is selected, <b>false</b> otherwise
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     *  Selects or unselects the object
     *  @param sel <b>true</b> selects the object, <b>false</b> unselects
     */
    public void setSelected(boolean sel) {
        selected = sel;
    }

    /**
     *  Unselects the contents of the current object. In some cases there is no
     *  independent selection of contained objects (e.g. the brush stores all
     *  internal data in itself, a group contains independently selectable objects
     *  in a vector). In this case when this function is called, the object itself
     *  is unselected.
     *  <i>Note: This function is only for internal use.</i>
     */
    public void unselectContents() {
    }

    /**
     *  Gets the color of the object (may be null)
     *  @return the actual color of the object
     */
    public Color getColor() {
        return color;
    }

    /**
     *  Sets the color of the object
     *  @param color the new color of the object (may be null)
     */
    public void setColor(Color color) {
        this.color = color;
    }
    
    /**
     *  Gets the color of the line of the object (may be null)
     *  @return the actual color of the object
     */
    public Color getLineColor() {
        return lineColor;
    }

    /**
     *  Sets the color of the line of the object
     *  @param color the new color of the object (may be null)
     */
    public void setLineColor(Color color) {
        this.lineColor = color;
    }    

    /**
     *  Tests whether the object has a color
     *  @return <b>true</b> if the color is available, <b>false</b> if the
     *  object has no color
     */
    public boolean hasColor() {
        return false;
    }
    
    /**
     *  Tests whether the object has a line color
     *  @return <b>true</b> if the lineColor is available, 
     *  <b>false</b> if the object has no lineColor
     */
    public boolean hasLineColor() {
        return false;
    }    

    /**
     *  Tests whether the object has a background
     *  @return <b>true</b> if a background is available, <b>false</b> otherwise
     */
    public boolean hasBackground() {
        return false;
    }

    /**
     *  Gets the background color of the object (may be null)
     *  @return the actual background color of the object
     */
    public Color getBackground() {
        return background;
    }

    /**
     *  Sets the background color of the object
     *  @param color the new background color of the object (may be null)
     */
    public void setBackground(Color color) {
        this.background = color;
    }

    /**
     *  Finishes cloning
     *  @param o original document from which the clone has been made (may be null)
     *  @param doc clone document
     */
    public void finishCloning(MDocument o, MDocument doc) {
    }

    /**
     * This drops the package prefix from Object.toString, giving for example "MPoint@1b6d3586".
     */
    public String toString() {
        String c = super.toString();
        int index = c.lastIndexOf('.');
        if (index >= 0) {
            c = c.substring(index + 1);
        }
        return c;
    }

    /**
     * Colors are transient and written by hand: a version byte, then a bit mask of which colors
     * are non-null, then one packed RGB int per set bit, in the order color, lineColor,
     * background. The order of the writes must match readObject exactly.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        int version = 0;
        oos.writeByte(version); // be forward compatible

        // Bit 0x01 marks color, 0x02 lineColor and 0x04 background. A null color sets no bit and
        // writes no int, so null survives the round trip. For example, with only lineColor set the
        // mask is 0x02 and one int follows it.
        int samask = 0x00;
        if (color != null) {
            samask |= 0x01;
        }        
        if (lineColor != null) {
            samask |= 0x02;
        }
        if (background != null) {
            samask |= 0x04;
        }        
        oos.writeByte(samask);
        if ((samask & 0x01) != 0) {
            // getRGB packs alpha into the top byte. readObject rebuilds the color with new
            // Color(int), which ignores alpha, so any translucency comes back opaque.
            oos.writeInt(color.getRGB());
        }
        if ((samask & 0x02) != 0) {
            oos.writeInt(lineColor.getRGB());
        }
        if ((samask & 0x04) != 0) {
            oos.writeInt(background.getRGB());
        }
    }

    /**
     * The fields are read back in the same order writeObject wrote them. A bit that is absent from
     * the mask leaves its color null.
     */
    private void readObject(ObjectInputStream ois) throws 
            ClassNotFoundException, IOException {
        int version = ois.readByte();
        // Version 0 is the only layout this code understands. A higher version byte comes from a
        // newer writer and is rejected rather than misread.
        if (version > 0) {
            throw new IOException("Cannot deserialize paintable object" +
                    " with future version (" + version + ")");
        }
        // readByte is signed, but only the low three bits are tested, so the sign does not matter
        // here.
        int samask = ois.readByte();
        if ((samask & 0x01) == 0) {
            color = null;
        } else {
            int rgb = ois.readInt();
            color = new Color(rgb);            
        }
        if ((samask & 0x02) == 0) {
            lineColor = null;
        } else {
            int rgb = ois.readInt();
            lineColor = new Color(rgb);
        }
        if ((samask & 0x04) == 0) {
            background = null;
        } else {
            int rgb = ois.readInt();
            background = new Color(rgb);
        }
    }
    
    /**
     * Only the form "#" followed by hexadecimal digits is accepted, for example "#ff0000" gives
     * red. Named colors and strings without "#" throw IllegalArgumentException. Digits that
     * overflow an int also throw, and a null name throws NullPointerException.
     */
    protected static Color makeColor(String colorname) {
        if (colorname.startsWith("#")) {
            try {                
                int rgb = Integer.parseInt(colorname.substring(1), 16);
                // Any bits above the low 24 are dropped, so the result is always opaque.
                return new Color(rgb);
            } catch (NumberFormatException ex) {
            }
        }
        throw new IllegalArgumentException("bad color value " + colorname);
    }
        
}
