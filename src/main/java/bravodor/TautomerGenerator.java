package bravodor;

import beldetia.struc.Molecule;

import java.util.Enumeration;

/**
 * Tautomer Generator interface. Classes implementing this provide
 * a {@link #getCanonicalTautomer()} method returning the canonical Tautomer.
 */
public interface TautomerGenerator {
    
    /**
     * Number of tautomers produced by the last generate call.
     */
    public int getTautomerCount();
    
    public int getMaxTautomers();
    
    /**
     * Upper limit on how many tautomers generate produces.
     */
    public void setMaxTautomers(int max);
    
    /**
     * Args:
     *  mol - in: Molecule for which the Tautomers need to be generated
     *        
     * Return: 
     *  The number of the generated Tautomers
     * 
     */
    public int generate(Molecule mol);
    
    /**
     * Lets callers iterate over the tautomers from the last generation.
     */
    public Enumeration<Molecule> tautomers();
    
    /** 
     * Output the canonical Tautomer of the last generation.
     * 
     * @return molecule with the canonical Tautomer
     *  
     */
    public Molecule getCanonicalTautomer();
}
