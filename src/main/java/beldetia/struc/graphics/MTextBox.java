/*
 * Holds a rectangle shape's rich-text document, a cursor and a selection, all kept as character
 * offsets, plus a list of wrapped display lines that is rebuilt on every paint. paint turns the
 * transformed corner points into edge directions and a pixel scale, then calls wrap, which splits
 * the text into lines and converts the cursor and selection offsets into row/column pairs through
 * addLine and setRowAndColumn0. Using those lines, paint may resize the box to fit the text, then
 * draws each line section by section and finally the cursor. Row, column and line data are
 * therefore only current after a paint. Editing and hit-testing are handed to MTextBoxModule,
 * which works on the package-visible fields. Serialization stores only the document, the font
 * scale, the offsets and the autoSize flag.
 */
package beldetia.struc.graphics;

import beldetia.marvin.util.GraphicsUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Vector;

/**
 * A class to represent free text.
 */
public class MTextBox extends MRectangle {
    private static final long serialVersionUID = -7272723232157967384L;

    /**
     * Initial fontScale of a new box, and the value given to streams of version 0, which carry no
     * scale.
     */
    static final int FONT_DEFAULT_SCALE = 10;

    /**
     * Every field is transient: writeObject and readObject persist only a chosen subset, and the
     * rest is rebuilt by paint.
     */
    private transient MTextDocument text;
    private transient double fontScale;
    /**
     * cursorRow and cursorColumn are derived from cursorPosition by wrap on each paint;
     * cursorPosition is the offset in the document.
     */
    transient int cursorRow;
    transient int cursorColumn;
    transient int cursorPosition;
    /**
     * Attributes the next inserted character will get. It is null for an empty text or an
     * out-of-range cursor, is recomputed by setCursorPos0, and is advanced with createNext after
     * each insertion.
     */
    private transient MTextAttributes textAttributesAtCursor;
    /**
     * The start is the anchor and the end is the moving end, so start may be greater than end;
     * equal values mean no selection. getSelectionStartPos and getSelectionEndPos return them in
     * order.
     */
    private transient int selectionStartPosition;
    private transient int selectionEndPosition;
    /**
     * Holds MTextDocument.Portion objects, one per display row; lines ending in a newline keep the
     * '\n'.
     */
    private transient ArrayList wrappedLines;

    /**
     * Rows and columns of the ordered selection bounds, filled in by addLine and setRowAndColumn0
     * during wrap.
     */
    private transient int selectionStartRow;
    private transient int selectionStartColumn;
    private transient int selectionEndRow;
    private transient int selectionEndColumn;
    /**
     * Lowest height that autoHeight may shrink the box to, recorded on a paint without auto
     * sizing.
     */
    private transient int minimumHeight;
    /**
     * Width and height of the box in text units, i.e. device length divided by the paint scale.
     */
    transient int currentWidth;
    transient int currentHeight;
    transient FontMetrics currentDefaultFontMetrics;

    /**
     * When the text is too big for its box the height is readjusted to the
     * minimum value only if the height has not been changed by the user.
     * This flag indicates that there is no need to set the minimum height any more.
     */
    private transient boolean minimumHeightSet;

    /**
     * When set, wrap does not break lines and every paint fits both width and height to the text;
     * saved as bit 1 of the serialized flags.
     */
    private transient boolean autoSize;
    /**
     * One-shot request: the next paint fits the height to the text and then clears it.
     */
    transient boolean autoHeight;

    /**
     * Starts with an empty document, every offset at zero, no attributes at the cursor, and
     * autoSize off.
     */
    public MTextBox() {
        text = new MTextDocument();
        fontScale = FONT_DEFAULT_SCALE;

        cursorPosition = 0;
        cursorRow = 0;
        cursorColumn = 0;

        selectionStartPosition = 0;
        selectionStartRow = 0;
        selectionStartColumn = 0;
        selectionEndPosition = 0;
        selectionEndRow = 0;
        selectionEndColumn = 0;

        wrappedLines = new ArrayList();
    }

    /**
     * The document is copied through its copy constructor, and setCursorPos0 recomputes the cursor
     * attributes from that copy. wrappedLines is a shallow ArrayList clone. minimumHeight,
     * minimumHeightSet and autoHeight are not copied, so the copy records its own minimum height
     * on its first paint.
     */
    protected MTextBox(MTextBox t) {
        super(t);
        text = new MTextDocument(t.text);
        autoSize = t.autoSize;
        fontScale = t.fontScale;
        cursorRow = t.cursorRow;
        cursorColumn = t.cursorColumn;
        setCursorPos0(t.cursorPosition);

        selectionStartPosition = t.selectionStartPosition;
        selectionStartRow = t.selectionStartRow;
        selectionStartColumn = t.selectionStartColumn;
        selectionEndPosition = t.selectionEndPosition;
        selectionEndRow = t.selectionEndRow;
        selectionEndColumn = t.selectionEndColumn;

        wrappedLines = (ArrayList) t.wrappedLines.clone();
    }

    /**
     * Builds the copy with the copy constructor rather than Object.clone.
     */
    public Object clone() {
        return new MTextBox(this);
    }

    public MTextDocument getTextDocument() {
        return text;
    }

    public String getText() {
        return text.getPlainText();
    }

    /**
     * Replaces the document's plain text but leaves the cursor and selection offsets unchanged.
     */
    public void setText(String s) {
        text.setPlainText(s);
    }

    public final MFont getBaseFont() {
        return text.getDefaultFont();
    }

    public final String getBaseFontFamily() {
        return getBaseFont().getFamily();
    }

    /**
     * Replaces the default font with one of the new family, keeping the old style and size.
     */
    public final void setBaseFontFamily(String name) {
        final MFont f = text.getDefaultFont();
        text.setDefaultFont(new MFont(name, f.getStyle(), f.getSizeDouble()));
    }

