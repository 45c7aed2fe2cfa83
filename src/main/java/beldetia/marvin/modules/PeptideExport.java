/*
 * Converts a molecule into a peptide sequence string of one-letter or three-letter amino acid
 * names, built in the inherited stringBuffer. A structure that was not read as a peptide goes
 * through template matching: N-C-C=O amide units are found and joined into the longest backbone
 * path, amino acid templates are matched and filtered, and the matches are then walked bond by
 * bond from the N-terminal residue to emit names in chain order. A structure read as a peptide
 * instead has the subscripts of its superatom groups translated into the chosen notation. The name
 * tables and template molecules are static, loaded on first use and shared by all instances. The
 * notation is whatever parseOption last set, and it defaults to three-letter.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.MolExportModule;
import beldetia.marvin.util.SSS;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.IntVector;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Exports molecules as peptide sequences in one-letter or three-letter
 * amino acid notation.
 */
public class PeptideExport extends MolExportModule {

    /**
     * Set by parseOption, where true selects one-letter names; since it starts false, three-letter
     * names are used until option "1" is given.
     */
    private boolean toOneLetterName;

    /**
     * The code reads these three lists as parallel by index: short name i, long name i and
     * template molecule i describe the same amino acid.
     */
    private static Vector aaShortNames;
    private static Vector aaLongNames;
    private static Vector aaMols;
    /**
     * GENERAL_MATCH_MODE makes checkMatch keep the largest overlapping matches, while the two name
     * modes keep the smallest.
     */
    private static final int GENERAL_MATCH_MODE=0;
    private static final int ONE_LETTER_MODE=1;
    private static final int THREE_LETTER_MODE=2;

    public Object convert(Molecule mol) throws MolExportException {
        // clean out output buffer
        stringBuffer.setLength(0);
        if (mol.getAtomCount() == 0) return "";

        // Works on a copy so that setGUIContracted and the matching never change the caller's
        // molecule; the copy keeps the same atom indices, so the original can still be passed to
        // isMissingIgnorable.
        Molecule molToConvert = (Molecule)mol.clone();
        String inputFormat = molToConvert.getInputFormat();
        // molecules not read as peptides are matched against amino acid templates
        if (!inputFormat.startsWith("peptide")) {
            Vector amideAtoms = findAmides(molToConvert);
            IntVector bb = findBackbone(amideAtoms,molToConvert);

            // If no backbone is found (null or empty), nothing is appended and the result is just
            // the newline.
            if (bb != null && bb.size() > 0) {
                Hashtable ih = matchAminoacids(molToConvert,toOneLetterName);
                ih = removeDanglingAAs(molToConvert,bb,ih);
                // Fails when the retained matches leave two or more heavy atoms uncovered, or
                // leave any uncovered heavy atom other than N or O.
                if (!isMissingIgnorable(ih,mol)) {
                    throw new MolExportException("Unmatched atoms in peptide chain. Likely amino acid template mismatch.");
                }
                molToConvert.setGUIContracted(true);
                buildPeptideString(ih,molToConvert,bb);
            }
        } else {
            int fragCount = molToConvert.getFragCount();
            int sgroupCount = molToConvert.getSgroupCount();
            // A peptide-read structure must form exactly one fragment and carry at least one
            // S-group, because its names come from those groups.
            if (fragCount != 1 || sgroupCount == 0) {
                throw new MolExportException("Molecule not recognized as peptide...");
            } else {
                molToConvert.setGUIContracted(true);
                buildPeptideString(molToConvert,findStartingH(molToConvert),toOneLetterName);
            }
        }

        stringBuffer.append('\n');
        return stringBuffer.toString();
    }

