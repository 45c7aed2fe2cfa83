package beldetia.marvin.modules.nameimport;

import java.io.IOException;
import java.util.Vector;

/** Deals with the construction of cyclo- parts.*/
public class Cyclo {
	/**
	 * Tag in parts[2] that marks a cyclic name part; "&" marks spiro.
	 */
	private final static String CYCLIC_TAG = "@";
	private final static String SPIRO_TAG = "&";

	/** Simple internal class for handling ring nubering.*/
	private static class RingData {
		/** The values (in the coresponding order: bridge atoms, 1st. parent, 2nd. parent).*/
		private int[] data;
		
		/** Constructor reserving space for the integers.*/
		public RingData(int len) {
			data = new int[len];
		}
		
		/** Constructor getting an array of integers.*/
		public RingData(int[] data) {
			this.data = data;
		}
		
		/** Gives back the specified element.
		@param i element index
		@return element if it exists
		@except IndexOutOfBoundsException*/
		public int getVal(int i) throws IndexOutOfBoundsException {
			return data[i];
		}
		
		/** Gives back the array of integers.
		@return the vector*/
		public int[] getVal() {
			return data;
		}
		
		/** Gives back the length.
		@return the length*/
		public int getLength() {
			return data.length;
		}
		
		/** Sets the specified value.
		@param i index
		@param val the new value
		@exception IndexOutOfBoundsException*/
		public void setVal(int i, int val) throws IndexOutOfBoundsException {
			data[i] = val;
		}
		
		/** Sets the vector.
		@param val the new vector*/
		public void setVal(int[] val) {
			data = val;
		}
		
		/** Gives the String representation of the vector.
		@return the String*/
		public String toString() {
			String ret = new String();			
			for (int i = 0; i < data.length; i++) {
				ret = ret + data[i] + " ";
			}
			return ret;
		}		
	}
	
	/** Stores an unique ring index for every ring, iterates after calling the proper method.*/
	private static int ringIndex = 0;
	
	/** Does the proper method calling to list rings.
	@param parts array containing the prefixs to build smiles
	@return the smiles
	@exception IOException*/
	public static String makeRings(String[] parts) throws IOException {
		// Incremented before any branch. build decrements it to take this value back.
		ringIndex++;
		String retVal = parts[0];
		
		if (parts.length >= 3 && !parts[2].equalsIgnoreCase(CYCLIC_TAG)) { // not cyclic: spiro or nothing
			if (parts[2].equalsIgnoreCase(SPIRO_TAG)) {
				if (parts.length == 3) { // &
					retVal = makeSimpleSpiro(parts[0], parts[1]);					
				} else { // di
					Vector atoms = new Vector();
					getAtoms(parts[0], atoms); // has to know the atoms
					// substring(1, length - 1) drops the surrounding '[' and ']'.
					retVal = makeSpiro(parts[1].substring(1, (parts[1]).length() - 1), atoms); // from '[' to ']'
				}
			}
		// atoms - @
		} else { 
			if (parts.length == 2) { // simple: atoms @
				retVal = makeSimpleRing(parts[0]);
			} else { // complex: atoms, numbering, @, multip.
				// A cyclic part is either two entries, or four with numbering and multiplier;
				// anything else is a syntax error.
				if (parts.length != 4) { 
					throw new IOException(); // syntax error
				}
				Vector atoms = new Vector();
				getAtoms(parts[0], atoms);
				retVal = makeComplexRings(parts[1].substring(1, (parts[1]).length() -1), atoms, parts[3]); // from '[' to ']'
			}
		}
		return retVal;
	}
	
	/** Gets the atoms from a substring (unformatted!) of the whole name.
	@param text name part
	@param vec the Vector to push back the atoms*/
	private static void getAtoms(String text, Vector vec) {
		int i = -1;
		int locant = 1;		
		while (i < text.length() - 1) {
			int tmp = i + 1;
			i = MoleculeConverter.getlLastIndexOfElement(text, locant++);
			String atom = text.substring(tmp, i + 1);
			if (atom.startsWith("[")) {
				// removing '[' and ']'
				atom = atom.substring(1, atom.length() - 1);
			}
			vec.add(atom);
		}
	}
	
