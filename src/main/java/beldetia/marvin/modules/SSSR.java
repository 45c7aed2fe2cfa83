package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.CGraph;

import java.util.BitSet;

/**
 * SSSR is a {@link CallbackIface} class that
 * calculates the Smallest Set of Smallest Rings in a molecule (a {@link beldetia.struc.CGraph}).
 * 
 */
public final class SSSR implements CallbackIface{

    
    protected CGraph graph;
    
    private long grinvCC = 0;

    public SSSR() {
    }

    public SSSR(CGraph _graph) {
        this();
        graph = _graph;
        nullSet = new BitSet(graph.getNodeCount());
    }
	
    /**
     * sets the graph as the input of the module
     * @param _graph the graph whose ring systems we want to find.
     */
    public final void setGraph(CGraph _graph){
        graph = _graph;
        nullSet = new BitSet(graph.getNodeCount());
    }
	
	
    /**
     * returns the rings as an int[] array of atom indexes of which ring consists of.
     * Must call one of <code>startRingSearch...</code> method first.
     * @return the rings as an int[] array of atom indexes of which ring consists of.
     * @see #startRingSearch(boolean)
     */
    public final int[][] getRings(){
        fillRingIdx(ringIdxes, rings);
        return ringIdxes;
    }

    public final int getRingsize(){
        return ringIdxes.length;
    }

    public final int getRingCount(){
        return ringIdxes.length;
    }

    public final int[][] getBondIndexes(){
        return ringBondIndexes;
    }

    public final long[] getBondSet(){
        return ringBonds;
    }

    public final int[] getBondSetInt(){
        return ringBondsInt;
    }

    /**
     * initializes the network.
     */
    public final void networkInit(){
        int nodeCount = graph.getNodeCount();
        nOfEchel = 0;
        // Arrays grow only when the new graph needs more room, so buffers from a larger earlier
        // graph are kept.
        if(upEchel == null || sSSRLength > upEchel.length){
            rings = new long[sSSRLength][];
            upEchel = new long[sSSRLength][];
        }
        if(mergeIndex == null || mmessages > mergeIndex.length){
            mergeIndex = new int[mmessages][2];
            mergeTable = new IMessage[mmessages][2];
        }
        ctab = graph.getCtab();
        btab = graph.getBtab();
        if(nodes == null || nodeCount > nodes.length){
            nodes = new INode[nodeCount];
        }
        // Atoms left with zero edges after pruning cannot lie on a ring and get no INode, which
        // the send and receive loops treat as absent.
        int noOfEdges[] = cutBranch();
        int[] edges;
        int j;
        int edgeCount;
        int neighbour;
        IMessage msg;
        for (int i = 0; i < nodeCount; i++) {
            if(noOfEdges[i]>0){
                edges = ctab[i];
                edgeCount = edges.length;
                // Existing INode objects are reused across searches; only missing ones are
                // created.
                if(nodes[i] == null){
                    nodes[i] = new INode(edgeCount);
                }
                for (j = 0; j < edgeCount; j++) {
                    neighbour = edges[j];
                    if(noOfEdges[neighbour] > 0){
                        // Each surviving bond direction seeds one message whose first node is the
                        // neighbour and whose label holds only that bond.
                        msg = getNewPmessage(null, neighbour, btab[i][neighbour]);
                        nodes[i].addToSend(msg);
		    }
		}
            }
        }
    }
	
