package beldetia.marvin.util;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.AtomLabeller;
import beldetia.marvin.paint.internal.FontMaker;
import beldetia.marvin.paint.internal.LinePainter;
import beldetia.marvin.paint.internal.TextGraphics;
import beldetia.marvin.util.text.SimpleTeX;
import beldetia.struc.CGraph;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.SgroupAtom;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.Serializable;

/**
 * Fonts, metrics and screen coordinates are transient and are not serialized.
 */
public class MolPainter implements DispOptConsts, StereoConstants, Serializable {

    private static String os = System.getProperty("os.name");
    /**
     * Stores properties of molecule drawing.
     */
    private MolPainterCommon common;
    private MolImageSize imageSize = new MolImageSize(0, 0, 0.0);

    private double mag0;

    private transient Font normalFont=null;
    private transient Font italicFont=null;
    private transient Font smallFont;
    private transient Font labelFont=null;
    private transient FontMetrics normalFontMetrics=null;
    private transient FontMetrics italicFontMetrics=null;
    private transient FontMetrics smallFontMetrics=null;
    private transient FontMetrics labelFontMetrics=null;

    private transient DPoint3[] screenCoords;
    private CTransform3D transformMatrix = new CTransform3D();
    private CTransform3D preTransform = new CTransform3D();
    private int atomMinx, atomMiny;

    /**
     * This method determines whether the stereodescriptors should be displayed
     * for the <code>showChiral</code> parameter.
     * @param a Atom in question.
     * @param umol MoleculeGraph.
     * @param molg MoleculeGraph.
     * @param rgmol RgMoleculeGraphIface.
     * @param showChiral array of booleans to the R-groups.
     * @return true if the stereodescriptors should be displayed
     */
    private boolean checkShowRS(MolAtom a, MoleculeGraph umol, MoleculeGraph molg, 
        RgMoleculeGraphIface rgmol, boolean[][] showChiral) {
        int dispopts = common.getDispopts();
        // Bits 14-15 of dispopts select R/S display. 2 shows descriptors everywhere. 1 shows them
        // only for absolute-stereo structures, or for atoms with stereo group type 1. 0 and 3 show
        // none.
        int chiralitySupport = (dispopts & 0xc000) >> 14;
        boolean showRS = false;
        if (rgmol != null && rgmol.getRgroupCount() > 0) {
            // Root atoms follow the root's absolute-stereo flag. Other atoms are looked up as
            // R-group members, and a member ID of -1 gets no descriptor.
            if (molg.indexOf(a) >= 0) {
                if (rgmol.getRootG().isAbsStereo()) {
                    showRS = true;
                }
            } else {
                long id = rgmol.getRgroupMemberID(a);
                if (id != -1L) {
                    int rgindex = rgmol.getRgroupIndex(id);
                    int mindex = rgmol.getRgroupMemberIndex(id);
                    // showChiral must be indexed [R-group index][member index] for every member
                    // that can be painted.
                    if (showChiral[rgindex][mindex]) {
                        showRS = true;
                    }
                }
            }
            showRS = showRS && (chiralitySupport == 2 || chiralitySupport == 1);
        } else {
            showRS = chiralitySupport == 2 || (chiralitySupport == 1 && 
            (umol.isAbsStereo() || a.getStereoGroupType() == 1));
        }
        return showRS;
    }

