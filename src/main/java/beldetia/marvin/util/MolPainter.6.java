package beldetia.marvin.util;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.AromatiCalc;
import beldetia.marvin.paint.internal.AtomLabeller;
import beldetia.marvin.paint.internal.LinePainter;
import beldetia.marvin.paint.internal.Shades;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.StereoConstants;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

public class MolPainter implements DispOptConsts, StereoConstants, Serializable {

    private MolPainterCommon common;
    private MolImageSize imageSize = new MolImageSize(0, 0, 0.0);
    private transient FontMetrics normalFontMetrics = null;
    private transient DPoint3[] screenCoords;
    private CTransform3D preTransform = new CTransform3D();
    // ring colors keyed by the screen position of the ring center
    private Hashtable ringColors = new Hashtable<>();
    private int atomMinx;
    private int atomMiny;
    private boolean anyBondIsSolidLine = false;

    private void drawLinkNodeBracket(Graphics g, MolAtom a, DPoint3 p1, DPoint3 p2) {
        int max = a.getMaxRepetitions();
        // The bracket is drawn only for link nodes that repeat more than once.
        if (max <= 1) {
            return;
        }
        double r = p1.distance(p2);
        // Coincident points would make the unit vector a division by zero, so nothing is drawn.
        if (r > 0) {
            double c = imageSize.scale * 1.54 / 4;
            double ex = (p1.x - p2.x) / r,
                    ey = (p1.y - p2.y) / r,
                    ez = (p1.z - p2.z) / r;

            double x0, y0, z0,
                    x1, y1,
                    x2, y2,
                    dx, dy;

            // corner points of the bracket polyline
            int x[] = new int[4];
            int y[] = new int[4];

            // The bracket crosses the bond one third of the way from p1 to p2.
            x0 = (2 * p1.x + p2.x) / 3;
            y0 = (2 * p1.y + p2.y) / 3;
            z0 = (2 * p1.z + p2.z) / 3;
            // unit vector perpendicular to the bond
            double fx = -ey,
                    fy = ex;

            dx = fx * c;
            dy = fy * c;

            x1 = x0 - dx;
            y1 = y0 - dy;

            x2 = x0 + dx;
            y2 = y0 + dy;

            // The four corners form a bar of width 2c across the bond, with a short hook of about
            // c/3 at each end. Here e points from p2 to p1.
            x[0] = (int) Math.round(x1 + (ex - fx) * c / 3);
            y[0] = (int) Math.round(y1 + (ey - fy) * c / 3);
            x[1] = (int) Math.round(x1);
            y[1] = (int) Math.round(y1);
            x[2] = (int) Math.round(x2);
            y[2] = (int) Math.round(y2);
            x[3] = (int) Math.round(x2 - (ey - fy) * c / 3);
            y[3] = (int) Math.round(y2 + (ex - fx) * c / 3);

            for (int i = 0; i < 3; ++i) {
                g.drawLine(x[i], y[i], x[i + 1], y[i + 1]);
            }
        }
    }

    private void drawCircle(Graphics g, MolBond b, double[] ringCoords, boolean ismulticolors) {

        MolAtom a1 = b.getAtom1(),
                a2 = b.getAtom2();

        Point center = new Point((int) Math.round(ringCoords[0]),
                                         (int) Math.round(ringCoords[1]));

        Color ringColor = (Color) ringColors.get(center);

        boolean changedColor = false;

        // Every bond of a ring calls this method with the same rounded center. The first call
        // records the current color and draws the circle. Later calls redraw it only when the
        // color must fall back to the foreground.
        if (ringColor == null) {
            ringColor = g.getColor();
            ringColors.put(center, ringColor);
            changedColor = true;
        } else {
            // When the current color is the selection color and both atoms are selected, the
            // circle is redrawn only in multicolor mode, and only if the recorded color is not the
            // selection color.
            if (common.getSelectionColor().equals(g.getColor()) && a1.isSelected()
                && a2.isSelected()
            ) {
                if (!common.getSelectionColor().equals(ringColor) && ismulticolors) {
                    changedColor = true;
                }
            }
            else {
                // The circle is redrawn when the recorded color matches neither the current color
                // nor the foreground. In multicolor mode it is also redrawn whenever the recorded
                // color is not the foreground. Once the foreground is recorded, this branch no
                // longer triggers a redraw.
                if (!(ringColor.equals(g.getColor()) ||
                      ringColor.equals(common.getForeground())
                ) || !ringColor.equals(common.getForeground()) && ismulticolors
                ) {
                    changedColor = true;
                }
            }
            
            if (changedColor) {
                ringColor = common.getForeground();
                ringColors.put(center, ringColor);
            }
        }

        // The stroke and color are restored after drawing so that the caller's Graphics state is
        // left unchanged.
        if (changedColor) {
            Object old = GraphicsUtil.setStroke(g, getLineThickness());
            int r = (int) (ringCoords[3] + 0.5);
            Color oldcolor = g.getColor();

            g.setColor(ringColor);
            GraphicsUtil.drawEllipse(g, center.x, center.y, r, r);
            g.setColor(oldcolor);
            GraphicsUtil.setStroke(g, old);
        }
    }

