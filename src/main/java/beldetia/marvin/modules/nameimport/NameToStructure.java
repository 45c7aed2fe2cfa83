package beldetia.marvin.modules.nameimport;

import java.io.IOException;
import java.util.EmptyStackException;
import java.util.Stack;
import java.util.Vector;

/**
 * this class is for splitting a compound name to main
 * and side chain names and return SmiGraph.
 * This class cooperates with StoreKeeper, SmiGraph,
 * SmiNode, SmiBond, MoleculeConverter, and PosNumConverter
 */
public class NameToStructure {

   private static char[] opSep = { '(', '[', '{' };
   private static char[] clSep = { ')', ']', '}' };
   private static CharCollection openSeparators = new CharCollection(opSep);
   private static CharCollection closeSeparators = new CharCollection(clSep);

   /**
    * main stack
    */
   private static Stack sections = new Stack();

   /**
    * numbers from simply numbering format
    * 1,2,3,4...
    */
   private static FiFo positionNumbers = new FiFo();

   /**
    * numbers from complex numbering format
    * used only for adding sidechains
    */
   private static FiFo compLoc = new FiFo();

   /**
    * starting method for getting name of molecule
    * returns stuctured graph
    * @param molName name of molecule
    */
   public static SmiGraph split(String molName)
      throws NullPointerException, IOException {
      // Wrapping the whole name in "(" and ")" makes the scan always end on an opening bracket.
      // That final bracket pushes the last section through buildSections, and the leftmost
      // separator leaves the finished graph on top of sections.
      molName = new StringBuffer().append("(").append(molName).
                append(")").toString();
      char[] name = molName.toCharArray();

      int i, j;

      //index of last processed char
      int actend = name.length;

      //indicates that last situated char at (,[,{ or ),],}
      boolean lastClose = true;

      //indicates thatwe processing last part of name
      boolean isLast = true;

      //indicates that it is not necessary
      //to process a string inside brackets
      boolean inBracket = false;

      //clears positionNumbers, that can contains numbers from previous calls
      positionNumbers.clear();

      //clears compLoc, that can contains numbers from previous calls
      compLoc.clear();

      //clears sections, valences and spiro flag left from previous calls
      sections.clear();
      nonStdVal.clear();
      isSpiro = false;


      // The name is scanned right to left, so side chains come before their parent. Each closing
      // separator pushes a ")" marker, and the matching opening separator collapses everything
      // above that marker into one graph.
      for (i = name.length - 1; i >= 0; i--) {

         //if next char is ) ] }
         if (closeSeparators.contains(name[i])) {

            //finds pair of name[i]
            j = findPairOfSeparator(molName, i);

            //if in this bracket is simple locant format, then regarding
            //this bracket as part of name, and setting inBracket flag
            if (PosNumConverter.isSimpleLocantFormat(molName.substring(j + 1, i))) {
               // A bracket holding only locants stays part of the name. inBracket stops the next
               // closing/opening pair from cutting the name there, and the matching opening
               // separator clears it again.
               inBracket = true;

            //if in this bracket is ring numbering format, then regarding
            //this bracket as part of name
            } else if (name[i] == ']' &&
                PosNumConverter.isRingNumFormat(molName.substring(j, i + 1))) {

            //if this name and next is not in braket, then it
            //should be as new name
            } else if (!inBracket) {
               // When the bracket directly follows the previous cut, the text between them is
               // empty, so nothing is built and only the marker is pushed.
               if (i != actend - 1) {
                  SmiGraph mol = build(molName.substring(i + 1, actend), lastClose, isLast);
                  // Only the first built section, which is the rightmost part of the name, is
                  // treated as last.
                  isLast = false;
                  if (mol != null) {
                     sections.add(mol);
                  }
               }

               //saves closing separator for building multiple side chains
               sections.add(")");

               //saves index of last processed char
               actend = i;
               lastClose = true;
            }

         //if next char is ( [ }
         } else if (openSeparators.contains(name[i])) {

            //finds pair of name[i]
            j = findPairOfSeparator(molName, i);

            //if the bracket holds ring or locant numbering, it is part of the name
            if (name[i] == '[' &&
                PosNumConverter.isRingNumFormat(molName.substring(i, j + 1))) {
               inBracket = false;

            } else if (PosNumConverter.isSimpleLocantFormat(molName.substring(i + 1, j))) {
               inBracket = false;
            } else if (!inBracket) {
               if (i != actend - 1) {
                  // When the text after the opening bracket, minus its trailing
                  // separator, is a plain locant list, it only supplies position numbers for the
                  // enclosed chain and builds no graph.
                  if (PosNumConverter.isSimpleLocantFormat(molName.substring(i + 1, actend - 1))) {
                     pushToPosNums(molName.substring(i + 1, actend - 1));
                  } else {
                     SmiGraph mol = build(molName.substring(i + 1, actend), lastClose, isLast);
                     isLast = false;
                     if (mol != null) {
                        sections.add(mol);
                     }
                  }
               }
               // Every section built since the matching ")" is merged now. This must happen before
               // actend moves left past this bracket.
               buildSections();
               actend = i;
               lastClose = false;
            }
         }
      }
      // The result is whatever buildSections left on top. An empty stack here throws
      // EmptyStackException.
      return (SmiGraph) sections.pop();
   }

