/*
 * Edits, line-wraps and navigates the text of an MTextBox through static helpers that read and
 * update the box's fields directly. wrap splits the document into lines no wider than currentWidth
 * and passes each to addLine. The cursor methods then move through those lines using each line's
 * length and cursorColumn. Every editing method sets autoHeight after it changes the text.
 * determinePosition maps a point in the box's plane into layout units, and determinePosition0 then
 * maps that to a character index through the wrapped lines.
 */
package beldetia.struc.graphics;

import beldetia.struc.DPoint3;

import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * A package private helper class for text box manipulation.
 * 
 * @see beldetia.struc.graphics.MTextDocument
 * @see beldetia.struc.graphics.MTextAttributes
 * @see beldetia.struc.graphics.MTextBox
 */

class MTextBoxModule {
	
	/**
	 * Breaks after each newline. When the portion from start through i grows wider than
	 * currentWidth, it breaks after a whitespace at i, else after the last earlier space, else
	 * before character i. For example, with "ab cd" overflowing at 'd', the line "ab " is added
	 * and start moves to 'c'.
	 */
	static void wrap(MTextBox tbox, int start, Graphics g, FontMetrics fm) {
		MTextDocument text = tbox.getTextDocument();
		MTextDocument.Portion spacePortion = null;
		int spaceNext = -1;
		for (int i = start; i < text.length(); i++) {
			char ch = text.charAt(i);
			MTextDocument.Portion portion = text.getPortion(start, i + 1);
			if (ch == '\n') {
				tbox.addLine(portion);
				start = i + 1;
				spacePortion = null;
			} else if (portion.portionWidth(g, fm) > tbox.currentWidth) {
				// An overflowing space or tab stays at the end of the current line instead of
				// starting the next one.
				if (ch == ' ' || ch == '\t') {
					tbox.addLine(portion);
					start = i + 1;
					spacePortion = null;
				} else {
					if (spacePortion != null) {
						tbox.addLine(spacePortion);
						// The loop index is not rewound: the characters after the saved space are
						// already inside the new line, since later portions start at spaceNext.
						start = spaceNext;
						spacePortion = null;
					} else {
						tbox.addLine(
								text.getPortion(start, i));
						start = i;
					}
				}
			} else if ((ch == ' ' || ch == '\t') && i > start) {
				spacePortion = portion;
				spaceNext = i + 1;
			}
			tbox.setRowAndColumn0(start);
		}
		// Whatever follows the last break becomes the final line, even without a trailing newline.
		if (start < text.length()) {
			tbox.addLine(text.getPortion(start, text.length()));
		}
	}
	
    /**
     * Replaces the selection, or else inserts at the cursor with the attributes from
     * getCurrentTextAttributes(0) and moves cursorPosition past the new text. For example,
     * inserting "ab" at position 3 leaves the cursor at 5.
     */
    static void addString(MTextBox tbox, String inserted) {
    	// now write some text into the box
        MTextDocument text = tbox.getTextDocument();
        int crspos = tbox.cursorPosition;
        int selstart = tbox.getSelectionStartPos();
        int selend = tbox.getSelectionEndPos();
        if (tbox.hasSelection()) {
        	text.replace(selstart, selend - selstart, inserted);
        	tbox.setCursorPos0(selstart + inserted.length());
            tbox.unselectContents();
        } else {
        	MTextAttributes attrs = tbox.getCurrentTextAttributes(0);
        	if (crspos == text.length()) {
        		text.append(inserted, attrs);
        	} else {
        		text.insert(crspos, inserted, attrs);
        	}
            // we do not call setCursorPos here
            tbox.cursorPosition += inserted.length();
        }
        tbox.autoHeight = true;
    }
    
    /**
     * Backspace: a selection is removed through deleteChar. Otherwise the character before the
     * cursor is removed and the cursor steps back one; at position 0 nothing changes.
     */
    static void deleteCharBackwards(MTextBox tbox) {
    	int crspos = tbox.cursorPosition;
    	if (tbox.hasSelection()) {
    		deleteChar(tbox);
    		tbox.autoHeight = true;
    	} else {
	    	if (crspos > 0) {
	    		MTextDocument text = tbox.getTextDocument();
	    		text.remove(crspos - 1, 1);
	    		tbox.setCursorPos0(crspos - 1);
	    		tbox.autoHeight = true;
	    	}
    	}
    }
    
