/*
 * Turns a molecule into a SMILES string and, unless nothing applies, appends a block of extension
 * features between " |" and "|". Each feature can be switched on or off by a format option.
 * preconvert copies explicit lone pairs into packed arrays and then strips them from the graph.
 * convert first builds the base SMILES, then runs the feature writers in a fixed order. Each
 * writer appends comma-terminated entries to the inherited stringBuffer and removes its own prefix
 * again if it wrote nothing. preconvert must run before convert, because the lone-pair, parity and
 * coordinate writers read the arrays it leaves behind.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportException;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * All feature writers below read the inherited output state (molecule, smilesAtoms, ctab2smi,
 * dbsActiveBonds and similar) only after toSMILES has run in convert.
 */
public class CxsmilesExport extends SmilesExport implements StereoConstants {
    /**
     * Feature switches all start on except writeCoordinates; the first unsigned option clears them
     * through removeDefaultCxExportOptions, so only the listed features stay on.
     */
    private boolean writeEnhancedStereo = true;
    private boolean writeLabels = true;
    private boolean writeWigglybonds = true;
    private boolean writeFragments = true;
    private boolean writeCT = true;
    private boolean writeLocalP = true;
    private boolean writeRadical = true;
    private boolean writeLonePair = true;
    /**
     * Set by each preconvert call and read by convert, so the lone-pair block is written only for
     * molecules that really held lone-pair atoms.
     */
    private boolean hasExplicitLonePair = false;
    private boolean writeCoordinates = false;
    /**
     * Static, so a precision parsed by any instance is shared by every instance, and it persists
     * into later parses.
     */
    private static int coordinatePrecision = 2;


    /**
     * One row of x, y, z per stripped lone pair, filled only when coordinates are requested;
     * writeCoordinates emits these rows after the atoms.
     */
    private double[][] lpCoordinates = null;

    /**
     * Stores the lone pair indices and their parities as:
     * the 16 least significant bits store the index of the node the lone pair is bonding to,
     * the next 2 bits show the odd or even parity,
     * the bits from position 18 store the index of the lone pair atom.
     */
    private int [] originalLPIdxAndParity = null;

    /**
     * Only 16 bits are kept for the bonding atom index, so an index above 65535 would bleed into
     * the parity bits.
     */
    private static final int LP_MASK = 0xFFFF;
    /**
     * Bits 16 and 17 hold the parity: PARITY_O stands for a local parity value of 16, PARITY_E for
     * 32, and 0 means none was saved.
     */
    private static final int PARITY_O  = 0x10000;
    private static final int PARITY_E  = 0x20000;
    private static final int PARITY_MASK = 0x30000;
    /**
     * The lone-pair atom index sits above the parity bits; it is read back with an unsigned shift,
     * so the sign bit is not copied down.
     */
    private static final int LP_IDX_SHIFT = 18;


    /**
     * The OR keeps querySmarts set once it is on, so a cxsmarts format forces query output even if
     * the base open left it off.
     */
    public Object open(String fmtopts) throws IllegalArgumentException {
        Object o = super.open(fmtopts);
        querySmarts |= isCxSMARTS();
        return o;
    }

    protected String getSMILESColumnName() {
        return isCxSMARTS() ? "CxSMARTS" : "CxSMILES";
    }

    /**
     * Only an exact "cxsmarts" format, compared case-insensitively, counts; a null format means
     * CxSMILES.
     */
    private boolean isCxSMARTS() {
        String fmt = getFormat();
        return fmt != null && fmt.toLowerCase().equals("cxsmarts");
    }


    /**
     * The base class gets the first chance at each option; if it moved the index, that result is
     * returned untouched. Otherwise one of the letters e, l, w, f, d, p, R, L or c is consumed.
     * For any other character, i comes back without stepping past that character.
     */
    protected int parseOption(String opts, int i) throws IllegalArgumentException {
        int ii = super.parseOption(opts, i);
        if (ii != i)
            return ii;

        i = parseCharIfOptionSign(opts, i);
        int optionSign2 = getOptionSign();

        // option without sign: switch off the default options
        if (optionSign2 == 0) {
            // Example: the options "l,e" without signs. The first call clears every flag and turns
            // labels back on. On the second call writeEnhancedStereo is still false, so the
            // clearing is skipped and only enhanced stereo is turned on.
            removeDefaultCxExportOptions();
        }

        char c = opts.charAt(i);
        if (c == 'e') {
            writeEnhancedStereo = optionSign2 >= 0;
            i++;
        } else if (c == 'l') {
            writeLabels = optionSign2 >= 0;
            i++;
        } else if (c == 'w') {
            writeWigglybonds = optionSign2 >= 0;
            i++;
        } else if (c == 'f') { //fragments
            writeFragments = optionSign2 >= 0;
            i++;
        } else if (c == 'd') {
            writeCT = optionSign2 >= 0;
            i++;
        } else if (c == 'p') {
            writeLocalP = optionSign2 >= 0;
            i++;
        } else if (c == 'R') {
            writeRadical = optionSign2 >= 0;
            i++;
        } else if (c == 'L') {
            writeLonePair = optionSign2 >= 0;
            i++;
        } else if (c == 'c') {
            // A sign of 0 (no sign) counts as on, the same as a plus sign; only a negative sign
            // disables the feature.
            writeCoordinates = optionSign2 >= 0;
            // The x, y, z coordinates of an atom are separated by commas, the atoms by semicolons
            // If the next characters are digits, we assume it specifies the number of digits written AFTER the decimal point
            int j = i + 1;
            // Example: "c3" gives prec 3. A bare "c" or "c0" leaves prec at 0, so the earlier
            // precision is kept.
            int prec = 0;
            for (; j < opts.length(); j++) {
                c = opts.charAt(j);
                if (c >= '0' && c <= '9') {
                    prec = prec * 10 + (c - '0');
                } else break;
            }
            coordinatePrecision = prec > 0 ? prec : coordinatePrecision;
            i = j;
            return i;
        }
        return i;
    }