    public final int getBaseFontStyle() {
        return getBaseFont().getStyle();
    }

    public final void setBaseFontStyle(int style) {
        final MFont f = text.getDefaultFont();
        text.setDefaultFont(new MFont(f.getFamily(), style, f.getSizeDouble()));
    }

    public final double getFontScale() {
        return fontScale;
    }

    /**
     * Stored as given; only transform snaps the value to halves.
     */
    public final void setFontScale(double scale) {
        fontScale = scale;
    }

    //------------------------------------------------------------------------
    // Editing and caret-related functionality

    int getLineCount() {
        // Reflects the last wrap, so it is zero before the first paint and after deserialization.
        return wrappedLines.size();
    }

    MTextDocument.Portion getLine(int i) {
        return (MTextDocument.Portion) wrappedLines.get(i);
    }

    int getLinePosition(int i) {
        return getLine(i).getStartPos();
    }

    public void setAutoSize(boolean v) {
        autoSize = v;
    }

    public boolean isEmpty() {
        return text.getPlainText().length() == 0;
    }

    /**
     * True when the document has more than one section, or when its single section carries
     * non-default attributes.
     */
    public boolean hasRichText() {
        return text.getSectionCount() != 1 || 
          !text.getSection(0).getAttributes().isDefault();
    }

    /**
     * Only fontScale is added here; the text travels as CDATA through addCdataAttributeKeys.
     */
    public void addAttributeKeys(Vector v) {
        super.addAttributeKeys(v);
        v.addElement("fontScale");
    }

    public void addCdataAttributeKeys(Vector v) {
        v.addElement("text");
    }

    /**
     * Keys known to the superclass win. "text" returns the document's toString form, and
     * setAttribute reads that key back with readFromString.
     */
    public String getAttribute(String s) {
        String v = super.getAttribute(s);
        if (v != null) return v;
        if (s.equalsIgnoreCase("text")) {
            return text.toString();
        } else if (s.equalsIgnoreCase("fontScale")) {
            return String.valueOf(fontScale);
        }
        return null;
    }

    public void setAttribute(String s, String v) {
        if (s.equalsIgnoreCase("text")) {
            text.readFromString(v);
        } else if (s.equalsIgnoreCase("fontScale")) {
            // Double.valueOf throws NumberFormatException for a non-numeric value.
            fontScale = Double.valueOf(v).doubleValue();
        } else {
            super.setAttribute(s, v);
        }
    }
    
    //------------------------------------------------------------------------
    // MTextBox editing interface

    public boolean hasSelection() {
        return selectionEndPosition != selectionStartPosition;
    }

    public String getSelectedString() {
        if (hasSelection()) {
            return text.substring(getSelectionStartPos(), getSelectionEndPos());
        } else {
            return null;
        }
    }

    public void deleteCharBackward() {
        MTextBoxModule.deleteCharBackwards(this);
    }

    public void deleteChar() {
        MTextBoxModule.deleteChar(this);
    }

    public void addChar(char c) {
        addString(String.valueOf(c));
    }

    /**
     * After insertion, the cursor attributes are advanced with createNext so the following
     * character continues from them.
     */
    public void addString(String s) {
        MTextBoxModule.addString(this, s);
        if (textAttributesAtCursor != null) {
            textAttributesAtCursor = textAttributesAtCursor.createNext();
        }
    }

    public int getCursorPos() {
        return cursorPosition;
    }

    /**
     * With select, the current cursor becomes the anchor unless a selection already exists, and
     * the moving end follows i. For example, cursor 3 moved to 7 gives 3..7, and a further move to
     * 1 gives offsets 3 and 1, read as 1..3. Moving back onto the anchor collapses the selection.
     * Without select, the selection is cleared first.
     */
    public void setCursorPos(int i, boolean select) {
        if (select) {
            if (!hasSelection()) {
                selectionStartPosition = cursorPosition;
            }
            selectionEndPosition = i;
        } else {
            unselectContents();
        }
        setCursorPos0(i);
    }

    /**
     * Returns the index of the nearest preceding section whose sublevel is
     * lower (in absolute value) than that of the positioned section.
     */
    public final int getPreviousNormalTextSectionIndex() {
        // k0 is the section of the character just before the selection or the cursor, and subl is
        // the sublevel of the selection or of the cursor attributes, falling back to that
        // section's attributes. The scan includes k0 itself. At offset 0, or when subl is 0, the
        // result is -1 because no absolute sublevel can be below zero. For example, a cursor at
        // sublevel 2 after sections with sublevels 0, 1, 2 returns the index of the sublevel-1
        // section.
        int k0 = -1;
        int subl = 0;
        if (hasSelection()) {
            int selstart = getSelectionStartPos();
            int selend = getSelectionEndPos();
            if (selstart > 0) { // skip if selstart is the first character
                MTextAttributes attr = text.getAttributes(selstart, selend-selstart, 0);
                k0 = text.getSectionIndexOfCharAt(selstart-1);
                subl = attr.getSubLevel();
            }
        } else if (cursorPosition > 0) { // skip if cursorPosition is the first character
            k0 = text.getSectionIndexOfCharAt(cursorPosition-1);
            MTextAttributes attr = textAttributesAtCursor;
            if (attr == null) {
                attr = text.getSection(k0).getAttributes();
            }
            subl = attr.getSubLevel();
        }
        int abssubl = Math.abs(subl);
        for (int k = k0; k >= 0; k--) {
            MTextAttributes attr = text.getSection(k).getAttributes();
            if (Math.abs(attr.getSubLevel()) < abssubl) {
                return k; // the first preceding section of lower sublevel
            }
        }
        return -1;
    }

