/*
 * Encodes molecule drawings or ready-made images as PNG byte arrays and adds compression-level and
 * bits-per-pixel options to the image export options. A molecule is first rendered to an Image by
 * ImageExport.convert, then passed to PngEncoder. The fields set by open and parseOption control
 * each encoding.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MolExportException;
import beldetia.struc.Molecule;

import java.awt.Image;

public class PngExport extends ImageExport {
    // Options
    public int compressionLevel;
    public int bitsPerPixel;

    /**
     * The "convert" callback returns the PNG bytes, null for input that is neither a Molecule nor
     * an Image, or the MolExportException itself instead of throwing it; other names go to the
     * superclass.
     */
    public Object callback(String name, Object userData) {
        if (name.equals("convert")) {
            try {
                if (userData instanceof Molecule) {
                    return convert((Molecule) userData);
                }
                if (!(userData instanceof Image))
                    return null;
                return convert((Image) userData);
            } catch (MolExportException e) {
                return e;
            }
        }
        return super.callback(name, userData);
    }

    public Object convert(Molecule mol) throws MolExportException {
        Image img = (Image) super.convert(mol);
        return convert(img);
    }

    public Object convert(Image img) throws MolExportException {
        PngEncoder encoder = new PngEncoder(img, null);
        // Alpha is encoded only at exactly 32 bits per pixel; any other value, including the
        // default 24, gives no alpha.
        encoder.setEncodeAlpha(bitsPerPixel == 32);
        encoder.setCompressionLevel(compressionLevel);
        byte[] data = encoder.pngEncode();
        return (data);
    }

    public Object open(String fmtopts) throws IllegalArgumentException {
        // Resets both options to their defaults before super.open runs, so values from an earlier
        // open do not carry over.
        bitsPerPixel = 24;
        compressionLevel = 9;
        return super.open(fmtopts);
    }

    /**
     * Same encoding as convert(Image), but reports progress through pmon.
     */
    public byte[] doExportImage(Object img, MProgressMonitor pmon) {
        PngEncoder encoder = new PngEncoder((Image) img, pmon);
        encoder.setCompressionLevel(compressionLevel);
        encoder.setEncodeAlpha(bitsPerPixel == 32);

        byte[] data = encoder.pngEncode();
        return (data);
    }

    protected int parseOption(String opts, int i) throws IllegalArgumentException {

        // The superclass gets the first chance; a changed index means it consumed the option.
        int ii = super.parseOption(opts, i);
        if (ii != i) {
            return ii;
        }

        char c = opts.charAt(i);

        // Z takes a decimal level from 0 to 9; "Z5" sets compression 5 and returns the index after
        // the digit, while "Z12" is rejected.
        if (c == 'Z') {
            int j = findEndInt(opts, i + 1);
            long k = readLong(opts, i + 1, j, 10,
                    "Compression level (Z)");
            if (k < 0 || k > 9) {
                throw new IllegalArgumentException(
                        "Invalid compression level option \"" + opts.substring(i, j) + "\"");
            }
            compressionLevel = (int) k;
            i = j;
        } else if (c == 'b') {
            // b accepts any non-negative decimal number; only 32 changes the output, by enabling
            // alpha.
            int j = findEndInt(opts, i + 1);
            long k = readLong(opts, i + 1, j, 10, "Bits/pixel");
            if (k < 0) {
                throw new IllegalArgumentException(
                        "Invalid bits/pixel option \"" + opts.substring(i, j) + "\"");
            }
            bitsPerPixel = (int) k;
            i = j;
        }

        // An unknown option character leaves i unchanged.
        return i;
    }
}
