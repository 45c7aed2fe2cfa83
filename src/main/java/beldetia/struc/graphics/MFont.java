package beldetia.struc.graphics;

import beldetia.marvin.util.GraphicsUtil;

import java.awt.Font;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Properties;

/**
 * A wrapper class for <code>java.awt.Font</code> that is used internally by Marvin.
 * <p>It provides a full serialization support for fonts on every platforms supported by
 * Marvin, and works around a peculiarty of Java frameworks (on some OSes
 * Java's built-in names for font <i>families</i> are not properly translated
 * to actually installed font names, making it impossible to look up fonts
 * according to those generic names).
 *
 * @see <code>java.awt.Font</code>
 *
 * @noinstantiate
 */
public class MFont implements Serializable, Cloneable {
	private static final long serialVersionUID = -7769715209509613515L;

	/**
	 * Maps a lower-cased logical family name to the name actually passed to the AWT font factory;
	 * it stays empty unless the runtime check below matches.
	 */
	private static final Properties FONT_FAMILY_HASH = new Properties();

	static {
		boolean java10;
		String jver = System.getProperty("java.version");
		String os = System.getProperty("os.name");
		String vendor = System.getProperty("java.vendor");
		boolean netscape = vendor.equals("Netscape Communications Corporation");
		java10 = jver.startsWith("1.0") ||
						(netscape && (jver.equals("1.1.2") || jver.equals("1.1.5") && os.equals("Mac OS")));
		if (java10) {
			FONT_FAMILY_HASH.put("sansserif", "Helvetica");
		}
	}

	/**
	 * Keys are the upper-cased style segments accepted by the string constructor; they match what
	 * getString writes, so getString output parses back to the same style.
	 */
	private static final HashMap STYLE_HASH;

	static {
		HashMap h = new HashMap();
		h.put("",           new Integer(Font.PLAIN));
		h.put("PLAIN",      new Integer(Font.PLAIN));
		h.put("BOLD",       new Integer(Font.BOLD));
		h.put("ITALIC",     new Integer(Font.ITALIC));
		h.put("BOLDITALIC", new Integer(Font.BOLD | Font.ITALIC));
		STYLE_HASH = h;
	}

	public static final int PLAIN		 = Font.PLAIN;
	public static final int BOLD		 = Font.BOLD;
	public static final int ITALIC		 = Font.ITALIC;

	private transient String	theFamily;
	private transient short		theStyle;
	private transient double	theSize;

	private transient Font		awtFont;

	/**
	 * Creates a font wrapper object.
	 * For logical font families (<i>sansserif</i>, <i>dialog</i>,
	 * etc), <code>getAWTFont()</code> will then return a standard font.
	 *
	 * @see java.awt.Font
	 *
	 * @param family		the font family
	 * @param style			the font style
	 * @param size			the font size
	 */
	public MFont (String family, int style, double size) {
		theFamily = family;
		// The style is narrowed to short for storage and serialization; only the small Font style
		// bit values are expected here.
		theStyle = (short) style;
		theSize = size;
		awtFont = null;
	}

	/**
	 * Creates an <code>MFont</code> object from a font definition string of the following format:
	 * <i>family_name</i><code>-</code><i>style</i><code>-</code><i>size</i>.
	 * The parameters are described in {@link #MFont(String family, int style, double size) the constructor <code>MFont(String family, int style, double size)</code>}.
	 *
	 * @param definition a font definition string
	 *
	 * @exception IllegalArgumentException if the string is not in the proper format.
	 */
	public MFont (String definition) throws IllegalArgumentException {
		// The scan takes the first '-' that is followed by another '-' enclosing a known style
		// name, so family names may themselves contain '-'. Example: "Sans-Serif-BOLD-12" splits
		// at "Serif" (not a style) and then at "BOLD", giving family "Sans-Serif", style BOLD,
		// size 12.
		String family = null;
		int isize = -1;
		int style = Font.PLAIN;
		for (int i = 0; i < definition.length(); i++) {
			if (definition.charAt(i) == '-') {
				int k = definition.indexOf('-', i + 1);
				if (k > i) {
					// It is a candidate; check if s is valid as style name
					String s = definition.substring(i + 1, k).toUpperCase();
					Object styleValue;
					// An empty segment ("--") also matches, because STYLE_HASH maps "" to PLAIN;
					// "Arial--10" parses as a plain 10 point font.
					if ((styleValue = STYLE_HASH.get(s)) != null) {
						// Found valid split for family and style
						family = definition.substring(0, i).trim();
						isize = k + 1;
						style = styleValue != null
						? ((Integer) styleValue).intValue()
						: Font.PLAIN;
						break;
					}
				}
			}
		}

		// A leading "-STYLE-" leaves the trimmed family empty and is rejected here, as is a string
		// with no recognised style segment.
		if (family == null || family.length() == 0) {
			throw new IllegalArgumentException(
			"font definition " + definition + " does not contain a valid family name");
		}
		if (isize < 0) {
			throw new IllegalArgumentException(
			"font definition " + definition + " does not contain a valid style");
		}
		double size;
		try {
			// Everything after the second '-' must parse as a double; trailing text or an empty
			// size such as "Arial-BOLD-" ends up in the IllegalArgumentException below.
			size = Double.valueOf(definition.substring(isize));
		} catch (NumberFormatException ex) {
			throw new IllegalArgumentException(
			"font definition " + definition + " does not contain a valid size");
		}

		theFamily = family;
		theStyle = (short) style;
		theSize = size;
		awtFont = null;
	}

