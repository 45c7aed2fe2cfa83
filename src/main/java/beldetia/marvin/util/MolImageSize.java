/*
 * Holds an image's pixel width and height with a scale factor, as a small value that can be copied
 * through the copy constructor or clone and printed as text.
 */
package beldetia.marvin.util;

import java.io.Serializable;

public class MolImageSize implements Cloneable, Serializable {
    private static final long serialVersionUID = -5798208351774983109L;
    
	public int width, height;
    public double scale;

    public MolImageSize() {
        width = height = 0;
        scale = 0.0;
    }

    public MolImageSize(int w, int h, double s) {
        width = w;
        height = h;
        scale = s;
    }

    public MolImageSize(MolImageSize other) {
        width = other.width;
        height = other.height;
        scale = other.scale;
    }

    /**
     * Width 200, height 100 and scale 1.5 give "w200,h100,scale1.5".
     */
    public String toString() {
        return new StringBuffer().append("w").append(width).append(",h").
            append(height).append(",scale").append(scale).toString();
    }

    @Override
    public Object clone() {
        return new MolImageSize(width, height, scale);
    }
}