    /**
     * Returns the sublevel index of the cursor position or the selection
     */
    public final int getCurrentSubLevel() {
        // With a selection, the sublevel is that of the section holding the first selected
        // character. Without one, the cursor attributes count only when bit 1 of their set flags
        // is on; otherwise the result is 0.
        MTextAttributes attr = getCurrentTextAttributes(0);
        if (hasSelection()) {
            int selstart = getSelectionStartPos();
            int k = text.getSectionIndexOfCharAt(selstart);
            MTextDocument.Section sec = text.getSection(k);
            return sec.getAttributes().getSubLevel();
        } else if (attr != null && (attr.getSet() & 1) != 0) {
            return attr.getSubLevel();
        }
        return 0;
    }

    /**
     * Returns the number of subscription/superscription indices at the cursor.
     *
     * @param subl subscript level: +1: first subscription level, -1: first
     *        superscript level
     */
    public final int getCurrentScriptCount(int subl) {
        return text.getScriptCount(getCursorPos(), subl);
    }

    //--------------------------------------------------------------
    // Attribute modification

    public final MTextAttributes getCurrentTextAttributes(int set0) {
        // A selection gives the document's combined attributes over the range. Otherwise the
        // cursor attributes are returned, adjusted by getCompatibleAttributes when set0 is
        // nonzero; this may be null.
        if (hasSelection()) {
            int selstart = getSelectionStartPos();
            int selend = getSelectionEndPos();
            return text.getAttributes(selstart, selend-selstart, set0);
        } else { // no selection: use attributes the cursor points
            MTextAttributes attr = textAttributesAtCursor;
            if (set0 != 0 && attr != null) {
                attr = attr.getCompatibleAttributes(attr, 
                        text.getDefaultFont(), text, set0);
            }
            return attr;
        }
    }

    /**
     * A selection changes the document directly. Without one, only the pending cursor attributes
     * change, merged with createCompatible or stored as given when none exist; the document itself
     * is untouched until text is typed.
     */
    public void setCurrentTextAttributes(MTextAttributes attr) {
        if (hasSelection()) {
            int selstart = getSelectionStartPos();
            int selend = getSelectionEndPos();
            text.setAttributes(selstart, selend-selstart, attr);
        } else {
            // no selection: set the attributes the cursor points
            MTextAttributes orig = textAttributesAtCursor;
            if (orig == null) {
                textAttributesAtCursor = attr;
            } else {
                textAttributesAtCursor = orig.createCompatible(attr, null, 
                        text.getDefaultFont(), text);
            }
        }
    }

    public final boolean isCurrentFontDefault() {
        if (hasSelection()) {
            int selstart = getSelectionStartPos();
            int selend = getSelectionEndPos();
            return text.isFontDefaultInRange(selstart, selend-selstart);
        } else {
            MTextAttributes attr = textAttributesAtCursor;
            // No cursor attributes counts as the default font.
            return (attr == null || attr.isFontDefault(text.getDefaultFont()));
        }
    }
    public final boolean isCurrentFontRegular() {
        if (hasSelection()) {
            int selstart = getSelectionStartPos();
            int selend = getSelectionEndPos();
            return text.isFontRegularInRange(selstart, selend-selstart);
        } else {
            MTextAttributes attr = textAttributesAtCursor;
            return (attr == null || attr.isFontRegular());
        }
    }
    /**
     * For a selection, a colour is reported only when bit 2 of the combined set flags is on. The
     * cursor path returns the attribute's foreground as is.
     */
    public final Color getCurrentForeground() {
        if (hasSelection()) {
            int selstart = getSelectionStartPos();
            int selend = getSelectionEndPos();
            MTextAttributes attr = text.getAttributes(selstart, selend-selstart, 0);
            if (attr != null && (attr.getSet() & 2) != 0) {
                return attr.getForeground();
            }
        } else {
            MTextAttributes attr = textAttributesAtCursor;
            if (attr != null) {
                return attr.getForeground();
            }
        }
        return null;
    }

    /**
     * Builds attributes with set flag 2, keeping sublevel, font, scale and dx. The vertical offset
     * is kept only for a selection and is 0 for the cursor. With no attributes at all, the
     * defaults are sublevel 0, no font, scale 1 and zero offsets.
     */
    public final void setCurrentForeground(Color c) {
        MTextAttributes attr = getCurrentTextAttributes(0);
        if (attr != null) {
            double dy = (hasSelection()) ? attr.getDy() : 0;
            attr = new MTextAttributes(2,
                    attr.getSubLevel(), c,
                    attr.getBaseFont(), attr.getScale(), attr.getDx(), dy);
        } else {
            attr = new MTextAttributes(2,
                  0, c, null, 1, 0, 0);
        }
        setCurrentTextAttributes(attr);
    }

    /** 
     * Sets font of the selected text section or if there is no selection
     * sets the font of the character to be inserted at the cursor position.
     */
    public final void setCurrentFont(MFont ft, int setflags) {
        // Same construction as setCurrentForeground, but replaces the font and uses the caller's
        // set flags.
        MTextAttributes attr = getCurrentTextAttributes(0);
        if (attr != null) {
            double dy = (hasSelection()) ? attr.getDy() : 0;
            attr = new MTextAttributes(setflags,
                    attr.getSubLevel(), attr.getForeground(), 
                    ft, attr.getScale(), 
                    attr.getDx(), dy);
        } else {
            attr = new MTextAttributes(setflags,
                    0, null, ft, 1, 0, 0);
        }
        setCurrentTextAttributes(attr);
    }

