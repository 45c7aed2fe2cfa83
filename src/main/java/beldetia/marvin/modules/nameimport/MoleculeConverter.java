/*
 * Turns a chemical name into a Molecule: NameToStructure splits the lowercased name into a
 * SmiGraph whose nodes hold SMILES-like fragments and whose edges hold connection points.
 * graphToMol turns each node into SMILES through toSmiles, parses it with the SmilesImport module,
 * adjusts bond orders and valences, and fuses the pieces. It then turns each edge into a bond or a
 * spiro merge. The static nonStdVal queue and the Cyclo ring state are shared across calls, so
 * convert clears both before each conversion. The index helpers find atoms in SMILES text by
 * counting letters and brackets.
 */
package beldetia.marvin.modules.nameimport;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolImportIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;

public class MoleculeConverter {

	/** This is the main function
	* @param smiles the name to convert
	*/

	public static Molecule convert(String smiles) throws MolFormatException,IOException,NullPointerException {
		Molecule mol = null;
		SmiGraph graph = null;
		mol = new Molecule();
		graph = new SmiGraph();
		if (smiles == null) {
			throw new NullPointerException();
		} else if (smiles.equals(""))
			return mol;
		// Spaces -> Brackets
		for (int i = smiles.length() - 1 ; i >= 0 ; i--) {
			if (smiles.charAt(i) == ' ') {
				// Each space wraps everything before it in parentheses, e.g. "ab c" becomes
				// "(ab)c".
				smiles = new StringBuffer().append("(").append(smiles.substring(0,i)).append(")").append(smiles.substring(i+1)).toString();
			}
		}
		// Generating MOL

		Cyclo.resetRings();
		while (nonStdVal.size() > 0) nonStdVal.getNext();

		// Any failure while parsing or building is reported as MolFormatException carrying the
		// original message.
		try {
			StoreKeeper.init();
			graph = NameToStructure.split(smiles.toLowerCase());
			mol = graphToMol(graph);
		} catch (Exception e) {
			throw new MolFormatException("Invalid name: " + e.getMessage());
		}
		mol.clean(2,"");

		return mol;
	}

	/**
	* Returns the last index of a smiles character in the specified position of a SMILES string.
	* The next characters will belong to a separate atom
	*
	* e.g.:  getlLastIndexOfElement("nc",1)=0
	*/

	public static int getlLastIndexOfElement(String smiles, int position) {
		char[] charsmiles;
		int bracketCounter,counter,i,j;

		j=0;
		bracketCounter=0;
		// Atoms with a map label ":position]" are located by that label instead of by counting.
		int tmppos=smiles.indexOf(":"+Integer.toString(position)+"]");
		if (tmppos>-1) {
			String tmp = smiles.substring(tmppos+Integer.toString(position).length()+2);
			for (;j<tmp.length() && (bracketCounter!=0 || (tmp.charAt(j)!='[' && tmp.charAt(j)!=')'));j++) {
				if (tmp.charAt(j)=='(') bracketCounter++;
				if (tmp.charAt(j)==')') bracketCounter--;
			}
			// Returns the index of the label's closing bracket plus the trailing characters up to
			// the next '[' or ')' at depth zero, so branches after the atom are included.
			return tmppos+smiles.substring(tmppos).indexOf(']')+j;
		}

		counter=0;
		charsmiles=smiles.toCharArray();
		if (position<=0) position=1;
		if (position>charsmiles.length) return charsmiles.length;
		for (i=-1;counter<=position && i<charsmiles.length-1; ) {
			i++;
			if (bracketCounter==0) {
				// A letter starts a new atom unless it follows an uppercase letter, so "Cl" counts
				// once; lowercase 'c' always counts.
				if (Character.isLetter(charsmiles[i]) && (Character.isUpperCase(charsmiles[i]) || charsmiles[i]=='c' || (i>0 && !Character.isUpperCase(charsmiles[i-1])) || i==0)) counter++; 
				else if (counter==position && charsmiles[i]=='[') break;
			}
			if (charsmiles[i]=='[') {
				if (bracketCounter==0) counter++;
				bracketCounter++;
			}
			if (charsmiles[i]=='(') bracketCounter++;
			if (charsmiles[i]==')' || charsmiles[i]==']') bracketCounter--;         
		}
		// The scan stops on the first character of the following atom; a bond symbol just before
		// it is stepped over so it is not part of this atom.
		if (i>0 && (charsmiles[i-1]=='#' || charsmiles[i-1]=='=')) i--;
		// Trace for ("nc",1): the scan stops at i=1 with counter 2, so i drops to 0.
		if ( !(i==0||(i==charsmiles.length-1 && counter<=position)) ) i--;
		return i;
	}

	/**
	* Returns the first index of a smiles character in the specified position of a SMILES string.
	*
	* e.g.:  getFirstIndexOfElement("nc",2)=1
	*/