    /**
     * Forward delete: with no selection, the character at the cursor is removed and cursorPosition
     * stays put. At the end of the text nothing changes.
     */
    static void deleteChar(MTextBox tbox) {
        MTextDocument text = tbox.getTextDocument();
        int crspos = tbox.cursorPosition;
        int selstart = tbox.getSelectionStartPos();
        int selend = tbox.getSelectionEndPos();
        if (tbox.hasSelection()) {
            text.remove(selstart, selend - selstart);
        	// Reads the selection start before unselectContents clears it, so the cursor lands
        	// where the removed range began.
        	tbox.setCursorPos0(tbox.getSelectionStartPos());
        	tbox.unselectContents();
        	tbox.autoHeight = true;
        } else {
        	if (crspos < text.length()) {
	            text.remove(crspos, 1);
	            tbox.autoHeight = true;
        	}
        }
    }
    
    static void cursorUp(MTextBox tbox, boolean select) {
    	int crscol = tbox.cursorColumn;
    	if (tbox.cursorRow > 0) {
            tbox.cursorRow--;
            MTextDocument.Portion line = tbox.getLine(tbox.cursorRow);
            // cursorPosition - crscol is the start of the current line. Subtracting the previous
            // line's length minus crscol keeps the column. For example, with previous line "abc\n"
            // at 10 and the cursor at 16 in column 2: 14 - (4 - 2) = 12. From column 5 the column
            // clamps to 3 and the position becomes 13, on the newline.
            int newpos = tbox.cursorPosition - crscol;
            int len = line.length();
            if (line.endsWith('\n')) {
            	len--;
            }
            if (crscol > len) {
            	tbox.cursorColumn = len;
            	newpos--;
            } else {
            	newpos -= line.length() - crscol;
            }
            tbox.setCursorPos(newpos, select);
        }
    }
    
    static void cursorDown(MTextBox tbox, boolean select) {
    	int crscol = tbox.cursorColumn;
    	if (tbox.cursorRow < tbox.getLineCount() - 1) {
            MTextDocument.Portion line = 
            	tbox.getLine(tbox.cursorRow);
            tbox.cursorRow++;
            // Adds the rest of the current line to reach the next line's start, then adds the
            // column, clamped to that line's length without its trailing newline. cursorColumn is
            // written here only when the column is clamped.
            int newpos = tbox.cursorPosition + line.length() - crscol;
            line = tbox.getLine(tbox.cursorRow);
            int len = line.length();
            if (line.endsWith('\n')) {
            	len--;
            }
            if (crscol > len) {
            	crscol = len;
            	tbox.cursorColumn = len;
            }
            newpos += crscol;
            tbox.setCursorPos(newpos, select);
        }
    }
    
    /**
     * Uses points 0, 1 and 3 as the origin, x-corner and y-corner, and returns -1 if either side
     * has zero length. For perpendicular sides e01e03 is 0, so x and y are plain projections. For
     * example, with origin (0,0), x-corner (20,0), y-corner (0,10), width 200 and height 100, the
     * point (5,2) gives xi 50 and yi 20.
     */
    static int determinePosition(MTextBox tbox, DPoint3 p, boolean allowExternalPoints) {
    	int width = tbox.currentWidth;
    	int height = tbox.currentHeight;
    	DPoint3 origin = tbox.getPoint(0).getLocation();
    	DPoint3 ptX = tbox.getPoint(1).getLocation();
    	tbox.getPoint(2).getLocation();
    	DPoint3 ptY = tbox.getPoint(3).getLocation();
    	// basic vectors
    	double rx01 = ptX.x - origin.x;
    	double ry01 = ptX.y - origin.y;
    	double r01 = Math.sqrt(rx01 * rx01 + ry01 * ry01);
    	if (r01 == 0) {
    		return -1;
    	}
    	double ex01 = rx01 / r01;
    	double ey01 = ry01 / r01; 
    	double rx03 = ptY.x - origin.x;
    	double ry03 = ptY.y - origin.y;
    	double r03 = Math.sqrt(rx03 * rx03 + ry03 * ry03);
    	if (r03 == 0) {
    		return -1;
    	}
    	double ex03 = rx03 / r03;
    	double ey03 = ry03 / r03;
    	// point coordinates in plane coordinates
    	double e01p = ex01 * (p.x - origin.x) + ey01 * (p.y - origin.y);
    	double e03p = ex03 * (p.x - origin.x) + ey03 * (p.y - origin.y);
    	// projected coordinates  
    	double e01e03 = ex01 * ex03 + ey01 * ey03;
    	double x = e01p - e01e03 * e03p;
    	double y = e03p - e01e03 * e01p;
    	// trivial dimensional corrections
    	double xi = width * (x / r01);
    	double yi = height * (y / r03);
    	// Outside points are rejected only when allowExternalPoints is false; otherwise
    	// determinePosition0 clamps them to the last line, or to a line start.
    	if (!allowExternalPoints && (xi < 0 || xi >= width || yi < 0 || yi >= height)) {
    		return -1;
    	}
    	return determinePosition0(tbox, xi, yi);
    }
    
