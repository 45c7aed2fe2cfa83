package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * Specialization of {@link MPolyline} drawing a rectangle, defined by two of its
 * corners.
 *
 */
public class MRectangle extends MPolyline
{
    private static final long serialVersionUID = 2948229815278089239L;

    // transform options
    public static final int T_NOROT = 1;

    // corner points of the rectangle. There are 8 point accessors for the
    // corners and the middle of the edges. Point absolute coordinates are
    // located in the follwing way with transform option no rotation:
    // 0 1
    // 3 2
    public static final int P_NW = 0, P_NE = 1, P_SE = 2, P_SW = 3, P_CENTER = 4, P_N = 5;
    public static final int P_E = 6, P_S = 7, P_W = 8;
    /**
     * Indexed by the P_ constants, so names must stay in step with them; the array index of a name
     * is the byte stored in tCenter.
     */
    private static final String[] P_NAMES = new String[9];

    // position names, used as values of the "tcenter" attribute
    static
    {
        P_NAMES[P_NE] = "NE";
        P_NAMES[P_NW] = "NW";
        P_NAMES[P_SW] = "SW";
        P_NAMES[P_SE] = "SE";
        P_NAMES[P_CENTER] = "CENTER";
        P_NAMES[P_N] = "N";
        P_NAMES[P_E] = "E";
        P_NAMES[P_S] = "S";
        P_NAMES[P_W] = "W";
    }

    /**
     * Index 0..7 of the point reported as selected while internalPointAddCount is non-zero;
     * transient because writeObject stores it by hand.
     */
    transient byte internalPointPos; // position of selected internal point
    /**
     * Raised by MRectanglePoint.addNotify and lowered by removeNotify; getPointRef and
     * isSelectableNow only single out internalPointPos while it is above zero.
     */
    transient int internalPointAddCount; // how many times are we added

    /**
     * Bit flags; T_NOROT is the only value getAttribute and setAttribute accept.
     */
    private transient byte tOption;
    /**
     * One of the P_ constants, naming the point that stays fixed for calcCenter, transformTo2D and
     * no-rotation transforms.
     */
    private transient byte tCenter;

    /**
     * Constructs a rectangle defined by two origin points.
     */
    public MRectangle()
    {
        this(new MPoint(0.0, 0.0, 0.0), new MPoint(0.0, 0.0, 0.0), null, null);
    }

    /**
     * Constructs a rectangle defined by two corner points and default color settings.
     * @param p1 first corner
     * @param p2 second corner
     * @see #setCorners(beldetia.struc.MPoint,beldetia.struc.MPoint)
     */
    public MRectangle(MPoint p1, MPoint p2)
    {
        this(p1, p2, null, null);
    }

    /**
     * Constructs a rectangle defined by two corner points and color settings.
     * @param p1 first corner
     * @param p2 second corner
     * @param c color
     * @param bg background color
     */
    public MRectangle(MPoint p1, MPoint p2, Color c, Color bg)
    {
        // The first argument is passed as true; the four corners are set afterwards by setCorners.
        super(true, c, bg);
        tOption = 0;
        tCenter = P_CENTER;

        internalPointPos = 0;
        internalPointAddCount = 0;

        setCorners(p1, p2);
    }

    /**
     * @see MPolyline#MPolyline(MPolyline)
     */
    protected MRectangle(MRectangle r)
    {
        super(r);

        tOption = r.tOption;
        tCenter = r.tCenter;

        // The selection state of a copy starts clear rather than being copied from r.
        internalPointPos = 0;
        internalPointAddCount = 0;
    }

    /*@Override*/public void calcCenter(DPoint3 p, CTransform3D t)
    {
        // Corners 0..3 map straight to point indices because P_NW is 0.
        if (tCenter >=P_NW && tCenter<= P_SW)
        {
            //select given corner
            getPointRef(tCenter - P_NW, t).getLocation(p, t);
        } else if (tCenter == P_CENTER) // center
        {
            super.calcCenter(p, t);
        } else // edge middle
        {
            int i, j;
            if (tCenter == P_N)// between NW & NE
            {
                i = P_NW;
                j = P_NE;
            } else if (tCenter == P_E)//  between NE & SE
            {
                i = P_NE;
                j = P_SE;
            } else if (tCenter == P_S)//  between SE & SW
            {
                i = P_SE;
                j = P_SW;
            } else //between SW & NW
            {
                // The W midpoint averages SW and NW; the order does not change the mean.
                i = P_NW;
                j = P_SW;
            }
            DPoint3 p1 = getPointRef(i, t).getLocation(t);
            DPoint3 p2 = getPointRef(j, t).getLocation(t);
            p.x = (p1.x + p2.x) / 2.0;
            p.y = (p1.y + p2.y) / 2.0;
            p.z = (p1.z + p2.z) / 2.0;
        }
    }

