/*
 * Enumerates each combination of aromatic and non-aromatic forms for the five-membered rings that
 * are ambiguous between the two forms. setMol runs init, which aromatizes a clone of the molecule
 * and filters its smallest set of smallest rings down to ambiguous ones. For each ambiguous ring,
 * init stores the ring rotated so that its key atom comes first, plus the ring's bond indexes. A
 * BackTrack with two choices per ring then drives nextElement0, and each choice vector becomes one
 * output molecule. With no ambiguous rings, or with MAX_RINGS or more, a single molecule is
 * produced instead, guarded by the first flag.
 */
package beldetia.enumeration;

import beldetia.marvin.modules.FindAllRings;
import beldetia.sss.search.Search;
import beldetia.sss.search.SearchException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.ArrayTools;
import beldetia.util.BackTrack;
import beldetia.util.IntArray;

/**
 * <pre>
 * Enumerates the aromatic and non-aromatic forms of the ambiguous
 * 5-membered rings of the molecule.
 * </pre>
 */
public class AmbiguousAromaticEnumerator extends MolEnumerator {
    /**
     * Source molecule; output is built on clones of it or of molAr, and it is also the reference
     * for the original bond types restored in changeToOriginal.
     */
    Molecule mol = null;
    /**
     * Used to generate combinations.
     */
    BackTrack bt = null;

    /**
     * Guards the single output given when there is no ambiguous ring or when there are too many;
     * nextElement0 clears it, and init and clone set it back to true.
     */
    boolean first = true;

    /**
     * Number of ambiguous rings in molecule.
     */
    int ambigRingsNo = 0;

    /**
     * List of ambiguous rings.
     */
    private int[][] ambigRings;
    /**
     * Bond indexes of each ambiguous ring, at the same position as the ring in ambigRings and as
     * its choice in the BackTrack vector; removeFusedToAromatic may shorten a ring's entry.
     */
    private int[][] ambigRingBonds = null;

    /**
     * Size of the examined rings.
     * */
    private static final int RING_SIZE = 5;

    /**
     * If molecule contains more ambiguous rings, the enumeration result
     * will be the Common Substructure of the molecule.
     */
    private static final int MAX_RINGS = 5;

    /**
     * Aromatized copy of molecule.
     */
    private Molecule molAr;

    /**
     * Scratch buffers filled by setBondTypes for one ring at a time and read by hasAmbigBondTypes;
     * clone gives each copy its own buffers.
     */
    private int[] bondTypes = new int[RING_SIZE], bondTypesAr = new int[RING_SIZE];


    /**
     * Default constructor.
     */
    public AmbiguousAromaticEnumerator(){
    }

    /**
     * Constructor with parameter
     */
    public AmbiguousAromaticEnumerator(Molecule molP){
        // Calling setMol here runs init, so the ring analysis is done before the first
        // enumeration.
        setMol(molP);
    }

    /**
     * Sets a new molecule for enumeration.
     */
    @Override
    public void setMol(Molecule molP){
        mol = molP;
        // init rebuilds molAr, the ring tables and the BackTrack, so a new molecule restarts the
        // enumeration.
        init();
    }

    /**
     * Returns true if the specified molecule contains ambiguous rings.
     */
    @Override
    public boolean canEnumerate(Molecule molP){
        // Reaction and R-group molecules are rejected before setMol, so they never replace the
        // current molecule.
        Molecule sm = molP.getSimplifiedMolecule();
        if (sm instanceof RgMolecule || sm instanceof RxnMolecule){
            return false;
        }
        // As a side effect, the tested molecule becomes the enumerated one and its rings are
        // analysed.
        setMol(molP);
        return ambigRingsNo != 0;
    }

    /**
     * Shows the Common Substructure of the specified molecule (or simply clones
     * the specified molecule).
     * !Note that this method does not calculate the real Common Substructure of the specified molecule,
     * but it calculates one of the substructures that matches in every output structure.
     */
    @Override
    public Molecule getCommonSubstructure(){
        if (mol == null) return null;
        try{
            return createCommon();
        } catch (SearchException e){
            // SearchException is checked, and this method cannot declare it, so it is wrapped
            // unchecked with its cause kept.
            throw new RuntimeException(e.toString(), e);
        }
    }

