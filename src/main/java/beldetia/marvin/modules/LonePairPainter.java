package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;

import java.awt.Font;
import java.awt.Graphics;

/**
 * Draws lone pairs and radical dots around the draw coordinates of a hetero-atom.
 * 
 */
public class LonePairPainter extends MarvinModule {
	private static char NEGATIVE_CHARGE_CHAR; // plain hyphen on Windows with Java 1.3.1

	// Windows with Java 1.3.1 gets a plain hyphen, everything else an en dash
	static {
		String jver = System.getProperty("java.version");
		String os = System.getProperty("os.name");

		if ( os.startsWith("Windows") && jver.startsWith("1.3.1") )
			NEGATIVE_CHARGE_CHAR = '-';
		else
			NEGATIVE_CHARGE_CHAR = '\u2013';
	}

	/**
	 * @args Object[] array containing 8 arguments: 
 	   graphics: Graphics,
       transform: CTransform3D, the coordinate transformation to use
 	   screenTransform: CTransform3D,
 	   atom: MolAtom,
       radius: double, the distance of the dots from the atom center on screen
 	   lonePairCount: int,
       implicitH: boolean, add implicit hydrogen to atom
       font: Font
	 */
	public Object modfunc(Object arg) {
		// The argument array must hold exactly the eight entries, in the order listed above. Each
		// is cast straight to its type, so a wrong type fails here with a ClassCastException.
		Object[] args = (Object[]) arg;
		Graphics graphics = (Graphics)args[0];
		CTransform3D transform = (CTransform3D)args[1];
		CTransform3D screenTransform = (CTransform3D)args[2];
		MolAtom atom = (MolAtom)args[3];
		DPoint3 center = atom.getLocation();
		// Only the centre goes through screenTransform. Dot and bond directions later use the
		// other transform.
		screenTransform.transform(center);
		double radius = ((Double)args[4]).doubleValue();
		int lonePairCount = ((Integer)args[5]).intValue();
		boolean implicitH = ((Boolean)args[6]).booleanValue();
		Font font = (Font)args[7];

		paint(graphics, transform, atom, center, radius, lonePairCount,
			implicitH, font);
		return null;
	}

	/** 
		Paints the dots for each lone pair and radical and also the charge symbol.
        @param graphics the Graphics context to draw on
        @param transform the coordinate transformation to use
        @param atom the atom to draw around
        @param center the screen coordinates of the atom
        @param radius the distance of the dots from the atom center
        @param lonePairCount the number of lone pairs to draw
        @param implicitH add implicit hydrogen to atom
        @param font the Font to use for drawing charge symbols
	*/
	public void paint(Graphics graphics, CTransform3D transform, 
		MolAtom atom, DPoint3 center, double radius, int lonePairCount,
		boolean implicitH, Font font) {

		DPoint3[][] dots = calcDotCoords(transform, atom, center, radius,
			lonePairCount, implicitH);
		paintDots(graphics, dots, radius);
		if (atom.getCharge() != 0)
			paintCharge(graphics, atom, center.x, center.y, radius, transform,
				font);
	}

