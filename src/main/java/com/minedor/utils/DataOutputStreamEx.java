package com.minedor.utils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class DataOutputStreamEx extends FilterOutputStream {
	
	public DataOutputStreamEx(OutputStream out) {
		super(new DataOutputStream(new BufferedOutputStream(out)));
	}
	
	// one string of any length: its UTF-8 byte count, then the bytes, written whole
	public synchronized void writeUTF(String str) throws IOException {
		byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
		DataOutputStream data = (DataOutputStream) out;
		data.writeInt(bytes.length);
		data.write(bytes);
		data.flush();
	}
}
