package beldetia.formats;

import beldetia.marvin.VersionInfo;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.JavaLangUtil;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolExportException;
import beldetia.struc.CGraph;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.graphics.MChemicalStruct;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

/**
 * <b>Molecule/reaction File Converter</b>
 * <p> This class converts molecules read by MolImporter from the input
 * files or streams to the output format written by MolExporter.
 *
 * <p>Using the API:
 * <p> The following example shows how to convert Molfiles to SDfile.
 * <pre>
 * Vector inFiles = new Vector();
 * Vector options = new Vector();
 * inFiles.addElement("mol1.mol");
 * options.addElement("");
 * inFiles.addElement("mol2.mol");
 * options.addElement("");
 * . . .
 *
 * MolConverter mc = new MolConverter(inFiles, options, "foo.sdf", "sdf", false);
 *
 * boolean ok = true;
 * while (ok) {
 *   try {
 *     ok = mc.convert();
 *   } catch (MolFormatException ex) {
 *     System.err.println(ex.toString());
 *   }
 * }
 * </pre>
 *
 * @see beldetia.formats.MolInputStream
 * @see beldetia.formats.MolImporter
 * @see beldetia.formats.MolExporter
 */
public class MolConverter
{

    private static final String NL = System.getProperty("line.separator");
    private RgMolecule molBuf; /* import buffer */
    private MolInputStream molInputStream;
    private MolImporter molimp;
    private MolExporter exporter;
    private RandomAccessFile oraf; /* output file opened by this converter */

    private boolean forceCleaning;
    /**
     * 0 disables automatic cleaning of SMILES input.
     */
    private int cleanDim; // 0, 2 or 3 dimension of coordinate clean
    private String cleanOpts; // additional clean options

    private Vector inFiles;
    private Vector inOptions; // import option vector, parallel to inFiles
    private int inFileIndex; // current file
    private int inMolIndex; // current molecule
    /**
     * Used only for the progress percentage in main.
     */
    private long inBytesRead; // sum of the bytes read from the input
    private int verbose;
    private boolean ignoreError;
    private boolean removeSmallFrags;
    private boolean removeH;
    private boolean hasMoreMols;

    /**
     * Null means no field filtering. Otherwise every record must satisfy all conditions to be
     * written.
     */
    private String[] condNames = null;
    private static final int LESS = -2;
    private static final int LESS_OR_EQUAL = -1;
    private static final int EQUAL = 0;
    private static final int GREATER_OR_EQUAL = 1;
    private static final int GREATER = 2;

    /**
     * Parallel to condNames and condValues; each holds one of the LESS..GREATER codes.
     */
    private int[] condOPs = null;
    private String[] condValues = null;

    private String inputEncoding;
    private String outputEncoding;


  private static String strhelp = "Molecule File Converter, version " + VersionInfo.MARVIN_VERSION + ", (C) 1999-2007 Example Software" + NL +
    "Usage: molconvert [options] outformat[:export-opts] [files...]" + NL +
    "Converts the specified files to another format." + NL +
    " Output molecule formats: mol, rgf, sdf, rdf, csmol, csrgf, cssdf, csrdf, cml," + NL +
    "  smiles, sybyl, mol2, pdb, xyz. " + NL +
    " Graphics formats: emf, jpeg, msbmp, pdf, png, pov, ppm, svg." + NL +
    " Other formats: gzip, base64. (See -Ho)" + NL +
    "Options:" + NL +
    "-h  this help  -Ho output formats help  -Hg  graphics help  -Hi  import options" + NL +
    "               -H3D   3D coordinate calculation options help" + NL +
    "-v  verbose    -vv  very verbose, stack trace on error" + NL +
    "-o < file>       write output to file" + NL +
    "-s <string>    read SMILES or SMARTS string (try to recognize format)" + NL +
    "-s <string>{format:[options]}  read the string in specified format" + NL +
    "--smiles <string>   read SMILES        --smarts <string>   read SMARTS" + NL +
    "--peptide <string>  read a 1- or 3-letter-abbreviated peptide sequence name" + NL +
    "-e INCHARSET  or -e [INCHARSET]..[OUTCHARSET]  Set the input and/or output" + NL +
    "       character sets. Examples: UTF-8, ASCII, Cp1250 (Windows Eastern" + NL +
    "       European), Cp1252 (Windows Latin 1), ms932 (Windows Japanese)." + NL +
    "-g  continue with next molecule on error" + NL +
    "-Y  remove explicit H's                -F  remove small fragments, keep largest" + NL +
    "-T <f1>:<f2>... print SDfile fields (use \"*\" for all fields) in SMILES export" + NL +
    "-c \"<f1><OP><value>&<f2><OP><value>&...\"  filtering by the values of fields" + NL +
    "   in the case of SDfile import. <OP> may be: =,<,>,<=,>=" + NL +
    "-0  skip coordinate calculation for SMILES input" + NL +
    "-2[:opts]  2D coordinate calculation (useful if the input is SMILES)" + NL +
    " 2D opts:  O0  no optimization               e  make cis/trans either bonds" + NL +
    "           O1  optimize if needed (default)" + NL +
    "           O2  optimize" + NL +
    "-3[:opts]  3D coordinate calculation" + NL +
    " 3D opts:  S{fine}     Find low energy conformer Leave failed fragments intact" + NL +
    "           S{fast}     Fast clean, if failed, perform fine clean," + NL +
    "                       accept any generated structure (default)" + NL +
    "           S{nofaulty} Same as S{fast}, but leave failed fragments intact." + NL +
    "Examples:" + NL +
    "  molconvert -2:O2e mol foo.smiles -o foo.mol   (SMILES to Molfile)" + NL +
    "  molconvert smiles:a bar.mol -o bar.smiles     (Molfile to aromatized SMILES)" + NL +
    "  molconvert cml:A foo.mol -o foo.cml           (Molfile to CML with arrays)" + NL +
    "  molconvert sdf *.mol - -o molecules.sdf       (Molfiles + STDIN to SDfile)" + NL +
    "  molconvert \"jpeg:w100,Q95,#ffff00\" nice.mol -o nice.jpg  (creates 100x100"+ NL +
    "                          JPEG image on yellow background, with 95% quality)";

  private static String molfmthelp = "Output molecule file formats:" + NL +
    "  mol   MDL Mol, RG or Rxnfile (.mol)  csmol   Compressed Molfile (.csmol)" + NL +
    "  rgf   MDL RGfile (.mol)              csrgf   Compressed RGfile (.csmol)" + NL +
    "  sdf   MDL SDfile (.sdf)              cssdf   Compressed SDfile (.cssdf)" + NL +
    "  rdf   MDL RDfile (.rdf)              csrdf   Compressed RDfile (.csrdf)" + NL +
    "  cml   CML                            smiles  SMILES (.smiles)" + NL +
    "  pdb   Protein Data Bank              sybyl   Tripos SYBYL molfile (.mol)" + NL +
    "  xyz   MSC XYZ (.xyz)                 mol2    Tripos Mol2 (.mol2)" + NL +
    "Miscellaneous formats:" + NL +
    "  gzip  GZIP compressed file           base64  Base64 encoding" + NL +
    "Export options for various formats:" + NL +
    "  XXX:a or XXX:+a or XXX:a_gen     general aromatization," + NL +
    "  XXX:a_bas                        basic aromatization" + NL +
    "  XXX:-a  dearomatize" + NL +
    "  XXX:H   add explicit H atoms, XXX:-H  remove them    (XXX=any format)" + NL +
    "  MDL:b#  scale molecule in such a way that C-C bond lengths will be" + NL +
    "          # instead of the default 0.825 (MDL=mol,rgf,sdf,csmol,csrgf,cssdf)" + NL +
    "  pdb:-c     do not store connections" + NL +
    "  cml:A      use arrays in CML" + NL +
    "  smiles:0   do not write stereo information in SMILES" + NL +
    "  smiles:q   check atom equivalences using graph invariants at double bonds" + NL +
    "               Note: Use this option if you want unique SMILES export" + NL +
    "  smiles:s   write query smarts (don't write explicit H in bracket) " + NL +
    "  gzip:X:Y   convert to format X with options Y, then GZIP it" + NL +
    "  base64:X:Y convert to format X with options Y, then base64-encode it";

