/*
 * Holds a molecule graph in fixed-size arrays. It is built in one of two ways: atom by atom with
 * addAtom and addBond after the sized constructor, or copied in one pass from a Molecule by init.
 * Bond orders live in a packed lower-triangle table addressed by index(i, j). Each atom also has a
 * neighbour row, and a bond index takes the form (atom << 8) + position in that row, which
 * getAtom1 and getAtom2 decode. A cursor shared by getFirstBondIndex, getNextBondIndex and the
 * no-argument getAtom1, getAtom2 and getBondType walks each stored bond once, and toMolecule and
 * its variants build a Molecule back from these arrays.
 */
package beldetia.struc;

import java.io.Serializable;

public class StaticMolecule implements ReadableMolecule, Serializable {
    public static final int MAX_ATOM_COUNT = 255;
    
    public static final byte BOND_SINGLE = 1;
    public static final byte BOND_DOUBLE = 2;
    public static final byte BOND_TRIPLE = 3;
    public static final byte BOND_NORMALIZED = 4;
    public static final byte BOND_UNKNOWN = 5;
    /**
     * Bond order values occupy the low five bits that getBondOrder keeps with & 31, so 32 sits
     * above them as a separate bit and is dropped when an order is read; init keeps types 1 to 4
     * and turns any other Molecule bond type into 5.
     */
    public static final byte BOND_RING = 32;
    
    /**
     * Position in this array selects the row of queryProperty, so "v" is row 0 and "H" row 1;
     * queryPropertyIndex resolves names by this order.
     */
    public static final String[] QUERY_PROPERTY_NAME = {"v", "H"};
    
    private String name;
    
    private MPropertyContainer propertyContainer;
    
    /**
     * Packed lower triangle of the symmetric atom-by-atom matrix, one entry per unordered pair
     * addressed through index(i, j), with zero meaning no bond; for 4 atoms it has 4*3/2 = 6
     * entries.
     */
    private short[] connectionTable;
    /**
     * Row i lists the indexes of the atoms bonded to atom i in insertion order; the array length
     * is the atom count, and the position within a row is the low byte of a bond index.
     */
    private short[][] nodeEdgeList;
    private int bondCount;
    
    private byte[] atomType;
    private int[] extendedAtomType;
    private byte[][] atomLists;
    private byte[] hybridization;
    private byte[] implicitHCount;
    private byte[] explicitHCount;
    private byte[] valence;
    
    private byte[][] queryProperty;
    
    private byte[] radical;
    private byte[] charge;
    private byte[] massno;
    
    /**
     * Atom map numbers, left null until setAtomMap receives a non-zero value.
     */
    private short[] map;

    /**
     * Iteration cursor holding the current atom and the position in its neighbour row, advanced by
     * findNextBondIndex and read by the no-argument getAtom1, getAtom2 and getBondType.
     */
    private int currentAtom1;
    private int currentAtom2;
    private int currentBondIndex;
    
    /**
     * Allocates none of the per-atom arrays, so the methods that add or read atoms and bonds need
     * the sized constructor instead.
     */
    public StaticMolecule() {
    	this.propertyContainer = new MPropertyContainer();
    }
    
    public StaticMolecule(int atomCount) {
        this.allocate(atomCount);
        this.propertyContainer = new MPropertyContainer();
    }
    
    /**
     * allocate must run before init, since init writes into the arrays and setProperty sizes
     * lazily created arrays from nodeEdgeList.length; the property container is taken as a clone
     * of m's.
     */
    public StaticMolecule(Molecule m) {
        this.name = new String(m.getName());
        this.allocate(m.getAtomCount());
        this.init(m);
        this.propertyContainer = (MPropertyContainer) m.properties().clone();
    }
    
    public void addAtom(int index, byte atomicNumber) {
        this.atomType[index] = atomicNumber;
    }
    
    /**
     * A repeated call for the same pair overwrites the stored order but appends both neighbours
     * again and counts the bond a second time; an atom that never gets a bond keeps a null
     * neighbour row.
     */
    public void addBond(int atom1, int atom2, byte type) {
        this.connectionTable[this.index(atom1, atom2)] = (short) type;
        this.addNeighbour(atom1, atom2);
        this.addNeighbour(atom2, atom1);
        this.bondCount++;
    }

