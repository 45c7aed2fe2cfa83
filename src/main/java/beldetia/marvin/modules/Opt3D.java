/*
 * Optimises molecular geometry in two ways. Opt3D scores a flat coordinate array with d components
 * per atom against packed desired squared pair distances, weighted by pair kind; it repels pairs
 * closer than MIN_DIST and penalises components from reducedDimension upward. f and df give the
 * objective and its gradient, and gradMin and findMin call the inherited frprmin, then copy three
 * components per atom out. Dreiding computes a force-field energy and per-atom gradient from a
 * MolCT molecule, using the DreidingEqn formulas and the DreidingParms tables and typing.
 * MMOptimization exposes Dreiding to an optimizer through shared flat arrays.
 */
package beldetia.marvin.modules;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.TextUtils;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.Pinger;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

import java.text.DecimalFormat;
import java.util.BitSet;

/**
 * Subclass of Optimization: ITMAX_frprmin, Use_Derivatives, debug and frprmin are used here but
 * not declared here, so they come from that base class.
 */
public class Opt3D extends Optimization {
    /**
     * Static, so every Opt3D, MMOptimization and Dreiding reads the same flag; the Dreiding
     * constructor overwrites it from its own debug printer, which switches debug output for all of
     * them at once.
     */
    static public boolean dodebug = false;

    /**
     * Ideal bond angles in radians; TETRAHEDRAL is about 109.47 degrees, and LINEAR, TRIGONAL and
     * TETRAHEDRAL are the values getAngleFromHybridization hands out.
     */
    static final double LINEAR = Math.PI;
    static final double TRIGONAL = 2 * Math.PI / 3;
    static final double TETRAHEDRAL = 1.9106119;
    static final double TRIGONAL_BIPYRAMIDAL_1 = Math.PI / 2;
    static final double TRIGONAL_BIPYRAMIDAL_2 = 2 * Math.PI / 3;
    static final double TRIGONAL_BIPYRAMIDAL_3 = Math.PI;
    static final double OCTAHEDRAL_1 = Math.PI / 2;
    static final double OCTAHEDRAL_2 = Math.PI;

	/**
	 * Weights per pair kind in f and df, chosen by the metridMFlags code: 1 bond, 2 angle, 3
	 * planar torsion, 4 torsion; each multiplies half the squared distance deviation.
	 */
	static final double BOND_WEIGHT = 5;
	static final double ANGLE_WEIGHT = 2;
	static final double PLANAR_TORSION_WEIGHT = 1;
	static final double TORSION_WEIGHT = 0.05;
    /**
     * The weights that are not final are static, so setWeight_not_conn and setWeight_dimension
     * change them for every Opt3D instance, not only the one they are called on.
     */
    static double NOT_CONNECTED_WEIGHT = 50f;
    static double DIMENSION_WEIGHT = 0.1;
    static double ABS_DIMENSION_WEIGHT = 0.001;
    /**
     * Magnitude cap for an extra-dimension component in the quadratic penalty of f; in df, beyond
     * this magnitude the slope becomes DIMENSION_WEIGHT times the sign of the component.
     */
    static double MAX_QUAD_METRIC_PENALTY = 100;
    /**
     * Replaces the pair weight whenever two atoms come closer than MIN_DIST, so that overlap
     * outweighs every ordinary term.
     */
    static double INVALID_METRID_WEIGHT = 1000000;
    /**
     * Used squared: any pair whose weighted squared distance is below 0.25 takes the repulsive
     * branch in f and df.
     */
    static double MIN_DIST = 0.5;
    static final double EPS_DIMENSION = 0.1;
	
    /**
     * Step for the central differences in df_old; each coordinate is evaluated at plus and minus
     * this amount.
     */
    static double DELTA = 0.00001;
	/**
	 * optFlag value that removes an atom from the pair and dimension terms of f, df and f_old.
	 */
	static final int EXCLUDE_ATOM = -1;
	
    /**
     * Its node count sets the number of atoms in every loop, and its connection and bond tables
     * are read once in the constructor.
     */
    SelectionMolecule m;
    /**
     * ctab[i] lists the atoms bonded to atom i; only f_old and df_old walk it.
     */
    int ctab[][];
    /**
     * Indexed by two atom indices; f_dist and f_distDeriv treat a negative entry as no bond, and
     * otherwise pass it to getBond as a bond index.
     */
    int btab[][];
    /**
     * Desired squared distances, packed by row: the pair i<j sits at [i][j-i-1], so row i has one
     * entry per later atom. For example, the pair (2,5) is metridM[2][2]. A negative entry makes f
     * and df stop early.
     */
    double metridM[][];
    /**
     * Same packing as metridM; the value picks the pair weight: 0 not connected, 1 bond, 2 angle,
     * 3 planar torsion, 4 torsion.
     */
    double metridMFlags[][];
    /**
     * One flag per atom; EXCLUDE_ATOM drops that atom from every pair term and from the
     * extra-dimension penalty.
     */
    int optFlag[];
    /**
     * Per-atom bit sets read by f_old and df_old; a pair whose bit is clear gets the
     * inverse-distance not-connected term.
     */
    BitSet distA[];
    /**
     * Per-component weights: calcDist2 multiplies each squared coordinate difference by
     * csMetric[k], so zero or negative entries can make a squared distance zero or negative.
     */
    double csMetric[];
    /**
     * Components stored per atom in the flat arrays; component k of atom i is at index
     * i*dimension+k.
     */
    int dimension;
    /**
     * First component index treated as an extra dimension; components from here to dimension-1 are
     * drawn towards zero.
     */
    int reducedDimension;

    /**
     * Keeps references to the caller's arrays, so later changes to them reach f and df. Sets the
     * base-class fields ITMAX_frprmin to 10000 and Use_Derivatives to true.
     */
    public Opt3D( SelectionMolecule molecule, double metridMat[][], double metridMatFlags[][], BitSet atomDist[],
                  int optFl[], int dim, double coordMetric[], int redDim, debugPrintout debugClass)
    {
	debug = debugClass;
        m = molecule;
	    dimension = dim;
        distA = atomDist;
        csMetric = coordMetric;
        reducedDimension = redDim;
        m.getEdgeCount();
        int mn = m.getNodeCount();

        ctab = new int [mn][];
        btab = new int [mn][];

        ctab = m.getCtab();
        btab = m.getBtab();
        
	    optFlag = optFl;
        metridM = metridMat;
        metridMFlags = metridMatFlags;

        ITMAX_frprmin = 10000;
        Use_Derivatives = true;
    }

    public void setWeight_dimension(double w){
	    DIMENSION_WEIGHT = w;
    }
    
    public void setWeight_not_conn(double w){
	    NOT_CONNECTED_WEIGHT = w;
    }
    
    /**
     * Runs frprmin on coordinates, then builds a new n-by-3 array from that same array, so the
     * result must be left in coordinates. Components past the third are not returned.
     */
    public double[][] gradMin(int methodFlag, double coordinates[], double FTOL, long itime) {
	    int d = dimension;
	    // One-element array, so the count is readable after frprmin returns.
	    int iter[] = new int[1];
	    iter[0] = 0;

	    frprmin(coordinates, FTOL, iter, itime);
	    if(dodebug) debug.println("Ossziteracio " + iter[0]);
	
	    double coords[][] = new double[m.getNodeCount()][3];
	    for (int i = 0; i < m.getNodeCount(); i++) {
	        for (int j = 0; j < 3; j++) {
		        double dd = coordinates[i * d + j];
                coords[i][j] = dd;
            }
        }
        return coords;
    }

    /**
     * Same result path as gradMin, with the coordinate metric printed first when debugging. With
     * dimension 4, for example, atom 1's row is taken from coordinates[4], [5] and [6].
     */
    public double[][] findMin(double coordinates[], double FTOL, long itime) {
        int d = dimension;
        int iter[] = new int[1];
        iter[0] = 0;

        if(dodebug){
            debug.println("Metric");
            debug.printVector(csMetric);
        }
        
        frprmin(coordinates, FTOL, iter, itime);
        if(dodebug) debug.println("Ossziteracio " + iter[0]);
        
        double coords[][] = new double[m.getNodeCount()][3];

        boolean moreIterationNeeded = false;
	
        if(moreIterationNeeded){
            if(dodebug) {
                debug.println("Perturbacio utan ");
                debug.printVector(coordinates);
            }
	        iter[0] = 0; 
	        frprmin(coordinates, FTOL, iter, itime);
	    }
    	    		
    	for (int i = 0; i < m.getNodeCount(); i++) {
	        for (int j = 0; j < 3; j++) {
		        double dd = coordinates[i * d + j];
                coords[i][j] = dd;
            }
        }
        return coords;
    }
	
    /**
     * For each pair i<j of included atoms, the actual and desired distances (square roots of the
     * squared values) are compared; half the squared difference, times the pair weight, is added.
     * Each included atom then adds its extra-dimension penalty. Example: a bond pair with desired
     * 2.25 and actual 2.56 has deltaD 0.1 and adds 5*0.01/2 = 0.025.
     */
    double f(double x[]) {
        int d = dimension;
        int mn = m.getNodeCount();
        double sum = 0;
	    double m0_ij = 0;
        
        for(int i=0; i<mn; i++){
            if(optFlag[i] != EXCLUDE_ATOM){
                for (int j = i + 1; j < mn; j++){
                    if(optFlag[j] != EXCLUDE_ATOM){
            	        // Column of the pair (i,j) in the packed row i.
            	        int jj = j - i - 1; 
            	        double w = 0;
            	        // metric flag: 0 not connected, 1 bond, 2 angle, 3 planar torsion, 4 torsion
            	        if(metridMFlags[i][jj] == 0) w = NOT_CONNECTED_WEIGHT;
            	        else if(metridMFlags[i][jj] == 1) w = BOND_WEIGHT;
            	        else if(metridMFlags[i][jj] == 2) w = ANGLE_WEIGHT;
            	        else if(metridMFlags[i][jj] == 3) w = PLANAR_TORSION_WEIGHT;
            	        else if(metridMFlags[i][jj] == 4) w = TORSION_WEIGHT;
            	        else if(dodebug) debug.reportError(new StringBuffer().append("ERROR: Invalid metrid flag for ").append(i).append(" ").append(j).append(" ").append(metridMFlags[i][jj]).toString());
            	        // Weighted squared distance; with every csMetric entry equal to 1 it is
            	        // the ordinary squared Euclidean distance.
            	        double m_ij =  calcDist2(i, j, d, x);
            
                        // An unconnected pair targets max(6, actual), so the term is zero once the
                        // squared distance reaches 6 and only pushes closer pairs apart. At a
                        // squared distance of 4 it adds 50*(2.449-2)^2/2, about 5.04.
                        if(metridMFlags[i][jj] == 0){
                            m0_ij = Math.max(6, m_ij);
                       } else {
                            // A negative desired value makes f return 0 for the whole vector, and
                            // the sum built so far is dropped.
                            if (metridM[i][jj] < 0) {
                                if(dodebug) debug.reportError(new StringBuffer().append("ERROR: Invalid desired metrid for ").append(i).append(" ").append(j).toString());
                                return 0;
                            }
                            m0_ij = metridM[i][jj];
                       }
                        // Normal branch: harmonic in the distance itself, not in the squared
                        // distance.
                        if(m_ij >= MIN_DIST * MIN_DIST){
                            double deltaD = Math.abs(Math.sqrt(m_ij) - Math.sqrt(m0_ij));
                            sum += w * deltaD * deltaD / 2.0;
                        } else {
                            // atoms closer than MIN_DIST get a strong repulsive penalty
                            double deltaD = Math.sqrt(MIN_DIST * MIN_DIST - m_ij);
                            // For a positive squared distance the deviation is measured from
                            // MIN_DIST. At 0.16 it is 0.5-0.4 = 0.1, adding 1e6*0.01/2 = 5000. For
                            // zero or negative values, sqrt(0.25 - m_ij) keeps growing as m_ij
                            // falls.
                            if(m_ij > 0) deltaD = Math.abs(Math.sqrt(m_ij) - MIN_DIST);
                            w = INVALID_METRID_WEIGHT;
                        	sum += w * deltaD * deltaD / 2.0;
                            if (m_ij <= 0 && dodebug) debug.println(new StringBuffer().append("ERROR: Invalid actual metrid for ").append(i).append(" ").append(j).append(" ").append(m_ij).append(" ").append(sum).toString());
                        }
                    }
                }

        	    // penalty for coordinates in the extra dimensions
        	    for (int j = reducedDimension; j < d; j++) {
        	        double linearPenalty = DIMENSION_WEIGHT * Math.min(Math.abs(x[i * d + j]), 0);
        	        // Quadratic term on each extra component, capped at magnitude 100. x = 2 adds
        	        // 0.001*4/2 = 0.002, and every |x| above 100 adds the same 5.
        	        double quadPenalty = Math.min(Math.abs(x[i * d + j]), MAX_QUAD_METRIC_PENALTY);
        	        double dimPenalty = ABS_DIMENSION_WEIGHT * quadPenalty * quadPenalty / 2.0 + linearPenalty;
        	        sum += dimPenalty;
                }
            }
        }

	return sum;
	}

    /**
     * Gradient of f term by term: each pair term contributes w*deltaD times the derivative of the
     * distance, added to both atoms. Each extra component adds 0.001*x. The array matches x in
     * length and layout, and the entries of excluded atoms stay zero.
     */
    double [] df(double x[]){
        int d = dimension;
	    int mn = m.getNodeCount();
	    new Clean3D();
	    double sum = 0;
	    double m0_ij = 0;
	    double grad[] = new double[x.length];
    	double numericGrad[] = new double[x.length];

	    for(int i=0; i<mn; i++){
            if(optFlag[i] != EXCLUDE_ATOM){
    	        for (int j = i + 1; j < mn; j++){
                    if(optFlag[j] != EXCLUDE_ATOM){
            	        int jj = j - i - 1;
            	        double w = 0;
            	        if(metridMFlags[i][jj] == 0) w = NOT_CONNECTED_WEIGHT;
            	        else if(metridMFlags[i][jj] == 1) w = BOND_WEIGHT;
            	        else if(metridMFlags[i][jj] == 2) w = ANGLE_WEIGHT;
            	        else if(metridMFlags[i][jj] == 3) w = PLANAR_TORSION_WEIGHT;
            	        else if(metridMFlags[i][jj] == 4) w = TORSION_WEIGHT;
            	        else if(dodebug) debug.println(new StringBuffer().append("ERROR: Invalid metrid flag for ").append(i).append(" ").append(j).toString());
            	        
        	            double m_ij = calcDist2(i, j, d, x);
            	        double penalty = 0;
    
            	        if(m_ij <= 0){
            		        penalty = - Math.sqrt(- m_ij) * INVALID_METRID_WEIGHT;
            	        }
            
            	        // The target max(6, m_ij) makes deltaD zero at or beyond 6, so unconnected
            	        // pairs contribute only while closer than that.
            	        if(metridMFlags[i][jj] == 0){
            		        m0_ij = Math.max(6, m_ij);
            	        } else {
                            // A negative desired value returns the gradient accumulated up to this
                            // pair.
                            if (metridM[i][jj] < 0) {
                                if(dodebug) debug.println(new StringBuffer().append("ERROR: Invalid desired metrid for ").append(i).append(" ").append(j).toString());
            			        return grad;
            		        }
                            m0_ij = metridM[i][jj];
            	        }

            	        if(m_ij >= MIN_DIST * MIN_DIST){
                            // Signed here, unlike in f, because the derivative of w*deltaD^2/2
                            // with respect to the distance is w*deltaD.
                            double deltaD = Math.sqrt(m_ij) - Math.sqrt(m0_ij);
                            // addGrad changes only its first atom, so the pair needs two calls;
                            // the difference vector flips between them, giving equal and opposite
                            // contributions.
                            addGrad(grad, i, j, x, w * deltaD, d);
                            addGrad(grad, j, i, x, w * deltaD, d);
                            sum += w * deltaD * deltaD / 2.0;
                        } else {
                            // Negative for overlapping atoms, so the resulting gradient pushes
                            // them apart; the positive case below measures from MIN_DIST as f
                            // does.
                            double deltaD = - Math.sqrt(MIN_DIST * MIN_DIST - m_ij);
                            if(m_ij > 0) deltaD = Math.sqrt(m_ij) - MIN_DIST;
                            w = INVALID_METRID_WEIGHT;
                            addGrad(grad, i, j, x, w * deltaD, d);
                            addGrad(grad, j, i, x, w * deltaD, d);
                            sum += w * deltaD * deltaD / 2.0;
                            if (m_ij <= 0 && dodebug) debug.println(new StringBuffer().append("ERROR: Invalid actual metrid for ").append(i).append(" ").append(j).append(" ").append(m_ij).toString());
                        }
    				}
    			}

                // Slope of f's quadratic extra-dimension term up to magnitude 100; above that, a
                // constant slope of DIMENSION_WEIGHT in the direction of the sign is used.
                for (int j = reducedDimension; j < d; j++) {
                    double dist2 = x[i * d + j] * x[i * d + j];
                    double deriv = ABS_DIMENSION_WEIGHT * x[i * d + j];
                    if(Math.abs(x[i * d + j]) > MAX_QUAD_METRIC_PENALTY)
                        deriv = DIMENSION_WEIGHT * x[i * d + j] / Math.abs(x[i * d + j]);
                    grad[i * d + j] += deriv;
                }
            }
	    }
        return grad;
    }

    /**
     * Sums a bond term for each bonded pair, an angle term for each pair reached through a common
     * neighbour, an inverse-distance term for each pair whose distA bit is clear, and a plain
     * squared penalty on extra components. Requiring the partner index to be above i counts each
     * pair once.
     */
    double f_old(double x[]) {
        int d = dimension;
        int mn = m.getNodeCount();
        double sum = 0;

        for (int i = 0; i < mn; i++) {
            if(optFlag[i] != EXCLUDE_ATOM){
                for (int j = 0; j < ctab[i].length; j++) {
                    int neighbor = ctab[i][j];
                    // neighbor > i counts each bond once, from its lower-numbered end.
                    if (neighbor > i && optFlag[neighbor] != EXCLUDE_ATOM) {
	                    double dist2 = calcDist2(i, neighbor, d, x);
        	            sum += BOND_WEIGHT * f_dist(i, neighbor, dist2);
        	        }
        
                    // Atoms reached through a neighbour are 1-3 partners; other > i also skips i
                    // itself.
                    for (int k = 0; k < ctab[neighbor].length; k++) {
                        int other = ctab[neighbor][k];
                        if (other > i && optFlag[other] != EXCLUDE_ATOM) {
                            double dist2 = calcDist2(i, other, d, x);
                            sum += ANGLE_WEIGHT * f_angle(i, neighbor, other, dist2);
                        }
                    }
                }

                for (int j = i + 1; j < mn; j++){
                    if (!distA[i].get(j) && optFlag[i] != EXCLUDE_ATOM) {
                        double dist2 = calcDist2(i, j, d, x);
                   	    sum += NOT_CONNECTED_WEIGHT * f_notConn(dist2);
                    }
                }

        	    // Uncapped squared penalty scaled by DIMENSION_WEIGHT, unlike the capped term in
        	    // f.
        	    for (int j = reducedDimension; j < d; j++) {
        	        double dist2 = x[i * d + j] * x[i * d + j];
        	        sum += DIMENSION_WEIGHT * dist2;
        	    }
            }
	    }
	    return sum;
    }

