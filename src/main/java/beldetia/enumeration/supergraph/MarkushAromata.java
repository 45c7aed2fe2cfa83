package beldetia.enumeration.supergraph;

import beldetia.enumeration.MolEnumerator;
import beldetia.enumeration.RgroupPathMarker;
import beldetia.formats.MolExporter;
import beldetia.marvin.modules.Aromata;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.BitSet;

/**
 * An algorithm to calculate the aromaticity of Markush structures.
 * An aromaticity of a Markush structure can be 1) always aromatic,
 * 2) always aliphatic, or 3) depending on the expansion (i.e.
 * ambiguous aromaticity). This class is used to label the aromatic
 * rings in a Markush structures.
 */
public class MarkushAromata {

    private MolExporter exporter = null;

    /**
     * Threshold to decide if a Markush structure is usable for enumeration
     */
    public static final long MAX_ENUMERATION_COUNT = 100;

    /**
     * MolAtom QProp where ambiguous ring atoms are marked
     */
    public static final String BASE_RING_PROP = "AMBIG_RING";

    public static final int AROM_ORIG = 0;
    public static final int AROM_ANY = 1;
    public static final int AROM_SAME = 2;
    public static final int AROM_IMPLIES_AROM = 3;
    public static final int NONAROM_IMPLIES_NONAROM = 4;

    private ExpansionCounter expansionCounter = new ExpansionCounter();
    private RgroupPathMarker pathMarker = new RgroupPathMarker();
    private String marker = null;

    /**
     * Replaced by the limit passed to each aromatize call.
     */
    private long maxCount = MAX_ENUMERATION_COUNT;

    // counter for ExpansionCounter result
    private long currentCount = 0L;

    /**
     * Copies ring tags into molecule properties. For every atom QProp whose name starts with
     * BASE_RING_PROP, the atom's union index plus ";" is appended to the molecule property of the
     * same name. For example, atoms 3, 4 and 5 tagged AMBIG_RING0 give "3;4;5;". Old values are
     * cleared first so a repeated save does not append to a stale list.
     */
    public static void saveRingProperties(Molecule mol) {

        MarkushAromata.clearRingProperties(mol);

        MoleculeGraph union = mol.getGraphUnion();

        int ac = mol.getAtomCount();
        for (int i = 0; i < ac; i++) {
            MolAtom atom = mol.getAtom(i);

            String[] props = atom.getQPropNames();
            for (int j = 0; j < props.length; j++) {
                if (props[j].startsWith(BASE_RING_PROP)) {

                    String value = mol.getProperty(props[j]);

                    if (value == null) {
                        value = "";
                    }

                    value += union.indexOf(atom) + ";";
                    mol.setProperty(props[j], value);
                }
            }
        }
    }

    /**
     * Sets every molecule property whose name starts with BASE_RING_PROP to null and leaves all
     * other properties alone.
     */
    public static void clearRingProperties(Molecule mol) {

        ArrayList list = new ArrayList();

        String ppname = null;
        String[] props = mol.properties().getKeys();
        for (int i = 0; i < props.length; i++) {
            ppname = props[i];
            if (ppname.startsWith(BASE_RING_PROP)) {
                list.add(ppname);
            }
        }

        for (int i = list.size() - 1; i >= 0; i--) {
            ppname = (String)list.get(i);
            mol.setProperty(ppname, null);
        }
    }

    /**
     * Inverse of saveRingProperties: a value such as "3;4;5;" sets QProp 1, under the property's
     * name, on atoms 3, 4 and 5. Only entries ending in ";" are read, so a trailing index without
     * one is ignored. A non-numeric entry throws NumberFormatException.
     */
    public static void loadRingProperties(Molecule mol) {

        int k = 0;
        int p = 0;
        int atomIndex = -1;

        String ppname = null;
        String value = null;

        String[] props = mol.properties().getKeys();
        for (int i = 0; i < props.length; i++) {
            ppname = props[i];
            if (ppname.startsWith(BASE_RING_PROP)) {

                // the atom indexes are stored in the property value
                value = mol.getProperty(ppname);
                if (value == null) {
                    continue;
                }

                k = -1;
                p = 0;

                while((k = value.indexOf(";", p)) != -1) {

                    atomIndex = Integer.parseInt(value.substring(p, k));
                    mol.getAtom(atomIndex).setQProp(ppname, 1);
                    p = k + 1;
                }
            }
        }
    }