    /**
     *  Draws a bond of a molecule to a given graphics object.
     *
     *@param  g        the graphics object to draw the bond onto
     *@param  lpainter the line painter used for drawing
     *@param  mol      the molecule containing the bond
     *@param  b        the bond to draw
     *@param  p1       coordinates of the first atom
     *@param  lab1     label indicator of the first atom (0 if it has none)
     *@param  p2       coordinates of the second atom
     *@param  lab2     label indicator of the second atom (0 if it has none)
     *@param  flags    bond type, stereo and arrow flags
     *@param  halves   one or both halves are to be drawn
     *@param  dim      dimension of <code>mol</code>
     *@param  chain    whether the bond is drawn as part of a chain
     *@param  doc      the document, may be null
     */
    private void bondLine(Graphics g, LinePainter lpainter, MoleculeGraph mol, MolBond b,
            DPoint3 p1, int lab1, DPoint3 p2, int lab2, int flags, int halves, int dim, boolean chain, MDocument doc) {

        int dispopts = common.getDispopts();
        int style = dispopts & 0xe0000;
        boolean clkw = false;
        boolean anticlkw = false;

        MolAtom a1 = b.getAtom1(),
                a2 = b.getAtom2();
        int t = flags & 7;
        int stereo1 = flags & 0x18;
        int stereo2 = flags & 0xe0;
        boolean near1;
        int setNo = b.getSetSeq();
        Shades shades;

        double oldThickness = common.getWireThickness();
        double oldlpThickness = getLineThickness();

        // A nonzero thickness set for the bond's set overrides the wire thickness for this bond
        // only. Both values are restored before returning.
        if (doc != null && doc.getBondSetThickness(setNo) != 0.0) {
            double thickness = doc.getBondSetThickness(setNo);
            common.setWireThickness(thickness);
            lpainter.setLineThickness(getLineThickness());
        }


        // For halves == 3 both halves are drawn with the bond's shades. For 1 or 2 only one half
        // is drawn, with that atom's shades. Any other value draws without shades.
        if (halves == 3) {
            shades = common.getShades(b, doc);
            if (p2.z < p1.z) {
                near1 = a1.getBondCount() == 1;
            } else {
                near1 = a2.getBondCount() == 1;
            }
        } else if (halves < 3) {
            double x = (p1.x + p2.x) / 2,
                    y = (p1.y + p2.y) / 2,
                    z = (p1.z + p2.z) / 2;

            if (halves == 1) {
                near1 = p2.z < p1.z && a1.getBondCount() == 1;
                // When only one half is drawn, the caller's p2 (or p1 below) is moved to the bond
                // midpoint in place, so the points passed in no longer hold the atom positions
                // after this call.
                p2.x = x;
                p2.y = y;
                p2.z = z;
                shades = common.getShades(a1, doc);
            } else {
                near1 = p1.z < p2.z && a2.getBondCount() == 1;
                p1.x = x;
                p1.y = y;
                p1.z = z;
                shades = common.getShades(a2, doc);
            }
        } else {
            shades = null;
            near1 = false;
        }

        // Bond types outside 1..3 are always drawn in front. In style 262144, bonds next to a
        // terminal atom that is nearer the viewer are drawn in front too.
        boolean front = (t < 1 || t > 3
                         || (style == 262144) && near1
        );

        // This early return skips the restore at the end of the method, so the wire and line
        // thickness are reset here too.
        if ((flags & 0x80000000) != 0) {
            int type = flags & 7;
            lpainter.drawArrow(g, p1, p2, front, type);
            common.setWireThickness(oldThickness);
            lpainter.setLineThickness(oldlpThickness);
            return;
        }

        boolean arom = false;
        int aromdash = -1;
        boolean ringDrawn = false;

        // When any bond is drawn as a solid line, type 0 bonds are drawn as single bonds instead
        // of dashed ones.
        if (t == 0 && anyBondIsSolidLine) {
            t = 1;
        }

        double[] ringCoords = common.tmpRingCoords;

        /* draw line for single and triple bonds but start aromatic test */
        switch (t) {
            case 0:
                lpainter.dashedLine(p1.x, p1.y, p1.z, p2.x, p2.y, p2.z,
                                    4, 0, g, shades
                );
                break;

            case 1:
                if (stereo1 == 0) {
                    lpainter.drawLine(g, p1.x, p1.y, p1.z,
                                      p2.x, p2.y, p2.z, shades, front
                    );
                }
                break;

            case 2:
                /* test for a ring if we are not to draw a chain,
                * but not for query symbol bonds */
                if (!chain && stereo2 != 96
                    && style <= 131072
                    && !(lab1 > 0 && lab2 > 0)
                ) {
                    AromatiCalc ac = new AromatiCalc(screenCoords, mol, common.tmpVisited);
                    ac.setAromOnly(false);
                    clkw = ac.calc(b, a2, -1.0, ringCoords) > 0.0;
                    if (!clkw) {
                        anticlkw = ac.calc(b, a2, 1.0, ringCoords) > 0.0;
                    }
                    if (clkw || anticlkw) {
                        // Integer.MAX_VALUE only serves to make aromdash >= 1, so a ring double
                        // bond takes the inner-line branch below and is drawn with draw2Lines
                        // rather than dashed.
                        aromdash = Integer.MAX_VALUE;
                    }
                }
                break;

            case 3:
                if (stereo1 == 0 && style > 131072) {
                    lpainter.drawLine(g, p1.x, p1.y, p1.z, p2.x, p2.y, p2.z,
                                      shades, front
                    );
                }
                break;

            case 4:
                // Cases 4, 6 and 7 fall through, and aromdash starts at -1, so only the first case
                // entered sets it: 3 for type 4, 1 for type 6, 4 for type 7.
                if (aromdash == -1) {
                    aromdash = 3;
                }
                // fall through
            case 6:
                if (aromdash == -1) {
                    aromdash = 1;
                }
                // fall through
            case 7:
                if (aromdash == -1) {
                    aromdash = 4;
                }
                arom = true;
                int ca1 = a1.getSetSeq();
                int ca2 = a2.getSetSeq();
                int cb = b.getSetSeq();

                boolean ismulticolors = ((dispopts & 0xc0) == 64
                                         && a1.getAtno() != a2.getAtno()
                                         && (ca1 <= 0 || ca1 != ca2)
                                         && cb <= 0);

                AromatiCalc ac = new AromatiCalc(screenCoords, mol, common.tmpVisited);
                ac.setAromOnly(true);

                clkw = ac.calc(b, a2, -1.0, ringCoords) > 0.0;

                // A circle is drawn only in 2D and for a ring radius above half a pixel. The side
                // is then cleared so that no inner dashed line is drawn on it as well.
                if (clkw && dim == 2 && ringCoords[3] > 0.5) {
                    drawCircle(g, b, ringCoords, ismulticolors);
                    ringDrawn = true;
                    clkw = false;
                }


                anticlkw = ac.calc(b, a2, 1.0, ringCoords) > 0.0;

                if (anticlkw && dim == 2 && ringCoords[3] > 0.5) {
                    drawCircle(g, b, ringCoords, ismulticolors);
                    ringDrawn = true;
                    anticlkw = false;
                }

                // If no convex aromatic ring was found on either side and no circle was drawn, the
                // search is repeated for non-convex rings. If that also fails, the clockwise side
                // is used, so an aromatic bond always gets an inner line.
                if (!clkw && !anticlkw && !ringDrawn)
/* non convex circles */ {
                    ac.setConvexOnly(false);
                    clkw = ac.calc(b, a2, -1.0, ringCoords) > 0.0;

                    anticlkw = ac.calc(b, a2, 1.0, ringCoords) > 0.0;

                    if (!clkw && !anticlkw) {
                        clkw = true;
                    }
                }

                lpainter.drawLine(g, p1.x, p1.y, p1.z, p2.x, p2.y, p2.z,
                                  shades, front
                );
                break;
        }

        lpainter.drawReactingCenter(g, p1.x, p1.y, p1.z, p2.x, p2.y, p2.z,
                                    shades, front, flags
        );

        /* two lines for double/single bonds or wedged bond */
        if (t == 0 || t >= 2 ||
            (t == 1 && stereo1 != 0)
        ) {
            double x12 = p2.x - p1.x,
                    y12 = p2.y - p1.y;
            double r12 = Math.sqrt(x12 * x12 + y12 * y12);

            double ex = x12 / r12,
                       ey = y12 / r12; //egysegvektor x,y szerinti komponensei

            // A type 0 bond enters the outer block only to skip this one. Its dashed line was
            // already drawn in the switch.
            if (t != 0) {
                double d = imageSize.scale * common.getBondSpacing();
                if (t == 2) {
                    // A double bond not in a ring is offset by half the spacing on each side, so
                    // its two lines at +d/2 and -d/2 are one full spacing apart.
                    if (aromdash < 0) {
                        d /= 2;
                    }
                } else {
                    // Stereo single bonds use two thirds of the spacing, except when painting onto
                    // a button.
                    if (t == 1 && stereo1 != 0 && !common.isOnButton()) {
                        d *= 0.6666666666666666; // reduced width for stereo bonds
                    }
                }
                // (dx, dy) is d times the unit normal (ey, -ex). For a bond along +x, ex = 1 and
                // ey = 0, which gives dx = 0 and dy = -d.
                double dx = d * ey;
                // dx,dy must be perpendicular on (x12,y12), ie. (y12,-x12) dir
                // length(dx,dy) = d
                double dy = -d * ex;
                double x1p = p1.x + dx;
                double y1p = p1.y + dy;
                double x1m = p1.x - dx;
                double y1m = p1.y - dy;
                double x2p = p2.x + dx;
                double y2p = p2.y + dy;
                double x2m = p2.x - dx;
                double y2m = p2.y - dy;

                if (aromdash >= 1) {
                    // marking which half of the line should be dashed
                    // when part of an aromatic ring
                    // everything depends on which external rings a1,a2 has
                    AromatiCalc ac = new AromatiCalc(screenCoords, mol, common.tmpVisited);
                    ac.setAromOnly(arom);
                    if (clkw) {
                        double d1 = 0, d2 = 0;

                        // d1 shortens the inner line at a1 only when that half is drawn and a1 has
                        // no label. Otherwise d1 stays 0 and the line keeps its full length.
                        if (((halves & 1) == 1) && lab1 == 0) {
                            d1 = d * ac.calc(b, a1, 1, null);
                        }
                        if (((halves & 2) == 2) && lab2 == 0) {
                            d2 = d * ac.calc(b, a2, -1, null);
                        }

                        if (isNaN(ex)) {
                            ex = x12 / Math.sqrt(x12 * x12 + y12 * y12);
                        }
                        if (isNaN(ey)) {
                            ey = y12 / Math.sqrt(x12 * x12 + y12 * y12);
                        }

                        x1p = p1.x + dx + d1 * ex;
                        y1p = p1.y + dy + d1 * ey;
                        x2p = p2.x + dx - d2 * ex;
                        y2p = p2.y + dy - d2 * ey;

                        if (t == 2) {
                            lpainter.draw2Lines(g, p1.x, p1.y, p2.x, p2.y, x1p, y1p,
                                                x2p, y2p, getLineThickness()
                            );
                        } else {
                            lpainter.dashedLine(x1p, y1p, 0.0, x2p, y2p, 0.0,
                                                7, aromdash, g, shades
                            );
                        }
                    }
                    if (anticlkw) {
                        double d1 = 0, d2 = 0;

                        if (((halves & 1) == 1) && lab1 == 0) {
                            d1 = d * ac.calc(b, a1, -1, null);
                        }
                        if (((halves & 2) == 2) && lab2 == 0) {
                            d2 = d * ac.calc(b, a2, 1, null);
                        }

                        if (isNaN(ex)) {
                            ex = x12 / Math.sqrt(x12 * x12 + y12 * y12);
                        }
                        if (isNaN(ey)) {
                            ey = y12 / Math.sqrt(x12 * x12 + y12 * y12);
                        }

                        x1m = p1.x - dx + d1 * ex;
                        y1m = p1.y - dy + d1 * ey;
                        x2m = p2.x - dx - d2 * ex;
                        y2m = p2.y - dy - d2 * ey;

                        if (t == 2) {
                            lpainter.draw2Lines(g, p1.x, p1.y, p2.x, p2.y, x1m, y1m,
                                                x2m, y2m, getLineThickness()
                            );
                        } else {
                            lpainter.dashedLine(x1m, y1m, 0.0, x2m, y2m, 0.0,
                                                7, aromdash, g, shades
                            );
                        }
                    }
                } else if (stereo2 == 96) {
                    // The two offset lines are drawn crossing each other, from the + side at p1 to
                    // the - side at p2 and the reverse.
                    lpainter.drawLine(g, x1p, y1p, 0, x2m, y2m, 0, shades, front);
                    lpainter.drawLine(g, x1m, y1m, 0, x2p, y2p, 0, shades, front);
                } else if (stereo1 == 8) {
                    paintBondUp(g, p1, x2p, y2p, x2m, y2m);
                } else if (stereo1 == 16) {
                    paintBondDown(g, lpainter, shades, front, halves, (dispopts & 0x100000) != 0, p1,
                            x12, y12, r12, dx, dy
                    );
                } else if (stereo1 == 24) {
                    paintBondEither(g, lpainter, shades, front, halves, p1, d,
                                    x12, y12, r12, dx, dy
                    );
                } else if (style <= 131072) {
                    lpainter.draw2or3Line(g, p1.x, p1.y, p2.x, p2.y,
                                          imageSize.scale * common.getBondSpacing(),
                                          getLineThickness(), t
                    );
                } else {
                    if (halves < 3) {
                        x1p = p1.x + dx;
                        y1p = p1.y + dy;
                        x1m = p1.x - dx;
                        y1m = p1.y - dy;
                        x2p = p2.x + dx;
                        y2p = p2.y + dy;
                        x2m = p2.x - dx;
                        y2m = p2.y - dy;
                    }
                    lpainter.drawLine(g, x1p, y1p, 0.0, x2p, y2p, 0.0, shades, front);
                    lpainter.drawLine(g, x1m, y1m, 0.0, x2m, y2m, 0.0, shades, front);
                }
            }
        }
        common.setWireThickness(oldThickness);
        lpainter.setLineThickness(oldlpThickness);

    }


