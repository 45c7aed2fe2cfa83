/*
 * Stand-in for the JPEG encoder of outside origin that JpegExport calls: the constructor and
 * Compress, with the encoding handed to javax.imageio.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MProgressMonitor;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;

public class JpegEncoder {
    private final Image image;
    private final int quality;
    private final OutputStream out;

    /** quality: 0 (smallest) to 100 (best). */
    public JpegEncoder(Image image, int quality, OutputStream out) {
        this.image = image;
        this.quality = quality;
        this.out = out;
    }

    /** Writes the JPEG to the stream; nothing is written if the writer fails. */
    public void Compress(MProgressMonitor pmon) {
        BufferedImage img = PngEncoder.toBufferedImage(image, BufferedImage.TYPE_INT_RGB);
        if (pmon != null) {
            pmon.initProgressMonitor("Writing " + img.getWidth() + "x" + img.getHeight()
                    + " JPEG", 0, 1);
        }
        try {
            ImageWriteParam param = ImageIO.getImageWritersByFormatName("jpeg").next()
                    .getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality / 100f);
            PngEncoder.write("jpeg", img, param, out);
        } catch (IOException ex) {
            System.err.println("JPEG encoding failed: " + ex.getMessage());
        }
        if (pmon != null) {
            pmon.setProgressValue(1);
        }
    }
}
