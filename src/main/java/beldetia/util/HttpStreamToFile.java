/*
 * Parses a multipart/form-data request body from an input stream. Plain fields are kept as
 * strings. Each file part is written either to a file in a given directory or, when no save name
 * can be chosen, into an in-memory string. The constructor only validates and stores its
 * arguments; readAndSaveRequest must then be called, after which the getters report what was read.
 * That method wraps the stream in HttpStreamToFileHandler, checks the leading boundary, then calls
 * readRequestNextPart once per part, which parses the part headers and hands the body to
 * readParameter or readAndSaveFile, while savedData tracks bytes consumed and the finished flag
 * lets a caller stop the loops early.
 */
package beldetia.util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class saves a multipart form data directly into an uploaded file.
 */

public class HttpStreamToFile
{
  /**
   * Request body; after construction it is read only through the handler built in
   * readAndSaveRequest.
   */
  private InputStream req;
  /**
   * Target directory, or null when none was given; the constructor has already checked that it
   * exists as a directory and is writable.
   */
  private File dir;
  /**
   * When set, this name is used for every file part instead of the client's file name.
   */
  private String serverFileName;
  /**
   * Body of the last file part that had no save name and so was read into memory.
   */
  private String fileContent;
  private String contentType;
  private int contentLength;
  /**
   * Field name to text value, for parts without a filename attribute.
   */
  private Hashtable parameters = new Hashtable();
  /**
   * Field name to SavedFile, one per file part.
   */
  private Hashtable files = new Hashtable();
  /**
   * Saved file name to SavedFile; the no-argument getters take whichever key this table's
   * enumeration yields first.
   */
  private Hashtable filenames = new Hashtable();
  /**
   * Byte count reported by the handler so far, refreshed after each line read, so progress can be
   * polled while reading.
   */
  private int savedData;
  /**
   * Checked by the part loop and by each line loop, which stop at their next check once it is
   * true.
   */
  private boolean finished = false;


  public HttpStreamToFile(String requestType, int requestSize,
      InputStream requestInputStream) {
    this(requestType,requestSize,requestInputStream,null,null);
  }
  public HttpStreamToFile(String requestType, int requestSize,
      InputStream requestInputStream, String savedDir) {
    this(requestType,requestSize,requestInputStream,savedDir,null);
  }
  /**
   * Only validates and stores; nothing is read from the stream until readAndSaveRequest. A size of
   * zero is rejected, while negative sizes pass.
   */
  public HttpStreamToFile(String requestType, int requestSize,
       InputStream requestInputStream, String savedDir, String savedFileName) {
    if (requestInputStream==null)
      throw new IllegalArgumentException(" inputstream of request cant be null");
    if (requestType==null)
      throw new IllegalArgumentException(" type of request cant be null");
    if (requestSize==0)
      throw new IllegalArgumentException("size of request cant be null");
    req = requestInputStream;
    dir = (savedDir==null?null:new File(savedDir));
    serverFileName = savedFileName;
    contentType = requestType;
    contentLength = requestSize;
    savedData = 0;
    // A given directory must exist and be writable, so an unusable target fails here rather than
    // partway through the upload.
    if (dir!=null) {
      if (!dir.isDirectory())
        throw new IllegalArgumentException(
                               new StringBuffer().append("not a directory: ").
                                     append(savedDir).toString());
	  if (!dir.canWrite())
        throw new IllegalArgumentException(
                               new StringBuffer().append("not writable:").
                                     append(savedDir).toString());
    }
  }

  public String getFileContent() { return fileContent; }

  public int getSavedData() { return savedData; }

  public Enumeration getParameterNames() { return parameters.keys(); }

  public Enumeration getFileParamNames() { return files.keys(); }

  public Enumeration getFileNames() { return filenames.keys(); }

  /**
   * Returns null when the field is absent (the failed lookup is caught) or when its value is the
   * empty string.
   */
  public String getParameter(String name) {
    try {
      String pname = (String) parameters.get(name);
      if (!pname.equals("")) {
        return pname;
      }
      else {
        return null;
      }
    }
    catch (Exception e) { return null; }
  }

  public String getFileNameByParam(String name) {
    try {
      SavedFile file = (SavedFile) files.get(name);
      return file.getFileName();
    }
    catch (Exception e) { return null; }
  }

  /**
   * With several saved files, Hashtable order decides which name is returned, not upload order.
   */
  public String getFileName() {
    try { return (String)filenames.keys().nextElement(); }
    catch (Exception e) { return null; }
  }