  private static String grfmthelp = "Image file formats: jpeg, msbmp, png, ppm. Options are separated by commas." + NL +
    "  Common options:" + NL +
    "    a, +a, -a, a_day, H, -H etc.            (see molconvert -Ho)" + NL +
    "    w<WIDTH>, h<HEIGHT>, scale<VALUE>,      (size in pixels, magnification)" + NL +
    "    atsiz<VALUE>, bondw<VALUE>              (atom size, bond width)" + NL +
    "    #<[aa]rrggbb>,                          (background color)" + NL +
    "    H_off, H_hetero, H_heteroterm, H_all,   (implicit Hydrogen drawing)" + NL +
    "    mono, cpk, shapely, group, atomset,     (color scheme)" + NL +
    "    wireframe, wireknobs, ballstick, spacefill   (rendering style)" + NL +
    "    noantialias                             (antialiasing off)" + NL +
    "  Defaults: w200,h200,atsiz0.4,bondw0.18,cpk" + NL +
    "        2D: #ffffffff,wireframe      3D: #ff000000,ballstick" + NL +
    "2D vector graphics formats:                 3D graphics formats:" + NL +
    "  svg    Scalable Vector Graphics             pov    POV-Ray input file" + NL +
    "         (needs the Apache Batik library)" + NL +
    "Export options for various formats:" + NL +
    "  jpeg:Q... JPEG quality (0-100),  default: 90" + NL +
    "  png:b...  Bits/pixel (24 or 32), default: 24" + NL +
    "  png:Z...  PNG compression (0-9), default: 9";

  private static String importhelp = "Import options can be specified between braces, in one of the following forms:" + NL +
    "  filename{options}, filename{MULTISET,options}," + NL +
    "  filename{format:}                 - to skip automatic format recognition" + NL +
    "  filename{format:options}, filename{format:MULTISET,options}" + NL +
    "MULTISET is a global option to merge many imported molecules into one that" + NL +
    "  contains sets." + NL +
    "Import options for MDL formats (mol, sdf, rdf, rxn, rgf, csmol, ...):" + NL +
    "    Xsg    expands all S-groups          Usg  ungroups all S-groups" + NL +
    "    nomolp reads molecule type data fields ($DTYPE $MFMT and $RFMT) as text" + NL +
    "Import options for XYZ and PDB (without CONECT records):" + NL +
    "    f#   set bond length cut-off (default: #=1.12)" + NL +
    "    b    try to guess bond orders" + NL +
    "    C#   maximum number of connections for element C is #" + NL +
    "Import options for SMILES :" + NL +
    "    f<field>  import field after smiles string" + NL +
    "Examples:" + NL +
    "  molconvert smiles \"foo.xyz{f1.4,C4,Cl1}\"" + NL +
    "     - imports the XYZ file with bond-length cut-off = 1.4, max. number" + NL +
    "       of Carbon connections = 4 and max. Chlorine connections = 1" + NL +
    "  molconvert smiles \"foo.xyz{xyz:}\"" + NL +
    "     - imports file as XYZ, do not try to recognize the file format" + NL +
    "  molconvert smiles \"foo.xyz.gz{gzip:xyz:f1.4C4}\"" + NL +
    "     - imports file as Gzipped XYZ, with the specified options" + NL +
    "  molconvert mol \"foo.xyz.gz{gzip:xyz:MULTISET,f1.4C4}\"" + NL +
    "     - merge molecules into one multi-set molecule and export in mol format" + NL +
    "  molconvert sdf \"foo.smi{fname,fID}\"" + NL +
    "     - imports smiles file with name and ID";

  private static String batikHelp =
    "No SVG export: Apache Batik library is missing from CLASSPATH" + NL +
    "It can be downloaded from http://xml.apache.org/batik/";

  private static boolean isExitAllowed = true;

  /**
   * Create the converter that writes to an output stream.
   *
   * @param in the data as stream
   * @param out the outputstream for the output file
   * @param fmtopts format with export options of the output file
   * @param useSysEOL whether to use the platform-dependent line separator
   * @exception MolFormatException if the exporter cannot be created
   * @exception IOException if an I/O problem occurs
   * @exception IllegalArgumentException  if the output format is not recognized
   */
  public MolConverter(InputStream in,
    OutputStream out, String fmtopts, boolean useSysEOL)
      throws MolFormatException, IOException, IllegalArgumentException {

    this.molBuf = new RgMolecule();
    this.molInputStream = null;
    this.molimp = null;
    this.exporter = null;
    this.oraf = null;
    this.forceCleaning = false;
    this.cleanDim = 2;
    this.cleanOpts = null;
    this.verbose = 0;
    this.ignoreError = false;

    this.removeSmallFrags = false;
    this.removeH = false;
    this.inputEncoding = null;
    this.outputEncoding = null;


    this.inFiles = new Vector();
    this.inFiles.addElement(in);
    this.inOptions = new Vector();
    this.inOptions.addElement("");
    init(out, fmtopts, useSysEOL, null);
  }

  /**
   * Create the converter that writes to an output stream.
   *
   * @param inFiles the data files as Vector of String, File or InputStream objects
   * @param inOptions the import options corresponding to inFiles
   * @param out the outputstream for the output file
   * @param fmtopts format with export options of the output file
   * @param useSysEOL whether to use the platform-dependent line separator
   * @exception MolFormatException if the exporter cannot be created
   * @exception IOException if an I/O problem occurs
   * @exception IllegalArgumentException  if the output format is not recognized
   */
  public MolConverter(Vector inFiles, Vector inOptions,
    OutputStream out, String fmtopts, boolean useSysEOL)
      throws MolFormatException, IOException, IllegalArgumentException {
    this.molBuf = new RgMolecule();
    this.molInputStream = null;
    this.molimp = null;
    this.exporter = null;
    this.oraf = null;
    this.forceCleaning = false;
    this.cleanDim = 2;
    this.cleanOpts = null;
    this.verbose = 0;
    this.ignoreError = false;

    this.removeSmallFrags = false;
    this.removeH = false;
    this.inputEncoding = null;
    this.outputEncoding = null;


    this.inFiles = inFiles;
    this.inOptions = inOptions;
    init(out, fmtopts, useSysEOL, null);
  }

  /**
   * Create the converter that writes to an output stream.
   *
   * @param inFiles the data files as Vector of String, File or InputStream objects
   * @param inOptions the import options corresponding to inFiles
   * @param out the outputstream for the output file
   * @param fmtopts format with export options of the output file
   * @param useSysEOL whether to use the platform-dependent line separator
   * @param incFields fields to be included in SMILES output 
   * @exception MolFormatException if the exporter cannot be created
   * @exception IOException if an I/O problem occurs
   * @exception IllegalArgumentException  if the output format is not recognized
   */
  public MolConverter(Vector inFiles, Vector inOptions,
    OutputStream out, String fmtopts, boolean useSysEOL, String[] incFields)
      throws MolFormatException, IOException, IllegalArgumentException {
    this.molBuf = new RgMolecule();
    this.molInputStream = null;
    this.molimp = null;
    this.exporter = null;
    this.oraf = null;
    this.forceCleaning = false;
    this.cleanDim = 2;
    this.cleanOpts = null;
    this.verbose = 0;
    this.ignoreError = false;

    this.removeSmallFrags = false;
    this.removeH = false;
    this.inputEncoding = null;
    this.outputEncoding = null;


    this.inFiles = inFiles;
    this.inOptions = inOptions;
    init(out, fmtopts, useSysEOL, incFields);
  }