	/** Constructs spiro ring(s).
	@param ringNums numbering substring
	@param atoms atomic symbols (not formatted at the moment with pos. numbers)
	@return bioSMILES
	@exception NumberFormatException*/
	private static String makeSpiro(String ringNums, Vector atoms) { 
		if(!PosNumConverter.isRingNumFormat(ringNums)) { // ring numbering has to be separated by ','
			throw new NumberFormatException();
		}
		int[][] ringlengths = PosNumConverter.convertToRingNums(ringNums);
		RingData[] rings = new RingData[ringlengths[0].length];
		for (int i = 0; i < rings.length; i++) {
			int[] tmp = {ringlengths[0][i], ringlengths[1][i]};
			rings[i] = new RingData(tmp);
		}
		
		return build(rings, atoms);
	}
	
	/** Builds the spiro rings in smiles.
	@return bioSMILES*/
	private static String build(RingData[] nums, Vector atoms) { // rings[i] : 0 = number, 1,... = atomnumbers
		StringBuffer retVal = new StringBuffer(); // bioSMILES
		int locant = 0;
		int tmploc = 0;
		// Undoes the increment in makeRings so the first ++ringIndex below reuses that label.
		ringIndex--;
		
		for (int i = 0; i < nums.length; i++) {
			// A ring whose parent is atom 1 extends the main chain by length + 1 atoms, since j
			// runs up to and including the length. Any earlier part is first turned into a branch.
			if (nums[i].getVal(1) == 1) { // spiro the 1st. atom is 0
				realign(retVal, tmploc);
				for (int j = 0; j <= nums[i].getVal(0); j++) {
					appendAtom(retVal, (String)atoms.get(locant), ++locant);
				}				
				tmploc = locant;
			} else {
				// Any other ring hangs as a bridge from the previous spiro atom and closes on its
				// parent. locant then advances by the ring length in total.
				appendBridge(retVal, tmploc, nums[i].getVal(1), nums[i].getVal(0), ++ringIndex, atoms, ++locant);
				locant += nums[i].getVal(0) - 1;
				tmploc = nums[i].getVal(1);
			}
		}
		// Length 0 adds only a ring bond label, closing atom 1 to atom length + 1 of the first
		// ring. The atoms argument is not read in that case.
		appendBridge(retVal, 1, nums[0].getVal(0) + 1, 0, ++ringIndex, atoms, 0);
		
		return retVal.toString();
	}
	
	/** Realign the bridge at a given atom.
	@param strbuff the branch to realign
	@param atomnumber position of the atom that get a bridge*/
	private static void realign(StringBuffer strbuff, int atomnumber) { 
		int pos = MoleculeConverter.getlLastIndexOfElement(strbuff.toString(), atomnumber);

		// Wraps everything after the given atom in parentheses, so later text attaches there as a
		// branch. Nothing happens when the atom is first or already last.
		if (pos < strbuff.length() - 1 && pos > 0) { // you need realignment			
			strbuff.insert(pos + 1, '(').append(')');
		}
	}
	
	/** Constructs ring(s) with simple numbering in smiles
	@param text name
	@return bioSMILES*/
	private static String makeSimpleRing(String text) {
		int tmpPos;
		StringBuffer retVal;				
		// "<1>" markers go after the element found for locant 0 and at the end. addRingIndex later
		// turns them into ring bond numbers.
		tmpPos = MoleculeConverter.getlLastIndexOfElement(text, 0) +1 ;		
		retVal = new StringBuffer(text.substring(0, tmpPos)).append("<1>");
		retVal.append(text.substring(tmpPos)).append("<1>");

		return retVal.toString();
	}
	
