/*
 * Reads molecules from InChI text by converting each InChI record to SDF with the Inchi converter,
 * then parsing that SDF with the "MolImport" module. readMol scans the stream for an "InChI=" line
 * and the "AuxInfo=" line that follows it. When no AuxInfo line comes before the next InChI line
 * or the end of input, createAuxInfo runs the converter in InChI2Struct mode to produce one. The
 * two lines are written to a temporary file and converted with OutputSDF, and the SDF is read into
 * the caller's molecule. A non-empty problem file from either run becomes a MolFormatException
 * carrying its text, and the temporary file fields are replaced each time createTempFiles runs.
 */
package beldetia.marvin.modules;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolImportIface;
import beldetia.struc.Molecule;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class InchiImport implements MolImportIface {
	/**
	 * Flag prefix for the converter: "/" where the file separator starts with a backslash, "-"
	 * elsewhere.
	 */
	private static final String FSEP = System.getProperty("file.separator"). startsWith("\\") ? "/" : "-"; //is it win if yes use "/" characters

	private static String tempFileName = "temp_java_inchi";

	private File tempFileInchi;
	private File tempFileSDF;
	private File tempFileLog;
	private File tempFilePrb;

	private MolInputStream istream;
	private Vector options;

	/**
	 * The opts argument is not read; options starts as an empty list on each initialisation.
	 */
	public void initMolImport(MolInputStream mis, String opts) {
		istream = mis;
		options = new Vector();
		options.clear();
	}

	/*
	 * Create <b>Aux<b> information of the InChi string.
	 */
	private String createAuxInfo(String inchi)
		throws IOException {
		// Runs the converter in InChI2Struct mode on the given InChI text and returns the first
		// line of its output that starts with "AuxInfo=".
		createTempFiles(inchi);

		String[] args = new String[5];
		args[0] = tempFileInchi.getCanonicalPath();
		args[1] = tempFileSDF.getCanonicalPath();
		args[2] = tempFileLog.getCanonicalPath();
		args[3] = tempFilePrb.getCanonicalPath();
		args[4] = FSEP + "InChI2Struct";

		Inchi.main(args);

		// report error
		if (0L != tempFilePrb.length()) {
			BufferedInputStream input =
				new BufferedInputStream(new FileInputStream(tempFilePrb));
			String errorText = "Error in InChI format:\n";
			byte[] errorBuffer = new byte[50];
			int size;

			while ((size = input.read(errorBuffer, 0, 50)) != -1) {
				errorText += new String(errorBuffer, 0, size);
			}

			input.close();
			throw new MolFormatException(errorText);
		} else {
			String line = "";
			DataInputStream reader =
				new DataInputStream(new FileInputStream(tempFileSDF));

			// line starts as "", so the loop runs at least once; it stops at an "AuxInfo=" line or
			// at end of file, where readLine gives null.
			while ((line != null) && !line.startsWith("AuxInfo=")) {
				line = reader.readLine();
			}

			reader.close();

			// null means the converter output had no AuxInfo line at all.
			if (line == null) {
				throw new MolFormatException(
					"Can not generate AuxInfo for InChI");
			} else { // line is not null
				return line;
			}
		}
	}

	/**
	 * Clean up custom temporary files.
	 */
	private void removeTempFiles() {
		// Deletes whichever files the fields currently point at, meaning those from the latest
		// createTempFiles call.
		tempFileInchi.delete();
		tempFileLog.delete();
		tempFileSDF.delete();
		tempFilePrb.delete();
	}

	/**
	 * Create custom temporary files.
	 */
	private void createTempFiles(String input)
		throws IOException {
		tempFileInchi = File.createTempFile(tempFileName, "in");
		tempFileSDF = File.createTempFile(tempFileName, "sdf");
		tempFileLog = File.createTempFile(tempFileName, "log");
		tempFilePrb = File.createTempFile(tempFileName, "prb");

		tempFileInchi.deleteOnExit();
		tempFileSDF.deleteOnExit();
		tempFileLog.deleteOnExit();
		tempFilePrb.deleteOnExit();

		// The input text is written with the platform default charset, and the stream is closed
		// before the converter reads the file.
		BufferedOutputStream bufferedOutputStream =
			new BufferedOutputStream(new FileOutputStream(tempFileInchi));
		bufferedOutputStream.write(input.getBytes(), 0,
			input.getBytes().length);
		bufferedOutputStream.close();
	}

	public boolean readMol(Molecule mol)
		throws IOException {
		// skip to the next InChI line
		String inchiLine = null;
		boolean readMore = true;

		// Discards lines until one starts with "InChI="; once readMore turns false, the loop stops
		// before reading another line.
		while (readMore && (inchiLine = istream.readLine()) != null) {
			readMore = !inchiLine.startsWith("InChI=");
		}

		// Reaching the end of input without an InChI line means there are no more molecules.
		if (null == inchiLine) {
			return false;
		}

		String auxLine = null;
		readMore = true;

		// look for the AuxInfo line belonging to this InChI
		while (readMore && (auxLine = istream.readLine()) != null) {
			readMore = !auxLine.startsWith("AuxInfo=") &&
					!auxLine.startsWith("InChI=");
		}

		// An InChI line found before any AuxInfo line belongs to the next record, so it is pushed
		// back for the next readMol call; for example, "InChI=A" then "InChI=B" leaves B unread
		// and generates AuxInfo for A.
		if (null == auxLine || auxLine.startsWith("InChI=")) {
			if (auxLine != null) {
				istream.putBackLine();
			}

			auxLine = createAuxInfo(inchiLine + "\n");
		}

		// The converter input is the InChI line followed by its AuxInfo line, each ending in a
		// newline.
		createTempFiles(inchiLine + "\n" + auxLine + "\n");

		// The array has 7 + options.size() slots: four file paths, then three fixed flags.
		int argsNum = 3 + options.size();
		String[] args = new String[4 + argsNum];
		args[0] = tempFileInchi.getCanonicalPath();
		args[1] = tempFileSDF.getCanonicalPath();
		args[2] = tempFileLog.getCanonicalPath();
		args[3] = tempFilePrb.getCanonicalPath();
		args[4] = FSEP + "OutputSDF";
		args[5] = FSEP + "STDIO";
		args[6] = FSEP + "WarnOnEmptyStructure";

		for (int i = 0; i < options.size(); i++) {
			args[i + 6] = FSEP + (String) options.elementAt(i);
		}

		Inchi.main(args);

		// report error
		if (0L != tempFilePrb.length()) {
			BufferedInputStream input =
				new BufferedInputStream(new FileInputStream(tempFilePrb));
			String errorText = "Error in InChI format:\n";
			byte[] errorBuffer = new byte[50];
			int size;

			while ((size = input.read(errorBuffer, 0, 50)) != -1) {
				errorText += new String(errorBuffer, 0, size);
			}

			input.close();

			removeTempFiles();
			throw new MolFormatException(errorText);
		}

		// A clean problem file with an empty SDF still means nothing was produced, so it is
		// reported as an empty molecule.
		if ((0 == tempFileSDF.length())) {
			removeTempFiles();
			throw new MolFormatException("Empty InChI molecule.");
		}

		FileInputStream sdfInput = new FileInputStream(tempFileSDF);
		try {
			MolInputStream outputStream =
				new MolInputStream(sdfInput, "sdf");

			// The SDF is parsed by the importer module loaded under the name "MolImport", which
			// fills the caller's molecule.
			MolImportIface importer =
				(MolImportIface) MarvinModule.load("MolImport", null);
			importer.initMolImport(outputStream, null);
			importer.readMol(mol);
			// Marks the molecule as coming from InChI rather than from the intermediate SDF.
			mol.setInputFormat("inchi");
		} finally {
			// The file stream is closed even if parsing fails.
			sdfInput.close();
		}

		removeTempFiles();

		return true;
	}

	public Molecule createMol() {
		return new Molecule();
	}

	/**
	 * Skipping is not supported; skipMol and skipToNext likewise always report false.
	 */
	public boolean isSkippingSupported() {
		return false;
	}

	public boolean skipMol() {
		return false;
	}

	public boolean skipToNext() {
		return false;
	}
}
