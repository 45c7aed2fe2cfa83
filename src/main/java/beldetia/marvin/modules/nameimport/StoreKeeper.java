/*
 * Loads two zipped, tab-separated resources into one static lookup from name fragments to value
 * strings, then turns a hyphenated name into a SmiGraph. buildMolecule lowercases the name, splits
 * it at '-' and passes each part, right to left, to isCorrect. isCorrect either records a locant
 * or number, or calls search, which matches table keys from the end of the part backwards into the
 * parallel static arrays struc, name and indexes. molEngineer then turns the filled slots into
 * nodes and bonds, draining the shared queues positionNumbers and nonStdVal, and clears the
 * arrays. The five-element flags array carries state across these calls: [0] a slot counter, [1] a
 * pending-bond marker, [2] the current slot, [3] the end offset within the part and [4] whether
 * text was matched; init must have filled the table before any lookup can succeed.
 */
package beldetia.marvin.modules.nameimport;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipInputStream;

/**
 * This class stores the SMILES substrings found in the list of names and does
 * the conversion from names to molecules.
 */
public class StoreKeeper {
    private static final long serialVersionUID = 1L;
    /**
     * Filled by putIntoDictionary and read by search, getVal and findOtherContents; a key that
     * appears again overwrites the earlier value.
     */
    private static Hashtable table = new Hashtable();

    /**
     * Both paths are resolved from the classpath root because fillFromFile prepends "/".
     */
    private static String keyfile = "beldetia/names.zip";
    private static String valfile = "beldetia/smilesformats.zip";

    /**
     * Fills up the static table using the default name-val pairs.
     */
    public static void init() throws FileNotFoundException, IOException{
	// The two files share their first column: for each key of valfile, the name string stored
	// under that key in keyfile becomes the dictionary key and valfile's entry becomes its value.
	Hashtable keytable = new Hashtable();
	Hashtable valtable = new Hashtable();

	fillFromFile(keyfile, keytable);
	fillFromFile(valfile, valtable);

	String key;
	// Hashtable enumeration order is unspecified, so when two expanded names collide, which value
	// survives is not fixed.
	Enumeration e = valtable.keys();
	while (e.hasMoreElements()) {
	    key = (String)e.nextElement();
	    putIntoDictionary((String)keytable.get(key),(String)valtable.get(key));
	}
    }

    /**
     * A key like "a@b@c" stores "a", "ab" and "ac" under the same value; split always returns at
     * least one element, so keyArray[0] exists even when there is no '@'.
     */
    private static void putIntoDictionary(String key, String val){
	String[] keyArray = split(key, '@');
	table.put(keyArray[0], val);
	if(keyArray.length > 1){
	    for(int i=1; i<keyArray.length; i++)
		table.put(keyArray[0] + keyArray[i], val);
	}
    }

    private static void fillFromFile(String inputfile, Hashtable table) throws FileNotFoundException, IOException{
	InputStream filestream = StoreKeeper.class.getResourceAsStream("/" + inputfile);
	if (filestream == null)
	    throw new FileNotFoundException(inputfile);
	ZipInputStream zipresource = new ZipInputStream(filestream);
	// Only the first entry of the zip archive is read.
	zipresource.getNextEntry();
	// InputStreamReader here uses the platform default charset.
	BufferedReader reader = new BufferedReader(new InputStreamReader(zipresource));

	String input = new String("");
	String[] data;
	// Reads until readLine returns null; blank lines and lines starting with '#' are skipped.
	while(input != null){
	    input = reader.readLine();
	    if(input != null && !input.equals("") && !input.startsWith("#")){
		// Each kept line needs a tab so that data[1] exists; columns after the second are ignored
		// and later lines overwrite earlier ones with the same key.
		data = split(input, '\t');
		table.put(data[0], data[1]);
	    }
	}
	// Closing the ZipInputStream also closes the underlying resource stream.
	zipresource.close();
    }

    /**
     * Returns the SMILES value stored for the given name part, or null.
     */
    public static String getVal(String str){
	// Keys include the '@'-expanded forms made by putIntoDictionary; Hashtable.get gives null when
	// the key is absent.
	return (String)table.get(str);
    }

    /*DECLARATIONS FOR MOLECULE FORGING*/
    private static int CAPACITY = 16;
    /**
     * One slot per recognised name part: struc holds the tag or value, name the matched text,
     * indexes the start offset of the match within the current part.
     */
    private static String[] struc = new String[CAPACITY];
    private static int[] indexes = new int[CAPACITY];
    private static String[] name = new String[CAPACITY];
    /**
     * Queue of locant numbers; makeBonds, changeAtom callers and addChild each take the next one
     * as they place bonds or atoms.
     */
    private static FiFo positionNumbers = new FiFo(CAPACITY);
    /**
     * Holds (position, valence) pairs, two entries per atom, drained by checkVal.
     */
    private static FiFo nonStdVal = new FiFo();

/*
 * Overview:
 * the name parts and their names are put in struc and name static
 * string arrays. The name has to begin with prefix or prefixes' position
 * ladder (as position numbers and cloners).
 * Code tries to find prefix or prefixes (as position ladder) at the
 * beginning of the actual name. If it is not successful, goes to base
 * units's names' searching between the beginning and the end of name.
*/

