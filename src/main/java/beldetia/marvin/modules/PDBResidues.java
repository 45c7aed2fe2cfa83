package beldetia.marvin.modules;

import beldetia.marvin.io.PositionedInputStream;
import beldetia.marvin.util.Environment;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * This class stores the topology of and other constant informations about the
 * standard PDB residues (amino acids, nucleic acids).
 *
 * PDB residue abbreviations are used to index the residue molecules. The atoms
 * of the residues are also identified by their names (e.g.: "CA", "2HB"), but
 * atom names are residue specific. The same atom name can belong to different
 * atoms of different residues. These atom names are also called <b>labels</b>.
 * To avoid confusion, atoms have two identifications in this module. Besides
 * the <b>atom name</b> which is residue specific, they have an
 * <b>atom index</b> which is their index within the residue molecule.
 * <p>
 * <b>Note</b>: The <b>OXT</b> or <b>OT1</b> atoms of the C-terminal residues
 * are ignored; only <b>O</b> is present.
 * <p>
 * Some of these atoms are established based on their order. For example, the
 * first <b>C</b> and <b>N</b> atoms are thought to be the carbon and nitrogen
 * of the polymer bond.
 *
 * (polymer atoms)
 * residue           1     2
 * ALA             C     N
 * ARG             C     N
 * ASN             C     N
 * ASP             C     N
 * ASX             C     N
 * CYS             C     N
 * GLN             C     N
 * GLU             C     N
 * GLX             C     N
 * GLY             C     N
 * HIS             C     N
 * ILE             C     N
 * LEU             C     N
 * LYS             C     N
 * MET             C     N
 * PHE             C     N
 * PRO             C     N
 * SER             C     N
 * THR             C     N
 * TRP             C     N
 * TYR             C     N
 * VAL             C     N
 * A               O3*   P
 * C               O3*   P
 * G               O3*   P
 * I               O3*   P
 * T               O3*   P
 * U               O3*   P
 *
 * The standard PDB residues are indexed beginning with the abbreviation "ALA"
 * and nucleic acids are indexed beginning with the abbreviation "A". Modified
 * residues get type ids of 28 and above.
 */
public class PDBResidues
{

  /**
   * Unknown residue.
   */
  public static final String UNKNOWN_RESIDUE = "UNK";

  public static final int UNKNOWN_RESIDUE_TYPE_ID = -1;


  /**
   * Topology of all residues, indexed by residue type id.
   */
  private static Molecule[] residues = null;
  private static float[][] partialCharge = null;

  /**
   * This hash table is used to link residue abbreviations to residue type ID's.
   */
  private static Hashtable residueAbbrevToResidueTypeId =
      new Hashtable();

  /**
   * All of the atom names of all residues will be mapped to integers.
   * The integers are used as residue atom ids.
   */
  private static Hashtable residueAtomLabelToResidueAtomId =
      new Hashtable();
  /**
   * Atom labels of the residue currently being built, mapped to their atom indices.
   */
  private static Hashtable fullResidueAtomLabelToResidueAtomId = null;
  /**
   * Atom names (labels) of every residue type will be indexed by
   * their ID's in this matrix.
   */
  private static Hashtable[] residueAtomLabelToAtomIndex =
      new Hashtable[128];

  /**
   * IDs of O3* and P atoms of the different nucleic acids.
   */
  private static int[][] nucleicAcidPolymerAtomIndex = new int[6][2];

  /**
   * IDs of C and N polymer atoms of the different modified amino acids.
   */
  private static int[][] modifiedResiduePolymerAtomIndex = new int[100][2];

  /**
   * Variables for the StringTokenizers of the molecule reading process:
   * abbreviation, name, synonym of the current residue.
   */
  private static String abbrev = new String();
  private static String name = new String();
  private static String syn = new String();

  /**
   * Variables for the StringTokenizers of the molecule reading process:
   * number of atoms, number of hydrogen atoms and number of bonds
   * of the current residue.
   */
  private static int nAtoms = 0;
  private static int nHydrogens = 0;
  private static int nBonds = 0;

  /**
   * The StringTokenizer for the molecule reading process.
   */
  private static Tokenizer tokenizer = null;

  /**
   * Cached class object used to load the residue resource file.
   */
  static Class pdbResiduesClass;

  /**
   * Constant strings for initialization of the nucleic acids and the
   * standard amino acids.
   */