    private static void paintBondUp(Graphics g, DPoint3 p1, double x2p,
              double y2p, double x2m, double y2m) {
        // Wedged bond, 'up' along the line direction ("solid wedge")
        // p1 is the root, p2 is on the wide side

        int[] px = new int[3];
        int[] py = new int[3];

        px[0] = (int) Math.round(p1.x);
        py[0] = (int) Math.round(p1.y);
        px[1] = (int) Math.round(x2p);
        py[1] = (int) Math.round(y2p);
        px[2] = (int) Math.round(x2m);
        py[2] = (int) Math.round(y2m);

        g.fillPolygon(px, py, 3);
    }


    private void paintBondDown(Graphics g, LinePainter lpainter,
            Shades shades, boolean front, int halves, boolean daylight,
            DPoint3 p1, double x12, double y12, double r12, double dx,
            double dy) {
        // Wedged (hashed) bond, "down" along the line direction
        // p1 is the root; the hashes widen towards p2, or towards p1 in daylight mode
        // x12, y12: vector from p1 to p2 (given for efficiency)
        // ql: distance parameter; finds points between p1 and p2
        int iR = (int) Math.round(r12);
        // The hash step is at least 2 pixels. For a line thickness of 1 it is round(2.5 + 0.5) =
        // 3.
        int di = Math.max((int) Math.round(2.5 * getLineThickness() + .5), 2);
        double x, y;

        for (int i = iR; i >= 0; i -= di) {
            double ql = i / r12;
            // The hash half-width scales with qt. Normally it grows from zero at p1 to the full
            // offset at p2; in daylight mode it is widest at p1.
            double qt = daylight ? (1 - ql) : ql;

            x = p1.x + x12 * ql; // a point between p1 and p2
            y = p1.y + y12 * ql;

            double dxq = dx * qt;
            double dyq = dy * qt;

            lpainter.drawLine(g, x + dxq, y + dyq, 0.0,
                              x - dxq, y - dyq, 0.0, shades, front
            );
       }
    }


