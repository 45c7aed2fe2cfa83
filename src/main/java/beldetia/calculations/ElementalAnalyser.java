/*
 * Computes molecular formulas, atom counts, masses and percentage compositions for a molecule
 * graph. setMolecule drops the cached tallies, and each query initializes on first use by
 * collapsing the counted atoms into parallel arrays of distinct atomic-number and mass-number
 * pairs with their counts. Implicit hydrogens go into a single hydrogen entry with mass number 0.
 * The formula and composition methods first sort these arrays in place, and the sorted flag
 * prevents re-sorting until the next initialization. dotDisconnectedFormula runs a second analyser
 * once per fragment through an atom filter and joins the fragment formulas with dots.
 */
package beldetia.calculations;

import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;

import java.text.NumberFormat;

public class ElementalAnalyser {

    /**
     * Only atomic numbers above 0 and below this bound are counted.
     */
    private static final int ELEMENT_COUNT = PeriodicSystem.getElementCount();

    /**
     * atno, massno and count are parallel and valid only up to length. length is -1 until the
     * first initialization, which forces the arrays to be allocated.
     */
    private int[] atno;
    private int[] massno;
    private int[] count;
    private int length = -1;
    private MoleculeGraph mol;
    /**
     * Decides whether compare puts carbon and hydrogen first.
     */
    private boolean hasCarbon = false;
    private boolean sorted = false;
    private boolean initialized = false;
    /**
     * When non-null, only atoms whose index is marked true are counted. It is set only through the
     * private two-argument setMolecule.
     */
    private boolean[] filter;

    /**
     * The arrays get one slot more than the atom count, so the implicit-hydrogen entry fits even
     * when every atom is distinct. They are reused when already large enough. Example: three atoms
     * C, C and O, each with mass number 0 and carrying 3, 2 and 1 implicit H, give the entries
     * C×2, O×1 and H×6.
     */
    private void initialize() {
        int c = mol.getAtomCount();
        boolean filtered = filter != null;
        if (length == -1 || atno.length < c + 1) {
            atno = new int[c + 1];
            massno = new int[c + 1];
            count = new int[c + 1];
        }
        length = 0;
        int implicit = 0;
        hasCarbon = false;
        for (int i = 0; i < c; i++) {
            if (filtered && !filter[i]) {
                continue;
            }
            int z = mol.getAtom(i).getAtno();
            // A skipped atom's implicit hydrogens are skipped with it.
            if (z > 0 && z < ELEMENT_COUNT) {
                int m = mol.getAtom(i).getMassno();
                storeAtom(z, m, 1);
                implicit += mol.getAtom(i).getImplicitHcount();
                if (z == 6) {
                    hasCarbon = true;
                }
            }
        }
        if (implicit > 0) {
            // An explicit hydrogen with mass number 0 shares this entry, because storeAtom merges
            // equal pairs.
            storeAtom(1, 0, implicit);
        }
        // New entries are appended in encounter order, so any earlier sort no longer holds.
        sorted = false;
        initialized = true;
    }

