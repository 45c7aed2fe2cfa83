package beldetia.struc.graphics;

import beldetia.marvin.paint.internal.LinePainter;
import beldetia.marvin.util.GraphicsUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class represents a visible polyline object in a molecular structure
 * document.
 *
 * <p> A polyline may contain more than two points. The points are connected
 * with straight lines or arcs. The polyline can be closed to form a polygon,
 * which may be filled by a background color. The line overwrites the
 * filling pattern.
 *
 * <p> A line may be drawn as an arrow.
 */

public class MPolyline extends MObject {
    private static final long serialVersionUID = 4958026600768388648L;

    public static double DEFAULT_THICKNESS = 0.0625;

    public static int TAIL = 0;

    public static int HEAD = 1;

    public static int CLOSED_FLAG = 1;

    public static int THICKNESS_SET_FLAG = 2;

    public static int ARROW_BACK_FLAG = 1;

    public static int ARROW_HALF_MASK = 6;

    public static int ARROW_HALF_LEFT = 2;

    public static int ARROW_HALF_RIGHT = 4;

    // vertices of the polyline
    private transient MPoint[] points;
    private transient double thickness = 0.0;
    private transient double arcAngle = 0.0;
    private transient double[] arrowLength = null;
    private transient double[] arrowWidth = null;
    private transient int flags = 0;
    private transient int[] arrowFlags = null;
    private transient double[] endPointSkips = null;
    
    transient int internalPointPos;
    
    transient int internalPointAddCount;

    // with no points
    public MPolyline() {
        this(null, null, null, null);
    }

    // with two points
    public MPolyline(MPoint p1, MPoint p2) {
        this(p1, p2, null, null);
    }

    // with two points
    public MPolyline(MPoint p1, MPoint p2, Color c, Color bg) {
        super(c, c, bg);
        // Giving exactly one null point throws NullPointerException at clone.
        if (p1 == null && p2 == null) {
            // polyline with no points
            points = new MPoint[0];
        } else {
            // polyline of two points
            points = new MPoint[2];
            points[0] = (MPoint) p1.clone();
            points[1] = (MPoint) p2.clone();
        }
        flags = 0;
        internalPointPos = 0;
        internalPointAddCount = 0;
    }

    // without any points
    protected MPolyline(boolean closed, Color c, Color bg) {
        super(c, c, bg);
        points = new MPoint[0];
        flags = closed ? CLOSED_FLAG : 0;
        internalPointPos = 0;
        internalPointAddCount = 0;
    }

    // clone constructor
    protected MPolyline(MPolyline l) {
        super(l);
        MPoint[] startp = l.points;
        points = new MPoint[startp.length];
        for (int i = 0; i < startp.length; i++) {
            points[i] = (MPoint) startp[i].clone();
        }
        // Copies thickness, arc, arrow and skip settings so the clone is independent of the
        // original arrays.
        l.copyProperties(this);
        internalPointPos = 0;
        internalPointAddCount = 0;
    }

    // polyline constructor with a polyline and a new trailing point
    public MPolyline(MPolyline l, MPoint p) {
        // This constructor copies colors and points only; thickness, arc and arrow settings start
        // at their defaults.
        super(l.getColor(), l.getLineColor(), l.getBackground());
        MPoint[] startp = l.points;
        points = new MPoint[startp.length + 1];
        for (int i = 0; i < startp.length; i++) {
            points[i] = (MPoint) startp[i].clone();
        }
        points[startp.length] = (MPoint) p.clone();
        internalPointPos = 0;
        internalPointAddCount = 0;
    }

    public void copyProperties(MPolyline l) {
        l.thickness = thickness;
        l.arcAngle = arcAngle;
        l.arrowLength = copyArrowProp(arrowLength);
        l.arrowWidth = copyArrowProp(arrowWidth);
        l.flags = flags;
        if (arrowFlags != null) {
            System.arraycopy(arrowFlags, 0, l.arrowFlags = new int[arrowFlags.length], 0, arrowFlags.length);
        }
        if (endPointSkips != null) {
            System.arraycopy(endPointSkips, 0, l.endPointSkips = new double[endPointSkips.length], 0, endPointSkips.length);
        }
    }

    public boolean isArrow(){
        return arrowFlags != null;
    }


    public void setArrow(boolean v){
        // Nothing changes when the arrow state already matches, so existing arrow values are kept.
        if (v && isArrow() || !v && !isArrow()){
            return;
        }
        if (v){
            arrowFlags = new int[2];
            arrowLength = new double[2];
            arrowWidth = new double[2];
        }
        else{
            arrowFlags = null;
            arrowLength = null;
            arrowWidth = null;
        }
    }



    // set point coords
    public void setPoints(MPoint[] p) {
        System.arraycopy(p, 0, this.points = new MPoint[p.length], 0, p.length);
    }

    public Object clone() {
        return new MPolyline(this);
    }

    // flags: closed (bit 0) and thickness set (bit 1)
    public int getFlags() {
        return flags;
    }

    public void setFlags(int f) {
        flags = f;
    }

    // arrow head flags of the tail (0) or head (1)
    public int getArrowFlags(int i) {
        // Index is 0 for TAIL and 1 for HEAD; a line without arrows reports 0.
        return arrowFlags != null ? arrowFlags[i] : 0;
    }

