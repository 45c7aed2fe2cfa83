package beldetia.marvin.modules;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MolImportIface;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Import for XYZ coordinate files. Each molecule consists of:<ul>
 *   <li>atom count line
 *   <li>molecule name line: compound name, optionally followed by TAB and a comment
 *   <li>coordinate lines, one per atom
 * </ul>
 * Each coordinate line consists of the atomic symbol and
 * the three space delimited coordinates.
 * Lines starting with '#' before the atom count line are skipped.
 */
public class XyzImport implements MolImportIface {
	protected MolInputStream istream;
	
	protected BondsFromCoords bondsFromCoords;
	
	private String currentLine;
	private int currentColumn;
	private int lineCount;
	
	/**
     * Initializes XYZ file import.
     *
     * @param is input stream
     * @param opts options for the bond calculation
     */
    public void initMolImport(MolInputStream is, String opts) throws IOException {
		istream = is;
		
		bondsFromCoords = new BondsFromCoords();
		bondsFromCoords.initParser();
		if (opts != null) {
			// parseOption returns the index after what it consumed; when it consumes nothing the
			// loop steps one character on, so it always terminates.
			for (int i = 0; i < opts.length();) {
				char c = opts.charAt(i);
				int l = bondsFromCoords.parseOption(opts, i);
				if (l != i) {
					i = l;
				} else {
					i++;
				}
			}
		}
	}

    /**
     * Reads an XYZ file and loads its content into the molecule.
     *
     * @param m a molecule object
     */
    public boolean readMol(Molecule m) throws IOException {
    	try {
			m.setStartPosition(istream.getFilePointer());
			String line;
			
			// Lines starting with '#' are skipped. An empty line also ends the skip, and end of
			// input before any other line means there are no more molecules.
			while (true) {
				line = readLine();
				if (line == null) return  false;
				line = line.trim();
				if (line.length() == 0 || line.charAt(0) != '#') {
					break;
				}
			}
			
			int count = -1;
			String title = "";
			// A blank line where the atom count should be ends reading with false instead of an
			// error, so trailing blank lines are accepted.
			if (line.length() > 0) {
				// Parses from currentLine at column 0 as set by readLine, not from the trimmed
				// local copy; leading whitespace is skipped by readws.
				count = readInteger();
				if (count < 0) {
					throw new MolFormatException("Atom count is negative: " + count);
				}
				
				line = readLine();
				if (line == null) {
					throw new MolFormatException("Cannot read molecule name line in XYZ file");
				}
				// The title is the text before the first TAB, trimmed; without a TAB the whole
				// line is used.
				int j = line.indexOf('\t');
				if (j < 0) j = line.length();
				title = line.substring(0, j).trim();
				// Reads ahead to the first coordinate line; null here means the molecule has no
				// atom lines.
				line = readLine();
			} else {
				return false;
			}
			
			m.clearForImport("xyz");
			m.setName(title);
			m.setDim(3);
			
			int i = 0;
			String[] sym = new String[1];
			// Each pass reads one atom from the current line. The symbol comes first, then exactly
			// three coordinates on the same line.
			while (line != null) {
				// Gives 0 when the symbol is not recognized; the atom is still created with that
				// number.
				int atno = readAtno(sym);
				double x = readCoordinate(), y = readCoordinate(), z = readCoordinate();
				MolAtom atom = m.reuseAtom(atno, i);
				atom.setForSpecIsotopeSymbol(sym[0]);
				atom.setXYZ(x, y, z);
				// After the count-th atom no further line is read, so the next molecule's count
				// line stays unconsumed. With count 3 this happens when i is 2.
				if (i >= count - 1 && count >= 0) {
					line = null;
				} else {
					line = readLine();
				}
				i++;
			}
			// Fewer atom lines than the stated count, because input ended early, is reported as
			// truncation.
			if (count >= 0 && count != i) {
				throw new MolFormatException(lineCount + ": file truncated, only " + i + " atoms be read from " + count);
			}
			m.endReuse(i);
			m.setEndPosition(istream.getFilePointer());
			// Bonds are derived only after every coordinate is set.
			bondsFromCoords.calc(m);
			return true;
		} catch (NumberFormatException ex) {
			throw new MolFormatException(lineCount + ": error in line");
		}
    }