    /**
     * Chooses the attributes a character typed at i would inherit, taken from the section holding
     * the character before i. With sections "ab" at 0 and "cd" at 2, i=2 steps back to section 0,
     * which starts before 2, so createNext is applied to its attributes. i=0 keeps section 0's own
     * attributes.
     */
    void setCursorPos0(int i) {
        int oldi = cursorPosition;
        cursorPosition = i;
        if (i >= 0 && i < text.length()) {
            int k = text.getSectionIndexOfCharAt(i);
            MTextDocument.Section sec = text.getSection(k);
            if (sec.getPosition() == i && k > 0) { // step back one section
                sec = text.getSection(--k);
            }
            MTextAttributes attr = sec.getAttributes();
            if (sec.getPosition() < i) {
                attr = attr.createNext();
            }
            textAttributesAtCursor = attr;
        } else if (i == text.length() && text.length() != 0) {
            MTextDocument.Section sec = text.getSection(text.getSectionCount()-1);
            MTextAttributes attr = sec.getAttributes();
            if (sec.getPosition() < i) {
                attr = attr.createNext();
            }
            textAttributesAtCursor = attr;
        } else { // empty text or position out of range
            textAttributesAtCursor = null;
        }
    }

    public void cursorUp(boolean select) {
        MTextBoxModule.cursorUp(this, select);
    }

    public void cursorDown(boolean select) {
        MTextBoxModule.cursorDown(this, select);
    }

    public int getSelectionStartPos() {
        return (selectionStartPosition < selectionEndPosition) ?
                selectionStartPosition : selectionEndPosition;
    }

    public int getSelectionEndPos() {
        return (selectionStartPosition < selectionEndPosition) ?
                selectionEndPosition : selectionStartPosition;
    }

    /**
     * A user-set shape resets minimumHeightSet, so the next paint without auto sizing records the
     * new height as the minimum.
     */
    public void setPoints(MPoint[] p) {
        super.setPoints(p);
        minimumHeightSet = false;
    }

    public boolean hasColor() {
        return true;
    }

    public boolean hasBackground() {
        return true;
    }

    public boolean hasFace() {
        return true;
    }

    /**
     * Multiplies the font scale by the transform's scale, then snaps values lying within 1e-12 of
     * a multiple of 0.5. For example, 10 scaled by 1.1 and then by 1/1.1 can give
     * 9.999999999999998; doubled this rounds to 20, and the value becomes 10.0 again.
     */
    public void transform(CTransform3D t, int opts,
            CTransform3D trot) {
        super.transform(t, opts, trot);
        double c = t.getScale();
        fontScale *= c;
        if (Math.abs(Math.round(2*fontScale)-2*fontScale) < 1e-12) {
            fontScale = 0.5 * Math.round(2*fontScale);
        }
    }