    public void setArrowFlags(int i, int f) {
        // A nonzero flag turns the arrow on; zero on a non-arrow line is ignored.
        if (f != 0) {
            setArrow(true);
        }
        if (arrowFlags != null) {
            arrowFlags[i] = f;
        }
    }

    public double getSkip(int i) {
        return endPointSkips != null ? endPointSkips[i] : 0.0;
    }

    /**
     * The skip array exists only while at least one skip is nonzero; clearing the last one drops
     * it to null.
     */
    public void setSkip(int i, double d) {
        if (d != 0.0) {
            if (endPointSkips == null) {
                endPointSkips = new double[2];
            }
            endPointSkips[i] = d;
        } else if (endPointSkips != null) {
            if (endPointSkips[1 - i] == 0.0) {
                endPointSkips = null;
            } else {
                endPointSkips[i] = 0.0;
            }
        }
    }

    public boolean hasColor() {
        return false;
    }

    public boolean hasLineColor() {
        // color of the line
        return true;
    }

    public boolean hasBackground() {
        // color of the face (filled only when the polyline is closed).
        return (flags & CLOSED_FLAG) != 0;
    }

    public boolean isThicknessSet() {
        return (flags & THICKNESS_SET_FLAG) != 0;
    }

    public double getThickness() {
        return isThicknessSet() ? thickness : DEFAULT_THICKNESS;
    }

    /**
     * Zero clears the flag, so getThickness falls back to DEFAULT_THICKNESS.
     */
    public void setThickness(double w) {
        if (w == 0.0) {
            flags &= ~THICKNESS_SET_FLAG;
        } else {
            flags |= THICKNESS_SET_FLAG;
        }
        thickness = w;
    }

    public double getArcAngle() {
        return arcAngle;
    }

    public void setArcAngle(double phi) {
        arcAngle = phi;
    }

    /**
     * Uses the first two points only; an arc is meaningful for two-point lines.
     */
    public double getArcRadius(CTransform3D t) {
        if (arcAngle != 0.0) {
            return getArcRadius(points[0].getLocation(t), points[1].getLocation(t), arcAngle);
        } else {
            return 0.0;
        }
    }

    public double getArrowLength(int i) {
        return arrowLength != null ? arrowLength[i] : 0.0;
    }

    public void setArrowLength(int i, double l) {
        if (l != 0.0) {
            setArrow(true);
        }
        if (arrowLength != null) {
            arrowLength[i] = l;
        }
    }

    public double getArrowWidth(int i) {
        return arrowWidth != null ? arrowWidth[i] : 0.0;
    }

    public void setArrowWidth(int i, double l) {
        // Zero width removes that end's arrow; when the other end has zero width too, all arrow
        // data is dropped.
        if (l == 0.0) {
            if (arrowWidth != null) {
                if (arrowWidth[1 - i] == 0.0) {
                    setArrow(false);
                } else {
                    arrowFlags[i] = 0;
                    arrowLength[i] = 0.0;
                    arrowWidth[i] = 0.0;
                }
            }
        } else {
            // A nonzero width creates the arrow arrays if needed before storing.
            setArrow(true);
            arrowWidth[i] = l;
        }
    }

    /** 
     * Returns number of point objects in the polyline.
     * Does not include mid points.
     */
    public int getPointCount() {
        return points.length;
    }

    /**
     * Returns an array of all point objects in the polyline.
     * Does not include mid points.
     */
    public MPoint[] getPoints() {
        int npoints = getPointCount();
        MPoint[] p = new MPoint[npoints];
        for (int i = 0; i < p.length; i++) {
            p[i] = getPoint(i);
        }
        return p;
    }

    public MPoint getPoint(int i) {
        return (MPoint) points[i].clone();
    }

    /**
     * Returns number of addressable point references in the polyline.
     * Includes number of vertices plus number of mid points.
     */
    public int getPointRefCount() {
        int n = points.length;
        boolean closed = (flags & CLOSED_FLAG) != 0;
        // Each vertex is followed by one mid point per segment; an open line has n-1 segments, a
        // closed one n. Example: 3 points give 5 refs open, 6 closed.
        return closed ? 2 * n : 2 * n - 1;
    }

    /**
     * Retrieves a point reference (original vertex or mid point) given its
     * index.
     */
    public MPoint getPointRef(int i, CTransform3D trot) {
        int n = points.length;
        // Indices below n return the live vertex; higher indices yield a newly made MMidPoint for
        // segment i % n.
        if (i < n) {
            return points[i];
        }
        // mid point
        DPoint3 q = getMidPointLocation(i % n, trot);
        // The mid point is computed in transformed space, so the inverse rotation brings it back
        // to object coordinates.
        if (trot != null) {
            CTransform3D tinvrot = new CTransform3D(trot);
            tinvrot.invert();
            tinvrot.transform(q); // inverse rotation of loc
        }
        MPoint p = new MMidPoint(this, i % n, q.x, q.y, q.z);
        // Marks the mid point as selected when it is the one being inserted.
        if (internalPointAddCount!=0 && internalPointPos == i){
            p.setSelected(true);
        }
        return p;
    }

