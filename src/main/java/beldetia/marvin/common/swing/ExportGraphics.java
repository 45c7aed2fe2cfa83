package beldetia.marvin.common.swing;

import beldetia.marvin.util.CallbackIface;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.io.ByteArrayOutputStream;

/**
 * Holds the vector graphics of an export (a FreeHEP VectorGraphics such as PDFGraphics2D)
 * and the byte stream it writes to.
 */
public class ExportGraphics {
    private final Dimension size;
    private final Color background;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Graphics2D graphics;

    public ExportGraphics(Dimension size, Color background) {
        this.size = size;
        this.background = background;
    }

    /**
     * Returns the graphics. The first call with a creator asks it to make the graphics by the
     * "getGraphics" callback with the arguments {output stream, size, background color}.
     */
    public Graphics2D getGraphics2D(CallbackIface creator) {
        // Made only once; later calls return the same graphics whatever creator they pass. Before
        // it exists, a null creator gets null.
        if (graphics == null && creator != null) {
            graphics = (Graphics2D) creator.callback("getGraphics",
                    new Object[] {out, size, background});
        }
        return graphics;
    }

    /**
     * The stream that was handed to the creator, which the graphics write into.
     */
    public ByteArrayOutputStream getOutputStream() {
        return out;
    }
}
