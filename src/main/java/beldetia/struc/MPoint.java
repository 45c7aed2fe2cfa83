package beldetia.struc;

import beldetia.marvin.util.GraphicsUtil;

import java.awt.Color;
import java.awt.Graphics;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 *  MPoint class is for point representation.
 */
public class MPoint extends MObject {

    private static final long serialVersionUID = -3067277054033050963L;

    /**
     * The location is transient and serialized by hand in writeObject and readObject as a version
     * byte followed by x, y and z.
     */
    private transient DPoint3 location;

    /**
     *  The constructor of point from three double values
     *  @param x point x coordinate
     *  @param y point y coordinate
     *  @param z point z coordinate
     */
    public MPoint(double x, double y, double z) {
        super(null, null, null);
        location = new DPoint3(x, y, z);
    }
    
    /**
     *  The constructor of point from two double values
     *  @param x point x coordinate
     *  @param y point y coordinate
     */
    public MPoint(double x, double y) {
        this(x, y, 0d);
    }

    /**
     *  The constructor of point from a three dimesional point
     *  @param p the three dimesional point object
     */
    public MPoint(DPoint3 p) {
        // The colors of the DPoint3 are not carried over; the point starts with all colors null.
        this(p.x, p.y, p.z);
    }

    /**
     *  The copy constructor of point
     *  @param p the original point
     */
    public MPoint(MPoint p) {
        super(p);
        // The location is copied so that the clone's coordinates change independently of the
        // original's.
        location = new DPoint3(p.location);
    }

    /**
     *  Tests whether the two points are equals
     *  @param p the object to test the equalness
     *  @return <b>true</b> if the points are equal, <b>false</b> otherwise
     */
    public boolean equals(MPoint p) {
        // Only the location is compared. Color and selection state are ignored, and hashCode is
        // computed from the location to match.
        return location.equals(p.location);
    }

    public boolean equals(Object o) {
        return o instanceof MPoint && equals((MPoint) o);
    }

    public int hashCode() {
        long bits = Double.doubleToLongBits(location.x + 0d);
        bits = 31 * bits + Double.doubleToLongBits(location.y + 0d);
        bits = 31 * bits + Double.doubleToLongBits(location.z + 0d);
        return (int) (bits ^ (bits >>> 32));
    }

    /**
     *  Tests whether the point is one of the point references of the object
     *  <i>o</i>
     *  @param o the object to test the belonging to
     *  @return <b>true</b> if the point is referenced by <i>o</i>,
     *  <b>false</b> otherwise
     */
    public boolean isChildOf(MObject o) {
        // Identity (==) is used here, not equals, so a point at the same coordinates that is not
        // the same object does not count as a child.
        for (int i = 0; i < o.getPointRefCount(); i++) {
            MPoint p = o.getPointRef(i, null);
            if (p == this) {
                return true;
            }
        }
        return false;
    }

    public boolean isInternalSelectable() {
        return true;
    }

    public Object clone() {
        return new MPoint(this);
    }

    /**
     *  Gets the location of this point through an output parameter <i>p</i>
     *  @param p the object which holds the upon return location
     *  @param t transformation to apply (may be null)
     */
    public void getLocation(DPoint3 p, CTransform3D t) {
        p.x = location.x;
        p.y = location.y;        
        p.z = location.z;
        if (t != null) {
            t.transform(p);
        }
    }

    /**
     *  Gets the location of this point
     *  @param t transformation to apply (may be null)
     *  @return the calculated location
     */
    public final DPoint3 getLocation(CTransform3D t) {
        DPoint3 p = new DPoint3(0d, 0d, 0d);
        getLocation(p, t);
        return p;
    }
    
    public final DPoint3 getLocation() {
        DPoint3 p = new DPoint3(0d, 0d, 0d);
        getLocation(p, null);
        return p;
    }

