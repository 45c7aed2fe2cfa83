package beldetia.enumeration;

import beldetia.enumeration.supergraph.ExpansionCounter;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.jchem.VersionInfo;
import beldetia.reaction.Standardizer;
import beldetia.sss.search.SearchException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.CLQ;
import beldetia.util.ConfigTools;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Molecule enumerator base class:
 * <ul>
 * <li>attachment point (link node) expansions
 * <li>R-group expansion
 * <li>molecule atoms value lists
 * <li>molecule bond value lists
 * <li>(de)tautomerization
 * </ul>
 *
 * Using:
 * <pre>
 * Molecule[] outMols; 
 * outMols = MolEnumerator.enumerate(inMol); 
 * </pre>
 * or: 
 * <pre>
 * MolEnumerator e; 
 * int markedAtoms[] = {1, 2, 3}; 
 * e = MolEnumerator.create(inMol, 
 *         markedAtoms,
 *         MolEnumerator.ENUMERATE_TAUTOMERS); 
 * while (e.hasMoreElements()) { 
 *      Molecule tautomer = (Molecule) e.nextElement(); 
 * } 
 * </pre>
 */
public abstract class MolEnumerator implements Enumeration, Cloneable {


    private static final String NL = System.getProperty("line.separator");
    private static final String HELPTEXT = 
        "MolEnumerator " + VersionInfo.JCHEM_VERSION + ", " +
        "(C) 1999-2007 Example Labs Ltd." + NL +
        "Molecule enumerator." + NL + 
        "Usage:" + NL +
        "  enumerate [input file(s)] -e <enumeration-code> [options]" + NL +
        "  count     [input file(s)] [options]" + NL + 
        "" + NL +
        "Options: " + NL + 
        "  -h, --help                        this help message" + NL +
        "" + NL + 
        "Enumeration options:" + NL + 
        "  -e, --enumerate [lrabtA]          enumerate a combination of:" + NL + 
        "                                    l - link nodes" + NL + 
        "                                    r - R-groups" + NL + 
        "                                    a - atom lists" + NL + 
        "                                    b - bond lists" + NL + 
        "                                    t - tautomers" + NL + 
        "                                    A - ambiguous aromaticity" + NL + 
        "                                    (default: count lrab)" + NL +
        "  -a, --atom-indexes <list>         enumerate atom list specified by" + NL +
        "                                    a comma separated list of 1-based" + NL +
        "                                    union atom indexes" + NL +
        "  -f, --format <format>             output file format (default: smiles)" + NL + 
        "  -C, --clean <dim>                 clean output molecules (dim: 2 or 3)" + NL + 
        "  -S, --standardize < file/string>   standardize tautomer enumeration" + NL + 
        "                                    results according to configuration" + NL +
        "  -A, --all                         return all enumerations," + NL +
        "                                    including molecules with valence errors" + NL +
        "                                    ('count' always counts all enumerations)" + NL +
        "" + NL +
        "Output options:" + NL + 
        "  -o, --output <filepath>           output file (default: standard output)" + NL + 
        "" + NL +
        "Examples:" + NL + 
        "  enumerate mols.sdf -e lrab -f sdf -C 2 -o out.sdf" + NL +
        "  enumerate mols.sdf -e rab -a 2,5,10" + NL +
        "  count mols.sdf" + NL;

