package beldetia.marvin.util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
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
import java.awt.geom.Rectangle2D;
import java.lang.reflect.Method;
import java.net.URL;

/**
   The GraphicsUtil is a utility class for invoking the
   functions of Java classes that are available
   in higher-level Java functionalities
   but not in 1.0.2: fonts, line widths etc.
   Callback mechanism is used to avoid class not found errors
   when running Marvin with 1.0 JVM.
 */
public class GraphicsUtil implements CallbackIface {

    public static final int    CAP_BUTT     = 0;
    public static final int    CAP_ROUND    = 1;
    public static final int    CAP_SQUARE   = 2;

    private static CallbackIface JAVA11UTIL;
    private static CallbackIface JAVA12UTIL;

    static Class fontClass;
    static Class stringClass;
    static Class graphicsClass;
    static Class fontMetricsClass;

    static {
        String jver = System.getProperty("java.version");
        String os = System.getProperty("os.name");
        String vendor = System.getProperty( "java.vendor" );
        boolean netscape = vendor.equals("Netscape Communications Corporation");

        // Netscape's 1.1.2 VM, and its 1.1.5 VM on Mac OS, are handled like 1.0, so no 1.1 helper
        // is loaded for them.
        boolean java10 = jver.startsWith("1.0") ||
                         (netscape &&
                          (jver.equals("1.1.2") ||
                           ((jver.equals("1.1.5") &&
                             os.equals("Mac OS")))));

        if (!java10) {
            CallbackIface j11u = null;
            try {
                Class cl = Class.forName("beldetia.marvin.util.U11");
                j11u = (CallbackIface)cl.newInstance();
            }
            catch (Exception ex) {}
            // Stays null if U11 cannot be loaded or created, which turns setClip into a no-op.
            JAVA11UTIL = j11u;
        }
        else JAVA11UTIL = null;

        // The Java 2 helper is tried for every version except 1.0.x and 1.1.x; a null result
        // selects the integer fallbacks.
        if (!(jver.startsWith("1.0") || jver.startsWith("1.1"))) {
            CallbackIface j12u = null;
            try {
                Class cl = Class.forName("beldetia.marvin.util.GraphicsUtil");
                j12u = (CallbackIface)cl.newInstance();
            }
            catch (Exception ex) {}
            JAVA12UTIL = j12u;
        }
        else JAVA12UTIL = null;
    }

    /**
       Creates a new font from the specified name, size, and style.

       @param name font name
       @param style
       @param size font size
    */
    public static Font newFont(String name,int style,float size){
        // If size is already a whole number the plain int constructor suffices; for example 12.5
        // rounds to 13 and is then passed on to deriveFont with 12.5.
        float intsize = Math.round(size);
        Font ft = new Font(name,style,(int)intsize);
        if (intsize == size) return ft;
        return deriveFont(ft,size);
    }

    /**
       @param ft base font
       @param scale scale to multiply font size
       @return a font that is derived from the specified font by
       multiplying the font size with a scale.
    */
    public static Font scaleFont(Font ft,double scale){
        if (scale == 1) return ft;
        float size = getSizeFloat(ft);
        return deriveFont(ft,(float)(size*scale));
    }

    /**
       @param ft base font
       @param size new font size
       @return a font that is derived from the specified font by
       replacing the font size with a specified value.
    */
    public static Font deriveFont(Font ft,float size){
        float ftsize = getSizeFloat(ft);
        if (ftsize == size) return ft;
        Object o;
        try {
            Method m
                = (fontClass == null?
                   (fontClass = loadClass("java.awt.Font")):
                   fontClass).getMethod("deriveFont",
                                        new Class[]{float.class}
                                        );
            // Reflection keeps Font.deriveFont(float) from being linked directly. If the call
            // fails, the fallback rounds the size to an int and reuses ft when its size already
            // matches.
            o = m.invoke(ft,new Object[]{new Float(size)});
        }
        catch (Exception ex) {
            int intsize = Math.round(size);
            if (ft.getSize() == intsize) o = ft;
            else o = new Font(ft.getName(),ft.getStyle(),intsize);
        }
        return(Font)o;
    }

