/*
 * Holds a mutable 3D point with public coordinates and measures 3D and planar distances and the
 * planar angle to other points; the 2D methods ignore z. writeExternal and readExternal write and
 * read x, y and z as three doubles in that order, so the two must change together.
 */
package beldetia.struc;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

/**
 * A point or vector in three dimensional space.
 */
public class DPoint3 implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    public double x, y, z;

    public DPoint3() {
    }

    public DPoint3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public DPoint3(DPoint3 p) {
        this(p.x, p.y, p.z);
    }

    public void set(DPoint3 p) {
        x = p.x;
        y = p.y;
        z = p.z;
    }

    public double distance(DPoint3 p) {
        double dx = p.x - x, dy = p.y - y, dz = p.z - z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public double distance2D(DPoint3 p) {
        double dx = p.x - x, dy = p.y - y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /** Angle of the direction from this point to (px, py) from the x axis. */
    public double angle2D(double px, double py) {
        // Math.atan2 returns radians in (-pi, pi]: from (0, 0) to (-1, 0) it gives pi, and to (0,
        // -1) it gives -pi/2.
        return Math.atan2(py - y, px - x);
    }

    public boolean isOrigo2D() {
        // Exact equality with no tolerance, so a tiny rounding residue counts as off the origin; z
        // is not checked.
        return x == 0 && y == 0;
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeDouble(x);
        out.writeDouble(y);
        out.writeDouble(z);
    }

    public void readExternal(ObjectInput in) throws IOException {
        x = in.readDouble();
        y = in.readDouble();
        z = in.readDouble();
    }

    public Object clone() {
        return new DPoint3(x, y, z);
    }

    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