  /**
   * Create the converter that writes to an output stream.
   *
   * @param inFiles the data files as Vector of String, File or InputStream objects
   * @param inOptions the import options corresponding to inFiles
   * @param out the outputstream for the output file
   * @param fmtopts format with export options of the output file
   * @param useSysEOL whether to use the platform-dependent line separator
   * @param incFields fields to be included in SMILES output 
   * @param enc encoding specification: INCHARSET or [INCHARSET]..[OUTCHARSET]
   * @exception MolFormatException if the exporter cannot be created
   * @exception IOException if an I/O problem occurs
   * @exception IllegalArgumentException  if the output format is not recognized
   * or an encoding is not supported
   */
  public MolConverter(Vector inFiles, Vector inOptions,
    OutputStream out, String fmtopts, boolean useSysEOL, String[] incFields, String enc)
      throws MolFormatException, IOException, IllegalArgumentException {
    this.molBuf = new RgMolecule();
    this.molInputStream = null;
    this.molimp = null;
    this.exporter = null;
    this.oraf = null;
    this.forceCleaning = false;
    this.cleanDim = 2;
    this.cleanOpts = null;
    this.verbose = 0;
    this.ignoreError = false;

    this.removeSmallFrags = false;
    this.removeH = false;
    this.inputEncoding = null;
    this.outputEncoding = null;


    this.inFiles = inFiles;
    this.inOptions = inOptions;
    // Encodings are parsed before init, because init creates the exporter with outputEncoding.
    String[] e = parseEncodings(enc);
    inputEncoding = e[0];
    outputEncoding = e[1];

    init(out, fmtopts, useSysEOL, incFields);
  }



  /**
   * Create the converter that writes to an output stream.

   * @param inFiles the data files as Vector of String, File or InputStream objects (no import options after the filenames)
   * @param out the outputstream for the output file
   * @param fmtopts format with export options of the output file
   * @param useSysEOL whether to use the platform-dependent line separator
   * @exception MolFormatException if the exporter cannot be created
   * @exception IOException if an I/O problem occurs
   * @exception IllegalArgumentException  if the output format is not recognized
   */
  public MolConverter(Vector inFiles, OutputStream out, String fmtopts, boolean useSysEOL)
      throws MolFormatException, IOException, IllegalArgumentException {
    this.molBuf = new RgMolecule();
    this.molInputStream = null;
    this.molimp = null;
    this.exporter = null;
    this.oraf = null;
    this.forceCleaning = false;
    this.cleanDim = 2;
    this.cleanOpts = null;
    this.verbose = 0;
    this.ignoreError = false;

    this.removeSmallFrags = false;
    this.removeH = false;
    this.inputEncoding = null;
    this.outputEncoding = null;


    // Inputs without per-file options get "", so every entry is auto-detected.
    this.inFiles = inFiles;
    this.inOptions = new Vector();
    for (int i = 0; i < inFiles.size(); ++i) {
      this.inOptions.addElement("");
    }
    init(out, fmtopts, useSysEOL, null);
  }

  /**
   * Create the converter that opens the output file <code>ofname</code> for
   * writing.
   *
   * @param in the data as stream
   * @param ofname the name for the output file to be created
   * @param fmtopts format with export options of the output file
   * @param useSysEOL whether to use the platform-dependent line separator
   * @exception MolFormatException if the exporter cannot be created
   * @exception IOException  is thrown  if a problem occurs when
   *  opening the output file
   * @exception IllegalArgumentException  if the output format is not recognized
   */
  public MolConverter(InputStream in,
    String ofname, String fmtopts, boolean useSysEOL)
      throws MolFormatException, IOException, IllegalArgumentException {

    this.molBuf = new RgMolecule();
    this.molInputStream = null;
    this.molimp = null;
    this.exporter = null;
    this.forceCleaning = false;
    this.cleanDim = 2;
    this.cleanOpts = null;
    this.verbose = 0;
    this.ignoreError = false;

    this.removeSmallFrags = false;
    this.removeH = false;
    this.inputEncoding = null;
    this.outputEncoding = null;


    // The output is opened through RandomAccessFile so otell() can report the write position and
    // close() can close it. The file is opened "rw" and truncated, so no existing content remains.
    this.oraf = new RandomAccessFile(ofname, "rw");
    this.oraf.setLength(0);
    FileOutputStream fos = new FileOutputStream(oraf.getFD());
    this.inFiles = new Vector();
    this.inFiles.addElement(in);
    this.inOptions = new Vector();
    this.inOptions.addElement("");
    init(fos, fmtopts, useSysEOL, null);
  }

  /**
   * Create the converter that opens the output file <code>ofname</code> for
   * writing.
   *
   * @param inFiles Vector of the data files as String, File or InputStream objects (no import options after the filenames)
   * @param ofname the name for the output file to be created
   * @param fmtopts format with export options of the output file
   * @param useSysEOL whether to use the platform-dependent line separator
   * @exception MolFormatException if the exporter cannot be created
   * @exception IOException  is thrown  if a problem occurs when
   *  opening the output file
   * @exception IllegalArgumentException  if the output format is not recognized
   */
  public MolConverter(Vector inFiles,
    String ofname, String fmtopts, boolean useSysEOL)
      throws MolFormatException, IOException, IllegalArgumentException {
    this.molBuf = new RgMolecule();
    this.molInputStream = null;
    this.molimp = null;
    this.exporter = null;
    this.forceCleaning = false;
    this.cleanDim = 2;
    this.cleanOpts = null;
    this.verbose = 0;
    this.ignoreError = false;

    this.removeSmallFrags = false;
    this.removeH = false;
    this.inputEncoding = null;
    this.outputEncoding = null;


    this.oraf = new RandomAccessFile(ofname, "rw");
    this.oraf.setLength(0);
    FileOutputStream fos = new FileOutputStream(oraf.getFD());
    this.inFiles = inFiles;
    this.inOptions = new Vector();
    for (int i = 0; i < inFiles.size(); ++i) {
      this.inOptions.addElement("");
    }
    init(fos, fmtopts, useSysEOL, null);
  }

  /**
   * Create the converter that opens the output file <code>ofname</code> for
   * writing.
   *
   * @param inFiles Vector of the data files as String, File or InputStream objects
   * @param inOptions the import options corresponding to inFiles
   * @param ofname the name for the output file to be created
   * @param fmtopts format with export options of the output file
   * @param useSysEOL whether to use the platform-dependent line separator
   * @exception MolFormatException if the exporter cannot be created
   * @exception IOException  is thrown  if a problem occurs when
   *  opening the output file
   * @exception IllegalArgumentException  if the output format is not recognized
   */
  public MolConverter(Vector inFiles, Vector inOptions,
    String ofname, String fmtopts, boolean useSysEOL)
      throws MolFormatException, IOException, IllegalArgumentException {
    this.molBuf = new RgMolecule();
    this.molInputStream = null;
    this.molimp = null;
    this.exporter = null;
    this.forceCleaning = false;
    this.cleanDim = 2;
    this.cleanOpts = null;
    this.verbose = 0;
    this.ignoreError = false;

    this.removeSmallFrags = false;
    this.removeH = false;
    this.inputEncoding = null;
    this.outputEncoding = null;


    this.oraf = new RandomAccessFile(ofname, "rw");
    this.oraf.setLength(0);
    FileOutputStream fos = new FileOutputStream(oraf.getFD());
    this.inFiles = inFiles;
    this.inOptions = inOptions;
    init(fos, fmtopts, useSysEOL, null);
  }

