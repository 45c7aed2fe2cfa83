/*
 * Supplies EMF output to the vector-graphics export base by passing it the format name and FreeHEP
 * class, and builds an EMFGraphics2D over the given stream and size.
 */
package beldetia.marvin.modules;

import java.awt.Dimension;
import java.io.OutputStream;

import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsio.emf.EMFGraphics2D;

/**
 *  fileformat EMF class
 */
public class EmfExport extends VectGraphicsExport {

    public EmfExport()
            throws ClassNotFoundException, UnsupportedClassVersionError {

        super("EMF", "org.freehep.graphicsio.emf.EMFGraphics2D");
    }

    protected VectorGraphics newVectorGraphics(OutputStream os, Dimension dim) {
        return new EMFGraphics2D(os, dim);
    }
}
