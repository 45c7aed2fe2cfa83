package beldetia.struc.graphics;

import beldetia.marvin.util.GraphicsUtil;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.StringTokenizer;

/**
 * Internal representation of a structured mixed-font-style text.
 *
 */
public class MTextDocument implements Externalizable, MTextAttributes.MFontCreator {

    /**
     * Section is a part of a piece of text, with homogenous set of attributes
     * and a (hopefully, non-zero) length.
     */
    public static class Section {

        private int position;
        private String text;
        private MTextAttributes attributes;
        private FontMetrics fontMetrics; // = null


        /**
         * Create new section.
         */
        public Section(int pos, String s) {
            this(pos, s, null);
        }


        /**
         * Create new section with specified attributes.
         */
        public Section(int pos, String s, MTextAttributes attr) {
            position = pos;
            text = s;
            fontMetrics = null;
            attributes = (attr != null) ? attr : MTextAttributes.DEFAULT;
        }


        /**
         * Copy-constructor.
         */
        public Section(Section sec) {
            position = sec.position;
            text = sec.text;
            // The cached metrics are shared with the source, while text and attributes are
            // references too.
            fontMetrics = sec.fontMetrics;
            attributes = sec.attributes;
        }


        /**
         * Get absolute position of section in the text's virtual flux.
         */
        public int getPosition() {
            return position;
        }


        /**
         * Get the section's text.
         */
        public String getString() {
            return text;
        }


        /**
         * Get a substring of the section's text.
         */
        public String substring(int start) {
            return text.substring(start);
        }


        /**
         * Get a substring of the section's text.
         */
        public String substring(int start, int end) {
            return text.substring(start, end);
        }


        /**
         * Get the section's length.
         */
        public int length() {
            return text.length();
        }


        /**
         * Get the section's attributes.
         */
        public MTextAttributes getAttributes() {
            return attributes;
        }


        /**
         * Obtain font metrics for the section, supplying <CODE>Graphics</CODE> context if neccessary.
         */
        public FontMetrics getFontMetrics(Graphics g, MFont deffnt) {
            // Metrics are recomputed and cached on every call with a Graphics; with null only the
            // cached value, possibly null, is returned.
            if (g != null) {
                // obtaining font metrics without the parent MTextDocument instance
                // is not possible: DEFAULT font cannot be resolved
                MTextAttributes attr = getAttributes();
                MFont mft = attr.getBaseFont();
                if (mft == null) {
                    mft = deffnt;
                }
                Font ft = GraphicsUtil.scaleFont(mft.getAWTFont(), attr.getScale());
                FontMetrics fm = g.getFontMetrics(ft);
                fontMetrics = fm;
                return fm;
            }
            return fontMetrics;
        }


        private void setAttributes(MTextAttributes attr) {
            attributes = attr;
            // Cached metrics depend on font and scale, so they are dropped whenever attributes
            // change.
            fontMetrics = null;
        }

    }


    /**
     * Represents a continuous portion of a MTextDocument.
     */
    public class Portion {

        private int startPosition;
        private int endPosition;


        public final int getStartPos() {
            return startPosition;
        }


        public final int getEndPos() {
            return endPosition;
        }


        public final int length() {
            return endPosition - startPosition;
        }


        public final double portionWidth(Graphics g, FontMetrics fm0) {
            return portionXAdvance(g, fm0, false);
        }


        public final double portionXAdvance(Graphics g, FontMetrics fm0) {
            return portionXAdvance(g, fm0, true);
        }


        public final double portionXAdvance(Graphics g, FontMetrics fm0, boolean lastxadv) {

            // sub-levelled subscript (denominator) dx may affect
            // following superscript (nominator) position; this array collects width values
            // for possible reference
            double[] sublevX = new double[256];

            // portion's start and end section numbers
            int startk = MTextDocument.this.getSectionIndexOfCharAt(startPosition);
            // endPosition may equal the document length, giving an index one past the last
            // section; later code checks against the section count before reading it.
            int endk = MTextDocument.this.getSectionIndexOfCharAt(endPosition);

            // substring in the starting section
            int i0 = startPosition - MTextDocument.this.getSectionPos(startk);
            FontMetrics fm = getFontMetrics(startk, g, fm0);

            if (startk == endk) {
                int i1 = endPosition - MTextDocument.this.getSectionPos(endk);
                Section sec = MTextDocument.this.getSection(startk);
                MTextAttributes secattr = sec.getAttributes();
                String s = sec.substring(i0, i1);
                double w = GraphicsUtil.doubleStringWidth(fm, s, g);
                // A single-section portion cannot switch sub-level, so no look-ahead reset is
                // needed; the section's dx is still added.
                return w + sec.getAttributes().getDx(); // no sub-level not needed
            }

            Section sec = MTextDocument.this.getSection(startk);
            MTextAttributes secattr = sec.getAttributes();

            // start-part of the 1st section
            String s = sec.substring(i0);

            // current sub-level
            int sublev = secattr.getSubLevel();

            // current horizontal coordinate
            double w = GraphicsUtil.doubleStringWidth(fm, s, g);
            MTextDocument.this.updateSubLevel(sublevX, w, startk);

            // inner sections: if any
            for (int k = startk + 1; k < endk; k++) {
                sec = MTextDocument.this.getSection(k);
                secattr = sec.getAttributes();

                int newsublev = secattr.getSubLevel();
                if (newsublev != 0 && newsublev == -sublev) {
                    // Entering the opposite script of the same level (denominator to nominator)
                    // restarts x where that level began rather than after the other script.
                    w = sublevX[Math.abs(sublev) - 1];
                }
                sublev = newsublev;

                s = sec.getString();
                fm = getFontMetrics(k, g, fm0);
                w += GraphicsUtil.doubleStringWidth(fm, s, g);
                w += sec.getAttributes().getDx();

                MTextDocument.this.updateSubLevel(sublevX, w, k);
            }

            // ending section: if any
            if (endk < MTextDocument.this.getSectionCount()) {
                sec = MTextDocument.this.getSection(endk);
                secattr = sec.getAttributes();

                i0 = endPosition - MTextDocument.this.getSectionPos(endk);

                // do not subtract sub-level if empty start-part is taken
                // except when lastxadv is true; then consider secattr, too
                int newsublev = secattr.getSubLevel();
                // An empty start-part of the ending section is skipped unless lastxadv, so a
                // portion ending at a section boundary neither resets x nor adds the next
                // section's dx.
                if (newsublev != 0 && newsublev == -sublev && (i0 != 0 || lastxadv)) {
                    w = sublevX[Math.abs(sublev) - 1];
                }
                sublev = newsublev;
                if (i0 != 0 || lastxadv) {
                    s = sec.substring(0, i0);
                    fm = getFontMetrics(endk, g, fm0);
                    w += GraphicsUtil.doubleStringWidth(fm, s, g);
                    w += sec.getAttributes().getDx();
                    MTextDocument.this.updateSubLevel(sublevX, w, endk);
                }
            }

            return w;
        }