    /**
     * Starts the SSSR search.<p>
     * It is possible that a complex polycyclic system has many SSSRs,
     * only one set of rings is selected.
     * @param cssr if true then also complete smallest ring representation will be found, otherwise false only SSSR.
     * @see #getRings()
     * @see #getBondSet()
     * @see #getRingsize()
     * @see #getRingCount()
     * @see #getBondIndexes()
     * @see #getBondSetInt()
     */
    public final void startRingSearch(boolean cssr){
        int nodeCount = graph.getNodeCount();
        int j = 0;
        mmessages = graph.getEdgeCount();
        // Messages can travel at most half the smaller of node and edge count before every ring of
        // that size has met; the extra step lets the last half-length ring close.
        int maxSteps = nodeCount<mmessages?nodeCount:mmessages;
        maxSteps = maxSteps/2 + 1;
        // Cyclomatic number: rings = edges - nodes + connected fragments; e.g. a naphthalene
        // skeleton has 11 edges, 10 nodes, 1 fragment, so 2 rings are expected.
        sSSRLength = mmessages-nodeCount+graph.findFrags(selectionMoleculeClass==null?(selectionMoleculeClass=classForName("beldetia.struc.SelectionMolecule")):selectionMoleculeClass).length;
        // A forest gives zero or a negative count, which is clamped so no search or allocation
        // happens.
        sSSRLength = sSSRLength>0 ? sSSRLength : 0;
        boolean foundAllSSSR = false;
        ringsLength = 0;
        int step = 1;
        if(sSSRLength>0){
            networkInit();
            // Stops as soon as the expected number of independent rings is found or the step limit
            // is hit; each step grows every message by one bond, so rings are found in order of
            // increasing size.
            for (; ringsLength < sSSRLength && step < maxSteps; step++)
            {
                for (int i = 0; i < nodeCount; i++) {
                    send(i);
		}
                // Edge collisions (two messages arriving over each other's first edge) are checked
                // before node collisions so odd rings close before even ones at the same step.
                for(j=0; j<nodeCount && !foundAllSSSR; j++){
                    foundAllSSSR = receiveMerge(j);
                }
                for(j = 0; j< nodeCount && !foundAllSSSR; j++){
                    foundAllSSSR = receiveNodeColl(j);
                }
            }
            // Returns every pending message to the free store and drops the echelon rows so a
            // later search starts from empty tables.
            freeup();
            if(cssr){
                generateNewRing();
            }
            // Only allocated here; getRings fills it, so getRings before a search throws on a null
            // array.
            ringIdxes = new int[ringsLength][];
        }
    }
	
    /**
     * sending messages to all possible destination
     * @param aNode The index of the node from which we want to send the message.
     */
    final void send(int aNode){
        INode current = nodes[aNode];
        if(current == null){
            return;
        }
        IMessage[] messages = current.getSend();
        IMessage message;
        int[] connections = ctab[aNode];
        int count = connections.length;
        int j,i;
        int nextNode;
        for (j = 0; j < count; j++) {
            nextNode = connections[j];
            if(nodes[nextNode] == null){
                continue;
            }
            for (i = 0; i < current.getSendSize(); i++) {
                message = messages[i];
                // A message is not sent back to a node it already names as last, which keeps it
                // from reversing along the bond it came in on.
                if(!message.getLast().get(nextNode)){
                    int bond = btab[aNode][nextNode];
                    IMessage newMessage = getNewPmessage(message, 0, 0);
                    newMessage.setLast(aNode);
                    newMessage.setMessage(bond);
                    nodes[nextNode].add(newMessage);
                }
            }
        }
        // The originals were copied into every outgoing message, so they go to the free store once
        // all neighbours are served.
        for (i = 0; i < current.getSendSize(); i++) {
            addToUnused(messages[i]);
        }
        current.emptySendBuffer();
    }
	
    /**
     * receiving of messages merging the last
     */
    final boolean receiveMerge(int aNode){
        INode current = nodes[aNode];
        if(current == null){
            return false;
        }
        IMessage[] messages = current.getReceived();
        IMessage message;
        int firstEdgeIdx;
        int i;
        int firstNodeIdx;
        int recSize = current.getReceivedSize();
        //merging last
        for (i = 0; i < recSize; i++) {
            message = messages[i];
            firstEdgeIdx = message.getFirstEdge();
            // Slot 0 or 1 records which end of the first edge the message started from; a message
            // from each end meeting here means a ring of odd length.
            firstNodeIdx = graph.indexOf(graph.getEdge(firstEdgeIdx).getNode1())==message.getFirst()?0:1;
            if(mergeTable[firstEdgeIdx][firstNodeIdx] == null){
                mergeTable[firstEdgeIdx][firstNodeIdx] = message;
                mergeIndex[firstEdgeIdx][firstNodeIdx] = i;
            }else{
                // Duplicates from the same start end are folded into the first one by merging
                // their last-node sets, then recycled.
                mergeTable[firstEdgeIdx][firstNodeIdx].mergeLast(message.getLast());
                addToUnused(message);
                messages[i] = null;
            }
        }
        for (i = 0; i < recSize; i++) {
            message = messages[i];
            if(message != null){
                firstEdgeIdx = message.getFirstEdge();
                if(mergeTable[firstEdgeIdx][0] != null && mergeTable[firstEdgeIdx][1] != null){
                    if(join(mergeTable[firstEdgeIdx][0], mergeTable[firstEdgeIdx][1])){
                        return true;
                    }
                    addToUnused(mergeTable[firstEdgeIdx][0]);
                    addToUnused(mergeTable[firstEdgeIdx][1]);
                    // Both merged messages are cleared from the receive buffer so receiveNodeColl
                    // does not pair them again.
                    messages[mergeIndex[firstEdgeIdx][0]] = null;
                    messages[mergeIndex[firstEdgeIdx][1]] = null;
                }
            }
        }
        // The merge table is shared by all nodes, so it is reset before the next node uses it.
        for (i = 0; i < mmessages; i++) {
            mergeTable[i][0] = null;
            mergeTable[i][1] = null;
        }
        return false;
    }
	
