/*
 * Reads strings framed as a four-byte length followed by that many UTF-8 bytes, the layout
 * DataOutputStreamEx.writeUTF writes, through the buffered DataInputStream built in the
 * constructor.
 */
package com.minedor.utils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class DataInputStreamEx extends FilterInputStream {
	
	public DataInputStreamEx(InputStream in) {
		super(new DataInputStream(new BufferedInputStream(in)));
	}
	
	// reads a string written by DataOutputStreamEx.writeUTF
	public String readUTF() throws IOException {
		DataInputStream data = (DataInputStream) in;
		byte[] bytes = new byte[data.readInt()];
		// readFully throws EOFException if the stream ends before every byte arrives.
		data.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