        public final double getEndDx() {

            // section and dx of the ending section
            int endk = MTextDocument.this.getSectionIndexOfCharAt(endPosition);
            if (endk < MTextDocument.this.getSectionCount()) {
                int endi = MTextDocument.this.getSectionPos(endk);
                if (endPosition == endi) {
                    Section sec = MTextDocument.this.getSection(endk);
                    return sec.getAttributes().getDx();
                }
            }
            return 0.0;
        }


        public final double getAscent(Graphics g, FontMetrics fm0) {

            // special case when a single line-feed is written after the last character...
            if (startPosition == endPosition && startPosition == MTextDocument.this.docLength) {
                return fm0.getAscent();
            }

            int startk = MTextDocument.this.getSectionIndexOfCharAt(startPosition);
            int endk = MTextDocument.this.getSectionIndexOfCharAt(endPosition);

            Section sec = MTextDocument.this.getSection(startk);
            FontMetrics fm = getFontMetrics(startk, g, fm0);
            MTextAttributes secattr = sec.getAttributes();

            double dy = MTextDocument.this.sectionShiftY[startk];
            // sectionShiftY grows upward, so a raised section adds to the ascent and, below,
            // lowers the descent.
            double maxascent = fm.getAscent() + dy;

            if (startk < endk) {

                // inner sections
                for (int k = startk + 1; k < endk; k++) {
                    sec = MTextDocument.this.getSection(k);
                    fm = getFontMetrics(k, g, fm0);
                    secattr = sec.getAttributes();

                    dy = MTextDocument.this.sectionShiftY[k];
                    double ascent = fm.getAscent() + dy;
                    if (ascent > maxascent) {
                        maxascent = ascent;
                    }
                }

                // ending section
                if (endk < MTextDocument.this.getSectionCount()) {
                    int endi = MTextDocument.this.getSectionPos(endk);
                    // The ending section counts only if the portion includes at least one of its
                    // characters.
                    if (endPosition > endi) {
                        fm = getFontMetrics(endk, g, fm0);
                        secattr = MTextDocument.this.getSection(endk).getAttributes();

                        dy = MTextDocument.this.sectionShiftY[endk];
                        double ascent = fm.getAscent() + dy;
                        if (ascent > maxascent) {
                            maxascent = ascent;
                        }
                    }
                }
            }

            return maxascent;
        }


        public final double getDescent(Graphics g, FontMetrics fm0) {

            // special case when a single line-feed is written after the last character...
            if (startPosition == endPosition && startPosition == MTextDocument.this.docLength) {
                return fm0.getDescent();
            }

            int startk = MTextDocument.this.getSectionIndexOfCharAt(startPosition);
            int endk = MTextDocument.this.getSectionIndexOfCharAt(endPosition);

            Section sec = MTextDocument.this.getSection(startk);
            FontMetrics fm = getFontMetrics(startk, g, fm0);
            MTextAttributes secattr = sec.getAttributes();

            double dy = MTextDocument.this.sectionShiftY[startk];
            double maxdescent = fm.getDescent() - dy;

            if (startk < endk) {

                // inner sections
                for (int k = startk + 1; k < endk; k++) {
                    sec = MTextDocument.this.getSection(k);
                    fm = getFontMetrics(k, g, fm0);
                    secattr = sec.getAttributes();

                    dy = MTextDocument.this.sectionShiftY[k];
                    double descent = fm.getDescent() - dy;
                    if (descent > maxdescent) {
                        maxdescent = descent;
                    }
                }

                // ending section
                if (endk < MTextDocument.this.getSectionCount()) {
                    int endi = MTextDocument.this.getSectionPos(endk);
                    if (endPosition > endi) {
                        fm = getFontMetrics(endk, g, fm0);
                        secattr = MTextDocument.this.getSection(endk).getAttributes();

                        dy = MTextDocument.this.sectionShiftY[endk];
                        double descent = fm.getDescent() - dy;
                        if (descent > maxdescent) {
                            maxdescent = descent;
                        }
                    }
                }
            }

            return maxdescent;
        }


        public final Portion getPortion(int start, int end) {
            // Arguments are relative to this portion's start, and the result is a new portion of
            // the whole document.
            return new Portion(startPosition + start, startPosition + end);
        }


        public final String getPlainText() {
            return MTextDocument.this.substring(startPosition, endPosition);
        }


        public final String toString() {
            int start = getStartPos();
            int end = getEndPos();
            StringBuffer sb = new StringBuffer("MTextDocument$Portion[");
            // Shows the inclusive last index: a portion 3..6 exclusive prints as [3..5]; an empty
            // one prints as [].
            if (end == start + 1) {
                sb.append(start);
            } else if (end > start + 1) {
                sb.append(start);
                sb.append("..");
                sb.append(end - 1);
            }
            sb.append(']');
            return sb.toString();
        }


        public boolean endsWith(char c) {
            return endPosition > startPosition &&
                        MTextDocument.this.charAt(endPosition - 1) == c;
        }


        private Portion(int start, int end) {
            startPosition = start;
            endPosition = end;
        }


        private FontMetrics getFontMetrics(int k, Graphics g, FontMetrics fm0) {
            FontMetrics fm = MTextDocument.this.getSection(k).getFontMetrics(g, getDefaultFont());
            // Without a Graphics, a section with no cached metrics falls back to fm0.
            return (fm != null) ? fm : fm0;
        }

    }




    private static final long serialVersionUID = 6305880304790247656L;

    /*
     * Section indices are stored in a short array.
     */
    private static final int MAX_SECTIONS = 32766;


    private static final MFont FONT_DEFAULT = new MFont("SansSerif", Font.PLAIN, 10.0);
    private static final int FONT_DEFAULT_SIZE = 10;


    private MFont defaultFont;
    private int docLength;
    private String docText;
    private Section[] sections;
    private short[] charIndexToSectionIndex;


    /*
     * Accumulated vertical shift of each section relative to the base line.
     */
    private double[] sectionShiftY;


    public MTextDocument() {
        this("");
    }


    public MTextDocument(String s) {
        // setPlainText uses s.length(), so a null string throws here.
        setPlainText(s);
        defaultFont = FONT_DEFAULT;
    }


    public MTextDocument(MTextDocument d) {
        docLength = d.docLength;
        docText = d.docText;
        defaultFont = d.defaultFont; // "immutable object", can be reused
        sections = new Section[d.sections.length];
        // The copied references are replaced by section copies in the loop below, so the two
        // documents do not share sections.
        System.arraycopy(d.sections, 0, this.sections, 0, this.sections.length);
        for (int i = 0; i < sections.length; ++i) {
            sections[i] = new Section(d.sections[i]);
        }
        charIndexToSectionIndex = new short[d.charIndexToSectionIndex.length];
        System.arraycopy(d.charIndexToSectionIndex, 0, this.charIndexToSectionIndex, 0, this.charIndexToSectionIndex.length);
        sectionShiftY = new double[d.sectionShiftY.length];
        System.arraycopy(d.sectionShiftY, 0, this.sectionShiftY, 0, this.sectionShiftY.length);
    }