    public void setDebug(MolExporter debug) {
        exporter = debug;
    }

    public int[][] aromatize(Molecule mol) {
        return aromatize(mol, MAX_ENUMERATION_COUNT);
    }

    /**
     * Aromatizes mol in place, sets bond type 4 on every ring found aromatic in all expansions,
     * and returns the rings whose aromaticity depends on the expansion as arrays of union atom
     * indexes. The k-th returned ring keeps its atoms tagged with QProp BASE_RING_PROP + k, while
     * BASE_RING_PROP itself is cleared. An enumerationCount of 0 or less skips enumeration, so
     * ambiguous rings stay ambiguous.
     */
    public int[][] aromatize(Molecule mol, long enumerationCount) {

        int aromcount = 0;

        // aromatize with MarvinBeans
        mol.aromatize();

        // debug: view molecule
        debugMol(mol);

        maxCount = enumerationCount;

        MoleculeGraph union = mol.getGraphUnion();

        ArrayList ambiguousList = new ArrayList();

        int atomCount = union.getAtomCount();

        int[][] SSSR = union.getSSSR();

        // Computed once from all ring atoms. When false, rings not already aromatic are neither
        // tested nor reported.
        boolean enumerable = isEnumerable(mol, SSSR);

        // mark the shortest path for the Markush atoms that are connected
        // via R-groups, put them into one ring
        boolean shortestPathsMarked = false;

        boolean[] allRingAtomIdxes = new boolean[atomCount];
        Aromata.setAllRingAtomIdxes(allRingAtomIdxes, SSSR);

        // Iterate the rings of the molecule
        for (int i = 0; i < SSSR.length; i++) {

            int[] r = SSSR[i];

            // Check aromaticity of a ring as it is depicted on the molecule.
            if (isAromatic(union, r)) {
                aromcount++;

            // Check ring aromaticity if it is possible as a base
            } else if (enumerable) {

                // Get atomSet of the current ring
                BitSet s = new BitSet(atomCount);
                for (int j = 0; j < r.length; j++) {
                    s.set(r[j]);
                }

                // The marker is keyed on the number of rings found ambiguous so far, so the first
                // ambiguous ring gets AMBIG_RING0. A ring that resolves reuses the name and is
                // unmarked below.
                int k = ambiguousList.size();
                marker = MarkushAromata.BASE_RING_PROP + k;

                // Codes used here: -1 aliphatic, -2 or -4 aromatic, -3 ambiguous.
                int dlArom = Aromata.isDaylightAromatic(
                    s, AROM_ORIG, union, allRingAtomIdxes, marker);

                // If a ring has ambiguous aromaticity.
                // It will be enumerated to calculate its aromaticity
                // depending on its substituents.
                if (maxCount > 0 && dlArom == -3) {

                    // R-group shortest paths are marked once per call, and only when some ring
                    // actually needs enumeration.
                    if (!shortestPathsMarked) {
                        pathMarker.markShortestPaths(mol, BASE_RING_PROP);
                        shortestPathsMarked = true;
                    }

                    // The limit applies per ring, because each ring starts from one structure.
                    currentCount = 1;

                    // Enumeration works on a clone so mol keeps its shape. r is copied because
                    // buildBaseStructure rewrites the indexes in place.
                    Molecule m = mol.cloneMolecule();

                    int[] r0 = new int[r.length];
                    System.arraycopy(r, 0, r0, 0, r.length);

                    int[] indexes = buildBaseStructure(m, r0);

                    // Tags the ring with BASE_RING_PROP so getMarkedRing can find it again in
                    // every expansion.
                    markRing(m, r0);

                    if (exporter != null) {
                        m.setProperty("AROM", getAromString(dlArom));
                        debugProp(m, BASE_RING_PROP, 1, indexes);
                    }

                    dlArom = isDaylightAromaticByEnumeration(indexes, m);
                }

                // the ring is always aromatic
                if (dlArom == -2 || dlArom == -4) {
                    unmarkRing(union, r, marker);
                    setAromatic(union, r, aromcount++);

                // the ring has ambiguous aromaticity
                } else if (dlArom == -3) {
                    markRing(union, r, marker);
                    ambiguousList.add(r);

                // the ring is never aromatic
                } else {
                    unmarkRing(union, r, marker);

                }
            }
        }

        // Remove ambiguous marks
        unmark(union);

        int[][] ambiguous = new int[ambiguousList.size()][];
        ambiguousList.toArray(ambiguous);

        // debug: view ambiguous rings
        debugAmbiguous(mol, ambiguous, 2);

        return ambiguous;
    }

