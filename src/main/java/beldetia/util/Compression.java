package beldetia.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Helper class
 */
public class Compression {
	
	/**
	 * Helper method
	 * 
	 * @param data 
	 * 			data to compress
	 * @return compressed data
	 */
	public static byte[] gzip(byte[] data){
		try{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			GZIPOutputStream gos = new GZIPOutputStream(baos);
			gos.write(data);
			// close() finishes the gzip stream and writes its trailer, so baos must be read only
			// after it.
			gos.close();
			return baos.toByteArray();
		}catch(IOException ioex){
			// On failure the stack trace is printed and null is returned; callers must check for
			// null.
			ioex.printStackTrace();
			return null;
		}
	}
	byte buffer[] = new byte[1000];
	/**
	 * 
	 * Helper method
	 * 
	 * @param data
	 * 			data to decompress
	 * @return decompressed data
	 */
	public byte[] decompressIfNeeded(byte[] data){
		try{
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			// The constructor reads the gzip header and throws IOException when it is absent, so
			// non-gzip input returns unchanged.
			GZIPInputStream gis = new GZIPInputStream(bais);
			
			int read = 0;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			while((read=gis.read(buffer))>0){
				for(int x = 0;x<read;x++)
					baos.write(buffer[x]);
			}
			
			return baos.toByteArray();

		}catch(IOException ioex){
			// not compressed
			return data;
		}
	}	

}