    public final String getPlainText() {
        if (docText == null) {
            StringBuffer sb = new StringBuffer();
            for (int k = 0; k < sections.length; k++) {
                sb.append(sections[k].getString());
            }
            docText = sb.toString();
        }
        return docText;
    }


    /**
     * Set the text to a fixed string (lose any previous content).
     */
    public void setPlainText(String s) {
        docText = s;
        sections = new Section[1];
        sections[0] = new Section(0, s);
        // Each character maps to section 0; Java already zeroes new arrays, so the loop below only
        // restates it.
        charIndexToSectionIndex = new short[s.length()];
        for (int i = 0; i < charIndexToSectionIndex.length; i++) {
            charIndexToSectionIndex[i] = (short)0;
        }
        sectionShiftY = new double[1];
        docLength = s.length();
    }


    /**
     * Length of the virtual flux of characters --- total string length.
     */
    public final int length() {
        return docLength;
    }


    /**
     * Get the character in the flux at specified index.
     */
    public final char charAt(int i) {
        // i must be below the document length; the end position has no cell in the index array.
        int k = charIndexToSectionIndex[i];
        String s = sections[k].getString();
        return s.charAt(i - sections[k].getPosition());
    }


    public boolean endsWith(char c) {
        return docLength != 0 && charAt(docLength - 1) == c;
    }


    /**
     * Get suffix of original text starting at <CODE>start</CODE> (inclusive).
     * @throws ArrayIndexOutOfBoundsException for invalid input parameter(s).
     */
    public final String substring(int start) {
        // The end position has no index cell, so it is handled before the array lookup.
        if (start == length()) {
            return "";
        }
        int startk = charIndexToSectionIndex[start];
        int i0 = sections[startk].getPosition();
        StringBuffer sb = new StringBuffer();
        sb.append(sections[startk].substring(start - i0));
        for (int k = startk + 1; k < sections.length; k++) {
            sb.append(sections[k].getString());
        }
        return sb.toString();
    }


    /**
     * Get substring of text starting at <CODE>start</CODE> (inclusive) and ending at <CODE>end</CODE> (exclusive).
     */
    public final String substring(int start, int end) {
        if (start < length()) {
            int startk = getSectionIndexOfCharAt(start);
            int endk = getSectionIndexOfCharAt(end);
            int i0 = getSectionPos(startk);
            int i1 = getSectionPos(endk);

            String s;
            StringBuffer sb = new StringBuffer();
            if (startk == endk) {
                s = sections[startk].getString();
                sb.append(s.substring(start - i0, end - i0));
            } else if (startk == endk - 1 && i1 == 0) {
                s = sections[startk].getString();
                sb.append(s.substring(start - i0));
            } else if (endk > startk) {
                s = sections[startk].getString();
                sb.append(s.substring(start - i0));
                for (int k = startk + 1; k < endk; k++) {
                    sb.append(sections[k].getString());
                }
                // endk equal to the section count means the range reaches the end and there is no
                // partial last section to add.
                if (endk < sections.length) {
                    s = sections[endk].getString();
                    sb.append(s.substring(0, end - sections[endk].getPosition()));
                }
            }
            return sb.toString();

        } else if (start == length() && end == start) {
            return "";
        } else {
            throw new ArrayIndexOutOfBoundsException(
                "invalid substring(" + start + ", " + end + ") call, text length is " + length());
        }
    }


    /**
     * Remove a section of text.
     */
    public final void remove(int start, int len) {

        int end = start + len;
        int startk = getSectionIndexOfCharAt(start);
        int endk = getSectionIndexOfCharAt(start + len);
        int i1 = start - getSectionPos(startk);
        int i2 = end - getSectionPos(endk);

        if (startk == endk) {
            deleteSubstringFromSection(startk, i1, i2);
        } else if (startk == endk - 1 && i2 == 0) {
            if (i1 == 0) {
                deleteSections(startk, startk + 1);
                joinSectionsIfPossible(startk - 1);
            } else {
                deleteSubstringFromSection(startk, i1, getSection(startk).length());
            }
        } else {
            int k0 = startk;
            deleteSubstringFromSection(endk, 0, i2);
            if (i1 == 0) {
                deleteSections(k0, endk);
                // With the start section gone too, the section before it is now the one that may
                // join the remainder of endk.
                k0--; // text from k0 should be appended to text from k0+2 (or k0+1)
            } else {
                deleteSections(k0 + 1, endk);
                deleteSubstringFromSection(k0, i1, getSection(k0).length());
            }
            joinSectionsIfPossible(k0);
        }

        // Removing everything may leave no sections; the document is reset to one empty default
        // section to keep at least one.
        if (sections.length == 0) {
            setPlainText("");
        }
        // Cached plain text is dropped after any removal.
        docText = null;
    }


    /**
     * Append some text.
     * @param attr - text attributes; <CODE>null</CODE> for inheritance.
     */
    public final void append(String s, MTextAttributes attr) {
        if (s.length() == 0) {
            return;
        }
        int k = sections.length - 1;
        Section last = sections[k];
        // Non-null attributes that differ from the last section start a new section; null or
        // matching attributes extend the last one.
        if (last.length() != 0 && attr != null && !last.getAttributes().equalsNext(attr)) {

            // new attributes requested --- create new section then
            addSection(s, attr);

        } else {

            // just append to the last section
            if (last.length() == 0 && attr != null) {
                last.setAttributes(attr);
                updateShiftY(); // misc. section attributes changed
            }
            replaceSectionContent(k, last.getString() + s);
            docText = null;    // clear

        }
    }