    /**
     * The clearing happens only while seven of the flags are all still true, which makes it a
     * one-time reset. writeFragments is not part of that test, but it is cleared along with the
     * others.
     */
    void removeDefaultCxExportOptions() {
        if (writeEnhancedStereo && writeLabels && writeWigglybonds &&
            writeCT && writeLocalP && writeRadical && writeLonePair) {
            writeEnhancedStereo = false;
            writeLabels = false;
            writeWigglybonds = false;
            writeFragments = false;
            writeCT = false;
            writeLocalP = false;
            writeRadical = false;
            writeLonePair = false;
        }
    }

    /**
     * Returns false as soon as any of three things is found: an R-group molecule with at least one
     * R-group, a component S-group, or an atom rejected by canBeDescribedBySmiles with arguments
     * false and true. An empty molecule passes.
     */
    public static boolean canBeDescribedByCxsmiles(Molecule mol) {
        if (mol instanceof RgMolecule) {
            RgMolecule m = (RgMolecule) mol;
            if (m.getRgroupCount() > 0)
                return false;
        }
        if (hasComponentSgroup(mol))
            return false;

        int ac = mol.getAtomCount();
        for (int i = 0; i < ac; i++) {
            MolAtom a = mol.getAtom(i);
            if (!canBeDescribedBySmiles(a, false, true))
                return false;
        }
        return true;
    }


    /**
     * Linear scan that stops at the first S-group of type ST_COMPONENT.
     */
    private static boolean hasComponentSgroup(Molecule m) {
        int nSg = m.getSgroupCount();
        for (int i = 0; i < nSg; i++) {
            Sgroup sg = m.getSgroup(i);
            if (sg.getType() == Sgroup.ST_COMPONENT)
                return true;
        }
        return false;
    }

    /**
     * Accepts any element number up to ELEMENT_COUNT, plus the special atom kinds listed (any,
     * pseudo, R-group, list, not-list and hetero).
     */
    static boolean canBeDescribedByCxSmarts(MolAtom a) {
        int atno = a.getAtno();
        return (atno <= MolAtom.ELEMENT_COUNT || atno == MolAtom.ANY || atno == MolAtom.PSEUDO || atno == MolAtom.RGROUP || atno == MolAtom.LIST || atno == MolAtom.NOTLIST || atno == MolAtom.HETERO);
    }

    /**
     * Both lone-pair arrays are reset first, so data from an earlier molecule cannot reach this
     * one's output.
     */
    protected MoleculeGraph preconvert(MoleculeGraph mol) {
        originalLPIdxAndParity = null;
        lpCoordinates = null;
        MoleculeGraph m = preconvert(mol, true, 1, false);
        // The assignment inside the condition records whether lone pairs exist, for use by convert
        // even when writeLonePair is off.
        if(hasExplicitLonePair=m.hasExplicitLonePairs()) {
            if (m==mol) {
                // the input molecule must not be modified
                MDocument d = m.getDocument();
                m = d != null ? d.cloneMainMoleculeGraph() : (MoleculeGraph) (m.clone());
            }
            // The first pass only counts lone-pair atoms, so that tmp can be sized exactly.
            if (writeLonePair) {
                int ac = m.getAtomCount();
                int n = 0; //hany lone-pair van
                int lonePairCount = 0;//idx korrekció
                int[] LPCountIdx = new int[2]; //0=bondcount; 1=lpidx
                //elso bejaras mar csak a pontos meretu tarolohoz
                for (int i = 0; i < ac; i++) {
                    MolAtom a = m.getAtom(i);
                    if (a.getAtno() == MolAtom.LP)
                        n++;
                }
                // tmp gets one entry per lone-pair atom, holding the atom it is attached to. For
                // each atom, only its last entry also carries parity bits and the lone-pair index.
                int[] tmp = new int[n];
                // On the second pass we store the index of the bonding atom for each lone pair;
                // the last entry of an atom also gets its local parity and the lone pair index.

                if (writeCoordinates)
                    lpCoordinates = new double[n][3];

                // Example: atoms C0, LP1 and N2, with LP1 on N2. At i=2, lonePairCount is 1, so N
                // is stored as index 1, its position once the lone-pair atoms before it are left
                // out.
                n = 0;
                for (int i = 0; i < ac; i++) {
                    int lpc = 0;
                    MolAtom a = m.getAtom(i);
                    // Must run before the lpc test. LPCountIdx[0] becomes the count of
                    // non-lone-pair neighbours, so the bond count minus it is the number of lone
                    // pairs on this atom.
                    getLPIdx(m, a, LPCountIdx);

                    if (a.getAtno() == MolAtom.LP)
                        lonePairCount++;
                    else if ((lpc = a.getBondCount() - LPCountIdx[0]) > 0) {
                        // z remembers this atom's first slot, so its lone-pair coordinates line up
                        // with its entries in tmp.
                        int z = n;
                        for (int j = 0; j < lpc; j++)
                            tmp[n++] = i - lonePairCount;
                        //paritaskimentes
                        int p = 0;
                        // Only a positive local parity is saved. 16 maps to PARITY_O, 32 to
                        // PARITY_E, and any other positive value adds no parity bits, though the
                        // lone-pair index is still stored.
                        if ((p = m.getLocalParity(i)) > 0)
                        {
                            p = (p == 16 ? PARITY_O : p == 32 ? PARITY_E : 0);
                            tmp[n - 1] |= p;
                            tmp[n - 1] |= (LPCountIdx[1]) << LP_IDX_SHIFT;
                        }

                        // Walks the ligands from last to first and copies each lone pair's
                        // coordinates into consecutive rows starting at z.
                        for (int j = a.getBondCount() - 1; writeCoordinates && j >= 0; j--) {
                            MolAtom l = (MolAtom) a.getLigand(j);
                            if (l.getAtno() == MolAtom.LP) {
                                lpCoordinates[z][0] = l.getX();
                                lpCoordinates[z][1] = l.getY();
                                lpCoordinates[z++][2] = l.getZ();
                            }
                        }
                    }

                }
                // Published only after the loop ends, so the field is either null or complete.
                originalLPIdxAndParity = tmp;
            }
            // Lone pairs are removed whatever writeLonePair is set to, so the SMILES itself never
            // contains them.
            m.removeExplicitLonePairs();
        }
        return m;
    }