    /**
     * Central-difference gradient of f: each component is shifted by +DELTA and -DELTA, f is
     * evaluated at both points, and (fp-fm)/(2*DELTA) is stored in numericGrad, which is the array
     * returned.
     */
    double [] df_old(double x[]){
        int d = dimension;
        int mn = m.getNodeCount();
        double grad[] = new double[x.length];
        double numericGrad[] = new double[x.length];

        if(dodebug) debug.println("Start Numeric Gradient ");
        for(int i=0; i<mn; i++){
    	    for(int j=0; j<d; j++){
	        // The shifts +DELTA, -2*DELTA and +DELTA return the component to its starting value,
	        // apart from rounding, so the caller's array is left as it was.
	        x[i*d + j] += DELTA;
                double fp = f(x);
    	        x[i*d + j] -= 2 * DELTA;
    	        double fm = f(x);
                numericGrad[i * d + j] += (fp - fm) / (2 * DELTA);
	        x[i*d + j] += DELTA;
            }
            // Analytic bond, angle, not-connected and dimension derivatives of the f_old terms,
            // gathered into grad through addGrad.
            if(optFlag[i] != EXCLUDE_ATOM){
                for (int j = 0; j < ctab[i].length; j++){
                    int neighbor = ctab[i][j];
                    if (neighbor > i && optFlag[neighbor] != EXCLUDE_ATOM){
                        double dist2 = calcDist2(i, neighbor, d, x);
                        double deriv = BOND_WEIGHT * f_distDeriv(i, neighbor, dist2);
                        addGrad(grad, i, neighbor, x, deriv, d);
                    }

	                for (int k = 0; k < ctab[neighbor].length; k++) {
    		            int other = ctab[neighbor][k];
                        if (other > i && optFlag[other] != EXCLUDE_ATOM) {
                            double dist2 = calcDist2(i, other, d, x);
                            double deriv = ANGLE_WEIGHT * f_angleDeriv(i, neighbor, other, dist2);
                            addGrad(grad, i, other, x, deriv, d);
                        }
                    }
    	        }
	        }

            for (int j = 0; j < mn; j++){
                if (!distA[i].get(j) && optFlag[i] != EXCLUDE_ATOM) {
                    double dist2 = calcDist2(i, j, d, x);
    		        double deriv = NOT_CONNECTED_WEIGHT * f_notConnDeriv(dist2);
                    addGrad(grad, i, j, x, deriv, d);
                }
            }
        
            for (int j = reducedDimension; j < d; j++) {
                double dist = x[i * d + j];
        	    double deriv = 2 * dist;
        	    grad[i * d + j] += DIMENSION_WEIGHT * deriv;
            }
        }

        if(dodebug) {
            debug.println("Complete Numeric Gradient ");
        }
        return numericGrad;
    }

    /**
     * Squared deviation of the actual distance (square root of |dist2|) from the bond's desired
     * length; a negative btab entry gives 0.
     */
    double f_dist(int i1, int i2, double dist2){
        int bN = btab[i1][i2];
        if(bN < 0) return 0.0;
        MolBond b = m.getBond(bN);
        double length = m.getDesiredLength(b);
        dist2 = Math.sqrt(Math.abs(dist2)); 
	    length = (dist2 - length);
        return length * length;
    }

    /**
     * Derivative of f_dist with respect to the distance, 2*(distance - desired); 0 when btab has
     * no bond.
     */
    double f_distDeriv(int atom1, int atom2, double dist2){
	    int bN = btab[atom1][atom2];
	    if(bN < 0) return 0.0;
	    MolBond b = m.getBond(bN);
        double length = m.getDesiredLength(b);
        dist2 = Math.sqrt(Math.abs(dist2));
        return 2.0 * (dist2 - length);
    }

    /**
     * Squared deviation of the actual 1-3 distance from the one implied by the two desired bond
     * lengths and the ideal angle at the middle atom i2. Both btab entries go straight to getBond,
     * so i1-i2 and i2-i3 must be bonded. Lengths of 1.5 with the tetrahedral angle give a target
     * of 2.25+2.25+2*2.25/3 = 6.
     */
    double f_angle(int i1, int i2, int i3, double dist2){
        MolBond b1 = m.getBond(btab[i1][i2]);
        MolBond b2 = m.getBond(btab[i2][i3]);
        double length1 = m.getDesiredLength(b1);
        double length2 = m.getDesiredLength(b2);
    	    
        MolAtom a = m.getAtom(i2);
        int hybr = a.getHybridizationState();
        double fi = getAngleFromHybridization(hybr);

	    // law of cosines: desired 1-3 distance
	    double lenSin = length2 * Math.sin(fi);
	    double lenCos = length2 * Math.cos(fi);
	    // Expands to l1^2 + l2^2 - 2*l1*l2*cos(fi); this is the squared target distance before the
	    // square root below.
	    length2 = lenSin * lenSin + (length1 - lenCos) * (length1 - lenCos);
        dist2 = Math.sqrt(Math.abs(dist2));
	    length2 = Math.sqrt(length2);
        return (dist2 - length2) * (dist2 - length2);
    }

    /**
     * Derivative of f_angle with respect to the 1-3 distance, using the same target.
     */
    double f_angleDeriv(int i1, int i2, int i3, double dist2){
        MolBond b1 = m.getBond(btab[i1][i2]);
        MolBond b2 = m.getBond(btab[i2][i3]);
        double length1 = m.getDesiredLength(b1);
        double length2 = m.getDesiredLength(b2);
    	    
    	MolAtom a = m.getAtom(i2);
        int hybr = a.getHybridizationState();
        double fi = getAngleFromHybridization(hybr);

        double lenSin = length2 * Math.sin(fi);
        double lenCos = length2 * Math.cos(fi);
	
        length2 = lenSin * lenSin + (length1 - lenCos) * (length1 - lenCos);
        dist2 = Math.sqrt(Math.abs(dist2));
	    length2 = Math.sqrt(length2);
	    	    
    	return 2 * (dist2 - length2);
    }
	
    /**
     * Compares dist2 with the sum of the squares of the three desired bond lengths and returns the
     * absolute difference; it stays in squared units, unlike f_dist.
     */
    double f_torsion(int i1, int i2, int i3, int i4, double dist2){
        MolBond b1 = m.getBond(btab[i1][i2]);
        MolBond b2 = m.getBond(btab[i2][i3]);
        MolBond b3 = m.getBond(btab[i3][i4]);

        double length1 = m.getDesiredLength(b1);
        double length2 = m.getDesiredLength(b2);
        double length3 = m.getDesiredLength(b3);
    	length3 = length1 * length1 + length2 * length2 + length3 * length3;
        return (dist2 > length3) ? dist2 - length3 : length3 - dist2;
    }

    /**
     * Returns the distance with a plus or minus sign, depending on which side of that sum of
     * squares dist2 lies.
     */
    double f_torsionDeriv(int i1, int i2, int i3, int i4, double dist2){
        MolBond b1 = m.getBond(btab[i1][i2]);
        MolBond b2 = m.getBond(btab[i2][i3]);
        MolBond b3 = m.getBond(btab[i3][i4]);

        double length1 = m.getDesiredLength(b1);
        double length2 = m.getDesiredLength(b2);
        double length3 = m.getDesiredLength(b3);
    	    	
        length3 = length1 * length1 + length2 * length2 + length3 * length3;
        return (dist2 > length3) ? Math.sqrt(Math.abs(dist2)) : - Math.sqrt(Math.abs(dist2));

    }
    
    /**
     * Inverse distance; it rises without bound as two atoms approach, and a zero dist2 gives
     * infinity.
     */
    double f_notConn(double dist2){
	    return 1.0 / Math.sqrt(Math.abs(dist2));
    }
	
    double f_notConnDeriv(double dist2){
	    return - 1.0 / (dist2);
    }

    /**
     * Code 2 maps to pi, 3 to 2pi/3 and 4 to the tetrahedral angle. Any other code gives 0, which
     * in f_angle makes the target 1-3 distance |l1 - l2|.
     */
    double getAngleFromHybridization(int hybr){
        if (hybr == 2) {
    	    return LINEAR;
    	}
        if (hybr == 3) {
    	    return TRIGONAL;
    	}
    	if (hybr == 4) {
    	    return TETRAHEDRAL;
    	}
    	if(dodebug) debug.println("Oh my God, I don't know the hybridization");
    	return 0;
    }

    /**
     * Weighted squared distance over all d components. Example: metric (1,1,1,0.5) and differences
     * (1,0,0,2) give 1 + 0.5*4 = 3.
     */
    double calcDist2(int i1, int i2, int d, double x[]) {
        double s = 0;
        for (int i = 0; i < d; i++) {
            double x1 = x[i1 * d + i];
            double x2 = x[i2 * d + i];
            s += (x1 - x2)	* (x1 - x2) * csMetric[i];
	    }
	    return s;
    }

    /**
     * Adds deriv times the gradient of the metric distance with respect to atom i1: x[i1]-x[i2] is
     * divided by its metric length and multiplied component-wise by csMetric. Only i1's entries
     * change; coincident atoms make the length zero and the entries NaN.
     */
    void addGrad(double g[], int i1, int i2, double x[], double deriv, int d) {
	    double x1[] = new double[d];
	    double x2[] = new double[d];
        for (int i = 0; i < d; i++) {
	        x1[i] = x[i1 * d + i];
            x2[i] = x[i2 * d + i];
        }
        double dx[] = minus(x1, x2);
        normalizeWithMetric(dx, csMetric);
        for (int i = 0; i < d; i++) {
            g[i1 * d + i] += dx[i] * deriv * csMetric[i];
        }
    }

    /**
     * Divides v by sqrt(|sum v^2*metric|); the absolute value keeps the root real when the metric
     * has negative entries.
     */
    static void normalizeWithMetric(double v[], double metric[]) {
        double l = 0;
        for (int i = 0; i < v.length; i++)
	        l += v[i] * v[i] * metric[i];
	    l = Math.sqrt(Math.abs(l));
	    for (int i = 0; i < v.length; i++)
	        v[i] /= l;
    }

    /**
     * Euclidean normalisation in place; a zero vector gives NaN entries.
     */
    static void normalize(double v[]) {
        double l = 0;
        for (int i = 0; i < v.length; i++)
	        l += v[i] * v[i];
    	l = Math.sqrt(l);
	    for (int i = 0; i < v.length; i++)
	        v[i] /= l;
    }

    static double metricLength(double v[], double metric[]){
        double l = 0;
        for (int i = 0; i < v.length; i++)
	        l += v[i] * v[i] * metric[i];
        l = Math.sqrt(Math.abs(l));
	    return l;
    }
	
	public static double[] minus(double a[], double b[]) {
		double ret[] = new double[a.length];
		for (int i = 0; i < a.length; i++)
		    ret[i] = a[i] - b[i];
		return ret;
	}
	
	/**
	 * Difference between atom ia's d-component block in a and atom ib's block in b.
	 */
	public static double[] minus(double a[], double b[], int ia, int ib, int d) {
		double ret[] = new double[d];
		for (int i = 0; i < d; i++)
		    ret[i] = a[ia * d + i] - b[ib * d + i];
		return ret;
	}
	
	/**
	 * Normalises in place; a zero vector stays zero because the scale factor remains 0.
	 */
	public static void norma(double a[]) {
		double dot = 0;
		for (int i = 0; i < a.length; i++)
		    dot += a[i] * a[i];
		double len_a = Math.sqrt(dot);
		double sc = 0;
		
		if(len_a > 0)
		    sc = 1.0 / len_a;
		
		for (int i = 0; i < a.length; i++)
		    a[i] *= sc;
	}
	
	/**
	 * True as soon as any atom, excluded ones included, has an extra-dimension component larger
	 * than eps in magnitude.
	 */
	boolean checkHighDimension(double x[], double eps){
        for(int i=0; i<m.getNodeCount(); i++)
            for(int j=reducedDimension;j<dimension;j++)
	            if(Math.abs(x[i * dimension + j]) > eps) return true;

	    return false;
	}
	
	/**
	 * Reorders components so that the three with the largest total absolute value over the first
	 * nc atoms move into slots 0, 1 and 2. Coordinates of those atoms and the metric entries are
	 * swapped together, so distances computed afterwards are unchanged.
	 */
	void rearrangeDim(double coords[], double metric[], int d, int redD, int nc){
        if(dodebug) debug.println(new StringBuffer().append(nc).append(" atom ").append(coords.length / d).toString());
        double subdimSum[] = new double[d];
        for(int i=0; i<d; i++){
    	    // Only components with a positive metric weight get a sum; the others keep 0.
    	    if(metric[i] > 0){
                double sum = 0;
                for(int j=0; j<nc; j++)
	                sum += Math.abs(coords[j * d + i]);
	            subdimSum[i] = sum;
	        }
        }

        // move the three most populated dimensions to the front
        for(int i=0; i<3; i++){
            // Each round takes the largest remaining sum, with ties going to the lowest index
            // because the comparison is strict, and swaps it into slot i. The sum of slot i then
            // moves to the vacated index and slot i is zeroed. With sums (1,5,3,0), slots 0 to 2
            // end up holding former components 1, 2 and 0.
            int maxDim = -1;
            double maxsum = -1;
            for(int j=0; j<d; j++)
	            if(maxsum < subdimSum[j]){
                    maxDim = j;
                    maxsum = subdimSum[j];
                }
    	    for(int j=0; j<nc; j++){
	    	    double tmp = coords[j * d + i];
                coords[j * d + i] = coords[j * d + maxDim];
                coords[j * d + maxDim] = tmp;
                
    	    }
	        double tmp = metric[i];
            metric[i] = metric[maxDim];
            metric[maxDim] = tmp;
            
            subdimSum[maxDim] = subdimSum[i];
            subdimSum[i] = 0;
        }
    }

    /**
     * Verlet step with unit mass and a as the gradient, so the force is -a: x(t+dt) = 2x(t) -
     * x(t-dt) - a*dt^2. Example: x 1, previous 1, a 2, dt 0.1 gives 0.98.
     */
    static void verlet(double[] xt_m, double[] xt, double[] xt_p, double[] a, double dt, int n, int d) {
        for (int i = 0; i < n; i++) {
    	    for (int j = 0; j < d; j++) {
                xt_p[i * d + j] =
                        2 * xt[i * d + j] - xt_m[i * d + j] - a[i * d + j] * dt * dt;
            }
        }
    }

    /**
     * Runs Dynamic_steps Verlet steps on xt in place, with df as the gradient at each step. xt_m
     * starts as a copy of xt, so the first step has zero velocity; after each step the arrays
     * shift back one time level and the atoms are updated.
     */
    void dynamics(double xt[], int Dynamic_steps, double dt) {
        int d = dimension;
        int n = xt.length;

        double[] xt_m = new double[n];
        double[] xt_p = new double[n];
        double[] a = new double[n];

        System.arraycopy(xt, 0, xt_m, 0, n);

        for (int i = 0; i < Dynamic_steps; i++) {
            a = df(xt);
            // n/d is the number of atoms.
            verlet(xt_m, xt, xt_p, a, dt, n / d, d);
            System.arraycopy(xt, 0, xt_m, 0, n);
            System.arraycopy(xt_p, 0, xt, 0, n);
            // setCoordinates reads three values per atom from xt.
            setCoordinates(m, xt);
        }
    }

    /**
     * Time step 0.1; afterwards the first three components of each atom are copied out, as in
     * gradMin.
     */
    double[][] Verlet_MD(double[] coordinates, int steps) {
       dynamics(coordinates, steps, 0.1);

       int d = dimension;
       double coords[][] = new double[m.getNodeCount()][3];
       
       for (int i = 0; i < m.getNodeCount(); i++) {
            for (int j = 0; j < 3; j++) {
                 coords[i][j] = coordinates[i * d + j];
            }
       }
       
       return coords;
    }
    
    /**
     * Writes x[3i], x[3i+1] and x[3i+2] to atom i for every atom, so x needs at least three values
     * per atom.
     */
    static void setCoordinates(SelectionMolecule m, double[] x) {
	    int mn = m.getNodeCount();
	    int dim = 3;

        for (int i = 0; i < mn; i++) {
            MolAtom a = m.getAtom(i);
            a.setXYZ(x[i * dim], x[i * dim + 1], x[i * dim + 2]);
        }
    }

/**
 * Scratch-buffer access to a molecule, as used in this document. askCoordinates(i) fills the
 * coordinate scratch with atom i's position and setCoordinates(i) writes the scratch back. For
 * several atoms, their indices go into the atom-number scratch and askLocalCoordinates(n) fills
 * the first n rows of the local coordinate scratch. The table getters give neighbour lists, bond
 * ends, bond orders, and per-atom bond order and bond index lists.
 */
public interface MolCT{
public     int[] getAtomNumberScratch();
public     double[][] getAtomLocalCoordinateScratch();
public     double[] getAtomCoordinateScratch();
public     double[][] getLocalDerivateScratch();
public     void askLocalCoordinates(int i);
public     void askCoordinates(int i);
public     void setCoordinates(int s);
public     void derivateUpdatedNotification();
public      int[] getAtomNumbers();
public      int[] getBondOrders();
public     int [] getBAtom1();
public     int [] getBAtom2();
public     int [][] getCtab();
public     int [][] getBOlist();
public     int [][] getBList();
public     int getBond(int a1, int a2);
}


    /**
     * Adapter between Dreiding and an optimizer, working over a flat variables array of
     * nAtoms*nDim values. getVariablesScratch and getGradientsScratch create the arrays the
     * optimizer shares, so they must run before UpdateCoords or any gradient request, which write
     * into them.
     */
    public static class  MMOptimization implements FunctionOptimization{
public debugPrintout debug = null;
/**
 * Accessed only through the scratch protocol; atomCoords is its coordinate scratch, held by
 * reference.
 */
MolCT mol = null;
double [] atomCoords =null;       // coordinate scratch of one atom
public Dreiding MM = null;         // one instance of the dreiding energy;
int nAtoms=0;                  // number of atoms
int nDim=0;                    // number of dimensions
double[] variables;         // the actual position, filled by getVariablesScratch() or initVar()

/**
 * Gradient array with the same layout as variables; created by getGradientsScratch and handed out,
 * so the caller sees every later write.
 */
double[] grad;
public double dX = 1.0e-6;         //displacement for numerical gradient evaluation

/**
 * GetFunction, both gradient paths and AnaliticGradients all apply this factor, so the energy and
 * its gradient stay on the same scale.
 */
double scale = 0.0015936001019904065; // energy scaling factor for the optimizer
/**
 * Optional callbacks: molUpdatePing fires before and after each UpdateCoords, and functEvalPing at
 * the start of each GetFunction.
 */
Pinger molUpdatePing = null;
Pinger functEvalPing = null;

/**
 * Wraps an existing Dreiding and takes its molecule; nDim is the length of the single-atom
 * coordinate scratch.
 */
public MMOptimization(Dreiding dreiding, debugPrintout debug){
    this.debug = debug;
    boolean mydodebug = dodebug;
    if(mydodebug) debug.println("MMOptimization constructor invoked.");
    mol = dreiding.getMol();
	atomCoords=mol.getAtomCoordinateScratch();
	
    if(mydodebug)    {
    debug.println("Atomic numbers:");
	debug.printVector(mol.getAtomNumbers());}
	MM=dreiding;
	nAtoms=mol.getAtomNumbers().length;
	nDim=atomCoords.length;
}




	/**
	 * Builds its own Dreiding for the fragment. The Dreiding constructor resets the shared dodebug
	 * flag, so the flag is copied to mydodebug first and this constructor's messages follow the
	 * earlier setting.
	 */
	public MMOptimization( MolCT molFrag, debugPrintout debugClass)
	{
	   debug = debugClass;
       boolean mydodebug = dodebug;
       if(mydodebug) debug.println("MMOptimization constructor invoked.");
	   mol = molFrag;
	   atomCoords = mol.getAtomCoordinateScratch();
	
       if(mydodebug)
       {
          debug.println("Atomic numbers:");
	      debug.printVector(mol.getAtomNumbers());
       }
       
       if(mydodebug) debug.incLevel("Invoke Dreiding constructor.");
	   MM = new Dreiding(mol, debug);
       if(mydodebug) debug.decLevel();

	   nAtoms=mol.getAtomNumbers().length;
	   nDim=atomCoords.length;
	}

    /**
     * Copies variables into the molecule atom by atom through the coordinate scratch.
     * setCoordinates(i) follows each component assignment, so the last call for each atom carries
     * all nDim components.
     */
    public void UpdateCoords()
    {
       if(  dodebug && debug!=null) debug.println("Before update");
        
       if(molUpdatePing!=null) molUpdatePing.ping();
       if(  dodebug && debug!=null)
       {
           debug.incLevel("New coordinates:");
           debug.Tstart();         
           debug.Trow();
           debug.TprintBC("Atom");
           debug.TprintBC("Old");
           debug.TprintBC("New");
           
       }
   	   for(int i=0; i<nAtoms; i++)
	   {   
           String oc="";
           String nc="";
           if(  dodebug && debug!=null)
           {
	           // Reads the atom's current position into the scratch, but only to fill the
	           // old-coordinate column of the debug table.
	           mol.askCoordinates(i);
               for(int j=0; j<nDim; j++)  oc+= TextUtils.formatNumber(atomCoords[j])+" ";
           }
		   for(int j=0; j<nDim; j++)
           {   
		       atomCoords[j]=variables[i*nDim+j];
	           mol.setCoordinates(i);
               if(  dodebug && debug!=null)  nc+= TextUtils.formatNumber(atomCoords[j])+" ";
           }
          if(  dodebug && debug!=null)
          {
           debug.Trow();
           debug.TprintBC(i);
           debug.Tprint(oc);
           debug.Tprint(nc);
          }
       }
       if(  dodebug && debug!=null)
       {
           debug.Tstop();
           debug.decLevel();
       }
       if(  dodebug && debug!=null) debug.println("After update");
       if(molUpdatePing!=null) molUpdatePing.ping();
    }

