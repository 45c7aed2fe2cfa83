/*
 * Replaces a molecule's structure with the first Molecule found among its property values, then
 * sets each non-null property again from a list saved before the copy. Keys are scanned in getKeys
 * order, and each key and value go into one flat list as adjacent entries.
 */
package beldetia.marvin.util;

import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;
import java.util.List;

public class MolImportUtil {

    public static void fixBeilsteinRDF(Molecule mol) {
        MPropertyContainer props = mol.properties();
        String[] keys = props.getKeys();
        Molecule realmol = null;
        List keyValues = new ArrayList();

        for (int i = 0; i < keys.length; ++i) {
            Object o = mol.getPropertyObject(keys[i]);
            if (o != null) {
                if (realmol == null && o instanceof Molecule) {
                    realmol = (Molecule) o;
                }
                keyValues.add(keys[i]);
                keyValues.add(o);
            }
        }
        // With no Molecule-valued property, mol is left unchanged.
        if (realmol == null) {
            return;
        }

        // copy the structure stored as a property into mol
        if (mol instanceof RgMolecule && !(realmol instanceof RgMolecule)) {
            RgMolecule rgmol = (RgMolecule) mol;

            rgmol.setRoot(realmol);
        } else {
            realmol.clonecopy(mol);
        }

        for (int i = 0; i < keyValues.size(); i += 2) {
            String key = (String) keyValues.get(i);
            Object o = keyValues.get(i + 1);

            // The property that held the copied structure is pointed at mol, or at its root for an
            // RgMolecule, so it refers to the result and not the source object.
            if (o == realmol) {
                Molecule m = (mol instanceof RgMolecule) ?
                    ((RgMolecule) mol).getRoot() : mol;
                mol.setPropertyObject(key, m);
            } else {
                mol.setPropertyObject(key, o);
            }
        }
    }
}
