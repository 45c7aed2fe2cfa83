package beldetia.marvin.modules;

import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.struc.CEdge;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.SelectionMolecule;

import java.util.BitSet;

public class DistanceMatrixCalculator {

	static final double LINEAR = Math.PI;
	static final double TRIGONAL = 2 * Math.PI / 3.0;
	/**
	 * Tetrahedral angle in radians, about 109.47 degrees.
	 */
	static final double TETRAHEDRAL = 1.9106119;
	/**
	 * Trigonal bipyramidal and octahedral angles: 90, 120 and 180 degrees.
	 */
	static final double TRIGONAL_BIPYRAMIDAL_1 = 90.0 / 180 * Math.PI;
	static final double TRIGONAL_BIPYRAMIDAL_2 = 2 * Math.PI / 3.0;
	static final double TRIGONAL_BIPYRAMIDAL_3 = Math.PI;
	static final double OCTAHEDRAL_1 = 90.0 / 180 * Math.PI;
	static final double OCTAHEDRAL_2 = Math.PI;

	static final int AROMATIC = 4;
	static final int SINGLE_OR_AROMATIC = 6;
	static final int DOUBLE_OR_AROMATIC = 7;
	static final int SINGLE_OR_DOUBLE = 5;

	static final int SINGLE = 1;
	static final int DOUBLE = 2;
	static final int TRIPLE = 3;
	static final int CIS = 64;
	static final int TRANS = 32;
	static final int PARITY_EVEN = 32;
	static final int PARITY_ODD = 16;
	static final int PARITY_MASK = 112;
	static final int PARITY_UNSPEC = 64;

	static final int BOND_TYPE = 1;
	static final int BOND_ANGLE_TYPE = 2;
	static final int PLANAR_DIHEDRAL_TYPE = 3;
	static final int DIHEDRAL_TYPE = 4;
	static final int CONDITIONAL = 1;
	static final int OVERWRITESAME = 2;
	static final int UNCONDITIONAL = 3;
	static final double PI = Math.PI;

	static SelectionMolecule m = null;
	debugPrintout debug;

	public static double myToDegrees(double r) {
		return r * 180 / Math.PI;
	}

	/**
	 * Assigns hybridization states to the atoms that have none yet
	 * (2: sp, 3: sp2, 4: sp3), based on the bond types.
	 * @param m The molecule.
	 * @return always true
	 */
	public static boolean assignHybridizationStates(SelectionMolecule m) {
		// Bonds are scanned in order and the first matching bond sets an atom's state. Aromatic
		// bonds give sp2, triple bonds sp, double bonds sp2, or sp when the atom has exactly two
		// double bonds. Unassigned atoms become sp3 afterwards.
		int me = m.getEdgeCount();
		int mn = m.getNodeCount();
		int[][] ctab = m.getCtab();

		for (int i = 0; i < me; i++) {
			MolBond b = m.getBond(i);
			if (b.getType() == AROMATIC) {
				MolAtom a1 = (MolAtom) b.getNode1();
				MolAtom a2 = (MolAtom) b.getNode2();
				if (a1.getHybridizationState() == 0) {
					a1.setHybridizationState(3);
				}
				if (a2.getHybridizationState() == 0) {
					a2.setHybridizationState(3);
				}
			}
			if (b.getType() == TRIPLE) {
				MolAtom a1 = (MolAtom) b.getNode1();
				MolAtom a2 = (MolAtom) b.getNode2();
				if (a1.getHybridizationState() == 0) {
					a1.setHybridizationState(2);
				}
				if (a2.getHybridizationState() == 0) {
					a2.setHybridizationState(2);
				}
			}
			if (b.getType() == DOUBLE) {
				MolAtom a1 = (MolAtom) b.getNode1();
				MolAtom a2 = (MolAtom) b.getNode2();
				//cumulated double bonds make the atom sp
				if (a1.getHybridizationState() == 0) {
					if (has2doubleBond(a1)) {
						a1.setHybridizationState(2);
					} else {
						a1.setHybridizationState(3);
					}
				}
				if (a2.getHybridizationState() == 0) {
					if (has2doubleBond(a2)) {
						a2.setHybridizationState(2);
					} else {
						a2.setHybridizationState(3);
					}
				}
			}
		}

		//sp atoms with more than two neighbours and the remaining atoms become sp3
		for (int i = 0; i < mn; i++) {
			MolAtom a = m.getAtom(i);
			// sp atoms with more than two neighbours are turned into sp3.
			if (a.getHybridizationState() == 2 && ctab[i].length > 2) {
				a.setHybridizationState(4);
			}
			if (a.getHybridizationState() == 0) {
				a.setHybridizationState(4);
			}
		}
		return true;
	}

	/**
	 * @param a The atom.
	 * @return true if the atom has exactly two double bonds.
	 */
	public static boolean has2doubleBond(MolAtom a) {
		int doublebonds = 0;
		for (int i = 0; i < a.getEdgeCount(); i++) {
			MolBond b = (MolBond) a.getEdge(i);
			if (b.getType() == DOUBLE) {
				doublebonds++;
			}
		}
		return doublebonds == 2;
	}

	/**
	 * Copies the even and odd parities of the molecule into the atom flags.
	 * @param m The molecule.
	 * @param debug Debug output, may be null.
	 */
	public static void parityToAtomFlags(SelectionMolecule m, debugPrintout debug) {
		if (debug != null) {
			debug.incLevel("Set parity infos.");
		}
		for (int i = 0; i < m.getAtomCount(); i++) {
			if (m.getParity(i) == PARITY_EVEN) {
				m.getAtom(i).setFlags(PARITY_EVEN, PARITY_MASK);
				if (debug != null) {
					debug.println("Parity info: " + i + " EVEN");
				}
			} else if (m.getParity(i) == PARITY_ODD) {
				if (debug != null) {
					debug.println("Parity info: " + i + " ODD");
				}
				m.getAtom(i).setFlags(PARITY_ODD, PARITY_MASK);
			} else if (debug != null) {
				debug.println("Parity info: " + i + " " + m.getParity(i));
			}
		}
	}