    /**
     * Fix point and parent references in mid point clones.
     */
    public static void fixMidPointClones(MObject[] oldObjs, MObject[] newObjs) {
        // oldObjs and newObjs must be parallel arrays of equal length; the new mid point reference
        // is reattached to the clone at the same index as its old parent line.
        for (int i = 0; i < newObjs.length; i++) {
            MObject oldObj = oldObjs[i];
            if (oldObj instanceof MPolyline) {
                MObject newObj = newObjs[i];
                // Only indices below getPointCount are visited, so these are vertex references,
                // not mid points.
                for (int j = 0; j < oldObj.getPointCount(); j++) {
                    MObject oldRef = oldObj.getPointRef(j, null);
                    if (oldRef instanceof MMidPoint.Sticky) {
                        MMidPoint.Sticky newRef = (MMidPoint.Sticky) newObj.getPointRef(j, null);
                        int k = findParentLine(oldRef, oldObjs);
                        if (k >= 0) {
                            newRef.setParentLine((MPolyline) newObjs[k]);
                        }
                    }
                }
            }
        }
    }

    private static int findParentLine(MObject o, MObject[] oldObjs) {
        for (int k = 0; k < oldObjs.length; k++) {
            MObject oldObj = oldObjs[k];
            if (oldObj instanceof MPolyline) {
                if (o.isChildOf(oldObj))
                    return k;
            }
        }
        // -1 means no polyline among oldObjs owns the reference, and the caller then leaves it
        // unchanged.
        return -1;
    }

    public void transform(CTransform3D t, int opts, CTransform3D trot) {
        // transform
        int npoints = getPointCount();
        for (int i = 0; i < npoints; i++) {
            MPoint mp = points[i];
            mp.transform(t, opts, trot);
        }
        // rescale the arrow lengths, widths and skips
        double c = Math.abs(t.getScale());
        // Lengths, widths and skips are stored in model units and scale by the absolute scale
        // factor; zero values stay zero.
        for (int i = 0; i < 2; i++) {
            setArrowLength(i, getArrowLength(i) * c);
            setArrowWidth(i, getArrowWidth(i) * c);
            setSkip(i, getSkip(i) * c);
        }
        // invert the arc angle if the orientation changes
        if (t.m00 * t.m11 - t.m01 * t.m10 < 0.0) {
            arcAngle = -arcAngle;
        }
        // if the polyline is a line with non-transformable points,
        // then recompute its arc angle
        if ((opts & 1) != 0 && npoints == 2) {
            MPoint mp0 = getPoint(0);
            MPoint mp1 = getPoint(1);
            if (!mp0.isTransformable() && !mp1.isTransformable()) {
                transformArc(mp0, mp1, t, trot);
            }
        }
    }

    private void transformArc(MPoint mp0, MPoint mp1, CTransform3D t, CTransform3D trot) {
        DPoint3 p1 = mp0.getLocation(trot); // 3D point, after rotation
        DPoint3 p2 = mp1.getLocation(trot); // 3D point, after rotation
        // set mirror factor
        double sign = 1;
        // A non-positive 2D determinant of the rotation means a mirrored view, so the arc
        // direction is flipped before computing the middle point.
        if (trot != null && !(trot.determinant2D() > 0.0)) {
            sign = -1;
        }
        // angle of arc
        double angle = -sign * arcAngle;
        // the middle point of the arc, before transformation
        DPoint3 p4 = getArcMiddlePoint(p1, p2, angle);
        // calc inverse
        CTransform3D tinvrot = new CTransform3D(trot);
        tinvrot.invert();
        // concat the 3D transformer
        CTransform3D t2 = new CTransform3D(trot);
        t2.mul(t);
        t2.mul(tinvrot);
        // transform the 3D point
        t2.transform(p4);
        // calc the new arc angle
        transformArc(p1, p2, p4, sign);
    }

    /**
     * Sets the arc angle from the endpoints and a transformed middle point
     * of the arc.
     */
    void transformArc(DPoint3 p1, DPoint3 p2, DPoint3 p4, double sign) {
        // try to find a circle that has arc p1-p4-p2
        DPoint3 p3 = getLineMiddlePoint(p1, p2);
        // obtain the (p1-p2), (p1-p4) cross product
        if ((p2.x - p1.x) * (p4.y - p1.y) - (p2.y - p1.y) * (p4.x - p1.x) < 0.0) {
            sign = -sign;
        }
        // find a circle through p1, p2, p4
        DPoint3 p0 = getArcCenter(p1, p2, p4);
        double old = arcAngle;
        // Collinear points give no circle; the segment becomes straight.
        if (p0 == null) {
            // no circle found, p1-p2 remains a straight line
            arcAngle = 0.0;
        } else {
            // calc angle
            double r01 = p0.distance2D(p1);
            double r03 = p0.distance2D(p3);
            // Half chord over radius gives cos(alpha/2); for example r03 = 0 (center on the chord)
            // gives alpha = pi, a half circle.
            double alpha = 2.0 * Math.acos(r03 / r01);
            // check if p0-p3 crosses p3-p4
            if ((p4.x - p3.x) * (p3.x - p0.x) + (p4.y - p3.y) * (p3.y - p0.y) < 0.0) {
                // yes, the angle is greater than 180 degrees
                alpha = 2.0 * Math.PI - alpha;
            }
            arcAngle = sign * alpha * 180.0 / Math.PI;
        }
        // mirror the arrows if the arc direction changes
        if (old >= 0.0 && arcAngle < 0.0 || old < 0.0 && arcAngle >= 0.0) {
            if (arrowFlags != null) {
                setArrowFlags(0, getMirroredArrowFlags(0));
                setArrowFlags(1, getMirroredArrowFlags(1));
            }
        }
    }

    /**
     * Unselects the points of the object, mid points are not included
     */

