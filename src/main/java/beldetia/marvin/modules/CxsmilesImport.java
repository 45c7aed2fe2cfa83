/*
 * Reads the extended-feature block that follows a SMILES string and applies it to the molecule
 * already built from that string. It sets stereo groups, wiggly bonds, the grouping of reaction
 * components into fragments, bond and atom flags, radicals, lone pairs and atom aliases. A single
 * loop scans characters from beginIndex. Each letter or symbol picks a mode, held in status, and
 * every number after it is read in that mode, so a letter must come before its numbers.
 * getFragment turns the flat component numbers used by the 'f' mode into reactants, agents or
 * products.
 */
package beldetia.marvin.modules;

import beldetia.formats.MolFormatException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.io.IOException;

public class CxsmilesImport extends SmilesImport {

    /**
     * Returns the index where scanning stopped: the '|', space or tab that ends the block, the
     * last digit read when 'f' is used on something that is not a reaction, or the line length
     * when the whole line was consumed.
     */
    @Override
    int readExtendedFeatures(int beginIndex, String line, Molecule g) throws IOException {
        // Fixed when the method starts, so lone pairs can only be attached to atoms that existed
        // before parsing. curAtomCount grows as lone-pair atoms are added.
        final int atomCount = g.getAtomCount();
        int curAtomCount = atomCount;
        // The stereo group type and number are set by 'a', 'o' or '&' and the number after them,
        // and stay in effect for every atom number that follows.
        int group = -1;
        int groupNr = -1;
        int radicalType = -1;
        int num;
        char ch;
        MolAtom a;
        MolAtom fromAtom = null;
        boolean newfrag = false;
        Molecule moljoin = null;
        // Counts the components already fused and removed from the reaction, because each removal
        // shifts the indices of later components down by one.
        int removed = 0;
        int nextc;
        int last = line.length();
        RxnMolecule rxn = null;
        // While status is -1 no number branch matches, so digits seen before any mode letter are
        // read and dropped.
        int status = -1;

        int i = beginIndex;
        while (i < last) {
            num = 0;
            ch = line.charAt(i);
            if (ch == 'r') {
                g.setAbsStereo(false);
            }
            else if (ch == 'a') {
                // 'a' carries no group number, so it goes straight to the atom-list state 2. 'o'
                // and '&' pass through state 1 to read a number first. For "o1:2,5", 'o' sets
                // group 2, "1" sets groupNr 1 and moves to state 2, and atoms 2 and 5 then get
                // type 2 with number 1.
                group = 1;
                status = 2;
            }
            else if (ch == 'o') {
                group = 2;
                status = 1;
            }
            else if (ch == '&') {
                group = 3;
                status = 1;
            }
            else if (ch == 'w') {
                // Wiggly bonds come in pairs: state 3 reads an atom, state 4 reads a bond and then
                // returns to 3 for the next pair.
                status = 3;
            }
            else if (ch == 'f') {
                status = 5;
            }
            else if (ch == 'c') {
                status = 7;
            }
            else if (ch == 't') {
                status = 8;
            }
            else if (ch == 'u') {
                status = 9;
            }
            else if (ch == '@') {
                // Both characters of "@@" are seen: the first sets state 10, and the second,
                // preceded by '@', replaces it with 11.
                status = (i > 0 && line.charAt(i - 1) == '@') ? 11 : 10;
            }
            else if (ch == '^') {
                status = 12;
            }
            else if (ch == 'L') {
                // 'L' only has an effect when it is followed by 'P'. The i++ skips the 'P', and a
                // lone 'L' leaves status unchanged.
                nextc = line.charAt(i + 1);
                if (nextc == 'P') {
                    status = 14;
                    i++;
                }
            }
            else if (ch >= '0' && ch <= '9') {
                // Collects a run of digits into num, so "12," gives 12. On the first non-digit, i
                // steps back so that the outer i++ lands on that character. A run that reaches the
                // end leaves i at last.
                while (i < last) {
                    ch = line.charAt(i);
                    if (ch < '0' || ch > '9') {
                        --i;
                        break;
                    }
                    num = 10 * num + (ch - '0');
                    ++i;
                }
                if (status == 1) {
                    groupNr = num;
                    status = 2;
                }
                else if (status == 2) {
                    a = g.getAtom(num);
                    if (a != null) {
                        a.setStereoGroupType(group);
                        // Type 1 has no group number, so only the other group types get groupNr.
                        if (group != 1) {
                            a.setStereoGroupNumber(groupNr);
                        }
                    }
                    else {
                        throw new MolFormatException("Extended Feature import error.\n" +
                                "Could not set atom " + num + " to group" + groupNr + ". The atom doesn't exist.");
                    }
                }
                else if (status == 3) {
                    fromAtom = g.getAtom(num);
                    status = 4;
                }
                else if (status == 4) {
                    MolBond b = g.getBond(num);
                    if (b != null && fromAtom != null) {
                        // wiggly bond
                        b.setFlags(24, 24);
                        // Reorients the bond so that its first node is the atom read just before
                        // it.
                        if (b.getNode1() != fromAtom) {
                            b.swap();
                        }
                        fromAtom.setFlags(48, 48);
                        status = 3;
                    }
                    else {
                        throw new MolFormatException("Extended Feature import error.\n" +
                                "Could not set wiggly bond " + num + ". The bond, or the from atom " +
                                "doesn't exist.");
                    }
                }
                else if (status == 5) {
                    // The reaction is either g itself or the root of an RgMolecule. Without one,
                    // parsing stops at this digit.
                    if (g instanceof RxnMolecule) {
                        rxn = (RxnMolecule)g;
                    }
                    else {
                        if (g instanceof RgMolecule) {
                            Molecule root = ((RgMolecule)g).getRoot();
                            if (root instanceof RxnMolecule) {
                                rxn = (RxnMolecule)root;
                            }
                        }
                    }
                    if (rxn == null) {
                        return i;
                    }
                    // Fragment numbers refer to the reaction as it was before any removal. With
                    // "f:0.1.2,3.4": 0 gives component 0 as the target, 1 is removed and fused
                    // into it (removed becomes 1), 2-1=1 is removed next (removed 2), then after
                    // ',' 3-2=1 becomes the new target and 4-2=2 is fused into it.
                    num -= removed;
                    moljoin = getFragment(rxn, num,false);
                    status = 6;
                }
                else if (status == 6) {
                    num -= removed;
                    Molecule frag = getFragment(rxn, num,true);
                    moljoin.fuse(frag);
                    removed++;
                }
                else if (status==7){
                    MolBond b = g.getBond(num);
                    if(b!=null){
                        // For bond num, picks as reference on each end the lowest-indexed
                        // neighbour other than the other end of the bond. transformCT rewrites
                        // flag value 64 relative to those two atoms, and the result is stored
                        // under mask 224.
                        int[][] ctab = g.getCtab();
                        int idx2 = g.indexOf(b.getAtom1());
                        int idx3 = g.indexOf(b.getAtom2());
                        int idx1 = Integer.MAX_VALUE;
                        int[] neighbors = ctab[idx2];
                        for(int j=0; j<neighbors.length; j++){
                            int idx = neighbors[j];
                            if(idx!=idx3 && idx<idx1){
                                idx1 = idx;
                            }
                        }
                        int idx4 = Integer.MAX_VALUE;
                        neighbors = ctab[idx3];
                        for(int j=0; j<neighbors.length; j++){
                            int idx = neighbors[j];
                            if(idx!=idx2 && idx<idx4){
                                idx4 = idx;
                            }
                        }
                        int flags = 64;
                        a = g.getAtom(idx1);
                        MolAtom a4 = g.getAtom(idx4);
                        flags = b.transformCT(a, a4, flags);
                        b.setFlags(flags, 224);
                    }
                }
                else if (status == 8) {
                    MolBond b = g.getBond(num);
                    if (b != null) {
                        // Same neighbour choice as the 'c' mode, but starting from flag value 32.
                        int[][] ctab = g.getCtab();
                        int idx2 = g.indexOf(b.getAtom1());
                        int idx3 = g.indexOf(b.getAtom2());
                        int[] neighbors = ctab[idx2];
                        int idx1 = Integer.MAX_VALUE;
                        for (int j = 0; j < neighbors.length; j++) {
                            int idx = neighbors[j];
                            if (idx != idx3 && idx < idx1) {
                                idx1 = idx;
                            }
                        }
                        neighbors = ctab[idx3];
                        int idx4 = Integer.MAX_VALUE;
                        for (int j = 0; j < neighbors.length; j++) {
                            int idx = neighbors[j];
                            if (idx != idx2 && idx < idx4) {
                                idx4 = idx;
                            }
                        }
                        int flags = 32;
                        a = g.getAtom(idx1);
                        MolAtom a4 = g.getAtom(idx4);
                        flags = b.transformCT(a, a4, flags);
                        b.setFlags(flags, 224);
                    }
                }
                else if (status == 9) {
                    MolBond b = g.getBond(num);
                    if (b != null) {
                        // Adds bit 0x80 to the bond's current flags, written back under mask 224.
                        b.setFlags(b.getFlags() | 0x80, 224);
                    }
                }
                else if (status == 10) {
                    a = g.getAtom(num);
                    if (a != null) {
                        // '@' writes 16 and '@@' writes 32 into the atom's flag bits under mask
                        // 48.
                        a.setFlags(16, 48);
                    }
                }
                else if (status == 11) {
                    a = g.getAtom(num);
                    if (a != null) {
                        a.setFlags(32, 48);
                    }
                }
                else if (status == 12) {
                    // Maps the number after '^' to a radical code: 1→1, 2→2, 3→6, 4→10, 5→3. Any
                    // other number maps to 0 and is rejected. The atoms that follow then get this
                    // code in state 13.
                    radicalType = num==1?1:
                            num==2?2:
                            num==3?6:
                            num==4?10:
                            num==5?3:0;
                    if (radicalType == 0) {
                        throw new MolFormatException("Radical type not " +
                                "supported.");
                    }
                    status = 13;
                }
                else if (status == 13) {
                    a = g.getAtom(num);
                    if (a != null) {
                        a.setRadical(radicalType);
                    }
                    else {
                        throw new MolFormatException("Extended Feature import error.\n" +
                                "Could not set atom "
                                + num + " to radical" + radicalType + ". " +
                                "The atom doesn't exist.");
                    }
                }
                else if (status == 14) {
                    // For each listed original atom, creates a lone-pair atom at the next free
                    // index and bonds it with a single bond. With 5 atoms, "LP:2,3" adds atoms 5
                    // and 6 bonded to atoms 2 and 3.
                    if (num >= 0 && num < atomCount) {
                        MolAtom o = g.getAtom(num);
                        MolAtom lp = g.reuseAtom(MolAtom.LP, curAtomCount++);
                        MolBond bp = new MolBond(o, lp, MolBond.SINGLE);
                        g.add(bp);
                    }
                    else {
                        throw new MolFormatException("Extended Feature import error.\n" +
                                "Could not set the lone pair to the atom " + num);
                    }
                }
            }
            else if (ch == '$') {
                // In the alias list each ';' advances the atom index, so the n-th entry belongs to
                // atom n and an empty entry skips an atom. A '$' or ',' ends the list, and the
                // outer i++ then steps past it.
                num = 0;
                i++;
                while (i < last) {
                    ch = line.charAt(i);
                    if (ch == ';') {
                        num++;
                    }
                    else if (ch == '$' || ch == ',') {
                        break;
                    }
                    else if (ch == '|' || ch == ' ' || ch == '\t') {
                        return i;
                    }
                    else {
                        // Reads one alias up to the next '$' or ';'.
                        int aliasStart = i;
                        while (i < last && (ch != '$' && ch != ';')) {
                            i++;
                            ch = line.charAt(i);
                        }
                        String alias = line.substring(aliasStart,i);
                        int len = alias.length();
                        a = g.getAtom(num);
                        int rgidx;
                        // A trailing "_p" makes the atom a pseudo atom whose alias has the suffix
                        // stripped, so "Abc_p" becomes "Abc".
                        if ((alias.charAt(len - 1) == 'p' && alias.charAt(len - 2) == '_')) {
                            a.setAtno(MolAtom.PSEUDO);
                            a.setAliasstr(alias.substring(0, len-2));
                        }
                        else if (alias.charAt(0) == '_' && alias.charAt(1) == 'R') {
                            rgidx = 0;
                            for (int k=2; k < len; ++k) {
                                char digit = alias.charAt(k);
                                if (digit > '9' || digit < '0') {
                                    break;
                                }
                                rgidx = 10*rgidx + (digit-'0');
                            }
                            if (a.getAtno() == MolAtom.ANY || a.getQuerystr().equals("[$([#1,*])]")) {  // fragment
                                a.setQuerystr(null);
                                a.setAtno(MolAtom.RGROUP);
                                a.setRgroup(rgidx);
                            }
                        }
                        else {
                            a.setAliasstr(alias);
                        }
                        // Steps back so that the i++ below lands on the ';' or '$' that ended the
                        // alias, which the next pass then handles.
                        i--;
                    }
                    i++;
                }
            }
            else if (ch == '|' || ch == ' ' || ch == '\t') {
                return i;
            }
            else if (ch == ',' || ch == ':') {
                // A separator closes the current fragment group (6 back to 5), so the next number
                // starts a new target. Every other mode keeps its state, so its lists continue.
                status = status == 6 ? 5 : status;
            }
            else if (ch != '.'){
                throw new MolFormatException(ch + ": unknown BeldeTia Extended " +
                        "SMILES feature");
            }
            i++;
        }
        return last;
    }

    /**
     * Component numbers run over reactants, then agents, then products. With 2 reactants and 1
     * agent, index 3 is product 0. With remove set, removeComponent is called with 0 for
     * reactants, 2 for agents and 1 for products.
     */
    Molecule getFragment(RxnMolecule rxn, int index, boolean remove) {
        int reactantCount = rxn.getReactantCount();
        int agentCount = rxn.getAgentCount();
        if (index < reactantCount) {
            if (remove) {
                return rxn.removeComponent(0,index);
            }
            return rxn.getReactant(index);
        }
        if (index < reactantCount+agentCount){
            if (remove) {
                return rxn.removeComponent(2,index-reactantCount);
            }
            return rxn.getAgent(index-reactantCount);
        }
        if (remove) {
            return rxn.removeComponent(1, index-reactantCount-agentCount);
        }
        return rxn.getProduct(index-reactantCount-agentCount);
    }

}