	/**
	 * Collects the atom pairs that are CIS to each other across a non-single bond.
	 * @param m The molecule.
	 * @param debug Debug output.
	 * @return For each atom the set of atoms being CIS to it.
	 */
	public static BitSet[] getInitialCisPairs(SelectionMolecule m, debugPrintout debug) {
		debug.incLevel("Get C/T info");

		int mn = m.getNodeCount();
		int me = m.getEdgeCount();
		int[][] ctab = m.getCtab();

		debug.println("Initialize BitSet array");
		BitSet[] cisPair = new BitSet[mn];
		for (int i = 0; i < mn; i++) {
			cisPair[i] = new BitSet(mn);
		}

		debug.println("Walk through bonds");
		for (int b = 0; b < me; b++) {
			int ii1 = m.indexOf(m.getBond(b).getAtom1());
			int ii2 = m.indexOf(m.getBond(b).getAtom2());
			if (m.getBond(b).getType() != SINGLE) {
				for (int i = 0; i < ctab[ii1].length; i++) {
					int ii0 = ctab[ii1][i];
					for (int j = 0; j < ctab[ii2].length; j++) {
						int ii3 = ctab[ii2][j];
						// A pair is recorded only where getStereo2 reports CIS across a non-single
						// bond; the bond's own atoms are excluded as ends.
						if (ii0 != ii2 && ii3 != ii1 && m.getStereo2(ii0, ii1, ii2, ii3) == CIS) {
							debug.println(ii0 + "-" + ii1 + "-" + ii2 + "-" + ii3 + ": CIS");
							cisPair[ii0].set(ii3);
							cisPair[ii3].set(ii0);
						}
					}
				}
			}
		}
		debug.decLevel();
		return cisPair;
	}

