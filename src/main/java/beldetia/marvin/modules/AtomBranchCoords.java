/*
 * Computes positions for new atoms bonded to an existing atom, so that added branches sit at
 * sensible angles from its current bonds. callback dispatches on a method string. The 2D path
 * takes an angle from branchAngles2d and places one point at the requested bond length. The 3D
 * path calls branchCoords3d, which picks a placement routine from the neighbour count and the
 * requested branch count. The 3D routines share mkOrth, which builds an orthonormal frame around a
 * reference direction.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MolPainter;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

public class AtomBranchCoords implements CallbackIface {
    
    /**
     * Both recognised methods expect arg to be an Object array holding the atom and a Double bond
     * length; any other method name yields null.
     */
    public Object callback(String method, Object arg) {
        if (method.equals("branch2d")) {
            Object[] args = (Object[]) arg;
            MolAtom a = (MolAtom) args[0];
            double blen = ((Double) args[1]).doubleValue();
            // Asking for one branch splits the free angle in two, so start plus one step is its
            // middle; with a single neighbour this is the direction opposite that bond.
            double[] res = branchAngles2d(a, 1);
            double phi = res[0] + res[1];
            return new DPoint3(a.getX() + blen*Math.cos(phi),
                               a.getY() + blen*Math.sin(phi), a.getZ());
        }
        if (method.equals("branch3d")) {
            Object[] args = (Object[]) arg;
            MolAtom a = (MolAtom) args[0];
            double blen = ((Double) args[1]).doubleValue();
            return branchCoords3d(a, 1, blen)[0];
        }
        return null;
    }

    /**
     * Returns a start angle and an angular step in radians, so branch k lies at start plus k times
     * step. With no bonds the full circle is split into count parts; with one bond the circle
     * starting at that bond is split into count+1 parts; with more, the span that
     * MolPainter.getLargestBondAngle2D returns is split into count+1 parts.
     */
    static double[] branchAngles2d(MolAtom a, int count) {
        double phi0 = 0;
        double dphi;
        int nb = a.getEdgeCount();
        if (nb == 0)
            dphi = 2.0*Math.PI/(double)count;
        else {
            double f0 = 0;
            MolBond b0 = a.getBond(0);
            MolAtom a0 = b0.getOtherAtom(a);
            // A bond shorter than 5e-5 gives no usable direction, so the reference angle stays 0
            // instead of taking atan2 of a near-zero vector.
            if (b0.getLength() >= 5e-5)
                f0 = Math.atan2(a0.getY()-a.getY(), a0.getX()-a.getX());
            if (nb == 1) {
                phi0 = f0;
                dphi = 2.0*Math.PI / (double)(count+1);
            }
            else {
                double[] largest = MolPainter.getLargestBondAngle2D(a);
                phi0 = largest[0];
                dphi = largest[1] / (double)(count+1);;
            }
        }
        return new double[]{phi0, dphi};
    }

    /**
     * Returns count positions for new atoms bonded to a at distance blen.
     */
    static DPoint3[] branchCoords3d(MolAtom a, int count, double blen) {
        int nb = a.getEdgeCount();
        DPoint3[] X = new DPoint3[count];

        // Every slot starts at the atom's location, and the helpers offset from it.
        for (int i = 0; i < count; i++)
            X[i] = a.getLocation();

        // Combinations not listed here, such as four or more neighbours or two neighbours with
        // three branches, leave every slot at the atom's location.
        if (nb == 0)
            branchFromSingleAtom3d(a, X, count, blen);
        else if (nb == 1)
            branchFromOneBonded3d(a, X, count, blen);
        else if ((nb == 2) && (count == 2))
            doubleBranchFromTwoBonded3d(a, X, blen);
        else if (((nb == 2) || (nb == 3)) && (count == 1))
            singleBranch3d(a, X, blen);
        return X;
    }

    /**
     * Places up to four branches around an atom with no bonds: two point along plus and minus y,
     * three form a 120 degree star in the xy plane, and four form a tetrahedron.
     */
    private static void branchFromSingleAtom3d(MolAtom a, DPoint3[] X, 
                                               int count, double blen) {
        X[0].y += blen;
        if (count == 2)
            X[1].y -= blen;
        else if (count == 3) {
            double dx = blen*Math.sqrt(0.75);
            X[1].x -= dx;
            X[2].x += dx;
            // The lower two of three sit at y minus blen/2 and x plus or minus blen times
            // sqrt(0.75), so each lies blen from the atom.
            X[1].y = X[2].y = a.getY() - blen/2.0;
        }
        else if (count == 4) {
            double dx = Math.sqrt(2.0/3.0)*blen;
            X[2].x -= dx;
            X[3].x += dx;
            // Tetrahedron check for X[2]: squared offsets are 2/3, 1/9 and 2/9 of blen squared,
            // summing to blen squared; X[1] gets 1/9 plus 8/9.
            X[3].y = X[2].y = X[1].y = a.getY() - blen/3.0;
            X[1].z += Math.sqrt(8.0/9.0)*blen;
            X[3].z = X[2].z = a.getZ() - Math.sqrt(2.0/9.0)*blen;
        }
    }

    /**
     * Uses the direction from the single neighbour to a as the axis e1, so new branches point away
     * from that neighbour.
     */
    private static void branchFromOneBonded3d(MolAtom a, DPoint3[] X, 
                                              int count, double blen) {
        MolAtom a0 = (MolAtom)a.getLigand(0);
        DPoint3 e1 = a.getLocation();
        e1.x -= a0.getX();
        e1.y -= a0.getY();
        e1.z -= a0.getZ();
        DPoint3 e2 = new DPoint3(), e3 = new DPoint3();
        // mkOrth normalises e1 in place and supplies unit vectors e2 and e3 perpendicular to it.
        mkOrth(e1, e2, e3);
        if (count == 1) {
            X[0].x += e1.x*blen;
            X[0].y += e1.y*blen;
            X[0].z += e1.z*blen;
        }
        else if (count == 2) {
            // Two branches sit blen/2 along the axis and blen times sqrt(0.75) sideways, so each
            // makes 60 degrees with e1 and 120 degrees with the existing bond.
            double c1 = 0.5*blen;
            double c2 = Math.sqrt(0.75)*blen;
            double x0 = a.getX() + e1.x*c1;
            double y0 = a.getY() + e1.y*c1;
            double z0 = a.getZ() + e1.z*c1;
            X[0].x = x0 - e2.x*c2;
            X[0].y = y0 - e2.y*c2;
            X[0].z = z0 - e2.z*c2;
            X[1].x = x0 + e2.x*c2;
            X[1].y = y0 + e2.y*c2;
            X[1].z = z0 + e2.z*c2;
        }
        else if (count == 3) {
            // Three branches lie blen/3 along the axis, giving cosine 1/3 with e1, which is about
            // 109.47 degrees to the existing bond; the first is offset along e3 by sqrt(8/9) blen.
            double x0 = a.getX() + e1.x*blen/3.0;
            double y0 = a.getY() + e1.y*blen/3.0;
            double z0 = a.getZ() + e1.z*blen/3.0;
            double c3 = Math.sqrt(8.0/9.0)*blen;
            X[0].x = x0 + e3.x*c3;
            X[0].y = y0 + e3.y*c3;
            X[0].z = z0 + e3.z*c3;
            // The other two move back along e3 by half that offset and spread along e2 by
            // sqrt(2/3) blen: 1/9 + 2/9 + 6/9 keeps each exactly blen from a.
            x0 = x0 - (e3.x*c3)/2;
            y0 = y0 - (e3.y*c3)/2;
            z0 = z0 - (e3.z*c3)/2;
            double c2 = Math.sqrt(2.0 / 3.0)*blen;
            X[1].x = x0 - e2.x*c2;
            X[1].y = y0 - e2.y*c2;
            X[1].z = z0 - e2.z*c2;
            X[2].x = x0 + e2.x*c2;
            X[2].y = y0 + e2.y*c2;
            X[2].z = z0 + e2.z*c2;
        }
    }

    /**
     * Adds two branches to an atom with two neighbours, pointing away from both.
     */
    private static void doubleBranchFromTwoBonded3d(MolAtom a, DPoint3[] X, 
                                                    double blen) {
        DPoint3 e1 = new DPoint3(), e2 = new DPoint3(), e3 = new DPoint3();
        MolAtom a1 = (MolAtom) a.getLigand(0); 
        MolAtom a2 = (MolAtom) a.getLigand(1);
        // This is the sum of the vectors from each neighbour to a, pointing along the outer
        // bisector; it vanishes when the neighbours lie opposite each other at equal distance.
        e1.x = 2*a.getX() - a1.getX() - a2.getX();
        e1.y = 2*a.getY() - a1.getY() - a2.getY();
        e1.z = 2*a.getZ() - a1.getZ() - a2.getZ();
        double e1r = Math.sqrt(e1.x*e1.x + e1.y*e1.y + e1.z*e1.z);
        // In that linear case the two branches go perpendicular to the bond axis, one on each
        // side.
        if (e1r < 5e-5) {
            e1.x = a.getX() - a1.getX();
            e1.y = a.getY() - a1.getY();
            e1.z = a.getZ() - a1.getZ();
            mkOrth(e1, e2, e3);
            X[0].x -= e2.x*blen;
            X[0].y -= e2.y*blen;
            X[0].z -= e2.z*blen;
            X[1].x += e2.x*blen;
            X[1].y += e2.y*blen;
            X[1].z += e2.z*blen;
        }
        else {
            DPoint3 e4 = new DPoint3();
            e1.x /= e1r;
            e1.y /= e1r;
            e1.z /= e1r;
            // This is the cross product of the two bond vectors, normal to the plane of a and its
            // neighbours; mkOrth then only normalises it, falling back to the x axis if the
            // neighbours are collinear.
            e2.x = (a1.getY()-a.getY())*(a2.getZ()-a.getZ()) - 
                (a1.getZ()-a.getZ())*(a2.getY()-a.getY());
            e2.y = (a1.getZ()-a.getZ())*(a2.getX()-a.getX()) -
                (a1.getX()-a.getX())*(a2.getZ()-a.getZ());
            e2.z = (a1.getX() - a.getX()) * (a2.getY()-a.getY()) -
                (a1.getY()-a.getY())*(a2.getX()-a.getX());
            mkOrth(e2, e3, e4);
            double c2 = Math.sqrt(0.75)*blen;
            // Both points lie blen/2 along the bisector and blen times sqrt(0.75) along the
            // normal, 120 degrees apart in the plane perpendicular to the neighbours' plane.
            double x0 = a.getX() + e1.x*blen/2.0;
            double y0 = a.getY() + e1.y*blen/2.0;
            double z0 = a.getZ() + e1.z*blen/2.0;
            X[0].x = x0 - e2.x*c2;
            X[0].y = y0 - e2.y*c2;
            X[0].z = z0 - e2.z*c2;
            X[1].x = x0 + e2.x*c2;
            X[1].y = y0 + e2.y*c2;
            X[1].z = z0 + e2.z*c2;
        }
    }

    /**
     * Adds one branch to an atom with two or three neighbours, pointing opposite the sum of its
     * bonds where that sum is usable.
     */
    private static void singleBranch3d(MolAtom a, DPoint3[] X, double blen) {
        int nb = a.getEdgeCount();
        DPoint3 e1 = new DPoint3(),e2 = new DPoint3(),e3 = new DPoint3();
        e1.x = 0;
        e1.y = 0; 
        e1.z = 0;
        // Adds up every vector from a neighbour to a; for example, two bonds at 90 degrees sum
        // along their outer bisector.
        for (int i = 0; i < nb; ++i) {
            MolAtom ai = (MolAtom) a.getLigand(i);
            e1.x += a.getX() - ai.getX();
            e1.y += a.getY() - ai.getY();
            e1.z += a.getZ() - ai.getZ();
        }
        MolAtom a1 = (MolAtom) a.getLigand(0);
        MolAtom a2 = (MolAtom) a.getLigand(1);
        double e1r = Math.sqrt(e1.x*e1.x + e1.y*e1.y + e1.z*e1.z);
        if (e1r > 5e-5) {
            e1.x /= e1r;
            e1.y /= e1r;
            e1.z /= e1r;
         }
         else if (nb == 3) {
             e1.x = (a1.getY()-a.getY()) * (a2.getZ()-a.getZ()) -
                 (a1.getZ()-a.getZ())*(a2.getY()-a.getY());
             e1.y = (a1.getZ() - a.getZ()) * (a2.getX()-a.getX()) -
                 (a1.getX()-a.getX())*(a2.getZ()-a.getZ());
             e1.z = (a1.getX() - a.getX()) * (a2.getY()-a.getY()) -
                 (a1.getY()-a.getY())*(a2.getX()-a.getX());
             e1r = Math.sqrt(e1.x*e1.x + e1.y*e1.y + e1.z*e1.z);
             if (e1r >= 5e-5) {
                 e1.x /= e1r;
                 e1.y /= e1r;
                 e1.z /= e1r;
             }
         }
         // If the direction is still degenerate, for example with two opposite neighbours, a
         // direction perpendicular to the first bond is used.
         if (e1r < 5e-5) {
             e1.x = a.getX() - a1.getX();
             e1.y = a.getY() - a1.getY();
             e1.z = a.getZ() - a1.getZ();
             mkOrth(e1, e2, e3);
             e1.x = e2.x;
             e1.y = e2.y;
             e1.z = e2.z;
         }
         // This call normalises e1 again; e2 and e3 are not read afterwards.
         mkOrth(e1, e2, e3);
         X[0].x = a.getX() + e1.x*blen;
         X[0].y = a.getY() + e1.y*blen;
         X[0].z = a.getZ() + e1.z*blen;
    }
    
    
    /**
     * Turns e1 into a unit vector, replacing one shorter than 5e-5 with the x axis, then fills e2
     * and e3 so that e1, e2, e3 form a right-handed orthonormal frame.
     */
    private static void mkOrth(DPoint3 e1, DPoint3 e2, DPoint3 e3) {
        double e1r = Math.sqrt(e1.x*e1.x + e1.y*e1.y + e1.z*e1.z);
        if (e1r < 5e-5) {
            e1.x = 1.0;
            e1.y = 0.0;
            e1.z = 0.0;
        }
        else {
            e1.x /= e1r;
            e1.y /= e1r;
            e1.z /= e1r;
        }
        // e2 is e1 turned 90 degrees in the xy plane when e1 lies mostly in it, otherwise in the
        // xz plane; the squared components sum to 1, so r is at least sqrt(0.5). Example: e1 =
        // (0,0,1) gives e2 = (-1,0,0) and e3 = (0,-1,0).
        if(e1.x*e1.x + e1.y*e1.y > 0.5) {
            double r = Math.sqrt(e1.x*e1.x + e1.y*e1.y);
            e2.x = -e1.y / r;
            e2.y = e1.x / r;
            e2.z = 0.0;
        }
        else {
            double r = Math.sqrt(e1.x*e1.x + e1.z*e1.z);
            e2.x = -e1.z / r;
            e2.y = 0.0;
            e2.z = e1.x / r;
        }
        // e3 is e1 cross e2, a unit vector because e1 and e2 are perpendicular unit vectors.
        e3.x = e1.y*e2.z - e1.z*e2.y;
        e3.y = e1.z*e2.x - e1.x*e2.z;
        e3.z = e1.x*e2.y - e1.y*e2.x;
    }
}
