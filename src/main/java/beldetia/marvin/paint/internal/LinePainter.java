/*
 * Draws bonds and arrows onto an AWT Graphics, either as plain strokes or, when thick enough and
 * shading is available, as shaded 3D-looking tubes built from parallel polygon strips. drawLine is
 * the core: dashed lines, arrows and the reacting-centre cross-bars all break down into calls to
 * it. The object holds shared scratch buffers (linePolyX/Y, tmpPolyX/Y) and per-painter state
 * (thickness, optional end colours), so one instance should not be used from several threads at
 * once. Call setEndColors before drawing to split each line at its midpoint into two colours.
 */
package beldetia.marvin.paint.internal;

import beldetia.marvin.util.GraphicsUtil;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;

import java.awt.Color;
import java.awt.Graphics;

public class LinePainter {
	/**
	 * Bit flags for drawArrowHead; the mask keeps only the two half-selection bits, and a value of
	 * 0 means a full head.
	 */
	public static final int ARROW_HALF_MASK = 6;
	public static final int ARROW_HALF_LEFT = 2;
	public static final int ARROW_HALF_RIGHT = 4;

	private MolPainterCommon common;
	private double lineThickness;

	/**
	 * Used only by dashedLine to scale dash period and dash length into pixels.
	 */
	private int lineThicknessAsInt;

	/**
	 * When endColors[0] is non-null, lines are split at the midpoint: the first half is drawn in
	 * endColors[0] and the second in endColors[1]. It also stops drawLine from reordering
	 * endpoints by depth, which would swap the colours.
	 */
	private Color[] endColors = new Color[2];

	/**
	 * Four-point scratch quad reused by drawLine0 for each strip and by drawArrow for arrow heads.
	 */
	private double[] linePolyX = new double[4];
	private double[] linePolyY = new double[4];

	/**
	 * Collects 2*w outline points of the tube's end cap; grown in drawLine whenever a wider line
	 * is drawn with front set.
	 */
	private double[] tmpPolyX = new double[1];
	private double[] tmpPolyY = new double[1];

	/**
	 * True only for one exact combination of vendor, OS name and runtime version read from system
	 * properties. It forces drawLine onto the plain-stroke path.
	 */
	private final static boolean MACJAVA115;
	static {
		String jver = System.getProperty("java.version");
		String vendor = System.getProperty("java.vendor");
		String os = System.getProperty("os.name");

		MACJAVA115 = vendor.equals("Netscape Communications Corporation") && 
			os.equals("Mac OS") && jver.equals("1.1.5");
	}

	public LinePainter(MolPainterCommon c, double fthickness, int ithickness) {
		common = c;
		lineThickness = fthickness;
		lineThicknessAsInt = ithickness;
	}

	public void setEndColors(Color c0, Color c1) {
		endColors[0] = c0;
		endColors[1] = c1;
	}

	public void setLineThickness(double t) {
		lineThickness = t;		
	}