  /**
   * Returns -1 when no file was saved under a name, as the lookup's failure is caught.
   */
  public int getFileSize() {
    try {
      SavedFile file =
          (SavedFile)(filenames.get(filenames.keys().nextElement()));
      return file.getFileSize();
    }
    catch (Exception e) { return -1; }
  }

  public int getFileSize(String name) {
    try {
      SavedFile file = (SavedFile)(files.get(name));
      return file.getFileSize();
    }
    catch (Exception e) { return -1; }
  }

  /**
   * Unlike getFileName and getFile, this reads the table keyed by field name.
   */
  public String getOldFileName() {
    try {
      SavedFile file = (SavedFile)files.get(files.keys().nextElement());
      return file.getOldFileName();
    }
    catch (Exception e) { return null; }
  }

  public String getOldFileName(String name) {
    try {
      SavedFile file = (SavedFile)(files.get(name));
      return file.getOldFileName();
    }
    catch (Exception e) { return null; }
  }

  public String getContentType(String name) {
    try {
      SavedFile file = (SavedFile)(files.get(name));
      return file.getContentType();
    }
    catch (Exception e) { return null; }
  }

  public File getFile() {
    try {
      SavedFile file =
           (SavedFile)(filenames.get(filenames.keys().nextElement()));
      return file.getFile();
    }
    catch (Exception e) { return null; }
  }

  public File getFile(String name) {
    try {
      SavedFile file = (SavedFile)(files.get(name));
      return file.getFile();
    }
    catch (Exception e) { return null; }
  }

  /**
   * Makes the running loops in readAndSaveRequest, readParameter and readAndSaveFile stop at their
   * next check.
   */
  public void setFinished(boolean f) { finished = true; }

  public void readAndSaveRequest() throws IOException {
    // Resets the stop flag first, so a stop requested before this call has no effect on it.
    finished = false;
    if (contentType==null ||
        !contentType.toLowerCase().startsWith("multipart/form-data"))
      throw new IOException("posted content type isn't multipart/form-data");
    // e.g. "multipart/form-data; boundary=XyZ" gives "--XyZ", the prefix every delimiter line in
    // the body starts with.
    String boundary = extractBoundary(contentType);
    if (boundary==null)
      throw new IOException("seperation boundary was not specified");
    HttpStreamToFileHandler in = new HttpStreamToFileHandler(req, boundary,
                                                             contentLength);
    String line = in.readLine();
    savedData = in.getTotalRead();
    if (line==null) throw new IOException("corrupt form data: premature ending");
    if (!line.startsWith(boundary))
      throw new IOException("corrupt form data: no leading boundary");
    boolean done = false;
    // Each call consumes one part up to and including its closing boundary line, and returns true
    // only when the stream runs out.
    while (!done && !finished)
      done = readRequestNextPart(in, boundary);
  }

  protected boolean readRequestNextPart(HttpStreamToFileHandler isHandler,
                                        String boundary) throws IOException {
    // Part headers must be a Content-Disposition line, then either a Content-Type line and a blank
    // line, or just the blank line.
    String line = isHandler.readLine();
    savedData = isHandler.getTotalRead();
    if (line==null) return true;
    String[] dispInfo = extractDispositionInfo(line);
    String disposition = dispInfo[0];
    String name = dispInfo[1];
    String filename = dispInfo[2];
    // Get the content type, or null if none specified
    line = isHandler.readLine();
    savedData = isHandler.getTotalRead();
    if (line==null) return true;
    // A null result means this line was the blank separator, so no further header line is
    // consumed.
    String contentType = extractContentType(line);
    if (contentType != null) {
      // Eat the empty line after this header
      line = isHandler.readLine();
      savedData = isHandler.getTotalRead();
      if (line==null || line.length() > 0) {
        throw new IOException(new StringBuffer().
                                    append("malformed line after content type: ").
                                     append(line).toString());
      }
    }
    else {
      contentType = "application/octet-stream";
    }
    // A part without a filename attribute is a plain field whose body up to the next boundary
    // becomes its value.
    if (filename == null) {
      String value = readParameter(isHandler, boundary);
      parameters.put(name, value);
    }
    else {
      // Bytes read before the body; the difference after reading gives the file size.
      int size = isHandler.getTotalRead();
      // The client's filename is used only when no server name was given and a directory exists.
      // It applies to this part only, so each file part is checked and written under its own name.
      String saveName = serverFileName;
      if (saveName==null && dir!=null) {
        // Throws IOException for names that resolve outside dir, such as "..", which aborts the
        // whole request.
        checkFileNameInDir(filename);
        saveName = filename;
      }
      readAndSaveFile(isHandler, boundary, saveName);
      // Worked: if 120 bytes were read across the body and boundary line and the boundary is
      // "--XyZ" (5 chars), size = 120 - 5 - 4 = 111, the 4 covering the CRLF before the boundary
      // and the CRLF ending its line.
      size = isHandler.getTotalRead() - size - boundary.length() - 4;
      // an empty filename was sent as "unknown"
      if (filename.equals("unknown")) {
        // Placeholder entries with size -1 keep the field listed in both tables though no file
        // content was named.
        filenames.put(saveName,new SavedFile(null,null,null,null,-1));
        files.put(name,new SavedFile(null,null,null,null,-1));
      }
      else {
        // Without a save name the body went to fileContent, so only the field-name table gets an
        // entry.
        if (saveName!=null) {
          filenames.put(saveName,
          new SavedFile((dir==null?null:dir.toString()),
          saveName,contentType,filename,size));
        }
        files.put(name,new SavedFile((dir==null?null:
                                                 dir.toString()),saveName,
                                                                 contentType,
                                                                 filename,size));
      }
    }
    return false;
  }