	/** Constructs ring(s) with complex numbering in bioSMILES.
	@param ringNums numbering substring (unformatted at the moment)
	@param atoms the formatted atomic symbols
	@param mul count of the number of the nested rings*/
	private static String makeComplexRings(String ringNums, Vector atoms, String mul) throws NumberFormatException, IOException {
		if (!PosNumConverter.isRingNumFormat(ringNums)){
			throw new NumberFormatException();
		}
		
		int[][] ringlengths = PosNumConverter.convertToRingNums(ringNums); // seperating (ringlength, parent1, parent2)
		RingData[] rings = new RingData[ringlengths[0].length];	
		for (int i = 0; i < rings.length; i++) { // i. ring
			int[] tmp = {ringlengths[0][i], ringlengths[1][i], ringlengths[2][i]}; //[0],...:(..), (..)]
			rings[i] = new RingData(tmp);
		} 
		
		// A failed check is only printed; building still goes on.
		if (!checkSyntax(rings, atoms, mul)) {
			System.out.println("Invalid Name: invalid ring-numbering");
		}
		order(rings);
		String retVal = buildSmiles(rings, atoms);
				
		return retVal.toString();
	}
	
	/** Checks the number of the rings and the stated number of atoms.
	@param rings the RingData array
	@param atoms the Vector of formatted atomic symbols
	@param mul the multiplikator of the number of rings
	@return true when everything matches, false when not*/
	private static boolean checkSyntax(RingData[] rings, Vector atoms, String mul) { 
				
		// The last character of mul is dropped before parsing, and a non-numeric rest throws
		// NumberFormatException. The number must equal the ring count minus one.
		int mInt = Integer.valueOf(mul.substring(0, mul.length() - 1)).intValue();
		boolean pass = (mInt == rings.length - 1);
				
		int atomNum = 0;
		for (int i = 0; i < rings.length; i++) {
			atomNum += rings[i].getVal(0);
		}

		// Two extra atoms are the main bridgeheads. Ring lengths 4, 3, 1 require 10 atoms.
		pass = pass && ((atomNum + 2) == atoms.size());		
		return pass;
	}
	
	/** Orders the RingData[] by atomnumbers.
	@param nums the array of ring informations*/
	private static void order(RingData[] nums) {
		Vector indep = new Vector(); // rings whose parents' locants are lesser or euqal than mainatoms
		Vector dep = new Vector(); // other rings
		int mainatoms = 2;
		for (int i = 0; i < nums.length; i++) {
			indep.add(nums[i]);
		}
		
		// Stable descending sorts, applied column by column, make the last column the primary key.
		// Main rings, whose second parent is Integer.MAX_VALUE, therefore come first.
		for (int i = 0; i < (nums[0]).getLength(); i++) { // radix sorting
			indep = radix(indep, i);
		}
		
		for (int i = 0; i < indep.size(); i++) {
			RingData tmp = (RingData)indep.get(i);
			// mainatoms grows while scanning. A ring stays independent only if both parents are
			// within the main rings counted before it.
			if (tmp.getVal(2) == Integer.MAX_VALUE) { // set mainatoms 
				mainatoms += tmp.getVal(0);
			} else {
				if (tmp.getVal(1) > mainatoms || tmp.getVal(2) > mainatoms) {
					dep.add(tmp); //adding to dep and removing from indep
					indep.remove(i);
					i--;
				}
			}
		}
			
		for (int i = 0; i < indep.size(); i++) {
			nums[i] = (RingData)indep.get(i);
		}	
		for (int i = 0; i < dep.size(); i++) {
			nums[i + indep.size()] = (RingData)dep.get(i);
		}
	}
	
	/** Radix sorter caring with both type the instance of the Vector and the object i.e. RingData instance AND int.
	@param vec the Vector which has to be sorted
	@param col critical column
	@return the ordered Vector (descending by the given column)
	@exception IndexOutOfBoundsException
	@exception ClassCastException*/
	private static Vector radix(Vector vec, int col) throws IndexOutOfBoundsException, ClassCastException {
		Vector retVal = new Vector();		
		int j = 0;
		for (int i = 0; i < vec.size(); i++) {
			while (j < retVal.size()) {
				if (((RingData)retVal.get(j)).getVal(col) >= ((RingData)vec.get(i)).getVal(col)) {
					j++;					
				} else {
					break;
				}	
			}		
			retVal.add(j, vec.get(i));
			j = 0;
		}
			
		return retVal;
	}
	
