package beldetia.marvin.util;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.FontMaker;
import beldetia.marvin.paint.internal.TextGraphics;
import beldetia.marvin.util.text.SimpleTeX;
import beldetia.struc.CNode;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.Serializable;

public class MolPainter implements DispOptConsts, StereoConstants, Serializable {

	private MolPainterCommon common;
	
    private MolImageSize imageSize = new MolImageSize(0, 0, 0.0);
    private double atomSize = 0.4;

    private transient Font normalFont = null;
    private transient Font italicFont = null;
    private transient Font boldFont = null;
		private transient Font smallFont;
    private transient Font labelFont = null;
    private transient Font bigBoldFont = null;
    private transient FontMetrics normalFontMetrics = null;
    private transient FontMetrics italicFontMetrics = null;
    private transient FontMetrics boldFontMetrics = null;
    private transient FontMetrics smallFontMetrics = null;
    private transient FontMetrics labelFontMetrics = null;
    private transient FontMetrics bigBoldFontMetrics = null;
    private CTransform3D preTransform = new CTransform3D();
    private CTransform3D invPreTransform = new CTransform3D();


    private String createBondLabel(MolBond b, MoleculeGraph mol, StringBuffer sbuf) {
				sbuf.setLength(0);
        int dispopts = common.getDispopts();
        int flags = b.getFlags();
        int stereo2 = flags & 0xe0;
        if ((stereo2 & 0x80) != 0) {
            sbuf.append("C/T?");
        }
        int topology = flags & 0x600;
        if (topology != 0) {
            if (sbuf.length() != 0) sbuf.append(' ');
            // The value 512 gives "rng"; the other nonzero values of the 0x600 field give "chn".
            sbuf.append(topology == 512 ? "rng" : "chn");
        }
        // Stereobond
        if ((dispopts & 0x10000) != 0) {
            if (sbuf.length() != 0) sbuf.append(' ');
            int ez = mol.getStereo2(b);
            if (ez != 0) {
                // 64 gives Z, 32 gives E, and any other nonzero value gives the undetermined mark.
                sbuf.append(ez == 64 ? "\\italic{(Z)}" : (ez == 32 ? "\\italic{(E)}" : "\\italic{(EZ?)}"));
            }
        }
        
        // Bond length
        if ((dispopts & 0x2000) != 0) {
            if (sbuf.length() != 0) sbuf.append(' ');
            // Rounds to hundredths. A length of 1.537 gives 154, printed as "1.54".
            int l = (int)(100 * b.getLength() + 0.5);
					sbuf.append(String.valueOf(l / 100)).append('.');
					// Pads the fraction to two digits, so l = 105 prints as "1.05" and not "1.5".
					String s = "0" + l % 100;
					sbuf.append(s.substring(s.length() - 2, s.length()));
        }
        // Mark bonds of atom number 115 when no later-indexed other ligand exists
        MolAtom a1 = b.getAtom1();
        MolAtom a2 = b.getAtom2();
        if (a1.getAtno() == 115 || a2.getAtno() == 115) {
            for (int j = 0; j < 2; j++) {
                MolAtom a, aa;
                if (j == 0) { a = a1; aa = a2; } else { a = a2; aa = a1; }
                if (a.getAtno() == 115) {
                    int aaindex = mol.indexOf(aa);
                    int n = a.getBondCount();
                    if (n > 1) {
                        int k;
                        // k ends at -1 only if no ligand other than aa has a larger index than aa,
                        // and then a double quote is added.
                        for (k = n - 1; k >= 0; k--) {
                            CNode aaa = a.getLigand(k);
                            if (aaa != aa && mol.indexOf(aaa) > aaindex) break;
                        }
                        if (k == -1) {
                            if (sbuf.length() != 0) sbuf.append(' ');
                            sbuf.append('"');
                        }
                    }
                }
            }
        }
        // Generic bond
        String querystr = b.getQuerystr();
        if (querystr != null) {
            sbuf.append(querystr);
        }
        // Stereo mark
        int stereo1 = flags & 0x18;
        if (stereo1 == 16 || stereo1 == 8) {
            // The parity atom is a1 when its stereo value matches the bond flag, otherwise a2.
            MolAtom parityatom = (b.getStereo1(a1) == stereo1) ? a1 : a2;
            int chiralitySupport = (dispopts & 0xc000) >> 14;
            
            int unspecparity = parityatom.getFlags() & 0x40;
            if (unspecparity == 64) {
                sbuf.append("?");
            }
        }
        
        // Returns null rather than an empty string when nothing applied; sbuf is cleared and
        // reused on each call.
        return sbuf.length() != 0 ? sbuf.toString() : null;
    }
    
