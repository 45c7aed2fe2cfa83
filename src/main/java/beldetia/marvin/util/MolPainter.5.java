package beldetia.marvin.util;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.AtomLabeller;
import beldetia.marvin.paint.internal.FontMaker;
import beldetia.marvin.paint.internal.LinePainter;
import beldetia.marvin.paint.internal.TextGraphics;
import beldetia.struc.CGraph;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.sgroup.SgroupAtom;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.Serializable;
import java.util.Vector;

/**
 * Measures and paints molecules. The static helpers grow a bounding box in place as {min x, min y,
 * max x, max y}; they only ever widen it, so the caller must seed it before the first call.
 */
public class MolPainter implements DispOptConsts, StereoConstants, Serializable
{
    private MolPainterCommon common = null;

    private MolImageSize imageSize = new MolImageSize(0, 0, 0.0d);
    private transient FontMetrics normalFontMetrics = null;

    /**
     * Looked up by the atom's index in the graph being drawn, so it must be rebuilt whenever that
     * graph's atoms change.
     */
    private transient DPoint3[] screenCoords = null; // screen coordinates, indexed by atom index

    /**
     * Widens xyminm so it covers every atom's label, attachment label, radical and R-group prefix.
     * h, maxascent and maxdescent are reassigned locally, and the caller never sees the new
     * values. sgds[2] only ever grows, to the widest sgroup super- or subscript.
     */
    private static void calcMolBounds(MoleculeGraph graph,
                                      double onept, double[] xyminm, // min x,y, max x,y
                                      double h,
                                      boolean templ,
                                      boolean enlargeFor3dRot, // increase width for rotation
                                      // for calculations
                                      MolPainterCommon common,
                                      AtomLabeller alabeller,

                                      DPoint3 p,
                                      CTransform3D pretrf,
                                      int[] lcenter, // at end lcenter[2] = vertical offs. dir.
                                      double bw,
                                      double[] bwght,
                                      DPoint3 tmpPoint,
                                      double maxascent,
                                      double[] sgds, // sgroup drawing settings
                                      double maxdescent,
                                      MolImageSize imSize ) {
        int dispopts = common.getDispopts();
        Toolkit tk = Toolkit.getDefaultToolkit();
        // ===============================================
        // primary fonts
        FontMetrics rfm = tk.getFontMetrics(common.getBaseFont());
        FontMetrics ifm = tk.getFontMetrics(common.getBaseItalicFont());
        FontMetrics sfm = tk.getFontMetrics(common.getBaseSmallFont());
        FontMetrics bfm = tk.getFontMetrics(common.getBaseBoldFont());
        double thickness = getLineThickness(1.0,
                common.getWireThickness(),common.getStickThickness(),dispopts);
        // ===============================================
        // font-metrics
        double ascent = rfm.getAscent() * onept;
        double descent = rfm.getDescent() * onept;
        // ===============================================
        Vector rgdef = new Vector();
        if(graph instanceof Molecule) {
            Molecule mol = (Molecule) graph;
            // sgroups -------------------------------------------------------------
            for(int i = 0; i<mol.getSgroupCount(); i++) {
                Sgroup sg = mol.getSgroup(i);
                // Sgroups of type 0 add no bracket text, so they leave sgds unchanged.
                if(sg.getType()==0)
                    continue;
                
                // default
                sgds[1] = onept * (bfm.getHeight() + 1); //topext >= topy
                sgds[3] = - onept * (sfm.getDescent() + 1); //bottomext >= bottomy
                sgds[0] = -7 * onept;
                
                String sup = sg.getSuperscript();
                String sub = sg.getSubscript();
                int wsup = sfm.stringWidth(sup);
                int wsub = bfm.stringWidth(sub);

                int ws = (wsup > wsub?wsup:wsub);
                double d = onept * (7+ws);  // 7 is just simple x shift
                if(d > sgds[2]) 
                    sgds[2] = d;
            }            
            // rgroups -------------------------------------------------------------
            if(mol instanceof RgMoleculeGraphIface) {
                RgMoleculeGraphIface rgmol = (RgMoleculeGraphIface) mol;
                int rgcount = rgmol.getRgroupCount();
                int members = 0;
                for(int k=0; k<rgcount; k++) {
                    // R-group members are measured only when display option bit 0x4000000 is set.
                    // Otherwise the loop runs zero times and rgdef stays empty.
                    if((dispopts & 0x4000000) == 0)
                        members = 0;
                    else
                        members = rgmol.getRgroupMemberCount(k);
                    for(int l=0; l<members; l++) {
                        // rgdef is a flat list of pairs: the member graph at an even index, its
                        // R-group id right after it.
                        rgdef.addElement(rgmol.getRgroupMemberG(k,l));
                        rgdef.addElement(new Integer(rgmol.getRgroupId(k)));
                    }
                }
            }
            // select mol to be calculated -----------------------------------------
            if((mol instanceof RgMoleculeGraphIface) && ((dispopts & 0x4000000)==0))
                graph = ((RgMoleculeGraphIface) mol).getRootG();
            else
                graph = mol.getGraphUnion();
        }
        // label height, none for a single atom
        h = (graph.isAtom()?0:(ascent + descent));

        DPoint3 center = graph.calcCenter();
        int dim = getDim(graph,dispopts);
        for(int i = 0; i<graph.getNodeCount(); i++) {
            MolAtom atom = graph.getAtom(i);
            
            // lcenter is reused for every atom, so stale label geometry must be cleared first.
            for(int j = 0; j<lcenter.length; lcenter[j++]=0);
            double rgw = 0; // r-group label width
            if(!rgdef.isEmpty()) {
                int g=0;
                int rgindex;
                // Steps through the pairs and stops at the first member graph that contains the
                // atom.
                for(rgindex=-1;
                    (g<rgdef.size()) && (rgdef.elementAt(g) instanceof Molecule) &&
                        (rgindex == -1);
                    g+=2)
                    rgindex = ((Molecule)rgdef.elementAt(g)).indexOf(atom)!=-1?((Integer)rgdef.elementAt(g+1)).intValue():-1;
                if(rgindex!=-1) {
                    String rgs = "R"+rgindex+" = ";
                    // Text widths are masked to their low 16 bits, the same packed width form that
                    // TextGraphics.draw returns.
                    rgw = onept * (rfm.stringWidth(rgs)  &65535);
                    rgw += 2*thickness;
                }
            }
            double radw = 0;
            int radn = atom.getRadical();
            if(radn > 0) {
                char radicalChar = MolAtom.RADICAL_CHAR;
                radw = onept * (rfm.charWidth(radicalChar) & 65535);
                radw += 2 * thickness;
            }

            //calc screen p of atom -----------------------------------------------
            atom.getLocation(p);            
            pretrf.transform(p);
            
            // attach-------------------------------------------------------------
            double stw = 0.0d; // st = attach-width (add left and right)
            if(atom.getAttach()!=0 && isAttachVisible(atom,common)) {
                DPoint3 pp = (DPoint3) p.clone();
                String st = prepareDrawAttach(atom, pretrf, imSize.scale, pp, bwght);
                stw = 2 * onept * (bfm.stringWidth(st) & 65535);
            }
            // ---------------------------------------------------------------------
            
            // atom set font                
            MDocument doc = graph.getDocument();
            Font newFont = common.getAtomSetFont(atom.getSetSeq(),doc);
            Font itf = null, sf = null;
            if(newFont != null && !newFont.equals(common.getBaseFont())) {
                // update the fonts with the size specified
                double n = newFont.getSize();
                itf = FontMaker.makeFont(Font.ITALIC, (int)n, newFont);
                sf = FontMaker.makeFont(newFont.getStyle(), (int)n, newFont);

                rfm = tk.getFontMetrics(newFont);
                ifm = tk.getFontMetrics(itf);
                sfm = tk.getFontMetrics(sf);

                ascent = rfm.getAscent() * onept;
                descent = rfm.getDescent() * onept;
                maxascent = (sfm.getAscent() * onept * 3.0)/2.0;// for superscripts
                maxdescent= (sfm.getAscent()/2 + sfm.getDescent()) * onept;
                if(ascent > maxascent) maxascent = ascent;
                if(descent > maxdescent) maxdescent = descent;
            }
            
            int nb = countVisibleBonds(atom,common);
            int labelit = alabeller.getLabelVisibility(atom, nb, graph.getDim() );
            labelit = 5;
            boolean hydrit = !templ && atom.getImplicitHcount()>0 && (labelit & 4)!=0;

            String s = getAtomSymbol(atom,hydrit,false,dispopts, lcenter, pretrf);

            // Only searched when getAtomSymbol left both label center entries at zero.
            if(!(lcenter[0]>0 || lcenter[1]>0))
                findAtomSymbol(atom,s,lcenter);
            int vertdir = lcenter[2];
            double w = bw;

            int wl = 0; // atom-label width
            // Stays -1 unless draw sets it. The centering shift below is skipped in that case.
            lcenter[5]=-1;
            double sldy = 0;
            double relx = 0; // x offset to
            // change base pont painted on Graphics
            bondweights(atom, bwght, s, pretrf);
            // In template mode carbon labels are not measured, and w keeps the bond width bw.
            if(!templ || atom.getAtno() != 6) {
                int atomIndex = graph.indexOf(atom);
                String sel = alabeller.getLabels(atom, atomIndex);                    
                TextGraphics txtg = new TextGraphics(s, lcenter);
                boolean hasRightNameLabel = (atom instanceof SgroupAtom &&
                                              ((SgroupAtom)atom).hasAlternativeName() &&
                                              ((SgroupAtom)atom).getRightName() != null);
                int sldim =
                    txtg.draw(0, 0, 0, null, null, 1, newFont,
                              rfm, itf, ifm, sf, sfm, lcenter, hasRightNameLabel );
                // draw packs its result as width in the low 16 bits and height in the high 16
                // bits. For example, (12<<16)|40 gives w = 40*onept and sldy = 12*onept.
                w = onept * (sldim & 65535);
                sldy = onept * (sldim>>16);
                
                if(!sel.equals("")) {
                    txtg = new TextGraphics(sel, null);
                    int seldim = 
                        txtg.draw(0,0,0, null,null, 1,
                                  common.getBaseFont(), rfm,
                                  common.getBaseItalicFont(), ifm,
                                  common.getBaseSmallFont(), sfm,
                                  null, hasRightNameLabel );
                    wl = seldim  & 65535;
                    int[] dims = {wl, 0};
                    Point pl = getLabelsP(atom, 0, 0, (int)Math.ceil(w), dims,
                                          null, null, sfm, rfm, 0);
                    relx += onept * pl.x;
                    sldy += onept * 2 * Math.abs(pl.y);
                }
            }
            // Shifts the box left so the center character of the symbol, not its first character,
            // sits on the atom. Bracketed symbols are not shifted.
            if(!(lcenter[5]<0 || lcenter[6]<=0) && s.charAt(0)!='[') {
                if(atom instanceof SgroupAtom) {
                    SgroupAtom sa = (SgroupAtom)atom;
                    int k = sa.getLabelCenter();
                    if(k==0 && !sa.hasAlternativeName())
                        relx += -0.5*w*(1+bwght[0]);
                    else
                        relx += -0.5*onept*(2*lcenter[5]+lcenter[6]);
                } else
                    relx += -0.5*onept*(2*lcenter[5]+lcenter[6]);
            }
            w += onept * wl;

            // In 3D the box is made wide enough for a full rotation about the vertical axis. The
            // atom can swing anywhere on a circle of radius r in the x-z plane around the center.
            if(dim == 3 && enlargeFor3dRot) {
                double dx = p.x-center.x; // p is at this moment the center p of a symbol
                double dz = p.z-center.z;
                double r = Math.sqrt(dx*dx+dz*dz);
                double xl = center.x - r + relx;
                if(xl - rgw < xyminm[0])
                    xyminm[0] = xl - rgw;
                if((xl = center.x + r + relx + w) > xyminm[2])
                    xyminm[2] = xl + w;
            } else {
                double x = p.x;
                double xl = x + relx;
                // A left-side R-group prefix and a radical mark share the left margin, so only the
                // wider of the two counts.
                double extraw = Math.max(rgw, radw);
                if (xl - extraw < xyminm[0])
                    xyminm[0] = xl - extraw;
                if (xl + w + radw + stw > xyminm[2] )
                    xyminm[2] = xl + w + radw + stw;
            }
            double aw = 0;
            if(((MoleculeGraph)atom.getParent()).isAbsStereo()) {
                aw = (onept * (bfm.getHeight()&65535));
            }
            double yl = p.y - ascent/2.0;
            // vertdir above 0 moves the label down by the whole stacked height, 0 by half of it,
            // and below 0 not at all.
            if (vertdir > 0) yl += sldy; else if (vertdir == 0) yl+=sldy/2; 
            double y = yl -  maxdescent - sldy - radw - stw;
            if (y < xyminm[1]) 
                xyminm[1] = y;
            y = yl+ maxascent +  radw + aw + stw;
            if (y > xyminm[3])
                xyminm[3] = y;
            // -------------------------------------------------------------------
            // attachment point label
            if(atom.getAttach()!=0 && isAttachVisible(atom,common)) {
                p = (DPoint3) p.clone();

                s = prepareDrawAttach(atom, pretrf, 1.54d, p, bwght);

                double sw = onept * rfm.stringWidth(s);
                DPoint3 q = tmpPoint;
                q.x = p.x - sw/2;
                // This equals p.y - (ascent-descent)/2. With ascent 10 and descent 4 the top is 3
                // units above p.y, and q.y + h is the bottom.
                q.y = p.y - (ascent-(ascent+descent)/2); 
                if (q.x < xyminm[0]) 
                    xyminm[0] = q.x;
                if (q.y < xyminm[1])
                    xyminm[1] = q.y;
                q.x += sw;
                if (q.x > xyminm[2])
                    xyminm[2] = q.x;
                q.y += h;
                if (q.y > xyminm[3])
                    xyminm[3] = q.y;
            }
        }
    }
    
