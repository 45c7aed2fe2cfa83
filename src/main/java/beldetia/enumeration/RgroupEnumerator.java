/*
 * Expands the first marked R-group atom of an R-group molecule into one output molecule for each
 * member of that R-group's definition. setMol casts the input to RgMolecule, and init records the
 * atom, the definition index and its member count. Each nextElement0 call clones the molecule,
 * inserts the current member at that atom and moves on to the next member. If the result still has
 * a marked R-group atom with a definition, it is returned as it is; otherwise its R-group
 * definitions go through fixRgroupDefs.
 */
package beldetia.enumeration;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;

/**
 * Enumerates marked R-groups.
 */
public class RgroupEnumerator extends MolEnumerator 
{
  /**
   * Atom property name under which the shortest path in a member is marked and then aromatized;
   * the same name is also passed to the insertion.
   */
  private static final String AROM_PATH_PROP = "AROM_PATH";
  private RgMolecule mol = null;
  private int rgroupNode = -1;
  private int rgroupIndex = -1;
  /**
   * Position of the next member to insert; it counts up from 0 to rgroupMemberCount.
   */
  private int rgroupMemberIndex = -1;
  private int rgroupMemberCount = -1;
  private ArrayList helperAtomList = new ArrayList();
  private RgroupPathMarker pathMarker = new RgroupPathMarker();

  /**
   * Returns the index of the first marked atom whose nonzero R-group number has a definition in
   * the molecule; a molecule that is not an RgMolecule gives -1.
   */
  private static int findRgroupNode(Molecule molP) 
  {
    if (!(molP instanceof RgMolecule)) {
        return -1;
    }
    RgMolecule molR = (RgMolecule)molP;
    int count = molR.getAtomCount();
    for (int i = 0; i < count; i++) {
      MolAtom ma = molR.getAtom(i);
      if (isMarkedAtom(ma)) {
        int rgroup = ma.getRgroup();
        if (rgroup != 0 && molR.findRgroupIndex(rgroup) != -1) {
          return i;
        }
      }
    }
    return -1;
  }

  public RgroupEnumerator() 
  {
  }

  /**
   * Creates a new molecule enumerator.
   *
   * @param molP molecule to enumerate.
   */  
  public RgroupEnumerator(Molecule molP) 
  {
    setMol(molP);
  }

  public void setMol(Molecule molP)
  {
      // A molecule that is not an RgMolecule makes this cast throw ClassCastException.
      this.mol = (RgMolecule)molP;
      init();    
  }
  
  public boolean canEnumerate(Molecule molP) {
    return findRgroupNode(molP) != -1;
  }
  
  public Molecule getCommonSubstructure() 
  {
    // Removes every atom with a defined R-group, marked or not, from a clone and returns that
    // clone's root structure.
    RgMolecule molC = (RgMolecule)mol.clone();    
    ArrayList list = new ArrayList();
    // Atoms are collected first and removed afterwards, so removing them cannot shift the indexes
    // still being scanned.
    for (int i = molC.getAtomCount(); --i >= 0 ;) {
      MolAtom ma = molC.getAtom(i);
      int rgroup = ma.getRgroup();
      if (rgroup != 0 && molC.findRgroupIndex(rgroup) != -1) {
        list.add(ma);
      }        
    }    
    int size = list.size();
    for (int i=0; i<size; i++) {
      molC.removeNode((MolAtom) list.get(i));
    }
    return molC.getRoot();
  }
  
  public Object clone() 
  {
    // Object.clone is shallow, so the copy shares the molecule and the path marker with this
    // enumerator.
    RgroupEnumerator re = (RgroupEnumerator)super.clone();
    re.mol = mol;
    re.rgroupNode = rgroupNode;
    re.rgroupIndex = rgroupIndex;
    re.rgroupMemberIndex = rgroupMemberIndex;
    re.rgroupMemberCount = rgroupMemberCount;
    return re;
  }

  private void init() 
  {
    rgroupNode = findRgroupNode(mol);
    if (rgroupNode != -1) {
      rgroupIndex = mol.findRgroupIndex(mol.getAtom(rgroupNode).getRgroup());
      rgroupMemberCount = mol.getRgroupMemberCount(rgroupIndex);
      rgroupMemberIndex = 0;
    }
  }

  protected boolean hasMoreElements0() 
  {
    // A definition with three members gives indexes 0, 1 and 2, so three molecules; the next check
    // finds index 3 and stops.
    return rgroupNode != -1 && rgroupMemberIndex < rgroupMemberCount;
  }

  protected Molecule nextElement0()
  {
    if (this.hasMoreElements0()) {
      Molecule mol1 = generateOutMol();      
      this.rgroupMemberIndex++;
      return mol1;
    } else {
      return null;
    }
  }

  private Molecule generateOutMol() throws IllegalArgumentException {
    // Both the member and the molecule are cloned, so the stored definitions stay unchanged for
    // the next member.
    Molecule rgroup = mol.getRgroupMember(rgroupIndex, rgroupMemberIndex).cloneMolecule();
    RgMolecule outmol = (RgMolecule)mol.clone();
    MolAtom atom = outmol.getAtom(rgroupNode);
    // The member is aromatized only when the R-group atom has an aromatic bond, and only along a
    // shortest path that the marker succeeds in marking.
    if (ExpansionUtil.hasAromaticBond(atom)) {
      if (pathMarker.markShortestPath(rgroup, AROM_PATH_PROP)) {      
        ExpansionUtil.aromatize(rgroup, AROM_PATH_PROP);
      }
    }
    ExpansionUtil.insertRgroupMember(outmol, atom, rgroup, true, AROM_PATH_PROP);
    // If another marked R-group atom with a definition remains, the molecule is returned
    // unchanged; otherwise fixRgroupDefs adjusts its R-group definitions.
    return canEnumerate(outmol) ? outmol : ExpansionUtil.fixRgroupDefs(outmol);    
  }
}