    private void resetFonts0() {
        normalFont = null;	normalFontMetrics = null;
        italicFont = null;	italicFontMetrics = null;
        boldFont = null;	boldFontMetrics = null;
				smallFont = null;	smallFontMetrics = null;
        labelFont = null;	labelFontMetrics = null;
        bigBoldFont = null; bigBoldFontMetrics = null;
    }
    public void resetFonts() {
				resetFonts0();
				// Also clears the shared FontMaker state, not only this painter's fonts.
				FontMaker.staticReset();
    }

    private void initFonts(Graphics g) {
				Font[] fts;
				if (TextGraphics.JAVA12_TEXT_SCALING) {
					fts = new Font[] {
						common.getBaseFont(),
						common.getBaseItalicFont(),
						common.getBaseSmallFont(),
						common.getBaseLabelFont(),
						common.getBaseBoldFont(),
						common.getBaseBigBoldFont()
					};
				} else {
					// The result is read up to index 5, so it must hold six fonts in the order
					// normal, italic, small, label, bold, big bold.
					fts = FontMaker.initFonts(
						g,
						new Font[] { normalFont, italicFont, smallFont, labelFont },
						imageSize.scale,
						atomSize,
						common.getBaseFont());
				}
				if ((normalFont = fts[0]) != null) {
					normalFontMetrics = getFontMetrics(fts[0], g);
					// Only the normal font is left set on the graphics context.
					if (g != null) g.setFont(fts[0]);
				}
				if ((italicFont = fts[1]) != null) {
					italicFontMetrics = getFontMetrics(fts[1], g);
				}
				if ((smallFont = fts[2]) != null) {
					smallFontMetrics = getFontMetrics(fts[2], g);
				}
				if ((labelFont = fts[3]) != null) {
					labelFontMetrics = getFontMetrics(fts[3], g);
				}
				if ((boldFont = fts[4]) != null) {
					boldFontMetrics = getFontMetrics(fts[4], g);
				}
				if ((bigBoldFont = fts[5]) != null) {
					bigBoldFontMetrics = getFontMetrics(fts[5], g);
				}
    }
    
    /**
     *  dir: 0 = none, +1 = in, -1 = out
     */
    private static int bondweights(MolAtom a, double[] w, String s, CTransform3D preTransform) {
	a.bondweights(w, preTransform);
	// dir is taken before w[1] may be zeroed below, so it reflects the raw weight.
	int dir = (w[1] < 0.0) ? +1 : ((w[1] > 0.0) ? -1 : 0);
	if (s != null) {
	    int l = s.length();
	    // One-char symbols and two-char symbols that are not all upper case (e.g. "Cl") drop w[0].
	    if (l <= 1 || (l == 2 && !s.equals(s.toUpperCase()))) {
		w[0] = 0.0;
	    }
	    if (l >= 1 && s.charAt(0) != '[') {
		w[1] = 0.0;
	    }
	}
	return dir;
    }
    
    private static FontMetrics getFontMetrics(Font f, Graphics g) {
        if (g != null) {
					return g.getFontMetrics(f);
        }
				// Without a graphics context the metrics come from the default toolkit.
				return Toolkit.getDefaultToolkit().getFontMetrics(f);
    }
    public static Font makeFont(int style, int size, MolPainterCommon common) {
			return FontMaker.makeFont(style, size, common.getBaseFont());
    }