  /**
   * Resets the reading position so the first convert() opens file 0. Output encoding must already
   * be set, because the exporter is created here with it.
   */
  private void init(OutputStream out, String fmtWithOpts, boolean useSysEOL,
    String[] incFields)
      throws MolFormatException, IOException, IllegalArgumentException {
    this.inFileIndex = -1;
    this.inMolIndex = -1;
    this.inBytesRead = 0;
    this.hasMoreMols = false;

    this.exporter = new MolExporter(out, fmtWithOpts, useSysEOL, incFields, outputEncoding);
  }


  /**
   * Display name for messages. Streams become "file N" (one-based), and an index outside the list
   * gives an empty string.
   */
  private String currentFileName() {
    if (inFileIndex >= 0 && inFileIndex < inFiles.size()) {
      Object o = inFiles.elementAt(inFileIndex);
      if (o instanceof String) {
        return (String)o;
      } else if (o instanceof File) {
        return ((File)o).getPath();
      } else {
        return "file " + (inFileIndex+1);
      }
    } else {
      return "";
    }
  }

  /**
   * Pre-reads every file input to collect the union of property keys for "-T *". Keys are
   * deduplicated case-insensitively, keeping the first spelling seen, in first-seen order. Stream
   * inputs such as stdin or -s strings are skipped, because reading them here would consume them
   * before conversion.
   */
  private static String[] collectFieldInfo(Vector inFiles,
        Vector inOptions, String inputEncoding, int verbose) throws IOException {
    RgMolecule molBuf = new RgMolecule();
    ArrayList pkeyList = new ArrayList();
    TreeSet pkeyHash = new TreeSet();
    for (int i = 0; i < inFiles.size(); ++i) {
      Object inObj = inFiles.elementAt(i);
      String opts = (String)inOptions.elementAt(i);
      String[] fmtopts = MFileFormatUtil.splitFormatAndOptions(opts);

      InputStream in = null;
      String fname = null;

      if (inObj instanceof File) {
        File f = (File)inObj;
        // File names whose format cannot be recognized from content get a format from the name
        // when no format was given in the options.
        if (fmtopts[0] == null) {
          // unguessable format without a format specifier
          String s = f.getName();
          fmtopts[0] = MFileFormatUtil.getUnguessableFormat(s);
        }
        in = new FileInputStream(f);
        fname = f.getPath();
      } else if (inObj instanceof String) {
        String s = (String)inObj;
        if (fmtopts[0] == null) {
          // unguessable format without a format specifier
          fmtopts[0] = MFileFormatUtil.getUnguessableFormat(s);
        }
        in = new FileInputStream(s);
        fname = s;
      } else {
        continue;
      }

      String[] encopts = MFileFormatUtil.getEncodingFromOptions(opts);
      String enc = encopts[0];
      if (enc == null) {
        enc = inputEncoding;
      }
      opts = encopts[1];

      MolInputStream mis = null;
      if (in instanceof MolInputStream) {
        mis = (MolInputStream)in;
      } else {
        mis = new MolInputStream(in, fmtopts[0], enc, fname);
      }

      if (verbose > 1) {
        String fnameInMsg = "";
        if (fname != null && fname.length() != 0) {
          fnameInMsg = ": " + fname;
        }
        System.err.println("Reading file " + (i+1) + fnameInMsg + " (" +
                           mis.getFormat() + " format) ... ");
      }
      // Forces format detection even when verbose output is off.
      mis.getFormat();

      MolImporter mi = new MolImporter(mis, opts, enc);

      while (mi.readDoc(molBuf.getDocument(), molBuf) != null) {
        String[] keys = molBuf.properties().getKeys();
        for (int j = 0; j < keys.length; ++j) {
          String lkey = keys[j].toLowerCase();
          if (!pkeyHash.contains(lkey)) {
            pkeyHash.add(lkey);
            pkeyList.add(keys[j]);
          }
        }
      }

      mis.close();
    }

    String[] arr = new String[pkeyList.size()];
    pkeyList.toArray(arr);
    return arr;
  }


  /**
   * Convert the next molecule from the input file to the output file.
   *
   * @return true if there may be more molecules in the input file, false
   * otherwise.
   *
   * The method advances to the next file if there are no more molecules
   * in the current one, until there are no more files. If the return
   * value becomes false, the output is automatically closed.
   *
   * @exception MolFormatException    if a problem occurs when
   *  trying to interpret the input molecule
   * @exception IOException  if a problem occurs when reading the input.
   */
  public boolean convert() throws IOException {

    // hasMoreMols is false before the first call, because init sets it so. The first call
    // therefore goes straight to opening file 0.
    if (hasMoreMols) {
      // inMolIndex is -1 between files, so after this increment it is the zero-based index of the
      // record being read. At end of file it equals the number of records seen, which is the count
      // printed below.
      ++inMolIndex;
      hasMoreMols = convert0();
      if (!hasMoreMols) {
        if (verbose > 0 && inFileIndex >= 0) {
          if (verbose > 1) {
            System.err.print("... ");
          }
          System.err.println("Converted " + inMolIndex +
            " molecule(s)" +
            " from " + currentFileName() +
            "{" + molInputStream.getFormat() + "}");
        }
        inMolIndex = -1;
        molInputStream.close();
      }
    }

    // Loops instead of opening a single file, so that empty files, or files whose importer failed
    // under -g, are skipped in the same call.
    while (!hasMoreMols && inFileIndex < inFiles.size() - 1) {
      ++inFileIndex;

      Object inObj = inFiles.elementAt(inFileIndex);
      String opts = (String)inOptions.elementAt(inFileIndex);
      String[] fmtopts = MFileFormatUtil.splitFormatAndOptions(opts);

      InputStream in = null;
      String fname = null;

      // Streams are used as given and carry no file name. currentFileName and printError then fall
      // back to "file N" or no name.
      if (inObj instanceof InputStream) {
        in = (InputStream)inObj;
      } else if (inObj instanceof File) {
        File f = (File)inObj;
        if (fmtopts[0] == null) {
          // unguessable format without a format specifier
          String s = f.getName();
          fmtopts[0] = MFileFormatUtil.getUnguessableFormat(s);
        }
        in = new FileInputStream(f);
        fname = f.getPath();
      } else if (inObj instanceof String) {
        String s = (String)inObj;
        if (fmtopts[0] == null) {
          // unguessable format without a format specifier
          fmtopts[0] = MFileFormatUtil.getUnguessableFormat(s);
        }
        in = new FileInputStream(s);
        fname = s;
      } else {
        // The vector may only hold InputStream, File or String entries; anything else aborts the
        // conversion.
        throw new IOException("internal error:bad object type in files " +
                              "vector: " + inObj.getClass().getName());
      }

      // An encoding given in the per-file options takes precedence over the -e input encoding. The
      // options passed on to the importer have the encoding part removed.
      String[] encopts = MFileFormatUtil.getEncodingFromOptions(opts);
      String enc = encopts[0];
      if (enc == null) {
        enc = inputEncoding;
      }
      opts = encopts[1];

      if (in instanceof MolInputStream) {
        molInputStream = (MolInputStream)in;
      } else {
        molInputStream = new MolInputStream(in, fmtopts[0], enc, fname);
      }

      if (verbose > 1) {
        String fnameInMsg = "";
        if (fname != null && fname.length() != 0) {
          fnameInMsg = ": " + fname;
        }
        System.err.println("Reading file " + (inFileIndex+1) + fnameInMsg + " (" +
                           molInputStream.getFormat() + " format) ... ");
      }
      // The format is determined here even when not printing, so detection happens before the
      // importer is built on this stream.
      molInputStream.getFormat();

      // With -g an importer that cannot be created leaves molimp null. convert0 then returns false
      // and the file counts as having no molecules.
      molimp = null;
      try {
        molimp = new MolImporter(molInputStream, opts, enc);
      } catch (IOException ex) {
        if (!ignoreError) {
          throw ex;
        }
      }
      ++inMolIndex;
      hasMoreMols = convert0();
      if (!hasMoreMols) {
        if (verbose > 0) {
          if (verbose > 1) {
            System.err.print("... ");
          }
          System.err.println("Converted " + inMolIndex +
            " molecule(s)" +
            " from " + currentFileName());
        }
        inMolIndex = -1;
        molInputStream.close();
      }
    }
    // The exporter is closed here rather than by the caller; a caller that stops calling early
    // must close the output itself.
    if (!hasMoreMols) {
      exporter.close();
    }
    return hasMoreMols;
  }