    private static boolean isCorrect(String molname, int[] flags) throws NumberFormatException, StringIndexOutOfBoundsException, ArrayIndexOutOfBoundsException{
	// tmpflag keeps the first slot of this call so the counter loop below revisits only the slots
	// this call may have filled.
	int tmpflag = flags[2];
	StringBuffer hydr = new StringBuffer();

	if(PosNumConverter.isNumFormat(molname));
	// Ring-number text fills the whole current slot; flags[3] = 0 ends buildMolecule's do-while
	// for this part.
	if(PosNumConverter.isRingNumFormat(molname)){
	    struc[flags[2]] = molname;
	    name[flags[2]++] = molname;
	    flags[1] = 1;
	    flags[3] = 0;
	}else if(PosNumConverter.isSimpleLocantFormat(molname)){
	    // flags[0] drops by the number of locants just queued, so it reaches zero when locants
	    // match the slots counted by setFlags; e.g. two locants against a counter of 2 leave 0 and
	    // trigger a build.
	    int tmpsize = positionNumbers.size();
	    positionNumbers.add(PosNumConverter.convertToSimpNumFormat(molname, hydr));
	    FiFo ize = PosNumConverter.getNonStandardValence(molname);
	    nonStdVal.add(ize);

	    flags[0] -= positionNumbers.size() - tmpsize;
	    flags[3] = 0;
	    // Hydrogenation text returned through hydr gets its own slot after the current one and
	    // uses up one more count.
	    if(hydr.length() > 0){
		flags[0]--;
		struc[++flags[2]] = hydr.toString();
		name[flags[2]] = hydr.toString();
		flags[1] = 0;
		flags[3] = 0;
	    }
	}else if(PosNumConverter.isNumFormat(molname)){
	    // A plain number moves to the next slot only if the current one is already occupied.
	    if(struc[flags[2]] != null)
		flags[2]++;
	    struc[flags[2]] = molname;
	    name[flags[2]++] = molname;
	    flags[1] = 1;
	    flags[3] = 0;
	}else{
	    flags[4] = 1;	//marks that a non-numeral name part was found

	    /*FIND CONTENT*/
	    int l=0;
	    int actindex = 0;
	    int actend = molname.length();
	
	    // l starts at flags[2]+1 so the first search call begins at slot flags[2].
	    l = 1+flags[2];

	    /*substring search*/
	    while( (l=search(molname, actindex, actend, l-1, flags)) > -1){
	        // A positive result is the slot where no match was found; the slot before it is
	        // retried starting one character after its old start, ending where the match to its
	        // right began, so a shorter match is tried. For example, if search returns 3, slot 2
	        // is searched again from indexes[2]+1 up to indexes[1]. Failure in slot 0 means the
	        // part cannot be read.
	        if(l == 1)
    		    actend = molname.length();
	        else if(l < 1){
		    return false;  //no match
		}
		else
    		    actend = indexes[l-2];
		actindex = indexes[l-1]+1;
	    }

	    // Recounts every slot filled in this call, since search keeps its counter only in a local
	    // variable.
	    for(int i=tmpflag; i <= flags[2]; i++)
            flags[0] = setFlags(i, flags[0]);

	    // A full match decides whether the next part to the left may still bond here: after a
	    // bond-end tag, a cloner following one, or a hetero tag the slot advances and flags[1]
	    // stays 1.
	    if(l==-1){
    		if(isEnd(struc[flags[2]])){  //bond at last prefix/base part, bond is possible at the next base part
	    	    flags[1] = 1;	//bonds between possible base parts
		    flags[2]++;
		}else if(isCloner(struc[flags[2]]) && isEnd(struc[flags[2]-1])){
		    flags[1] = 1;
		    flags[2]++;
		}else if(isHetero(struc[flags[2]])){
		    flags[1] = 1;
		    flags[2]++;
		}
		else
    		    flags[1] = 0;	//no bond
	    }

	    // search stopped before a hetero or "yl" fragment; the slots below it are built now and
	    // the slot counter restarts, while flags[3] makes buildMolecule reread the text up to and
	    // including that fragment.
	    if(l==-2){
		if(!molEngineer(flags[2]-1, flags))
		    return false;
		flags[2]=0;
	    }
	}
	return true;
    }

