/*
 * Renders a molecule to an image through the inherited image export, then encodes that image as an
 * uncompressed 24-bit BMP byte array. The 54-byte header is written first (a 14-byte file header
 * and a 40-byte DIB header, with all multi-byte fields little-endian), followed by the pixel rows
 * from bottom to top, each padded to a multiple of 4 bytes. An optional progress monitor is given
 * the row count as its range and is advanced after each row.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MolExportException;
import beldetia.struc.Molecule;

import java.awt.Image;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;

public class MsbmpExport extends ImageExport {
    /**
     * The inherited convert must return an Image; that image is encoded with no progress monitor,
     * so callers get the raw BMP bytes.
     */
    public Object convert(Molecule mol) throws MolExportException {
        Image im = (Image) super.convert(mol);
        return (doExportImage(im, null));
    }

    public byte[] doExportImage(Object imgo, MProgressMonitor mpm) throws MolExportException {
        Image im = (Image) imgo;

        // init vars
        int w = im.getWidth(null);
        int h = im.getHeight(null);
        // Receives one packed ARGB int per pixel in row-major order, with a scan width equal to w.
        int[] pixels = new int[w*h];

        // init progress monitor
        if (mpm != null)
            mpm.initProgressMonitor("Writing " + w + "x" + h + " BMP", 0, h);

        // grab pixels from image to memory
        PixelGrabber pg = new PixelGrabber(im, 0, 0, w, h, pixels, 0, w);
        try {
            // Blocks until every pixel is delivered or the fetch fails, so the status must be
            // checked afterwards.
            pg.grabPixels();
        } catch (InterruptedException e) {
            throw new MolExportException("Image fetch interrupted in BMP export");
        }
        if ((pg.getStatus() & ImageObserver.ABORT) != 0) {
            throw new MolExportException("Image fetch aborted or errored in BMP export");
        }

        // init bitmap
        int rowbytes = (3 * w + 3) & ~3; // multiple of 4
        int n = rowbytes * h;
        // 54 is the combined header size and is also the pixel-data offset written below.
        byte [] data = new byte[54 + n];
        int i = 0;

        // fill bitmap header
        data[i++] = 0x42; // 'B'
        data[i++] = 0x4d; // 'M'
        // Total file size, written least significant byte first.
        data[i++] = (byte)(data.length & 0xFF);
        data[i++] = (byte)((data.length >> 8) & 0xFF);
        data[i++] = (byte)((data.length >> 16) & 0xFF);
        data[i++] = (byte)((data.length >> 24) & 0xFF);
        data[i++] = 0; // Reserved1
        data[i++] = 0; // Reserved1
        data[i++] = 0; // Reserved2
        data[i++] = 0; // Reserved2
        data[i++] = 54; // Offset
        data[i++] = 0; // Offset
        data[i++] = 0; // Offset
        data[i++] = 0; // Offset

        // fill DIB header
        data[i++] = 40; // Size
        data[i++] = 0; // Size
        data[i++] = 0; // Size
        data[i++] = 0; // Size
        data[i++] = (byte)(w & 0xFF);
        data[i++] = (byte)((w >> 8) & 0xFF);
        data[i++] = (byte)((w >> 16) & 0xFF);
        data[i++] = (byte)((w >> 24) & 0xFF);
        // A positive height means rows are stored bottom-up, which the pixel loop follows.
        data[i++] = (byte)(h & 0xFF);
        data[i++] = (byte)((h >> 8) & 0xFF);
        data[i++] = (byte)((h >> 16) & 0xFF);
        data[i++] = (byte)((h >> 24) & 0xFF);
        data[i++] = 1; // ColorPlanes
        data[i++] = 0; // ColorPlanes
        data[i++] = 24; // BitsPerPixel
        data[i++] = 0; // BitsPerPixel
        data[i++] = 0; // Compression
        data[i++] = 0; // Compression
        data[i++] = 0; // Compression
        data[i++] = 0; // Compression
        data[i++] = (byte)(n & 0xFF); // SizeImage
        data[i++] = (byte)((n >> 8) & 0xFF); // SizeImage
        data[i++] = (byte)((n >> 16) & 0xFF); // SizeImage
        data[i++] = (byte)((n >> 24) & 0xFF); // SizeImage
        data[i++] = 0; // XPelsPerMeter
        data[i++] = 0; // XPelsPerMeter
        data[i++] = 0; // XPelsPerMeter
        data[i++] = 0; // XPelsPerMeter
        data[i++] = 0; // YPelsPerMeter
        data[i++] = 0; // YPelsPerMeter
        data[i++] = 0; // YPelsPerMeter
        data[i++] = 0; // YPelsPerMeter
        data[i++] = 0; // ClrUsed
        data[i++] = 0; // ClrUsed
        data[i++] = 0; // ClrUsed
        data[i++] = 0; // ClrUsed
        data[i++] = 0; // ClrImportant
        data[i++] = 0; // ClrImportant
        data[i++] = 0; // ClrImportant
        data[i++] = 0; // ClrImportant

        // fill pixel data
        for (int y = 0; y < h; ++y) {
            for (int x = 0; x < w; ++x) {
                // For y=0 this reads source row h-1, so the bottom image row is written first.
                int rgb = pixels[(h - y - 1) * w + x]; // upside-down
                // Bytes go out as blue, green, red; the alpha byte of the ARGB value is dropped.
                data[i++] = (byte)(rgb & 0xFF); // blue
                data[i++] = (byte)((rgb >> 8) & 0xFF); // green
                data[i++] = (byte)((rgb >> 16) & 0xFF); // red
            }
            // Writes rowbytes-3w zero bytes, for example one byte when w=5 and none when w=4.
            for (int x = 0; x < rowbytes - 3 * w; ++x)
                data[i++] = 0; // fill

            // update progress monitor
            if (mpm != null)
                mpm.setProgressValue(y + 1);
        }

        return data;
    }
}