    /**
     * Writes two results into LPCI. LPCI[0] is the number of ligands that are not lone pairs.
     * LPCI[1] is the index of the last lone-pair ligand. LPCI[1] is not reset, so it is meaningful
     * only when the atom has at least one lone pair.
     */
    final static void getLPIdx(MoleculeGraph m, MolAtom a, int[] LPCI) {
        int nb = 0;
        int l = a.getBondCount();
        for (int i = 0; i < l; i++) {
            MolAtom ligand = (MolAtom) a.getLigand(i);
            int atn = ligand.getAtno();
            if (atn != MolAtom.LP)
                nb++;
            else {
                LPCI[1] = m.indexOf(ligand);
            }

        }
        LPCI[0] = nb;
    }

    /**
     * Builds the whole line: the SMILES, the optional feature block, optional SDF fields and a
     * trailing newline.
     */
    public Object convert(Molecule mol) throws MolExportException {
        // Cleared so that bond indices left over from the previous molecule are not reused by the
        // wiggly-bond and cis/trans writers.
        smilesBondIdx = null; //if called more than once

        cx = true;
        // Fills stringBuffer with the SMILES and sets up the atom order, ring data and mappings
        // that the writers below use.
        toSMILES(mol);

        // If this is a Rxn then number of SMILES bonds needs correction
        RxnMolecule rxn = null;
        if (mol instanceof RxnMolecule) {
            rxn = (RxnMolecule) mol;
        } else if (mol instanceof RgMolecule) {
            Molecule r = ((RgMolecule) mol).getRoot();
            if (r instanceof RxnMolecule) {
                rxn = (RxnMolecule) r;
            }
        }
        // In a reaction, or in an R-group molecule whose root is a reaction, the bond indices are
        // shifted per component by correctSmiBondIdx before any writer uses them.
        if (rxn != null) {
            correctSmiBondIdx(smilesBondIdx, rxn);
        }

        // hasWigglyBond is checked against the inherited molecule field, the graph that toSMILES
        // set up, not against the argument.
        boolean hasWigglyBond = writeWigglybonds ? hasWigglyBond(molecule) : false;

        // write feature members
        boolean featureWritten = false;
        // startpos lets the whole block be cut back off if no writer adds anything.
        int startpos = stringBuffer.length();
        stringBuffer.append(" |");

        if (writeEnhancedStereo)
            featureWritten |= writeEnhancedStereoFeatures(molecule, smilesAtoms);
        if (hasWigglyBond) {
            // The SMILES bond order is built at most once and is shared by the wiggly-bond and
            // cis/trans writers.
            if (smilesBondIdx == null)
                smilesBondIdx = generateSmilesBonds(molecule, smilesAtoms, ringAtoms, ringNumbers, atomFlags);
            featureWritten |= writeWigglyBond(molecule, smilesBondIdx, ctab2smi);
        }
        if (writeLabels)
            featureWritten |= writeAliasStrings(molecule, smilesAtoms);
        if (writeFragments && rxn != null)
            featureWritten |= writeMolFragments(rxn);
        if (writeCT) {
            if (smilesBondIdx == null)
                smilesBondIdx = generateSmilesBonds(molecule, smilesAtoms, ringAtoms, ringNumbers, atomFlags);
            featureWritten |= writeCTinRings(molecule, smilesBondIdx, ctab2smi);
        }

        // Both conditions are required, because originalLPIdxAndParity is filled only when lone
        // pairs existed and writeLonePair was on during preconvert.
        if (writeLonePair && hasExplicitLonePair)
            featureWritten |= writeLonePair(molecule, ctab2smi);
        if (writeLocalP) {
            featureWritten |= writeLocalParity(molecule, smilesAtoms, ctab2smi);
        }
        if (writeRadical)
            featureWritten |= writeRadicals(molecule, smilesAtoms);
        if (writeCoordinates) {
            featureWritten |= writeCoordinates(molecule, smilesAtoms);
        }


        // if something's written replace the last comma with the closing |, otherwise remove the block
        int l = stringBuffer.length();
        // Every writer ends its entries with a comma. Example: "r," followed by "a:0," gives "
        // |r,a:0,", and replacing the final comma gives " |r,a:0|".
        if (featureWritten)
            stringBuffer.setCharAt(l - 1, '|');
        else
            stringBuffer.setLength(startpos);

        // SDF fields go after the closing bar, or straight after the SMILES when there is no
        // block.
        if (incFields != null)
            writeSDFFields(molecule, incFields, stringBuffer, writeMolName);


        stringBuffer.append('\n');
        return stringBuffer.toString();
    }