    /**
     * Keeps only the matches that contain a backbone nitrogen, then checks that the result agrees
     * with the backbone; the table is cleared when it does not.
     */
    private Hashtable removeDanglingAAs(Molecule m, IntVector bb, Hashtable ih) {
        Vector aasToRemove=new Vector();
        for (Iterator keyIter=ih.keySet().iterator();keyIter.hasNext();) {
            int[] aa=(int[])keyIter.next();
            boolean isNinBB=false;
            // The scan stops at the first nitrogen of the match that lies on the backbone, so a
            // match counts as soon as one of its nitrogens is there.
            for (int i=0;i<aa.length && !isNinBB;i++) {
                MolAtom atom=m.getAtom(aa[i]);
                if (atom.getAtno()==7) {
                    isNinBB=bb.contains(aa[i]);
                }
            }
            if (!isNinBB) {
                aasToRemove.add(aa);
            }
        }
        for (Iterator removeIter=aasToRemove.iterator();removeIter.hasNext();) {
            ih.remove(removeIter.next());
        }
        int N_count=0;
        int O_count=0;
        for (int i=0;i<bb.size();i++) {
            MolAtom atom=m.getAtom(bb.elementAt(i));
            if (atom.getAtno()==7) N_count++;
            if (atom.getAtno()==8) O_count++;
        }
        // The backbone must hold at most one oxygen and exactly one retained match per backbone
        // nitrogen. For example, three backbone N with only two matches clears the table, which
        // leaves every heavy atom unmatched for isMissingIgnorable.
        if (O_count>1 || N_count!=ih.size()) ih.clear();
        return ih;
    }

    /**
     * Finds candidate N-terminal nitrogens among the amide atoms and walks breadth-first from each
     * one, through amide atoms only. For each candidate it takes the shortest path to the last
     * atom reached and returns the longest such path, with its start nitrogen first. The result is
     * null when there is no candidate.
     */
    private IntVector findBackbone(Vector amideAtoms, Molecule cmol) {
        int[][] sssr=cmol.getSSSR();
        IntVector ringAtoms=new IntVector();
        for (int i=0;i<sssr.length;i++) {
            for (int j=0;j<sssr[i].length;j++) {
                if (!ringAtoms.contains(sssr[i][j])) {
                    ringAtoms.addElement(sssr[i][j]);
                }
            }
        }

        IntVector termNs=new IntVector();
        IntVector bbIdx=new IntVector();
        for (int i=0;i<amideAtoms.size();i++) {
            int[] chunk=(int[])amideAtoms.elementAt(i);
            for (int j=0;j<chunk.length;j++) {
                MolAtom atom=cmol.getAtom(chunk[j]);
                if (atom.getAtno()==7) {
                    // A nitrogen is a terminal candidate when its bond count minus its explicit H
                    // count is 1, or when it lies in a ring.
                    if (atom.getBondCount()-atom.getExplicitHcount()==1 || ringAtoms.contains(chunk[j])) {
                        termNs.addElement(chunk[j]);
                    }
                }
                // bbIdx is the union of all amide atoms, used as the set the walk may pass
                // through.
                if (!bbIdx.contains(chunk[j])) bbIdx.addElement(chunk[j]);
            }
        }

        IntVector longestWalk=null;
        for (int i=0;i<termNs.size();i++) {
            IntVector bfsWalk=bfs(termNs.elementAt(i),cmol,bbIdx);
            IntVector sp=shortestPath(bfsWalk,cmol);
            // Strict comparison, so on equal lengths the path from the earlier candidate is kept.
            if (longestWalk==null ||
                    longestWalk.size()<sp.size()) {
                longestWalk=sp;
            }
        }

        return longestWalk;
    }

    /**
     * Returns the sorted atom-index arrays of N-C-C=O hits, after overlapping hits have been
     * reduced to the largest ones.
     */
    private Vector findAmides(Molecule cmol) {
        Vector bbV=new Vector();
        SSS mcs=new SSS();
        mcs.setIgnoreBondType(false);
        mcs.setSSSMode(true);
        mcs.setIgnoreQueryProperties(false);
        mcs.setIgnoreCharge(false);
        mcs.setIgnoreAtomType(false);
        mcs.setIgnoreHybridization(false);
        SmilesImport si=new SmilesImport();
        Molecule query=new Molecule();
        try {
            Hashtable backboneAmides=new Hashtable();
            // SMARTS query: a three-connected N, a four-connected C, then a three-connected C
            // double-bonded to a one-connected O.
            si.readMol("[N;X3][C;X4][C;X3]=[O;X1]",query);
            mcs.setMolecules(query, cmol);
            if (mcs.findFirst()) {
                do {
                    int[] res=mcs.getResult();
                    IntVector resV=new IntVector(res);
                    // Each hit is stored sorted by atom index. Array keys compare by identity, so
                    // every hit becomes its own entry even when it repeats an atom set.
                    resV.sort();
                    resV.copyInto(res);
                    backboneAmides.put(res,"NCC=O");
                } while (mcs.findNext());
            }
            backboneAmides=checkMatch(backboneAmides,GENERAL_MATCH_MODE);
            for (Iterator iter=backboneAmides.keySet().iterator();iter.hasNext();) {
                bbV.add(iter.next());
            }


        } catch (IOException e) {
            e.printStackTrace();  
        }

        return bbV;
    }