  /**
   * Returns the fragment with the most nodes. The first such fragment wins on a tie. The fragment
   * receives the parent's properties, name and comment, so SDfile fields survive the removal. With
   * no fragments the molecule itself is returned unchanged.
   */
  private Molecule findLargestFragment(Molecule m) {
    CGraph[] frags = m.findFrags(m.getClass());

    // Starts at -1 so that even a fragment with zero nodes is selected over nothing, which keeps
    // largest non-null whenever frags is non-empty.
    int max = -1;
    if (frags.length == 0) {
      return m;
    }
    Molecule largest = null;
    for (int i = 0; i < frags.length; ++i) {
      int nc = frags[i].getNodeCount();
      if (nc > max) {
        max = nc;
        largest = (Molecule)frags[i];
      }
    }
    MPropertyContainer mprops = m.properties();
    String[] pkeys = mprops.getKeys();
    for (int i = 0; i < pkeys.length; ++i) {
      largest.properties().set(pkeys[i], mprops.get(pkeys[i]));
    }
    largest.setName(m.getName());
    largest.setComment(m.getComment());

    return largest;
  }

  /**
   * Reads one document and converts every chemical structure in it. Only the structure that is the
   * document's main molecule graph is written. Returns true while the importer produced a
   * document, even if that document was filtered out or held nothing to write. Returns false at
   * end of input, or when no importer could be created for this file.
   */
  private boolean convert0() throws IOException {
    if (molimp != null) {
      // The file pointer difference around the read feeds inBytesRead, which main uses for the
      // percentage progress display.
      long fp0 = molInputStream.getFilePointer();
      MDocument doc = readDoc();
      long fp = molInputStream.getFilePointer();
      inBytesRead += (fp - fp0);
      if (doc != null) {
        Molecule mol = null;
        for (int i = 0; i < doc.getObjectCount(); ++i) {
          MObject mo = doc.getObject(i);
          if (mo instanceof MChemicalStruct) {
            Molecule m = (Molecule)((MChemicalStruct)mo).getMoleculeGraph();
            Molecule m0 = m;
            String infmt = m.getInputFormat();
            // Format strings may carry options after a colon, e.g. "smiles:a". Only the part
            // before the first colon is compared below.
            int colon = infmt != null ? infmt.indexOf(':') : -1;
            if (infmt != null && colon >= 0) {
              infmt = infmt.substring(0, colon);
            }
            String outfmt = exporter.getFormat();

            // Automatic cleaning applies only when all of these hold: the molecule has no
            // coordinates (dim 0), cleaning is not disabled with -0, the input is one of the
            // SMILES/SMARTS variants, the exporter can use coordinates, and the output is neither
            // mrv nor cml. Cleaning with -2 or -3 (forceCleaning) overrides these conditions.
            boolean cleanNeeded = m.getDim() == 0 && cleanDim > 0 &&
              infmt != null &&
              (infmt.equals("smiles") || infmt.equals("smarts") ||
               infmt.equals("cxsmiles") || infmt.equals("cxsmarts")) &&
              exporter.isCleanable() &&
              !outfmt.equals("mrv") && !outfmt.equals("cml");

            // The field conditions are tested on the molecule as read, before fragment removal or
            // H removal, so the filter sees the original properties.
            if (condNames == null || condOK(m)) {
              if (removeSmallFrags) {
                // findLargestFragment may return a new fragment object. m0 keeps the original so
                // the main-graph test below still matches.
                m = findLargestFragment(m);
              }

              if (removeH) {
                // flags selecting which hydrogens are made implicit
                m.implicitizeHydrogens(33);
              }

              if (forceCleaning || cleanNeeded) {
                m.clean(cleanDim, cleanOpts);
              }
              // Structures that are not the main molecule graph are still filtered and cleaned in
              // place, but they are not written here.
              if (m0 == doc.getMainMoleculeGraph()) {
                mol = m;
              }
            }
          }
        }
        if (mol != null) {
          write(mol);
        }
        // True even when mol stayed null, so a filtered-out record does not end the file; only a
        // null document does.
        return true;
      }
    }
    return false;
  }

  /**
   * With -g, a read error is reported and the importer skips to the next record. An empty molecule
   * document is then returned, so convert0 reports "more molecules" instead of stopping the file.
   */
  private MDocument readDoc() throws IOException {
    try {
      return molimp.readDoc(molBuf.getDocument(), molBuf);
    } catch (IOException e) {
      if (ignoreError) {
        printError(e, verbose);
        molimp.skipToNext();
        return new MDocument(new Molecule());
      } else {
        throw e;
      }
    }
  }

  /**
   * With -g, a failed export writes an empty molecule in its place, so output records stay aligned
   * one-to-one with input records.
   */
  private void write(Molecule mol)
    throws IOException {
    try {
      exporter.write(mol);
    } catch (MolExportException e) {
      if (ignoreError) {
        printError(e, verbose);
        exporter.write(new Molecule());
      } else {
        throw e;
      }
    }
  }

  /**
   * Return the position of the next character to be written
   * in the output file.
   * Only if the output file name is given.
   */
  public long otell() throws IOException {
    if (oraf == null) {
      throw new IOException(
        "MolConverter cannot determine output file position");
    }
    return oraf.getFilePointer();
  }


  /**
   * Close the output file if it was opened by this converter.
   */
  public void close() throws IOException {
    // Only closes a file this converter opened from a name. A caller-supplied stream must be
    // closed by the caller.
    if (oraf == null) {
      throw new IOException(
        "MolConverter cannot close file opened by someone else");
    }
    oraf.close();
  }

  /**
   * Builds "file:line: message" using the current file, the importer's line count and the record
   * number. Stream inputs have no name prefix. With -vv the full stack trace is printed.
   */
  private void printError(Throwable ex, int verbose) {
    // inFileIndex must be a valid index when this is called.
    Object o = inFiles.elementAt(inFileIndex);
    String s = "";
    if (o instanceof String) {
      s += (String)o + ":";
    } else if (o instanceof File) {
      s += ((File)o).getPath() + ":";
    }
    if (molInputStream != null) {
      int lc = molInputStream.getLineCount();
      s += lc;
      if (ex instanceof MolExportException) {
        s += ": cannot convert molecule";
        // The record number is shown only from the second record on (inMolIndex > 0).
        if (inMolIndex > 0) {
          s += (" "+(inMolIndex + 1));
        }
        s += (" to "+exporter.getFormat());
      } else {
        if (inMolIndex > 0 && inMolIndex + 1 < lc) {
          s += (": error in molecule "+(inMolIndex + 1));
        } else {
          s += ": error";
        }
      }
      s += ":";
    }
    if (verbose > 1) {
      System.err.println(s);
      ex.printStackTrace();
    } else {
      if (s.length() != 0) {
        s += " ";
      }
      System.err.println(s+ex.getMessage());
    }
  }