    /**
     * Returns both end points, then one reference point 1.5 radii out on each axis the arc sweeps
     * past. Including these points in a box keeps the bulge of the arc inside it.
     */
    private static DPoint3[] calcArcRefs(DPoint3 p1, DPoint3 p2, double angle) {
        angle = -angle;
        DPoint3 origo = MPolyline.getArcCenter(p1,p2,angle);
        double[] dx = new double[2];
        double[] dy = new double[2];
        dx[0] = p1.x-origo.x;
        dy[0] = p1.y-origo.y;
        dx[1] = p2.x-origo.x;
        dy[1] = p2.y-origo.y;

        DPoint3[] axps = new DPoint3[4];
        double r = Math.sqrt(dx[0]*dx[0] + dy[0]*dy[0]);
        r *= 1.5;
        axps[0] = new DPoint3(origo.x,r+origo.y,origo.z);
        axps[1] = new DPoint3(-r+origo.x,origo.y,origo.z);
        axps[2] = new DPoint3(origo.x,-r+origo.y,origo.z);
        axps[3] = new DPoint3(r+origo.x,origo.y,origo.z);
        // quadrant of each end point relative to the arc center
        int[] q = new int[2];
        for(int i=0; i<2; i++) {
            if (0<=dx[i])
                if (0<=dy[i]) q[i]=0;
                else q[i]=3;
            else
                if (0<=dy[i]) q[i]=1;
                else q[i]=2;
        }
        // axis directions passed by the arc
        String order = "01230123";
        // An arc shorter than 180 degrees that starts and ends in the same quadrant crosses no
        // axis.
        if(q[0]==q[1] && Math.abs(angle) < 180.0) {
            order="";
        } else {
            // reverse q[0],[1] if angle is negative
            if(angle < 0) {
                int t=q[0];
                q[0]=q[1];
                q[1]=t;
            }
            order = order.substring(q[0]);
            // The search starts at 1 so that equal quadrants give a full lap. For q = {0,0} the
            // result is "0123", and for q = {0,2} it is "01", the +y and -x axes.
            order = order.substring(0,order.indexOf(String.valueOf(q[1]),1));
        }
        DPoint3[] crossings = new DPoint3[order.length()+2];
        int j=0;
        crossings[j++] = p1;
        crossings[j++] = p2;
        for(int i=0; i<order.length(); i++) {
            char c = order.charAt(i);
            int index = Integer.valueOf(String.valueOf(c)).intValue();
            crossings[j++] = axps[index];
        }
        return crossings;
    }

