package beldetia.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the body of a multipart/form-data request line by line for
 * {@link HttpStreamToFile}, counting the bytes read. Reading stops at the end
 * of the stream or after the declared content length.
 */
public class HttpStreamToFileHandler
{
  private InputStream in;
  /**
   * Zero or less means no limit, so reading runs until the stream ends.
   */
  private int contentLength;
  private int totalRead = 0;
  /**
   * Buffer for readLine(); a longer line is read in several chunks and appended.
   */
  private byte[] buf = new byte[8*1024];

  public HttpStreamToFileHandler(InputStream in, String boundary,
                                 int contentLength) {
    this.in = in;
    this.contentLength = contentLength;
  }

  /** Number of bytes read from the request so far. */
  public int getTotalRead() { return totalRead; }

  /**
   * Reads bytes into b up to and including the next '\n', or until len bytes
   * are read.
   * @return the number of bytes read, or -1 at the end of the request
   */
  public int readLine(byte[] b, int off, int len) throws IOException {
    // Once contentLength bytes are read, calls return -1 without touching the stream, so bytes
    // after the body stay unread.
    if (contentLength > 0 && totalRead >= contentLength) return -1;
    int count = 0;
    while (count < len && (contentLength <= 0 || totalRead < contentLength)) {
      int c = in.read();
      if (c == -1) break;
      // b must have room for off + len bytes.
      b[off + count++] = (byte)c;
      totalRead++;
      if (c == '\n') break;
    }
    // Zero bytes read is reported as -1, so len == 0 also reads as the end.
    return count == 0 ? -1 : count;
  }

  /**
   * Reads the next line as ISO-8859-1 text without its line ending.
   * @return the line, or null at the end of the request
   */
  public String readLine() throws IOException {
    StringBuffer sb = new StringBuffer();
    int result;
    do {
      result = readLine(buf, 0, buf.length);
      if (result == -1) break;
      // ISO-8859-1 maps every byte to one char, so byte and char counts match.
      sb.append(new String(buf, 0, result, "ISO-8859-1"));
    } while (buf[result - 1] != '\n');
    if (result == -1 && sb.length() == 0) return null;
    int len = sb.length();
    // Strips one '\n' then one '\r', so both LF and CRLF endings go; a last line without a newline
    // comes back as it is.
    if (len > 0 && sb.charAt(len - 1) == '\n') len--;
    if (len > 0 && sb.charAt(len - 1) == '\r') len--;
    sb.setLength(len);
    return sb.toString();
  }
}
