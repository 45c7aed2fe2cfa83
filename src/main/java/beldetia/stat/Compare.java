/*
 * Compares two compound libraries by descriptor dissimilarity, reading both fully into memory and
 * then taking the first set one compound at a time against every compound of the second. Callers
 * set the inputs and options through the setters, then call next() repeatedly, which runs init()
 * lazily on its first call, and follow each true result with writeResult(). Per-compound figures
 * live in res and neighbors until the next call overwrites them. Pairs within the threshold count
 * as similar and can be listed, capped and sorted by distance. With statistics on, every pair's
 * distance is also folded into overall totals that printStatistics() reports, and main wires
 * command-line options to this sequence and sends rows to a text or database output chosen through
 * setOutput.
 */
package beldetia.stat;

import beldetia.descriptors.MDReader;
import beldetia.descriptors.MDReaderException;
import beldetia.descriptors.MDSet;
import beldetia.descriptors.MDSetParameters;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.jchem.VersionInfo;
import beldetia.jchem.db.SettingsHandler;
import beldetia.util.ArgumentException;
import beldetia.util.CLQ;
import beldetia.util.ConnectionHandler;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Properties;
import java.util.StringTokenizer;

public class Compare extends Common {

	/**
	 * When set, writeResult skips every compound that has at least one pair within the threshold.
	 */
	private boolean onlyDiss = false;
	private boolean listSimilar = false;
	/**
	 * Skips pairs whose two compounds carry the same id, for example when a library is compared
	 * with itself.
	 */
	private boolean diffId = false;

	private PrintStream statStream = null;

	/**
	 * Inclusive limit: a pair whose dissimilarity equals it still counts as similar; main defaults
	 * it to 1.
	 */
	private float threshold;

	private boolean orderSimilarObjects = false;
	/**
	 * Cap on listed neighbours; 0 or less means no cap.
	 */
	private int maxSimilar = 0;

	private boolean generateID = false;

	/**
	 * Both are filled in by init when left null: weights with 1 for every descriptor type, metric
	 * indexes with zeros.
	 */
	float[] weights = null;
	int[] metricIndexes = null;


	static final String lineSep = System.getProperty("line.separator");
	static final String homeDir = System.getProperty("user.home");

	/**
	 * Every compound of each input, read by init; set 2 is scanned in full for each compound of
	 * set 1.
	 */
	private ArrayList set1 = null;
	private ArrayList set2 = null;

	private MDReader input1 = null;
	private MDReader input2 = null;

	/**
	 * Index into set1 of the next compound to process; after next() returns true, currentElement-1
	 * is the compound just done.
	 */
	private int currentElement = 0;
	/**
	 * One list reused for all compounds and cleared on each next(), so a caller must copy it to
	 * keep it.
	 */
	private ArrayList neighbors = null;

	/**
	 * res holds the figures of the current compound; allRes accumulates over all of them, and its
	 * avgDist is a running sum of pair distances rather than an average.
	 */
	private StatResult res   = null;
	private StatResult allRes = null;

	private boolean writeResultToOutput = true;
	private boolean writeStatsToOutput = true;

	/**
	 * Set only after both inputs are read; next() uses it to run init, and main uses it to detect
	 * unreadable input.
	 */
	private boolean initialized = false;


	/** Sets the input source as an SQL query.
	  */
	public void setInput1(ConnectionHandler conh, String querySQL) {
		input1 = new MDReader(conh, querySQL);
	}
	/** Sets the input source as an SQL query.
	  */
	public void setInput2(ConnectionHandler conh, String querySQL) {
		input2 = new MDReader(conh, querySQL);
	}
	/** Sets the input source as text file.
	  */
	public void setInput1(File file) throws MDReaderException {
		input1 = new MDReader(file);
	}
	/** Sets the input source as text file.
	  */
	public void setInput2(File file) throws MDReaderException {
		input2 = new MDReader(file);
	}