    /**
     * Insert a piece of text.
     */
    public final void insert(int i, String s, MTextAttributes attr) {
        if (s.length() == 0) {
            return;
        }

        if (i == length()) {
            // plain appending
            append(s, attr);

        } else {

            int k = getSectionIndexOfCharAt(i);
            int i1 = i - getSectionPos(k);
            Section sec = getSection(k);
            MTextAttributes secattr = sec.getAttributes();
            String s1 = sec.substring(0, i1);
            String s2 = sec.substring(i1);

            // Attributes compared with equals at a section start and with equalsNext inside one,
            // since the text before i1 decides what continues.
            if (attr == null || ((i1 == 0) && secattr.equals(attr))
                        || ((i1 != 0) && secattr.equalsNext(attr))) {
                // just insert into the section (with the same attributes)
                replaceSectionContent(k, s1 + s + s2);
            } else if (k == sections.length - 1) {

                // insert into the last section, new attributes
                if (i1 != 0) {
                    // attributes "split"
                    replaceSectionContent(k, s1);
                    addSection(s, attr);
                } else {
                    // content replaced, but attributes remain the same
                    replaceSectionContent(k, s);
                    sec.setAttributes(attr);
                    joinSectionsIfPossible(k - 1);
                }

                if (s2.length() != 0) {
                    addSection(s2, secattr);
                }

            } else {
                // insert in the middle

                if (i1 != 0) {
                    // put new text to a new section sec within: s1 (k), s (sec), and s2 (newsec)
                    replaceSectionContent(k, s1);
                    insertSection(k + 1, s, attr);
                    if (s2.length() != 0) {
                        // The trailing part gets the "next" form of the original attributes, as a
                        // split would give it.
                        insertSection(k + 2, s2, secattr.createNext());
                    }

                    int subl = attr.getSubLevel();
                    int prevsubl = secattr.getSubLevel();
                    // Inserting the opposite script of the same level (for example -1 into +1)
                    // flips the following script part so it stays paired with the new one.
                    if (subl == -prevsubl) {
                        invertScript(k + 2, prevsubl);
                        joinSectionsIfPossible(k + 1); // in case inverted section(s) join(s) the previous
                    }

                } else {
                    // insert at the beginning of section k, replace the whole section content
                    replaceSectionContent(k, s);
                    sec.setAttributes(attr);
                    if (s2.length() != 0) {
                        insertSection(k + 1, s2, secattr);
                    }

                    int subl = attr.getSubLevel();
                    int prevsubl = secattr.getSubLevel();
                    if (subl == -prevsubl) {
                        invertScript(k + 1, prevsubl);
                        joinSectionsIfPossible(k); // in case inverted section(s) join(s) the previous
                    }

                    // previous section could grow and join this one if the same attributes are supplied
                    joinSectionsIfPossible(k - 1);
                }
            }

            docText = null;
        }
    }


    private void invertScript(int k, int origsubl) {
        int subl = -origsubl; // this will be the new sub-level
        // Only sections at exactly origsubl are flipped; deeper ones inside the script keep their
        // level.
        int end = findScriptLastSectionIndex(k, origsubl);
        for (int kk = k; kk <= end; kk++) {
            Section seckk = getSection(kk);
            MTextAttributes aa = seckk.getAttributes();
            if (aa.getSubLevel() == origsubl) {
                aa = new MTextAttributes(aa.getSet(), subl,
                                            aa.getForeground(),
                                            aa.getBaseFont(),
                                            aa.getScale(),
                                            aa.getDx(),
                                            aa.getDy());
                seckk.setAttributes(aa);
            }
        }
    }


    /**
     * Replace a piece of text with a new one.
     */
    public final void replace(int start, int len, String s) {
        if (s.length() == 0) {
            remove(start, len);
        } else {

            int end = start + len;
            int startk = getSectionIndexOfCharAt(start);
            int endk = getSectionIndexOfCharAt(start + len);
            int i1 = start - getSectionPos(startk);
            int i2 = end - getSectionPos(endk);
            Section sec = getSection(startk);
            String s1 = sec.substring(0, i1);

            if (startk == endk) {
                // replace: <s1><middle><right>
                String s2 = sec.substring(i2);
                replaceSectionContent(startk, s1 + s + s2);
            } else if (startk == endk - 1 && i2 == 0) {
                // in case endk is the dummy section
                replaceSectionContent(startk, s1 + s);
            } else {
                // replace: <s1><s2><middle><right>
                deleteSubstringFromSection(endk, 0, i2); // delete right part
                deleteSections(startk + 1, endk);
                replaceSectionContent(startk, s1 + s);
                joinSectionsIfPossible(startk);
            }
            docText = null;

        }
    }


    public final MTextAttributes getAttributes(int start, int len, int set0) {
        int startk = getSectionIndexOfCharAt(start);
        int endk = getSectionIndexOfCharAt(start + len);

        // do not make "compatible" with section that is out of the range
        if (start + len == docLength
                || (endk < getSectionCount() && getSection(endk).getPosition() == start + len)) {
            endk--;
        }

        MTextAttributes attr0 = getSection(startk).getAttributes();
        attr0 = attr0.getCompatibleAttributes(attr0, defaultFont, this, set0);
        for (int k = startk + 1; k <= endk; k++) {
            MTextAttributes attr = getSection(k).getAttributes();
            attr0 = attr0.getCompatibleAttributes(attr, defaultFont, this, set0);
            // The accumulated set from each step is passed on, so compatibility narrows across the
            // whole range.
            set0 = attr0.getSet();
        }
        return attr0;
    }


    public final boolean isFontDefaultInRange(int start, int len) {
        int startk = getSectionIndexOfCharAt(start);
        int endk = getSectionIndexOfCharAt(start + len);

        // do not check the section that is out of the range
        if (start + len == docLength
                || (endk < getSectionCount() && getSection(endk).getPosition() == start + len)) {
            endk--;
        }

        for (int k = startk; k <= endk; k++) {
            MTextAttributes attr = getSection(k).getAttributes();
            if (!attr.isFontDefault(getDefaultFont())) {
                return false;
            }
        }
        return true;
    }


    public final boolean isFontRegularInRange(int start, int len) {
        int startk = getSectionIndexOfCharAt(start);
        int endk = getSectionIndexOfCharAt(start + len);

        // do not check the section that is out of the range
        if (start + len == docLength
                || (endk < getSectionCount() && getSection(endk).getPosition() == start + len)) {
            endk--;
        }

        for (int k = startk; k <= endk; k++) {
            MTextAttributes attr = getSection(k).getAttributes();
            if (!attr.isFontRegular()) {
                return false;
            }
        }
        return true;
    }