  /**
   * Joins lines with CRLF until a boundary line, consuming that line, then drops the final CRLF:
   * lines "a" and "b" give "a\r\nb". Returns null when the boundary came first.
   */
  protected String readParameter(HttpStreamToFileHandler isHandler,
                                 String boundary) throws IOException {
    StringBuffer sbuf = new StringBuffer();
    String line;
    while ((line = isHandler.readLine())!=null && !finished &&
            !line.startsWith(boundary)) {
      sbuf.append(new StringBuffer().append(line).append("\r\n").toString());
      savedData = isHandler.getTotalRead();
    }
    if (sbuf.length()==0) return null;
    sbuf.setLength(sbuf.length()-2);
    return sbuf.toString();
  }

  /**
   * This method reads the stream till the next boundary and saves the file
   * on a path. If no filename is given, the content is kept in memory and
   * can be retrieved with getFileContent().
   */
  protected void readAndSaveFile(HttpStreamToFileHandler isHandler,
                                   String boundary, String filename) throws IOException {
    // Holds either a buffered file stream or a StringBuffer; every write below branches on which
    // one it is.
    Object output = null;
    if (filename!=null) {
      // Creates or truncates dir/filename; the name was chosen and checked in readRequestNextPart.
      File f = new File(new StringBuffer().append(dir).append(File.separator).
                          append(filename).toString());
  	  FileOutputStream fos  = new FileOutputStream(f);
      output = new BufferedOutputStream(fos,8*1024);
    }
    else {
      output = new StringBuffer();
    }
    byte[] bbuf = new byte[8*1024]; // 8K buffer
    char[] cbuf = new char[8*1024];
    int result;
    String line;
    // A line ending with CRLF is written without its CRLF; the CRLF is
    // written only when another line follows, so the CRLF preceding the
    // boundary does not end up in the output.
    boolean rnflag = false;
    while ((result = isHandler.readLine(bbuf, 0, bbuf.length)) != -1 &&
                      !finished) {
      savedData = isHandler.getTotalRead();
      // First check for boundary, because the very last line of the
      // file may not end with CRLF
      if (result > 2 && bbuf[0] == '-' && bbuf[1] == '-') {
        line = new String(bbuf, 0, result,"ISO-8859-1");
        if (line.startsWith(boundary)) break;
      }
      // Write out the previous CRLF if possible
      if (rnflag) {
        if (output instanceof StringBuffer) {
          ((StringBuffer)output).append('\r');
          ((StringBuffer)output).append('\n');
        }
        else {
          ((BufferedOutputStream)output).write('\r');
          ((BufferedOutputStream)output).write('\n');
        }
        rnflag = false;
      }
      // Line ends with CRLF; write it out w/o the terminating CRLF.
      if (result >= 2 && bbuf[result-2] == '\r' && bbuf[result-1] == '\n') {
        if (output instanceof StringBuffer) {
          // Decodes the whole buffer as US-ASCII and appends only the first chars of the line, so
          // this path relies on one byte per char.
          InputStreamReader ir = new InputStreamReader(
                                 new ByteArrayInputStream(bbuf),"US-ASCII");
          ir.read(cbuf);
          ((StringBuffer)output).append(cbuf,0,result-2);
        }
        else {
          ((BufferedOutputStream)output).write(bbuf,0,result-2);
        }
        // Remember the pending CRLF
        rnflag = true;
      }
      else {
        if (output instanceof StringBuffer) {
          InputStreamReader ir = new InputStreamReader(
                                 new ByteArrayInputStream(bbuf),"US-ASCII");
          ir.read(cbuf);
          ((StringBuffer)output).append(cbuf,0,result);
        }
        else {
          ((BufferedOutputStream)output).write(bbuf,0,result);
        }
      }
    }
    // The file stream is flushed and closed only here, after the boundary or end of stream; the
    // in-memory form replaces any earlier fileContent.
    if (output instanceof BufferedOutputStream) {
      ((BufferedOutputStream)output).flush();
      ((BufferedOutputStream)output).close();
    }
    else fileContent = ((StringBuffer)output).toString();
  }