    /**
     * Consumes the window right to left: each round takes the longest table key ending at actend,
     * stores it in slot pos and moves actend to that key's start. Returns -1 when the window is
     * used up, -2 on an early stop with flags set for the caller, or pos when nothing matched
     * there.
     */
    private static int search(String molName, int actindex, int actend, int pos, int[] flags) throws StringIndexOutOfBoundsException{
	int tmpflag = flags[0];
	
	String actname = new String();
	while(actend>0){
	    // Slot pos is written below, so the arrays grow before it would go past their end.
	    if(pos == CAPACITY)
    		resizeArray();
	    
	    // Moves the start right until the substring is a key; it also stops when the start reaches
	    // the end or the window is enclosed in square brackets.
	    for(; actindex < molName.length() && !table.containsKey(molName.substring(actindex, actend)); actindex++)
	        if(actindex >= actend)
	    	    break;
		else if(molName.charAt(actindex) == '[' && molName.charAt(actend - 1) == ']')
		    break;

	    actname = molName.substring(actindex, actend);

	    if(table.containsKey(actname)){
		// A hetero value found after at least one slot is left unstored so the caller can build
		// the earlier slots first.
		if(pos > 0 && isHetero(table.get(actname).toString())){
		    flags[1] = 1;	//bond before
		    flags[2] = pos;	//to be processed at pos
		    flags[3] = actend;	//end index in the name
		    return -2;
		}
		else if(pos > 0 && !isEnd(struc[pos-1]) && actname.equalsIgnoreCase("yl")){
		    flags[1] = 1;	//bond before
		    flags[2] = pos;	//to be processed at pos
		    flags[3] = actend;	//end index in the name
		    return -2;
		}

		struc[pos] = table.get(actname).toString();
		name[pos] = actname;
		indexes[pos] = actindex;

		//IMPORTANT! stores the value, which is needed for correctness
		if(!struc[pos].equals("|.") || actindex == 0)
		    tmpflag = setFlags(pos, tmpflag);
	    }else if(PosNumConverter.isRingNumFormat(actname)){
		struc[pos] = actname;
		name[pos] = actname;
		indexes[pos] = actindex;

		flags[1] = 1;	//bond before
		flags[2] = pos;	//to be processed at pos
		flags[3] = actend;	//end index in the name
	    }else
		return pos;

	    // The next match must end where this one starts, and actindex restarts at 0 so it is again
	    // the longest possible.
	    actend = actindex;
	    pos++;
	    actindex = 0;
	}
	// On success flags[2] is the last filled slot and no text remains.
	flags[2] = pos-1;	//pos is increased on the last iteration
	flags[3] = 0;
	return -1;  // it was successful
    }

    /**
     * Adds to the counter for slot index: a cloner "N*" adds N-1 (e.g. "3*" adds 2), a bond-end
     * tag longer than "." adds 1, and a main tag adds 1 when graph is set or an earlier slot holds
     * a main tag.
     */
    private static int setFlags(int index, int flag){
	if(isCloner(struc[index]))
	    flag += Integer.parseInt(struc[index].substring(0, struc[index].length()-1)) - 1;
        if(isEnd(struc[index]) && struc[index].length() > 1)
	    flag++;
        else if(isMain(struc[index]) && (graph != null || findMain(0, index-1) > 0))
	    flag++;
	return flag;
    }

    /**
     * Cleared by molEngineer after its first fragment, so only that fragment may repeat its main
     * part via a following cloner.
     */
    private static boolean isLast = true;
    /**
     * Chooses which branch of molEngineer applies the composite numbers.
     */
    private static boolean isMain = true;