    /**
     * Clones the enumerator object.
     */
    @Override
    public Object clone(){
        AmbiguousAromaticEnumerator aae = null;
        try{
            // The Object clone copies field references; the lines below restate the shared
            // read-only tables.
            aae = (AmbiguousAromaticEnumerator)super.clone();
            aae.mol = mol;
            aae.molAr = molAr;
            aae.ambigRings = ambigRings;
            aae.ambigRingBonds = ambigRingBonds;
            aae.ambigRingsNo = ambigRingsNo;
            aae.bondTypes = new int[RING_SIZE];
            aae.bondTypesAr = new int[RING_SIZE];

            // The single-output flag is reset, so a clone can produce that output again.
            aae.first = true;
            // The BackTrack is cloned rather than shared, so advancing the copy does not move the
            // original's position.
            aae.bt = (bt == null) ? null : (BackTrack)bt.clone();
        } catch (CloneNotSupportedException e){
            // On failure the stack trace is printed and null is returned.
            e.printStackTrace();
        }
        return aae;
    }

    // ..............................................................................
    // PRIVATE METHODS

    private void init(){
        if (mol == null) return;
        first = true;
        molAr = (Molecule)mol.clone();
        // Aromatized bond types in molAr are the reference that hasAmbigBondTypes and
        // matchingOrArom compare against the original types.
        molAr.aromatize();
        int sssr[][] = molAr.getSSSR();
        // Only the outer array is copied: filterRings nulls entries in this copy, but the inner
        // ring arrays stay shared and isAmbigRing rotates them in place.
        int rings[][] = sssr.clone();
        ambigRings = filterRings(rings);
        boolean found = ambigRings != null;

        if (found){
            ambigRingsNo = ambigRings.length;


            // init the backtrack...

            int domains[] = new int[ambigRingsNo];

            for (int i = 0; i < ambigRingsNo; i++){
                // Two choices per ring: 0 keeps the ring non-aromatic and 1 makes it aromatic, so
                // three rings give eight configurations.
                domains[i] = 2;
            }

            // The BackTrack is built even when MAX_RINGS is reached; hasMoreElements0 then ignores
            // it.
            bt = new BackTrack(domains);

            ambigRingBonds = new int[ambigRingsNo][];
            for (int i = 0; i < ambigRingsNo; i++){
                // Bond indexes are taken after filterRings has rotated each ring, so index 0 is
                // the bond from the key atom ring[0] to ring[1].
                ambigRingBonds[i] = getBondIndexes(ambigRings[i]);
            }
            // This needs the complete bond lists built just above.
            removeFusedToAromatic();

        } else {
            ambigRings = null;
            ambigRingsNo = 0;
            bt = null;
        }

    }


    /**
     * Removes from a ring's bond list each bond that lies in only that ambiguous ring and sits on
     * a fusion with an aromatic system. The fast output path never resets or re-aromatizes such
     * bonds, so they keep their type from molAr.
     */
    private void removeFusedToAromatic(){

        // Counts, for each bond index, how many ambiguous rings contain that bond.
        int ambigCount[] = new int[mol.getBondCount()];

        for (int i = 0; i < ambigRingsNo; i++){
            int[] ringBonds = ambigRingBonds[i];
            for (int j = 0; j < ringBonds.length; j++){
                ambigCount[ringBonds[j]]++;
            }
        }

        IntArray toDelete = new IntArray(RING_SIZE);

        for (int i = 0; i < ambigRingsNo; i++){
            int[] ringBonds = ambigRingBonds[i];
            toDelete.clear();
            for (int j = 0; j < ringBonds.length; j++){
                int b = ringBonds[j];
                MolBond bondAr = molAr.getBond(b);

                if (ambigCount[b] != 1)//only bonds participating in one ambiguous ring
                    continue;

                if (isAromaticFuseBond(bondAr, molAr, ringBonds)){
                    toDelete.add(b);
                }
            }

            if (toDelete.size() == 0) continue;

            // For example, a five-bond ring with one deleted bond is rebuilt with four bonds,
            // keeping the original order.
            int newL = ringBonds.length - toDelete.size();
            int newRingBonds[] = new int[newL];
            for (int j = 0, k = 0; j < ringBonds.length; j++){
                if (!toDelete.contains(ringBonds[j])){
                    newRingBonds[k++] = ringBonds[j];
                }
            }
            ambigRingBonds[i] = newRingBonds;
        }
    }


    /**
     * True only when an aromatic bond's two atoms both pass isAromaticFusedAtom.
     */
    private boolean isAromaticFuseBond(MolBond bondAr, Molecule molAr, int[] ringBonds){
        if (bondAr.getType() != MolBond.AROMATIC) return false;
        MolAtom atom1 = bondAr.getAtom1();
        MolAtom atom2 = bondAr.getAtom2();

        return isAromaticFusedAtom(atom1, bondAr, molAr, ringBonds) && isAromaticFusedAtom(atom2, bondAr, molAr, ringBonds);
    }