	/** Calculate the dot positions for each lone pair and radical. */
	private static DPoint3[][] calcDotCoords(CTransform3D transform, 
		MolAtom atom, DPoint3 center, double radius, 
		int lonePairCount, boolean implicitH) {

		int nb = atom.getBondCount();
		int[] bondIdx = new int[nb];
		for (int i = 0; i < nb; i++)
			bondIdx[i] = i;
		
		// Bond directions are sorted, and bondIdx is permuted in step with them. Each angle
		// therefore stays paired with its ligand index.
		double[] angles = bondAngles(atom, bondIdx, nb, transform, false);
		MolPainter.sortAngles(angles, bondIdx, null);
		int[] bih = bondIdx;
		double[] anglesh = angles;
		// With implicit hydrogens, one extra slot at index nb stands for the hydrogen label. This
		// lets the label be avoided like a bond.
		if (implicitH) {
			bih = new int[nb + 1];
			for (int i = 0; i <= nb; i++)
				bih[i] = i;
			anglesh = bondAngles(atom, bih, nb + 1, transform, true);
			MolPainter.sortAngles(anglesh, bih, null);
		}

		// calc radical stuff now
		int rad = atom.getRadical();
		int radcount = atom.getRadicalCount();
		// Radical codes add dot slots to the lone pair count: 2 and 10 add two, 1 and 6 add one, 3
		// and 7 add two, 11 adds three. Any other code adds none.
		if (rad == 10 || rad == 2)
			lonePairCount += 2;
		else if (rad == 1 || rad == 6)
			lonePairCount += 1;
		else if (rad == 3 || rad == 7)
			lonePairCount += 2;
		else if (rad == 11)
			lonePairCount += 3;

		// There is one entry per slot. A lone pair holds two points and a radical holds a single
		// point.
		DPoint3[][] dotpoints = new DPoint3[lonePairCount][];
		boolean rad2first = false;
		for (int i = 0; i < lonePairCount; i++) {
			double phi = getBestAngle(atom, transform, bondIdx, angles, bih,
				anglesh, implicitH, i, lonePairCount);

			// handle the radical sites
			boolean raddot = false;
			if ((rad == 1 || radcount == 3) && i == 0)
				raddot = true;
			else if (rad == 11 && i < 3)
				raddot = true;
			else if (rad == 10 || rad == 2) {
				if (i == 0) {
					double[] largest = MolPainter.getLargestBondAngle2D(bih,
									anglesh);
					// Two radical dots go first when the widest gap is between 180 and 240
					// degrees, or when they are the only two slots. Otherwise they take the last
					// two slots.
					if ((largest[1] >= Math.PI && largest[1] < 4.0 * Math.PI / 3.0)
					    || (lonePairCount == 2)) {
						raddot = true;
						rad2first = true;
					}
				} else if (rad2first) {
					if (i == 1 && lonePairCount == 2)
						raddot = true;
					else if (i == 2)
						raddot = true;
				} else if (i == lonePairCount - 2 || i == lonePairCount - 1)
					// not the first dot; radical dots are beside each other
					raddot = true;
			}
			if (raddot) {
				DPoint3[] dc = new DPoint3[1];
				dc[0] = calcRadicalDot(center, radius, phi);
				dotpoints[i] = dc;
			} else
				dotpoints[i] = calcLonePair(center, radius, phi);
			// recalc the angles
			angles = appendDouble(angles, phi);
			bondIdx = appendInt(bondIdx, bondIdx.length);
			if (angles.length == anglesh.length + 1) {
				bih = bondIdx;
				anglesh = angles;
			} else {
				anglesh = appendDouble(anglesh, phi);
				bih = appendInt(bih, bih.length);
			}
		}
		return dotpoints;
	}

	/**
	 * Paints the dots for each lone pair and radical 
	 * 
	 * @param graphics
	 *            the Graphics context to draw on
	 * @param dots
	 *            the dot coordinates to draw on screen
	 * @param radius
	 *            the distance of the dots from the atom center
	 */
	private static void paintDots(Graphics graphics, DPoint3[][] dots,
		double radius) {
		// Dot radius is 10% of radius, and the width is at least 1 pixel. For example, radius 20
		// gives d = 2 and a 4 pixel oval centred on the point.
		double d = 0.1 * radius;
		int w = (int)Math.round(Math.max(2 * d, 1));
		for (int i=0; i<dots.length; i++) {
			DPoint3[] points = dots[i];
			for (int j=0; j<points.length; j++) {
				DPoint3 p = points[j];
				graphics.fillOval((int) Math.round(p.x - d), 
					(int) Math.round(p.y - d), w, w);
			}
		}
	}

