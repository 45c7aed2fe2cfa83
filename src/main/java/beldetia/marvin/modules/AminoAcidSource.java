/*
 * Loads an amino acid dictionary into static parallel tables (three-letter name, one-letter name,
 * SMILES, first and second attach point) plus export vectors, which all callers share through the
 * single instance. getInstance runs initAAdict once it succeeds; that method reads the bundled
 * resource and then, if a custom path was set, appends the custom file through readDictionary,
 * which grows each array with makeArray. After a failed load every table is nulled, so the array
 * getters return null. getExportAA_Mols turns the stored SMILES strings into parsed molecules on
 * its first call.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.Environment;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.security.AccessControlException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Singleton class to get and read the amino acid dictionary.
 * The built-in dictionary resource is read first; in a trusted environment the
 * entries of the file dotdir/custom_aminoacids.dict are appended, if that file exists.
 * <p>The dictionary file structure is the following.
 * <pre>
 * lines starting with # are comments,
 * other lines should contain 5 tokens separated by spaces or tabs:
 *  -three letter name,
 *  -one letter name,
 *  -SMILES      (structure),
 *  -1st attach point,
 *  -2nd attach point.
 * </pre>
 * Lines with a different token count are ignored.
 */
public class AminoAcidSource
{
	/**
	 * Created eagerly and holds no fields of its own; all dictionary data lives in the static
	 * fields.
	 */
	private static AminoAcidSource instance = new AminoAcidSource();

	/**
	 * Stays null in an untrusted environment, and initAAdict then skips the custom file.
	 */
	private static String customDictionaryPath = null;
	private static String defaultDictPath = "/beldetia/aminoacids.dict";

	// defined for translating 3 letter text names of AA-s
	private static String[] IMPORT_3_LETTERS, IMPORT_1_LETTER;
	private static String[] IMPORT_AA_SMILES;
	private static int[] IMPORT_1ST_ATTACH_POINT, IMPORT_2ND_ATTACH_POINT;

	private static Vector EXPORT_AA_SHORT_NAMES, EXPORT_AA_LONG_NAMES;
	private static Vector EXPORT_AA_MOLS;

	static
	{
		if (!Environment.UNTRUSTED)
		{
			customDictionaryPath = DotfileUtil.getDotDir().toString() + File.separator + "custom_aminoacids.dict";
		}
	}

	/**
	 * Becomes true only when a load succeeds, so a failed load is tried again on the next
	 * getInstance call.
	 */
	private static boolean alreadyInitialized = false;

	/**
	 * Get the reference to the only instance of this class.
	 * @return <code>AminoAcidSource</code> only instance in memory.
	 */
	public static synchronized AminoAcidSource getInstance()
	{
		if (!alreadyInitialized)
		{
			alreadyInitialized = initAAdict();
		}
		if (!alreadyInitialized)
		{
			// A failure can come after the built-in entries were stored, so the tables are cleared
			// and callers see null rather than a partly filled dictionary.
			IMPORT_1_LETTER = null;
			IMPORT_3_LETTERS = null;
			IMPORT_AA_SMILES = null;
			IMPORT_1ST_ATTACH_POINT = null;
			IMPORT_2ND_ATTACH_POINT = null;
			EXPORT_AA_LONG_NAMES = null;
			EXPORT_AA_SHORT_NAMES = null;
			EXPORT_AA_MOLS = null;
		}
		return instance;
	}

	private AminoAcidSource()
	{
	}

	private static boolean initAAdict()
	{
		// Arrays are nulled so the first makeArray call allocates fresh ones, and the export
		// vectors are recreated empty so that a retry starts the append loop at index 0.
		IMPORT_1_LETTER = null;
		IMPORT_3_LETTERS = null;
		IMPORT_AA_SMILES = null;
		IMPORT_1ST_ATTACH_POINT = null;
		IMPORT_2ND_ATTACH_POINT = null;
		EXPORT_AA_LONG_NAMES = new Vector();
		EXPORT_AA_SHORT_NAMES = new Vector();
		EXPORT_AA_MOLS = new Vector();

		InputStream dictFile =	Environment.getResourceAsStream(AminoAcidSource.class, defaultDictPath);
		if (dictFile == null)
		{
			System.err.println("Cannot find " + defaultDictPath);
			return false;
		}
		boolean readSuccessful = readDictionary(dictFile);
		try
		{
			dictFile.close();
		}
		catch (IOException ioex)
		{
			readSuccessful = false;
			ioex.printStackTrace();
		}
		// The custom file is read only after the built-in one succeeded; if opening it throws
		// IOException, readSuccessful keeps the built-in result.
		if (readSuccessful && (customDictionaryPath != null))
		{
			try
			{
				dictFile = new FileInputStream(customDictionaryPath);
				readSuccessful = readDictionary(dictFile);
			}
			catch (IOException e)
			{
			}
			catch (AccessControlException ace)
			{
				// trusted applications only!
			}
		}
		return readSuccessful;
	}