    /**
     * Returns true on the first bond whose getStereo1(null) is 24; the same value selects the
     * bonds listed by writeWigglyBond.
     */
    boolean hasWigglyBond(MoleculeGraph m) {
        int bc = m.getBondCount();
        for (int i = 0; i < bc; i++) {
            MolBond b = m.getBond(i);
            if (b.getStereo1(null) == 24)
                return true;
        }
        return false;
    }

    /**
     * Lists atoms by their SMILES position i, not by their graph index. Absolute-group atoms go
     * under "a:", and numbered groups go under "oN:" and "&N:". Example: atoms at positions 1 and
     * 3 in group 2 of type 2 give "o2:1,3,".
     */
    boolean writeEnhancedStereoFeatures(MoleculeGraph m, int[] smilesAtoms) {
        int na = smilesAtoms.length;
        boolean hasEnhStereo = false;
        boolean hasParityDefined = false;
        // The extra last slot of abs counts how many entries are in use, so no separate counter is
        // needed.
        int[] abs = new int[na + 1]; //last element: number of entries
        int[][] or = new int[na][];
        int[][] and = new int[na][];


        for (int i = 0; i < na; i++) {
            int atom = smilesAtoms[i];
            MolAtom a = m.getAtom(atom);
            // Group type 1 goes under "a:", type 2 under "o" and type 3 under "&"; any other type
            // records nothing.
            if (a.getStereoGroupType() == 1) {
                int l = abs[abs.length - 1];
                abs[l++] = i;
                abs[abs.length - 1] = l;
                hasEnhStereo = true;
            } else if (a.getStereoGroupType() == 2) {
                int sgn = a.getStereoGroupNumber();
                // Grows the outer array so that any group number can be used as an index, even one
                // not smaller than the atom count.
                if (sgn >= or.length) {
                    int[][] tmp = new int[sgn + 1][];
                    System.arraycopy(or, 0, tmp, 0, or.length);
                    or = tmp;
                }
                // Each add copies the member array one element longer. The cost is quadratic, but
                // the order in which atoms are added is kept.
                if (or[sgn] == null) {
                    or[sgn] = new int[1];
                } else {
                    int[] tmp = new int[or[sgn].length + 1];
                    System.arraycopy(or[sgn], 0, tmp, 0, or[sgn].length);
                    or[sgn] = tmp;
                }
                or[sgn][or[sgn].length - 1] = i;
                hasEnhStereo = true;
            } else if (a.getStereoGroupType() == 3) {
                int sgn = a.getStereoGroupNumber();
                if (sgn >= and.length) {
                    int[][] tmp = new int[sgn + 1][];
                    System.arraycopy(and, 0, tmp, 0, and.length);
                    and = tmp;
                }
                if (and[sgn] == null) {
                    and[sgn] = new int[1];
                } else {
                    int[] tmp = new int[and[sgn].length + 1];
                    System.arraycopy(and[sgn], 0, tmp, 0, and[sgn].length);
                    and[sgn] = tmp;
                }
                and[sgn][and[sgn].length - 1] = i;
                hasEnhStereo = true;
            }
            // Counts any parity other than 0 or 48 as defined; this decides whether the "r," flag
            // is needed.
            int p = m.getParity(i);
            if (p != 0 && p != 48)
                hasParityDefined = true;

        }

        int absLength = abs[abs.length - 1];
        // "r," is written only when no enhanced stereo groups exist, the molecule is not marked
        // absolute, and at least one parity is defined.
        if (!hasEnhStereo && !m.isAbsStereo() && hasParityDefined)
            stringBuffer.append("r,");

        if (absLength > 0) stringBuffer.append("a:");
        for (int i = 0; i < absLength; i++) {
            stringBuffer.append(abs[i] + ",");
        }

        // Groups are written in increasing group number; unused numbers are skipped.
        for (int i = 0; i < or.length; i++) {
            if (or[i] != null) {
                stringBuffer.append("o" + i + ":");
                for (int j = 0; j < or[i].length; j++)
                    stringBuffer.append(or[i][j] + ",");
            }
        }
        for (int i = 0; i < and.length; i++) {
            if (and[i] != null) {
                stringBuffer.append("&" + i + ":");
                for (int j = 0; and[i] != null && j < and[i].length; j++)
                    stringBuffer.append(and[i][j] + ",");
            }
        }

        // Returns true exactly when something was appended, either group entries or the "r," flag.
        if (hasEnhStereo || (!m.isAbsStereo() && hasParityDefined))
            return true;
        else
            return false;

    }