    /**
       @param ft font
       @return The name of the font family to which the specified font belongs
    */
    public static String getFontFamily(Font ft){
        try {
            Method m
                = (fontClass == null?
                   (fontClass = loadClass("java.awt.Font")):
                   fontClass).getMethod("getFamily",(Class[])null);
            Object o = m.invoke(ft,(Object[])null);
            return(String)o;
        }
        catch (Exception ex) {
            return ft.getName();
        }
    }

    /**
       @param ft font
       @return Returns the font size of this font as a floating
       point value.
    */
    public static float getSizeFloat(Font ft){
        try {
            Method m
                = (fontClass == null?
                   (fontClass = loadClass("java.awt.Font")):
                   fontClass).getMethod("getSize2D",(Class[])null);
            Object o = m.invoke(ft,(Object[])null);
            return((Float)o).floatValue();
        }
        catch (Exception ex) {
            return ft.getSize();
        }
    }

    /**
       Returns the total advance width for showing
       the specified String in this Font.

       @param fm font metrics
       @param s the string for which to get advance width
       @param g graphics context
       @return the total width of the Rectangle2D that precisely
       bounds the specified <code>String</code> when rendered
       with this <code>Font</code>.
    */
    public static double doubleStringWidth(FontMetrics fm,
                                           String s,Graphics g) {
        try {
            Method m =
                ((fontMetricsClass == null?
                  (fontMetricsClass =
                   loadClass("java.awt.FontMetrics")):
                  fontMetricsClass).getMethod
                 ("getStringBounds",
                  new Class[]{
                      stringClass == null?
                      (stringClass =
                       loadClass("java.lang.String")):
                      stringClass,
                      graphicsClass == null?
                      (graphicsClass =
                       loadClass("java.awt.Graphics")):
                      graphicsClass}));
            Object o = m.invoke(fm,new Object[]{s,g});
            return ((Rectangle2D)o).getWidth();
        }
        catch (Exception ex) {
            // Fallback to the integer advance width when getStringBounds is unavailable.
            return fm.stringWidth(s);
        }
    }

    /**
       Sets graphics clipping area.
       For Java 1.1 this calls g.setClip
       and returns the original clip.
       For Java 1.0 this call is ignored.

       @param g graphics context
       @param clip the clipping region to set to
       @return the former clipping region
    */
    public static Object setClip(Graphics g,Object clip) {
        // Returns null when no Java 1.1 helper is present, so callers must accept a null former
        // clip.
        return JAVA11UTIL != null? JAVA11UTIL.callback("setClip",new Object[]{g,clip}): null;
    }

    /**
       Enables/disables antialias mode.
       If antialias is enabled then Java2 graphics context
       setting is extended with signalling the rendering
       engine to use antialias.
       For Java 1.1 and 1.0 antialias setting is ignored.

       @param g graphics context
       @param v true to enable/false to disable mode
    */
    public static void setAntialias(Graphics g,boolean v) {
        if (JAVA12UTIL != null) {
            // The argument order here (flag, graphics) differs from setStroke's (graphics,
            // stroke); it must match what the helper expects.
            JAVA12UTIL.callback("antialias",new Object[]{v? Boolean.TRUE : Boolean.FALSE, g});
        }
    }

    /**
       Sets the {@link java.awt.Stroke} for the
       {@link java.awt.Graphics2D} context.
       For Java 1.1 and 1.0 stroke setting is ignored.

       @param g graphics context
       @param s stroke
    */
    public static Object setStroke(Graphics g,Object s) {
        return JAVA12UTIL != null? JAVA12UTIL.callback("setStroke",new Object[]{g,s}): null;
    }

    /**
       Sets the {@link java.awt.BasicStroke} for the
       {@link java.awt.Graphics2D} context using the default
       <code>CAP_SQUARE</code> line cap value.
       For Java 1.1 and 1.0 stroke setting is ignored.

       @param g graphics context
       @param w the line width
    */
    public static Object setStroke(Graphics g,double w) {
        return setStroke(g,w,CAP_SQUARE);
    }