    /**
     * Applies the given transformation on this object.
     * @param t transformation to apply
     * @param opts transform options, used as flags
     * @param trot transformation of object rotation axis direction
     * @see MPoint#calcCenter(beldetia.struc.DPoint3,beldetia.struc.CTransform3D)
     * @see beldetia.struc.CTransform3D
     */
    /*@Override*/public void transform(CTransform3D t, int opts, CTransform3D trot)
    {
        // With T_NOROT the transform is reduced to scale and translation before the points are
        // moved, so the rectangle keeps its orientation.
        t = convertTransform(t, false);
        super.transform(t, opts, trot);
    }

    /**
     * Lays the rectangle back into the xy plane with edges parallel to the axes,
     * keeping its side lengths and the location of its transform center.
     */
    public void transformTo2D()
    {
        DPoint3 origin = new DPoint3();
        calcCenter(origin, null);

        DPoint3[] p = new DPoint3[4];
        for (int i = 0; i < p.length; i++)
        {
            p[i] = super.getPointRef(i, null).getLocation();
        }

        // The NW to NE vector gives the width and the NW to SW vector gives the height; their
        // lengths are kept, so a tilted 3x4 rectangle becomes an axis-aligned 3x4 one.
        double hx = p[1].x - p[0].x;
        double hy = p[1].y - p[0].y;
        double hz = p[1].z - p[0].z;
        double hr = Math.sqrt(hx * hx + hy * hy + hz * hz); //side length of NW-NE side
        double vx = p[3].x - p[0].x;
        double vy = p[3].y - p[0].y;
        double vz = p[3].z - p[0].z;
        double vr = Math.sqrt(vx * vx + vy * vy + vz * vz); //side length of NW-SW side

        // corners relative to the transform center
        DPoint3[] q = new DPoint3[4];
        // The y axis points up here, so south corners get -vr relative to north ones; e.g. with
        // tCenter NW, SE lands at (hr, -vr).
        if (tCenter == P_NW)
        {
            q[0] = new DPoint3(0.0, 0.0, 0.0);
            q[1] = new DPoint3(hr, 0.0, 0.0);
            q[2] = new DPoint3(hr, -vr, 0.0);
            q[3] = new DPoint3(0.0, -vr, 0.0);
        } else if (tCenter == P_NE)
        {
            q[0] = new DPoint3(-hr, 0.0, 0.0);
            q[1] = new DPoint3(0.0, 0.0, 0.0);
            q[2] = new DPoint3(0.0, -vr, 0.0);
            q[3] = new DPoint3(-hr, -vr, 0.0);
        } else if (tCenter == P_SE)
        {
            q[0] = new DPoint3(-hr, vr, 0.0);
            q[1] = new DPoint3(0.0, vr, 0.0);
            q[2] = new DPoint3(0.0, 0.0, 0.0);
            q[3] = new DPoint3(-hr, 0.0, 0.0);
        } else if (tCenter == P_SW)
        {
            q[0] = new DPoint3(0.0, vr, 0.0);
            q[1] = new DPoint3(hr, vr, 0.0);
            q[2] = new DPoint3(hr, 0.0, 0.0);
            q[3] = new DPoint3(0.0, 0.0, 0.0);
        } else if (tCenter == P_CENTER)
        {
            q[0] = new DPoint3(-hr / 2.0, vr / 2.0, 0.0);
            q[1] = new DPoint3(hr / 2.0, vr / 2.0, 0.0);
            q[2] = new DPoint3(hr / 2.0, -vr / 2.0, 0.0);
            q[3] = new DPoint3(-hr / 2.0, -vr / 2.0, 0.0);
        } else if (tCenter == P_N)
        {
            q[0] = new DPoint3(-hr / 2.0, 0.0, 0.0);
            q[1] = new DPoint3(hr / 2.0, 0.0, 0.0);
            q[2] = new DPoint3(hr / 2.0, -vr, 0.0);
            q[3] = new DPoint3(-hr / 2.0, -vr, 0.0);
        } else if (tCenter == P_E)
        {
            q[0] = new DPoint3(-hr, vr / 2.0, 0.0);
            q[1] = new DPoint3(0.0, vr / 2.0, 0.0);
            q[2] = new DPoint3(0.0, -vr / 2.0, 0.0);
            q[3] = new DPoint3(-hr, -vr / 2.0, 0.0);
        } else if (tCenter == P_S)
        {
            q[0] = new DPoint3(-hr / 2.0, vr, 0.0);
            q[1] = new DPoint3(hr / 2.0, vr, 0.0);
            q[2] = new DPoint3(hr / 2.0, 0.0, 0.0);
            q[3] = new DPoint3(-hr / 2.0, 0.0, 0.0);
        } else if (tCenter == P_W)
        {
            q[0] = new DPoint3(0.0, vr / 2.0, 0.0);
            q[1] = new DPoint3(hr, vr / 2.0, 0.0);
            q[2] = new DPoint3(hr, -vr / 2.0, 0.0);
            // If tCenter is outside 0..8, q keeps null entries and the loop below fails.
            q[3] = new DPoint3(0.0, -vr / 2.0, 0.0);
        }

        // back transform to global coordinates
        for (int i = 0; i < 4; i++)
        {
            q[i].x += origin.x;
            q[i].y += origin.y;
            q[i].z += origin.z;

            super.getPointRef(i, null).setLocation(q[i], null);
        }
    }