    /**
     * Each entry is written as "atom.bond": the SMILES index of the bond's first atom, a dot, then
     * the bond's SMILES index.
     */
    boolean writeWigglyBond(MoleculeGraph m, int[] smilesBonds, int[] ctab2smi) {
        int bc = smilesBonds.length;
        boolean written = false;
        int startpos = stringBuffer.length();

        stringBuffer.append("w:");
        for (int i = 0; i < bc; i++) {
            MolBond b = m.getBond(i);
            // Loops over graph bond i and uses smilesBonds[i] to map that graph bond to its SMILES
            // bond number.
            if (b.getStereo1(null) == 24) {
                int aid = m.indexOf(b.getNode1());
                stringBuffer.append(ctab2smi[aid] + "." + smilesBonds[i] + ",");
                written = true;
            }
        }
        int endpos = stringBuffer.length();

        if (!written) {
            stringBuffer.setLength(startpos);
            return false;
        }
        return true;
    }

    /**
     * Writes one slot per SMILES atom, separated by ';' and wrapped in '$'. Example: three atoms
     * with the alias "Boc" on the middle one give "$;Boc;$,".
     */
    boolean writeAliasStrings(MoleculeGraph m, int[] smilesAtoms) {
        int na = smilesAtoms.length;
        boolean written = false;
        int startpos = stringBuffer.length();
        // Alias text is appended as it stands, with no escaping.
        stringBuffer.append("$");
        for (int i = 0; i < na; i++) {
            int atom = smilesAtoms[i];
            MolAtom a = m.getAtom(atom);
            String alias = a.getAliasstr();
            if (alias != null) {
                stringBuffer.append(alias);
                written = true;
            }
            int atno = a.getAtno();
            // Pseudo atoms get "_p" but do not set written, so a block made only of pseudo atoms
            // is dropped; R-group atoms get "_R" plus the group number and do count.
            if (atno == MolAtom.PSEUDO) {
                stringBuffer.append("_p");
            } else if (atno == MolAtom.RGROUP) {
                int rg = a.getRgroup();
                stringBuffer.append("_R" + rg);
                written = true;
            }
            stringBuffer.append(";");
        }
        int endpos = stringBuffer.length();
        if (!written) {
            stringBuffer.setLength(startpos);
            return false;
        }
        // The last ';' becomes the closing '$', and the comma separates this entry from the next
        // feature.
        stringBuffer.setCharAt(endpos - 1, '$');
        stringBuffer.append(",");
        return true;
    }

    /**
     * Fragment numbers run on through reactants, then agents, then products. Only a component with
     * more than one fragment is listed, as its numbers joined by '.'. Example: reactant 0 with 1
     * fragment and reactant 1 with 2 gives "f:1.2,".
     */
    boolean writeMolFragments(RxnMolecule rm) {
        boolean written = false;
        int startpos = stringBuffer.length();

        stringBuffer.append("f:");
        int n = 0;
        int f = 0;
        for (int i = 0; i < rm.getReactantCount(); i++) {
            Molecule mol = rm.getReactant(i);
            f = mol.getFragCount();
            if (f > 1) {
                for (int k = 0; k < f; k++) {
                    if (k + 1 < f)
                        stringBuffer.append((n + k) + ".");
                    else
                        stringBuffer.append((n + k) + ",");
                }
                written = true;
            }
            // Components with a single fragment still use up a number, so later numbers stay
            // aligned with the overall fragment order.
            n += f;
        }
        // Agents are numbered after all reactants and before any product.
        for (int i = 0; i < rm.getAgentCount(); i++) {
            Molecule mol = rm.getAgent(i);
            f = mol.getFragCount();
            if (f > 1) {
                for (int k = 0; k < f; k++) {
                    if (k + 1 < f)
                        stringBuffer.append((n + k) + ".");
                    else
                        stringBuffer.append((n + k) + ",");
                }
                written = true;
            }
            n += f;
        }
        for (int i = 0; i < rm.getProductCount(); i++) {
            Molecule mol = rm.getProduct(i);
            f = mol.getFragCount();
            if (f > 1) {
                for (int k = 0; k < f; k++) {
                    if (k + 1 < f)
                        stringBuffer.append((n + k) + ".");
                    else
                        stringBuffer.append((n + k) + ",");
                }
                written = true;
            }
            n += f;
        }

        if (!written) {
            stringBuffer.setLength(startpos);
            return false;
        }
        return true;
    }