    /**
     * Appends one name per matched residue by walking from the N-terminal match to whichever
     * remaining match is bonded to the current one.
     */
    private void buildPeptideString(Hashtable idxHash,Molecule molToConvert,IntVector bb) {
        Vector singleAtoms=new Vector();
        for (Iterator keyIter=idxHash.keySet().iterator();keyIter.hasNext();) {
            int[] frag=(int[])keyIter.next();
            // Matches of one atom or none are dropped before the walk.
            if (frag.length<=1) {
                singleAtoms.add(frag);
            }
        }
        for (Iterator removeIter=singleAtoms.iterator();removeIter.hasNext();) {
            idxHash.remove(removeIter.next());
        }
        Vector idxVect=new Vector();

        for (Iterator idxIter=idxHash.keySet().iterator();idxIter.hasNext();) {
            idxVect.add(idxIter.next());
        }

        int[] terminal=findNTerminal(idxHash,bb);
        int[][] ct=molToConvert.getCtab();
        // The walk ends when no start match exists, when no unvisited match remains, or when the
        // current match has no bonded neighbour among the remaining matches.
        while (terminal!=null && terminal.length>0 && idxVect.size()>0) {
            String aaStr=(String)idxHash.get(terminal);
            stringBuffer.append(aaStr);
            idxVect.remove(terminal);
            IntVector termV=new IntVector(terminal);
            boolean foundNeighbour=false;
            for (int i=0;i<terminal.length && !foundNeighbour;i++) {
                int[] neighbours=ct[terminal[i]];
                for (int j=0;j<neighbours.length && !foundNeighbour;j++) {
                    // Only bonds that leave the current match are followed. At a branch, the first
                    // neighbour found in atom and connection-table order decides the next residue.
                    if (!termV.contains(neighbours[j])) {
                        for (int k=0;k<idxVect.size() && !foundNeighbour;k++) {
                            int[] nextTerminal=(int[])idxVect.elementAt(k);
                            IntVector nextTermV=new IntVector(nextTerminal);
                            if (nextTermV.contains(neighbours[j])) {
                                terminal=nextTerminal;
                                foundNeighbour=true;
                            }
                        }
                    }
                }
            }
            if (!foundNeighbour) terminal=null;
        }
    }

    /**
     * Returns the match that contains the backbone's first atom, which is the start nitrogen, or
     * null. If several contain it, the last one in hash iteration order wins.
     */
    private int[] findNTerminal(Hashtable idxHash, IntVector bb) {
        int N_idx=bb.firstElement();
        int[] terminalAA=null;
        for (Iterator keyIter=idxHash.keySet().iterator();keyIter.hasNext();) {
            int[] aaIdx=(int[])keyIter.next();
            IntVector idxV=new IntVector(aaIdx);
            if (idxV.contains(N_idx)) {
                terminalAA=aaIdx;
            }
        }

        return terminalAA;
    }