	public static int getFirstIndexOfElement (String smiles,int position) {
		String seps="()";
		int pos;
		int tmppos=smiles.indexOf(":"+Integer.toString(position)+"]");
		if (tmppos>-1) {
			String tmp = smiles.substring(0,tmppos);
			return tmp.lastIndexOf("[");
		}
		if (position==1) return 0;        
		// Starts one past the previous atom's end and skips parentheses, e.g. ("nc",2) gives 0+1 =
		// 1.
		pos=getlLastIndexOfElement(smiles,position-1)+1;
		while (seps.indexOf(smiles.charAt(pos))>-1) 
			pos++;
		return pos;
	}

	/**
	* Returns the index of a smiles character in the end of a specified atom from a SMILES string.
	* An atom can start in letters or '['
	*/

	public static int endOfAtom (String smiles,int position) {
		int start=getFirstIndexOfElement(smiles,position);
		char tmp=smiles.charAt(start);
		if (tmp=='[') return start+smiles.substring(start).indexOf(']');
		else if (Character.isUpperCase(tmp)) {
			while (start<smiles.length()-1 && (Character.isLowerCase(smiles.charAt(start+1)) || smiles.charAt(start+1)=='c')) start++;
			return start;
		}
		else if (Character.isLowerCase(tmp)) return start;
		// -1 when the atom starts with neither a letter nor '['.
		return -1;
	}

	/** Returns the number of atoms in a smiles string
	*
	*/

	public static int NumOfAtoms(String smiles) {
		char[] charsmiles;
		int counter,i;
		counter=0;        
		charsmiles=smiles.toCharArray();
		// Same letter rule as getlLastIndexOfElement, but 'H' is never counted and brackets are
		// ignored; "CCl" gives 2.
		for (i=0;i<charsmiles.length;i++)
			if (Character.isLetter(charsmiles[i]) && charsmiles[i]!='H' && ((Character.isUpperCase(charsmiles[i])) || charsmiles[i]=='c' || (i>0 && !Character.isUpperCase(charsmiles[i-1])) || i==0) )  counter++;        
		return counter;
	}

	/*
	* main method for converting a name into molecule.
	* A name will be converted to SMILES. then MarvinBeans can read the SMILES string
	*/

	private static Molecule graphToMol(SmiGraph graph) throws IOException {
		Molecule mol = new Molecule();
		Hashtable molSegments = new Hashtable();

		for (int i = 0 ; i < graph.nodeCount() ; i++) {
			String smiles = toSmiles(graph.getNode(i).getData(),graph,i);
			Molecule molSegment = readMol(smiles);
			molSegment.dearomatize();
			hydrogenize(molSegment,graph.getNode(i).getHydrogenizedAtoms());
			// Resets every atom's valence property before this segment's nonstandard valences,
			// queued during toSmiles, are applied.
			for (int j = 0; j < molSegment.getAtomCount(); j++) molSegment.getAtom(j).setValenceProp(-1);
			int size = nonStdVal.size();
			// The queue holds alternating atom index and valence, so size/2 pairs are consumed.
			for (int j = 0; j < size/2; j++) molSegment.getAtom(nonStdVal.getNext()).setValenceProp(nonStdVal.getNext());
			molSegments.put(graph.getNode(i),molSegment);
			mol.fuse(molSegment);
		}

		for (int i = 0 ; i < graph.edgeCount() ; i++) {
			SmiBond edge = graph.getEdge(i);
			// Connection points are 1-based; zero or negative points fall back to the first atom.
			int join0 = max(edge.getConnectionPoint(0)-1,0);
			int join1 = max(edge.getConnectionPoint(1)-1,0);
			MolAtom atom1 = ((Molecule)molSegments.get(edge.getStartNode())).getAtom(join0);
			MolAtom atom2 = ((Molecule)molSegments.get(edge.getEndNode())).getAtom(join1);
			if (edge.getMul() > 0) mol.add(new MolBond(atom1,atom2));
			else {
				// Compares the text between the first '[' and ']' of each atom's string form to
				// decide which atom survives the merge.
				String a1=atom1.toString().substring(atom1.toString().indexOf('[')+1,atom1.toString().indexOf(']'));
				String a2=atom2.toString().substring(atom2.toString().indexOf('[')+1,atom2.toString().indexOf(']'));
				if (a1.equals(a2)) 
					makeSpiroConnection(mol, atom1, atom2);
				else {
					makeSpiroConnection(mol, atom2, atom1);
				}
			}
		}

		// Segments were dearomatized so hydrogenize could lower explicit bond orders; aromaticity
		// is restored once on the whole molecule.
		mol.aromatize();
		return mol;
	}

	/**
	 * For each 1-based atom number in the queue, lowers that atom's highest-order bond by one,
	 * e.g. double to single.
	 */
	private static void hydrogenize(Molecule mol,FiFo hydrAtoms) {
		MolBond bond;
		for (int i = hydrAtoms.size(); i > 0; i--) {
			bond = getMaxBond(mol.getAtom(hydrAtoms.getNext()-1));
			bond.setType(bond.getType()-1);
		}
	}