    /**
     * The cast through byte keeps only the low 8 bits, sign-extended, so 260 is stored as 4 and
     * 255 as -1.
     */
    public void addBond(int atom1, int atom2, int type) {
        this.connectionTable[this.index(atom1, atom2)] = (short) (byte) type;
        this.addNeighbour(atom1, atom2);
        this.addNeighbour(atom2, atom1);
        this.bondCount++;
    }
    
    /**
     * Copies the row into an array one longer on every call, so a row of d neighbours costs
     * 0+1+...+(d-1) copies in total; the new neighbour always goes last, which fixes its position
     * in later bond indexes.
     */
    private void addNeighbour(int atom1, int atom2) {
        if (this.nodeEdgeList[atom1] == null) {
            this.nodeEdgeList[atom1] = new short[1];
            this.nodeEdgeList[atom1][0] = (short) atom2;
            return;
        }
        
        short[] old = nodeEdgeList[atom1];
        this.nodeEdgeList[atom1] = new short[old.length + 1];
        for (int i = 0; i < old.length; i++) {
            this.nodeEdgeList[atom1][i] = old[i];
        }
        this.nodeEdgeList[atom1][old.length] = (short) atom2;
    }
    
    /**
     * Rebuilds atoms in index order, then adds each bonded pair once by scanning only j < i; the
     * returned Molecule is given this object's own property container reference.
     */
    public Molecule toMolecule() {
        Molecule m = new Molecule(null, this.nodeEdgeList.length, this.bondCount);
        MolAtom[] ma = new MolAtom[this.nodeEdgeList.length];
        for (int i = 0; i < this.nodeEdgeList.length; i++) {
            m.add(ma[i] = new MolAtom(this.getAtomType(i)));
        }
        for (int i = 0; i < this.nodeEdgeList.length; i++) {
            for (int j = 0; j < i; j++) {
                if (this.getBondOrder(i, j) != 0) {
                    m.add(new MolBond(ma[i], ma[j], this.getBondOrder(i, j)));
                }
            }
        }
        m.propertyContainer = this.propertyContainer;
        return m;
    }
    
    public Molecule toMolecule(int[] rgAtoms) {
        if (rgAtoms == null) {
            return this.toMolecule();
        }
        
        // Capacity covers the extra R-group atoms, while the core atoms and bonds are added
        // exactly as in toMolecule.
        Molecule m = new Molecule(null, this.nodeEdgeList.length + rgAtoms.length, this.bondCount);
        MolAtom[] ma = new MolAtom[this.nodeEdgeList.length + rgAtoms.length];
        for (int i = 0; i < this.nodeEdgeList.length; i++) {
            m.add(ma[i] = new MolAtom(this.getAtomType(i)));
        }
        for (int i = 0; i < this.nodeEdgeList.length; i++) {
            for (int j = 0; j < i; j++) {
                if (this.getBondOrder(i, j) != 0) {
                    m.add(new MolBond(ma[i], ma[j], this.getBondOrder(i, j)));
                }
            }
        }
        // Each entry names a core atom that gets a new R-group atom, numbered from 1 by position
        // and joined by a single bond: {4, 7} puts R1 on atom 4 and R2 on atom 7.
        for (int i = 0; i < rgAtoms.length; i++) {
            MolAtom a = new MolAtom(MolAtom.RGROUP);
            a.setRgroup(i + 1);
            m.add(a);
            m.add(new MolBond(ma[rgAtoms[i]], a, 1));
        }
        m.propertyContainer = this.propertyContainer;
        return m;
    }

    /**
     * Same rebuild as toMolecule, but each bond found in bondIndexes, together with both of its
     * atoms, gets set sequence 2.
     */
    public Molecule toColoredMolecule(int[] bondIndexes) {
        Molecule m = new Molecule(null, this.nodeEdgeList.length, this.bondCount);
        MolAtom[] ma = new MolAtom[this.nodeEdgeList.length];
        for (int i = 0; i < this.nodeEdgeList.length; i++) {
            m.add(ma[i] = new MolAtom(this.getAtomType(i)));
        }
        for (int i = 0; i < this.nodeEdgeList.length; i++) {
            for (int j = 0; j < i; j++) {
                if (this.getBondOrder(i, j) != 0) {
                    MolBond b;
                    m.add(b = new MolBond(ma[i], ma[j], this.getBondOrder(i, j)));
                    if (this.bondInArray(i, j, bondIndexes)) {
                        b.setSetSeq(2);
                        b.getAtom1().setSetSeq(2);
                        b.getAtom2().setSetSeq(2);
                    }
                }
            }
        }
        m.propertyContainer = this.propertyContainer;
        return m;
    }
    