    private int indexOf(int z, int m) {
        for (int i = 0; i < length; i++) {
            if (atno[i] == z && massno[i] == m) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Adds c to the matching pair's count, or appends a new pair at length. Callers rely on
     * initialize having sized the arrays.
     */
    private void storeAtom(int z, int m, int c) {
        int i = indexOf(z, m);
        if (i == -1) {
            i = length++;
            atno[i] = z;
            massno[i] = m;
            count[i] = 0;
        }
        count[i] += c;
    }

    private void sort() {
        if (length > 1) {
            quickSort(0, length - 1);
        }
        sorted = true;
    }

    // With carbon present, C comes first and H second; otherwise alphabetical by symbol
    private int compare(int i, int j) {
        // Entries of one element are ordered by ascending mass number, so an unlabelled entry (0)
        // comes before its isotopes.
        if (atno[i] == atno[j]) {
            return massno[i] - massno[j];
        }
        if (hasCarbon) {
            if (atno[i] == 6) {
                return -1;
            }
            if (atno[j] == 6) {
                return 1;
            }
            if (atno[i] == 1) {
                return atno[j] == 6 ? 1 : -1;
            }
            if (atno[j] == 1) {
                return atno[i] == 6 ? -1 : 1;
            }
        }
        // String.compareTo is case-sensitive and lexicographic, so for example "Br" comes before
        // "Cl", which comes before "O".
        return PeriodicSystem.getSymbol(atno[i]).
            compareTo(PeriodicSystem.getSymbol(atno[j]));
    }

    /**
     * All three arrays are swapped together so each entry's element, mass number and count stay
     * aligned.
     */
    private void swap(int i, int j) {
        int t = atno[i];
        atno[i] = atno[j];
        atno[j] = t;
        t = massno[i];
        massno[i] = massno[j];
        massno[j] = t;
        t = count[i];
        count[i] = count[j];
        count[j] = t;
    }

    /**
     * Sorts the inclusive range [min, max]. The middle entry is moved to min as the pivot, entries
     * ordered before it are gathered just after it, and the pivot is then swapped into position
     * last, between the two recursed halves.
     */
    private void quickSort(int min, int max) {
        if (min >= max) return;
        swap(min, (min + max) / 2);
        int last = min;
        for (int i = min + 1; i <= max; i++) {
            if (compare(min, i) > 0) {
                if (last + 1 == i) {
                    last++;
                } else {
                    swap(++last, i);
                }
            }
        }
        if (min != last) swap(min, last);
        quickSort(min, last - 1);
        quickSort(last + 1, max);
    }

    /**
     * Example: round(46.0688, 2) computes 4606.88, rounds it to 4607 and returns 46.07.
     */
    private double round(double value, int precision) {
        double p = Math.pow(10.0, precision);
        return ((double)Math.round(value * p)) / p;
    }

    public MoleculeGraph getMolecule() {
        return mol;
    }

    public void setMolecule(MoleculeGraph mol) {
        this.mol = mol;
        filter = null;
        initialized = false;
    }

    private void setMolecule(MoleculeGraph mol, boolean[] filter) {
        setMolecule(mol);
        this.filter = filter;
    }

    public int atomCount() {
        if (!initialized) {
            initialize();
        }
        int result = 0;
        for (int i = 0; i < length; i++) {
            result += count[i];
        }
        return result;
    }

    public int atomCount(int z) {
        if (!initialized) {
            initialize();
        }
        int result = 0;
        for (int i = 0; i < length; i++) {
            if (atno[i] == z) {
                result += count[i];
            }
        }
        return result;
    }

    public int atomCount(int z, int m) {
        if (!initialized) {
            initialize();
        }
        int i = indexOf(z, m);
        if (i >= 0) {
            return count[i];
        }
        return 0;
    }

    public double mass() {
        if (!initialized) {
            initialize();
        }
        double result = 0.0;
        for (int i = 0; i < length; i++) {
            result += PeriodicSystem.getMass(atno[i], massno[i]) * count[i];
        }
        // The sum is rounded to the least precise entry's precision, as given by massPrecision.
        return round(result, massPrecision());
    }

    /**
     * The smallest precision among the entries, or 0 when there are none.
     */
    public int massPrecision() {
        if (!initialized) {
            initialize();
        }
        int result = 0;
        if (length > 0) {
            result = PeriodicSystem.getMassPrecision(atno[0], massno[0]);
        }
        for (int i = 1; i < length; i++) {
            if (result > PeriodicSystem.getMassPrecision(atno[i], massno[i])) {
                result = PeriodicSystem.getMassPrecision(atno[i], massno[i]);
            }
        }
        return result;
    }

    /**
     * Unlabelled entries use the element's most frequent natural isotope. When the lookup returns
     * -1, mass number 0 is passed to getMass instead.
     */
    public double exactMass() {
        if (!initialized) {
            initialize();
        }
        double result = 0.0;
        for (int i = 0; i < length; i++) {
            int m;
            if (massno[i] > 0) {
                m = massno[i];
            } else {
                if ((m = PeriodicSystem.
                    getMostFrequentNaturalIsotope(atno[i])) == -1) {
                    m = 0;
                }
            }
            result += PeriodicSystem.getMass(atno[i], m) * count[i];
        }
        return round(result, exactMassPrecision());
    }

    public int exactMassPrecision() {
        if (!initialized) {
            initialize();
        }
        int m, result = 0;
        if (length > 0) {
            if (massno[0] == 0) {
                m = PeriodicSystem.getMostFrequentNaturalIsotope(atno[0]);
            } else {
                m = massno[0];
            }
            result = PeriodicSystem.getMassPrecision(atno[0], m);
        }
        for (int i = 1; i < length; i++) {
            if (massno[i] == 0) {
                m = PeriodicSystem.getMostFrequentNaturalIsotope(atno[i]);
            } else {
                m = massno[i];
            }
            if (result > PeriodicSystem.getMassPrecision(atno[i], m)) {
                result = PeriodicSystem.getMassPrecision(atno[i], m);
            }
        }
        return result;
    }

    public String formula() {
        return formula(0);
    }

    /**
     * Entries of the same element with different mass numbers are summed under one symbol, because
     * a symbol is written only when the atomic number changes. With digits ≤ 1, a count of 1 is
     * omitted: "C2H6O". Larger values pad every count: digits 2 gives "C02H06O01".
     */
    public String formula(int digits) {
        if (!initialized) {
            initialize();
        }
        if (!sorted) {
            sort();
        }
        NumberFormat formatter = NumberFormat.getInstance();
        formatter.setMinimumIntegerDigits(digits);
        formatter.setGroupingUsed(false);
        StringBuffer result = new StringBuffer();
        int z = 0;
        int c = 0;
        for (int i = 0; i < length; i++) {
            // On the first entry z and c are both 0, so no count is written before the first
            // symbol. Stored atomic numbers are never 0.
            if (z != atno[i]) {
                if (digits <= 1) {
                    if (c > 1) {
                        result.append(c);
                    }
                } else {
                    if (c > 0) {
                        result.append(formatter.format(c));
                    }
                }
                c = 0;
                result.append(PeriodicSystem.getSymbol(atno[i]));
            }
            c += count[i];
            z = atno[i];
        }
        // Writes the count of the last element, which the loop leaves pending.
        if (digits <= 1) {
            if (c > 1) {
                result.append(c);
            }
        } else {
            if (c > 0) {
                result.append(formatter.format(c));
            }
        }
        return result.toString();
    }

    /**
     * Each stored entry is written separately, with isotopes in brackets. Example: one unlabelled
     * carbon and one carbon-13 give "C[13C]".
     */
    public String isotopeFormula() {
        if (!initialized) {
            initialize();
        }
        if (!sorted) {
            sort();
        }
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < length; i++) {
            if (massno[i] > 0) {
                result.append('[');
                result.append(massno[i]);
            }
            result.append(PeriodicSystem.getSymbol(atno[i]));
            if (massno[i] > 0) {
                result.append(']');
            }
            if (count[i] > 1) {
                result.append(count[i]);
            }
        }
        return result.toString();
    }

    public String dotDisconnectedFormula() {
        // Needs a molecule to have been set. Each atom's fragment id is expected to lie between 0
        // and fragCount - 1.
        int fragCount = mol.getFragCount();
        if (fragCount <= 1) {
            return formula();
        }
        ElementalAnalyser elemanal = new ElementalAnalyser();
        int[] frags = mol.getFragIds();
        boolean[] filter = new boolean[mol.getAtomCount()];
        String[] formulas = new String[fragCount];
        int[] carbons = new int[fragCount];
        int[] atoms = new int[fragCount];
        for (int i = 0; i < fragCount; i++) {
            for(int j = 0; j < frags.length; j++) {
                filter[j] = (frags[j] == i);
            }
            // The one helper analyser is reused for every fragment. setMolecule clears its
            // initialized flag, so each fragment is recounted.
            elemanal.setMolecule(mol, filter);
            formulas[i] = elemanal.formula();
            atoms[i] = elemanal.atomCount();
            carbons[i] = elemanal.atomCount(6);
        }
        // Insertion sort of fragments: more carbons first, then more atoms, then by formula
        int[] order = new int[fragCount];
        // order[0] starts as 0 by default, so fragment 0 forms the initial sorted prefix. The
        // comparisons are strict, so fully equal fragments keep index order. Example: fragment 0
        // is ClH with no carbon and fragment 1 is C2H6O, giving order {1, 0} and "C2H6O.ClH".
        for (int i = 1; i < fragCount; i++) {
            int pos = i;
            while (pos > 0 && carbons[i] > carbons[order[pos - 1]]) {
                order[pos] = order[pos - 1];
                pos--;
            }
            while (pos > 0 && carbons[i] == carbons[order[pos - 1]] &&
                atoms[i] > atoms[order[pos - 1]]) {
                order[pos] = order[pos - 1];
                pos--;
            }
            while (pos > 0 && carbons[i] == carbons[order[pos - 1]] &&
                atoms[i] == atoms[order[pos - 1]] &&
                formulas[i].compareTo(formulas[order[pos - 1]]) < 0) {
                order[pos] = order[pos - 1];
                pos--;
            }
            order[pos] = i;
        }
        StringBuffer result = new StringBuffer(formulas[order[0]]);
        for (int i = 1; i < fragCount; i++) {
            result.append(".");
            result.append(formulas[order[i]]);
        }
        return result.toString();
    }

    public String composition(int precision) {
        // Calling mass() also initializes the tallies, and its rounded result is the denominator
        // for every percentage.
        double mm = mass();
        if (!sorted) {
            sort();
        }
        StringBuffer result = new StringBuffer();
        int z = 0;
        double m = 0.0;
        NumberFormat formatter = NumberFormat.getInstance();
        formatter.setMaximumFractionDigits(precision);
        // Percentages are summed per element, across all of its mass numbers. Example: if the
        // carbon entries contribute 24 of a total of 46 at precision 2, the output starts "C
        // (52.17%)", followed by ", H (…)" and so on.
        for (int i = 0; i < length; i++) {
            if (z != atno[i]) {
                if (m > 0.0) {
                    result.append(" (");
                    result.append(formatter.format(m / mm * 100.0));
                    result.append("%)");
                }
                m = 0.0;
                if (i > 0) {
                    result.append(", ");
                }
                result.append(PeriodicSystem.getSymbol(atno[i]));
            }
            m += PeriodicSystem.getMass(atno[i], massno[i]) * count[i];
            z = atno[i];
        }
        // Writes the percentage of the last element, which the loop leaves pending.
        if (length > 0) {
            result.append(" (");
            result.append(formatter.format(m / mm * 100.0));
            result.append("%)");
        }
        return result.toString();
    }

    /**
     * Unlike composition, each element and mass-number entry gets its own percentage. Labelled
     * isotopes are bracketed as in isotopeFormula.
     */
    public String isotopeComposition(int precision) {
        double mm = mass();
        if (!sorted) {
            sort();
        }
        StringBuffer result = new StringBuffer();
        NumberFormat formatter = NumberFormat.getInstance();
        formatter.setMaximumFractionDigits(precision);
        for (int i = 0; i < length; i++) {
            if (i > 0) {
                result.append(", ");
            }
            if (massno[i] > 0) {
                result.append('[');
                result.append(massno[i]);
            }
            result.append(PeriodicSystem.getSymbol(atno[i]));
            if (massno[i] > 0) {
                result.append(']');
            }
            result.append(" (");
            double m = PeriodicSystem.getMass(atno[i], massno[i]) * count[i];
            m = m / mm * 100.0;
            result.append(formatter.format(m));
            result.append("%)");
        }
        return result.toString();
    }
}