    /**
       Sets the {@link java.awt.BasicStroke} for the
       {@link java.awt.Graphics2D} context.
       For Java 1.1 and 1.0 stroke setting is ignored.

       @param g graphics context
       @param w the line width
       @param cap either <code>CAP_BUTT</code>, <code>CAP_ROUND</code>, or <code>CAP_SQUARE</code>, specifying the end caps of strokes that do not end in a closed subpath
    */
    public static Object setStroke(Graphics g,double w,int cap) {
        return JAVA12UTIL != null? JAVA12UTIL.callback("setStroke",new Object[]{g,new Double(w),new Integer(cap)}): null;
    }

    /**
       Sets the {@link java.awt.geom.AffineTransform} for the
       {@link java.awt.Graphics2D} context.
       For Java 1.1 and 1.0 the transform setting is ignored.

       @param g graphics context
       @param trans transform
    */
    public static void setTransform(Graphics g,Object trans) {
        if (JAVA12UTIL != null) JAVA12UTIL.callback("setTransform",new Object[]{trans,g});
    }

    /**
       Sets the {@link java.awt.geom.AffineTransform} for the
       {@link java.awt.Graphics2D} context from six transform parameters.
       For Java 1.1 and 1.0 the transform setting is ignored.

       @param g graphics context
       @param x transform parameter
       @param y transform parameter
       @param ex1 transform parameter
       @param ey1 transform parameter
       @param ex2 transform parameter
       @param ey2 transform parameter
    */
    public static Object setAffineTransform(Graphics g,
                                         double x,double y,
                                         double ex1, double ey1,
                                         double ex2, double ey2
                                         ) {

        return JAVA12UTIL != null? JAVA12UTIL.callback("setAffineTransform",
                                                       new Object[]{new double[]{x,y,ex1,ey1,ex2,ey2},g}): null;
    }

    /**
       Draws a string at a given position. If a background color
       is given, the area behind the string is filled with it first.

       @param g graphics context
       @param bg background color
       @param str string to display
       @param x the x coordinate
       @param y the y coordinate
    */
    public static void drawString(Graphics g,
                                  Color bg,
                                  String str,
                                  double x,double y)
    {
        if (bg != null) {
            Color c = g.getColor();
            FontMetrics fm = g.getFontMetrics();
            int ascent = fm.getAscent();
            int descent = fm.getDescent();
            int w = fm.stringWidth(str);
            g.setColor(bg);
            // The box is placed with its top at baseline minus ascent and is ascent+descent high.
            // The saved color is restored before the text itself is drawn.
            g.fillRect((int)Math.round(x),
                       (int)Math.round(y - ascent),
                       w,ascent+descent);
            g.setColor(c);
        }
        if (JAVA12UTIL != null) {
            JAVA12UTIL.callback("drawString",new Object[]{str,g,new double[]{x,y}});
        }
        else {
            g.drawString(str,(int)Math.round(x),(int)Math.round(y));
        }
    }

    /**
       drawPolygon

       @param g graphics context
       @param pxtmp x coordinates
       @param pytmp y coordinates
       @param flags number of coordinates to render
    */
    public static void drawPolygon(Graphics g,
                                   double[] pxtmp,double[] pytmp,int flags) {
        if (JAVA12UTIL != null) {
            JAVA12UTIL.callback("drawPolygon",new Object[]{g,pxtmp,pytmp,new int[]{flags}});
        }
        else {
            // The fallback always reads exactly four points, so both arrays need at least four
            // entries even when flags is smaller; flags is then used as the point count for
            // drawPolygon.
            int[] pxint = new int[4];
            int[] pyint = new int[4];
            for (int i = 0; i < 4; i++) {
                pxint[i] = (int)Math.round(pxtmp[i]);
                pyint[i] = (int)Math.round(pytmp[i]);
            }
            g.drawPolygon(pxint,pyint,flags);
        }
    }