    private Hashtable matchAminoacids(Molecule mol,boolean toOneLetterName) throws MolExportException {
        // Initialize the amino acid table
        if (aaShortNames == null || aaLongNames == null || aaMols == null) {
            AminoAcidSource aas = AminoAcidSource.getInstance();
            aaShortNames = aas.getExportAA_ShortNames();
            aaLongNames = aas.getExportAA_LongNames();
            aaMols = aas.getExportAA_Mols();
        }

        SSS mcs=new SSS();
        mcs.setIgnoreBondType(false);
        mcs.setSSSMode(true);
        mcs.setIgnoreQueryProperties(false);
        mcs.setIgnoreCharge(false);
        mcs.setIgnoreAtomType(false);
        mcs.setIgnoreHybridization(false);
        Hashtable aaIndices=new Hashtable();

        // Every hit of every template is recorded, so one atom set matched by two templates yields
        // two entries with different names.
        for (int i = 0; i<aaMols.size(); i++) {
            String aaAbbrev = toOneLetterName ? (String)aaShortNames.elementAt(i) :
                    (String)aaLongNames.elementAt(i);
            Molecule queryAA=(Molecule)aaMols.elementAt(i);
            mcs.setMolecules(queryAA, mol);
            if (mcs.findFirst()) {
                do {
                    int[] res=mcs.getResult();
                    IntVector resV=new IntVector(res);
                    resV.sort();
                    resV.copyInto(res);
                    // Sorted for the same reason as in findAmides, and likewise each hit is a
                    // separate key.
                    aaIndices.put(res,aaAbbrev);


                } while (mcs.findNext());
            }
        }

        aaIndices=checkMatch(aaIndices,toOneLetterName ? ONE_LETTER_MODE : THREE_LETTER_MODE);

        return aaIndices;
    }
    
    /**
     * Collects the atoms covered by any match and counts the heavy atoms left over; the scan stops
     * at the first uncovered heavy atom that is not N or O. For example, a single uncovered O
     * gives count 1 and passes, while two uncovered O give count 2 and fail.
     */
    private boolean isMissingIgnorable(Hashtable matched,Molecule mol) {

        IntVector matchedAtoms=new IntVector();
        for (Iterator iter=matched.keySet().iterator();iter.hasNext();) {
            int[] res=(int[])iter.next();
            matchedAtoms.addAll(new IntVector(res));
        }
        int danglingHeavyCount=0;
        boolean isDanglingAllowedAtom=true;
        for (int i=0;i<mol.getAtomCount() && isDanglingAllowedAtom;i++) {
            if (!matchedAtoms.contains(i)) {
                MolAtom atom=mol.getAtom(i);
                int atno=atom.getAtno();
                if (atno>1) {
                    isDanglingAllowedAtom=atno==8 || atno==7;
                    danglingHeavyCount++;
                }
            }
        }

        return (danglingHeavyCount<2 && isDanglingAllowedAtom);
    }
 
    /**
     * Any mode other than the two name modes falls through to generalMatch.
     */
    private static Hashtable checkMatch(Hashtable res,int mode) {

        switch (mode) {
            case ONE_LETTER_MODE : res=peptideNameMatch(res,aaShortNames); break;
            case THREE_LETTER_MODE : res=peptideNameMatch(res,aaLongNames); break;
            default: res=generalMatch(res);

        }

        return res;
    }

    /**
     * Goes through the names in table order. For each entry carrying that name and not yet
     * scheduled for removal, it schedules every other entry whose atoms cover it. When two entries
     * share one atom set, the entry whose name comes first in the table removes the other, and the
     * scheduled one is then skipped as a remover.
     */
    private static Hashtable peptideNameMatch(Hashtable res,Vector aas) {
        Vector entriesToRemove=new Vector();
        for (int i=0;i<aas.size();i++) {
            String aaName=(String)aas.elementAt(i);
            if (res.containsValue(aaName)) {
                for (Iterator iter=res.keySet().iterator();iter.hasNext();) {
                    int[] aaIdx=(int[])iter.next();
                    String hashAAName=(String)res.get(aaIdx);
                    if (hashAAName.equals(aaName) && !entriesToRemove.contains(aaIdx)) {
                        entriesToRemove.addAll(matchIndices(res,aaIdx));
                    }
                }
            }
        }
        for (int i=0;i<entriesToRemove.size();i++) {
            res.remove(entriesToRemove.elementAt(i));
        }
        return res;
    }

