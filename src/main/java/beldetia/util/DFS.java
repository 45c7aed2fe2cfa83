package beldetia.util;

import beldetia.struc.CGraph;

import java.util.ArrayList;

/**
 * General class for performing DFS on molecular graphs.
 *
 */
public class DFS{

  protected CGraph cgraph = null;

  // Adjacency list
  protected int [][] ctab = null;
  // path for DFS
  // visited[] - visitation status: 1 - visited, 2 - finished processing
  // dfs[i] - index of i:th DFS node
  // root[i] - DFS root of node i (scaffolds)
  protected int [] path = null, visited = null;
  protected int [] dfs = null, root = null;

  // current DFS node index
  protected int dfsindex = 0;
  // current DFS root node index
  protected int dfsroot = 0;
  // current DFS path length
  protected int pathlen = 0;

  protected ArrayList visitors = null;

  private static final int INITIAL_CAPACITY = 64;

  protected boolean allPathMode = false;


  /**
   * Starts with 64 slots; setCgraph grows the arrays to the next power of two when needed.
   */
  public DFS(){
    alloc(INITIAL_CAPACITY);
  }


  public int getAtomCount(){
    return dfsindex;
  }

  public int getAtomIndex(int i){
    return dfs[i];
  }

  public int getRootDFS(int i){
    return root[i];
  }

  public CGraph getCgraph(){
    return cgraph;
  }

  public void setCgraph(CGraph cg){
    this.cgraph = cg;
    ctab = cg.getCtab();
    alloc(ctab.length);
  }

  public boolean isAllPathMode(){
    return allPathMode;
  }

  /**
   * If allPathMode is true then DFSVisitor instances added to this DFS
   * traversal should use their own data structure to backup atomIndex - DFSIndex map
   * @param   allPathMode
   */
  public void setAllPathMode(boolean allPathMode){
    this.allPathMode = allPathMode;
  }

  public ArrayList getVisitors(){
    return visitors;
  }

  public void addVisitor(DFSVisitor visitor){
    if(visitors==null)
      visitors = new ArrayList();
    visitors.add(visitor);
  }

  /**
   * Each node still unvisited starts a new component. Here dfsroot takes the current dfsindex, so
   * root[] holds the DFS position of the component's first node, not its atom index.
   */
  public void traverseAll(){
    for(int index = 0; index < ctab.length; index++)
      if(visited[index]==0){
        dfsroot = dfsindex;
        traverse(index);
      }
  }
  /**
   * Traverses the connected component containing the specified node
   * @param   index   node to start the traversal
   */
  public void traverse(int index){
    // In allPathMode finished nodes are entered again, so paths through them are walked again. In
    // that mode dfs[] and dfsindex are never updated.
    if(visited[index]==2&&!allPathMode)
      return;

    // A node still on the current path closes a ring. Visitors get foundRing and the walk does not
    // descend from it.
    if(visited[index]==1){
      foundRing(index);
      return;
    }
    visit(index);
    visited[index] = 1; // visited
    root[index] = dfsroot;
    if(!allPathMode)
      dfs[dfsindex++] = index;

    path[pathlen++] = index;
    // Only the edge straight back to the parent is skipped, so stepping back along the tree edge
    // is not reported as a ring.
    int prev = (pathlen>=2) ? path[pathlen-2] : -1;
    int deg = ctab[index].length;
    for(int j = 0; j < deg; j++){
      int next = ctab[index][j];
      if(prev == next)
        continue;
      traverse(next);
    }
    visited[index] = 2; // finished processing
    pathlen--;
    finishProcessing(index);
  }

  private void finishProcessing(int index){
    if(visitors == null)
      return;
    for(int i = 0; i < visitors.size(); i++){
      DFSVisitor v = (DFSVisitor)visitors.get(i);
      v.finishProcessing(index);
    }
  }

  private void foundRing(int index){
    if(visitors == null)
      return;
    for(int i = 0; i < visitors.size(); i++){
      DFSVisitor v = (DFSVisitor)visitors.get(i);
      v.foundRing(index);
    }
  }
  private void visit(int index){
    if(visitors == null)
      return;
    for(int i = 0; i < visitors.size(); i++){
      DFSVisitor v = (DFSVisitor)visitors.get(i);
      v.visit(index);
    }
  }

  /**
   * The arrays only ever grow. Visitors receive the requested capacity rather than the rounded
   * size, and init() clears all state on every call.
   */
  protected void alloc(int capacity){
    int n = getPreferredSize(capacity);
    // reallocate only when a larger size is needed
    if(visited == null || n > visited.length){
      visited = new int[n];
      path = new int[n];
      dfs = new int[n];
      root = new int[n];
    }

    if(visitors != null)
      for(int i = 0; i < visitors.size(); i++){
        DFSVisitor visitor = (DFSVisitor)visitors.get(i);
        visitor.allocate(capacity);
      }
    init();
  }

  /**
   * Returns the smallest power of two, not below the current size,
   * that is at least capacity
   */
  protected int getPreferredSize(int capacity){
    // Example: with a current length of 64, capacity 100 gives 128 and capacity 10 keeps 64.
    int n = visited!=null ? visited.length : 1;
    while(n<capacity)
      n <<= 1;
    return n;
  }
  public void init(){
    for(int i = 0; i < visited.length; i++)
      visited[i] = 0;
    for(int i = 0; i < dfs.length; i++)
      dfs[i] = -1;
    dfsindex = 0;
    pathlen = 0;
    if(visitors!=null)
      for(int i = 0; i < visitors.size(); i++){
        DFSVisitor visitor = (DFSVisitor)visitors.get(i);
        visitor.init();
      }
  }
}