	/** Sets the input source as text file.
	  */
	public void setInput1(String path) throws MDReaderException {
		setInput1(new File(path));
	}
	/** Sets the input source as text file.
	  */
	public void setInput2(String path) throws MDReaderException {
		setInput2(new File(path));
	}

	private String[] mdTypes=null;
	private String[] descSettings1=null;
	private String[] descSettings2=null;

	/**
	 * The type names drive init; when left null they are derived from the dimensions and
	 * fingerprint size.
	 */
	public void setMDTypes(String[] mdTypes) {
		this.mdTypes = mdTypes;
	}

	public void getMDTypes(String[] cdTypes) {
		this.mdTypes = mdTypes;
	}


	/**
	 * Entry x goes to the descriptor at index x of the type list, so the array needs at least as
	 * many entries as there are types.
	 */
	public void setDescSettings1(String[] descSettings) {
		this.descSettings1 = descSettings;
	}

	public void setDescSettings2(String[] descSettings) {
		this.descSettings2 = descSettings;
	}

	int[] startingColumns1=null;
	int[] startingColumns2=null;
	int[] nColumns1=null;
	int[] nColumns2=null;

	public void setColumns1(int[] startingColumns, int[] nColumns) {
		this.startingColumns1 = startingColumns;
		this.nColumns1 = nColumns;
	}

	public void setColumns2(int[] startingColumns, int[] nColumns) {
		this.startingColumns2 = startingColumns;
		this.nColumns2 = nColumns;
	}

	public void setThreshold(float threshold) {
		this.threshold = threshold;
	}
	public float getThreshold() {
		return threshold;
	}

	public void setOnlyDissimilarListed(boolean b) {
		this.onlyDiss = b;
	}
	public boolean isOnlyDissimilarListed() {
		return onlyDiss;
	}

	public void setDifferentIdsOnly(boolean b) {
		this.diffId = b;
	}
	public boolean isDifferentIdsOnly() {
		return diffId;
	}

	/**
	 * One weight per descriptor type; when types come from the data properties, this array is
	 * first handed to the base class and replaced by the per-type weights derived there.
	 */
	public void setWeights(float[] weights) {
		this.weights = weights;
	}
	public float[] getWeights() {
		return weights;
	}

	public void setMetricIndexes(int[] metricIndexes) {
		this.metricIndexes = metricIndexes;
	}
	public int[] getMetricIndexes() {
		return metricIndexes;
	}

	public void setIdGeneration(boolean b) {
		this.generateID = b;
	}
	public boolean getIdGeneration() {
		return generateID;
	}

	public void setMaxSimilar(int maxSimilar) {
		this.maxSimilar = maxSimilar;
	}
	public int getMaxSimilar() {
		return maxSimilar;
	}

	public void setOrderSimilarObjects(boolean orderSimilarObjects) {
		this.orderSimilarObjects = orderSimilarObjects;
	}
	public boolean isOrderSimilarObjects() {
		return orderSimilarObjects;
	}


