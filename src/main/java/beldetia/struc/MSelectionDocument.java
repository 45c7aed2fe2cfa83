/*
 * A document whose model is a SelectionMolecule. Its copying constructor swaps every
 * MChemicalStruct for a clone whose graph is refilled from the original. Adding, removing and
 * replacing objects edit the object list directly, unhighlighting whatever leaves it.
 */
package beldetia.struc;

import beldetia.struc.graphics.MChemicalStruct;

public class MSelectionDocument extends MDocument {
    private static final long serialVersionUID = 2379294894434293119L;

    public MSelectionDocument(SelectionMolecule molecule) {
        super(molecule);
    }

    /**
     * Starts from super(doc, false) and then replaces the structures in place, redirecting the
     * main structure and document back-references to the copies.
     */
    public MSelectionDocument(MSelectionDocument doc) {
        super(doc, false);

        // replace chemical structures with deep copies
        
        for (int i = 0; i < objects.size(); ++i) {
            MObject original = (MObject)objects.get(i);
            if (original instanceof MChemicalStruct) {
                MChemicalStruct originalStruct = (MChemicalStruct)original;
                MChemicalStruct copy = (MChemicalStruct)originalStruct.clone();
                objects.set(i, copy);
                if (originalStruct.getMoleculeGraph().theDocument == doc) {
                    copy.getMoleculeGraph().theDocument = this;
                }
                if (originalStruct == doc.mainMChemicalStruct) {
                    mainMChemicalStruct = copy;
                }
                MoleculeGraph originalGraph = originalStruct.getMoleculeGraph();
                MoleculeGraph copyGraph = copy.getMoleculeGraph();
                // The clone's graph is emptied and then refilled by fusing in the original graph.
                copyGraph.clear();
                copyGraph.fuse(originalGraph);
            }
        }

    }
    
    public MDocument cloneDocument() {
        return new MSelectionDocument(this);
    }

    public void addObject(MObject o) {
        objects.add(o);
    }

    public void removeObject(MObject o) {
        int i = objects.indexOf(o);
        if (i >= 0) {
            removeObject(i);
        }
    }

    /**
     * Clears the main-structure pointer if that object is removed, and unhighlights the object
     * after it leaves the list.
     */
    public void removeObject(int i) {
        MObject o = getObject(i);
        if (o == mainMChemicalStruct) {
            mainMChemicalStruct = null;
        }
        objects.remove(i);
        unhighlight(o);
    }

    public void setObject(MObject o, int i) {
        MObject old = getObject(i);
        if (old != o) {
            unhighlight(old);
            objects.set(i,o);
        }
    }

    /**
     * Leaves the main structure as the only object, with an empty graph; this requires
     * mainMChemicalStruct to be non-null.
     */
    public void clear() {

        objectContainingSelection = null;
        objects.clear();
        objects.add(mainMChemicalStruct);
        mainMChemicalStruct.getMoleculeGraph().removeAll();
        unhighlightAll();
    }

}