	/**
	 * Fills the metric matrix with the desired squared distances of the atoms.
	 *
	 * @param M Metric matrix. M[0][i][j - i - 1] holds the squared distance of
	 *          the atoms i &lt; j, M[1][i][j - i - 1] the type of this distance:
	 *          0 - not set,
	 *          1 - bond,
	 *          2 - bond angle,
	 *          3 - planar dihedral,
	 *          4 - dihedral.
	 * @param cis CIS pair atoms
	 * @param distanceAtoms Receives for each atom the atoms to which a distance is set.
	 * @param m_orig the original molecule, its atom flags receive the parities found
	 * @param deb debug output
	 */
	public static void distanceMatrix(double[][][] M, BitSet[] cis, BitSet[] distanceAtoms, SelectionMolecule m_orig, debugPrintout deb) {

		debugPrintout myDebug = deb;

		// Works on an aromatized clone so the bond types of the caller's molecule are unchanged;
		// only the atom flags are copied back at the end. The clone is kept in the static field m,
		// which chkParity reads, so this method is not reentrant.
		m = (SelectionMolecule) m_orig.clone();
		m.aromatize(true);

		int mn = m.getNodeCount();
		int me = m.getEdgeCount();

		int[][] ctab = new int[mn][];
		ctab = m.getCtab();

		int[][] btab = new int[mn][];
		btab = m.getBtab();

		myDebug.println("<CENTER><B>Bond lengths</B></CENTER>");

		//bondFor2D marks the bonds whose torsions are treated as planar
		BitSet bondFor2D = new BitSet(me);

		//Set desired length of bonds:
		for (int i = 0; i < me; i++) {
			double len = m.getDesiredLength(m.getBond(i));
			int[] ii = {
					m.indexOf(m.getBond(i).getAtom1()),
					m.indexOf(m.getBond(i).getAtom2())};

			myDebug.println(ii[0] + "-" + ii[1] + " (" +m.getBond(i).getType()+ "): " + len);
			// Bonds go in first; the angle and dihedral steps below compute from these squared
			// lengths.
			setMetridM(M, ii, len, BOND_TYPE, CONDITIONAL, myDebug);
			boolean conjugated = m.getAtom(ii[0]).getHybridizationState() == 3 &&
				m.getAtom(ii[1]).getHybridizationState() == 3;
			// Multiple bonds and bonds between two sp2 atoms get planar torsions.
			if(m.getBond(i).getType() != SINGLE || conjugated) {
				bondFor2D.set(i);
			}
		}

		myDebug.println("<CENTER><B>Walk through the rings</B></CENTER>");
		BitSet[] cisPair = new BitSet[mn];
		for (int i = 0; i < mn; i++) {
			cisPair[i] = new BitSet(mn);
		}
		BitSet[] bigRingPair = new BitSet[mn];
		for (int i = 0; i < mn; i++) {
			bigRingPair[i] = new BitSet(mn);
		}

		BitSet bondForRing = new BitSet(me);

		//Walk through the SSSR rings:
		String s;
		int[][] sssrAtoms = m.getSSSR();

		// Full atom-by-atom bond lookup; memory grows with the square of the atom count.
		CEdge[][] allEdges = new CEdge[m.getAtomCount()][m.getAtomCount()];

		for (int i = 0; i < m.getEdgeCount(); i++) {
			CEdge myEdge;
			myEdge = m.getEdge(i);
			allEdges[m.indexOf(myEdge.getNode1())][m.indexOf(myEdge.getNode2())] = myEdge;
			allEdges[m.indexOf(myEdge.getNode2())][m.indexOf(myEdge.getNode1())] = myEdge;
		}

		//create a corresponding array for rings and bond orders:
		CEdge[][] rings = new CEdge[sssrAtoms.length][0];

		for (int i = 0; i < rings.length; i++) {
			rings[i] = new CEdge[sssrAtoms[i].length];
			for (int j = 0; j < rings[i].length; j++) {
				// Ring j's bond j links ring atom j to the next one, wrapping at the end.
				rings[i][j] = allEdges[sssrAtoms[i][j]][sssrAtoms[i][(j + 1) % rings[i].length]];
			}
		}

		for (int i = 0; i < sssrAtoms.length; i++) {

			int nra = sssrAtoms[i].length;
			boolean aromaticRing = true;

			int i1, i2;
			for (int j = 0; j < nra; j++) {
				aromaticRing = aromaticRing &&
					((((MolBond) rings[i][j]).getType() == AROMATIC) ||
					 (((MolBond) rings[i][j]).getType() == SINGLE_OR_AROMATIC) ||
					 (((MolBond) rings[i][j]).getType() == DOUBLE_OR_AROMATIC));

				//set cis and big ring "Pairs":
				if (nra > 3 && nra < 9) {
					i1 = sssrAtoms[i][j];
					i2 = sssrAtoms[i][(j + 3) % nra];
					cisPair[i1].set(i2);
					cisPair[i2].set(i1);
				}
				if (nra >= 9) {
					i1 = sssrAtoms[i][j];
					i2 = sssrAtoms[i][(j + 3) % nra];
					bigRingPair[i1].set(i2);
					bigRingPair[i2].set(i1);
				}
			}

			int[] ii;

			if (aromaticRing || nra < 5) {
				//aromatic and small rings get the angle of the regular polygon:
				double desiredAngle = PI - 2 * PI / nra;

				for (int j = 0; j < nra; j++) {
					bondFor2D.set(m.indexOf((MolBond) rings[i][j]));
					if (aromaticRing || nra < 5) {
						ii = new int[] {
								sssrAtoms[i][(j + nra - 1) % nra],
								sssrAtoms[i][j],
								sssrAtoms[i][(j + 1) % nra]};
						myDebug.println(""+ii[0] + "-" + ii[1] + "-" + ii[2] + ": " + myToDegrees(desiredAngle));
						// OVERWRITESAME lets a later ring replace an angle set by an earlier ring,
						// for atoms shared by fused rings.
						setMetridM(M, ii, desiredAngle, BOND_ANGLE_TYPE, OVERWRITESAME, myDebug);
					}
				}
			}
			if (aromaticRing) {
				s = i + " Ar ";
			} else {
				s = i + "    ";
			}
			for (int j = 0; j < nra; j++) {
				s = s + " - " + sssrAtoms[i][j] + " (" + ((MolBond) rings[i][j]).getType()+")";
			}
			myDebug.println(s);

			for (int j = 0; j < nra; j++) {
				bondForRing.set(m.indexOf((MolBond) rings[i][j]));
			}
		}

		myDebug.println("<CENTER><B>Walk through atoms to assign angles</B></CENTER>");

		//Walk through atoms to assign angles:
		int nAng;
		double ang, angle, totAng;
		int[] ii;	//Indices of two side atoms

		for (int i = 0; i < mn; i++) {
			myDebug.println("<B>Atom: "+i+"</B>");

			ii = new int[] {0, i, 0};

			ang = getAngleFromHybridization(m.getAtom(i).getHybridizationState());
			if (ang == 0.0) {
				myDebug.println("Default angle not found for center " + i);
				ang = PI / 2.0;
			}
			// Five- and six-coordinate centres start from 90 degrees; the per-pair angles are set
			// below.
			if (ctab[i].length == 5 || ctab[i].length == 6) {
				ang = PI / 2.0;
			}

			//three-connected sp2 atom: the remaining angles share what is left of 360 degrees
			if (m.getAtom(i).getHybridizationState() == 3
					&& ctab[i].length == 3) {
				totAng = 2 * PI;
				nAng = 3;
				for (int j = 0; j < ctab[i].length; j++) {
					ii[0] = ctab[i][j];
					for (int k = 0; k < j; k++) {
						ii[2] = ctab[i][k];

						if (getTypeM(M,ii[0],ii[2]) > 0.0) {
							angle = getValueFromMetrids(M, ii, 3, BOND_ANGLE_TYPE);
							nAng = nAng - 1;
							totAng = totAng - angle;
						}

					}
				}
				ang = totAng / nAng;
			}

			//up to four ligands: the same angle for every pair
			if (ctab[i].length <= 4) {
				for (int j = 0; j < ctab[i].length; j++) {
					ii[0] = ctab[i][j];
					for (int k = 0; k < j; k++) {
						ii[2] = ctab[i][k];
						myDebug.println(""+ii[0] + "-" + ii[1] + "-" + ii[2] + ": " +
								m.getAtom(i).getHybridizationState()+" "+myToDegrees(ang));
						setMetridM(M, ii, ang, BOND_ANGLE_TYPE, CONDITIONAL, myDebug);
					}
				}
			} else {  //more than four ligands: the angle depends on the ligand pair

				for (int j = 0; j < ctab[i].length; j++) {
					ii[0] = ctab[i][j];
					for (int k = 0; k < j; k++) {
						boolean toIgnore = false;
						//octahedral: opposite ligands are skipped
						if (ctab[i].length == 6) {
							// Ligands j and j - 3 are treated as opposite (180 degrees) and left
							// unset.
							toIgnore = k + 3 == j;
							ang = PI / 2.0;
						}
						//trigonal bipyramidal
						if (ctab[i].length == 5) {
							// Trigonal bipyramid in ligand order: ligands 0 and 1 are axial (180),
							// axial to equatorial is 90, equatorial to equatorial is 120.
							if (k + j == 1) {
								ang = PI; //180 degree
							} else if (k <= 1) {
								ang = Math.PI / 2.0; //90 degree
							} else {
								ang = 2 * Math.PI / 3.0; //120 degree
							}
						}
						//more than six ligands: angle between points placed
						//alternately above and below the equator of a sphere
						if (ctab[i].length > 6) {
							double om = Math.PI / 6.0;
							double fi1 = (double) j / (double) ctab[i].length * 2 * Math.PI;
							double x1 = Math.sin(fi1) * Math.cos(om);
							double z1 = Math.cos(fi1) * Math.cos(om);
							double y1 = ((j % 2 == 0) ? 1 : -1) * Math.sin(om);

							double fi2 = (double) k / (double) ctab[i].length * 2 * Math.PI;
							double x2 = Math.sin(fi2) * Math.cos(om);
							double z2 = Math.cos(fi2) * Math.cos(om);
							double y2 = ( (k % 2 == 0) ? 1 : -1) * Math.sin(om);

							double c = x1 * x2 + y1 * y2 + z1 * z2;

							// Clamped because rounding can push the dot product of unit vectors
							// just outside [-1, 1], which would make acos return NaN.
							if (c > 1.0) c = 1.0;
							if (c < -1.0) c = -1.0;

							ang = Math.acos(c);
						}
						if (!toIgnore) {
							ii[2] = ctab[i][k];
							myDebug.println(""+ii[0] + "-" + ii[1] + "-" + ii[2] + ": " +
									m.getAtom(i).getHybridizationState()+" "+myToDegrees(ang));
							setMetridM(M, ii, ang, BOND_ANGLE_TYPE, CONDITIONAL, myDebug);
						} else {
							myDebug.println(""+j+" "+k+" ignored ");
						}
					}
				}
			}
		}

		//Walk through the bonds to set the dihedral distances
		myDebug.println("<CENTER><B>Walk through the bonds (dihedrals)</B></CENTER>");

		for (int b = 0; b < me; b++) {

			myDebug.println("<B>Bond "+b+"</B>");

			ii = new int[] {
					0,
					m.indexOf(m.getBond(b).getAtom1()),
					m.indexOf(m.getBond(b).getAtom2()), 0};

			// Number of ligand positions on each side of the bond: taken from the hybridization,
			// but at least the real neighbour count minus one.
			int np1 = Math.max(getPeriodFromHybridization(m.getAtom(ii[1]).getHybridizationState()),
					ctab[ii[1]].length - 1);
			int np2 = Math.max(getPeriodFromHybridization(m.getAtom(ii[2]).getHybridizationState()),
					ctab[ii[2]].length - 1);

			// Terminal atoms give a zero product and are skipped. So are atoms with more than
			// three other neighbours.
			if (np1 * np2 * (ctab[ii[1]].length - 1) * (ctab[ii[2]].length - 1) > 0 &&
					np1 < 4 && np2 < 4) {
				//neither atom of the bond is terminal
				myDebug.println("Dihedrals are processed for bond:" +
						ii[1]+"("+np1+","+(ctab[ii[1]].length - 1)+")-" +
						ii[2]+"("+np2+","+(ctab[ii[2]].length - 1)+")");

				//neighbours of both bond atoms except the other bond atom,
				//free positions are marked with -1
				int[] atoms1 = new int[np1];
				int[] atoms2 = new int[np2];
				int ind1 = 0;
				for (int i = 0; i < ctab[ii[1]].length; i++) {
					if (ctab[ii[1]][i] != ii[2]) {
						atoms1[ind1] = ctab[ii[1]][i];
						ind1++;
					}
				}
				// Positions not filled by a real neighbour are set to -1 as placeholders.
				for (int i = ctab[ii[1]].length - 1; i < np1; i++) {
					atoms1[i] = -1;
				}
				int ind2 = 0;
				for (int i = 0; i < ctab[ii[2]].length; i++) {
					if (ctab[ii[2]][i] != ii[1]) {
						atoms2[ind2] = ctab[ii[2]][i];
						ind2++;
					}
				}
				for (int i = ctab[ii[2]].length - 1; i < np2; i++) {
					atoms2[i] = -1;
				}

				if (m.getBond(b).getType() != SINGLE) {
					//take over the given CIS pairs across the multiple bond
					for (int i = 0; i < ctab[ii[1]].length - 1; i++) {
						for (int j = 0; j < ctab[ii[2]].length - 1; j++) {
							if (cis[atoms1[i]].get(atoms2[j])) {
								bondFor2D.set(b);
								myDebug.println(""+atoms1[i] + "-" + ii[1] + "-" + ii[2] + "-" + atoms2[j] + ": CIS");
								cisPair[atoms1[i]].set(atoms2[j]);
								cisPair[atoms2[j]].set(atoms1[i]);
							}
						}
					}
					myDebug.println("Higher order bond:" +
							ii[1]+"("+np1+","+(ctab[ii[1]].length - 1)+")-" +
							ii[2]+"("+np2+","+(ctab[ii[2]].length - 1)+")");
				}

				int nRot = 12; //number of steps of bond rotation

				//non-planar bonds of equal periods start staggered by half a step:
				double zeroShift = 0;
				int dihed_type = PLANAR_DIHEDRAL_TYPE;

				double shiftAngle = 2 * Math.PI / np1;
				double[] angleSet1 = new double[np1];
				for (int i = 0; i < np1; i++) {
					angleSet1[i] = i * shiftAngle;
				}
				shiftAngle = 2 * Math.PI / np2;
				// With equal periods, one step per position is enough. Non-planar bonds are
				// shifted by half a step to start staggered: 60 degrees for sp3-sp3.
				if (np1 == np2) {
					nRot = np2;
					if (!bondFor2D.get(b)) {
						zeroShift = shiftAngle / 2.0;
					}
				}
				if (!bondFor2D.get(b)) {
					dihed_type = DIHEDRAL_TYPE;
				}
				double[] angleSet2 = new double[np2];
				for (int i = 0; i < np2; i++) {
					angleSet2[i] = zeroShift + i * shiftAngle;
				}

				int[] holes1 = new int[np1];
				int[] iloop1 = new int[np1];
				int ilevel1 = 0;
				boolean firstRound = true;
				double energy;
				double lowestEnergy = 0;

				boolean hasParity1 = getParity(m.getAtom(ii[1])) == PARITY_EVEN || getParity(m.getAtom(ii[1])) == PARITY_ODD;
				int parity1 = PARITY_UNSPEC;
				boolean hasParity2 = getParity(m.getAtom(ii[2])) == PARITY_EVEN || getParity(m.getAtom(ii[2])) == PARITY_ODD;
				int parity2 = PARITY_UNSPEC;

				//enumerate the orderings of the first atom's neighbours
				while (iloop1[0] <= np1 && atoms1[holes1[0]] >= 0) {
					// Skips indices already used at lower levels, so each level picks an index not
					// yet taken.
					for (int i = 0; i < ilevel1; i++) {
						if (holes1[i] == holes1[ilevel1]) {
							holes1[ilevel1]++;
							i = -1; //start again
						}
					}
					iloop1[ilevel1]++;
					ilevel1++;
					if (ilevel1 == np1) {
						//enumerate the orderings of the second atom's neighbours
						int[] holes2 = new int[np2];
						int[] iloop2 = new int[np2];
						int ilevel2 = 0;
						while (iloop2[0] <= np2 && atoms2[holes2[0]] >= 0) {
							for (int i = 0; i < ilevel2; i++) {
								if (holes2[i] == holes2[ilevel2]) {
									holes2[ilevel2]++;
									i = -1; //start again
								}
							}
							iloop2[ilevel2]++;
							ilevel2++;
							if (ilevel2 == np2) {

								myDebug.startPrint();
								for (int i = 0; i < np1; i++) {
									myDebug.print(" " + atoms1[holes1[i]]);
								}
								myDebug.print(" -");

								for (int i = 0; i < np2; i++) {
									myDebug.print(" " + atoms2[holes2[i]]);
								}
								myDebug.println();

								//Check the parity of three-connected atoms that have one
								boolean parityOK = true;
								// For three-connected centres with a known parity, only neighbour
								// orderings matching that parity are scored.
								if (np1 == 3) {
									parityOK = !hasParity1 || getParity(m.getAtom(ii[1])) == chkParity(false, ii[2], holes1, atoms1);
								}
								if (parityOK && np2 == 3) {
									parityOK = !hasParity2 || getParity(m.getAtom(ii[2])) == chkParity(true, ii[1], holes2, atoms2);
								}
								myDebug.print(" Parity check: "+ii[1]+":"+getParity(m.getAtom(ii[1]))+"-"+
										chkParity(false, ii[2], holes1, atoms1));
								myDebug.println(" | "+ii[2]+":"+getParity(m.getAtom(ii[2]))+"-"+
										chkParity(true, ii[1], holes2, atoms2));

								if (parityOK) {
									shiftAngle = 2 * Math.PI / nRot;
									double bestShift = 0;

									// Tries nRot rotations of the second atom's set. Cis pairs and
									// same-atom pairs add ten times their squared distance and
									// other pairs subtract it, so the lowest score puts cis pairs
									// close and the rest far apart.
									for (int i = 0; i < nRot; i++) {

										energy = 0;
										for (int i1 = 0; i1 < np1; i1++) {
											int iAt1 = atoms1[holes1[i1]];
											for (int i2 = 0; i2 < np2; i2++) {
												int iAt2 = atoms2[holes2[i2]];
												if (iAt1 >= 0 && iAt2 >= 0) {

													ii[0] = iAt1;
													ii[3] = iAt2;

													double ee = 0;
													if(bondForRing.get(b)) {
														double dihed = angleSet1[i1] -  (angleSet2[i2] + i * shiftAngle);
														ee = getDihedralMetrid(M, ii, dihed);
													} else {
														double dihed = angleSet1[i1] - (angleSet2[i2] + i * shiftAngle);
														ee = getDihedralMetrid(M, ii, dihed);
													}

													if(cisPair[iAt1].get(iAt2) || ii[0] == ii[3]) {
														energy += 10 *ee;
													} else {   //Trans!
														energy -= ee;
													}

												}
											}
										}

										// The first scored arrangement always counts as the best
										// so far. Parities and dihedrals are taken from the best
										// arrangement.
										if (firstRound ||
												energy < lowestEnergy) {
											firstRound = false;
											lowestEnergy = energy;
											bestShift = i * shiftAngle;
											if (np1 == 3) {
												parity1 = chkParity(false, ii[2], holes1, atoms1);
											}
											if (np2 == 3) {
												parity2 = chkParity(true, ii[1], holes2, atoms2);
											}
											boolean hasDihed = false;
									for (int i1 = 0; i1 < np1; i1++) {
										int iAt1 = atoms1[holes1[i1]];
										for (int i2 = 0; i2 < np2; i2++) {
											int iAt2 = atoms2[holes2[i2]];
											if (iAt1 >= 0 && iAt2 >= 0) {
												ii[0] = iAt1;
												ii[3] = iAt2;

												double dihed = 0;

												dihed = defDihed(bondForRing.get(b), angleSet1, angleSet2, i1, i2, i * shiftAngle);

												if (bondForRing.get(b)) {
													myDebug.println("R " + myToDegrees(dihed));
												} else {
													myDebug.println("  " + myToDegrees(dihed));
												}

												// For non-ring bonds, only the first atom pair of
												// the new best arrangement is written, then hasDihed
												// stops further writes. Ring bonds write every pair,
												// but only the cis and big-ring ones.
												if (!hasDihed) {
													if (cisPair[iAt1].get(iAt2) || bigRingPair[iAt1].get(iAt2)) {
														setMetridM(M, ii, dihed, PLANAR_DIHEDRAL_TYPE, OVERWRITESAME, myDebug);
													} else {
														//This cannot override the proper angles from rings
														if (!bondForRing.get(b)) {
															setMetridM(M, ii, dihed, dihed_type, OVERWRITESAME, myDebug);
														}
													}
												}

												if (!bondForRing.get(b)) {
													hasDihed = true;
												}
											}
										}
									}

										}
									}
									if (bondForRing.get(b)) {
										myDebug.println("R +/-"+Math.abs(myToDegrees(bestShift + angleSet2[0]))+" " +
												lowestEnergy);
									} else {
										myDebug.println("     " + myToDegrees(bestShift+angleSet2[0]) + " " +
												lowestEnergy);
									}

								}
								//step back to the previous level if this one is full
								ilevel2--;
								// Backtracks: resets finished levels, then advances the deepest
								// level that still has choices.
								while ((iloop2[ilevel2] == np2 - ilevel2 || atoms2[holes2[ilevel2]] < 0) && ilevel2 > 0) {
									iloop2[ilevel2] = 0;
									holes2[ilevel2] = 0;
									ilevel2--;
								}
								if (iloop2[ilevel2] < np2 - ilevel2) {
									holes2[ilevel2]++;
								}
							}
						}
						//step back to the previous level if this one is full
						ilevel1--;
						while ((iloop1[ilevel1] == np1 - ilevel1 || atoms1[holes1[ilevel1]] < 0) && ilevel1 > 0) {
							iloop1[ilevel1] = 0;
							holes1[ilevel1] = 0;
							ilevel1--;
						}
						if (iloop1[ilevel1] < np1 - ilevel1) {
							holes1[ilevel1]++;
						}

					}
				}

				//Set parity for the first atom if 3 connected
				if (!hasParity1 && np1 == 3 && parity1 != PARITY_UNSPEC) {
					m.getAtom(ii[1]).setFlags(parity1, PARITY_MASK);
					myDebug.println("Set parity: "+ii[1]+" "+getParity(m.getAtom(ii[1])));
				}

				//Set parity for the second atom if 3 connected
				if (!hasParity2 && np2 == 3 && parity2 != PARITY_UNSPEC) {
					m.getAtom(ii[2]).setFlags(parity2, PARITY_MASK);
					myDebug.println("Set parity: "+ii[2]+" "+getParity(m.getAtom(ii[2])));
				}

			}
		}

		// Each atom's set includes itself and every atom with any distance entry.
		for (int i = 0; i < mn; i++) {
			distanceAtoms[i] = new BitSet(mn);
			distanceAtoms[i].set(i);
			for (int j = 0; j < mn; j++) {
				if (getTypeM(M,i,j) > 0.0) {
					distanceAtoms[i].set(j);
				}
			}
		}

		for (int i = 0; i < mn; i++) {
			m_orig.getAtom(i).setFlags(m.getAtom(i).getFlags());
		}

	}

