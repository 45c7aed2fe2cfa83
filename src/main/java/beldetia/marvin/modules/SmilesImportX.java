/*
 * Helper routines for reading SMILES. readReac splits a reaction SMILES at the importer's '>'
 * positions into reactant, agent and product text. It parses each piece with the importer and adds
 * the results to a reaction molecule as components, then records where any trailing text begins.
 * readFieldsAndExtStereo splits such trailing text into quoted or tab-separated fields and passes
 * a leading '|' block to the importer. setupQueryStringsForCT links bonds whose query strings
 * carry '/' or '\' to the double bond they flank, then labels the slash bond on the other side of
 * that double bond, using a map from SMILES character positions to bond indices.
 */
package beldetia.marvin.modules;

import beldetia.struc.CEdge;
import beldetia.struc.CGraph;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.io.IOException;
import java.util.BitSet;
import java.util.Vector;

public class SmilesImportX 
{
	/**
	 * Returns false without parsing when mol is neither a reaction nor an R-group molecule. For an
	 * R-group molecule the reaction is its root, and a new one is created when the root is not a
	 * reaction. The result is the AND of every piece's parse, so one failed piece makes it false
	 * while later pieces are still read.
	 */
	static boolean readReac(SmilesImport importer,String smiles, Molecule mol) throws IOException
	{
		RxnMolecule rxmol=null;
		RgMolecule rgmol=null;
		
		if (mol instanceof RxnMolecule)
			rxmol=(RxnMolecule)mol;
		else if (mol instanceof RgMolecule) {
			rgmol=(RgMolecule)mol;
			CGraph m=rgmol.getRoot();
			if (m instanceof RxnMolecule)
				rxmol=(RxnMolecule)m;
			else
				rgmol.setRoot(rxmol=new RxnMolecule());
			rgmol.setDim(0);
			rgmol.setInputFormat(mol.getInputFormat());
		}
		else
			return false;
		
		rxmol.setDim(0);

		// reactants, products and agents (the part between the two '>' signs)
		String[] ss=new String[3];
		int rindex1=importer.reactionIndex1;
		int rindex2=importer.reactionIndex2;
		int rindex3=importer.reactionIndex3;

		// Slot 0 holds the text before the first '>', slot 2 the text between the two '>', and
		// slot 1 the text after the second '>' up to rindex3; the slot number is passed to
		// addComponent. With rindex3 at the end, "CC.O>N>CO" gives "CC.O", "CO" and "N".
		ss[0]=smiles.substring(0,rindex1);
		ss[1]=smiles.substring(rindex2+1,rindex3);
		ss[2]=smiles.substring(rindex1+1,rindex2);

		boolean ret=true;
		int fbi=0;
		for (int i=0;i<3;i++) {
			int k=0;
			// Stops when the '.' search finds none (k<0) or the end of the part is reached; j=k+1
			// skips the separator.
			for (int j=0;k>=0 && j<ss[i].length();j=k+1) {
				String s=null;
				boolean group=false;
				
				// A part starting with '(' becomes one component up to its matching ')', so
				// dot-separated fragments inside it stay together. The depth loop stops one past
				// the ')', and the error is thrown when the text ends first.
				if (ss[i].charAt(j)=='(') {
					group=true;
					int branchSt=1;
					int len=ss[i].length();
					k=j+1;
					do {
						char c=ss[i].charAt(k);
						if (c==')') branchSt--;
						else if (c=='(') branchSt++;
					} while (++k<len && branchSt!=0);
					if (branchSt!=0)
						throw new IOException("Unmatched closing branch bracket in SMILES string at character "+k);
					s=ss[i].substring(j,k);
					j=k+1;
				} else {
					k=ss[i].indexOf('.',j);
					s=(k>=0)?ss[i].substring(j,k):ss[i].substring(j);
					j=k+1;
				}
				
				Molecule m=new Molecule();
				importer.initStereo(s);
				ret&=importer.readMol0(s,m);
				if (m.isAbsStereo()) rxmol.setAbsStereo(true);
				
				if (!group) {
					// each fragment becomes a separate reaction component
					int fc=m.getFragCount();
					int ac=m.getAtomCount();
					int ec=m.getBondCount();
					int[] fids=m.getFragIds();
					// Each pass takes the first fragment id not yet used, copies that fragment's
					// atoms and marks them -1, so the next pass picks the next id. A bond is added
					// when its first atom already belongs to the fragment.
					for (int l=0;l<fc;l++) {
						Molecule frag=new Molecule();
						frag.setDim(0);
						int id=-1;
						for (int n=0;n<ac && id<0;n++)
							if (fids[n]>=0) id=fids[n];
						for (int n=0;n<ac;n++)
							if (fids[n]==id) {
								frag.add(m.getAtom(n));
								fids[n]=-1;
							}
						for (int n=0;n<ec;n++) {
							CEdge e=m.getEdge(n);
							if (frag.contains(e.getNode1()))
								frag.add(e);
						}
						frag.setInputFormat(rxmol.getInputFormat());
						rxmol.addComponent(frag,i);
					}
				} else {
					m.setInputFormat(rxmol.getInputFormat());
					rxmol.addComponent(m,i);
				}
			}
		}

		// Trailing fields start just after rindex3 when more text follows; otherwise 0 is stored.
		importer.fieldBeginIndex = (smiles.length()>rindex3)?rindex3+1:0;
		if (rgmol!=null) {
			rgmol.setRoot(rxmol);
			if (rxmol.isAbsStereo()) rgmol.setAbsStereo(true);
		}
		return ret;
	}
	