    public void paint(Graphics g, CTransform3D t0, int f, Color c,
                      Color selc, Color focusc) {

        CTransform3D t = convertTransform(t0, true);
        // With fontScale 10 this gives 0.0616.
        double absfontscale = (0.6160000000000001*fontScale)/100;

        // corner points
        MPoint mp0 = getPoint(0);
        MPoint mp1 = getPoint(1);
        MPoint mp2 = getPoint(2);
        MPoint mp3 = getPoint(3);

        DPoint3 p0 = mp0.getLocation(t);
        DPoint3 p1 = mp1.getLocation(t);
        DPoint3 p2 = mp2.getLocation(t);
        DPoint3 p3 = mp3.getLocation(t);

        // Edge vectors in device space: top edge p0→p1, left edge p0→p3, and right edge p1→p2.
        double rx01 = p1.x-p0.x, ry01 = p1.y-p0.y, rz01 = p1.z-p0.z;
        double r01 = Math.sqrt(rx01*rx01+ry01*ry01+rz01*rz01);
        double rx03 = p3.x-p0.x, ry03 = p3.y-p0.y, rz03 = p3.z-p0.z;
        double r03 = Math.sqrt(rx03*rx03+ry03*ry03+rz03*rz03);

        double rx12 = p2.x-p1.x, ry12 = p2.y-p1.y, rz12 = p2.z-p1.z;
        double r12 = Math.sqrt(rx12*rx12+ry12*ry12+rz12*rz12);

        // Fallback unit directions, kept when an edge is shorter than epsilon so that a collapsed
        // box does not divide by a near-zero length.
        double ex01 = 1, ey01 = 0, ez01 = 0;
        double ex03 = 0, ey03 = 1, ez03 = 0;
        double ex12 = 0, ey12 = 1, ez12 = 0;

        // Device pixels per text unit; the absolute value keeps it positive under mirroring
        // transforms. epsilon is a tenth of one unit.
        double scale = Math.abs(t.getScale()*absfontscale);
        double epsilon = 0.1*scale;
        if (r01 > epsilon) {
            ex01 = rx01/r01; ey01 = ry01/r01; ez01 = rz01/r01;
        }
        if (r03 > epsilon) {
            ex03 = rx03/r03; ey03 = ry03/r03; ez03 = rz03/r03;
        }
        if (r12 > epsilon) {
            ex12 = rx12/r12; ey12 = ry12/r12; ez12 = rz12/r12;
        }

        // initialize cursorRow and cursorColumn, wrappedLines, and heights
        currentHeight = (int) Math.round(
                Math.sqrt(rx03*rx03+ry03*ry03+rz03*rz03)/scale);
        Font oldfont = g.getFont();
        // fm holds the default font's metrics, which wrap, getTextHeight and drawCursor use as the
        // base for measuring lines.
        g.setFont(text.getDefaultFont().getAWTFont());
        FontMetrics fm = g.getFontMetrics();
        currentDefaultFontMetrics = fm;

        // Must run before the height check, drawText and drawCursor, because they read
        // wrappedLines and the row/column fields it sets.
        wrap(g, fm, p0, p1, scale);
        // selection and cursor lines calculated, length of lines are known

        // determine rotation and height
        Object oldt = GraphicsUtil.setAffineTransform(g, p0.x, p0.y,
                ex01*scale, ey01*scale, ex03*scale, ey03*scale);
        int ntotal = getLineCount();

        int textHeight = (int) Math.round(getTextHeight(g, fm));
        if (autoHeight || autoSize) {
            // && binds tighter than ||, so autoSize always resizes. Otherwise the height changes
            // only when it differs from the text height and the text height is at least
            // minimumHeight. For example, with a minimum of 100 a text height of 80 leaves the box
            // alone, while 130 grows it.
            if (textHeight != currentHeight && textHeight >= minimumHeight || autoSize) {
                // change height
                MPoint[] corners = new MPoint[4];
                DPoint3 q1 =  p1;
                // In autoSize mode the top-right corner moves to p0 plus currentWidth text units
                // along the top edge, where currentWidth is the widest line found by wrap.
                if (autoSize) {
                    q1 = new DPoint3(p0);
                    q1.x += ex01 * currentWidth*scale;
                    q1.y += ey01 * currentWidth*scale;
                    q1.z += ez01 * currentWidth*scale;
                }
                // The bottom corners are placed h device units below the top corners, along the
                // right and left edge directions.
                DPoint3 q2 = new DPoint3(q1);
                DPoint3 q3 = new DPoint3(p0);
                currentHeight = textHeight;
                double h = textHeight*scale;
                q2.x += ex12*h;
                q2.y += ey12*h;
                q2.z += ez12*h;
                q3.x += ex03*h;
                q3.y += ey03*h;
                q3.z += ez03*h;
                // Corners are computed in device space and mapped back through the inverse
                // transform before being stored; corner 0 stays the original point.
                CTransform3D inv = new CTransform3D(t);
                inv.invert();
                inv.transform(q1);
                inv.transform(q2);
                inv.transform(q3);
                corners[0] = mp0;
                corners[1] = new MPoint(q1);
                corners[2] = new MPoint(q2);
                corners[3] = new MPoint(q3);
                // Calls the superclass directly so that minimumHeightSet is not reset, as this
                // class's setPoints override would do.
                super.setPoints(corners);
            }
            // allow only one autosize
            autoHeight = false;
        } else {
            // The first paint without auto sizing since construction or setPoints records the box
            // height as the floor for later autoHeight resizing.
            if (!minimumHeightSet) {
                minimumHeight = currentHeight;
                minimumHeightSet = true;
            }
        }
        // Restored so that super.paint draws the rectangle under the original transform.
        GraphicsUtil.setTransform(g, oldt);

        super.paint(g, t0, f, c, selc, focusc);

        Object oldclip;
        // For these two graphics classes, matched by class name, the clip is not changed; only the
        // current clip is saved and reinstated at the end.
        if (g.getClass().getName().equals(
                "org.freehep.graphicsio.emf.EMFGraphics2D") ||
            g.getClass().getName().equals(
                "org.freehep.graphicsio.pdf.PDFGraphics2D")) {
            
            oldclip = g.getClip();
        } else {
            oldclip = GraphicsUtil.setClip(g, getClipObject(t));
        }
        GraphicsUtil.setAffineTransform(g, p0.x, p0.y,
                ex01*scale, ey01*scale, ex03*scale, ey03*scale);

        double y = 0; // current text (row) vertical position in pixels
        double x0 = p0.x; // current text (column) horizontal position in pixels

        Color old = g.getColor();
        
        if (c != null) {
        	g.setColor(c);
        }
        
        // calculated from current color
        Color bg = getBackground();
        if (bg == null) {
            bg = new Color(~g.getColor().getRGB());
        }
        // x position reached at each sublevel, indexed by absolute sublevel minus one. It is
        // filled by updateSubLevel and read when a line switches between subscript and superscript
        // of the same depth.
        double[] sublevX = new double[256];

        y = 0;
        // Bit 1 of f turns on antialiasing for the text; bit 2 requests the cursor.
        if ((f & 1) != 0) {
            GraphicsUtil.setAntialias(g, true);
        }
        // Each row advances y by its ascent to reach the baseline and by its descent afterwards.
        // Rows whose top lies at or below currentHeight are not drawn but still advance y. A
        // trailing '\n' is removed before drawing, and sublevX[0] restarts at the line's left
        // edge.
        for (int i = 0; i < getLineCount(); i++) {
            MTextDocument.Portion line = getLine(i);
            double ytop = y;
            y += line.getAscent(g, fm);
            if (ytop < currentHeight) {
                if (line.endsWith('\n')) {
                    line = line.getPortion(0, line.length()-1);
                }
                sublevX[0] = p0.x;
                drawText(g, fm, line, i, x0, p0.y+y, c, bg, sublevX);
            }
            y += line.getDescent(g, fm);
        }
        if ((f & 2) != 0) {
            drawCursor(g, p0, fm, focusc);
        }
        if ((f & 1) != 0) {
            GraphicsUtil.setAntialias(g, false);
        }
        GraphicsUtil.setTransform(g, oldt);
        GraphicsUtil.setClip(g, oldclip);
        g.setColor(old);
        g.setFont(oldfont);
    }