  /* format of the residue tables:
   * abbrev name synonym numberOfHeavyAtoms numberOfHydrogens numberOfBonds :
   * list_of_heavy_atoms : list_of_hydrogen_atoms : bond lists .
   * (one comma separated bond list per heavy atom, listing its neighbours;
   * a '-' or '=' prefix gives a single or double bond, '.' ends the residue)
   */
  private static final String NUCLEIC_ACIDS =
      "A Adenosine A 23 18 42 : C1* C2 C2* C3* C4 C4* C5 C5* C6 C8 N1 N3 N6 "
      + "N7 N9 O1P O2* O2P O3P O3* O4* O5* P : 1H5* 1H6 2HOP 3HOP 2H5* H1* "
      + "H2 H2* 1H2* 2H2* H3* H4* H5T H5PT 2H6 H8 H3T 2HO* : O4* C2* N9 H1* , "
      + "N1 =N3 H2 , C3* O2* H2* 1H2* 2H2* , C4* O3* H3* , N9 =C5 N3 , "
      + "C5* O4* H4* , N7 C6 H5T H5PT , O5* 1H5* 2H5* , N6 =N1 , N9 =N7 H8 ,  ,  , "
      + "1H6 2H6 ,  ,  , =P , 2HO* , P 2HOP , P 3HOP , H3T ,  , P . C Cytidine "
      + "C 21 17 39 : C1* C2 C2* C3* C4 C4* C5 C5* C6 N1 N3 N4 O1P O2 O2* O2P "
      + "O3P O3* O4* O5* P : 1H4 1H5* 2HOP 3HOP 2H4 2H5* H1* H2* 1H2* 2H2* "
      + "H3* H4* H5 H5T H6 H3T 2HO* : O4* C2* N1 H1* , N1 =O2 N3 , C3* O2* "
      + "H2* 1H2* 2H2* , C4* O3* H3* , =N3 N4 C5 , C5* O4* H4* , =C6 H5 "
      + "H5T , O5* 1H5* 2H5* , N1 H6 ,  ,  , 1H4 2H4 , =P ,  , 2HO* , P 2HOP , "
      + "P 3HOP , H3T ,  , P . G Guanosine G 24 17 46 : C1* C2 C2* C3* C4 C4* "
      + "C5 C5* C6 C8 N1 N2 N3 N7 N9 O1P O2* O2P O3* O3P O4* O5* O6 P : 1H2 "
      + "1H5* 2HOP 3HOP 2H5* H1 H1* H2* 1H2* 2H2* H3* H4* H8 H3T 2HO* 2H2 "
      + "H5T : O4* C2* N9 H1* , N1 N2 =N3 , C3* O2* H2* 1H2* 2H2* , C4* O3* "
      + "H3* , N9 =C5 N3 , C5* O4* H4* , N7 C6 , O5* 1H5* 2H5* , =O6 N1 , "
      + "N9 =N7 H8 , H1 , 1H2 2H2 ,  ,  ,  , =P , 2HO* , P 2HOP , H3T , P 3HOP , "
      + " , P H5T . I Inosine I 23 15 40 : C1* C2 C2* C3* C4 C4* C5 C5* C6 C8 "
      + "N1 N3 N7 N9 O1P O2* O2P O3* O3P O4* O5* O6 P : 1H5* 2HOP 3HOP 2H5* "
      + "H1 H1* H2 H2* 1H2* 2H2* H3* H4* H8 H3T 2HO* : O4* C2* N9 H1* , N1 "
      + "=N3 H2 , C3* O2* H2* 1H2* 2H2* , C4* O3* H3* , N9 =C5 N3 , "
      + "C5* O4* H4* , N7 C6 , O5* 1H5* 2H5* , =O6 N1 , N9 =N7 H8 , H1 ,  ,  , "
      + " , =P , 2HO* , P 2HOP , H3T , P 3HOP ,  , P . T Thymidine T 21 16 37 : "
      + "C1* C2 C2* C3* C4 C4* C5 C5* C5M C6 N1 N3 O1P O2 O2P O3* O3P O4 O4* "
      + "O5* P : 1H2* 1H5* 1H5M 2H5M 2HOP 3HOP 2H5* H1* H3 H3* H4* H6 H3T 2H2 "
      + "2H2* 3H5M : O4* C2* N1 H1* , N1 =O2 N3 , C3* 1H2* 2H2* , C4* O3* H3* "
      + ", N3 =O4 C5 , C5* O4* H4* , C5M =C6 , O5* 1H5* 2H5* , 1H5M 2H5M 3H5M , "
      + "N1 H6 ,  , H3 , =P ,  , P 2HOP , H3T , P 3HOP ,  ,  , P . U Uridine U "
      + "21 13 35 : C1* C2 C2* C3* C4 C4* C5 C5* C6 N1 N3 O1P O2 O2* O2P O3* O3P "
      + "O4 O4* O5* P : 1H5* 2HOP 3HOP 2H5* H1* H3 H3* H4* H5 H6 H3T H2* 2HO* : "
      + "O4* C2* N1 H1* , N1 =O2 N3 , C3* O2* H2* , C4* O3* H3* , N3 =O4 C5 , "
      + "C5* O4* H4* , =C6 H5 , O5* 1H5* 2H5* , N1 H6 ,  , H3 , =P ,  , 2HO* , "
      + " P 2HOP , H3T , P 3HOP ,  ,  , P . ";