    /**
     * Feature codes are bit flags combined with bitwise OR; the vague bond variants 192 and 320
     * both contain the 64 bit.
     */
    public static final int ENUMERATE_LINK_ATOM = 1;
    public static final int ENUMERATE_TAUTOMERS = 2;
    public static final int ENUMERATE_AMBIGUOUS_AROMATICITY = 4;
    public static final int ENUMERATE_RGROUP = 8;
    public static final int ENUMERATE_ATOM_LIST = 16;
    public static final int ENUMERATE_BOND_LIST = 32;
    public static final int ENUMERATE_VAGUE_BOND = 64;
    public static final int ENUMERATE_VAGUE_BOND_RINGBONDS_CAN_BE_AROMATIC =
        ENUMERATE_VAGUE_BOND;
    public static final int ENUMERATE_VAGUE_BOND_ALL_BONDS_CAN_BE_AROMATIC = 192;
    public static final int ENUMERATE_VAGUE_BOND_IGNORE_BOND_TYPE = 320;
    public static final int ENUMERATE_DEFAULT = ENUMERATE_LINK_ATOM;
    public static final int ENUMERATE_MARKUSH =
      ENUMERATE_LINK_ATOM | ENUMERATE_RGROUP | ENUMERATE_ATOM_LIST |
      ENUMERATE_BOND_LIST;
    /**
     * The default Markush filter drops expansions with valence errors; it is shared by every
     * Markush enumerator.
     */
    public static final MolFilter FILTER_MARKUSH = new ValenceFilter();

    protected Standardizer standardizer = null;
    private MolFilter filter = null;
    /**
     * Holds one molecule fetched ahead by hasMoreElements when a filter is set, so a rejected
     * candidate is not counted as an element.
     */
    private Molecule nextMol = null;

    private static void markUnionAtoms(Molecule mol, int [] indexes) {
      ExpansionUtil.markUnionAtoms(mol, indexes);
    }

    /**
     * Unmarks the atoms of molecule <code>mol</code> marked with {@link #markUnionAtoms(Molecule, int[])}.
     * @param mol molecule
     */
    public static void unmarkUnionAtoms(Molecule mol) {
        ExpansionUtil.unmarkUnionAtoms(mol);
    }

    protected static boolean isMarkedAtom(MolAtom atom) {
      return ExpansionUtil.isMarkedAtom(atom);
    }

    /**
     * Predicates if the molecule <code>molP</code>
     * contains enumerable components from the given
     * enumeration component list <code>indexes</code>
     * with respect to enumeration primitives list
     * <code>features</code> (see {@link #create(Molecule,int[],int)}).
     * 
     * @param molP molecule
     * @param indexes enumeration component list. If it is null, all atoms are on the list.
     * @param features enumeration primitives list composed of the following codes joined by the bitwise OR operator:
     * <ul>
     * <li>{@link #ENUMERATE_TAUTOMERS}
     * <li>{@link #ENUMERATE_AMBIGUOUS_AROMATICITY}
     * <li>{@link #ENUMERATE_RGROUP}
     * <li>{@link #ENUMERATE_ATOM_LIST}
     * <li>{@link #ENUMERATE_BOND_LIST}
     * <li>{@link #ENUMERATE_LINK_ATOM}
     * <li>{@link #ENUMERATE_VAGUE_BOND}
     * <li>{@link #ENUMERATE_MARKUSH}
     * <li>{@link #ENUMERATE_DEFAULT}
     * </ul>
     * @return true, if the molecule contains enumerable components specified by <code>indexes</code> and <code>features</code>.
     */
    public static boolean isEnumerable(Molecule molP, int [] indexes,
            int features) {
      // Index marking is done on a copy so the caller's molecule keeps its marks unchanged.
      if (indexes != null) {
        molP = molP.cloneMolecule();
        markUnionAtoms(molP, indexes);
      }
      return isEnumerable(molP, features);
    }

    /**
     * Predicates if the molecule <code>molP</code> contains enumerable components.
     * It is equivalent with <code>isEnumerable(molP, ENUMERATE_DEFAULT)</code>.
     * 
     * @param molP molecule
     * @return true, if enumerable
     */
    public static boolean isEnumerable(Molecule molP) {
        return isEnumerable(molP, ENUMERATE_DEFAULT);
    }

