package beldetia.util.expression.function;

import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.function.PostfixMathCommand;
import beldetia.nfunk.jep.util.OptStack;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * This postfix function is for internal use only it is used to translate
 * atom map numbers into hit atom indices for use in substructure search 
 * queries.
 */
public class SearchMap extends PostfixMathCommand {
    	
	/**
	 * Map numbers index map2Q directly, so only map numbers 0..1023 are usable; a larger one
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private static final int MAXMAPS = 1024;
	
	/**
	 * Entry m holds the query atom index carrying atom map m, or -1 when no query atom has that
	 * map.
	 */
	private int[] map2Q = new int[MAXMAPS];
	private int[] hit = null;
	private int[][] hits = null;
	private ArrayList[] inhits = null;
	
    
    public SearchMap() {
        numberOfParameters = 1;
        curNumberOfParameters = 1;
        // Starting at -1 lets map() report an unknown map number even before setQuery has been
        // called.
        java.util.Arrays.fill(map2Q, -1); 
    }

    /**
     * Sets the query molecule, giving map2Q translation array
     * which allows correct indexing into the hit array by
     * atom map
     */
    public void setQuery(Molecule query) {
    	// Reset first, so maps from a previous query cannot leak into this one.
    	java.util.Arrays.fill(map2Q, -1); 
    	// Walking backwards means the lowest atom index wins when two query atoms share a map
    	// number.
    	for (int i = query.getAtomCount() - 1; i >= 0; --i) {
    		int m = query.getAtom(i).getAtomMap();
    		// Map 0 and negative values mean "unmapped" and are never entered.
    		if (m > 0) {
    			map2Q[m] = i;
    		} 
    	}    	
    }
    
    /**
     * Sets a single search hit
     */
    public void setHit(int[] hit) {
    	this.hit = hit;
    }
    
    /**
     * Sets the search hits.
     * Sets up the inhits reverse search list to allow indexing by target
     * atom index.
     */
    public void setHits(int[][] hits) {    	
    	// A hit set here takes precedence over the single hit from setHit in every lookup method.
    	this.hits = hits;
    	if (hits == null) {
    		inhits = null;
    		return;
    	}
    	// get the number of target atoms
    	int max = 0;
    	// The largest target index sets the size of the reverse list. For example, hits
    	// {{3,7},{5,2}} give max 7, then 8 slots.
    	for (int i = 0; i<hits.length; ++i) {
	    	for (int j = 0; j<hits[i].length; ++j) {
	    		max = Math.max(hits[i][j], max);
	    	}    	    		
    	}
    	++max;
    	// An existing array that is large enough is reused and its lists cleared, so slots past
    	// max stay empty.
    	if ((inhits != null) && (max <= inhits.length)) {
    		for (int i = 0; i < inhits.length; ++i) {
    			if (inhits[i] != null) {
    				inhits[i].clear();
    			}
    		}
    	} else {
    		// Array slots start null, and a list is created only for target atoms that occur in a
    		// hit.
    		inhits = new ArrayList[max];
    	}
    	    	    	
    	for (int i = 0; i<hits.length; ++i) {
	    	for (int j = 0; j<hits[i].length; ++j) {
	    		int tind = hits[i][j];
	    		// Negative entries are skipped in the reverse index; contains and hitContaining
	    		// search for them by scanning hits directly.
	    		if (tind >= 0) {
	    			if (inhits[tind] == null) {
	    				inhits[tind] = new ArrayList();
	    			}
	    			// Each entry is {hit number, query atom position}, so inhits[t] lists every
	    			// place target atom t was matched.
	    			inhits[tind].add(new int[] {i, j});
	    		}
	    	}    	    		
    	}        	
    }
    
    /**
     * Translates an atom map into the index of a matched atom
     */
    public int map(int m) throws ParseException {
    	// A map number outside 0..1023 throws ArrayIndexOutOfBoundsException rather than
    	// ParseException.
    	int index = map2Q[m];
    	if (index == -1) {
            throw new ParseException("map does not exist in query: " + m);    	
    	} else {
    		// This uses only the single hit from setHit, never the hits from setHits.
    		return hit[index];
    	}
    }
    
    /**
     * Returns true if the specified atom index is part of any matched 
     * hit of the query
     */
	public boolean contains(int index) {
		if (hits != null) {
			if (index >= 0) {
				// An index beyond the reverse list did not occur in any hit, so the answer is
				// false without scanning.
				if (index >= inhits.length) {
					return false;
				}
				return ((inhits[index] != null) && (!inhits[index].isEmpty()));
			} else {
				// Negative indices are not in inhits, so every hit is scanned.
				for (int i = 0; i<hits.length; ++i) {
			    	for (int j = 0; j<hits[i].length; ++j) {				    		
			    		if (hits[i][j] == index) {
			    			return true;
			    		}
			    	}
				}
				return false;
			}
		}
		if (hit != null) {
	    	for (int i = 0; i<hit.length; ++i) {
	    		if (hit[i] == index) return true;
	    	}        		    		
		}
		return false;
	}