   /**
    * Returns the index of the matching separator for the one at i, counting nesting of that same
    * kind only. For "(a(b))" with i=5 the result is 0. A non-separator gives -1. An unbalanced
    * text runs off the string and throws StringIndexOutOfBoundsException.
    */
   public static int findPairOfSeparator(String text, int i) {
      String open = "([{";
      String close = ")]}";
      char mysep = text.charAt(i);
      int br = 1;
      if (close.indexOf(mysep) > -1) {
         char pair = open.charAt(close.indexOf(mysep));
         while (br > 0) {
            i--;
            if (text.charAt(i) == pair) {
               br--;
            } else if (text.charAt(i) == mysep) {
               br++;
            }
         }
         return i;
      } else if (open.indexOf(mysep) > -1) {
         char pair = close.charAt(open.indexOf(mysep));
         while (br > 0) {
            i++;
            if (text.charAt(i) == pair) {
               br--;
            } else if (text.charAt(i) == mysep) {
               br++;
            }
         }
         return i;
      }
      return -1;
   }

   /**
    * builds main part of a molecule
    */
   private static void buildSections() throws IOException {
      int cl;

      // temporate stack for storing and sorting elements from main stack
      Stack builder = new Stack();

      SmiGraph actParent, tmpgr;
      // Everything down to the nearest ")" marker is moved to builder, which reverses the order so
      // that the parent pushed last ends up on top of builder.
      while (!sections.empty() && !sections.peek().equals(")")) {

         //if is cloning prefix in graph, then cloning graph
         SmiNode node = ((SmiGraph) sections.peek()).getNode(0);
         // A node whose data ends in "*" is a multiplier pushed by cutCloner, for example "3*". It
         // adds cl-1 clones of the graph beneath it, so that graph appears cl times in total.
         if (node.getData().endsWith("*")) {
            String top = node.getData();
            sections.pop();
            cl = Integer.parseInt(top.substring(0, top.length() - 1));
            for (int i = 0; i < cl - 1; i++) {
               tmpgr = ((SmiGraph) sections.peek()).cloneGraph();
               builder.add(tmpgr);
            }
         }
         builder.add(sections.pop());
      }


      try {
         //removes closing ")", and popes actParent element
         sections.pop();
         // The popped marker must exist and builder must be non-empty. Otherwise the name had
         // nothing to attach, and the failure is reported as IOException.
         actParent = (SmiGraph) builder.pop();
      } catch (EmptyStackException e) {
         throw new IOException("Invalid name");
      }


      //if main element in brackets has locants,
      //then adding to MainHead all locants

      if (!compLoc.isEmpty() || isSpiro) {
         if (!builder.empty()) {
            Vector v = new Vector();
            v.add(actParent);
            while (!builder.empty()) {
               SmiGraph sg = (SmiGraph) builder.pop();
               if (sg.getNode(0).getData().equals("spiro")) {
                  break;
               }
               v.add(sg);
               actParent.addGraph(sg);
            }

            addGraph(v);
         } else if (isSpiro)
            setEdgesToSpiro(actParent);
      }


      while (!builder.empty()) {
         SmiNode tmpnode = ((SmiGraph) builder.peek()).getNode(0);

         //if it is number for adding hydrogen
         if (PosNumConverter.isComplexLocantFormat(tmpnode.getData())) {
            addHydrogen(actParent, tmpnode.getData());
            builder.pop();

            //if it is unsaturation atom
         } else if (tmpnode.getData().equals("")) {
            addGraphAsChild(actParent, (SmiGraph) builder.pop(), new FiFo());
         } else {
            addGraphAsChild(actParent, (SmiGraph) builder.pop(), new FiFo());
         }
      }

      // Non-standard valence marks are applied only after all children are merged, because
      // addNonStdVal indexes nodes from the end of the node list. The queue is cleared so the next
      // section does not reuse them.
      if (!nonStdVal.isEmpty()) {
         addNonStdVal(actParent, nonStdVal);
         nonStdVal.clear();
      }

      sections.push(actParent);
   }