  /* same format as the nucleic acid table */
  private static final String AMINO_ACIDS =
      "ALA Alanine A 5 5 11 : C CA N O CB : H HA 1HB 2HB 3HB : =O CA , "
      + "CB N HA , H ,  , 1HB 2HB 3HB . ARG Arginine R 11 13 24 : C CA N "
      + "O CB CG CD CZ NE NH1 NH2 : H HA 1HB 2HB 1HG 2HG 1HD 2HD HE 1HH1 "
      + "2HH1 1HH2 2HH2 : =O CA , CB N HA , H ,  , CG 1HB 2HB , CD 1HG 2HG , "
      + "NE 1HD 2HD , NE -NH1 =NH2 , HE , 1HH1 2HH1 , 1HH2 2HH2 . ASN "
      + "Asparagine N 8 6 14 : C CA N O CB CG OD1 ND2 : H HA 1HB 2HB 1HD2 "
      + "2HD2 : =O CA , CB N HA , H ,  , CG 1HB 2HB , =OD1 -ND2 ,  , 1HD2 "
      + "2HD2 . ASP Aspartic_acid D 8 6 14 : C CA N O CB CG OD1 OD2 : H HA "
      + "1HB 2HB HD1 HD2 : =O CA , CB N HA , H ,  , CG 1HB 2HB , =OD1 OD2 , "
      + "HD1 , HD2 . ASX ASP/ASN_ambiguous B 8 5 13 : C CA N O CB CG AD1 "
      + "AD2 : H HA 1HB 2HB HD2 : =O CA , CB N HA , H ,  , CG 1HB 2HB , "
      + "=AD1 AD2 ,  , HD2 . CYS Cystein C 6 5 11 : C CA N O CB SG : H HA "
      + "1HB 2HB HG : =O CA , CB N HA , H ,  , SG 1HB 2HB , HG . GLN "
      + "Glutamine Q 9 8 17 : C CA N O CB CG CD OE1 NE2 : H HA 1HB 2HB "
      + "1HG 2HG 1HE2 2HE2 : =O CA , CB N HA , H ,  , CG 1HB 2HB , "
      + "CD 1HG 2HG , =OE1 -NE2 ,  , 1HE2 2HE2 . GLU Glutamic_acid E "
      + "9 7 16 : C CA N O CB CG CD OE1 OE2 : H HA 1HB 2HB 1HG 2HG HE2 : "
      + "=O CA , CB N HA , H ,  , CG 1HB 2HB , CD 1HG 2HG , =OE1 -OE2 ,  , "
      + "HE2 . GLX GLN/GLU_ambiguous Z 9 7 17 : C CA N O CB CG CD AE1 AE2 : "
      + "H HA 1HB 2HB 1HG 2HG HE2 : =O CA , CB N HA , H ,  , CG 1HB 2HB , "
      + "CD 1HG 2HG , =AE1 -AE2 ,  , HE2 . GLY Glycine G 4 3 6 : C CA N O : "
      + "H 1HA 2HA : =O CA , N 1HA 2HA , H . HIS Histidine H 10 8 19 : C "
      + "CA N O CB CG ND1 CE1 CD2 NE2 : H HA 1HB 2HB HD1 HD2 HE1 HE2 : =O CA "
      + ", CB N HA , H ,  , CG 1HB 2HB , ND1 =CD2 , =CE1 HD1 , "
      + "NE2 HE1 , NE2 HD2 , HE2 . ILE Isoleucine I 8 11 19 : C CA N O "
      + "CB CG1 CG2 CD1 : H HA HB 1HG1 2HG1 1HG2 2HG2 3HG2 1HD1 2HD1 "
      + "3HD1 : =O CA , CB N HA , H ,  , CG1 CG2 HB , CD1 1HG1 2HG1 , "
      + "1HG2 2HG2 3HG2 , 1HD1 2HD1 3HD1 . LEU Leucine L 8 11 19 : "
      + "C CA N O CB CG CD1 CD2 : H HA 1HB 2HB HG 1HD1 2HD1 3HD1 1HD2 "
      + "2HD2 3HD2 : =O CA , CB N HA , H ,  , CG 1HB 2HB , CD1 CD2 HG , "
      + "1HD1 2HD1 3HD1 , 1HD2 2HD2 3HD2 . LYS Lysine K 9 13 22 : C "
      + "CA N O CB CG CD CE NZ : H HA 1HB 2HB 1HG 2HG 1HD 2HD 1HE 2HE "
      + "1HZ 2HZ 3HZ : =O CA , CB N HA , H ,  , CG 1HB 2HB , CD 1HG 2HG , "
      + "CE 1HD 2HD , NZ 1HE 2HE , 1HZ 2HZ 3HZ . MET Methionine M 8 9 "
      + "16 : C CA N O CB CG SD CE : H HA 1HB 2HB 1HG 2HG 1HE 2HE 3HE : "
      + "=O CA , CB N HA , H ,  , CG 1HB 2HB , SD 1HG 2HG , CE , 1HE 2HE "
      + "3HE . PHE Phenylalanine F 11 9 21 : C CA N O CB CG CD1 CD2 CE1 CE2 "
      + "CZ : H HA 1HB 2HB HD1 HD2 HE1 HE2 HZ : =O CA , CB N HA , H ,  , CG "
      + "1HB 2HB , -CD1 =CD2 , =CE1 HD1 , -CE2 HD2 , CZ HE1 , =CZ HE2 , HZ . "
      + "PRO Proline P 7 8 16 : C CA N O CB CG CD : H HA 1HB 2HB 1HG 2HG "
      + "1HD 2HD : =O CA , CB N HA , H ,  , CG 1HB 2HB , CD 1HG 2HG , "
      + "N 1HD 2HD . SER Serine S 6 5 10 : C CA N O CB OG : H HA 1HB 2HB "
      + "HG : =O CA , CB N HA , H ,  , OG 1HB 2HB , HG . THR Threonine T 7 7 "
      + "14 : C CA N O CB CG2 OG1 : H HA HB HG1 1HG2 2HG2 3HG2 : =O CA , "
      + "CB N HA , H ,  , CG2 OG1 HB , 1HG2 2HG2 3HG2 , HG1 . TRP "
      + "Tryptophan W 14 10 23 : C CA N O CB CG CD1 CD2 CE2 CE3 CZ2 CZ3 CH2 "
      + "NE1 : H HA 1HB 2HB HD1 HE1 HE3 HZ2 HZ3 HH2 : =O CA , CB N HA , "
      + "H ,  , CG 1HB 2HB , =CD1 -CD2 , NE1 HD1 , =CE2 -CE3 , CZ2 NE1 , "
      + "=CZ3 HE3 , =CH2 HZ2 , CH2 HZ3 , HH2 , HE1 . TYR Tyrosine Y 12 9 "
      + "20 : C CA N O CB CG CD1 CD2 CE1 CE2 CZ OH : H HA 1HB 2HB HD1 HD2 "
      + "HE1 HE2 HH : =O CA , CB N HA , H ,  , CG 1HB 2HB , -CD1 =CD2 , "
      + "=CE1 HD1 , CE2 HD2 , CZ HE1 , =CZ HE2 , -OH , HH . VAL Valine V 7 "
      + "9 16 : C CA N O CB CG1 CG2 : H HA HB 1HG1 2HG1 3HG1 1HG2 2HG2 "
      + "3HG2 : =O CA , CB N HA , H ,  , CG1 CG2 HB , 1HG1 2HG1 3HG1 , "
      + "1HG2 2HG2 3HG2 . ";

  private static final int NUCLEIC_ACID_COUNT = 6;
  private static final int AMINO_ACID_COUNT = 22;
  public static final int MAX_MODRES_COUNT = 100;