	/**
	 * Calculates the working dihedral value from the default dihedral set.
	 * @param ring Whether the bond is a ring bond.
	 * @param angleSet1 Rotation torsions of the first atom.
	 * @param angleSet2 Rotation torsions of the second atom.
	 * @param i1 Index: Rotation torsions of the first atom.
	 * @param i2 Index: Rotation torsions of the second atom.
	 * @param shift Rotation applied to the second atom.
	 * @return The dihedral angle in radians.
	 */
	public static double defDihed(boolean ring, double[] angleSet1, double[] angleSet2, int i1, int i2, double shift) {
		double dihed = 0;
		if (ring) {
			double dihed1, dihed2;
			dihed1 = angleSet1[i1] - (angleSet2[i2] + shift);
			while (dihed1 > Math.PI) {
				dihed1 -= 2 * Math.PI;
			}
			while (dihed1 < -Math.PI) {
				dihed1 += 2 * Math.PI;
			}
			// dihed2 is computed but never used; the return value comes from dihed1, wrapped into
			// [-PI, PI].
			dihed2 = angleSet1[i1] - (angleSet2[i2] + shift - 2 * angleSet2[0]);
			while (dihed2 > Math.PI) {
				dihed2 -= 2 * Math.PI;
			}
			while (dihed2 < -Math.PI) {
				dihed2 += 2 * Math.PI;
			}

			dihed = dihed1;
		} else {
			dihed = angleSet1[i1] - (angleSet2[i2] + shift);
		}
		return dihed;
	}