   private static void addHydrogen(SmiGraph graph, String nums) {
      FiFo n = PosNumConverter.convertToCompNumFormat(nums, new StringBuffer());
      // The queue holds pairs, hydrogen count first and then node index, so 4 entries give 2
      // additions.
      int size = n.size() / 2;
      int atNo;
      SmiNode tmp;
      for (int i = 0; i < size; i++) {
         atNo = n.getNext();
         tmp = graph.getNode(n.getNext());
         tmp.addHydrogen(atNo);
      }
   }

   private static void setEdgesToSpiro(SmiGraph graph) {
      for (int i = 0; i < graph.edgeCount(); i++) {
         graph.getEdge(i).setMul(0);
      }
   }

   private static void addGraph(Vector vec) {
      if (vec.size() > 1) {
         // Each bond takes four values from compLoc: pos1, mol1, pos2, mol2. For example 8 values
         // give 2 bonds. At least one bond is always made, with the max() defaults used when
         // compLoc runs dry.
         int size = max(compLoc.size() / 4, 1);
         // After a spiro prefix the joining bonds get multiplicity 0. isSpiro is reset so that it
         // applies only once.
         int mul = isSpiro ? 0 : 1;
         isSpiro = false;

         for (int i = 0; i < size; i++) {
            int pos1 = max(compLoc.getNext(), 1);
            int mol1 = max(compLoc.getNext(), 0);
            int pos2 = max(compLoc.getNext(), 1);
            int mol2 = max(compLoc.getNext(), 1);

            // Molecule numbers count back from the end of the vector, so 0 selects the last graph
            // added.
            SmiNode start =
               ((SmiGraph) vec.get(vec.size() - mol1 - 1)).getNode(0);
            SmiNode end = ((SmiGraph) vec.get(vec.size() - mol2 - 1)).getNode(0);
            SmiBond edge = new SmiBond(start, end, pos1, pos2, mul);
            ((SmiGraph) vec.get(0)).addEdge(edge);
         }
      } else if (isSpiro) {
         SmiGraph graph = (SmiGraph) vec.get(0);
         for (int i = 0; i < graph.edgeCount(); i++) {
            graph.getEdge(i).setMul(0);
         }
      }
   }

   /**
    * adds graph as child to the parent graph
    * @param pargr parent graph
    * @param chgr child graph
    */
   private static void addGraphAsChild(SmiGraph pargr,
                                     SmiGraph chgr, FiFo f) {
      boolean hasBlank = false;
      boolean hasBlankEdge = false;
      int nodeCount = pargr.nodeCount();
      int pos = 1;
      for (int i = 0; i < chgr.nodeCount(); i++) {
         // Nodes with empty data are placeholders and are never copied into the parent. Their
         // edges are handled by addEgdeAsChild instead.
         if (chgr.getNode(i).getData().equals("")) {
            hasBlank = true;
         } else {
            pargr.addNode(chgr.getNode(i));
         }
      }

      SmiBond e;
      for (int i = 0; i < chgr.edgeCount(); i++) {
         e = chgr.getEdge(i);
         //if this site is non standard valence, then it must be appended to preceding node
         if (e.getStartNode().getData().equals("")) {
            addEgdeAsChild(pargr, e, hasBlank, nodeCount);
            hasBlankEdge = true;

         } else
            pargr.addEdge(e);
      }

      // The child is bonded to parent node 0 at the next queued position only when none of its
      // edges came from a placeholder, so each attached child consumes one position number.
      hasBlank = hasBlankEdge;
      if (!hasBlank) {
         pos = positionNumbers.getNext();
         e = new SmiBond(pargr.getNode(0), chgr.getNode(0), pos, 1);
         pargr.addEdge(e);
      }
   }