    /**
     *  Sets the location of this point, possibly transforms internally
     *  @param p the object which holds the new location
     *  @param t transformation whose inverse is applied (may be null)
     */
    public void setLocation(DPoint3 p, CTransform3D t) {
        // The point keeps its coordinates untransformed. When t is given, the inverse is applied
        // so that a later getLocation with the same t returns p.
        location.set(p);
        if (t != null) {
            CTransform3D invt = new CTransform3D(t);
            invt.invert();
            invt.transform(location);
        }        
    }

    public int getPointCount() {
        return 1;
    }

    public MPoint getPoint(int i) {
        // This returns a copy, while getPointRef returns this point itself, so changes to the copy
        // do not move the point.
        return new MPoint(getPointRef(i, null));
    }

    public int getPointRefCount() {
        return 1;
    }

    public MPoint getPointRef(int i, CTransform3D trot) {
        if (i != 0) {
            throw new ArrayIndexOutOfBoundsException(
                    "MPoint stores only one point");
        }
        return this;
    }

    /**
     * This mutates the stored location in place; attrs and trot are unused for a single point.
     */
    public void transform(CTransform3D t, int attrs, CTransform3D trot) {
        t.transform(location);
    }

    /**
     *  Calculates the center of the transformed point, which is its location.
     *  @param p the object to hold the result
     *  @param t transformation (may be null)
     */
    public final void calcCenter(DPoint3 p, CTransform3D t) {
        getLocation(p, t);
    }

    public final double distanceFrom(double x, double y, CTransform3D t) {
        DPoint3 p = getLocation(t);
        double dx = p.x - x;
        double dy = p.y - y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    public void paint(Graphics g, CTransform3D t, int attrs, Color c, 
            Color selcolor, Color focuscolor) {
        // Antialiasing is switched off afterwards whenever this method switched it on.
        if ((attrs & PAINT_ANTIALIAS) != 0) {
            GraphicsUtil.setAntialias(g, true);
        }
        DPoint3 p = getLocation(t);
        paintCircle(g, p, t, attrs, c, selcolor);
        if ((attrs & PAINT_ANTIALIAS) != 0) {
            GraphicsUtil.setAntialias(g, false);
        }
    }

    /**
     *  Paints the point as a small circle at the given location
     *  @param g graphics to paint
     *  @param p the point location
     *  @param t transformation, its scale sets the circle size
     *  @param c the forced color (when it is not null)
     */
    private void paintCircle(Graphics g, DPoint3 p, CTransform3D t, int attrs, 
            Color c, Color selcolor) {
        // The radius scales with the transform, so t must not be null here, unlike getLocation.
        // Rounding both corners and taking min and abs keeps the width and height non-negative
        // even when the scale is negative.
        double d = 0.2 * t.getScale();
        int x1 = (int) Math.round(p.x - d);
        int y1 = (int) Math.round(p.y - d);
        int x2 = (int) Math.round(p.x + d);
        int y2 = (int) Math.round(p.y + d);
        int x = x1 < x2 ? x1 : x2;
        int y = y1 < y2 ? y1 : y2;
        int w = Math.abs(x1 - x2);
        int h = Math.abs(y1 - y2);
        Color old = g.getColor();
        // A white fill hides whatever lies beneath before the outline is drawn.
        g.setColor(Color.white);
        g.fillOval(x, y, w, h);

        // When the point is selected, selcolor wins even if it is null. The caller's color is
        // restored afterwards.
        g.setColor(isSelected() ? selcolor : (c != null ? c : old));
        g.drawOval(x, y, w, h);
        g.setColor(old);
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        int version = 0;
        oos.writeByte(version); // be forward compatible

        oos.writeDouble(location.x);
        oos.writeDouble(location.y);
        oos.writeDouble(location.z);
    }

    private void readObject(ObjectInputStream ois) throws 
            ClassNotFoundException, IOException {
        // Only version 0 is understood; the doubles must be read in the order they were written.
        int version = ois.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize point object with" +
                    " future version (" + version + ")");
        }

        double x = ois.readDouble();
        double y = ois.readDouble();
        double z = ois.readDouble();
        location = new DPoint3(x, y, z);
    }
}