    public void unselectContents() {
        int npoints = getPointCount();
        for (int i = 0; i < npoints; i++) {
            MPoint mp = points[i];
            mp.setSelected(false);
        }
    }

    /**
     * Returns the center of all the points, does not include mid points
     */
    public void calcCenter(DPoint3 p, CTransform3D trot) {
        int npoints = getPointCount();
        double x, y, z; // accumulated objcoords
        x = y = z = 0.0;
        DPoint3 tmp = new DPoint3(0.0, 0.0, 0.0);
        for (int i = 0; i < npoints; i++) {
            MPoint mp = getPoint(i);
            mp.getLocation(tmp, trot);
            x += tmp.x;
            y += tmp.y;
            z += tmp.z;
        }
        // With no points this divides by zero and yields NaN.
        p.x = x / npoints;
        p.y = y / npoints;
        p.z = z / npoints;
    }

    public DPoint3 getMidPointLocation(int i, CTransform3D t) {
        int n = points.length;
        double angle = arcAngle;
        DPoint3 p1 = points[i].getLocation(t);
        DPoint3 p2 = points[(i + 1) % n].getLocation(t);
        if (angle == 0.0) {
            return getLineMiddlePoint(p1, p2);
        } else {
            // mirror angle if t is mirrored
            if (t == null || t.determinant2D() > 0.0) {
                angle = -angle;
            }
            return getArcMiddlePoint(p1, p2, angle);
        }
    }

    public double distanceFrom(double x, double y, CTransform3D t) {
        return MPolylineModule.distanceFrom(this, x, y, t);
    }

    public void paint(Graphics g, CTransform3D t, int f, Color c, Color selc, Color focusc) {
        int npoints = getPointCount();
        DPoint3 p1 = new DPoint3(0.0, 0.0, 0.0);
        DPoint3 p2 = new DPoint3(0.0, 0.0, 0.0);
        Color bg = getBackground();
        final Color oldcolor = g.getColor();
        if (bg != null && hasFace()) {
            // paint background
            double[] x = new double[npoints];
            double[] y = new double[npoints];
            DPoint3 p = new DPoint3(0.0, 0.0, 0.0);
            for (int i = 0; i < npoints; i++) {
                MPoint mp = getPoint(i);
                mp.getLocation(p, t);
                x[i] = p.x;
                y[i] = p.y;
            }
            g.setColor(bg);
            GraphicsUtil.fillPolygon(g, x, y, x.length);
        }
        if (hasOutline()) {
            // Bit 0 of f requests antialiasing, which is turned off again afterwards.
            if ((f & 1) != 0) {
                GraphicsUtil.setAntialias(g, true);
            }
            Color lc = isSelected() ? selc : getLineColor();
            if (lc == null) {
                lc = c;
            }
            g.setColor(lc);
            // Stroke width is thickness in model units times the absolute view scale.
            double strokew = getThickness() * Math.abs(t.getScale());
            final Object oldstroke = GraphicsUtil.setStroke(g, strokew);
            for (int j = 1; j < npoints; j++) {
                connect(g, t, j - 1, j, p1, p2, oldstroke, strokew);
            }
            // A closed line adds the segment from the last point back to the first.
            if ((flags & CLOSED_FLAG) != 0) {
                connect(g, t, npoints - 1, 0, p1, p2, oldstroke, strokew);
            }
            if ((f & 1) != 0) {
                GraphicsUtil.setAntialias(g, false);
            }
            GraphicsUtil.setStroke(g, oldstroke);
        }
        paintHilight(g, t, f, c, selc, focusc);
        g.setColor(oldcolor);
    }

    public void paintHilight(Graphics g, CTransform3D t, int f, Color c, Color selc, Color focusc) {
        if (focusc != null || isSelected()) {
            Color cc = isSelected() ? selc : focusc;
            for (int i = 0; i < getPointRefCount(); i++) {
                MPoint mp = getPointRef(i, t);
                mp.paint(g, t, f & 1, cc, selc, focusc);
            }
        }
    }

    public void paintEndPointHilights(Graphics g, CTransform3D t, int f, Color c, Color selc, Color focusc) {
        if (focusc != null || isSelected()) {
            Color cc = isSelected() ? selc : focusc;
            MPoint[] endPs = getPoints();
            // Assumes at least two points.
            endPs[0].paint(g, t, f & 1, cc, selc, focusc);
            endPs[1].paint(g, t, f & 1, cc, selc, focusc);
        }
    }

