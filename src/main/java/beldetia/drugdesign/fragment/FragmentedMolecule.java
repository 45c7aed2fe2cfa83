package beldetia.drugdesign.fragment;

import beldetia.struc.Molecule;

/**
 * One fragment of a molecule, as handed out by {@link FragmentEnumeration}.
 */
public class FragmentedMolecule extends Molecule {
}