	/** Builds the polycyclic for complex numbering.
	@param nums the ordered RingData array
	@param atoms the formatted atomic Vector
	@return bioSMILES*/
	private static String buildSmiles(RingData[] nums, Vector atoms) { 
		StringBuffer retVal = new StringBuffer();	
		int locant = 0;
		
		appendAtom(retVal, (String)atoms.get(locant), ++locant);
		retVal.append(ringIndex > 9 ? "%" + ringIndex : "" + ringIndex); // ringbonds > 9
		for (int i = 0; i < nums[0].getVal(0); i++) {
			appendAtom(retVal, (String)atoms.get(locant), ++locant);
		}		
		appendAtom(retVal, (String)atoms.get(locant), ++locant);
		for (int i = 0; i < nums[1].getVal(0); i++) {
			appendAtom(retVal, (String)atoms.get(locant), ++locant);
		}
		retVal.append(ringIndex > 9 ? "%" + ringIndex : "" + ringIndex); // ringbonds > 9
		
		appendBridge(retVal, 1, nums[0].getVal(0) + 2, nums[2].getVal(0), ++ringIndex, atoms, ++locant); // 1st. ring
		locant += nums[2].getVal(0) - 1;

		// Later rings become bridges between their two parent locants, numbered on from the last
		// atom.
		for (int i = 3; i < nums.length; i++) {			
			appendBridge(retVal, nums[i].getVal(2), nums[i].getVal(1), nums[i].getVal(0), ++ringIndex, atoms, ++locant);
			locant += nums[i].getVal(0) - 1;
		}
		
		return retVal.toString();
	}
	
	/** Appends the given number of atoms as bridge, handles more than 9 nested rings.
	@param strbuff the complete polycyclic smiles 
	@param parent1 the 1st. parent's atom number
	@param parent2 the 2nd. parent's atom number
	@param len the length of the fragment
	@param ringNum the ring getting a bridge
	@param atomSymbol the Symbol of the atoms
	@param startnum number of the first atom*/
	private static void appendBridge(StringBuffer strbuff, int parent1, int parent2, int len, int ringNum, String atomSymbol, int startnum) {				
		StringBuffer bridge;
		// Ring bond numbers above 9 need the two-digit "%nn" form in SMILES.
		String ringLabel = ringNum > 9 ? new StringBuffer().append("%").append(ringNum).toString() : "" + ringNum; // ringbonds > 9            		
		
		// Length 0 adds only the ring bond label at both parents. Otherwise the bridge atoms form
		// a branch ending with the label.
		if (len == 0) {
			bridge = new StringBuffer(ringLabel);
		} else {
			bridge = new StringBuffer("(");
			for (int i = 0; i < len; i++) {
				appendAtom(bridge, atomSymbol, startnum++);
			}
			bridge.append(ringLabel).append(')');
		}				
		insertString(strbuff, bridge, parent1);
		insertString(strbuff, new StringBuffer(ringLabel), parent2);
	}
	
	/** Appends the given number of atoms as bridge from a given Vector of atoms.
	@param strbuff the complete polycyclic smiles 
	@param parent1 the 1st. parent's atom number
	@param parent2 the 2nd. parent's atom number
	@param len the length of the fragment
	@param ringNum the ring getting a bridge
	@param atoms Vector of atomic symbols
	@param startnum number of the first atom*/
	private static void appendBridge(StringBuffer strbuff, int parent1, int parent2, int len, int ringNum, Vector atoms, int startnum) {
		StringBuffer bridge;
		String ringLabel = ringNum > 9 ? new StringBuffer().append("%").append(ringNum).toString() : "" + ringNum; // ringbonds > 9 
		String atomSymbol;
		
		if (len == 0) {
			bridge = new StringBuffer(ringLabel);
		} else {
			bridge = new StringBuffer("(");
			for (int i = 0; i < len; i++) {
				// Atom symbols are 0-based while locants start at 1.
				atomSymbol = (String)atoms.get(startnum - 1);
				appendAtom(bridge, atomSymbol, startnum++);
			}
			bridge.append(ringLabel).append(')');
		}				
		insertString(strbuff, bridge, parent1);
		insertString(strbuff, new StringBuffer(ringLabel), parent2);
	}
	