    public static SmiGraph buildMolecule(String molName, boolean main, boolean last) {
	// Counter 0, bond marker set so the first pass runs, slot 0, end offset 0, no text yet.
	int[] flags = {0, 1, 0, 0, 0};
	// This local array shadows the static name array for the rest of the method.
	String[] name = split(molName.toLowerCase(), '-');
	isLast = last;
	isMain = main;
	
	// Each call starts a new graph.
	graph = new SmiGraph();
	act = null;

	struc = new String[CAPACITY];

	// For a non-main name an empty placeholder node is the first attachment point.
	if(main)
	    act = null;
	else{
	    act = new SmiNode("");
	    graph.addNode(act);
	}
	
	// Parts are read right to left; empty parts from doubled, leading or trailing hyphens are
	// skipped.
	for(int i=name.length-1; i>-1; i--){
	    if(!name[i].equals("")){
	        // The do-while rereads the part up to flags[3] as long as isCorrect leaves a pending
	        // bond and text remaining.
	        flags[3] = name[i].trim().length();
		do{
		    String infix = name[i].trim().substring(0, flags[3]);
		    try{
			// A failed read prints the name, and exceptions print a trace; each of these ends the
			// build with null.
			if(!isCorrect(infix, flags)){
			    Error(molName);
			    return null;
			}
		    }
		    catch(StringIndexOutOfBoundsException e){
			System.out.print("Invalid name (StringIndexOutOfBoundsException)\n");
			e.printStackTrace();
			return null;
		    }
		    catch(ArrayIndexOutOfBoundsException e){
			System.out.print("Invalid name ArrayIndexOutOfBoundsException\n ");
			e.printStackTrace();
			return null;
		    }
		}while(flags[1] == 1 && flags[3] > 0);

		// With all counted slots covered and no pending bond, the collected slots are built;
		// exceptions from building are only printed and the loop goes on.
		if(flags[0] == 0 && flags[1] == 0){
		    try{
			if(!molEngineer(flags[2], flags)){
			    Error(molName);
			    return null;
			}
		    }catch(NumberFormatException e){
				System.out.print("Invalid name: NumberFormatException\n");
				e.printStackTrace();
		    }catch(ArrayIndexOutOfBoundsException e){
				System.out.print("Invalid name: ArrayIndexOutOfBoundsException\n");
				e.printStackTrace();
		    }
		    flags[2]=0;
		}
		else if(flags[1] == 0 && flags[0] > 0 && (i==0 || name[i-1].equals("") || !PosNumConverter.isNumFormat(name[i-1]))){

		    try{
			if(!molEngineer(flags[2], flags)){
			    Error(molName);
			    return null;
			}
		    }catch(NumberFormatException e){
			System.out.print("Invalid name: NumberFormatException\n");
			e.printStackTrace();
		    }
		    flags[2]=0;
		}
	    }
	}
	
	// Slots left over after the last part are built here; the result of this call is not checked.
	if(!name[0].equals(""))
	    molEngineer(flags[2]-1, flags);

	return graph;
    }

    /*FORGE*/

    private static SmiGraph graph = new SmiGraph();  //the molecule graph
    /**
     * New children are bonded to act; it is null when nothing is attached yet.
     */
    private static SmiNode act = null;	             //the actual molecule node