    /**
     * First rewrites the cis/trans flags of the double bonds in dbsActiveBonds so they refer to
     * the lowest-numbered SMILES neighbour at each end. It then writes the SMILES bond indices
     * under "c:" and "t:".
     */
    boolean writeCTinRings(MoleculeGraph m, int[] smilesBonds, int[] ctab2smi) {
        int[][] ctab = m.getCtab(); //hogy atlassuk hol vannak az iranyok
        // dbsab refers to the inherited array itself, not a copy, so the rewritten flags stay
        // there after this call.
        int[][] dbsab = dbsActiveBonds; //ide szerkesztunk
        // 0x20000: cis flag, 0x40000: trans flag
        int FCXCT = 393216;
        // Loops over graph bond i and uses smilesBonds[i] to pick its row in dbsab.
        for (int i = 0; i < dbsab.length; i++) {
            MolBond b = m.getBond(i);
            int type = b.getType();
            int smiBondIdx = smilesBonds[i];
            int f = dbsab[smiBondIdx][0];
            // FCXCT is 0x20000 | 0x40000, so any bond flagged either cis or trans is rewritten.
            if (type == MolBond.DOUBLE && (f & FCXCT) != 0) { //azt szerkesztjuk,aminek baja lehet
                int idx2 = dbsab[smiBondIdx][1];
                int idx3 = dbsab[smiBondIdx][2];
                int idx1 = 0, idx4 = 0;
                // Starting at MAX_VALUE means the first neighbour found always wins; after the
                // loops, idx1 and idx4 are the neighbours, other than the bond partner, that come
                // earliest in SMILES order.
                int sidx1 = Integer.MAX_VALUE, sidx4 = Integer.MAX_VALUE;
                int[] an = ctab[idx2];
                for (int j = 0; j < an.length; j++) {
                    int idx = an[j];
                    int sidx = ctab2smi[idx];
                    if (idx != idx3 && sidx < sidx1) {
                        sidx1 = sidx;
                        idx1 = idx;
                    }
                }
                an = ctab[idx3];
                for (int j = 0; j < an.length; j++) {
                    int idx = an[j];
                    int sidx = ctab2smi[idx];
                    if (idx != idx2 && sidx < sidx4) {
                        sidx4 = sidx;
                        idx4 = idx;
                    }
                }
                // write cis or trans
                int ct = (f & 0x20000) != 0 ? 64 : 0;
                ct = (f & 0x40000) != 0 ? 32 : ct;
                MolAtom a1 = m.getAtom(idx1);
                MolAtom a4 = m.getAtom(idx4);
                ct = b.transformCT(a1, a4, ct);
                // Both flags are cleared before the new one is set, so a bond never ends up
                // flagged both cis and trans.
                f &= ~FCXCT;
                if (ct == 64) {
                    f |= 0x20000;
                } else {
                    f |= 0x40000;
                }
                dbsab[smiBondIdx][0] = f;
            }
        }

        // "c:" and "t:" are each rolled back separately, so only the lists that have members
        // remain.
        boolean written1 = false;
        int startpos = stringBuffer.length();
        int bc = smilesBonds.length;
        stringBuffer.append("c:");
        for (int i = 0; i < bc; i++) {
            int f = dbsab[i][0];
            if ((f & 0x20000) != 0) {
                stringBuffer.append(i + ",");
                written1 = true;
            }
        }
        if (!written1)
            stringBuffer.setLength(startpos);
        int endpos1 = stringBuffer.length();
        boolean written2 = false;
        stringBuffer.append("t:");
        for (int i = 0; i < bc; i++) {
            int f = dbsab[i][0];
            if ((f & 0x40000) != 0) {
                stringBuffer.append(i + ",");
                written2 = true;
            }
        }
        if (!written2)
            stringBuffer.setLength(endpos1);
        if (!written1 && !written2)
            return false;
        return true;
    }