    /**
     * Picks the line whose stacked ascent+descent band holds y, falling back to the last line. It
     * then scans that line's characters for one whose span [xl, xr) and font band around the
     * baseline hold the point.
     */
    private static int determinePosition0(MTextBox tbox, double x, double y) {
    	int nlines = tbox.getLineCount();
    	double h = 0;
    	FontMetrics defaultFm = tbox.currentDefaultFontMetrics;
    	int iline = 0;
    	for (iline = 0; iline < nlines; iline++) {
    		MTextDocument.Portion line = tbox.getLine(iline);
    		double ascent = line.getAscent(null, defaultFm); 
    		double descent = line.getDescent(null, defaultFm);
    		double nexth = h + ascent + descent;
    		if (nexth > y) {
    			break;
    		}
    		h = nexth;
    	}
    	if (nlines == 0) {
    		return -1;
    	}
    	if (iline < 0) {
    		iline = 0; 
    	}
    	if (iline >= nlines) {
    		iline = nlines - 1;
    	}
    	MTextDocument text = tbox.getTextDocument();
    	MTextDocument.Portion line = tbox.getLine(iline);
    	// Dropping a trailing space or newline makes a point past the text map to the position
    	// before it.
    	if (line.endsWith(' ') || line.endsWith('\n')) {
    		line = line.getPortion(0, line.length() - 1);
    	}
    	int i0 = tbox.getLinePosition(iline);
    	if (x < 0) {
    		return i0;
    	}
    	double xl = 0;
		int index = -1;
    	double ascent = line.getAscent(null, defaultFm); 
    	for (int j = 1; j <= line.length(); j++) {
    		MTextDocument.Portion portion = 
    			line.getPortion(0, j);
    		double xr0 = portion.portionXAdvance(null, defaultFm);
    		double xr = portion.portionWidth(null, defaultFm);
    		int k = text.getSectionIndexOfCharAt(
    			Math.min(Math.max(i0 + j - 1, 0), Math.max(text.length()-1, 0)));
    		MTextDocument.Section sec = text.getSection(k);
    		// the solution is an approximation only
    		double y0 = ascent + h - text.getSectionShiftY(k); 
    		FontMetrics fm = sec.getFontMetrics(null, text.getDefaultFont());
    		sec.getAttributes();
    		if (fm == null) {
    			fm = defaultFm;
    		}
    		double ascentj = fm.getAscent();
    		double descentj = fm.getDescent();
    		double y1 = y0 - ascentj; 
    		double y2 = y0 + descentj;
    		if (x >= xl && x < xr && y >= y1 && y < y2) {
    			double xc = (xl + xr) / 2; 
    			int i = i0 + j - 1;
    			// To the right of the character's midpoint, the index goes after the character.
    			// For example, with span 10..20 and x 16, the result is i + 1.
    			if (x > xc) {
    				i++;
    			}
    			index = i;
    		}
    		xl = xr0;
    	}
		// With no hit, the position after the line's trimmed last character is returned.
		return (index >= 0) ? index : i0 + line.length();
    }

}