	public static int getParity(MolAtom a) {
		return a.getFlags() & PARITY_MASK;
	}

	/**
	 * Returns the parity of a three-connected centre from the order of its ligands: its three
	 * neighbours in holes order plus the atom across the bond.
	 */
	public static int chkParity(boolean evenParity, int connectedAtom, int[] holes, int[] atoms) {
		int actualParity;
		final int NOATOM = -1;

		actualParity = PARITY_UNSPEC;

		if (holes.length != 3 || atoms.length != 3) {
			return actualParity;
		}
		int[] iA = new int[] {
				atoms[holes[0]],
				atoms[holes[1]],
				atoms[holes[2]],
				connectedAtom};
		for (int i = 0; i < 4; i++) {
			// Placeholders and non-isotopic hydrogens both rank last. If two of them end up equal,
			// the parity is unspecified.
			if(iA[i] == NOATOM) {   //missing connection
				iA[i] = Integer.MAX_VALUE;
			} else if (m.getAtom(iA[i]).getAtno()==1 && m.getAtom(iA[i]).getMassno()==0) {  //H at parity sp3
				iA[i] = Integer.MAX_VALUE;
			}
		}


		// iO[i] is atom i's rank by index. Counting the swaps needed to sort the ranks gives the
		// permutation's parity, which flips the starting value.
		int[] iO = new int[] {0, 0, 0, 0};
		//if iO[0] = 3, it means that the first atom is the fourth in the order
		//if iO[0] = 0, the first atom is the first one
		//iO[n] helps to get the natural order of atoms

		int nAt = 4;
		for (int i = 0; i < nAt; i++) {
			for (int j = 0; j < nAt; j++) {
				if(i != j) {
					if (iA[i] == iA[j]) {
						return actualParity; //already set to UNSPEC
					} else if (iA[i] > iA[j]) {
						iO[i]++;
					}
				}
			}
		}
		//each swap needed to sort the order flips the parity
		for (int i = 0; i < nAt - 1; i++) {
			if (iO[i] != i) {
				for (int j = i + 1; j < nAt; j++) {
					if (iO[j] == i) {
						evenParity = !evenParity;
						int iOi = iO[i];
						iO[i] = iO[j];
						iO[j] = iOi;
					}
				}
			}
		}
		if (evenParity) {
			actualParity = PARITY_EVEN;
		} else {
			actualParity = PARITY_ODD;
		}
		return actualParity;
	}