    /**
     * Writes local parities that differ from the atom's plain parity, listing each atom by its
     * SMILES position: first all "@:" entries, then all "@@:". Lone-pair centres saved by
     * preconvert are added to the same lists.
     */
    boolean writeLocalParity(MoleculeGraph m, int[] smilesAtoms, int[] ctab2smi) {
        int[][] ctab = m.getCtab();
        int na = smilesAtoms.length;
        boolean written1 = false;
        int startpos = stringBuffer.length();
        stringBuffer.append("@:");
        for (int i = 0; i < na; i++) {
            int atom = smilesAtoms[i];
            // Only bits 0x30 count; a value of 0 or 48 is skipped as having no usable parity.
            int locp = m.getLocalParity(atom) & 0x30;
            if (locp == 0 || locp == 48)
                continue;
            int[] lidx = ctab[atom];
            // A missing fourth neighbour is passed as MAX_VALUE to both sign calls, so it ranks
            // last in either order.
            int psignMDL = MolAtom.paritySign(lidx[0], lidx[1], lidx[2], lidx.length == 4 ? lidx[3] : Integer.MAX_VALUE);
            int psignSMI = MolAtom.paritySign(ctab2smi[lidx[0]], ctab2smi[lidx[1]], ctab2smi[lidx[2]], lidx.length == 4 ? ctab2smi[lidx[3]] : Integer.MAX_VALUE);
            // Flips the parity when the neighbour order in the graph and in the SMILES differ in
            // sign. Example: 16 ^ 0x30 = 32.
            int locP_converted = psignMDL != psignSMI ? (locp ^ 0x30) : locp;
            // Only atoms whose local parity differs from getParity's value are listed.
            if (locP_converted == 16 && locp != (m.getParity(atom) & 0x30))
            {
                stringBuffer.append(i + ",");
                written1 = true;
            }
        }
        // The lone-pair loops use the bonding-atom index stored by preconvert, and give the
        // lone-pair index as the fourth neighbour on the graph side only.
        int lonePairL = originalLPIdxAndParity == null ? 0 : originalLPIdxAndParity.length;
        for (int i = 0; i < lonePairL; i++) {
            int info = originalLPIdxAndParity[i];
            int locp = info & PARITY_MASK;
            if (locp == 0) continue;
            // Turns the packed parity bits back into the values 16 and 32 that the comparison
            // below uses.
            locp = locp == PARITY_O ? 16 : (locp == PARITY_E ? 32 : 0);
            int atom = info & LP_MASK;
            int[] lidx = ctab[atom];
            // The index in the top bits is the lone pair's position before the lone-pair atoms
            // were removed.
            int psignMDL = MolAtom.paritySign(lidx[0], lidx[1], lidx[2], info >>> LP_IDX_SHIFT);
            int psignSMI = MolAtom.paritySign(ctab2smi[lidx[0]], ctab2smi[lidx[1]], ctab2smi[lidx[2]], Integer.MAX_VALUE);
            int locP_converted = psignMDL != psignSMI ? (locp ^ 0x30) : locp;
            if (locP_converted == 16) {
                stringBuffer.append(ctab2smi[atom] + ",");
                written1 = true;
            }
        }

        // The "@:" prefix is removed if empty; endpos1 then marks where the "@@:" section begins,
        // so it can be rolled back on its own.
        if (!written1)
            stringBuffer.setLength(startpos);
        int endpos1 = stringBuffer.length();
        boolean written2 = false;
        // This pass repeats the one above, but keeps the atoms whose converted parity is 32.
        stringBuffer.append("@@:");
        for (int i = 0; i < na; i++) {
            int atom = smilesAtoms[i];
            int locp = m.getLocalParity(atom) & 0x30;
            if (locp == 0 || locp == 48)
                continue;
            int[] lidx = ctab[atom];
            int psignMDL = MolAtom.paritySign(lidx[0], lidx[1], lidx[2], lidx.length == 4 ? lidx[3] : Integer.MAX_VALUE);
            int psignSMI = MolAtom.paritySign(ctab2smi[lidx[0]], ctab2smi[lidx[1]], ctab2smi[lidx[2]], lidx.length == 4 ? ctab2smi[lidx[3]] : Integer.MAX_VALUE);
            int locP_converted = psignMDL != psignSMI ? (locp ^ 0x30) : locp;
            if (locP_converted == 32 && locp != (m.getParity(atom) & 0x30)) {
                stringBuffer.append(i + ",");
                written2 = true;
            }
        }
        for (int i = 0; i < lonePairL; i++) {
            int info = originalLPIdxAndParity[i];
            int locp = info & PARITY_MASK;
            if (locp == 0) continue;
            int atom = info & LP_MASK;
            locp = locp == PARITY_O ? 16 : (locp == PARITY_E ? 32 : 0);
            int[] lidx = ctab[atom];
            int psignMDL = MolAtom.paritySign(lidx[0], lidx[1], lidx[2], info >>> LP_IDX_SHIFT);
            int psignSMI = MolAtom.paritySign(ctab2smi[lidx[0]], ctab2smi[lidx[1]], ctab2smi[lidx[2]], Integer.MAX_VALUE);
            int locP_converted = psignMDL != psignSMI ? (locp ^ 0x30) : locp;
            if (locP_converted == 32) {
                stringBuffer.append(ctab2smi[atom] + ",");
                written2 = true;
            }
        }

        int endpos = stringBuffer.length();
        if (!written2)
            stringBuffer.setLength(endpos1);
        if (!written1 && !written2)
            return false;
        return true;
    }

    /**
     * Writes five lists, ^1 to ^5, by SMILES position, for the getRadical values 1, 2, 6, 10 and 3
     * in that order. Each list is rolled back to its own start when empty.
     */
    boolean writeRadicals(MoleculeGraph m, int[] smilesAtoms) {
        int na = smilesAtoms.length;
        boolean written1 = false;
        int startpos = stringBuffer.length();
        stringBuffer.append("^1:");
        for (int i = 0; i < na; i++) {
            int atom = smilesAtoms[i];
            int rad = m.getAtom(atom).getRadical();
            if (rad == 1) {
                stringBuffer.append(i + ",");
                written1 = true;
            }
        }
        if (!written1)
            stringBuffer.setLength(startpos);
        int endpos1 = stringBuffer.length();
        boolean written2 = false;
        stringBuffer.append("^2:");
        for (int i = 0; i < na; i++) {
            int atom = smilesAtoms[i];
            int rad = m.getAtom(atom).getRadical();
            if (rad == 2) {
                stringBuffer.append(i + ",");
                written2 = true;
            }
        }
        if (!written2)
            stringBuffer.setLength(endpos1);
        int endpos2 = stringBuffer.length();
        boolean written3 = false;
        stringBuffer.append("^3:");
        for (int i = 0; i < na; i++) {
            int atom = smilesAtoms[i];
            int rad = m.getAtom(atom).getRadical();
            if (rad == 6) {
                stringBuffer.append(i + ",");
                written3 = true;
            }
        }
        if (!written3)
            stringBuffer.setLength(endpos2);
        int endpos3 = stringBuffer.length();
        boolean written4 = false;
        stringBuffer.append("^4:");
        for (int i = 0; i < na; i++) {
            int atom = smilesAtoms[i];
            int rad = m.getAtom(atom).getRadical();
            if (rad == 10) {
                stringBuffer.append(i + ",");
                written4 = true;
            }
        }
        if (!written4)
            stringBuffer.setLength(endpos3);
        int endpos4 = stringBuffer.length();
        boolean written5 = false;
        stringBuffer.append("^5:");
        for (int i = 0; i < na; i++) {
            int atom = smilesAtoms[i];
            int rad = m.getAtom(atom).getRadical();
            if (rad == 3) {
                stringBuffer.append(i + ",");
                written5 = true;
            }
        }
        if (!written5)
            stringBuffer.setLength(endpos4);
        if (!written1 && !written2 && !written3 && !written4 && !written5)
            return false;
        return true;
    }

