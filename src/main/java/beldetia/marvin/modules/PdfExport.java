/*
 * Exports drawings as PDF through FreeHEP vector graphics. The base class gets the format name and
 * generator class name, and this class creates the PDF graphics for a given stream and size.
 */
package beldetia.marvin.modules;

import java.awt.Dimension;
import java.io.OutputStream;

import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsio.pdf.PDFGraphics2D;

/**
 * PDF export using FreeHEP vector graphics.
 */

public class PdfExport extends VectGraphicsExport 
{

    /**
     * Creates the PDF exporter.
     * @throws ClassNotFoundException 
     */

    public PdfExport() throws ClassNotFoundException, UnsupportedClassVersionError 
    {
        super("PDF", "org.freehep.graphicsio.pdf.PDFGraphics2D");
    }


    protected  VectorGraphics newVectorGraphics(OutputStream out, Dimension d)
    {
        return new PDFGraphics2D(out, d );
    }
}