    /**
     * Removes each entry whose atoms all lie in another entry of equal or greater length that is
     * not already scheduled. Of two identical sets, the first one visited is removed and the
     * second survives, because the removed one is no longer used as a cover.
     */
    private static Hashtable generalMatch(Hashtable res) {
        Vector entriesToRemove=new Vector();
        for (Iterator iter=res.keySet().iterator();iter.hasNext();) {
            int[] aaIdx=(int[])iter.next();
            for (Iterator subIter=res.keySet().iterator();subIter.hasNext();) {
                int[] otherAA=(int[])subIter.next();
                IntVector otherV=new IntVector(otherAA);
                if (otherAA!=aaIdx && otherAA.length>=aaIdx.length && !entriesToRemove.contains(otherAA)) {
                    boolean allCoveredByOther=true;
                    for (int i=0;i<aaIdx.length && allCoveredByOther;i++) {
                        allCoveredByOther=otherV.contains(aaIdx[i]);
                    }
                    if (allCoveredByOther && !entriesToRemove.contains(aaIdx)) {
                        entriesToRemove.add(aaIdx);
                    }
                }
            }
        }
        for (int i=0;i<entriesToRemove.size();i++) {
            res.remove(entriesToRemove.elementAt(i));
        }
        return res;
    }

    /**
     * Returns every other entry of equal or greater length that contains all atoms of aaIdx,
     * meaning those that cover it.
     */
    private static Vector matchIndices(Hashtable res,int[] aaIdx) {
        Vector entriesToRemove=new Vector();
        for (Iterator subIter=res.keySet().iterator();subIter.hasNext();) {
            int[] otherAA=(int[])subIter.next();
            IntVector otherV=new IntVector(otherAA);
            if (otherAA!=aaIdx && otherAA.length>=aaIdx.length && !entriesToRemove.contains(otherAA)) {
                boolean allCoveredByOther=true;
                for (int i=0;i<aaIdx.length && allCoveredByOther;i++) {
                    allCoveredByOther=otherV.contains(aaIdx[i]);
                }
                if (allCoveredByOther && !entriesToRemove.contains(aaIdx)) {
                    entriesToRemove.add(otherAA);
                }
            }
        }
        return entriesToRemove;
    }


    private void buildPeptideString(Molecule mol, int startingH,boolean toOneLetterName) throws MolExportException {
        // The index must be non-negative, so the molecule needs at least one hydrogen atom to be
        // accepted.
        if (startingH<0) throw new MolExportException("Molecule not recognized as peptide...");

        if (aaShortNames == null || aaLongNames == null || aaMols == null) {
            AminoAcidSource aas = AminoAcidSource.getInstance();
            aaShortNames = aas.getExportAA_ShortNames();
            aaLongNames = aas.getExportAA_LongNames();
            aaMols = aas.getExportAA_Mols();
        }

        // look up the name of each superatom group in the amino acid tables
        for (int i = 0; i < mol.getSgroupCount(); i++) {

            // The cast assumes that every S-group of a peptide-read molecule is a superatom group.
            SuperatomSgroup aa = (SuperatomSgroup)mol.getSgroup(i);
            String aaName = aa.getSubscript();

            // searching for the name of the next amino acid in the amino acid 
            // table
            if (toOneLetterName) {
                // The subscript is looked up in the requested notation first and then in the other
                // one. For example, "Ala" in one-letter mode is found at index k of the long
                // names, and the short name at k is appended. Unknown subscripts add nothing.
                int nameIdx = aaShortNames.indexOf(aaName);
                if (nameIdx < 0)
                    nameIdx = aaLongNames.indexOf(aaName);
            
                if (nameIdx >= 0) {
                    stringBuffer.append(aaShortNames.elementAt(nameIdx));
                }
            } else {
                int nameIdx = aaLongNames.indexOf(aaName);
                if (nameIdx < 0)
                    nameIdx = aaShortNames.indexOf(aaName);
                
                if (nameIdx >= 0) {
                    stringBuffer.append(aaLongNames.elementAt(nameIdx));
                }
            }
        }
        
    }
    
    private int findStartingH(Molecule mol) {
        // Scans backward from the last atom and returns the highest index whose atomic number is
        // 1, or -1 if there is none.
        int i=mol.getAtomCount()-1;
        for(;i>=0 && mol.getAtom(i).getAtno()!=1;i--);
        return i;
    }

