/*
 * Walks a ring of bonds on the 2D screen projection, starting from one bond and always turning
 * toward the side chosen by the sign of dir. The walk stops when it comes back to the start bond.
 * With a null rcoords it returns a small value from the first turn angle only. Otherwise it
 * returns the sum of the signed turn angles and fills rcoords with the centroid and a derived
 * radius of the aromatic stretch of the ring. The caller supplies the visited Vector as scratch
 * space, and calc empties it before every return. numatoms keeps the last atom count for
 * getNumAtoms.
 */
package beldetia.marvin.paint.internal;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.util.Vector;

public class AromatiCalc {

    /**
     * These are screen positions indexed by the atom's index in mol. Only x and y steer the walk;
     * z is only averaged into the centroid.
     */
    private transient DPoint3[] screenCoords;
    private MoleculeGraph mol;
    private Vector visited = null;
    private boolean aromonly = true, convexonly = true;
    private int numatoms = 0;

    public AromatiCalc(DPoint3[] scrcrds, MoleculeGraph m, Vector tmp)
    {
        // The arrays and the Vector are held, not copied, so they must stay matched to the same
        // molecule.
        screenCoords = scrcrds;
        mol = m;
        visited = tmp;
    }

    public void setAromOnly(boolean v)
    {
        // When true, only bonds of type 4, 6 or 7 can be stepped onto.
        aromonly = v;
    }

    public void setConvexOnly(boolean v)
    {
        // When true, only turns with a positive signed sine are accepted.
        convexonly = v;
    }

    /**
     * Calculates the parameters of a 2D ring.
     */

