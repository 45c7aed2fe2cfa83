/*
 * Holds a saved file's directory, name, content type, previous name and size, all set once by the
 * package-private constructor. getFile joins directory and name with the platform separator and
 * returns null if either is missing.
 */
package beldetia.util;

import java.io.File;

public class SavedFile {
	private String dir, filename, type, oldFilename;
	private int size;

	SavedFile(String directory, String fname, String ftype, String oldfname, int fsize) {
		dir = directory;
		filename = fname;
		type = ftype;
		oldFilename = oldfname;
		size = fsize;
	}

	public int getFileSize() {
		return size;
	}

	public String getContentType() {
		return type;
	}

	public String getFileName() {
		return filename;
	}

	public String getOldFileName() {
		return oldFilename;
	}

	public File getFile() {
		if (dir != null && filename != null)
			return (new File(dir + File.separator + filename));
		else
			return null;
	}

}