    public void setMolUpdatePing( Pinger molUpdatePing)
    {
       this.molUpdatePing = molUpdatePing;
    }
    public void setFunctEvalPing( Pinger functEvalPing)
    {
       this.functEvalPing = functEvalPing;
    }

// flags: 0 energy, 1 gradient, 2 numeric gradient, 3 update coordinates first
public double GetFunction( BitSet  funcFlags)
{
    // Flags {0,1} give energy with the analytic gradient; {0} gives energy only; {1} gives the
    // analytic gradient with the energy as value. With bit 2 set the analytic path is skipped, the
    // energy comes only from bit 0, and NumericGradients fills grad, so {1,2} returns 0.
    if(functEvalPing!=null) functEvalPing.ping();
    if(  dodebug && debug!=null) debug.incLevel("Function evaluation:");
    BitSet fFlags = funcFlags;
    double fValue = 0;
    // Bit 3 pushes variables into the molecule first, so the energy is taken at the optimizer's
    // current point.
    if(fFlags.get(3)) UpdateCoords();
    if(fFlags.get(0) && fFlags.get(1) && !fFlags.get(2))
    {
        if(  dodebug && debug!=null) debug.println("Get the energy and the analytic gradients");
        fValue = MM.getEnergy(fFlags.get(1));
        // Copies MM.Deriv into grad; it must follow getEnergy(true), which fills Deriv.
        setAnaliticGradients();

    } else
    {
    	if(fFlags.get(0))
    	{
            if(  dodebug && debug!=null) debug.println("Get the energy no gradient");
            fValue = MM.getEnergy();
    	}
    	else if (fFlags.get(1) && !fFlags.get(2))
    	{  
            fValue = MM.getEnergy(fFlags.get(1));
            setAnaliticGradients();
            if(  dodebug && debug!=null) debug.println("Get the analytic gradient, no energy");
        }
    }
    if(fFlags.get(1) && fFlags.get(2)){
        if(  dodebug && debug!=null) debug.println("Numeric gradient started");
        NumericGradients();
    }    
    if(  dodebug && debug!=null) debug.decLevel();
    return fValue * scale;
}

/**
 * Copies each atom's three analytic derivatives, scaled, into the caller's nAtoms-by-3 array.
 */
public void AnaliticGradients(double[][] anal){
   for(int il=0;il<mol.getAtomNumbers().length; il++){
	    for(int jl=0;jl<3;jl++){
           anal[il][jl] = MM.Deriv[il][jl] * scale;
	    }
    }
}

/**
 * Writes grad with a stride of three: atom il, component jl goes to il*3+jl.
 */
public void setAnaliticGradients()
{
    for(int il=0;il<mol.getAtomNumbers().length; il++){
	    for(int jl=0;jl<3;jl++){
            int k = il * 3 + jl;
            grad[k] = MM.Deriv[il][jl] * scale;
	    }
    }

}

/**
 * With debugging on, prints a table per atom comparing grad with anal. It then always prints anal,
 * numeric and difference to standard error and ends the process with System.exit(0).
 */
public void CompareGradients(double anal[][]){
    if(  dodebug && debug!=null)
    {
	   int l = mol.getAtomNumbers().length*3;
	   l=3;
       double[][] output = new double[l][3];
       debug.incLevel("Gradients");
       debug.println("Numeric / Analitic / Diff ");
       double v = 0;
       double s[] = new double[3];
       double sn[] = new double[3];
       int k=0;
       for(int i=0; i<mol.getAtomNumbers().length; i++){
           for(int j=0; j<3; j++){
               k = i*3+j;
               s[j] += anal[i][j];
               sn[j] += grad[k];
               v = grad[k] - anal[i][j];
               output[j][0] = grad[k];  
               output[j][1] = anal[i][j];               
               output[j][2] = v;
           }
           debug.printMatrix(output);
       }
       debug.printHR();
       debug.println(new StringBuffer().append("summs (anal):").append(s[0]).append(" ").append(s[1]).append(" ").append(s[2]).toString());
       debug.println(new StringBuffer().append("summs (numer):").append(sn[0]).append(" ").append(sn[1]).append(" ").append(sn[2]).toString());
       debug.decLevel();
    }
    

    double v = 0;
    double v2 = 0;
    int k=0;
	System.err.println("Anal / Num / Diff ");
    for(int i=0; i<mol.getAtomNumbers().length; i++){
	    for(int j=0; j<3; j++){
	        k = i*3+j;
            v = anal[i][j] - grad[k];
            v2 = v2 + v;
            System.err.println(new StringBuffer().append(" ").append(anal[i][j]).append(" ").append(grad[k]).append(" ").append(v).toString());
        }
    }
    System.err.println(new StringBuffer().append("summ: ").append(v2).toString());
    System.exit(0);
 }

/**
 * Overwrites grad with the given analytic values and prints each entry to standard error.
 */
public void MvGrad(double anal[][]){
	int k=0;
    for(int it=0; it<mol.getAtomNumbers().length; it++){
	    for(int jt=0; jt<3; jt++){
	        k = it*3+jt;
            grad[k] = anal[it][jt];
            System.err.println(new StringBuffer().append("").append(k).append(". ").append(grad[k]).toString());
	    }
    }
}

/**
 * Central differences per coordinate: each component of atom i is moved by +dX and -dX through the
 * scratch, MM.getEnergy(i) evaluates the terms gathered for that atom, and the slope times scale
 * goes to grad. Terms without atom i do not change, so they cancel in the difference; with dX 1e-6
 * the divisor is 2e-6.
 */
public void NumericGradients()
{
   int debugLevel=0;
   if(dodebug)  debug.incLevel("Numeric gradient evaluation:");
    double E1=0; double E2=0;
    // central differences of the single-atom energy
    for(int i=0;i<nAtoms;i++){
       // Loads atom i into the scratch once; each component's three shifts leave it at its start
       // value for the next component.
       mol.askCoordinates(i);
       for(int j=0;j<nDim;j++){
           atomCoords[j] +=  dX;
           mol.setCoordinates(i);
           if(dodebug)	 debug.incLevel("getEnergy, E1");
           E1 = MM.getEnergy(i);
           if(dodebug) debug.decLevel();
           
           atomCoords[j] -=  2.0*dX;
           mol.setCoordinates(i);

           if(dodebug)	 debug.incLevel("getEnergy, E2");
           E2 = MM.getEnergy(i);
           if(dodebug) debug.decLevel();
           
           // Puts the component back before the next one moves, so each slope reflects a single
           // coordinate.
           atomCoords[j] +=  dX;
           mol.setCoordinates(i);
           			    	
           grad[i*nDim+j]=(E1-E2)/(2.0*dX)*scale;
       }
    }
    if(dodebug)  debug.decLevel();
}

/**
 * Allocates grad only on the first call and returns the same array after that, so optimizer and
 * adapter share one buffer.
 */
public double[] getGradientsScratch()
{
    if(grad==null) grad=new double[nAtoms*nDim];
    if(  dodebug) debug.printVector(grad);
    return grad;
}



/**
 * Refreshes variables from the molecule and throws UnsupportedOperationException if
 * getVariablesScratch has not yet created the array.
 */
public void initVar () // reads the coordinates of the interface molecule into the variables
{   if(variables==null)
    {System.err.println("Invalid var init request"); throw new UnsupportedOperationException();}
    for(int i=0; i<nAtoms; i++){
     for(int j=0; j<nDim; j++){
      mol.askCoordinates(i);
      variables[i*nDim+j] = atomCoords[j];
     }
    }
    
}


/**
 * Creates variables on the first call, refreshes it from the molecule's current coordinates on
 * every call, and returns the shared array.
 */
public double[] getVariablesScratch()
{   
    
    if(variables==null) variables= new double[nAtoms*nDim];
    if(  dodebug) debug.incLevel("Starting coordinates:");
    for(int i=0; i<nAtoms; i++)
    {
        for(int j=0; j<nDim; j++)
        {
           mol.askCoordinates(i);
           variables[i*nDim+j] = atomCoords[j];
        }
        if(  dodebug) debug.printVector(atomCoords);
    }
	if(  dodebug) debug.decLevel();
	
    return variables;
}

public debugPrintout getDebug(){return debug;}
/**
 * One block per atom, nDim values wide.
 */
public int GetBlockSize()
{
  return nDim;
}
    /**
     * Energy at variables + x*direction: shifts variables, pushes them to the molecule, evaluates
     * the energy only, then subtracts the shift and pushes again, so variables and molecule return
     * to the start point apart from rounding.
     */
    public double GetXFunction(double x, double[] direction) {
        BitSet flags = new BitSet(4);
        flags.set(0);

        for (int i = 0; i < variables.length; i++)
            variables[i] += x * direction[i];
        
        UpdateCoords();
        double fx = GetFunction(flags);
        
        for (int i = 0; i < variables.length; i++)
            variables[i] -= x * direction[i];
        
        UpdateCoords();
        return fx;
    }

/**
 * Directional derivative by central difference, (F(x+dX) - F(x-dX))/(2*dX); each call updates the
 * molecule four times, two per GetXFunction.
 */
public double GetDFunction(double x, double[] direction)
{
       double fx1 = GetXFunction(x+dX, direction);
       double fx2 = GetXFunction(x-dX, direction);
       
       return (fx1 - fx2)/(2.0 * dX);    
}

}

	/**
	 * Stateless term formulas: each writes the energy to E[0] and its derivative with respect to
	 * the term's own variable (distance, angle, cosine or torsion) to E[1], and Hbond also writes
	 * E[2]. Parameters come from DreidingParms by type index.
	 */
	public static class DreidingEqn{
	// equilibrium bond length for two atom types
	public static double Bond(int Type1, int Type2){
		// Example: types C_3 and H__ give 0.770 + 0.330 - 0.010 = 1.090.
		return DreidingParms.BondRadius[Type1]+DreidingParms.BondRadius[Type2]-DreidingParms.bond_delta;
	}



	// bond stretching E=0.5k(R-Re)^2
	// output double [2]: [0] - energy; [1] - dE/d(dist)
	public static void Bond ( int Type1, int Type2, int order, double R,
				double E[]){
		E[0]=0.0D; E[1]=0.0D;
		int a_default = DreidingParms.a_default;
	    double unknownFactor=1.0D;
		if(Type1==a_default || Type2==a_default) unknownFactor=DreidingParms.defaultscale;

		double Re = DreidingParms.BondRadius[Type1]+DreidingParms.BondRadius[Type2]-DreidingParms.bond_delta;
		// The constant grows with order/2, so order 2 gives 700 and order 4 gives 1400; an
		// a_default atom scales it by 0.3. Example: C_3-C_3 at order 2 and R 1.60 has Re 1.53, E =
		// 0.5*700*0.07^2 = 1.715 and dE/dR 49.
		double k = DreidingParms.bond_K*(order/2.0D)*unknownFactor;

		E[0]=0.5D*k*(R-Re)*(R-Re);
		E[1]=k*(R-Re);
	}

        // angle bending energy in cosine form and its derivative
        public static void AngleCosE( int Type, double cosang, double E[]){
		E[0]=0.0D;E[1]=0.0D;
		// Harmonic in the cosine: C = K/sin^2(angle0), E = C*(cos-cos0)^2/2, and E[1] =
		// -C*(cos-cos0)*sin, the derivative with respect to the angle. For C_3 (cos0 about
		// -0.3333) at cos -0.5, C is about 112.5 and E about 1.56.
		double cosAng0 = DreidingParms.CosAngle[Type];
		double SinAngSq = 1.0D - cosang * cosang;
		double sinang = Math.sqrt (SinAngSq);
		double unknownFactor = 1.0D;
		int a_default = DreidingParms.a_default;
		if (Type == a_default) unknownFactor = DreidingParms.defaultAngleScale;

		double K = DreidingParms.angle_K*unknownFactor;
		double x = 0.0D;

	//# if linear
		if(cosAng0==-1.0D){
			// For a linear reference, K(1+cos) is zero at 180 degrees and avoids dividing by sin^2
			// of 180 degrees, which is zero.
			E[0]=K*(1.0D+cosang);
			E[1]= -1.0D*K*sinang;
		}else{
			double SinAngSq0 = 1.0D -cosAng0 * cosAng0;
			double C = K/SinAngSq0;
			x=cosang-cosAng0;
			E[0]=0.5D*C*x*x;
			E[1]= -1.0D*C*x*sinang;
		}
	}


	// harmonic angle bending energy and its derivative
	public static void AngleE (int Type, double angle, int a1, int a2, int a3, double E[]) {
	    E[0]=0.0D; 
            E[1]=0.0D;
	    // E = K(angle-angle0)^2/2 and E[1] = K(angle-angle0). For C_3 (angle0 1.91063) at 2.0 rad,
	    // x is 0.0894, E about 0.40 and E[1] about 8.94. Types from a_default upward, which
	    // includes the high-coordination types, use 0.1 times K.
	    double angle0 = DreidingParms.AngleInRadian[Type];
		double unknownFactor = 1.0D;
		int a_default = DreidingParms.a_default;
		if (Type >= a_default) unknownFactor = DreidingParms.defaultAngleScale;
                double K = DreidingParms.angle_K*unknownFactor;
                double x = angle-angle0;
            // Prints K and x whenever CleanArgs supplies a debug printer.
            debugPrintout debug = CleanArgs.getDebug();
            if(debug!=null) { debug.println("K="+K+" x="+x);
            }
                E[0]=0.5D*K*x*x;
                E[1]=K*x;
	}

	//# are both atoms aromatic
	public static boolean GetArom(int atomi, int atomj){

		// True only when both types are C_R or N_R, in any combination.
		if((atomi==DreidingParms.a_C_R && atomj==DreidingParms.a_C_R
		   )||(atomi==DreidingParms.a_C_R && atomj==DreidingParms.a_N_R)
		   ||(atomi==DreidingParms.a_N_R && atomj==DreidingParms.a_C_R)
		   ||(atomi==DreidingParms.a_N_R && atomj==DreidingParms.a_N_R))
			return true;
		else return false;
	}

    //# Torsion term, psi - torsion angle in radians
    public static void Torsion
(int atomi, int atomj, int atomk, int atoml, int Border, double psi, int ntors, double E[])
    {
	// V, n and psi0 start at zero, so a combination no test below matches gives no torsion energy.
	double psi0=0.0D;
	double V = 0.0D; 
	int n = 0;
	E[0]=0.0D; 
	E[1]=0.0D;

	// Selection uses the hybridisation codes of the two central atoms j and k, plus those of the
	// end atoms i and l for the mixed case; later tests override earlier ones.
	double Hybr_i = DreidingParms.Hybr[atomi];
	double Hybr_j = DreidingParms.Hybr[atomj];
	double Hybr_k = DreidingParms.Hybr[atomk];
	double Hybr_l = DreidingParms.Hybr[atoml];

	// Oxygen-column membership of the central atoms; with both centres sp3, the 3O3O set applies
	// only when both are in that column.
	boolean Ocol_j =  DreidingParms.Ocol[atomj];
	boolean Ocol_k = DreidingParms.Ocol[atomk];
	//# 3,3
	if((Hybr_j+Hybr_k)==6) {
	    if (Ocol_j && Ocol_k) {
		V = DreidingParms.Tors3O3OV;
		n = DreidingParms.Tors3O3ON;
		psi0 = DreidingParms.Tors3O3OPsi_rad;
	    } else {
		V = DreidingParms.Tors33V;
		n = DreidingParms.Tors33N;
		psi0 = DreidingParms.Tors33Psi_rad;
	    }
	}
       //# 2,3 or 3,2
       if((Hybr_j+Hybr_k)==5){
	  // One sp2 and one sp3 centre: the 23 set needs an sp2 end atom bonded to an sp2 centre on
	  // either side; otherwise 332 applies.
	  if ((Hybr_i ==2.0D && Hybr_j==2.0D) || (Hybr_l==2.0D && Hybr_k==2.0D)) {
	    V = DreidingParms.Tors23V;
	    n = DreidingParms.Tors23N;
	    psi0 = DreidingParms.Tors23Psi_rad;
	    
	    // An sp3 oxygen-column centre facing a centre outside that column switches to the 3O2 set.
	    if ((Ocol_j && Hybr_j==3.0D && !Ocol_k) || (Ocol_k && Hybr_k==3.0D && !Ocol_j)) {
		V = DreidingParms.Tors3O2V;
		n = DreidingParms.Tors3O2N;
		psi0 = DreidingParms.Tors3O2Psi_rad; 
	    }
	  } else {
	    V = DreidingParms.Tors332V;
	    n = DreidingParms.Tors332N;
	    psi0 = DreidingParms.Tors332Psi_rad;
	  }
        }

	//# 2,2
	if((Hybr_j==2.0D)&&(Hybr_k==2.0D)){
	   // For two sp2 centres the bond order code picks the set: 2, 3 or 4; any other code keeps V
	   // at 0.
	   switch (Border){
	     case 2:
		    boolean BothAromatic = GetArom(atomi,atomj);
		    BothAromatic=true;
		    if(BothAromatic!=false ){
			V = DreidingParms.Tors22sinArV; 
			n = DreidingParms.Tors22sinArN; 
			psi0 = DreidingParms.Tors22sinArPsi_rad;
		    }else{
			V = DreidingParms.Tors22sinV;
			n = DreidingParms.Tors22sinN;
			psi0 = DreidingParms.Tors22sinPsi_rad;
		    }
		    break;
		case 3: 	//Res
		    V = DreidingParms.Tors22resV;
		    n = DreidingParms.Tors22resN;
		    psi0 = DreidingParms.Tors22resPsi_rad;
		    break;   
		case 4:
		    V = DreidingParms.Tors22V;
		    n = DreidingParms.Tors22N;
		    psi0 = DreidingParms.Tors22Psi_rad;
		    break;
		default:
		    break;
	    }
	}
	// the bond with undefined atom
	int a_default = DreidingParms.a_default;
	double unknownFactor = 1.0D;
	if(atomj==a_default || atomk==a_default){
	    unknownFactor = DreidingParms.defaultscale; 
	    V = DreidingParms.Tors3O3OV;
	    n = DreidingParms.Tors3O3ON;
	    psi0 = DreidingParms.Tors3O3OPsi_rad;
	}

	V *= unknownFactor ;
	// V is divided by ntors, the number of dihedrals around the central bond, so together they
	// carry barrier V. Example C_3-C_3 (V 2, n 3, psi0 pi, ntors 9): psi 0 gives 0.5*2/9*2 =
	// 0.222, psi 60 degrees gives 0.
	E[0]=0.5D* V/ntors *(1.0D-Math.cos(n*(psi-psi0)));
	E[1]=0.5D* V/ntors *n*Math.sin(n*(psi-psi0));
    }

    //# Inversion term
    public static void  Inversion(int atomi, double CosInv, double SinInv, double E[]){
	E[0]=0.0D; 
	E[1]=0.0D;
	// Type a_C_31 is harmonic in the cosine around the reference cosine from DreidingParms; every
	// other type uses K(1-cos), zero when the cosine is 1.
	if(atomi == DreidingParms.a_C_31){
	    double C = DreidingParms.invC;
	    double CosPsi0 = DreidingParms.invCcosPsi0;
	    double x = CosInv-CosPsi0;
	    E[0]=0.5D*C*x*x;
	    E[1]=-1.0D*C*x*SinInv;
	}else{
	    double K = DreidingParms.invK;
	    E[0]=K*(1.0D-CosInv);
	    E[1]=K*SinInv;
	}
    }

    // integer power, negative exponents give the reciprocal
    public static double intPow(double a, int e){
	// Multiplies |e| times; a negative e gives the reciprocal and e = 0 gives 1. Example:
	// intPow(2,-3) = 1/8.
	double r=1.0D;
	int ee = Math.abs(e);
	for(int i=0; i<ee; i++)	r*=a;
	return e > 0 ? r : 1.0D/r;
    }
		

    // Lennard-Jones (6,12) van der Waals term
    public static void vDW( int atomi, int atomj, double r, double E[]){
	E[0] = 0.0f; 
	E[1] = 0.0f; 
	double D0,r0;
	// A like pair uses its own table values; mixed pairs take the geometric mean of well depths
	// and the arithmetic mean of radii.
	if(atomi==atomj){
	    D0 = DreidingParms.vdWD0[atomi];
	    r0 = DreidingParms.vdWR0[atomi];
	}else{
	    D0 = Math.sqrt(DreidingParms.vdWD0[atomi]*DreidingParms.vdWD0[atomj]);
	    r0 = (DreidingParms.vdWR0[atomi]+DreidingParms.vdWR0[atomj])/2.0f;
	}
	double ro=r/r0;
	// E = D0((r0/r)^12 - 2(r0/r)^6) has its minimum, -D0, at r = r0, where E[1] = dE/dr is zero;
	// two C_3 atoms at 3.8983 give -0.0951.
	E[0] = D0 * ( intPow(ro,-12) - 2 * intPow(ro,-6));
	E[1] = D0 * ( 2 * ( 6 * intPow(r0,6) / intPow(r,7)) - 12 * intPow(r0,12)/intPow(r,13));
        // Only with verbose output on, values that U.isDoubleOK rejects are logged; they are still
        // returned unchanged.
        if(CleanArgs.doVerbose() )
        if( !U.isDoubleOK(E[0]) ||  !U.isDoubleOK(E[1]))
                CleanArgs.verbose("VDW r="+r+" ro="+ro+" r0="+r0+" E[0]="+E[0]+" E[1]="+E[1]);
    }