  // This static initialization block should be after the declaration of
  // the 'residueAbbrevToResidueTypeId' hash table
  static {
    // Amino acids take type ids 0 to 21 and nucleic acids 22 to 27. Modified residues are stored
    // from 28 upward in the same 128-slot array.
    residues = new Molecule[128];
    // Amino acids must be built first. buildResidue hands out type ids in reading order, so
    // building nucleic acids first would give them the ids 0 to 5.
    initializeAminoAcids();
    initializeNucleicAcids();
  };

  public static boolean isAminoAcid(String residueName)
  {
    Integer id = (Integer)residueAbbrevToResidueTypeId.get(residueName);
    // Amino acid type ids are 0 to 21, below AMINO_ACID_COUNT.
    return id != null && id.intValue() < AMINO_ACID_COUNT;
  }

  public static boolean isNucleicAcid(String residueName)
  {
    Integer id = (Integer)residueAbbrevToResidueTypeId.get(residueName);
    return id != null && isNucleicAcid(id.intValue());
  }

  private static boolean isNucleicAcid(final int id) {
    return id >= AMINO_ACID_COUNT && id < AMINO_ACID_COUNT + NUCLEIC_ACID_COUNT;
  }

  public static boolean isStandardResidue(String residueName)
  {
    return residueAbbrevToResidueTypeId.containsKey(residueName);
  }

  public static boolean isModRes(String residueName)
  {
    Integer id = (Integer)residueAbbrevToResidueTypeId.get(residueName);
    // Type ids at or above 28 belong to residues registered through addModRes.
    return id != null && id.intValue() >= AMINO_ACID_COUNT + NUCLEIC_ACID_COUNT;
  }

  public static boolean isModRes(final int resTypeId) {
    return resTypeId >= AMINO_ACID_COUNT + NUCLEIC_ACID_COUNT;
  }

  public static boolean isStdResKnown(String modResName) {
    // True only when the stored name differs from the abbreviation, which happens after
    // addModResName has set a standard name.
    return !residues[getResidueTypeId(modResName)].getName().equals(modResName);
  }

  /**
   * Returns the type ID of the residue with the given abbreviation.
   * @return ID of the residue or -1 if the type id is unknown.
   */
  public static int getResidueTypeId(String residueName) {
    Integer id = (Integer)residueAbbrevToResidueTypeId.get(residueName);
    return id != null ? id.intValue() : UNKNOWN_RESIDUE_TYPE_ID;
  }

  /**
   * Returns the name of the specified residue type.
   */
  public static String getResidueName(final int residueTypeId) {
    return residues[residueTypeId].getName();
  }

  /**
   * Get the index of the atom specified by the parameters in the
   * corresponding residue molecule of the PDB table.
   */
  public static int getResidueAtomIndex(int resTypeId, String residueAtomName) {
    Object idObj = residueAtomLabelToAtomIndex[resTypeId].get(residueAtomName);
    // If the exact name is not found, one retry is made with the standardized spelling.
    if (idObj == null) {
      residueAtomName = standardizeAtomName(resTypeId, residueAtomName);
      idObj = residueAtomLabelToAtomIndex[resTypeId].get(residueAtomName);
    }
    if (idObj == null) {
      return -1;
    }
    return ((Integer)idObj).intValue();
  }

  private static String standardizeAtomName(int resTypeId, String residueAtomName) {
    if (isNucleicAcid(resTypeId)) {
      // For nucleic acids, every 'T' is tried as 'P' and then as '*', and every 'A' is tried as
      // 'M'. The new spelling is used only if the residue has it.
      if (residueAtomName.endsWith("T")) {
        String t = residueAtomName.replace('T', 'P');
        if(residueAtomLabelToAtomIndex[resTypeId].get(t) != null){
          return t;
        }
        t = residueAtomName.replace('T', '*');
        if(residueAtomLabelToAtomIndex[resTypeId].get(t) != null){
          return t;
        }
      }
      if(residueAtomName.endsWith("A")) {
        String t = residueAtomName.replace('A', 'M');
        if(residueAtomLabelToAtomIndex[resTypeId].get(t) != null){
          return t;
        }
      }
    }
    // A trailing prime is rewritten with '*' for every residue type, so "O3'" becomes "O3*".
    if (residueAtomName.charAt(residueAtomName.length() - 1) == '\'') {
      return residueAtomName.replace('\'', '*');
    }
    return residueAtomName;
  }

  public static int getResidueAtomCount(final int resTypeId) {
    final Molecule r = residues[resTypeId];
    return r.getAtomCount();
  }

  public static int getResidueHeavyAtomCount(final int resTypeId) {
    final Molecule r = residues[resTypeId];
    return r.getAtomCount() - r.getExplicitHcount();
  }

  public static int getResidueHydrogenCount(final int resTypeId) {
    final Molecule r = residues[resTypeId];
    return r.getExplicitHcount();
  }

  public static Molecule getResidue(final int resTypeId) {
    return residues[resTypeId];
  }

  /**
   * Get the type of the atom specified by the parameters.
   */
  public static int getResidueAtomType(int resTypeId, int atomIndex) {
    final Molecule r = residues[resTypeId];
    return r.getAtom(atomIndex).getAtno();
  }

  /**
   * Get the label string of the atom in the format of:
   * atom_name residue_name-seqiCode
   * @param atomIndex atom index within the residue
   * @param seqNo sequence number
   * @param iCode insertion code
   * @param resTypeId residue type of the residue
   */
  public static String getResidueAtomLabel(final int atomIndex, final int seqNo,
                                           final char iCode, final int resTypeId) {
    final Molecule res = residues[resTypeId];
    return new StringBuffer()
        .append(res.getAtom(atomIndex).getExtraLabel())
        .append(" ").append(res.getName()).append("-")
        .append(seqNo).append(iCode).toString();
  }

  public static String getResidueAtomName(final int resTypeId, final int atomIndex) {
    final Molecule res = residues[resTypeId];
    return res.getAtom(atomIndex).getExtraLabel();
  }