    /**
     * Set the attributes of <CODE>len</CODE> chracters of the text, starting at position <CODE>start</CODE>.
     * Beyond the range, however, the attributes could propagate (see <CODE>SET_AUTOEXTEND</CODE>).
     */
    public final void setAttributes(int start, int len, MTextAttributes attr) {
        if (len == 0) {
            return;
        }

        // Read before any split, since splitting changes the sections the range covers.
        MTextAttributes origAttr = getAttributes(start, len, 0);

        int startk = getSectionIndexOfCharAt(start);
        int endk = getSectionIndexOfCharAt(start + len);

        Section sec = getSection(startk);
        MTextAttributes secattr = sec.getAttributes();
        int i0 = sec.getPosition();

        if (!secattr.isCompatible(attr, origAttr, defaultFont)) {
            MTextAttributes newattr = secattr.createCompatible(attr, origAttr, defaultFont, this);
            if (startk == endk) {
                // split the section into 2 + attributes

                if (i0 == start) {

                    // the range starts at the beginning of the section
                    splitSection(startk, start + len - i0);
                    // Split at the range end; the head is exactly the range and takes the new
                    // attributes, the tail keeps the "next" form of the old ones.
                    getSection(startk).attributes = newattr;
                    updateShiftY(); // misc. section attributes changed
                    return;

                } else {
                    // split this section into 3 + attributes
                    splitSection(startk, start - i0);
                    splitSection(startk + 1, len);
                    // Bit 0x200 marks automatic extension; without it the new attributes are taken
                    // in their "next" form.
                    if ((attr.getSet() & 0x200) == 0) {
                        newattr = newattr.createNext();   // no autoextension
                    }
                    getSection(startk + 1).attributes = newattr;
                    updateShiftY(); // misc. section attributes changed
                    return;
                }

            } else if (i0 == start) {

                // the range starts at the beginning of the section:
                // only the attributes are replaced
                sec.attributes = newattr;

            } else {
                // split this section into 2 + attributes
                splitSection(startk, start - i0);
                if ((attr.getSet() & 0x200) == 0) {
                    newattr = newattr.createNext();   // no autoextension
                }
                getSection(startk + 1).attributes = newattr;
                // After splitting, the range begins in the new section, and every later index has
                // moved up by one.
                startk++;
                endk++;
            }
        }

        MTextAttributes attrnext = attr.createNext();
        for (int k = startk + 1; k < endk; k++) {
            sec = getSection(k);
            secattr = sec.getAttributes();
            if (!secattr.isCompatible(attr, origAttr, defaultFont)) {
                sec.attributes = secattr.createCompatible(attrnext, origAttr, defaultFont, this);
            }
        }

        if (endk < getSectionCount()) {
            sec = getSection(endk);
            i0 = sec.getPosition();
            // The range ends inside this section, so it is split and only the head is updated; the
            // tail gets the "next" form.
            if (i0 < start + len) {
                // the attributes entirely covering this whole (former) section
                // is updated, the *attributes* of its second part may change, nonetheless
                secattr = sec.getAttributes();
                splitSection(endk, start + len - i0);
                MTextAttributes newattr = secattr.createCompatible(attrnext, origAttr, defaultFont, this);
                getSection(endk).attributes = newattr.createNext();
            }
        }

        // Edits can leave neighbours with equal attributes; joining restores the rule that
        // adjacent sections differ.
        joinSectionsIfPossible(startk, endk);
        updateShiftY(); // misc. section attributes changed
    }


    public final Portion getPortion(int start, int end) {
        return new Portion(start, end);
    }


    public MFont getDefaultFont() {
        return defaultFont;
    }


    public void setDefaultFont(MFont f) {
        defaultFont = f;
        // all font attributes with unmodified base should be updated (if inherited)
        for (int i = 0; i < getSectionCount(); i++) {
            Section sec = getSection(i);
            MTextAttributes a = sec.getAttributes();
            MFont basefnt = a.getBaseFont();
            // Only sections with an explicit base font are rebuilt; a null base already follows
            // the default font.
            if (basefnt != null) {
                MFont fnt = getAttrFont(a);
                if (!fnt.equals(basefnt)) {
                    sec.setAttributes(new MTextAttributes(a.getSet(), a.getSubLevel(),
                                a.getForeground(), fnt, a.getScale(),
                                a.getDx(), a.getDy()));
                }
            }
        }
    }


    public final int getSectionCount() {
        return sections.length;
    }


    public final int getSectionIndexOfCharAt(int i) {
        if (i == length()) {
            // The document end maps to the section count (one past the last), except in the empty
            // document where it is section 0.
            return (i != 0) ? getSectionCount() : 0;
        }
        return charIndexToSectionIndex[i];
    }


    public final Section getSection(int k) {
        return sections[k];
    }


    public final double getSectionShiftY(int k) {
        return sectionShiftY[k];
    }


    /**
     * Find index of the last section in the script.
     */
    public final int findScriptLastSectionIndex(int k, int subl) {
        int l;
        --k;
        do {
            k++;
            MTextAttributes attr = getSection(k).getAttributes();
            l = attr.getSubLevel();
        } while ((l == subl || Math.abs(l) > Math.abs(subl))
                && k < getSectionCount() - 1);
        // If the loop stopped at the last section it may still belong to the script, so it is
        // included only when its level matches.
        return (l == subl || Math.abs(l) > Math.abs(subl)) ? k : k - 1;
    }


    /**
     * Get number of scripts before (not including) the character at flux position i1,
     * having the same nominator/denominator subLevel.
     *
     * @param i1 index of the character.
     * @param subl sub-level.
     */
    public final int getScriptCount(int i1, int subl) {
        int k0, k1;
        MTextAttributes attr;
        int l;
        // A position at the document end has no index cell and is taken as the last section.
        if (i1 == charIndexToSectionIndex.length) {
            // at the document end, this is OK, just consider the "superficial" sub-levels
            k1 = getSectionCount() - 1;
            k0 = k1;
            attr = getSection(k1).getAttributes();
            l = attr.getSubLevel();
        } else {
            k1 = charIndexToSectionIndex[i1];
            k0 = k1;
            attr = getSection(k1).getAttributes();
            l = attr.getSubLevel();
            if (k1 >= 0 && Math.abs(l) < Math.abs(subl) && k0 > 0) {
                --k0;
            }
        }

        // if the section is of lower level, return zero unless the current position
        // is at the very beginning of this section and the previous section is a script
        if (Math.abs(l) < Math.abs(subl)) {
            Section sec = getSection(k1);
            int secpos = sec.getPosition();
            // A shallower section counts only when the position is its very start and the section
            // before is a script.
            if (i1 != secpos) {
                return 0;
            }
            if (k1 > 0) {
                int ll = getSection(k1 - 1).getAttributes().getSubLevel();
                if (Math.abs(ll) < Math.abs(subl)) {
                    return 0;
                }
            }
        }

        // Walks back to the first section shallower than subl; counting starts right after it.
        for (; k0 >= 0; --k0) {
            attr = getSection(k0).getAttributes();
            l = attr.getSubLevel();
            if (Math.abs(l) < Math.abs(subl)) {
                break;
            }
        }

        // now count the scripts with the same sub-level
        int n = 0;
        for (int k = k0 + 1; k < getSectionCount(); k++) {
            attr = getSection(k).getAttributes();
            l = attr.getSubLevel();
            if (l == subl) {
                n++;
                int lastk = findScriptLastSectionIndex(k, l);
                // Jumps over the whole script so its inner sections are not counted again.
                k = lastk;  // skip inside the script
            } else if (Math.abs(l) < Math.abs(subl)) {
                break;
            }
        }
        return n;
    }