	//#vdW exp term
    public static void vDWexp(int atomi, int atomj, double r, double E[]) {
	E[0] = 0.0f;
	E[1] = 0.0f;
	double D0, r0;
	double khi0;
	// A like pair uses its own values; mixed pairs take geometric means of D0 and r0 and the
	// arithmetic mean of the exponent parameter.
	if (atomi == atomj) {
	    D0 = DreidingParms.vdWD0[atomi];
	    r0 = DreidingParms.vdWR0[atomi];
	    khi0 = DreidingParms.vdWKhi0[atomi];
	} else {
	    D0 = Math.sqrt(DreidingParms.vdWD0[atomi] * DreidingParms.vdWD0[atomj]);
	    r0 = Math.sqrt(DreidingParms.vdWR0[atomi] * DreidingParms.vdWR0[atomj]);
	    khi0 = (DreidingParms.vdWKhi0[atomi] + DreidingParms.vdWKhi0[atomj]) / 2.0f;

	}


	double ro = r / r0;

	// x1 = 6/(khi0-6) and x2 = khi0/(khi0-6) make E equal -D0 at ro = 1, since x1 - x2 = -1.
	double x1 = 6 / (khi0 - 6);
	double x2 = khi0 / (khi0 - 6);
	double log_e = 0.4342944819032518;
	double exp = Math.exp(khi0 * (1 - ro));
	E[0] = D0 * (x1 * exp - x2 * intPow(ro, -6));
	// dE/dr of the expression above; each 1/r0 comes from the chain rule on ro = r/r0.
	E[1] = D0 * (6 * x2 * intPow(ro, -7) / r0 - exp * khi0 * x1 / r0);
    }


    //# Hydrogen bond E=Dhb*(5*(Rhb/Rda)^12 - 6*(Rhb/Rda)^10)*cos^4(DHA)
    //# output: E[0] energy, E[1] derivative wrt distance, E[2] derivative wrt the donor-H-acceptor angle
    public static void Hbond (double Rda, double cosDha, double E[]){                    
	E[0]=0.0D;
	E[1]=0.0D;
        E[2]=0.0D;
	double Dhb = DreidingParms.HydDhb;
	double Rhb = DreidingParms.HydRhb;
	// At Rda = Rhb (2.75) with a straight donor-H-acceptor line (cos 1), the energy is Dhb*(5-6) =
	// -9.5.
	double x = Rhb/Rda;	    					

	double sinDha = Math.sqrt(1.0D-cosDha*cosDha);
	E[0] = Dhb*(5*intPow(x,12)-6*intPow(x,10))*intPow(cosDha,4);
	// E[1] is dE/dRda, and E[2] is dE/dangle, obtained from d(cos^4)/dangle = -4cos^3 sin.
	E[1] = Dhb*60*(intPow(Rhb,10)/intPow(Rda,11)-intPow(Rhb,12)/intPow(Rda,13))*intPow(cosDha,4);
	E[2] = -4*Dhb*(-6*intPow(x,10)+5*intPow(x,12))*intPow(cosDha,3)*sinDha;
    }
}

	/**
	 * Reads topology once and types the atoms. AllBonds and AllNormalizedBonds cache every bond's
	 * vector and length; all term methods read that cache, so it must be refreshed first, as
	 * getEnergyComponents does. Deriv collects dE/dx per atom when derivatesRequested is set. tmp,
	 * tmp4D and Etmp are scratch shared by all term methods, so no value may be kept in them
	 * across calls.
	 */
	public static class Dreiding {
	MolCT mol = null;
	/**
	 * Atom-index scratch; getCoords writes the requested atoms here before asking for their
	 * coordinates.
	 */
	int[] intAtoms = null;
	/**
	 * Type index per atom, which indexes every DreidingParms table.
	 */
	int[] Types = null;
	/**
	 * cTab[a] lists a's neighbours; BList[a] and bOList[a] hold the bond index and bond order code
	 * at the same positions.
	 */
	int [][] cTab = (int[][]) null;
	/**
	 * Bond b joins bAtom1[b] and bAtom2[b]; its cached vector points from bAtom2 to bAtom1.
	 */
	int[] bAtom1 = null;
	int[] bAtom2 = null;
	int[] bondOrders = null;
	int[][] bOList = (int[][]) null;
	int[][] BList = (int[][]) null;
	int[] Anum = null;
	/**
	 * Rows filled by askLocalCoordinates in the order of the atom-index scratch.
	 */
	double[][] intAtomCoords = (double[][]) null;
	/**
	 * Per bond: x, y, z of bAtom1 minus bAtom2, followed by the length.
	 */
	double[][] AllBonds = (double[][]) null;
	/**
	 * Per bond: the AllBonds vector divided by its length.
	 */
	double[][] AllNormalizedBonds = (double[][]) null;
	/**
	 * Ten rows each of three and four values, picked through lasttmp; getInversionAngle reaches
	 * index 8.
	 */
	double[][] tmp = (double[][]) null;
	double[][] tmp4D = (double[][]) null;
	double[] Etmp = null;
	/**
	 * Half-width of the open interval around zero that ifzero accepts.
	 */
	double tol = 0.000001D;
	int alltmp = 10;
	int lasttmp;
	
	/**
	 * Zeroed at the start of each full evaluation with derivatives, after which every term adds
	 * its share; the per-atom methods never zero it.
	 */
	double[][] Deriv = (double[][]) null; //rows are molecule atoms
	boolean useCosAngleTermForBendEnergy = false;
	boolean useExpTermForVanDerWaalsEnergy = false;
	/**
	 * Set by getEnergy(boolean...) and cleared by getEnergy(int...); every term method checks it
	 * before adding to Deriv.
	 */
	boolean derivatesRequested=false;
	
        boolean disableHBond = false;
	debugPrintout debug = null;
	
        
	public int[] getTypes() {
		return this.Types;
	}

	public int [][] getCTab() {
		return this.cTab;
	}

	public int[] getBAtom1() {
		return this.bAtom1;
	}

	public int[] getBAtom2() {
		return this.bAtom2;
	}

	public int[][] getBList() {
		return this.BList;
	}

	public int[][] getBOList() {
		return this.bOList;
	}

	public int[] getBondOrders() {
		return this.bondOrders;
	}

	public int[] getAnum() {
		return this.Anum;
	}

	public MolCT getMol() {
		return this.mol;
	}

	/**
	 * Builds a Molecule, either from the tables here, asking for one atom's coordinates at a time
	 * through the scratch, or through myMolecule.constructMolecule on the MolCT.
	 */
	public Molecule getTopologyMol(boolean fromctab){
           Molecule ret;
           if(fromctab){
	          int atct = this.cTab.length;
	          MolAtom a;
	          ret = new Molecule();

	          for(int i=0; i < atct; ++i){
		         a = new MolAtom(this.Anum[i]);
		         // Atom i goes into the first scratch slot, so askLocalCoordinates(1) fills
		         // intAtomCoords[0] with its position.
		         this.intAtoms[0] = i;
		         this.mol.askLocalCoordinates(1);
		         a.setXYZ(this.intAtomCoords[0][0], this.intAtomCoords[0][1], this.intAtomCoords[0][2]);
		         ret.add(a);
                   }
                   for(int i=0; i<this.bAtom1.length; ++i){
		         MolBond b = new MolBond(ret.getAtom(this.bAtom1[i]), ret.getAtom(this.bAtom2[i]));
		         ret.add(b);
                   }
    	    }else{
		         ret = myMolecule.constructMolecule(this.getMol());
         }
         return ret;
    }

    /**
     * Reads all topology tables and scratch buffers from the molecule, sizes the bond caches and
     * Deriv, and types every atom. It also sets the shared static dodebug from whether the printer
     * will print.
     */
    public Dreiding(MolCT molFrag, debugPrintout debugClass)
    {
       debug = debugClass;
       dodebug = debug!=null && debug.getWillPrint();
       if( dodebug ) this.debug.println("Dreiding initialization.");

	   this.mol = molFrag;
	   this.cTab = this.mol.getCtab();
	   this.bAtom1 = this.mol.getBAtom1();
	   this.bAtom2 = this.mol.getBAtom2();
	   this.bondOrders = this.mol.getBondOrders();
	   this.bOList = this.mol.getBOlist();
	   this.BList = this.mol.getBList();
	   this.Anum = this.mol.getAtomNumbers();
           this.intAtoms = this.mol.getAtomNumberScratch();
	   this.intAtomCoords = this.mol.getAtomLocalCoordinateScratch();
	   this.AllBonds = new double[this.bAtom1.length][4];
	   this.AllNormalizedBonds = new double[this.bAtom1.length][3];
	   this.tmp = new double[this.alltmp][3];
	   this.tmp4D = new double[this.alltmp][4];
	   this.Etmp = new double[2];
	   this.Deriv = new double[this.Anum.length][3];
	   this.Types=DreidingParms.GetTypes(this.Anum, this.cTab, this.bOList);

	   if( dodebug)
	   {
		  debug.println("Atomic numbers ");
		  debug.Tstart();
		  debug.Trow();
		  debug.TprintBC("#");
		  debug.TprintBC("anum");
		  debug.TprintBC("Type");
		  debug.TprintBC("Types");
		  debug.TprintBC("Hybr");
		  
		  for(int jj = 0; jj < this.Anum.length; ++jj){   
			 debug.Trow();
			 debug.TprintBC("" + jj);
			 debug.Tprint("" + this.Anum[jj]);
			 debug.Tprint("" + DreidingParms.Type[this.Types[jj]]);
			 debug.Tprint("" + this.Types[jj]);
			 debug.Tprint("" + DreidingParms.Hybr[this.Types[jj]]);
		  }
		  debug.Tstop();
	   }
    }

    // loads the local coordinates of the given atoms into intAtomCoords
    public void getCoords(int i, int j, int k, int l, int nAtoms) {
	    // The shorter overloads fill the unused slots with 0 and pass a smaller count.
	    this.intAtoms [ 0 ] =i ; this.intAtoms [ 1 ] =j ; this.intAtoms [ 2 ] =k ; this.intAtoms [ 3 ] =l ;
	    this.mol.askLocalCoordinates(nAtoms);
    }

	public void getCoords(int i, int j, int k, int l) {
		getCoords(i,j,k,l,4);
	}


        public void getCoords(int i, int j, int k) {
		    getCoords(i, j, k, 0, 3);
	}

	    public void getCoords(int i, int j) {
		    getCoords(i, j, 0, 0, 2);
	}

        /**
         * Equilibrium length from the two atoms' types alone, with no bond order involved.
         */
        public double getDesiredBondLength(int a1, int a2) {
	        return DreidingEqn.Bond(this.Types[a1], this.Types[a2]);
	}

	/**
	 * mul and add handle exactly three components whatever the array length, so a four-value row
	 * can be passed and its fourth value is ignored.
	 */
	public static void mul(double v[], double s, double result[]) {
		int l =3;
		for(int i = 0; i < l; i ++) {
			result[i] =v[i]*s;
		}
	}

	//# add
	public static void add(double v1[], double v2[], double result[]) {
		int l =3;
		for(int i = 0; i < l; i ++) {	
			result[i] = v1[i] + v2[i];
		}
	}

