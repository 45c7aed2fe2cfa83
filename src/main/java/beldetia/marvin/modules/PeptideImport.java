package beldetia.marvin.modules;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MolImportIface;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Imports peptide sequences given in one-letter or three-letter amino acid
 * notation.
 */
public class PeptideImport implements MolImportIface {

    private MolInputStream istream;
    private boolean isOneLetter;

    public final static String ONE_LETTER_NAME = "1";
    public final static String THREE_LETTER_NAME = "3";

    public PeptideImport() {
    
    }
    
    public void initMolImport(MolInputStream is, String options) 
        throws IOException {
    
    istream = is;        
    //the field determines whether one-letter or three-letter peptides are read
    isOneLetter = true;
    
    // An explicit "3" option takes precedence; otherwise the stream's format name decides, and
    // one-letter is the default.
    if (options != null &&
        options.length()>0 &&
        THREE_LETTER_NAME.equals(options.substring(0, 1)) ) {
        isOneLetter = false;
    } else {
        if (istream.getFormat().equals("peptide:3")) {
            isOneLetter = false;
        }
    }
    
    }

    
    /**
     * Initializes the object <code>m</code> with the structure read from the
     * current stream.
     *
     * @param m An initialized <code>Molecule</code> object.
     *
     * @return true if the content of <code>m</code> is valid and
     *         false otherwise.
     *
     * @throws IOException if an input failure occurred.
     */
    public boolean readMol(Molecule m) throws IOException {
        
        String abbrev = isOneLetter ? ONE_LETTER_NAME : THREE_LETTER_NAME;

        long start = istream.getFilePointer();
        m.setStartPosition(start);
	// The format name recorded on the molecule lets PeptideExport recognise it by its "peptide"
	// prefix.
	m.clearForImport("peptide:" + abbrev);

	String line = istream.readLine();
        // An empty line and end of input both count as not a peptide; only a non-null wrong line
        // raises an error.
        boolean isCorrectFormat = line != null && !line.equals(""); 
        
        if (isCorrectFormat) {
            if (isOneLetter) {
                isCorrectFormat = MFileFormatUtil.canBe1LetterPeptide(line);
            } else { 
                isCorrectFormat = MFileFormatUtil.canBe3LetterPeptide(line);
            }
        }                
        
        
        if (!isCorrectFormat && line != null && line.length() > 0) {
            int maxReportLength = 50;
            
            // Long lines are cut to 50 characters plus "..." to keep the error message short.
            if (line.length() > maxReportLength) {
                line = line.substring(0, maxReportLength) + "...";
            }
            
            throw new MolFormatException ("Incorrect peptide format: " + line +
                "\n Use " + 
                "all uppercase for one letter peptides and \"AlaTyrGly\"" +
                " format for three-letter notation.");
            

        }
        
        
        if (isCorrectFormat) {
            try	 {
                //cut off everything from the '{'
                int brInd = line.indexOf('{');
                if (brInd > -1) {
                    line = line.substring(0, brInd);
                }
                        
                Molecule mol = new Molecule();                
                PeptideReader.convert(mol, line, isOneLetter);
                
                m.fuse(mol);
                m.clean(2, "");
            } catch (Exception e) {
                e.printStackTrace();
                // Any parse failure is reported as a format error carrying the (possibly cut)
                // line.
                throw new MolFormatException (line + " : error in molecule file");
            }
        }
        // The end position is set even when the method returns false at end of input.
        m.setEndPosition(istream.getFilePointer());

        return isCorrectFormat;
    }
    

    /**
     * Determines if this <code>MolImportIface</code> implementation supports
     * mol skipping.
     *
     * @return true if mol skipping is supported otherwise false.
     */
    public boolean isSkippingSupported() {
        return false;
    }

    /**
     * Skipping the current mol is not supported.
     *
     * @return always false.
     */
    public boolean skipMol() {
        return false;
    }

    /**
     * Skipping to the next molecule is not supported.
     *
     * @return always false.
     */
    public boolean skipToNext() {
        return false;
    }


    /**
     * Creates a new <code>Molecule</code> object.
     *
     * @return the molecule object.
     */
    public Molecule createMol() {
        return new Molecule();
    }


}
