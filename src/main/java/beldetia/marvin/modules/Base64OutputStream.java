/*
 * Encodes the bytes written to it as Base64 text and passes the characters on to a wrapped stream,
 * adding a newline after every 76 output characters. Single-byte writes collect in a 3-byte buffer
 * and emit 4 characters once it fills. Bulk writes first complete a partly filled buffer, encode
 * all whole triples into one array, then send the 1 or 2 leftover bytes back through the buffer.
 * close pads a leftover group with '=' and ends the text with a newline; it does not close the
 * wrapped stream.
 */
package beldetia.marvin.modules;

import java.io.IOException;
import java.io.OutputStream;

public class Base64OutputStream extends OutputStream {
	/**
	 * Array for converting a 6 bit block to a character.
	 */
	private static final byte[] CHARS64;
	static {
		CHARS64 = new byte[64];
		String s = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		for(int i=0; i<64; i++) CHARS64[i] = (byte)s.charAt(i);
	}

	/**
	 * Creates an encoding stream that writes to the given output stream.
	 */
	public Base64OutputStream(OutputStream os) {
		outputStream = os;
	}

	/**
	 * OutputStream to write the output to.
	 */
	private OutputStream outputStream;

	/**
	 * Holds chars until a proper block of 3 bytes will be available.
	 */
	private byte[] bufferedInput = new byte[3];
	/**
	 * Holds the 4 encoded chars of a block.
	 */
	private byte[] bufferedOutput = new byte[4];
	/**
	 * Number of the actually buffered input chars.
	 */
	private int bufferedInputCount = 0;
	/**
	 * Number of characters encoded by this stream.
	 */
	private long encodedCharCount = 0;

	public void write(int b) throws IOException {
		bufferedInput[bufferedInputCount++] = (byte)b;
		if(bufferedInputCount==3) {
			byte[] out = bufferedOutput;
			int b0 = bufferedInput[0]&0xff;
			int b1 = bufferedInput[1]&0xff;
			int b2 = bufferedInput[2]&0xff;
			out[0] = CHARS64[b0>>2];
			// Low 2 bits of the first byte and high 4 bits of the second; for "Man" (77, 97) this
			// gives 16|6 = 22, 'W'.
			out[1] = CHARS64[((b0<<4)&0x30)|((b1>>4)&0x0f)];
			out[2] = CHARS64[((b1<<2)&0x3C)|((b2>>6)&0x03)];
			out[3] = CHARS64[b2&0x3F];
			outputStream.write(out);
			bufferedInputCount = 0;
			encodedCharCount += 4;
			// 76 is a multiple of 4, so a line break always falls after a whole 4-character group,
			// once every 19 groups.
			if(encodedCharCount % 76==0) outputStream.write('\n');
		}
	}

	public void write(byte[] data, int off, int len) throws IOException {
		if(len==0) return;
		if(bufferedInputCount>0) {
			// A count of 1 needs two more bytes to finish the group; a count of 2 is completed by
			// this one byte and drops back to 0.
			write(data[off++]); len--;
			if(bufferedInputCount==2) {
				if(len==0) return;
				write(data[off++]); len--;
			}
		}
		if(len==0) return;
		int ni0 = 3*(len/3);
		int nout = 4*(len/3);
		// Adds one slot for each 76-character boundary crossed; with 72 characters already written
		// and 6 input bytes, 8 becomes 9.
		nout = (int)(nout + ((encodedCharCount+nout)/76-encodedCharCount/76));
		byte[] out = new byte[nout];
		for(int i=0,j=0; i<ni0; i+=3) {
			int b0 = data[off+i+0]&0xFF;
			int b1 = data[off+i+1]&0xFF;
			int b2 = data[off+i+2]&0xFF;
			out[j++] = CHARS64[b0>>2];
			out[j++] = CHARS64[((b0<<4)&0x30)|((b1>>4)&0x0F)];
			out[j++] = CHARS64[((b1<<2)&0x3C)|((b2>>6)&0x03)];
			out[j++] = CHARS64[b2&0x3F];
			encodedCharCount += 4;
			if(encodedCharCount % 76==0) out[j++] = '\n';
		}
		outputStream.write(out);
		if(len==(ni0+2)) {
			write(data[off+ni0]);
			write(data[off+ni0+1]);
		} else if(len==(ni0+1)) {
			write(data[off+ni0]);
		}
	}

	public void close() throws IOException {
		byte[] out = bufferedOutput;
		// Two leftover bytes give three characters and one '='; one leftover byte gives two
		// characters and "==".
		if(bufferedInputCount==2) {
			int b0 = bufferedInput[0]&0xFF;
			int b1 = bufferedInput[1]&0xFF;
			out[0] = CHARS64[b0>>2];
			out[1] = CHARS64[((b0<<4)&0x30)|((b1>>4)&0x0F)];
			out[2] = CHARS64[(b1<<2)&0x3C];
			out[3] = '=';
			bufferedInputCount = 0;
			outputStream.write(out);
			outputStream.write('\n');
		} else if(bufferedInputCount==1) {
			int b0 = bufferedInput[0]&0xFF;
			out[0] = CHARS64[b0>>2];
			out[1] = CHARS64[(b0<<4)&0x30];
			out[2] = '=';
			out[3] = '=';
			bufferedInputCount = 0;
			outputStream.write(out);
			outputStream.write('\n');
		} else if((encodedCharCount%76)!=0) {
			outputStream.write('\n');
		}
	}

}