    private static void calcArcBounds(MEFlow arc, double[] xyminm, CTransform3D pretrf) {
        DPoint3 p1 = arc.getPointRef(0,pretrf).getLocation();
        DPoint3 p2 = arc.getPointRef(1,pretrf).getLocation();
        double angle = arc.getArcAngle();
        
        // calc intersections of quadrants
        DPoint3[] refp = calcArcRefs(p1, p2, angle);
        for(int i = 0; i<refp.length; i++) {
            DPoint3 p = refp[i];
            // Transforms the points in place, and refp[0] and refp[1] are p1 and p2 themselves.
            pretrf.transform(p);
            if(p.x < xyminm[0])
                xyminm[0] = p.x;
            if(p.y < xyminm[1])
                xyminm[1] = p.y;
            if(p.x > xyminm[2])
                xyminm[2] = p.x;
            if(p.y > xyminm[3])
                xyminm[3] = p.y;
        }
    }

    private static void calcDocBounds(MDocument doc, double[] xyminm, CTransform3D pretrf,
                                      double onept) {
        for(int i = 0; i<doc.getObjectCount(); i++) {
            MObject mo = doc.getObject(i);
            if(mo instanceof MEFlow) {
                MEFlow eflow = (MEFlow) mo;
                // Arc defined by 2 points and arcAngle
                calcArcBounds(eflow, xyminm, pretrf);
            } else {
                int n = mo.getPointRefCount();
                for(int j = 0; j<n; j++) {
                    DPoint3 p = mo.getPointRef(j,pretrf).getLocation();  
                    pretrf.transform(p);
                    if(p.x < xyminm[0])
                        xyminm[0] = p.x;
                    if(p.y < xyminm[1])
                        xyminm[1] = p.y;
                    if(p.x > xyminm[2])
                        xyminm[2] = p.x;
                    if(p.y > xyminm[3])
                        xyminm[3] = p.y;
                    // extra margin after the last point of a multi-point object
                    if(0 < j && j == n-1) {
                        xyminm[0]-=2*onept;
                        xyminm[2]+=3*onept;
                        xyminm[1]-=3*onept;
                        xyminm[3]+=2*onept;
                    }
                }
            }
        }
    }
    