    /**
       fillPolygon

       @param g graphics context
       @param pxtmp x coordinates
       @param pytmp y coordinates
       @param flags number of coordinates to render
    */
    public static void fillPolygon(Graphics g,
                                   double[] pxtmp,double[] pytmp,int flags) {
        if (JAVA12UTIL != null) {
            JAVA12UTIL.callback("fillPolygon",new Object[]{g,pxtmp,pytmp,new int[]{flags}});
        }
        else {
            int[] pxint = new int[4];
            int[] pyint = new int[4];
            for (int i = 0; i < 4; i++) {
                pxint[i] = (int)Math.round(pxtmp[i]);
                pyint[i] = (int)Math.round(pytmp[i]);
            }
            g.fillPolygon(pxint,pyint,flags);
        }
    }

    /**
       drawLine

       @param g graphics context
       @param x1 from x coordinate
       @param y1 from y coordinate
       @param x2 to x coordinate
       @param y2 to y coordinate
    */
    public static void drawLine(Graphics g,
                                double x1, double y1, double x2, double y2) {
        if (JAVA12UTIL != null) {
            JAVA12UTIL.callback("drawLineDouble",new Object[]{g,new double[]{x1,y1,x2,y2}});
        }
        else {
            g.drawLine((int)Math.round(x1), (int)Math.round(y1),
                       (int)Math.round(x2), (int)Math.round(y2));
        }
    }

    /**
       drawEllipse draws an ellipse; the fallback without Java2
       draws a circle of radius rx.

       @param g graphics context
       @param x0 the center x
       @param y0 the center y
       @param rx the size of x
       @param ry the size of y
    */
    public static void drawEllipse(Graphics g,
                                   double x0, double y0, double rx, double ry) {
        if (JAVA12UTIL != null) {
            JAVA12UTIL.callback("drawEllipseDouble",new Object[]{g,new double[]{x0,y0,rx,ry}});
        }
        else {
            // Only rx is used here, so the fallback draws a circle with diameter about 2*rx and
            // ignores ry.
            int x1 = (int)Math.round(x0 - rx);
            int y1 = (int)Math.round(y0 - rx);
            int x2 = (int)Math.round(x0 + rx);
            int y2 = (int)Math.round(y0 + rx);
            g.drawOval(x1,y1,x2-x1,y2-y1);
        }
    }

    /**
       drawParallelLines draws two parallel lines, trying to make them
       identical in width and with distance between them on both sides
       uniform.

       @param g graphics context
       @param x11 first line from x coordinate
       @param y11 first line from y coordinate
       @param x12 first line to x coordinate
       @param y12 first line to y coordinate
       @param x21 second line from x coordinate
       @param y21 second line from y coordinate
       @param x22 second line to x coordinate
       @param y22 second line to y coordinate
    */
    public static void drawParallelLines(Graphics g,
                                         double x11,double y11, double x12,double y12,
                                         double x21,double y21, double x22,double y22
                                         ) {

        double[] x = new double[]{x11,y11,x12,y12,x21,y21,x22,y22};
        if (JAVA12UTIL != null) JAVA12UTIL.callback("draw2ParallelLines",new Object[]{g,x});
        else {
            // The lines are snapped to integers together so their spacing stays even; the casts
            // below do not change the already-rounded values.
            paralleline(x);
            g.drawLine((int)x[0],(int)x[1],(int)x[2],(int)x[3]);
            g.drawLine((int)x[4],(int)x[5],(int)x[6],(int)x[7]);
        }
    }