    /**
     * Without T_NOROT t is returned unchanged; otherwise a new matrix is built and the caller's t
     * is not modified.
     */
    protected CTransform3D convertTransform(CTransform3D t, boolean paint)
    {
        if ((tOption & T_NOROT) != 0)
        {
            // get current center point
            DPoint3 origin = new DPoint3();
            calcCenter(origin, null);

            // Only the scale factor of t is kept; its rotation is dropped.
            double scale = t.getScale();

            // where should the center go?
            DPoint3 p = new DPoint3(origin);
            // The image of the center under the full transform is where the scaled rectangle must
            // be anchored.
            t.transform(p);

            // replace the transform by a pure scaling and translation
            t = new CTransform3D();

            t.setZero();
            // Painting with a negative scale negates the x and z diagonal entries, so the shape is
            // flipped on y only; the offsets keep origin mapping to p, e.g. m03 = p.x - m00 *
            // origin.x.
            if (paint && scale < 0.0)
            {
                // negative scale while painting: flip the x and z axes
                t.m00 = -scale;
                t.m11 = scale;
                t.m22 = -scale;
                t.m03 = p.x + (scale) * origin.x;
                t.m13 = p.y - (scale) * origin.y;
                t.m23 = p.z + (scale) * origin.z;

            } else
            {
                t.m00 = scale;
                t.m11 = scale;
                t.m22 = scale;
                // Chosen so that scale * origin + m03 equals p, keeping the center point in place.
                t.m03 = p.x - scale * origin.x;
                t.m13 = p.y - scale * origin.y;
                t.m23 = p.z - scale * origin.z;
            }
            t.m33 = 1.0;
        }

        return t;
    }
    
    @Override
    public void paint(Graphics g, CTransform3D t, int f, Color c, Color selc, Color focusc)
    {
        // Painting and hit testing use the painting form of the conversion so both agree with what
        // is drawn.
        t = convertTransform(t, true);
        super.paint(g, t, f, c, selc, focusc);
    }
    
    @Override
    public void addAttributeKeys(Vector v)
    {
        super.addAttributeKeys(v);
        v.addElement("toption");
        v.addElement("tcenter");
    }

    @Override
    public String getAttribute(String s)
    {
        String v = super.getAttribute(s);
        if (v != null)
        {
            return v;
        } else if (s.equalsIgnoreCase("toption"))
        {
            if (tOption != 0)
            {
                if (tOption == T_NOROT)
                {
                    return "NOROT";
                }

                // Any value other than 0 or T_NOROT, e.g. one set by setTOption, makes reading the
                // attribute throw.
                throw new RuntimeException("Illegal MRectangle transform options: " + tOption);
            } else
            {
                return null;
            }
        } else if (s.equalsIgnoreCase("tcenter"))
        {
            // CENTER is the default and is not written out as an attribute.
            return (tCenter != P_CENTER ? P_NAMES[tCenter] : null);
        }

        return null;
    }