    private static int getDim(MoleculeGraph mol, int opts) {
        // 3 when the molecule itself is 3D or the opts field 0x38 equals 24.
        return ((mol.getDim() == 3) ||
                ((opts & 0x38) == 24)
                ) ? 3 : 2;
    }

    /**
     * Forward and inverse pre-transforms are reset together so they stay inverses before the
     * transform is rebuilt.
     */
    public void initZoom() {
        preTransform.setScale(1.0);
        invPreTransform.setScale(1.0);
        updateTransform();
    }
    
    // Returns {angle, size} of the largest gap between the atom's bonds.
    public static double[] getLargestBondAngle2D(MolAtom a) {
	int nb = a.getBondCount();
	int[] bi = new int[nb];
	for (int i = 0; i < nb; i++) {
	    bi[i] = i;
	}
	return getLargestBondAngle2D(bi, bondAngles(a, bi));
    }
    
    /**
     * Reorders angles and bi in place. With no bonds it returns {0, 0}, and with one bond the gap
     * is 2PI.
     */
    public static double[] getLargestBondAngle2D(final int[] bi, double[] angles) {
	sortAngles(angles, bi, null);
	double[] diffs = calcAngleDiffs(angles, bi, null);
	// find the largest bond angle
	double ldiff = 0;
	double langle = 0;
	for (int i = 0; i < angles.length; i++) {
	    if (Math.abs(diffs[i]) > ldiff) {
		langle = angles[i];
		ldiff = diffs[i];
	    }
	}
	return new double[] {langle, ldiff};
    }
    
    public static double[] bondAngles(MolAtom atom, int[] bi) {
	double[] angles = new double[bi.length];
	DPoint3 origin = atom.getLocation();
	for (int i = 0; i < bi.length; i++) {
	    MolAtom a = (MolAtom)atom.getLigand(bi[i]);
	    angles[i] = origin.angle2D(a.getX(), a.getY());
	}
	return angles;
    }
    
    /**
     * @return the difference between the atom's angles
     */
    public static double[] calcAngleDiffs(double[] angles, int[] bi, int[] ai) {
		// Sorts the caller's arrays in place, so angles[i] and diffs[i] refer to the same sorted
		// bond.
		sortAngles(angles, bi, ai);
    	final int n = angles.length;
    	double[] diffs = new double[n];
		for (int i = 0; i < n - 1; i++) {
	    	diffs[i] = angles[i + 1] - angles[i];
		}
		// the last cycle
		if (n > 0) {
			// Wraps through 2PI to close the circle. For angles 0 and PI/2 the diffs are PI/2 and
			// 3PI/2.
			diffs[n - 1] = (angles[0] - angles[n - 1]) + 2 * Math.PI;
		}
	    return diffs;
	}

    /**
     * sorts angles smallest -> greatest
     */
    public static void sortAngles(double[] angles, int[] bi, int[] ai) {
    	final int n = angles.length;
		double f;
		int d;
		// Exchange sort, quadratic but fine for per-atom bond counts. bi, and ai when given, are
		// swapped with the angles so the indices stay aligned, so they need the same length.
		for (int i = 0; i < n; i ++) {
			for (int j = i + 1; j < n; j++) {
				if (angles[i] > angles[j]) {
                    f = angles[i]; angles[i] = angles[j]; angles[j] = f;
                    d = bi[i]; bi[i] = bi[j]; bi[j] = d;
                    if (ai != null) {
                    	d = ai[i]; ai[i] = ai[j]; ai[j] = d;
                    }
				}
			}
		}
	}
    