    /**
     * Predicates if the molecule <code>molP</code> contains enumerable components.
     * 
     * @param molP molecule
     * @param features enumerable primitives joined by the bitwise OR operator:
     * <ul>
     * <li>{@link #ENUMERATE_TAUTOMERS}
     * <li>{@link #ENUMERATE_AMBIGUOUS_AROMATICITY}
     * <li>{@link #ENUMERATE_RGROUP}
     * <li>{@link #ENUMERATE_ATOM_LIST}
     * <li>{@link #ENUMERATE_BOND_LIST}
     * <li>{@link #ENUMERATE_LINK_ATOM}
     * <li>{@link #ENUMERATE_VAGUE_BOND}
     * <li>{@link #ENUMERATE_MARKUSH}
     * <li>{@link #ENUMERATE_DEFAULT}
     * </ul>
     * @return true, if the molecule is enumerable with respect to the given primitives
     */    
    public static boolean isEnumerable(Molecule molP, int features) {
      return CombinationEnumerator.isEnumerableByPrimitives(molP, features);
    }
    
    public static boolean isMarkushEnumerable(Molecule molP) {
      return isEnumerable(molP, ENUMERATE_MARKUSH);
    }
    
    public static boolean isMarkushEnumerable(Molecule molP, int [] indexes) {
      return isEnumerable(molP, indexes, ENUMERATE_MARKUSH);
    }
    
    /**
     * Sets the filter for this enumerator.
     * 
     * @param filter molecule filter, may be null
     * @see MolEnumerator
     */
    public void setFilter(MolFilter filter) {
        this.filter = filter;
    }

    public abstract void setMol(Molecule molP);

    public abstract boolean canEnumerate(Molecule molP);
    
    public abstract Molecule getCommonSubstructure(); 

    protected abstract boolean hasMoreElements0();
    protected abstract Molecule nextElement0();

    /**
     * Returns true if the enumeration contains more elements.
     *
     * @return  true if and only if this enumeration object
     *           contains at least one more element to provide;
     *          false otherwise.
     */
    public final boolean hasMoreElements() {
      // Without a filter every raw element counts, so no lookahead is needed.
      if (filter == null) {
        return hasMoreElements0();
      } else {
        // A molecule already fetched ahead must not be fetched again, or it would be skipped.
        if (nextMol == null) {
          nextMol = getNextFilteredMol();
        }
        return (nextMol != null);
      }
    }

    /**
     * Returns the next element of this enumerator, if it exists.
     *
     * @return     the next element of this enumerator.
     * @exception  NoSuchElementException if there are no more elements in
     *               this enumerator
     */
    public final Object nextElement() {
      Molecule mol = null;
      if (filter == null) {
        mol = nextElement0();
      } else {
        // No molecule fetched ahead, as when nextElement is called without a prior
        // hasMoreElements, so the next accepted one is fetched here.
        if (nextMol == null) {
          mol = getNextFilteredMol();
        } else {
          mol = nextMol;
          // Clearing the slot makes the next hasMoreElements fetch a new candidate.
          nextMol = null;
        }
      }
      // A null result means the enumeration is used up, which the Enumeration contract reports
      // with an exception.
      if (mol != null) {
        return mol;
      } else {
        throw new NoSuchElementException("No more elements in this enumeration.");
      }
    }

    private Molecule getNextFilteredMol() {
      Molecule mol = null;
      // Discards every rejected candidate; it returns null only once the underlying enumeration is
      // empty.
      while ((mol = nextElement0()) != null) {
        if (filter.accept(mol)) return mol;
      }
      return null;
    }    
    
    public Object clone() {
        MolEnumerator other = null;
        try {
            other = (MolEnumerator) super.clone();
            // The standardizer and the filter are shared by reference between the original and the
            // clone.
            other.standardizer = standardizer;
            other.filter = filter;
        } catch (CloneNotSupportedException e) {
            // Cannot happen because this class implements Cloneable; if it did, null would be
            // returned.
            e.printStackTrace();
        }
        return other;
    }

    /**
     * Creates an enumerator using the given enumeration features.
     *
     * @param m        input molecule
     * @param indexes indexes of enumerating atoms or null if all atoms must be enumerated.
     * @param features enumeration features
     * @return returns an enumerator
     */
    public static MolEnumerator create(Molecule m, int[] indexes, int features)
    {
      return create(m, indexes, features, null);
    }