    /**
     * Decodes each bond index to its two atoms and compares in both orders, so the match ignores
     * direction; every call scans the whole array.
     */
    private boolean bondInArray(int atom1, int atom2, int[] bondIndexes) {
        for (int i = 0; i < bondIndexes.length; i++) {
            int ba1 = this.getAtom1(bondIndexes[i]);
            int ba2 = this.getAtom2(bondIndexes[i]);
            if ((ba1 == atom1 && ba2 == atom2) || (ba1 == atom2 && ba2 == atom1)) {
                return true;
            }
        }
        return false;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public void setAtomType(int atom, byte type) {
        this.atomType[atom] = type;
    }
    
    /**
     * A zero mapIndex is skipped by setProperty rather than stored, so an earlier non-zero map
     * survives; clearAtomMap is the way to reset one.
     */
    public void setAtomMap(int atomIndex, short mapIndex) {
        this.map = this.setProperty(this.map, atomIndex, mapIndex);
    }
    
    /**
     * Sets the extended atom types for each atom of this molecule. 
     * These atom types contain information about the atoms bonded to the current atom. 
     * The atomic number of the current atom is stored above the lowest 16 bits,
     * the next 8 bits hold the number of carbon atoms bonded to this atom,
     * the next 2 bits the number of nitrogens, the next 2 the number of oxygens,
     * the next 2 the number of hydrogens, and the least significant 2 bits
     * the number of other atoms. The hydrogen number is stored only if 
     * the parameter value is true.
     * 
     * @param withHydrogens whether to store the number of hydrogens in the extended atom type value.
     */
    public void generateExtendedAtomType(boolean withHydrogens) {
        // Every atom's neighbour row must be non-null here; the array is rebuilt from scratch on
        // each call.
        extendedAtomType = new int[atomType.length];
        for (int i = 0; i < extendedAtomType.length; i++) {
            extendedAtomType[i] = extendedAtomType(i, withHydrogens);
        }
    }
    
    /**
     * Counts neighbours by atomic number; when withHydrogens is false, a hydrogen neighbour is
     * counted in no field at all rather than as other.
     */
    private int extendedAtomType(int atomIndex, boolean withHydrogens) {
        int CCount = 0;
        int NCount = 0;
        int OCount = 0;
        int HCount = 0;
        int otherCount = 0;
        
        short[] neighs = this.nodeEdgeList[atomIndex];
        for (int i = 0; i < neighs.length; i++) {
            switch (atomType[neighs[i]]) {
                case 6:
                    CCount++;
                    break;
                case 7:
                    NCount++;
                    break;
                case 8:
                    OCount++;
                    break;
                case 1:
                    if (withHydrogens) {
                        HCount++;
                    }
                    break;
                default:
                    otherCount++;
                    break;
            }
        }
        
        // Worked example: carbon (6) with two C, one O and one H neighbours, hydrogens on, gives
        // 6<<8+2 = 1538, then <<2+0 = 6152, <<2+1 = 24609, <<2+1 = 98437, <<2+0 = 393748; the
        // 2-bit fields keep counts 0 to 3 apart.
        int eta = atomType[atomIndex];
        eta = (eta << 8) + CCount;
        eta = (eta << 2) + NCount;
        eta = (eta << 2) + OCount;
        eta = (eta << 2) + HCount;
        eta = (eta << 2) + otherCount;
        
        return eta;
    }

    /**
     * Does nothing when no map was ever set, since map is then null and reads already return 0.
     */
    public void clearAtomMap(int atomIndex) {
        if (this.map != null) {
            this.map[atomIndex] = 0;
        }
    }
    
    public int getAtomMap(int atomIndex) {
        return this.map == null ? 0 : this.map[atomIndex];
    }
    
    /**
     * Drops the name, bonds, neighbour rows, atom types and hybridization, leaving the other
     * per-atom arrays and the property container as they are; with nodeEdgeList null, getAtomCount
     * and the bond walk throw NullPointerException afterwards.
     */
    public void clear() {
        this.name = null;
        this.bondCount = 0;
        this.connectionTable = null;
        this.nodeEdgeList = null;
        this.atomType = null;
        this.hybridization = null;
    }
    
    public String getName() {
        return this.name;
    }
    
    /**
     * The atom count is the number of neighbour rows, fixed at allocation.
     */
    public int getAtomCount() {
        return this.nodeEdgeList.length;
    }
    
    public int getBondCount() {
        return this.bondCount;
    }

    /**
     * For n atoms this gives (n << 8) + n, e.g. 10 atoms give 2570, which exceeds every bond index
     * as long as neighbour positions stay below 256.
     */
    public int getMaxBondIndex() {
        return (this.nodeEdgeList.length << 8) + nodeEdgeList.length;
    }

    /**
     * Resets the cursor to just before atom 0's first neighbour and returns the first bond index,
     * or -1 when there are no bonds; getNextBondIndex continues from here.
     */
    public int getFirstBondIndex() {
        this.currentAtom1 = 0;
        this.currentAtom2 = -1;
        this.currentBondIndex = this.findNextBondIndex() ?
                (this.currentAtom1 << 8) + this.currentAtom2 : -1;
        
        return this.currentBondIndex;
    }

    /**
     * Returns -1 once the walk is exhausted; the no-argument getAtom1, getAtom2 and getBondType
     * only make sense after a non-negative result.
     */
    public int getNextBondIndex() {
        this.currentBondIndex = this.findNextBondIndex() ?
                (this.currentAtom1 << 8) + this.currentAtom2 : -1;
        
        return this.currentBondIndex;
    }

    /**
     * Advances within the current row and moves to the next atom at each row end, stopping only on
     * a neighbour numbered higher than the current atom, so a bond stored in both rows is reported
     * once, from its lower atom. Example: rows 0:[1], 1:[0,2], 2:[1] yield bond indexes 0 and 257.
     */
    private boolean findNextBondIndex() {
        while (this.currentAtom1 < this.nodeEdgeList.length) {
            if (++this.currentAtom2 == this.nodeEdgeList[this.currentAtom1].length) {
                ++this.currentAtom1;
                this.currentAtom2 = -1;
            } else {
                if (this.currentAtom1 < this.nodeEdgeList[this.currentAtom1][this.currentAtom2]) {
                    return true;
                }
            }
            
        }

        return false;
    }

    public int getNeighborCount(int atom) {
        return this.nodeEdgeList[atom].length;
    }
    
    public int getNeighbor(int atom, int neighborIndex) {
        return this.nodeEdgeList[atom][neighborIndex];
    }
    
    public boolean areNeighbors(int atom1, int atom2) {
        return this.connectionTable[this.index(atom1, atom2)] != 0;
    }

    /**
     * True when the two bonds share at least one atom, so a bond compared with itself counts as
     * connected.
     */
    public boolean areConnected(int bondIndex1, int bondIndex2) {
        int atom11 = bondIndex1 >> 8;
        int atom12 = this.getAtom2(bondIndex1);
        int atom21 = bondIndex2 >> 8;
        int atom22 = this.getAtom2(bondIndex2);
        
        return (atom11 == atom21 || atom12 == atom21 || atom11 == atom22 || atom12 == atom22);
    }
    
    public int getAtom1(int bondIndex) {
        return bondIndex >> 8;
    }

    public int getAtom1() {
        return this.currentAtom1;
    }
    
    /**
     * The low byte is the position in atom1's row, so index 769 means atom 3's neighbour at
     * position 1.
     */
    public int getAtom2(int bondIndex) {
        return this.nodeEdgeList[bondIndex >> 8][bondIndex & 0xFF];
    }
    
    public int getAtom2() {
        return this.nodeEdgeList[this.currentAtom1][this.currentAtom2];
    }
    
    public int getAtomType(int atom) {
        return this.atomType[atom];
    }
    
    
    /*
     * Returns the extended atom type of an atom. The <code>generateExtendedAtomType</code>
     * method has to be called before.
     */
    public int getExtendedAtomType(int atomIndex) {
        return this.extendedAtomType[atomIndex];
    }
    
    public boolean matchingExtendedAtomType(int atomIndex, int extendedTypeOfOtherAtom) {
        int eta1 = this.extendedAtomType[atomIndex];
        int eta2 = extendedTypeOfOtherAtom;
        return (eta1 == eta2);
    }
    
    /**
     * Reads the order from the packed table through getBondOrder, so bits above the low five are
     * dropped.
     */
    public int getBondType(int bondIndex) {
        return this.getBondOrder(bondIndex >> 8, this.getAtom2(bondIndex));
    }

    public int getBondType() {
        return this.getBondOrder(this.currentAtom1, this.getAtom2());
    }

    /**
     * Scans the element list that init copies for LIST and NOTLIST atoms; for any other atom the
     * list is null and this throws NullPointerException.
     */
    public boolean inAtomList(int atom, int atno) {
        byte[] l = this.atomLists[atom];
        for (int i = 0; i < l.length; i++) {
            if (l[i] == atno) {
                return true;
            }
        }

        return false;
    }

    public int getImplicitHCount(int atom) {
        return this.implicitHCount[atom];
    }
    
    /**
     * Total implicit hydrogens summed over all atoms.
     */
    public int getImplicitHCount() {
        int ihc = 0;
        for (int a = 0; a < this.implicitHCount.length; a++) {
            ihc += this.implicitHCount[a];
        }
        return ihc;
    }
    
    /**
     * Returns the number of explicit hydrogens on the given atom. 
     */
    public int getExplicitHCount(int atom) {
        return this.explicitHCount[atom];
    }
    
    public int getHCount(int atom) {
        return this.explicitHCount[atom] + this.implicitHCount[atom];
    }
    
    public int getValence(int atom) {
        return this.valence[atom];
    }

    public int getHybridizationState(int atom) {
        return this.hybridization[atom];
    }

    /**
     * A null array means init saw zero for every atom, so 0 is returned without indexing.
     */
    public int getCharge(int atom) {
        return this.charge == null ? 0 : this.charge[atom];
    }

    public int getMassno(int atom) {
        return this.massno == null ? 0 : this.massno[atom];
    }

    public int getRadical(int atom) {
        return this.radical == null ? 0 : this.radical[atom];
    }

    /**
     * Mask 31 keeps the low five bits, so a stored 33 (32 plus a single bond) reads as 1.
     */
    public int getBondOrder(int atom1, int atom2) {
        return this.connectionTable[this.index(atom1, atom2)] & 31;
    }

    /**
     * An unknown name maps to -1, and the array access then throws ArrayIndexOutOfBoundsException.
     */
    public int getQueryProperty(String qpName, int atom) {
        return this.queryProperty[this.queryPropertyIndex(qpName)][atom];
    }
    
    public int getMap(int atom) {
        return 0;
    }
    
    /**
     * Only R-group atoms get a one-entry list from init, holding their group number.
     */
    public int getRGroup(int atom) {
        return this.atomLists[atom][0];
    }
    
    private int queryPropertyIndex(String qpName) {
        for (int i = 0; i < QUERY_PROPERTY_NAME.length; i++) {
            if (QUERY_PROPERTY_NAME[i].equals(qpName)) {
                return i;
            }
        }
        
        return -1;
    }
    
    public MPropertyContainer properties() {
        return this.propertyContainer;
    }
    
    private void init(Molecule m) {
        // Runs first so that each atom's hybridization state is current when it is copied below.
        m.calcHybridization();
        
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            this.atomType[i] = (byte) a.getAtno();
            
            // Element lists are copied only for LIST and NOTLIST atoms, each value cast to byte,
            // which keeps its low 8 bits.
            if (this.atomType[i] == MolAtom.LIST || this.atomType[i] == MolAtom.NOTLIST) {
                this.atomLists[i] = new byte[a.getList().length];
                for (int j = 0; j < a.getList().length; j++) {
                    this.atomLists[i][j] = (byte) a.getList()[j];
                }
            }
            if (this.atomType[i] == MolAtom.RGROUP) {
                this.atomLists[i] = new byte[1];
                this.atomLists[i][0] = (byte) a.getRgroup();
            }
            
            this.hybridization[i] = (byte) a.getHybridizationState();
            
            this.implicitHCount[i] = (byte) a.getImplicitHcount();
            this.explicitHCount[i] = (byte) a.getExplicitHcount();
            
            // These stay null while every value seen is zero; valence is already allocated by
            // allocate, so for it only the zero skip matters.
            this.massno = this.setProperty(this.massno, i, a.getMassno());
            this.charge = this.setProperty(this.charge, i, a.getCharge());
            this.radical = this.setProperty(this.radical, i, a.getRadical());
            this.valence = this.setProperty(this.valence, i, a.getValence());
            
            this.queryProperty[queryPropertyIndex("H")][i] = (byte) a.getQPropAsInt("H");
            this.queryProperty[queryPropertyIndex("v")][i] = (byte) a.getValenceProp();
            
            // Rows follow the order of the atom's own bonds, and every bond appears in the rows of
            // both its atoms.
            this.nodeEdgeList[i] = new short[a.getBondCount()];
            this.bondCount += a.getBondCount();
            
            for (int j = 0; j < a.getBondCount(); j++) {
                MolBond b = a.getBond(j);
                MolAtom a2 = this.getOtherAtom(b, a);
                this.nodeEdgeList[i][j] = (short) m.indexOf(a2);
                // Each pair is met from both ends, and writing only when i is the higher index
                // stores the bond once.
                if (i > this.nodeEdgeList[i][j]) {
                    this.connectionTable[this.index(i, nodeEdgeList[i][j])] = (short) this.getBondType(b);
                }
            }
        }
        
        // Degrees were summed, counting each bond twice: a single bond between atoms 0 and 1 adds
        // 1 + 1 = 2, which is halved to 1.
        this.bondCount /= 2;
    }
    
