package com.minedor;

import com.minedor.messenger.server.Message;
import com.minedor.utils.DataInputStreamEx;
import com.minedor.utils.DataOutputStreamEx;

import java.net.Socket;

// the other end of a test's connection, speaking Message over the Ex streams
public class Peer {
	
	public final Socket socket;
	private final DataOutputStreamEx output;
	private final DataInputStreamEx input;
	
	public Peer(Socket socket) throws Exception {
		this.socket = socket;
		// Every read gives up after 10 s, so a message that never comes ends as an error message
		// and the test does not hang.
		socket.setSoTimeout(10000);
		output = new DataOutputStreamEx(socket.getOutputStream());
		input = new DataInputStreamEx(socket.getInputStream());
	}
	
	public void send(int command, String data) throws Exception {
		new Message(command, data).send(output);
	}
	
	public Message next() {
		return new Message(input);
	}
	
	// the next message of that command, or the error that ends the stream
	public Message next(int command) {
		while (true) {
			Message message = next();
			// Commands from ERROR_TIMEOUT up are errors. Returning them ends the wait instead of
			// reading past a dead stream.
			if (message.isCommand(command) || message.getCommand() >= Message.ERROR_TIMEOUT) {
				return message;
			}
		}
	}
	
	/**
	 * True only when the stream has ended. Other messages are skipped, and a timeout gives false.
	 */
	public boolean closed() {
		return next(Message.ERROR_READ_STREAM).isCommand(Message.ERROR_READ_STREAM);
	}
}