	/** Inserts the child into the parent .
	@param parent "parent" String
	@param child "child" String
	@param index location to insert (before this position)*/	
	private static void insertString(StringBuffer parent, StringBuffer child, int index) {
		String strind = Integer.toString(index);	
		int i = 0;
		
		while (i < parent.length()) {
			if (parent.charAt(i) == ':' && parent.substring(i + 1, i + strind.length() + 1).equals(strind) && parent.charAt(i + strind.length() + 1) == ']') { // ":"strind"]" e.g.:":4]"
				while (i < parent.length() && parent.charAt(i) != '[' && parent.charAt(i) != '(' && parent.charAt(i) != ')') {
					i++;
				}
				parent.insert(i, child);
				break;
			} else {
				i++;
			}
		}
	}
	
	/** Add atoms with location mark.
	@param strbuff part of a polycyclic.
	@param atomSymbol symbol of the atom.
	@param number location mark.*/
	private static void appendAtom(StringBuffer strbuff, String atomSymbol, int number) {
		// Atoms are written as "[symbol:locant]", for example "[N:3]".
		strbuff.append(new StringBuffer().append("[").append(atomSymbol).append(":").append(number).append("]").toString());
	}
	
	/** Gives the atoms without location numbers and without '[]' in case of the most common atoms.
	@return formatted string*/
	public static String unMap(String text) {
		String[] commonAtoms = {"B", "C", "N", "O", "P", "S", "F", "Cl", "Br", "I"};		
		StringBuffer retVal = new StringBuffer();
		String tmp = null; // collector of atoms
		boolean isCommon = false; // used /btw '[' and ']' if it is common or not
		int i = 0; // index must be external because needed at the appending of the last part of the smiles
		int j = 0; // marks the index to append to retVal
		
		while (i < text.length()) { // counting parentheses
			int l = 0; // index <0
			while (i < text.length() && text.charAt(i) != '[') {
				i++;
			}
			retVal.append(text.substring(j, i));
			// A run of consecutive '[' is skipped so the token starts at the innermost one. The
			// closing loop then needs one ']' per skipped bracket.
			while (i < text.length() - 1 && text.charAt(i + l + 1) == '[') { // eg.: [[] 2i: '[['([=C:1])<> ...mero...
				l++; // jumps over the innermost opening bracket		
			}			
			j = i + l;
			while (i < text.length() && (text.charAt(i) != ']' || l >= 0)) {
				i++;
				if (text.charAt(i) == ']') { 
					l--; // jumps over the innermost closing bracket
				}
			}
			if (i < text.length()) {
				tmp = text.substring(j, i + 1);
			}
			i++;
			j = i;
			for (int k = 0; k < commonAtoms.length; k++) { // set if is common or not
				if (tmp != null && tmp.indexOf(':') > 0 && tmp.substring(1, tmp.indexOf(':')).equalsIgnoreCase(commonAtoms[k])) {
					isCommon = true;
					break;
				}
			}
			if (isCommon) { // simple atomic symbols are appended without brackets // was '[' ']' and no following H-count
				retVal.append(tmp.substring(1, tmp.indexOf(':')));
				isCommon = false;
			} else if (tmp != null) { // isotope massnumbers are to be kept alone with an additional bracket
				if (tmp.indexOf(':') > 0) {
					retVal.append(new StringBuffer().append("[").append(tmp.substring(1, tmp.indexOf(':'))).toString());
					if (tmp.charAt(tmp.indexOf(':') - 1) != ']') {
						retVal.append(']');
					}
				} else {
					retVal.append(tmp);
				}
			}
			tmp = "";
		}
				
		return retVal.toString();
	}
	