	// d[0..2]: vector atom2 -> atom1, d[3]: its length
	public void getBondLength(int atom1, int atom2,double d[] ){
	    // Overwrites intAtomCoords rows 0 and 1 and all four atom-index slots through getCoords.
	    getCoords(atom1, atom2);
	    d[0] = this.intAtomCoords[0][0] - this.intAtomCoords[1][0];   
	    d[1] = this.intAtomCoords[0][1] - this.intAtomCoords[1][1];   
	    d[2] = this.intAtomCoords[0][2] - this.intAtomCoords[1][2];   
	    d[3] = Math.sqrt(d[0]*d[0]+d[1]*d[1]+d[2]*d[2]);
	    return;
    }


/**
 * Dot product of the first three components.
 */
public	static double getScalar(double d1[], double d2[]) {
	return d1[0]*d2[0]+d1[1]*d2[1]+d1[2]*d2[2];
}

/**
 * Cross product d1 x d2; result must be distinct from both inputs, because its components are
 * written while the inputs are still being read.
 */
public	static void getVector(double d1[], double d2[], double result[]) {
	result[0] = d1[1]*d2[2]-d1[2]*d2[1];
	result[1] = d1[2]*d2[0]-d1[0]*d2[2];
	result[2] = d1[0]*d2[1]-d1[1]*d2[0];
}

/**
 * The length uses all of v but only three components are written; a zero vector gives infinite or
 * NaN entries.
 */
public	static void Normalize(double v[], double result[]){
    int l = v.length;
    double norm = 0.0f;
    for(int i=0; i < l; i++)  norm+= v[i]*v[i];
    norm = 1.0f/Math.sqrt(norm);
    mul(v, norm, result);
    return;
}

public	void CpVec(double from[], double to[]){
	for(int i=0; i < from.length; i++)	to[i] = from[i];
}

/**
 * By atomic number: 21-30, 39-48, 57-80 and 89-112.
 */
public	boolean ifTransitionMetal(int atom){
    int a = this.Anum[atom];
    if(a >= 21 && a <= 30)      return true;
    if(a >= 39 && a <= 48)      return true;
    if(a >= 71 && a <= 80)      return true;
    if(a >= 103 && a <= 112)    return true;
    if(a >= 57 && a <= 70)      return true;
    if(a >= 89 && a <= 102)     return true;
    return false;
}

/**
 * Cosine between two cached unit bond vectors, each reversed on request so that both can point
 * away from a shared atom.
 */
public double getCosAngle(int i, int j, boolean inv1, boolean inv2){
    CpVec(this.AllNormalizedBonds[i], this.tmp[0]);
    CpVec(this.AllNormalizedBonds[j], this.tmp[1]);
    if(inv1) mul(this.tmp[0], -1, this.tmp[0]);
    if(inv2) mul(this.tmp[1], -1, this.tmp[1]);
    return getScalar(this.tmp[0], this.tmp[1]);
}

//#### get cos angle from bondlength
public double getCosAngle(int i, int j, int k){
    // Vectors from j to i and from j to k, so the result is the cosine of the angle at j; it is
    // recomputed from coordinates rather than the bond cache, and tmp4D rows 0 and 1 are
    // overwritten.
    getBondLength(i,j,this.tmp4D[0]); 
    getBondLength(k,j,this.tmp4D[1]);
    return getScalar(this.tmp4D[0],this.tmp4D[1])/(this.tmp4D[0][3]*this.tmp4D[1][3]);
}



/**
 * Unsigned dihedral in [0, pi] from three cached bond vectors, each optionally reversed: the cross
 * products of the first and third with the middle one are compared, divided by the two sines, and
 * clamped before acos.
 */
public	double getDihed(int i, int j, int k, boolean inv1, boolean inv2, boolean inv3){
	double v1[] = new double[3];
	double v2[] = new double[3];
	CpVec(this.AllNormalizedBonds[i], this.tmp[0]);
	CpVec(this.AllNormalizedBonds[j], this.tmp[1]);
	CpVec(this.AllNormalizedBonds[k], this.tmp[2]);

	if(inv1) mul(this.tmp[0], -1,  this.tmp[0]);
	if(inv2) mul(this.tmp[1], -1,  this.tmp[1]);
	if(inv3) mul(this.tmp[2], -1,  this.tmp[2]);

	double cos1 = getScalar(this.tmp[0], this.tmp[1]);
	double cos2 = -1.0D * getScalar(this.tmp[2], this.tmp[1]);
	double sin1 = Math.sqrt(1-cos1*cos1);
	double sin2 = Math.sqrt(1-cos2*cos2);
	getVector(this.tmp[0], this.tmp[1], v1);
	getVector(this.tmp[2], this.tmp[1], v2);
	double coscos = getScalar(v1, v2)/(sin1 * sin2);
	coscos = Math.min( 1.0f, Math.max(-1.0f, coscos));
	double delta = Math.acos(coscos);
 	if(dodebug) this.debug.println("bi,bj,bk "+i+" "+j+" "+k + "  " + "TORSION:"+Math.toDegrees(delta)+"");
	return delta;
}


/**
 * Out-of-plane term for three bonds iu, iv and iw meeting at centre o. The sine comes from w
 * against the u,v plane normal, and the cosine is negated when w's in-plane projection lies on the
 * u+v side. Energy comes from DreidingEqn.Inversion; the gradient, a third of the full value
 * because OneCenterInversion averages three choices, goes to all four atoms.
 */
public double getInversionAngle(int iu, int iv, int iw, int Type){
	double[] E = this.Etmp;
	this.lasttmp = 0;
	double[] u =  this.tmp[this.lasttmp]; 
        this.lasttmp++;
	double[] v = this.tmp[this.lasttmp]; 
        this.lasttmp++;
	double[] w = this.tmp[this.lasttmp];
	CpVec(this.AllNormalizedBonds[iu], u);
	CpVec(this.AllNormalizedBonds[iv], v);
	CpVec(this.AllNormalizedBonds[iw], w);

	//#get the atoms, o is the center
	int o=0; 
        int n=0; 
        int p=0; 
        int m=0;

	// Each cached vector points from bAtom2 to bAtom1, so a bond whose bAtom1 is the centre is
	// reversed; afterwards u, v and w point from o to m, p and n.
	if (this.bAtom1[iu] == this.bAtom1[iv]) {mul(u, -1, u); mul(v, -1, v); o = this.bAtom1[iu]; p = this.bAtom2[iv]; m = this.bAtom2[iu];}
	if (this.bAtom1[iu] == this.bAtom2[iv]) { mul(u, -1, u); o = this.bAtom1[iu]; p = this.bAtom1[iv]; m = this.bAtom2[iu] ;}
	if (this.bAtom2[iu] == this.bAtom1[iv]) { mul(v, -1, v); o = this.bAtom2[iu]; p = this.bAtom2[iv]; m = this.bAtom1[iu]; }
	if (this.bAtom2[iu] == this.bAtom2[iv]) { o = this.bAtom2[iu]; p = this.bAtom1[iv]; m = this.bAtom1[iu]; }
	if (this.bAtom2[iw] == o) n = this.bAtom1[iw];
	if (this.bAtom1[iw] == o) { mul(w, -1, w); n = this.bAtom2[iw]; }

	if (dodebug) {
	    this.debug.println("u: " + o+" ->"+m);
	    this.debug.println("w: " + o+" ->"+n);
	    this.debug.println("v: " + o+" ->"+p);
	    this.debug.println("Atom numbers  : " + m + ", " + o + ", " + p + ", " + n  );
	    this.debug.println("Bond numbers  : " + iu + " " + iw + " " + iv  );
	}

	double Cos_uv = getScalar(u,v);
	double SinSq_uv = 1.0D - Cos_uv * Cos_uv;
	double Sin_uv = Math.sqrt(SinSq_uv);
	// Collinear u and v leave no plane to measure against, so the term is taken as 0.
	if(ifzero(Sin_uv)) return 0.0;
	this.lasttmp++;
	double[]uv = this.tmp[this.lasttmp]; 
        this.lasttmp++;
	double[]norm_uv = this.tmp[this.lasttmp]; 
	getVector(u,v,uv);
	mul(uv, 1.0D/Sin_uv,norm_uv);
	// norm_uv is the unit normal of the u,v plane, so this dot product is the sine of w's
	// elevation above it.
	double Inv_sin = Math.min(1.0D,Math.max(-1.0D,getScalar(w, norm_uv))); //sine of the angle between w and the u,v plane
	double Inv_cos= Math.sqrt(1.0D-Inv_sin*Inv_sin);
	// A w perpendicular to the plane also returns 0, since the derivative factors below divide by
	// this cosine.
	if(ifzero(Inv_cos)) return 0.0;
	this.lasttmp++;
	double[] Projection_w = this.tmp[this.lasttmp];
	mul(norm_uv,-Inv_sin, Projection_w);
	add(w,Projection_w, Projection_w);
	Normalize(Projection_w,Projection_w);
	this.lasttmp++;
	double[] uplusv_norm = this.tmp[this.lasttmp];  
	add(u,v,uplusv_norm);
	Normalize(uplusv_norm,uplusv_norm);
	// A positive value means w's in-plane direction leans towards the bisector of u and v.
	double side = getScalar(Projection_w,uplusv_norm);
	if(side>=0.0D) {
	    Inv_cos=-Inv_cos;
	}
 	DreidingEqn.Inversion(Type, Inv_cos, Inv_sin, E);

	if(this.derivatesRequested)
	{
	this.lasttmp++;
	double[] vw = this.tmp[this.lasttmp];
        this.lasttmp++;
	double[] wu = this.tmp[this.lasttmp];

	getVector(v,w,vw);
	getVector(w,u,wu);
	double T1 = 1/(Inv_cos * Sin_uv);
	double TanT = Inv_sin/Inv_cos;
	double T2 = TanT/SinSq_uv;

	double l_u = this.AllBonds[iu][3];
	double l_w = this.AllBonds[iw][3];
	double l_v = this.AllBonds[iv][3];
	double component_n=0;
	double component_m=0;
	double component_p=0;
	double component_o=0;

	// The centre receives minus the sum of the other three, so the four contributions add to zero.
	for(int icrd =0;icrd<3;icrd++) {
		component_n=(T1*uv[icrd]-TanT*w[icrd])/l_w;
		component_m=(T1*vw[icrd]-T2 *(u[icrd]-Cos_uv*v[icrd]))/l_u;
		component_p=(T1*wu[icrd]-T2 *(v[icrd]-Cos_uv*u[icrd]))/l_v;
		component_o=-(component_m+component_n+component_p);

		//# Energy derivative add to corresponding atom
		this.Deriv[n][icrd] = this.Deriv[n][icrd]+component_n*E[1]/3.0D;
		this.Deriv[m][icrd] = this.Deriv[m][icrd]+component_m*E[1]/3.0D;
		this.Deriv[p][icrd] = this.Deriv[p][icrd]+component_p*E[1]/3.0D;
		this.Deriv[o][icrd] = this.Deriv[o][icrd]+component_o*E[1]/3.0D;
		}
	}
	
	if(dodebug)
	{
	   this.debug.println("Bondangle uv: " + Math.toDegrees(Math.acos(Cos_uv)));
	   this.debug.println("u: " + u[0] + " " + u[1] + " " + u[2] );
	   this.debug.println("v: " + v[0] + " " + v[1] + " " + v[2] );
	   this.debug.println("w: " + w[0] + " " + w[1] + " " + w[2] );
	   this.debug.println("inv_sin:" + Inv_sin + " inv_cos: " + Inv_cos );
	   this.debug.println("Energy: " + E[0] + " Derivateive:" + E[1] );
	   this.debug.println("length nuv : " + (norm_uv[0]*norm_uv[0]+norm_uv[1]*norm_uv[1]+norm_uv[2]*norm_uv[2]));
	   double sign = 1.0f;
	   if(Inv_sin<0.0f) sign = -1.0f;
	   double angle = Math.acos(Inv_cos) * sign;
	   this.debug.println("<b> The inversion angle: " + Math.toDegrees(angle)+ " </b>");
	   this.debug.println("lasttmp: "+ this.lasttmp+" alltmp:"+this.alltmp);
	   this.debug.printHR();
        }
	return E[0];
    }

/**
 * Sums DreidingEqn.Bond over all bonds using the cached lengths; with derivatives, dE/dR along the
 * unit vector from bAtom2 to bAtom1 goes to bAtom1 and its negative to bAtom2.
 */
public double getBondEnergy(){
    double Ebond = 0.0D;
    double[] E = this.Etmp;
    if(dodebug) this.debug.println("Run through bonds:");
    for(int i=0; i<this.bAtom1.length; i++) {
	int m = this.bAtom1[i] ; 
        int n = this.bAtom2[i] ;
	DreidingEqn.Bond(this.Types[m],this.Types[n], this.bondOrders[i],this.AllBonds[i][3],E);
	if(dodebug) {
	  this.debug.println("Bond i:"+i+ " atom1: " +m+" atom2:"+n);
	  this.debug.println("Type 1:"+DreidingParms.Type[this.Types[m]]);
          this.debug.println("Type 2:"+DreidingParms.Type[this.Types[n]]);
	  this.debug.println("order:"+this.bondOrders[i]);
	  this.debug.println("Bond length: "+this.AllBonds[i][3]);
	  this.debug.println("Ebond:"+E[0]);
	}
	Ebond +=E[0];
	if(this.derivatesRequested)
	{    
        for(int j=0; j<3; j++) {
           this.Deriv[m][j] = this.Deriv[m][j]+this.AllNormalizedBonds[i][j]*E[1];
           this.Deriv[n][j] = this.Deriv[n][j]+this.AllNormalizedBonds[i][j]* -E[1];
        }
	}
    }
    return Ebond;
}
    
/**
 * Energy of atomi's own bonds only, read through cTab, bOList and BList with cached lengths;
 * nothing is added to Deriv.
 */
public double getBondEnergy(int atomi){
    double Ebond = 0.0D;
    double[] E = this.Etmp;
        if(dodebug) this.debug.println("Run through bonds:");
        int m = atomi;
        for(int i=0; i<this.cTab[m].length; i++) {
            int n = this.cTab[m][i] ;
	    DreidingEqn.Bond(this.Types[m],this.Types[n], this.bOList[m][i],this.AllBonds[this.BList[m][i]][3],E);
	    Ebond +=E[0];
            if(dodebug) {
	      this.debug.println("Bond i:"+i+ " m: " +m+" n:"+n);
	      this.debug.println("Type 1:"+DreidingParms.Type[this.Types[m]]);
              this.debug.println("Type 2:"+DreidingParms.Type[this.Types[n]]);
	      this.debug.println("order:"+this.bondOrders[i]);
	      this.debug.println("Bond length: "+this.AllBonds[this.BList[m][i]][3]);
	      this.debug.println("Ebond:"+E[0]);
	    }
	}
	return Ebond;
}


public double getEquilibriumBondLength(int a1, int a2){
    return DreidingEqn.Bond(this.Types[a1], this.Types[a2]); 
}

/**
 * Angle term for two bonds sharing centre o with far ends m and n. The vectors are reversed to
 * point outward from o, the clamped cosine gives the angle, and the energy uses the cosine or
 * harmonic form. An sp2 centre with a transition metal at either end gives 0. tabledebug
 * suppresses the per-step messages so that a caller's debug table stays intact.
 */
public double OneCenterAngle(int bu, int bv, int aType, boolean tabledebug){
    if( dodebug && !tabledebug) this.debug.println("Calculate analitical derivatives for angle");
    this.lasttmp = 0;
    double[] u = this.tmp[this.lasttmp]; 
    this.lasttmp++;
    double[] v = this.tmp[this.lasttmp]; 
    CpVec(this.AllNormalizedBonds[bu], u);
    CpVec(this.AllNormalizedBonds[bv], v);

    //get the atoms, o is the center
    int m=0; 
    int o=0; 
    int n=0;
    if(this.bAtom1[bu] == this.bAtom2[bv]) {
	 mul(u, -1.0D, u);
	 if( dodebug && !tabledebug) this.debug.println("U inverted");
         m=this.bAtom2[bu]; o=this.bAtom1[bu]; n=this.bAtom1[bv];
    }
    if(this.bAtom1[bv] == this.bAtom2[bu]) {
	if( dodebug && !tabledebug)this.debug.println(v[0]+" "+v[1]+" "+v[2]);
	if( dodebug && !tabledebug)this.debug.println("V inverted");
	mul(v, -1.0D, v);
	if( dodebug && !tabledebug)this.debug.println(v[0]+" "+v[1]+" "+v[2]);
	m=this.bAtom1[bu]; o=this.bAtom2[bu]; n=this.bAtom2[bv];
    }
    if(this.bAtom2[bv] == this.bAtom2[bu]) {
	if( dodebug && !tabledebug) this.debug.println("No inversion");
	m=this.bAtom1[bu]; o=this.bAtom2[bu]; n=this.bAtom1[bv];
    }
    if(this.bAtom1[bv] == this.bAtom1[bu]) {
	mul(v, -1.0D, v);
	mul(u, -1.0D, u);
	if( dodebug && !tabledebug)this.debug.println("U&V inverted");
	m=this.bAtom2[bu]; o=this.bAtom1[bu];  n=this.bAtom2[bv];
    }
    if(dodebug) {
            this.debug.println(" bAtom1[bu] "+this.bAtom1[bu] +" bAtom2[bu] "+this.bAtom2[bu]);
            this.debug.println(" bAtom1[bv] "+this.bAtom1[bv] +" bAtom2[bv] "+this.bAtom2[bv]);
            this.debug.println(" bu"+bu+" bv "+bv);
	    this.debug.println(" o "+ o + " m "+m+" n "+n + " ");
    }

//# the metal - aromatic case

    if ((DreidingParms.Hybr[this.Types[o]] == 2) && (ifTransitionMetal(m) || ifTransitionMetal(n))) {
        if (dodebug) { 
            this.debug.println("Transition metal compexed with aromatic ligand; return 0");
            }
	    return 0.0D;
    }

    double cos = getScalar(u,v);
    // clamp before acos
    cos = Math.max(-1.0D,Math.min(1.0D,cos));
    double angleInRadian= Math.acos(cos);
 	if(dodebug) this.debug.println("<b>bondangle (deg):"+this.debug.formatNumber(angleInRadian*180.0D/Math.PI)+"</b>");
        double[] E = this.Etmp;
	// Prints to standard error each time the cosine form is used.
	if(this.useCosAngleTermForBendEnergy) {
	    System.err.println("Bond angle with cos");
		DreidingEqn.AngleCosE(aType, cos, E);
	} else {
		DreidingEqn.AngleE(aType, angleInRadian, m, o, n, E);
    }

    //# now get derivatives
    if(this.derivatesRequested)
    {
	this.lasttmp++;
	double[]w = this.tmp[this.lasttmp];
	// w is the unit normal of the u,v plane; the in-plane directions uw and wv are built from it.
	getVector(u,v,w);
        // u and v parallel: take a normal from a fixed helper vector
        if(ifnullvector(w)){
            if(dodebug) this.debug.println("U,V parallel:");
            this.lasttmp++;
	    double[]base = this.tmp[this.lasttmp];
            // The two helper vectors are not parallel to each other, so u cannot be parallel to
            // both and w ends up non-zero.
            base[0]=1.0D; base[1]=-1.0D; base[2]=1.0D;
            getVector(u,base,w);
            if(ifnullvector(w)){
                if(dodebug) this.debug.println("U [1,-1,1] parallel:");
                base[0]=-1.0D; base[1]=1.0D; base[2]=1.0D;
                getVector(u,base,w);
            }
            
        }
        Normalize(w,w);

	this.lasttmp++;
	double[] uw = this.tmp[this.lasttmp];
        this.lasttmp++;
	double[] wv = this.tmp[this.lasttmp];
	getVector(u,w,uw);
	// Dividing by the bond length turns each in-plane unit direction into the change of angle per
	// unit move of that far atom.
	mul(uw, 1.0D/this.AllBonds[bu][3],uw);
	getVector(w,v,wv);
	mul(wv, 1.0D/this.AllBonds[bv][3],wv);

	 if(dodebug) {
	    this.debug.printHR();
	    this.debug.println("length of w:"+(w[0]*w[0]+w[1]*w[1]+w[2]*w[2]));
 	    this.debug.println("w: "+w[0]+" "+w[1]+" "+w[2]);
 	    this.debug.println("u: "+u[0]+" "+u[1]+" "+u[2]);
            this.debug.println("v: "+v[0]+" "+v[1]+" "+v[2]);
            this.debug.println("wv:"+wv[0]+" "+wv[1]+" "+wv[2]);	    
	}

	// The centre takes minus both end contributions, so the total adds to zero, as it must for a
	// rigid shift.
	for (int icrd = 0;icrd<3; icrd++) {
  	    this.Deriv[m][icrd] = this.Deriv[m][icrd] + uw[icrd]* E[1];
	    this.Deriv[o][icrd] = this.Deriv[o][icrd] - (uw[icrd]+wv[icrd])*E[1];
	    this.Deriv[n][icrd] = this.Deriv[n][icrd] + wv[icrd]*E[1];
	}
    }
    return E[0];
}



/**
 * Hydrogen-bond term for acceptor A, donor D1 and hydrogen i. u and v are unit vectors from the
 * hydrogen to A and to D1, z points from A to D1, and R is the donor-acceptor distance. The
 * distance derivative moves D1 and A along z, and the angle derivative is shared over A, the
 * hydrogen and D1, as in OneCenterAngle.
 */
public double OneCenterHbond(int A, int D1, int i) {
	// tmp4D rows 0, 1 and 2 keep the raw vectors with their lengths; rows 0 and 1 supply the
	// lengths in the angle derivative below, so nothing in between may reuse them.
	getBondLength(A,i,this.tmp4D[0]);//acceptor - H
	this.lasttmp = 0;
	double[] u = this.tmp[this.lasttmp];
        mul(this.tmp4D[this.lasttmp], 1.0D/this.tmp4D[this.lasttmp][3],u);
        this.lasttmp++;
        getBondLength(D1,i,this.tmp4D[this.lasttmp]);//donor - H
	double[] v = this.tmp[this.lasttmp];
	mul(this.tmp4D[this.lasttmp],1.0D/this.tmp4D[this.lasttmp][3],v);
	this.lasttmp++; 
        getBondLength(D1,A,this.tmp4D[this.lasttmp]);//donor - acceptor distance with direction
	double[] z = this.tmp[this.lasttmp];
	double R = this.tmp4D[this.lasttmp][3];
	mul(this.tmp4D[this.lasttmp], 1.0D/R, z);
        double cos = getScalar(u,v);
	cos = Math.max(-1.0D,Math.min(1.0D,cos));
	// A fresh three-slot array, because Hbond writes E[2] and Etmp has only two slots.
	double[] E = new double[3];
	DreidingEqn.Hbond ( R, cos, E);

	if(dodebug) {
    	    this.debug.printHR();
	    this.debug.println("<b>donor-H-acceptor angle:"+Math.toDegrees(Math.acos(cos))+"</b>");
	    this.debug.println("Energy:"+E[0]);
	    this.debug.println("Energy:"+E[1]);
	    this.debug.println("Energy:"+E[2]);
	    this.debug.println("z:");
	    this.debug.printVector(z);
	 }	

	//# now get analytical derivatives
	if(this.derivatesRequested)
	{
	 for(int icrd = 0; icrd < 3; icrd++) {
	    this.Deriv[D1][icrd] = this.Deriv[D1][icrd]+z[icrd]*E[1];
	    this.Deriv[A][icrd] = this.Deriv[A][icrd]+z[icrd]*-E[1]; //#acceptor
	  }
	
          if(dodebug) {
            for(int ij = 0; ij < this.Deriv.length; ij++) {
		this.debug.println("D:"+this.Deriv[ij][0]);	
		this.debug.println("D:"+this.Deriv[ij][1]);	
		this.debug.println("D:"+this.Deriv[ij][2]);	
	    }
	  }
	
	//# angle part
        this.lasttmp++;
	double[]w = this.tmp[this.lasttmp];
	getVector(u,v,w);
        if(ifnullvector(w)) {
            if(dodebug) this.debug.println("U,V parallel:");
            this.lasttmp++;
	    double[]base = this.tmp[this.lasttmp];
            base[0]=1.0D; base[1]=-1.0D; base[2]=1.0D;
            getVector(u,base,w);
            if(ifnullvector(w)) {
                if(dodebug) this.debug.println("U [1,-1,1] parallel:");
                base[0]=-1.0D; base[1]=1.0D; base[2]=1.0D;
                getVector(u,base,w);
            }
            
        }

        Normalize(w,w);
        this.lasttmp++;
	double[] uw = this.tmp[this.lasttmp];
        this.lasttmp++;
	double[] wv = this.tmp[this.lasttmp];
	getVector(u,w,uw);
	mul(uw, 1.0D/this.tmp4D[0][3],uw);
	getVector(w,v,wv);
	mul(wv, 1.0D/this.tmp4D[1][3],wv);

 	if(dodebug) {
	    this.debug.println("length of w:"+(w[0]*w[0]+w[1]*w[1]+w[2]*w[2]));
	    this.debug.println("w: "+w[0]+" "+w[1]+" "+w[2]);
	    this.debug.println("u: "+u[0]+" "+u[1]+" "+u[2]);
	    this.debug.println("v: "+v[0]+" "+v[1]+" "+v[2]);
	    this.debug.println("wv:"+wv[0]+" "+wv[1]+" "+wv[2]);
		}
	for(int icrd = 0; icrd < 3; icrd++)	{
	    this.Deriv[A][icrd] = this.Deriv[A][icrd]+uw[icrd]*E[2];
	    this.Deriv[i][icrd] = this.Deriv[i][icrd] -(uw[icrd]+wv[icrd])*E[2];
	    this.Deriv[D1][icrd] = this.Deriv[D1][icrd]+wv[icrd]*E[2];
	   }
         if(dodebug) {
            for(int ij = 0; ij< this.Deriv.length; ij++) {
		this.debug.println("D:"+this.Deriv[ij][0]);	
		this.debug.println("D:"+this.Deriv[ij][1]);	
		this.debug.println("D:"+this.Deriv[ij][2]);	
	     }
                    this.debug.printHR();
	     }
	}
	 return E[0];
}



/**
 * Every atom serves as centre with every unordered pair of its neighbours, so a four-connected
 * atom adds six angles; the centre's type selects the parameters.
 */
public double getAngleEnergy(){
    double Eangle = 0.0D;
    double[] E = this.Etmp;
    int n = 0;
    boolean tabledebug=true;
    int aType;
    int ai;
    int aj;
    int ak;
    int bond1;
    int bond2;

    if( dodebug){ 
        this.debug.printB("Run through angles:");
        this.debug.Tstart();
        this.debug.Trow();
        this.debug.TprintBC("aj");
        this.debug.TprintBC("ai");
        this.debug.TprintBC("ak");
        this.debug.TprintBC("bond1");
        this.debug.TprintBC("bond2");
        this.debug.TprintBC("aj T");
        this.debug.TprintBC("ai T");
        this.debug.TprintBC("ak T");
        this.debug.TprintBC("angle0");
        this.debug.TprintBC("?");
     }

    for(int i=0; i<this.Anum.length; i++){
	// The centre's type; here ai is the centre and aj, ak are its neighbours.
	aType = this.Types[i];
	ai = i;
	for(int j=0; j<this.cTab[i].length; j++) { 
	       aj = this.cTab[i][j];
	       bond1 = this.BList[i][j];
	       for(int k=j+1; k<this.cTab[i].length; k++){
		   ak = this.cTab[i][k];
		   bond2 = this.BList[i][k];
		   if(dodebug)
		   {
			    this.debug.Trow();
			    this.debug.TprintBC(""+aj);
			    this.debug.TprintBC(""+ai);
			    this.debug.TprintBC(""+ak);
			    this.debug.TprintC(bond1+" ("+this.bAtom1[bond1]+"-"+ this.bAtom2[bond1]+")");
			    this.debug.TprintC(bond2+" ("+this.bAtom1[bond2]+"-"+ this.bAtom2[bond2]+")");
			    this.debug.TprintC(DreidingParms.Type[this.Types[aj]]+" ("+this.Types[aj]+")");
			    this.debug.TprintC(DreidingParms.Type[this.Types[ai]]+" ("+this.Types[ai]+")");
			    this.debug.TprintC(DreidingParms.Type[this.Types[ak]]+ " ("+this.Types[ak]+")");
			    this.debug.Tprint(this.debug.formatNumber(DreidingParms.AngleInRadian[aType]*180.0D/Math.PI));
			    this.debug.print("<TD>");
		   }
		   Eangle +=OneCenterAngle(bond1,bond2,aType,tabledebug);
		   if(dodebug) this.debug.print("</TD>");
	       }
        }
   }
   if(dodebug) this.debug.Tstop();
   return Eangle;
}

/**
 * Angle terms that change when atomi moves: those centred on it, and those at each neighbour aj
 * where atomi is an end, pairing bond aj-atomi with each other bond of aj, so a four-connected
 * neighbour adds three.
 */
public double getAngleEnergy(int atomi ) {
        double Eangle = 0.0D;
        double[] E = this.Etmp;
	int n = this.cTab[atomi].length;
	// angles centered on the atom
	if(n>1) {
	     boolean inv1 = false;
	     boolean inv2 = false;
	     for(int j=0; j<n-1; j++) {
			int bond1 = this.BList[atomi][j];
			if(this.bAtom1[bond1]==atomi) inv1=true; else inv1 = false;
		        for(int k=j+1; k<n; k++) {
			   int bond2 = this.BList[atomi][k];
		           if(this.bAtom1[bond2]==atomi) inv2=true; else inv2=false;
			   Eangle +=OneCenterAngle(bond1,bond2,this.Types[atomi],false);
			}
	     }
	}
	// angles where the atom is terminal
	for(int j=0; j<n; j++) {
		int aj = this.cTab[atomi][j];
		int m = this.cTab[aj].length ;
		int[] bond2 = new int [m];
		int k;
		int ak;
		int bond1 = 0;
		boolean inv1=false;
		boolean[] inv2 = new boolean [m];
		if(m>1) {
                    for(k=0; k<m; k++)  {   
			ak = this.cTab[aj][k];
			if(ak!=atomi) {
			   bond2[k] = this.BList[aj][k];
			   if(this.bAtom1[bond2[k]]==aj) inv2[k]=true; else inv2[k] = false;  
		       }
		       // bond1 is the aj-atomi bond, found while scanning aj's neighbours.
		       if(ak==atomi) {
			   bond1 = this.BList[aj][k];
			   if(this.bAtom1[bond1]==atomi) inv1=false; else inv1=true; 
			}
                    }

            	   for(k=0; k<m; k++) {
			ak = this.cTab[aj][k];
			if(ak!=atomi) Eangle +=OneCenterAngle(bond1,bond2[k],this.Types[aj],false);
            	   }
		 }
        }
	return Eangle;
}

/**
 * Sums the dihedrals around every bond, each bond using its own order code.
 */
public double getDihedEnergy()
{
    double Edihed = 0.0D;
    double[] E = this.Etmp;
    if( dodebug) this.debug.println("Run through dihedrals (ENERGY) :");
    for(int i=0; i<this.bAtom1.length; i++) { 
	if(dodebug) this.debug.println("F O R   B O N D :"+i);
	Edihed +=getDihedEnergyAroundBond(i, this.bondOrders[i]);
    }
    return Edihed;
}

// sum of the dihedral energies around the central bond bjk
public double getDihedEnergyAroundBond(int bjk, int bondOrder) {
        // Only bonds whose two ends each have another neighbour carry dihedrals, nDihed =
        // (nj-1)(nk-1) of them, for example 9 between two four-connected atoms; each receives that
        // count as ntors.
        double eDihed = 0.0D;
    	double[] E = this.Etmp;
    	int aj = this.bAtom2[bjk];
    	int ak = this.bAtom1[bjk];
    	int nj = this.cTab[aj].length;
    	int nk = this.cTab[ak].length;

    	if(nj > 1 && nk >1){
    		int nDihed = (nj-1)*(nk-1);
    		for(int i=0; i< nj; i++){
		    	int ai =this.cTab[aj][i];
		    	if( ai != ak ){
			    	int bij = this.BList[aj][i];
                for(int l=0; l< nk; l++){
		    	    int al= this.cTab[ak][l];
		    	    if(al != aj){
			    		int bkl = this.BList[ak][l];
				        E[0] = OneCenterDihedral(bij,bjk, bkl, bondOrder, nDihed,E);
		    	    	eDihed += E[0];
                    }
                }
            }
    	}
    }
return eDihed;
}


/**
 * Signed dihedral for the chain m-o-p-n, where u is the bond at o, w the central bond and v the
 * bond at p. After orientation, u runs from o to m, w from o to p and v from p to n. The cross
 * products u x w and v x w give the angle, and DreidingEqn.Torsion writes the energy and dE/dangle
 * into E.
 */
public double OneCenterDihedral( int iu, int iw, int iv, int bondOrder, int nDihed, double[] E)
{
	int m=0; int n=0; int o=0; int p=0;
	this.lasttmp = 0;
	double[]u = this.tmp[this.lasttmp];
        this.lasttmp++;
	double[]w = this.tmp[this.lasttmp];
        this.lasttmp++;
	double[]v = this.tmp[this.lasttmp];
	CpVec(this.AllNormalizedBonds[iu], u);
	CpVec(this.AllNormalizedBonds[iw], w);
	CpVec(this.AllNormalizedBonds[iv], v);
	// These four tests find p, the atom shared by w and v, and reverse vectors so that w runs from
	// o to p and v from p to n.
	if(this.bAtom1[iw] == this.bAtom2[iv]) {
	    p = this.bAtom2[iv]; n= this.bAtom1[iv]; o= this.bAtom2[iw];  //# no inversion on v and w
	    if(dodebug) { 
		this.debug.println("No inversion on v and w");	
	     }
	}
	if(this.bAtom1[iw] == this.bAtom1[iv]) {
	    p =this.bAtom1[iv]; n =this.bAtom2[iv]; mul(v,-1,v); o=this.bAtom2[iw];  //#v has to be inverted
	    if(dodebug){ 
		this.debug.println("v has to be inverted");	
	    }
	}
	if(this.bAtom2[iw] == this.bAtom1[iv] ) {
	    p = this.bAtom2[iw];n =this.bAtom2[iv]; o= this.bAtom1[iw];   mul(v,-1,v); mul(w, -1,w); //#v and  w has to be inverted
	    if(dodebug){ 
		this.debug.println("v and  w has to be inverted");	
	     }
	}
	if(this.bAtom2[iw] == this.bAtom2[iv] ){
	    p = this.bAtom2[iv];n =this.bAtom1[iv]; mul(w,-1,w); o=this.bAtom1[iw];  // #w has to be inverted
	    if(dodebug){ 
		this.debug.println("w has to be inverted");	
	      }
	}
	// u is reversed when needed so that it runs from o to m.
	if(this.bAtom2[iu] == o) {
	    m =this.bAtom1[iu]; //# no inversion on u
	    if(dodebug){ 
		this.debug.println("No inversion on u");	
	    }
	}
	if(this.bAtom1[iu] == o) {
	    m =this.bAtom2[iu];mul(u,-1,u);  //#u has to be inverted
	    if(dodebug) { 
		this.debug.println("u has to be inverted");	
	     }
	}

	if(dodebug){
   		this.debug.println("u: "+this.bAtom1[iu]+" "+this.bAtom2[iu] );
		this.debug.println("w: "+this.bAtom1[iw]+" "+this.bAtom2[iw] );
		this.debug.println("v: "+this.bAtom1[iv]+" "+this.bAtom2[iv] );
	}
	//## the metal - aromatic case
	if(ifTransitionMetal(m) || ifTransitionMetal(n) || ifTransitionMetal(o) || ifTransitionMetal(p)){ 
	       // A transition metal among the four atoms removes the term; 0 is returned and E is left
	       // unchanged.
	       return 0;
	}
	
	this.lasttmp++;
	double[]uw = this.tmp[this.lasttmp];
        this.lasttmp++;
	double[]vw = this.tmp[this.lasttmp];
	
	getVector(u,w,uw);
	getVector(v,w,vw);
	double cos_u = getScalar(u,w);
	cos_u = Math.max(-1,Math.min(1,cos_u ));
	double cos_v = -1.0D * getScalar(v,w);
	cos_v = Math.max(-1,Math.min(1,cos_v ));
	double sinSq_u = 1.0D - cos_u*cos_u;
	double sinSq_v = 1.0D - cos_v*cos_v;
	double sin_u = Math.sqrt(sinSq_u);
	double sin_v = Math.sqrt(sinSq_v);

	// linear bond angle: the dihedral is undefined
	if(ifzero(sin_u)) {
	    E[0]=0.0D;
            E[1]=0.0D;
	    return 0.0;
	}
	if(ifzero(sin_v)){
            E[0]=0.0D;
            E[1]=0.0D;
        return 0.0;
	}

      double cosdelta = getScalar(uw,vw)/(sin_u * sin_v);
      cosdelta = Math.min( 1 , Math.max( -1,cosdelta));
      // The triple product u.(v x w) gives the handedness, mapped to a sign, and a value of zero
      // counts as negative.
      double cossign = getScalar(u,vw)/sin_v;
      cossign = Math.min( 1 , Math.max( -1,cossign));
      double Deltasign = 0.0D;
      if(cossign<=0.0D) Deltasign = -1.0D; else  Deltasign = 1.0D;
      double delta = Math.acos(cosdelta)*Deltasign;
      DreidingEqn.Torsion(this.Types[m], this.Types[o], this.Types[p], this.Types[n],
	   bondOrder, delta, nDihed, E); 
      if( this.derivatesRequested)
      {
         double l_u = this.AllBonds[iu][3];
         double l_w = this.AllBonds[iw][3];
         double l_v = this.AllBonds[iv][3];
         double component1 = 0.0D;
         double component2 = 0.0D;
         double component3 = 0.0D;

         // End atoms move along their plane normals, scaled by 1/(length*sin^2); the central atoms
         // take the terms that make the sum over all four atoms zero.
         for(int icrd=0; icrd<3; icrd++){
            component1 = uw[icrd] / l_u/sinSq_u * E[1];
            component2 = vw[icrd] / l_v/sinSq_v * E[1];
            component3 = (uw[icrd] * cos_u / (l_w * sinSq_u)+vw[icrd]*cos_v/ (l_w*sinSq_v)) * E[1];
	
            //# Energy derivative add to corresponding atom
            this.Deriv[m][icrd] = this.Deriv[m][icrd]+component1;
            this.Deriv[n][icrd] = this.Deriv[n][icrd]-component2;
            this.Deriv[o][icrd] = this.Deriv[o][icrd]-component1+component3;
            this.Deriv[p][icrd] = this.Deriv[p][icrd]+component2-component3;
         }
         if(dodebug) {
		 this.debug.println("Atom numbers  : " + m + ", " + o + ", " + p + ", " + n  );
		 this.debug.println("Bond numbers  : " + iu + " " + iw + " " + iv  );
		 this.debug.println("Dihedral angle:"+Math.toDegrees(delta));
		 this.debug.println("Sign          :"+Deltasign);
		 this.debug.println("Energy        :"+E[0]);
		 this.debug.println("dE/d(dihed)   :"+E[1]);
		 this.debug.println("Three bond lengths:"+ l_u+" "+l_w+" "+l_v);
		 this.debug.println("Two bond angles:"+Math.toDegrees(Math.acos(cos_u))+"  "+Math.toDegrees(Math.acos(cos_v)));
		 this.debug.printHR();
	 }
	}

	return E[0];
    }


//# dihedrals with the atom in the middle or at the terminal
    public double getDihedEnergy(int atomi){
	// Middle part: each bond of atomi is a central bond and all its dihedrals are summed. Terminal
	// part: for each neighbour aj, the dihedrals around aj's other bonds. Some of these do not
	// contain atomi and do not change when atomi alone moves, so they cancel in a numerical
	// difference.
	double[] E = this.Etmp;
	double Edihed = 0.0D;
	int nj; 
	int ai; 
	int ak;
	int aj;
	aj = atomi;
	nj = this.cTab[aj].length ;

	if(nj >1){
		for(int i=0; i< nj; i++){
			ak = this.cTab[aj][i];
			int bondOrder = this.bOList[aj][i];
			int bjk = this.BList[aj][i];
			Edihed +=getDihedEnergyAroundBond( bjk, bondOrder); 
		}
		if(dodebug) this.debug.println("Partial dihedral energy if the atom is in the middle:"+ Edihed);
	}
	ai = atomi;
	int[] ctabi = this.cTab[aj];
 	for(int j = 0; j< ctabi.length; j++){ 
		aj = this.cTab[ai][j];
		nj = this.cTab[aj].length;
		if(dodebug) this.debug.println("nj at the terminal:"+nj);
		if(nj>1) {
			for(int k = 0; k< nj; k++){ 
				ak = this.cTab[aj][k] ;
				if(ak != ai){   
					int bondOrder = this.bOList[aj][k];
					int bjk = this.BList[aj][k];
					Edihed += getDihedEnergyAroundBond(bjk, bondOrder) ;
					if(dodebug) this.debug.println("Partial dihedral energy if the atom is at the terminal:"+Edihed);
				}
			}
		}
	}
	return Edihed;
    }


/**
 * Averages getInversionAngle over the three cyclic choices of which of the first three bonds is
 * out of plane, each weighted by one third.
 */
public double OneCenterInversion(int i){
	double Einv = 0.0D;
	double Efor1center = 0.0D;

	// average over the three choices of the out-of-plane bond
	for(int j=0; j<3; j++){
		int jj = this.BList[i][j%3];
		int kk = this.BList[i][(j+1)%3];
		int ll = this.BList[i][(j+2)%3];
		Einv = getInversionAngle( jj, kk, ll, this.Types[i]);
		Efor1center +=Einv/3.0D;
	}
    	return Efor1center;
}


/**
 * Applies to atoms with exactly three neighbours, except types N_3 and P_3.
 */
public double getInversionEnergy(){
	double Etot = 0.0D;
	double Efor1center = 0.0D;

    	for(int i=0; i< this.Anum.length; i++){
		int n1 = this.cTab[i].length;
		if(n1 == 3 && this.Types[i] != DreidingParms.a_N_3 && this.Types[i] != DreidingParms.a_P_3) {
		    Efor1center = OneCenterInversion(i);
		    Etot = Efor1center + Etot;
		}
    	} 
    return Etot;
}


/**
 * Inversion terms that depend on atomi: its own, if it qualifies, and those of each neighbour with
 * exactly three neighbours.
 */
public double getInversionEnergy(int atomi) {
	double Efor1center = 0.0D;
	double Etot = 0.0D;
	int n1 = 0;
	int n2 = 0;
	int i=atomi;
	int[] ctabi = this.cTab[i];
	n1 = ctabi.length;

	if(n1 ==3 && this.Types[i] != DreidingParms.a_N_3 && this.Types[i] != DreidingParms.a_P_3) {
	   Efor1center = OneCenterInversion(i);
	   Etot = Efor1center + Etot;
        }

	for(int j = 0; j < n1; j++) {
		int aj = ctabi[j];
	 	int[] ctabj = this.cTab[aj];
		n2 = ctabj.length;
		if(n2 == 3 && this.Types[aj] != DreidingParms.a_N_3 && this.Types[aj] != DreidingParms.a_P_3) {
		   Efor1center = OneCenterInversion(aj);
		   Etot = Efor1center + Etot;
		 }
	}
	return Etot; 
    }

public boolean ifnullvector(double w[]) {
    double r = Math.sqrt(w[0]*w[0]+w[1]*w[1]+w[2]*w[2]);
    return ifzero(r);
}

/**
 * True only for -tol < r < tol; both ends are open.
 */
public boolean ifzero(double r){
    boolean result = false;
    if(0 - this.tol < r && 0+this.tol > r) result = true;
	return result;
}

/**
 * By type index: a_default, 18-21, 23-25, 28-36, and every index from 43 up.
 */
public boolean isMetal(int type) {
    if (type== DreidingParms.a_default) return true;
    if (type>17 && type<22) return true;
    if (type>22 && type<26) return true;
    if (type>27 && type<37) return true;
    if (type>=43) return true;
    else return false;
}
    //## Check whether two atoms are bonded or share a common neighbour (1-3 interaction)
    BitSet notNeighborCache[] = null;