    private boolean isAromaticFusedAtom(MolAtom atom1, MolBond bondAr, Molecule molAr, int[] ringBonds){
        boolean r = true;
        // An atom without exactly three bonds fails, but the loop still runs and cannot make r
        // true again.
        if (atom1.getBondCount() != 3){
            r = false;
        }
        for (int i = 0; i < atom1.getBondCount(); i++){
            MolBond otherBond = atom1.getBond(i);
            if (otherBond == bondAr){
                continue;
            }
            int bi = molAr.indexOf(otherBond);
            // Each other bond at the atom must belong to this ring or be aromatic in molAr.
            if (!ArrayTools.foundInArray(ringBonds, bi) && otherBond.getType() != MolBond.AROMATIC){
                r = false;
            }
        }
        return r;
    }




    /**
     * Keeps a ring only if it has five atoms, has no bond of type 4, 6 or 7 in the original
     * molecule, has only aromatic-capable atoms and passes isAmbigRing. Rejected rings are nulled
     * in place and then compacted out. The result is null when nothing is kept.
     */
    private int[][] filterRings(int[][] rings){
        if (rings == null || rings.length == 0){
            return null;
        }
        int ambigs = 0;
        for (int i = 0; i < rings.length; i++){
            int[] ring = rings[i];
            boolean isAmbig = true;
            // The order of these tests matters: hasAromatic fills bondTypes and bondTypesAr, which
            // isAmbigRing then reads through hasAmbigBondTypes.
            if (ring.length != RING_SIZE) isAmbig = false;
            else if (hasAromatic(ring)) isAmbig = false;
            else if (containsNonAromaticAtomType(ring)) isAmbig = false;
            else if (!isAmbigRing(ring)) isAmbig = false;

            if (isAmbig)
                ambigs++;
            else rings[i] = null;
        }
        int[][] ret;

        // When every ring qualifies, the input array is returned without being copied.
        if (ambigs == rings.length) ret = rings;
        else if (ambigs == 0) ret = null;
        else {
            ret = new int[ambigs][];
            for (int i = 0, retI = 0; i < rings.length; i++){
                if (rings[i] == null) continue;
                ret[retI] = rings[i];
                retI++;
            }
        }
        return ret;
    }

    /**
     * Complexity : C(N) = O(N)
     */
    private boolean isAmbigRing(int[] ring){
        // Finds the best key atom: a carbon, sulfur or matching generic atom whose surrounding
        // bond pattern passes hasAmbigBondTypes. Of such atoms the one with fewest bonds wins, and
        // on a tie the first is kept.
        int idx = -1;
        int minBonds = 100;
        for (int i = 0; i < RING_SIZE; i++){
            if (!hasCorSInAtom0(ring, i)) continue;
            if (!hasAmbigBondTypes(bondTypes, bondTypesAr, i)) continue;
            int bondCount = mol.getAtom(ring[i]).getBondCount();
            if (bondCount < minBonds){
                minBonds = bondCount;
                idx = i;
            }
        }


        // The ring is rotated so the key atom is ring[0]; for example, idx 2 turns [a,b,c,d,e]
        // into [c,d,e,a,b]. ring[0] is the atom later flagged DO_NOT_AROMATIZE.
        if (idx > 0){
            shift(ring, idx);
        }

        return idx >= 0;
    }

    /**
     * Complexity : C(N) = O(N)
     */
    private void setBondTypes(int[] ring){
        int[][] btab = mol.getBtab();
        for (int i = 0; i < ring.length; i++){
            // Bond i joins ring[i] and ring[i+1], and the modulo closes the ring back from the
            // last atom to the first.
            int bondIdx = btab[ring[i]][ring[(i+1) % ring.length]];
            bondTypes[i] = mol.getBond(bondIdx).getType();
            bondTypesAr[i] = molAr.getBond(bondIdx).getType();
        }
    }

    /**
     * Complexity : C(N) = O(N)
     */
    private int[] getBondIndexes(int[] ring){
        int idxs[] = new int[ring.length];
        int[][] btab = mol.getBtab();
        for (int i = 0; i < ring.length; i++){
            idxs[i] = btab[ring[i]][ring[(i+1) % ring.length]];
        }
        return idxs;
    }


