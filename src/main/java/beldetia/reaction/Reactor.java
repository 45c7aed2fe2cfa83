package beldetia.reaction;

import beldetia.sss.search.SearchException;
import beldetia.sss.search.StructureSearch;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Applies a mapped reaction to reactants. Each reaction reactant is matched onto the reactant of
 * the same index; each product is built from the product template, where a mapped atom takes the
 * reactant atom matched by the reactant template atom of the same map (with its coordinates and
 * element, its charge changed as the templates change it), and
 * the reactant atoms that the templates do not cover follow the mapped atom they are bound to.
 */
public class Reactor {

    private RxnMolecule rxn;
    private Molecule[] reactants;

    public void setReaction(Reaction reaction) throws ReactionException {
        if (reaction.getReaction() == null) {
            throw new ReactionException("No reaction set");
        }
        rxn = reaction.getReaction();
    }

    public void setReactants(Molecule[] reactants) throws ReactionException {
        if (rxn != null && reactants.length != rxn.getReactantCount()) {
            throw new ReactionException("The reaction has " + rxn.getReactantCount()
                    + " reactants, " + reactants.length + " given");
        }
        this.reactants = reactants;
    }

    /** Returns the products, one for each product of the reaction. */
    public Molecule[] react() throws ReactionException {
        if (rxn == null || reactants == null) {
            throw new ReactionException("Reaction and reactants must be set before react()");
        }
        // Keyed by atom map over all reactants; a map that appears again in a later reactant
        // replaces the earlier atom.
        Map<Integer, MolAtom> mapped = new HashMap<>();
        // The reactant template charge for each map, used to compute the charge change in build.
        Map<Integer, Integer> charges = new HashMap<>();
        // Every reactant atom matched by a template atom; build leaves these out of the walk over
        // neighbors.
        Set<MolAtom> covered = new HashSet<>();
        for (int r = 0; r < reactants.length; r++) {
            Molecule template = rxn.getReactant(r);
            // The reactant is cloned so the caller's molecules stay unchanged; product atoms are
            // cloned from this copy.
            Molecule real = (Molecule) reactants[r].clone();
            int[] hit;
            try {
                StructureSearch ss = new StructureSearch();
                ss.setQuery(template);
                ss.setTarget(real);
                hit = ss.findFirst();
            } catch (SearchException e) {
                throw new ReactionException("Reactant " + (r + 1) + ": " + e.getMessage());
            }
            if (hit == null) {
                throw new ReactionException("Reactant " + (r + 1) + " does not match the reaction");
            }
            // hit[i] is the target atom index for template atom i; negative entries are unmatched
            // and skipped.
            for (int i = 0; i < hit.length; i++) {
                if (hit[i] >= 0) {
                    MolAtom a = real.getAtom(hit[i]);
                    covered.add(a);
                    if (template.getAtom(i).getAtomMap() > 0) {
                        mapped.put(template.getAtom(i).getAtomMap(), a);
                        charges.put(template.getAtom(i).getAtomMap(), template.getAtom(i).getCharge());
                    }
                }
            }
        }
        Molecule[] products = new Molecule[rxn.getProductCount()];
        for (int p = 0; p < products.length; p++) {
            products[p] = build(rxn.getProduct(p), mapped, charges, covered);
        }
        return products;
    }

    private static Molecule build(Molecule template, Map<Integer, MolAtom> mapped,
            Map<Integer, Integer> charges, Set<MolAtom> covered) {
        Molecule product = new Molecule();
        Map<MolAtom, MolAtom> copies = new HashMap<>();
        MolAtom[] atoms = new MolAtom[template.getAtomCount()];
        ArrayDeque<MolAtom> queue = new ArrayDeque<>();
        for (int i = 0; i < atoms.length; i++) {
            MolAtom t = template.getAtom(i);
            MolAtom real = mapped.get(t.getAtomMap());
            // Unmapped template atoms, and maps that no reactant supplied, are copied from the
            // product template.
            if (t.getAtomMap() > 0 && real != null) {
                atoms[i] = (MolAtom) real.clone();
                // The new charge is the real charge plus the product template charge minus the
                // reactant template charge. For example, real 0, reactant template 0 and product
                // template +1 gives +1.
                atoms[i].setCharge(real.getCharge() + t.getCharge() - charges.get(t.getAtomMap()));
                copies.put(real, atoms[i]);
                // Mapped atoms seed the walk that pulls in the unmatched neighbors.
                queue.add(real);
            } else {
                atoms[i] = (MolAtom) t.clone();
            }
            product.add(atoms[i]);
        }
        for (int i = 0; i < template.getBondCount(); i++) {
            MolBond b = template.getBond(i);
            // Bonds between template atoms come from the product template, so the bonds the
            // reaction makes, breaks or changes take effect here.
            product.add(b.cloneBond(atoms[template.indexOf(b.getAtom1())], atoms[template.indexOf(b.getAtom2())]));
        }
        // the atoms that the reactant templates leave out follow the atoms they are bound to
        Set<MolBond> done = new HashSet<>();
        while (!queue.isEmpty()) {
            MolAtom real = queue.poll();
            for (int i = 0; i < real.getBondCount(); i++) {
                MolBond b = real.getBond(i);
                MolAtom other = b.getOtherAtom(real);
                // Bonds between two matched atoms come from the template instead. The done set
                // keeps a bond from being added twice when it is reached from both ends.
                if ((covered.contains(real) && covered.contains(other)) || !done.add(b)) {
                    continue;
                }
                if (!copies.containsKey(other)) {
                    // A matched atom that this product does not place is neither copied nor
                    // bonded.
                    if (covered.contains(other)) {
                        continue;
                    }
                    MolAtom copy = (MolAtom) other.clone();
                    copies.put(other, copy);
                    product.add(copy);
                    queue.add(other);
                }
                // Both ends have copies by now: other was just copied or already present, and real
                // got its copy when it was queued.
                product.add(b.cloneBond(copies.get(b.getAtom1()), copies.get(b.getAtom2())));
            }
        }
        return product;
    }
}