    /*
     * Builds graph nodes and bonds from the name parts stored in struc
     * up to the given index.
     */
    private static boolean molEngineer(int index, int[] flags) throws NumberFormatException,ArrayIndexOutOfBoundsException{
	// No text was matched since the last build, so only the pending valence marks are applied to
	// act's data.
	if(flags[4] == 0){	//only the non-standard valences have to be applied
	    String smiles = act.getData();
	    act.setData(checkVal(smiles));

	    return true;
	}

	flags[4] = 0;
	
	// mainIndex is the slot of the main fragment, actend the cursor through slots 0..index; shift
	// counts slots folded into the main fragment and hshift the hetero slots after the first other
	// slot.
	int mainIndex = -1;
	int actend = 0;
        String smiles = "";
	String tmp = new String();
	tmp = null;

	boolean mapped = false;
        int shift = 1;
        int hshift = 0;

        FiFo hydro = new FiFo();

        Vector compNums = new Vector();

        // Each round handles one fragment group and moves actend past it.
        while(actend <= index){
            int connectPosition = 1;			//reset on every iteration

            // Locant slots become act's hydrogenized atoms and are also kept in hydro for the
            // nodes created later in this call.
            if(PosNumConverter.isSimpleLocantFormat(struc[actend])) {
                hydro = PosNumConverter.convertToSimpNumFormat(struc[actend], null);
		if(act != null)
		    act.setHydrogenizedAtoms(hydro);
                actend++;
		continue;
            } else if(PosNumConverter.isNumFormat(struc[actend])) {
		// Plain numbers are collected here and applied to the bonds after the loop.
		compNums.add(struc[actend]);
                actend++;
		continue;
            } else if(isCloner(struc[actend]) && act != null) {
               //multiplied terminal residues from base part
               int mul = getNumber(struc[actend].substring(0, struc[actend].length() - 1));
               // When the last fragment was hetero and act already has data, the atom replacement
               // is repeated: for every atom if the multiplier equals the atom count, else mul-1
               // more times at queued positions.
               if(isHetero(smiles) && !act.getData().equals("")) {  //there is already a substitution
                   String hetsm = smiles.substring(0,smiles.length()-1);
                   int atNo = MoleculeConverter.NumOfAtoms(act.getData());
                   String parsm = act.getData();

                   if(mul == atNo) {
                       for(int i=0; i<atNo; i++) {
                           parsm = StoreKeeper.changeAtom(parsm, hetsm, i+1);
                       }
                   } else {
                       for(int j=0; j<mul-1; j++) {
                           int pos = positionNumbers.getNext();
                           parsm = StoreKeeper.changeAtom(parsm, hetsm, pos);
                       }
                   }
                   act.setData(parsm);
               } else {
	          // Otherwise act's content, or that of its child, is copied mul-1 times.
	          int connPos = 0;
	          int count = graph.nodeCount();
	          boolean dummyParent = false;
	          SmiNode child = new SmiNode(act.getData());
                       
                   if(act.edgeCount() > 0 && act.hasChEdge()) {
		      connPos = act.chEdge(true).getConnectionPoint(1);
		      child.setData(act.chEdge(true).getEndNode().getData());
		   } else {
		      if(act.edgeCount() > 0 && act.hasParEdge())
			 connPos = act.parEdge(true).getConnectionPoint(1);
			
                      //every copy needs a parent
                      if(count == 1) {
                          dummyParent = true;
                          SmiNode tmpNode = act;
                          act = new SmiNode("");
		   
                          graph.addNode(act);
		   
                          if(graph.edgeCount() == 0)
                              graph.addEdge(new SmiBond(act, tmpNode, -1, -1));
                          else
                              graph.getEdge(0).setStartNode(act);
                       }
                }
                       
                for(int j=0; j < mul - 1; j++) {
                    if(isHetero(smiles) && act != null && act.getData().equals("")) {
                       String hetatom = smiles.substring(0,smiles.length()-1);
  	               addChild(hetatom, hydro, false, 1, -1);
		    }
                    else if(isHetero(smiles)) {
                       String tmpsm = act.getData();
                       String hetatom = smiles.substring(0,smiles.length()-1);
                       int pos = positionNumbers.getNext();
                       act.setData(StoreKeeper.changeAtom(tmpsm, hetatom, pos));
                    }
                    else
                       addChild(child, connPos);
		}
		       
                if(dummyParent)
                    graph.removeNode(act);
	      }
              actend++;
	      continue;
           }

           /*************************** fragment handling **********************************/

           if((mainIndex = findMain(actend, index)) < 0){   // no main tag was found
	       int tmpind = index+1;

	       do{
	           tmpind--;
	           if(canBeMain(tmpind))
		       tmp = findOtherContents(name[tmpind], flags);
	       }while(tmp == null && tmpind > 0);
	       
               if(tmp == null)
	           return false;
	       struc[tmpind] = tmp;
	       mainIndex = tmpind;

	   }

           smiles = struc[mainIndex];

           // Slots after the main fragment are folded into it; a cloner repeats the whole string,
           // e.g. "C" with "3*" becomes "CCC".
           if(index > mainIndex){
	       //multiplied residue from main part
	       if(isCloner(struc[mainIndex+1]) && isLast){
		   int mul = getNumber(struc[mainIndex+1].substring(0, struc[mainIndex+1].length()-1));
		   String atom = smiles;
		   for(int j=0; j<mul-1; j++)
		       smiles += atom;
		   shift++;
	       }
	       //hetero atoms are inserted into the smiles
	       int pos = 0;
	
	       boolean fix = false;
	       // Hetero tags replace atoms at queued positions, or position 1 when the queue gives -1;
	       // a following cloner repeats the replacement. A bond-end tag stops the scan, and after
	       // the first other slot the counts go to hshift.
	       for(int i=mainIndex+shift; i<=index; i++){
		   if(isEnd(struc[i]))
		       break;
		
		   if(isHetero(struc[i]) && !isHetero(smiles)){
		       String hetAtom = struc[i].substring(0, struc[i].length()-1);
		       pos = positionNumbers.getNext();
		       if(pos == -1)
			   pos = 1;
		       smiles = StoreKeeper.changeAtom(smiles, hetAtom, pos);
                       if(fix)
			   hshift++;
		       else
			   shift++;
		   }else if(isCloner(struc[i]) && isHetero(struc[i-1]) && !isHetero(smiles)){
		       for(int j=0; j < getNumber(struc[i].substring(0, struc[i].length()-1))-1; j++){
		           String hetAtom = struc[i-1].substring(0, struc[i-1].length()-1);
			   if(positionNumbers.top() == -1)
			       pos++;
			   else
			       pos = positionNumbers.getNext();
			   smiles = StoreKeeper.changeAtom(smiles, hetAtom, pos);
			}
		        if(fix)
			    hshift++;
			else
			    shift++;
		   }else
		       fix=true;
	       }
	       // mainIndex now points at the last slot folded in.
	       mainIndex = mainIndex + shift - 1;
            }

           /*************************conjunction handling*************************************/

           if(mainIndex < index-2 && (struc[mainIndex+2].equalsIgnoreCase("@") || struc[mainIndex+2].equalsIgnoreCase("&")) && isCloner(struc[mainIndex+3])){
               try {
                   String[] cyclo = {smiles, struc[mainIndex+1], struc[mainIndex+2], struc[mainIndex+3]};
                   smiles = Cyclo.makeRings(cyclo);
               } catch(IOException e) {
                   e.printStackTrace();
                   return false;
               }
               shift = 4;
	    mapped = true;
	
	    } else if(mainIndex < index-1 && struc[mainIndex+2].equalsIgnoreCase("&")) {
           try {
               String[] cyclo = {smiles, struc[mainIndex+1], struc[mainIndex+2]};
               smiles = Cyclo.makeRings(cyclo);
           } catch(IOException e) {
               e.printStackTrace();
               return false;
           }
           shift = 3;
           mapped = true;
	    } else if(mainIndex < index && struc[mainIndex+1].equalsIgnoreCase("@")) {
           try {
               String[] cyclo = {smiles, struc[mainIndex+1]};
               smiles = Cyclo.makeRings(cyclo);
           } catch(IOException e) {
               e.printStackTrace();
               return false;
           }
           shift = 2;
	    
	    }

	    //bonds before the main part
	    for(int i=actend; i<mainIndex; i++){
	        if(isEnd(struc[i])){
		    if(struc[i].equals("|.")){
			if(i == 0 && graph.nodeCount() == 0)
			    connectPosition = positionNumbers.getNext();
		    }else
		        smiles = makeBonds(smiles, i, mapped);
		}
	        else if(isCloner(struc[i]) && isEnd(struc[i-1]))
		    for(int j=0; j<getNumber(struc[i].substring(0, struc[i].length()-1))-1; j++)
		        smiles = makeBonds(smiles, i-1, mapped);
            }
            if(!isHetero(smiles))
	        smiles = checkVal(smiles);

	   //update actend
	    actend = mainIndex + shift + hshift;
	    shift = 1;
	    hshift = 0;
	   String tmpsm = (act == null) ? "" : act.getData();
	   boolean h1 = actend<=index;
	   boolean h2 = !isCloner(struc[actend]);
	   boolean h3 = !isHetero(smiles);
	   // The new node becomes act only if further slots follow, the next is not a cloner and the
	   // fragment is not hetero.
	   boolean hasItChild = h1 && h2 && h3;
	
	   // A hetero fragment loses its trailing '|' and either becomes a child of an empty act or
	   // replaces an atom of act at the next queued position.
	   if(isHetero(smiles)){
	       String hetatom = smiles.substring(0,smiles.length()-1);
	       if(tmpsm.equals(""))
		   addChild(hetatom, hydro, hasItChild, 1, -1);
	       else{
		   int pos = positionNumbers.getNext();
		   act.setData(StoreKeeper.changeAtom(tmpsm, hetatom, pos));
	       }
	       act.setData(checkVal(act.getData()));
       	   }else{
	       addChild(smiles, hydro, hasItChild, connectPosition, 1);
	   }

            mapped = false;
            isLast = false;
        }	//END WHILE
        
        // If act is the end node of one of its edges, act moves to that edge's start node.
        if(act != null && act.edgeCount() > 0){
            Vector e = act.getAllEdges();

            for(int i=0; i < e.size(); i++) {
		        if(((SmiBond)e.get(i)).getEndNode().equals(act))
		            act = ((SmiBond)e.get(i)).getStartNode();
            }
        }
        
        // For a main name every edge is removed and rebuilt from groups of four numbers: two
        // connection points and two node offsets counted from the last node, e.g. with 5 nodes an
        // offset of 0 gives node 4.
        if(isMain && !compNums.isEmpty()) {
            graph.removeAllEdges();

            FiFo compNum = new FiFo();
            int numOfNodes = graph.nodeCount();
            for(int i=0; i<compNums.size(); i++) {
                compNum = PosNumConverter.convertToCompNumFormat((String)compNums.get(i), new StringBuffer());

                int size = compNum.size() / 4;
                for(int j=0; j<size; j++) {
                    int n1 = compNum.getNext();
                    int n2 = compNum.getNext();
                    int n3 = compNum.getNext();
                    int n4 = compNum.getNext();

                    SmiNode node1 = graph.getNode(numOfNodes - n2 - 1);
                    SmiNode node2 = graph.getNode(numOfNodes - n4 - 1);

                    graph.addEdge(new SmiBond(node1, node2, n1, n3));
                }
                compNum.clear();
            }
        } else if(!compNums.isEmpty()) {
            FiFo compNum = new FiFo();
            int c = graph.edgeCount()-1;
            for(int i=0; i<compNums.size(); i++) {
                compNum = PosNumConverter.convertToCompNumFormat((String)compNums.get(i), new StringBuffer());
                						
                int size = compNum.size() / 2;
                for(int j=0; j<size; j++) {
                    int n1 = compNum.getNext();
                    int n2 = compNum.getNext();

                    int mul = graph.getEdge(c).getMul();
                    graph.getEdge(c).setMul(mul * n2 - 1);
                    graph.getEdge(c).setConnectionPoint(0,n1);
                    c--;
                }
            }
            
            while(!positionNumbers.isEmpty()) {
                int n = positionNumbers.getNext();
                graph.getEdge(c).setMul(-1);
                graph.getEdge(c).setConnectionPoint(0,n);
                c--;
            }
        }
        
        // The queue and slot arrays are emptied so the next build starts clean; the arrays take
        // the current, possibly grown, capacity.
        positionNumbers.clear();

	//reset all positions and values
	struc = new String[CAPACITY];
	name = new String[CAPACITY];
	indexes = new int[CAPACITY];
        return true;
    }

