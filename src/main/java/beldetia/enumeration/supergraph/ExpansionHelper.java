/*
 * Works out the order in which the expandable parts of a molecule must be expanded: R-group atoms
 * (only for an RgMolecule), atom lists and link nodes. createExpansionGraph puts those atoms of
 * the graph union into a SelectionMolecule. It adds a directed edge from each R-group atom to the
 * expandable atoms of its members, and from each link node to the expandable atoms of its
 * fragment. findExpansionSequence sorts that graph topologically into union atom indexes and
 * throws SupergraphException on a cycle. setMolecule must run before the no-argument methods, and
 * the order* fields carry one link node's state into its recursive walk.
 */
package beldetia.enumeration.supergraph;

import beldetia.enumeration.ExpansionUtil;
import beldetia.struc.CEdge;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.HashSet;

public class ExpansionHelper
{
    protected static final int[][] BOND_TYPES = ExpansionUtil.BOND_TYPES;

    /**
     * Graph union of the current molecule; the source of the expandable atoms and of every index
     * in sequences and error messages. It stays null until setMolecule runs.
     */
    protected MoleculeGraph union = null;
    /**
     * Non-null only when the molecule is an RgMolecule; while null, R-group atoms are not
     * expandable and get no member edges.
     */
    protected RgMolecule rgmol = null;

    /**
     * Set by the two-argument addLinkNodeExpansion so that its one-argument recursion can reach
     * the graph, the link node and its outer atoms without passing them along.
     */
    private MoleculeGraph orderGraph = null;
    private MolAtom orderAtom = null;
    private MolAtom orderOuter0Atom = null;
    private MolAtom orderOuter1Atom = null;
    /**
     * Fragment atoms already reached from the current link node; created once and cleared after
     * each link node.
     */
    private HashSet orderVisited = null;

    public ExpansionHelper() {}

    public ExpansionHelper( Molecule mol)
    {
        setMolecule( mol);
    }

    public void setMolecule( Molecule mol)
    {
        union = mol.getGraphUnion();
        rgmol = (mol instanceof RgMolecule ? (RgMolecule)mol : null);
    }

    /**
     * Hook for subclasses; false here, so every call to addBondListExpansion from this class is
     * skipped.
     */
    protected boolean areBondListsIncluded()
    {
        return false;
    }

    public int[] findExpansionSequence()
        throws SupergraphException
    {
        MoleculeGraph graph = createExpansionGraph();
        return findExpansionSequence( graph, union);
    }

    public int[] findExpansionSequence( MoleculeGraph graph, MoleculeGraph imol)
        throws SupergraphException
    {
        // Edges run from the atom expanded first to the one depending on it, as connect builds
        // them. predCounts holds each node's number of unplaced predecessors, and successors lists
        // the nodes each one unblocks.
        int count = graph.getAtomCount();
        int[] predCounts = new int[count];
        IntVector[] successors = new IntVector[count];
        for (int i = graph.getEdgeCount() - 1; i >= 0; i--) {
            CEdge edge = graph.getEdge( i);
            int a1 = graph.indexOf( edge.getNode1());
            int a2 = graph.indexOf( edge.getNode2());
            if (successors[a1] == null) {
                successors[a1] = new IntVector();
            }
            successors[a1].addElement( a2);
            predCounts[a2]++;
        }

        int[] sequence = new int[count];
        // Each pass places every node whose predecessors are all placed, then marks it -1.
        // Decrements happen during the scan, so a later node can be freed and placed in the same
        // pass. Example: with one edge from node 1 to node 0, pass one skips 0, places 1 and frees
        // 0; pass two places 0.
        for (int k = 0; k < count;) {
            int p = k;
            for (int i = 0; i < count; i++) {
                if (predCounts[i] == 0) {
                    sequence[k++] = imol.indexOf( graph.getNode( i));
                    // Once all nodes are placed the loop stops without updating successors, which
                    // no longer matter.
                    if (k == count) {
                        break;
                    }
                    if (successors[i] != null) {
                        for (int j = successors[i].size() - 1; j >= 0; j--) {
                            predCounts[successors[i].elementAt( j)]--;
                        }
                    }
                    predCounts[i] = -1;
                }
            }
            // A pass that placed nothing means every remaining node waits on another remaining
            // node; the cycle is reported with 1-based union indexes.
            if (p == k) {
                MolAtom[] cycle = findCycle( graph, predCounts, successors);
                StringBuffer b = new StringBuffer();
                for (int i = 0; i < cycle.length; i++) {
                    b.append( " "+(imol.indexOf( cycle[i])+1));
                }
                throw new SupergraphException(
                    "Circular dependency in order graph.\n"+
                    "Cycle atom indexes:"+new String( b));
            }
        }

        return sequence;
    }