    /**
     * True for the same atom, a direct bond, or a shared neighbour. The metal test runs after each
     * neighbour of i and returns false once common neighbours exist and all of those found so far
     * are metals; two ligands joined only through a metal are therefore non-neighbours and get van
     * der Waals terms.
     */
    boolean calcNeighbor(int i, int j) {
	if(i == j) return true;
	
	int ctabi[] = this.cTab[i];
	int ctabj[] = this.cTab[j];

	for(int k = 0; k < ctabi.length; k++) if(ctabi[k] == j) return true;
	
	int commonCount = 0;
	int metalCount = 0;
	for(int k = 0; k < ctabi.length; k++){
	    for(int l = 0; l < ctabj.length; l++){
		if(ctabi[k] == ctabj[l]){
		    commonCount++;
		    int commonAt = ctabi[k];
		    if(isMetal(this.Types[commonAt])) metalCount++;
		}
	    }

	    // atoms sharing only metal neighbours are not counted as neighbours
	    if(metalCount >= 1 && metalCount == commonCount) return false;
	}
	
	if (commonCount > 0) return true;
	
	return false;
    }
    
    /**
     * On the first call builds a symmetric table of non-neighbour pairs for all atoms through
     * calcNeighbor, and answers from it afterwards, so the topology must not change after that
     * first call.
     */
    public boolean Neihgbor(int i, int j){
	if(this.notNeighborCache == null){
	    this.notNeighborCache = new BitSet[this.cTab.length];
	    for(int ii = 0; ii < this.notNeighborCache.length; ii++)
		this.notNeighborCache[ii] = new BitSet();

	    for(int ii = 0; ii < this.notNeighborCache.length; ii++){
		for(int jj = ii; jj < this.notNeighborCache.length; jj++){
		    if(!calcNeighbor(ii, jj)){
			this.notNeighborCache[ii].set(jj);
			this.notNeighborCache[jj].set(ii);
		    }
		}
	    }
	}
	return !this.notNeighborCache[i].get(j);
    }

/**
 * Van der Waals over every pair i<j that is neither bonded nor 1-3; derivatives run along the unit
 * vector from j to i, with +dE/dR to i and its negative to j.
 */
public double getVdWEnergy(){
    double Evdw = 0.0D;
    double[] E = this.Etmp;

	if(dodebug) {
	  this.debug.println("Run through vdW:");
	  this.debug.Tstart();
	  this.debug.Trow();
	  this.debug.TprintBC("A1");
	  this.debug.TprintBC("A2");
	  this.debug.TprintBC("Bond R");
	  this.debug.TprintBC("E");
    }

    // The outer bound comes from the molecule's atom array and the inner one from Anum; both are
    // the atom count.
    for(int i=0; i<this.mol.getAtomNumbers().length -1 ; i++){
	for(int j=i+1; j< this.Anum.length; j++)   {
		
	    if(!Neihgbor(i,j))
	    {   
			getBondLength(i,j,this.tmp4D[0]);
			double R = this.tmp4D[0][3];
			double[] norm = this.tmp[0];
			mul(this.tmp4D[0],1.0D/R,norm);
	    if(this.useExpTermForVanDerWaalsEnergy) {
                   DreidingEqn.vDWexp(this.Types[i], this.Types[j], R, E);
		}else {
			DreidingEqn.vDW(this.Types[i], this.Types[j], R, E);
		}
		Evdw +=E[0];

		if(this.derivatesRequested)
		{
                for(int icrd=0; icrd<3; icrd++) {
            		this.Deriv[i][icrd] = this.Deriv[i][icrd]+norm[icrd]*E[1];
	    	    	this.Deriv[j][icrd] = this.Deriv[j][icrd]+norm[icrd]* -E[1];
		}
		}
		if(dodebug) {
		    this.debug.Trow();
		    this.debug.TprintBC(""+i);
		    this.debug.TprintBC(""+j);
		    this.debug.Tprint(this.debug.formatNumber(R));
		    this.debug.Tprint(this.debug.formatNumber(E[0]));
		} 
            }
	 }
    }
    if(dodebug) this.debug.Tstop();
    return Evdw;
}




/**
 * atomi against every non-neighbour atom; atomi itself is skipped because Neihgbor treats an atom
 * as its own neighbour. No derivatives are added.
 */
public double getVdWEnergy(int atomi){
    double Evdw = 0.0D;
    double[] E = this.Etmp;
    	if(dodebug) this.debug.println("Run through vdW:");
	int i = atomi;
	for(int j=0; j< this.mol.getAtomNumbers().length ; j++){
	    if(!Neihgbor(i,j))
	    {  
	       getBondLength(i,j,this.tmp4D[0]);
	       double R = this.tmp4D[0][3];
               if(dodebug) this.debug.println("vdW for:"+i+" "+j+" "+R);

	       if(this.useExpTermForVanDerWaalsEnergy) {
	                DreidingEqn.vDWexp(this.Types[i], this.Types[j], R, E);
		   } else {
			DreidingEqn.vDW(this.Types[i], this.Types[j], R, E);
		   }
	       Evdw +=E[0];
            }
        }
	return Evdw;
}


/**
 * Acceptors: type N_3 with fewer than four neighbours, or atomic number 8 or 9.
 */
public boolean ifAcceptor(int j){
    if((this.Types[j] == DreidingParms.a_N_3 && this.cTab[j].length < 4) || (this.Anum[j]==8 || this.Anum[j]==9) ) return true;
    else return false;
}

/**
 * For each H_HB hydrogen, its first neighbour is the donor, and every acceptor that is neither the
 * donor nor within two bonds of it adds a OneCenterHbond term; returns 0 when disabled.
 */
public double getHydBondEnergy(){
	double Ehyd = 0.0D;
        if(this.disableHBond)
        {
            return Ehyd;
        }
        
	int A=0, D1=0;

	int H_HB = DreidingParms.a_H_HB;	

	for(int i=0; i< this.Anum.length; i++){
		if(this.Types[i] == H_HB){
			D1 = this.cTab[i][0];
			for(int j=0; j< this.Anum.length; j++){  
				if(ifAcceptor(j) && j!=D1 &&!noHBond(D1, j)){
                    A = j;
		    if(dodebug){
			this.debug.println("Donor (allmol): "+DreidingParms.Type[this.Types[D1]]+" Acceptor(allmol): "+DreidingParms.Type[this.Types[A]]);
		    }
		    Ehyd += OneCenterHbond(A, D1, i);
		}
	    }
	}
    }
    return Ehyd;
}

// true if j is bonded to the donor or to one of its neighbours
private boolean noHBond(int D, int j) {
    // Scans the donor's neighbours and their neighbours; the inner break ends only the inner scan,
    // but the flag stays true.
    boolean neighbor = false;
        for(int k = 0; k < this.cTab[D].length; ++k){
            if(this.cTab[D][k] == j) {
                neighbor = true;
                break;
            } 
            int dk = this.cTab[D][k];
            for(int l = 0; l < this.cTab[dk].length; ++l){
                if(this.cTab[dk][l] == j) {
                    neighbor = true;
                    break;
                }                
            }
        }
    return neighbor;
}

/**
 * Also logs the new value when verbose output is on.
 */
public void setDisableHBond(boolean disable) {
    if(CleanArgs.doVerbose())
    {
        CleanArgs.verbose("H-bond disable flag: "+disable);
    }
    
    this.disableHBond = disable;
}

/**
 * Sums the hydrogen-bond energies in which atomi is the hydrogen, the acceptor or the donor, with
 * the angle at the hydrogen from getCosAngle. It adds no derivatives, skips the noHBond filter,
 * and prints a line to standard error on every call.
 */
public double getHydBondEnergy(int atomi)
{
        // With H-bonds disabled the per-atom term is 0, as in the whole-molecule sum.
        if(this.disableHBond) return 0.0D;
	System.err.println("getHydBondEnergy(atomi) was called!!!!");
	double Ehyd = 0.0D;
	double[] E = new double[3];
	int H_HB = DreidingParms.a_H_HB;

	//# the atom is the hydrogen
	int i = atomi;
	if (this.Types[i] == H_HB) {
	    int D1 = this.cTab[i][0];
	    for(int j=0; j< this.Anum.length; j++){
            if( (ifAcceptor(j) && j!=D1) ) {
                int A = j;
                this.getBondLength(D1,A,this.tmp4D[0]);
                // R must be read before getCosAngle runs, because that call overwrites tmp4D row
                // 0.
                double R = this.tmp4D[0][3];

                double cos = getCosAngle(D1, i, A);
                DreidingEqn.Hbond ( R, cos, E );
                Ehyd+=E[0];

                if(dodebug){
                    this.debug.println("This atom is the Hydrogen in the hbond");
                    this.debug.println("Angle: "+Math.toDegrees(Math.acos(cos)));
                    this.debug.println("E: "+E[0]);
                    this.debug.println("Donor: "+DreidingParms.Type[this.Types[D1]]+" Acceptor: "+DreidingParms.Type[this.Types[A]]);
                }
              }
            }
        } 
	//# the atom is the acceptor
	if(ifAcceptor(i)){
		int A = i;
		for(int j=0; j< this.Anum.length; j++){
			if(this.Types[j] == H_HB){
				int D1 = this.cTab [j][0]; 
				if(D1 != A) {
					this.getBondLength(D1,A,this.tmp4D[0]);
					double R = this.tmp4D[0][3];

					double cos = getCosAngle(D1, j, A);
					DreidingEqn.Hbond (R, cos, E );
					Ehyd+=E[0];

					if(dodebug) {
						this.debug.println("This atom is the acceptor in the hbond");
						this.debug.println("Angle: "+Math.toDegrees(Math.acos(cos)));
						this.debug.println("E: "+E[0]);
						this.debug.println("Donor: "+DreidingParms.Type[this.Types[D1]]+" Acceptor: "+DreidingParms.Type[this.Types[A]]); 
					}
				}
			}
		}
  	}
 
	//# the atom is the donor
	for(int L=0; L< this.cTab[atomi].length; L++){
		if(this.Types[this.cTab[atomi][L]] == H_HB){
			int D1 = atomi;
			int H = this.cTab[atomi][L];
			for(int k=0; k< this.Anum.length; k++){
				if(ifAcceptor(k) && (k!=D1) ){
					int A = k;
					this.getBondLength(D1,A,this.tmp4D[0]);
					double R = this.tmp4D[0][3];
   
					double cos = getCosAngle(D1, H, A);
					DreidingEqn.Hbond (R, cos, E);
					Ehyd += E[0];
         
					if(dodebug) {
						this.debug.println("This atom is the donor in the hbond");
						this.debug.println("Angle: "+Math.toDegrees(Math.acos(cos)));
						this.debug.println("E: "+E[0]);
						this.debug.println("Donor: "+DreidingParms.Type[this.Types[D1]]+" Acceptor: "+DreidingParms.Type[this.Types[A]]);
					}
				}
			}
		}
	}
  return Ehyd;
}

/**
 * Per-atom energy with the harmonic angle and Lennard-Jones forms.
 */
public double getEnergy( int m ){
	return getEnergy( m, false, false );
}


/**
 * Sums the six per-atom components and then clears derivatesRequested; the form flags stay set for
 * later calls.
 */
public double getEnergy( int m, boolean cosForAngle, boolean expForVdW ){
	this.useCosAngleTermForBendEnergy = cosForAngle;
	this.useExpTermForVanDerWaalsEnergy = expForVdW;

 	double[] eVec = getEnergyComponents(m);
	double E = 0.0D;
        this.derivatesRequested=false;

	for (int i=0; i < eVec.length; i++ ) E += eVec[i];
	if( dodebug) this.debug.println("Dreiding energy for atom: "+m+" "+E);

	return E;
}

// energy terms involving one atom; the bond cache is restored afterwards
public double[] getEnergyComponents(int m ) {
    // atomi's bond vectors are saved, recomputed from the current coordinates for this evaluation,
    // and restored at the end. Bonds not touching atomi are read from the cache as the last full
    // evaluation left them.
    double[][] Bondsm = new double[this.cTab[m].length][4];
    double[][] NormalizedBondsm = new double[this.cTab[m].length][3];
    
    //####### save valid bonds
    int i = 0, j = 0, ii = 0;
    for(ii=0; ii<this.cTab[m].length; ii++) {
	i = this.BList[m][ii] ;
	for(j=0; j<4; j++) Bondsm[ii][j] = this.AllBonds[i][j];
	for(j=0; j<3; j++) NormalizedBondsm[ii][j] = this.AllNormalizedBonds[i][j];
    }


    if( dodebug) this.debug.incLevel("Calculating bond vectors");

    for(ii=0; ii<this.cTab[m].length; ii++) 
    {
	i = this.BList[m][ii] ;
	getBondLength(this.bAtom1[i] ,this.bAtom2[i],this.AllBonds[i]);

	for(j=0; j<3; j++) this.AllNormalizedBonds[i][j] = this.AllBonds[i][j]/this.AllBonds[i][3];
	if( dodebug) {
	    this.debug.println("Precalculated bondvector cooordinates and length for atoms "+this.bAtom1[i]+" "+this.bAtom2[i]);
	    this.debug.printVector(this.AllBonds[i]);
		}
    }
	if( dodebug) this.debug.decLevel();

	if( dodebug) this.debug.println(" Single atomic Energy calculation from:");

    // Slot order: bond, angle, dihedral, inversion, van der Waals, hydrogen bond.
    double[] E = new double[6];
    
	if( dodebug) this.debug.incLevel("Bond");

    double dE = getBondEnergy(m);
	E[0] = dE;

	if( dodebug) {
	    this.debug.decLevel();
	    this.debug.println("dE = "+dE);
        }
	if( dodebug) this.debug.incLevel("Angle");
    dE = getAngleEnergy(m);
    E[1] = dE;
    if( dodebug) {
        this.debug.decLevel();
        this.debug.println("dE = "+dE);
    }
    if( dodebug) this.debug.incLevel("Dihedral for atom "+m);
    dE = getDihedEnergy(m);
    E[2] = dE;
    if( dodebug) {
        this.debug.decLevel();
        this.debug.println("dE = "+dE);
    }
    if( dodebug)  this.debug.incLevel("Inversion");
    dE = getInversionEnergy(m);
    E[3] = dE;
    if( dodebug) {
        this.debug.decLevel();
        this.debug.println("dE = "+dE);
    }
        
    if( dodebug) this.debug.incLevel("VdW");
    dE = getVdWEnergy(m);
    E[4] = dE;
    if( dodebug) {
        this.debug.decLevel();
   	this.debug.println("dE = "+dE);
    }

    if( dodebug) {
        this.debug.incLevel("HBond_numerical");
    }
     
    dE = getHydBondEnergy(m);

    E[5]= dE;

    if( dodebug) {
        this.debug.decLevel();
        this.debug.println("dE = "+dE);
    }

	// Restores the saved vectors, so the cache does not keep atomi's displaced geometry into the
	// next call.
	for(ii=0; ii<Bondsm.length; ii++){
		i = this.BList[m][ii] ;
		for(j=0; j<4; j++) this.AllBonds[i][j] = Bondsm[ii][j];
		for(j=0; j<3; j++) this.AllNormalizedBonds[i][j] = NormalizedBondsm[ii][j];
	}

	return E;
}

/**
 * Whole-molecule energy without derivatives, with the harmonic angle and Lennard-Jones forms.
 */
public double getEnergy() {
	return getEnergy(false, false, false);
}

public double getEnergy(boolean derivatesRequested) {
	return getEnergy(derivatesRequested, false, false);
}

/**
 * Sets the three mode fields, which persist after the call, and sums the six components; any
 * exception during evaluation yields positive infinity instead of propagating.
 */
public double getEnergy(boolean derivatesRequested, boolean cosForAngle, boolean expForVdW) 
{
	this.derivatesRequested = derivatesRequested;
	this.useCosAngleTermForBendEnergy = cosForAngle;
	this.useExpTermForVanDerWaalsEnergy = expForVdW;

        if( dodebug){
	   this.debug.printB("getEnergy()");
	   this.debug.println("derivatesRequested: "+ derivatesRequested);
	   this.debug.println("cosForAngle: "+ cosForAngle);
	   this.debug.println("expForVdW: "+ expForVdW);
        }

     double E=0;
     try
     {
         double[] eVec = getEnergyComponents();
	     
         for(int i=0; i<eVec.length; i++) E +=eVec[i];
        
         if( dodebug) this.debug.println("Dreiding energy: "+E);
     }

     catch(Exception ex)
     {
        if( CleanArgs.doVerbose() )CleanArgs.verbose("Exception in Dreiding: "+ex.getMessage());
        if( CleanArgs.doVerbose() ) ex.printStackTrace();
        
         E = Double.POSITIVE_INFINITY;
     }
	

	return E;
}

private void reportCorrupted()
{
    if(CleanArgs.doVerbose()) CleanArgs.verbose("Dreiding parameters corrupted");
}

/**
 * Refreshes every bond vector first, because all terms read the cache. With derivatives, it zeroes
 * the molecule's local derivative scratch and Deriv, since the terms only add to them. Each
 * component is then computed and checked with U.isDoubleOK, which only leads to a report, and the
 * value is kept either way.
 */
public double[] getEnergyComponents(){
     if(dodebug)
     {
         this.debug.incLevel("Calculating bond vectors");
         this.debug.printB("Precalculated bondvector cooordinates and lengtg");
         this.debug.Tstart();
         this.debug.Trow();
         this.debug.TprintBC(2, "Atom 1,2");
         this.debug.TprintBC("AllBonds");
         this.debug.TprintBC("AllNormalizedBonds");
     }

     for(int i=0; i<this.bAtom1.length; i++)
     {
	    getBondLength(this.bAtom1[i] ,this.bAtom2[i], this.AllBonds[i]);
	    // A zero-length bond makes these entries NaN.
	    for(int j=0; j<3; j++) this.AllNormalizedBonds[i][j] =this.AllBonds[i][j]/this.AllBonds[i][3];
	
        if(dodebug)
        {
            this.debug.Trow();
            this.debug.Tprint(this.bAtom1[i]+"");
            this.debug.Tprint(this.bAtom2[i]+"");

            String s ="";
	        for(int j=0;j<this.AllBonds[i].length;j++) s=s+debugPrintout.formatNumber(this.AllBonds[i][j])+" ";
            this.debug.Tprint(s);

            s ="";
            for(int j=0;j<this.AllNormalizedBonds[i].length;j++) s=s+debugPrintout.formatNumber(this.AllNormalizedBonds[i][j])+" ";
            this.debug.Tprint(s);
	    }
    }
    if(dodebug)
    {
        this.debug.Tstop();
        this.debug.decLevel();
    }

    if( this.derivatesRequested )
    {
        double[][] localDerivates = this.mol.getLocalDerivateScratch();
        for(int i=0; i<localDerivates.length; i++)
	  for(int j=0; j< localDerivates[i].length; j++)localDerivates[i][j] = 0.0D;

        for(int i=0; i<this.Deriv.length ; i++) for(int j=0; j< this.Deriv[i].length; j++)	this.Deriv[i][j] = 0.0D;
    }

    if( dodebug) this.debug.println(" Total molecular Energy calculation from:");

    double[] E = new double[6];
    
    if( dodebug) this.debug.incLevel("Bond");

	double dE = getBondEnergy();
	E[0] = dE;
    if( !U.isDoubleOK(dE) ){ 
        if(CleanArgs.doVerbose()) CleanArgs.verbose("Bond energy failed;");
        reportCorrupted();
    }

    if( dodebug)
    {
        this.debug.decLevel();
        this.debug.println("dE = "+dE);
    }

    if( dodebug) this.debug.incLevel("Angle");
    dE = getAngleEnergy();
    E[1] = dE;

    if( !U.isDoubleOK(dE)){
        if(CleanArgs.doVerbose()) CleanArgs.verbose("Angle energy failed;");
        reportCorrupted();
    }
    if( dodebug)
    {
        this.debug.decLevel();
        this.debug.println("dE = "+dE);
    }

    if( dodebug) this.debug.incLevel("Dihedral for all atoms");
    dE = getDihedEnergy();
    
    if( !U.isDoubleOK(dE)){ 
        if(CleanArgs.doVerbose()) CleanArgs.verbose("Dihedral energy failed;");
        reportCorrupted();
    }
    E[2] = dE;
    if( dodebug)
    {
        this.debug.decLevel();
        this.debug.println("dE = "+dE);
    }
    
    if(dodebug) this.debug.incLevel("Inversion");
    dE = getInversionEnergy();
    E[3] = dE;
    
    if( !U.isDoubleOK(dE)){
        if(CleanArgs.doVerbose())CleanArgs.verbose("Inversion energy failed;");
        reportCorrupted();
    }
    
    if( dodebug)
    {
            this.debug.decLevel();
            this.debug.println("dE = "+dE);
    }
        
    if( dodebug) this.debug.incLevel("VdW");
    dE = getVdWEnergy();
    E[4] = dE;
    
     if( !U.isDoubleOK(dE)){
        if(CleanArgs.doVerbose())CleanArgs.verbose("VdW energy failed;");
        reportCorrupted();
    }
    
    if( dodebug)
    {
       	this.debug.decLevel();
       	this.debug.println("dE = "+dE);
    }

    if( dodebug)  this.debug.incLevel("HBond");
    
    dE = getHydBondEnergy();
    
     if( !U.isDoubleOK(dE)){
        if(CleanArgs.doVerbose())CleanArgs.verbose("H-Bond energy failed;");
        reportCorrupted();
    }

    E[5]= dE;
    if( dodebug)
    {
    	    this.debug.decLevel();
            this.debug.println("dE = "+dE);
    }

    if( dodebug)
    {
        this.debug.incLevel("Actual analitical derivatives");  

        for(int i=0;i<this.Deriv.length; i++)  		
        for(int j=0;j<this.Deriv[i].length; j++)	debug.println(""+this.Deriv[i][j]);
    
        this.debug.decLevel();
        this.debug.incLevel("Allbonds");  

        for(int i=0; i<this.bAtom1.length; i++) 	
	{
        debug.printVector(this.AllBonds[i]);
	    debug.printVector(this.AllNormalizedBonds[i]);
	}
	
	this.debug.decLevel();
	}

	return E;
}


}