	/**
	 * Spaces and tabs between fields are skipped. A '|' block goes to readExtendedFeatures only
	 * before any field has been collected, and scanning resumes at the index it returns.
	 */
	static String[] readFieldsAndExtStereo(SmilesImport importer,int beginIndex, String line, Vector fieldList, Molecule m) throws IOException
	{
		if (fieldList!=null) fieldList.removeAllElements();
		
		nextChar:
		for (int i=beginIndex;i<line.length();i++) {
			char c=line.charAt(i);
			if (c!=' ' && c!='\t') {
				if (c=='"') {
					i++;
					for (int j=i;j<line.length();j++) {
						c=line.charAt(j);
						// A backslash before another backslash or a quote is cut from line, and j
						// then steps past the escaped character, so that character never closes
						// the field; "a\"b" yields a"b.
						if (c=='\\' && j+1<line.length()) {
							c=line.charAt(j+1);
							if (c=='\\' || c=='"')
								line=line.substring(0,j)+line.substring(j+1);
						} else if (c=='"') {
							if (fieldList==null) fieldList=new Vector();
							fieldList.addElement(line.substring(i,j));
							i=j;
							continue nextChar;
						}
					}
					fieldList.add("");
				} else if (c=='|' && (fieldList==null || fieldList.size()==0)) {
					i=importer.readExtendedFeatures(i+1,line,m);
				} else {
					// An unquoted field runs to the next tab, CR, LF or the end of the line, so it
					// may contain spaces. i is set one before the terminator so that the loop's
					// i++ lands on it.
					int j=i+1;
					for (;j<=line.length();j++) {
						c=(j!=line.length())?line.charAt(j):'\0';
						if (c=='\t' || c=='\r' || c=='\n' || c=='\0') {
							if (fieldList==null) fieldList=new Vector();
							fieldList.addElement(line.substring(i,j));
							i=j-1;
							break;
						}
					}
				}
			} else if (c=='\t' && i>0 && line.charAt(i-1)=='\t') {
				if (fieldList==null) fieldList=new Vector();
				fieldList.add("");
			}
		}
		
		if (fieldList==null) return new String[0];
		String[] fields=new String[fieldList.size()];
		fieldList.copyInto(fields);
		return fields;
	}
	