    /**
     * Creates an enumerator using the given molecule filter.
     *
     * @param m        input molecule
     * @param indexes indexes of enumerating atoms or null if all atoms must be enumerated.
     * @param features features
     * @param filter molecule filter, may be null
     * @see #create(Molecule, int, MolFilter)
     * @see MolFilter
     * @return returns an enumerator
     */
    public static MolEnumerator create(Molecule m, int[] indexes, int features, MolFilter filter)
    {
      // Marking is applied to a copy, so the caller's molecule is left unmarked.
      if (indexes != null) {
        m = m.cloneMolecule();
        markUnionAtoms(m, indexes);
      }
      return create(m, features, filter);
    }
    
    /**
     * Creates an enumerator using the default enumeration settings.
     *
     * @param m        input molecule
     * @return returns an enumerator
     */
    public static MolEnumerator create(Molecule m) {
      return create(m, ENUMERATE_DEFAULT);
    }

    /**
     * Creates an enumerator using the given enumeration code.
     *
     * @param m input molecule
     * @param features integer code list <code>features</code> 
     * composed of the following codes joined by the bitwise OR operator:
     * <ul>
     * <li>{@link #ENUMERATE_TAUTOMERS}
     * <li>{@link #ENUMERATE_AMBIGUOUS_AROMATICITY}
     * <li>{@link #ENUMERATE_RGROUP}
     * <li>{@link #ENUMERATE_LINK_ATOM}
     * <li>{@link #ENUMERATE_ATOM_LIST}
     * <li>{@link #ENUMERATE_BOND_LIST}
     * <li>{@link #ENUMERATE_VAGUE_BOND}
     * <li>{@link #ENUMERATE_MARKUSH}
     * <li>{@link #ENUMERATE_DEFAULT}
     * </ul>
     * @see #create(Molecule, int, MolFilter)
     * @return returns an enumerator
     */
    public static MolEnumerator create(Molecule m, int features)
    {
      return create(m, features, null);
    }

    /**
     * Creates an enumerator using the given molecule filter.
     *
     * @param m input molecule
     * @param features integer code list <code>features</code> 
     * composed of the following codes joined by the bitwise OR operator:
     * <ul>
     * <li>{@link #ENUMERATE_TAUTOMERS}
     * <li>{@link #ENUMERATE_AMBIGUOUS_AROMATICITY}
     * <li>{@link #ENUMERATE_RGROUP}
     * <li>{@link #ENUMERATE_LINK_ATOM}
     * <li>{@link #ENUMERATE_ATOM_LIST}
     * <li>{@link #ENUMERATE_BOND_LIST}
     * <li>{@link #ENUMERATE_VAGUE_BOND}
     * <li>{@link #ENUMERATE_MARKUSH}
     * <li>{@link #ENUMERATE_DEFAULT}
     * </ul>
     * @param filter molecule filter, may be null
     * @see MolFilter
     * @return returns an enumerator; a {@link SimpleEnumerator} if there is no component to enumerate
     */
    public static MolEnumerator create(Molecule m, int features, MolFilter filter) 
    {
        MolEnumerator enumerator = null;
        // Falls back to a SimpleEnumerator when nothing is enumerable or no combination passes the
        // filter. The hasMoreElements probe then holds its first accepted result ahead.
        if (isEnumerable(m, features)) {
            enumerator = new CombinationEnumerator(m, features);
            enumerator.setFilter(filter);          
            if (!enumerator.hasMoreElements()) {
                enumerator = null;
            }            
        }
        if (enumerator == null) {
            enumerator = new SimpleEnumerator(m);
            enumerator.setFilter(filter);            
        }
        return enumerator;
    }    
    