    /**
     * Type indices 0 to 57, per-type tables indexed by them, and the torsion, bond, angle,
     * inversion and hydrogen-bond constants. GetTypes assigns each atom a type from its atomic
     * number, neighbour count and bond orders.
     */
    public static class  DreidingParms
    {
    public static int MaxAtomType=57;
    //#########Set the atom names 
    public static  int a_H__ = 0;
    public static  int a_H_HB = 1;
    public static  int a_H__b = 2;
    public static  int a_B_3 = 3;
    public static  int a_B_2 = 4;
    public static  int a_C_3 = 5;
    public static  int a_C_R = 6;
    public static  int a_C_2 = 7;
    public static  int a_C_1 = 8;
    public static  int a_N_3 = 9;
    public static  int a_N_R = 10;
    public static  int a_N_2 = 11;
    public static  int a_N_1 = 12;
    public static  int a_O_3 = 13;
    public static  int a_O_R = 14;
    public static  int a_O_2 = 15;
    public static  int a_O_1 = 16;
    public static  int a_F__ = 17;
    public static  int a_Al3 = 18;
    public static  int a_Si3 = 19;
    public static  int a_P_3 = 20;
    public static  int a_S_3 = 21;
    public static  int a_Cl_ = 22;
    public static  int a_Ga3 = 23;
    public static  int a_Ge3 = 24;
    public static  int a_As3 = 25;
    public static  int a_Se3 = 26;
    public static  int a_Br_ = 27;
    public static  int a_In3 = 28;
    public static  int a_Sn3 = 29;
    public static  int a_Sb3 = 30;
    public static  int a_Te3 = 31;
    public static  int a_I__ = 32;
    public static  int a_Na_ = 33;
    public static  int a_Ca_ = 34;
    public static  int a_Fe_ = 35;
    public static  int a_Zn_ = 36;
    public static  int a_C_R1 = 37;
    public static  int a_C_34 = 38;
    public static  int a_C_33 = 39;
    public static  int a_C_32 = 40;
    public static  int a_C_31 = 41;
    public static  int a_Li__ = 42;
    public static  int a_default = 43;
    //# high coordination types
    public static  int a_S_non = 44;
    public static  int a_Al_non = 45;
    public static  int a_Si_non = 46;
    public static  int a_Ga_non = 47;
    public static  int a_Ge_non = 48;
    public static  int a_As_non = 49;
    public static  int a_Se_non = 50;
    public static  int a_In_non = 51;
    public static  int a_Sn_non = 52;
    public static  int a_Sb_non = 53;
    public static  int a_Te_non = 54;
    public static  int a_Fe_non = 55;
    public static  int a_Zn_non = 56;
    public static  int a_P_non = 57;
    //################################
    public static  String[]  Type = {"H__","H_HB","H__b","B_3","B_2","C_3","C_R","C_2","C_1","N_3","N_R","N_2","N_1","O_3","O_R","O_2","O_1","F__","Al3","Si3","P_3","S_3","Cl_","Ga3","Ge3","As3","Se3","Br_","In3","Sn3","Sb3","Te3","I__","Na_","Ca_","Fe_","Zn_","C_R1","C_34","C_33","C_32","C_31","Li__","default","S_non","a_Al_non","a_Si_non","a_Ga_non","a_Ge_non","a_As_non","a_Se_non","a_In_non","a_Sn_non","a_Sb_non","a_Te_non","a_Fe_non","a_Zn_non","a_P_non"};
    /**
     * Hybridisation code per type (1, 2 or 3); DreidingEqn.Torsion and OneCenterAngle compare
     * against it.
     */
    public static int[] Hybr = {1,1,1,3,2,3,2,2,1,3,2,2,1,3,2,2,1,1,3,3,3,3,1,3,3,3,3,1,
            3,3,3,3,1,1,1,1,1,2,3,3,3,3,1,3,3,3,3,3,3,3,3,3,3,3,3,3,3,3};
    //###### column of oxygen
    public static boolean[] Ocol = {false,false,false,false,false,false,false,false,false,false,false,
            false,false,true,true,true,true,false,false,false,false,true,false,false,false,false,
            true,false,false,false,false,true,false,false,false,false,false,false,false,false,false,
            false,false,false,true,false,false,false,false,false,true,false,false,false,true,false,
            false,false};
    /**
     * Per-type radii; an equilibrium bond length is the sum of two radii minus bond_delta.
     */
    public static double[] BondRadius = {0.330,0.330,0.510,0.88,0.79,0.770,0.700,0.670,0.602,0.702,0.650,0.615,0.556,0.660,0.660,0.560,0.528,0.611,1.047,0.937,0.89,1.040,0.997,1.21,1.21,1.21,1.21,1.167,1.390,1.373,1.432,1.28,1.36,1.86,1.94,1.285,1.330,0.700,0.770,0.770,0.770,0.770,1.1,1.50,1.040,1.047,0.937,1.21,1.21,1.21,1.21,1.390,1.373,1.432,1.28,1.285,1.33,0.89};
    //# cosine of the equilibrium angles
    public static double[] CosAngle= {-1.0,-1.0,0.0,-0.333329702763402,-0.5,-0.333329702763402,-0.5,-0.5,
            -1.0,-0.287360519849712,-0.5,-0.5,-1.0,-0.250548973879778,-0.5,-0.5,-1.0,-1.0,
            -0.333329702763402,-0.333329702763402,-0.0575640269595672,-0.0366437087065559,-1.0,
            -0.333329702763402,-0.333329702763402,-0.0366437087065559,-0.0104717841162455,-1.0,
            -0.333329702763402,-0.333329702763402,-0.0279216387235686,-0.00523596383141964,-1.0,0.0,0.0,0.0,
            -0.333329702763402,-0.5,-0.333329702763402,-0.333329702763402,-0.333329702763402,
            -0.333329702763402,-1.0,-1.0,-1.0,-1.0,-1.0,-1.0,-1.0,-1.0,-1.0,-1.0,-1.0,-1.0,-1.0,-1.0,
            -1.0,-1.0};
    /**
     * Equilibrium angles in radians, matching the degree values in Angle; AngleE reads this table
     * and AngleCosE reads CosAngle.
     */
    public static double[] AngleInRadian = {3.14159265,3.14159265,1.57079633,1.91062939,2.0943951,1.91062939,
            2.0943951,2.0943951,3.14159265,1.86226631,2.0943951,2.0943951,3.14159265,1.8240436,2.0943951,
            2.0943951,3.14159265,3.14159265,1.91062939,1.91062939,1.62839219,1.60744824,3.14159265,
            1.91062939,1.91062939,1.60744824,1.5812683,3.14159265,1.91062939,1.91062939,1.59872159,
            1.57603231,3.14159265,1.57079633,1.57079633,1.57079633,1.91062939,2.0943951,1.91062939,
            1.91062939,1.91062939,1.91062939,3.14159265,3.14159265,3.14159265,3.14159265,3.14159265,
            3.14159265,3.14159265,3.14159265,3.14159265,3.14159265,3.14159265,3.14159265,3.14159265,
            3.14159265,3.14159265,3.14159265};
    public static double[] Angle= {180.0,180.0,90.0,109.471,120.0,109.471,120.0,120.0,180.0,106.7,120.0,
            120.0,180.0,104.51,120.0,120.0,180.0,180.0,109.471,109.471,93.3,92.1,180.0,109.471,109.471,
            92.1,90.6,180.0,109.471,109.471,91.6,90.3,180.0,90.0,90.0,90.0,109.471,120.0,109.471,
            109.471,109.471,109.471,180.0,180.0,180.0,180.0,180.0,180.0,180.0,180.0,180.0,180.0,180.0,
            180.0,180.0,180.0,180.0,180.0};
    /**
     * vdW radius, exponent parameter of the exponential form, and well depth per type; the pair
     * rules in DreidingEqn combine two types' values.
     */
    public static double[] vdWR0 = {3.195,3.195,3.195,4.02,4.02,3.8983,3.8983,3.8983,3.8983,3.6621,3.6621,
            3.6621,3.6621,3.4046,3.4046,3.4046,3.4046,3.472,4.39,4.27,4.15,4.03,3.9503,4.39,4.27,4.15,
            4.03,3.95,4.59,4.47,4.35,4.23,4.15,3.144,3.472,4.54,4.54,4.23,4.237,4.1524,4.0677,3.983,
            3.195,4.0,4.03,4.39,4.27,4.39,4.27,4.15,4.03,4.59,4.47,4.35,4.23,4.54,4.54,4.15};
    public static double[] vdWKhi0 = {12.382,12.0,12.382,14.23,14.23,14.034,14.034,14.034,14.034,13.843,
            13.843,13.843,13.843,13.483,13.483,13.483,13.483,14.444,12.0,12.0,12.0,12.0,13.861,12.0,
            12.0,12.0,12.0,12.0,12.0,12.0,12.0,12.0,12.0,12.0,12.0,12.0,12.0,14.034,12.0,12.0,12.0,
            12.0,12.0,12.0,12.0,12.0,12.0,12.0,12.0,12.0,12.0,12.0,12.0,12.0,12.0,12.0,12.0,12.0};
    public static double[] vdWD0= {0.0152,0.0001,0.0152,0.095,0.095,0.0951,0.0951,0.0951,0.0951,0.0774,
            0.0774,0.0774,0.0774,0.0957,0.0957,0.0957,0.0957,0.0725,0.31,0.31,0.32,0.344,0.2833,0.4,
            0.4,0.41,0.43,0.37,0.55,0.55,0.55,0.57,0.51,0.5,0.05,0.055,0.055,0.1356,0.3016,0.25,
            0.1984,0.1984,0.0152,0.055,0.344,0.31,0.31,0.4,0.4,0.41,0.43,0.55,0.55,0.55,0.57,0.055,
            0.055,0.32};
    //# torsion parameters: barrier V, periodicity N, phase Psi (degrees and radians)
    public static  double  Tors33V = 2.0f;
    public static  int     Tors33N = 3;
    public static  double  Tors33Psi = 180.0f;
    /**
     * Each phase is given in degrees and in radians; DreidingEqn.Torsion reads only the radian
     * values.
     */
    public static  double  Tors33Psi_rad = 3.141592653589793D;
    public static  double  Tors23V = 1.0f;
    public static  int     Tors23N = 6;
    public static  double  Tors23Psi = 0;
    public static  double  Tors23Psi_rad = 0;
    //# 2,2
    public static  double  Tors22V = 45;
    public static  int     Tors22N = 2;
    public static  double  Tors22Psi = 180.0f;
    public static  double  Tors22Psi_rad = 3.141592653589793D;
    //# 2,2 resonance
    public static  double  Tors22resV = 25.0f;
    public static  int     Tors22resN = 2;
    public static  double  Tors22resPsi = 180.0f;
    public static  double  Tors22resPsi_rad = 3.141592653589793D;
    //# 2,2 single
    public static  double  Tors22sinV= 5.0f;
    public static  int     Tors22sinN= 2;
    public static  double  Tors22sinPsi= 180.0f;
    public static  double  Tors22sinPsi_rad = 3.141592653589793D;
    //# 2,2 single between aromatic atoms
    public static  double  Tors22sinArV = 10.0f;
    public static  int     Tors22sinArN = 2;
    public static  double  Tors22sinArPsi = 180.0f;
    public static  double  Tors22sinArPsi_rad = 3.141592653589793D;  
    // 1,1
    public static  double  Tors11V = 0.0f;
    public static  int     Tors11N = 0;
    public static  double  Tors11Psi = 0.0f;
    public static  double  Tors11Psi_rad = 0.0f;
    //# OCOL
    public static  double  Tors3O3OV = 2.0f ;
    public static  int     Tors3O3ON = 2;
    public static  double  Tors3O3OPsi = 90.0f;
    public static  double  Tors3O3OPsi_rad = 1.5707963267948966D;
    //# 3,2 and 2,3
    public static  double Tors3O2V = 2.0f;
    public static  int    Tors3O2N = 2;
    public static  double Tors3O2Psi = 180.0f;
    public static  double Tors3O2Psi_rad = 3.141592653589793D ;
    //# 3,2 and 2,3
    public static  double  Tors332V = 1.0f;
    public static  int     Tors332N = 3;
    public static  double  Tors332Psi = 180.0f;
    public static  double  Tors332Psi_rad = 3.141592653589793D;
    //# multiply default V         
    public static  double  defaultscale= 0.300;
    public static  double  defaultAngleScale = 0.100;
    public static double  bond_delta = 0.010;
    /**
     * Constant for order code 2; DreidingEqn.Bond scales it by order/2.
     */
    public static double  bond_K = 700.000f;
    public static double  bond_D = 70.000f;
    public static double  angle_K = 100.000f;
    public static double  invK = 40.0f ;
    public static double  invPsi0 = 0.000f ;
    public static double  invC = 59.9935 ;
    public static double invCPsi0 = 54.740;
    public static double  invCcosPsi0 = 0.5772877; 