    /**
     * Zero values never allocate or overwrite, so an all-zero property leaves the array null; the
     * first non-zero value allocates one slot per atom.
     */
    private byte[] setProperty(byte[] propArray, int atomIndex, int propValue) {
        if (propValue == 0) {
            return propArray;
        }
        if (propArray == null) {
            propArray = new byte[this.nodeEdgeList.length];
        }
        propArray[atomIndex] = (byte) propValue;
        return propArray;
    }

    private short[] setProperty(short[] propArray, int atomIndex, int propValue) {
        if (propValue == 0) {
            return propArray;
        }
        if (propArray == null) {
            propArray = new short[this.nodeEdgeList.length];
        }
        propArray[atomIndex] = (short) propValue;
        return propArray;
    }
    
    /**
     * Returns the end of the bond that is not a, judged by MolAtom.equals.
     */
    private MolAtom getOtherAtom(MolBond b, MolAtom a) {
        MolAtom a1 = b.getAtom1();
        return a1.equals(a) ? b.getAtom2() : a1;
    }
    
    /**
     * Puts the larger index on the row side, so index(3, 1) and index(1, 3) both give 3*2/2 + 1 =
     * 4.
     */
    private int index(int i, int j) {
        return (i > j) ? i * (i - 1) / 2 + j : j * (j - 1) / 2 + i;
    }
    