    /**
     * receiving of messages by node collision
     * @param aNode the node number to which we want to pass the messages
     * @return true if found all SSSRs, false otherwise
     */
    final boolean receiveNodeColl(int aNode){
        INode current = nodes[aNode];
        if(current == null){
            return false;
        }
        IMessage[] messages = current.getReceived();
        IMessage message1;
        IMessage message2;
        int i,j;
        int recSize = current.getReceivedSize();
        boolean[] foundRing = new boolean[recSize];
        //node collision
        int firstNodeIdx1;
        int firstNodeIdx2;
        for (i = 0; i < recSize; i++) {
            message1 = messages[i];
            if(message1 == null){
                continue;
            }
            firstNodeIdx1 = message1.getFirst();
            for (j = i + 1; j < recSize; j++) {
                message2 = messages[j];
                if(message2 == null){
                    continue;
                }
                firstNodeIdx2 = message2.getFirst();
                // Two messages from the same origin meeting at this node close an even ring
                // through that origin.
                if(firstNodeIdx1==firstNodeIdx2){
                    if(join(message1, message2)){
                        return true;
                    }
                    foundRing[i] = true;
                    foundRing[j] = true;
                }
            }
        }
        // Messages that closed a ring stop travelling; the rest move to the send buffer for the
        // next step.
        for (i = 0; i < recSize; i++) {
            message1 = messages[i];
            if(message1 != null && !foundRing[i]){
                current.addToSend(message1);
            }else{
                addToUnused(message1);
            }
        }
        current.emptyReceivedBuffer();
        return false;
    }
	
	
    /**
     * Joins two matching messages. If it is possible draws or contructs a new ring
     * @param msg1 The first message.
     * @param msg2 The second message.
     * @return true if the required SSSR number is reached false otherwise.
     */
    final boolean join(IMessage msg1, IMessage msg2){
        long[] combined = new long[mmessages/64 + 1];
        long[] temp = new long[mmessages/64 + 1];
        or(combined, msg1.getLabel());
        or(combined, msg2.getLabel());
        or(temp, combined);

        // After removing each message's own bonds, apart from the first edges, anything left means
        // the two paths share bonds and do not form a simple ring.
        xor(temp, msg1.getLabel());
        xor(temp, msg2.getLabel());
        clear(msg1.getFirstEdge(), temp);
        clear(msg2.getFirstEdge(), temp);
        if(!isZero(temp)){
            return false;
        }
        return addToRing(combined, temp);
    }
	
    /**
     * Adds the bit array to the rings if it fits to the SSSRs
     * @param combined The rings itself as a long array
     * @param temp work array used for the Gauss elimination
     * @return true, if number of found rings equal to the max numer of all SSSRs, false otherwise.
     */
    final boolean addToRing(long[] combined, long[] temp){
        // A ring already stored, or any ring once the full count is reached, is rejected before
        // elimination.
        if(!contains(combined, false)){
            // Elimination runs on a copy because gaussElim changes its argument and the original
            // bit set is what gets stored.
            System.arraycopy(combined, 0, temp, 0, combined.length);
            if(gaussElim(temp)){
                rings[ringsLength++] = combined;
                return ringsLength == sSSRLength;
            }
        }
        return false;
    }
	
    long[][] upEchel;
    int nOfEchel = 0;