    /**
     * Inside the selection, the colours are swapped: g is set to bg, which drawString uses as text
     * colour, and c is passed as the background. The start row draws its prefix normally and
     * highlights from the start column. It ends the highlight at the end column when the selection
     * ends on the same row and that column fits in the line; otherwise it highlights to the end of
     * the line. The end row highlights up to the end column and draws the rest normally.
     */
    private void drawText(Graphics g, FontMetrics fm, MTextDocument.Portion line, int i,
            double x, 
            double y, Color c, Color bg, double[] sublevX) 
    {
        if (hasSelection()) {
            if (i > selectionStartRow && i < selectionEndRow) {
                g.setColor(bg);
                drawTextLine(g, fm, c, line, x, y, sublevX);
                g.setColor(c);
            } else if (i == selectionStartRow) {
                MTextDocument.Portion s = line.getPortion(0, selectionStartColumn);
                drawTextLine(g, fm, null, s, x, y, sublevX);
                g.setColor(bg);
                if (selectionEndRow == selectionStartRow &&
                    selectionEndColumn <= line.length()) {
                    s = line.getPortion(0, selectionEndColumn);
                    drawTextLine(g, fm, c, s, selectionStartColumn, x, y, sublevX);
                    g.setColor(c);
                    drawTextLine(g, fm, null, line, selectionEndColumn, x,
                            y, sublevX);
                } else {
                    drawTextLine(g, fm, c, line, selectionStartColumn, x, y, sublevX);
                    g.setColor(c);
                }
            } else if (i == selectionEndRow) {
                g.setColor(bg);
                MTextDocument.Portion s = line.getPortion(0, selectionEndColumn);
                drawTextLine(g, fm, c, s, x, y, sublevX);
                g.setColor(c);
                drawTextLine(g, fm, null, line, selectionEndColumn, x, y, sublevX);
            } else { // row outside the selected rows
                drawTextLine(g, fm, null, line, x, y, sublevX);
            }
        } else {
            drawTextLine(g, fm, null, line, x, y, sublevX);
        }
    }

    public void setSelected(boolean v) {
        super.setSelected(v);
    }


    public void unselectContents() {
        super.unselectContents();
        selectionStartPosition = 0;
        selectionEndPosition = 0;
    }

    private void drawTextLine(Graphics g, FontMetrics fm, Color bg, MTextDocument.Portion line,
                              int nskip,
                              double x, double y, double[] sublevX) {
        // Skips the first nskip characters and starts drawing at x plus their width; for example,
        // nskip 3 on "hello", with "hel" 15 wide, draws "lo" at x+15.
        if (nskip > 0) {
            double w = line.getPortion(0, nskip).portionWidth(g, fm);
            line = line.getPortion(nskip, line.length());
            x += w;
        }
        drawTextLine(g, fm, bg, line, x, y, sublevX);
    }


    // draw not wrapped portion of a line
    private void drawTextLine(final Graphics g, final FontMetrics fm0, Color bg, 
                          MTextDocument.Portion line, final double x,
                          final double y, double[] sublevX) {
        // The line is drawn section by section, because each section may carry its own font,
        // colour, scale and offsets.
        if (line.length() == 0) { // empty line
            return;
        }
        int starti = line.getStartPos();
        int endi = line.getEndPos();

        int startk = text.getSectionIndexOfCharAt(starti);
        int endk = text.getSectionIndexOfCharAt(endi);

        MTextDocument.Section sec = text.getSection(startk);
        MTextAttributes secattrs = sec.getAttributes();
        int sublev = secattrs.getSubLevel();
        int i0 = sec.getPosition();
        double dx = secattrs.getDx();
        double dy = text.getSectionShiftY(startk);
        double x0 = x;
        Color oldc = g.getColor();
        String s;
        // When the line lies inside one section, the whole text is drawn as a single string;
        // otherwise the first section is drawn from starti, middle sections in full, and the last
        // up to endi.
        if (startk == endk) {
            // avoid line break
            s = line.getPlainText();
            x0 = drawString(g, fm0, x0, y-dy, s, startk, oldc, bg);
            text.updateSubLevel(sublevX, x0, startk);
        } else {
            s = sec.substring(starti-i0);
            x0 = drawString(g, fm0, x0, y-dy, s, startk, oldc, bg);
            text.updateSubLevel(sublevX, x0, startk);
            for (int k = startk+1; k < endk; k++) {
                sec = text.getSection(k);
                secattrs = sec.getAttributes();
                s = sec.getString();
                int newsublev = secattrs.getSubLevel();
                // A switch to the opposite script at the same depth, such as subscript 1 followed
                // by superscript -1, rewinds x to where that depth began, so the two scripts stack
                // above each other.
                if (newsublev != 0 && newsublev == -sublev) {
                    x0 = sublevX[Math.abs(sublev)-1];
                }
                sublev = newsublev;
                dx = secattrs.getDx();
                dy = text.getSectionShiftY(k);
                x0 = drawString(g, fm0, x0+dx, y-dy, s, k, oldc, bg);
                text.updateSubLevel(sublevX, x0, k);
            }
            // endk is read only when it is a valid section index, and the last section is drawn
            // only if the line reaches past its start.
            if (endk < text.getSectionCount()) {
                sec = text.getSection(endk);
                i0 = sec.getPosition();
                if (endi != i0) {
                    secattrs = sec.getAttributes();
                    int newsublev = secattrs.getSubLevel();
                    if (newsublev != 0 && newsublev == -sublev) {
                        x0 = sublevX[Math.abs(sublev)-1];
                    }
                    sublev = newsublev;
                    s = sec.substring(0, endi-i0);
                    dx = secattrs.getDx();
                    dy = text.getSectionShiftY(endk);
                    x0 = drawString(g, fm0, x0+dx, y-dy, s, endk, oldc, bg);
                    text.updateSubLevel(sublevX, x0, endk);
                }
            }
        }
        g.setColor(oldc);
    }

    /**
     * Sets the section's font, or the document default when the section has none, scaled by the
     * section scale. Colour is the section foreground or oldc, which is the highlight colour in
     * selected runs. The returned x is advanced by the string width so that calls can be chained;
     * paint restores the original font at the end.
     */
    private double drawString(Graphics g, FontMetrics fm0, double x, double y, String s, int k,
                            Color oldc, Color bg) {
        MTextDocument.Section sec = text.getSection(k);
        MTextAttributes secattr = sec.getAttributes();
        MFont mft = secattr.getBaseFont();
        MFont deffnt = text.getDefaultFont();
        FontMetrics fm;
        double scale = secattr.getScale();
        if (mft != null) { // non-default font
            g.setFont(GraphicsUtil.scaleFont(mft.getAWTFont(), scale));
            fm = sec.getFontMetrics(g, deffnt);
        } else { // default font
            g.setFont(GraphicsUtil.scaleFont(deffnt.getAWTFont(), scale));
            fm = g.getFontMetrics();
        }

        Color fg = secattr.getForeground();
        g.setColor((fg != null) ? fg : oldc);
        // avoid line break
        GraphicsUtil.drawString(g, bg, s, x, y);
        return x + GraphicsUtil.doubleStringWidth(fm, s, g);
    }