    /**
     * Starts at the first node still waiting and walks backwards to a waiting node that lists the
     * current one as successor, restarting the scan each step (i = -1), until an atom repeats. The
     * walked atoms are returned in reverse, so they follow edge direction.
     */
    private static MolAtom[] findCycle( MoleculeGraph graph,
                                        int[] predCounts, IntVector[] successors)
    {
        ArrayList list = new ArrayList();
        int k = -1;

        for (int i = 0; i < predCounts.length; i++) {
            if (predCounts[i] > 0) {
                k = i;
                break;
            }
        }
        list.add( graph.getAtom( k));

        for (int i = 0; i < predCounts.length; i++) {
            if (predCounts[i] > 0 && successors[i] != null && successors[i].contains( k)) {
                k = i;
                MolAtom atom = graph.getAtom( k);
                if (list.contains( atom)) {
                    MolAtom[] cycle = new MolAtom[list.size()];
                    for (int j = 0; j < cycle.length; j++) {
                        cycle[j] = (MolAtom)list.get( cycle.length - 1 - j);
                    }
                    return cycle;
                } else {
                    list.add( atom);
                    i = -1;
                }
            }
        }

        return null;
    }

    /**
     * Atoms are added first and edges second; count is taken before the loop, so only atoms added
     * by initExpansionGraph are examined.
     */
    public MoleculeGraph createExpansionGraph()
        throws SupergraphException
    {
        SelectionMolecule graph = new SelectionMolecule();
        initExpansionGraph( graph);

        for (int i = 0, count = graph.getAtomCount(); i < count; i++) {
            MolAtom atom = graph.getAtom( i);
            if (atom.isLinkNode()) {
                addLinkNodeExpansion( graph, atom);
            }
            if (atom.getAtno() == MolAtom.RGROUP && rgmol != null) {
                addRgroupExpansion( graph, atom);
            }
        }

        finishExpansionGraph( graph);
        return graph;
    }

    /**
     * Overridable; adds each union atom accepted by isExpandable, in union order.
     */
    protected void initExpansionGraph( MoleculeGraph graph)
    {
        for (int i = 0, count = union.getAtomCount(); i < count; i++) {
            MolAtom atom = union.getAtom( i);
            if (isExpandable( atom)) {
                graph.add( atom);
            }
        }
    }

    /**
     * Hook run after all edges are added; empty here.
     */
    protected void finishExpansionGraph( MoleculeGraph graph)
    {
    }

    /**
     * idx0 and idx1 are the link node's bond positions for its two outer bonds, -1 when absent;
     * the atoms across them bound the walked fragment.
     */
    private void addLinkNodeExpansion( MoleculeGraph graph, MolAtom atom)
        throws SupergraphException
    {
        int idx0 = atom.getLinkNodeOuterAtom( 0);
        int idx1 = atom.getLinkNodeOuterAtom( 1);
        MolBond outer0Bond = (idx0 != -1 ? atom.getBond( idx0) : null);
        MolBond outer1Bond = (idx1 != -1 ? atom.getBond( idx1) : null);
        MolAtom outer0Atom = (idx0 != -1 ? outer0Bond.getOtherAtom( atom) : null);
        MolAtom outer1Atom = (idx1 != -1 ? outer1Bond.getOtherAtom( atom) : null);

        if (areBondListsIncluded()) {
            // Takes the outer bond with the lower type, keeping outer 0 on ties or when outer 1 is
            // missing; types 2 and 1 select outer1Bond.
            MolBond linkerBond = outer0Bond;
            if (linkerBond == null || outer1Bond != null && linkerBond.getType() > outer1Bond.getType()) {
                linkerBond = outer1Bond;
            }
            if (linkerBond != null && isExpandable( linkerBond)) {
                addBondListExpansion( graph, atom, linkerBond);
            }
        }

        orderGraph = graph;
        orderAtom = atom;
        orderOuter0Atom = outer0Atom;
        orderOuter1Atom = outer1Atom;
        if (orderVisited == null) {
            orderVisited = new HashSet();
        }

        // Here the link node itself is an attachment point, so both reported indexes are the link
        // node's.
        if (atom.getAttach() != 0) {
            throw new SupergraphException(
                "R-group attachment point within link node fragment.\n"+
                "Union atom indexes:\n"+
                "link node: "+(union.indexOf( atom)+1)+'\n'+
                "R-group attachment point: "+(union.indexOf( atom)+1));
        }

        orderVisited.add( atom);

        // Walks each neighbour except the outer atoms; every expandable atom reached gets an edge
        // from the link node, placing it after the link node.
        for (int i = atom.getBondCount() - 1; i >= 0; i--) {
            MolAtom ligand = (MolAtom)atom.getLigand( i);

            if (ligand != orderOuter0Atom && ligand != orderOuter1Atom) {
                if (isExpandable( ligand)) {
                    connect( orderGraph, atom, ligand);
                }

                if (areBondListsIncluded()) {
                    MolBond bond = atom.getBond( i);
                    if (isExpandable( bond)) {
                        addBondListExpansion( orderGraph, atom, bond);
                    }
                }

                addLinkNodeExpansion( ligand);
            }
        }

        // Cleared so the next link node starts with an empty visited set.
        orderVisited.clear();
    }