    private void paintBondEither(Graphics g, LinePainter lpainter,
            Shades shades, boolean front, int halves, DPoint3 p1, double d,
            double x12, double y12, double r12, double dx, double dy) {
        // Either (wavy) stereo bond drawn as a zigzag
        // p1: root of the wedge
        // p2 is on the wide side
        int iR = (int) (r12 + .5);
        // The zigzag step is three quarters of the spacing, at least 1 pixel. For d = 8 it is 6,
        // and each pass covers 12 pixels.
        int di = (int) (d * .75 + .5);
        Point pc = null;
        double qa, qb, xa, ya, xb, yb;

        if (di < 1) {
            di = 1;
        }

        double xc = 0.0, yc = 0.0;

        for (int i = iR; i >= di; i -= 2 * di) {

            qa = i / r12;
            // Each pass draws a stroke from the + side at i to the - side at i - di. Because the
            // offsets are scaled by qa and qb, the zigzag widens toward p2.
            xa = p1.x + (x12 + dx) * qa;
            ya = p1.y + (y12 + dy) * qa;
            qb = (i - di) / r12;
            xb = p1.x + (x12 - dx) * qb;
            yb = p1.y + (y12 - dy) * qb;

            lpainter.drawLine(g, xa, ya, 0, xb, yb, 0, shades, front);

            // From the second pass on, the previous - side point is joined to the new + side
            // point, so the strokes form one continuous zigzag.
            if (i < iR) {
                lpainter.drawLine(g, xc, yc, 0, xa, ya, 0, shades, front);
            }

            xc = xb;
            yc = yb;
        }
    }