	/**
	 * Builds the descriptor sets for both inputs, reads every compound of both into set1 and set2,
	 * and writes the output header. Both inputs must be set first, and dimensions and fingerprint
	 * size too when no type list was given. A read failure is printed and leaves initialized
	 * false.
	 */
	public void init() {
		set1 = new ArrayList();
		set2 = new ArrayList();

		res  = new StatResult();
		allRes = new StatResult();

		try {
			// Without an explicit type list, types, settings and weights are derived from the data
			// properties, which also leaves the weights non-null for the defaulting step below.
			if(mdTypes==null)
				setTypesFromDataProperties();
			MDSet mdSet1 = new MDSet();
			MDSet mdSet2 = new MDSet();

			MolecularDescriptor[] descriptors1 = new MolecularDescriptor[mdTypes.length];
			MolecularDescriptor[] descriptors2 = new MolecularDescriptor[mdTypes.length];
			for(int x=0; x<mdTypes.length; x++) {
				descriptors1[x] = MolecularDescriptor.newInstance(mdTypes[x]);
				// The clone is taken before any settings are applied, so each side receives only
				// its own set's settings.
				descriptors2[x] = (MolecularDescriptor)descriptors1[x].clone();
				if(descSettings1!=null)
					descriptors1[x].setParameters(descSettings1[x]);
				if(descSettings2!=null)
					descriptors2[x].setParameters(descSettings2[x]);
			}
			mdSet1.setDescriptors(descriptors1);
			mdSet2.setDescriptors(descriptors2);

			if(weights==null) {
				weights = new float[mdTypes.length];
				for(int i=0; i<weights.length; i++)
					weights[i] = 1f;
			}
			// Java zero-fills the new array, so every descriptor uses metric index 0 by default.
			if(metricIndexes==null)
				metricIndexes = new int[mdTypes.length];

			// One parameter object is shared by both sets, so both sides are weighted and measured
			// the same way.
			MDSetParameters setParams = new MDSetParameters(weights, metricIndexes);
			mdSet1.setParameters(setParams);
			mdSet2.setParameters(setParams);

			input1.setMDSet(mdSet1);
			input2.setMDSet(mdSet2);
			input1.setGenerateId(generateID);
			input2.setGenerateId(generateID);

			// get compound set 1 into memory
			input1.reset();
			// Each record is kept as a new MDSet built from the one the reader returns; reading
			// stops when next() yields null.
			while((mdSet1 = (MDSet)input1.next()) != null)
				set1.add(new MDSet(mdSet1));
			// get compound set 2 into memory
			input2.reset();
			while((mdSet2 = (MDSet)input2.next()) != null)
				set2.add(new MDSet(mdSet2));


			currentElement = 0;
			// The three header layouts must match the columns writeResult emits under the same
			// flags; changing one means changing the other.
			if(writeResultToOutput && output!=null) {
				if(writeStatsToOutput)
					output.writeHeader("id"+"\t"+"minD"+"\t"+"nneib"+"\t"+"simcnt"+
						"\t"+"avgD"+"\t"+"maxD"+(listSimilar? ("\t"+"list_of_similar_objects ..."):""));
				else if(onlyDiss)
					output.writeHeader("id");
				else
					output.writeHeader("id"+"\t"+"minD"+"\t"+"nneib"+"\t"+"simcnt"+(listSimilar? ("\t"+"list_of_similar_objects ..."):""));
			}
			// Reached only when both reads succeed; after a read failure it stays false and next()
			// returns false.
			initialized = true;
		}
		catch(MDReaderException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Descriptor types from the data properties: a fingerprint of fpSize bits when fpSize is set,
	 * then one floating-point descriptor per dimension. Common's weights (the leading one belongs
	 * to the fingerprint) give one weight per type.
	 */
	private void setTypesFromDataProperties() {
		// The caller's weights go to the base class first, because checkWeights and the copy below
		// work on super.weights.
		if(weights!=null)
			super.setWeights(weights);
		checkWeights();
		// fp is 1 when a fingerprint is configured; it adds the fingerprint type and shifts where
		// the copied weights start.
		int fp = fpSize>0 ? 1 : 0;
		mdTypes = new String[fp+dimensions];
		descSettings1 = new String[mdTypes.length];
		weights = new float[mdTypes.length];
		// With fpSize 512 and 2 dimensions the types become fingerprint, Float, Float and take
		// super.weights[0..2]; with fpSize 0 they are Float, Float and take super.weights[1..2],
		// skipping the fingerprint weight.
		System.arraycopy(super.weights, 1-fp, weights, 0, weights.length);
		for(int x=0; x<mdTypes.length; x++)
			mdTypes[x] = "Float";
		if(fp==1) {
			mdTypes[0] = "ChemicalFingerprint";
			descSettings1[0] = String.valueOf(fpSize);
		}
		// Both sides share one settings array, so the fingerprint size applies to each.
		descSettings2 = descSettings1;
	}

	/**
	 * Writes the row of the compound last processed, in the columns of the header that init
	 * wrote. With only-dissimilar listing, compounds with a similar object are left out.
	 */
	public void writeResult() throws SQLException {
		if(!writeResultToOutput || output==null || onlyStat || (onlyDiss && res.similarCount>0))
			return;
		// Must follow a next() that returned true, since getLastProcessed reads the compound
		// before currentElement.
		output.setInt(getLastProcessed().getId());
		// Without statistics columns, only-dissimilar rows carry just the id, matching the id-only
		// header.
		if(writeStatsToOutput || !onlyDiss) {
			output.setFloat(res.minDist);
			output.setInt(res.mostSimilar);
			output.setInt(res.similarCount);
			if(writeStatsToOutput) {
				// When statistics were not computed, avgD and maxD are written as 0 so the row
				// keeps the header's column count.
				output.setFloat(statsNeeded ? res.avgDist : 0f);
				output.setFloat(statsNeeded ? res.maxDist : 0f);
			}
			// Ids follow in list order, which is distance order only when ordering is on, and at
			// most maxSimilar of them when a cap is set.
			if(listSimilar)
				for(int x=0; x<neighbors.size(); x++)
					output.setInt(((MDSet)neighbors.get(x)).getId());
		}
		output.writeln();
	}

	/** Prints the overall minimum, average and maximum dissimilarity on the stat stream. */
	public void printStatistics() {
		PrintStream ps = getStatStream();
		ps.println("Compounds: "+getSizeOfSet1()+" x "+getSizeOfSet2());
		ps.println("Minimum dissimilarity: "+getOverallMinDistance());
		// The product is taken in double so large sets do not overflow int (100000 x 100000 is
		// 1e10). Example: 2 x 3 compounds whose distances sum to 1.8 give 0.3.
		ps.println("Average dissimilarity: "+
			(float)(getOverallAvgDistance()/((double)getSizeOfSet1()*getSizeOfSet2())));
		ps.println("Maximum dissimilarity: "+getOverallMaxDistance());
	}

	/**
	 * Compares one compound of set 1 against all of set 2 and returns false once set 1 is used up
	 * or the inputs could not be read.
	 * It fills res and neighbors for that compound and folds them into the overall totals in
	 * allRes.
	 */
	public boolean next() {
		// init runs on the first call; if it failed, this call and later ones return false.
		if(!initialized)
			init();
		if(!initialized)
			return false;

		if(currentElement>=set1.size())
			return false;

		MDSet currE = (MDSet)set1.get(currentElement);

		if(neighbors == null)
			neighbors = new ArrayList();
		else
			neighbors.clear();

		res.init();

		MDSet otherE;
		int id = -1;
		// Reopens the cap bound used by setRes for each new compound, so the first maxSimilar
		// in-threshold pairs are admitted.
		maxDist = Float.MAX_VALUE;
		id = currE.getId();

		int set2Size = set2.size();
		for(int i=0; i<set2Size; i++) {
			otherE = (MDSet)set2.get(i);
			if(!diffId || id!=otherE.getId()) // if diffId then skip same id
			{
				// Without statistics, only pairs whose lower bound is within the threshold reach
				// setRes, which computes the full dissimilarity; with statistics every pair is
				// measured.
				if(statsNeeded || currE.getLowerBound(otherE)<=threshold)
					this.setRes(res, neighbors, currE, otherE);
			}
		}


		// Sorting before truncation makes the kept neighbours the closest ones; without it the
		// first ones in set 2 order are kept.
		if(orderSimilarObjects) {
			Comparator c = new distanceComparator();
			Collections.sort(neighbors, c);
		}

		// shorten to MAXSIMILAR items
		if(this.maxSimilar>0 && maxSimilar<neighbors.size()) {
			// Example: with a cap of 3 and five neighbours, indexes 4 and 3 are removed, leaving
			// the first three.
			int upper = neighbors.size()-1;
			for(int x=upper; x>=maxSimilar; x--) // (starting from len-1 to avoid expensive shift operation)
				neighbors.remove(x);
		}



		// A compound with no recorded pair keeps res.minDist at Float.MAX_VALUE, which never
		// lowers the overall minimum.
		if(res.minDist < allRes.minDist)
			allRes.minDist = res.minDist;
		if(statsNeeded)
		{
			// Added before the division below, so allRes.avgDist sums raw distances over all
			// pairs; printStatistics divides that sum by the pair count.
			allRes.avgDist += res.avgDist;
			if(res.maxDist > allRes.maxDist)
				allRes.maxDist = res.maxDist;
		}

		// Turns the per-compound sum into an average whose divisor is the full size of set 2; an
		// empty set 2 gives 0f/0, which is NaN.
		res.avgDist = res.avgDist/set2.size();

		currentElement++;
		return true;
	}

	public ArrayList getNeighbors() {
		return this.neighbors;
	}
	/**
	 * Valid only after a successful next(); neighbors is null before the first one.
	 */
	public int getNumberOfNeighbors() {
		return this.neighbors.size();
	}
	public float getMinDistance() {
		return res.minDist;
	}
	public MDSet getNearestNeighbor() {
		return res.nearestNeighbor;
	}
	public MDSet getLastProcessed() {
		// Valid only after next() has returned true; before that the index is -1.
		return (MDSet)set1.get(currentElement-1);
	}
	public int getSizeOfSet1() {
		return set1.size();
	}
	public int getSizeOfSet2() {
		return set2.size();
	}
	public float getOverallMinDistance() {
		return allRes.minDist;
	}
	public float getOverallMaxDistance() {
		return allRes.maxDist;
	}
	public double getOverallAvgDistance() {
		return allRes.avgDist;
	}

	/**
	 * Measures one pair and folds it into res; with statistics off, pairs above the threshold are
	 * discarded here too, after the lower-bound screen in next().
	 */
	private void setRes(StatResult res, ArrayList neighbours, MDSet currE, MDSet otherE) {
		float dist = currE.getDissimilarity(otherE);
		if(statsNeeded || dist<=threshold) {
			// The test is strict, so on ties the earlier set-2 compound stays the nearest.
			if(dist < res.minDist) {
				res.minDist = dist;
				res.mostSimilar = otherE.getId();
				res.nearestNeighbor = otherE;
			}
			if(dist<=threshold) {
				// Counted even when the cap later drops the pair from the list, so simcnt can
				// exceed the number of listed ids.
				res.similarCount++;

				// Stored on the shared set-2 object and overwritten for every set-1 compound; it
				// holds for the current compound only, which is all the comparator and the cap
				// logic need.
				otherE.dissim = dist;
				// With a cap and ordering both on, the list is kept at maxSimilar items by
				// removing its farthest member. maxDist persists between calls and carries the
				// distance of the farthest member kept.
				if(maxSimilar>0 && orderSimilarObjects) {
					if(dist<maxDist) {
						// add current item (containing temp. results) to neighbours
						neighbours.add(otherE);

						// Example with a cap of 2: distances 0.3, 0.1 and 0.5 fill the list to
						// three, 0.5 is dropped and maxDist becomes 0.3; a later 0.4 is ignored,
						// while 0.2 is added, evicts 0.3 and leaves maxDist at 0.2.
						if(neighbours.size() >= (maxSimilar+1)) {
							maxIdx = 0;
							for(int x=1; x<neighbours.size(); x++)
								if(((MDSet)neighbours.get(x)).dissim > ((MDSet)neighbours.get(maxIdx)).dissim)
									maxIdx = x;
							neighbours.remove(maxIdx);
							maxDist = Float.MIN_VALUE;
							// The largest remaining distance becomes the admission bound for later
							// pairs of this compound.
							for(int x=0; x<neighbours.size(); x++) {
								float d = ((MDSet)neighbours.get(x)).dissim;
								if(d > maxDist) {
									maxDist = d;
									maxIdx = x;
								}
							}
						}
					}
				}
				else {
					// add current item (containing temp. results) to neighbours
					neighbours.add(otherE);
				}
			}
			// Every measured pair contributes, whether or not it lies within the threshold.
			if(statsNeeded) {
			 // calculate if required
				// update average
				res.avgDist += dist;
				if(dist>res.maxDist)
					res.maxDist = dist;
			}
		}
	}
	/**
	 * Admission bound for the capped, ordered neighbour list, reset by next() for each compound;
	 * maxIdx is scratch for the eviction search.
	 */
	private float maxDist;
	private int maxIdx;

	/**
	 * Serves both per-compound figures in res and overall figures in allRes; minDist at
	 * Float.MAX_VALUE marks that no pair has been recorded yet.
	 */
	private class StatResult {
		float avgDist;
		float minDist;
		float maxDist;
		int mostSimilar;
		int similarCount;
		MDSet nearestNeighbor = null;

		public StatResult(){
			init();
		}
		public void init() {
			avgDist   = 0f;
			minDist   = Float.MAX_VALUE;
			maxDist   = Float.MIN_VALUE;
			mostSimilar = -1;
			similarCount = 0;
		}
		public boolean isInInitState() {
			return (minDist==Float.MAX_VALUE);
		}
	}


	/**
	 * Orders compounds by the dissim each carries, ascending, so the nearest comes first.
	 */
	private class distanceComparator implements Comparator {
			public int compare(Object c1, Object c2) {
				float dist1 = ((MDSet)c1).dissim;
				float dist2 = ((MDSet)c2).dissim;

				return (dist1==dist2)?0:(dist1 < dist2)?-1:1;
			}
	}

	// Allow it to be used as a command line tool.
	private static final
	String helptext = "Compare "+VersionInfo.JCHEM_VERSION+", (C) 1999-2007 Sample Labs Ltd."+lineSep+
			   "Diversity/dissimarity comparison of two libraries."+lineSep+
					   "Usage:"+lineSep+
					   "  compr [options]"+lineSep+""+lineSep+
					   ""+"General options: "+lineSep+
					   "  -h  --help                    this help message"+lineSep+
					   "  -d  --driver <JDBC driver>    JDBC driver"+lineSep+
					   "  -u  --dburl <url>             URL of database"+lineSep+
					   "  -l  --login <login>           login name"+lineSep+
					   "  -p  --password <password>     password"+lineSep+
					   "  -s  --saveconf                save settings into"+lineSep+
					   "\""+configFile+"\""+lineSep+
					   ""+lineSep+
					   "Input options (default: standard input):"+lineSep+
					   "  -i  --input <path1> <path2>   input files to compare (text file input)"+lineSep+
					   "  -q  --query <sql1> <sql2>     SQL query strings for reading input "+lineSep+
					   "                                (database input)"+lineSep+
					   "Combined input (table vs. file comparison):"+lineSep+
					   "  -i <path> -q <sql>"+lineSep+
					   ""+lineSep+
					   ""+"Output options (default: standard output):"+lineSep+
					   "  -o  --output <filepath>       output file path (text file output)"+lineSep+
					   "  -a  --statement <sql>         SQL statement for inserting results"+lineSep+
					   "                                (database output)"+lineSep+
					   "  -z  --stat                    print statistics on overall dissimilarity"+lineSep+
					   "  -Z  --only-stat               statistics only on overall dissimilarity"+lineSep+
					   "  -y  --only-dissimilar         print only dissimilar objects"+lineSep+
					   "  -L  --list-similar            list similar objects from the first set"+lineSep+
					   ""+lineSep+
					   ""+"Data properties"+lineSep+""+
					   "  -m  --dimensions <dim>        number of floating-point descriptors"+lineSep+
					   "  -f  --fingerprint-size <bits> fingerprint size in bits."+lineSep+
					   "                                fpsize should be a multiple of 32"+lineSep+
					   "  -w  --weights <w1>:<w2> ...   the weights of the floating-point descriptors"+lineSep+
					   "  -g  --generate-id             generate id for each compound."+lineSep+
					   ""+lineSep+
					   "Conditions of calculation"+lineSep+
					   "  -t  --threshold <threshold>   maximum dissimilarity of two compounds "+lineSep+
					   "                                compounds (default: 1)"+lineSep+
					   "  -D  --different-ids           don't compare compounds with the same id"+lineSep+
					   "  -c  --max-count <count>       maximum number of similar objects listed"+lineSep+
					   "  -r  --order                   sort similar objects by distance (closest first)"+lineSep;


	/** Parses colon-delimited weights; returns null if there are none.
	  */
	static private float[] parseWeights(String delimited) throws NumberFormatException {
		// Example: "1:0.5:2" gives {1.0, 0.5, 2.0}; an empty string or colons only give null, and
		// a non-numeric token throws NumberFormatException.
		StringTokenizer st = new StringTokenizer(delimited, ":");
		int n = st.countTokens();
		if(n==0)
			return null;

		float[] result = new float[n];
		for(int x=0; x<n; x++)
			result[x] = new Float(st.nextToken()).floatValue();

		return result;
	}


	/** Command line entry point.
	  */
	public static void main(String[] args) {
		ConnectionHandler conh = null;
		Properties p = new Properties();

		Compare cp = new Compare();

		SettingsHandler settingsHandler = null;
		// Stored settings supply defaults for the lookups; if they cannot be read, the empty
		// Properties is used instead.
		try {
			settingsHandler = new SettingsHandler();
			p = settingsHandler.getSettings();
		}
		catch(IOException exc) {}

		CLQ clq = new CLQ(args, p);

		try {
			if(clq.lookup("-h", "--help", "",1,false, false) != null) {
				System.out.println(helptext);
				return;
			}

			// input: query vs. query, query vs. file, or file vs. file
			CLQ.Parameter  inputfiles   = clq.lookup("-i", "--input", "",2,false, false);
			CLQ.Parameter  inputqueries = clq.lookup("-q", "--query", "",2,false, false);
			if(inputfiles!=null && inputqueries!=null) { // input is query vs. file
				conh = openConn(clq);
				// In the mixed form the query result becomes set 1 and the file set 2.
				cp.setInput1(conh, inputqueries.getString(0));
				cp.setInput2(inputfiles.getString(0));
			}
			else {
				// Otherwise the options are looked up again in their two-value form, and exactly
				// one of a file pair or a query pair must be given.
				inputfiles   = clq.lookup("-i", "--input", "", 3,false, false);
				inputqueries = clq.lookup("-q", "--query", "", 3,false, false);

				if(inputfiles==null && inputqueries==null)
					throw new ArgumentException("Input not defined");
				else if(inputfiles!=null && inputqueries!=null)
					throw new ArgumentException("Ambiguous input");
				else if(inputfiles!=null) {
					cp.setInput1(inputfiles.getString(0));
					cp.setInput2(inputfiles.getString(1));
				}
				else if(inputqueries!=null) {
					conh = openConn(clq);

					cp.setInput1(conh, inputqueries.getString(0));
					cp.setInput2(conh, inputqueries.getString(1));
				}
			}



			CLQ.Parameter  genid=clq.lookup("-g", "--generate-id", "",1,false, false);



			CLQ.Parameter  pweights= clq.lookup("-w", "--weights", "",2,false, false);

			// Without -w the weights stay null and are derived or defaulted later in init.
			float[] weights = null;
			if(pweights!=null)
				weights = parseWeights(pweights.getString());
			CLQ.Parameter  dim    = clq.lookup("-m", "--dimensions", "",2,false, false);
			CLQ.Parameter  fpsize = clq.lookup("-f", "--fingerprint-size", "",2,false, false);



			CLQ.Parameter  stat     = clq.lookup("-z", "--statistics", "",1,false, false);
			CLQ.Parameter  onlyStat = clq.lookup("-Z", "--only-statistics", "",1,false, false);
			CLQ.Parameter  onlyDiss = clq.lookup("-y", "--only-dissimilar", "",1,false, false);
			// Only-dissimilar output cannot be combined with either statistics option.
			if(onlyDiss!=null && (stat!=null||onlyStat!=null))
				throw new ArgumentException("Ambiguous parameters");

			cp.listSimilar = clq.lookup("-L", "--list-similar", "",1,false, false) != null;
			CLQ.Parameter  diffId  = clq.lookup("-D", "--different-ids", "",1,false, false);


			CLQ.Parameter  outputfile   = clq.lookup("-o", "--output", "",2,false, false);
			CLQ.Parameter  outputquery  = clq.lookup("-a", "--statement", "",2,false, false);
			// With no output option rows go to standard output; database output reuses the
			// connection opened for input when there is one.
			if(outputfile==null && outputquery==null) // output is standard output
				cp.setOutput(System.out);
			else if(outputfile!=null && outputquery!=null)
				throw new ArgumentException("Ambiguous output");
			else if(outputfile!=null) {
				cp.setOutput(outputfile.getString());
			}
			else if(outputquery!=null) {
				if(conh==null) {
					conh = openConn(clq);
				}
				cp.setOutput(conh.getConnection(), outputquery.getString());
			}


			CLQ.Parameter threshold= clq.lookup("-t", "--threshold", "compare.threshold",2,false, false);
			CLQ.Parameter maxsim   = clq.lookup("-c", "--max-count", "",2,false, false);
			CLQ.Parameter ordersim = clq.lookup("-r", "--order", "",1,false, false);



			CLQ.Parameter  store   = clq.lookup("-s", "--saveconf", "",1,false, false);
			// Saves the settings loaded at start-up, before the comparison runs.
			if(store != null)
				settingsHandler.save(p);


			// Any argument not consumed by a lookup above is rejected, so a new option needs its
			// lookup before this check.
			String s = clq.notUsed();
			if(s != null)
				throw new ArgumentException("Unknown or unnecessary parameter: " +s);

			// Options are applied only after all checks pass and before the first next(), since
			// init reads dimensions, fingerprint size and weights.
			cp.setWeights(weights);
			cp.setIdGeneration(genid!=null);

			cp.setThreshold(threshold==null ? 1 : (float)threshold.getDouble());

			cp.setStatNeeded(stat!=null || onlyStat!=null);
			cp.setOnlyStat(onlyStat!=null);

			cp.setOnlyDissimilarListed(onlyDiss!=null);

			// 0 leaves the neighbour list uncapped.
			cp.setMaxSimilar(maxsim==null ? 0 : maxsim.getInt());
			cp.setOrderSimilarObjects(ordersim!=null);

			cp.setDifferentIdsOnly(diffId!=null);
			cp.setDimensions(dim==null ? 0 : dim.getInt());
			cp.setFpSize(fpsize==null ? 0 : fpsize.getInt());

			while(cp.next())
				cp.writeResult();
			// next() also returns false when init failed, so this flag tells a read failure apart
			// from an empty set 1.
			if(!cp.initialized)
				throw new RuntimeException("Input could not be read");
			if(stat!=null || onlyStat!=null)
				cp.printStatistics();

		}

		catch(Throwable thr) {
			// Errors without a message print their stack trace, and either way the process exits
			// with status 1.
			if(thr.getMessage()!=null)
				System.err.println("Error: "+thr.getMessage());
			else {
				System.err.println("Unknown error");
				thr.printStackTrace();
			}
			System.exit(1);
		}

	}


}
