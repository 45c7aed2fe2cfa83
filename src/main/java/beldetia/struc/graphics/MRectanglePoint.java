package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * MRectanglePoint is an entity on an MRectangle object corresponding to its
 * corners and edge centers.
 */
public class MRectanglePoint extends MPoint
{

    /**
     * Transient fields are stored manually by writeObject in the layout read back by readObject.
     */
    private static final long serialVersionUID = -3067277054033050963L;
    // position of MRectanglePoint in MRectangle.getPoints(), 0..7
    protected transient byte positionInRect;
    // parent rectangle
    protected transient MRectangle parentRect;

    /**
     * MRectanglePoint that always takes its location from the current state
     * of its parent rectangle.
     *
     */
    public static class Sticky extends MRectanglePoint
    {
        private static final long serialVersionUID = 3364078480306200948L;

        /**
         * Constructor for sticky point.
         * @param r parent rectangle
         * @param pos position
         */
        public Sticky(MRectangle r, int pos)
        {
            super(r, pos, 0.0, 0.0, 0.0);
        }

        protected Sticky(MRectanglePoint p)
        {
            super(p);
        }

        /*@Override*/public Object clone()
        {
            return new Sticky(this);
        }

        // always get our correct position
        /*@Override*/public void getLocation(DPoint3 q, CTransform3D trot)
        {
            // The stored coordinates are ignored; the location is recomputed from parentRect on
            // each call, so a null parent fails here.
            int i = positionInRect;
            if (i < 4)
            {
                MPoint p = parentRect.getPointRef(i, trot);
                p.getLocation(q, trot);
            } else
            {
                int firstIdx = i & 3;
                int secondIdx = (i + 1) & 3;
                DPoint3 p1 = parentRect.getPointRef(firstIdx, trot).getLocation(null);
                DPoint3 p2 = parentRect.getPointRef(secondIdx, trot).getLocation(null);

                q.x = (p1.x + p2.x) / 2.0;
                q.y = (p1.y + p2.y) / 2.0;
                q.z = (p1.z + p2.z) / 2.0;

                // Corners get trot applied through the corner point itself; for midpoints the
                // average is taken untransformed and trot is applied afterwards.
                if (trot != null)
                {
                    trot.transform(q);
                }
            }
        }
    }

    protected MRectanglePoint(MRectangle r, int i, double x, double y, double z)
    {
        super(x, y, z);

        positionInRect = (byte) i;
        parentRect = r;
    }

    /**
     * @see MPoint#MPoint(MPoint)
     */
    protected MRectanglePoint(MRectanglePoint p)
    {
        super(p);
        positionInRect = p.positionInRect;
        parentRect = p.parentRect;
    }

    /*@Override*/public boolean equals(Object o)
    {
        // Equality is by parent identity and position only, so two handles built for the same spot
        // compare equal.
        return (o instanceof MRectanglePoint && equals((MRectanglePoint) o));
    }

    public boolean equals(MRectanglePoint o)
    {
        return (positionInRect == o.positionInRect && parentRect == o.parentRect);
    }

    /*@Override*/public int hashCode()
    {
        return 31 * System.identityHashCode(parentRect) + positionInRect;
    }

    /*@Override*/public Object clone()
    {
        // A clone is always a Sticky, even from a plain point, so copies keep following their
        // rectangle.
        return new Sticky(this);
    }

    @Override
    public boolean isSelectableNow()
    {
        MRectangle r = parentRect;
        // Points are selectable only while the whole rectangle is not selected, and during an add
        // only the point being added is.
        return (r != null && !r.isSelected() && (r.internalPointAddCount == 0 || r.internalPointPos == positionInRect));
    }

    /*@Override*/public boolean isChildOf(MObject o)
    {
        return parentRect == o;
    }

    /**
     * Returns the position of this point in the parent rectangle: 0-3 are the
     * corners, 4-7 the edge centers.
     * @return position of point in rectangle
     */
    public int getPositionInRect()
    {
        return positionInRect;
    }

    /**
     * Returns the parent rectangle of this point.
     * @return parent rectangle
     */
    public MRectangle getParentRect()
    {
        return parentRect;
    }

    void setParentRect(MRectangle r)
    {
        parentRect = r;
    }

    /*@Override*/public void addNotify()
    {
        // Pairs with removeNotify; the count lets nested adds keep the position until the last
        // remove.
        parentRect.internalPointPos = positionInRect;
        parentRect.internalPointAddCount++;
    }

    /*@Override*/public void removeNotify()
    {
        if (--parentRect.internalPointAddCount == 0)
        {
            parentRect.internalPointPos = 0;
        }
    }