	/**
	 * A NaN y2 is replaced by y1, and a NaN x on one end is copied from the other end, so a
	 * degenerate request still paints something instead of producing NaN geometry.
	 */
	public void drawLine(Graphics g, double x1, double y1, double z1, double x2, double y2, double z2, 
			Shades shades, boolean front) {

		if(isNaN(y2)) {
			y2 = y1;
		}

		if(isNaN(x2) && (!isNaN(x1))) {
			x2 = x1;
		} else if(isNaN(x1) && (!isNaN(x2))) {
			x1 = x2;
		}

		double t, f;
		double fw = lineThickness;

		int style = common.getRenderingStyle();
		// Falls back to a simple stroke for thin lines (under 1.5), rendering styles at or below
		// this threshold, missing shades, or the flagged runtime. The previous stroke is restored
		// afterwards.
		if (fw < 1.5 || style <= 131072 ||
				shades == null || MACJAVA115) {
			Object old = GraphicsUtil.setStroke(g, fw);
			if (endColors[0] == null) {
				GraphicsUtil.drawLine(g, x1, y1, x2, y2);
			} else {
				double x = (x1 + x2) / 2, y = (y1 + y2) / 2;
				g.setColor(endColors[0]);
				GraphicsUtil.drawLine(g, x1, y1, x, y);
				g.setColor(endColors[1]);
				// 2*x - x1 equals x2, written through the midpoint so both halves share the exact
				// split point.
				GraphicsUtil.drawLine(g, x, y, 2 * x - x1, 2 * y - y1);
			}
			GraphicsUtil.setStroke(g, old);
			return;
		}

		// Orders the endpoints so z1 <= z2 when there are no end colours; the cap painted at the
		// x1+deltax end is then the one with the larger z.
		if (z1 > z2 && endColors[0] == null) {
			t = x1; x1 = x2; x2 = t;
			t = y1; y1 = y2; y2 = t;
			t = z1; z1 = z2; z2 = t;
		}

		// With end colours only the first half of the line is tubed, so the delta is halved.
		double deltax = endColors[0] != null ? (x2 - x1) / 2 : (x2 - x1); 
		double deltay = endColors[0] != null ? (y2 - y1) / 2 : (y2 - y1); 
		double deltaxy = Math.sqrt(deltax * deltax + deltay * deltay);
		if (deltaxy == 0) return;

		// Strip count is the thickness rounded to the nearest integer, at least 1; e.g. 2.4 gives
		// 2 and 2.6 gives 3.
		int w = (int)(fw + 0.5); 	
		if (w == 0) w = 1;

		double lz = z2 - z1;
		double lr = Math.sqrt(deltaxy * deltaxy + lz * lz);
		double lx =  deltax / lr ;
		double ly =  deltay / lr;
		lz = lz / lr;

		double lxy = Math.sqrt(lx * lx + ly * ly);

		// (tx,ty) is the unit screen-plane normal to the line. (ex,ey) points along the projected
		// axis scaled by its z tilt lz, so the circular cross-section is drawn foreshortened.
		double tx = ly / lxy;
		double ty = -lx / lxy;

		double ex = lz * lx / lxy;
		double ey = lz * ly / lxy;

		Color prevColor = g.getColor();
		
		if (front && tmpPolyX.length < 2 * w) {
			tmpPolyX = new double[2 * w];			
			tmpPolyY = new double[2 * w];			
		}

		// Inner strips go first and the middle strip after them, so its highlight sits on top. The
		// two edge strips go last and are the only ones outlined with antialiasing.
		for (int i = 1; i < w - 1; i++) {
			if (i != (w / 2))
				drawLine0(i, w, x1, y1, deltax, deltay, 
					lz, tx, ty, ex, ey, 
					shades, g, false, front);
		}

		if (w > 2) {		
			drawLine0(w / 2, w, x1, y1, deltax, deltay, 
				lz, tx, ty, ex, ey, 
				shades, g, false, front);
		}

		drawLine0(0, w, x1, y1, deltax, deltay, 
			lz, tx, ty, ex, ey, 
			shades, g, true, front);
		if(w > 1)
			drawLine0(w - 1, w, x1, y1, deltax, deltay, 
				lz, tx, ty, ex, ey, 
				shades, g, true, front);

		// Fills the end cap from the collected outline. Its brightness is 0.2 + 0.8*lz, clamped at
		// 0; a line pointing fully toward +z (lz=1) gives the brightest shade, f=1.
		if (front) {
			f = lz;
			f = 0.2 + 0.8 * f;
			if (f < 0) {
				f = 0;
			}
			Color color = shades.getColor(f);
			g.setColor(color);
			GraphicsUtil.fillPolygon(g, tmpPolyX, tmpPolyY, 2 * w);
		}
		g.setColor(prevColor);
	}

	/**
	 * Two lines sit at ±d/2 from the axis; three lines are the axis plus ±d. For example
	 * (0,0)-(10,0) with d=4 and two lines gives lines at y=-2 and y=2. A zero-length segment
	 * divides by zero here.
	 */
	public void draw2or3Line(Graphics g, double x1,double y1,double x2,double y2, double d, 
				double w, int lines) {
		double x12 = x2 - x1;
		double y12 = y2 - y1;
		double r12 = Math.sqrt(x12 * x12 + y12 * y12);
		double ex =  x12 / r12;
		double ey =  y12 / r12;

		if (lines == 2)
			d = d / 2;
		
		double dx1 =  d * ey;
		double dy1 = -d * ex;
		double x1p = x1 + dx1;
		double y1p = y1 + dy1;

		double dx2 = x2 - x1;
		double dy2 = y2 - y1;

		if (lines == 3)
			draw3Lines(g, x1, y1, x2, y2, 
				   x1p, y1p, x1p+dx2, y1p+dy2, 
				   x1+(x1-x1p), y1+(y1-y1p), 
				   x1+(x1-x1p)+dx2, y1+(y1-y1p)+dy2, 
				   w);
		else
			draw2Lines(g, x1p, y1p, x1p+dx2, y1p+dy2,
					x1 + (x1 - x1p), y1+(y1-y1p), 
					x1+(x1-x1p)+dx2, y1+(y1-y1p)+dy2, w);
	}

