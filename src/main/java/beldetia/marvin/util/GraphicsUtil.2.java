package beldetia.marvin.util;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.net.URL;

public class GraphicsUtil implements CallbackIface {

	public Object callback(String methodName, Object arg) {
		Object retvalue = null;
	
		if(methodName.equals("drawLineDouble")) {
			Object[] arr = (Object[])arg;
			drawLineDouble((Graphics)arr[0], (double[])arr[1]);
		
		} else if(methodName.equals("setStroke")) {
			Object[] arr = (Object[])arg;
			Stroke s = null;
			// A Double width with an Integer cap in arr[2] builds a miter-joined BasicStroke. Any
			// other value is used as the Stroke itself.
			if(arr[1] != null && arr[1] instanceof Double) {
				double w = ((Double)arr[1]).doubleValue();
				int cap = ((Integer)arr[2]).intValue();
				s = new BasicStroke((float)w, cap, BasicStroke.JOIN_MITER);
			} else {
				s = (Stroke)arr[1];
			}
			Graphics2D g2 = (Graphics2D)arr[0];
			// The previous stroke is returned so the caller can pass it back later through this
			// same call to restore it.
			retvalue = g2.getStroke();
			g2.setStroke(s);
		
		} else if(methodName.equals("draw2ParallelLines")) {
			Object[] arr = (Object[])arg;
			draw2ParallelLines((Graphics)arr[0],(double[])arr[1]);
		
		} else if(methodName.equals("draw3ParallelLines")) {
			Object[] arr = (Object[])arg;
			draw3ParallelLines((Graphics)arr[0],(double[])arr[1]);
	
		} else if(methodName.equals("drawEllipseDouble")) {
			Object[] arr = (Object[])arg;
			drawEllipseDouble((Graphics)arr[0], (double[])arr[1]);
       
		} else if(methodName.equals("drawString")) {
			Object[] arr = (Object[])arg;
			String s = (String)arr[0];
			if(! (arr[1] instanceof Graphics2D) ) {
				throw new IllegalArgumentException(
					arr[1].getClass().getName()+" is not a Graphics2D,"+
					" drawString(s, float, float) cannot be used"
				);
			}
			Graphics2D g2 = (Graphics2D)arr[1];
			double[] params = (double[])arr[2];
			double x = params[0];
			double y = params[1];
			g2.drawString(s, (float)x, (float)y);
		
		} else if(methodName.equals("drawPolygon")) {
			Object[] arr = (Object[])arg;
			// Only the first element of the int array in arr[3] is used. It is passed as the point
			// count to the int-based Graphics fallback and is ignored on the Graphics2D path.
			int flags = ((int[])arr[3])[0];
			drawPolygon((Graphics)arr[0],(double[])arr[1],(double[])arr[2],flags);
		
		} else if(methodName.equals("fillPolygon")) {
			Object[] arr = (Object[])arg;
			int flags = ((int[])arr[3])[0];
			fillPolygon((Graphics)arr[0],(double[])arr[1],(double[])arr[2],flags);
		
		} else if(methodName.equals("setTransform")) {
			Object[] arr = (Object[])arg;
			if(! (arr[1] instanceof Graphics2D) ) {
				throw new IllegalArgumentException(
					arr[1].getClass().getName()+" is not a Graphics2D,"+
					" affine transforms are not supported"
				);
			}
			Graphics2D g2 = (Graphics2D)arr[1];
			AffineTransform t = (AffineTransform)arr[0];
			g2.setTransform(t);
		
		} else if(methodName.equals("setAffineTransform")) {
			Object[] arr = (Object[])arg;
			double[] params = (double[])arr[0];
			if(! (arr[1] instanceof Graphics2D) ) {
				throw new IllegalArgumentException(
					arr[1].getClass().getName()+" is not a Graphics2D,"+
					" affine transforms are not supported"
				);
			}
			Graphics2D g2 = (Graphics2D)arr[1];
			double x = params[0];
			double y = params[1];
			double ex = params[2];
			double ey = params[3];
			double fx = params[4];
			double fy = params[5];
			// Maps (x, y) to itself: translation x-ex*x-fx*y cancels the linear part there.
			// Example: ex=2, ey=0, fx=0, fy=2 at (10, 5) gives translation (-10, -5), a 2x scale
			// about (10, 5).
			AffineTransform t = new AffineTransform(ex, ey, fx, fy, x-ex*x-fx*y, y-ey*x-fy*y);
			retvalue = g2.getTransform();
			// Preconcatenating the current transform makes the new mapping apply in the current
			// user space; the previous transform is returned so the caller can restore it through
			// setTransform.
			t.preConcatenate((AffineTransform)retvalue);
			g2.setTransform(t);
		
		} else if(methodName.equals("antialias")) {
			Object[] arr = (Object[])arg;
			if(! (arr[1] instanceof Graphics2D) ) {
				throw new IllegalArgumentException(
					arr[1].getClass().getName()+" is not a Graphics2D,"+
					" antialiasing is not supported"
				);
			}
			boolean antialias = ((Boolean)arr[0]).booleanValue();
			Graphics2D g2 = (Graphics2D)arr[1];
			
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
				antialias ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, 
				antialias ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		} else if(methodName.equals("unminimizeFrame")) {
			Frame f = (Frame)arg;
			f.setState(Frame.NORMAL);
			
		} else if(methodName.equals("createCursor")) {
			Object[] arr = (Object[])arg;
			URL u = (URL)arr[0];
			Component c = (Component)arr[1];
			Toolkit tk = c.getToolkit();
			Image im = tk.getImage(u);
			MediaTracker mt = new MediaTracker(c);
			mt.addImage(im, 0);
			try {
				mt.waitForAll();
				// The hotspot is the image centre, which is known only after the MediaTracker
				// wait. Any failure is printed and null is returned.
				return tk.createCustomCursor(im, new Point(im.getWidth(null)/2, im.getHeight(null)/2),"custom");
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}
		return retvalue;
	}

	/**
	 * Always reads four points. On Graphics2D the path is filled, which closes it implicitly. The
	 * int fallback draws the outline and then fills it so edge pixels match drawPolygon.
	 */
	private static void fillPolygon(Graphics graphics, double[] xs, double[] ys, int flags) {
		if (graphics instanceof Graphics2D) {
			Graphics2D g = (Graphics2D) graphics;
			Object oldsc = beginPureStrokeControl(g);
			GeneralPath gp = new GeneralPath();
			gp.moveTo((float) xs[0], (float) ys[0]);
			for (int i = 1; i < 4; ++i) {
				gp.lineTo((float) xs[i], (float) ys[i]);
			}
			g.fill(gp);
			endPureStrokeControl(g, oldsc);
		} else {
			int[] pxints = new int[4];
			int[] pyints = new int[4];
			for (int i = 0; i < 4; ++i) {
				pxints[i] = (int) Math.round(xs[i]);
				pyints[i] = (int) Math.round(ys[i]);
			}
			try {
				graphics.drawPolygon(pxints, pyints, flags);
				graphics.fillPolygon(pxints, pyints, flags);
			} catch (Throwable ex) {
				System.err.println("Graphics.fillPolygon bug  " + ex.getMessage());
			}
		}
	}
	
	private static void drawPolygon(Graphics graphics, double[] xs, double[] ys, int flags) {
		if (graphics instanceof Graphics2D) {
			Graphics2D g = (Graphics2D) graphics;
			Object oldsc = beginPureStrokeControl(g);
			GeneralPath gp = new GeneralPath();
			gp.moveTo((float) xs[0], (float) ys[0]);
			// Exactly four vertices are used, so xs and ys need at least four entries.
			for (int i = 1; i < 4; ++i) {
				gp.lineTo((float) xs[i], (float) ys[i]);
			}
			gp.closePath();
			g.draw(gp);
			endPureStrokeControl(g, oldsc);
		} else {
			int[] pxints = new int[4];
			int[] pyints = new int[4];
			for (int i = 0; i < 4; ++i) {
				pxints[i] = (int) Math.round(xs[i]);
				pyints[i] = (int) Math.round(ys[i]);
			}
			try {
				graphics.drawPolygon(pxints, pyints, flags);
			} catch (Throwable ex) {
				System.err.println("Graphics.drawPolygon bug  " + ex.getMessage());
			}
		}
	}

	private static void drawLineDouble(Graphics graphics, double[] coords) {
		// Any NaN endpoint skips the line entirely, with no drawing.
		if (Double.isNaN(coords[0]) || Double.isNaN(coords[1]) || Double.isNaN(coords[2]) || Double.isNaN(coords[3])) {
			return;
		}
		if (graphics instanceof Graphics2D) {
			Graphics2D g = (Graphics2D) graphics;
			// Short lines without antialiasing get a slightly wider stroke;
			// on macOS they are filled as stroked shapes instead of drawn.
			Object aa = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
			Object oldsc = beginPureStrokeControl(g);
			// A line counts as short when both ends share a pixel by truncation or by rounding.
			// Example: (3.2, 4.6)-(3.4, 4.9) truncates to (3, 4) for both ends.
			boolean shortline 
				 = ((int) coords[0] == (int) coords[2] && (int) coords[1] == (int) coords[3])
				|| (Math.round(coords[0]) == Math.round(coords[2]) && Math.round(coords[1]) == Math.round(coords[3]));
			Stroke oldstroke = g.getStroke();
			Stroke stroke = oldstroke;
			// The check compares the hint by identity, so an unset hint (null) leaves the stroke
			// unchanged.
			if (aa == RenderingHints.VALUE_ANTIALIAS_OFF && shortline && stroke != null
					&& stroke instanceof BasicStroke) {
				BasicStroke bstroke = (BasicStroke) stroke;
				float thickness = bstroke.getLineWidth();
				if (thickness <= 1.0f) {
					int cap = bstroke.getEndCap();					
					int join = bstroke.getLineJoin();
					float miterlimit = bstroke.getMiterLimit();
					float[] dash = bstroke.getDashArray();
					float phase = bstroke.getDashPhase();
					// Only a width of 1 or less is widened, to just above 1, keeping cap, join,
					// miter limit and dash so only the width changes.
					stroke = new BasicStroke(1.000001f, cap, join, miterlimit, dash, phase);
					g.setStroke(stroke);
				}
			}
			// On macOS the outline of the stroked line is filled instead of drawn. With a null
			// stroke and a short line this call throws.
			if (shortline && Environment.MACOS) {
				g.fill(stroke.createStrokedShape(new Line2D.Double(coords[0],coords[1],coords[2],coords[3])));
			} else {
				g.draw(new Line2D.Double(coords[0], coords[1], coords[2], coords[3]));
			}
			// The old stroke is put back only if it was replaced, so the caller's Graphics keeps
			// its stroke.
			if (stroke != oldstroke) {
				g.setStroke(oldstroke);
			}
			endPureStrokeControl(g, oldsc);
		} else {
			// Without Graphics2D the coordinates are rounded to ints. Each group of four is drawn
			// as one line.
			drawLines1(graphics, coords);
		}
	}
	
	/**
	 * Expects eight coordinates, two lines of four values (x1, y1, x2, y2). The fallback draws the
	 * same lines at int precision.
	 */
	private static void draw2ParallelLines(Graphics g, double[] coords) {
		if (g instanceof Graphics2D) {
			draw2ParallelLines((Graphics2D) g, coords[0], coords[1], coords[2], coords[3], coords[4], coords[5], coords[6], coords[7]);
		} else {
			drawLines1(g, coords);
		}		
	}
	private static void draw2ParallelLines(Graphics2D g, double x1a, double y1a, double x2a, double y2a, double x1b, double y1b, double x2b, double y2b) {
		if (Double.isNaN(x1a) || Double.isNaN(y1a) || Double.isNaN(x2a) || Double.isNaN(y2a) || 
		Double.isNaN(x1b) || Double.isNaN(y1b) || Double.isNaN(x2b) || Double.isNaN(y2b)) {
			return;
		}
		Object oldsc = beginPureStrokeControl(g);
		g.draw(new Line2D.Double(x1a, y1a, x2a, y2a));
		g.draw(new Line2D.Double(x1b, y1b, x2b, y2b));
		endPureStrokeControl(g, oldsc);
	}	
	
	/**
	 * Expects twelve coordinates, three lines of four values.
	 */
	private static void draw3ParallelLines(Graphics g, double[] coords) {
		if (g instanceof Graphics2D) {
			draw3ParallelLines((Graphics2D) g, coords[0], coords[1], coords[2], coords[3], coords[4], coords[5], coords[6], coords[7], coords[8], coords[9], coords[10], coords[11]);
		} else {
			drawLines1(g, coords);
		}		
	}
	private static void draw3ParallelLines(Graphics2D g, double x1a, double y1a, double x2a, double y2a, double x1b, double y1b, double x2b, double y2b,
		double x1c, double y1c, double x2c, double y2c) {
		if (Double.isNaN(x1a) || Double.isNaN(y1a) || Double.isNaN(x2a) || Double.isNaN(y2a) ||
		Double.isNaN(x1b) || Double.isNaN(y1b) || Double.isNaN(x2b) || Double.isNaN(y2b) ||
		Double.isNaN(x1c) || Double.isNaN(y1c) || Double.isNaN(x2c) || Double.isNaN(y2c)) {
			return;
		}
		Object oldsc = beginPureStrokeControl(g);
		g.draw(new Line2D.Double(x1a, y1a, x2a, y2a));
		g.draw(new Line2D.Double(x1b, y1b, x2b, y2b));
		g.draw(new Line2D.Double(x1c, y1c, x2c, y2c));
		endPureStrokeControl(g, oldsc);
	}

	/**
	 * coords hold centre x, y and radii rx, ry. The fallback rounds the corners rather than the
	 * size. Example: centre 5.5 with radius 2.5 gives 3 and 8, width 5.
	 */
	private static void drawEllipseDouble(Graphics graphics, double[] coords) {
		double x0 = coords[0];
		double y0 = coords[1];
		double rx = coords[2];
		double ry = coords[3];
		if (graphics instanceof Graphics2D) {
			Graphics2D g = (Graphics2D) graphics;
			Object oldsc = beginPureStrokeControl(g);
			g.draw(new Ellipse2D.Double(x0 - rx, y0 - ry, 2.0 * rx, 2.0 * ry));
			endPureStrokeControl(g, oldsc);
		} else {
			int x1 = (int) Math.round(x0 - rx);
			int y1 = (int) Math.round(y0 - ry);
			int x2 = (int) Math.round(x0 + rx);
			int y2 = (int) Math.round(y0 + ry);
			graphics.drawOval(x1, y1, x2 - x1, y2 - y1);
		}
		
	}
	
	/**
	 * Sets stroke control to PURE and returns the value to hand to endPureStrokeControl. If the
	 * key was absent, the returned value is the newly added PURE. Restoring it then leaves PURE in
	 * place rather than removing the hint.
	 */
	private static Object beginPureStrokeControl(Graphics2D g) {
		RenderingHints rh = g.getRenderingHints();
		if (rh.containsKey(RenderingHints.KEY_STROKE_CONTROL)) {
			Object oldsc = g.getRenderingHint(RenderingHints.KEY_STROKE_CONTROL);
			g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
			return oldsc;
		} else {
			g.addRenderingHints(new RenderingHints(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE));
			return g.getRenderingHint(RenderingHints.KEY_STROKE_CONTROL);
		}
	}
	
	private static void endPureStrokeControl(Graphics2D g, Object oldsc) {
		g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, oldsc);
	}

	private static void drawLines1(Graphics g, double[] coords) {
		// The array length should be a multiple of 4. Extra trailing values throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < coords.length; i += 4) {
			int x1, x2, y1, y2;
			x1 = (int) Math.round(coords[i]);
			y1 = (int) Math.round(coords[i + 1]);
			x2 = (int) Math.round(coords[i + 2]);
			y2 = (int) Math.round(coords[i + 3]);
			try {
				g.drawLine(x1, y1, x2, y2);
			} catch (Throwable ex) {
				System.err.println("Graphics.drawLine1 bug " + x1 + " " + y1 + " " + x2 + " " + y2 + " " + ex.getMessage());
			}
		}
	}
	
	/**
	 * Returns whether g is a Graphics2D other than Batik's SVGGraphics2D.
	 */
	public static boolean isGraphics2D(Graphics g) {
		// The class is matched by name, so Batik does not need to be on the classpath.
		return (g instanceof Graphics2D) && !g.getClass().getName().equals("org.apache.batik.svggen.SVGGraphics2D");
	}	
}