    /**
     * Depth-first step through the fragment: rejects attachment points, marks the atom visited and
     * recurses into unvisited neighbours.
     */
    private void addLinkNodeExpansion( MolAtom atom)
        throws SupergraphException
    {
        if (atom.getAttach() != 0) {
            throw new SupergraphException(
                "R-group attachment point within link node fragment.\n"+
                "Union atom indexes:\n"+
                "link node: "+(union.indexOf( orderAtom)+1)+'\n'+
                "R-group attachment point: "+(union.indexOf( atom)+1));
        }

        orderVisited.add( atom);

        for (int i = atom.getEdgeCount() - 1; i >= 0; i--) {
            MolAtom ligand = (MolAtom)atom.getLigand( i);

            // Reaching an outer atom from inside the fragment means the fragment joins the outer
            // side by a second path, which is reported as a circular dependency.
            if (ligand == orderOuter0Atom || ligand == orderOuter1Atom) {
                throw new SupergraphException(
                    "Circular dependency for link node.\n"+
                    "Union atom index: "+(union.indexOf( orderAtom)+1));
            } else if (!orderVisited.contains( ligand)) {
                if (isExpandable( ligand)) {
                    // Edges start at the link node itself, not at the atom being walked.
                    connect( orderGraph, orderAtom, ligand);
                }

                if (areBondListsIncluded()) {
                    MolBond bond = atom.getBond( i);
                    if (isExpandable( bond)) {
                        addBondListExpansion( orderGraph, orderAtom, bond);
                    }
                }

                addLinkNodeExpansion( ligand);
            }
        }
    }

    private void addRgroupExpansion( MoleculeGraph graph, MolAtom atom)
        throws SupergraphException
    {
        // -1 means the molecule defines no R-group with this number, so no edges are added.
        int rgindex = rgmol.findRgroupIndex( atom.getRgroup());
        if (rgindex != -1) {
            for (int i = rgmol.getRgroupMemberCount( rgindex) - 1; i >= 0; i--) {
                Molecule rgroup = rgmol.getRgroupMember( rgindex, i);
                addRgroupMemberExpansion( graph, atom, rgroup);
            }
        }
    }

    protected void addRgroupMemberExpansion( MoleculeGraph graph, MolAtom atom, Molecule rgroup)
    {
        // Each expandable atom of a member gets an edge from the R-group atom, placing it after
        // that atom.
        for (int j = rgroup.getAtomCount() - 1; j >= 0; j--) {
            MolAtom depatom = rgroup.getAtom( j);
            if (isExpandable( depatom)) {
                connect( graph, atom, depatom);
            }
        }
    }

    /**
     * Hook for bond-list nodes; empty here.
     */
    protected void addBondListExpansion( MoleculeGraph graph, MolAtom atom, MolBond bond)
    {
    }

    protected void connect( MoleculeGraph graph, MolAtom atom, MolAtom depatom)
    {
        // findExpansionSequence reads the bond's first atom as the predecessor, so argument order
        // sets expansion order.
        graph.add( new MolBond( atom, depatom));
    }

    public boolean isExpandable( MolAtom atom)
    {
        int atno = atom.getAtno();
        // R-group atoms count only when an RgMolecule is set; atom lists and link nodes always
        // count.
        return atno == MolAtom.RGROUP && rgmol != null || atno == MolAtom.LIST || atom.isLinkNode();
    }

    public boolean isExpandable( MolBond bond)
    {
        // Only query bonds are bond-list candidates.
        return bond.isQuery();
    }

    /**
     * Delegates to ExpansionUtil, as isHelperAtom does.
     */
    public static MolAtom createHelperAtom()
    {
        return ExpansionUtil.createHelperAtom();
    }

    public static boolean isHelperAtom( MolAtom atom)
    {
        return ExpansionUtil.isHelperAtom( atom);
    }
}