    /**
     * Hidden everywhere when the option is off. An atom inside an sgroup shows its attachment only
     * if every neighbor is in that same sgroup.
     */
    private static boolean isAttachVisible(MolAtom atom,MolPainterCommon common) {
        if(!common.areAttachmentPointsVisible())
            return false;
        CGraph g = atom.getParent();
        if(g == null || !(g instanceof Molecule))
            return true;
        Molecule m = (Molecule)g;
        Sgroup sg = m.findSgroupContaining(atom);
        if(sg != null) {
            for(int i=0; i<atom.getBondCount(); i++) {
                MolAtom ligandAtom = (MolAtom)atom.getLigand(i);
                if(m.findSgroupContaining(ligandAtom) != sg)
                    return false;
            }
        }
        return true;
    }  

    public void bondLine(Graphics g, LinePainter lpainter, MoleculeGraph mol, 
                         MolBond bond, /* to get flags */ int halves,
                         AtomLabeller alabeller, int dim, MDocument doc) {
        // The tmpPoints scratch array is shared through common, so the whole computation holds its
        // lock. p1, p2 and tmpPoints[2..4] are overwritten on every call, so callers must not keep
        // them. The array needs at least five entries.
        synchronized(common) {
            DPoint3[] tmpPoints = common.tmpPoints;

            DPoint3 p1 = tmpPoints[0];
            DPoint3 p2 = tmpPoints[1];
            MolAtom atom1 = bond.getAtom1();
            MolAtom atom2 = bond.getAtom2();
            int i1 = mol.indexOf(atom1);
            int i2 = mol.indexOf(atom2);
            DPoint3 p10, p20;
            
            int style = common.getRenderingStyle();
            int lab1 = 0;
            int lab2 = 0;
            // Screen coordinates are used only when both atoms belong to mol and the style value
            // is at most 262144. Otherwise the positions come from the atom locations through
            // calcGP.
            if(i1 >= 0 && i2 >= 0 && style<=262144) {
                p10 = this.screenCoords[mol.indexOf(atom1)];
                p20 = this.screenCoords[mol.indexOf(atom2)];
                lab1 = getLabelVisibility(atom1, alabeller, p10, mol) & 1;
                lab2 = getLabelVisibility(atom2, alabeller, p20, mol) & 1;
                FontMetrics fm = this.normalFontMetrics;
                if(lab1 > 0 || lab2 > 0) {
                    if(fm != null) {
                        double dx = p20.x-p10.x;
                        double dy = p20.y-p10.y;
                        double dz = p20.z - p10.z;
                        double r = Math.sqrt(dx*dx+dy*dy);
                        int ascent = fm.getAscent();
                        // Each labelled end is pulled back by ascent/sqrt(2) along the bond, which
                        // is r*q. For example, ascent 10 and r 40 give q ≈ 0.177, about 7.07
                        // pixels per end. The cap of 0.5 keeps the two cuts from overlapping. It
                        // also covers r = 0, where the quotient is infinite.
                        double q = ascent/(r*Math.sqrt(2));
                        if(q > 0.5)
                            q = 0.5;
                        dx = q * dx;
                        dy = q * dy;
                        dz = q * dz;
                        if(lab1 > 0) {
                            DPoint3 p = tmpPoints[3];
                            p.x = p10.x+dx;
                            p.y = p10.y+dy;
                            p.z = p10.z+dz;
                            p10 = p;
                        }
                        if(lab2 > 0) {
                            DPoint3 p = tmpPoints[4];
                            p.x = p20.x-dx;
                            p.y = p20.y-dy;
                            p.z = p20.z-dz;
                            p20 = p;
                        }
                        // ---------------------------------------------------------
                    }
                }
            } else {
                // -------------------------------------------------------------
                p10 = atom1.getLocation();
                p20 = atom2.getLocation();
                // In ball rendering each end is moved inward by the ball radius factor times the
                // atom's covalent radius, so the bond starts at the ball surface. Coincident atoms
                // (r = 0) are left unchanged.
                if(style == 393216) {
                    double dx = p20.x-p10.x;
                    double dy = p20.y-p10.y;
                    double dz = p20.z - p10.z;
                    double r = Math.sqrt(dx*dx+dy*dy+dz*dz);
                    if(r > 0) {
                        dx /= r;
                        dy /= r;
                        dz /= r;
                        // shorten the bond by the ball radii
                        double f = common.getBallRadius();
                        double rr = f*MolAtom.covalentRadiusOf(atom1.getAtno(), 1);
                        p10.x += dx*rr;
                        p10.y += dy*rr;
                        p10.z += dz*rr;
                        rr = f*MolAtom.covalentRadiusOf(atom2.getAtno(), 1);
                        p20.x -= dx*rr;
                        p20.y -= dy*rr;
                        p20.z -= dz*rr;
                    }
                }
                calcGP(p10);
                calcGP(p20);
            }
            // -----------------------------------------------------------------
            int[] types = new int[2];
            final int n=5;
            int flags = bond.getFlags();
            
            if((flags & 0x100) != 0) {
                //draws the square at the center of the bond
                DPoint3 p = tmpPoints[2];
                p.x = (p10.x + p20.x) / 2.0;
                p.y = (p10.y + p20.y) / 2.0;
                p.z = (p10.z + p20.z) / 2.0;
                // Half side of the square, rounded to whole pixels from the bond spacing at the
                // current scale.
                int r = (int)(imageSize.scale * common.getBondSpacing() + 0.5);
                g.drawRect((int)(p.x - r), (int)(p.y - r), 2*r, 2*r);
            }

            if(atom1.isLinkNode() && isOuterBondOfLinkNode(atom1, atom2))
                drawLinkNodeBracket(g, atom1, p10, p20);
            if(atom2.isLinkNode() && isOuterBondOfLinkNode(atom2, atom1))
                drawLinkNodeBracket(g, atom2, p20, p10);
            
            switch(flags & 7) {
            // Bond type 5 is drawn as n segments that alternate types 1 and 2, giving 1,2,1,2,1.
            // Any other type leaves types[0] at 0 and is drawn as one line with the bond's own
            // flags.
            case 5:
                types[0] = 1; types[1] = 2;
                break;
            default:               
                break;
            }

            if (types[0] != 0) {
                // drawn in alternating segments
                double dx = (p20.x-p10.x)/n;
                double dy = (p20.y-p10.y)/n;
                double dz = (p20.z-p10.z)/n;
                for(int i=0; i<n; i++) {
                    p1.x = p10.x+dx*i;
                    p1.y = p10.y+dy*i;
                    p1.z = p10.z+dz*i;
                    p2.x = p1.x+dx;
                    p2.y = p1.y+dy;
                    p2.z = p1.z+dz;
                    bondLine(g, lpainter, mol, bond, p1, lab1, p2, lab2, types[(i&1)], halves,
                             dim, true, doc);
                }
            } else {
                p1.x = p10.x; p1.y = p10.y; p1.z = p10.z;
                p2.x = p20.x; p2.y = p20.y; p2.z = p20.z;
                bondLine(g, lpainter, mol, bond, p1, lab1, p2, lab2, flags, halves, dim, false, doc);
            }
        }
    }
    
    /**
     * getLinkNodeOuterAtom gives a ligand index or -1. The bond is outer if atom2 is either of the
     * two outer ligands.
     */
    private static final boolean isOuterBondOfLinkNode(MolAtom atom1,MolAtom atom2) {
        int outer1 = atom1.getLinkNodeOuterAtom(0);
        int outer2 = atom1.getLinkNodeOuterAtom(1);
        return (outer1!=-1 && atom1.getLigand(outer1)==atom2) || (outer2!=-1 && atom1.getLigand(outer2)==atom2);
    }    
}