	public void draw2Lines(Graphics g, double x1a, double y1a, double x2a, double y2a, double x1b, double y1b, double x2b, double y2b, double w) {

		Object old = GraphicsUtil.setStroke(g, w);

		if (endColors[0] == null) {
			GraphicsUtil.drawParallelLines(g, x1a, y1a, x2a, y2a, x1b, y1b, x2b, y2b);
		} else {
			double xca = (x1a + x2a) / 2, yca = (y1a + y2a) / 2;
			double xcb = (x1b + x2b) / 2, ycb = (y1b + y2b) / 2;
			g.setColor(endColors[0]);
			GraphicsUtil.drawParallelLines(g, x1a, y1a, xca, yca, x1b, y1b, xcb, ycb);
			g.setColor(endColors[1]);
			GraphicsUtil.drawParallelLines(g, xca, yca, x2a, y2a, xcb, ycb, x2b, y2b);
		}

		GraphicsUtil.setStroke(g, old);
	}

	private void draw3Lines(Graphics g, double x1a, double y1a, double x2a, 
				double y2a, double x1b, double y1b, double x2b, 
				double y2b,double x1c, double y1c, double x2c, 
				double y2c, double w) {

		Object old = GraphicsUtil.setStroke(g, w);

		if (endColors[0] == null) {
			GraphicsUtil.drawParallelLines(g, x1a, y1a, x2a, y2a, x1b, y1b, x2b, y2b, x1c, y1c, x2c, y2c);
		} else {
			double xca = (x1a + x2a) / 2, yca = (y1a + y2a) / 2;
			double xcb = (x1b + x2b) / 2, ycb = (y1b + y2b) / 2;
			double xcc = (x1c + x2c) / 2, ycc = (y1c + y2c) / 2;
			g.setColor(endColors[0]);
			GraphicsUtil.drawParallelLines(g, x1a, y1a, xca, yca, x1b, y1b, xcb, ycb, x1c, y1c, xcc, ycc);
			g.setColor(endColors[1]);
			GraphicsUtil.drawParallelLines(g, xca, yca, x2a, y2a, xcb, ycb, x2b, y2b, xcc, ycc, x2c, y2c);
		}

		GraphicsUtil.setStroke(g, old);
	}

	public void dashedLine(double x1, double y1, double z1, double x2, double y2, double z2, 
			int lp, int ld, Graphics g, Shades shades) {

		double t;

		// Puts the lower-z end first so dashes start from the back.
		if(z1 > z2) {
			t = x1; x1 = x2; x2 = t;
			t = y1; y1 = y2; y2 = t;
			t = z1; z1 = z2; z2 = t;
		}

		// Integer.MAX_VALUE as dash length means a solid line.
		if (ld == Integer.MAX_VALUE) {
			drawLine(g, x1, y1, z1, x2, y2, z2, shades, true);
			return;
		}

		// The period and dash length are scaled by the integer thickness. For example lp=4, ld=2
		// and thickness 2 give a period of 8 and a dash of 5.
		lp *= lineThicknessAsInt;
		ld = (ld + 1) * lineThicknessAsInt - 1;

		double deltax = x2 - x1; 
		double deltay = y2 - y1;
		double deltaz = z2 - z1;
		double rxy2 = (deltax * deltax + deltay * deltay);
		if (rxy2 == 0) return;
		double r = Math.sqrt(rxy2 + deltaz * deltaz);
		double qx = deltax / r;
		double qy = deltay / r;
		double qz = deltaz / r;
		double px = lp * qx;
		double py = lp * qy;
		double pz = lp * qz;
		double dx = ld * qx;
		double dy = ld * qy;
		double dz = ld * qz;
		// n full periods fit along the 3D length r. The leftover m gets one more dash, cut to m if
		// it is shorter than a full dash.
		int n = (int)(r / lp);
		double m = r - n * lp;
		for (int i = 0; i < n; i++) {
			double x = x1 + px * i;
			double y = y1 + py * i;
			double z = z1 + pz * i;
			drawLine(g, x, y, z, x + dx, y + dy, z + dz, shades, true);
		}

		double x = x1 + px * n;
		double y = y1 + py * n;
		double z = z1 + pz * n;
		if (m >= ld) {
			drawLine(g, x, y, z, x + dx, y + dy, z + dz, shades, true);
		}
		else {
			drawLine(g, x, y, z, x + m * qx, y + m * qy, z + m * qz, shades, true);
		}
	}

