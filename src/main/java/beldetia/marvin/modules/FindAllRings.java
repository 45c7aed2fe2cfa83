/*
 * Enumerates the simple rings of a molecule graph by repeatedly removing the node with the fewest
 * path-edges and splicing the paths through it into new paths between its neighbours. setGraph
 * must come first. startRingSearch then builds per-node adjacency tables (pctab, tab, edgeLength)
 * and per-path labels (labelEdge for bond indices, labelNode for interior atoms), runs the
 * reduction, and turns the collected bond sets into atom-index cycles that getRings returns. A
 * path that returns to its own start node becomes a ring when that node is removed. Limits on ring
 * size, ring count and merge steps can cut the search short, and the flag getters report which one
 * did.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.CEdge;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.util.IntVector;

import java.util.BitSet;
import java.util.Vector;

public class FindAllRings implements CallbackIface {
  /**
   * Default ring-size bound; a value of zero or less passed to startRingSearch removes the bound
   * on bonds per ring.
   */
  public static final int MAXRINGSIZE = 18;
  private int maxRingSize = MAXRINGSIZE;

  /**
   * Default ring-count bound; a value of zero or less disables the count check in removeNode.
   */
  public static final int MAXNUMBEROFRINGS = 1000;
  private int maxNumberOfRings = MAXNUMBEROFRINGS;

  /**
   * Thrown from checkEdges when the step budget is spent and caught in startRingSearch, which
   * unwinds the whole reduction at once.
   */
  private static class TimeoutException extends Exception {
    private final FindAllRings owner;

    private TimeoutException(FindAllRings owner) {
      this.owner = owner;
    }
  }
  /**
   * Counts checkEdges calls in the current search so they can be compared with maxSteps.
   */
  int counter = 0;
  public static final int SUGGESTED_STEP_LIMIT = 50;
  /**
   * Step budget already scaled to raw checkEdges calls; zero disables it.
   */
  private int maxSteps = 0;
  boolean ringCountLimitReached = false;
  boolean stepCountLimitReached = false;

  private MoleculeGraph m;
  private int medges;
  private int mnodes;
  /**
   * Per node, one slot per neighbour, holding the indices of path-edges to that neighbour; the
   * neighbour's node index sits in the same slot of tab, where -1 marks a free slot. A null row
   * marks a node that was excluded or already removed.
   */
  private IntVector[][] pctab;
  /**
   * Indexed by path-edge; each entry lists the bond indices along the path, or is null for an
   * original bond not yet merged.
   */
  private Vector labelEdge;
  /**
   * Parallel to labelEdge; lists each path's interior atoms, so that merged paths stay simple.
   */
  private Vector labelNode;
  private int[][] tab;
  /**
   * Stack of path-edge indices released by freeNode, reused by getFreeEdge before labelEdge grows.
   */
  private IntVector freeEdges;
  /**
   * Path-edge entries per node, with a loop counted once; -1 marks excluded or removed nodes so
   * that chooseNode skips them.
   */
  private int[] edgeLength;
  /**
   * Bond-index lists of the rings found, in discovery order.
   */
  protected Vector rings;
  /**
   * Atom-index cycles built from rings at the end of startRingSearch; null until a search has
   * finished.
   */
  protected int[][] ringIdxes;
  /**
   * Nodes still in the reduction; the main loop runs while this is positive.
   */
  private int pnodeLength;
  /**
   * Initial capacity of each new label.
   */
  private int capacity;
  /**
   * Scratch bit set for disjointLabels; nzero stays empty and is ANDed in to clear it.
   */
  private BitSet nbits = null;
  private BitSet nzero = null;

  public FindAllRings() {
    rings = new Vector();
    freeEdges = new IntVector();
    ringIdxes = null;
  }

  public FindAllRings(MoleculeGraph graph) {
    this();
    setGraph(graph);
  }

  public void setGraph(MoleculeGraph graph) {
    // For an RgMolecule the ring search runs on its union graph.
    m = (graph instanceof RgMolecule) ? graph.getGraphUnion() : graph;
    mnodes = m.getNodeCount();
    medges = m.getEdgeCount();
    // Clears the results of any earlier search so the object can be reused for a new graph.
    rings.removeAllElements();
    freeEdges.removeAllElements();
    pnodeLength = 0;
    nbits = new BitSet(mnodes);
    nzero = new BitSet(mnodes);
    ringIdxes = null;
  }

  public int[][] getRings() {
      return ringIdxes;
  }

  public int getRingsize() {
      return rings.size();
  }

  public void startRingSearch(int maxRingSize) {
    startRingSearch(maxRingSize, true, MAXNUMBEROFRINGS);
  }

  public void startRingSearch(int maxRingSize, boolean aromatize) {
    startRingSearch(maxRingSize, aromatize, MAXNUMBEROFRINGS);
  }

  public void startRingSearch(int maxRingSize, boolean aromatize, int maxNumberOfRing) {
    startRingSearch(maxRingSize, aromatize, maxNumberOfRing, 0);
  }

  /**
   * Runs the whole search synchronously; the results stay readable afterwards while the work
   * tables are dropped.
   */
  public void startRingSearch(int maxRingSize, boolean aromatize, int maxNumberOfRing, int maxSteps) {
    this.maxRingSize = maxRingSize;
    this.maxNumberOfRings = maxNumberOfRing;
    // maxSteps is given in millions of checkEdges calls: 50 becomes 50,000,000, and 0 keeps the
    // limit disabled.
    this.maxSteps = maxSteps * 1000 * 1000;
    // With no size bound, labels start at capacity 10.
    capacity = (maxRingSize > 0) ? maxRingSize : 10;
    counter = 0;
    ringCountLimitReached = false;
    stepCountLimitReached = false;

    // With aromatize set, every atom that aromAtom rejects is left out, so only rings through
    // candidate atoms are found.
    convertGraph(aromatize);
    boolean cont = true;
    int k = 0;
    try {
      // Each pass removes the node with the fewest path-edges; removeNode returns false once the
      // ring-count limit stops the search.
      for (int x; (pnodeLength > 0) && cont;) {
        x = chooseNode();
        cont = removeNode(x);
      }
    } catch (TimeoutException e) {
      stepCountLimitReached = true;
    }

    ringIdxes = convertRings(m,rings);

    // free memory
    tab = null;
    pctab = null;
    labelEdge = null;
    labelNode = null;
    edgeLength = null;
    nbits = null;
    nzero = null;
  }


  /**
   * This method indicates whether the algorithm reached
   * the maximum number of rings.
   * @return true if the number of found rings has reached the maximum ring count
   * @see #startRingSearch(int maxRingSize, boolean aromatize, int maxNumberOfRing)
   */
  public boolean ringCountLimitReached() {
    return ringCountLimitReached;
  }

  /**
   * This method indicates whether the algorithm reached the specified number of steps
   * during ring perception.
   * @return true if the algorithm needed more steps than allowed
   * @see #startRingSearch(int maxRingSize, boolean aromatize, int maxNumberOfRing, int maxSteps)
   */
  public boolean stepCountLimitReached() {
    return stepCountLimitReached;
  }

  /**
   * Returns true if any limit (maximum number of rings or steps) was reached.
   *
   * @return true if any of the limits were reached during ring perception
   */
  public boolean timeoutReached() {
    return ringCountLimitReached || stepCountLimitReached;
  }

  /**
   * Builds the reduction tables. Each kept atom gets one slot more than its bond count. Each bond
   * between two kept, distinct atoms becomes an original path-edge whose index equals the bond
   * index.
   */
  private void convertGraph(boolean aromatize) {
    nbits = new BitSet(mnodes);
    nzero = new BitSet(mnodes);
    rings.removeAllElements();
    freeEdges.removeAllElements();
    pctab = new IntVector[mnodes][];
    tab = new int[mnodes][];
    edgeLength = new int[mnodes];
    for (int i = 0; i < mnodes; ++i) {
      MolAtom atom = m.getAtom(i);
      if (aromatize && !aromAtom(atom)) {
        edgeLength[i] = -1;
      } else {
        int count = atom.getEdgeCount()+1;
        pctab[i] = new IntVector[count];
        tab[i] = new int[count];
        for (int j = 0; j < count; ++j) {
          tab[i][j] = -1;
        }
        ++pnodeLength;
      }
    }
    // labelEdge and labelNode start with medges null entries so that original path-edge indices
    // line up with bond indices; merged paths are appended after them.
    labelEdge = new Vector();
    for (int i = 0; i < medges; ++i) {
      labelEdge.addElement(null);
    }
    labelNode = new Vector();
    for (int i = 0; i < medges; ++i) {
      labelNode.addElement(null);
    }
    for (int i = 0; i < medges; ++i) {
      CEdge actedge = m.getEdge(i);
      int endp1 = m.indexOf(actedge.getNode1());
      int endp2 = m.indexOf(actedge.getNode2());
      // Bonds from an atom to itself are skipped, as are bonds touching an excluded atom.
      if (endp1 == endp2)
        continue;
      if (pctab[endp1] == null || pctab[endp2] == null)
        continue;
      createEdge(endp1,endp2,i);
    }

  }

  /**
   * An original bond is entered in both endpoints' tables, unlike a merged loop, which addEdge
   * enters once.
   */
  private void createEdge(int endp1, int endp2, int edgeIdx) {
    createEdge1(endp1, endp2, edgeIdx);
    createEdge1(endp2, endp1, edgeIdx);
  }

  private void createEdge1(int endp1, int endp2, int edgeIdx) {
    int index = getTabIndex(endp1, endp2,true);
    IntVector edgeidxes = pctab[endp1][index];
    if (edgeidxes == null) {
      edgeidxes = new IntVector();
      pctab[endp1][index] = edgeidxes;
    }
    edgeidxes.addElement(edgeIdx);
    edgeLength[endp1]++;
  }

  /**
   * Scans linearly for the lowest non-negative edgeLength, with the first index winning ties; it
   * returns -1 only when no node remains, which the caller's pnodeLength check prevents.
   */
  private int chooseNode() {
    int minVal = Integer.MAX_VALUE;
    int minIdx = -1;
    for (int i = 0; i < pctab.length; ++i) {
      int el = edgeLength[i];
      if (el >= 0 && el < minVal) {
        minVal = el;
        minIdx = i;
      }
    }
    return minIdx;
  }

  /**
   * Loops on the node become rings. Every pair of paths through it to other nodes is offered to
   * checkEdges and merged. The neighbours' entries back to the node are deleted before freeNode
   * recycles its path-edges.
   */
  private boolean removeNode(int idx) throws TimeoutException {
    IntVector[] etab = pctab[idx];
    for (int i = 0; i < etab.length; ++i) {
      IntVector edgeidxes1 = etab[i];
      int e1OtherIdx = tab[idx][i];
      if (edgeidxes1 == null)
        continue;
      // A slot whose neighbour is the node itself holds loops, each a closed ring whose bond list
      // is its label.
      if (e1OtherIdx == idx) {
        int size = edgeidxes1.size();
        for (int j = 0; j < size; ++j) {
          // Stops before adding the ring that would exceed the limit, leaving the node in place.
          if (maxNumberOfRings > 0 && rings.size() >= maxNumberOfRings) {
            ringCountLimitReached = true;
            return false;
          }
          rings.addElement(labelEdge.elementAt(edgeidxes1.elementAt(j)));
        }
      } else {
        // Starting at j = i also pairs paths within one slot, which produces loops on that
        // neighbour; pairs with j < i were handled when i was smaller.
        for (int j = i; j < etab.length; ++j) {
          IntVector edgeidxes2 = etab[j];
          int e2OtherIdx = tab[idx][j];
          if (edgeidxes2 == null || e2OtherIdx == idx) {
            continue;
          }
          mergeEdges(edgeidxes1,edgeidxes2,idx,e1OtherIdx,e2OtherIdx);
        }
        // Deletes the neighbour's slot that points back here; createEdge and addEdge keep entries
        // symmetric, so the slot exists.
        int index = getTabIndex(e1OtherIdx, idx);
        edgeLength[e1OtherIdx] -= pctab[e1OtherIdx][index].size();
        pctab[e1OtherIdx][index] = null;
        tab[e1OtherIdx][index] = -1;
      }
    }
    freeNode(idx);
    return true;
  }

  /**
   * Releases every path-edge index the node holds and marks the node gone; labels already stored
   * in rings stay reachable there.
   */
  private void freeNode(int idx) {
    IntVector[] etab = pctab[idx];
    for (int i = 0; i < etab.length; ++i) {
      if (etab[i] != null) {
        for (int j = etab[i].size()-1; j >= 0; --j) {
          int edge = etab[i].elementAt(j);
          setFreeEdge(edge);
        }
        etab[i] = null;
      }
    }
    pctab[idx] = null;
    tab[idx] = null;
    edgeLength[idx] = -1;
    --pnodeLength;
  }

  private void setFreeEdge(int edge) {
    labelEdge.setElementAt(null,edge);
    labelNode.setElementAt(null,edge);
    freeEdges.addElement(edge);
  }

  /**
   * Pops a recycled index if there is one, otherwise appends; either way the slot gets fresh empty
   * labels.
   */
  private int getFreeEdge() {
    int edge = -1;
    int top = freeEdges.size()-1;
    if (top >= 0) {
      edge = freeEdges.elementAt(top);
      freeEdges.removeElementAt(top);
      labelEdge.setElementAt(newEdgeLabel(),edge);
      labelNode.setElementAt(newNodeLabel(),edge);
    } else {
      edge = labelEdge.size();
      labelEdge.addElement(newEdgeLabel());
      labelNode.addElement(newNodeLabel());
    }
    return edge;
  }

  private IntVector newEdgeLabel() {
    return new IntVector(capacity);
  }

  private IntVector newNodeLabel() {
    return new IntVector(capacity);
  }

  /**
   * Accepts a pair of paths for merging if their combined bond count stays within maxRingSize and
   * their interior atoms do not overlap. A null label counts as one bond, so two unmerged bonds
   * give 2; with a limit of 6, a 4-bond path plus a 3-bond path is refused.
   */
  private boolean checkEdges(int e1, int e2, int idx, int e1OtherIdx, int e2OtherIdx) throws TimeoutException {
    // Each call is one step, and going past the budget aborts the whole search.
    if ((maxSteps > 0) && (counter++ > maxSteps)) { throw new TimeoutException(this); }
    IntVector labelE1 = (IntVector)labelEdge.elementAt(e1);
    IntVector labelE2 = (IntVector)labelEdge.elementAt(e2);
    int size1 = (labelE1 != null) ? labelE1.size() : 1;
    int size2 = (labelE2 != null) ? labelE2.size() : 1;
    if ((maxRingSize > 0) && ((size1+size2) > maxRingSize)) {
      return false;
    }
    IntVector labelN1 = (IntVector)labelNode.elementAt(e1);
    IntVector labelN2 = (IntVector)labelNode.elementAt(e2);
    if (!disjointLabels(labelN1,labelN2)) {
      return false;
    }
    return checkEdgeCompatibility(labelN1,labelN2,idx,e1OtherIdx,e2OtherIdx);
  }

  /**
   * Hook for subclasses to veto a merge; the base class accepts every merge.
   */
  protected boolean checkEdgeCompatibility(IntVector labelN1, IntVector labelN2, int idx, int e1OtherIdx, int e2OtherIdx) {
    return true;
  }

  /**
   * Tries every pairing of a path to e1OtherIdx with a path to e2OtherIdx; when both lists are the
   * same object, each unordered pair is tried once and no path is paired with itself.
   */
  private void mergeEdges(IntVector edgeIdxes1, IntVector edgeIdxes2, int idx, int e1OtherIdx, int e2OtherIdx) throws TimeoutException {
    int size1 = edgeIdxes1.size();
    int size2 = edgeIdxes2.size();
    for (int i = 0; i < size1; ++i) {
      int edge1 = edgeIdxes1.elementAt(i);
      int k = (edgeIdxes1 == edgeIdxes2) ? i+1 : 0;
      for (int j = k; j < size2; ++j) {
        int edge2 = edgeIdxes2.elementAt(j);
        if (checkEdges(edge1,edge2,idx,e1OtherIdx,e2OtherIdx)) {
          mergeEdges(edge1,edge2,idx,e1OtherIdx,e2OtherIdx);
        }
      }
    }
  }

  /**
   * Creates a path-edge that joins the two far ends through idx. Its bonds are both labels' bonds,
   * plus the bond to idx for each unmerged side. Its interior atoms are both labels' atoms plus
   * idx.
   */
  private void mergeEdges(int e1, int e2, int idx, int e1OtherIdx, int e2OtherIdx) {
    IntVector labelE1 = (IntVector)labelEdge.elementAt(e1);
    IntVector labelE2 = (IntVector)labelEdge.elementAt(e2);
    IntVector labelN1 = (IntVector)labelNode.elementAt(e1);
    IntVector labelN2 = (IntVector)labelNode.elementAt(e2);
    int newedge = getFreeEdge();
    IntVector resultE = (IntVector)labelEdge.elementAt(newedge);
    IntVector resultN = (IntVector)labelNode.elementAt(newedge);
    mergeLabels(resultE,labelE1,labelE2);
    mergeLabels(resultN,labelN1,labelN2);
    if (labelE1 == null) {
      // an original edge has no label yet, so its bond index is added directly
      int bindex = m.indexOf(m.getAtom(idx).getEdgeTo(m.getAtom(e1OtherIdx)));
      resultE.addElement(bindex);
    }
    if (labelE2 == null) {
      int bindex = m.indexOf(m.getAtom(idx).getEdgeTo(m.getAtom(e2OtherIdx)));
      resultE.addElement(bindex);
    }
    resultN.addElement(idx);
    addEdge(e1OtherIdx,e2OtherIdx,newedge);
    // When both ends are the same node the result is a loop, stored once so that edgeLength counts
    // it once.
    if (e1OtherIdx != e2OtherIdx) {
      addEdge(e2OtherIdx,e1OtherIdx,newedge);
    }
  }

  private void addEdge(int node1, int node2, int edge) {
    int index = getTabIndex(node1,node2,true);
    IntVector edges = pctab[node1][index];
    if (edges == null) {
      edges = new IntVector();
      pctab[node1][index] = edges;
    }
    edges.addElement(edge);
    edgeLength[node1]++;
  }

  private int getTabIndex(int endp1, int endp2) {
    return getTabIndex(endp1,endp2,false);
  }

  /**
   * Finds the slot of endp1 whose neighbour is endp2. Without extend it returns -1 if none
   * matches. With extend it takes the first free slot or doubles both row arrays: a full row of 3
   * becomes 6, the new neighbour goes in slot 3, and slots 4 and 5 are set to -1.
   */
  private int getTabIndex(int endp1, int endp2, boolean extend) {
    int f = -1;
    int[] t = tab[endp1];
    for (int i = 0; i < t.length; ++i) {
      if (t[i] == endp2) { return i; }
      if ((f == -1) && (t[i] == -1)) { f = i; }
    }
    if (!extend) { return -1; }
    if (f != -1) {
      t[f] = endp2;
      return f;
    }
    int len = t.length;
    int newlen = len * 2;
    int[] tmp = new int[newlen];
    System.arraycopy(t,0,tmp,0,len);
    tab[endp1] = tmp;
    IntVector[] ptmp = new IntVector[newlen];
    System.arraycopy(pctab[endp1],0,ptmp,0,len);
    pctab[endp1] = ptmp;
    tab[endp1][len] = endp2;
    for (int i = len + 1; i < newlen; i++) {
      tab[endp1][i] = -1;
    }
    return len;
  }

  private boolean disjointLabels(IntVector labelN1, IntVector labelN2) {
    // Null labels have no interior atoms, so they never clash.
    if ((labelN1 == null) || (labelN2 == null)) { return true; }
    // Clears the scratch bits by ANDing with an empty set.
    nbits.and(nzero);
    for (int i = labelN1.size()-1; i >= 0; --i) {
      nbits.set(labelN1.elementAt(i));
    }
    for (int i = labelN2.size()-1; i >= 0; --i) {
      if (nbits.get(labelN2.elementAt(i))) { return false; }
    }
    return true;
  }

  private static void mergeLabels(IntVector result, IntVector label1, IntVector label2) {
    if (label1 != null) {
      result.addAll(label1);
    }
    if (label2 != null) {
      result.addAll(label2);
    }
  }

  /**
   * Decides whether an atom may lie in an aromatic ring. Atoms with a valence error, the
   * DO_NOT_AROMATIZE query property or query aromaticity 2 are rejected. Atom lists and any or
   * hetero query atoms are accepted. A neutral atom of atomic number 6 needs an aromatic bond or
   * exactly one double or double-or-aromatic bond; a charged one is accepted. Other elements from
   * aromElements need fewer than five bonds.
   */
  public static boolean aromAtom(MolAtom atom) {
    if (atom.hasValenceError()) return false;
    int atno = atom.getAtno();

    if (atom.getQPropAsInt("DO_NOT_AROMATIZE") >= 0) {
      return false;
    }

    int qarom = atom.getQueryAromaticity();
    if (qarom == 2) {
      return false;
    }

    if ((atno == MolAtom.LIST) || (atno == MolAtom.NOTLIST)) {
      return true;
    }
    if (atno == 6) {
      if (atom.getCharge() == 0) {
        int doubleb = 0;
        for (int j = 0; j < atom.getEdgeCount(); ++j) {
          MolBond b = (MolBond)atom.getEdge(j);
          int type = b.getType();
          if ((type == MolBond.DOUBLE) || (type == MolBond.DOUBLE_OR_AROMATIC)) {
            ++doubleb;
          }
          if (type == MolBond.AROMATIC) {
            return true;
          }
        }
        return (doubleb == 1);
      } else {
        return true;
      }
    } else if (aromElements(atno)) {
      if (atom.getEdgeCount() < 5) {
        return true;
      } else {
        return false;
      }
    } else if ((atno == MolAtom.ANY) || (atno == MolAtom.HETERO)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Accepts atomic numbers 5 to 8, 14 to 16, 33, 34 and 52, plus the atom-list code.
   */
  public static boolean aromElements(int atno) {
    return (
      (atno > 4 && atno < 9)
      || (atno > 13 && atno < 17)
      || atno == 33 || atno == 34 || atno == 52 || atno == MolAtom.LIST
    );
  }

  /**
   * Turns each ring's bond set into atom indices in cycle order. The walk starts from atom1 of the
   * lowest-numbered bond and at each step takes the first incident bond still marked, then clears
   * it. For bonds {2, 5, 7} forming a triangle, three atoms are recorded, the last being the start
   * atom. The walk stops after as many atoms as bonds, or early if the current atom has no marked
   * bond left, which gives a shorter array.
   */
  private int[][] convertRings(MoleculeGraph m, Vector rings) {
    BitSet ebits = new BitSet(medges);
    BitSet ezero = new BitSet(medges);
    int[][] ringIdxes = new int[rings.size()][];
    int edgeCount = m.getEdgeCount();
    // Holds at most one atom per bond, so edgeCount entries suffice.
    int[] tmp = new int[edgeCount];
    for (int i = 0; i < ringIdxes.length; ++i) {
      IntVector r = (IntVector)rings.elementAt(i);
      int s = medges;
      ebits.and(ezero);
      int size = r.size();
      for (int j = size-1; j >= 0; --j) {
        int edge = r.elementAt(j);
        s = Math.min(edge,s);
        ebits.set(edge);
      }
      int nr = 0;
      MolAtom atom1 = m.getBond(s).getAtom1();
      boolean lostConn = false;
      // walk along the ring bonds, starting at the lowest bond index
      while (true) {
        int j = 0;
        boolean found = false;
        MolAtom atom2 = null;
        int count = atom1.getEdgeCount();
        do {
          atom2 = (MolAtom)atom1.getLigand(j);
          int b = m.indexOf(atom1.getEdge(j));
          if (ebits.get(b)) {
            tmp[nr++] = m.indexOf(atom2);
            ebits.clear(b);
            found = true;
          }
          ++j;
          lostConn = (!found && j == count);
        } while (j < count && !found);
        atom1 = atom2;
        if (nr >= size || lostConn) {
          break;
        }
      }
      int[] tmp2 = new int[nr];
      System.arraycopy(tmp,0,tmp2,0,tmp2.length);
      ringIdxes[i] = tmp2;
    }

    return ringIdxes;
  }

  /**
   * Scans the words in order and each word's bits from the most significant, numbering the top bit
   * 0: for {0, 0x00010000} it returns 32 + 15 = 47, and with no bit set it returns length * 32.
   */
  private static int getFirstSetBitPosition(int[] x) {
    for (int k = 0; k < x.length; ++k) {
      int bs = x[k];
      for (int i = 31; i >= 0; --i) {
        if ( (bs & (1<<i)) != 0) {
          return (31-i) + (k*32);
        }
      }
    }
    return x.length * 32;
  }

  /**
   * Only "setGraph" changes state; every method name yields null.
   */
  public Object callback(String method, Object arg) {
    if (method.equals("setGraph")) {
      setGraph((MoleculeGraph)arg);
    } else if (method.equals("findAllrings")) {
      return null;
    }
    return null;
  }

  /**
   * Returns an 2-element array of int[][] arrays. The first element refers
   * to aromatic rings, and the second one refers to aliphatic rings.
   */
  public int[][][] getAromaticAndAliphaticRings() {
    // Needs a finished search, since ringIdxes is null before one. Within each group, rings keep
    // the order of getRings.
    Vector arom = new Vector(ringIdxes.length);
    Vector aliph = new Vector(ringIdxes.length);

    for (int i = 0; i < ringIdxes.length; ++i) {
      if (isAromatic(ringIdxes[i])) arom.add(ringIdxes[i]);
      else aliph.add(ringIdxes[i]);
    }

    int[][] aromRingIdxes = new int[arom.size()][];
    arom.toArray(aromRingIdxes);

    int[][] nonAromRingIdxes = new int[aliph.size()][];
    aliph.toArray(nonAromRingIdxes);

    int[][][] result = new int[2][][];
    result[0] = aromRingIdxes;
    result[1] = nonAromRingIdxes;
    return result;
  }

  /**
   * True only if every consecutive atom pair, including the last back to the first, is joined by
   * an aromatic bond.
   */
  protected boolean isAromatic(int[] idxes) {
    MoleculeGraph mol = getGraph();
    for (int i = 0; i < idxes.length; i++) {
      // wrap around to close the cycle
      int j = (i+1) % idxes.length;
      MolBond bond = (MolBond) mol.getAtom(idxes[i]).getEdgeTo(mol.getAtom(idxes[j]));
      if (bond.getType() != MolBond.AROMATIC) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns the graph actually searched, which is the union graph for an RgMolecule.
   */
  protected MoleculeGraph getGraph() {
    return m;
  }
}
