package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;

/**
 * A package private helper class for polyline geometry.
 */
class MPolylineModule {

    /**
     * Distance of the point (x, y) from the nearest line or arc of the polyline
     * in the transformed coordinate system.
     */
    static double distanceFrom(MPolyline l, double x, double y, CTransform3D t) {
        int n = l.getPointCount();
        boolean closed = (l.getFlags() & MPolyline.CLOSED_FLAG) != 0;
        // The query point is not transformed, so x and y are taken in the same coordinates as the
        // transformed polyline points.
        DPoint3 q = new DPoint3(x, y, 0);
        // Stays MAX_VALUE for a polyline with no points.
        double dmin = Double.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            DPoint3 p1 = l.getPoint(i).getLocation(t);
            // A single point has no segment, so its distance is returned at once.
            if (n == 1) {
                return p1.distance2D(q);
            }
            // An open polyline has n - 1 segments; only a closed one also joins the last point to
            // the first through the modulo below.
            if (i == n - 1 && !closed) {
                break;
            }
            DPoint3 p2 = l.getPoint((i + 1) % n).getLocation(t);
            double angle = l.getArcAngle();
            double d;
            if (angle != 0.0) {
                // Every segment uses the same arc angle, with its sign reversed when t has a
                // positive 2D determinant.
                if (t != null && t.determinant2D() > 0.0) {
                    angle = -angle;
                }
                DPoint3 p0 = MPolyline.getArcCenter(p1, p2, angle);
                // Measured to the whole circle through p1 around p0: with the centre at the
                // origin, radius 5 and q at (8, 0), d is 3.
                d = Math.abs(p0.distance2D(q) - p0.distance2D(p1));
            } else {
                d = segmentDistance(p1, p2, q);
            }
            dmin = Math.min(dmin, d);
        }
        return dmin;
    }

    private static double segmentDistance(DPoint3 p1, DPoint3 p2, DPoint3 q) {
        double dx = p2.x - p1.x, dy = p2.y - p1.y;
        double l2 = dx * dx + dy * dy;
        // u is where q projects onto the line, 0 at p1 and 1 at p2; a zero-length segment uses p1.
        double u = (l2 == 0.0) ? 0.0 : ((q.x - p1.x) * dx + (q.y - p1.y) * dy) / l2;
        // The clamp makes points past an end measure to that end: p1 (0,0), p2 (4,0), q (6,3) give
        // u = 24/16 = 1.5, clamped to 1, so the distance is sqrt(13).
        u = Math.max(0.0, Math.min(1.0, u));
        return new DPoint3(p1.x + u * dx, p1.y + u * dy, 0).distance2D(q);
    }

    /**
     * Shifts end point i (TAIL: p1, HEAD: p2) towards the other end by the
     * skip distance, moving the arrow head points pfront and pback with it.
     * @return the change of the arc angle in degrees, 0 for a straight line
     */
    static double shiftEndPoint(MPolyline l, double skip, DPoint3 p1o, DPoint3 p2o, DPoint3 p1,
            DPoint3 p2, int i, DPoint3 pfront, DPoint3 pback, double sign) {
        DPoint3 p = (i == MPolyline.HEAD) ? p2 : p1;
        DPoint3 other = (i == MPolyline.HEAD) ? p1o : p2o;
        double angle = sign * l.getArcAngle();
        if (angle == 0.0) {
            double d = p.distance2D(other);
            // Coincident ends give no direction, so nothing moves.
            if (d == 0.0) {
                return 0.0;
            }
            // A step of length skip towards other: d = 10 and skip = 2 move p one fifth of the
            // way.
            double dx = (other.x - p.x) * skip / d, dy = (other.y - p.y) * skip / d;
            move(p, dx, dy);
            // pfront or pback may be the same object as p; skipping it avoids moving p twice.
            if (pfront != null && pfront != p) {
                move(pfront, dx, dy);
            }
            if (pback != null && pback != p) {
                move(pback, dx, dy);
            }
            return 0.0;
        }
        DPoint3 p0 = MPolyline.getArcCenter(p1o, p2o, angle);
        double r = p0.distance2D(p1o);
        // A chord of length skip on radius r spans 2 asin(skip / 2r); the min keeps asin defined
        // when skip > 2r. With r = 5 and skip = 5, dphi is pi/3.
        double dphi = 2.0 * Math.asin(Math.min(1.0, skip / (2.0 * r)));
        // rotate towards the other end point
        DPoint3 test = new DPoint3(p);
        MPolyline.rotate(p0, dphi, test);
        // A copy is turned first; if it ends farther from other, the direction is reversed.
        if (test.distance2D(other) > p.distance2D(other)) {
            dphi = -dphi;
        }
        MPolyline.rotate(p0, dphi, p);
        if (pfront != null && pfront != p) {
            MPolyline.rotate(p0, dphi, pfront);
        }
        if (pback != null && pback != p) {
            MPolyline.rotate(p0, dphi, pback);
        }
        // Degrees with the sign of the arc angle, whatever way p turned: pi/3 gives 60.
        return Math.abs(dphi) * 180.0 / Math.PI * Math.signum(angle);
    }

    private static void move(DPoint3 p, double dx, double dy) {
        p.x += dx;
        p.y += dy;
    }
}