    @Override
    public void  setAttribute(String s, String v)
    {
        if (s.equalsIgnoreCase("toption"))
        {
            // Null and "ALLOW_ALL" both reset to the default of no options.
            if (v != null && !v.equals("ALLOW_ALL"))
            {
                if (v.equals("NOROT"))
                {
                    tOption = (byte) T_NOROT;
                } else
                {
                    // The message shows the current tOption, not the rejected value v.
                    throw new RuntimeException("Illegal MRectangle transform options: " + tOption);
                }
            } else // default
            {
                tOption = 0;
            }
        } else if (s.equalsIgnoreCase("tcenter"))
        {
            // An unknown or null name leaves tCenter unchanged without error.
            for (int i = 0; i < P_NAMES.length; i++)
            {
                if (P_NAMES[i].equals(v))
                {
                    tCenter = (byte) i;
                    return;
                }
            }
        } else
        {
            super.setAttribute(s, v);
        }
    }

    /**
     * see {@link MPolyline#distanceFrom(double,double,CTransform3D)}
     */
    public double distanceFrom(double x, double y, CTransform3D t)
    {
        t = convertTransform(t, true);
        return super.distanceFrom(x, y, t);
    }

    /**
     * Sets the defining corner points. The two points are taken as opposite
     * corners; the other two corners get the x and y coordinates from them
     * and the mean of their z coordinates.
     * @param p1 one defining corner
     * @param p2 defining corner
     */
    public void setCorners(MPoint p1, MPoint p2)
    {
        // sets the 4 corners based on the two corners given
        MPoint[] points = new MPoint[4];

        DPoint3 q1 = p1.getLocation();
        DPoint3 q2 = p2.getLocation();

        // The two derived corners lie at the mean z of the given ones, so a tilted pair yields a
        // flat rectangle in between.
        double z = (q1.z + q2.z) / 2.0;

        points[0] = new MPoint(p1);
        // Points go around the rectangle in order 0,1,2,3 with p1 and p2 opposite, which the index
        // arithmetic elsewhere relies on.
        points[1] = new MPoint(q2.x, q1.y, z);
        points[2] = new MPoint(p2);
        points[3] = new MPoint(q1.x, q2.y, z);

        setPoints(points);
    }

    public int getTOption()
    {
        return tOption;
    }

    public void setTOption(int opts)
    {
        tOption = (byte) opts;
    }

    public int getTCenter()
    {
        return tCenter;
    }

    public void setTCenter(int t)
    {
        tCenter = (byte) t;
    }

    @Override
    public Object clone()
    {
        return new MRectangle(this);
    }

    /**
     * RemoveChild override: does nothing.
     * @param o object to be removed
     */
    /*@Override*/public void removeChild(MObject o)
    {
    }

    public int getPointRefCount()
    {
        // Indices 4..7 are edge midpoints: 4 is between corners 0 and 1, 5 between 1 and 2, 6
        // between 2 and 3, 7 between 3 and 0.
        return 8; // 4 corners, 4 edge centers
    }

    public MPoint getPointRef(int i, CTransform3D trot)
    {
        double x, y, z;

        if (i < 4)
        {
            DPoint3 p = super.getPointRef(i, trot).getLocation(null);
            x = p.x;
            y = p.y;
            z = p.z;
        } else
        {
            // i & 3 and (i + 1) & 3 give the edge's end corners; for i = 7 these are 3 and 0.
            DPoint3 p1 = super.getPointRef(i & 3, trot).getLocation(null);
            DPoint3 p2 = super.getPointRef((i + 1) & 3, trot).getLocation(null);
            x = (p1.x + p2.x) / 2.0;
            y = (p1.y + p2.y) / 2.0;
            z = (p1.z + p2.z) / 2.0;
        }

        // A fresh handle is built on every call, so MRectanglePoint.equals compares by parent and
        // position, not identity.
        MPoint p = new MRectanglePoint(this, i, x, y, z);
        // the point currently being added is returned as selected
        if (internalPointAddCount != 0 && internalPointPos == i)
        {
            p.setSelected(true);
        }

        return p;
    }