	/** Return the best angle for the lone pairs and radicals. */
	private static double getBestAngle(MolAtom atom, 
		CTransform3D transform, int[] bondIdx, double[] angles, int[] bih,
		double[] anglesh, boolean implicitH, int i, int lonePairCount) {

		double phi = 0;
		// With implicit hydrogens and an odd slot count, the first slot tries the side opposite
		// the H label. It keeps that side if every bond is more than 36 degrees (10% of a turn)
		// away. With no bonds, the difference is 2*PI and the side is always kept.
		if (implicitH && i == 0 && (lonePairCount & 0x01) == 1) {
			// check if hydrogen label fits for the first phi
			phi = getPreferredHLabelAngle(atom, transform) + Math.PI;
			if (phi > Math.PI)
				phi -= 2 * Math.PI;
			double dphi = closestAngleDiff(angles, phi);
			if (Math.abs(dphi) > 0.10 * 2 * Math.PI)
				return phi;
		}
		double[] largest = MolPainter.getLargestBondAngle2D(bih, anglesh);

		// 3*PI/2.5 is 216 degrees. For two slots with a gap at least that wide, the first goes at
		// one third of the gap, leaving room for the second.
		if (lonePairCount == 2 && i == 0 && largest[1] >= 3.0 * Math.PI / 2.5)
			phi = largest[0] + largest[1] / 3.0;
		else {
			if (lonePairCount > 2 && i == 0 && largest[1] >= Math.PI
			&& largest[1] < 4.0 * Math.PI / 3.0)
				phi = largest[0] + largest[1] / 3.0;
			else
				phi = largest[0] + largest[1] / 2.0;
		}
		if (phi > Math.PI)
			phi -= 2 * Math.PI;
		return phi;
	}
	

	/** Calculate the two dots of a lone pair. */
	private static DPoint3[] calcLonePair(DPoint3 center, double radius,
		double phi) {

		DPoint3[] p = new DPoint3[2];
		// Pair dots sit 15 degrees either side of phi. Sine is subtracted because screen y grows
		// downward.
		double dphi = 2 * Math.PI / 24;
		p[0] = new DPoint3(center.x + radius * Math.cos(phi - dphi),
			center.y - radius * Math.sin(phi - dphi), center.z);
		p[1] = new DPoint3(center.x + radius * Math.cos(phi + dphi),
			center.y - radius * Math.sin(phi + dphi), center.z);
		return p;
	}

	/** Calculate the dot for radicals. */
	private static DPoint3 calcRadicalDot(DPoint3 center, double radius,
		double phi) {

		double x = center.x + radius * Math.cos(phi);
		double y = center.y - radius * Math.sin(phi);
		double z = center.z;
		return new DPoint3(x, y, z);
	}

	/** Paints the charge of the atom. */
	private static void paintCharge(Graphics graphics, MolAtom atom, double x0,
		double y0, double r0, CTransform3D transform, Font font) {

		// The charge normally sits at 45 degrees. If a bond lies within 25 degrees, the charge
		// moves to 25 degrees from that bond, on the same side. A bond at 50 degrees gives dphi =
		// -5 degrees and a charge at 25 degrees.
		double phi = Math.PI / 4;
		double deg = Math.PI / 180;
		double dphi = closestAngleDiff(atom, transform, phi);
		double dphilo = -25 * deg;
		double dphihi = 25 * deg;
		if (dphi > dphilo && dphi < dphihi) {
			if (dphi <= 0)
				phi += dphilo;
			else
				phi += dphihi;
			phi -= dphi;
		}
		double r = 1.1 * r0; // 10% larger
		double fx = x0 + r * Math.cos(phi);
		double fy = y0 - r * Math.sin(phi);
		int x = (int) Math.round(fx);
		int y = (int) Math.round(fy);

		// The caller's font is restored after drawing.
		Font oldf = graphics.getFont();
		graphics.setFont(font);
		graphics.drawString(getChargeString(atom.getCharge()), x, y);
		graphics.setFont(oldf);
	}