    /*
     * Marks the atoms with non-standard valence in the smiles string.
     */
    private static String checkVal(String smiles) {
       // Wraps each listed atom as "!" + atom + ":" + valence + "+", so an atom "S" with valence 4
       // becomes "!S:4+"; the pairs are consumed, so each mark is applied once.
       int size = nonStdVal.size();
       for(int i=0; i<size/2; i++) {
           int pos = nonStdVal.getNext();
           int val = nonStdVal.getNext();

           int batom = MoleculeConverter.getFirstIndexOfElement(smiles, pos);
           int eatom = MoleculeConverter.endOfAtom(smiles, pos) + 1;
           smiles = smiles.substring(0, batom) + "!" + smiles.substring(batom, eatom) + ":" + val + "+" + smiles.substring(eatom);
       }
       return smiles;
    } 
    
    /*
     * Looks for the longest prefix of the key which is in the table.
     */
    private static String findOtherContents(String key, int[] flags){
	// The last character is dropped before the first check, so the full key is not tried; as key
	// shrinks while i grows, only prefixes down to about half length are checked, e.g. lengths 5,
	// 4 and 3 for a six-letter key.
	for(int i=0; i<key.length(); i++){
	    key = key.substring(0, key.length()-1);
	    if(table.containsKey(key)){
		refactor(key, (String)table.get(key), flags);
		return (String)table.get(key);
	    }
	}
	
	return null;
    }
    