	public void drawArrow(Graphics g, DPoint3 p1, DPoint3 p2, boolean front, int type) {
		double cl, cm, lx, ly, lz, l, dw, ct;
		lx = p2.x - p1.x;
		ly = p2.y - p1.y;
		lz = p2.z - p1.z;
		l = Math.sqrt(lx * lx + ly * ly + lz * lz);
		// r turns thickness units into fractions of the arrow vector, so k*r*l is k
		// line-thicknesses along the arrow.
		double r = lineThickness / l;
		if (l == 0)
			return;		

		common.setAntialiasing(g, true);
		Shades shades = common.getShades((MolAtom)null, null);

		switch(type) {
			// Type 0 has one head at p2 and type 1 has heads at both ends. The shaft is pulled
			// back 9 thicknesses at each headed end. ct = 0.5/2.25 gives a head half-width of 2
			// thicknesses over that 9-thickness head length.
			case 0: 
			case 1:
				ct = 0.5 / 2.25;
				cl = 9. * r;
				DPoint3 q2 = new DPoint3(p2.x - lx * cl, p2.y - ly * cl, p2.z - lz * cl);

				DPoint3 q1 = p1;
				if (type == 1)
					q1 = new DPoint3(p1.x + lx * cl, p1.y + ly * cl, p1.z + lz * cl);

				drawLine(g, q1.x, q1.y, q1.z, q2.x, q2.y, q2.z, shades, front);
				drawArrowHead(g, q2, p2, ct, linePolyX, linePolyY, 0);

				if (type == 1) 
					drawArrowHead(g, q1, p1, ct, linePolyX, linePolyY, 0);
				break; 
			// Types 2 and 3 draw two shafts offset 1.6 thicknesses to either side, each with a
			// one-sided barb. Type 2 puts both barbs at p2. Type 3 puts the left barb at pl2 and
			// the right barb, pointing the other way, at pr1.
			case 2:
			case 3:

				dw = 1.6 * r;
				ct = 8. * r;
				cl = 12.0 * r;
				// cm = 2*1.6*12/8 = 4.8 thicknesses, the amount type 2 shafts are shortened so
				// they stop where the barbs converge.
				cm = 2 * dw * cl / ct;

				DPoint3 pl1 = new DPoint3(p1.x + ly * dw, p1.y - lx * dw, p1.z);
				DPoint3 pl2 = new DPoint3(p2.x + ly * dw, p2.y - lx * dw, p2.z);

				DPoint3 pl = type == 2 ? p2 : pl2;
				DPoint3 plb = new DPoint3(pl.x - lx * cl + ly * ct, 
						pl.y - ly * cl - lx * ct, pl.z - lz * cl);

				DPoint3 plm = type == 2 ? 
					new DPoint3(pl2.x-lx*cm, pl2.y-ly*cm, pl2.z-lz*cm) : pl2;


				drawLine(g, pl1.x, pl1.y, pl1.z, plm.x, plm.y, plm.z, shades, front);
				drawLine(g, plb.x, plb.y, plb.z, pl.x, pl.y, pl.z, shades, front);

				DPoint3 pr1 = new DPoint3(p1.x - ly * dw, p1.y + lx * dw, p1.z);
				DPoint3 pr2 = new DPoint3(p2.x - ly * dw, p2.y + lx * dw, p2.z);

				DPoint3 pr = type == 2 ? p2 : pr1;
				DPoint3 prb = type == 2 ?
					new DPoint3(pr.x - lx * cl - ly * ct, pr.y - ly * cl + lx * ct, pr.z - lz * cl) :
					new DPoint3(pr.x + lx * cl - ly * ct, pr.y + ly * cl + lx * ct, pr.z + lz * cl);

				DPoint3 prm = (type == 2) ? 
					new DPoint3(pr2.x - lx * cm, pr2.y - ly * cm, pr2.z - lz * cm) : pr2;

				drawLine(g, pr1.x, pr1.y, pr1.z, prm.x, prm.y, prm.z, shades, front);
				drawLine(g, prb.x, prb.y, prb.z, pr.x, pr.y, pr.z, shades, front);

				break;
			// Any other type draws nothing, but antialiasing is still switched on and back off.
			default:
				break;	
		}
		common.setAntialiasing(g, false);
	}

