/*
 * Models a selection graph whose plain atoms and bonds live in a separate root SelectionMolecule
 * and whose R-group members live in an RgroupContainer that is created only when needed. Most
 * graph accessors and mutators just forward to root, while R-group queries forward to the
 * container. Removal, transform, fuse and clone act on both root and container so the two stay
 * consistent. Every member added through addRgroup or clonecopy gets this graph as its parent and
 * shares its super graph.
 */
package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

/**
 * Selection molecule with extra Rgroup support.
 *
 * @see beldetia.struc.MoleculeGraph
 * @see beldetia.struc.RgMoleculeIface
 */
public class SelectionRgMolecule extends SelectionMolecule implements RgMoleculeGraphIface
{
  public static final int RG_ID_MASK = 32767;

  /**
   * Holds the scaffold atoms and bonds; the constructor creates it and the shown code never sets
   * it to null.
   */
  private transient SelectionMolecule root;
  /**
   * Stays null until the first addRgroup, and removeAll sets it back to null, so every use is
   * guarded by a null check.
   */
  private transient RgroupContainer rgroupContainer = null;

  public SelectionRgMolecule()
  {
    root = new SelectionMolecule();
    // Links root back to this wrapper as its owner.
    root.parentGraph = this;
  }

  public MoleculeGraph getRootG()
  {
    return root;
  }

  public int getRgroupCount()
  {
    // With no container the count is zero, so loops over R-group indexes run zero times instead of
    // failing.
    return rgroupContainer!=null ? rgroupContainer.getRgroupCount() : 0;
  }

  public int getRgroupMemberCount(int rgidx)
  {
    if (rgroupContainer!=null) {
      return rgroupContainer.getRgroupMemberCount(rgidx);
    }
    // Indexed lookups, unlike counts and find methods, throw when no R-group exists at all.
    throw new ArrayIndexOutOfBoundsException("No R-groups in SelectionRgMolecule, cannot get R-group member count for "+rgidx);
  }

  public MoleculeGraph getRgroupMemberG(int rgidx, int mbrindex)
  {
    if (rgroupContainer!=null) {
      return rgroupContainer.getRgroupMember(rgidx, mbrindex);
    }
    throw new ArrayIndexOutOfBoundsException("No R-groups in SelectionRgMolecule, cannot get R-group member "+rgidx+", "+mbrindex);
  }

  public int getRgroupId(int rgidx)
  {
    if (rgroupContainer!=null) {
      return rgroupContainer.getRgroupId(rgidx);
    }
    throw new ArrayIndexOutOfBoundsException("No R-groups in SelectionRgMolecule, cannot get R# ID for "+rgidx);
  }

  public int findRgroupIndex(int rgid)
  {
    // Returns -1 as the not-found value when there is no container.
    return rgroupContainer!=null ? rgroupContainer.findRgroupIndex(rgid) : -1;
  }

  public int getRlogic(int rgroup)
  {
    if (rgroupContainer!=null) {
      return rgroupContainer.getRlogic(rgroup);
    }
    throw new ArrayIndexOutOfBoundsException("No R-groups in SelectionRgMolecule, cannot get R-logic "+rgroup);
  }

  public String getRlogicRange(int rgroup)
  {
    if (rgroupContainer!=null) {
      return rgroupContainer.getRlogicRange(rgroup);
    }
    throw new ArrayIndexOutOfBoundsException("No R-groups in SelectionRgMolecule, cannot get R-logic range "+rgroup);
  }

  public int rgroupIdOf(CNode node)
  {
    return rgroupContainer!=null ? rgroupContainer.rgroupIdOf(node) : -1;
  }

  public int rgroupIndexOf(CNode node)
  {
    return rgroupContainer!=null ? rgroupContainer.rgroupIndexOf(node) : -1;
  }

  public long getRgroupMemberID(CNode node)
  {
    return rgroupContainer!=null ? rgroupContainer.getRgroupMemberID(node) : -1L;
  }

  public int getRgroupIndex(long rgmemberid)
  {
    // Decoding a member ID is static on RgroupContainer, so it works even before any R-group
    // exists.
    return RgroupContainer.getRgroupIndex(rgmemberid);
  }

  public int getRgroupMemberIndex(long rgmemberid)
  {
    return RgroupContainer.getRgroupMemberIndex(rgmemberid);
  }

  /**
   * Connection tables come from root only and do not include R-group member atoms.
   */
  public int[][] getCtab()
  {
    return root.getCtab();
  }

  public int[][] getBtab()
  {
    return root.getBtab();
  }

  public int getGrinv(int[] grinv)
  {
    return root.getGrinv(grinv);
  }

  protected int[] getGrinv()
  {
    return root.getGrinv();
  }

  public int getNodeCount()
  {
    return root.getNodeCount();
  }

  public CNode getNode(int index)
  {
    return root.getNode(index);
  }