    /*
     * Corrects the counter flag after a name part has been replaced.
     */
    private static void refactor(String oldVal, String newVal, int[] flags){
	if(isCloner(oldVal))
	    flags[0] -= Integer.parseInt(oldVal.substring(0, oldVal.length()));
	// A cloner value "N*" adds N to the counter.
	if(isCloner(newVal))
	    flags[0] += Integer.parseInt(newVal.substring(0, newVal.length()-1));
    }

	/*
	 * Changes the atom at the given position of the smiles string to another one.
	 */
    public static String changeAtom(String smiles, String hetAtom, int pos) {
       // endOfAtom is used as the inclusive last index of the atom. For a valence-marked atom only
       // the element text between "!" and ":" is replaced, so "!S:4+" with "O" becomes "!O:4+".
       int atomBegin = MoleculeConverter.getFirstIndexOfElement(smiles, pos);
       int atomEnd = MoleculeConverter.endOfAtom(smiles, pos);
      
       if(smiles.substring(atomBegin, atomEnd).indexOf(':') >= 0) {
          atomBegin++;
          atomEnd = atomBegin + smiles.substring(atomBegin).indexOf(':') - 1;
       }
       smiles = smiles.substring(0, atomBegin) + hetAtom + smiles.substring(atomEnd + 1);
       
        return smiles;
    }
    
    /**
     * Main tags qualify; other non-cloners do not; a cloner qualifies unless ind > 2 and it
     * directly follows "@" or "&" whose preceding slot contains '['.
     */
    private static boolean canBeMain(int ind){
	String tag = struc[ind];

	if(isMain(tag))
	    return true;
	if(!isCloner(tag))
	    return false;
	
	if(ind > 2 && (struc[ind-1].equalsIgnoreCase("@") || struc[ind-1].equalsIgnoreCase("&")) &&
	   struc[ind-2].indexOf('[') > -1)
	    return false;

	return true;
    }

    /*
     * Wrapper addChild for inserting a node with the neighbour node.
     */
    private static void addChild(SmiNode node, int connpos) {
       // Copies the node's value and hydrogenized atoms into a new node with multiplicity 1 that
       // does not become act.
       String smiles = node.getData();
       FiFo hydro = node.getHydrogenizedAtoms();
       addChild(smiles, hydro, false, connpos, 1);
    }