    /**
     * Get "overridden" font instance for specified attributes.
     */
    public MFont getAttrFont(MTextAttributes attr) {
        MFont deffnt = defaultFont;
        if (attr == null) {
            return deffnt;
        }
        int set = attr.getSet();
        MFont basefnt = attr.getBaseFont();

        if (basefnt == null) {
            return deffnt;
        }
        // Bit 4 takes the base font whole; otherwise bits 0x8, 0x10, 0x20 and 0x40 choose family,
        // size, bold and italic each from the base or the default font.
        if ((set & 4) != 0) {
            return basefnt;
        } else {
            String name;
            double size;
            int style = 0;

            // each property comes from the base font if set, otherwise from the default font
            name = (((set & 8) != 0) ? basefnt : deffnt).getFamily();
            size = (((set & 0x10) != 0) ? basefnt : deffnt).getSizeDouble();
            if ((((set & 0x20) != 0) ? basefnt : deffnt).isBold()) {
                style |= Font.BOLD;
            }
            if ((((set & 0x40) != 0) ? basefnt : deffnt).isItalic()) {
                style |= Font.ITALIC;
            }
            // An equal font already used by a section is reused rather than creating a new
            // instance.
            return reuseFont(name, style, size);
        }
    }


    /**
     * Get encoded document attributes string.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // default font
        if (defaultFont != FONT_DEFAULT) {
            sb.append("{D font=");
            sb.append(defaultFont.getFamily());
            sb.append(",size=");
            double size = defaultFont.getSizeDouble();
            sb.append(MFont.sizeToString(size));
            if (defaultFont.isBold()) {
                sb.append(",bold");
            }
            if (defaultFont.isItalic()) {
                sb.append(",italic");
            }
            sb.append("}");
        }
        MTextAttributes prevattr = null;
        for (int k = 0; k < sections.length; k++) {
            Section sec = sections[k];

            // print attributes string when attributes change;
            // also, if the first section is not the default one, its attributes must be written
            MTextAttributes secattr = sec.getAttributes();
            // Attributes are written only where they change, and for the first section only when
            // not default, so reading back restores the same sections.
            if ((prevattr == null && !secattr.isDefault())
                    || (prevattr != null && !secattr.equals(prevattr))) {
                sb.append(secattr.encode(defaultFont, prevattr));
            }

            String str = sec.getString();
            for (int i = 0; i < str.length(); i++) {
                char c = str.charAt(i);
                // Backslash and an opening brace are escaped, since the reader treats them as an
                // escape and an attribute block.
                if (c == '\\') {
                    sb.append("\\\\");
                } else if (c == '{') {
                    sb.append("\\{");
                } else if (c != (c & 127)) {
                    sb.append("\\u");
                    // Non-ASCII characters become four hex digits; padding with "000" then taking
                    // the last four gives, for example, "00e9".
                    String s = "000" + Integer.toString(c, 16);
                    sb.append(s.substring(s.length() - 4));
                } else {
                    sb.append(c);
                }
            }

            prevattr = secattr;
        }

        return sb.toString();
    }


    /**
     * Initialize the document contents from an encoded string.
     */
    public void readFromString(String str) throws IllegalArgumentException {

        setPlainText("");
        StringBuffer sb = new StringBuffer();
        MTextAttributes secattr = MTextAttributes.DEFAULT;

        int i = 0;
        // Reset to the shared constant so toString only writes a default-font block when one was
        // read.
        defaultFont = FONT_DEFAULT;

        // **** DECODE CODE_DEFAULTATTR ****
        if (str.startsWith("{D ")) {
            int j = str.indexOf('}');
            StringTokenizer st = new StringTokenizer(str.substring(3, j), ",");
            String fontfamily = null;
            double size = 0.0;
            int style = 0;
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                if (s.startsWith("font=")) {
                    fontfamily = s.substring("font=".length());
                } else if (s.startsWith("size=")) {
                    try {
                        size = (Double.valueOf(s.substring("size=".length()))).doubleValue();
                    } catch (NumberFormatException ex) {
                        throw new IllegalArgumentException("Cannot read font size: " + s);
                    }
                } else if (s.equals("bold")) {
                    style |= Font.BOLD;
                } else if (s.equals("italic")) {
                    style |= Font.ITALIC;
                }
            }
            // Only a block with at least one property replaces the default; missing family or size
            // fall back to the default font's values.
            if (fontfamily != null || size != 0.0 || style != 0) {
                if (fontfamily == null) {
                    fontfamily = FONT_DEFAULT.getFamily();
                }
                if (size == 0.0) {
                    size = FONT_DEFAULT.getSizeDouble();
                }
                defaultFont = new MFont(fontfamily, style, size);
            }
            // Parsing resumes after the closing brace; a block without one makes indexOf return -1
            // and substring throw.
            i = j + 1;
        }

        // **** DECODE SOURCE STRING CHARACTER BY CHARACTER ****
        for (; i < str.length(); ++i) {
            char c = str.charAt(i);

            // content-char
            if (c == '\\') {
                i++;   // skip the backslash
                c = str.charAt(i);
                // check Unicode preffix
                if (c == 'u') {
                    // A Unicode escape needs four hex digits; fewer before the end of the string
                    // make substring throw.
                    String s = str.substring(i + 1, i + 5);
                    try {
                        int hex = Integer.parseInt(s, 16);
                        c = (char)hex;
                        i += 4;   // skip the four hex digits
                    } catch (NumberFormatException ex) {
                        throw new IllegalArgumentException("Unicode escape is in bad format: \"" + s + "\"");
                    }
                }
                sb.append(c);

            } else if (c == '{') {

                // we should add previous section if any content is already found
                if (sb.length() != 0) {
                    // Section indices are stored as shorts, so the count is capped below the short
                    // range.
                    if (sections.length == MAX_SECTIONS) {
                        throw new IllegalArgumentException("Cannot add more than " + MAX_SECTIONS + " sections");
                    }
                    addSection(sb.toString(), secattr);
                    sb.setLength(0);
                }

                // extract encoded attributes and make current
                int j = str.indexOf('}', i + 1);
                // Attributes are decoded relative to the previous ones, matching how toString
                // writes only changes.
                secattr = secattr.decode(str.substring(i, j + 1), defaultFont, this);
                i = j;

            } else {
                // a simple charcter
                sb.append(c);
            }

        }