	/**
	 * smilesBondIndex maps a character position in smiles to the bond written there. The first two
	 * loops collect the bonds whose query string has an up/down mark.
	 */
	static void setupQueryStringsForCT(MoleculeGraph m,String smiles,int[] smilesBondIndex) 
	{
		int n=0;
		for (int i=0;i<m.getBondCount();i++)
			if (SmilesImport.checkUpDownBondInQueryString(m.getBond(i).getQuerystr())!=-1) n++;

		int[] querybondIdx=new int[n];
		n=0;
		for (int i=0;i<m.getBondCount();i++) {
			String qStr=m.getBond(i).getQuerystr();
			if (SmilesImport.checkUpDownBondInQueryString(qStr)!=-1)
				querybondIdx[n++]=i;
		}

		BitSet alreadyFoundIdx=new BitSet(smiles.length());	
		for (int i=0;i<querybondIdx.length;i++) {
			QueryBond b=(QueryBond)m.getBond(querybondIdx[i]);
			String qStr=b.getQuerystr();
			// Identical query strings match successive occurrences, because positions already
			// claimed are skipped.
			int startIdx=smiles.indexOf(qStr);
			while (alreadyFoundIdx.get(startIdx)) startIdx=smiles.indexOf(qStr,startIdx+1);
			alreadyFoundIdx.set(startIdx);

			int doubleBondcharIdx=-1;
			// The '=' is sought two or three characters before the query text, which allows a one-
			// or two-letter atom between them: "C=C/F" finds it at startIdx-2. It is also sought
			// just before a bracket atom ending there.
			if (startIdx-2>=0 && smiles.charAt(startIdx-2)=='=')
				doubleBondcharIdx=startIdx-2;
			else if (startIdx-3>=0 && smiles.charAt(startIdx-3)=='=')
				doubleBondcharIdx=startIdx-3;
			if (doubleBondcharIdx==-1 && (startIdx-2>=0) && smiles.charAt(startIdx-2)==']') {
				int strPos=findMatching(smiles,startIdx-1,'[',']',-1);
				if ((strPos-1>=0) && smiles.charAt(strPos-1)=='=')
					doubleBondcharIdx=strPos-1;
			}
			if (doubleBondcharIdx==-1 && (startIdx-3>=0) && smiles.charAt(startIdx-3)==']') {
				int strPos=findMatching(smiles,startIdx-2,'[',']',-1);
				if ((strPos-1>=0) && smiles.charAt(strPos-1)=='=')
					doubleBondcharIdx=strPos-1;
			}

			if (doubleBondcharIdx!=-1)
				locateCTBondBefore(m,smiles,doubleBondcharIdx,smilesBondIndex);

			int endIdx=startIdx+qStr.length()-1;
			doubleBondcharIdx=-1;
			// A query bond that opens a branch points away from the preceding atom, so when an '='
			// follows the closing ')' its direction is flipped: F/C=C/F and C(\F)=C/F describe the
			// same isomer.
			if (startIdx-1>=0 && smiles.charAt(startIdx-1)=='(') {
				int strPos=findMatching(smiles,startIdx-1,')','(',1);
				if (strPos!=-1 && strPos+1<smiles.length() && smiles.charAt(strPos+1)=='=') {
					doubleBondcharIdx=strPos+1;
					b.setQuerystr(flipBondInString(qStr));
				}
			}	
			// Otherwise the '=' may sit two characters after the query text, or right after a
			// bracket atom that follows it.
			if (doubleBondcharIdx==-1 && (endIdx+2)<smiles.length() && smiles.charAt(endIdx+2)=='=')
				doubleBondcharIdx=endIdx+2;
			if (doubleBondcharIdx==-1 && (endIdx+1)<smiles.length() && smiles.charAt(endIdx+1)=='[') {
				int strPos=findMatching(smiles,endIdx,']','[',1);
				if (strPos!=-1 && strPos+1<smiles.length() && smiles.charAt(strPos+1)=='=')
					doubleBondcharIdx=strPos+1;
			}
			if (doubleBondcharIdx!=-1)
				locateCTBondAfter(m,smiles,doubleBondcharIdx,smilesBondIndex);
		}
	}

	/**
	 * Walks left from the '=' to the nearest '/' or '\\', skipping bracket atoms and branches.
	 * smiBondIdx is read at i here, as in locateCTBondAfter.
	 */
	private static void locateCTBondBefore(MoleculeGraph m, String s, int dPos,int[] smiBondIdx) 
	{
		int sl=s.length();
		for (int i=dPos-1;i>=0;i--) {
			char c=s.charAt(i);
			if (c=='\\' || c=='/') {
				QueryBond b=(QueryBond)m.getBond(smiBondIdx[i]);
				// Only the nearest slash is used, and a query string already set on that bond is
				// kept.
				if (b.getQuerystr()==null)
					b.setQuerystr(String.valueOf(c));
				return;
			} else if (c==']') {				
				i=findMatching(s,i,'[',']',-1);
			} else if (c==')') {
				i=findMatching(s,i,'(',')',-1)-2;
			}
		}
	}
	
	private static void locateCTBondAfter(MoleculeGraph m,String s,int dPos,int[] smiBondIdx) 
	{
		int sl=s.length();
		for (int i=dPos+1;i<sl;i++) {
			char c=s.charAt(i);
			if (c=='\\' || c=='/') {
				QueryBond b=(QueryBond)m.getBond(smiBondIdx[i]);
				boolean isSingle=(b.getType()==MolBond.SINGLE);
				if (b.getQuerystr()==null)
					b.setQuerystr(String.valueOf(c));
				if (isSingle)
					b.setFlags(1,7);
				return;
			} else if (c=='[') {
				i=findMatching(s,i,']','[',1);
			}
		}
	}

	/**
	 * Starting on the opening character inc and stepping by dir, returns the index of the match
	 * that balances it, or -1 when the string runs out. Nested inc characters raise the depth. For
	 * "C[NH]C" from index 1 with match ']' and dir 1, the result is 4.
	 */
	private static int findMatching(String s, int start, char match, char inc, int dir) 
	{
		int nb=-1;
		for (int j=start;j>=0 && j<s.length();j+=dir) {
			if (s.charAt(j)==match) {
				if (nb==0) return j;
				else --nb;
			} else if (s.charAt(j)==inc) nb++;
		}
		return -1;
	}
	
	/**
	 * Swaps each '/' with '\' and leaves all other characters unchanged.
	 */
	private static String flipBondInString(String s) 
	{
		char[] chars=s.toCharArray();
		for (int i=0;i<chars.length;i++) {
			char c=chars[i];
			if (c=='/') chars[i]='\\';
			else if (c=='\\') chars[i]='/';
		}
		return new String(chars);
	}

}
