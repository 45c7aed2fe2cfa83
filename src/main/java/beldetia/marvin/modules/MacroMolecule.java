/*
 * Gathers the records of a PDB file, read in two passes, into per-model lists of atoms, a list of
 * components (chains, hetero groups, water) and header strings, and derives bonds from them on
 * demand. The constructor sizes the chains and hetero groups from the first pass. The add* methods
 * then fill in header text and atoms in file order, and end() switches on bonds from coordinates
 * for hetero residues. bonds(modelIndex) rebuilds a model's bond list on each call from
 * consecutive runs of atoms of one residue, the shared CONECT pairs and the residue templates.
 * toMolecule and the BondIterator of each chain read those lists, and the CONECT pairs apply to
 * every model.
 */
package beldetia.marvin.modules;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * A macromolecule as PDBReader reads it: the header records, the chains (polymers), hetero groups
 * and water of each model, and the bonds that join their atoms. Bonds inside standard and modified
 * residues come from the PDBResidues templates, polymer bonds join consecutive residues of a chain,
 * CONECT records give the rest, and hetero groups without CONECT records get bonds from their
 * coordinates.
 */
public class MacroMolecule {

    /**
     * A structure error found while a PDB record is stored.
     */
    public static class BadMoleculeException extends Exception {
        public BadMoleculeException(String message) {
            super(message);
        }
    }

    /**
     * Bond kinds. BondIterator keeps only POLYMER_BOND when asked, and at(0) seeks a backbone
     * neighbour only for that kind.
     */
    private static final int RESIDUE_BOND = 0;
    private static final int POLYMER_BOND = 1;
    private static final int OTHER_BOND = 2;

    /**
     * One ATOM or HETATM record.
     */
    private static class Atom {
        /**
         * resType is -1 for a residue name outside the templates, and resAtomIndex is then -1 as
         * well. atno is clamped to at least 0.
         */
        int serial, resSeq, charge, resType, resAtomIndex, atno;
        String name, resName, chainId;
        char iCode;
        float x, y, z;
        Component component;
        /**
         * Set by addTer on the last atom read before TER; bonds() then makes no polymer bond from
         * that atom's residue to the next one.
         */
        boolean ter;
    }

    private static class Bond {
        /**
         * a1 and a2 are indexes into the model's atom Vector, not PDB serials; type is the bond
         * order and kind is one of the three constants above.
         */
        int a1, a2, type, kind;
        Bond(int a1, int a2, int type, int kind) {
            this.a1 = a1; this.a2 = a2; this.type = type; this.kind = kind;
        }
    }

    /**
     * A part of the macromolecule: a chain, a hetero group or water.
     */
    public abstract static class Component {
        String name;
        Component(String name) {
            this.name = name;
        }
        public String getName() {
            return name;
        }
    }

    /**
     * A hetero group, named by its HETNAM record; water is one too.
     */
    public static class HeteroComponent extends Component {
        private final String hetId;
        /**
         * First-pass atom count, increased by addWater; it only feeds getAtomCount.
         */
        int atomCount;
        HeteroComponent(String hetId, String name) {
            super(name);
            this.hetId = hetId;
        }
        public String getHetId() {
            return hetId;
        }
    }

    /**
     * A chain of residues.
     */
    public class Polymer extends Component {
        final String chainId;
        /** Residue type ids of the SEQRES records. */
        final Vector seqres = new Vector();
        /**
         * 0 for a chain that addAtom creates without a first-pass entry, so addSeqres(String, int,
         * String) returns false for it.
         */
        final int atomCount;

        Polymer(String chainId, int atomCount) {
            // Default name such as "chain A", which addChain replaces with the COMPND molecule
            // name.
            super("chain " + chainId);
            this.chainId = chainId;
            this.atomCount = atomCount;
        }

        /**
         * Bonds of this chain; only those joining two residues when polymerBondsOnly is set.
         */
        public BondIterator getBondIterator(boolean polymerBondsOnly) {
            return new BondIterator(polymerBondsOnly);
        }

        /**
         * Walks the bonds of the chain in one model at a time. Atom 1 and 2 are the bond ends,
         * atom 0 is the neighbour of atom 1 along the backbone (atom 1 itself when none).
         */
        public class BondIterator {
            private final boolean polymerBondsOnly;
            private Vector atoms;
            private final Vector bonds = new Vector();
            private int pos = 0;