    /**
       drawParallelLines draws three parallel lines, trying to make them
       identical in width and with distance between them on both sides
       uniform.

       @param g graphics context
       @param x11 first line from x coordinate
       @param y11 first line from y coordinate
       @param x12 first line to x coordinate
       @param y12 first line to y coordinate
       @param x21 second line from x coordinate
       @param y21 second line from y coordinate
       @param x22 second line to x coordinate
       @param y22 second line to y coordinate
       @param x31 third line from x coordinate
       @param y31 third line from y coordinate
       @param x32 third line to x coordinate
       @param y32 third line to y coordinate
    */
    public static void drawParallelLines(Graphics g,
                                  double x11,double y11,double x12,double y12,
                                  double x21,double y21,double x22,double y22,
                                  double x31,double y31,double x32,double y32) {
        double[] x = new double[]{x11,y11,x12,y12,x21,y21,x22,y22,x31,y31,x32,y32};
        if (JAVA12UTIL != null) JAVA12UTIL.callback("draw3ParallelLines",new Object[]{g,x});
        else {
            paralleline(x);
            g.drawLine((int)x[0],(int)x[1],(int)x[2],(int)x[3]);
            g.drawLine((int)x[4],(int)x[5],(int)x[6],(int)x[7]);
            g.drawLine((int)x[8],(int)x[9],(int)x[10],(int)x[11]);
        }
    }

    /**
       Rounds the first line to integer coordinates and moves the
       following lines so that they keep their position relative to it.
    */
    private static void paralleline(double[] x) {
        // The array holds groups of four values (x1,y1,x2,y2), one group per line; line 0 is the
        // reference.
        double x1a = x[0];
        double y1a = x[1];
        double x2a = x[2];
        double y2a = x[3];
        double x12a = x2a - x1a;
        double y12a = y2a - y1a;
        double r12a = Math.sqrt(x12a*x12a + y12a*y12a);
        x[0] = Math.round(x1a);
        x[1] = Math.round(y1a);
        x[2] = Math.round(x2a);
        x[3] = Math.round(y2a);
        double newx12a = x[2]-x[0];
        double newy12a = x[3]-x[1];
        double newr12a = Math.sqrt(newx12a*newx12a + newy12a*newy12a);

        // A zero-length line, before or after rounding, has no direction. In that case only line 0
        // is rounded and the other lines keep their fractional values.
        if (r12a != 0 && newr12a != 0) {
            double ex12 = x12a/r12a;
            double ey12 = y12a/r12a;
            double newex12 = newx12a/newr12a;
            double newey12 = newy12a/newr12a;
            for (int i = 4; i < x.length; i += 4) {
                double x1b = x[i+0];
                double y1b = x[i+1];
                double x2b = x[i+2];
                double y2b = x[i+3];
                // d is the offset of each endpoint along the original direction and n is its
                // offset across it. These offsets are reapplied using the rounded line's
                // direction, so spacing is kept when rounding tilts the line slightly.
                double d1b = (x1b - x1a)*ex12+(y1b - y1a)*ey12;
                double d2b = (x2b - x2a)*ex12+(y2b - y2a)*ey12;
                double n1b = (x1b - x1a)*ey12-(y1b - y1a)*ex12;
                double n2b = (x2b - x2a)*ey12-(y2b - y2a)*ex12;
                x[i+0] = Math.round(x[0]+newex12*d1b+newey12*n1b);
                x[i+1] = Math.round(x[1]+newey12*d1b-newex12*n1b);
                x[i+2] = Math.round(x[2]+newex12*d2b+newey12*n2b);
                x[i+3] = Math.round(x[3]+newey12*d2b-newex12*n2b);
            }
        }
    }

    /**
     * Turns a checked ClassNotFoundException into an Error. The reflective callers catch
     * Exception, so this Error is not caught by them.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch( ClassNotFoundException e ) {
            throw new NoClassDefFoundError( e.getMessage() );
        }
    }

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
			drawPolygonDouble((Graphics)arr[0],(double[])arr[1],(double[])arr[2],flags);
		
		} else if(methodName.equals("fillPolygon")) {
			Object[] arr = (Object[])arg;
			int flags = ((int[])arr[3])[0];
			fillPolygonDouble((Graphics)arr[0],(double[])arr[1],(double[])arr[2],flags);
		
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
	private static void fillPolygonDouble(Graphics graphics, double[] xs, double[] ys, int flags) {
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
	
	private static void drawPolygonDouble(Graphics graphics, double[] xs, double[] ys, int flags) {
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