    /**
     * Returns the aromaticity of a query molecule
     * by enumerating its expansions.
     *
     * @param indexes indexes of the atoms to enumerate
     * @param mol query molecule.
     * @return aromaticity: -1 (aliphatic), -2 (aromatic) or
     * -3 (ambiguous).
     */
    private int isDaylightAromaticByEnumeration(int[] indexes, Molecule mol) {

        expansionCounter.setMolecule(mol, indexes);

        try {
            // The product count will be decremented later...
            currentCount -= 1;

            long count = expansionCounter.countExpansions();

            // A single expansion of a non-enumerable structure is treated as a failure and yields
            // -3 below.
            if (count == 1 &&
                !MolEnumerator.isEnumerable(mol, indexes, 57)) {
                throw new SupergraphException("Molecule is not enumerable.");
            }

            currentCount += count;

        } catch (SupergraphException e) {
            if (exporter != null) {
                e.printStackTrace();
            }
            return -3;

        } catch (ArithmeticException e) {
            if (exporter != null) {
                e.printStackTrace();
            }
            return -3;
        }

        // Too many expansions.
        if (currentCount > maxCount) {
            return -3;
        }

        int result = -3;

        // scheduled ambiguous expansions to enumerate later

        ArrayList indexList = new ArrayList();
        ArrayList molList = new ArrayList();

        MolEnumerator e = MolEnumerator.create(mol, indexes, 57);

        while (e.hasMoreElements()) {
            Molecule eMol = (Molecule)e.nextElement();
            eMol.aromatize();

            // Get marked ring from the molecule
            int[] eRing = getMarkedRing(eMol);

            //Get aromaticity of the ring
            int dlArom = -3;

            // Bond type 4 on every ring bond settles the expansion as aromatic before any Daylight
            // test.
            if (isAromatic(eMol, eRing)) {
                dlArom = -2;
            } else {

                int atomCount = eMol.getAtomCount();
                int[][] SSSR = eMol.getSSSR();

                // An expansion whose ring atoms are no longer enumerable cannot change further, so
                // a non-aromatic ring there is final.
                if (!isEnumerable(eMol, SSSR)) {
                    dlArom = -1;
                } else {

                    boolean[] allRingAtomIdxes = new boolean[atomCount];
                    Aromata.setAllRingAtomIdxes(allRingAtomIdxes, SSSR);

                    BitSet s = new BitSet(atomCount);
                    for (int j = 0; j < eRing.length; j++) {
                        s.set(eRing[j]);
                    }

                    dlArom = Aromata.isDaylightAromatic(
                        s, AROM_ORIG, eMol, allRingAtomIdxes, marker);
                }
            }

            if (exporter != null) {
                eMol.setProperty("AROM", getAromString(dlArom));
            }

            // This expansion has ambiguous aromaticity
            if (dlArom == -3) {
                // Takes the ring atoms still tagged by marker as the positions to expand at the
                // next level, and resets their tag.
                int[] eIndexes = getClearMarked(eMol, eRing, marker);
                molList.add(eMol);
                indexList.add(eIndexes);

                debugProp(eMol, BASE_RING_PROP, 3, eIndexes);

            // This expansion has non-ambiguous aromaticity
            } else {

                debugProp(eMol, BASE_RING_PROP, 3, null);

                // The first definite code becomes the result. Any different code, including -4
                // after -2, makes the ring ambiguous.
                if (result == -3) {
                    result = dlArom;
                } else if (result != dlArom) {
                    return -3;
                }
            }
        }

        // Enumerate the ambiguous expansions

        for (int i = molList.size() - 1; i >= 0; i--) {

            Molecule eMol = (Molecule)molList.get(i);
            int[] eIndexes = (int[])indexList.get(i);

            // The recursion draws on the same currentCount, so deep trees also hit the limit.
            int dlArom = isDaylightAromaticByEnumeration(eIndexes, eMol);

            if (dlArom == -3) {
                return -3;
            } else {

                if (result == -3) {
                    result = dlArom;

                // conflicting aromaticities between the current
                // and the old expansions
                } else if (result != dlArom) {
                    return -3;
                }
            }
        }

        // Stays -3 when the enumerator yields no expansions.
        return result;
    }