	/**
	 * getAtomsAtBondDist
	 * Sets the squared distances from the given atom to the atoms one and two
	 * bonds away from it, using the desired bond lengths and the hybridization
	 * state of the middle atom, and marks these atoms in dA.
	 * @param M Metric matrix.
	 * @param idx The index of the atom for which the distance is determined.
	 * @param dA Receives the indexes of the atoms whose distance was set.
	 * @param m The molecule under examination.
	 * @param ctab see m.getCtab()
	 * @param btab see m.getBtab()
	 * @param debug Debug output.
	 */
	static public void getAtomsAtBondDist(double[][][] M, int idx, BitSet dA, SelectionMolecule m, int[][] ctab, int[][] btab, debugPrintout debug) {

		int aN1, aN2;

		MolAtom a1;

		MolBond b1, b2;

		dA.set(idx);
		//Set 1,2-bond distances for idx.

		for (int i = 0; i < ctab[idx].length; i++) {

			aN1 = ctab[idx][i];
			if (aN1 == idx) {
				continue;
			}
			a1 = m.getAtom(aN1);
			b1 = m.getBond(btab[idx][aN1]);
			// Writes the 1-2 distance unless a bond entry already exists.
			double length1 = m.getDesiredLength(b1);
			if (getTypeM(M,aN1,idx)!=BOND_TYPE) {
				setDistM(M,idx, aN1, length1 * length1, BOND_TYPE);
				dA.set(aN1);
				debug.println(""+idx+"-"+aN1);
			}
			//Set distances for atoms that are 2 bonds far away from idx.
			for (int j = 0; j < ctab[aN1].length; j++) {
				aN2 = ctab[aN1][j];
				m.getAtom(aN2);
				b2 = m.getBond(btab[aN1][aN2]);
				double fi1;

				int hybr1 = a1.getHybridizationState();

				fi1 = getAngleFromHybridization(hybr1);
				double length2 = m.getDesiredLength(b2);

				// The 1-3 distance replaces only unset or dihedral entries; existing bond or angle
				// entries are kept.
				if (getTypeM(M,aN2,idx)==0.0|| getTypeM(M,aN2,idx)>BOND_ANGLE_TYPE) {
					debug.println(""+idx+"-"+aN1+"-"+aN2);
					double lenSin = length2*Math.sin(fi1);
					double lenCos = length2*Math.cos(fi1);

					// Law of cosines in coordinates, using the angle at the middle atom aN1. Since
					// aN2 can be idx itself, the pair is checked by getTypeM, which returns -1 for
					// it.
					double dist2 = lenSin*lenSin+(length1-lenCos)*(length1-lenCos);
					setDistM(M,idx, aN2, dist2, BOND_ANGLE_TYPE); //Value determined from bond length and hybridization state.
					dA.set(aN2);
				}
			}
		}

	}

/**
 * @param hybr Hybridization state (2: sp, 3: sp2, 4: sp3).
 * @return The default bond angle in radians, 0 for other states.
 */