	/**
	 * p1 is the base and p2 the tip. pxtmp and pytmp need at least four entries: index 3 repeats
	 * the tip so drawPolygon closes the outline.
	 */
	public static void drawArrowHead(Graphics g, DPoint3 p1, DPoint3 p2, double ct, double[] pxtmp, double[] pytmp, int flags) {
		double dx = p2.x - p1.x;
		double dy = p2.y - p1.y;
		double dz = p2.z - p1.z;
		double xm = p2.x, ym = p2.y, zm = p2.z, x0 = p1.x, y0 = p1.y, z0 = p1.z;

		double drxy = Math.sqrt(dx * dx + dy * dy);
		// ct is scaled by 3D length over screen length, so the head's half-width is ct times the
		// full 3D length even when the arrow is foreshortened. A purely z-directed head skips this
		// and collapses to a line.
		if(drxy != 0.)
			ct *= Math.sqrt(dx * dx + dy * dy + dz * dz) / drxy;

		double xa = x0 - dy * ct, ya = y0 + dx * ct;
		double xb = x0 + dy * ct, yb = y0 - dx * ct;

		int half = flags & ARROW_HALF_MASK;
		pxtmp[3] = xm;
		pxtmp[0] = xm;
		pytmp[3] = ym;
		pytmp[0] = ym;
		// A half head replaces one base corner with the base centre, keeping only the side
		// selected by the flag.
		if (half == ARROW_HALF_LEFT || half == 0) {
			pxtmp[1] = xb;
			pytmp[1] = yb;
		} else {
			pxtmp[1] = x0;
			pytmp[1] = y0;
		}

		if (half == ARROW_HALF_RIGHT || half == 0) {
			pxtmp[2] = xa;
			pytmp[2] = ya;
		} else {
			pxtmp[2] = x0;
			pytmp[2] = y0;
		}

		GraphicsUtil.fillPolygon(g, pxtmp, pytmp, 3);
		GraphicsUtil.drawPolygon(g, pxtmp, pytmp, 4);
	}

	/**
	 * Paints strip i of w across a circular cross-section of diameter w. For w=4 and i=0: uw=-1.5,
	 * and the edges at -2 and -1 get heights 0 and sqrt(4-1)=1.73. Shade: u=-0.75, u1=0.66, and
	 * with lz=0, f=0.2+0.8*0.66=0.73.
	 */
	private void drawLine0(int i, int w, double x1, double y1, double deltax, 
			double deltay, double lz, double tx, double ty, double ex, double ey, 
			Shades shades, Graphics g, boolean antialias, boolean front) {

		double f, nz;
		Color color;
		double u1, u, uw, uwl, uwr, vwl, vwr, xl, yl, xr, yr;

		uw = i + 0.5 - 0.5 * w;
		uwl = uw - 0.5; 
		uwr =  uw + 0.5;

		vwl = 0.25 * w * w - uwl * uwl;
		vwr = 0.25 * w * w - uwr * uwr;
		vwl = vwl > 0 ? Math.sqrt(vwl) : 0;
		vwr = vwr > 0 ? Math.sqrt(vwr) : 0;

		xl = x1 - uwl * tx - vwl * ex;
		yl = y1 - uwl * ty - vwl * ey;
		xr = x1 - uwr * tx - vwr * ex;
		yr = y1 - uwr * ty - vwr * ey;
						
		u = 2. * uw / w;
		u1 = Math.sqrt(1. - u * u);
		nz = - u1 * (1 - lz * lz);
		f = - nz;

		f = 0.2 + 0.8 * f;
		if (f < 0)
			f = 0;
		color = shades.getColor(f);
		g.setColor(color);

		double[] px = linePolyX;
		double[] py = linePolyY;
		px[0] = xl;
		py[0] = yl;

		px[1] = xl + deltax;
		py[1] = yl + deltay;

		px[2] = xr + deltax;
		py[2] = yr + deltay;

		px[3] = xr;
		py[3] = yr;

		// The fill is always drawn unantialiased; only the outline of the edge strips gets
		// antialiasing, which then stays on for the caller.
		common.setAntialiasing(g, false);
		GraphicsUtil.fillPolygon(g, px, py, 4);
		if (antialias) common.setAntialiasing(g, antialias);
		GraphicsUtil.drawPolygon(g, px, py, 4);

		// Stores this strip's far-end point and its mirror through the axis end; together the
		// strips outline the end cap.
		if (front) {
			tmpPolyX[i] = px[1];
			tmpPolyY[i] = py[1];
			tmpPolyX[w + i] = x1 + deltax + (x1 - xl);
			tmpPolyY[w + i] = y1 + deltay + (y1 - yl);
		}
	}