    /**
     *  Returns true if the specified atom index is the match of 
     *  the given map number
     */
	public boolean contains(int index, int m) {
		// An unknown map number gives -1 here. The inhits path then finds nothing, while the scan
		// paths index with -1 and throw.
		int qmindex = map2Q[m];
		if (hits != null) {
			if (index >= 0) {
				if (index >= inhits.length || inhits[index] == null) {
					return false;
				}
				ArrayList v = inhits[index];
				for (int i = v.size() - 1; i >= 0; --i) {
				    	// Element [1] is the query atom position, which is compared against the
				    	// position for map m.
				    	if (((int[])v.get(i))[1] == qmindex) {
				    		return true;
				    	}
				}				
			} else {
				for (int i = 0; i<hits.length; ++i) {
			    		if (hits[i][qmindex] == index) {
			    			return true;
			    		}
				}
			}
		} else 	if (hit != null) {
				return hit[qmindex] == index;
		}
		return false;
	}

    /**
     * Returns true if the specified atom index is matched as any
     * of the given map numbers
     */
	public boolean contains(int index, int[] maps) {
		if (hits != null) {
			if (index >= 0) {
				if (index >= inhits.length || inhits[index] == null) {
					return false;
				}
				ArrayList v = inhits[index];
				for (int i = v.size() - 1; i >= 0; --i) {
						int qind = ((int[])v.get(i))[1];
			    		for (int j = 0; j < maps.length; j++) {
			    			int qmindex = map2Q[maps[j]];
							if (qind == qmindex) {
								return true;
							}
						}
				}
			} else {
				for (int i = 0; i<hits.length; ++i) {
					for (int j = 0; j < maps.length; j++) {
				    		int qmindex = map2Q[maps[j]];
				    		if (hits[i][qmindex] == index) {
				    			return true;
				    		}
					}
				}
			}
		} else if (hit != null) {
			for (int j = 0; j < maps.length; j++) {
				int qmindex = map2Q[maps[j]];
				if (hit[qmindex] == index) {
					return true;
				}
			}			
		}
		return false;
	}

    /**
     * Returns the hit within which this atom index (anywhere) 
     * is returned as match 
     */    
	public int[] hitContaining(int index) {
		if (hits != null) {
			if (index >= 0) {
				if (index >= inhits.length || inhits[index] == null 
						|| inhits[index].isEmpty()) {
					return null;
				}
				
				ArrayList v = inhits[index];
				// The first entry holds the lowest hit number, because setHits adds entries in hit
				// order.
				int hitind = ((int[])v.get(0))[0];
				return hits[hitind];
			} else {
				for (int i = 0; i<hits.length; ++i) {
			    		for (int j = 0; j < hits[i].length; j++) {
			    			if (hits[i][j] == index) {
			    				return hits[i];
			    			}
			    		}
				}
			}
		} else if (hit != null) {
			for (int i = 0; i<hit.length; ++i) {
				if (hit[i] == index) return hit;
			}			
		}
		return null;
	}

    /**
     * Returns the hit within which this atom index 
     * is returned as match of the given map number
     */    
	public int[] hitContaining(int index, int m) {
		int qmindex = map2Q[m];
		if (hits != null) {
			if (index >= 0) {
				if (index >= inhits.length || inhits[index] == null 
						|| inhits[index].isEmpty()) {
					return null;
				}
				
				ArrayList v = inhits[index];
				// Scanning from the end returns the highest-numbered hit that matches.
				for (int i = v.size() - 1; i >= 0; --i) {
				    	int[] inds = (int[])v.get(i);
				    	if (inds[1] == qmindex) {
				    		return hits[inds[0]];
				    	}
				}				
			} else {		
				for (int i = 0; i<hits.length; ++i) {
			    		if (hits[i][qmindex] == index) {
			    			return hits[i];
			    		}
				}
			}
		} else if (hit != null) {
			if (hit[qmindex] == index) return hit;
		}
		return null;
	}

    /**
     * Returns the hit within which this atom index 
     * is returned as one of the given match maps 
     */    
	public int[] hitContaining(int index, int[] maps) {
		if (hits != null) {
			if (index >= 0) {
				if (index >= inhits.length || inhits[index] == null) {
					return null;
				}
				ArrayList v = inhits[index];
				for (int i = v.size() - 1; i >= 0; --i) {
				    	int[] inds = (int[])v.get(i);
				    	for (int j = 0; j < maps.length; j++) {
				    		int qmindex = map2Q[maps[j]];
							if (inds[1] == qmindex) {
								return hits[inds[0]];
							}
						}
				}				
			} else {		
				for (int i = 0; i<hits.length; ++i) {
					for (int j = 0; j < maps.length; j++) {
				    		int qmindex = map2Q[maps[j]];
				    		if (hits[i][qmindex] == index) {
				    			return hits[i];
				    		}
					}
				}
			}
		} else if (hit != null) {
			for (int j = 0; j < maps.length; j++) {
				int qmindex = map2Q[maps[j]];
				if (hit[qmindex] == index) {
					return hit;
				}
			}			
		}
		return null;
	}
	