    /**
     * After cloning, sticky points in dstObjs still refer to the source rectangles; this repoints
     * each to the copy at the same index. srcObjs must be at least as long as dstObjs and
     * index-aligned with it.
     */
    public static void fixRectanglePointClones(MObject[] srcObjs, MObject[] dstObjs)
    {
        for (int i = 0; i < dstObjs.length; i++)
        {
            MObject oldObj = srcObjs[i];
            if (oldObj instanceof MPolyline)
            {
                MObject newObj = dstObjs[i];

                for (int j = 0; j < oldObj.getPointCount(); j++)
                {
                    MObject oldPoint = oldObj.getPointRef(j, null);

                    if (oldPoint instanceof MRectanglePoint.Sticky)
                    {
                        MRectanglePoint.Sticky stickyPoint = (MRectanglePoint.Sticky) newObj.getPointRef(j, null);
                        int k = findParentRect(oldPoint, srcObjs);
                        if (k >= 0)
                        {
                            stickyPoint.setParentRect((MRectangle) dstObjs[k]);
                        }
                    }
                }
            }
        }
    }

    private static int findParentRect(MObject o, MObject[] objs)
    {
        for (int k = 0; k < objs.length; k++)
        {
            MObject candidate = objs[k];

            if ((candidate instanceof MRectangle) && o.isChildOf(candidate))
            {
                return k;
            }
        }

        return -1;
    }

    protected final Object getClipObject(CTransform3D t)
    {
        // transformed corner coordinates
        DPoint3[] p = new DPoint3[4];
        for (int i = 0; i < p.length; i++)
        {
            p[i] = super.getPointRef(i, t).getLocation(t);
        }

        // enlarge by one unit along both diagonals
        double ex = p[0].x - p[2].x;
        double ey = p[0].y - p[2].y;
        double er = Math.sqrt(ex * ex + ey * ey);
        ex /= er;
        ey /= er;
        p[0].x += ex;
        p[0].y += ey;
        p[2].x -= ex;
        p[2].y -= ey;
        ex = p[1].x - p[3].x;
        ey = p[1].y - p[3].y;
        er = Math.sqrt(ex * ex + ey * ey);
        ex /= er;
        ey /= er;
        p[1].x += ex;
        p[1].y += ey;
        p[3].x -= ex;
        p[3].y -= ey;

        int[] xx = new int[p.length];
        int[] yy = new int[p.length];

        for (int i = 0; i < p.length; i++)
        {
            xx[i] = (int) Math.round(p[i].x);
            yy[i] = (int) Math.round(p[i].y);
        }

        // When the rounded corners form an axis-aligned box a Rectangle is returned; the +1 makes
        // the far edge inclusive.
        if (xx[0] == xx[3] && xx[1] == xx[2] && yy[0] == yy[1] && yy[2] == yy[3])
        {
            // "parallel" rectangle --> using Rectangle object
            int xmin = Math.min(xx[0], xx[1]);
            int ymin = Math.min(yy[0], yy[2]);
            int xmax = Math.max(xx[0], xx[1]);
            int ymax = Math.max(yy[0], yy[2]);

            return new Rectangle(xmin, ymin, xmax - xmin + 1, ymax - ymin + 1);
        } else
        {
            return new Polygon(xx, yy, xx.length);
        }
    }

    /**
     * Stream layout: version byte, internalPointPos, internalPointAddCount, then tOption and
     * tCenter; version 0 streams stop before the last two.
     */
    private void writeObject(ObjectOutputStream oos)
        throws java.io.IOException
    {
        // version
        oos.writeByte(1);

        // own fields
        oos.writeByte(internalPointPos);
        oos.writeInt(internalPointAddCount);
        //added fields
        oos.writeByte(tOption);
        oos.writeByte(tCenter);
    }

    private void readObject(ObjectInputStream ois)
        throws ClassNotFoundException, java.io.IOException
    {
        // version
        int version = ois.readByte();

        // Version 0 streams lack tOption and tCenter, so they get the constructor defaults.
        if (version > 1)
        {
            throw new IOException("Cannot deserialize rectangle object with future version (" + version + ")");
        }

        // own fields
        internalPointPos = ois.readByte();
        internalPointAddCount = ois.readInt();
        //added fields
        if (version > 0)
        {
            tOption = ois.readByte();
            tCenter = ois.readByte();
        } else
        {
            tCenter = P_CENTER;
        }
    }
}