    private void connect(Graphics g, CTransform3D t, int i1, int i2, DPoint3 p1, DPoint3 p2, Object arrowstroke,
            double strokew) {
        MPoint mp1 = getPoint(i1);
        mp1.getLocation(p1, t);
        MPoint mp2 = getPoint(i2);
        mp2.getLocation(p2, t);
        // Arrow widths are filled by calcArrowHeads for this view scale.
        double[] arw = isArrow() ? new double[2] : null; // arrow width
        boolean closed = (flags & CLOSED_FLAG) != 0;
        double scale = Math.abs(t.getScale());
        double[] skips = null; // if there are line end point skips
        if (getSkip(0) != 0.0 || getSkip(1) != 0.0) {
            skips = new double[2];
            for (int i = 0; i < 2; i++) {
                skips[i] = getSkip(i) * scale;
            }
        }
        // arrows and skips: shift end points
        double[] ct = null; // cotangents
        DPoint3[] q1 = null; // shifted end points
        DPoint3[] q2 = null; // shifted end points
        DPoint3 p1orig = p1; // save end point coords
        DPoint3 p2orig = p2; // save end point coords
        // Same orientation rule as getMidPointLocation: an unmirrored view negates the angle.
        double sign = t.determinant2D() > 0.0 ? -1.0 : 1.0;
        double angle = sign * getArcAngle();
        if (isArrow()) {
            q1 = new DPoint3[2];
            q2 = new DPoint3[2];
            double[] angleOut = new double[1];
            ct = new double[2];
            // The returned endpoints are shortened by the arrow heads; the line is then drawn only
            // between them.
            DPoint3[] newEnds = calcArrowHeads(p1orig, p2orig, scale, angle, q1, q2, arw, angleOut, ct);
            angle = angleOut[0];
            p1 = newEnds[0];
            p2 = newEnds[1];
        }
        Object oldstroke = null;
        if (isArrow() || skips != null) {
            final double[] tmpx = new double[4];
            final double[] tmpy = new double[4];
            if (isArrow()) {
                oldstroke = GraphicsUtil.setStroke(g, arrowstroke);
            }
            for (int i = 0; i < 2; i++) {
                DPoint3 pback = q1 != null ? q1[i] : null;
                DPoint3 pfront = q2 != null ? q2[i] : null;
                if (skips != null) {
                    double d = shiftEndPoint(skips[i], p1orig, p2orig, p1, p2, i, pfront, pback, sign);
                    // Each skip shortens the arc, so its angle change is subtracted.
                    angle -= d;
                }
                if (isArrow() && arw[i] != 0.0) {
                    // arrow head
                    int arf;
                    // A back arrow points toward the line, so front and back swap and the half
                    // side is mirrored.
                    if ((arrowFlags[i] & ARROW_BACK_FLAG) != 0) {
                        DPoint3 tmp = pfront;
                        pfront = pback;
                        pback = tmp;
                        arf = getMirroredArrowFlags(i);
                    } else {
                        arf = getArrowFlags(i);
                    }
                    LinePainter.drawArrowHead(g, pback, pfront, ct[i], tmpx, tmpy, arf);
                }
            }
            if (isArrow()) {
                // Restores a plain stroke of the line width after the heads are drawn.
                GraphicsUtil.setStroke(g, strokew, 0);
            }
        }
        if (angle == 0.0) {
            GraphicsUtil.drawLine(g, p1.x, p1.y, p2.x, p2.y);
        } else {
            drawArc(g, p1, p2, angle);
        }
        if (isArrow()) {
            GraphicsUtil.setStroke(g, oldstroke);
        }
    }

    /**
     * Calculates rotation angle and new endpoints for the arrowheads of 
     * an arrow line.
     * @param p1orig, p2orig Old endpoints 
     * @param scale Scaling factor
     * @param angle arc rotation angle in degrees
     * @param q1, arrow "tail" endpoints (first corner of arrowbox for front and closer point of the skip)
     * @param q2, arrow "head" endpoints
     * @param arw Arrow widths
     * @param angle1 output: arc angle of the remaining line in degrees
     * @param ct Cotangents for the arrow directions
     * @return Array containing the new end points of the line after head cut
     */ 
    private DPoint3[] calcArrowHeads(DPoint3 p1orig, DPoint3 p2orig, double scale, double angle, 
            DPoint3[] q1, DPoint3[] q2, double[] arw, double[] angle1, double[] ct) {
        // saved new endpoints
        DPoint3 p1, p2;
        // alpha: arc angle in radians
        double alpha = (angle * Math.PI / 180.0);
        // is this arc ?
        boolean isArc = (alpha != 0.0);
        // scale arrow widths
        for (int i = 0; i < 2; i++) {
            arw[i] = getArrowWidth(i) * scale;
        }
        // direction vector 
        double lx = p2orig.x - p1orig.x;
        double ly = p2orig.y - p1orig.y;
        double lz = p2orig.z - p1orig.z;
        // length
        double l = Math.sqrt(lx * lx + ly * ly + lz * lz);
        p1 = p1orig;
        p2 = p2orig;
        // radius of the arrow curve
        double arcR = isArc ? getArcRadius(p1orig, p2orig, alpha * 180.0 / Math.PI) : 0.0;
        // overall angle shift
        double dalpha = 0.0;
        for (int i = 0; i < 2; i++) {
            // arr.length in abs. length
            double arl = getArrowLength(i) * scale;
            // A zero-length line or zero arrow length gives no head; width 0 tells connect to skip
            // it.
            if (l == 0.0 || arl == 0.0) { // no arrow head can be drawn
                arw[i] = 0;
            } else {
                // relative length
                double cl = arl / l;
                // tg alpha
                ct[i] = 0.5 * arw[i] / arl;
                double lambda = 0.0; // half of the angle range
                if (isArc) {
                    // Half of the arc angle that a chord of length arl spans on radius arcR.
                    lambda = Math.asin(arl / (2.0 * arcR));
                    if (alpha < 0.0) {
                        lambda = -lambda;
                    }
                }
                // arrow head end points
                if (i == HEAD) {
                    q1[i] = new DPoint3(p2orig.x - cl * lx, p2orig.y - cl * ly, p2orig.z - cl * lz);
                    q2[i] = new DPoint3(p2orig);
                } else {
                    q1[i] = new DPoint3(p1orig);
                    q2[i] = new DPoint3(p1orig.x + cl * lx, p1orig.y + cl * ly, p1orig.z + cl * lz);
                }
                if (i == HEAD) {
                    p2 = q1[i];
                } else {
                    p1 = q2[i];
                }
                if (isArc) {
                    // change q1,q2 with rotation
                    double phi = 0.5 * alpha - lambda;
                    if (i == HEAD) {
                        rotate(q2[i], phi, q1[i]);
                    } else {
                        rotate(q1[i], -phi, q2[i]);
                    }
                }
                // Each head removes 2*lambda of arc angle from the remaining line.
                dalpha -= 2.0 * lambda;
            }
        }
        angle1[0] = (alpha + dalpha) * 180.0 / Math.PI;
        return new DPoint3[] {p1, p2};
  }