    /**
     * performe Gauss elimination on the messages and saves the result in a special data structure.
     * @param vec
     * @return true if the vector is not the linear combination of the saved vectors otherwise false.
     */
    final boolean gaussElim(long[] vec){
		
        if(nOfEchel == 0){
            upEchel[nOfEchel++] = vec;
            return true;
        }
			
        int firstSet = getFirstSetBitPosition(vec);
        int prevSet = -1;
        int actualSet;
        int vecLength;
        int i,z;
        long[] actual;
        for(i = 0; i< nOfEchel; i++){
            actual = upEchel[i];
            actualSet = getFirstSetBitPosition(actual);
            // Insert before the first row whose leading bit comes later, which keeps the rows
            // ordered.
            if(prevSet < firstSet && firstSet < (actualSet=getFirstSetBitPosition(actual))){
                System.arraycopy(upEchel, i, upEchel, i+1,nOfEchel-i);
                upEchel[i] = vec;
                nOfEchel++;
                return true;
            }
            // A shared leading bit is cancelled by XOR (addition over GF(2)); the vector's new
            // leading bit is then checked against later rows.
            if(firstSet == actualSet){
                vecLength = vec.length;
                for(z = 0; z<vecLength; z++){
                    vec[z] ^= actual[z];
                }
                firstSet = getFirstSetBitPosition( vec );
            }
                        
        }
        // A nonzero remainder with a leading bit past all rows is appended at the end.
        if(!isZero(vec)){
            upEchel[nOfEchel++] = vec;
            return true;
        }
        return false;
    }	
	
    /**
     * Returns true if the given bit array with a long length is the bit array of one of the rings.
     * @param elem A bit array
     * @param cssr if true then assumes that we are constructing CSSR otherwise if cssr false then we are constructing SSSR.
     * @return true if the given bit array with a long length is the bit array of one of the rings.
     */
    final boolean contains(long[] elem, boolean cssr) {
        if(ringsLength == 0){
            return false;
        }
        // In SSSR mode a full ring list counts as containing everything, so no more rings are
        // accepted.
        if(!cssr && ringsLength == sSSRLength){
            return true;
        }
        int j;
        int eleml = elem.length;
        long[] ring;
        for (int i = ringsLength-1; i >=0; i--) {
            ring = rings[i];
            boolean equals = true;
            for (j = 0; j < eleml && equals ; j++) {
                if((elem[j] ^ ring[j]) != 0){
                    equals = false;
                }
	    }
            if(equals){
                return true;
            }
        }
        return false;
    }

    IMessage[] unused;
    int unusedLength = 0;
  
    /**
     * puts the Message to the free message store
     * @param message
     */
    final void addToUnused(IMessage message){
        if(message == null){
            return;
        }
        // ANDing with nullSet, which is always empty, clears the last-node set so a reused message
        // carries no old neighbours.
        message.clearLast(nullSet);
        if(unused == null){
            unused = new IMessage[4];
        }else if(unusedLength >= unused.length){
            IMessage tmp[] = new IMessage[unused.length*2];
            System.arraycopy(unused, 0, tmp, 0, unused.length);
            unused = tmp;
        }
        unused[unusedLength++] = message;
    }
	
    BitSet nullSet = null;
	
    /**
     * returns a new pMessage. If possible takes from the free pMessage store
     * @param fromOther If exists then the new pMessage will be copied from this one.
     * @param first If the pMessage was created from scratch then here we set the first parameter of the new pMessage
     * @param firstEdge If the pMessage was created from scratch then here we set the first edge of the new pMessage.
     * @return the new pMessage
     */
    final IMessage getNewPmessage(IMessage fromOther, int first, int firstEdge){
        IMessage message;
        // Recycled messages are preferred so the search creates few objects; the store grows by
        // doubling.
        if(unusedLength > 0){
            message = unused[--unusedLength];
            unused[unusedLength] = null;
            if(fromOther == null){
                // The same node is given as first and last, so a fresh message starts at the
                // neighbour index it was seeded with.
                message.set(first, first, firstEdge, mmessages, nullSet);
            }else{
                message.set(fromOther);
            }
        }else{
            message = new IMessage(first, first, firstEdge, mmessages);
            if(fromOther != null){
                message.clearLast(nullSet);
                message.set(fromOther);
            }
        }
        return message;
    }
	
	
    /**
     * frees all arrays. removing all messages from Node's Buffer
     * to the free message store
     */
    final void freeup(){
        int i;
        int j;
        int nodeCount = graph.getNodeCount();
        INode current;
        IMessage[] messages;
        for (i = 0; i < nodeCount; i++) {
            current = nodes[i];
            if(current != null){
                messages = current.getSend();
                for (j = 0; j < current.getSendSize(); j++) {
                    addToUnused(messages[j]);
                }
                current.emptySendBuffer();
                messages = current.getReceived();
                for (j = 0; j < current.getReceivedSize(); j++) {
                    addToUnused(messages[j]);
                }
                current.emptyReceivedBuffer();
            }
        }
        for (i = 0; i < mmessages; i++) {
            mergeTable[i][0] = null;
            mergeTable[i][1] = null;
        }
        for(i = 0; i<nOfEchel; i++){
            upEchel[i] = null;
        }
    }
	