	static double getAngleFromHybridization (int hybr) {

		double fi;
		if (hybr == 2) {
			fi = Math.PI;
		} else if (hybr == 3) {
			fi = 2 * Math.PI / 3.0;
		} else if (hybr == 4) {
			fi = TETRAHEDRAL;
		} else {
			fi = 0.0;
		}
		return fi;
	}

/**
 * @param hybr Hybridization state (2: sp, 3: sp2, 4: sp3).
 * @return The number of ligand positions around a bond, 0 for other states.
 */
	static public int getPeriodFromHybridization(int hybr) {

		int period=0;

		if (hybr == 2) {
			period = 1;
		} else if (hybr == 3) {
			period = 2;
		} else if (hybr == 4) {
			period = 3;
		}
		return period;
	}
/**
 * Calculates the bond angle at the middle atom of three atoms from the
 * squared distances of the metric matrix.
 *
 * @param M Metric matrix.
 * @param ii Index triplet, the middle one is the center.
 * @param numAt Number of atoms (size of ii).
 * @param t type of the value, only BOND_ANGLE_TYPE is calculated.
 * @return The calculated angle in radians, 0 if numAt is not 3 or t is not
 * BOND_ANGLE_TYPE.
 */
	public static double getValueFromMetrids(double[][][] M, int[] ii, int numAt, int t) {

		double ang=0.0;

		if (numAt == 3 && t == BOND_ANGLE_TYPE) { //bond angle
			double a2 = getDistM(M,ii[0], ii[1]);
			double b2 = getDistM(M,ii[1], ii[2]);
			double c2 = getDistM(M,ii[0], ii[2]);
			double ab = Math.sqrt(a2 * b2);
			// Inverse law of cosines. If either stored distance is 0 (unset), ab is 0 and the
			// result is NaN.
			double cosang = (a2 + b2 - c2) / (2 * ab);

			if (Math.abs(cosang) > 1.0) {
				cosang = Math.signum(cosang);
			}
			ang = Math.acos(cosang);
		}

		return ang;
	}

	/**
	 * getDihedralDistance determines the square distance of two atoms in 3D if we know
	 * the bond lengths, the bond angles and the dihedral angle of four atoms.
	 *
	 * @param l1 Desired length of bond1.
	 * @param l2 Desired length of bond2.
	 * @param l3 Desired length of bond3.
	 * @param phy1 Desired angle of atom1-atom2-atom3.
	 * @param phy2 Desired angle of atom2-atom3-atom4.
	 * @param dihed Desired dihedral angle in radian.
	 * @return Length^2 of atom4 - atom1.
	 */
	public static double getDihedralDistance (double l1, double l2, double l3,
			double phy1, double phy2, double dihed) {


		double x, y, z;

		// Places atom 2 at the origin with the second bond along x; atoms 1 and 4 are off that
		// axis by their angles, and atom 4 is rotated by the dihedral around x. dihed = 0 gives
		// the cis (shortest) distance, PI the trans one.
		x = l2 - l1 * Math.cos(phy1) - l3 * Math.cos(phy2);
		y = l3 * Math.sin(phy2) * Math.cos(dihed) - l1 * Math.sin(phy1);
		z = l3 * Math.sin(phy2) * Math.sin(dihed);

		return x * x + y * y + z * z;


	}

	/**
	 * getDihedralMetrid determines the square distance of two atoms in 3D if we know
	 * the bond lengths, the bond angles and the dihedral angle of four atoms.
	 *
	 * @param l1 Desired length of bond1.
	 * @param l2 Desired length of bond2.
	 * @param l3 Desired length of bond3.
	 * @param phy1 Desired angle of atom1-atom2-atom3.
	 * @param phy2 Desired angle of atom2-atom3-atom4.
	 * @param dihed Desired dihedral angle in radian.
	 * @return Length^2 of atom4-atom1.
	 */
	public static double getDihedralMetrid (double l1, double l2, double l3,
			double phy1, double phy2, double dihed) {


		double x, y, z;

		// Same formula as getDihedralDistance.
		x = l2 - l1 * Math.cos(phy1) - l3 * Math.cos(phy2);
		y = l3 * Math.sin(phy2) * Math.cos(dihed) - l1 * Math.sin(phy1);
		z = l3 * Math.sin(phy2) * Math.sin(dihed);

		return x * x + y * y + z * z;

	}

	/**
	 * getDihedralMetrid calculates the Metrid of two atoms in 3D if we know
	 * the bond lengths and the angles of three atoms and the dihedral value
	 * between the fourth atom and its side bond.
	 *
	 * @param M Metric matrix.
	 * @param ii Index quartet 0-1-2-3
	 * @param dihed Planar or non-planar dihedral value
	 * @return Length^2 of atom0 - atom3.
	 */
	public static double getDihedralMetrid (double[][][] M, int[] ii, double dihed) {

		// Lengths and angles are read back from the matrix, so the bond and angle entries for ii
		// must already be set.
		double l1 = Math.sqrt(getDistM(M,ii[0], ii[1]));
		double l2 = Math.sqrt(getDistM(M,ii[1], ii[2]));
		double l3 = Math.sqrt(getDistM(M,ii[2], ii[3]));

		int[] iii = new int[] {ii[0], ii[1], ii[2]} ;
		double phi1 = getValueFromMetrids(M, iii, 3, BOND_ANGLE_TYPE);
		int[] jjj = new int[] {ii[1], ii[2], ii[3]};
		double phi2 = getValueFromMetrids(M, jjj, 3, BOND_ANGLE_TYPE);

		return getDihedralMetrid(l1, l2, l3, phi1, phi2, dihed);
	}