	/** Changes the order of the '<>'s and adds them to the formula.
	@param smiles polycyclic
	@return the smiles with the proper ring bonds
	@exception NumberFormatException*/
	public static String addRingIndex(String smiles) throws NumberFormatException {
		StringBuffer retVal = new StringBuffer(); // polycyclic
		int tmpint = 0;
		int brackets = 0;
		int endpos = 0; // marks the end of the last '>'
		int max = 0; // finds the maximum index for the correct adding
				
		for (int i = 0; i < smiles.length(); i++) {
			if (smiles.charAt(i) == '<') {
				retVal.append(smiles.substring(endpos, i));
				brackets++;
			} else if (smiles.charAt(i) == '>') {
				// Empty or non-positive numbers are rejected.
				if (tmpint <= 0) {
					throw new NumberFormatException();
				}
				if (ringIndex + tmpint > 9) {
					retVal.append('%');
				}
				retVal.append(ringIndex + tmpint);				
				if (tmpint > max) {
					max = tmpint;
				}
				tmpint = 0;
				endpos = i + 1; // next to the '>'
				brackets--;
			} else {
				if (brackets > 0) { // for correct count of brackets
					tmpint = tmpint * 10 + intVal(smiles.charAt(i));
				}
			}
		}
		ringIndex += max;		
		retVal.append(smiles.substring(endpos, smiles.length())); // appending until the end
		
		// Only empty input gives an empty buffer; it is returned as is.
		return retVal.length() == 0 ? smiles : retVal.toString();
	}
	
	/** Gives back the number from a digit between '0' and '9' else an unformationed large negative number.
	@param c the digit to be converted to integer
	@return the integer*/
	private static int intVal(char c) {
		int i = (int)c;
		// 48 to 57 are the character codes of '0' to '9'. Any other character gives -100, which
		// drags the accumulated number down.
		if (i >= 48 && i <= 57) {
			return i - 48;
		} else {
			return -100; // unformationed large negative number
		}
	}
	
	/** Starts counting rings from 1, calls it before an 'independent' ring formula which starts with a new 1.*/
	public static void resetRings() {
		ringIndex = 1;
	}
	
	/** Constructs spiro bond between same rings in bioSMILES.
	@param name the name part
	@param ring simple numbering between atom groups like (1234) or [1234]
	@return bioSMILES */
	 private static String makeSimpleSpiro(String name, String ring) throws IOException {
	 	String retVal = new String(name);
	 	if (PosNumConverter.isSimpleLocantFormat(ring.substring(1, ring.length() - 1))) { // - substring with parentheses/brackets
			StringBuffer hydro = new StringBuffer();
	 		int[] ringNums = PosNumConverter.convertToSimpNumFormat(ring.substring(1, ring.length() - 1), '.', hydro).toArray(); //...[2, 3, ...]
	 		if (ringNums[0] > ringNums[1]) {
	 			change(ringNums);
	 		}
	 		retVal = insertRing(retVal, 1, ringNums[0] + 1);
	 		retVal = insertRing(retVal, ringNums[0] + 1, ringNums[0] + ringNums[1] + 1);
	 	}
	 	
	 	return retVal;
	 }
	 
	 /** Swaps the elements inside the vector.
	 @param vec the vector*/
	 private static void change(int[] vec) {
	 	int tmp = vec[0];
	 	vec[0] = vec[1];
	 	vec[1] = tmp;
	 }	 	
	
	 /** Inserst a ring bond between the atoms.
	 @param text string formula
	 @param parent1	1st: atoms' number 
	 @param parent2 2nd: atoms' number 
	 @return text with the ring bond smiles*/
	 private static String insertRing(String text, int parent1, int parent2) {
	 	int pos1 = MoleculeConverter.getlLastIndexOfElement(text.toString(), parent1) + 1;
	 	int pos2 = MoleculeConverter.getlLastIndexOfElement(text.toString(), parent2) + 1;
		StringBuffer buff = new StringBuffer(text.substring(0, pos1));
		// The same new label is written right after each parent atom.
		String ringLabel = ++ringIndex > 9 ? "%" + ringIndex : "" + ringIndex; // ringbonds > 9
		buff = buff.append(ringLabel).append(text.substring(pos1, pos2));
		buff = buff.append(ringLabel).append(text.substring(pos2));
		
	 	return buff.toString();
	 }
}