    /**
     * Parses the one-letter ("1") or three-letter ("3") name option.
     */
    protected int parseOption(String opts, int i) throws IllegalArgumentException {
        // Reads the single character at position i; substring throws if i is past the end. Since
        // exactly one character is read, 1 is returned.
        String c = opts.substring(i, i + 1);
        if(c.equals("1")) {
            toOneLetterName=true;
        }else if(c.equals("3")){
            toOneLetterName=false;
        }
        else
            throw new IllegalArgumentException("Unknown option : " + i);
        return 1;
    }
    
    /**
     * Runs a second breadth-first search restricted to the atoms of tree, from its first atom to
     * its last, recording each visited atom with its parent. It then backtracks to return the path
     * from root to target in order; the path is empty for null or empty input.
     */
    private IntVector shortestPath(IntVector tree,Molecule cmol) {
        IntVector path=new IntVector();
        IntVector parents=new IntVector();
        
        if (tree!=null && tree.size()>0) {
            int[][] ctab=cmol.getCtab();
            int root=tree.firstElement();
            int target=tree.lastElement();
            // state is indexed by position in tree, not by atom index.
            boolean[] state=new boolean[tree.size()];
            for (int i=1;i<state.length;i++) {
                state[i]=false;
            }
            IntVector queue=new IntVector();
            IntVector parentQueue=new IntVector();
            queue.addElement(root);
            boolean targetFound=false;
            int cparent=root;
            parentQueue.addElement(cparent);
            while (!queue.isEmpty() && !targetFound) {
                int current=queue.firstElement();
                cparent=parentQueue.firstElement();
                queue.removeElement(current);
                parentQueue.removeElement(cparent);
                int[] neighbours=ctab[current];
                for (int i=0;i<neighbours.length;i++) {
                    int idx=tree.indexOf(neighbours[i]);
                    // A position greater than 0 excludes the root, so it is never queued again.
                    if (idx>0 && !state[idx]) {
                        state[idx]=true;
                        if (!queue.contains(neighbours[i])) {
                            queue.addElement(neighbours[i]);
                            parentQueue.addElement(current);
                        }
                        // Once the target is seen it is recorded with the current atom as its
                        // parent, and the search stops after this atom.
                        if (neighbours[i]==target) {
                            targetFound=true;
                            path.addElement(target);
                            parents.addElement(current);
                            break;
                        }
                    }
                }
                path.addElement(current);
                parents.addElement(cparent);        
            }
            
            IntVector sp=new IntVector();
            int node=target;
            // Backtracks through the recorded parents. For example, with tree [1,2,3,4] on the
            // chain 1-2-3-4, the parents of 4, 3 and 2 give sp = [4,3,2,1], which is reversed to
            // [1,2,3,4]. When root equals target the result is just [root].
            while (node!=root) {
                sp.addElement(node);
                int parentIdx=path.indexOf(node);
                node=parents.elementAt(parentIdx);
            }
            sp.addElement(root);
            path=new IntVector();
            for (int i=sp.size()-1;i>=0;i--) {
                path.addElement(sp.elementAt(i));
            }
        }        
        return path;
    }
    
    /**
     * Returns the atoms reachable from rootnode through atoms of subset, in breadth-first order
     * with the root first; the list is empty if rootnode is not in subset.
     */
    private IntVector bfs(int rootnode,Molecule cmol,IntVector subset) {
        IntVector walk=new IntVector();
        if (subset.contains(rootnode)) {
            int[][] ctab=cmol.getCtab();
            IntVector queue=new IntVector();
            queue.addElement(rootnode);
            walk.addElement(rootnode);
            while (!queue.isEmpty()) {
                int node=queue.firstElement();
                queue.removeElement(node);
                int[] neighbours=ctab[node];
                for (int i=0;i<neighbours.length;i++) {
                    int nextNode=neighbours[i];
                    if (!walk.contains(nextNode) && subset.contains(nextNode)) {
                        queue.addElement(nextNode);
                        walk.addElement(nextNode);
                    }
                }
            }
        }
        return walk;
    }

    
}