            BondIterator(boolean polymerBondsOnly) {
                this.polymerBondsOnly = polymerBondsOnly;
                // Starts on the first model; a setModel call switches models and rewinds.
                setModel(1);
            }

            public int getModelCount() {
                return models.size();
            }

            public void setModel(int model) {
                // model() clamps its index, so 0 or a number past the last model selects the first
                // or last model. The whole bond list is rebuilt for every call and kept only where
                // both ends belong to this chain.
                atoms = model(model - 1);
                bonds.clear();
                Vector all = bonds(model - 1);
                for (int i = 0; i < all.size(); i++) {
                    Bond b = (Bond) all.get(i);
                    // A polymer bond only joins two residues of one component, so bonds between
                    // chains never pass this test.
                    if (atom(b.a1).component == Polymer.this && atom(b.a2).component == Polymer.this
                            && (!polymerBondsOnly || b.kind == POLYMER_BOND)) {
                        bonds.add(b);
                    }
                }
                pos = 0;
            }

            public int getCount() {
                return bonds.size();
            }
            public void reset() {
                pos = 0;
            }
            public boolean hasNext() {
                return pos < bonds.size();
            }
            /**
             * next only advances; the getters read the bond at pos, so they must not be called
             * once hasNext is false, because Vector.get then throws.
             */
            public void next() {
                pos++;
            }
            public int getBondType() {
                return bond().type;
            }
            public int getResidueType(int i) {
                return at(i).resType;
            }
            public int getAtomType(int i) {
                return at(i).atno;
            }
            public float getX(int i) {
                return at(i).x;
            }
            public float getY(int i) {
                return at(i).y;
            }
            public float getZ(int i) {
                return at(i).z;
            }

            private Atom atom(int i) {
                return (Atom) atoms.get(i);
            }
            private Bond bond() {
                return (Bond) bonds.get(pos);
            }
            /**
             * i == 2 gives the second end and any other i gives the first end, except that i == 0
             * on a polymer bond looks in the first end's residue for the template atom given by
             * getPolymerAtomNeighborIndex. If that atom is absent, the first end is returned.
             */
            private Atom at(int i) {
                Bond b = bond();
                if (i == 2) {
                    return atom(b.a2);
                }
                Atom a1 = atom(b.a1);
                if (i == 0 && b.kind == POLYMER_BOND) {
                    int n = PDBResidues.getPolymerAtomNeighborIndex(a1.resType);
                    // residueStart steps back to the residue's first atom, so the search covers
                    // the whole run of consecutive atoms of that residue.
                    for (int j = residueStart(atoms, b.a1); j < atoms.size() && sameResidue(atom(j), a1); j++) {
                        if (atom(j).resAtomIndex == n) {
                            return atom(j);
                        }
                    }
                }
                return a1;
            }
        }
    }

    /**
     * Iterates over the chains, then the hetero groups and water.
     */
    public class ComponentIterator implements Iterator {
        /**
         * Reads the live components Vector, so components that addAtom or hetero() appends later
         * also show up.
         */
        private int i = 0;
        public boolean hasNext() {
            return i < components.size();
        }
        public Object next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            return components.get(i++);
        }
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Gives bonds to a molecule that has none from the coordinates of its atoms, keeping the atom
     * order, and with fixBondTypes also the bond orders that the valences ask for.
     */
    public static class BondMaker {
        private Molecule mol;
        private boolean fixBondTypes = false;
        private BondsFromCoords bondsFromCoords = null;

        /**
         * Bond length cut-off and connection limits of the import options; null for defaults.
         */
        public void setBondsFromCoords(BondsFromCoords bondsFromCoords) {
            this.bondsFromCoords = bondsFromCoords;
        }

        public void setFixBondTypes(boolean fixBondTypes) {
            this.fixBondTypes = fixBondTypes;
        }

        public void setMolecule(Molecule mol) {
            this.mol = mol;
        }

        /**
         * Bonds are made only for a molecule without bonds whose atoms are spread out. Given
         * options are used, otherwise the static calc with default arguments. Bonds that come back
         * with type 0 become single bonds. With fixBondTypes the valence check and bond-order fix
         * run whether or not bonds were just made. setMolecule must come first.
         */
        public Molecule getFixed() {
            if (mol.getBondCount() == 0 && hasCoordinates(mol)) {
                if (bondsFromCoords != null) {
                    bondsFromCoords.calc(mol);
                } else {
                    BondsFromCoords.calc(mol, 1.12, 0, null);
                }
                mol.setProperty("anyBondsFromCoords", null);
                for (int i = 0; i < mol.getBondCount(); i++) {
                    if (mol.getBond(i).getType() == 0) {
                        mol.getBond(i).setType(1);
                    }
                }
            }
            if (fixBondTypes) {
                mol.valenceCheck();
                BondsFromCoords.fixBondTypes(mol);
            }
            return mol;
        }

