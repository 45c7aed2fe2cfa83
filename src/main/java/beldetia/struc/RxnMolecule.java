/*
 * Models a chemical reaction as a graph whose atoms and bonds live in separate Molecule
 * components, kept in three lists by role: reactants, products and agents. A component's role
 * comes from projecting its center onto a two-point arrow: at or before the start it is a
 * reactant, between the ends an agent, at or past the end a product. Graph-wide queries such as
 * counts, connection tables and invariants go to a union view of the components. Edits to nodes,
 * edges and fusions are sent to the component that contains, or touches, the affected atoms, and
 * are followed by re-extraction of fragments and re-sorting along the arrow. When no arrow is
 * stored, edge points derived from the component geometry are cached and rechecked against the
 * grinvCC change counter.
 */
package beldetia.struc;

import beldetia.struc.graphics.MPolyline;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * A reaction is a set of reactants (represented by the <code>Molecules</code>
 * that are located to the left of the reaction arrow), a set of products
 * (<code>Molecules</code> to the right of the arrow) and a set of reagents,
 * catalysts or other agents (molecules with their centers possibly above
 * the arrow). Reactants and products are actual
 * components of the reactions i.e. changes in them affect the reaction and
 * changing the reaction causes change in its the components as well. The
 * reaction exposes the components of its component graphs, i.e. you can iterate
 * through the atoms, bonds, rings, etc. contained in its component set. The
 * reaction graph and its component graphs form an indissoluble mesh.<br>
 * Note that the {@link #getReaction(CGraph)} routine can be used to get
 * the reaction to which a given molecular structure is related to.<br>
 */
public class RxnMolecule extends Molecule
{
    private static final long serialVersionUID = -2863036104564183121L;
    /**
     * Indexed by arrowType: getReactionArrowTypeName reads it directly, and
     * setReactionArrowType(String) searches it ignoring case.
     */
    private static final String[] ARROW_TYPE_NAMES = {
        "DEFAULT", "RESONANCE", "RETROSYNTHETIC", "EQUILIBRIUM"
    };
    /**
     * Half the gap between the fallback reference points (-ODIST,0,0) and (ODIST,0,0) that
     * recalcReactionEdgePoints uses when the reaction has no components.
     */
    private static final double ODIST = 7.7;
    
    /** 
     * Number of component types.
     */
    public static final int TYPE_COUNT = 3;
    /**
     * REACTANTS, PRODUCTS and AGENTS index strucVectors and the per-type arrays in this class.
     */
    public static final int REACTANTS = 0;
    public static final int PRODUCTS = 1;
    public static final int AGENTS = 2;
    /**
     * A flag bit above TYPE_MASK. getComponent masks it off to pick the list and reads it
     * separately to request R-group expansion.
     */
    public static final int RGROUPED = 4;

    /**
     * Keeps the low two bits of a flags value. For example RGROUPED|PRODUCTS is 5, and 5 & 3 is 1,
     * which selects the products list.
     */
    public static final int TYPE_MASK = 3;
    
    /**
     * The graph components of the molecule of the same type ( 
     * {@link #REACTANTS}, {@link #PRODUCTS}, {@link #AGENTS} ) are kept in a list. <br> 
     */
    private transient List[] strucVectors = null;
    /**
     * Cached arrow start derived from geometry. It is valid only while reactionEdgePointsGrinvCC
     * equals grinvCC.
     */
    private transient DPoint3 reactantsEdgePoint = new DPoint3(0, 0, 0);
    /**
     * Cached arrow end, valid under the same stamp as reactantsEdgePoint.
     */
    private transient DPoint3 productsEdgePoint = new DPoint3(0, 0, 0);
    /**
     * The grinvCC value at the last edge-point computation. -1 forces a recomputation on the next
     * read.
     */
    private transient long reactionEdgePointsGrinvCC = -1;
    /**
     * The grinvCC value at the last balance check in isIncompleteReaction. While it matches
     * grinvCC, reactionComplete is reused.
     */
    private transient long reactionCompleteGrinvCC = -1;
    private transient boolean reactionComplete = false;
    /**
     * Centers per type and per index, rebuilt together with the edge points. Set to null whenever
     * component order or coordinates change, so getCenter recomputes them.
     */
    private transient DPoint3[][] componentCenters = null;
    /**
     * Explicit arrow start and end. When null, getReactionArrow0 falls back to the
     * geometry-derived edge points.
     */
    private transient DPoint3[] arrowPoints = null;
    /**
     * Index into ARROW_TYPE_NAMES.
     */
    private transient int arrowType = 0;
    /**
     * The arrow polyline, written last by writeObject. arrowPoints is restored by
     * writeObject/readObject, or is derived from this polyline in setReactionArrow0().
     */
    private MPolyline itsArrow;// If used, determines arrowPoints, which is
                               // transient
        

    public boolean isEmpty()
    {
        // Looks only at list sizes. A component that holds no atoms still makes the reaction
        // non-empty; true only when every list is missing or has size zero.
        for (int i = 0; i < TYPE_COUNT; i++)
        {
            if (getComponentCount(i) != 0)
                return false;
        }
        return true;
    }

    public boolean isAtom()
    {
        return false;
    }

    public boolean isBond()
    {
        return false;
    }

    public boolean isReaction()
    {
        return true;
    }

    /**
     * Returning false makes addComponent reject this reaction as a component of another reaction.
     */
    public boolean canBeReactionComponent()
    {
        return false;
    }

    /**
     * Creates a formula of the reaction containing the formulas
     * of all components on both sides of the reaction arrow, with the agents
     * (if any) between them. Multiple components of the same type are
     * separated by '+'.
     */
    public String getFormula()
    {
        // For two reactants A and B, agent D and product C the result is "A+B->D->C". Without
        // agents it is "A+B->C".
        StringBuffer sb = new StringBuffer();
        appendFormula(sb, REACTANTS);
        sb.append("->");
        if (getComponentCount(AGENTS) != 0)
        {
            appendFormula(sb, AGENTS);
            sb.append("->");
        }
        appendFormula(sb, PRODUCTS);
        return sb.toString();
    }
    
    /**
     * Returns the sum of the reactants' masses.
     */
    public double getMass()
    {
        // Only reactants are summed; products and agents do not contribute.
        double m = 0;
        for (int i = 0; i < getReactantCount(); i++)
        {
            Molecule r = getReactant(i);
            m += r.getMass();
        }
        return m;
    }

    /**
     * Appends the formulas of the molecules of the given type to
     * the supplied StringBuffer.
     */
    private void appendFormula(StringBuffer sb, int type)
    {
        // A '+' goes before every component except the first, so a type with no components appends
        // nothing.
        for (int i = 0; i < getComponentCount(type); i++)
        {
            if (i > 0)
                sb.append('+');
            MoleculeGraph g = getComponent(type, i);
            sb.append(g.getFormula());
        }
    }

    /**
     * Returns the reaction that the argument graph simplifies to (taking the
     * root of an R-group structure), or <code>null</code> if it is not a
     * reaction.
     */
    public static RxnMolecule getReaction(CGraph g)
    {
        // The graph is simplified first and an R-group structure is replaced by its root, so a
        // reaction wrapped in an RgMolecule is still found. Any non-Molecule argument gives null.
        if (g instanceof Molecule)
        {
            Molecule m = ((Molecule) g).getSimplifiedMolecule();
            if (m instanceof RgMolecule)
                m = ((RgMolecule) m).getRoot();
            if (m instanceof RxnMolecule)
                return (RxnMolecule) m;
        }
        return null;
    }

    public int getReactantCount()
    {
        return getComponentCount(REACTANTS);
    }

    public int getProductCount()
    {
        return getComponentCount(PRODUCTS);
    }

    public int getAgentCount()
    {
        return getComponentCount(AGENTS);
    }

    public int getComponentCount(int type)
    {
        // The type is masked, so flag values carrying RGROUPED count the right list. A missing
        // array or list counts as zero.
        List[] v = strucVectors;
        if (v != null)
        {
            List w = v[type & TYPE_MASK];
            if (w != null)
                return w.size();
        }
        return 0;
    }

    public Molecule getReactant(int i)
    {
        return getComponent(REACTANTS, i);
    }

    public Molecule getProduct(int i)
    {
        return getComponent(PRODUCTS, i);
    }

    public Molecule getAgent(int i)
    {
        return getComponent(AGENTS, i);
    }

    public long getComponentID(Molecule m)
    {
        // Matches by identity, searching reactants, then products, then agents. The type sits in
        // the low 32 bits and the index in the high 32: the second product (type 1, index 1) gives
        // 1 | (1L << 32) = 4294967297.
        for (int type = 0; type < TYPE_COUNT; type++)
        {
            for (int i = 0; i < getComponentCount(type); i++)
            {
                Molecule c = getComponent(type, i);
                if (m == c)
                    return type | (((long) i) << 32);
            }
        }
        return -1;
    }

    public long getComponentID(MolAtom a)
    {
        // Returns the ID of the first component, in type then index order, whose contains accepts
        // the atom; -1 when none does.
        for (int type = 0; type < TYPE_COUNT; type++)
        {
            for (int i = 0; i < getComponentCount(type); i++)
            {
                Molecule m = getComponent(type, i);
                if (m.contains(a))
                    return type | (((long) i) << 32);
            }
        }
        return -1;
    }

    public long getComponentID(MolBond b)
    {
        // Same search as for atoms, applied to a bond.
        for (int type = 0; type < TYPE_COUNT; type++)
        {
            for (int i = 0; i < getComponentCount(type); i++)
            {
                Molecule m = getComponent(type, i);
                if (m.contains(b))
                    return type | (((long) i) << 32);
            }
        }
        return -1;
    }

    public int getComponentType(long id)
    {
        // Only the low two bits are kept, so 4294967297 gives type 1.
        return id != -1 ? (int) (id & TYPE_MASK) : -1;
    }

    public int getComponentFlags(long id)
    {
        // ~0L has every bit set, so the masking keeps the whole id and the int cast keeps its low
        // 32 bits. For IDs from getComponentID that is just the type.
        return id != -1 ? (int) (id & ~0L) : -1;
    }

    public int getComponentIndex(long id)
    {
        // Shifting right by 32 moves the index into the low word. 4294967297 gives index 1.
        return id != -1 ? (int) ((id >> 32) & ~0L) : -1;
    }

    public Molecule getComponent(long id)
    {
        // The id must come from getComponentID and must not be -1. Otherwise both flags and index
        // are -1, and -1 & TYPE_MASK selects a list index past the three types.
        return getComponent(getComponentFlags(id), getComponentIndex(id));
    }

    public Molecule getComponent(int flags, int i)
    {
        // strucVectors and the selected list must exist, because the element is read without null
        // checks.
        Molecule m = (Molecule) strucVectors[flags & TYPE_MASK].get(i);
        // Expansion applies only when RGROUPED is set and the parent is an RgMolecule with at
        // least one R-group. Otherwise the stored component itself is returned.
        if ((flags & RGROUPED) != 0)
        {
            CGraph p = getParent();
            if (p instanceof RgMolecule
                    && ((RgMolecule) p).getRgroupCount() > 0)
            {
                // The expanded molecule is built from a cloneless copy of the stored component
                // through the parent's addRgroupsTo, and it keeps the stored component's input
                // format.
                Molecule r = (Molecule) m.newInstance();
                m.clonelesscopy(r);
                Molecule mm = ((RgMolecule) p).addRgroupsTo(r);
                mm.setInputFormat(m.getInputFormat());
                return mm;
            }
        }
        return m;
    }

    public DPoint3 getCenter(int type, int i)
    {
        // Centers are recomputed when they were never built or the change counter has moved. A
        // copy is returned so callers cannot alter the cache.
        if (componentCenters == null || grinvCC != reactionEdgePointsGrinvCC)
            recalcReactionEdgePoints();
        return new DPoint3(componentCenters[type & TYPE_MASK][i]);
    }

    public void revalidateCoordDependentProps()
    {
        super.revalidateCoordDependentProps();
        // The reaction's own state is refreshed first, then every component's.
        for (int type = 0; type < TYPE_COUNT; type++)
        {
            for (int i = 0; i < getComponentCount(type); i++)
            {
                Molecule m = getComponent(type, i);
                m.revalidateCoordDependentProps();
            }
        }
    }

    private DPoint3[] getReactionArrow0()
    {
        // Returns copies either way: copies of the stored points, or the fresh copies that
        // getReactantsEdge and getProductsEdge produce.
        DPoint3[] arw = new DPoint3[2];
        if (arrowPoints != null)
        {
            arw[0] = new DPoint3(arrowPoints[0]);
            arw[1] = new DPoint3(arrowPoints[1]);
        }
        else
        {
            arw[0] = getReactantsEdge();
            arw[1] = getProductsEdge();
        }
        return arw;
    }

    private void setReactionArrow0(DPoint3[] arrow)
    {
        // Copies the two given points, then creates the polyline or moves its points so it
        // matches. A polyline created here keeps MPolyline's default head size, unlike the one
        // made by the no-argument variant.
        if (arrowPoints == null)
            arrowPoints = new DPoint3[2];
        arrowPoints[0] = new DPoint3(arrow[0]);
        arrowPoints[1] = new DPoint3(arrow[1]);
        if (itsArrow == null)
        {
            itsArrow =
                    new MPolyline(new MPoint(arrowPoints[0]), new MPoint(
                            arrowPoints[1]));
        }
        else
        {
            MPoint[] points = new MPoint[2];
            points[0] = new MPoint(arrowPoints[0]);
            points[1] = new MPoint(arrowPoints[1]);
            itsArrow.setPoints(points);
        }
    }
    
    public void setReactionArrow0()
    {
        // The polyline wins when present: the points are read back from it. Otherwise the points
        // come from the geometry and a polyline with head width 0.5 and length 0.8 is created, so
        // afterwards both always exist.
        if (arrowPoints == null)
            arrowPoints = new DPoint3[2];
        if (itsArrow != null)
        {
            MPoint[] points = itsArrow.getPoints();
            arrowPoints[0] = points[0].getLocation();
            arrowPoints[1] = points[1].getLocation();
        }
        else
        {
            arrowPoints[0] = getReactantsEdge();
            arrowPoints[1] = getProductsEdge();
            itsArrow =
                    new MPolyline(new MPoint(arrowPoints[0]), new MPoint(
                            arrowPoints[1]));
            itsArrow.setArrowWidth(MPolyline.HEAD, 0.5);
            itsArrow.setArrowLength(MPolyline.HEAD, 0.8);
        }
    }

    private void rebuildStructures0()
    {
        // The arrow must be settled before reclassification, because every component is projected
        // onto arrowPoints below.
        if (arrowPoints == null)
            arrowPoints = getReactionArrow0();
        else if (itsArrow != null)
            setReactionArrow0();
        // Bumps the parent's counter so its own caches see that this reaction changed.
        if (parentGraph != null)
            parentGraph.grinvCC++;
        // With no components only the arrow update above takes effect.
        if (strucVectors == null)
            return;
        // Flattens all components into one list in the order reactants, products, agents, then
        // reclassifies each one from its current position.
        int nr = getReactantCount();
        int np = getProductCount();
        int na = getAgentCount();
        int m = nr + np;
        int n = m + na;
        List structures = new ArrayList(n);
        for (int i = 0; i < n; i++)
        {
            if (i < nr)
                structures.add(strucVectors[REACTANTS].get(i));
            else if (i < m)
                structures.add(strucVectors[PRODUCTS].get(i - nr));
            else
                structures.add(strucVectors[AGENTS].get(i - m));
        }
        // Fresh lists are filled during reclassification, so a component can move to another type.
        strucVectors[REACTANTS] = new ArrayList();
        strucVectors[PRODUCTS] = new ArrayList();
        strucVectors[AGENTS] = new ArrayList();

        // saves projections for sort
        double[][] dists = new double[TYPE_COUNT][];
        // Each array has room for all n components, since every one of them may fall into the same
        // type.
        dists[REACTANTS] = new double[n];
        dists[PRODUCTS] = new double[n];
        dists[AGENTS] = new double[n];
        for (int i = 0; i < n; i++)
        {
            Molecule structure = (Molecule) structures.get(i);
            DPoint3 p = structure.calcCenter();
            double u =
                    determineArrowDistance(p.x, p.y, p.z, arrowPoints);
            // With an arrow from (0,0,0) to (10,0,0), a center at x = 4 gives u = 0.4 and is an
            // agent; x = 15 gives 1.5 and is a product; x = 0 gives 0 and is a reactant.
            int type = u <= 0 ? REACTANTS : u < 1 ? AGENTS : PRODUCTS;
            // The distance is stored at the list's current size, so dists[type][k] belongs to the
            // k-th element added.
            dists[type][strucVectors[type].size()] = u;
            strucVectors[type].add(structure);
        }
        for (int j = 0; j < TYPE_COUNT; j++)
        {
            // Empty lists become null, which getComponentCount reads as zero.
            if (strucVectors[j].isEmpty())
                strucVectors[j] = null;
            else
                sortStructures(strucVectors[j], dists[j]);
        }
        // Centers and counter are reset because the component order changed.
        componentCenters = null;
        grinvCC++;
    }

    private void rebuildStructures0(DPoint3[] arrow, int type)
    {
        // The arrow and type are set before rebuilding, so reclassification uses the new arrow.
        setReactionArrow0(arrow);
        setReactionArrowType(type);
        rebuildStructures0();
    }

    public int getReactionArrowType()
    {
        return arrowType;
    }

    public String getReactionArrowTypeName()
    {
        return ARROW_TYPE_NAMES[arrowType];
    }

    public void setReactionArrowType(int type)
    {
        // The type should stay within 0 to 3, because getReactionArrowTypeName indexes
        // ARROW_TYPE_NAMES with it.
        arrowType = type;
    }

    public void setReactionArrowType(String name)
    {
        // Matching ignores case, so "equilibrium" selects index 3. An unknown name leaves
        // arrowType unchanged and throws.
        for (int i = 0; i < ARROW_TYPE_NAMES.length; i++)
        {
            if (ARROW_TYPE_NAMES[i].equalsIgnoreCase(name))
            {
                arrowType = i;
                return;
            }
        }
        throw new IllegalArgumentException("Invalid arrow type name: " + name);
    }

    public DPoint3[] getReactionArrow()
    {
        return getReactionArrow0();
    }

    public void setReactionArrow(DPoint3[] arrow)
    {
        // With a polyline present the argument is not used; the points are re-read from the
        // polyline.
        if (itsArrow != null)
            setReactionArrow0();
        else
            setReactionArrow0(arrow);
    }

    public void setReactionArrow(MPolyline arrow)
    {
        // A null argument clears the polyline, so setReactionArrow0 derives the points from
        // geometry and creates a new polyline.
        itsArrow = arrow;
        setReactionArrow0();
    }

    public void setReactionArrow()
    {
        setReactionArrow0();
    }

    
    public void recalcReactionArrow()
    {
        // The counter bump invalidates the cached edge points. That affects the result only when
        // no polyline exists, since otherwise the points come from the polyline.
        grinvCC++;
        setReactionArrow0();
    }
    
    
    public void rebuildStructures()
    {
        rebuildStructures0();
    }

    public void rebuildStructures(DPoint3[] arrow, int type)
    {
        // It gets complicated if an arrow is present:
        if (itsArrow != null)
            setReactionArrow(itsArrow);
        rebuildStructures0(arrow, type);
    }

    /**
     * Finds the component of the indicated type that contains the given
     * structure.
     *
     * @param o the graph structure in question
     * @param type the target that is checked
     * @return the molecule
     */
    private Molecule whichComponentContains(Object o, int type)
    {
        // Scans from the last component to the first and returns the first one whose contains
        // accepts o.
        if (o == null)
            return null;
        for (int i = getComponentCount(type) - 1; i >= 0; i--)
        {
            Molecule m = getComponent(type, i);
            if (m.contains(o))
                return m;
        }
        return null;
    }

    /**
     * Finds the component of any type that contains the given structure.
     *
     * @param o the graph structure in question
     * @return the molecule contained or <code>null</code>
     */
    private Molecule whichComponentContains(Object o)
    {
        // Types are tried in list order, so a structure found among reactants is never looked up
        // among products or agents.
        if (o == null || strucVectors == null)
            return null;
        for (int i = 0; i < strucVectors.length; i++)
        {
            Molecule g = whichComponentContains(o, i);
            if (g != null)
                return g;
        }
        return null;
    }

    private Molecule whichComponentShouldContain(CNode node,
            int type)
    {
        // The node itself is checked before its neighbours. A node without a component can still
        // be placed by a bonded ligand that has one.
        if (node != null)
        {
            Molecule g = whichComponentContains(node, type);
            if (g != null)
                return g;
            for (int i = node.getEdgeCount() - 1; i >= 0; i--)
            {
                CNode a = node.getLigand(i);
                if ((g = whichComponentContains(a, type)) != null)
                    return g;
            }
        }
        return null;
    }

    /**
     * Finds the component of any type that already contains the argument
     * node or any of its ligands.
     *
     * @param node the graph structure in question serving as a base for the
     *        search
     * @return the molecule owning either the atom or one of its ligands or
     *         <code>null</code> if no such molecule exists
     */
    private Molecule whichComponentShouldContain(CNode node)
    {
        // Tries reactants, then products, then agents, each with the node-then-ligands search.
        if (node == null || strucVectors == null)
            return null;
        for (int i = 0; i < strucVectors.length; i++)
        {
            Molecule g = whichComponentShouldContain(node, i);
            if (g != null)
                return g;
        }
        return null;
    }

    private Molecule whichComponentShouldContain(CGraph g,
            int type)
    {
        if (g != null)
        {
            // Nodes are tried in graph order, and the first one that leads to a component decides
            // the result.
            for (int i = 0; i < g.getNodeCount(); i++)
            {
                Molecule gi =
                        whichComponentShouldContain(g.getNode(i), type);
                if (gi != null)
                    return gi;
            }
        }
        return null;
    }

    /**
     * Finds the component of any type that already contains a node of the
     * argument graph or a ligand of such a node.
     *
     * @param g the graph structure in question serving as a base for the search
     * @return the molecule owning some node of or connected to
     *         <code>CGraph g</code> or <code>null</code> if no such molecule
     *         exists
     */
    private Molecule whichComponentShouldContain(CGraph g)
    {
        // The first type that yields a match wins, in reactants, products, agents order.
        if (g == null || strucVectors == null)
            return null;
        for (int i = 0; i < strucVectors.length; i++)
        {
            Molecule m = whichComponentShouldContain(g, i);
            if (m != null)
                return m;
        }
        return null;
    }        

    private DPoint3 calcCenter(int type)
    {
        if (strucVectors == null)
            return null;
        // A missing array or list, or an empty one, gives null, which recalcReactionEdgePoints
        // treats as an absent type.
        List v = strucVectors[type];
        if (v == null || v.size() == 0)
            return null;
        DPoint3 p = new DPoint3(0, 0, 0);
        int n = 0;
        // Averages over atoms, not components, so a large component pulls the center more. Atoms
        // (0,0,0), (2,0,0) and (4,3,0) give (2,1,0).
        for (int j = v.size() - 1; j >= 0; j--)
        {
            Molecule m = (Molecule) v.get(j);
            for (int k = m.getAtomCount() - 1; k >= 0; k--)
            {
                MolAtom a = m.getAtom(k);
                p.x += a.getX();
                p.y += a.getY();
                p.z += a.getZ();
                n++;
            }
        }
        p.x /= n;
        p.y /= n;
        p.z /= n;
        return p;
    }

    private double calcSize(int type, boolean alongX)
    {
        if (strucVectors == null)
            return 0;
        // The range covers all atoms of all components of the type, and is 0 when there are none.
        // X values 1, 4 and -2 give 6.
        double min = 0;
        double max = 0;
        List v = strucVectors[type];
        if (v != null)
        {
            int n = 0;
            for (int j = v.size() - 1; j >= 0; j--)
            {
                Molecule m = (Molecule) v.get(j);
                for (int k = m.getAtomCount() - 1; k >= 0; k--)
                {
                    MolAtom a = m.getAtom(k);
                    double xy = alongX ? a.getX() : a.getY();
                    // The first atom seeds both min and max, so all-negative or all-positive
                    // coordinates are handled.
                    if (n++ == 0)
                        max = min = xy;
                    if (xy > max)
                        max = xy;
                    if (xy < min)
                        min = xy;
                }
            }
        }
        return max - min;
    }

    private double calcXSize(int type)
    {
        return calcSize(type, true);
    }

    private double calcYSize(int type)
    {
        return calcSize(type, false);
    }

    private double defval(int type, double sign)
    {
        // Projection used when the type has no components. Products give 1, agents give 1 for a
        // maximum (sign 1) and 0 for a minimum, reactants give 0. An absent type is thus treated
        // as sitting at the matching end of the reference segment.
        double res = 0.0;
        if (type == PRODUCTS)
            res = 1.0;
        else if (type == AGENTS && sign == 1.0)
            res = 1.0;
        return res;
    }
    
    private double calcUMaxOrMin(DPoint3 o1, DPoint3 o2, int type, double sign)
    {
        if (strucVectors == null)
            return defval(type, sign);
        List v = strucVectors[type];
        if (v == null || v.size() == 0)
            return defval(type, sign);
        // Dividing by the squared length, not the length, puts o1 at 0 and o2 at 1. A zero-length
        // segment returns 0.
        double dx = o2.x - o1.x;
        double dy = o2.y - o1.y;
        double dz = o2.z - o1.z;
        double d = (dx * dx + dy * dy + dz * dz);
        if (d == 0)
            return 0;
        double fx = dx / d;
        double fy = dy / d;
        double fz = dz / d;
        double umax = 0;
        int n = 0;
        for (int j = v.size() - 1; j >= 0; j--)
        {
            Molecule m = (Molecule) v.get(j);
            for (int k = m.getAtomCount() - 1; k >= 0; k--)
            {
                MolAtom a = m.getAtom(k);
                // Negating the projections when sign is -1 turns the maximum search into a minimum
                // search; the result is negated back below. Projections 0.2 and 0.7 with sign -1
                // give -0.2 as the largest, then 0.2, the minimum.
                double u = sign * (fx * (a.getX() - o1.x) + 
                        fy * (a.getY() - o1.y) + fz * (a.getZ() - o1.z));
                // The first atom always seeds the running value. If the components have no atoms,
                // the result stays 0.
                if (n++ == 0 || u > umax)
                    umax = u;
            }
        }
        umax *= sign;
        return umax;
    }
    
    private void recalcReactionEdgePoints()
    {
        double dx = 0;
        double dy = 0;
        double u1 = 0;
        double u2 = 1;
        DPoint3 o1 = calcCenter(REACTANTS);
        DPoint3 o2 = calcCenter(PRODUCTS);
        DPoint3 o3 = calcCenter(AGENTS);

        if (o1 == null && o2 == null)
        {
            if (o3 == null)
            {
                // With no components at all the arrow spans the fallback points on the x axis.
                o1 = new DPoint3(-ODIST, 0, 0);
                o2 = new DPoint3(ODIST, 0, 0);
            }
            else
            {
                dx = calcXSize(AGENTS);
                dy = calcYSize(AGENTS);
                // With agents only, the reference points lie 0.7 of the agents' width to each
                // side, both lowered by 0.7 of their height.
                o1 = new DPoint3(o3.x - 0.7 * dx, o3.y - 0.7 * dy, o3.z);
                o2 = new DPoint3(o3.x + 0.7 * dx, o3.y - 0.7 * dy, o3.z);
            }
        }
        else if (o1 == null)
        {
            if (o3 == null)
            {
                // Without reactants, o1 is placed 2*dx left of the products' center, where dx is
                // the products' width or the distance from the agents' center to the products'
                // center.
                dx = calcXSize(PRODUCTS);
            }
            else
            {
                dx = o2.x - o3.x;
            }
            o1 = new DPoint3(o2.x - 2 * dx, o2.y, o2.z);
        }
        else if (o2 == null)
        {
            if (o3 == null)
            {
                // Mirrors the previous case: without products, o2 is placed 2*dx right of the
                // reactants' center.
                dx = calcXSize(REACTANTS);
            }
            else
            {
                dx = o3.x - o1.x;
            }
            o2 = new DPoint3(o1.x + 2 * dx, o1.y, o1.z);
        }

        double urmax = calcUMaxOrMin(o1, o2, REACTANTS, 1.0);
        double upmin = calcUMaxOrMin(o1, o2, PRODUCTS, -1.0);
        double uamin = calcUMaxOrMin(o1, o2, AGENTS, -1.0);
        double uamax = calcUMaxOrMin(o1, o2, AGENTS, 1.0);

        // Ensures urmax <= upmin, so the arrow runs from the reactant side to the product side
        // even when the extents overlap or the order is reversed.
        if (upmin < urmax) // swap
        {
            double min = urmax;
            double max = upmin;
            upmin = min;
            urmax = max;
        }

        if (o3 == null)
        {
            // Without agents the arrow takes the middle half of the gap. With urmax 0.2 and upmin
            // 1.0, u1 = 0.4 and u2 = 0.8.
            u1 = 0.75 * urmax + 0.25 * upmin;
            u2 = 0.25 * urmax + 0.75 * upmin;
        }
        else
        {
            // With agents, each end sits halfway across its gap. With urmax 0.3 and uamin 0.5, u1
            // = 0.4.
            u1 = 0.5 * (urmax + uamin);
            u2 = 0.5 * (uamax + upmin);
        }
        // Linear interpolation from o1 to o2 at parameters u1 and u2.
        reactantsEdgePoint.x = o1.x + (o2.x - o1.x) * u1;
        reactantsEdgePoint.y = o1.y + (o2.y - o1.y) * u1;
        reactantsEdgePoint.z = o1.z + (o2.z - o1.z) * u1;
        productsEdgePoint.x = o1.x + (o2.x - o1.x) * u2;
        productsEdgePoint.y = o1.y + (o2.y - o1.y) * u2;
        productsEdgePoint.z = o1.z + (o2.z - o1.z) * u2;

        // Centers are rebuilt here so getCenter shares the edge-point stamp.
        recalcComponentCenters();
        // Stamped last, after both edge points and centers are consistent.
        reactionEdgePointsGrinvCC = grinvCC;
    }

    private void recalcComponentCenters()
    {
        // Uses unmasked indices, so each row has exactly the component count of its type.
        componentCenters = new DPoint3[TYPE_COUNT][];
        for (int i = 0; i < componentCenters.length; i++)
        {
            int n = getComponentCount(i);
            DPoint3[] centers = new DPoint3[n];
            componentCenters[i] = centers;
            for (int j = 0; j < centers.length; j++)
            {
                centers[j] = getComponent(i, j).calcCenter();
            }
        }
    }

    private DPoint3 getReactantsEdge()
    {
        // Recomputes when stale and returns a copy, so callers cannot move the cached point.
        if (grinvCC != reactionEdgePointsGrinvCC)
            recalcReactionEdgePoints();
        return new DPoint3(reactantsEdgePoint);
    }

    private DPoint3 getProductsEdge()
    {
        // Same staleness check and copy as getReactantsEdge.
        if (grinvCC != reactionEdgePointsGrinvCC)
            recalcReactionEdgePoints();
        return new DPoint3(productsEdgePoint);
    }
    
   
    /**
     * Determines the position of a point in space along the arrow.
     * The position is the projection of the vector from the arrow start
     * to the point onto the arrow vector, in units of the arrow length.
     * 
     * @param x
     *            the first dimension of the point tested
     * @param y
     *            the second dimension of the point tested
     * @param z
     *            the third dimension of the point tested
     * @param arrow
     *            the start and end points of the arrow
     * @return 0 at the arrow start, 1 at the arrow end; 0 for a zero-length
     *         arrow
     */
    public static double determineArrowDistance(double x, double y, double z, DPoint3[] arrow)
    {
        // With an arrow from (0,0,0) to (4,0,0), the point (6,1,0) gives d = 16, ex = 0.25 and a
        // result of 1.5; the sideways offset does not count.
        double dx = arrow[1].x - arrow[0].x;
        double dy = arrow[1].y - arrow[0].y;
        double dz = arrow[1].z - arrow[0].z;
        double d = dx * dx + dy * dy + dz * dz;
        if (d == 0)
            return 0;
        double ex = dx / d;
        double ey = dy / d;
        double ez = dz / d;
        return ex * (x - arrow[0].x) + ey * (y - arrow[0].y) + ez * (z - arrow[0].z);
    }    
    
    
    private static int determineType(double x, double y, double z, DPoint3[] arrow)
    {
        double u = determineArrowDistance(x, y, z, arrow);
        // The bounds decide ties: exactly 0 is a reactant and exactly 1 a product.
        if (u <= 0)
            return REACTANTS;
        if (u < 1)
            return AGENTS;
        return PRODUCTS;
    }

    public int determineType(double x, double y, double z)
    {
        // Uses the stored arrow points, or the geometry-derived edges when none are stored.
        DPoint3[] arrow = getReactionArrow();
        return determineType(x, y, z, arrow);
    }

    private int determineType(Molecule g)
    {
        // A component already in a list keeps that list's type, whatever its position. Only a
        // component found in no list is classified by its center.
        if (strucVectors != null)
        {
            for (int i = 0; i < strucVectors.length; i++)
            {
                List v = strucVectors[i];
                if (v == null)
                    continue;
                for (int j = v.size() - 1; j >= 0; j--)
                {
                    if (v.get(j) == g)
                        return i;
                }
            }
        }
        DPoint3 p = g.calcCenter();
        return determineType(p.x, p.y, p.z);
    }

    private void addComponent(Molecule m, DPoint3[] arrow)
            throws IllegalArgumentException
    {
        // Classifies against the supplied arrow rather than the stored one, which matters while a
        // reaction is still being built.
        DPoint3 p = m.calcCenter();
        int type = determineType(p.x, p.y, p.z, arrow);
        addComponent(m, type);
    }

    /**
     * Adds a component to this reaction.<br> If the structure is connected to
     * an existing component of the given type, it is fused into that
     * component.
     *
     * @param m the molecular structure to be added;
     * @param type the index of the type to add to, see {@link #TYPE_COUNT}
     * @throws IllegalArgumentException if the molecule cannot be a reaction
     *         component
     */
    public void addComponent(Molecule m, int type) 
            throws IllegalArgumentException
    {
        addComponent(m, type, false);
    }
    
    /**
     * Adds a component to this reaction or fuses it into one of its components.
     * <br>If the structure is connected to an existing component of the given
     * type, it is fused into that component unless <code>beNew</code> is set;
     * its atoms and bonds are removed from all other components.
     * 
     * @param beNew whether the structure should be added as a new component
     *        instead of being fused into an existing one
     */
    public void addComponent(Molecule m, int type, boolean beNew)
        throws IllegalArgumentException
    {
        // Ownership is set before any search, so the added structure shares this reaction's super
        // graph, parent link and location.
        if (!m.canBeReactionComponent())
            throw new IllegalArgumentException("Addition of " + m
                    + " to a reaction is illegal.");
        m.superGraph = superGraph;
        m.parentGraph = this;
        m.setLocation(getLocation());
        if (strucVectors == null)
            strucVectors = new ArrayList[TYPE_COUNT];
        // The type is not masked here, so it must be 0, 1 or 2.
        List v = strucVectors[type];
        if (v == null)
            strucVectors[type] = v = new ArrayList();
        // Only components of the requested type are searched for a shared or bonded atom.
        Molecule g = whichComponentShouldContain(m, type);
        if (g != null)
        {
            // With beNew the structure's atoms are stripped from every component, including the
            // one it touches, and the structure is then added separately.
            if (beNew)
                g = null;// the structure will be added as a new component
            for (int i = 0; i < strucVectors.length; i++)
            {
                List vv = strucVectors[i];
                if (vv == null)
                    continue;
                for (int j = vv.size() - 1; j >= 0; j--)
                {
                    CGraph gg = (CGraph) vv.get(j);
                    if (gg != g)
                    {
                        // Edges go before nodes, so no component keeps a bond to an atom it no
                        // longer holds.
                        for (int k = m.getEdgeCount() - 1; k >= 0; k--)
                        {
                            CEdge edge = m.getEdge(k);
                            gg.removeEdge(edge, 0);
                        }
                        for (int k = m.getNodeCount() - 1; k >= 0; k--)
                        {
                            CNode node = m.getNode(k);
                            gg.removeNode(node, 0);
                        }
                        // Checks again that the element is still at j, since the removals above
                        // may have changed the list.
                        if (gg.isEmpty() && j < vv.size() && gg == vv.get(j))
                            vv.remove(j);
                    }
                }
            }
        }
        if (g == null)
        {
            // Every node and edge is re-parented to the new component and re-indexed to its
            // position, which keeps the component's internal indices in step.
            for (int i = m.getNodeCount() - 1; i >= 0; i--)
            {
                CNode node = m.getNode(i);
                node.parentGraph = m;
                node.index = i;
            }
            for (int i = m.getEdgeCount() - 1; i >= 0; i--)
            {
                CEdge edge = m.getEdge(i);
                edge.setParent(m);
                edge.setIndex(i);
            }
            v.add(m);
        }
        else
        {
            // The structure is merged into the touching component instead of forming its own.
            g.fuse(m);
        }
        // Sgroups of the added structure are taken over, and the connection table is reset because
        // the atom set changed.
        addSgroupsOf(m);
        resetCtab();
    }

    public Molecule removeComponent(int flags, int i)
    {
        // The list entry is removed before the parent link is cleared, and the detached component
        // is returned to the caller.
        Molecule m = getComponent(flags, i);
        strucVectors[flags & TYPE_MASK].remove(i);
        m.parentGraph = null;
        for (int j = m.getAtomCount() - 1; j >= 0; j--)
        {
            removeNode(m.getAtom(j));
        }
        return m;
    }

    public void clearForImport(String fmt)
    {
        super.clearForImport(fmt);
        // The lists stay allocated but are emptied. The caches and stamps below go back to their
        // initial values, and the arrow falls back to the geometry.
        if (strucVectors != null)
        {
            for (int t = 0; t < strucVectors.length; t++)
            {
                List v = strucVectors[t];
                if (v != null)
                    v.clear();
            }
        }
        reactantsEdgePoint.x = 0;
        reactantsEdgePoint.y = 0;
        reactantsEdgePoint.z = 0;
        productsEdgePoint.x = 0;
        productsEdgePoint.y = 0;
        productsEdgePoint.z = 0;
        componentCenters = null;
        reactionEdgePointsGrinvCC = -1;
        reactionCompleteGrinvCC = -1;
        arrowPoints = null;
        arrowType = 0;
    }

    public void setDim(int d)
    {
        // The low two bits of flags hold the dimension. Flags 0b1101 with d = 2 become 0b1110.
        // Every component gets the same dimension.
        flags = (flags & ~3) | (d & 3);
        for (int i = 0; i < TYPE_COUNT; i++)
        {
            for (int j = 0; j < getComponentCount(i); j++)
            {
                getComponent(i, j).setDim(d);
            }
        }
    }

    public void setAbsStereo(boolean absStereo)
    {
        // Applied to the reaction first and then to every component, so all of them agree.
        super.setAbsStereo(absStereo);
        for (int i = 0; i < TYPE_COUNT; i++)
        {
            for (int j = 0; j < getComponentCount(i); j++)
            {
                getComponent(i, j).setAbsStereo(absStereo);
            }
        }
    }

    public Vector getNodeVector()
    {
        // Node, edge and table queries go to the union view of all components, so the reaction
        // itself stores no atoms.
        return getGraphUnion().getNodeVector();
    }

    public Vector getEdgeVector()
    {
        return getGraphUnion().getEdgeVector();
    }

    public int getNodeCount()
    {
        return getGraphUnion().getNodeCount();
    }

    public CNode getNode(int i)
    {
        return getGraphUnion().getNode(i);
    }

    public void setNode(int index, CNode node)
    {
        // Maps a reaction-wide index onto a component by subtracting node counts, walking type by
        // type. With a 5-node reactant and a 3-node product, index 6 becomes node 1 of the
        // product.
        int i = index;
        for (int j = 0; j < TYPE_COUNT; j++)
        {
            int n = getComponentCount(j);
            for (int k = 0; k < n; k++)
            {
                Molecule m = getComponent(j, k);
                int na = m.getNodeCount();
                if (i < na)
                {
                    m.setNode(i, node);
                    return;
                }
                i -= na;
            }
        }
        // Reached only when the index is at least the total node count.
        throw new ArrayIndexOutOfBoundsException("Invalid node index "
                + index);
    }

    public int[][] getCtab()
    {
        return getGraphUnion().getCtab();
    }

    public int[][] getBtab()
    {
        return getGraphUnion().getBtab();
    }

    public int[][] createCHtab()
    {
        return getGraphUnion().createCHtab();
    }

    public int[][] createBHtab()
    {
        return getGraphUnion().createBHtab();
    }

    public int getGrinv(int[] gi)
    {
        return getGraphUnion().getGrinv(gi);
    }

    protected int[] getGrinv()
    {
        return getGraphUnion().getGrinv();
    }

    public boolean contains(Object o)
    {
        // Any component that contains o makes the result true.
        for (int i = 0; i < TYPE_COUNT; i++)
        {
            int n = getComponentCount(i);
            for (int j = 0; j < n; j++)
            {
                Molecule m = getComponent(i, j);
                if (m.contains(o))
                    return true;
            }
        }
        return false;
    }

    public boolean hasAtomSet()
    {
        for (int i = 0; i < TYPE_COUNT; i++)
        {
            for (int j = 0; j < getComponentCount(i); j++)
            {
                if (getComponent(i, j).hasAtomSet())
                    return true;
            }
        }
        return false;
    }

    public boolean hasBondSet()
    {
        for (int i = 0; i < TYPE_COUNT; i++)
        {
            for (int j = 0; j < getComponentCount(i); j++)
            {
                if (getComponent(i, j).hasBondSet())
                    return true;
            }
        }
        return false;
    }

    public int indexOf(CNode node)
    {
        // The index is the sum of node counts of all earlier components plus the node's own index
        // in its parent. With reactants of 4 and 3 nodes, node 2 of the second one gives 6.
        int k = 0;
        CGraph p = node.getParent();
        for (int i = 0; i < TYPE_COUNT; i++)
        {
            int n = getComponentCount(i);
            for (int j = 0; j < n; j++)
            {
                Molecule m = getComponent(i, j);
                if (m == p)
                {
                    int l = m.indexOf(node);
                    // -1 when the parent component does not hold the node. The method also returns
                    // -1 when the node's parent is none of the components.
                    return l >= 0 ? k + l : -1;
                }
                k += m.getNodeCount();
            }
        }
        return -1;
    }

    public int indexOf(CEdge edge)
    {
        int k = 0;
        CGraph p = edge.getParent();
        for (int i = 0; i < TYPE_COUNT; i++)
        {
            for (int j = 0; j < getComponentCount(i); j++)
            {
                Molecule m = getComponent(i, j);
                if (m == p)
                {
                    int l = m.indexOf(edge);
                    return l >= 0 ? k + l : -1;
                }
                k += m.getEdgeCount();
            }
        }
        return -1;
    }

    public void add(CNode node)
    {
        // A node bonded to an existing component joins it. Otherwise a new component is made,
        // classified by the atom's position, and registered before the node is added.
        Molecule g = whichComponentShouldContain(node);
        if (g == null)
        { // We must create a new fragment
            g = new Molecule(this, 32, 32);
            // The cast requires the node to be a MolAtom.
            MolAtom a = (MolAtom) node;
            int type = determineType(a.getX(), a.getY(), a.getZ());
            addComponent(g, type);
        }
        g.add(node);
    }

    public int getEdgeCount()
    {
        return getGraphUnion().getEdgeCount();
    }

    public CEdge getEdge(int i)
    {
        return getGraphUnion().getEdge(i);
    }

    public void setEdge(int index, CEdge edge)
    {
        // Same index mapping as setNode, but over edge counts.
        int i = index;
        for (int j = 0; j < TYPE_COUNT; j++)
        {
            int n = getComponentCount(j);
            for (int k = 0; k < n; k++)
            {
                Molecule m = getComponent(j, k);
                int nb = m.getEdgeCount();
                if (i < nb)
                {
                    m.setEdge(i, edge);
                    return;
                }
                i -= nb;
            }
        }
        throw new ArrayIndexOutOfBoundsException("Invalid edge index "
                + index);
    }

    public void replaceEdge(CEdge olde, CEdge newe)
    {
        // Every component gets the call, so whichever holds olde performs the replacement.
        for (int j = 0; j < TYPE_COUNT; j++)
        {
            int n = getComponentCount(j);
            for (int k = 0; k < n; k++)
            {
                Molecule m = getComponent(j, k);
                m.replaceEdge(olde, newe);
            }
        }
    }


    
    public void add(CEdge e)
    {
        // Both end atoms are looked up separately, because a new bond can join two components.
        MolAtom a1 = (MolAtom) e.getNode1();
        MolAtom a2 = (MolAtom) e.getNode2();
        Molecule g1 = whichComponentContains(a1);
        Molecule g2 = whichComponentContains(a2);
        if (g1 != null && g2 != null && g1 != g2)
        {
            // Bonding two components merges the second into the first. The second is then dropped
            // from every list, so it no longer counts as a component.
            g1.fuse0(g2);
            g1.add(e);
            if (strucVectors != null)
            {
                for (int i = 0; i < strucVectors.length; i++)
                {
                    if (strucVectors[i] != null)
                        strucVectors[i].remove(g2);
                }
            }
        }
        else
        {
            // If only one end has a component, the bond goes there. If neither has one, the bond
            // is added nowhere.
            CGraph g = g1 != null ? g1 : g2;
            if (g != null)
                g.add(e);
        }
    }
    /**
     * Returns the single component if the reaction has exactly one component
     * (either reactant, product or agent). Otherwise the method returns
     * itself.
     * 
     * @return Molecule the single component if possible, or otherwise
     *         itself.
     */
    public Molecule simplifyIncompleteReactionToMolecule()
    {
        // One reactant and nothing else returns that reactant. One reactant and one product
        // returns the reaction, because the total is 2 even though m was set.
        Molecule m = null;
        int ntot = 0;
        for (int i = 0; i < TYPE_COUNT; i++)
        {
            int n = getComponentCount(i);
            if (n == 1)
                m = getComponent(i, 0);
            ntot += n;
        }
        return ntot == 1 ? m : this; // if the reaction does not have exactly
                                     // one component, return itself
    }

    public void removeNode(CNode node, int cleanupFlags)
    {
        if (strucVectors != null)
        {
            for (int j = 0; j < strucVectors.length; j++)
            {
                List v = strucVectors[j];
                if (v == null)
                    continue;
                for (int k = v.size() - 1; k >= 0; k--)
                {
                    MoleculeGraph m = (MoleculeGraph) v.get(k);
                    // Every component is asked to remove the node, from the last list position to
                    // the first.
                    m.removeNode(node, cleanupFlags);
                    // If the call changed the list at position k, the walk stops, because later
                    // positions can no longer be trusted.
                    if (k >= v.size() || m != v.get(k))
                    {
                        resetCtab();
                        return;
                    }
                    // With bit 0x20 a component is dropped only when it has no nodes and no
                    // properties. Otherwise it is dropped when isEmpty reports true.
                    if ((cleanupFlags & 0x20) != 0)
                    {
                        if (m.getNodeCount() == 0
                                && m.properties().size() == 0)
                        {
                            v.remove(k);
                        }
                    }
                    else if (m.isEmpty())
                        v.remove(k);
                    resetCtab();
                }
            }
        }
    }

    public void removeNode(int index, int cleanupFlags)
    {
        // Finds the owning component by subtracting node counts, as setNode does, then removes by
        // local index.
        int i = index;
        for (int j = 0; j < TYPE_COUNT; j++)
        {
            int n = getComponentCount(j);
            List v = strucVectors[j];
            for (int k = 0; k < n; k++)
            {
                Molecule m = getComponent(j, k);
                int na = m.getNodeCount();
                if (i < na)
                {
                    m.removeNode(i, cleanupFlags);
                    // Cleanup applies only when the component is still at position k after the
                    // removal.
                    if (k < v.size() && m == v.get(k))
                    {
                        if ((cleanupFlags & 0x20) != 0)
                        {
                            if (m.getNodeCount() == 0
                                    && m.properties().size() == 0)
                            {
                                v.remove(k);
                            }
                        }
                        else if (m.isEmpty())
                            v.remove(k);
                    }
                    resetCtab();
                    return;
                }
                i -= na;
            }
        }
        throw new ArrayIndexOutOfBoundsException("Invalid node index "
                + index);
    }

    protected void removeEdge(CEdge edge, int cleanupFlags)
    {
        if (strucVectors != null)
        {
            for (int j = 0; j < strucVectors.length; j++)
            {
                List v = strucVectors[j];
                if (v == null)
                    continue;
                // Every component is asked, and the connection table is reset after each call.
                for (int k = 0; k < v.size(); k++)
                {
                    CGraph m = (CGraph) v.get(k);
                    m.removeEdge(edge, cleanupFlags);
                    resetCtab();
                }
            }
        }
    }

    protected void removeEdge(int index, int cleanupFlags)
    {
        // Maps the index through edge counts and removes from the single owning component.
        int i = index;
        for (int j = 0; j < TYPE_COUNT; j++)
        {
            int n = getComponentCount(j);
            for (int k = 0; k < n; k++)
            {
                Molecule m = getComponent(j, k);
                int nb = m.getEdgeCount();
                if (i < nb)
                {
                    m.removeEdge(i, cleanupFlags);
                    resetCtab();
                    return;
                }
                i -= nb;
            }
        }
        throw new ArrayIndexOutOfBoundsException("Invalid edge index "
                + index);
    }

    public void removeAllEdges()
    {
        if (strucVectors != null)
        {
            for (int i = 0; i < strucVectors.length; i++)
            {
                List v = strucVectors[i];
                if (v == null)
                    continue;
                // Only bonds are cleared; the components stay in their lists even when they become
                // bondless.
                for (int j = 0; j < v.size(); j++)
                {
                    CGraph m = (CGraph) v.get(j);
                    m.removeAllEdges();
                }
            }
        }
    }

    public void removeAll()
    {
        // After the inherited clear, every component is emptied and the lists are cleared but kept
        // allocated.
        super.removeAll();
        if (strucVectors != null)
        {
            for (int i = 0; i < strucVectors.length; i++)
            {
                List v = strucVectors[i];
                if (v == null)
                    continue;
                for (int j = 0; j < v.size(); j++)
                {
                    CGraph m = (CGraph) v.get(j);
                    m.removeAll();
                }
                v.clear();
            }
        }
    }

    protected boolean isRealNodeParent()
    {
        return false;
    }

    public void regenEdges()
    {
        // The call is forwarded to every component.
        if (strucVectors != null)
        {
            for (int i = 0; i < strucVectors.length; i++)
            {
                List v = strucVectors[i];
                if (v == null)
                    continue;
                for (int j = 0; j < v.size(); j++)
                {
                    CGraph m = (CGraph) v.get(j);
                    m.regenEdges();
                }
            }
        }
    }

    public void sortEdgesAccordingTo(CEdge[] order)
    {
        // The same order array is given to every component.
        if (strucVectors != null)
        {
            for (int i = 0; i < strucVectors.length; i++)
            {
                List v = strucVectors[i];
                if (v == null)
                    continue;
                for (int j = 0; j < v.size(); j++)
                {
                    CGraph m = (CGraph) v.get(j);
                    m.sortEdgesAccordingTo(order);
                }
            }
        }
    }

    public void setLocation(DPoint3 p)
    {
        // Components share the reaction's location, as addComponent also sets.
        super.setLocation(p);
        if (strucVectors != null)
        {
            for (int i = 0; i < strucVectors.length; i++)
            {
                List v = strucVectors[i];
                if (v == null)
                    continue;
                for (int j = 0; j < v.size(); j++)
                {
                    Molecule m = (Molecule) v.get(j);
                    m.setLocation(p);
                }
            }
        }
    }

    public void mergeNodes(CNode that, CNode node)
    {
        // One of the two nodes must belong to a component; the lookup result is used without a
        // null check.
        Molecule g = whichComponentContains(that);
        if (g == null)
            g = whichComponentContains(node);
        g.mergeNodes(that, node);
        if (that != node)
        {
            removeNode(node);
            // The type is read before fixComponent, so the rebuilt component keeps the type of the
            // one it replaces.
            int type = determineType(g);
            // 1. rebuild the component containing the merged node
            SelectionMolecule umol = new SelectionMolecule();
            // All bonds are saved before fixComponent, because its removals can detach bonds that
            // must be put back afterwards.
            fillSelectionMolecule(umol);
            fixComponent(that, type);
            // fixComponent replaces the component, so it must be looked up again.
            g = whichComponentContains(that);// the component may have changed
            // 2. restore bonds of the merged component that got lost
            for (int i = 0; i < umol.getBondCount(); i++)
            {
                MolBond b = umol.getBond(i);
                MolAtom a1 = b.getAtom1();
                MolAtom a2 = b.getAtom2();
                // Restores a saved bond that touches the rebuilt component but is missing from it.
                if ((g.contains(a1) || g.contains(a2)) && !g.contains(b))
                    g.add(b);
            }
            fixOrder(type);// sort the components along the reaction arrow
        }
    }

    public void fuse(CGraph graph)
    {
        // The argument is flattened to its union first, so a nested structure is fused as one
        // graph.
        MoleculeGraph m = ((MoleculeGraph) graph).getGraphUnion();
        fuse0(m);
    }

    protected void fuse0(CGraph graph)
    {
        // An empty graph changes nothing, not even the ordering.
        if (graph.isEmpty())
            return;
        if (graph instanceof MoleculeGraph)
            updateDim((MoleculeGraph) graph);
        int type = -1;
        Molecule g = whichComponentShouldContain(graph);
        if (g == null)
        {
            // Nothing touches the graph, so it becomes a new component classified by its center.
            // The counter bump marks the change in the component set.
            g = new Molecule(this, graph.getNodeCount(), graph.getEdgeCount());
            DPoint3 p = ((MoleculeGraph) graph).calcCenter();
            type = determineType(p.x, p.y, p.z);
            g.fuse0(graph);
            if (strucVectors == null)
                strucVectors = new ArrayList[TYPE_COUNT];
            List v = strucVectors[type];
            if (v == null)
                strucVectors[type] = v = new ArrayList();
            v.add(g);
            grinvCC++;// the set of components has changed
        }
        else
        {
            // The graph joined an existing component. Its fragment is re-extracted from the first
            // node, since the fusion can bridge atoms.
            g.fuse0(graph);
            type = determineType(g);
            fixComponent(g.getNode(0), type);// the component may have grown
        }
        // The list of the affected type is re-sorted along the arrow.
        fixOrder(type);// sort the components along the reaction arrow
        if (graph instanceof Molecule)
        {
            addSgroupsOf((Molecule) graph);
        }
    }

    public void setSgroupParent(MolAtom a, Sgroup sg, boolean set)
    {
        // The Sgroup change goes to the component holding the atom, which must exist; otherwise
        // IllegalArgumentException is thrown.
        Molecule m = whichComponentContains(a);
        if (m == null)
        {
            throw new IllegalArgumentException("Neither reactants, "
                    + "nor products or agents contain atom " + a);
        }
        m.setSgroupParent(a, sg, set);
    }

    public void clonecopy(CGraph g)
    {
        if (g instanceof RxnMolecule)
        {
            RxnMolecule rmol = (RxnMolecule) g;
            // Sgroups are not copied with the base state. They are rebuilt below from the cloned
            // components through addSgroupClones.
            super.clonecopyWithoutSgroups(rmol);
            rmol.removeAllSgroups();
            rmol.reactantsEdgePoint = new DPoint3(reactantsEdgePoint);
            rmol.productsEdgePoint = new DPoint3(productsEdgePoint);
            rmol.reactionEdgePointsGrinvCC = reactionEdgePointsGrinvCC;
            rmol.reactionCompleteGrinvCC = reactionCompleteGrinvCC;
            // Centers are not copied, so the clone recomputes them on its next request.
            rmol.componentCenters = null;
            DPoint3[] p = arrowPoints;
            if (p == null)
                rmol.arrowPoints = null;
            else
            {
                // Arrow points are copied into new objects, but the polyline reference below is
                // shared with the clone.
                rmol.arrowPoints = new DPoint3[2];
                rmol.arrowPoints[0] = new DPoint3(p[0]);
                rmol.arrowPoints[1] = new DPoint3(p[1]);
            }
            rmol.arrowType = arrowType;
            rmol.itsArrow = itsArrow;
            if (strucVectors == null)
            {
                rmol.strucVectors = null;
            }
            else
            {
                rmol.strucVectors = new ArrayList[TYPE_COUNT];
                for (int i = 0; i < strucVectors.length; i++)
                {
                    List v = strucVectors[i];
                    if (v == null)
                        rmol.strucVectors[i] = null;
                    else
                    {
                        List gv = rmol.strucVectors[i];
                        if (gv == null)
                            rmol.strucVectors[i] = gv = new ArrayList();
                        else
                            gv.clear();
                        for (int j = 0; j < v.size(); j++)
                        {
                            Molecule m = (Molecule) v.get(j);
                            // Each component is cloned and re-parented to the copy, so edits to
                            // the copy do not reach this reaction's components.
                            Molecule gm = m.cloneMolecule();
                            gm.superGraph = rmol.superGraph;
                            gm.parentGraph = rmol;
                            gv.add(gm);
                            rmol.addSgroupClones(this, m, gm);
                        }
                    }
                }
            }
        }
        else
        {
            super.clonecopy(g);
        }
    }

    public void clonelesscopy(CGraph g)
    {
        super.clonelesscopy(g);
        if (g instanceof RxnMolecule)
        {
            RxnMolecule rmol = (RxnMolecule) g;
            rmol.reactantsEdgePoint = new DPoint3(reactantsEdgePoint);
            rmol.productsEdgePoint = new DPoint3(productsEdgePoint);
            rmol.reactionEdgePointsGrinvCC = reactionEdgePointsGrinvCC;
            rmol.reactionCompleteGrinvCC = reactionCompleteGrinvCC;
            rmol.componentCenters = null;
            // Unlike clonecopy, the arrow points array is shared rather than copied.
            rmol.arrowPoints = arrowPoints;
            rmol.arrowType = arrowType;
            rmol.itsArrow = itsArrow;
            if (strucVectors == null)
            {
                rmol.strucVectors = null;
            }
            else
            {
                if (rmol.strucVectors == null)
                    rmol.strucVectors = new ArrayList[TYPE_COUNT];
                for (int i = 0; i < strucVectors.length; i++)
                {
                    List v = strucVectors[i];
                    if (v == null)
                        rmol.strucVectors[i] = null;
                    else
                    {
                        List gv = rmol.strucVectors[i];
                        if (gv == null)
                            rmol.strucVectors[i] = gv = new ArrayList();
                        else
                            gv.clear();
                        for (int j = 0; j < v.size(); j++)
                        {
                            CGraph m = (CGraph) v.get(j);
                            // Components are copied through newInstance and clonelesscopy, not
                            // cloneMolecule.
                            CGraph gm = m.newInstance();
                            m.clonelesscopy(gm);
                            gm.superGraph = rmol.superGraph;
                            gm.parentGraph = rmol;
                            gv.add(gm);
                        }
                    }
                }
            }
        }
    }

    public Molecule cloneMolecule()
    {
        RxnMolecule m = new RxnMolecule();
        // clonecopy fills a new empty reaction with cloned components.
        clonecopy(m);
        return m;
    }

    public CGraph newInstance()
    {
        // Creates an empty reaction that takes over this one's arrow through makeItSimilar.
        RxnMolecule m = new RxnMolecule();
        makeItSimilar(m);
        return m;
    }

    protected void makeItSimilar(CGraph g)
    {
        super.makeItSimilar(g);
        if (g instanceof RxnMolecule)
        {
            ((RxnMolecule) g).setReactionArrow(getReactionArrow());
        }
    }

    private boolean fixComponent(CNode node, int type)
    {
        // Saves all atoms and bonds first, then extracts from them the connected fragment around
        // the node.
        SelectionMolecule umol = new SelectionMolecule();
        fillSelectionMolecule(umol);
        int nodeIndex = umol.indexOf(node);
        if (nodeIndex >= 0)
        {
            // Initial capacities are capped at 32; the fragment may hold more.
            Molecule frag =
                    new Molecule(this, Math.min(umol.getAtomCount(), 32), Math
                            .min(umol.getBondCount(), 32));
            frag.setDim(getDim());
            umol.findFrag(nodeIndex, frag);
            // now we found the fragment that involves node
            // now lets remove this fragment from this
            for (int i = frag.getNodeCount() - 1; i >= 0; i--)
                removeNode(frag.getNode(i), 32);
            for (int i = frag.getEdgeCount() - 1; i >= 0; i--)
                removeEdge(frag.getEdge(i), 32);
            // remove the emptied components
            for (int i = 0; i < strucVectors.length; i++)
            {
                List v = strucVectors[i];
                if (v != null)
                {
                    for (int j = v.size() - 1; j >= 0; j--)
                    {
                        MoleculeGraph g = (MoleculeGraph) v.get(j);
                        if (g.getAtomCount() == 0 && g.getBondCount() == 0)
                        {
                            // moving properties from the emptied component
                            // to the fragment
                            MPropertyContainer p = g.properties();
                            for (int k = 0; k < p.size(); k++)
                            {
                                String key = p.getKey(k);
                                frag.properties().set(key, p.get(key));
                            }
                            v.remove(j);
                        }
                    }
                }
            }
            // Sgroups of the fragment's atoms are re-parented before the fragment is registered as
            // a component of the type.
            reparentSgroups(frag);
            addComponent(frag, type);
            return true;
        }
        // false when the node belongs to no component, in which case nothing changes.
        return false;
    }

    public void splitDisconnectedComponent(long id)
    {
        // Decodes the ID into type and index, ignoring the RGROUPED bit.
        splitDisconnectedComponent(getComponentType(id),
                getComponentIndex(id));
    }

    public void splitDisconnectedComponent(int type, int index)
    {
        if (strucVectors == null || strucVectors[type] == null)
            return;
        CGraph m = getComponent(type, index);
        // Splits only when the component has more than one fragment. Each fragment becomes its own
        // component of the same type, and the list is then re-sorted.
        if (m.getFragCount() > 1)
        {
            removeComponent(type, index);
            CGraph[] frags = m.findFrags(m.getClass());
            for (int i = 0; i < frags.length; i++)
                addComponent((Molecule) frags[i], type);
            fixOrder(type);
        }
    }

    private void fixOrder(int type)
    {
        if (strucVectors == null || strucVectors[type] == null)
            return;
        // Makes sure arrow points exist before projecting, deriving them from geometry if needed.
        if (arrowPoints == null)
            arrowPoints = getReactionArrow0();
        List v = strucVectors[type];
        int n = v.size();
        double[] distances = new double[n];
        // Each component's center is projected onto the arrow, and the list is sorted by that
        // projection.
        for (int i = 0; i < n; i++)
        {
            Molecule structure = (Molecule) v.get(i);
            DPoint3 p = structure.calcCenter();
            distances[i] = determineArrowDistance(p.x, p.y, p.z, arrowPoints);
        }
        sortStructures(v, distances);
    }

    private static void sortStructures(List v, double[] distances)
    {
        int n = v.size();
        // Insertion sort by ascending distance, moving distances in parallel with the list. A new
        // element goes in front of earlier elements with an equal distance: [A:2, B:1, C:2]
        // becomes [B, C, A].
        for (int i = 1; i < n; i++)
        {
            Object structure = v.get(i);
            double u = distances[i];
            int t = 0;
            for (int j = i - 1; j >= 0; j--)
            {
                if (u > distances[j])
                {
                    t = j + 1;
                    break;
                }
            }
            for (int j = i; j > t; j--)
            {
                v.set(j, v.get(j - 1));
                distances[j] = distances[j - 1];
            }
            v.set(t, structure);
            distances[t] = u;
        }
    }

    public void transform(CTransform3D t, boolean incg)
    {
        // The reaction and every component are transformed before the arrow state, so all stay in
        // the same frame.
        super.transform(t, incg);
        for (int i = 0; i < TYPE_COUNT; i++)
        {
            for (int j = 0; j < getComponentCount(i); j++)
            {
                MoleculeGraph m = getComponent(i, j);
                m.transform(t, incg);
            }
        }
        transformReactionArrow(t);
    }

    protected void transformReactionArrow(CTransform3D t)
    {
        // Cached edge points and stored arrow points are transformed in place, and centers are
        // cleared for recomputation.
        t.transform(reactantsEdgePoint);
        t.transform(productsEdgePoint);
        componentCenters = null;
        if (arrowPoints != null)
        {
            for (int i = 0; i < arrowPoints.length; i++)
            {
                if (arrowPoints[i] != null)
                    t.transform(arrowPoints[i]);
            }
        }
    }

    private void addMolecule(Molecule mol, DPoint3[] arrow)
    {
        // Each disconnected fragment becomes its own component classified against the given arrow.
        // The whole set is then reclassified with that arrow and the current type.
        CGraph[] frags = mol.findFrags(mol.getClass());
        for (int i = 0; i < frags.length; i++)
        {
            Molecule frag = (Molecule) frags[i];
            addComponent(frag, arrow);
        }
        rebuildStructures0(arrow, arrowType);
    }

    private void addMolecule(Molecule mol)
    {
        // Uses the stored arrow, or the geometry-derived one when none is stored.
        addMolecule(mol, getReactionArrow());
    }

    public static RxnMolecule createReaction(Molecule mol, DPoint3[] arrow,
            int type)
    {
        RxnMolecule rxmol = new RxnMolecule();
        // Arrow and type are set before adding, so addMolecule rebuilds with the requested type.
        rxmol.setReactionArrow0(arrow);
        rxmol.setReactionArrowType(type);
        rxmol.addMolecule(mol, arrow);
        return rxmol;
    }

    public static RxnMolecule createReaction(MoleculeGraph mol, DPoint3[] pos)
    {
        RxnMolecule rxmol = new RxnMolecule();
        // No arrow is set beforehand. addMolecule classifies against pos and stores it as the
        // arrow, with the type left at 0.
        rxmol.addMolecule((Molecule) mol, pos);
        return rxmol;
    }

    public MoleculeGraph getGraphUnion()
    {
        return getGraphUnionAsSelection();
    }

    protected final int getSubGraphCount()
    {
        // Sums the sub-graph counts of all components; getSubGraphs uses the same order.
        int n = 0;
        for (int i = 0; i < TYPE_COUNT; i++)
        {
            for (int j = 0; j < getComponentCount(i); j++)
            {
                Molecule m = getComponent(i, j);
                n += m.getSubGraphCount();
            }
        }
        return n;
    }

    protected final void getSubGraphs(MoleculeGraph[] arr, int off)
    {
        // Each component writes at off and advances it by its own count, so arr must have
        // getSubGraphCount() free slots from off.
        for (int i = 0; i < TYPE_COUNT; i++)
        {
            for (int j = 0; j < getComponentCount(i); j++)
            {
                Molecule m = getComponent(i, j);
                m.getSubGraphs(arr, off);
                off += m.getSubGraphCount();
            }
        }
    }

    protected void fillSelectionMolecule(SelectionMolecule s)
    {
        // Adds every component, type by type, into the same selection.
        for (int i = 0; i < TYPE_COUNT; i++)
        {
            for (int j = 0; j < getComponentCount(i); j++)
            {
                Molecule m = getComponent(i, j);
                m.fillSelectionMolecule(s);
            }
        }
    }

    public int getStructureCount(int type)
    {
        return getComponentCount(type);
    }

    /**
     * Retrieves a structure of a given type within this reaction.
     *
     * @param flags the structure type
     * @param i the index of the structure
     */
    public Molecule getStructure(int flags, int i)
    {
        return getComponent(flags, i);
    }

    public void addStructure(Molecule m, int type)
    {
        addComponent(m, type);
    }

    public void addStructure(Molecule m, int type, boolean beNew)
    {
        addComponent(m, type, beNew);
    }

    public Molecule removeStructure(int flags, int i)
    {
        return removeComponent(flags, i);
    }

    public String toString()
    {
        // Two reactants, one agent and one product give "...[2>1>1]". Without agents the middle is
        // empty: "...[2>>1]".
        StringBuffer sb = new StringBuffer(super.toString());
        sb.append('[');
        sb.append(getStructureCount(REACTANTS));
        sb.append('>');
        int agents = getStructureCount(AGENTS);
        if (agents != 0)
            sb.append(agents);
        sb.append('>');
        sb.append(getStructureCount(PRODUCTS));
        sb.append(']');
        return sb.toString();
    }

    private void writeObject(ObjectOutputStream oos) throws IOException
    {
        // Stream layout: version byte, three counts each followed by that many components, both
        // edges (six doubles), the edge stamp, an arrow flag byte with six doubles when 1, then
        // reactionComplete, its stamp, arrowType and the arrow polyline. Any change must keep
        // readObject in step.
        oos.writeByte(2); // writes the version of the serial object
        // A missing array is written as three zero counts, the same as empty lists, so a read-back
        // leaves the array unallocated.
        if (strucVectors == null)
        {
            oos.writeInt(0);
            oos.writeInt(0);
            oos.writeInt(0);
        }
        else
        {
            for (int i = 0; i < TYPE_COUNT; i++)
            {
                List v = strucVectors[i];
                if (v == null)
                    oos.writeInt(0);
                else
                {
                    oos.writeInt(v.size());
                    for (int j = 0; j < v.size(); j++)
                    {
                        oos.writeObject(v.get(j));
                    }
                }
            }
        }
        oos.writeDouble(reactantsEdgePoint.x);
        oos.writeDouble(reactantsEdgePoint.y);
        oos.writeDouble(reactantsEdgePoint.z);
        oos.writeDouble(productsEdgePoint.x);
        oos.writeDouble(productsEdgePoint.y);
        oos.writeDouble(productsEdgePoint.z);
        oos.writeLong(reactionEdgePointsGrinvCC);
        // Arrow points are optional, so a flag byte of 0 or 1 says whether six doubles follow.
        if (arrowPoints == null)
            oos.writeByte(0);
        else
        {
            oos.writeByte(1);
            for (int i = 0; i < 2; i++)
            {
                oos.writeDouble(arrowPoints[i].x);
                oos.writeDouble(arrowPoints[i].y);
                oos.writeDouble(arrowPoints[i].z);
            }
        }
        byte b = reactionComplete ? (byte) 1 : 0;
        oos.writeByte(b);
        oos.writeLong(reactionCompleteGrinvCC);
        oos.writeInt(arrowType);
        oos.writeObject(itsArrow);
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException,
            IOException
    {
        int version = ois.readByte();
        // Rejects newer versions. Version 0 streams end after the arrow points and version 1
        // streams before the arrow polyline; the fields after them keep their defaults.
        if (version>2)
            throw new IOException("Cannot deserialize reaction with future version ("+version+")");
        for (int i = 0; i < TYPE_COUNT; i++)
        {
            int n = ois.readInt();
            // A zero count leaves that type's list null. If all three counts are zero,
            // strucVectors stays null.
            if (n == 0)
                continue;
            if (strucVectors == null)
                strucVectors = new ArrayList[TYPE_COUNT];
            strucVectors[i] = new ArrayList();
            for (int j = 0; j < n; j++)
            {
                strucVectors[i].add(ois.readObject());
            }
        }
        double x = ois.readDouble();
        double y = ois.readDouble();
        double z = ois.readDouble();
        // Transient fields skip their initializers during deserialization, so both edge points are
        // created here rather than written into.
        reactantsEdgePoint = new DPoint3(x, y, z);
        x = ois.readDouble();
        y = ois.readDouble();
        z = ois.readDouble();
        productsEdgePoint = new DPoint3(x, y, z);
        reactionEdgePointsGrinvCC = ois.readLong();
        byte control = ois.readByte();
        // Only bit 0 of the flag byte is tested. Without it, arrowPoints stays null and the arrow
        // is later derived from the geometry.
        if ((control & 0x01) == 1)
        {
            arrowPoints = new DPoint3[2];
            for (int i = 0; i < 2; i++)
            {
                x = ois.readDouble();
                y = ois.readDouble();
                z = ois.readDouble();
                arrowPoints[i] = new DPoint3(x, y, z);
            }
        }
        if (version>0)
        {
            byte b = ois.readByte();
            reactionComplete = (b&0x01)!=0;
            reactionCompleteGrinvCC = ois.readLong();
            arrowType = ois.readInt();
        }
        if (version>1)
            itsArrow = (MPolyline) ois.readObject();
    }

    /** {@inheritDoc} */
    public void implicitizeHydrogens(int flags, MolAtom[] atoms)
    {
        // Applied to reactants, then products, then agents, with the same flags and atoms for
        // each.
        for (int i = 0; i < getReactantCount(); ++i)
        {
            getReactant(i).implicitizeHydrogens(flags, atoms);
        }
        for (int i = 0; i < getProductCount(); ++i)
        {
            getProduct(i).implicitizeHydrogens(flags, atoms);
        }
        for (int i = 0; i < getAgentCount(); ++i)
        {
            getAgent(i).implicitizeHydrogens(flags, atoms);
        }
    }

    /**
     * This function decides if a reaction is balanced. The results of this
     * check are cached in the instance and are re-used if this reaction was
     * not changed.
     *
     * @return whether the reaction is incomplete or not
     */
    public boolean isIncompleteReaction()
    {
        // The balance is recomputed only when the change counter moved since the last check.
        if (grinvCC != reactionCompleteGrinvCC)
        {
            // The parent must be a MoleculeGraph or null. Without one, a temporary empty graph
            // supplies sumConservedQuantities.
            MoleculeGraph parent = (MoleculeGraph)getParent();
            if (parent == null)
                parent = new MoleculeGraph(null, 0, 0);
            // One slot per conserved quantity; sumConservedQuantities adds each atom's
            // contributions with the given sign.
            int atoms[] = new int[130];
            // reactants are counted negative, products positive
            for (int i = 0; i < 2; ++i)
            {
                // i = 0 (reactants) gives -1 and i = 1 (products) gives +1. Agents are never
                // summed, so they cannot unbalance the reaction.
                int sign = 2*i-1;
                int n = getComponentCount(i);
                for (int j = 0; j < n; ++j)
                {
                    Molecule m = getComponent(i, j);
                    for (int k = m.getAtomCount()-1; k >= 0; --k)
                    {
                        MolAtom a = m.getAtom(k);
                        parent.sumConservedQuantities(a, atoms, sign);
                    }
                }
            }
            reactionComplete = true;
            // When slot 0 is non-zero, slot 2's sum is added to slots 0 and 3. Slot 2 is then
            // cleared, so on its own it never marks the reaction incomplete.
            if (atoms[0] != 0)
            {
                atoms[0] += atoms[2];
                atoms[3] += atoms[2];
            }
            atoms[2] = 0;
            // The reaction is complete only if every slot nets to zero.
            for (int i = 0; i < atoms.length; ++i)
            {
                if (atoms[i] != 0)
                {
                    reactionComplete = false;
                    break;
                }
            }
            reactionCompleteGrinvCC = grinvCC;
        }
        return !reactionComplete;
    }

    
    public MObject getItsArrow()
    {
        // null until an arrow has been set or derived through one of the setReactionArrow methods.
        return itsArrow;
    }

    
    /**
     * Sets the end points of the reaction arrow and updates the arrow
     * graphics accordingly.
     */
    public void setReactionArrowEndPoints(DPoint3[] points)
    {
        // Stores the given point objects themselves, not copies. Later changes to them move the
        // arrow points but not the polyline.
        if (arrowPoints == null)
        {
            arrowPoints = new DPoint3[2];
        }
        arrowPoints[0] = points[0];
        arrowPoints[1] = points[1];
        if (itsArrow == null)
        {
            // A polyline created here gets MPolyline's default head size. An existing one is moved
            // to the new points.
            itsArrow = new MPolyline(new MPoint(arrowPoints[0]), new MPoint(
                    arrowPoints[1]));
        }
        else
        {
            MPoint[] aPoints = { new MPoint(arrowPoints[0]),
                    new MPoint(arrowPoints[1]) };
            itsArrow.setPoints(aPoints);
        }
    }

    
    /**
     * {@inheritDoc}
     */
    public void removeEmptyComponents()
    {
        if (strucVectors == null)
            return;
        // Components with zero nodes are collected first and removed afterwards, so removals do
        // not shift the indices being scanned.
        for (int i = 0; i < TYPE_COUNT; ++i)
        {
            List cmpList = strucVectors[i];
            ArrayList toBeRemoved = new ArrayList();
            if (cmpList != null) {
                for (int j = 0; j < cmpList.size(); ++j)
                {
                    Molecule mol = (Molecule)cmpList.get(j);
                    if (mol.getNodeCount() == 0)
                        toBeRemoved.add(mol);
                }
            }
            Iterator iter = toBeRemoved.iterator();
            while (iter.hasNext())
            {
                Molecule m = (Molecule)iter.next();
                // The index is looked up again by identity before each removal, because earlier
                // removals in the same list shift the later ones.
                long cmpID = getComponentID(m);
                int flags = getComponentFlags(cmpID);
                int idx = getComponentIndex(cmpID);
                removeComponent(flags, idx);
            }
        }
    }
}