    /**
     * cuts the branches (nodes with a single edge) of the graph repeatedly
     * @return the remaining edge count of each node, nodes of cut branches have zero
     */
    final int[] cutBranch(){
        int nodeCount = graph.getNodeCount();
        int[] edgeCount = new int[nodeCount];
        int i,j;
        for (i = 0; i < nodeCount; i++) {
            edgeCount[i] = ctab[i].length;
        }
        int count;
        boolean changed;
        do {
            changed = false;
            // Repeatedly removes atoms with exactly one remaining edge; removing one can expose
            // another, so the loop runs until a pass changes nothing. Isolated atoms stay at zero.
            for (i = 0; i < nodeCount; i++) {
                if(edgeCount[i] == 1){
                    count = ctab[i].length;
                    for (j = 0; j < count; j++) {
                        edgeCount[ctab[i][j]]--;
                    }
                    edgeCount[i]=0;
                    changed = true;
                }
            }
        } while(changed);
        return edgeCount;
    }
	
	
    /**
     * Generates the possibly new ring bond combinations
     */
    final void generateNewRing(){
        int nodeCount = graph.getNodeCount();
        // Bonds in exactly one ring, after XOR with the bonds shared by any pair, are the
        // candidate edges for extra rings in CSSR mode.
        long[] possibleEdges = new long[mmessages/64+1];
        long[] commonEdges = new long[mmessages/64+1];
        long[] common = new long[mmessages/64+1];
        int i,j;
        for(i = 0; i<ringsLength; i++){
            for(j = i+1; j<ringsLength; j++){
                System.arraycopy(rings[i], 0, common, 0, common.length);
                and(common, rings[j]);
                or(commonEdges, common);
            }
            or(possibleEdges, rings[i]);
        }
        xor(possibleEdges, commonEdges);
        long[][][] path;
        int[] param;
        int edgeIdx;
        int startAtom;
        while(!isZero(possibleEdges)){
            // The bit position is 1-based, so subtracting one gives the edge index.
            edgeIdx = getFirstSetBitPosition(possibleEdges) - 1;
            startAtom = graph.indexOf(graph.getEdge(edgeIdx).getNode1());
            path = new long[nodeCount][][];
            path[0] = new long[2][];
            path[0][0] = new long[nodeCount/64+1];
            path[0][1] = new long[mmessages/64+1];
            param = new int[3];
            param[2] = startAtom;
            set(startAtom, path[0][0]);
            param[0] = 1;
            param[1] = 0;
            // par[0] is the number of live paths and par[1] the one being expanded; the search
            // runs until no path is left to expand.
            for(;param[1]<param[0];){
                breathSearch(possibleEdges, path, param);
            }
        }
    }
	
    /**
     * Breath first search
     */
    final void breathSearch(long[] pe, long[][][] path, int[] par){
        int i;
        int neighbour;
        int bondIdx;
        int level = par[1];
        int atom = par[2];
        boolean newpathGenerated = false;
        long[]	atomPath = path[level][0];
        long[]	bondPath = path[level][1];
        path[level] = null;
        int count = ctab[atom].length;
        for(i = 0; i<count; i++){
            neighbour = ctab[atom][i];
            bondIdx = btab[atom][neighbour];
            if(get(bondIdx, pe)){
                newpathGenerated = true;
                path[par[0]] = new long[2][];
                path[par[0]][0] = new long[atomPath.length];
                path[par[0]][1] = new long[bondPath.length];
                par[2] = neighbour;
                System.arraycopy(atomPath, 0, path[par[0]][0], 0, atomPath.length);
                System.arraycopy(bondPath, 0, path[par[0]][1], 0, bondPath.length);
                set(bondIdx, path[par[0]][1]);
                // Each candidate edge is used once, which also ends the outer while loop when all
                // are used.
                clear(bondIdx, pe);
                // The atom is added only if the path did not close a ring; a closing path is
                // dropped.
                if(!checkPathForRings(path, neighbour, par)){
                    set(neighbour, path[par[0]][0]);
                }
                par[0]++;
            }
        }
        if(newpathGenerated){
            par[0]--;
            // The expanded path's slot is freed by moving the queue down by one.
            System.arraycopy(path, 1, path, 0, par[0]);
            par[1]--;
        }                  
        par[1]++;
    }
	
