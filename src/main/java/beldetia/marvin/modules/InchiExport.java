/*
 * Exports a molecule as an InChI string by running the Inchi converter through files rather than
 * in memory. convert writes the molecule as SDF into a temporary file and passes the four
 * temporary file paths, plus fixed and user flags, to Inchi.main. Any content in the problem file
 * is treated as failure; otherwise the result file is read back as text. Extra flags come from
 * parseOption, which collects them in options before convert runs. The four temporary file fields
 * are shared by createTempFiles, convert and removeTempFiles, and convert deletes the files once
 * the text is read or when it reports a failure.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.MolExportModule;
import beldetia.struc.Molecule;
import beldetia.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class InchiExport extends MolExportModule
{
	/**
	 * Extra converter flags collected by parseOption, stored without prefix; convert appends them
	 * after its three fixed flags.
	 */
	private Vector options = new Vector();

	// temp files
	private static String tempFileName = "temp_java_inchi";

	private File tempFileInchi;
	private File tempFileSDF;
	private File tempFileLog;
	private File tempFilePrb;

	/**
	 * Prefix for converter flags, not a path separator: "/" when the file separator starts with a
	 * backslash, "-" otherwise, so "NoLabels" becomes "/NoLabels" or "-NoLabels".
	 */
	private static final String FSEP = System.getProperty("file.separator"). startsWith("\\") ?
	"/" : "-"; //is it win if yes use "/" characters

	/**
	* Clean up custom temporary files.
	*/
	private void removeTempFiles()
	{
		// Relies on createTempFiles having set all four fields; File.delete just returns false for
		// a file already gone, so a second call after a failure does no harm.
		tempFileInchi.delete();
		tempFileLog.delete();
		tempFileSDF.delete();
		tempFilePrb.delete();
	}

	/**
	* Create custom temporary files.
	*/
	private void createTempFiles() throws IOException
	{
		tempFileInchi = File.createTempFile(tempFileName, "in");

		tempFileSDF = File.createTempFile(tempFileName, "sdf");

		tempFileLog = File.createTempFile(tempFileName, "log");

		tempFilePrb = File.createTempFile(tempFileName, "prb");

		// deleteOnExit is a backstop for files left behind if the JVM exits before removeTempFiles
		// runs.
		tempFileInchi.deleteOnExit();
		tempFileSDF.deleteOnExit();
		tempFileLog.deleteOnExit();
		tempFilePrb.deleteOnExit();
	}

	public Object convert(Molecule mol) throws MolExportException
	{
		String inchiString = "";

		// write input to temporary file
		try {
			createTempFiles();

			BufferedOutputStream bufferedOutputStream =
				new BufferedOutputStream(new FileOutputStream(tempFileSDF));

			// Writes the SDF text produced with the "sdf:-a" options, followed by a newline; the
			// stream is closed before the converter opens the file.
			bufferedOutputStream.write(mol.toFormat("sdf:-a").getBytes(), 0,
				mol.toFormat("sdf:-a").getBytes().length);
			bufferedOutputStream.write("\n".getBytes(), 0, "\n".getBytes().length);
			bufferedOutputStream.close();

			// The array has 7 + options.size() slots: four paths at 0 to 3, three fixed flags at 4
			// to 6, user flags from 7; with two options there are 9 slots and the last is at index
			// 8.
			int argsNum = 3 + options.size();
			String[] args = new String[4 + argsNum];
			args[0] = tempFileSDF.getCanonicalPath();
			args[1] = tempFileInchi.getCanonicalPath();
			args[2] = tempFileLog.getCanonicalPath();
			args[3] = tempFilePrb.getCanonicalPath();
			args[4] = FSEP + "NoLabels";
			args[5] = FSEP + "STDIO";
			args[6] =FSEP + "WarnOnEmptyStructure";

			for (int i = 0; i < options.size(); i++) {
				args[i + 7] = FSEP + (String)options.elementAt(i);
			}

			try {
				Inchi.main(args);
			}
			catch (IOException e) {
				MolExportException mex = new MolExportException(e.getMessage());
				removeTempFiles();
				throw mex;
			}
			catch (Exception e) {
				// delete temp files
				removeTempFiles();
				throw new MolExportException("CInChI or parameter error.");
			}


			// Failure is judged by the problem file: any non-empty content means failure, whatever
			// the result file holds.
			if (0L != tempFilePrb.length()) {
				//There was an error during the generation of InChI string.
				System.err.println("See error log:" + tempFilePrb.getAbsolutePath());
				removeTempFiles();
				throw new MolExportException("Could not export to InChi format.");
			}

			BufferedInputStream input = new BufferedInputStream(new FileInputStream(tempFileInchi));
			inchiString = "";
			byte[] buffer = new byte[50];
			int size;

			// Reads the whole result file in 50-byte chunks, each decoded with the platform
			// default charset.
			while ((size = input.read(buffer, 0, 50)) != -1) {
				inchiString += new String(buffer, 0, size);
			}

			input.close();

		} catch (MolExportException e) {
			// delete temp files
			removeTempFiles();
			throw e;
		} catch (IOException e) {
			// delete temp files
			removeTempFiles();
			throw new MolExportException("Error in temporary files: " + e.getMessage());
		}
		// Turns Windows line endings into "\n", so the returned string uses "\n" on every
		// platform.
		inchiString = StringUtil.replaceAll(inchiString, "\r\n", "\n");

		removeTempFiles();

		return inchiString;
	}

	/**
	 * The parent parser gets the first chance, and if it consumed characters its index is
	 * returned. Otherwise the token runs to the next space, comma, newline or tab; for example,
	 * "Key,X" at 0 gives "Key" and returns 3. Tokens equal to flags that convert sets itself,
	 * "SDF:" forms and CML are dropped, and the rest are stored. An empty token returns i+1 so the
	 * caller's loop advances.
	 */
	protected int parseOption(String opts, int i)
	{

		int ii = super.parseOption(opts, i);
		if (ii != i)
			return ii;
		int j;
		for (j = i; j < opts.length(); j++) {
			char c = opts.charAt(j);
			if (' ' == c || ',' == c || '\n' == c || '\t' == c)
				break;
		}
		if (i == j)
			return i+1; //To avoid dead loops
		String s = opts.substring(i, j);
		if (!s.equals("D") && !s.equals("EQU") && !s.equals("Fnumber") &&
				!s.equals("Wnumber") && !s.equals("NoLabels") &&
				!s.equals("OutputSDF") && !s.equals("STDIO") &&
				!s.equals("WarnOnEmptyStructure") && !s.startsWith("SDF:") &&
				!s.equals("CML"))
			options.add(s);
		i = j;

		return i;
	}

}