  public void setNode(int index, CNode n)
  {
    root.setNode(index, n);
  }

  public void add(CNode n)
  {
    root.add(n);
  }

  protected void insertNullNodes(int pos, int count)
  {
    root.insertNullNodes(pos, count);
  }

  protected void insertNullEdges(int pos, int count)
  {
    root.insertNullEdges(pos, count);
  }

  public int getEdgeCount()
  {
    return root.getEdgeCount();
  }

  public CEdge getEdge(int index)
  {
    return root.getEdge(index);
  }

  public void setEdge(int index, CEdge e)
  {
    root.setEdge(index, e);
  }

  public void add(CEdge e)
  {
    root.add(e);
  }

  public int indexOf(CNode n)
  {
    return root.indexOf(n);
  }

  public int indexOf(CEdge e)
  {
    return root.indexOf(e);
  }

  public boolean contains(Object o)
  {
    // Root is checked first; the container is searched only on a miss.
    if (root.contains(o)) {
      return true;
    }
    return rgroupContainer!=null && rgroupContainer.contains(o);
  }

  public boolean isEmpty()
  {
    // Empty only when root has no content and there are zero R-groups.
    if (!root.isEmpty()) {
      return false;
    }
    return getRgroupCount()==0;
  }


  public void removeNode(CNode n, int cleanupflags)
  {
    // Root goes first; the container then gets this graph so it can drop members as well.
    root.removeNode(n, cleanupflags);

    if (rgroupContainer!=null) {
      rgroupContainer.removeNode(n, cleanupflags, this); // members removed as a side-effect
    }
  }

  public void removeNode(int nodeindex, int cleanupflags)
  {
    // The index refers to root's node list, so only root is touched.
    root.removeNode(nodeindex, cleanupflags);
  }

  public void cleanupRemovedRgroupMember(MoleculeGraph mol, int cleanupflags)
  {
    // No-op.
  }

  protected void removeEdge(CEdge e, int cleanupflags)
  {
    root.removeEdge(e, cleanupflags);

    if (rgroupContainer!=null) {
      rgroupContainer.removeEdge(e, cleanupflags);
    }
  }

  protected void removeEdge(int edgeindex, int cleanupflags)
  {
    root.removeEdge(edgeindex, cleanupflags);
  }

  public void removeAllEdges()
  {
    root.removeAllEdges();

    if (rgroupContainer!=null) {
      rgroupContainer.removeAllEdges();
    }
  }

  public void removeAll()
  {
    // Clears the superclass state, then root, then discards the container so the next addRgroup
    // starts a new one.
    super.removeAll();

    root.removeAll();
    if (rgroupContainer!=null) {
      rgroupContainer.removeAll();
      rgroupContainer = null;
    }
  }

  public int addRgroup(int rgid, SelectionMolecule rgroupmol)
  {
    // Each member shares this graph's super graph and location and has this graph as parent before
    // it is stored.
    rgroupmol.superGraph = superGraph;
    rgroupmol.parentGraph = this;
    rgroupmol.setLocation(getLocation());

    if (rgroupContainer!=null) {
      return rgroupContainer.addRgroup(rgid, rgroupmol);
    }
    // The new container is assigned only after its addRgroup returns, so a failing add leaves the
    // field null.
    RgroupContainer rgc = new RgroupContainer();
    int rv = rgc.addRgroup(rgid, rgroupmol);
    rgroupContainer = rgc;
    return rv;
  }

  protected void fuse0(CGraph g)
  {
    root.fuse0(g);
  }

  public void fuse(CGraph g)
  {
    // An empty source changes nothing, not even R-groups.
    if (g.isEmpty()) {
      return;
    }
    if (g instanceof RgMoleculeGraphIface) {
      // Captured before the loop, so members of g are matched only against R-groups that existed
      // before this call. For example, if this graph has no R-groups and g has two members of R1,
      // each becomes a separate member through addRgroup.
      RgroupContainer rgc = rgroupContainer;
      RgMoleculeGraphIface rgm = (RgMoleculeGraphIface) g;

      // The source's scaffold is merged into root.
      fuse0(rgm.getRootG());
      for (int i = 0; i < rgm.getRgroupCount(); i++) {
        int rgid = rgm.getRgroupId(i);
        for (int j = 0; j < rgm.getRgroupMemberCount(i); j++) {
          MoleculeGraph rg1 = rgm.getRgroupMemberG(i, j);
          MoleculeGraph rg0 = null;

          if (rgc!=null) {
            rg0 = rgc.findRgroupMemberFor(rg1, rgid);
          }
          if (rg0!=null) {
            // A matching existing member absorbs the source member in place.
            rg0.fuse0(rg1);
          } else {
            // An unmatched member is copied into a new SelectionMolecule and added as a new member
            // of the same R-group ID.
            SelectionMolecule m = new SelectionMolecule();
            m.fuse(rg1);
            addRgroup(rgid, m);
          }
        }
      }
    } else {
      // Graphs without R-groups are merged by the superclass logic.
      super.fuse(g);
    }
  }