    public double calc(MolBond start, MolAtom a2, double dir, double[] rcoords)
    {
        // b12 is the bond just crossed and a2 is the atom it arrives at, so the first step starts
        // from a2.
        MolBond b12 = start;
        MolAtom a1 = b12.getOtherAtom(a2);
        int i1 = mol.indexOf(a1);
        int i2 = mol.indexOf(a2);
        int i, t, i3;
        numatoms = 0;
        // If either atom is not in mol, there is no screen coordinate, so the method returns -1.
        if (i1 == -1 || i2 == -1) {
            return -1;
        }
        double deltax, deltay, r, phi;
        DPoint3 p1 = screenCoords[i1], p2 = screenCoords[i2];
        deltax = p2.x - p1.x;
        deltay = p2.y - p1.y;
        r = Math.sqrt(deltax * deltax + deltay * deltay);
        // rcoords must hold at least four entries, because indexes 0 to 3 may be written.
        if (rcoords != null) {
            for (i = 0; i < rcoords.length; i++) {
                rcoords[i] = 0.0;
            }
        }
        // A zero-length bond has no direction, so turn angles cannot be measured.
        if (r == 0.0) {
            return -1;
        }
        double ex12 = deltax / r, ey12 = deltay / r; // unit direction of bond 1-2
        double qx = 0.0, qy = 0.0, phisum = 0.0;
        boolean setRingCoords = true;

        visited.removeAllElements();
        do {
            // The loop keeps the candidate with the largest signed sine, the sharpest turn toward
            // the chosen side. The starting values (-1, 1) are what the rcoords == null branch
            // sees when no candidate was found.
            double sinthetaMin = -1.0, costhetaMin = 1.0;
            MolBond nextBond = null;
            MolAtom nextAtom = null;
            double nextEx = 0.0, nextEy = 0.0;
            for (i = 0; i < a2.getBondCount(); i++) {
                MolBond b23 = a2.getBond(i);
                t = b23.getType();
                MolAtom a3 = b23.getOtherAtom(a2);
                if ((i3 = mol.indexOf(a3)) == -1) {
                    visited.removeAllElements();
                    return -1;
                }
                DPoint3 p3 = screenCoords[i3];
                // The walk never goes back along the incoming bond and never leaves a hydrogen
                // atom. A hydrogen therefore ends with no candidate and returns -1 when rcoords is
                // non-null.
                if (b23 != b12 && a2.getAtno() != 1 &&
                        (!aromonly || t == 4 || t == 6 || t == 7)) {
                    deltax = p3.x - p2.x;
                    deltay = p3.y - p2.y;
                    r = Math.sqrt(deltax * deltax + deltay * deltay);
                    if (r == 0.0) {
                        visited.removeAllElements();
                        return -1;
                    }
                    double ex23 = deltax / r, ey23 = deltay / r;
                    // This is the 2D cross product of the two unit vectors, the sine of the turn
                    // from 1-2 to 2-3, multiplied by dir.
                    double sintheta = (ex12 * ey23 - ey12 * ex23) * dir;
                    if (sintheta > sinthetaMin && (sintheta > 0 || !convexonly)) {
                        sinthetaMin = sintheta;
                        costhetaMin = ex12 * ex23 + ey12 * ey23;
                        nextAtom = a3;
                        nextBond = b23;
                        nextEx = ex23;
                        nextEy = ey23;
                    }
                }
            }
            // This branch returns after looking at the first atom only. For a regular hexagon, phi
            // is pi/3, which gives tan(pi/6), about 0.577. A turn of 90 degrees or more gives 1.0.
            // With no candidate, phi is 0, which gives 0.
            if (rcoords == null) {
                visited.removeAllElements();
                phi = Math.acos(costhetaMin);
                return (phi < Math.PI / 2.0) ? Math.tan(phi / 2.0) : 1.0;
            }
            // This flag stays false once any non-aromatic bond is crossed, so only atoms reached
            // by an unbroken run of aromatic bonds from the start are counted.
            setRingCoords &= (b12.getType() == MolBond.AROMATIC);
            if (setRingCoords) {
                rcoords[0] += p2.x;
                rcoords[1] += p2.y;
                rcoords[2] += p2.z;
                // These sums of squares are used later to get the spread around the centroid.
                qx += p2.x * p2.x;
                qy += p2.y * p2.y;
                ++numatoms;
            }
            if (nextBond == null) {
                visited.removeAllElements();
                return -1;
            }
            // atan2 gives the signed turn angle. For example, six turns of pi/3 around a regular
            // hexagon add up to 2*pi.
            phisum += Math.atan2(sinthetaMin, costhetaMin);
            b12 = nextBond;
            a2 = nextAtom;
            i2 = mol.indexOf(nextAtom);
            if (i2 == -1) {
                visited.removeAllElements();
                return -1;
            }
            p2 = screenCoords[i2];
            ex12 = nextEx;
            ey12 = nextEy;
            // A bond crossed twice before start comes back means the walk is stuck in a loop that
            // does not include start. Returning here keeps the do/while from running forever.
            if (visited.contains(nextBond)) {
                visited.removeAllElements();
                return -1;
            }
            visited.addElement(nextBond);
        } while (b12 != start); // ring closure

        // rcoords[0..2] becomes the mean screen position of the counted atoms.
        if (numatoms != 0) {
            rcoords[0] /= numatoms;
            rcoords[1] /= numatoms;
            rcoords[2] /= numatoms;
        }
        // The RMS distance from the centroid is sqrt(rsqx + rsqy). Multiplying it by cos(pi/n)
        // turns a regular polygon's circumradius into its inradius.
        if (numatoms > 1 && setRingCoords) {
            qx /= numatoms;
            qy /= numatoms;
            double rsqx = qx - rcoords[0] * rcoords[0];
            double rsqy = qy - rcoords[1] * rcoords[1];
            // The result is then scaled. Rings under six atoms use 0.6. A six-atom ring uses 0.65,
            // so a radius R becomes R*cos(30deg)*0.65, about 0.563R. A ten-atom ring uses
            // 0.65+0.35*3/10 = 0.755.
            r = Math.cos(Math.PI / (double) numatoms) * Math.sqrt(rsqx + rsqy);
            if (numatoms < 6) {
                r *= 0.6;
            } else {
                r *= 0.65 + 0.35 * (double) Math.max(numatoms - 7, 0) / (double) numatoms;
            }
            rcoords[3] = r;
        }
        visited.removeAllElements();
        return phisum;
    } // calc()

    /**
     * Returns the number of ring atoms counted by the last calc() call.
     */

    public int getNumAtoms()
    {
        // This is 0 after a call with null rcoords or when the start bond is not aromatic, because
        // atoms are counted only while setRingCoords holds.
        return numatoms;
    }
}