	/*
	 * Add a child after creating a new node
	 */
    private static void addChild(String smiles, FiFo hydro, boolean hasItChild, int cp, int mul) {
       // A bond is made from act, or from a new empty node when act is null and cp > 1; each bond
       // takes the next queued locant as its first connection point, and with neither case no bond
       // is made.
       SmiNode newnode = new SmiNode(smiles);
       newnode.setHydrogenizedAtoms(hydro);

       if(act == null && cp > 1) {
          int pp = positionNumbers.getNext();
          SmiBond newedge = new SmiBond(new SmiNode(""), newnode, pp, cp, mul);
          graph.addEdge(newedge);
       } else if(act != null) {
          int pp = positionNumbers.getNext();
          SmiBond newedge = new SmiBond(act, newnode, pp, cp, mul);
          graph.addEdge(newedge);
       }

       graph.addNode(newnode);
       // The very first node always becomes act.
       if(hasItChild || graph.nodeCount() == 1)
          act = newnode;
    }

    /**
     * Returns the first value of the converted number text.
     */
    private static int getNumber(String str) throws NumberFormatException{
    	     StringBuffer hydr = new StringBuffer();
	    return PosNumConverter.convertToSimpNumFormat(str, hydr).getNext();
    }

    /**
     * Returns the first slot in the inclusive range holding a main tag, or -1.
     */
    private static int findMain(int startindex, int maxindex){
	for(int i=startindex; i<=maxindex; i++)
	    if(isMain(struc[i]))
		return i;

	return -1;
    }

    /*INDEX CONTENT ANALYSIS*/
	private static boolean isEnd(String str){
	    // A tag's kind is set by its last character: "." ends a bond, "*" multiplies, "|" marks a
	    // hetero atom; null is none of them.
	    if(str == null)
		return false;
	    return str.substring(str.length()-1).equals(".");
	}

	private static boolean isMain(String str){
	    // Main means any non-null tag that is not a bond end, cloner, locant, ring number, "@" or
	    // "&".
	    return !isEnd(str) && !isCloner(str) && str != null && !PosNumConverter.isSimpleLocantFormat(str) && !PosNumConverter.isRingNumFormat(str) && !str.equalsIgnoreCase("@") && !str.equalsIgnoreCase("&");
	}

	private static boolean isCloner(String str){
	    if(str == null)
		return false;
	    return str.substring(str.length()-1).equals("*");
	}

        private static boolean isHetero(String str){
		if(str == null)
		    return false;
		return str.substring(str.length()-1).equals("|");
        }

	/**
	 * A bare "." leaves str unchanged; otherwise the tag without its final "." is inserted after
	 * the element at the queue's head position, and that locant is then consumed.
	 */
	private static String makeBonds(String str, int index, boolean ismapped) throws ArrayIndexOutOfBoundsException{
	    if(struc[index].length() == 1)
		return str;

	    if(struc[index].length() < 1)
		return str;

	    int i=0;
	
	    i = MoleculeConverter.getlLastIndexOfElement(str, positionNumbers.top());

	str = str.substring(0, i+1)
	    +struc[index].substring(0, struc[index].length()-1)+str.substring(i+1);
        positionNumbers.getNext();

	return str;
    }

    /*ARRAY METHODS*/
	private static void resizeArray(){
	    // Grows capacity by half in integer steps (16 becomes 24) and copies the old entries; the
	    // first two-thirds of the new capacity equals the old size.
	    String[] tmpstruc = new String[CAPACITY];
	    String[] tmpname = new String[CAPACITY];
            int[] tmpindex = new int[CAPACITY];

	    tmpstruc = struc;
            tmpindex = indexes;
	    tmpname = name;

	    CAPACITY = 3 * (CAPACITY / 2);
        
	    struc = new String[CAPACITY];
	    indexes = new int[CAPACITY];
	    name = new String[CAPACITY];
        
            for(int i=0; i<2*CAPACITY/3; i++){
		struc[i] = tmpstruc[i];
                indexes[i] = tmpindex[i];
		name[i] = tmpname[i];
	    }
	}

/*MESSAGE METHODS*/
	private static void Error(String name){
	    // Prints the name without a newline.
	    System.out.print(name+": ");
	}
    
    /**
     * This method splits a string into an array of strings.
     */
    public static String[] split(String str, char delim){
	// Empty fields are kept: "a--b" gives ["a", "", "b"], a trailing delimiter adds a final "",
	// and an empty string gives [""].
	Vector vec = new Vector();
	
	int i=0;
	int actstart=0;
	for(; i<str.length(); i++){
	    if(str.charAt(i) == delim){
		vec.add(str.substring(actstart, i));
		actstart = i+1;
	    }
	}
	vec.add(str.substring(actstart, i));

	String[] retVal = new String[vec.size()];
	for(int j=0; j<retVal.length; j++)
	    retVal[j] = (String)vec.get(j);

	return retVal;
    }
}
