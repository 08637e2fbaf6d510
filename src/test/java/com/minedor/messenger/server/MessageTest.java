/*
 * Sends a large message full of Cyrillic text over a loopback socket and reads it back with
 * Message. It then shows that reads which cannot complete come back as Message objects with error
 * commands instead of exceptions. A read with nothing to read under a 200 ms timeout gives
 * ERROR_TIMEOUT. A read after the sender closes gives ERROR_READ_STREAM.
 */
package com.minedor.messenger.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.minedor.utils.DataInputStreamEx;
import com.minedor.utils.DataOutputStreamEx;
import com.minedor.utils.Global;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class MessageTest {

    @Test
    void longCyrillicMessageCrossesTheSocketThenTimeoutAndCloseAreErrors() throws Exception {
        // points the log directory to the home folder before any Message is built or read.
        Global.LOG_DIRECTORY = System.getProperty("user.home") + "/";
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final Socket sender = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
        Socket receiver = server.accept();
        DataInputStreamEx input = new DataInputStreamEx(receiver.getInputStream());
        StringBuilder body = new StringBuilder();
        // each piece is 18 chars and 31 UTF-8 bytes; 6827 pieces give 122886 chars, about 211 KB,
        // well past the 65535 limit of the standard writeUTF length prefix.
        while (body.length() < 120 * 1024) {
            body.append("Привет, мир|ёжик #");
        }
        final Message sent = new Message(Message.COMMAND_SEND_CLIENT, body.toString());
        // the write runs on its own thread because a body this large can fill the socket buffers
        // and block until the reader drains them.
        Thread writer = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sent.send(new DataOutputStreamEx(sender.getOutputStream()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        writer.start();

        Message received = new Message(input);
        assertEquals(Message.COMMAND_SEND_CLIENT, received.getCommand());
        assertEquals(body.toString(), received.getData());

        // join makes sure the writer has finished, so nothing is left in flight when the timeout
        // read starts.
        writer.join();
        receiver.setSoTimeout(200);
        // nothing more was sent, so this read must run into the 200 ms timeout.
        assertEquals(Message.ERROR_TIMEOUT, new Message(input).getCommand());

        sender.close();
        // once the sender is closed the stream ends, and that shows up as a read error.
        assertEquals(Message.ERROR_READ_STREAM, new Message(input).getCommand());
        receiver.close();
        server.close();
    }
}