    /**
     * Creates a Markush enumerator.
     * It is equivalent with <code>create(m, ENUMERATE_MARKUSH, FILTER_MARKUSH)</code>.
     * 
     * @param m input molecule
     * @return returns the enumerator
     */
    public static MolEnumerator createMarkushEnumerator(Molecule m) {
        return create(m, ENUMERATE_MARKUSH, FILTER_MARKUSH);
    }
    
    /**
     * Creates a Markush enumerator.
     * 
     * @param m input molecule
     * @param indexes list of enumerable atom indexes
     * @return returns the enumerator
     */    
    public static MolEnumerator createMarkushEnumerator(Molecule m, int[] indexes) {
      return create(m, indexes, ENUMERATE_MARKUSH, FILTER_MARKUSH);
    }    
    
    /**
     * Enumerates the input molecule using the given enumeration features.
     *
     * @param m input molecule
     * @param indexes indexes of enumerating atoms or null if all atoms must be enumerated.
     * @param features enumeration features
     * @return the array of enumerated molecules
     */    
    public static Molecule[] enumerate(Molecule m, int[] indexes, int features) {
      return enumerate(m, indexes, features, null);
    }
    
    /**
     * Enumerates the input molecule using the given enumeration features
     * and the given molecule filter.
     *
     * @param m input molecule
     * @param indexes indexes of enumerating atoms or null if all atoms must be enumerated.
     * @param features enumeration features
     * @param filter molecule filter, may be null
     * @return the array of enumerated molecules
     * @see MolFilter
     * @see #enumerate(Molecule, int, MolFilter)
     */    
    public static Molecule[] enumerate(Molecule m, int[] indexes, int features, MolFilter filter) {
      if (indexes != null) {
        m = m.cloneMolecule();
        markUnionAtoms(m, indexes);
      }
      return enumerate(m, features, filter);
    }    
    
    /**
     * Enumerates the input molecule using the default enumeration settings.
     *
     * @param m input molecule
     * @return the array of enumerated molecules
     * @see #create(Molecule)
     */
    public static Molecule[] enumerate(Molecule m) {
        return enumerate(m, ENUMERATE_DEFAULT);
    }

    /**
     * Enumerates the input molecule with respect to the given enumerable primitives.
     *
     * @param m input molecule
     * @param features enumeration features
     * @return the array of enumerated molecules
     * @see #enumerate(Molecule, int, MolFilter)
     */    
    public static Molecule[] enumerate(Molecule m, int features) {
      return enumerate(m, features, null);
    }    
    
    /**
     * Enumerates the input molecule with respect to the given enumerable primitives.
     *
     * @param m input molecule
     * @param features enumeration features
     * @param filter MolFilter object, may be null
     * @return the array of enumerated molecules
     * @see MolFilter
     * @see MolEnumerator#enumerate(Molecule,int)
     */
    public static Molecule[] enumerate(Molecule m, int features, MolFilter filter) {
        MolEnumerator e = create(m, features, filter);
        // Materializes the whole enumeration into memory, so a large Markush structure can produce
        // a very large array.
        ArrayList al = new ArrayList();
        while (e.hasMoreElements()) {
            Molecule eMol = (Molecule) e.nextElement();
            al.add(eMol);
        }
        Molecule[] result = new Molecule[al.size()];
        al.toArray(result);
        return result;
    }
    
    /**
     * Enumerates a Markush input molecule.
     * It is equivalent with <code>enumerate(m, ENUMERATE_MARKUSH, FILTER_MARKUSH)</code>.
     * 
     * @param m input molecule
     * @return the array of enumerated molecules
     */
    public static Molecule[] enumerateMarkush(Molecule m) {
        return enumerate(m, ENUMERATE_MARKUSH, FILTER_MARKUSH);
    }
    