    /*
    * Calc label position for an atom, placed in the largest gap between its bonds.
    * @atom:	the atom
    * @xl,yl:	the atom's x, y coords on the screen
    * @dims: the dimension of the label, overwritten with the result
    * @angle: the result: the placement angle
    * @lcenter: the symbol's center char positions
    * @sfm: the labels font metrics
    * @fm: the normal font metrics
    * @ballR: the size of the attach ball
    */
    private static Point getLabelsP(MolAtom atom, int xl, int yl, int wsl, int[] dims, double[] angle, int[] lcenter, FontMetrics sfm, FontMetrics fm, int ballR) {
		int nb = atom.getBondCount();
		if (nb > 0) {
			boolean isAttached = atom.getAttach() != (byte)0;
			double[] largest = getLargestBondAngle2D(atom);
			double langle = largest[0];
			double ldiff = largest[1];
			double rangle = langle + ldiff / 2;
			// Snaps rounding noise to exactly 0 so the zero-angle branch below is taken.
			if (Math.abs(rangle) < 1e-5) {
				rangle = 0.0;
			}
			if (nb == 1) {
				// A single bond gets its label on the opposite side, kept within (-PI, PI].
				rangle = langle > 0 ? langle - Math.PI : langle + Math.PI;
			}	
			// try altern positions when it is an attachment point
			if (isAttached) {
                // Attachment points shift a quarter of the gap off the bisector.
                rangle += ldiff / 4;
			}

			// calculate the label's bottom left corner's position and dimension
			int maxdx = Math.round(dims[0] / 2) + 6;
			int maxdy = sfm.getAscent();
			// Screen y grows downward, so an upward direction gives a negative dy. The label is
			// pushed along the ray until it meets a box of half-width maxdx and height maxdy.
			int dy = - (int)Math.round(Math.tan(rangle) * maxdx);
			int dx = (int)Math.round(1 / Math.tan(rangle) * maxdy);
			// At rangle 0 the cotangent is infinite and the int cast of its rounded value yields
			// -1, which would pass the range test, so a zero angle must go to the else branch and
			// use maxdx.
			if (Math.abs(dx) <= maxdx && rangle != 0.0) {
				dx = Math.cos(rangle) > 0 ? Math.abs(dx) : -Math.abs(dx); 
			} else {
				dx = Math.cos(rangle) > 0 ? maxdx : -maxdx;
			}
			if (Math.abs(dy) > maxdy) {
				dy = Math.sin(rangle) > 0 ? -maxdy : maxdy;
			} else {
				dy = Math.sin(rangle) > 0 ? -Math.abs(dy) : Math.abs(dy);
			}

			// the new position and dimension is calculated based on the alpha rotation angle
			int ddx = -Math.round(dims[0] / 2) + Math.round(wsl / 2) + (int)Math.round(Math.cos(rangle) * wsl / 2);
			int ddy = - Math.round(maxdy / 2);
			if (lcenter != null) {
			    ddy += (lcenter[2] == -1 ? fm.getAscent() : 0);
			}
			
			// dims is overwritten: dims[0] becomes the horizontal offset and dims[1] the absolute
			// vertical offset.
			dims[0] = dx + ddx;
			dims[1] = Math.abs(dy + ddy);
			ddx += (int)Math.round(Math.cos(rangle) * ballR);
			ddy -= (int)Math.round(Math.sin(rangle) * ballR);
			
			if (angle != null) {
				angle[0] = rangle;
			}
			return new Point(xl + dx + ddx, yl + dy + ddy);
		} else {
			// no bonds: default position
			if (angle != null) {
				// No bonds: the label goes to the lower left at -3PI/4.
				angle[0] = -3 * Math.PI / 4;
				dims[1] = 10;
			}
			return new Point(xl - 10, yl + 10);
		}
    }