  private void checkFileNameInDir(String filename) throws IOException {
    // Canonical form resolves ".." and links, so the check sees where the file would really go.
    File target = new File(dir, filename).getCanonicalFile();
    File parent = target.getParentFile();
    // The resolved file must sit directly in dir; a target in a subdirectory or anywhere else is
    // rejected.
    if (parent == null || !parent.equals(dir.getCanonicalFile())) {
      throw new IOException(new StringBuffer().
                                   append("invalid file name: ").
                                   append(filename).toString());
    }
  }

  private String extractBoundary(String line) {
    // Everything after "boundary=" to the end of the header is taken as the boundary text.
    int index = line.indexOf("boundary=");
    if (index == -1) return null;
    String boundary = line.substring(index + 9);  // 9 for "boundary="
    boundary = new StringBuffer().append("--").append(boundary).toString();
    return boundary;
  }

  private String[] extractDispositionInfo(String line) throws IOException {
    String[] retval = new String[3];
    // Return the line's data as an array: disposition, name, filename
    String origline = line;
    // The lowercased copy is searched while substrings come from the original, so the field name
    // and filename keep their case.
    line = origline.toLowerCase();
    int start = line.indexOf("content-disposition");
    int end = line.indexOf(";");
    if (start == -1 || end == -1) {
      throw new IOException(new StringBuffer().
                                   append("cont disposition corrupt").
                                   append(origline).toString());
    }
    // 21 skips "content-disposition" (19 chars) plus ": "; the text up to the first ';' must be
    // exactly form-data.
    String disposition = line.substring(start + 21, end);
    if (!disposition.equals("form-data")) {
      throw new IOException(new StringBuffer().
                                   append("invalid content disposition").
                                   append(disposition).toString());
    }
    // Get the field name
    start = line.indexOf("name=\"", end);
    end = line.indexOf("\"", start + 7);  // ending '"'
    if(start == -1 || end == -1)
        throw new IOException(new StringBuffer().
                                     append("content dispostion corrupt").
                                     append(origline).toString());
    // 6 skips name=" itself. Worked: form-data; name="pic"; filename="C:\a\b.png" gives name pic
    // and, below, filename b.png.
    String name = origline.substring(start + 6, end);
    // Get the filename, if given
    String filename = null;
    // Searching starts past the name's closing quote; 10 is the length of filename=" itself.
    start = line.indexOf("filename=\"", end + 2);
    end = line.indexOf("\"", start + 10);  // ending '"'
    if (start != -1 && end != -1) {
      filename = origline.substring(start + 10, end);
      // The filename may contain a full path.  Cut to just the filename.
      int slash = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
      if (slash > -1) {
        filename = filename.substring(slash + 1);  // past last slash
      }
      if (filename.equals("")) filename = "unknown";  // sanity check
    }
    retval[0] = disposition;
    retval[1] = name;
    retval[2] = filename;
    return retval;
  }

  /**
   * "Content-Type: image/png" gives "image/png": the value is lowercased and everything after the
   * first space is kept. A blank line gives null; any other line is an error, as only these two
   * may follow the disposition.
   */
  private String extractContentType(String line) throws IOException {
    String contentType = null;
    // Convert the line to a lowercase string.
    // Keep the original line for error messages.
    String origline = line;
    line = origline.toLowerCase();
    // Get the content type, if any
    if (line.startsWith("content-type")) {
      int start = line.indexOf(" ");
      if (start == -1)
        throw new IOException(new StringBuffer().
                                     append("content type corrupt: ").
                                     append(origline).toString());
      contentType = line.substring(start + 1);
    }
    else if (line.length() != 0) {
      // no content type, so should be empty
      throw new IOException(new StringBuffer().
                                   append("malformed line after disposition:").
                                   append(origline).toString());
    }
    return contentType;
  }

}