  /**
   * All conditions must hold (logical AND). A molecule lacking any named property is rejected.
   * Names are lowercased before lookup.
   */
  private boolean condOK(Molecule m) {
    for (int i = 0; i < condNames.length; ++i) {
      String condName = condNames[i].toLowerCase();
      String propValue = m.getProperty(condName);
      if (propValue != null) {
        if (!checkCond(propValue, condOPs[i], condValues[i])) {
          return false;
        }
      } else {
        return false;
      }
    }
    return true;
  }

  /**
   * Compares numerically when both sides parse as floats. Otherwise, if either fails to parse, it
   * compares lexicographically with String.compareTo. For example, "10" > "9" is true as numbers,
   * but "a10" < "a9" is true as strings. An unknown op code yields false.
   */
  private boolean checkCond(String a, int op, String b) {
    float fa, fb;
    try {
      fa = Float.parseFloat(a);
      fb = Float.parseFloat(b);
      switch (op) {
      case LESS_OR_EQUAL:
        return fa <= fb;
      case EQUAL:
        return fa == fb;
      case GREATER_OR_EQUAL:
        return fa >= fb;
      case GREATER:
        return fa > fb;
      case LESS:
        return fa < fb;
      default:
        return false;
      }
    } catch (Throwable t) {
      int res = a.compareTo(b);
      switch (op) {
      case LESS_OR_EQUAL:
        return res <= 0;
      case EQUAL:
        return res == 0;
      case GREATER_OR_EQUAL:
        return res >= 0;
      case GREATER:
        return res > 0;
      case LESS:
        return res < 0;
      default:
        return false;
      }
    }
  }

  /**
   * Turns a command-line string into an in-memory input stream and records its import options. The
   * options end in a "format:" prefix when a format is known, so automatic recognition is skipped.
   * Without -s style braces, --smiles and --smarts take the whole argument literally. Only -s and
   * --peptide parse "{...}" options.
   */
  private static void readInputStringFromCommandLine(
    String arg, Vector inFiles, Vector inOptions, String fmt)
  {
    String[] smiopts =
      fmt == null || fmt.equals("--peptide") ?
      MFileFormatUtil.splitFileAndOptions(arg) : new String[]{arg, null};
    // Uses the platform default charset to turn the string into bytes.
    byte[] data = smiopts[0].getBytes();
    inFiles.addElement(new ByteArrayInputStream(data));
    String s = smiopts[1];
    if (fmt != null && fmt.indexOf(':') < 0) {
      fmt += ":";
    }
    if (s == null) {
      if (fmt == null) {
        s = MFileFormatUtil.recognizeOneLineFormat(smiopts[0]);
        // When the one-line format cannot be recognized, cxsmiles is assumed. For example "CCO"
        // with no braces becomes options "cxsmiles:" if it is not recognized otherwise.
        s = s != null ? s + ":" : "cxsmiles" + ":";
      } else {
        s = fmt;
      }
    } else {
      String[] fmtopts = MFileFormatUtil.splitFormatAndOptions(s);
      // Options given without a format, e.g. "CCO{f1}", keep their options and get the recognized
      // or forced format prepended: "cxsmiles:f1".
      if (fmtopts[0] == null) {
        if (fmt == null) {
          s = MFileFormatUtil.recognizeOneLineFormat(smiopts[0]);
          s = s != null ? s + ":" + fmtopts[1] : "cxsmiles" + ":" + fmtopts[1];
        } else {
          s = fmt + fmtopts[1];
        }
      }
    }
    inOptions.addElement(s);
  }

  private static void writeHelpTo(OutputStream out, String h)
    throws IOException
  {
    // System.out and System.err get println with a line separator; any other stream gets raw bytes
    // in the default charset with no trailing newline.
    if (out == System.out || out == System.err) {
      ((PrintStream)out).println(h);
    } else {
      out.write(h.getBytes());
    }
  }

  /**
   * Check whether a character encoding is available and supported on this
   * Java platform
   * @param enc the name of the character encoding
   */
  public static boolean isSupportedEncoding(final String enc) {
    // Null counts as unsupported. Support is tested by encoding a short sample string.
    if (enc == null) {
      return false;
    }
    final String test = "TEST";
    try {
      test.getBytes(enc);
    } catch (final UnsupportedEncodingException uee) {
      return false;
    }
    return true;
  }


  /**
   * Returns the total byte length of all inputs if every input is a file path String; otherwise
   * -1. Any File object or stream makes the percentage unavailable.
   */
  private long sumInputFileLengths() {
    long n = 0;
    for (int i = 0; i < inFiles.size(); ++i) {
      Object o = inFiles.elementAt(i);
      File f = null;
      if (o instanceof String) {
        f = new File((String)o);
      }
      if (f == null) {
        return -1;
      }
      long l = f.length();
      n += l;
    }
    return n;
  }