    private boolean hasAmbigBondTypes(int[] bondTypesP, int[] bondTypesArP, int shift){
        int size = RING_SIZE;
        // Bonds shift and shift-1 are the two bonds at the key atom and must match query type 1.
        // For shift 0 the others are bonds 1 and 3, checked against 7, and the opposite bond 2,
        // checked against 6. Each of these also passes if it is aromatic in molAr.
        return Search.areMatchingBondTypes(1, bondTypesP[(shift)]) &&
            Search.areMatchingBondTypes(1, bondTypesP[(shift + size - 1) % size]) &&
            matchingOrArom(bondTypesArP, bondTypesP, (shift + 1) % size, 7) &&
            matchingOrArom(bondTypesArP, bondTypesP, (shift + 3) % size, 7) &&
            matchingOrArom(bondTypesArP, bondTypesP, (shift + 2) % size, 6)
                ;
    }

    /**
     * @param qBondType Query bond type
     */
    private boolean matchingOrArom(int[] bondTypesArP, int[] bondTypesP, int i, int qBondType){
        // Type 4 in the aromatized copy is accepted whatever the original type is.
        return bondTypesArP[i] == 4 || Search.areMatchingBondTypes(qBondType, bondTypesP[i]);
    }


    /**
     * Complexity : O(N)
     */
    private boolean hasAromatic(int[] ring){
        // This call also fills the scratch arrays read later by isAmbigRing.
        setBondTypes(ring);
        for (int i = 0; i < RING_SIZE; i++){
            int bType = bondTypes[i];
            if (bType == 4 || bType == 6 || bType == 7){
                return true;
            }
        }
        return false;
    }

    private boolean hasCorSInAtom0(int[] ring, int shift){
        boolean ret = false;
        MolAtom ma = mol.getAtom(ring[shift]);
        switch (ma.getAtno()){
            case 6:
            case 16:
            case MolAtom.ANY:
            case MolAtom.HETERO:
            case MolAtom.RGROUP:
                ret = true;
                break;
            case MolAtom.LIST:
                int[] list = ma.getList();
                ret = ArrayTools.foundInArray(list, 6) || ArrayTools.foundInArray(list, 16);
                break;
            case MolAtom.NOTLIST:
                // list reuses the variable declared in the LIST case, which is legal because both
                // cases share one switch scope.
                list = ma.getList();
                // Differs from case MolAtom.LIST: true unless the list contains both 6 and 16.
                ret = !ArrayTools.foundInArray(list, 6) || !ArrayTools.foundInArray(list, 16);
                break;
            default :
                ret = false;
        }
        return ret;
    }

    private void shift(int[] ring, int idx){
        // Rotates the ring left by idx through a copy, so reads are never overwritten mid-loop.
        if (idx == 0) return;
        int[] ac = ring.clone();
        for (int i = 0; i < ring.length; i++){
            ring[i] = ac[(i + idx) % ring.length];
        }
    }

    private boolean containsNonAromaticAtomType(int[] ring){
        for (int i = 0; i < ring.length; i++){
            MolAtom ma = mol.getAtom(ring[i]);
            int atno = ma.getAtno();
            // Only codes below 110 are tested, so codes of 110 and above never disqualify a ring.
            if (!FindAllRings.aromElements(atno) &&  atno < 110){
                return true;
            }
        }
        return false;
    }

    /**
     * @see java.util.Enumeration
     */
    @Override
    protected boolean hasMoreElements0(){
        // With zero rings or at least MAX_RINGS there is exactly one output, and first tells
        // whether it is still pending.
        if (ambigRingsNo == 0 || ambigRingsNo >= MAX_RINGS) return first ;
        return bt.hasMoreElements();
    }

    @Override
    protected Molecule nextElement0(){
        Molecule r = null;
        try{
            if (hasMoreElements0()){
                // Within the limit the BackTrack supplies a 0/1 vector indexed like ambigRings.
                if (bt != null && ambigRingsNo < MAX_RINGS){
                    int[] nextConfig = (int[])bt.nextElement();
                    r = generateOutMol(nextConfig);
                } else {
                    if (ambigRingsNo >= MAX_RINGS){//max rings number reached -> get common substructure
                        first = false;
                        r = createCommon();
                    } else {//no ambigs
                        first = false;
                        if (standardizer == null){
                            // Without a standardizer the stored molAr itself is returned, not a
                            // clone, so the caller shares it with this enumerator.
                            r = molAr;
                        } else {
                            r = standardize((Molecule)mol.clone());
                        }

                    }
                }
            }
        } catch (SearchException e){
            throw new RuntimeException(e.toString(), e);
        }
        return r;
    }