    /**
     * One entry per stripped lone pair, giving the SMILES index of the atom it was on; an atom
     * with two lone pairs appears twice.
     */
    boolean writeLonePair(MoleculeGraph m, int[] ctab2smi) {
        int ll = originalLPIdxAndParity.length;
        boolean written = false;
        int startpos = stringBuffer.length();
        stringBuffer.append("LP:");
        for (int i = 0; i < ll; i++) {
            // Only the low 16 bits are used; the parity and index bits are masked off.
            int smiidx = ctab2smi[originalLPIdxAndParity[i] & LP_MASK];
            stringBuffer.append(smiidx + ",");
            written = true;
        }
        if (!written)
            stringBuffer.setLength(startpos);
        return written;
    }

    /**
     * Writes "(" then one "x,y,z" slot per SMILES atom separated by ';', with the final ';' turned
     * into ")". Zero components are left empty. Example: x=1.234, y=0, z=0 at precision 2 gives
     * "1.23,,".
     */
    boolean writeCoordinates(MoleculeGraph m, int[] smilesAtoms) {
        // The US locale and no grouping give a '.' decimal point and no thousands separators, so
        // the output's ',' and ';' separators stay unambiguous.
        NumberFormat formatter = NumberFormat.getInstance(Locale.US);
        formatter.setGroupingUsed(false);
        formatter.setMaximumFractionDigits(coordinatePrecision);
        formatter.setMinimumFractionDigits(0);
        formatter.setMinimumIntegerDigits(0);

        int na = smilesAtoms.length;
        boolean written = false;
        int startpos = stringBuffer.length();
        stringBuffer.append("(");
        for (int i = 0; i < na; i++) {
            int atom = smilesAtoms[i];
            MolAtom a = m.getAtom(atom);
            double x = a.getX(), y = a.getY(), z = a.getZ();
            // An atom at the origin gets an empty slot, so slot positions still match SMILES
            // positions.
            if (!isZero(x, y,z)) {
                stringBuffer.append((x == 0.0 ? "" : formatter.format(x)) + "," + (y == 0.0 ? "" : formatter.format(y)) + "," + (z == 0.0 ? "" : formatter.format(z)));
                written = true;
            }
            stringBuffer.append(";");
        }

        // Lone-pair rows follow the atom slots in preconvert order, but they never make written
        // true; the block appears only if at least one atom has non-zero coordinates.
        if (writeLonePair && lpCoordinates != null)
            for (int i = 0; i < lpCoordinates.length; i++) {
                double x = lpCoordinates[i][0], y = lpCoordinates[i][1], z = lpCoordinates[i][2];
                if (!isZero(x, y,z)) {
                    stringBuffer.append((x == 0.0 ? "" : formatter.format(x)) + "," + (y == 0.0 ? "" : formatter.format(y)) + "," + (z == 0.0 ? "" : formatter.format(z)));
                }
                stringBuffer.append(";");
            }
        int endpos = stringBuffer.length();

        if (!written) {
            stringBuffer.setLength(startpos);
            return false;
        }
        // The last character is always a ';' here, because every atom slot ends with one.
        stringBuffer.setCharAt(endpos - 1, ')');
        stringBuffer.append(",");
        return true;
    }

    /**
     * Edge counts split the graph's bond positions into bands of eR, eA and eP, in that order.
     * Values in the first band stay as they are, values in the second band are raised by eP, and
     * later ones are lowered by eA. Example: eR=3, eA=2, eP=4; entries 3 and 4 get +4, and entries
     * from 5 on get -2.
     */
    static void correctSmiBondIdx(int[] smilesBondIdx, RxnMolecule rxn) {
        int eR = 0;
        int eP = 0;
        int eA = 0;
        for (int i = 0; i < rxn.getReactantCount(); i++)
            eR += rxn.getReactant(i).getEdgeCount();
        for (int i = 0; i < rxn.getProductCount(); i++)
            eP += rxn.getProduct(i).getEdgeCount();
        for (int i = 0; i < rxn.getAgentCount(); i++)
            eA += rxn.getAgent(i).getEdgeCount();

        for (int i = 0; i < smilesBondIdx.length; i++) {
            if (i < eR)
                continue;
            else if (i < eA + eR) {
                smilesBondIdx[i] += eP;
            } else
                smilesBondIdx[i] -= eA;

        }

        return;
    }

    /**
     * Exact comparison to 0.0; any non-zero component, however small, makes the point count as
     * set.
     */
    private static boolean isZero(double x, double y, double z)  {
        return x == 0.0 && y == 0.0 && z == 0.0;
    }

    /**
     * Always throws. The message shows the molecule in SMARTS form and suggests the cxsmarts
     * format.
     */
    void throwMolExportExceptionSMILES(MoleculeGraph mol) throws MolExportException {
        throw new MolExportException("\nSome features of "
                + ((Molecule)mol).toFormat("smarts:S")
                + " cannot be converted to cxsmiles." + " Try cxsmarts format.");
    }


    /**
     * Always throws; the message is the same as for CxSMILES but has no format suggestion.
     */
    void throwMolExportExceptionSMARTS(MoleculeGraph mol) throws MolExportException {
        throw new MolExportException("\nSome features of "
                + ((Molecule)mol).toFormat("smarts:S")
                + " cannot be converted to cxsmarts.");
    }

}