    /**
     * Shifts an end point by the skip distance; returns the resulting
     * change of the arc angle.
     */
    private double shiftEndPoint(double skip, DPoint3 p1o, DPoint3 p2o, DPoint3 p1, DPoint3 p2, int i, DPoint3 pfront,
            DPoint3 pback, double sign) {
        return MPolylineModule.shiftEndPoint(this, skip, p1o, p2o, p1, p2, i, pfront, pback, sign);
    }

    /**
     * Rotates point p around p0 by dphi radians.
     */
    static void rotate(DPoint3 p0, double dphi, DPoint3 p) {
        double phi = Math.atan2(p.y - p0.y, p.x - p0.x);
        double r = p0.distance2D(p);
        phi = phi + dphi;
        p.x = p0.x + r * Math.cos(phi);
        p.y = p0.y + r * Math.sin(phi);
    }

    /**
     * Draws an arc between the two points with the given angle in degrees.
     */
    private static void drawArc(Graphics g, DPoint3 p1, DPoint3 p2, double angle) {
        DPoint3 p0 = getArcCenter(p1, p2, angle);
        double r = p0.distance2D(p1);
        // Screen y points down, so the y difference is reversed to get the mathematical start
        // angle.
        double startAngle = Math.atan2(p0.y - p2.y, p2.x - p0.x);
        if (g instanceof Graphics2D) {
            Graphics2D g2 = (Graphics2D) g;
            g2.draw(new Arc2D.Double(p0.x - r, p0.y - r, 2 * r, 2 * r, startAngle * 180 / Math.PI, angle, Arc2D.OPEN));
        } else {
            // Plain Graphics takes integer pixels and whole degrees, so the arc is rounded.
            int ir = (int) r;
            int x0 = (int) Math.round(p0.x);
            int y0 = (int) Math.round(p0.y);
            g.drawArc(x0 - ir, y0 - ir, 2 * ir, 2 * ir, (int) Math.round(startAngle * 180 / Math.PI), (int) Math
                    .round(angle));
        }
    }

    private static DPoint3 getLineMiddlePoint(DPoint3 p1, DPoint3 p2) {
        return new DPoint3((p1.x + p2.x) / 2.0, (p1.y + p2.y) / 2.0, (p1.z + p2.z) / 2.0);
    }

    /**
     * Returns the radius of the arc passing p1 and p2.
     */
    static double getArcRadius(DPoint3 p1, DPoint3 p2, double angle) {
        DPoint3 p0 = getArcCenter(p1, p2, angle);
        return p0.distance2D(p1);
    }

    /**
     * Returns the center point of an arc.
     * @param p1 Arc endpoint
     * @param p2 Arc endpoint
     * @param angle Arc angle
     * @return Arc center
     */
    public static DPoint3 getArcCenter(DPoint3 p1, DPoint3 p2, double angle) {
        // get the difference angle of the center and the line
        double dphi = (angle > 0.0) ? 90.0 - angle / 2.0 : -90.0 - angle / 2.0;
        dphi = (dphi * Math.PI / 180.0);
        DPoint3 p3 = getLineMiddlePoint(p1, p2);
        double dx13 = p3.x - p1.x;
        double dy13 = p3.y - p1.y;
        // calc right triangle
        double r13 = Math.sqrt(dx13 * dx13 + dy13 * dy13);
        // get triangle center
        double tandphi = (Math.tan(dphi));
        double px0 = p3.x - dy13 * tandphi;
        double py0 = p3.y + dx13 * tandphi;
        return new DPoint3(px0, py0, p3.z);
    }

    /**
     * Calculates the center point of an arc given three points and the center
     * point z coordinate also from the given points.
     * Gives null if no arc is found through these points.
     */
    private static DPoint3 getArcCenter(DPoint3 p1, DPoint3 p2, DPoint3 p4) {
        double x1 = p1.x;
        double y1 = p1.y;
        double x2 = p2.x;
        double y2 = p2.y;
        double x4 = p4.x;
        double y4 = p4.y;
        // Zero denominator means the three points are collinear.
        double denom = x4 * y1 - x4 * y2 + x1 * y2 - x1 * y4 + x2 * y4 - x2 * y1;
        if (Math.abs(denom) < 1.0e-12) {
            return null; // no arc can pass through these points
        }
        double x0 = 0.5 * (x4 * x4 * y1 - x4 * x4 * y2 - y1 * y2 * y2 + y1 * y1 * y2 + x1 * x1 * y2 + y4 * x2 * x2
                + y4 * y4 * y1 - y1 * x2 * x2 - y4 * x1 * x1 - y4 * y4 * y2 - y4 * y1 * y1 + y4 * y2 * y2)
                / denom;
        double y0 = -0.5
                * (-x4 * x1 * x1 - x4 * y1 * y1 + x2 * x1 * x1 + x4 * x2 * x2 + x4 * y2 * y2 + x1 * x4 * x4 - x1 * x2
                        * x2 - x1 * y2 * y2 - x2 * x4 * x4 - x2 * y4 * y4 + x1 * y4 * y4 + x2 * y1 * y1) / denom;
        double z0 = (p1.z + p2.z) / 2.0;
        return new DPoint3(x0, y0, z0);
    }

