/*
 * Produces the tautomers of a molecule through TautomerizationPlugin. The plugin runs lazily,
 * once, on the first query, and its standardized results are returned in order. The common
 * substructure is built by merging all tautomers bond by bond and atom by atom, keeping only what
 * they agree on; query molecules are instead stripped of bond types, charges and radicals without
 * running the plugin.
 */
package beldetia.enumeration;

import beldetia.marvin.calculations.TautomerizationPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.sss.search.SearchException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

public class TautomerEnumerator extends MolEnumerator {
    protected Molecule mol = null;
    private boolean hasRun = false;
    private TautomerizationPlugin p;
    private int resultCount = 0;
    private int actual = 0;
    private Molecule[] results = null;

    /**
     * The same value is used both to test for hydrogens and to remove them, so the test and the
     * removal select the same atoms.
     */
    private static final int SPECIAL_H_TO_REMOVE = 63;
    /**
     * Packs two bond types into one switch key; this works while the types stay below 100.
     */
    private static final int BT_SHIFT = 100;

    
    public TautomerEnumerator() {
    }
    
    public TautomerEnumerator(Molecule molP){
        setMol(molP);
    }
    
    public void setMol(Molecule molP) {
        mol = molP.getSimplifiedMolecule();
        if (hasExplicitH(mol)) {
            // Removing hydrogens on a clone leaves the simplified molecule untouched.
            Molecule clone = (Molecule)mol.clone();
            clone.implicitizeHydrogens(SPECIAL_H_TO_REMOVE);
            mol = clone;
        }
        // Resets `hasRun` and makes a new plugin, so the next query runs the plugin on the new
        // molecule.
        init();
    }
    
    /**
     * Does the molecule have any implicitizable hydrogens.
     */
    private boolean hasExplicitH(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (mol.getAtom(i).isImplicitizableH(SPECIAL_H_TO_REMOVE)) {
                return true;
            }
        }
        return false;
    }

    public boolean canEnumerate(Molecule molP){
    	Molecule sm = molP.getSimplifiedMolecule();
        return !(sm instanceof RgMolecule)
                && !(sm instanceof RxnMolecule)
                && !sm.isQuery();
    }
    
    public Molecule getCommonSubstructure(){
        if(mol.isQuery()){
            return generify(mol);
        }
        doRun();
        Molecule merged = (Molecule)results[0].clone();
        for(int i = 1; i < resultCount; i++){
            merge(merged, results[i]);
        }
        return merged;
    }
    
    private Molecule generify(Molecule mol) {
        Molecule clone = (Molecule)mol.clone();
        for(int i = 0; i < clone.getBondCount(); i++){
            MolBond b = clone.getBond(i);
            b.setType(0);
        }
        for(int i = 0; i< clone.getAtomCount(); i++){
            clone.getAtom(i).setCharge(0);
            clone.getAtom(i).setRadical(0);    
        }
        return clone;
    }

    /**
     * Assumes every result has the same atom and bond indexing as `merged`. Charges or radicals
     * that differ are reset to 0.
     */
    private void merge(Molecule merged, Molecule result) {
        for(int i = 0; i < merged.getBondCount(); i++){
            MolBond mergedBond = merged.getBond(i);
            int bt1 = mergedBond.getType();
            int bt2 = result.getBond(i).getType();
            int newBondType = mergeBondTypes(bt1, bt2);
            if(newBondType!=bt1){
                mergedBond.setType(newBondType);
            }
        }
        for(int i = 0; i < merged.getAtomCount(); i++){
            MolAtom mergedAtom = merged.getAtom(i);
            MolAtom otherAtom = result.getAtom(i);
            if(mergedAtom.getCharge()!=otherAtom.getCharge()){
                mergedAtom.setCharge(0);
            }
            if(mergedAtom.getRadical()!=otherAtom.getRadical()){
                mergedAtom.setRadical(0);
            }
        }
    }
    
    /**
     * Orders the pair so bt1 is the larger. Equal types, or a pair where the smaller is 0, return
     * bt2 unchanged. Otherwise the packed key picks the merged type: 2 and 1 give 201, so 5. Pairs
     * not listed, for example 4 and 3 (403), give 0.
     */
    private int mergeBondTypes(int bt1, int bt2) {
        if(bt1 < bt2){
            int temp = bt1;
            bt1 = bt2;
            bt2 = temp;
        }
        if(bt1!=bt2 && bt2!=0){ // order-independent: bt1 is the larger type
            switch(bt1*BT_SHIFT + bt2){
            case 201:
            case 501:
            case 502:
                return 5;
            case 401:
            case 601:
            case 604:
                return 6;
            case 402:
            case 702:
            case 704:
                return 7;
            default:
                return 0;
            }
            
        }
        return bt2;
    }

    public Object clone() {
        TautomerEnumerator en = (TautomerEnumerator) super.clone();
        en.mol = mol;
        // The copy gets its own plugin and runs it again instead of sharing results.
        en.init();
        return en;
    }

    private void init(){
        if (mol != null) {
            p = new TautomerizationPlugin();
            hasRun = false;
        }
    }
    
    protected boolean hasMoreElements0() {
        doRun();
        return resultCount > actual;
    }

    private void doRun() {
        if (!hasRun) {
            // Set before the run, so a failed run is not retried. Checked exceptions are rethrown
            // unchecked.
            hasRun = true;
            try {
                p.setSymmetryFiltering(true);
                p.setMolecule(mol, false);
                p.run();
                resultCount = p.getStructureCount();
                actual = 0;
                results = p.getStructures();
                standardizeResults();
            } catch (PluginException e) {
                throw new RuntimeException(e.toString(), e);
            } catch (SearchException e) {
                throw new RuntimeException(e.toString(), e);
            }
        }
    }

    private void standardizeResults() throws SearchException {
        for(int i = 0; i < results.length; i++){
            results[i] = standardize(results[i]);
        }
    }

    protected Molecule nextElement0() {
        if (hasMoreElements0()) {
            // Returns the results in plugin order, advancing the cursor after each read.
            return results[actual++];
        } 
        
        return null;
    }

}
