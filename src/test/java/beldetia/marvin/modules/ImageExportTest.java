/*
 * Exports one hand-built 2D molfile to each picture format through MolExporter and checks the
 * bytes. Raster output is decoded with ImageIO and judged by its size and its count of dark
 * pixels; ppm, emf, svg, pdf and pov are checked by header fields or text. Options after the colon
 * set size, scale, background, colour scheme, quality and compression, and bad options must raise
 * IllegalArgumentException. The last case draws a chart through modfunc calls on the MChart module
 * and counts the pixels of two fixed colours.
 */
package beldetia.marvin.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * The picture formats of molconvert, exported through MolExporter as molconvert does.
 */
public class ImageExportTest {
    /** 4-chlorophenyl ethanol with an ammonium group and two stereo bonds, 2D. */
    static final String MOL = "test\n  handmade  2D\n\n"
            + " 11 11  0  0  0  0  0  0  0  0999 V2000\n"
            + atom(0, 1.4, "C") + atom(1.2124, 0.7, "C") + atom(1.2124, -0.7, "C")
            + atom(0, -1.4, "C") + atom(-1.2124, -0.7, "C") + atom(-1.2124, 0.7, "C")
            + atom(0, 2.8, "C") + atom(1.2124, 3.5, "N") + atom(-1.2124, 3.5, "O")
            + atom(0, -2.8, "Cl") + atom(0, 4.2, "C")
            + "  1  2  2  0\n  2  3  1  0\n  3  4  2  0\n  4  5  1  0\n  5  6  2  0\n"
            + "  6  1  1  0\n  1  7  1  0\n  7  8  1  1\n  7  9  1  0\n  4 10  1  0\n"
            + "  7 11  1  6\nM  CHG  1   8   1\nM  END\n";

    /**
     * Locale.ROOT keeps a decimal point in the fixed-width coordinate columns whatever the default
     * locale is. z is always 0 for this 2D file.
     */
    static String atom(double x, double y, String sym) {
        return String.format(java.util.Locale.ROOT, "%10.4f%10.4f%10.4f %-3s 0  0\n",
                x, y, 0.0, sym);
    }

    static Molecule mol(String molfile) throws Exception {
        return MolImporter.importMol(molfile);
    }