        // don't forget the last section
        if (sb.length() != 0) {
            if (sections.length == MAX_SECTIONS) {
                throw new IllegalArgumentException("Cannot add more than " + MAX_SECTIONS + " sections");
            }
            addSection(sb.toString(), secattr);
        }

    }


    public MFont reuseFont(String name, int style, double size) {
        for (int k = 0; k < sections.length; k++) {
            MFont f = sections[k].getAttributes().getBaseFont();
            if (f != null && f.getStyle() == style && f.getSizeDouble() == size && f.getFamily().equals(name)) {
                return f;
            }
        }
        return new MFont(name, style, size);
    }


    /**
     * Store the width of a subscript or superscript section for possible look-ahead.
     */
    void updateSubLevel(double[] sublevX, double x, int k) {
        Section sec = getSection(k);
        Section prevsec = (k > 0) ? getSection(k - 1) : null;
        int l = sec.getAttributes().getSubLevel();

        if (prevsec != null) {
            int prevl = prevsec.getAttributes().getSubLevel();
            // update all the levels between the previous and the current one
            double prevx = sublevX[Math.abs(prevl)];
            // Levels skipped when jumping from the previous level to a deeper one inherit the
            // previous level's x, so a later opposite script can find its start.
            for (int i = Math.abs(prevl) + 1; i < Math.abs(l); i++) {
                sublevX[i] = prevx;
            }
        }

        // Index is the absolute sub-level; both arrays here are 256 long, so levels must stay
        // below 256.
        sublevX[Math.abs(l)] = x;
    }


    // Externalizable interface


    /**
     * Externalizable.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String str = (String)in.readObject();
        try {
            readFromString(str);
        } catch (IllegalArgumentException ex) {
            // Parse errors are rethrown as IOException so deserialisation reports them through its
            // own exception type.
            throw new IOException(ex.toString());
        }
    }


    /**
     * Externalizable.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        // The object is serialised as its encoded string, read back with readFromString.
        String s = toString();
        out.writeObject(s);
    }


    // private and protected methods
    // =======================================================================
    /**
     * Get absolute position of kth section (end position for a dummy section) in the text's virtual flux.
     */
    private final int getSectionPos(int k) {
        return (k == getSectionCount()) ? length() : sections[k].getPosition();
    }


    /**
     * Delete sections in range [startk..endk-1].
     */
    private void deleteSections(int startk, int endk) {
        // endk may equal the section count; getSectionPos then returns the document length so the
        // deleted range reaches the end.
        int dnsecs = endk - startk; // number of sections to remove
        if (dnsecs > 0) {
            int starti = getSectionPos(startk);
            int endi = getSectionPos(endk);

            int dnchars = endi - starti; // number of characters deleted from the text

            Section[] newsections = new Section[sections.length - dnsecs];
            System.arraycopy(sections, 0, newsections, 0, startk);
            // Later sections close the gap, then their positions are lowered by the removed
            // character count.
            System.arraycopy(sections, endk, newsections, startk, newsections.length - startk);
            for (int k = startk; k < newsections.length; ++k) {
                newsections[k].position -= dnchars;
            }
            sections = newsections;

            // update char_index_to_section_index[]
            short[] tmpcs = new short[charIndexToSectionIndex.length - dnchars];
            System.arraycopy(charIndexToSectionIndex, 0, tmpcs, 0, starti);
            for (int i = starti; i < tmpcs.length; ++i) {
                // Characters after the gap point to sections whose index dropped by dnsecs.
                tmpcs[i] = (short)(charIndexToSectionIndex[i + dnchars] - dnsecs);
            }
            charIndexToSectionIndex = tmpcs;

            docLength -= dnchars;
            docText = null;

            updateShiftY(); // misc. section attributes changed
        }
    }


    /**
     * Replace content of the section k with specified string.
     * This is a modification of string mutation without any impact on attributes ---
     * abrupt variations of ownership/formatting may occur.
     */
    private void replaceSectionContent(int k, String s) {
        // An emptied section is removed rather than kept empty, so section lengths stay non-zero
        // except in the single-section empty document.
        if (s.length() == 0) {
            deleteSections(k, k + 1);
            if (sections.length == 0) {
                // special case: all sections were deleted with droppage of the default attributes!
                setPlainText("");
            }

        } else {
            Section sec = sections[k];
            int i0 = sec.getPosition();
            String olds = sec.getString();
            int dnchars = s.length() - olds.length(); // number of added chars

            sec.text = s;

            // append new index cell(s)
            short[] tmpcs = new short[charIndexToSectionIndex.length + dnchars];
            // Index cells up to the shorter of old and new length keep their value k; the tail of
            // the old index after this section is moved to follow the new text.
            int i1 = i0 + Math.min(s.length(), olds.length());
            System.arraycopy(charIndexToSectionIndex, 0, tmpcs, 0, i1);
            System.arraycopy(charIndexToSectionIndex, i0 + olds.length(),
                             tmpcs, i0 + s.length(),
                             tmpcs.length - i0 - s.length());
            // Only a longer string leaves new cells between the kept prefix and the moved tail;
            // these get index k.
            if (s.length() > olds.length()) {
                for (int j = olds.length(); j < s.length(); ++j) {
                    tmpcs[i0 + j] = (short)k;
                }
            }
            charIndexToSectionIndex = tmpcs;

            for (++k; k < sections.length; ++k) {
                sections[k].position += dnchars;
            }
            docLength += dnchars;
        }
    }


    /**
     * Delete part of the section k (start at [0..), up to sections(k).length();
     * therefore, it is not a complete delete!!!
     */
    private void deleteSubstringFromSection(int k, int start, int end) {
        // endk can equal the section count when a range ends at the document end; a zero-length
        // delete there would otherwise read past the array.
        if (k == sections.length && start == 0 && start == end) {
            // special case: zero length on the "bogus" tail section
            return;
        }

        Section sec = sections[k];
        String s = sec.getString();
        int i0 = sec.getPosition();
        int starti = i0 + start;
        int endi = i0 + end;
        int dnchars = end - start;

        // delete substring in the section
        sec.text = s.substring(0, start) + s.substring(end);

        // adjust char_index_to_section_index to delete characters
        short[] tmpcs = new short[charIndexToSectionIndex.length - dnchars];
        System.arraycopy(charIndexToSectionIndex, 0, tmpcs, 0, starti);
        System.arraycopy(charIndexToSectionIndex, endi,
                         tmpcs, starti, tmpcs.length - starti);
        charIndexToSectionIndex = tmpcs;

        for (++k; k < sections.length; ++k) {
            sections[k].position -= dnchars;
        }
        docLength -= dnchars;
    }


    /**
     * Join suitable(if any) sections in a range (startk..endk)
     */
    private void joinSectionsIfPossible(int startk, int endk) {
        // Walks backwards so removing section k+1 never shifts the indices still to be visited; it
        // starts at endk-1 and also tries startk-1 against startk.
        for (int k = endk - 1; k >= startk - 1; --k) {
            joinSectionsIfPossible(k);
        }
    }


    /**
     * Join the sections k0 and k0+1 if the have "equal" attributes and
     * continous positions.
     */
    private void joinSectionsIfPossible(int k0) {
        // Out-of-range and last-section indices are ignored, so callers may pass k-1 for k = 0 or
        // the final index without a check.
        if (k0 < 0 || k0 >= sections.length - 1) {
            return;
        }
        Section sec = sections[k0];
        Section next = sections[k0 + 1];
        if (sec.getAttributes().equalsNext(next.getAttributes())) {

            // join section "#k+1" to the end of section "#k" ...
            // and forget about section "#k+1"
            int n1 = sec.text.length();
            // First character index of the absorbed section; every character from here on now maps
            // to one section lower.
            int i0 = getSectionPos(k0) + n1;

            sec.text = sec.text + next.text;

            // delete section "#k+1"
            Section[] newsections = new Section[sections.length - 1];
            System.arraycopy(sections, 0, newsections, 0, k0 + 1);
            System.arraycopy(sections, k0 + 2, newsections, k0 + 1, newsections.length - k0 - 1);
            sections = newsections;

            // adjust charIndexToSectionIndex to affect the characters concerned
            // by the joinage
            for (int i = i0; i < charIndexToSectionIndex.length; ++i) {
                // Decrements all later cells too, since every section after the removed one moves
                // down by one index.
                --charIndexToSectionIndex[i];
            }

            updateShiftY(); // misc. section attributes changed
        }
    }


    /**
     * Split section #k0 at position i0.
     */
    private void splitSection(int k0, int i0) {
        Section sec = sections[k0];
        int secpos = sec.getPosition();
        MTextAttributes secattr = sec.getAttributes();
        Section[] newsections = new Section[sections.length + 1];
        System.arraycopy(sections, 0, newsections, 0, k0);
        // Leaves slots k0 and k0+1 empty; they are filled with the two halves just below.
        System.arraycopy(sections, k0 + 1, newsections, k0 + 2, newsections.length - k0 - 2);
        newsections[k0] = new Section(secpos, sec.substring(0, i0), secattr);
        // The tail half gets the "next" form of the attributes, so it may differ from the head; a
        // caller that wants the same attributes must reset them.
        secattr = secattr.createNext();
        newsections[k0 + 1] = new Section(secpos + i0, sec.substring(i0), secattr);
        sections = newsections;

        // Every character from the split point onward now belongs to a section one index higher,
        // including all later sections.
        for (int i = secpos + i0; i < charIndexToSectionIndex.length; ++i) {
            ++charIndexToSectionIndex[i];
        }

        updateShiftY(); // misc. section attributes changed
    }


    /**
     * Add a new section with specified string and attributes.
     */
    private void addSection(String s, MTextAttributes attr) {
        int k = sections.length - 1; // >= 0;
        int dnchars = s.length();

        // An empty last section exists only in the empty document; reusing it keeps exactly one
        // section rather than leaving an empty one in front.
        if (sections[k].length() == 0) {
            // the last section is empty: re-use it
            Section sec = sections[k];
            sec.text = s;
            sec.setAttributes(attr);

        } else {

            // append a new section
            ++k;

            Section[] tmp = new Section[this.sections.length + 1];
            System.arraycopy(this.sections, 0, tmp, 0, this.sections.length);
            this.sections = tmp;
            // A new section starts at the current document length, before docLength is increased
            // below.
            sections[k] = new Section(docLength, s, attr);
        }

        // append new index cell(s)
        short[] tmpcs = new short[charIndexToSectionIndex.length + dnchars];
        System.arraycopy(charIndexToSectionIndex, 0, tmpcs, 0, charIndexToSectionIndex.length);
        for (int i = charIndexToSectionIndex.length; i < tmpcs.length; ++i) {
            tmpcs[i] = (short)k;
        }
        charIndexToSectionIndex = tmpcs;

        docLength += dnchars;
        docText = null; // clear
        updateShiftY(); // misc. section attributes changed
    }


    /**
     * Insert a new section with specified string and attributes at the section position k0.
     */
    private void insertSection(int k0, String s, MTextAttributes attr) {
        // k0 must be an existing section; the new one takes its position and every section from k0
        // moves right by the inserted length.
        Section old = sections[k0];
        int pos = old.getPosition();
        int dnchars = s.length();

        Section[] tmp = new Section[sections.length + 1];
        System.arraycopy(sections, 0, tmp, 0, k0);
        System.arraycopy(sections, k0, tmp, k0 + 1, tmp.length - k0 - 1);
        tmp[k0] = new Section(pos, s, attr);
        for (int k = k0 + 1; k < tmp.length; k++) {
            tmp[k].position += dnchars;
        }
        sections = tmp;

        // adjust char_index_to_section_index[]: replace values for inner text part,
        // keeping same values for initial and final text parts
        short[] tmpcs = new short[charIndexToSectionIndex.length + dnchars];
        System.arraycopy(charIndexToSectionIndex, 0, tmpcs, 0, pos);
        for (int i = pos; i < pos + dnchars; ++i) {
            tmpcs[i] = (short)k0; // the newly inserted section
        }
        for (int i = pos + dnchars; i < tmpcs.length; ++i) {
            // Both the characters and the section numbers after the inserted text shift: positions
            // by dnchars, indices by one.
            tmpcs[i] = (short)(charIndexToSectionIndex[i - dnchars] + 1);
        }
        charIndexToSectionIndex = tmpcs;

        docLength += dnchars;
        docText = null;
        updateShiftY(); // misc. section attributes changed
    }


    /**
     * Recompute the Y-shift of each section.
     */
    private void updateShiftY() {
        // Sized to the section count; a stale array of another length would index past the end
        // once sections are added, so it is reallocated before the pass.
        if (sectionShiftY.length != sections.length) {
            sectionShiftY = new double[sections.length];
        }

        // Sub-levels may be negative; masking with 255 maps -1 to 255, -2 to 254, so both signs
        // share one 256-slot table without a sign check.
        double[] sumdy = new double[256]; // indexed by sub-level (subl & 255)
        int[] lastpos = new int[256];
        for (int i = 0; i < lastpos.length; i++) {
            lastpos[i] = -1;
        }

        int prevsubl = 0;
        for (int k = 0; k < sections.length; ++k) {
            Section sec = sections[k];
            MTextAttributes attr = sec.getAttributes();
            MFont mft = attr.getBaseFont();
            if (mft == null) {
                mft = defaultFont;
            }

            int subl = attr.getSubLevel();
            int i = subl & 255;

            double ftsz = mft.getSizeDouble() * attr.getScale();
            double dy = attr.getDy() * ftsz;

            // Going one level deeper starts from the parent's accumulated shift; for example a
            // parent at 0 with dy 0.3 on a 10-point font gives 3.0 for the new level.
            if (Math.abs(subl) > Math.abs(prevsubl)) {
                sumdy[i] = sumdy[prevsubl & 255] + dy;
            } else if (subl != 0 && subl == -prevsubl) {
                // A swap from a script to its opposite (for example +2 to -2) restarts from the
                // shared parent level, abspl, rather than from the sibling just left.
                int abspl = (subl > 0) ? subl - 1 : -subl - 1;
                // The parent is whichever of +abspl or -abspl was seen last; lastpos starts at -1
                // so an unseen level never wins over a seen one.
                int parentl = (lastpos[abspl] > lastpos[-abspl & 255]) ? abspl : -abspl;
                sumdy[i] = sumdy[parentl & 255] + dy;
            } else {
                // Same level or returning to a shallower one keeps accumulating on that level's
                // own running sum.
                sumdy[i] += dy;
            }

            sectionShiftY[k] = sumdy[i];
            prevsubl = subl;
            // Recorded after use so the next section's parent lookup sees this section as the
            // latest at its level.
            lastpos[subl & 255] = k;
        }
    }

}