  public static boolean isHydrogen(final int resTypeId, final int atomIndex) {
    final Molecule r = residues[resTypeId];
    // Hydrogens are always added after all heavy atoms, so any index at or past the heavy atom
    // count is a hydrogen.
    return atomIndex >= r.getAtomCount() - r.getExplicitHcount();
  }

  public static int getPolymerAtomType(final int resTypeId, final int whichAtom) {
    if (resTypeId < AMINO_ACID_COUNT) {
      // whichAtom is 1 for the first polymer atom (C or O3*) and 2 for the second (N or P). The
      // arrays are indexed with whichAtom - 1.
      return (whichAtom == 1) ? 6 /* C */ : 7 /* N */;
    }
    if (resTypeId < AMINO_ACID_COUNT + NUCLEIC_ACID_COUNT) {
      return residues[resTypeId].getAtom(
          nucleicAcidPolymerAtomIndex[resTypeId - AMINO_ACID_COUNT][whichAtom - 1]).getAtno();
    }
    return residues[resTypeId].getAtom(
        modifiedResiduePolymerAtomIndex[resTypeId - AMINO_ACID_COUNT - NUCLEIC_ACID_COUNT][whichAtom - 1]).getAtno();
  }

  public static int getPolymerAtomIndex(final int resTypeId, final int whichAtom) {
    if (resTypeId < AMINO_ACID_COUNT) {
      // In every amino acid table, the first heavy atoms are C, CA and N. This puts the polymer C
      // at index 0 and N at index 2.
      return (whichAtom == 1) ? 0 : 2;
    }
    if (resTypeId < AMINO_ACID_COUNT + NUCLEIC_ACID_COUNT) {
      return nucleicAcidPolymerAtomIndex[resTypeId - AMINO_ACID_COUNT][whichAtom - 1];
    }
    return modifiedResiduePolymerAtomIndex[resTypeId - AMINO_ACID_COUNT - NUCLEIC_ACID_COUNT][whichAtom - 1];
  }

  public static int getPolymerAtomNeighborIndex(final int resTypeId) {
    // For amino acids, CA (index 1) is the polymer atom neighbour. For the other residues, index 3
    // is returned.
    return resTypeId < AMINO_ACID_COUNT ? 1 : 3;
  }

  public static int getHydrogenCountOfAtom(final int resTypeId, final int atomIndex) {
    final Molecule r = residues[resTypeId];
    final MolAtom a = r.getAtom(atomIndex);
    return a.getExplicitHcount();
  }

  /**
   * Get the id of the h-th hydrogen atom (counted from 0, according to the
   * normal file order) of the atom. If h is 0 or not less than the number of
   * hydrogens of the atom, then it will return the first hydrogen atom.
   * If there is no hydrogen atom of the atom then it will return -1.
   */
  public static int getHydrogenIndex(int resTypeId, int atomIndex, int h)
  {
    final Molecule r = residues[resTypeId];
    final MolAtom a = r.getAtom(atomIndex);
    int ahc = a.getExplicitHcount();
    for(int i = 0; i < a.getBondCount(); i++)
    {
      MolAtom a1 = a.getBond(i).getAtom1();
      MolAtom a2 = a.getBond(i).getAtom2();
      // The atom indices are compared to pick the bond partner that is not the atom itself.
      MolAtom n = (r.indexOf(a) == r.indexOf(a1)) ? a2 : a1;
      // Hydrogens are counted in bond order. With 3 hydrogens and h = 2, two are skipped and the
      // third is returned. With h = 0 or h >= 3, the first is returned.
      if(n.getAtno() == 1)
        if(h == 0 || ahc <= h)
          return r.indexOf(n);
        else h--;
    }
    // Returns -1 when the atom has no bonded hydrogen.
    return -1;
  }

  public static String getHydrogenOfAtom(int resTypeId, int atomIndex, int hc) {
    final Molecule r = residues[resTypeId];
    final MolAtom a = r.getAtom(atomIndex);
    int ahc = a.getExplicitHcount();
    for (int i = 0; i < a.getBondCount(); i++) {
      MolAtom a1 = a.getBond(i).getAtom1();
      MolAtom a2 = a.getBond(i).getAtom2();
      MolAtom n = (r.indexOf(a) == r.indexOf(a1)) ? a2 : a1;
      if (n.getAtno() == 1) {
        if (hc == 0 || ahc <= hc) {
          return n.getExtraLabel();
        }
        hc--;
      }
    }
    // Returns null when the atom has no bonded hydrogen. The selection rule is the same as in
    // getHydrogenIndex.
    return null;
  }

  public static float getPartialAtomCharge(int resTypeId, int atomIndex) {
    // Returns 0 when charges were never read, when the residue has no charge entries, or when the
    // index is past its charge array.
    return partialCharge == null || partialCharge[resTypeId] == null
           || partialCharge[resTypeId].length <= atomIndex ? 0 : partialCharge[resTypeId][atomIndex];
  }

  public static float getCummulatedPartialAtomCharge(int resTypeId, int atomIndex)
  {
    if(partialCharge == null || partialCharge[resTypeId] == null ||
       partialCharge[resTypeId].length <= atomIndex) return 0.0f;
    // The atom's own charge plus the charges of all its bonded hydrogens.
    float pc = partialCharge[resTypeId][atomIndex];
    final Molecule r = residues[resTypeId];
    final MolAtom a = r.getAtom(atomIndex);
    a.getExplicitHcount();
    for(int i = 0; i < a.getBondCount(); i++)
    {
      MolAtom a1 = a.getBond(i).getAtom1();
      MolAtom a2 = a.getBond(i).getAtom2();
      MolAtom n = (r.indexOf(a) == r.indexOf(a1)) ? a2 : a1;
      if(n.getAtno() == 1)
        pc += partialCharge[resTypeId][r.indexOf(n)];
    }
    return pc;
  }