    private static void findAtomSymbol(MolAtom a, String s, int[] lcenter) {
        if (a instanceof SgroupAtom) {
            lcenter[0] = findBondCharPosition(a, s);
            lcenter[1] = 1;
        } else  {
            if (s.length() == 0) {
                return;
            }
            char c = s.charAt(0);
            int i = 0;
            // Leading ": " pairs are skipped two chars at a time before looking for the symbol.
            if (s.startsWith(": ")) {
                String ss = s;
                while (ss.startsWith(": ")) {
                    ss = ss.substring(2);
                    i += 2;
                }
                c = s.charAt(i);
            }
            if (c != '_' && c != '^') {
                lcenter[0] = i;
            }
            else {
                // Skips the sub or superscript group. For "_{13}C^{+}" the symbol starts at 5 and,
                // stopping at '^', has length 1.
                i++;
                int level = 0;
                if (s.charAt(i) == '{') {
                    level = 1;
                    i++;
                    while (level > 0 && i < s.length()) {
                        c = s.charAt(i);
                        if (c == '{') {
                            level++;
                        } else if (c == '}') {
                            level--;
                        }
                        i++;
                    }
                }
                // unbalanced braces
                if (level != 0) {
                    return;
                }
                lcenter[0] = i;
            }
            // Trailing " :" pairs are dropped so they do not count in the symbol length.
            while (s.endsWith(" :")) { s = s.substring(0, s.length()-2); }
            for (; i < s.length() && s.charAt(i) != '_' && s.charAt(i) != '^'; i++) {}
            lcenter[1] = i - lcenter[0];
        }
    }
    
    private static String getAtomSymbol(MolAtom a, boolean hydrit, boolean lppaint, int dispopts, int[] lcenter, CTransform3D pretrf) {
        int opts = 0;
        if (hydrit) {
            opts |= 2;
            // Bit 4 is added only when hydrit is set and dispopts bit 4 is clear.
            if ((dispopts & 4) == 0) opts |= 4;
        }
        if (lppaint) opts |= 8;
        
        String s = a.getAtomSymbol(opts, a.getFlags(), lcenter, pretrf);
				int atno = a.getAtno();
				if (atno == 117) {
					s = "\\italic{" + s + "}";
				} else if (atno == 116) {
					s = SimpleTeX.convertShort2TeX(s, 0);
				}
				return s;
 }
	
	public Dimension calcMolMultipageRectangle(MDocument document) {
		if (document == null) {
			return new Dimension(0, 0);
		}
		DPoint3 upperLeft = document.getPageSettings().getUpperLeftPoint();
		
		// The page grid covers page width times columns by page height times rows.
		double width = document.getPageSettings().getWidth() * document.getPageSettings().getColumnCount();
		double height = document.getPageSettings().getHeight() * document.getPageSettings().getRowCount();
		
		Point p1 = calcGP(upperLeft.x, upperLeft.y, 0.0);
		Point p2 = calcGP(upperLeft.x + width, upperLeft.y + height, 0.0);
		
		DPoint3 mp1 = calcMolP(p1.x - getCorner().x, p1.y - getCorner().y);
		DPoint3 mp2 = calcMolP(p2.x - getCorner().x, p2.y - getCorner().y);
		
		// Rounded up so the whole grid fits.
		return new Dimension((int) Math.ceil(Math.abs(mp1.x - mp2.x)), (int) Math.ceil(Math.abs(mp1.y - mp2.y)));
	}
	
	public Dimension calcMolMultipageBoundingRectangle(MDocument document) {
		if (document == null) {
			return new Dimension(0, 0);
		}
		DPoint3 upperLeft = document.getPageSettings().getUpperLeftPoint();

		double width = document.getPageSettings().getWidth() * document.getPageSettings().getColumnCount();
		double height = document.getPageSettings().getHeight() * document.getPageSettings().getRowCount();
		Rectangle r1 = getBounds();
		
		Point p1 = calcGP(upperLeft.x, upperLeft.y, 0.0);
		Point p2 = calcGP(upperLeft.x + width, upperLeft.y + height, 0.0);
		
		// Clips the current bounds to the page grid in screen coordinates.
		int xmin = Math.max(r1.x, p1.x - getCorner().x);
		int ymin = Math.max(r1.y, p1.y - getCorner().y);
		int xmax = Math.min(r1.x + r1.width, p2.x);
		int ymax = Math.min(r1.y + r1.height, p2.y);
		
		DPoint3 mp1 = calcMolP(xmax, ymax);
		DPoint3 mp2 = calcMolP(xmin, ymin);
		
		return new Dimension((int) Math.ceil(Math.abs(mp1.x - mp2.x)), (int) Math.ceil(Math.abs(mp1.y - mp2.y)));
	}