	/**
	 * Creates a clone of an <code>MFont</code> object.
	 * @param f The font to clone.
	 */
	public MFont (MFont f) {
		theFamily = f.theFamily;
		theStyle = f.theStyle;
		theSize = f.theSize;
		// The cached AWT font is shared, not rebuilt, so a clone costs no new font lookup.
		awtFont = f.awtFont;
	}

	/**
	 * Creates a font wrapper object.
	 *
	 * @see java.awt.Font
	 */
	public MFont (Font f) {
		theFamily = GraphicsUtil.getFontFamily(f);
		theStyle = (short) f.getStyle();
		theSize = (double) GraphicsUtil.getSizeFloat(f);
		awtFont = f;
	}

	/**
	 * Returns the font family.
	 * @return	font family name
	 */
	public String getFamily () {
		return theFamily;
	}

	/**
	 * Returns the style of this <code>MFont</code>.
	 * @return	this <code>MFont</code>'s style
	 */
	public int getStyle () {
		return theStyle;
	}

	/**
	 * Returns the point size of this <code>MFont</code>
	 * in <code>double</code> precision.
	 * @return this <code>MFont</code> object's point size in <code>double</code> precision.
	 */
	public double getSizeDouble () {
		return theSize;
	}

	/**
	 * Returns <code>true</code> if this font is bold.
	 */
	public boolean isBold() {
		return (theStyle & Font.BOLD) != 0;
	}

	/**
	 * Returns <code>true</code> if this font is italic.
	 */
	public boolean isItalic() {
		return (theStyle & Font.ITALIC) != 0;
	}

	/**
	 * Returns a <code>java.awt.Font</code> object that corresponds to this font wrapper.
	 * If this <code>getAWTFont()</code> is called for the first time, it instantiates
	 * a <code>java.awt.Font</code> object.
	 */
	public Font getAWTFont () {
		Font f = awtFont;
		if (f == null) {
			// The family is lower-cased only for the alias lookup; unmapped names are passed on
			// with their original case.
			String s = FONT_FAMILY_HASH.getProperty(theFamily.toLowerCase());
			if (s == null) {
				s = theFamily;
			}
			// The result is cached, so later changes to the alias table do not affect a font
			// already created.
			awtFont = f = GraphicsUtil.newFont(s, theStyle, (float) theSize);
		}
		return f;
	}

	/**
	 * Creates a font definition string in the following format:
	 * <i>family_name</i><code>-</code><i>style</i><code>-</code><i>size</i>.
	 * @return font definition string.
	 */
	public String getString() {
		StringBuffer sb = new StringBuffer(this.getFamily());
		sb.append('-');
		int style = this.getStyle();
		if (style == Font.PLAIN) {
			sb.append("PLAIN");
		} else {
			if ((style & Font.BOLD) != 0) {
				sb.append("BOLD");
			}
			if ((style & Font.ITALIC) != 0) {
				sb.append("ITALIC");
			}
		}
		sb.append('-');
		// Example: size 12.0 is written as "12" and 10.5 as "10.5".
		sb.append(sizeToString(this.getSizeDouble()));
		return sb.toString();
	}

	/**
	 * Checks if two <code>MFont</code> objects are the same.
	 * @param o another <code>MFont</code> object
	 * @return <code>true</code> if the two <code>MFont</code> objects are the same.
	 */
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (o == null || !(o instanceof MFont)) {
			return false;
		}
		MFont f = (MFont) o;
		// Sizes are compared exactly, so 12.0 and 12.000001 are different fonts. hashCode below
		// uses the same fields.
		return this.getFamily().equals(f.getFamily()) &&
			this.getStyle() == f.getStyle() &&
			this.getSizeDouble() == f.getSizeDouble();
	}

	public int hashCode() {
		long bits = Double.doubleToLongBits(theSize + 0.0);
		return theFamily.hashCode() * 31 + theStyle * 17 + (int) (bits ^ (bits >>> 32));
	}

	/**
	 * Creates a clone of this <code>MFont</code> object.
	 */
	public MFont cloneMFont() {
		return new MFont(this);
	}

	public Object clone() {
		return this.cloneMFont();
	}

	/**
	 * Creates a string representation for a <code>double</code> size value,
	 * without a fraction part if the value is integral.
	 * @param size a <code>double</code> point size value.
	 * @return string representation.
	 */
	static public String sizeToString(double size) {
		double intsize = Math.round(size);
		// The range check stops the int cast from saturating for very large sizes, which then fall
		// through to the plain double form.
		if (size == intsize && intsize >= Integer.MIN_VALUE && intsize <= Integer.MAX_VALUE) {
			return String.valueOf((int) intsize);
		}
		return String.valueOf(size);
	}

	/**
	 * Serializes this <code>MFont</code> object.
	 * @param oos the output stream to write to.
	 * @exception IOException if there is an error in the IO process writing to the output stream.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		// The leading version byte lets readObject reject streams written by a newer format; all
		// fields are transient and are written by hand here.
		oos.writeByte(0); // version number
		oos.writeUTF(theFamily);
		oos.writeShort(theStyle);
		oos.writeDouble(theSize);
	}

	/**
	 * Deserializes an <code>MFont</code> object.
	 * @param ois the input stream to read from.
	 * @exception ClassNotFoundException if there is an error in the class loading process.
	 * @exception IOException if there is an error in the IO process reading the input stream, or if the object being deserialized is of a newer version than the one supported by this class.
	 */
	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		int version = ois.readByte();
		// Any version up to 0, including negative bytes, is read with the version 0 layout.
		if (version <= 0) {
			theFamily = ois.readUTF();
			theStyle = ois.readShort();
			theSize = ois.readDouble();
		} else {
			throw new IOException("Cannot deserialize font wrapper object with future version (" + version + ")");
		}
	}

}