  /**
   * Registers a modified residue and returns its type id. If the residue is
   * already known, its existing type id is returned.
   */
  public static int addModRes(String resName) {
    if (!residueAbbrevToResidueTypeId.containsKey(resName)) {
      // The new id is past the 28 standard ids. The residue gets an empty label map and an empty
      // molecule, both named after the abbreviation.
      int id = AMINO_ACID_COUNT + NUCLEIC_ACID_COUNT + residueAbbrevToResidueTypeId.size();
      residueAbbrevToResidueTypeId.put(resName, new Integer(id));
      residueAtomLabelToAtomIndex[id] = new Hashtable();
      residues[id] = new Molecule();
      residues[id].setName(resName);
      return id;
    }
    // An already known name, standard or modified, keeps its id, and nothing is reset.
    return ((Integer) residueAbbrevToResidueTypeId.get(resName)).intValue();
  }

  /**
   * Sets the standard residue name of the modified residue.
   */
  public static int addModResName(String resName, String stdResName)
  {
    if(!residueAbbrevToResidueTypeId.containsKey(resName))
      addModRes(resName);
    int id = ((Integer) residueAbbrevToResidueTypeId.get(resName)).intValue();
    // Only the molecule name changes. The abbreviation stays the lookup key.
    residues[id].setName(stdResName);
    return id;
  }

  /* Adds an atom to the molecule of the specified modified amino acid residue.
   * The arguments are the atom name under that the atom will be identified and its
   * element symbol.
   * @returns the molecules atom index of the new atom or -1 if it already exists
   * in the molecule. */
  public static int addModResAtom(String resName, String atomName, String element) {
    if (!residueAbbrevToResidueTypeId.containsKey(resName)) {
      addModRes(resName);
    }
    int id = ((Integer) residueAbbrevToResidueTypeId.get(resName)).intValue();
    Molecule res = residues[id];
    int atomId = findModResAtom(res, id, atomName);
    // Atom names are unique within a residue, so a repeated name returns -1 and nothing is added.
    if (atomId == -1) { // new atom
      MolAtom a = createAtom(getElementType(element), atomName, id);
      res.add(a);
      atomId = res.indexOf(a);
      residueAtomLabelToAtomIndex[id].put(atomName, new Integer(atomId));
      // Atoms named exactly "C" and "N" become the residue's first and second polymer atoms.
      if (atomName.equals("C")) {
        modifiedResiduePolymerAtomIndex[id - AMINO_ACID_COUNT - NUCLEIC_ACID_COUNT][0] = atomId;
      }
      if (atomName.equals("N")) {
        modifiedResiduePolymerAtomIndex[id - AMINO_ACID_COUNT - NUCLEIC_ACID_COUNT][1] = atomId;
      }
    } else {
      return -1;
    }
    return atomId;
  }

  public static int addModResAtom(String resName, String atomName, String element,
                                  float x, float y, float z) {
    int atomId = addModResAtom(resName, atomName, element);
    // Coordinates are set only for an atom that was newly added. A duplicate name leaves the
    // existing atom unchanged.
    if (atomId != -1) {
      int id = ((Integer) residueAbbrevToResidueTypeId.get(resName)).intValue();
      Molecule res = residues[id];
      res.getAtom(atomId).setX(x);
      res.getAtom(atomId).setY(y);
      res.getAtom(atomId).setZ(z);
    }
    return atomId;
  }

  /**
   * Adds a bond between atom1 and atom2 to the modified residue.
   */
  public static void addModResBond(String resName, int atom1, int atom2) {
    int id = ((Integer) residueAbbrevToResidueTypeId.get(resName)).intValue();
    Molecule res = residues[id];
    // Indices at or past the atom count are ignored without adding a bond.
    if (res != null && atom1 < res.getAtomCount() && atom2 < res.getAtomCount()) {
      MolAtom a1 = res.getAtom(atom1);
      MolAtom a2 = res.getAtom(atom2);
      res.add(new MolBond(a1, a2));
    }
  }

  /**
   * Returns the index of atom atomName in the given modified residue, or -1.
   */
  private static int findModResAtom(Molecule res, int resId, String atomName) {
    Integer atomId = (Integer) residueAtomLabelToAtomIndex[resId].get(atomName);
    return (atomId == null ? -1 : atomId.intValue());
  }

  /**
   * Modified residue molecules without bonds get their bonds and bond orders
   * from the bond maker.
   */
  public static void completeModifiedResidues() {
    MacroMolecule.BondMaker bm = new MacroMolecule.BondMaker();
    bm.setFixBondTypes(true);
    // The walk covers the slots from 28 onward, one per registered abbreviation, and skips empty
    // slots.
    for (int i = 0, id = AMINO_ACID_COUNT + NUCLEIC_ACID_COUNT;
         i < residueAbbrevToResidueTypeId.size(); i++, id++) {
      // Only residues without any bond are rebuilt. Residues with bonds from addModResBond keep
      // them.
      if (residues[id] != null && residues[id].getBondCount() == 0) {
        bm.setMolecule(residues[id]);
        // The slot is replaced by the molecule that the bond maker returns.
        residues[id] = bm.getFixed();
      }
    }
  }

  private static void initializeAminoAcids() {
    tokenizer = new Tokenizer(AMINO_ACIDS);
    for (int i = 0; i < AMINO_ACID_COUNT; ++i) {
      // Each residue gets its own label-to-index map. Atom names repeat across residues, and each
      // map is stored as that residue's lookup table.
      fullResidueAtomLabelToResidueAtomId = new Hashtable();
      residues[i] = buildResidue(residueAbbrevToResidueTypeId);
      residueAtomLabelToAtomIndex[i] = fullResidueAtomLabelToResidueAtomId;
    }
  }