    /**
     * checks whether the newest path closes a ring with another path containing the given atom,
     * the new rings are added to the ring list
     */
    final  boolean checkPathForRings(long[][][] p, int idx, int[] par){
        int pos = par[1];
        long[] newbondIdx = p[par[0]][1];
        long[] atomIdxes;
        boolean foundnewring = false;
        for(int i = 0; i<par[0]; i++){
            if(p[i]==null){
                continue;
            }
            atomIdxes = p[i][0];
            if(i!=pos && get(idx, atomIdxes)){
                foundnewring = true;
                // XOR of two bond paths that meet at one atom gives the ring they enclose; the
                // older path is changed in place and stored if new.
                xor(p[i][1],newbondIdx);
                if(!contains(p[i][1], true)){
                    // In CSSR mode the ring array can grow past the SSSR count, one slot at a
                    // time.
                    if(ringsLength == rings.length){
                        long[][] tmp = new long[rings.length+1][];
                        System.arraycopy(rings, 0, tmp, 0, rings.length);
                        rings = tmp;
                    }
                    rings[ringsLength++] = p[i][1];
                }
            }
        }
        if(foundnewring){
            p[par[0]--] = null;
            return true;
        }
        return false;
    }
	
    /**
     * fills the ringIdx with the right values
     */
    final void fillRingIdx(int[][] ringIdx, long[][] originalRings){
        if(sSSRLength <= 0){
            ringIdxes = new int[0][0];
            return;
        }
        int[] tmp = new int[ctab.length];
        int j;
        int a1;
        int a2;
        int b;
        int nr, s, z;
        long[] r;
        int[] tmp2;
        boolean lostConn = false, found = false;
        for(z = 0; z<ringsLength; z++){
            r = (long[])originalRings[z].clone();
            nr = 0;
            // Walks the ring from one end of its first bond, clearing each bond of a copy once
            // used, so the original bit sets are kept.
            s = getFirstSetBitPosition(r) - 1;
            if(s>mmessages){
                System.err.println("ERROR first set bit "+ s);
            }
            a1 = graph.indexOf(graph.getEdge(s).getNode1());
            for(;;){
                j = 0;
                found = false;
                a2 = 0;
                do {
                    a2 = ctab[a1][j++];
                    b = btab[a1][a2];
                    if(get(b, r)){
                        tmp[nr++] = a2;
                        clear(b, r);
                        found = true;
                    }
                    // Stops if no unused ring bond leaves the current atom, so a broken set still
                    // gives a partial atom list.
                    lostConn = !found && (j == ctab[a1].length);
                }while(j<ctab[a1].length && !found);
                a1 = a2;
                if(isZero(r) || lostConn){
                    tmp2 = new int[nr];
                    System.arraycopy(tmp, 0, tmp2, 0, tmp2.length);
                    ringIdx[z] = tmp2;
                    break;
                }
            }
        }
    }

    INode[] nodes;
    int[][] ctab;
    int[][] btab;

    IMessage[][] mergeTable;
    int[][] mergeIndex;

    long[][] rings;
    long[] ringBonds;

    int[] ringBondsInt;

    int[][] ringBondIndexes;

    int mmessages;
    int ringsLength = 0;
    int sSSRLength = 0;
    int[][] ringIdxes;
    private static Class selectionMoleculeClass;

    /**
     * get method for setting ring bond set.
     */
    final void setBondSet(){
        ringBonds = new long[graph.getEdgeCount()/64+1];
        int rbl = ringBonds.length;
        for(int z = 0; z<ringsLength; z++){
            for(int i = 0; i<rbl; i++){
                ringBonds[i] |= rings[z][i];
            }
        }
    }