    /**
     * Enumerates a Markush input molecule.
     * It is equivalent with <code>enumerate(m, indexes, ENUMERATE_MARKUSH, FILTER_MARKUSH)</code>.
     * 
     * @param m input molecule
     * @param indexes a list of atom indexes s.t. only these atoms are being enumerated.
     * If an atom of the <code>indexes</code> list is an atom list or R-group, 
     * it is necessary that all atoms of the atom list / R-group are on the list.
     * @return the array of enumerated molecules
     */    
    public static Molecule[] enumerateMarkush(Molecule m, int[] indexes) {
      return enumerate(m, indexes, ENUMERATE_MARKUSH, FILTER_MARKUSH);
    }    
    
    /**
     * Sets the standardizer object.
     */
    public void setStandardizer(Standardizer s) {
        this.standardizer = s;
    }
    
    public void setFeatures(int f) {
    }    
    
    public static void main(String[] args) throws Exception {

      CLQ clq = new CLQ(args, null);

      // With no arguments or with -h, only the help text is printed.
      if (args.length == 0 || null != clq.lookup("-h", "--help", "", 1, false, false)) {
          System.out.println(HELPTEXT);
          return;
      }

      CLQ.Parameter pAtoms = clq.lookup("-a", "--atom-indexes", "", 2, false, false);
      String atoms = (pAtoms == null) ? null : pAtoms.getString();
      int[] indexes = getAtomIndexes(atoms);

      CLQ.Parameter pCode = clq.lookup("-e", "--enumerate", "", 2, false, false);
      String commands = (pCode == null) ? null : pCode.getString();
      
      CLQ.Parameter pOutput = clq.lookup("-o", "--output", "", 2, false, false);
      // Output is buffered, so it must be flushed before exit. The count branch always flushes,
      // while the enumerate branch closes the exporter.
      PrintStream out = (pOutput == null) ? 
          new PrintStream(new BufferedOutputStream(System.out)) : 
          new PrintStream(new BufferedOutputStream(new FileOutputStream(pOutput.getString())));
          
      // Without -e the tool counts expansions instead of listing them, so the -f, -C, -S and -A
      // options are ignored.
      if (commands != null) {
      
        CLQ.Parameter pFormat = clq.lookup("-f", "--format", "", 2, false, false);
        String format = (pFormat == null) ? "smiles" : pFormat.getString();
        
        CLQ.Parameter pClean = clq.lookup("-C", "--clean", "", 2, false, false);
        int cleanDim = (pClean == null) ? 0 : pClean.getInt();

        CLQ.Parameter pStandardize = clq.lookup("-S", "--standardize", "", 2, false, false);
        String stconfig = (pStandardize == null) ? null : pStandardize.getString();        
        Standardizer standardizer = null;
        if (stconfig != null) {
          File file = new File(stconfig);
          // The -S value is read as a file path when such a file exists; otherwise it is used as
          // the configuration text itself.
          if (file.exists()) {
            standardizer = new Standardizer(file);
          } else {
            standardizer = new Standardizer(stconfig);
          }
        }

        // Filtering by valence is the default; -A turns it off to return every enumeration.
        boolean checkValence =  null == clq.lookup("-A", "--all", "", 1, false, false);
        MolFilter filter = (checkValence) ? FILTER_MARKUSH : null;
        
        MolImporter[] importers = ConfigTools.getTargetMolImporters(clq);
        MolExporter exporter = new MolExporter(out, format);
        
        enumerate(commands, importers, indexes, exporter, cleanDim, standardizer, filter);
        exporter.close();
        
      } else {
        
        MolImporter[] importers = ConfigTools.getTargetMolImporters(clq);
        count(importers, indexes, out);          
        
      }

    }    
    
    private static int[] getAtomIndexes(String list) throws NumberFormatException {
      if (list == null) {
        return null;
      }
      StringTokenizer st = new StringTokenizer(list, ", ");
      int[] inds = new int[st.countTokens()];
      int i = 0;
      while (st.hasMoreTokens()) {
        // The user gives 1-based indexes and they are stored 0-based, so "2,5" becomes {1, 4}. A
        // non-numeric token throws NumberFormatException.
        inds[i++] = Integer.parseInt(st.nextToken()) - 1;
      }
      return inds;
    }
    