    //# hydrogen bond parameters
    public static double HydDhb = 9.5000f;
    public static double HydRhb = 2.75f;

    // number of neighbours with atomic number a
    public static  int NeighAt (int[] Neighbours, int[]Anum, int a)
    {
        // Counts neighbours whose atomic number is a; for a water hydrogen, a count with a = 8
        // gives 1.
        int b =0;
        int n  =   Neighbours.length;
        for(int j  =   0;j<n; ++j) if (Anum[Neighbours[j]] == a)  ++b;
        return b;
    }
    
    /**
     * Exactly two double bonds give 1. Otherwise the first triple (6), double (4) or aromatic (3)
     * code in the list decides, returning 1, 2 or 4, and a list with none of these, or an empty
     * list, gives 3. For example, {2,4,2} gives 2 and {3,4} gives 4.
     */
    public static int GetHybr (int[] Border)
    {   
        if (Border.length == 2 && Border[0]==4 && Border[1]    ==4)
            return 1;
	
	int b  =    3;    //SP3
	int n  =    Border.length;
	for(int j  =    0; j<n; ++j) {
	    if (Border[j] == 6 ) {    //Triple
		b  =    1;
		return b;
	    }else if (Border[j] == 4) {    //Double
		b  =    2;
		return b;
	    } else if (Border[j] == 3) {    //aromatic
		b  =    4;
		return b;
	    }
	}

	return b;
    }
    
    
    /**
     * Chooses the high-coordination type at2 once the neighbour count reaches lignum; silicon with
     * 5 neighbours becomes a_Si_non, and with 4 it stays a_Si3.
     */
    public static int setAtTyp (int at1, int at2, int n, int lignum)
    {
	if (n >= lignum) {
	    return at2;
	} else {
	    return at1;
	}
    }
    
    /**
     * Atomic numbers without a case, and cases where no test matches, keep a_default.
     */
    public static int GetType(int[] Anum, int[][]Ctab, int[][]Bolist,  int j)
    {
	int DreidingType  =    DreidingParms.a_default;
	int AtomicNumber  =    Anum[j];
	int[] Neighbours  =    Ctab[j];
	int[] Border  =    Bolist[j];

	switch(AtomicNumber) {

	    case 1:
		DreidingType  =    DreidingParms.a_H__;
		// Tests run in order, and a later match overrides an earlier one.
		if (NeighAt(Neighbours,Anum,5) == 2) DreidingType  =    DreidingParms.a_H__b;    //bridging H
		if (NeighAt(Neighbours,Anum,7) == 1) DreidingType  =    DreidingParms.a_H_HB;    //N-H
		if (NeighAt(Neighbours,Anum,8) == 1) DreidingType  =    DreidingParms.a_H_HB;    //O-H
		if (NeighAt(Neighbours,Anum,9) == 1) DreidingType  =    DreidingParms.a_H_HB;    //F-H
		if (NeighAt(Neighbours,Anum,16) == 1) DreidingType  =    DreidingParms.a_H_HB;    //S-H
		if (NeighAt(Neighbours,Anum,17) == 1) DreidingType  =    DreidingParms.a_H_HB;    //Cl-H 

	    break;
         
	    case 3:
		DreidingType = a_Li__;
	    break;

	    case 5:
		//# B
		if (GetHybr(Border) == 3) {
		    DreidingType = a_B_3;
		}
		if (GetHybr(Border) == 2) {
		    DreidingType = a_B_2;
		}
		if (GetHybr(Border)   ==  4) {
		    DreidingType = a_B_2;
		}
	    break;

	    case 6:
		DreidingType  =    DreidingParms.a_C_3;
		// sp3 carbon is typed by its explicit neighbour count: three neighbours give C_31 and none
		// gives C_34.
		if (GetHybr(Border) == 3) {
		    if (Neighbours.length == 4) {
                        DreidingType = a_C_3;
		    }
		    if(Neighbours.length   ==  3 ) {
                        DreidingType = a_C_31;
		    }
		    if (Neighbours.length   ==  2) {
                        DreidingType = a_C_32;
		    }
		    if(Neighbours.length   ==  1) {
                        DreidingType = a_C_33;
		    }
		    if (Neighbours.length   ==  0) {
                        DreidingType = a_C_34;
		    }
                }
		if (GetHybr(Border) == 2) {
		    DreidingType  =    DreidingParms.a_C_2;
		}
		
		if (GetHybr(Border) == 4) {
		    //# aromatic atom
		    DreidingType  =    DreidingParms.a_C_R;
		    //# 2 valence C
		    if (Neighbours.length==2) {
                        DreidingType  =    DreidingParms.a_C_R1;
		    }
		}
		if (GetHybr(Border) == 1) {
		    DreidingType  =    DreidingParms.a_C_1;
		}
	    break;

	    case 7:
		if (GetHybr(Border)   ==  3) {// sp2 if a neighbour is unsaturated
		    DreidingType  =    DreidingParms.a_N_3;
		    // Only nitrogen with fewer than four neighbours can become N_2, when any neighbour's
		    // own bond orders give code 2 or 4.
		    if (Neighbours.length<4) {
                        for (int jj  =    0; jj< Neighbours.length; ++jj ) {
			    if (GetHybr(Bolist[Neighbours[jj]]) == 2) DreidingType  =    DreidingParms.a_N_2;
			    if (GetHybr(Bolist[Neighbours[jj]])   ==  4) DreidingType  =    DreidingParms.a_N_2;
                        }
		    }
		}
		if (GetHybr(Border) == 2) {
		    DreidingType  =    DreidingParms.a_N_2;
		}
		if (GetHybr(Border)   ==  4) {
		    //# aromatic atom
		    DreidingType  =    DreidingParms.a_N_R;
		}
		if (GetHybr(Border) == 1) {
		    DreidingType  =    DreidingParms.a_N_1;
		} 
	    break;

	    case 8:
		if (GetHybr(Border)   ==  3) {// sp2 if a neighbour is unsaturated
		    DreidingType  =    DreidingParms.a_O_3;
		    // Same rule for oxygen, limited to fewer than three neighbours.
		    if (Neighbours.length<3) {
		       for (int jj  =    0; jj< Neighbours.length; ++jj ) {
			   if (GetHybr(Bolist[Neighbours[jj]]) == 2) DreidingType  =    DreidingParms.a_O_2;
			   if (GetHybr(Bolist[Neighbours[jj]])   ==  4) DreidingType  =    DreidingParms.a_O_2;
			}
                    }
		}
		if (GetHybr(Border) == 2) {
		    DreidingType  =    DreidingParms.a_O_2    ;
		}
		if (GetHybr(Border)   ==  4) {
		    //    aromatic atom
		    DreidingType  =    DreidingParms.a_O_R;
		}

		if (GetHybr(Border) == 1) {
		    DreidingType  =    DreidingParms.a_O_1;
		} 
	    break;

	    case 9:
		DreidingType = a_F__;
	    break;

	    case 11:
		DreidingType = a_Na_;
	    break;

	    case 13:
                DreidingType = setAtTyp(a_Al3, a_Al_non, Neighbours.length, 5);
	    break;

	    case 14:
                DreidingType = setAtTyp(a_Si3, a_Si_non, Neighbours.length, 5);
	    break;

	    case 15:
                DreidingType = setAtTyp(a_P_3, a_P_non , Neighbours.length, 5);
	    break;

	    case 16:
                DreidingType = setAtTyp(a_S_3, a_S_non , Neighbours.length, 5);
	    break;

	    case 17:
		DreidingType = a_Cl_;
	    break;

	    case 20:
		DreidingType = a_Ca_;
	    break;

	    case 26:
		DreidingType = setAtTyp(a_Fe_, a_Fe_non, Neighbours.length, 4);
	    break;

	    case 30:
		DreidingType = setAtTyp(a_Zn_, a_Zn_non, Neighbours.length, 4);
	    break;

	    case 31:
                DreidingType = setAtTyp(a_Ga3, a_Ga_non, Neighbours.length, 5);
	    break;

	    case 32:
                DreidingType = setAtTyp(a_Ge3, a_Ge_non, Neighbours.length, 5);
	    break;

	    case 33:
                DreidingType = setAtTyp(a_As3, a_As_non, Neighbours.length, 5);
	    break;
	    
            case 34:
                DreidingType = setAtTyp(a_Se3, a_Se_non, Neighbours.length, 5);
            break;
	       
	    case 35:
                DreidingType = a_Br_;
	    break;
	      
            case 49:
                DreidingType = setAtTyp(a_In3 , a_In_non , Neighbours.length, 5);
            break;
	    
            case 50:
                DreidingType = setAtTyp(a_Sn3 , a_Sn_non , Neighbours.length, 4);
	    break;
	    
	    case 51:
                DreidingType = setAtTyp(a_Sb3 , a_Sb_non , Neighbours.length, 4);
	    break;
	    
            case 52:
                DreidingType = setAtTyp(a_Te3 , a_Te_non , Neighbours.length, 4);
	    break;
	    
            case 53:
                DreidingType = a_I__;
	    break;
	}
	   
	return DreidingType;
    }
    
  
    /**
     * Types each atom in index order; the result has one entry per atomic number.
     */
    public static int[] GetTypes(int[] Anum, int[][]Ctab, int[][]Bolist)
    {
	int n = Anum.length;
	int[] AtomTypes = new int[n];
	for(int j  =    0; j<n; ++j){ 
	    AtomTypes[j]  =    GetType(Anum,Ctab,Bolist,j);
	}
        return AtomTypes ;
    }



      
// prints the parameter table
    public static void PrintParams()
    {
        // Prints index, name, bond radius, angle in degrees, vdW radius and well depth for indices
        // below MaxAtomType, one line each, passing the fields through clip0.
        DecimalFormat myFormatter = new DecimalFormat("000.000");
        DecimalFormat myFormatter2 = new DecimalFormat("0.000");
        System.out.println("  No   |Type| Bond | Angle |vdWr0|vdwD0|");
        System.out.println("------------------------------------------------");
        for(int i=0; i<MaxAtomType;i++)
            System.out.println(clip0(myFormatter.format((double) i))+
                    "|"+Type[i]+((Type[i].length()==3)?" |": "|")+
                                              clip0(myFormatter2.format(BondRadius[i]))+((clip0(myFormatter2.format(BondRadius[i]))).length()==5?" |": "|")+
                                              clip0(myFormatter2.format(Angle[i]))+((clip0(myFormatter2.format(Angle[i]))).length()==6?" |": "|")+
                                              clip0(myFormatter2.format(vdWR0[i]))+((clip0(myFormatter2.format(vdWR0[i]))).length()==6?" |": "|")+
                                              clip0(myFormatter2.format(vdWD0[i]))+"| ");

    }

	// replaces leading zeros and trailing decimal zeros with spaces
    public static String clip0(String s)
    {
        // Example: "001.500" becomes "  1.5  " and "000.000" becomes "  0    "; the zero right
        // before the dot stays, and a dot followed only by zeros is blanked as well. The string
        // length never changes.
        if(s.length()>0)
        {
                char[] c = s.toCharArray();
                boolean flag=true;
                int i=0;
                // clip before dot
                while(flag)
                {
                    	if(i>=c.length) { flag=false; continue; }
                    	if(c[i]=='0')
                           {
                                // A zero directly before the dot is kept, so at least one digit
                                // remains in front of it.
                                if(i<c.length-1 && c[i+1]!='.') c[i]=' ';
                            }
                        else  flag=false;
                        i++;
                }
                
                // clip after dot
                boolean hasdot=false;
                for(i=0;(i<c.length) && !hasdot;i++)  hasdot|=(c[i]=='.');
                if(hasdot)
                {
                   i=c.length-1;
                   flag=true;
                   
                   while(flag)
                   {
                    // The scan stops at index 0 without examining it.
                    if(i<=0) flag=false;
                    else if(c[i]=='0') c[i]=' ';
                    else 
                    {
                        if(c[i]=='.') c[i]=' ';
                        flag=false;
                    }
                       i--;
                   }
               }
                return String.valueOf(c);
          }
          else return s;
     }
    }


// acos with the argument clamped into [-1,1]
static public double Mathacos(double x){
  // Rounding can push a dot product of unit vectors slightly outside [-1,1], where Math.acos
  // returns NaN.
  x = Math.max( -1, Math.min( 1, x));
  return Math.acos(x);
}




}