    /**
     * get method for setting ring bond set as an array int length.
     */
    final void setBondSetInt(){
        ringBondsInt = new int[graph.getEdgeCount()/32+1];
        int rbl = ringBondsInt.length;
        long l;
        for(int z = 0; z<ringsLength; z++){
            for(int i = 0; i<rbl; i++){
                // Reading a long at i/2 for the last odd index relies on the bond arrays being at
                // least that long; edge count divided by 64, plus one, always covers it.
                l = rings[z][i/2];
                // Even int words take the high 32 bits of a long and odd words the low bits, which
                // matches the bit order of get.
                ringBondsInt[i] |= i%2==0 ?  (int)(l>>32) : (int)(l);
            }
        }
    }

    /**
     * get method for setting ring bond set as an array of the bond incex that are
     * included in the rings.
     */
    final void setBondIndexes(){
        ringBondIndexes = new int[ringsLength][];
        int edgeCount = graph.getEdgeCount();
        int[] tmp = new int[edgeCount];
        int n;
        for(int z = 0; z<ringsLength; z++){
            n=0;
            for(int i = 0; i<edgeCount; i++){
                if(get(i, rings[z])){
                    tmp[n++] = i;
                }
            }
            ringBondIndexes[z] = new int[n];
            System.arraycopy(tmp, 0, ringBondIndexes[z], 0, n);
        }
    }
	
    /**
     * static method that returns the 1-based position of the first set bit,
     * counting from the highest order bit of the first element.
     * @param bits the bit array
     * @return the position of the first set bit, or bits.length*64 if no bit is set
     */
    static final int getFirstSetBitPosition(long[] bits){
        int xl  = bits.length;
        long bs;
        for (int k = 0; k < xl; k++) {
            bs = bits[k];
            for(int i = 63; i >=0; i--){
                if((bs & (1L << i)) != 0){
                    // Example: bit 63 of bits[0] (index 0 under get) gives 1; bit 0 of bits[1]
                    // (index 127) gives 128.
                    return 64-i + k*64;
                }
            }
        }
        // With no set bit this is one past the largest 1-based position, so callers that subtract
        // one get the last valid index.
        return bits.length*64;
    }
	
    /**
     * static method that checks if a bit set is zero
     * @param bits the bit array
     * @return true if no bit is set
     */
    static final boolean isZero(long[] bits){
        for (int k = 0, xl = bits.length; k < xl; k++) {
            if(bits[k] != 0){
                return false;
            }
        }
        return true;
    }
	
    /**
     * bit helpers, the bit with index 0 is the highest order bit of the first element.
     * @param index the index value
     * @param bits the long[]
     */
	
    static final boolean get(int index, long[] bits){
        // Bit index 0 is the highest bit of bits[0], so ring sets compare in the same order as
        // getFirstSetBitPosition counts.
        return (bits[index/64] & (1L << (63-index%64))) != 0;
    }
    private static final void set(int index, long[] bits){
        bits[index/64] |= 1L << (63-index%64);
    }
    static final void clear(int index, long[] bits){
        bits[index/64] &= ~(1L << (63-index%64));
    }
	
    static final void and(long[] target, long[] mask){
        int length = target.length;
        for(int i = 0; i<length; i++){
            target[i] &= mask[i];
        }
    }
	
    static final void or(long[] target, long[] mask){
        int length = target.length;
        for(int i = 0; i<length; i++){
            target[i] |= mask[i];
        }
    }
	
    static final void xor(long[] target, long[] mask){
        int length = target.length;
        for(int i = 0; i<length; i++){
            target[i] ^= mask[i];
        }
    }
	
    private static final void clear(long[] bits){
        int length = bits.length;
        for (int i = 0; i < length; i++) {
            bits[i] = 0;
        }
    }
	