	/** Return the angles of bonds for the atom. */
	private static double[] bondAngles(MolAtom atom, 
		int[] bondIdx, int nb, CTransform3D transform, boolean implicitH) {

		double[] angles = new double[nb];
		DPoint3 p0 = atom.getLocation();
		transform.transform(p0);
		for (int i = 0; i < nb; i++) {
			double phi;
			// The last slot uses the label direction. Its bondIdx entry is never read.
			if (implicitH && i == (nb - 1)) {
				// use the hydrogen label direction instead
				phi = getPreferredHLabelAngle(atom, transform);
			} else {
				MolAtom a = (MolAtom) atom.getLigand(bondIdx[i]);
				DPoint3 p = a.getLocation();
				transform.transform(p);
				phi = p0.angle2D(p.x, p.y);
			}
			angles[i] = phi;
		}

		return angles;
	}
	
	/** Returns the angle of the hydrogen label. */
	private static double getPreferredHLabelAngle(MolAtom atom, 
		CTransform3D transform) {
		
	    double phi;
	    int h = atom.getImplicitHcount();
        int dir = atom.getPreferredLabelDir(transform, h);
        // Direction codes map to 0 for 0, PI/2 for 2, PI for 1, and 3*PI/2 for anything else.
        if (dir == 0)
        	phi = 0.0;
        else if (dir == 2)
        	phi = Math.PI / 2.0;
        else if (dir == 1)
        	phi = Math.PI;
        else
        	phi = 3 * Math.PI / 2.0;
        return phi;
	}

	/** Returns the string representation of a single atom's net charge. */
	private static String getChargeString(int charge) {
		boolean pos = charge > 0;
		// Only a charge of -1 uses NEGATIVE_CHARGE_CHAR. Some examples: +1 gives "+", +2 gives
		// "++", -2 gives "--", and -3 gives "3-".
		char sign = pos ? '+' : (charge == -1 ? NEGATIVE_CHARGE_CHAR : '-');
		int abscharge = pos ? charge : -charge;
		StringBuffer sb = new StringBuffer();
		if (abscharge <= 2) {
			sb.append(sign);
			if (abscharge == 2)
				sb.append(sign);
		} else {
			sb.append(abscharge);
			sb.append(sign);
		}
		return sb.toString();
	}

	/** 
		Returns the closest angle difference to the bonds of the specified atom, 
		angles only depend on bonds and not on chirality!
	 */
	private static double closestAngleDiff(MolAtom atom, 
		CTransform3D transform, double phi) {
		
		int nb = atom.getBondCount();
		int[] bondIdx = new int[nb];
		for (int i = 0; i < nb; i++)
			bondIdx[i] = i;
		double[] angles = bondAngles(atom, bondIdx, nb, transform, false);

		return closestAngleDiff(angles, phi);
	}

	/**
	 * Returns the signed difference between phi and the closest of the given
	 * angles.
	 */
	private static double closestAngleDiff(double[] angles, double phi) {
		// The result starts at 2*PI, so any real bond wins, and with no angles 2*PI is returned.
		// Differences wrap into (-PI, PI]: phi 170 degrees against -170 degrees gives -20 degrees.
		double min = 2 * Math.PI;
		for (int i = 0; i < angles.length; i++) {
			double dphi = phi - angles[i];
			if (dphi <= -Math.PI)
				dphi += 2 * Math.PI;
			else if (dphi > Math.PI)
				dphi -= 2 * Math.PI;
			if (Math.abs(dphi) < Math.abs(min))
				min = dphi;
		}
		return min;
	}

	/** Appends a double to the array. */
	private static double[] appendDouble(double[] angles, double phi) {
		double[] tmpangles = new double[angles.length + 1];
		System.arraycopy(angles, 0, tmpangles, 0, angles.length);
		tmpangles[angles.length] = phi;
		return tmpangles;
	}

	/** Appends an int to the array. */
	private static int[] appendInt(int[] bondIdx, int k) {
		int[] tmpbi = new int[bondIdx.length + 1];
		System.arraycopy(bondIdx, 0, tmpbi, 0, bondIdx.length);
		tmpbi[bondIdx.length] = k;
		return tmpbi;
	}
}