   /**
    * adds edge as child to the parent graph
    * if the edge is non standard valence, then puting on null location in graph
    * @param pargr parent graph
    * @param e edge should be add to parent graph
    */
   private static void addEgdeAsChild(SmiGraph pargr, SmiBond e,
                                      boolean hasBlank, int nodeCount) {

      //if it is non standard valence
      if (e.getMul() < 0) {
         // A negative multiplicity is read as an offset back from the parent's node count at the
         // time the child was attached. For example a count of 5 and a multiplicity of -1 select
         // node 4.
         int nodenum = nodeCount + e.getMul();
         String tmpsm = pargr.getNode(nodenum).getData();
         String hetatom = e.getEndNode().getData();
         int p = e.getConnectionPoint(0);
         String smi = StoreKeeper.changeAtom(tmpsm, hetatom, p);
         pargr.getNode(nodenum).setData(smi);
         pargr.removeNode(e.getEndNode());

         //if it is unsaturation nitrogen position
      } else {
         pargr.addEdge(e);
         // The index is taken before the start node is moved to parent node 0, and it is floored
         // at 0 in case the old start node is missing.
         int index = max(0, pargr.getNodeIndex(e.getStartNode()));
         e.setStartNode(pargr.getNode(0));

         if (!hasBlank) {
            e.setConnectionPoint(index, positionNumbers.getNext());
         }

      }
   }

   private static FiFo nonStdVal = new FiFo();

   /**
    * builds twome element name
    * @param text name of element
    */
   private static SmiGraph build(String text, boolean isMain,
                                 boolean isLast) throws NullPointerException {
      text = cutCloner(text);
      text = cutSpecial(text);
      // Locant, valence and hydrogen suffixes are stripped repeatedly until one pass changes
      // nothing.
      while (!text.equals(text = cutPosNums(text))) {
         ;
      }

      //if it is locants
      if (text.equalsIgnoreCase("") || text.equalsIgnoreCase("-")) {
         return null;
      }

      SmiGraph retVal = StoreKeeper.buildMolecule(text, isMain, isLast);

      //if it isn't valid
      if (retVal == null) {
         throw new NullPointerException("Invalid name");
      }

      return retVal;
   }

   private static SmiGraph addNonStdVal(SmiGraph graph, FiFo nonStdVal) {
      // Each entry is a triple of atom number, molecule offset from the end and valence. The
      // SMILES atom is rewritten to "!atom:val+".
      int size = nonStdVal.size() / 3;
      int atno, batom, eatom, val, molno, nodeCount = graph.nodeCount();
      String smiles;
      for (int i = 0; i < size; i++) {
         atno = nonStdVal.getNext();

         molno = nodeCount - nonStdVal.getNext() - 1;

         val = nonStdVal.getNext();
         smiles = graph.getNode(molno).getData();
         batom = MoleculeConverter.getFirstIndexOfElement(smiles, atno);
         eatom = MoleculeConverter.endOfAtom(smiles, atno) + 1;
         smiles = new StringBuffer().append(smiles.substring(0, batom)).
             append("!").append(smiles.substring(batom, eatom)).append(":").
             append(val).append("+").append(smiles.substring(eatom)).toString();
         graph.getNode(molno).setData(smiles);

      }
      return graph;
   }

   /**
    * returns part of graph not contains clone format
    */
   private static String cutCloner(String text) {
      String tmpcl;

      // A trailing "-" means the last part is a locant, not a multiplier, so the text is returned
      // unchanged.
      if (text.endsWith("-")) {
         return text;
      }

      String[] tmp = StoreKeeper.split(text, '-');
      String name = tmp[tmp.length - 1];
      // Any "spiro" prefix is skipped before the multiplier is looked up.
      if (name.indexOf("spiro") > -1) {
         name = name.substring(name.indexOf("spiro") + 5);
      }

      //if the last part is bisformat
      if ((tmpcl = StoreKeeper.getVal(name)) != null &&
          tmpcl.endsWith("*")) {
         SmiNode node = new SmiNode(tmpcl);
         SmiGraph graph = new SmiGraph();
         graph.addNode(node);
         // The multiplier graph is pushed before the graph it multiplies. Because the scan runs
         // right to left, it ends up above that graph in sections, which is where buildSections
         // expects it.
         sections.add(graph);
         return (text.substring(0, text.length() - name.length()));
      } else {
         return text;
      }
   }


   private static boolean isSpiro = false;
   private static int spiroMul = 0;

