/*
 * Exports molecules or images as JPEG bytes, with the quality set by a Q option. A molecule is
 * first rendered to an Image by the parent converter. JpegEncoder then encodes it into an
 * in-memory buffer, whose bytes are returned. open resets the quality to 90 before the parent
 * handles the option string.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MolExportException;
import beldetia.struc.Molecule;

import java.awt.Image;
import java.io.ByteArrayOutputStream;

public class JpegExport extends ImageExport
{
	/**
	 * JPEG quality from 0 to 100, as accepted by parseOption; open sets it to 90.
	 */
	public int qualityValue;

	/**
	 * For "convert", picks the overload by argument type and returns null for any other type; an
	 * export failure is returned as the result object instead of being thrown.
	 */
	public Object callback(String method, Object arg)
	{
		if (method.equals("convert")) {
			try {
				if (arg instanceof Molecule) {
					return convert((Molecule)arg);
				}
				else if (arg instanceof Image) {
					return convert((Image)arg);
				}
				return null;
			}
			catch (MolExportException e) {
				return e;
			}
		}
		return super.callback(method, arg);
	}

	public Object convert(Molecule mol) throws MolExportException
	{
		Image img = (Image)super.convert(mol);
		return convert(img);
	}

	public Object convert(Image img) throws MolExportException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		JpegEncoder encoder = new JpegEncoder(img, qualityValue, out);
		encoder.Compress(null);
		return out.toByteArray();
	}

	public Object open(String fmtopts) throws IllegalArgumentException
	{
		qualityValue = 90;
		return super.open(fmtopts);
	}

	/**
	 * Same encoding as convert(Image), but passes the progress monitor to the encoder.
	 */
	public byte[] doExportImage(Object img, MProgressMonitor pmon)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		JpegEncoder encoder = new JpegEncoder((Image)img, qualityValue, out);
		encoder.Compress(pmon);
		return out.toByteArray();
	}

	protected int parseOption(String opts, int i) throws IllegalArgumentException
	{
		int ii = super.parseOption(opts, i);

		if (ii != i)
			return ii;//parsed
		
		//local options
		char c = opts.charAt(i);
		// Q is followed by a base-10 number: "Q75" sets quality 75 and returns the index after the
		// digits, and values outside 0 to 100 are rejected.
		if (c == 'Q') {
			int end = findEndInt(opts, i+1);		
			long quality = readLong(opts, i+1, end, 10, "Quality (Q)");
			if (quality < 0 || quality > 100) {
				throw new IllegalArgumentException("Invalid quality (Q) argument");
			}
			qualityValue = (int)quality;
			i = end;
		}
		return i;
	}
}