    private Molecule generateOutMol(int[] nextConfig) throws SearchException{
        Molecule r;
        // The fast path edits bond flags on a copy of molAr; with a standardizer, the original
        // molecule is marked and standardized instead.
        if (standardizer == null){
            r = generateOutMolFast(nextConfig);
        } else {
            r = generateOutMolOrig(nextConfig);
        }
        return r;
    }

    private Molecule generateOutMolOrig(int[] nextConfig) throws SearchException{
        Molecule mol1 = (Molecule)mol.clone();
        if (ambigRings != null){
            for (int i = 0; i < ambigRings.length; i++){
                int[] ring = ambigRings[i];
                if (nextConfig[i] == 0) {//dearomatize
                    // Here only the flag is set on the key atom; standardize is left to do the
                    // rest.
                    mol1.getAtom(ring[0]).setQProp("DO_NOT_AROMATIZE", 1);
                } else {
                    // All five ring bonds become type 4, because or is false.
                    changeToAromatic(mol1, ring, false);
                }
            }
        }
        return standardize(mol1);
    }

    private Molecule generateOutMolFast(int[] nextConfig){
        Molecule r = (Molecule)molAr.clone();
        if (ambigRingsNo != 0){
            for (int i = 0; i < ambigRingsNo; i++){
                int[] ring = ambigRings[i];
                int[] ringBonds = ambigRingBonds[i];
                if (nextConfig[i] == 0) {//dearomatize
                    r.getAtom(ring[0]).setQProp("DO_NOT_AROMATIZE", 1);
                    // Rings set to 0 get their listed bonds back to the types in mol.
                    changeToOriginal(r, ringBonds);
                }
            }
            // The aromatic pass runs second, so a bond listed for both a 0 ring and a 1 ring ends
            // up as type 4.
            for (int i = 0; i < ambigRingsNo; i++){
                int[] ringBonds = ambigRingBonds[i];
                if (nextConfig[i] != 0) {//aromatize
                    changeToAromaticByBonds(r, ringBonds, false);
                }
            }
        }
        return r;
    }

    /**
     * Every ambiguous ring is converted with or=true, giving one query molecule that does not
     * choose between forms.
     */
    private Molecule createCommon() throws SearchException{
        Molecule mol1 = (Molecule)mol.clone();
        if (ambigRings != null){
            for (int i = 0; i < ambigRings.length; i++){
                int[] ring = ambigRings[i];
                changeToAromatic(mol1, ring, true);
            }
        }
        return standardize(mol1);
    }

    // the lowest three bits of the bond flags hold the bond type
    private void changeToOriginal(Molecule mol1, int[] ringBonds){
        for (int j = 0; j < ringBonds.length; j++){
            int origBt = mol.getBond(ringBonds[j]).getType();
            MolBond b = mol1.getBond(ringBonds[j]);
            int flags = b.getFlags();
            // All flag bits above the type bits are kept unchanged.
            int otherFlags = flags & ~7;
            int newType = origBt;
            b.setFlags(otherFlags | newType);
        }
    }

    private void changeToAromatic(Molecule mol1, int[] ring, boolean or){
        for (int j = 0; j < ring.length; j++){
            int a1 = ring[j];
            int a2 = ring[(j+1)%ring.length];
            // The bond is found through the clone's btab, from the atom pair, for the whole
            // five-bond ring.
            MolBond b = mol1.getBond(mol1.getBtab()[a1][a2]);
            int flags = b.getFlags();
            int newType = addArom(flags & 7, or);
            int otherFlags = flags & ~7;
            b.setFlags(otherFlags | newType);
        }
    }

    private void changeToAromaticByBonds(Molecule mol1, int[] ringBonds, boolean or){
        for (int j = 0; j < ringBonds.length; j++){
            MolBond b = mol1.getBond(ringBonds[j]);
            int flags = b.getFlags();
            int newType = addArom(flags & 7, or);
            int otherFlags = flags & ~7;
            b.setFlags(otherFlags | newType);
        }
    }


    /**
     * With or false the result is always 4. Otherwise type 1 becomes 6, type 2 becomes 7, types 3
     * and 5 become 0, and any other type is returned unchanged.
     */
    private int addArom(int bondType, boolean or){
        if (!or) return 4;
        int newBt = bondType;
        switch (bondType){
            case 3:
            case 5:
                newBt = 0;
                break;
            case 1:
                newBt = 6;
                break;
            case 2:
                newBt = 7;
                break;
        }
       return newBt;
    }

    @Override
    protected Molecule standardize(Molecule m) throws SearchException{
        // With no standardizer the molecule passes through unchanged, so createCommon and
        // generateOutMolOrig still return a result.
        if (standardizer == null) return m;
        return super.standardize(m);
    }

}