  /**
   * Creates a MolConverter object from an InputStream, an OutputStream
   * and the command-line style switches in the String array.
   * @param instream the input used if no input file or string is given.
   * If it is null, the standard input is used.
   * @param outstream the export target. If it is null, the output will
   * be written to STDOUT or to the file given with -o.
   * @param args command line-type arguments (see molconvert -h)
   * @param theOut holds the output stream of the created converter.
   * It is the same as outstream if the latter is not null.
   * @param theVerbose holds the verbose level.
   * @return MolConverter object, which can immediately start the conversion,
   * or null if only help was printed
   * @exception IOException if there is/are problem(s) with the input
   */
  public static MolConverter createMolConverter(
    InputStream instream, OutputStream outstream,
    String[] args, OutputStream[] theOut, int[] theVerbose)
  throws IOException {
    InputStream defaultIn = System.in;
    OutputStream defaultOut = System.out, defaultErr = System.err;

    if (instream != null) {
      defaultIn = instream;
    }

    if (outstream != null) {
      defaultOut = outstream;
      defaultErr = outstream;
    }

    int verbose = 0;
    boolean ignoreError = false;
    boolean removeSmallFrags = false;
    boolean removeH = false;
    OutputStream ostream = null;
    String outfmt = null; // output format with optional options
    boolean forceCleaning = false;
    int cleanDim = 2;
    String cleanOpts = "O1";

    Vector inFiles = new Vector();
    Vector inOptions = new Vector();

    String[] condNames = null;
    int[] condOPs = null;
    String[] condValues = null;
    String[] incFields = null;

    String encodings = null;


    if (args.length > 0) {
      for (int i = 0; i < args.length; ++i) {
        String s = args[i];
        if (s.equals("-")) {
          // from standard input
          if (instream != null) {
            throw new IllegalArgumentException("Invalid option: '-' " +
              "(standard input) is allowed only in case of command line usage");
          }
          inFiles.addElement(System.in);
          inOptions.addElement("");
        } else if (s.startsWith("-{") && s.endsWith("}") ||
                   s.startsWith("-(") && s.endsWith(")")) {
          // from standard input
          if (instream != null) {
            throw new IllegalArgumentException("Invalid option: '-' " +
              "(standard input) is allowed only in case of command line usage");
          }
          inFiles.addElement(System.in);
          inOptions.addElement(s.substring(2, s.length()-1));
        } else if (s.equals("--smiles") || s.equals("--smarts")) {
          // next argument should be a SMILES/SMARTS
          if (instream != null) {
            throw new IllegalArgumentException("Invalid option: " + s + " is allowed only " +
              "in case of command line usage");
          }
          String fmt = null;
          if (s.equals("--smiles")) {
            fmt = "cxsmiles";
          } else if (s.equals("--smarts")) {
            fmt = "cxsmarts";
          }
          ++i;
          readInputStringFromCommandLine(args[i], inFiles, inOptions, fmt);
        } else if (s.equals("--peptide")) {
          // next argument should be a Peptide sequence name
          if (instream != null) {
            throw new IllegalArgumentException("Invalid option: " + s +
              " is allowed only " +
              "in case of command line usage");
          }
          // The peptide argument is checked for a 1-letter form; otherwise it is read as 3-letter
          // abbreviations. args[i + 1] must exist, or an ArrayIndexOutOfBoundsException results.
          String fmt = MFileFormatUtil.canBe1LetterPeptide(args[i + 1]) ? "peptide:1" : "peptide:3";
          ++i;
          readInputStringFromCommandLine(args[i], inFiles, inOptions, fmt);
        } else if (s.charAt(0) == '-') {
          // Single-letter options may be combined in one argument, e.g. "-vvg". Options that take
          // a value (o, s, c, T, e) consume the next argument, so only one of them per combined
          // argument behaves sensibly.
          for (int j = 1; j < s.length(); ++j) {
            char c = s.charAt(j);
            switch (c) {
            case 'v':
              ++verbose;
              break;
            case 'h':
              writeHelpTo(defaultOut, strhelp);
              return null;
            case 'F':
              removeSmallFrags = true;
              break;
            case 'Y':
              removeH = true;
              break;
            case 'g':
              ignoreError = true;
              break;
            case 'o':
              if (outstream != null) {
                throw new IllegalArgumentException("Invalid option: '-o'");
              }
              ostream = parseOutFile(args, i + 1, ostream);
              ++i;
              break;
            case 's':
              if (instream != null) {
                throw new IllegalArgumentException("Invalid option: '-s'");
              }
              ++i;
              readInputStringFromCommandLine(args[i], inFiles, inOptions, null);
              break;
            case 'c':
                // Each '&'-separated part is one condition; the arrays are sized by the token
                // count before parsing.
                StringTokenizer st = new StringTokenizer(args[++i], "&");
                int condCount = st.countTokens();
                condNames = new String[condCount];
                condOPs = new int[condCount];
                condValues = new String[condCount];
                parseSDFConditions(st, condNames, condOPs, condValues);
                break;
            case 'T':
              incFields = parseFields(args[++i]);
              break;
            case 'e':
              ++i;
              encodings = args[i];
              // Called only for validation, so a bad charset is rejected while parsing, before any
              // input is opened.
              parseEncodings(encodings); // validates the encodings
              break;
            case 'H':
              ++j;
              // A bare "-H" gives char 0, which falls to "No such help topic".
              c = j < s.length() ? s.charAt(j) : 0;
              if (c == 'o') {
                writeHelpTo(defaultOut, molfmthelp);
              } else if (c == 'g') {
                writeHelpTo(defaultOut, grfmthelp);
              } else if (c == 'i') {
                writeHelpTo(defaultOut, importhelp);
              } else if (c == '3' && s.length() > j + 1 && s.charAt(j + 1) == 'D') {
                ++j;
                CallbackIface mm = null;
                try {
                  mm = (CallbackIface)MarvinModule.load("Clean3D", null);
                } catch (SecurityException sex) {
                  throw sex;
                } catch (Exception ex) {
                  ex.printStackTrace();
                }
                if (mm != null) {
                  writeHelpTo(defaultErr,
                    mm.callback("gethelpstring", null).toString());
                    }
              } else {

                writeHelpTo(defaultErr, "No such help topic");
                if (outstream == null) {
                    exit(1);
                }
              }
              // Every -H variant ends argument processing and returns null, even when the help
              // topic was not found and exit is disallowed.
              return null;
            case '0':
              cleanDim = 0;
              break;
            case '2':
              cleanDim = 2;
              forceCleaning = true;
              // Options follow only as "-2:opts" or "-2=opts" with at least one option character.
              // They consume the rest of the argument, so no further letters are read as switches.
              if (j < s.length() - 2) {
                c = s.charAt(j + 1);
                if (c == ':' || c == '=') {
                  cleanOpts = s.substring(j + 2);
                  j = s.length() - 1;
                }
              }
              break;
            case '3':
              // -3 resets the options to empty, so 3D cleaning does not inherit the 2D default
              // "O1".
              cleanOpts = "";
              cleanDim = 3;
              forceCleaning = true;
              if (j < s.length() - 2) {
                c = s.charAt(j + 1);
                if (c == ':' || c == '=') {
                  cleanOpts = s.substring(j + 2);
                  j = s.length() - 1;
                }
              }
              break;
            default:
              writeHelpTo(defaultErr, "Unknown option: -" + c);
              writeHelpTo(defaultErr, "Use -h for help.");
              if (outstream == null) {
                  exit(1);
              }
              break;
            }
          }
        } else if (outfmt == null) {
          outfmt = s;
        } else {
          if (outstream != null) {
            throw new IllegalArgumentException("Not allowed: " + s);
          }
          // read input from file
          String[] ss = MFileFormatUtil.splitFileAndOptions(s);
          inFiles.addElement(ss[0]);
          inOptions.addElement(ss[1] == null ? "" : ss[1]);
          // first check the existence of the input file
          try {
            InputStream is = new FileInputStream(ss[0]);
            is.close();
          } catch (FileNotFoundException ex) {
            System.err.println(ss[0].concat(": not found"));
            exit(1);
          } catch (IOException ex) {
            System.err.println(ss[0].concat(": cannot open"));
            exit(1);
          }
        }
      }

      // No inputs given means read from instream, or from stdin when instream is null.
      if (inFiles.size() == 0) {
        // unix style piped input
        inFiles.addElement(defaultIn);
        inOptions.addElement("");
      }

      if (ostream == null) {
        ostream = defaultOut;
      }

      MolConverter mc = null;
      try {
        // "-T *" (quoted or not) is expanded to the actual field names by pre-reading the file
        // inputs with the -e input encoding.
        if (incFields != null && incFields.length == 1 &&
            (incFields[0].equals("*") || incFields[0].equals("\"*\""))) {
          String[] e = parseEncodings(encodings);
          incFields = collectFieldInfo(inFiles, inOptions, e[0], verbose);
        }
        // Always uses the system line separator. The clean, filter and error settings are assigned
        // after construction, because the constructors reset them to defaults.
        mc = new MolConverter(inFiles, inOptions, ostream, outfmt, true, incFields, encodings);
        mc.forceCleaning = forceCleaning;
        mc.cleanDim = cleanDim;
        mc.cleanOpts = cleanOpts;
        mc.verbose = verbose;
        mc.ignoreError = ignoreError;
        mc.removeSmallFrags = removeSmallFrags;
        mc.removeH = removeH;

        mc.condNames = condNames;
        mc.condOPs = condOPs;
        mc.condValues = condValues;

        if (theOut != null) {
          theOut[0] = ostream;
        }
        if (theVerbose != null) {
          theVerbose[0] = verbose;
        }
        return mc;
      } catch (NoClassDefFoundError ex) {
        String s = ex.getMessage();
        // A missing Batik class shows as a NoClassDefFoundError for "org/apache/batik/...", which
        // is reported with the SVG help text.
        if (s.startsWith("org/apache/batik/")) {
          System.err.println(batikHelp);
        } else {
          ex.printStackTrace();
        }
        if (outstream != null) {
            throw ex;
        }
        exit(1);
      } catch (Exception ex) {
        if (verbose > 1) {
          ex.printStackTrace();
        } else {
          System.err.println(ex.getMessage());
        }
        if (outstream != null) {
            throw JavaLangUtil.newRuntimeException(ex);
        }
        exit(1);
      }
    } else {
      writeHelpTo(defaultOut, strhelp);
    }
    return null;
  }