	public DPoint3 getSelectedMultipageCell(PageSettings ps) {
		// Cloned because calcGP converts the point in place.
		DPoint3 upperLeft = (DPoint3)(ps.getUpperLeftPoint().clone());
		
		// Pages are numbered row-major. With 3 columns, page 5 is column 2, row 1.
		int column = ps.getSelectedPage() % ps.getColumnCount(); 
		int row =  ps.getSelectedPage() / ps.getColumnCount();
		
		upperLeft.x += column * ps.getWidth();
		upperLeft.y += row * ps.getHeight();

		calcGP(upperLeft);
		
		return upperLeft;
	}
	
	public Dimension getMultipageCellBounds(PageSettings ps) {
		Dimension bounds = new Dimension(0,0);
		DPoint3 upperLeft = (DPoint3)(ps.getUpperLeftPoint().clone());
		DPoint3 bottomRight = new DPoint3(upperLeft.x + ps.getWidth(), upperLeft.y + ps.getHeight(), upperLeft.z);

		calcGP(upperLeft);
		calcGP(bottomRight);

		bounds.height = (int)Math.abs(upperLeft.y - bottomRight.y);
		bounds.width  = (int)Math.abs(upperLeft.x - bottomRight.x);
		return bounds;
	}
	
	/**
	 * Get the scale that can be applied to the molecule to fit the width to the specified 
	 * canvas
	 */
	public double getWidthFitScale(Dimension size, MDocument document) {
		PageSettings ps = document.getPageSettings();
		DPoint3 upperLeft = (DPoint3)(ps.getUpperLeftPoint().clone());
		DPoint3 bottomRight = new DPoint3(upperLeft.x + ps.getWidth(), upperLeft.y + ps.getHeight(), upperLeft.z);
		
		calcGP(upperLeft);
		calcGP(bottomRight);
		
		double width = Math.abs(upperLeft.x - bottomRight.x);
		
		// Leaves a 5-pixel margin. A zero-width page gives an infinite scale.
		return (size.width - 5) / width;
	}

	/**
	 * Get the scale that can be applied to the molecule to fit the height to the specified
	 * canvas
	 */
	public double getHeightFitScale(Dimension size, MDocument document) {
		PageSettings ps = document.getPageSettings();
		DPoint3 upperLeft = (DPoint3)(ps.getUpperLeftPoint().clone());
		DPoint3 bottomRight = new DPoint3(upperLeft.x + ps.getWidth(), upperLeft.y + ps.getHeight(), upperLeft.z);
		calcGP(upperLeft);
		calcGP(bottomRight);
		
		double height = Math.abs(upperLeft.y - bottomRight.y);
		
		return (size.height - 5) / height;
	}
	