	/** Allocates a new molecule object. */
    public Molecule createMol() {
        return new Molecule();
    }

    public boolean isSkippingSupported() {
        return false;
    }

    /**
     * Skipping is not supported.
     *
     * @return always <code>false</code>
     */
    public boolean skipMol() {
        return false;
    }

    /**
     * Searching the next molecule is not supported.
     *
     * @return always <code>false</code>
     */
    public boolean skipToNext() {
        return false;
    }

	/** Locates the next word, starting from the current column. */
	protected void readws() {
    	// Word separators are space, TAB, CR and LF. With no word left, the column ends at the
    	// line length, so callers see an empty word.
    	int col;
		String line = currentLine;
		for (col = currentColumn; col < line.length(); col++) {
						char ch = line.charAt(col);
			if (ch != ' ' && ch != '\t' && ch != '\r' && ch != '\n') {
				currentColumn = col;
				return;
			}
		}
		currentColumn = col;
    }
    
    /** Finds the end of the word starting at the current column. */
    protected int findWordEnd() {
    	int col;
		String line = currentLine;
		for (col = currentColumn; col < line.length(); col++) {
						char ch = line.charAt(col);
			if (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n') {
				break;
			}
		}
		return col;
    }
    
    /** Reads an atomic symbol. */
    private int readAtno(String[] sym) {
    	readws();
		final String line = currentLine;
		final int word1 = currentColumn, word1end = findWordEnd();
		if (word1 < word1end) {
			// Only the first letter is upper-cased here; the second character keeps its case.
			String s = line.substring(word1, word1 + 1).toUpperCase();
			final String first = s;
			int word1end2 = word1end > word1 + 2 ? word1 + 2 : word1end;
			s += line.substring(word1 + 1, word1end2);
			int atno = MolAtom.numOf(s);
			sym[0] = s;
			if (atno == 0) {
				sym[0] = s = first + line.substring(word1 + 1, word1end).toLowerCase();
				atno = MolAtom.numOf(s);
			}
			// The single-letter fallback applies only when the word has at least two characters.
			if (atno == 0 && word1end2 == word1 + 2) {
				sym[0] = s = first;
				atno = MolAtom.numOf(s);
			}
			currentColumn = word1end;
			return atno;
		} else {
			sym[0] = null;
			return 0;
		}
    }

    /**
     * Reads an integer from the current line.
     */
    protected int readInteger() throws IOException {
    	readws();
		int word1 = currentColumn, word1end = findWordEnd();
		if (word1 < word1end) {
			try {
				String s = currentLine.substring(word1, word1end);
				currentColumn = word1end;
				return Integer.valueOf(s).intValue();
			} catch (NumberFormatException ex) {
				throw new MolFormatException("line " + lineCount + ": cannot read an integer");
			}
		} else {
			throw new MolFormatException("line " + lineCount + ": integer missing");
		}
    }
    
    /**
     * Reads one coordinate from the current line.
     */
    protected double readCoordinate() throws IOException {
    	return readCoordinate(false);
    }
    
    /**
     * Reads one coordinate from the current line, reads a new line if needed
     * and the <code>readLineIfMissing</code> parameter is true.
     */
    protected double readCoordinate(boolean readLineIfMissing) throws IOException {
    	readws();
		int word1 = currentColumn, word1end = findWordEnd();
		if (word1 < word1end) {
			try {
				String s = currentLine.substring(word1, word1end);
				currentColumn = word1end;
				return Double.valueOf(s).doubleValue();
			} catch (NumberFormatException ex) {
				throw new MolFormatException("line " + lineCount + ": cannot read a coordinate");
			}
		} else if (readLineIfMissing && readLine() != null) {
			return readCoordinate(false);
		} else {
			throw new MolFormatException("line " + lineCount + ": coordinate missing");
		}
    }
	
	/** Reads one line of input. */
	protected String readLine() throws IOException {
		// The line counter advances even when end of input is reached.
		lineCount++;
		currentColumn = 0;
		return currentLine = istream.readLine();
	}
}