    /**
   * molconvert entry point. Print help when no command line argument is given.
   */
  public static void main(String[] args) throws IOException {
    OutputStream[] theOut = new OutputStream[1];
    int[] theVerbose = new int[1];
    MolConverter mc = createMolConverter(
      null, null, args, theOut, theVerbose);
    if (mc == null) {
      return;
    }
    long totbytes = mc.sumInputFileLengths();
    int n = 0;
    long t0 = System.currentTimeMillis();

    try {
      while (mc.convert()) {
        ++n;
        if (theVerbose[0] > 0) {
          long t = System.currentTimeMillis();
          if (t - t0 >= 1000) {
            if (totbytes > 0) {
              // Percentage from bytes consumed so far. It is computed in long before dividing,
              // e.g. 50 MB read of 200 MB gives 25.
              int percent = (int)(100L * mc.inBytesRead/totbytes);
              String spercent =
                percent < 10 ? "  " + percent : " " + percent;
              System.err.print(spercent + "% " + n + "\r");
            } else {
              System.err.print("" + n + "\r");
            }
            // Advances t0 by whole seconds only, so the display stays on a one-second grid. For
            // example, t - t0 = 2300 ms moves t0 by 2000.
            t0 += (1000 * ((t-t0)/1000));
          }
        }
      }
      // Standard output is left open; a file given with -o is closed here.
      if (theOut[0] != System.out) {
        theOut[0].close();
      }
    } catch (NoClassDefFoundError ex) {
      String s = ex.getMessage();
      if (s.startsWith("org/apache/batik/")) {
        System.err.println(batikHelp);
      } else {
        ex.printStackTrace();
      }
      exit(1);
    } catch (IOException ex) {
      mc.printError(ex, theVerbose[0]);
      exit(1);
    } catch (Throwable ex) {
      mc.printError(ex, theVerbose[0]);
      ex.printStackTrace();
      exit(1);
    }
    if (theVerbose[0] > 0) {
      if (n == 0) {
        System.err.println("no structures found");
      } else {
        System.err.print("" + n + " molecule");
        if (n > 1) {
          System.err.print("s");
        }
        System.err.println(" converted");
      }
    }
    exit(0);
  }

  /**
   * Library callers that set isExitAllowed to false get a RuntimeException carrying the exit code
   * instead of a JVM exit, including for exit(0) on success.
   */
  private static void exit(int exitCode) {
    if (isExitAllowed) {
      System.exit(exitCode);
    } else {
      throw new RuntimeException("molconvert exit:" + exitCode);
    }
  }

  /**
   * Runs the command line without terminating the JVM. The flag is static and never reset, so
   * later exit() calls in this JVM also throw.
   */
  public static void mainWithoutExit(String[] args) throws IOException {
    isExitAllowed = false;
    main(args);
  }

  /**
   * Opens the -o file. A second -o is an error, because out is already non-null. The returns after
   * exit() are reached only when exiting is disallowed and exit therefore throws, which makes them
   * unreachable in practice.
   */
  private static OutputStream parseOutFile(
    String[] args, int i, OutputStream out)
  {
    if (out == null) {
      String s = args[i];
      try {
        return new FileOutputStream(s);
      } catch (IOException ex) {
        System.err.println(s.concat(": cannot open for writing"));
        exit(1);
        return null;
      }
    }
    System.err.println("error: more than one output file specified");
    exit(1);
    return null;
  }


    /**
     * Splits each '&'-separated condition at its operator. Two-character operators are tested
     * before '=', '<' and '>', so "x>=5" is not read as "x>" = "5". The operator must not be the
     * first character (indexOf > 0), so a condition with an empty field name counts as unknown and
     * exits. Example: "logp<=3.5" gives name "logp", op LESS_OR_EQUAL, value "3.5".
     */
    private static void parseSDFConditions(
            StringTokenizer st, String[] names, int[] ops, String[] values) {

        int condIndex = 0;
        while (st.hasMoreTokens()) {
            String condString = st.nextToken();
            String OPString = null;
            if (condString.indexOf(">=") > 0) {
                    ops[condIndex] = GREATER_OR_EQUAL;
                    OPString = ">=";
            } else if (condString.indexOf("<=") > 0) {
                    ops[condIndex] = LESS_OR_EQUAL;
                    OPString = "<=";
            } else if (condString.indexOf("=") > 0) {
                    ops[condIndex] = EQUAL;
                    OPString = "=";
            } else if (condString.indexOf(">") > 0) {
                    ops[condIndex] = GREATER;
                    OPString = ">";
            } else if (condString.indexOf("<") > 0) {
                    ops[condIndex] = LESS;
                    OPString = "<";
            } else {
                System.err.println("Unknown operator in " + condString);
                exit(1);
            }
            try {
                int index = condString.indexOf(OPString);
                names[condIndex] = condString.substring(0, index);
                values[condIndex] = condString.substring(index + OPString.length());
            } catch (Throwable t) {
                System.err.println("Error in condition: " + condString);
            }
            ++condIndex;
        }
    }


    /**
     * Splits the -T argument on ':' into field names. A backslash makes the next character
     * literal, so "a\:b:c" gives {"a:b", "c"}. A trailing lone backslash keeps the backslash
     * itself. An empty string gives one empty field name.
     */
    private static String[] parseFields(String line) {
      Vector fields = new Vector();
      StringTokenizer st = new StringTokenizer(line, ",");

      int i0 = 0;
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < line.length(); ++i) {
        char c = line.charAt(i);
        if (c == '\\') {
          ++i;
          if (i < line.length()) {
            c = line.charAt(i);
          }
          sb.append(c);
        } else if (c == ':') {
          fields.addElement(sb.toString());
          sb.setLength(0);
        } else {
          sb.append(c);
        }
      }
      fields.addElement(sb.toString());

      String[] f = new String[fields.size()];
      fields.copyInto(f);
      return f;
    }

  /**
   * Splits an encoding spec of the form INCHARSET or [INCHARSET]..[OUTCHARSET] into {input,
   * output}. For example "UTF-8..ASCII" gives {"UTF-8", "ASCII"}, "..Cp1252" gives {null,
   * "Cp1252"}, and "UTF-8" gives {"UTF-8", null}. A null spec gives {null, null}. An empty side
   * becomes null, meaning no explicit encoding. Any named charset that the platform cannot encode
   * with raises IllegalArgumentException.
   */
  private static String[] parseEncodings(String enc) {
    String[] e = new String[2];
    // Only the first ".." splits the spec. In "A..B..C" the output side is "B..C", which then
    // fails the support check.
    int i = enc != null ? enc.indexOf("..") : -1;
    if (i >= 0) {
      e[0] = enc.substring(0, i);
      e[1] = enc.substring(i + 2);
    } else {
      e[0] = enc;
    }
    for (int j = 0; j < e.length; ++j) {
      enc = e[j];
      // An empty side is turned into null before the support check, so "..X" and "X.." are
      // accepted.
      if (enc != null && enc.length() == 0) {
        enc = null;
        e[j] = null;
      }
      if (enc != null && !isSupportedEncoding(enc)) {
        throw new IllegalArgumentException("Encoding \"" + enc +
                                           "\" is not supported");
      }
    }
    return e;
  }
}