    /**
     * Divides a Markush structure into base structure and substituents.
     *
     * @param mol     target Markush structure (a supergraph)
     * @param r       indexes of the ring atoms after decomposition
     */
    private int[] buildBaseStructure(Molecule mol, int[] r) {
        // With a single fragment, r is returned unchanged and serves both as the ring and as the
        // positions to expand.
        MoleculeGraph union = mol.getGraphUnion();

        if (union.getFragCount() == 1) {
            return r;
        }

        // The clone is cut down to the fragment holding the ring. Atom objects, not indexes, are
        // kept so the ring can be located again once the fragment becomes mol's content.
        union = (MoleculeGraph)union.clone();

        MolAtom[] atoms = new MolAtom[r.length];
        for (int i = 0; i < r.length; i++) {
            atoms[i] = union.getAtom(r[i]);
        }

        Molecule structure = new Molecule();

        union.findFrag(r[0], structure);

        if (mol instanceof RgMolecule) {
            ((RgMolecule)mol).setRoot(structure);
        } else {
            mol.clear();
            mol.fuse(structure);
        }

        // BASE_RING_PROP tags carried over are dropped; the caller re-marks the ring afterwards.
        MarkushAromata.unmark(mol);

        for (int i = 0; i < r.length; i++) {
            r[i] = mol.indexOf(atoms[i]);
        }

        // Returns the ring atoms still tagged by marker, then clears marker on every atom.
        int[] indexes = getClearMarked(mol, r, marker);
        MarkushAromata.unmark(mol.getGraphUnion(), marker);

        return indexes;
    }

    /**
     * Returns, in the order of r, the atoms whose marker QProp is 1 and resets each to -1, so a
     * second call on the same atoms returns an empty array.
     */
    private static int[] getClearMarked(Molecule mol, int[] r, String marker) {
        IntVector v = new IntVector(r.length);
        for (int i = 0; i < r.length; i++) {
            MolAtom a = mol.getAtom(r[i]);
            if (a.getQPropAsInt(marker) == 1) {
                v.addElement(r[i]);
                a.setQProp(marker, -1);
            }
        }
        return v.toArray();
    }

    /**
     * Search for the marked ring in a molecule.
     *
     * @param mol a molecule
     * @return the marked ring in the molecule or null if it
     * does not contain a marked atom
     */
    private static int[] getMarkedRing(Molecule mol) {

        // Scans from the last atom; any tagged atom will do as the start of the walk.
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = mol.getAtom(i);
            if (atom.getQPropAsInt(BASE_RING_PROP) == 1) {
                return getMarkedRing(mol, atom);
            }
        }