    /**
     * Calculates a point on the arc that lies on the line from the center
     * of the arc to the middle point of the 1-2 line segment.
     * @param p1 The first endpoint of the arc
     * @param p2 The second endpoint of the arc
     * @param angle The angle of the arc
     * @return The point on the arc
     */
    private static DPoint3 getArcMiddlePoint(DPoint3 p1, DPoint3 p2, double angle) {
        // A quarter of the arc angle in radians, the angle between the chord and the line to the
        // arc middle.
        double alpha = angle * Math.PI / 720.0; // = angle * pi / (2*360)

        DPoint3 p0 = getArcCenter(p1, p2, angle);
        double r12 = 0.5 * (p1.distance2D(p2));
        // Distance from p1 to the arc middle: half chord over cos(angle/4).
        double r14 = r12 / Math.cos(alpha);
        double beta = -alpha + Math.atan2(p2.y - p1.y, p2.x - p1.x);
        return new DPoint3(p1.x + r14 * Math.cos(beta), p1.y + r14 * Math.sin(beta), p0.z);
    }

    public boolean isEmpty() {
        int npoints = getPointCount();
        // Fewer than two points form no drawable line.
        return npoints < 2;
    }

    public boolean hasOutline() {
        // An outline is drawn when a line color exists or no face would show.
        return getLineColor() != null || !hasFace();
    }

    public boolean hasFace() {
        return (flags & CLOSED_FLAG) != 0 && getBackground() != null;
    }

    public void removeChild(MObject o) {
        if (o instanceof MPoint) {
            for (int i = 0; i < points.length; i++) {
                if (points[i] == o) {
                    removePoint(i);
                    return;
                }
            }
        }
    }

    public void addAttributeKeys(Vector v) {
        final String keystr = "thickness arcAngle " + "headSkip headFlags headLength headWidth "
                + "tailSkip tailFlags tailLength tailWidth";
        super.addAttributeKeys(v);
        StringTokenizer st = new StringTokenizer(keystr);
        while (st.hasMoreElements()) {
            v.addElement(st.nextElement());
        }
    }

    public String getAttribute(String s) {
        if (s.equalsIgnoreCase("thickness")) {
            return (flags & THICKNESS_SET_FLAG) != 0 ? String.valueOf(thickness) : null;
        } else if (s.equalsIgnoreCase("arcAngle")) {
            return arcAngle != 0.0 ? String.valueOf(arcAngle) : null;
        } else if (s.equalsIgnoreCase("headFlags")) {
            return getArrowPropAsString(arrowFlags, HEAD);
        } else if (s.equalsIgnoreCase("headLength")) {
            return getArrowPropAsString(arrowLength, HEAD);
        } else if (s.equalsIgnoreCase("headWidth")) {
            return getArrowPropAsString(arrowWidth, HEAD);
        } else if (s.equalsIgnoreCase("headSkip")) {
            return getArrowPropAsString(endPointSkips, HEAD);
        } else if (s.equalsIgnoreCase("tailFlags")) {
            return getArrowPropAsString(arrowFlags, TAIL);
        } else if (s.equalsIgnoreCase("tailLength")) {
            return getArrowPropAsString(arrowLength, TAIL);
        } else if (s.equalsIgnoreCase("tailWidth")) {
            return getArrowPropAsString(arrowWidth, TAIL);
        } else if (s.equalsIgnoreCase("tailSkip")) {
            return getArrowPropAsString(endPointSkips, TAIL);
        } else {
            return super.getAttribute(s);
        }
    }

    public void setAttribute(String s, String v) {
        if (s.equalsIgnoreCase("thickness")) {
            setThickness(Double.valueOf(v).doubleValue());
        } else if (s.equalsIgnoreCase("arcAngle")) {
            setArcAngle(Double.valueOf(v).doubleValue());
        } else if (s.equalsIgnoreCase("headFlags")) {
            setArrowFlags(HEAD, Integer.parseInt(v));
        } else if (s.equalsIgnoreCase("headLength")) {
            setArrowLength(HEAD, Double.valueOf(v).doubleValue());
        } else if (s.equalsIgnoreCase("headWidth")) {
            setArrowWidth(HEAD, Double.valueOf(v).doubleValue());
        } else if (s.equalsIgnoreCase("headSkip")) {
            setSkip(HEAD, Double.valueOf(v).doubleValue());
        } else if (s.equalsIgnoreCase("tailFlags")) {
            setArrowFlags(TAIL, Integer.parseInt(v));
        } else if (s.equalsIgnoreCase("tailLength")) {
            setArrowLength(TAIL, Double.valueOf(v).doubleValue());
        } else if (s.equalsIgnoreCase("tailWidth")) {
            setArrowWidth(TAIL, Double.valueOf(v).doubleValue());
        } else if (s.equalsIgnoreCase("tailSkip")) {
            setSkip(TAIL, Double.valueOf(v).doubleValue());
        } else {
            super.setAttribute(s, v);
        }
    }