    /**
     * Changes the location of the point and updates the position of the
     * other rectangle entities accordingly.
     * @param p the new location of the point
     * @param t current transform using this shape
     */
    public void setLocation(DPoint3 p, CTransform3D t)
    {
        // The point is moved first, then correctOtherCorners reshapes the rectangle from its new
        // location.
        super.setLocation(p, t);
        correctOtherCorners(t);
    }

    /**
     * Transforms the object with the given transformation and updates other
     * corner positions accordingly.
     * @param t transformation
     * @param opts transformation target options
     */
    public void transform(CTransform3D t, int opts, CTransform3D trot)
    {
        super.transform(t, opts, trot);
        correctOtherCorners(trot);
    }

    public String toString()
    {
        return "MRectanglePoint " + positionInRect + " " + parentRect;
    }

    // moves the corners of the parent rectangle so that they follow this point
    private void correctOtherCorners(CTransform3D trot)
    {
        MRectangle r = parentRect;

        MPoint[] mcorners = new MPoint[4];
        DPoint3[] corners = new DPoint3[4];
        for (int i = 0; i < 4; i++)
        {
            mcorners[i] = r.getPoint(i);
            corners[i] = mcorners[i].getLocation(trot);
        }

        DPoint3 myloc = getLocation(trot); // the moved point

        // unit vector of one direction lines
        double ex = corners[1].x - corners[0].x;
        double ey = corners[1].y - corners[0].y;
        double re = Math.sqrt(ex * ex + ey * ey);
        ex /= re;
        ey /= re;

        // unit vector of other direction lines
        double fx = corners[0].x - corners[3].x;
        double fy = corners[0].y - corners[3].y;
        double rf = Math.sqrt(fx * fx + fy * fy);
        fx /= rf;
        fy /= rf;

        int i = positionInRect;
        double dx, dy; // translation vector
        DPoint3 q1, q2;
        MPoint mq1, mq2;

        if (i < 4) // corners
        {
            dx = myloc.x - corners[i].x;
            dy = myloc.y - corners[i].y;
            q1 = corners[(i + 1) & 3];
            q2 = corners[(i + 3) & 3];
            mq1 = mcorners[(i + 1) & 3];
            mq2 = mcorners[(i + 3) & 3];

            // For even corners the neighbours are swapped so q1 always moves along e and q2 along
            // f.
            if ((i & 1) == 0)
            {
                DPoint3 tp = q1;
                q1 = q2;
                q2 = tp;
                MPoint tmp = mq1;
                mq1 = mq2;
                mq2 = tmp;
            }
        } else // edge center
        {
            q1 = corners[i & 3];
            q2 = corners[(i + 1) & 3];
            mq1 = mcorners[i & 3];
            mq2 = mcorners[(i + 1) & 3];
            dx = myloc.x - (q1.x + q2.x) / 2.0;
            dy = myloc.y - (q1.y + q2.y) / 2.0;
        }

        // deltas of the two corners to simply move
        double e = dx * ex + dy * ey;
        ex *= e;
        ey *= e;
        double f = dx * fx + dy * fy;
        fx *= f;
        fy *= f;

        if (i < 4) // corner
        {
            mcorners[i].setLocation(myloc, trot);
            mq1.setLocation(new DPoint3(q1.x + ex, q1.y + ey, q1.z), trot);
            mq2.setLocation(new DPoint3(q2.x + fx, q2.y + fy, q2.z), trot);
        } else // edge center
        {
            double gx = ex;
            double gy = ey;
            // Even edge midpoints (4 and 6) move across the e edges, so they use the f component;
            // odd ones use e.
            if ((i & 1) == 0)
            {
                gx = fx;
                gy = fy;
            }

            mq1.setLocation(new DPoint3(q1.x + gx, q1.y + gy, q1.z), trot);
            mq2.setLocation(new DPoint3(q2.x + gx, q2.y + gy, q2.z), trot);
        }
        // Writing the corners back with setPoints keeps the rectangle's point list in the same
        // order.
        r.setPoints(mcorners);
    }

    private void writeObject(ObjectOutputStream oos)
            throws java.io.IOException
    {
        // version
        oos.writeByte(0);

        // own fields
        oos.writeByte(positionInRect);
        // The parent is written with the point, so deserializing a point also restores its
        // rectangle.
        oos.writeObject(parentRect);
    }

    private void readObject(ObjectInputStream ois)
            throws ClassNotFoundException, java.io.IOException
    {
        // version
        int version = ois.readByte();

        if (version > 0)
        {
            throw new IOException("Cannot deserialize rectangle point object with "
                    + "future version (" + version + ")");
        }


        // own fields
        positionInRect = ois.readByte();
        parentRect = (MRectangle) ois.readObject();
    }
}