    /**
     * Required for CallbackIface implementation.
     */
    public Object callback(String method, Object extra) {
        // A null method name sets the graph and runs an SSSR search in one call.
        if(method == null){
            setGraph((CGraph)extra);
            startRingSearch(false);
            return null;
        }
        if(method.equals("setGraph")){
            setGraph((CGraph)extra);
        }
        else if(method.equals("getGrinvCC")){
            // grinvCC is only stored and returned here; no search reads it.
            return new Long(grinvCC);
        }
        else if(method.equals("setGrinvCC")){
            grinvCC = ((Long)extra).longValue();
        }
        else if(method.equals("findSSSR")){
            startRingSearch(false);
            return getRings();
        }
        else if(method.equals("findCSSR")){
            startRingSearch(true);
            return getRings();
        }
        else if(method.equals("getSSSRBondSetInt")){
            startRingSearch(false);
            setBondSetInt();
            return getBondSetInt();
        }
        else if(method.equals("getSSSRBondSet")){
            startRingSearch(false);
            setBondSet();
            return getBondSet();
        }
        else if(method.equals("getSSSRBondIndexes")){
            startRingSearch(false);
            setBondIndexes();
            return getBondIndexes();
        }

        return null;
    }
    static Class classForName(String className){
        try{
            return Class.forName(className);
        }catch(ClassNotFoundException e){
            // A missing class is reported as an Error, not a checked exception.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
	
    final class IMessage
    {
        int first;
        BitSet last;
        int firstEdge;
        long[] label;

        IMessage(int first, int second, int firstEdge, int labelLength){
            this.first = first;
            last = new BitSet();
            last.set(second);
            this.firstEdge = firstEdge;
            // The label holds one bit per graph edge, starting with the first edge.
            label = new long[labelLength/64+1];
            SSSR.set(firstEdge, label);
        }

        final int getFirst(){
            return first;
        }

        final BitSet getLast(){
            return last;
        }

        final void mergeLast(BitSet l){
            last.or(l);
        }

        final int getFirstEdge(){
            return firstEdge;
        }

        final boolean hasPassedEdge(int idx){
            return (label[idx/64] & (1L << (63-idx%64))) != 0;
        }

        final long[] getLabel(){
            return label;
        }

        final void setLabel(long[] l){
            int length = label.length < l.length ? label.length : l.length;
            System.arraycopy(l, 0, label, 0, length);
        }

        final void setLast(int node){
            last.set(node);
        }

        final void clearLast(BitSet n){
            last.and(n);
        }

        final void setMessage(int bond){
            SSSR.set(bond, label);
        }

        final void set(IMessage fromOther){
            first = fromOther.getFirst();
            // OR keeps any bits already in last, so callers must clear it first, as addToUnused
            // does.
            last.or(fromOther.getLast());
            firstEdge = fromOther.getFirstEdge();
            long[] otherLabel = fromOther.getLabel();
            // The label grows to fit a longer source label; a shorter one is copied only up to its
            // length, so stale high words may remain.
            if(otherLabel.length>label.length){
                label = new long[otherLabel.length];
            }
            setLabel(otherLabel);
        }

        final void set(int first, int second, int firstEdge, int labelLength, BitSet n){
            this.first = first;
            last.and(n);
            last.set(second);
            this.firstEdge = firstEdge;
            if(labelLength/64+1>label.length){
                label = new long[labelLength/64+1];
            }else{
                clear(label);
            }
            SSSR.set(firstEdge, label);
        }

    }
  
    final class INode{

        private IMessage[] receivedBuffer;
        private int receivedSize = 0;
        private IMessage[] sendBuffer;
        private int sendSize = 0;

        INode(){
            receivedBuffer = new IMessage[4];
        }

        INode(int edgeCount){
            receivedBuffer = new IMessage[edgeCount];
        }

        final void add(IMessage msg){
            if(receivedBuffer == null){
                receivedBuffer = new IMessage[4];
            }else if(receivedSize >= receivedBuffer.length){
                // Doubling the buffer gives amortised constant-time add.
                IMessage tmp[] = new IMessage[receivedSize*2];
                System.arraycopy(receivedBuffer, 0, tmp, 0, receivedSize);
                receivedBuffer = tmp;
            }
            receivedBuffer[receivedSize++] = msg;
        }

        final void addToSend(IMessage msg){
            if(sendBuffer == null){
                sendBuffer = new IMessage[4];
            }else if(sendSize >= sendBuffer.length){
                IMessage tmp[] = new IMessage[sendSize*2];
                System.arraycopy(sendBuffer, 0, tmp, 0, sendSize);
                sendBuffer = tmp;
            }
            sendBuffer[sendSize++] = msg;
        }

        final int getReceivedSize(){
            return receivedSize;
        }

        final IMessage[] getReceived(){
            return receivedBuffer;
        }

        final int getSendSize(){
            return sendSize;
        }

        final IMessage[] getSend(){
            return sendBuffer;
        }

        final void emptySendBuffer(){
            for(int i = 0; i<sendSize; i++){
                sendBuffer[i] = null;
            }
            sendSize = 0;
        }

        final void emptyReceivedBuffer(){
            for(int i = 0; i<receivedSize; i++){
                receivedBuffer[i] = null;
            }
            receivedSize=0;
        }
    }

}