	private static boolean readDictionary(InputStream dictFile)
	{
		boolean readSuccessful = true;
		DataInputStream in = new DataInputStream(dictFile);
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		String strLine;
		Vector aa3name = new Vector(), aa1name = new Vector();
		Vector aaSMILESs = new Vector();
		Vector firstAttach = new Vector(), secondAttach = new Vector();

		try
		{
			while ((strLine = br.readLine()) != null)
			{
				if (strLine.startsWith("#"))
				{
					continue;
				}
				// Space and tab both separate tokens, and a blank line gives zero tokens, so it is
				// skipped like any line without exactly five.
				StringTokenizer st = new StringTokenizer(strLine, " \t");
				int tc = st.countTokens();
				if (tc == 5)
				{
					aa3name.add(st.nextToken());
					aa1name.add(st.nextToken());
					aaSMILESs.add(st.nextToken());
					firstAttach.add(st.nextToken());
					secondAttach.add(st.nextToken());
				}
			}
			// This is the number of entries from this stream only, and it is passed to makeArray
			// as the amount to append.
			int tableSize = aa3name.size();
			// make arrays and fill them
			IMPORT_3_LETTERS = (String[]) makeArray(IMPORT_3_LETTERS,
				tableSize, String.class,
				aa3name);
			IMPORT_1_LETTER = (String[]) makeArray(IMPORT_1_LETTER,
				tableSize, String.class, aa1name);
			IMPORT_AA_SMILES = (String[]) makeArray(IMPORT_AA_SMILES,
				tableSize, String.class, aaSMILESs);
			IMPORT_1ST_ATTACH_POINT = (int[]) makeArray(IMPORT_1ST_ATTACH_POINT,
				tableSize, int.class,
				firstAttach);
			IMPORT_2ND_ATTACH_POINT = (int[]) makeArray(IMPORT_2ND_ATTACH_POINT,
				tableSize, int.class,
				secondAttach);
			// update shortcut names with the entries not added yet
			for (int i = EXPORT_AA_SHORT_NAMES.size(); i < IMPORT_3_LETTERS.length; i++)
			{
				String shortAbbrev = IMPORT_1_LETTER[i];
				String longAbbrev = IMPORT_3_LETTERS[i];
				EXPORT_AA_SHORT_NAMES.add(shortAbbrev);
				EXPORT_AA_LONG_NAMES.add(longAbbrev);
				EXPORT_AA_MOLS.add(IMPORT_AA_SMILES[i]);
			}
		}
		catch (IOException ioex)
		{
			ioex.printStackTrace();
			readSuccessful = false;
		}
		return readSuccessful;
	}

	/**
	 * With a null oldArray this allocates an array of length increment; otherwise it copies the
	 * old contents and appends increment items from the vector. For int arrays each token is
	 * parsed, and a non-numeric token throws NumberFormatException, which readDictionary does not
	 * catch.
	 */
	private static Object makeArray(Object oldArray, int increment,
		Class elementType, Vector items)
	{
		Object newArray;
		if (oldArray == null && increment >= 0)
		{
			newArray = Array.newInstance(elementType, increment);
			if (elementType == int.class)
			{
				for (int i = 0; i < increment; i++)
				{
					((int[]) newArray)[i] = Integer.parseInt(
						(String) items.elementAt(i));
				}
			}
			else
			{
				// copyInto needs the array to be at least as long as the vector; here both have
				// length increment.
				items.copyInto((Object[]) newArray);
			}
		}
		else
		{
			int oldSize = Array.getLength(oldArray);
			int newSize = increment + oldSize;
			newArray = Array.newInstance(elementType, newSize);
			System.arraycopy(oldArray, 0, newArray, 0, oldSize);
			if (elementType == int.class)
			{
				for (int i = oldSize, j = 0; i < newSize; i++, j++)
				{
					((int[]) newArray)[i] = Integer.parseInt(
							(String) items.elementAt(j));
				}
			}
			else
			{
				for (int i = oldSize, j = 0; i < newSize; i++, j++)
				{
					((Object[]) newArray)[i] = items.elementAt(j);
				}
			}
		}
		return newArray;
	}

	public String[] getImportNamesWithThreeLetters()
	{
		return IMPORT_3_LETTERS;
	}

	public String[] getImportNamesWithOneLetter()
	{
		return IMPORT_1_LETTER;
	}

	public String[] getImportAA_SMILES()
	{
		return IMPORT_AA_SMILES;
	}

	/**
	 * Builds a new Vector copy on each call, so changes to it do not touch the stored SMILES
	 * array.
	 */
	public Vector getAA_SMILESVector()
	{
		Vector aaSMILES = new Vector();
		for (int i = 0; i < IMPORT_AA_SMILES.length; i++)
		{
			aaSMILES.add(IMPORT_AA_SMILES[i]);
		}
		return aaSMILES;
	}

	public int[] getImportFirtsAttachPoints()
	{
		return IMPORT_1ST_ATTACH_POINT;
	}

	public int[] getImportSecondAttachPoints()
	{
		return IMPORT_2ND_ATTACH_POINT;
	}

	public Vector getExportAA_ShortNames()
	{
		return EXPORT_AA_SHORT_NAMES;
	}

	public Vector getExportAA_LongNames()
	{
		return EXPORT_AA_LONG_NAMES;
	}

	public Vector getExportAA_Mols()
	{
		// The type of the first element shows whether conversion already ran, since after it every
		// element is a Molecule; an empty vector makes firstElement throw NoSuchElementException.
		if (EXPORT_AA_MOLS.firstElement() instanceof String)
		{
			SmilesImport si = new SmilesImport();
			for (int i = 0; i < EXPORT_AA_MOLS.size(); i++)
			{
				String ns = (String) EXPORT_AA_MOLS.elementAt(i);
				Molecule aa = new Molecule();
				try
				{
					si.readMol(ns, aa);
				}
				catch (IOException e)
				{
					System.out.println("Could not interpret amin acid SMARTS " +
						ns + "in dictionary");
					e.printStackTrace();
				}
				// The Molecule is stored even when parsing threw, so no String is left in the
				// vector after this loop.
				EXPORT_AA_MOLS.set(i, aa);
			}
		}
		return EXPORT_AA_MOLS;
	}
}