    private static void enumerate(String commands, MolImporter[] importers, int[] indexes, MolExporter exporter, 
        int cleanDim, Standardizer standardizer, MolFilter filter) throws Exception {
      
      Hashtable enumCommands = new Hashtable();
      enumCommands.put("l", new Integer(ENUMERATE_LINK_ATOM));
      enumCommands.put("r", new Integer(ENUMERATE_RGROUP));
      enumCommands.put("a", new Integer(ENUMERATE_ATOM_LIST));
      enumCommands.put("b", new Integer(ENUMERATE_BOND_LIST));
      enumCommands.put("t", new Integer(ENUMERATE_TAUTOMERS));
      enumCommands.put("A", new Integer(ENUMERATE_AMBIGUOUS_AROMATICITY));
      enumCommands.put("v1", new Integer(ENUMERATE_VAGUE_BOND));
      enumCommands.put("v2", new Integer(ENUMERATE_VAGUE_BOND_ALL_BONDS_CAN_BE_AROMATIC));
      enumCommands.put("v3", new Integer(ENUMERATE_VAGUE_BOND_IGNORE_BOND_TYPE));

      int features = 0;

      // commands are one or two characters long; the longer match is tried first
      for (int i = 0; i < commands.length(); i++) {
        Integer code = null; 
        String c = null;
        // Tries the two-character code first so "v1" is not taken as an unknown "v". For example,
        // "lv2" sets 1 | 192 = 193.
        for (int cl = 2; cl >= 1; cl--) {
          if (i + cl <= commands.length()) {
            c = commands.substring(i, i + cl);
            code = (Integer) enumCommands.get(c);
            if (code != null) {
              features |= code.intValue();
              // Skips the second character of a two-character code; the loop increment then moves
              // past it.
              i += cl - 1;
              break;
            }
          }
        }
        // Reached when neither length matches; c then holds the last candidate tried, one
        // character long.
        if (code == null) {
          throw new IllegalArgumentException("Invalid command: " + c);
        }
      }

      Molecule mol = null;
      for (int i = 0; i < importers.length; i++) {
        while ((mol = importers[i].read()) != null) {
          // A new enumerator is created for each input molecule, and each output is cleaned only
          // when a dimension other than 0 was given.
          MolEnumerator e = create(mol, indexes, features, filter);
          // The filter's probe in create already ran the first enumerator with no standardizer,
          // so one that passed it is made again and filtered only after the standardizer is set.
          if (e instanceof CombinationEnumerator) {
            e = create(mol, indexes, features, null);
          }
          e.setStandardizer(standardizer);
          e.setFilter(filter);
          while (e.hasMoreElements()) {
            Molecule eMol = (Molecule) e.nextElement();
        
            if (cleanDim != 0) {
              eMol.clean(cleanDim, null);
            }
            exporter.write(eMol);
          }
        }
        // Each importer is closed only after all its molecules are read, and an exception skips
        // the close.
        importers[i].close();
      }      
      
    }
    
    private static void count(MolImporter[] importers, int[] indexes, PrintStream out) throws Exception {
      ExpansionCounter counter = new ExpansionCounter();  
     
      Molecule mol = null;
      for (int i = 0; i < importers.length; i++) {
        while ((mol = importers[i].read()) != null) {
          // The counter is reused for every molecule and reset by setMolecule with the same index
          // list.
          counter.setMolecule(mol, indexes);
          long count = counter.countExpansions();
          out.println(count);
        }
        importers[i].close();
      }
      out.flush();
    }

    protected Molecule standardize(Molecule m) throws SearchException
    {
        // With no standardizer, the molecule is aromatized in place and the same object is
        // returned.
        if (standardizer == null) {
          m.aromatize();
          return m;
        } else {
          // Selects the "query" group before every call, because the standardizer may be shared
          // with other users.
          standardizer.setActiveGroup("query");
          return standardizer.standardize(m);
        }
    }    
}