	public void updateMultipage(PageSettings ps, Dimension size) {
		double cx = size.width / 2;
		double cy = size.height / 2;
		
		DPoint3 upperLeft = (DPoint3)(ps.getUpperLeftPoint().clone());
		DPoint3 bottomRight = new DPoint3(upperLeft.x + ps.getWidth(), upperLeft.y + ps.getHeight(), upperLeft.z);

		calcGP(upperLeft);
		calcGP(bottomRight);
		
		// Size of the cell, in screen coordinates 
		double width = Math.abs(upperLeft.x - bottomRight.x);
		double height = Math.abs(upperLeft.y - bottomRight.y);
		
		// Picks the cell under the canvas center. The clamps below keep the index inside the grid
		// when the center is outside it.
		int column = (int) ((cx - upperLeft.x) / width);
		int row = (int) ((cy - upperLeft.y) / height);
		
		if (row < 0) row = 0;
		if (row >= ps.getRowCount()) row = ps.getRowCount() - 1;
		
		if (column < 0) column = 0;
		if (column >= ps.getColumnCount()) column = ps.getColumnCount() - 1;
		
		// Row-major page index, the inverse of getSelectedMultipageCell.
		ps.setSelectedPage(row * ps.getColumnCount() + column);
	}
    
   
    /**
     * Returns the position of the first occurrence of the linked atom's symbol in the
     * symbol string. Returns -1 if it is not found. For a SuperAtom the first
     * attachment atom is used.
     */
    private static int findBondCharPosition(MolAtom a, String sym) {
        int charPos = -1;
        
        if (sym != null) {
            String linkSym;
            if (a instanceof SgroupAtom) {
                SuperatomSgroup sa = ((SgroupAtom)a).getSgroup();
                MolAtom[] linkAtoms = sa.getAttachAtoms();
                if (linkAtoms.length > 0) {
                    linkSym = linkAtoms[0].getSymbol();
                    charPos = sym.indexOf(linkSym);
                }
            }
            else {
                linkSym = a.getSymbol();
                charPos = sym.indexOf(linkSym);
            }
        }

        return charPos;
    }
    
    
    /**
     * Paints the multipage info text at the bottom of the canvas.
     * @param g
     * The graphics context.
     * @param size
     * The size of the canvas
     * @param string
     * The multipage info string
     */
	public void paintMultipageInfo(Graphics g, Dimension size, String string) {
    	Color oldColor = g.getColor();
    	Font oldFont = g.getFont();
		g.setFont(getCommon().getBaseFont());
	
    	// Draw the background rectangle
		g.setColor(getCommon().getBackground());
    	// The strip is 1.5 times the font size high, and the text baseline sits half a font size
    	// above the bottom.
    	g.fillRect(0, size.height - (int)(getCommon().getBaseFont().getSize() * 1.5), size.width, size.height);    		
    		
		
		g.setColor(oldColor);
		
		// The printed text
		int m = (int)(getCommon().getBaseFont().getSize() * 0.5);
		g.drawString(string, m, size.height - m);
		
	    // Color and font are restored so the caller's graphics state is unchanged.
	    g.setFont(oldFont);
    }

	private int getRgroupLabelWidth(int rgid) {
        int width;
        // rgid 0 gives "R = ", otherwise e.g. "R3 = ".
        String s = (rgid != 0) ? "R"+rgid+" = " : "R = ";
        // boldFontMetrics must already be set by initFonts.
        FontMetrics fm = boldFontMetrics;
        width = (int)(fm.stringWidth(s) * getTextScale());
        return width;
    }
    
    
    
	public Rectangle fitFragment(boolean selection, MoleculeGraph[] molg, int id, Dimension canvasSize) {
		int labelWidth = 0;
		Rectangle bounds = new Rectangle(0,0);
		
		setBoundsFor(molg);
		bounds = getBounds();
		if (id != 0) {
			labelWidth = getRgroupLabelWidth(id);
			bounds.x = bounds.x - labelWidth;
			bounds.width = bounds.width + labelWidth;
		}
		
		double mw = (double) canvasSize.width / bounds.width;
		double mh = (double) canvasSize.height / bounds.height;
		
		double m = Math.min(mw, mh);
		setScale(getScale() * m);
		
		bounds = getBounds();
		if (id != 0) {
			// The label width was measured at the old scale, so it is rescaled by m to match the
			// new bounds.
			labelWidth = (int)(labelWidth * m);
			bounds.x = bounds.x - labelWidth;
			bounds.width = bounds.width + labelWidth;
		}
		
		// When height limits the scale, the slack is horizontal, so centering is done along x;
		// otherwise along y.
		if (m == mh) {
			bounds.x = bounds.x - (canvasSize.width - bounds.width) / 2; 
		} else {
			bounds.y = bounds.y - (canvasSize.height - bounds.height) / 2; 
		}
		
		return bounds;
	}
}