    private void paintAtom(Graphics g, LinePainter lpainter,
            MolAtom a, MoleculeGraph umol, MoleculeGraph molg,
            RgMoleculeGraphIface rgmol, boolean[][] showChiral, boolean is3d,
            AtomLabeller alabeller, Vector attachpts, double[] bwght, MDocument doc)
    {
        int dispopts = common.getDispopts();

        // R/S labels are shown only at a scale of 5 or more.
        boolean showRS = imageSize.scale >= 5.0 &&
                checkShowRS(a, umol, molg, rgmol, showChiral);
        int atomIndex = umol.indexOf(a);
        DPoint3 p = screenCoords[atomIndex];
        int intpx = (int) Math.round(p.x);
        int intpy = (int) Math.round(p.y);

        // The minimum screen position is updated before the visibility check, so hidden atoms
        // still count toward it. Attachment points are collected before that check for the same
        // reason.
        if (intpx < atomMinx) {
            atomMinx = intpx;
        }
        if (intpy < atomMiny) {
            atomMiny = intpy;
        }
        if (a.getAttach() != 0 && isAttachVisible(a, common)) {
             attachpts.addElement(a);
        }

        if (!common.isAtomVisible(a)) {
            return;
        }

        /* atom flags */
        a.getFlags();
        int style = common.getRenderingStyle();
        int ballR = 0;
        int labelit = getLabelVisibility(a, alabeller, p, umol);
        boolean hydrit = ((labelit & 4) != 0);


        if (style == 393216 || style == 524288) {
            Image img = common.getBallImage(a, molg, imageSize.scale / 1.54);

            if (img != null) {
                double covr = MolAtom.covalentRadiusOf(a.getAtno(), 1);
                // The ball radius is the covalent radius in screen units, where scale / 1.54
                // converts length units to pixels. Only style 393216 applies the extra ball radius
                // factor.
                double r = covr * imageSize.scale / 1.54;

                if (style == 393216) {
                    r *= common.getBallRadius();
                }

                ballR = (int) Math.round(r);

                int w = (int) (2 * r + 0.5);
                int x = (int) Math.round(p.x - r);
                int y = (int) Math.round(p.y - r);

                g.drawImage(img, x, y, w, w, null);

                if (x < atomMinx) {
                    atomMinx = x;
                }
                if (y < atomMiny) {
                    atomMiny = y;
                }
            }
        }

        // Without font metrics no label is drawn at all. In style 131072 an unlabelled atom gets a
        // filled square of side 2w + 1 instead.
        if (labelit == 0 && (!showRS || atomIndex < 0) || normalFontMetrics == null) {
            if (style == 131072) {
                Color color = common.getColor(a, doc);
                g.setColor(color);

                int w = getLineThicknessAsInt();
                g.fillRect((int) Math.round(p.x - w),
                           (int) Math.round(p.y - w),
                           2 * w + 1, 2 * w + 1
                );
            }
            a.setCorners(0, 0, 0, 0);
        } else {
            // label the atom if it should be labelled ...
            int[] lcenter = new int[7];
            String sym = "";
            String lab = "";
            int lp = 0;
            boolean lppaint = ((dispopts & 0x1000000) != 0
                               && (lp = molg.getLonePairCount(atomIndex)) != 0);

            // A radical alone also turns on lone pair painting, with a lone pair count of 0.
            if (!lppaint && a.getRadical() != 0) {
                lppaint = true;
                lp = 0;
            }

            if ((labelit & 1) != 0) {
                lcenter[5] = -1;

                int aamap = a.getAtomMap();
                int atno = a.getAtno();

                if (atno == 209 ||
                    atno == 210
                ) {// labelled with the atom map only
                    sym += (aamap == 0) ? "Unmap" : ("Map:" + aamap);
                    // Resetting labelit to 1 clears bit 2, so atoms labelled by their map number
                    // get no further labels from alabeller.
                    labelit = 1;
                } else {
                    String s = getAtomSymbol(a, hydrit, lppaint,
                                             dispopts, lcenter, preTransform
                    );
                    // if...then... findAtomSymbol to get the position
                    if (lcenter[0] <= 0 && lcenter[1] <= 0) {

                        findAtomSymbol(a, s, lcenter);
                    }

                    // In styles above 262144, an unselected hydrogen gets no symbol.
                    if (!((style > 262144) &&
                          (s.equals("H")) &&
                          (!a.isSelected()))
                    ) {
                        sym += s;
                    }
                }
            }

            if ((labelit & 2) != 0) {
                lab = alabeller.getLabels(a, atomIndex);
            }

            if (showRS) {
                int rs = umol.getChirality(atomIndex);

                if (rs != 0) {
                    // Bit 0x80 gives R and bit 0x100 gives S. Bit 0x40 appends "?", and the result
                    // is wrapped in italic markup.
                    String unspec = ((rs & 0x40) == 64)
                                    ? "?" : "";
                    String s = ((rs & 0x80) == 128) ?
                                       "\\italic{(R" + unspec + ")}" :
                               ((rs & 0x100) == 256) ?
                                       "\\italic{(S" + unspec + ")}" : "";

                    sym += s;
                }
            }

            double x0 = p.x;
            double y0 = p.y;

            if (sym.length() != 0 || lab.length() != 0) {
                paintAtomLabel(g, lpainter, a, sym, lab, p, lcenter, bwght,
                               is3d, ballR, style, doc
                );
            }

            if (lppaint) { // Lone pairs, radical if any
                paintLonePairs(g, a, lp, hydrit);
            }
        }
    }

}