    static byte[] export(Molecule m, String fmt) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MolExporter ex = new MolExporter(out, fmt);
        ex.write(m);
        ex.close();
        return out.toByteArray();
    }

    static BufferedImage picture(String fmt) throws Exception {
        // Each call parses MOL afresh, exports it and decodes the bytes; ImageIO.read returns null
        // when no reader knows the format.
        return ImageIO.read(new ByteArrayInputStream(export(mol(MOL), fmt)));
    }

    /** Counts the pixels darker than light grey and those of strong red (oxygen in cpk). */
    static int[] dark(BufferedImage img) {
        // A pixel is dark when r+g+b is below 384, about half of 765. Pure white (765) and mid
        // grey 128,128,128 (384) are not dark. A pixel is red when r is above 180 and g and b are
        // below 80.
        int dark = 0;
        int red = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int rgb = img.getRGB(x, y);
                // The masks keep one byte per channel and drop the alpha byte.
                int r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, b = rgb & 255;
                dark += (r + g + b < 384) ? 1 : 0;
                red += (r > 180 && g < 80 && b < 80) ? 1 : 0;
            }
        }
        return new int[] {dark, red};
    }

    static void assertMolecule(BufferedImage img, int w, int h) {
        assertEquals(w, img.getWidth());
        assertEquals(h, img.getHeight());
        // More than 200 dark pixels is taken to mean a molecule was drawn.
        assertTrue("blank picture", dark(img)[0] > 200);
    }

    @Test
    public void png() throws Exception {
        // Without a size option png and jpeg come out 200 by 200; w150 alone gives 150 by 150.
        assertMolecule(picture("png"), 200, 200);
    }

    @Test
    public void jpeg() throws Exception {
        assertMolecule(picture("jpeg"), 200, 200);
    }

    @Test
    public void msbmp() throws Exception {
        assertMolecule(picture("msbmp:w150"), 150, 150);
    }

    @Test
    public void ppm() throws Exception {
        byte[] b = export(mol(MOL), "ppm:w120,h80");
        // Binary PPM: the P6 header gives width, height and maximum value 255, followed by three
        // bytes per pixel, 3*120*80 = 28800 bytes.
        String head = "P6\n120 80\n255\n";
        assertEquals(head, new String(b, 0, head.length(), StandardCharsets.US_ASCII));
        assertEquals(head.length() + 3 * 120 * 80, b.length);
        BufferedImage img = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
        // Pixel i lies at column i%120 and row i/120, and o steps through the RGB triples.
        for (int i = 0, o = head.length(); i < 120 * 80; i++, o += 3) {
            img.setRGB(i % 120, i / 120,
                    ((b[o] & 255) << 16) | ((b[o + 1] & 255) << 8) | (b[o + 2] & 255));
        }
        assertMolecule(img, 120, 80);
    }

    @Test
    public void svg() throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Loading of the external DTD is switched off, so parsing needs no DTD file.
        f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(export(mol(MOL), "svg:w300")));
        assertEquals("300", doc.getDocumentElement().getAttribute("width"));
        // There must be at least one line element per bond (11), and the chlorine label as text.
        assertTrue(doc.getElementsByTagName("line").getLength() >= 11);
        assertTrue(doc.getDocumentElement().getTextContent().contains("Cl"));
        // ball and stick draws the balls as embedded PNG images
        assertTrue(new String(export(mol(MOL), "svg:ballstick"), StandardCharsets.UTF_8)
                .contains("data:image/png;base64,"));
    }

    @Test
    public void pdf() throws Exception {
        // ISO-8859-1 maps each byte to exactly one char, so binary PDF streams cannot disturb the
        // checks on the text around them.
        String s = new String(export(mol(MOL), "pdf"), StandardCharsets.ISO_8859_1);
        assertTrue(s.startsWith("%PDF-"));
        assertTrue(s.trim().endsWith("%%EOF"));
        assertTrue(s.contains("/Type /Page") || s.contains("/Type/Page"));
    }

    @Test
    public void emf() throws Exception {
        byte[] b = export(mol(MOL), "emf");
        // the header record (type 1) carries the " EMF" signature at offset 40
        assertEquals(1, b[0]);
        assertEquals(" EMF", new String(b, 40, 4, StandardCharsets.US_ASCII));
        // The file size at byte 48 is little-endian and must equal the array length. The low 16
        // bits of the record count at byte 52 must exceed 20.
        int size = (b[48] & 255) | (b[49] & 255) << 8 | (b[50] & 255) << 16 | (b[51] & 255) << 24;
        assertEquals(b.length, size);
        int records = (b[52] & 255) | (b[53] & 255) << 8;
        assertTrue(records > 20);
    }

    @Test
    public void pov() throws Exception {
        String s = new String(export(mol(MOL), "pov"), StandardCharsets.US_ASCII);
        assertTrue(s.contains("camera"));
        // One sphere per atom: splitting on sphere { gives 12 pieces for the 11 atoms.
        assertEquals(11, s.split("sphere \\{").length - 1);
    }

    @Test
    public void sizeRules() throws Exception {
        // a width alone gives a square; a height alone too; scale alone sizes to the molecule
        assertMolecule(picture("png:w300"), 300, 300);
        assertMolecule(picture("png:h120"), 120, 120);
        assertMolecule(picture("png:w300,h100"), 300, 100);
        // With scale alone the picture fits the molecule, which spans 7 units in y (-2.8 to 4.2)
        // but about 2.4 in x, so it is taller than wide. Doubling the scale gives a taller
        // picture.
        BufferedImage scaled = picture("png:scale20");
        assertTrue(scaled.getHeight() > scaled.getWidth());
        assertTrue(picture("png:scale40").getHeight() > scaled.getHeight());
    }

    @Test
    public void backgroundColor() throws Exception {
        // With #ff0000 the corner pixel is opaque red. With b32 and #00ffffff the corner's alpha
        // is 0 and the image has alpha; the same colour without b32 gives an image without alpha.
        assertEquals(0xffff0000, picture("png:#ff0000").getRGB(1, 1));
        BufferedImage clear = picture("png:b32,#00ffffff");
        assertEquals(0, clear.getRGB(1, 1) >>> 24);
        assertTrue(clear.getColorModel().hasAlpha());
        // nothing of the background is painted opaque, not even behind the atom labels
        for (int y = 0; y < clear.getHeight(); y++) {
            for (int x = 0; x < clear.getWidth(); x++) {
                assertTrue(x + "," + y, clear.getRGB(x, y) != 0xffffffff);
            }
        }
        assertTrue(!picture("png:#00ffffff").getColorModel().hasAlpha());
    }

    @Test
    public void colorSchemes() throws Exception {
        // cpk colours the oxygen strong red, giving over 20 red pixels; mono gives none.
        assertTrue(dark(picture("png:cpk"))[1] > 20);
        assertEquals(0, dark(picture("png:mono"))[1]);
    }

    @Test
    public void badOptionsAreRefused() throws Exception {
        // Each string holds one value that is malformed or out of range, for example quality 101,
        // Z10, a four-digit colour or scale -1.
        String[] bad = {"jpeg:Q101", "png:Z10", "png:#ff00", "png:wide", "png:scale-1",
            "png:atsiz0", "png:bondwx", "png:chiral_maybe"};
        for (String fmt : bad) {
            try {
                export(mol(MOL), fmt);
                fail(fmt);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void qualityAndCompression() throws Exception {
        Molecule m = mol(MOL);
        // For the same molecule, lower jpeg quality and higher png Z must give smaller files.
        assertTrue(export(m, "jpeg:Q10").length < export(m, "jpeg:Q100").length);
        assertTrue(export(m, "png:Z9").length < export(m, "png:Z0").length);
    }

    @Test
    public void emptyMoleculeGivesBlankPicture() throws Exception {
        // With zero atoms the picture keeps the default 200 width and has no dark pixel.
        Molecule empty = mol("empty\n  handmade\n\n  0  0  0  0  0  0  0  0  0  0999 V2000\n"
                + "M  END\n");
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(export(empty, "png")));
        assertEquals(200, img.getWidth());
        assertEquals(0, dark(img)[0]);
    }

    @Test
    public void chartDrawsSamples() throws Exception {
        // MChart is loaded by name and driven by arrays whose first entry names the call. It gets
        // two series over three labels, the range 0 to 100, and legend images MOL and null;
        // getChartImage returns a 400 by 300 image.
        MarvinModule chart = (MarvinModule) MarvinModule.load("MChart", null);
        chart.modfunc(new Object[] {"setTitle", "distribution"});
        chart.modfunc(new Object[] {"setSampleLabels", new String[] {"1", "7", "14"}});
        chart.modfunc(new Object[] {"setSampleValues",
            new double[][] {{0, 50, 100}, {100, 50, 0}}});
        chart.modfunc(new Object[] {"setRange", new double[] {0, 100}});
        chart.modfunc(new Object[] {"setLegendImages", new Molecule[] {mol(MOL), null}});
        BufferedImage img = (BufferedImage) chart.modfunc(new Object[] {"getChartImage", 400, 300});
        assertEquals(400, img.getWidth());
        int orange = 0, green = 0;
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 400; x++) {
                // The alpha byte is dropped, and the two series must each cover more than 100
                // pixels in exactly 0xff6600 and 0x50a07c.
                int rgb = img.getRGB(x, y) & 0xffffff;
                orange += (rgb == 0xff6600) ? 1 : 0;
                green += (rgb == 0x50a07c) ? 1 : 0;
            }
        }
        assertTrue(orange > 100 && green > 100);
    }
}