    public boolean containsAtom(MolAtom a) {
        for (int i = 0; i < points.length; i++) {
            if (points[i].containsAtom(a)) {
                return true;
            }
        }
        return false;
    }

    public void replaceAtom(MolAtom orig, MolAtom a) {
        for (int i = 0; i < points.length; i++) {
            points[i].replaceAtom(orig, a);
        }
    }

    public boolean checkValidity(MDocument doc, Collection invec) {
        boolean ret = true;
        for (int i = 0; i < points.length; i++) {
            if (!points[i].checkValidity(doc, invec)) {
                ret = false;
            }
        }
        return ret;
    }

    public void finishCloning(MDocument olddoc, MDocument newdoc) {
        for (int i = 0; i < points.length; i++) {
            points[i].finishCloning(olddoc, newdoc);
        }
    }

    //--- private methods ---

    private void removePoint(int i) {
        MPoint[] d = new MPoint[points.length - 1];
        System.arraycopy(points, 0, d, 0, i);
        // Shifts the tail one slot left to close the gap at index i.
        System.arraycopy(points, i + 1, d, i, d.length - i);
        points = d;
    }

    private static double[] copyArrowProp(double[] x) {
        if (x != null) {
            double[] y = new double[2];
            y[0] = x[0];
            y[1] = x[1];
            return y;
        } else {
            return null;
        }
    }

    private static String getArrowPropAsString(Object o, int i) {
        if (o == null) {
            return null;
        } else if (o instanceof double[]) {
            double[] x = (double[]) o;
            // Zero values are reported as absent, so they are not written as attributes.
            return x[i] != 0.0 ? String.valueOf(x[i]) : null;
        } else if (o instanceof int[]) {
            int[] x = (int[]) o;
            return x[i] != 0 ? String.valueOf(x[i]) : null;
        } else {
            throw new RuntimeException("unhandled arrow property class " + o.getClass());
        }
    }

    private int getMirroredArrowFlags(int i) {
        final int f = arrowFlags[i];
        final int half = f & ARROW_HALF_MASK;
        // Bits outside the half mask are kept; only the left and right half bits swap.
        final int f0 = f & (~ARROW_HALF_MASK);
        if (half == ARROW_HALF_LEFT) {
            return f0 | ARROW_HALF_RIGHT;
        } else if (half == ARROW_HALF_RIGHT) {
            return f0 | ARROW_HALF_LEFT;
        } else {
            return f;
        }
    }

    /**
     * Custom serialization
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Stream layout written here must match readObject field for field; version 2 adds
        // internalPointPos and internalPointAddCount, version 1 adds the arc angle, skips and
        // arrow block, version 0 stops after thickness.
        oos.writeByte(2); // version 2: with internalPointPos
        oos.writeInt(points.length);
        for (int i = 0; i < points.length; i++) {
            oos.writeObject(points[i]);
        }
        oos.writeInt(flags);
        // Thickness is written only when bit 1 of flags is set, so the reader tests the same bit
        // before reading it.
        if ((flags & THICKNESS_SET_FLAG) != 0) {
            oos.writeDouble(thickness);
        }
        oos.writeDouble(arcAngle);
        // Bit 0 marks that both skip values follow, bit 1 that two triples of arrow flags, length
        // and width follow.
        int f = endPointSkips != null ? 1 : 0;
        if (isArrow()) {
            f |= 2;
        }
        oos.writeInt(f);
        if ((f & 1) != 0) {
            oos.writeDouble(endPointSkips[0]);
            oos.writeDouble(endPointSkips[1]);
        }
        if ((f & 2) != 0) {
            for (int i = 0; i < 2; i++) {
                oos.writeInt(arrowFlags[i]);
                oos.writeDouble(arrowLength[i]);
                oos.writeDouble(arrowWidth[i]);
            }
        }
        oos.writeInt(internalPointPos);
        oos.writeInt(internalPointAddCount);
    }

    /**
     * Older streams leave the fields they lack at Java defaults because all fields are transient:
     * arcAngle 0, no skips, no arrow, internal point counters 0. Any version above 2 is rejected.
     */
    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        int version = ois.readByte();
        if (version > 2) {
            throw new IOException("Cannot deserialize line object with future version (" + version + ")");
        }
        int n = ois.readInt();
        points = new MPoint[n];
        for (int i = 0; i < n; i++) {
            points[i] = (MPoint) ois.readObject();
        }
        flags = ois.readInt();
        if ((flags & THICKNESS_SET_FLAG) != 0) {
            thickness = ois.readDouble();
        }
        if (version > 0) {
            arcAngle = ois.readDouble();
            int f = ois.readInt();
            if ((f & 1) != 0) {
                endPointSkips = new double[2];
                endPointSkips[0] = ois.readDouble();
                endPointSkips[1] = ois.readDouble();
            }
            if ((f & 2) != 0) {
                // setArrow allocates the three two-element arrow arrays before they are filled;
                // without it the loop would dereference null arrays.
                setArrow(true);
                for (int i = 0; i < 2; i++) {
                    arrowFlags[i] = ois.readInt();
                    arrowLength[i] = ois.readDouble();
                    arrowWidth[i] = ois.readDouble();
                }
            }
        }
        if (version > 1) {
            internalPointPos = ois.readInt();
            internalPointAddCount = ois.readInt();
        }
    }
}
