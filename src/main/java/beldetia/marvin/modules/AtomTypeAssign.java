/*
 * Assigns a string atom type to each atom of a Molecule, based on its element, neighbor count,
 * bond angles and bond lengths, and stores the results in types for getType. The constructor runs
 * five passes in a fixed order. The first makes an initial guess from element, connectivity and
 * angles. The second refines one-neighbor atoms and their partners by bond length. The third
 * resolves atoms flagged in redo by their bond lengths. The fourth demotes some C2 atoms to C3,
 * and the fifth assigns charged types. Each pass reads types written by earlier passes, so
 * reordering them changes the results.
 */
package beldetia.marvin.modules;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class AtomTypeAssign{
  /**
   * Radian thresholds compared with bondAngle results: a mean angle below SP3MAX counts as
   * pyramidal, and a two-neighbor angle above SPMIN counts as linear.
   */
  private static final double SP3MAX = 1.9896753472735356;
  private static final double SPMIN = 2.792526803190927;
  private static final double MAY_BE_SP2 = 2.129301687433082;

  /**
   * types is indexed like the molecule's atoms. redo marks first-pass guesses to recheck in the
   * third pass: 1 for an angle-based C3 carbon, 2 for an N3 nitrogen, 3 for a C2 carbon, and 0 for
   * none.
   */
  private String[] types;
  private boolean[] isorg;
  private int[] redo;

  Molecule mol;

  public AtomTypeAssign(Molecule m){
    types = new String[m.getNodeCount()];
    mol = m;

    isorg = new boolean[m.getNodeCount()];
    redo = new int[m.getNodeCount()];
    for (int i = 0; i < m.getNodeCount(); i++){
      MolAtom atom = m.getAtom(i);
      int nedges = atom.getBondCount();
      int a = atom.getAtno();
      String type;
      // Query atoms get "X", and isorg stays false for them.
      if (atom.isQuery()){
	type = "X";
      }
      else{
	type = atom.getSymbol();
	isorg[i] = a == 1 || (a >= 6 && a <= 8) || a == 15 || a == 16;
	// freeox counts oxygen neighbors whose only heavy neighbor is this atom; a carbon with two
	// such oxygens and a planar geometry becomes Cac.
	int freeox = countFreeOx(m, i);
	if (a == 1){
	  type = "H";
	  if (nedges == 1){
	    MolAtom other = (MolAtom)atom.getLigand(0);
	    if (other.getAtno() == 6){
	      type = "HC";
	    }
	  }
	}
	else if (isorg[i]){
	  // With four neighbors the type depends only on element and free oxygens; for example
	  // phosphorus with 2 terminal O gives Pac, 1 gives Pox and 0 gives P3+. Elements without a
	  // case keep their symbol.
	  if (nedges == 4){
	    // IF NEIGHBORS = 4  -> sp3
	    switch (a){
	      case 5:
		type = freeox >= 3 ? "Bac" : freeox >= 1 ? "Box" : "B";
		break;
	      case 6:
		type = "C3";
		break;
	      case 7:
		type = freeox >= 1 ? "Nox" : "N3+";
		break;
	      case 15:
		type = freeox >= 2 ? "Pac" : freeox == 1 ? "Pox" : "P3+";
		break;
	      case 16:
		type = freeox >= 3 ? "Sac" : freeox >= 1 ? "Sox" : "S";
		break;
	    }
	  }
	  else if (nedges == 3){
	    // IF NEIGHBORS = 3 -> sp3 or sp2
	    MolBond bk = atom.getBond(0);
	    MolBond bl = atom.getBond(1);
	    MolBond bm = atom.getBond(2);

	    double angle1 = bondAngle(atom, bk, bl);
	    double angle2 = bondAngle(atom, bk, bm);
	    double angle3 = bondAngle(atom, bl, bm);

	    // small is true when the mean of the three angles is below SP3MAX; it decides sp3 versus
	    // sp2 for C and N only.
	    boolean small = (angle1 + angle2 + angle3) / 3. < SP3MAX;

	    switch (a){
	      case 5:
		type = freeox >= 1 ? "Box" : "B";
		break;
	      case 6:
		type = small ? "C3" : freeox >= 2 ? "Cac" : "C2";
		break;
	      case 7:
		type = small ? "N3" : freeox >= 2 ? "Ntr" : "Npl";
		break;
	      case 16:
		type = freeox >= 1 ? "Sox" : "S3+";
		break;
	    }
	  }
	  else if (nedges == 2){
	    MolBond bk = atom.getBond(0);
	    MolBond bl = atom.getBond(1);
	    double angle1 = bondAngle(atom, bk, bl);
	    // With two neighbors the single angle picks sp3, sp2 or sp. Carbon and nitrogen guesses
	    // that are not linear are marked in redo for the bond-length pass.
	    boolean sp3max = angle1 <= SP3MAX;
	    boolean spmin = angle1 <= SPMIN;
	    boolean maybes2 = angle1 < MAY_BE_SP2;
	    switch(a){
	      case 6:
		if (sp3max){
		  type = "C3";// have to check these later...
		  redo[i] = 1;
		}
		else if (spmin){
		  type = "C2";// same here
		  redo[i] = 3;
		}
		else{
		  type = "C1";
		}
		break;
	      case 7:
		if (sp3max){
		  type = "N3";// same here
		  redo[i] = 2;
		}
		else if (spmin){
		  type = "Npl";
		}
		else{
		  type = "N1";
		}
		break;
	      case 8:
		type = "O3";
		break;
	      case 16:
		type = "S3";
		break;
	    }
	  }
	}
      }

      types[i] = type;
    }
    // check the bond lengths...
    for (int i = 0; i < m.getNodeCount(); i++){
      MolAtom atom = m.getAtom(i);
      int nedges = atom.getBondCount();
      int a = atom.getAtno();
      // Only terminal atoms are refined here, using bond length in angstroms and the partner's
      // current type. A branch may also rewrite the partner, for example an O at 1.25 Å from a
      // carbon sets that carbon to C2 and clears its redo code so the third pass keeps it.
      if (nedges == 1){
	MolBond b1 = atom.getBond(0);
	double l1 = b1.getLength(); // in Angst
	MolAtom atom1 = b1.getOtherAtom(atom);
	int a1 = atom1.getAtno();
	int j = m.indexOf(atom1);
	String type = types[i];
	String type1 = types[j];
	switch (a){
	  case 6:
	    // Only a carbon still holding its bare symbol, because no first-pass branch typed it, gets
	    // this test; for example a bond of 1.20 Å to a C1 atom gives C1, and 1.35 Å to carbon
	    // gives C2.
	    if ("C".equals(type)){
	      if (type1.startsWith("C1") && l1 <= 1.22){ // check carbine
		type = "C1";
	      }
	      else if (a1 == 6 && l1 <= 1.41){
		type = "C2";
	      }
	      else{
		type = "C3";
	      }
	    }
	    // A nitrogen partner overrides the result above: 1.35 Å gives C2 and 1.40 Å gives C3.
	    if (a1 == 7){
	      if (l1 <= 1.37){
		type = "C2";
	      }
	      else{
		type = "C3";
	      }
	    }
	    break;
	  case 7:
	    if ("N".equals(type)){
	      if (type1.startsWith("C1") && l1 <= 1.2){ // check nitryle
		type = "N1";
	      }
	      else if ((type1.startsWith("C2") || type1.startsWith("C3")) && l1 > 1.38){
		type = "N3";
	      }
	      else if (type1.startsWith("N3") && l1 > 1.43){
		type = "N3";
	      }
	      else if (type1.startsWith("Npl") && l1 > 1.41){
		type = "N3";
	      }
	      else{
		type = "Npl";
	      }
	    }
	    break;
	  case 8:
	    if ("O".equals(type)){
	      // These are substring tests against space-separated lists; for example an O bound to a
	      // Cac carbon becomes O-.
	      if ("Cac Pac Sac Ntr".indexOf(type1) != -1){ // simplify this
		type = "O-";
	      }
	      else if ("Nox Pox Sox".indexOf(type1) != -1){ // simplify this
		type = "O2";
	      }
	      else if (a1 == 6 && l1 <= 1.3){ // carboxyl ??
		type = "O2";
		type1 = "C2"; // the C is sp2
		redo[j] = 0;
	      }
	      else if ("As".equals(type1) && l1 <= 1.685){ // simplify this
		type = "O2";
	      }
	      else{
		type = "O3";
	      }
	    }
	    break;
	  case 16:
	    if ("S".equals(type)){
	      if (a1 == 15){
		type = "S2";
	      }
	      else if (a1 == 6 && l1 <= 1.76){
		type = "S2";
		type1 = "C2"; // the C is sp2
		redo[j] = 0;
	      }
	      else if ("As".equals(type1) && l1 <= 2.11){ // simplify this
		type = "S2";
	      }
	      else{
		type = "S3";
	      }
	    }
	    break;
	}
	// The partner's type is written back too; it is unchanged unless a branch above set type1.
	types[i] = type;
	types[j] = type1;
      }
    }
    // re-check the atoms marked for later by their bond lengths
    for (int i = 0; i < m.getNodeCount(); i++){
      MolAtom atom = m.getAtom(i);
      int nedges = atom.getBondCount();
      int a = atom.getAtno();
      String type = types[i];
      switch(redo[i]){
	case 1:
	  for(int k=0;k<nedges;k++){
	    MolBond b = atom.getBond(k);
	    MolAtom atomj = b.getOtherAtom(atom);
	    int aj = atomj.getAtno();
	    double l = b.getLength();
	    if (l <= 1.42 && aj == 6 || l <= 1.41 && aj == 7){
	      type = "C2";
	    }
	  }
	  for(int k=0;k<nedges;k++){
	    MolBond b = atom.getBond(k);
	    MolAtom atomj = b.getOtherAtom(atom);
	    int aj = atomj.getAtno();
	    double l = b.getLength();
	    if (l > 1.53 && aj == 6 || l > 1.46 && aj == 7 || l > 1.44 && aj == 8){
	      type = "C3";
	    }
	  }
	  break;
	case 2:
	  for(int k=0;k<nedges;k++){
	    MolBond b = atom.getBond(k);
	    MolAtom atomj = b.getOtherAtom(atom);
	    int aj = atomj.getAtno();
	    double l = b.getLength();
	    if (l <= 1.38 && aj == 6 || l <= 1.32 && aj == 7){
	      type = "Npl";
	    }
	  }
	  break;
	// Code 3 keeps C2 if any bond is short. Only when none is short do long bonds, including C–C
	// over 1.45 Å, make it C3; with neither, the atom stays C2.
	case 3:{
	      boolean flag = false;
	      for(int k=0;k<nedges;k++){
		MolBond b = atom.getBond(k);
		MolAtom atomj = b.getOtherAtom(atom);
		int aj = atomj.getAtno();
		double l = b.getLength();
		if (l <= 1.42 && aj == 6 || l <= 1.41 && aj == 7){
		  type = "C2";
		  flag = true;
		}
	      }
	      if (!flag){
		for(int k=0;k<nedges;k++){
		  MolBond b = atom.getBond(k);
		  MolAtom atomj = b.getOtherAtom(atom);
		  int aj = atomj.getAtno();
		  double l = b.getLength();
		  if (l > 1.53 && aj == 6 || l > 1.46 && aj == 7 || l > 1.44 && aj == 8 || l > 1.45 && aj == 6 && !flag){
		    type = "C3";
		    flag = true;
		  }
		}
	      }
	      break;
	    }
      }
      types[i] = type;
    }
    // check for all neighbors of C2 and if they are sp3, then change
    for (int i = 0; i < m.getNodeCount(); i++){
      if ("C2".equals(types[i])){
	boolean flag = false;
	MolAtom atom = m.getAtom(i);
	int nedges = atom.getBondCount();
	int a = atom.getAtno();
	for(int k=0;k<nedges;k++){
	  MolBond b = atom.getBond(k);
	  MolAtom atomj = b.getOtherAtom(atom);
	  int aj = atomj.getAtno();
	  int j = m.indexOf(atomj);
	  if ("C3 DC HC N3 N3+ O3".indexOf(types[j]) == -1 &&
	      "Pac Sac Sox C1 S3 Cac".indexOf(types[j]) == -1){
	    flag = true;
	  }
	}
	if (!flag){
	  types[i] = "C3";
	}
      }
    }
    // check proto state
    for (int i = 0; i < m.getNodeCount(); i++){
      MolAtom atom = m.getAtom(i);
      int nedges = atom.getBondCount();


      int a = atom.getAtno();
      boolean no_plus = true;
      boolean protonated = true;

      String type = types[i];
      // An N3 becomes N3+ only when every neighbor is C3 or hydrogen. A two-neighbor N3 bonded to
      // C2, Sox, Sac or Pac becomes Npl instead. The appended space makes the list match whole
      // tokens.
      if ("N3".equals(type)){
	for(int k=0;k<nedges;k++){
	  MolAtom atomj = (MolAtom)atom.getLigand(k);
	  int aj = atomj.getAtno();
	  int j = m.indexOf(atomj);
	  String typej = types[j];
	  if (nedges == 2 && "Car C2 Sox Sac Pac So2 ".indexOf(typej+" ") != -1){
	    protonated = false;
	    type = "Npl";
	    break;
	  }
	  if (!"C3".equals(typej) && aj != 1){
	    protonated = false;
	  }
	}
	if (protonated){
	  type = "N3+";
	}
      }
      else if ("C2".equals(type)){
	int n = 0;
	for(int k=0;k<nedges;k++){
	  MolAtom atomj = (MolAtom)atom.getLigand(k);
	  int j = m.indexOf(atomj);
	  String typej = types[j];
	  if ("Npl N2 Ng+ ".indexOf(typej+" ") != -1){
	    n++;
	  }
	}
	// A C2 with exactly three Npl, N2 or Ng+ neighbors becomes C+, and every neighbor is retyped
	// Ng+.
	if (n == 3){
	  type = "C+";
	  for(int k=0;k<nedges;k++){
	    MolAtom atomj = (MolAtom)atom.getLigand(k);
	    int j = m.indexOf(atomj);
	    types[j] = "Ng+";
	  }
	}
      }
      else if ("Cac".equals(type)){
	// Every oxygen neighbor of a Cac carbon whose only heavy neighbor is that carbon becomes O-,
	// so both oxygens of a carboxylate end as O-.
	for(int k=0;k<nedges;k++){
	  MolAtom atomj = (MolAtom)atom.getLigand(k);
	  int j = m.indexOf(atomj);
	  if (types[j].startsWith("O") && countHeavy(atomj) == 1){ // choose one of these
	    types[j] = "O-";
	  }
	}
      }
      types[i] = type;
    }
  }
  /**
   * Counts neighbors with atomic number above 1, that is, non-hydrogen neighbors.
   */
  private int countHeavy(MolAtom a){
    int n = 0;
    for (int i = a.getBondCount() - 1; i >= 0; i--){
      MolAtom neighbor = (MolAtom)(a.getLigand(i));
      if (neighbor.getAtno() > 1){
	n++;
      }
    }
    return n;
  }
  /**
   * Counts oxygen neighbors of atom i that have no other heavy neighbor.
   */
  private int countFreeOx(Molecule m, int i){
    MolAtom atom = m.getAtom(i);
    int count = 0;

    for(int j=0;j<atom.getBondCount();j++){
      MolAtom other = (MolAtom)atom.getLigand(j);
      if (other.getAtno() == 8){
	if (countHeavy(other) == 1){
	  count ++;
	}
      }
    }
    return count;
  }
  public String getType(int i){
    return types[i];
  }
  /**
   * Returns the angle at b between bonds b1 and b2 as the dot product of the two bond vectors
   * divided by the product of the bond lengths. It returns π when that product is below 5e-08 or
   * when the cosine is at most -0.99995. A rounded cosine such as -1.0000001 therefore yields π
   * instead of NaN from acos.
   */
  private double bondAngle(MolAtom b, MolBond b1, MolBond b2){
    double dist = b1.getLength()*b2.getLength();
    if (dist >= 5e-08){
      MolAtom a = b1.getOtherAtom(b);
      MolAtom c = b2.getOtherAtom(b);
      double costheta = ((a.getX() - b.getX()) * (c.getX() - b.getX()) +
	  (a.getY() - b.getY()) * (c.getY() - b.getY()) +
	  (a.getZ() - b.getZ()) * (c.getZ() - b.getZ())) / dist;
      if (costheta > -0.99995){
	return Math.acos(costheta);
      }
    }
    return Math.PI;
  }
}
