/*
 * Stand-in for the PNG encoder of outside origin that PngExport calls: the constructor and
 * members PngExport uses, with the encoding handed to javax.imageio.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MProgressMonitor;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class PngEncoder {
    private final Image image;
    private final MProgressMonitor pmon;
    private boolean encodeAlpha;
    private int compressionLevel = 9;

    public PngEncoder(Image image, MProgressMonitor pmon) {
        this.image = image;
        this.pmon = pmon;
    }

    public void setEncodeAlpha(boolean encodeAlpha) {
        this.encodeAlpha = encodeAlpha;
    }

    public void setCompressionLevel(int level) {
        compressionLevel = level;
    }

    /** Returns the PNG bytes, or null if the image cannot be encoded. */
    public byte[] pngEncode() {
        BufferedImage img = toBufferedImage(image,
                encodeAlpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        if (pmon != null) {
            pmon.initProgressMonitor("Writing " + img.getWidth() + "x" + img.getHeight()
                    + " PNG", 0, 1);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageWriteParam param = ImageIO.getImageWritersByFormatName("png").next()
                    .getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            // the writer's deflate level is 9 * (1 - quality)
            param.setCompressionQuality(1f - compressionLevel / 9f);
            write("png", img, param, out);
        } catch (IOException ex) {
            return null;
        }
        if (pmon != null) {
            pmon.setProgressValue(1);
        }
        return out.toByteArray();
    }

    /** Draws an AWT image into a new buffered image of the given type. */
    static BufferedImage toBufferedImage(Image image, int type) {
        BufferedImage img = new BufferedImage(image.getWidth(null), image.getHeight(null), type);
        Graphics g = img.getGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return img;
    }

    /** Writes the image with the first javax.imageio writer of the format. */
    static void write(String format, BufferedImage img, ImageWriteParam param, OutputStream out)
            throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName(format).next();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(img, null, null), param);
        } finally {
            writer.dispose();
        }
    }
}