        return null;
    }

    /**
     * Get a ring that contains an atom.
     *
     * @param mol a molecule
     * @param atom a marked aromatic atom
     * @return the ring that contains the atom
     */
    private static int[] getMarkedRing(Molecule mol, MolAtom atom) {

        IntVector v = new IntVector();
        v.addElement(mol.indexOf(atom));

        MolAtom head = atom;
        MolAtom prev = null;
        MolAtom next = null;

        while((next = getNextMarkedAtom(atom, prev)) != head) {
            prev = atom;
            atom = next;
            v.addElement(mol.indexOf(atom));
        }

        return v.toArray();
    }

    /**
     * Get marked neighbour of a marked aromatic atom.
     *
     * @param atom a marked atom
     * @param prev the previous atom
     * @return a neighbouring marked atom of <code> atom </code>
     * that is not <code> prev </code>
     */
    private static MolAtom getNextMarkedAtom(MolAtom atom, MolAtom prev) {

        // Ligands are scanned last first. prev is null on the first step, so any tagged neighbour
        // is accepted.
        for (int i = atom.getEdgeCount() - 1; i >= 0; i--) {
            MolAtom next = (MolAtom)atom.getLigand(i);
            if (next != prev &&
                next.getQPropAsInt(BASE_RING_PROP) == 1) {

                return next;
            }
        }

        return null;
    }

    /**
     * Atoms shared by fused rings appear more than once in the list passed to MolEnumerator.
     */
    private static boolean isEnumerable(Molecule mol, int[][] SSSR) {
        IntVector v = new IntVector();

        for (int i = 0; i < SSSR.length; i++) {
            for (int j = 0; j < SSSR[i].length; j++) {
                v.addElement(SSSR[i][j]);
            }
        }

        int[] indexes = v.toArray();

        return MolEnumerator.isEnumerable(mol, indexes, 57);
    }

    /**
     * The j = i++ step pairs each atom with the one before it, starting with the closing bond from
     * r[last] to r[0]. Consecutive atoms must be bonded. An empty ring counts as aromatic.
     */
    private static boolean isAromatic(MoleculeGraph union, int[] r) {
        for (int i = 0, j = r.length - 1; i < r.length; j = i++) {
            MolBond bond = (MolBond)union.getAtom(r[j]).getEdgeTo(
                union.getAtom(r[i]));

            if (bond.getType() != MolBond.AROMATIC) {
                return false;
            }
        }

        return true;
    }

    /**
     * Same bond walk as isAromatic.
     */
    private static void setAromatic(MoleculeGraph union, int[] r, int index) {
        for (int i = 0, j = r.length - 1; i < r.length; j = i++) {
            MolBond bond = (MolBond)union.getAtom(r[j]).getEdgeTo(
                union.getAtom(r[i]));

            bond.setType(4);
        }
    }

    private static void markRing(MoleculeGraph union, int[] r) {
        markRing(union, r, BASE_RING_PROP);
    }

    /**
     * Tags are set to 1 and cleared by writing -1, not removed; readers test for 1.
     */
    private static void markRing(MoleculeGraph union, int[] r, String prop) {
        for (int i = 0; i < r.length; i++) {
            union.getAtom(r[i]).setQProp(prop, 1);
        }
    }

    private static void unmarkRing(MoleculeGraph union, int[] r, String prop) {
        for (int i = 0; i < r.length; i++) {
            union.getAtom(r[i]).setQProp(prop, -1);
        }
    }

    private static void unmark(MoleculeGraph union) {
        unmark(union, BASE_RING_PROP);
    }

    private static void unmark(MoleculeGraph union, String prop) {
        for (int i = union.getAtomCount() - 1; i >= 0; i--) {
            union.getAtom(i).setQProp(prop, -1);
        }
    }

    private void debugAmbiguous(Molecule mol, int[][] ambiguous, int set) {
        if (exporter != null) {
            // Works on a clone, so set numbers and cleaning never reach the molecule being
            // processed. Export errors are printed and ignored.
            mol = mol.cloneMolecule();
            MoleculeGraph union = mol.getGraphUnion();

            for (int i = 0; i < ambiguous.length; i++) {
                for (int j = 0; j < ambiguous[i].length; j++) {
                    union.getAtom(ambiguous[i][j]).setSetSeq(set);
                }
            }

            try {
                mol.clean(2, null);
                mol.setProperty("RESULT", "molecule");
                exporter.write(mol);
            } catch (Exception e) {
                System.err.println(e);
                e.printStackTrace();
            }
        }
    }

    private void debugMol(Molecule mol) {
        if (exporter != null) {
            mol = mol.cloneMolecule();
            mol.setProperty("INPUT", "molecule");

            try {
                exporter.write(mol);
            } catch (Exception e) {
                System.err.println(e);
                e.printStackTrace();
            }
        }
    }

    private void debugProp(
        Molecule mol, String prop, int set, int[] indexes) {

        if (exporter != null) {
            mol = mol.cloneMolecule();
            MoleculeGraph union = mol.getGraphUnion();

            for (int i = union.getAtomCount() - 1; i >= 0; i--) {
                if (union.getAtom(i).getQPropAsInt(prop) == 1) {
                    union.getAtom(i).setSetSeq(set);
                }
            }

            if (indexes != null) {
                for (int i = 0; i < indexes.length; i++) {
                    union.getAtom(indexes[i]).setAtomMap(1);
                }
            }

            try {
                mol.clean(2, null);
                exporter.write(mol);
            } catch (Exception e) {
                System.err.println(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Both -2 and -4 are shown as aromatic; any other code gives null.
     */
    private static String getAromString(int dlArom) {
        switch (dlArom) {
            case -1:
                return "Aliphatic";
            case -2:
                return "Aromatic";
            case -4:
                return "Aromatic";
            case -3:
                return "Unknown";
        }

        return null;
    }
}