    /**
     * Paints atom label.
     *
     * @param g graphics
     * @param a atom (may be a pseudo atom)
     * @param sym atom symbol
     * @param lab atom label
     * @param p center of label, in screen coordinates
     * @param lcenter center_x, center_y, vdir, radical_code, charge_code, charge_x, charge_w
     * @param bwght preferred directions for implicit hydrogens, see {@link #bondweights}
     * @param is3d true for 3D
     * @param ballR radius of "atom ball" in 3D
     * @param style rendering style
     */
    private void paintAtomLabel(Graphics g, LinePainter lpainter, MolAtom a, String sym, String lab,
                                DPoint3 p, int[] lcenter, double[] bwght, boolean is3d, int ballR, int style, MDocument doc) {
        // w, h: focused text box width and height (i.e. symbol only)
        TextGraphics symtxt = new TextGraphics(sym, lcenter);
        // The per-atom set font replaces the shared fonts only for this call and is restored at
        // the end. A return between here and the restore would leave the set font on for later
        // atoms.
        Font oldNormal = normalFont;
        Font oldItalic = italicFont;
        Font oldSmall = smallFont;
        
        Font newFont = common.getAtomSetFont(a.getSetSeq(), doc);
        if(newFont != null) {
            // The product and the /12 are int arithmetic, so the result is truncated before it
            // becomes a double. Example: font size 12 at scale 28 gives (int)11.7 = 11, then
            // 12*11/12 = 11.
            double newSize = newFont.getSize() * (int)(imageSize.scale * 0.4 + 0.5) / 12;
            normalFont = FontMaker.makeFont(newFont.getStyle(), (int)newSize, newFont);
            italicFont = FontMaker.makeFont(Font.ITALIC, (int)newSize, newFont);
            smallFont = FontMaker.makeFont(newFont.getStyle(), (int)(newSize / 1.3), newFont);
        }
        FontMetrics fontm = getFontMetrics(normalFont, g);
        FontMetrics ifontm = getFontMetrics(italicFont, g);
        FontMetrics sfontm = getFontMetrics(smallFont, g);
        FontMetrics lfontm = labelFontMetrics;
       
        boolean hasRightNameLabel = 
            a instanceof SgroupAtom && 
            ((SgroupAtom)a).hasAlternativeName() && 
            ((SgroupAtom)a).getRightName() != null;
        int symdim = symtxt.draw(0, 0, 0, null, null, getTextScale(),
            normalFont, fontm, italicFont, ifontm, smallFont, sfontm, lcenter,
          hasRightNameLabel	
        );
        int labdim=0,caldim_1=0,caldim_2=0,caldim_3=0;
        TextGraphics labtxt=null,labcoretxt=null,caltxt1=null,caltxt2=null,caltxt3=null;
        if(!lab.equals("")){
            labcoretxt = labtxt = new TextGraphics(lab,null);
            labdim = labtxt.draw(0, 0, 0, null, null, getTextScale(), normalFont,
                    fontm, italicFont, ifontm, labelFont, lfontm, null);
            String extraLabel = a.getExtraLabel();
            if(extraLabel!=null&&!extraLabel.equals("")){
                // lab must contain extraLabel, or substring(0, -1) throws. The core text is what
                // comes before it, closed with "}".
                labcoretxt = new TextGraphics(lab.substring(0,lab.indexOf(extraLabel))+"}",null);
                int tmpint;
                // A "|" splits the extra label into two subscripts joined by a subscript comma.
                // Each part takes its own extra-label colour.
                if((tmpint = extraLabel.indexOf("|"))==-1){
                    caltxt1 = new TextGraphics("_{"+extraLabel+"}",null);
                    caldim_1 = caltxt1.draw(0, 0, 0, null, null, getTextScale(), normalFont,
                            fontm, italicFont, ifontm, labelFont, lfontm, null);
                }
                else{
                    caltxt1 = new TextGraphics("_{"+extraLabel.substring(0,tmpint)+"}",null);
                    caldim_1 = caltxt1.draw(0, 0, 0, null, null, getTextScale(), normalFont,
                            fontm, italicFont, ifontm, labelFont, lfontm, null);
                    caltxt2 = new TextGraphics("_{,}",null);
                    caldim_2 = caltxt2.draw(0, 0, 0, null, null, getTextScale(), normalFont,
                            fontm, italicFont, ifontm, labelFont, lfontm, null);
                    caltxt3 = new TextGraphics("_{"+extraLabel.substring(tmpint+1)+"}",null);
                    caldim_3 = caltxt3.draw(0, 0, 0, null, null, getTextScale(), normalFont,
                            fontm, italicFont, ifontm, labelFont, lfontm, null);
                }
            }
        }
        // draw() packs the width into the low 16 bits and the extra height into the higher bits;
        // the latter is added to the height and to the vertical offset below.
        int wsym = symdim & 0xFFFF; // focused label width
        int symdy = symdim >> 16;  // difference of entire and focused width

        int capheight = fontm.getAscent();  // cap height
        int descent = fontm.getDescent();
        int h = capheight + descent;    // entire label height (along y axis)

        int vertdir = lcenter[2];
        if (style <= 262144) {
            bondweights(a, bwght, sym, preTransform);
        }
        int xl = (int)Math.round(p.x);
        int yl = (int)Math.round(p.y);
        
        if(sym.length() > 0) {
            // If charge measurements are present and the symbol is not bracketed, the label is
            // centred on the charge box. xl = p.x - cx - cw/2; for example, cx=10 and cw=6 put it
            // 13 px left of p.
            if (lcenter[5] >= 0 && lcenter[6] > 0 && sym.charAt(0) != '[') {
                SgroupAtom sa = null;
                int k = 0;
                if(a instanceof SgroupAtom) {
                    sa = (SgroupAtom)a;
                    k = sa.getLabelCenter();
                }
                if (sa != null && k == 0 && !sa.hasAlternativeName()) {
                    xl = (int)Math.round(p.x - wsym * 0.5);
                } else {
                    xl = (int)Math.round(p.x - 0.5*(2*lcenter[5] + lcenter[6]));
                }
            } else {
                // bwght[0] slides the label: 0 centres it on p, 1 ends it at p, and -1 starts it
                // at p.
                xl = (int)Math.round(p.x-0.5*wsym*(1 + bwght[0]));
            }
        }
        // The baseline sits below the atom point. On Linux it uses the max advance, and elsewhere
        // the font height.
        yl = os.equals("Linux") ? (int)Math.round(p.y + 0.225 * fontm.getMaxAdvance()) : 
            (int)Math.round(p.y + 0.3 * fontm.getHeight());
        if (vertdir > 0) {
            yl -= symdy;
        } else if (vertdir == 0) {
            yl -= symdy/2;
        }

        // decide whether and how to draw symbol
        boolean selected = a.isSelected();
        boolean valenceerr = common.isValenceErrorVisible() &&
            common.isErrorVisible() && a.hasValenceError();
        g.setColor(selected ?
            (valenceerr ? Color.red : common.getSelectionColor()) :
            common.getBackground());

        // The symbol box is stored on the atom in molecule coordinates, passed through the
        // pre-transform, not in screen pixels.
        DPoint3 nw = calcMolP(xl, yl - capheight);
        DPoint3 se = calcMolP(xl + wsym, yl + descent);
        preTransform.transform(nw);
        preTransform.transform(se);
        a.setCorners(nw.x, nw.y, se.x, se.y);
        int nb = countVisibleBonds(a, common);
        // in wireframe style the label background is drawn only if there are bonds
        // and atom label sign is not empty
        if ((style <= 262144 &&
            (nb != 0 && !sym.equals("")))
            || selected) {
            h += symdy;
            if (is3d) {
                // erase sphere behind atom label;
                // besides the filling the background in the bounding box of the symbol
                // corners of square bracket should be avoided
                int w = (int)(getLineThickness(imageSize.scale / 1.54, common.getWireThickness(), 1, 0) + 0.5);
                // In 3D the symbol is stamped in the current background colour at every offset
                // within a disk of radius w. This builds a halo that covers the sphere. The centre
                // is skipped because the final draw covers it.
                for (int y = -w; y <= w; y++) {
                    int xmax = (int)Math.round(Math.sqrt(w * w - y * y));
                    for (int x = -xmax; x <= xmax; x++) {
                        if (x == 0 && y == 0) {
                            continue;
                        }
                        symtxt.draw(1, xl + x, yl + y, g, null, getTextScale(),
                                normalFont, fontm, italicFont, ifontm, smallFont, sfontm, lcenter);
                    }
                }
            } else {
                int x = xl;
                if (wsym < h/2) {
                    x -= (h/2 - wsym)/2;
                    wsym = h/2;
                }
                symtxt.draw(selected ? 3 : 2,
                    xl, yl, g, common, getTextScale(),
                    normalFont, fontm, italicFont, ifontm, smallFont, sfontm, lcenter, hasRightNameLabel);
            }
        }
        // get atomcolor (it is default color)
        Color color = common.getForeground();
        if (!selected && style <= 262144) {
             color = common.getColor(a, doc);
        }
        g.setColor(color);
        // A scratch seven-slot array is passed where lcenter went, so this draw records nothing
        // into lcenter.
        int[] junk = {0, 0, 0, 0, 0, 0, 0};
        symtxt.draw(1, xl, yl, g, null, getTextScale(), normalFont, fontm, italicFont, ifontm, smallFont, sfontm, junk, hasRightNameLabel);

        // draw textual label
        if (labtxt != null) {
            g.setColor(common.getForeground());
            int[] dims = {labdim, 0};
            Point elp = getLabelsP(a, xl, yl, wsym, dims, null, lcenter, sfontm, fontm, ballR);
            g.getColor();
            labcoretxt.draw(1, elp.x, elp.y, g, null, getTextScale(), normalFont,
                    fontm, italicFont, ifontm, labelFont, lfontm, null);
            if(caltxt1 != null){
                g.setColor(a.getExtraLabelColor(0)==0 ? common.getForeground():new Color(a.getExtraLabelColor(0)));
                // The extra-label pieces are laid out right to left, so together they end exactly
                // at elp.x + labdim.
                caltxt1.draw(1, elp.x+labdim-(caldim_1+caldim_2+caldim_3), elp.y, g, null, getTextScale(), normalFont,
                        fontm, italicFont, ifontm, labelFont, lfontm, null);
                if(caltxt2 != null) {
                    g.setColor(color);
                    caltxt2.draw(1, elp.x+labdim-(caldim_2+caldim_3), elp.y, g, null, getTextScale(), normalFont,
                        fontm, italicFont, ifontm, labelFont, lfontm, null);
                    g.setColor(a.getExtraLabelColor(1)==0 ? common.getForeground():new Color(a.getExtraLabelColor(1)));
                    caltxt3.draw(1, elp.x+labdim-(caldim_3), elp.y, g, null, getTextScale(), normalFont,
                            fontm, italicFont, ifontm, labelFont, lfontm, null);
                }
            }
            g.setColor(color);
        }

        // This keeps a running minimum of label top-left corners over all painted atoms; it is
        // only ever lowered here.
        if (xl < atomMinx) {
            atomMinx = xl;
        }
        if (yl - capheight < atomMiny) {
            atomMiny = yl - capheight;
        }

        // When an atom is selected its background is already red, so the underline one pixel below
        // the baseline is drawn only for unselected atoms.
        if (valenceerr && !selected) {
            g.setColor(Color.red);
            lpainter.drawLine(g, xl, yl + 1, 0.0, xl + wsym, yl + 1, 0.0, null, false);
        }

        normalFont = oldNormal;
        italicFont = oldItalic;
        smallFont = oldSmall;
    }