    /**
     * Draw the cursor as a vertical line across the baseline of the
     * cursor row
     */
    private void drawCursor(Graphics g, DPoint3 p0, FontMetrics fm0, Color focusc) {
        // Drawn only with a focus colour, or when the box is selected and empty, and never for a
        // negative cursor offset.
        if (focusc == null && !(isSelected() && isEmpty())) {
            return;
        }
        if (cursorPosition < 0) {
            return;
        }
        // w is the width of the cursor row up to cursorColumn, ignoring a trailing newline.
        double w = 0;
        if (cursorColumn > 0 && cursorRow < getLineCount()) {
            MTextDocument.Portion s = getLine(cursorRow);
            if (s.endsWith('\n')) {
                s = s.getPortion(0, s.length()-1);
            }
            s = s.getPortion(0, cursorColumn);
            w = s.portionWidth(g, fm0);
        }

        // calculate y: vertical position of cursor row
        double y = 0;
        for (int i = 0; i < cursorRow; i++) {
            MTextDocument.Portion line = getLine(i);
            double ascent = line.getAscent(g, fm0);
            double descent = line.getDescent(g, fm0);
            y += ascent+descent;
        }
        // determine attributes at cursor position 
        //                        (the last position for empty textbox)
        int crspos = Math.min(Math.max(cursorPosition, 0),
                              Math.max(text.length()-1, 0));
        int k = text.getSectionIndexOfCharAt(crspos);
        MTextDocument.Section sec = text.getSection(k);
        if (cursorPosition != text.length() &&
            sec.getPosition() == crspos && k > 0) { // step back one section
            sec = text.getSection(--k);
        }
        MTextAttributes secattr = sec.getAttributes();

        // determine baseline for the cursor row, and set x1
        double ascent = (getLineCount() == 0)
                    ? fm0.getAscent() : getLine(cursorRow).getAscent(g, fm0);
        double x1 = p0.x+w;
        double y1 = p0.y+ascent+y;

        MTextAttributes attr = textAttributesAtCursor;
        FontMetrics fm;
        MFont deffnt = text.getDefaultFont();
        if (attr != null) {
            MFont mft = attr.getBaseFont();
            if (mft == null) {
                mft = deffnt;
            }
            int secl = secattr.getSubLevel();
            int l = attr.getSubLevel(); // new char will be at this level

            // NB: scale depends on attributes, not on secattr!
            double scale = attr.getScale();
            double ftsz = mft.getSizeDouble()*scale;
            Font ft = GraphicsUtil.scaleFont(mft.getAWTFont(), scale);
            // A cursor deeper in sub/superscript than its section shifts by the section's shift
            // plus attr dy times font size; for example, size 12 at scale 0.5 with dy 0.25 lifts
            // it by 1.5. An opposite or shallower level shifts relative to the previous
            // normal-level section; the same level uses the section's own shift and metrics.
            if (Math.abs(secl) < Math.abs(l)) {
                y1 -= text.getSectionShiftY(k) + attr.getDy()*ftsz;
                fm = g.getFontMetrics(ft);
            } else if (l == -secl ||
                       Math.abs(secl) > Math.abs(l)) {
                int k0 = getPreviousNormalTextSectionIndex();
                if (k0 >= 0) {
                    y1 -= text.getSectionShiftY(k0);
                }
                y1 -= attr.getDy()*ftsz;
                fm = g.getFontMetrics(ft);
            } else {
                fm = sec.getFontMetrics(g, deffnt);
                y1 -= text.getSectionShiftY(k);
            }
        } else {
            fm = sec.getFontMetrics(g, deffnt);
            y1 -= text.getSectionShiftY(k);
        }
        if (fm == null) {
            fm = fm0;
        }
        ascent = fm.getAscent();
        double descent = fm.getDescent();

        // The line spans from the descent below the shifted baseline to the ascent above it.
        g.drawLine(
                (int) Math.round(x1),
                (int) Math.round(y1+descent),
                (int) Math.round(x1),
                (int) Math.round(y1-ascent));
    }