    /**
     * Keeps types 1 to 4 and maps every other value to BOND_UNKNOWN, so a type of 6 is stored as
     * 5.
     */
    private byte getBondType(MolBond b) {
        byte t = (byte) b.getType();
        return (t >= BOND_SINGLE && t <= BOND_NORMALIZED) ? t : BOND_UNKNOWN;
    }
    
    /**
     * Table size is n(n-1)/2, e.g. 255 atoms need 32385 entries; charge, massno, radical and map
     * are left for setProperty to create on demand.
     */
    private void allocate(int atomCount) {
        this.connectionTable = new short[atomCount * (atomCount-1) / 2];
        this.nodeEdgeList = new short[atomCount][];
        this.atomType = new byte[atomCount];
        this.atomLists = new byte[atomCount][];
        this.implicitHCount = new byte[atomCount];
        this.explicitHCount = new byte[atomCount];
        this.hybridization = new byte[atomCount];
        this.valence = new byte[atomCount];

        this.queryProperty = new byte[QUERY_PROPERTY_NAME.length][atomCount];
    }
    
    /**
     * Formats a bond index as its two atom numbers, e.g. 769 with neighbour 5 at that position
     * gives (3 - 5).
     */
    private String bondIndexToString(int bondIndex) {
        int atom1 = bondIndex >> 8;
        int atom2 = bondIndex & 255;
        return new String("(" + atom1 + " - " + this.nodeEdgeList[atom1][atom2] + ")");
    }

    /**
     * Prints the full symmetric matrix with the raw stored values, including bits above the order,
     * then each neighbour row and the atom types; the diagonal is printed as 0 instead of being
     * read from the table.
     */
    public void dump() {
        System.out.println("name = " + this.name);
        
        int ac = this.nodeEdgeList.length;
        for (int i = 0; i < ac; i++) {
            for (int j = 0; j < ac; j++) {
                if (i == j) {
                    System.out.print("0 ");
                } else {
                    System.out.print(this.connectionTable[this.index(i, j)] + " ");
                }
            }
            System.out.println();
        }
        System.out.println();
        
        System.out.println("bondCount = " + this.bondCount);
        for (int i = 0; i < ac; i++) {
            for (int j = 0; j < nodeEdgeList[i].length; j++) {
                System.out.print(this.nodeEdgeList[i][j] + ", ");
            }
            System.out.println();
        }
        System.out.println();
        
        for (int i = 0; i < ac; i++) {
            System.out.print(this.atomType[i] + ", ");
        }
    }
}