	/**
	 * Only NaN compares unequal to itself.
	 */
	private static boolean isNaN(double v) {
		return (v != v);
	}

	public void drawReactingCenter(Graphics g, double x1, double y1, 
				       double z1, double x2, double y2, 
				       double z2, Shades shades, 
				       boolean front, int flags) {
		// Only these flag bits are used; any value not listed in the switch draws nothing.
		int rcFlag = flags & 0x1e000000;

		double mbShift = 0.8;
		double mcShift = 0.7;
		double ratio = 4.5;

		// (srx,sry) is the segment divided by 4.5, and it is used rotated 90° for cross-bar
		// half-lengths.
		double srx = (x2 - x1)/ratio;
		double sry = (y2 - y1)/ratio;
		double mx = (x1 + x2) / 2;
		double my = (y1 + y2) / 2;
		double ax = mx + sry;
		double ay = my - srx;
		double bx = mx - sry;
		double by = my + srx;

		// The positions along the segment are l at 0.8/1.8≈0.44, mcl at 0.7/1.7≈0.41 and r at
		// ≈0.59, which mirrors mcl about the midpoint. For (0,0)-(9,0) these are x=4, 3.71 and
		// 5.29.
		double lx = (x1 + mbShift * x2) / (1 + mbShift);
		double ly = (y1 + mbShift * y2) / (1 + mbShift);
		double mclx = (x1 + mcShift * x2) / (1 + mcShift);
		double mcly = (y1 + mcShift * y2) / (1 + mcShift);
		double rx = (x1 + (1 / mcShift) * x2) / (1 + (1 / mcShift));
		double ry = (y1 + (1 / mcShift) * y2) / (1 + (1 / mcShift));

		if(rcFlag > 0) {
			switch(rcFlag) {
				case 0x06000000:
					drawLine(g, ax, ay, z1, bx, by, z2, shades, front);
					break;
				case 0x04000000:
					drawLine(g, lx + sry, ly - srx, z1, 
							lx - sry, ly + srx, z2, shades, front);
					drawLine(g, rx + sry, ry - srx, z1, 
							rx - sry, ry + srx, z2, shades, front);
					break;
				case 0x08000000:
					drawLine(g, mclx + sry, mcly - srx, z1, mclx - sry, mcly + srx, z2, shades, front);
					drawLine(g, rx + sry, ry - srx, z1, 
							rx - sry, ry + srx, z2, shades, front);
					drawLine(g, ax, ay, z1, bx, by, z2, shades, front);
					break;
				// Draws two slanted outer bars joined by a pair of short parallel lines between
				// mcl and r, each offset by half a bar length.
				case 0x02000000:
					drawLine(g, ax, ay, z1, mclx - sry, mcly + srx, z2, shades, front);
					drawLine(g, rx + sry, ry - srx, z1, bx, by, z2, shades, front);
					drawLine(g, mclx + sry / 2, mcly - srx / 2, z1, rx + sry / 2, ry - srx / 2, z2, shades, front);
					drawLine(g, mclx - sry / 2, mcly + srx / 2, z1, rx - sry / 2, ry + srx / 2, z2, shades, front);
					break;
				case 0x0A000000:
					// two crossing lines
					drawLine(g, lx + sry, ly - srx, z1, 
							rx - sry, ry + srx, z2, shades, front);
					drawLine(g, rx + sry, ry - srx, z1, 
							lx - sry, ly + srx, z2, shades, front);
					break;
				default:
					break;
				}
		}
	}

}
