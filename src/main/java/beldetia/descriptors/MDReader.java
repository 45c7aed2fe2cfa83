package beldetia.descriptors;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads descriptor sets from a text file, one compound a line: its id, unless ids are generated,
 * then the values of each descriptor of the set in order, separated by spaces, tabs, commas or
 * semicolons. Blank lines and lines starting with '#' are skipped.
 */
public class MDReader {
    private final File file;
    private BufferedReader reader;
    private MDSet set;
    private boolean generateId;
    private int count;
    private int lineNumber;

    public MDReader(File file) throws MDReaderException {
        this.file = file;
        reset();
    }

    /** The set that each record is read into; its descriptors say how to read the values. */
    public void setMDSet(MDSet set) {
        this.set = set;
    }

    public void setGenerateId(boolean generateId) {
        this.generateId = generateId;
    }

    /** Starts again from the first record. */
    public void reset() throws MDReaderException {
        try {
            if (reader != null) {
                reader.close();
            }
            reader = new BufferedReader(new FileReader(file));
        } catch (IOException e) {
            throw new MDReaderException("Cannot read descriptor file " + file + ": " + e.getMessage());
        }
        count = 0;
        lineNumber = 0;
    }

    /**
     * Reads the next record into the set given to {@link #setMDSet} and returns that set, or null
     * at the end of the file.
     */
    public Object next() throws MDReaderException {
        String line;
        try {
            do {
                line = reader.readLine();
                lineNumber++;
            } while (line != null && (line.trim().length() == 0 || line.trim().startsWith("#")));
        } catch (IOException e) {
            throw new MDReaderException("Cannot read descriptor file " + file + ": " + e.getMessage());
        }
        if (line == null) {
            return null;
        }
        String[] tokens = line.trim().split("[\\s,;]+");
        try {
            int from = 0;
            set.setId(generateId ? count + 1 : Integer.parseInt(tokens[from++]));
            MolecularDescriptor[] mds = set.getDescriptors();
            for (int i = 0; i < mds.length; i++) {
                from = mds[i].parse(tokens, from);
            }
        } catch (RuntimeException e) {
            throw new MDReaderException(file + " line " + lineNumber + ": not a descriptor record: " + line);
        }
        count++;
        return set;
    }
}
