package beldetia.marvin.modules;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MolImportIface;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Import module to import molecules from the "abbrevGroup" format.
 * Each line describes one abbreviated group.
 * This import module sets the imported molecules format to "abbrevgroup".
 * <p>
 * The delimiter is TAB; a line contains the abbreviation, the SMILES string,
 * then attachment point atom numbers and optional labeling parameters:
 * <pre>
 * leftName=[name]
 * rightName=[name]
 * center=[number of atom] or AUTO
 * </pre>
 * Only the first three tokens after the SMILES string are interpreted.
 */
public class AbbrevgroupImport implements MolImportIface
{
	private MolInputStream istream;
	private SmilesImport smilesImport;

	public AbbrevgroupImport()
	{
		smilesImport = new SmilesImport();
	}

	public void initMolImport(MolInputStream mis, String opts) throws IOException
	{
		istream = mis;
		smilesImport.initMolImport(mis, null);
	}

	public boolean readMol(Molecule mol) throws IOException
	{
		mol.clearForImport("abbrevgroup");
		final String abbrev;
		final String smiles;
		// Recorded so the molecule's start and end positions in the stream can be set after
		// parsing.
		long startPos = istream.getFilePointer();


		// read line
		String line = istream.readLine();

		if (line == null)
		{
			return false;
		}
		StringTokenizer st = new StringTokenizer(line, "\t");
		if (st.countTokens() < 2)
		{
			throw new MolFormatException("Missing abbreviation or SMILES in abbreviated group line.");
		}
		// abbreviation and SMILES
		abbrev = st.nextToken();
		smiles = st.nextToken();

		String leftName = null, rightName = null;
		int labelCenter = 0;

		// parse SMILES
		if (smilesImport.readMol(smiles, mol) == false)
		{
			return false;
		}
		mol.setInputFormat("abbrevgroup");
		// set abbreviation
		mol.setName(abbrev);
		mol.setProperty("abbreviation", abbrev);

		SuperatomSgroup sg = new SuperatomSgroup(mol);
		sg.setSubscript(abbrev);


		// now set attachment point numbers
		boolean attached1 = false, attached2 = false;
		int count = 1;
		while (st.hasMoreTokens())
		{
			String s = st.nextToken();

			// Only the first three tokens after the SMILES are read; more tokens trigger the
			// format error below.
			if (count <= 3)
			{
				try
				{
					int j = Integer.parseInt(s);

					// Attachment numbers are 1-based positions in the parsed SMILES, e.g. "2"
					// refers to atom index 1.
					if (j < 1 || j > mol.getAtomCount())
					{
						throw new MolFormatException("Invalid attachment point number " + j);
					}

					MolAtom a = mol.getAtom(j - 1);
					// An attachment atom gets no implicit hydrogens, leaving its free valence for
					// the attachment bond.
					a.setImplicitHcount(0);
					// an atom given twice gets both attachment points
					int p;

					// The first token sets attachment 1 and the second sets attachment 2. An atom
					// named again gets 3, meaning both.
					if (a.getAttach() == 0)
					{
						p = count;
					}
					else
					{
						p = 3;
					}
					a.setAttach(p);
					attached1 |= ((p & 1) != 0);
					attached2 |= ((p & 2) != 0);

				}
				catch (NumberFormatException nfe)
				{
					// read leftName, rightName and labelCenter parameters.

					if (s.startsWith("rightName="))
					{
						int eq = s.indexOf("=");
						rightName = s.substring(eq + 1);
					}
					else if (s.startsWith("leftName="))
					{
						int eq = s.indexOf("=");
						leftName = s.substring(eq + 1);
					}
					else if (s.startsWith("center="))
					{
						s = s.substring(7);
						if (s.equals("AUTO"))
						{
							labelCenter = -1;
						}
						else
						{
							// A non-numeric center value other than AUTO throws
							// NumberFormatException here.
							labelCenter = Integer.parseInt(s);
						}
					}
				}
			}
			count++;
		}

		SgroupAtom supat = sg.getSuperAtom();
		supat.setLeftName(leftName);
		supat.setRightName(rightName);
		supat.setLabelCenter(labelCenter);


		if (st.hasMoreTokens())
		{
			throw new MolFormatException(
				"Incorrect abbreviated file format (delimiter is TAB and there can be max two attachemnt points:\n" +
				" <abbrev> <SMILES> <attach1> [attach2] [leftName=name][rightName=name]");
		}


		// associate attachment points with radicals
		for (int i = 0; i < mol.getAtomCount(); i++)
		{
			MolAtom a = mol.getAtom(i);

			// Atoms without explicit attachment points get them from their radical state: a single
			// radical fills the first free point, and radical values 2, 6 or 10 take both, only if
			// none were set yet.
			if (a.getAttach() == 0)
			{
				int rad = a.getRadical();
				switch (rad)
				{

					case 0:
						break;
					case 1:
						if (!attached1)
						{
							a.setAttach(1);
						}
						else if (!attached2)
						{
							a.setAttach(2);
						}
						else
						{
							throw new MolFormatException("Cannot associate attachment point to radical.");
						}
						break;
					case 2:
					case 6:
					case 10:
						if (!attached1 && !attached2)
						{
							a.setAttach(3);
						}
						else
						{
							throw new MolFormatException("Cannot associate attachment point to radical.");
						}
						break;
					default:
						throw new MolFormatException("Cannot associate attachment point to radical.");
				}
			}
			// An attachment atom loses its radical and its valence property is reset to -1.
			if (a.getAttach() != 0)
			{
				a.setRadical(0);
				a.setValenceProp(-1);
			}
			// Every atom is added to the superatom Sgroup, not just the attachment atoms.
			mol.setSgroupParent(a, sg, true);
		}
		mol.setStartPosition(startPos);
		mol.setEndPosition(istream.getFilePointer());
		return true;

	}

	public Molecule createMol()
	{
		return new Molecule();
	}

	public boolean isSkippingSupported()
	{
		return true;
	}

	public boolean skipMol() throws IOException
	{
		// Skipping assumes one molecule per line.
		return (istream.readLine() != null);
	}

	public boolean skipToNext()
	{
		return true;
	}
}