    private void paintLonePairs(Graphics g, MolAtom a, int lp, boolean implh) {
        MarvinModule mm = (MarvinModule)MarvinModule.load(
            "LonePairPainter", null);
        // The element order is the argument layout passed to the LonePairPainter module. The size
        // is 0.4 * mag0 * 1.54.
        Object objs[] = {g, preTransform, transformMatrix, a,
            new Double(0.4 * mag0 * 1.54), new Integer(lp),
            new Boolean(implh), smallFont};
        mm.modfunc(objs);
    }

    private int getLabelVisibility(MolAtom a, AtomLabeller alabeller, DPoint3 p, MoleculeGraph mol) {
        int nb = countVisibleBonds(a, common);
        int ret = alabeller.getLabelVisibility(a, nb, mol.getDim());
        int style = common.getRenderingStyle();
        // In style 0, a 2D atom whose label would be hidden and which has two visible bonds of the
        // same type is given a label when those bonds are nearly collinear. Without this, the atom
        // could not be seen on a straight line.
        if (style == 0 && (ret & 1) == 0) {
            if (nb == 2 && a.getBond(0).getType() == a.getBond(1).getType() && mol.getDim() == 2) {
                MolBond b1 = a.getBond(0);
                MolBond b2 = a.getBond(1);
                // Hidden explicit-H bonds are still in the bond list, so the first two bonds to
                // non-hydrogen atoms are searched for instead. The loop relies on two such bonds
                // existing; otherwise getBond runs past the end.
                if (nb != a.getBondCount()) {

                    b1 = b2 = null;
                    // explicit H is present
                    int j = 0;
                    while (b2 == null) {
                        MolBond b = a.getBond(j++);
                        MolAtom otherEnd = b.getOtherAtom(a);
                        if (otherEnd.getAtno() != 1) {
                            if (b1 == null) {
                                b1 = b;
                            } else {
                                b2 = b;
                            }
                        }
                    }
                }
                MolAtom a1 = b1.getOtherAtom(a);
                MolAtom a2 = b2.getOtherAtom(a);

                int i1 = mol.indexOf(a1);
                int i2 = mol.indexOf(a2);
                if (i1 >= 0 && i2 >= 0) {
                    DPoint3 p1 = screenCoords[i1];
                    DPoint3 p2 = screenCoords[i2];
                    double dx1 = p1.x - p.x;
                    double dy1 = p1.y - p.y;
                    double dx2 = p2.x - p.x;
                    double dy2 = p2.y - p.y;
                    double c = dx1*dx2 + dy1*dy2;
                    if (c < 0) {
                        // c becomes the signed squared cosine of the angle between the two bonds,
                        // and it can only be positive here when the angle is obtuse. The 0.98
                        // limit means |cos| > 0.99, i.e. the bonds are within about 8° of a
                        // straight line. Example: 172° gives cos² ≈ 0.981.
                        c *= c / (dx1*dx1 + dy1*dy1) / (dx2*dx2 + dy2*dy2);
                        if (c > 0.98) {
                            ret |= 1;
                            int h = a.getImplicitHcount() + a.getExplicitHcount();
                            int dispopts = common.getDispopts();
                            // Bit 4 is added only when the atom has hydrogens and one of the two
                            // low display-option bits is on.
                            if (h != 0 && (dispopts & 3) != 0) {
                                ret |= 4;
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

    private static int countVisibleBonds(MolAtom a, MolPainterCommon common) {
        int nb = a.getBondCount();
        // Unless display-option bit 4 is set, bonds to explicit hydrogens do not count as visible.
        if ((common.getDispopts() & 4) == 0) {
            nb -= a.getExplicitHcount();
        }
        return nb;
    }

    private void paintBond(Graphics g, LinePainter lpainter, Object[] objs, int i, MoleculeGraph mol,
                           AtomLabeller alabeller, StringBuffer sbuf, MDocument doc) {
        int dispopts = common.getDispopts();
        int dim = getDim(mol, dispopts);
        MolBond b = (MolBond)objs[i];
        int bondset = b.getSetSeq();
        int flags = b.getFlags();
        MolAtom a1 = b.getAtom1();
        MolAtom a2 = b.getAtom2();
        int style = common.getRenderingStyle();
        if (!common.isBondVisible(b)) {
            return;
        }
        boolean selected = a1.isSelected() && a2.isSelected();
        // Only bonds whose stereo bits are 0, 32 or 64 get atom-coloured ends. Other stereo bonds
        // use the foreground colour.
        int stflags = flags & 0x1f8;
        if (selected || (common.isSetColoringEnabled() && doc != null && doc.getBondSetColor(bondset) != null)) {
            Color c;
            if (selected) {
                c = common.getSelectionColor();
            } else {
                c = common.getBondSetColor(b.getSetSeq(), doc);
            }
            g.setColor(c);
            bondLine(g, lpainter, mol, b, 3, alabeller, dim, doc);
        } else if (stflags == 0 || stflags == 64 || stflags == 32) {
            Color color1 = null;
            // This reduces to: setSeq is 0, or a document is given.
            if (a1.getSetSeq() == 0 || (a1.getSetSeq() != 0 && doc != null)) {
                color1 = common.getColor(a1, doc);
            }
            if (color1 == null) {
                color1 = common.getForeground();
            }
            Color color2 = null;
            if (a2.getSetSeq() == 0 || (a2.getSetSeq() != 0 && doc != null)) {
                color2 = common.getColor(a2, doc);
            }
            if (color2 == null) {
                color2 = common.getForeground();
            }
            g.setColor(color1);
            // This compares references. Equal but distinct Color objects take the two-colour path,
            // which looks the same.
            if (color1 == color2) {
                bondLine(g, lpainter, mol, b, 3, alabeller, dim, doc);
            } else {
                // Thick lines in styles above 131072 are drawn as two coloured halves. Otherwise
                // the painter blends end colours, which are cleared afterwards so the next bond is
                // not tinted.
                if (style > 131072 && !(getLineThickness() < 1.5)) {
                    bondLine(g, lpainter, mol, b, 1, alabeller, dim, doc);
                    g.setColor(color2);
                    bondLine(g, lpainter, mol, b, 2, alabeller, dim, doc);
                } else {
                    lpainter.setEndColors(color1, color2);
                    bondLine(g, lpainter, mol, b, 3, alabeller, dim, doc);
                    lpainter.setEndColors(null, null);
                }
            }
        }
        else {
            g.setColor(common.getForeground());
            bondLine(g, lpainter, mol, b, 3, alabeller, dim, doc);
        }

        // Gaps at crossings are made only for single bonds in non-wireframe styles. The 300-edge
        // cap bounds the pairwise search.
        if (style <= 131072 && mol.getEdgeCount() < 300 &&
            (flags & 0x1f) == 1) {
            paintBondCrossingPoints(g, mol, objs, b, i);
        }

        String s = createBondLabel(b, mol, sbuf);
        if (s != null) {
            DPoint3 p1 = screenCoords[mol.indexOf(a1)];
            DPoint3 p2 = screenCoords[mol.indexOf(a2)];
            int x = (int)Math.round(0.5*(p1.x + p2.x));
            int y = (int)Math.round(0.5*(p1.y + p2.y));
            FontMetrics fm;
            Font f;
            if (s.equals("\"") || s.equals("?") ||
                (flags & 0x1e000600) > 0) {
                fm = normalFontMetrics;
                f = normalFont;
            } else {
                fm = smallFontMetrics;
                f = smallFont;
            }
            // If the fonts have no metrics yet, the bond label is skipped.
            if (fm != null) {
                drawText(g, f, fm, italicFont, italicFontMetrics, f, fm, x, y, 1, selected ? common.getSelectionColor() : common.getForeground(), s);
            }
        }
    }

    private Rectangle getTextBounds(Graphics g, Font fnt, FontMetrics fm,
                                        Font ifnt, FontMetrics ifm, Font sfnt, FontMetrics sfm, String s) {
        int ascent = fm.getAscent();
        int descent = fm.getDescent();
        TextGraphics txtg = new TextGraphics(s, null);
        int sldim = txtg.draw(0, 0, 0, g, null, getTextScale(), fnt, fm, ifnt, ifm, sfnt, sfm, null);
        return new Rectangle(sldim, ascent + descent);
    }

    /** Paints a text label with its baseline starting at <code>p</code>.
     *  The short notation is converted to TeX.
     */
    public void drawText(Graphics g, DPoint3 p, String s) {
        calcGP(p);
        int x = (int)Math.round(p.x);
        int y = (int)Math.round(p.y);
        // The private drawText adds the ascent back, so p ends up on the baseline.
        drawText(g, normalFont, normalFontMetrics, italicFont, italicFontMetrics, smallFont, smallFontMetrics, x, y - normalFontMetrics.getAscent(),
            0, null, SimpleTeX.convertShort2TeX(s, 0));
    }

    private void drawText(Graphics g, Font fnt, FontMetrics fm, Font ifnt, FontMetrics ifm, Font sfnt, FontMetrics sfm,
                          int x, int y, int align, Color color, String s) {
        Color prevcolor = g.getColor();
        int ascent = fm.getAscent();
        int descent = fm.getDescent();
        TextGraphics txtg = new TextGraphics(s, null);
        int sldim = txtg.draw(0, 0, 0, null, null, getTextScale(), fnt, fm, ifnt, ifm, sfnt, sfm, null);
        int w = sldim & 0xFFFF;
        int h = ascent + descent + (sldim >> 16);
        if (align == 1) {   // center labels on (x,y)
            x -= w/2;
            y -= h/2;
        }

        // Mode 2 fills the text background, then mode 1 draws the glyphs in the given colour. The
        // caller's colour is restored afterwards.
        txtg.draw(2, x, y + ascent, g, common, getTextScale(), fnt, fm, ifnt, ifm, sfnt, sfm, null);
        g.setColor(color != null ? color : prevcolor);
        txtg.draw(1, x, y + ascent, g, null, getTextScale(), fnt, fm, ifnt, ifm, sfnt, sfm, null);
        g.setColor(prevcolor);
    }

    private void paintBondCrossingPoints(Graphics g, MoleculeGraph umol, Object[] objs, MolBond b, int i) {
        CGraph pmol = b.getParent();
        // Only bonds later in objs, with the same parent, are tested, so each pair is checked
        // once. The background square cuts a gap into the bond already drawn, and the later bond
        // is then drawn through it.
        for (int j = i + 1; j < objs.length; j++) {
            if (objs[j] instanceof MolBond) {
                MolBond bb = (MolBond)objs[j];
                if (bb.getParent() == pmol && common.isBondVisible(bb)) {
                    int f = bb.getFlags();
                    if ((f & 0x1f) == 1) {
                        DPoint3 p = crossing(umol, b, bb);
                        if (p != null) {
                            g.setColor(common.getBackground());
                            int w = 2 * getLineThicknessAsInt();
                            int x = (int)Math.round(p.x);
                            int y = (int)Math.round(p.y);
                            g.fillRect(x - w, y - w, 2*w + 1, 2*w + 1);
                        }
                    }
                }
            }
        }
    }

    private DPoint3 crossing(MoleculeGraph umol, MolBond b, MolBond bb) {
        MolAtom a1 = b.getAtom1();
        MolAtom a2 = b.getAtom2();
        MolAtom aa1 = bb.getAtom1();
        MolAtom aa2 = bb.getAtom2();
        // Bonds that share an atom meet at that atom, which is not counted as a crossing.
        if (a1 == aa1 || a1 == aa2 || a2 == aa1 || a2 == aa2) {
            return null;
        }
        int i1 = umol.indexOf(a1);
        int i2 = umol.indexOf(a2);
        int ii1 = umol.indexOf(aa1);
        int ii2 = umol.indexOf(aa2);

        if (i1 < 0 || i2 < 0 || ii1 < 0 || ii2 < 0) {
            return null;
        }
        DPoint3 p1 = screenCoords[i1];
        DPoint3 p2 = screenCoords[i2];
        DPoint3 q1 = screenCoords[ii1];
        DPoint3 q2 = screenCoords[ii2];
        // t is where the crossing falls along b. Its ends are excluded, and the x projection
        // checks that it also lies strictly inside bb. A bb with no x extent gives no crossing.
        double f = (p1.y - q1.y)*(q2.x - q1.x) - (p1.x - q1.x)*(q2.y - q1.y);
        double g = (p2.x - p1.x)*(q2.y - q1.y) - (p2.y - p1.y)*(q2.x - q1.x);
        if (g != 0) {
            double t = f/g;
            double d = q2.x - q1.x;
            if (t > 0 && t < 1 && d != 0) {
                double tt = p1.x - q1.x + t*(p2.x - p1.x);
                if (d < 0) {
                    tt = -tt;
                    d = -d;
                }
                if (tt > 0 && tt < d) {
                    return new DPoint3(p1.x + t*(p2.x - p1.x), p1.y + t*(p2.y - p1.y), p1.z + t*(p2.z - p1.z));
                }
            }
        }
        return null;
    }

}