	/** Returns the neighbour of idx2 other than idx1 if idx2 has exactly two
	 * neighbours, -1 otherwise.
	 */

	public static int locateDihedralAtom(int idx0, int idx1, int idx2, int[][] ctab) {

		int aN3 = -1;

		// Only a two-connected atom has a single continuation.
		if (ctab[idx2].length == 2) {
			aN3 = ctab[idx2][0] == idx1 ? ctab[idx2][1] : ctab[idx2][0];
		}

		return aN3;
	}

	///// Metric matrix layout routines ///////

	/** Trivial distance setter in the metric matrix.
   * For atoms i &lt; j, M[0][i][j - i - 1] holds the distance and
   * M[1][i][j - i - 1] its type:
   * =0, if not set
   * =1, bond
   * =2, bond angle
   * =3, planar dihedral
   * =4, dihedral
   *
   * @param M Metric matrix
   * @param i1 One atom's index.
   * @param i2 Another atom's index.
   * @param d The desired distance (could be square distance).
   * @param t Type of link from the list mentioned above.
   *
   */
 public static void setDistM(double[][][] M, int i1, int i2, double d, int t) {


		int ii1 = Math.min(i1, i2);
		int ii2 = Math.max(i1, i2);

		// Packed upper triangle: row i holds only the partners j > i, at column j - i - 1. For i =
		// 2, j = 5 the column is 2.
		M[0][ii1][ii2 - ii1 - 1] = d;
		M[1][ii1][ii2 - ii1 - 1] = t;

  }

 /**
  * Writes a 2-, 3- or 4-atom constraint into the matrix as the squared distance between the first
  * and last atom of ii. Lengths, angle or dihedral are converted first; bond angles need both
  * bonds already stored, dihedrals need all three bonds and both angles.
  */
 static public void setMetridM(double[][][] M, int[] ii, double d, int t, int opt,
		 debugPrintout debug) {

  int i1, i2, numAt;

		numAt = 2;

		double dd = 0.0;
		if (t == BOND_TYPE) {
			dd = d * d;
		}
		if (t == BOND_ANGLE_TYPE) {
			numAt = 3;
			double a2 = getDistM(M,ii[0], ii[1]);
			double b2 = getDistM(M,ii[1], ii[2]);
			double ab = Math.sqrt(a2 * b2);
			// Law of cosines on squared lengths. Example: two bonds of 1.5 at 120 degrees give
			// 2.25 + 2.25 - 2 * 2.25 * (-0.5) = 6.75.
			dd = a2 + b2 - 2 * ab * Math.cos(d);
		}
		if (t == DIHEDRAL_TYPE || t == PLANAR_DIHEDRAL_TYPE) {
			numAt = 4;
			double l1 = Math.sqrt(getDistM(M,ii[0], ii[1]));
			double l2 = Math.sqrt(getDistM(M,ii[1], ii[2]));
			double l3 = Math.sqrt(getDistM(M,ii[2], ii[3]));
			int[] iii = new int[] {ii[0], ii[1], ii[2]} ;
			double phi1 = getValueFromMetrids(M, iii, 3, BOND_ANGLE_TYPE);
			int[] jjj = new int[] {ii[1], ii[2], ii[3]};
			double phi2 = getValueFromMetrids(M, jjj, 3, BOND_ANGLE_TYPE);
			dd = getDihedralMetrid(l1, l2, l3, phi1, phi2, d);
		}
		//Do not set metrids if an atom occurs twice:
		for(int i = 0; i < numAt; i++) {
			for(int j = 0; j < i; j++) {
				if(ii[i] == ii[j]) {
					return;
				}
			}
		}

		// Only the packed upper triangle is used, so the pair is stored under the smaller index.
		i1 = Math.min(ii[0], ii[numAt - 1]);
		i2 = Math.max(ii[0], ii[numAt - 1]);

		debug.println("setMetridM: " + i1 + " " + i2 + " " + t + " " + dd);
		double t0 = getTypeM(M,i1, i2);

		//opt: 1 conditional, 2 conditional with same, 3 unconditional
		if (t0 <= 0.0 || opt == UNCONDITIONAL ||
				(opt == CONDITIONAL && t0 > t) || (opt == OVERWRITESAME && t0 >= t)) {

			getValueFromMetrids(M, ii, numAt, t);
			M[0][i1][i2 - i1 - 1] = dd;
			M[1][i1][i2 - i1 - 1] = t;

		} else if (getDistM(M,i1, i2) != dd || t != t0) {
			debug.println("Setting the desired metrid was unsuccessful.");
		}
	}

	/** Distance getter in the metric matrix.
	 * For atoms i &lt; j the distance is M[0][i][j - i - 1].
	 *
	 * @param M Metric matrix
	 * @param i1 One atom's index.
	 * @param i2 Another atom's index.
	 * @return The desired distance (could be square distance),
	 * 0.0 if the two indexes are equal.
	 *
	 */
	public static double getDistM(double[][][] M, int i1, int i2) {

		// The diagonal is not stored; a zero self-distance is returned instead of reading outside
		// the row.
		if(i1 == i2) {
			return 0.0;
		}

		if(i1 < i2) {
			return M[0][i1][i2 - i1 - 1];
		} else {
			return M[0][i2][i1 - i2 - 1];
		}
	}

	/** Distance type getter in the metric matrix.
	 * For atoms i &lt; j the type is M[1][i][j - i - 1].
	 *
	 * @param M Metric matrix
	 * @param i1 One atom's index.
	 * @param i2 Another atom's index.
	 * @return The type of the distance, 0.0 if not set,
	 * -1.0 if the two indexes are equal.
	 *
	 */
	public static double getTypeM(double[][][] M, int i1, int i2) {

		// -1 for the diagonal keeps "type > 0" tests false for an atom paired with itself.
		if(i1 == i2) {
			return -1.0;
		} else if (i1 < i2) {
			return M[1][i1][i2 - i1 - 1];
		} else {
			return M[1][i2][i1 - i2 - 1];
		}

	}

}