    /**
     * Divides text into lines of length that fit to box width.
     * Modified fields are wrappedLines, cursorRow, cursorColumn,
     * selectionStartRow, selectionStartColumn, selectionEndRow,
     * selectionEndColumn, and currentWidth.
     */
    private void wrap(Graphics g, FontMetrics fm, 
            final DPoint3 p0, final DPoint3 p1, final double scale) {
        double rx = p1.x-p0.x, ry = p1.y-p0.y, rz = p1.z-p0.z;
        if (autoSize) {
            currentWidth = 0; // no wrapping
        } else {
            currentWidth = (int) Math.round(
                    Math.sqrt(rx*rx+ry*ry+rz*rz)/scale);
        }
        wrappedLines.clear();
        int i0 = 0;
        boolean needswrap = false;
        cursorRow = 0;
        // Fast path: splits only at newlines. As soon as a line is wider than the box (and
        // autoSize is off), it stops, and MTextBoxModule.wrap handles everything from i0 onward.
        for (int i = 0; i < text.length() && !needswrap; i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                MTextDocument.Portion s = text.getPortion(i0, i);
                int w = (int) Math.round(s.portionWidth(g, fm));
                if (w > currentWidth && !autoSize) {
                    needswrap = true;
                    // will need to restart wrapping
                } else {
                    if (w > currentWidth) {
                        currentWidth = w;
                    }
                    addLine(text.getPortion(i0, i+1));
                    i0 = i+1; // skip '\n'
                    // Assigns row and column to offsets that fall exactly at the start of the next
                    // line.
                    setRowAndColumn0(i0);
                }
            }
        }
        if (!needswrap) {
            MTextDocument.Portion s = text.getPortion(i0, text.length());
            if (s.length() != 0) {
                int w = (int) Math.round(s.portionWidth(g, fm));
                if (w > currentWidth && !autoSize) {
                    needswrap = true;
                } else {
                    if (w > currentWidth) {
                        currentWidth = w;
                    }
                    addLine(s);
                }
            }
        }
        if (needswrap) {
            MTextBoxModule.wrap(this, i0, g, fm);
        }
        // A text ending in '\n' gets an empty final row at its length, so a cursor after the last
        // newline has a row.
        if (text.endsWith('\n')) {
            addLine(text.getPortion(text.length(), text.length()));
        }
    }
    
    // If a string portion starts at position i, then compute the row and
    // column numbers for the positions corresponding to the start of this
    // portion.
    void setRowAndColumn0(int i) {
        // numlines is the index the next added line will have.
        int numlines = getLineCount();
        if (cursorPosition == i) {
            cursorRow = numlines;
            cursorColumn = 0;
        }
        if (getSelectionStartPos() == i) {
            selectionStartRow = numlines;
            selectionStartColumn = 0;
        }
        if (getSelectionEndPos() == i) {
            selectionEndRow = numlines;
            selectionEndColumn = 0;
        }
    }

    /**
     * Compute the row and column for the portion of this line affected
     * by the selection / cursor.
     */
    void addLine(MTextDocument.Portion s) {
        // Offsets from the line start to its end inclusive map to this row. An offset just after a
        // line's '\n' moves to column 0 of the next row; for example, "ab\n" with cursor 3 gives
        // row+1, column 0. A later line that starts at the same offset overwrites the earlier
        // match, so a break without a newline puts the offset at the start of the next row.
        int i0 = s.getStartPos();
        int numlines = getLineCount();
        if (cursorPosition >= i0 && cursorPosition <= s.getEndPos()) {
            cursorRow = numlines;
            cursorColumn = cursorPosition-i0;
            if (cursorColumn == s.length() && s.endsWith('\n')) {
                cursorColumn = 0;
                cursorRow++;
            }
        }
        if (getSelectionStartPos() >= i0 &&
            getSelectionStartPos() <= s.getEndPos()) {
            selectionStartRow = numlines;
            selectionStartColumn = getSelectionStartPos()-i0;
            if (selectionStartColumn == s.length() && s.endsWith('\n')) {
                selectionStartColumn = 0;
                selectionStartRow++;
            }
        }
        if (getSelectionEndPos() >= i0 &&
            getSelectionEndPos() <= s.getEndPos()) {
            selectionEndRow = numlines;
            selectionEndColumn = getSelectionEndPos()-i0;
            if (selectionEndColumn == s.length() && s.endsWith('\n')) {
                selectionEndColumn = 0;
                selectionEndRow++;
            }
        }
        wrappedLines.add(s);
    }

    /**
     * Determines the text position corresponding to the given point.
     *
     * @return text position
     */
    public int determinePosition(DPoint3 p, boolean allowExternalPoints) {
        return MTextBoxModule.determinePosition(this, p, allowExternalPoints);
    }


    /**
     * Returns the total height of the wrapped lines, or the height of one
     * default line if there are none.
     */
    private double getTextHeight(Graphics g, FontMetrics fm0) {
        // paint compares this sum with currentHeight when fitting the box to its text.
        int nlines = getLineCount();

        double h = 0;
        if (nlines == 0) {
            h = fm0.getAscent()+fm0.getDescent();
        } else {
            for (int i = 0; i < nlines; i++) {
                MTextDocument.Portion line = getLine(i);
                double ascent = line.getAscent(g, fm0);
                double descent = line.getDescent(g, fm0);
                h += ascent+descent;
            }
        }
        return h;
    }

    private void writeObject(ObjectOutputStream oos)
            throws IOException {

        // Rows, columns, wrapped lines and cursor attributes are not written; paint rebuilds the
        // lines and the row/column data.
        oos.writeByte(2); // version
        text.writeExternal(oos);
        oos.writeDouble(fontScale);

        oos.writeInt(cursorPosition);

        oos.writeInt(selectionStartPosition);
        oos.writeInt(selectionEndPosition);

        // Bit 1 holds autoSize; autoHeight is not saved.
        int f = 0;
        if (autoSize)
            f |= 1;

        oos.writeInt(f);
    }

    /**
     * Fields are read in the order writeObject wrote them; a stream of version 0 carries no
     * fontScale, so it is given FONT_DEFAULT_SCALE instead. Streams newer
     * than version 2 are rejected rather than misread.
     */
    private void readObject(ObjectInputStream ois)
            throws ClassNotFoundException, IOException {
        int version = ois.readByte();
        if (version > 2) {
            throw new IOException("Cannot deserialize text object with future version (" + version + ")");
        }
        // No default serialization runs, so every transient field starts at its default and the
        // document must be rebuilt from the stream. The cursor attributes stay null until the
        // cursor is next set.
        text = new MTextDocument();
        text.readExternal(ois);

        if (version > 0) {
            fontScale  = ois.readDouble();
        } else {
            fontScale = FONT_DEFAULT_SCALE;
        }

        cursorPosition = ois.readInt();

        selectionStartPosition = ois.readInt();
        selectionEndPosition = ois.readInt();
        
        // Versions 1 and 2 are read the same way, including the flags.
        int f = ois.readInt();
        autoSize = (f & 1) != 0;

        // Empty until the next paint runs wrap.
        wrappedLines = new ArrayList();
    }
}