  public void transform(CTransform3D t, boolean incg)
  {
    // The transform is applied to the superclass state, root and every member.
    super.transform(t, incg);

    root.transform(t, incg);
    if (rgroupContainer!=null) {
      rgroupContainer.transform(t, incg);
    }
  }

  public MoleculeGraph getGraphUnion()
  {
    // With R-groups, a new SelectionMolecule gathers root and all members; otherwise root alone
    // answers.
    if (getRgroupCount()!=0) {
      SelectionMolecule m = new SelectionMolecule();
      fillSelectionMolecule(m);
      return m;
    }
    return root.getGraphUnion();
  }

  protected void fillSelectionMolecule(SelectionMolecule s)
  {
    // Atoms go in root first, then members in group order and member order within each group.
    root.addAtomsAndBondsTo(s);

    int m,n = getRgroupCount();
    for (int k=0;k<n;k++) {
      m = getRgroupMemberCount(k);
      for (int l=0;l<m;l++) {
        MoleculeGraph r = getRgroupMemberG(k,l);
        r.addAtomsAndBondsTo(s);
      }
    }
  }

  /**
   * Builds a short summary such as [5a,4b,R1,R2]; a lone atom with no bonds prints its symbol, as
   * in [C], and more than three R-groups print as a count, as in [5a,4b,4R].
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer(super.toString());
    sb.append('[');

    int na,nb,nr;
    boolean empty = true;

    na = getRootG().getAtomCount();
    nb = getRootG().getBondCount();

    if (na!=0) {
      if (na==1 && nb==0) {
        sb.append(getRootG().getAtom(0).getSymbol());
        sb.append(",");
      } else {
        sb.append(na);
        sb.append("a,");
      }
      empty = false;
    }
    if (nb!=0) {
      sb.append(nb);
      sb.append("b,");
      empty = false;
    }

    nr = getRgroupCount();
    if (nr<=3) {
      for (int i=0;i<nr;i++) {
        int id = getRgroupId(i);
        sb.append('R');
        sb.append(id);
        sb.append(',');
        empty = false;
      }
    } else {
      sb.append(nr);
      sb.append("R,");
      empty = false;
    }

    if (!empty) {
      // Every appended part ends with a comma, so the last one is trimmed; with nothing appended
      // the result ends in [].
      sb.setLength(sb.length()-1);
    }

    sb.append(']');
    return sb.toString();
  }

  public void clonelesscopy(CGraph g)
  {
    throw new RuntimeException("SelectionRgMolecule.clonelesscopy not implemented");
  }

  public void clonecopy(CGraph g)
  {
    // Copies superclass state, then root, then rebuilds the target's R-groups from this graph's
    // container.
    super.clonecopy(g);

    if (g instanceof SelectionRgMolecule) {
      SelectionRgMolecule rmol = (SelectionRgMolecule)g;
      root.clonecopy(rmol.root);

      RgroupContainer rgc = rgroupContainer;
      // A source without R-groups leaves the target with no container.
      if (rgc==null || rgc.getRgroupCount()==0) {
        rmol.rgroupContainer = null;
      } else {
        RgroupContainer rmolrgc = rmol.rgroupContainer;
        if (rmolrgc!=null) {
          // A reused target container is cleared first so old groups do not mix with the copied
          // ones.
          rmolrgc.clear();
        } else {
          rmol.rgroupContainer = rmolrgc = new RgroupContainer();
        }
        List  v,gv;
        for (int i=0;i<rgc.getRgroupCount();i++) {
          v = (List)rgc.rgroups.get(i);
          gv = new ArrayList();
          rmolrgc.rgroups.add(gv);
          // R-logic and the logic range are copied by group index alongside the new member list.
          rmolrgc.rlogic.add(rgc.rlogic.get(i));
          rmolrgc.rranges.add(rgc.getRlogicRange(i));

          SelectionMolecule m,gm;
          for (int j=0;j<v.size();j++) {
            m = (SelectionMolecule)v.get(j);
            gm = new SelectionMolecule();
            // Each member is copied into a new SelectionMolecule and given the target as its
            // parent.
            m.clonecopy(gm);
            gm.superGraph = rmol.superGraph;
            gm.parentGraph = rmol;
            gv.add(gm);
          }
        }
      }
    } else {
      throw new RuntimeException("SelectionRgMolecule.clonecopy to "+g.getClass()+" not implemented");
    }
  }

  public Object clone()
  {
    // Cloning copies into a fresh instance through clonecopy.
    SelectionRgMolecule g = new SelectionRgMolecule();
    this.clonecopy(g);
    return g;
  }
}
