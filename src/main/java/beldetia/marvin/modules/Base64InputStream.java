/*
 * An InputStream that decodes Base64 text from an underlying stream one byte at a time. When the
 * buffer is empty, read takes a four-character group, decodes up to three bytes into
 * bufferedOutput and returns the first. Later calls return the buffered bytes.
 * bufferedOutputPosition is the next slot to return, and 0 means a new group is needed.
 */
package beldetia.marvin.modules;

import java.io.IOException;
import java.io.InputStream;

public class Base64InputStream extends InputStream{
  private final static int[] VALS64;

  static{
    final String BASE64CHARS = "" +
                               "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz" +
                               "0123456789+/";

    // VALS64 maps each alphabet character to its 6-bit value; every other code, including '=',
    // maps to -1.
    VALS64 = new int[256];

    for(int i=0; i<256; i++){
      VALS64[i] = -1;
    }
    for(int i=0; i<64; i++){
      VALS64[BASE64CHARS.charAt(i)] = i;
    }
  }

  private boolean inputStreamEndReached = false;
  private InputStream inputStream;
  private int[] bufferedOutput = new int[3];
  private int bufferedOutputPosition = 0;

  public Base64InputStream(InputStream is){
    inputStream = is;
  }

  public int read() throws IOException{
    int b0, b1, b2, b3, v0, v1, v2, v3;

    if(bufferedOutputPosition == 0){
      // skip whitespace characters
      do{
        b0 = inputStream.read();

        if(b0 < 0){
          return -1;
        }
      } while(b0 == ' ' || b0 == '\t' || b0 == '\r' || b0 == '\n');

      b1 = inputStream.read();
      b2 = inputStream.read();
      b3 = inputStream.read();

      if(b1 < 0 || b2 < 0 || b3 < 0){
        throw new IOException("Unexpected end of file");
      }

      v0 = VALS64[b0];
      v1 = VALS64[b1];

      if(v0 < 0 || v1 < 0){
        throw new IOException("Invalid character");
      }
      // Padding "xy==" yields one byte; for example "QQ==" gives v0 = v1 = 16 and (16<<2)|(16>>4)
      // = 65.
      if(b2 == '='){
        bufferedOutput[ 0 ] = ((v0 << 2) | (v1 >> 4)) & 0xff;
        // Padding leaves -1 in the unused slots, so the next calls return -1 as end of stream
        // before another group is read.
        bufferedOutput[ 1 ] = -1;
        bufferedOutput[ 2 ] = -1;
        bufferedOutputPosition = 1;
        return bufferedOutput[ 0 ];
      }
      if(b3 == '='){
        v2 = VALS64[b2];
        if(v2 < 0){
          throw new IOException("Invalid character");
        }
        bufferedOutput[ 0 ] = ((v0 << 2) | (v1 >> 4)) & 0xff;
        bufferedOutput[ 1 ] = ((v1 << 4) | (v2 >> 2)) & 0xff;
        bufferedOutput[ 2 ] = -1;
        bufferedOutputPosition = 1;
        return bufferedOutput[ 0 ];
      }

      v2 = VALS64[b2];
      v3 = VALS64[b3];

      if(v2 < 0 || v3 < 0){
        throw new IOException("Invalid character");
      }

      bufferedOutput[ 0 ] = ((v0 << 2) | (v1 >> 4)) & 0xff;
      bufferedOutput[ 1 ] = ((v1 << 4) | (v2 >> 2)) & 0xff;
      bufferedOutput[ 2 ] = ((v2 << 6) | v3) & 0xff;

      bufferedOutputPosition = 1;

      return bufferedOutput[ 0 ];
    }else if(bufferedOutputPosition == 2){
      // After the third byte the position returns to 0, so the next call decodes a new group.
      bufferedOutputPosition = 0;
      return bufferedOutput[ 2 ];
    }else{
      return bufferedOutput[ bufferedOutputPosition++ ];
    }
  }

  /**
   * Closing this stream does not close the underlying stream.
   */
  public void close() throws IOException{}
}
