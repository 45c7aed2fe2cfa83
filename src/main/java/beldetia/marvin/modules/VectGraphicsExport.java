/*
 * Base for export modules that draw a molecule through a FreeHEP VectorGraphics object and return
 * the finished document as bytes. The constructor records the format name and loads a named class
 * once, and subclasses supply the concrete graphics through newVectorGraphics. convert paints the
 * molecule onto graphics from an ExportGraphics that is given this module as its callback.
 * doExportImage then ends the export and returns the stream's bytes. The same steps can also be
 * called by name through callback, using the strings getGraphics, doExportImage and close.
 */
package beldetia.marvin.modules;

import beldetia.marvin.common.swing.ExportGraphics;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.freehep.graphics2d.VectorGraphics;

/**
 * Abstract base class for vector graphics export modules
 * using the FreeHEP toolkit.
 *
 * @see beldetia.marvin.modules.ImageExport
 */
public abstract class VectGraphicsExport extends ImageExport implements CallbackIface {
	/**
	 * Loaded only while still null, so once one constructor succeeds, later constructors skip
	 * Class.forName whatever class name they pass; it is shared by all subclasses in the JVM.
	 */
	private static Class gcl = null;
	/**
	 * Upper-cased format name used in error messages; it is static, so each constructor overwrites
	 * it for every instance.
	 */
	private static String gfmt = null;

	protected VectGraphicsExport(String gformat, String gclassname)
								throws ClassNotFoundException, UnsupportedClassVersionError {
		gfmt = gformat.toUpperCase();
	  	if (gcl == null) {
	  		try {
	  			gcl = Class.forName(gclassname);
	  		}
	  		catch (ClassNotFoundException ex) {
	  			String errmsg = "Error in "+gfmt+" export: "+ex.getMessage()+
								" is not found.";
				System.err.println(errmsg);
				// The message is printed and the original exception is rethrown, so the caller
				// learns that this export cannot be used.
				throw ex;
			}
	  		catch (UnsupportedClassVersionError vererr) {
	  			String jver = System.getProperty("java.version");
	  			String errmsg = gfmt+" export is not supported in this Java "
	  							+"version: "+jver;
				System.err.println(errmsg);
				// Replaced by an error whose message names the running Java version, read from the
				// java.version system property.
				throw new UnsupportedClassVersionError(errmsg);
			}
		}
	}

	public Object callback(String method, Object arg) {
		// getGraphics expects an Object[] holding the output stream, size and background colour,
		// in that order.
		if (method.equals ("getGraphics")) {
			Object[] args = (Object[]) arg;
			OutputStream out = (OutputStream) args[0];
			Dimension size = (Dimension) args[1];
			Color bgColor = (Color) args[2];
			return createGraphics (out, size, bgColor);
		}
		else if (method.equals ("doExportImage")) {
			Object[] args = (Object[]) arg;
			Object o = args[0];
			MProgressMonitor pmon = null;
			// The progress monitor is optional: it is used only when a second element exists and
			// is an MProgressMonitor.
			if (args.length > 1 && args[1] instanceof MProgressMonitor) {
				pmon = ((MProgressMonitor) args[1]);
			}
			try {
				return doExportImage (o, pmon);
			}
			catch (MolExportException mee) {
				// Export failures are printed and reach the caller only as a null result.
				mee.printStackTrace();
				return null;
			}
		}
		else if (method.equals ("close")) {
			// close takes the VectorGraphics itself as arg; any error while ending the export is
			// only logged.
			try {
				((VectorGraphics) arg).endExport();
			}
			catch (Throwable thw) {
				System.err.println("Error in VectorGraphics.endExport():"
									+thw.getMessage());
			}
		}
		return null;
	}

	/**
	 * Creates the FreeHEP vector graphics object of the format,
	 * e.g. PDFGraphics2D or PSGraphics2D, writing to the given stream.
	 */
	protected abstract VectorGraphics newVectorGraphics (OutputStream out, Dimension size);

	public Graphics createGraphics (OutputStream out, Dimension d, Color bgColor) {
		try {
			VectorGraphics g2d = newVectorGraphics(out, d);
			g2d.setDeviceIndependent(true);
			// startExport must come before drawing; the background fill below is the first thing
			// drawn and covers the whole d.width by d.height area.
			g2d.startExport();
			g2d.setColor(bgColor);
			g2d.setBackground(bgColor);
			g2d.fillRect(0, 0, d.width, d.height);
			return g2d;
		}
		catch (Throwable thw) {
			thw.printStackTrace();
 			System.err.println("Error in the initalization of "+gfmt
 								+"Graphics2D:"+thw.getMessage());
			// Any failure, including one from the subclass factory, yields null instead of an
			// exception.
			return null;
		}
  	}

  	public Object convert (Molecule mol) throws MolExportException {
    	mol = preconvert (mol);
    	MolPainter p = new MolPainter (new MolPainterCommon ());
    	// initPainter sizes the drawing for this molecule, and the returned dimension becomes the
    	// page size.
    	Dimension d = initPainter (p, mol);
  		Color bgColor = p.getCommon().getBackground();
  		ExportGraphics eg = new ExportGraphics (d, bgColor);
  		// The module itself is passed as the CallbackIface argument.
  		Graphics2D vg2 = eg.getGraphics2D (this);
    	paint(mol, p, vg2);
		// Ends the export and returns the bytes, with no progress monitor.
		return (Object)doExportImage (eg, null);
  	}

  	public byte[] doExportImage (Object o, MProgressMonitor pmon) throws MolExportException {
  		Graphics2D vg = null;
  		ByteArrayOutputStream out = null;
  		// Only ExportGraphics input is handled; any other object, or one with no output stream,
  		// gives null.
  		if (o instanceof ExportGraphics) {
  			vg = ( (ExportGraphics) o).getGraphics2D (null);
  			out = ((ExportGraphics) o).getOutputStream();
  			// endExport runs before the bytes are read so that the completed document is in the
  			// stream; if it fails, the error is logged and whatever was written is still returned.
  			try {
  				((VectorGraphics) vg).endExport();
  			}
  			catch (Throwable thw) {
  				System.err.println("Error in VectorGraphics.endExport():"
									+thw.getMessage());
  			}
  		}
    	if (out != null) {
      		return out.toByteArray();
      	}
    	return null;
  	}
}