  private static void initializeNucleicAcids() {
    tokenizer = new Tokenizer(NUCLEIC_ACIDS);
    for (int i = 0; i < NUCLEIC_ACID_COUNT; ++i) {
      fullResidueAtomLabelToResidueAtomId = new Hashtable();
      Molecule na = buildResidue(residueAbbrevToResidueTypeId);
      residues[AMINO_ACID_COUNT + i] = na;
      residueAtomLabelToAtomIndex[AMINO_ACID_COUNT + i] =
          fullResidueAtomLabelToResidueAtomId;
      // In every nucleic acid table, P is the last heavy atom. Its index is the heavy atom count
      // minus one, for example 23 - 1 = 22 for adenosine.
      nucleicAcidPolymerAtomIndex[i][1] = na.getAtomCount() - na.getExplicitHcount() - 1; /* P */
      // O3* is not at a fixed position in the tables, so it is searched for by label.
      nucleicAcidPolymerAtomIndex[i][0] = findO3(na); /* O3* */
    }
  }

  /**
   * Find the molecule atom with label "O3*".
   * \assert (nucleicAcid correctly initialized)
   */
  private static int findO3(final Molecule nucleicAcid) {
    for (int i = 0; i < nucleicAcid.getAtomCount(); ++i) {
      if (nucleicAcid.getAtom(i).getExtraLabel().equals("O3*")) {
        return i;
      }
    }
    // A nucleic acid without an O3* atom stops class initialization with a RuntimeException.
    asser(false);
    return -1;
  }

  /**
   * Builds the residue molecule from data in tokenizer.
   * \pre tokenizer must be positioned at the start of a residue.
   */
  private static Molecule buildResidue(final Hashtable abbrevToId) {
    readHeader();
    // The type id is the number of abbreviations registered so far. The id therefore depends on
    // the order in which the tables are read: ALA gets 0, VAL gets 21 and A gets 22.
    final int residueTypeId = abbrevToId.size();
    abbrevToId.put(abbrev,
        new Integer(residueTypeId));
    final Molecule mol = new Molecule(null, nAtoms + nHydrogens, nBonds);
    mol.setName(abbrev);
    addAtoms(mol, residueTypeId);
    addBonds(mol);
    return mol;
  }

  private static void readHeader() {
    abbrev = tokenizer.nextToken();
    name = tokenizer.nextToken();
    syn = tokenizer.nextToken();
    nAtoms = Integer.parseInt(tokenizer.nextToken());
    nHydrogens = Integer.parseInt(tokenizer.nextToken());
    nBonds = Integer.parseInt(tokenizer.nextToken());
    // Skips the ":" that ends the header.
    tokenizer.nextToken(); // Next should be ":"
  }

  private static void addAtoms(final Molecule frag, final int residueTypeId) {
    for (int i = 0; i < nAtoms; ++i) {
      final MolAtom a = readAtom(residueTypeId);
      frag.add(a);
      final String fullResidueAtomLabel = tokenizer.getToken();
      fullResidueAtomLabelToResidueAtomId.put(fullResidueAtomLabel, new Integer(frag.indexOf(a)));
    }
    String sep = tokenizer.nextToken();
    asser(sep.equals(":"));
    for (int i = 0; i < nHydrogens; ++i) {
      final MolAtom a = readHydrogen(residueTypeId);
      frag.add(a);
      final String fullResidueAtomLabel = tokenizer.getToken();
      fullResidueAtomLabelToResidueAtomId.put(fullResidueAtomLabel, new Integer(frag.indexOf(a)));
    }
    sep = tokenizer.nextToken();
    asser(sep.equals(":"));
  }

  private static void addBonds(final Molecule frag) {
    int atomIndex = 0;
    // Bond lists appear in heavy atom order, one per atom, each ending with "," or with "." for
    // the last list. An empty list such as " ,  , " adds no bond for that atom. Lists are read
    // until the "." token or until every heavy atom has had its list.
    while (atomIndex < nAtoms && !tokenizer.getToken().equals(".")) {
      for (MolBond b = readBond(frag, atomIndex); b != null;
           b = readBond(frag, atomIndex)) {
        frag.add(b);
      }
      ++atomIndex;
    }
    // The residue must end exactly at ".". Otherwise the next residue header would be read from
    // the wrong position.
    asser(tokenizer.getToken().equals("."));
  }

  private static MolAtom readAtom(final int residueTypeId) {
    final String atomToken = tokenizer.nextToken();
    asser(!atomToken.equals(":"));
    final char symbol = atomToken.charAt(0);
    final int atomType = getAtomType(symbol);
    asser(atomType != -1);
    // The residue atom label drops the element letter. "CA" becomes "A", and "C" becomes "", which
    // is never registered as a residue atom id.
    final String residueAtomLabel = atomToken.substring(1);
    MolAtom atom = createAtom(atomType, residueAtomLabel, residueTypeId);
    atom.setExtraLabel(atomToken);
    return atom;
  }

  private static int getAtomType(final char symbol) {
    switch (symbol) {
      case 'C': return 6; /* Carbon */
      case 'N': return 7; /* Nitrogen */
      case 'O': return 8; /* Oxygen */
      case 'S': return 16; /* Sulphur */
      case 'P': return 15; /* Phosphorus */
      // Ambiguous atoms (AD1, AE2 and so on) are treated as oxygen. Every other first letter is
      // read as hydrogen.
      case 'A': return 8;  /* Oxygen to process A (ambiguous) labels */
    }
    return 1; /* Hydrogen to process H labels */
  }

  /* Atomic number of an element symbol; a symbol that is no element uses getAtomType. */
  private static int getElementType(final String element) {
    final int atno = PeriodicSystem.getAtomicNumber(element.trim());
    return (atno > 0) ? atno : getAtomType(element.charAt(0));
  }