        /**
         * Atoms that all stand at one place (as atoms read without coordinates) give no bonds.
         */
        private static boolean hasCoordinates(Molecule m) {
            // Every atom is compared with atom 0; a molecule of zero or one atom returns false.
            // Atoms at (0,0,0) and (0,0,0.05) are 0.05 apart, which is not over 0.1, so the result
            // is false.
            for (int i = 1; i < m.getAtomCount(); i++) {
                if (m.getAtom(i).getLocation().distance(m.getAtom(0).getLocation()) > 0.1) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * One Vector of Atom per model, in read order; model serial n sits at index n - 1.
     */
    private final Vector models = new Vector();
    private int currentModel = 0;
    /**
     * Chains in first-pass index order, then hetero groups in index order, then any component
     * created later by addAtom or hetero().
     */
    private final Vector components = new Vector();
    private final Hashtable polymers = new Hashtable();
    private final Hashtable heteros = new Hashtable();
    /**
     * CONECT serial pairs from addBond, shared by all models and mapped to atom indexes per model
     * in bonds().
     */
    private final Vector conect = new Vector();
    private final Vector secondary = new Vector();
    private int allocatedAtomCount = 0;
    /**
     * The first non-blank altLoc of the whole file, not of each atom. Later atoms with another
     * altLoc are dropped.
     */
    private char firstAltLoc = ' ';
    private String classification, depDate, idCode;
    private String title, source, keywords, expData, author, compound, molName;
    /**
     * Latest MOLECULE text from COMPND; addChain and getName use it.
     */
    private String lastCompound;
    /**
     * Chain of the SEQRES record being read; null for an unknown chain, so the residue ids that
     * follow are dropped.
     */
    private Polymer seqresChain;
    /**
     * Stays false until end(); until then bonds() makes no coordinate bonds for hetero residues.
     */
    private boolean fixBonds = false;
    private boolean fixBondTypes = false;
    private int hydrogenizeMode = PDBReader.HYDROGENIZE_NO;
    private BondsFromCoords bondsFromCoords = null;

    /**
     * Sized from the counts of the first pass of PDBReader; each chain and hetero group becomes a
     * component in the order of its index.
     */
    public MacroMolecule(int modelCount, Hashtable chains, int[] residueCountPerChain,
                         int[] atomCountPerChain, Hashtable heteroGroups, int[] atomCountPerHeteroGroup) {
        // Each index in chains and heteroGroups must be distinct and lie in 0..size-1; an index
        // out of range throws, and an unused slot leaves null in components.
        for (int i = 0; i < modelCount; i++) {
            models.add(new Vector());
        }
        Polymer[] p = new Polymer[chains.size()];
        for (Enumeration e = chains.keys(); e.hasMoreElements();) {
            String id = (String) e.nextElement();
            int i = ((Integer) chains.get(id)).intValue();
            // A missing or short count array gives the chain an atom count of 0.
            int ac = (atomCountPerChain != null && i < atomCountPerChain.length) ? atomCountPerChain[i] : 0;
            p[i] = new Polymer(id, ac);
            polymers.put(id, p[i]);
            allocatedAtomCount += ac;
        }
        for (int i = 0; i < p.length; i++) {
            components.add(p[i]);
        }
        HeteroComponent[] h = new HeteroComponent[heteroGroups.size()];
        for (Enumeration e = heteroGroups.keys(); e.hasMoreElements();) {
            String id = (String) e.nextElement();
            int i = ((Integer) heteroGroups.get(id)).intValue();
            // The name is the het id until addHetNam replaces it.
            h[i] = new HeteroComponent(id, id);
            if (atomCountPerHeteroGroup != null && i < atomCountPerHeteroGroup.length) {
                h[i].atomCount = atomCountPerHeteroGroup[i];
                allocatedAtomCount += h[i].atomCount;
            }
            heteros.put(id, h[i]);
        }
        for (int i = 0; i < h.length; i++) {
            components.add(h[i]);
        }
    }

    /**
     * Bond length cut-off and connection limits for hetero groups without CONECT records.
     */
    public void setBondsFromCoords(BondsFromCoords bondsFromCoords) {
        this.bondsFromCoords = bondsFromCoords;
    }

    /* ---- header records ---- */

    public void addHeader(String classification, String depDate, String idCode) {
        this.classification = classification;
        this.depDate = depDate;
        this.idCode = idCode;
    }
    public void addTitle(String s) {
        // append joins continuation records with a newline and skips null input.
        title = append(title, s);
    }
    public void addSource(String s) {
        source = append(source, s);
    }
    public void addKeywords(String s) {
        keywords = append(keywords, s);
    }
    public void addExpData(String s) {
        expData = append(expData, s);
    }
    public void addAuthor(String s) {
        author = append(author, s);
    }
    public void addMolId(int molId) {
        // Gives text such as "MOL_ID: 1;", followed by "MOLECULE: ...;" lines from addCompound.
        compound = append(compound, "MOL_ID: " + molId + ";");
    }
    public void addCompound(String s) {
        compound = append(compound, "MOLECULE: " + s + ";");
        lastCompound = s;
    }
    public void addMolName(String s) {
        if (s != null) {
            compound = append(compound, s);
            molName = append(molName, s);
        }
    }

    /**
     * A chain named in COMPND takes the name of the molecule the record describes.
     */
    public void addChain(String chainId) {
        // Unknown chain ids are ignored, as are chains listed before any MOLECULE record.
        Polymer p = (Polymer) polymers.get(chainId);
        if (p != null && lastCompound != null) {
            p.name = lastCompound;
        }
    }

    /**
     * Starts the SEQRES residues of a chain; false when the chain has no atoms.
     */
    public boolean addSeqres(String chainId, int numRes, String resName) {
        // numRes and resName are not used. The chain is selected even when it has no atoms, so
        // residue ids are still stored for it while false is returned.
        seqresChain = (Polymer) polymers.get(chainId);
        return seqresChain != null && seqresChain.atomCount > 0;
    }

    public void addSeqres(int resTypeId) {
        if (seqresChain != null) {
            seqresChain.seqres.add(new Integer(resTypeId));
        }
    }

    public void addHet(String hetId, String chainId, int seqNum, char iCode, int numHetAtoms) {
        // Only registers the hetero group as a component; the other fields are ignored.
        hetero(hetId);
    }

    public void addHetNam(String hetId, String name) {
        HeteroComponent h = hetero(hetId);
        // The first HETNAM line replaces the default name and later lines are appended with a
        // space, so "HEM" followed by "A" and then "B" gives "A B".
        h.name = (h.name.equals(hetId)) ? name : h.name + " " + name;
    }

    public void addHelix(int serNum, String helixId, String chainId, int initSeqNum, char initICode,
                         int endSeqNum, char endICode, int helixClass, int length) {
        // Secondary structure is kept only as text lines, which dump prints.
        secondary.add("HELIX " + helixId + " " + chainId + " " + initSeqNum + "-" + endSeqNum);
    }

    public void addSheet(int serNum, String sheetId, String chainId, int initSeqNum, char initICode,
                         int endSeqNum, char endICode, int sense, int numStrands) {
        secondary.add("SHEET " + sheetId + " " + chainId + " " + initSeqNum + "-" + endSeqNum);
    }

    public void addTurn(int seq, String turnId, String chainId, int initSeqNum, char initICode,
                        int endSeqNum, char endICode) {
        secondary.add("TURN " + turnId + " " + chainId + " " + initSeqNum + "-" + endSeqNum);
    }

    /**
     * Water counted in the first pass; its atoms come later through addAtom.
     */
    public void addWater(String resName, int oCount, int hCount) {
        // Water becomes a hetero component keyed by its residue name, and its O and H counts go
        // into both totals.
        hetero(resName).atomCount += oCount + hCount;
        allocatedAtomCount += oCount + hCount;
    }

    /* ---- models, atoms, bonds ---- */

    public void beginModel(int serial) {
        // Adds empty models up to the serial, so MODEL 3 with one model stored adds two. Serials
        // of 0 or below give a negative currentModel, which model() clamps to 0.
        while (models.size() < serial) {
            models.add(new Vector());
        }
        currentModel = serial - 1;
    }

    public void endModel() {
        // After ENDMDL, atoms go back to the first model until the next MODEL record.
        currentModel = 0;
    }

    /**
     * Stores an atom of the current model. Of alternate locations only the first one is kept.
     */
    public void addAtom(int serial, String name, char altLoc, String resName, String chainId,
                        int resSeqNo, char iCode, float x, float y, float z, String element,
                        int charge, boolean het, float bfactor) {
        // Blank altLoc is always kept. With 'A' seen first, atoms with 'B' are skipped, even in
        // other residues.
        if (altLoc != ' ') {
            if (firstAltLoc == ' ') {
                firstAltLoc = altLoc;
            } else if (altLoc != firstAltLoc) {
                return;
            }
        }
        Atom a = new Atom();
        a.serial = serial;
        // A missing atom name falls back to the element symbol, and the template index lookup
        // below uses that name.
        a.name = (name != null) ? name : element;
        a.resName = resName;
        a.chainId = chainId;
        a.resSeq = resSeqNo;
        a.iCode = iCode;
        a.x = x; a.y = y; a.z = z;
        // Unknown elements are clamped to atomic number 0.
        a.atno = Math.max(PeriodicSystem.getAtomicNumber(element), 0);
        a.charge = charge;
        a.resType = PDBResidues.getResidueTypeId(resName);
        a.resAtomIndex = (a.resType >= 0) ? PDBResidues.getResidueAtomIndex(a.resType, a.name) : -1;
        // HETATM records and residue names outside the templates both go to a hetero component
        // keyed by the residue name. A chain not seen in the first pass is created here with count
        // 0 and appended after the existing components.
        if (het || a.resType < 0) {
            a.component = hetero(resName);
        } else {
            Polymer p = (Polymer) polymers.get(chainId);
            if (p == null) {
                p = new Polymer(chainId, 0);
                polymers.put(chainId, p);
                components.add(p);
            }
            a.component = p;
        }
        // Residues are later found as runs of consecutive atoms that agree in sameResidue, so the
        // file order matters.
        model(currentModel).add(a);
    }

    /**
     * TER ends the chain: no polymer bond joins the last atom read to the next one.
     */
    public void addTer() {
        // Marks the last atom of the current model only; a TER before any atom does nothing.
        Vector atoms = model(currentModel);
        if (atoms.size() > 0) {
            ((Atom) atoms.lastElement()).ter = true;
        }
    }

    /**
     * One CONECT record: the first serial is bonded to each of the others (-1 for blank fields).
     */
    public void addBond(int[] serials) {
        // A first serial of 0 or below yields no bond. {10, 11, -1, 12} stores 10-11 and 10-12;
        // repeats are removed later by add().
        for (int i = 1; i < serials.length; i++) {
            if (serials[0] > 0 && serials[i] > 0) {
                conect.add(new int[] {serials[0], serials[i]});
            }
        }
    }

    /**
     * Ends the second pass: bonds are then made from coordinates where the file gives none.
     */
    public void end(int hydrogenizeMode, boolean fixBondTypes) {
        // Only stores options, because bonds are built lazily. end() must therefore precede
        // toMolecule or a BondIterator for hetero coordinate bonds, bond-order fixing and
        // hydrogenation to apply.
        this.fixBonds = true;
        this.hydrogenizeMode = hydrogenizeMode;
        this.fixBondTypes = fixBondTypes;
    }

    /**
     * Template index of the heavy atom of the residue being read that is nearest to the point.
     */
    public int findParentAtom(float x, float y, float z) {
        // Scans back from the last atom read over its residue and skips hydrogens and atoms
        // without a template index. With no atoms, or no such atom, it returns template index 0.
        Vector atoms = model(currentModel);
        int best = 0;
        double min = Double.MAX_VALUE;
        if (atoms.size() == 0) {
            return best;
        }
        Atom last = (Atom) atoms.lastElement();
        for (int i = atoms.size() - 1; i >= 0 && sameResidue((Atom) atoms.get(i), last); i--) {
            Atom a = (Atom) atoms.get(i);
            // Squared distance is enough to find the minimum and avoids a square root.
            double d = (a.x - x) * (a.x - x) + (a.y - y) * (a.y - y) + (a.z - z) * (a.z - z);
            if (a.resAtomIndex >= 0 && a.atno != 1 && d < min) {
                min = d;
                best = a.resAtomIndex;
            }
        }
        return best;
    }

    /**
     * Puts the first model into the molecule: atoms with their residue, bonds and the header
     * records as pdb.* properties.
     */
    public void toMolecule(Molecule mol) {
        // Only the first model is converted. ma[i] matches atom index i, which lets the bond
        // indexes of bonds(0) be used directly.
        Vector atoms = model(0);
        Vector bonds = bonds(0);
        MolAtom[] ma = new MolAtom[atoms.size()];
        for (int i = 0; i < ma.length; i++) {
            Atom a = (Atom) atoms.get(i);
            ma[i] = new MolAtom(a.atno, a.x, a.y, a.z);
            ma[i].setCharge(a.charge);
            if (a.component instanceof Polymer) {
                ma[i].setResidueType(MolAtom.residueTypeOf(a.resName));
                // A negative residue number becomes 0, and the template index is stored one-based,
                // so -1 becomes 0.
                ma[i].setResidueSeq(Math.max(a.resSeq, 0));
                ma[i].setResidueAtomId(a.resAtomIndex + 1);
            }
            mol.add(ma[i]);
        }
        for (int i = 0; i < bonds.size(); i++) {
            Bond b = (Bond) bonds.get(i);
            mol.add(new MolBond(ma[b.a1], ma[b.a2], b.type));
        }
        mol.setDim(3);
        mol.setName(getName());
        setProperty(mol, "pdb.classfication", classification);
        setProperty(mol, "pdb.idcode", idCode);
        setProperty(mol, "pdb.title", title);
        setProperty(mol, "pdb.compnd", compound);
        setProperty(mol, "pdb.source", source);
        setProperty(mol, "pdb.keywds", keywords);
        setProperty(mol, "pdb.expdta", expData);
        setProperty(mol, "pdb.author", author);
        // Hydrogenation runs after all bonds are in place; the lone pair step depends only on the
        // ADD_LP bit.
        if (hydrogenizeMode != PDBReader.HYDROGENIZE_NO) {
            mol.hydrogenize(true);
        }
        if ((hydrogenizeMode & PDBReader.ADD_LP) != 0) {
            mol.addExplicitLonePairs();
        }
    }

    /* ---- summary ---- */

    public String getName() {
        // Name comes from the last MOLECULE record, else the collected molecule names, else the id
        // code.
        if (lastCompound != null) {
            return lastCompound;
        }
        return (molName != null) ? molName : idCode;
    }

    /**
     * Atom count of the full residues, hetero groups and water counted in the first pass.
     */
    public int getAtomCount() {
        // Counts from the first pass, which can differ from getDefinedAtomCount when atoms are
        // missing or alternates are dropped.
        return allocatedAtomCount;
    }

    /**
     * Atoms read in the first model.
     */
    public int getDefinedAtomCount() {
        return model(0).size();
    }

    public int getHydrogenCount() {
        int n = 0;
        Vector atoms = model(0);
        for (int i = 0; i < atoms.size(); i++) {
            n += (((Atom) atoms.get(i)).atno == 1) ? 1 : 0;
        }
        return n;
    }

    public String getHeader() {
        // null only when both the classification and the id code are missing.
        return (classification == null && idCode == null) ? null
            : classification + " " + depDate + " " + idCode;
    }
    public String getTitle() {
        return title;
    }
    public String getSource() {
        return source;
    }
    public String getKeywords() {
        return keywords;
    }
    public String getExpData() {
        return expData;
    }
    public String getAuthor() {
        return author;
    }

    public ComponentIterator getIterator() {
        return new ComponentIterator();
    }

    /**
     * Prints to standard output and rebuilds the bonds of the first model to count them.
     */
    void dump() {
        System.out.println("header = " + getHeader());
        System.out.println("models = " + models.size() + ", atoms = " + getDefinedAtomCount()
                           + ", bonds = " + bonds(0).size());
        for (int i = 0; i < components.size(); i++) {
            Component c = (Component) components.get(i);
            System.out.println(c.getName() + ((c instanceof Polymer)
                ? ", SEQRES residues: " + ((Polymer) c).seqres.size() : ""));
        }
        for (int i = 0; i < secondary.size(); i++) {
            System.out.println(secondary.get(i));
        }
    }

    /* ---- helpers ---- */

    private Vector model(int i) {
        // Clamps the index to the stored models; with two models, 5 gives index 1 and -1 gives
        // index 0. With no models at all, Vector.get(-1) throws.
        return (Vector) models.get(Math.min(Math.max(i, 0), models.size() - 1));
    }

    /**
     * Creates the group on first use and appends it to components, so unlisted hetero groups and
     * water still get a component.
     */
    private HeteroComponent hetero(String hetId) {
        HeteroComponent h = (HeteroComponent) heteros.get(hetId);
        if (h == null) {
            h = new HeteroComponent(hetId, hetId);
            heteros.put(hetId, h);
            components.add(h);
        }
        return h;
    }

    /**
     * Atoms are in one residue when component, number, insertion code, residue name and chain id
     * all match; resName and chainId must not be null.
     */
    private static boolean sameResidue(Atom a, Atom b) {
        return a.component == b.component && a.resSeq == b.resSeq && a.iCode == b.iCode
            && a.resName.equals(b.resName) && a.chainId.equals(b.chainId);
    }

    private static int residueStart(Vector atoms, int i) {
        Atom a = (Atom) atoms.get(i);
        while (i > 0 && sameResidue((Atom) atoms.get(i - 1), a)) {
            i--;
        }
        return i;
    }

    /**
     * append("A", "B") gives "A\nB"; a null t leaves s unchanged.
     */
    private static String append(String s, String t) {
        return (t == null) ? s : (s == null) ? t : s + "\n" + t;
    }

    private static void setProperty(Molecule mol, String key, String value) {
        if (value != null) {
            mol.setProperty(key, value);
        }
    }

    /**
     * Bonds of a model: template bonds inside residues, polymer bonds between consecutive residues
     * of a chain, CONECT bonds, and bonds from coordinates in hetero residues that no CONECT
     * record touches.
     */
    private Vector bonds(int modelIndex) {
        // Builds new Bond objects on every call, so heteroBonds' changes to bond types reach only
        // this call's list. Each outer step covers one residue run [s, e).
        Vector atoms = model(modelIndex);
        Vector bonds = new Vector();
        Hashtable done = new Hashtable();
        Hashtable bySerial = new Hashtable();
        int prevStart = -1, prevEnd = -1;
        for (int s = 0, e; s < atoms.size(); s = e) {
            Atom a = (Atom) atoms.get(s);
            for (e = s + 1; e < atoms.size() && sameResidue((Atom) atoms.get(e), a); e++)
                ;
            for (int i = s; i < e; i++) {
                // A repeated serial maps to its last atom.
                bySerial.put(new Integer(((Atom) atoms.get(i)).serial), new Integer(i));
            }
            if (a.component instanceof Polymer) {
                residueBonds(atoms, s, e, bonds, done);
                // prevStart moves only on polymer runs, so a hetero residue between two residues
                // of one chain does not stop their link; a TER on the previous run's last atom
                // does.
                if (prevStart >= 0 && ((Atom) atoms.get(prevStart)).component == a.component
                        && !((Atom) atoms.get(prevEnd - 1)).ter) {
                    int c = find(atoms, prevStart, prevEnd, PDBResidues.getPolymerAtomIndex(((Atom) atoms.get(prevStart)).resType, 1));
                    int n = find(atoms, s, e, PDBResidues.getPolymerAtomIndex(a.resType, 2));
                    // Template polymer atoms 1 of the previous residue and 2 of this one are
                    // bonded only when both exist and lie under 2.5 apart.
                    if (c >= 0 && n >= 0 && distance((Atom) atoms.get(c), (Atom) atoms.get(n)) < 2.5) {
                        add(bonds, done, c, n, 1, POLYMER_BOND);
                    }
                }
                prevStart = s;
                prevEnd = e;
            }
        }
        // Marks atoms in any resolved CONECT bond. Pairs with an unknown serial, or joining an
        // atom to itself, are skipped.
        boolean[] conected = new boolean[atoms.size()];
        for (int i = 0; i < conect.size(); i++) {
            int[] c = (int[]) conect.get(i);
            Integer i1 = (Integer) bySerial.get(new Integer(c[0]));
            Integer i2 = (Integer) bySerial.get(new Integer(c[1]));
            if (i1 != null && i2 != null && !i1.equals(i2)) {
                add(bonds, done, i1.intValue(), i2.intValue(), 1, OTHER_BOND);
                conected[i1.intValue()] = conected[i2.intValue()] = true;
            }
        }
        if (fixBonds) {
            for (int s = 0, e; s < atoms.size(); s = e) {
                Atom a = (Atom) atoms.get(s);
                boolean c = false;
                // Starting e at s includes the first atom when checking whether the residue has
                // any CONECT bond.
                for (e = s; e < atoms.size() && sameResidue((Atom) atoms.get(e), a); e++) {
                    c |= conected[e];
                }
                if (a.component instanceof HeteroComponent) {
                    heteroBonds(atoms, s, e, c, bonds, done);
                }
            }
        }
        return bonds;
    }

    /**
     * Template bonds among the atoms of one residue that the file holds.
     */
    private static void residueBonds(Vector atoms, int s, int e, Vector bonds, Hashtable done) {
        // A template atom's index in the residue Molecule is the resAtomIndex looked for; a bond
        // whose atoms are not both in the file is skipped.
        Molecule r = PDBResidues.getResidue(((Atom) atoms.get(s)).resType);
        for (int i = 0; i < r.getBondCount(); i++) {
            MolBond b = r.getBond(i);
            int i1 = find(atoms, s, e, r.indexOf(b.getAtom1()));
            int i2 = find(atoms, s, e, r.indexOf(b.getAtom2()));
            if (i1 >= 0 && i2 >= 0) {
                add(bonds, done, i1, i2, b.getType(), RESIDUE_BOND);
            }
        }
    }

    /**
     * Bonds of one hetero residue: its CONECT bonds if it has any, otherwise from coordinates,
     * with bond orders fixed when fixBondTypes is set.
     */
    private void heteroBonds(Vector atoms, int s, int e, boolean conected, Vector bonds, Hashtable done) {
        // Single-atom residues get nothing. Residues with CONECT bonds keep them as they are
        // unless bond orders are to be fixed.
        if (e - s < 2 || (conected && !fixBondTypes)) {
            return;
        }
        Molecule m = new Molecule();
        m.setDim(3);
        for (int i = s; i < e; i++) {
            Atom a = (Atom) atoms.get(i);
            m.add(new MolAtom(a.atno, a.x, a.y, a.z));
        }
        // own lists the bonds inside this residue in the order they are copied into m. When own is
        // non-empty, getFixed keeps them and only sets their orders, matched by position i.
        Vector own = new Vector();
        for (int i = 0; i < bonds.size(); i++) {
            Bond b = (Bond) bonds.get(i);
            if (b.a1 >= s && b.a1 < e && b.a2 >= s && b.a2 < e) {
                own.add(b);
                m.add(new MolBond(m.getAtom(b.a1 - s), m.getAtom(b.a2 - s), b.type));
            }
        }
        BondMaker bm = new BondMaker();
        bm.setFixBondTypes(fixBondTypes);
        bm.setBondsFromCoords(bondsFromCoords);
        bm.setMolecule(m);
        m = bm.getFixed();
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond mb = m.getBond(i);
            // The offset s maps atoms of m back to model indexes, which relies on BondMaker
            // keeping the atom order.
            int i1 = s + m.indexOf(mb.getAtom1());
            int i2 = s + m.indexOf(mb.getAtom2());
            if (i < own.size()) {
                ((Bond) own.get(i)).type = mb.getType();
            } else {
                // New bonds from coordinates are added as OTHER_BOND; add() drops any pair already
                // present.
                add(bonds, done, i1, i2, mb.getType(), OTHER_BOND);
            }
        }
    }

    /**
     * Returns the first atom in [s, e) with the template index, or -1.
     */
    private static int find(Vector atoms, int s, int e, int resAtomIndex) {
        for (int i = s; i < e; i++) {
            if (((Atom) atoms.get(i)).resAtomIndex == resAtomIndex) {
                return i;
            }
        }
        return -1;
    }

    private static void add(Vector bonds, Hashtable done, int i1, int i2, int type, int kind) {
        // Keys the unordered pair, so (5, 3) and (3, 5) both give 3 * 2147483647 + 5; keys stay
        // distinct for indexes below Integer.MAX_VALUE.
        Long key = new Long(Math.min(i1, i2) * (long) Integer.MAX_VALUE + Math.max(i1, i2));
        // put returns null only for a new key, so a pair is added once and its first type and kind
        // win.
        if (done.put(key, key) == null) {
            bonds.add(new Bond(i1, i2, type, kind));
        }
    }

    private static double distance(Atom a, Atom b) {
        // Euclidean distance in the file's coordinate units.
        return Math.sqrt((a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y) + (a.z - b.z) * (a.z - b.z));
    }
}
