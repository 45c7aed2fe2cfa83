/*
 * Produces PPM image bytes. convert renders the molecule through ImageExport.convert and encodes
 * it into an in-memory stream. doExportImage encodes an image that is already rendered and reports
 * progress to the monitor. In both, an encoder IOException is rethrown as a MolExportException
 * carrying its message.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MolExportException;
import beldetia.struc.Molecule;

import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PpmExport extends ImageExport {
	public PpmExport() {
	}

    public Object convert(Molecule mol) throws MolExportException {
        Image img = (Image)super.convert(mol);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            PpmEncoder encoder = new PpmEncoder(img, out, null);
            encoder.encode();
        } catch (IOException ex) {
            throw new MolExportException(ex.getMessage());
        }
        return out.toByteArray();
    }

	public byte[] doExportImage(Object img, MProgressMonitor pmon)
		throws MolExportException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			PpmEncoder encoder = new PpmEncoder((Image)img, baos, pmon);
			encoder.encode();
		} catch (IOException ex) {
            throw new MolExportException(ex.getMessage());
		}
		return baos.toByteArray();
	}
}