  private static MolAtom readHydrogen(final int residueTypeId) {
    final String atomToken = tokenizer.nextToken();
    asser(!atomToken.equals(":"));
    final char firstChar = atomToken.charAt(0);
    // A hydrogen name starts either with 'H' (hId 0) or with a digit 1 to 3 followed by 'H'.
    final int hId = (firstChar == 'H' ? 0 : firstChar - '0');
    asser(0 <= hId && hId <= 3);
    asser(hId == 0 || (hId != 0 && atomToken.charAt(1) == 'H'));
    // The digit is kept and the 'H' is dropped. "2HB" gives "2B", "HA" gives "A" and "1HD2" gives
    // "1D2".
    final String residueAtomLabel = 
        new StringBuffer(hId == 0 ? "" : Integer.toString(hId))
        .append(atomToken.substring(hId == 0 ? 1 : 2)).toString();
    MolAtom atom = createAtom(/* H */1, residueAtomLabel, residueTypeId);
    atom.setExtraLabel(atomToken);
    return atom;
  }

  private static MolBond readBond(final Molecule frag, final int atomIndex) {
    final String token = tokenizer.nextToken();
    if (!token.equals(",") && !token.equals(".")) {
      final String otherAtom =
          token.charAt(0) == '-' || token.charAt(0) == '='
            ? token.substring(1) : token;
      // The neighbour label must already be listed in the residue's heavy or hydrogen atom
      // section. An unknown label has no entry, and unboxing it fails.
      final int naIndex = ((Integer)fullResidueAtomLabelToResidueAtomId.get(otherAtom)).intValue();
      // '-' or no prefix means a single bond, and '=' means a double bond.
      final int bondType =
          token.charAt(0) == '-' ? 1 : token.charAt(0) == '=' ? 2 : 1;
      return new MolBond(frag.getAtom(atomIndex), frag.getAtom(naIndex),
          bondType);
    }
    return null;
  }

  private static MolAtom createAtom(
      final int atomType, final String residueAtomLabel, final int residueTypeId) {
    final MolAtom atom = new MolAtom(atomType);
    extendResidueAtomLabels(residueAtomLabel);
    // Labels that are empty are never registered, so those atoms keep the MolAtom default residue
    // atom id.
    final Integer id = (Integer)residueAtomLabelToResidueAtomId.get(residueAtomLabel);
    if (id != null) {
      atom.setResidueAtomId(id.intValue());
    }
    atom.setResidueType(residueTypeId);
    atom.setExtraLabel(residueAtomLabel);
    return atom;
  }

  /**
   * Assigns an id to the new residue atom label and saves it if
   * it is not saved yet.
   */
  private static void extendResidueAtomLabels(final String residueAtomLabel) {
    if (residueAtomLabel.length() > 0 &&
        !residueAtomLabelToResidueAtomId.containsKey(residueAtomLabel)) {
      // Residue atom ids start at 1 and are shared by every residue, so "A" gets the same id in
      // ALA and in GLY.
      final Integer id = new Integer(residueAtomLabelToResidueAtomId.size() + 1);
      residueAtomLabelToResidueAtomId.put(residueAtomLabel, id);
    }
  }

  public static void readPartialCharges() {
    // The array has one row per residue slot. Rows stay null until a charge for that residue is
    // read.
    partialCharge = new float[residues.length][];
    // read here partial charges
    try {
      final String relativeResiduesTxt = "/beldetia/Residues.txt";
      final InputStream resource =
          Environment.getResourceAsStream(pdbResiduesClass == null ?
              (pdbResiduesClass =
                  classForName("beldetia.marvin.modules.PDBResidues")) :
              pdbResiduesClass, relativeResiduesTxt);
      final PositionedInputStream is = new PositionedInputStream(resource);
      for (String line = is.readLine();
          line != null;
          line = is.readLine()) {
        // Lines starting with '!' are comments. The fields are at fixed columns: atom name in 0-2,
        // residue in 4-6 and charge in 20-27.
        if (line.charAt(0) != '!') {
          final String atom = line.substring(0, 3);
          final String res = line.substring(4, 7);
          final String charge = line.substring(20, 28);
          addAtomPartialCharge(atom, res, Float.valueOf(charge).floatValue());
        }
      }
      is.close();
    } catch (FileNotFoundException fnf) {
      fnf.printStackTrace();
      System.err.println("File Residues.txt is not found or " +
                         "is not readable.");
    } catch (IOException e) {
      // An I/O failure stops reading. Charges already stored are kept.
      System.err.println("File Residues.txt is not readable.");
    }
  }

  private static void addAtomPartialCharge(String atom,
                                           String resName, float charge)
  {
    int resTypeId = PDBResidues.getResidueTypeId(resName);
    // Charges for unknown residues are ignored. The residue name "***" applies the charge to every
    // amino acid.
    if(resTypeId == -1 && !resName.equals("***")) return;
    if(resTypeId == -1)
    {
      for(resTypeId = 0; resTypeId < AMINO_ACID_COUNT; resTypeId++)
        setAtomPartialCharge(resTypeId, atom, charge);
    }
    else
      setAtomPartialCharge(resTypeId, atom, charge);
  }

  private static void setAtomPartialCharge(int resTypeId, String atom, float charge)
  {
    Molecule r = PDBResidues.getResidue(resTypeId);
    // The three-column atom field is padded with spaces, so "CA " is trimmed to "CA".
    if(atom.endsWith(" ")) atom = atom.trim();
    int ai = PDBResidues.getResidueAtomIndex(resTypeId, atom);
    // Names with no atom in the residue are skipped, and no array is created for them.
    if(ai == -1) return;
    if(partialCharge[resTypeId] == null)
      partialCharge[resTypeId] = new float[r.getAtomCount()];
    partialCharge[resTypeId][ai] = charge;
  }

  /* Simple assertion implementation */
  private static void asser(final boolean cond) {
    if (!cond) {
      throw new RuntimeException("Assertion failed");
    }
  }

  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  private static class Tokenizer extends StringTokenizer {
    private String currentToken = null;
    public Tokenizer(final String s) { super(s); }
    public String nextToken() {
        // Keeps the last token so that getToken can look at it again without consuming the next
        // one.
        currentToken = super.nextToken();
      return currentToken;
    }
    public String getToken() { return currentToken; }
  }

}