	private static MolBond getMaxBond(MolAtom atom) {
		MolBond bond;
		// Keeps the first bond of the highest type; null when the atom has no bonds.
		bond = atom.getBondCount()>0?atom.getBond(0):null;
		for (int i = 1; i < atom.getBondCount(); i++) {
			MolBond b = atom.getBond(i);
			bond = bond.getType() < b.getType() ? b : bond;
		}
		return bond;
	}

	/**
	 * Merges a1 into a2: each bond of a1 is recreated between a2 and a1's neighbour with the same
	 * type, then a1 is removed.
	 */
	private static void makeSpiroConnection(Molecule mol,MolAtom a1,MolAtom a2) {
		for (int i = 0; i < a1.getBondCount(); i++) {
			int type = a1.getBond(i).getType();
			MolAtom tmpatom1,tmpatom2,atom;
			tmpatom1 = a1.getBond(i).getAtom1();
			tmpatom2 = a1.getBond(i).getAtom2();
			atom = tmpatom1.equals(a1)?tmpatom2:tmpatom1;
			mol.add(new MolBond(a2,atom,type));
		}
		mol.removeNode(a1);
	}

	/**
	 * Atom index and valence pairs filled by getNonStdVals and consumed in graphToMol for the same
	 * node.
	 */
	private static FiFo nonStdVal=new FiFo();
	
	private static String getNonStdVals(String smiles) {
		String tmp,tmp2;
		int loc,val,a,b;
		String c;
		// The next '!' is searched in the remainder from index 1 and shifted by the prefix length
		// to give an absolute index.
		for (int i=smiles.indexOf('!');i>-1;i=tmp2.indexOf('!',1),i+=i>-1?tmp.length():0) {
			tmp = smiles.substring(0,i);
			tmp2 = smiles.substring(i);
			loc=NumOfAtoms(tmp);
			a=tmp2.indexOf(':');
			b=tmp2.indexOf('+');
			// For "C!:3+C" the flag sits after one atom and carries 3, so the pair (1,3) is queued
			// and the text becomes "CC".
			c=tmp2.substring(a+1,b);
			val=Integer.parseInt(c);
			nonStdVal.add(loc);
			nonStdVal.add(val);
		}
		return cutValFlags(smiles);
	}
	
	/**
	 * Drops each '!' and every character from a ':' through the next '+'.
	 */
	private static String cutValFlags(String smiles) {
		StringBuffer retVal = new StringBuffer();
		char ch;
		boolean b=true;
		for (int i=0;i<smiles.length();i++)
			switch (ch=smiles.charAt(i)) {
				case '!':
					break;
				case '+':
					b=true;
					break;
				case ':':
					b=false;
					break;
				default:
					if (b) retVal.append(ch);
				}		
		return retVal.toString();
	}

	private static String toSmiles(String str,SmiGraph graph,int index) {
		String retVal;
		retVal = Cyclo.addRingIndex(str);

		// When the fragment carries map labels, edge connection points and hydrogenized atom
		// numbers are rewritten from labels to atom ordinals before the labels are removed.
		if (!Cyclo.unMap(str).equals(str)) {
			SmiNode node = graph.getNode(index);
			for (int i = 0 ; i < graph.edgeCount(); i++) {
				SmiBond edge = graph.getEdge(i);
				if (edge.getStartNode().equals(node)) {
					int j = edge.getConnectionPoint(0);
					edge.setConnectionPoint(0,getUnmappedNumber(retVal,j));
				} else if (edge.getEndNode().equals(node)) {
					int j = edge.getConnectionPoint(1);
					edge.setConnectionPoint(1,getUnmappedNumber(retVal,j));
				}
			}
			FiFo hydr = node.getHydrogenizedAtoms();
			// Relies on getNext taking the head and add appending, so one pass over the original
			// size converts each entry once.
			for (int i = 0; i < hydr.size(); i++) hydr.add(getUnmappedNumber(str,hydr.getNext()));
			node.setHydrogenizedAtoms(hydr);
		}

		retVal = getNonStdVals(Cyclo.unMap(retVal));


		return retVal;
	}

	private static int getUnmappedNumber(String str,int index) {
		// Counts atoms up to the labelled atom's ']', giving its 1-based ordinal; "[CH3:5]C[N:7]"
		// with index 7 gives 3.
		int i = str.indexOf(":"+index+"]");
		i = str.indexOf("]",i)+1;
		return NumOfAtoms(str.substring(0,i));
	}

	private static Molecule readMol(String smiles) throws IOException {
		Molecule mol = new Molecule();
		MolInputStream mis = new MolInputStream(new ByteArrayInputStream(smiles.getBytes()),"smiles");
		// The SMILES reader is loaded as a module and fed the string's bytes with format "smiles".
		MolImportIface mii = (MolImportIface)MarvinModule.load("SmilesImport",null);
		mii.initMolImport(mis,null);
		mii.readMol(mol);
		return mol;
	}

	private static int max(int a,int b) {
		return a>b?a:b;
	}
}
