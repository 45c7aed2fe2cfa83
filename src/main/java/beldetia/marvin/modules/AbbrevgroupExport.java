package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.MolExportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * Export module to save a molecule's Sgroup definitions in the "abbrevGroup"
 * format.
 * <p>
 * Each Sgroup is written as one TAB separated line:
 * <tt>subscript, SMILES, attachment points [leftName=name] [rightName=name] [center=number|AUTO]</tt>.
 * A molecule without Sgroups is written as a single line, named by its
 * "abbreviation" property.
 * <p>
 * The exported lines can be reimported using the
 * <tt>AbbrevgroupImport</tt> module.
 */
public class AbbrevgroupExport extends MolExportModule
{
	SmilesExport smilesExport;

	public AbbrevgroupExport()
	{
		smilesExport = new SmilesExport();
	}

	public Object open(String fmtopts) throws IllegalArgumentException
	{
		super.open(fmtopts);
		smilesExport.open(null);
		return null;
	}

	public Object convert(Molecule mol) throws MolExportException
	{
		// The buffer is reused for every molecule, so it is cleared before each conversion.
		stringBuffer.setLength(0);
		// With no Sgroups the whole molecule is written as one line named by its "abbreviation"
		// property, falling back to "Noname".
		if (mol.getSgroupCount() == 0)
		{
			String s = mol.getProperty("abbreviation");
			if (s == null)
			{
				s = "Noname";
			}

			export(mol, s, null, null, 0);
		}
		else
		{
			for (int i = 0; i < mol.getSgroupCount(); i++)
			{
				Sgroup sg = mol.getSgroup(i);
				// A clone is exported so SMILES generation cannot alter the Sgroup's structure in
				// the molecule.
				MoleculeGraph m = sg.cloneStructure();

				if (sg instanceof SuperatomSgroup)
				{
					SgroupAtom sa = ((SuperatomSgroup) sg).getSuperAtom();
					String ln = sa.getLeftName();
					String rn = sa.getRightName();
					int lc = sa.getLabelCenter();
					String sym = sg.getSubscript();
					export(m, sym, ln, rn, lc);

				}
				else
				{
					// other Sgroups are written without label parameters
					export(m, sg.getSubscript(), null, null, 0);
				}
			}
		}
		return stringBuffer.toString();
	}

	/**
	 * Writes one line: subscript, TAB, SMILES and attachment points, then optional labeling
	 * parameters; a label center of 0 is omitted.
	 */
	private void export(MoleculeGraph m, String symbol, String leftName, String rightName, int labelCenter)
		throws MolExportException
	{
		stringBuffer.append(symbol);
		stringBuffer.append("\t");
		addSMILESAndAttachmentPoints(m);
		if (leftName != null)
		{
			stringBuffer.append("\tleftName=");
			stringBuffer.append(leftName);
		}
		if (rightName != null)
		{
			stringBuffer.append("\trightName=");
			stringBuffer.append(rightName);
		}
		if (labelCenter != 0)
		{
			stringBuffer.append("\tcenter=");
			// -1 means automatic label center
			if (labelCenter == -1)
			{
				stringBuffer.append("AUTO");
			}
			else
			{
				stringBuffer.append(String.valueOf(labelCenter));
			}
		}
		stringBuffer.append('\n');
	}

	public boolean isCleanable()
	{
		return false;
	}

	private void addSMILESAndAttachmentPoints(MoleculeGraph mol) throws MolExportException
	{
		String s = smilesExport.toSMILES(mol);

		int[] smilesAtoms = smilesExport.getSmilesAtomOrder();

		// A trailing newline from the SMILES exporter is dropped so the fields stay on one line.
		if (s.endsWith("\n"))
		{
			s = s.substring(0, s.length() - 1);
		}
		stringBuffer.append(s);

		// add attachment points
		int[] attach = new int[4];

		for (int i = 0; i < mol.getAtomCount(); i++)
		{
			MolAtom a = mol.getAtom(i);
			int k = a.getAttach();
			if (k > 0)
			{
				for (int j = 0; j < smilesAtoms.length; j++)
				{
					// Atom indices are mapped to their SMILES output order, because the importer
					// reads positions in the SMILES string.
					if (smilesAtoms[j] == i)
					{
						attach[k] = j + 1;
						break;
					}
				}
			}
		}

		for (int k = 1; k < attach.length; k++)
		{
			int i = attach[k];
			if (i > 0)
			{
				stringBuffer.append('\t');
				stringBuffer.append(String.valueOf(i));
				// Value 3 means the atom carries both attachment points, so its position is
				// written twice; the importer then sets 3 again.
				if (k == 3)
				{
					stringBuffer.append('\t');
					stringBuffer.append(String.valueOf(i));
				}
			}
		}
	}
}
