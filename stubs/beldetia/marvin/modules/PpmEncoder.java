/*
 * Stand-in for the PPM encoder of outside origin that PpmExport calls: writes a binary
 * PPM (P6) file, a text header followed by the RGB bytes of each pixel, row by row.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MProgressMonitor;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class PpmEncoder {
    private final Image image;
    private final OutputStream out;
    private final MProgressMonitor pmon;

    public PpmEncoder(Image image, OutputStream out, MProgressMonitor pmon) {
        this.image = image;
        this.out = out;
        this.pmon = pmon;
    }

    public void encode() throws IOException {
        BufferedImage img = PngEncoder.toBufferedImage(image, BufferedImage.TYPE_INT_RGB);
        int w = img.getWidth();
        int h = img.getHeight();
        if (pmon != null) {
            pmon.initProgressMonitor("Writing " + w + "x" + h + " PPM", 0, h);
        }
        out.write(("P6\n" + w + " " + h + "\n255\n").getBytes(StandardCharsets.US_ASCII));
        byte[] row = new byte[3 * w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = img.getRGB(x, y);
                row[3 * x] = (byte) (rgb >> 16);
                row[3 * x + 1] = (byte) (rgb >> 8);
                row[3 * x + 2] = (byte) rgb;
            }
            out.write(row);
            if (pmon != null) {
                pmon.setProgressValue(y + 1);
            }
        }
        out.flush();
    }
}
