/*
 * Paints a molecule or document onto an AWT Graphics by loading the export module for "image:"
 * plus the caller's options. It then has the module draw through a callback.
 */
package beldetia.marvin.util;

import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Graphics;

public class MPainterUtil {

    public static void draw(Molecule mol,Graphics g,String opts) {
        final String fmtopts = "image:" + opts;
        MolExportModule cv = MolExportModule.loadMarvinModule(fmtopts);
        // Returns silently on a null input or a missing module. The module must implement
        // CallbackIface, or the cast fails.
        if (cv == null || mol == null) return;
        cv.open(fmtopts);
        ((CallbackIface)cv).callback("drawMolecule",new Object[]{mol,fmtopts,g});
    }

    public static void draw(MDocument mol,Graphics g,String opts) {
        final String fmtopts = "image:" + opts;
        MolExportModule cv = MolExportModule.loadMarvinModule(fmtopts);
        if (cv == null || mol == null) return;
        cv.open(fmtopts);
        ((CallbackIface)cv).callback("drawDocument",new Object[]{mol,fmtopts,g});
    }
}