   private static String cutSpecial(String text) {
      //if the name ends with spiro
      if (text.endsWith("spiro")) {
         isSpiro = true;
         text = text.substring(0, text.length() - 5);
         // The stack is snapshotted so the code can tell whether cutCloner pushed a multiplier. If
         // it did, that multiplier is consumed here and added to spiroMul instead of cloning.
         Stack tmpst = (Stack) sections.clone();
         text = cutCloner(text);

         if (!tmpst.equals(sections)) {
            SmiGraph g = (SmiGraph) sections.pop();
            String s = g.getNode(0).getData();
            s = s.substring(0, s.length() - 1);
            spiroMul += Integer.parseInt(s);
         } else {
            spiroMul++;
         }
         SmiNode sn = new SmiNode("spiro");
         SmiGraph sg = new SmiGraph();
         sg.addNode(sn);
         sections.add(sg);
         int tmp = text.lastIndexOf('-');
         // Everything from the last "-" onward is dropped. Without a "-" the whole rest is
         // dropped.
         return (tmp > -1) ? text.substring(0, tmp) : "";
      } else
         return text;
   }

   private static String cutNonStdValNum(String text, FiFo nonStdVal) {
      if (text.endsWith("-")) {
         text = text.substring(0, text.length() - 1);
      }

      String[] tmp = StoreKeeper.split(text, '-');

      //if the last part is non standard valence format
      if (tmp[tmp.length - 1].indexOf('?') >= 0 ||
          tmp[tmp.length - 1].indexOf("$l") >= 0) {

         nonStdVal.add(createNonStdVal(tmp[tmp.length - 1]));
         return text.substring(0, text.length() -
                               tmp[tmp.length - 1].length());
      } else {
         return text;
      }
   }

   private static FiFo createNonStdVal(String valNums) {
      String val;
      FiFo retVal = new FiFo();

      String[] str = StoreKeeper.split(valNums, ',');

      int index;
      String tmp;
      for (int i = 0; i < str.length; i++) {
         // With no "$l" or "?" marker, or one at index 0, the token adds nothing.
         index = max(str[i].lastIndexOf("$l"), str[i].lastIndexOf('?'));
         if (index > 0) {
            tmp = str[i].substring(0, index);

            //append atom number
            retVal.add(PosNumConverter.convertToCompNumFormat(tmp, new StringBuffer()));

            index = str[i].indexOf('^');
            // The valence is read between "^" plus one char and the last char, so "2?^(5)" yields
            // 5.
            val = str[i].substring(index + 2, str[i].length() - 1);
            retVal.add(Integer.parseInt(val));
         }
      }
      return retVal;
   }


   /**
    * returns part of name not contains locants format
    */
   private static String cutPosNums(String text) {
      text = cutNonStdValNum(text, nonStdVal);

      if (text.endsWith("-")) {
         text = text.substring(0, text.length() - 1);
      }
      String[] tmp = StoreKeeper.split(text, '-');

      //if it is in hydrogen addition format
      if (PosNumConverter.isHAddition(tmp[tmp.length - 1])) {
         SmiGraph s = new SmiGraph();
         SmiNode n = new SmiNode(PosNumConverter.getHAdditions(tmp[tmp.length - 1]));
         s.addNode(n);
         sections.add(s);
         text = text.substring(0, text.length() - tmp[tmp.length - 1].length());
      } else if (PosNumConverter.isSimpleLocantFormat(tmp[tmp.length - 1])) {
         pushToPosNums(tmp[tmp.length - 1]);
         text = text.substring(0, text.length() - tmp[tmp.length - 1].length());
      } else if (PosNumConverter.isComplexLocantFormat(tmp[tmp.length - 1])) {
         compLoc.add(PosNumConverter.convertToCompNumFormat(tmp[tmp.length - 1], new StringBuffer()));
         text = text.substring(0, text.length() - tmp[tmp.length - 1].length());
      } else {
         // When the last part is not a locant, a -1 entry is still queued in locants.
         FiFo f = new FiFo();
         f.add(-1);
         locants.add(f);
      }


      return text;
   }


   private static Vector locants = new Vector();
   /**
    * pushes string in simply locant format to positionNumbers stack
    * @param text in simply locant format
    */
   private static void pushToPosNums(String text) {

      FiFo f = new FiFo();
      String[] tmp = StoreKeeper.split(text, ',');
      for (int i = 0; i < tmp.length; i++) {
         // Position numbers are queued in name order and taken one per attached child in
         // addGraphAsChild.
         positionNumbers.add(Integer.parseInt(tmp[i]));
         f.add(Integer.parseInt(tmp[i]));
      }
      locants.add(f);
   }

   private static int max(int first, int second) {
      return (first > second) ? first : second;
   }

}