    /**
     * Returns the hits within which this atom index (anywhere) is matched 
     */    
	public int[][] hitsContaining(int index) {
		if (hits != null) {
			ArrayList result = null;
			if (index >= 0) {
				if (index >= inhits.length || inhits[index] == null 
						|| inhits[index].isEmpty()) {
					return null;
				}
				ArrayList v = inhits[index];
				result = new ArrayList(v.size());
				// Walking the list backwards returns hits in descending hit order, and a hit
				// appears once for each position holding the atom.
				for (int i = v.size() - 1; i >= 0; --i) {
					int hitind = ((int[])v.get(i))[0];
				    	result.add(hits[hitind]);
				}
			} else {
				result = new ArrayList(hits.length);
				for (int i = 0; i<hits.length; ++i) {
			    	for (int j = 0; j < hits[i].length; j++) {
			    		if (hits[i][j] == index) {
			    			result.add(hits[i]);
			    			// The break stops a hit from being added twice when it contains the
			    			// atom more than once.
			    			break;
			    		}			    		
			    	}
				}			
			}
			// An empty result is returned as null, never as a zero-length array.
			if (result.isEmpty()) return null;
			int[][] res = new int[result.size()][];
			result.toArray(res);
			return res;
		} else if (hit != null) {
	    	for (int i = 0; i<hit.length; ++i) {
	    		if (hit[i] == index) return new int[][] {hit};
	    	}        		
		}
		return null;		
	}
	
    /**
     * Returns the hits within which this atom index is matched to 
     * the given atom map number 
     */    
	public int[][] hitsContaining(int index, int m) {
		int qmindex = map2Q[m];
		if (hits != null) {
			ArrayList result = null;
			if (index >= 0) {
				if (index >= inhits.length || inhits[index] == null 
						|| inhits[index].isEmpty()) {
					return null;
				}
				ArrayList v = inhits[index];
				result = new ArrayList(v.size());
				for (int i = inhits[index].size() - 1; i >= 0; --i) {
				    	int[] inds = (int[])v.get(i);
				    	if (inds[1] == qmindex) {
				    		result.add(hits[inds[0]]);
				    	}
				}				
			} else {		
				result = new ArrayList(hits.length);
				for (int i = 0; i<hits.length; ++i) {
					if (hits[i][qmindex] == index) {
						result.add(hits[i]);
						}
				}
			}
			if (result.isEmpty()) return null;
			int[][] res = new int[result.size()][];
			result.toArray(res);
			return res;
		} else if (hit != null) {
			for (int i = 0; i<hit.length; ++i) {
				if (hit[qmindex] == index) return new int[][] {hit};
			}			
		}
		return null;
	}

    /**
     * Returns the hits within which this atom index is matched 
     * to one of the given atom maps
     */    
	public int[][] hitsContaining(int index, int[] maps) {
		if (hits != null) {
			ArrayList result = null;
			if (index >= 0) {
				if (index >= inhits.length || inhits[index] == null 
						|| inhits[index].isEmpty()) {
					return null;
				}
				ArrayList v = inhits[index];
				result = new ArrayList(v.size());
				for (int i = inhits[index].size() - 1; i >= 0; --i) {
				    	int[] inds = (int[])v.get(i);
				    	for (int j = 0; j < maps.length; j++) {
				    		int qmindex = map2Q[maps[j]];
							if (inds[1] == qmindex) {
								result.add(hits[inds[0]]);
								// The break keeps one entry from being added again when it matches
								// several of the given maps.
								break;
							}
						}						    	
				}				
			} else {
				result = new ArrayList(hits.length);
				for (int i = 0; i<hits.length; ++i) {
					for (int j = 0; j < maps.length; j++) {
				    		int qmindex = map2Q[maps[j]];
				    		if (hits[i][qmindex] == index) {
			    				result.add(hits[i]);
			    				break;
			    			}			    		
					}
				}									
			}
			if (result.isEmpty()) return null;
			int[][] res = new int[result.size()][];
			result.toArray(res);
			return res;			
		} else if (hit != null) {
			for (int i = 0; i<hit.length; ++i) {
				for (int j = 0; j < maps.length; j++) {
				    	int qmindex = map2Q[maps[j]];
				    	if (hit[qmindex] == index) {
				    		return new int[][] {hit};	    		
				    	}
				}
			}			
		}
		return null;
	}	
	
    /**
     * Executes the SearchMap() function, 
     * 
     * e.g. <code>SearchMap(2)</code>        
     * Pushes the hit atom index matched to the given atom map number.
     */
    public void run(OptStack s) throws ParseException {
        // get parameters
        Object p = s.pop();
        // Map numbers may arrive as any Number type; intValue drops any fractional part.
        if (! (p instanceof Number)) throw new ParseException(
        		"Parameter is not a number: "+ p);        
        // evaluated map is an atom map -> translate to map index	
        int m = ((Number) p).intValue();
        // translate the number
        int result = map(m);
        // The pushed value is a target atom index taken from the single hit.
        s.push(new Integer(result));
    }

	   
}
