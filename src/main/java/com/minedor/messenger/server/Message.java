/*
 * Represents one frame of the line protocol: an integer command code and a string body, joined as
 * "code#body" and carried as a single writeUTF string. The stream constructor reads and parses one
 * frame and never throws. Read problems become ERROR_TIMEOUT or ERROR_READ_STREAM with the
 * exception text as data, and callers test for these codes to detect disconnection.
 */
package com.minedor.messenger.server;

import com.minedor.utils.DataInputStreamEx;
import com.minedor.utils.DataOutputStreamEx;
import com.minedor.utils.Global;

import java.net.SocketTimeoutException;
import java.util.StringTokenizer;

public class Message {
    /**
     * сообщения внутреннего протокола
     **/
    public static final int ERROR_READ_STREAM = 255;//жто типа обрыв канала
    /**
     * The codes 255 and 254 are produced only by the reader and sit apart from the wire commands
     * numbered 0 to 6.
     */
    public static final int ERROR_TIMEOUT = ERROR_READ_STREAM - 1;
    public static final int COMMAND_PING = 0;
    public static final int COMMAND_SEND_CLIENT = 1;    //клиент отправляет список клиентов
    public static final int COMMAND_GET_CLIENT = 2;      //клиент запрашивает список клиентов
    public static final int COMMAND_HELLO = 3;           //клиент первый раз приветствует сервер анкетными данными
    public static final int COMMAND_SEND_CHAT = 4;       //клиент отправляет серверу текст сообщения
    public static final int COMMAND_SEND_COORDS = 5;       //клиент отправляет серверу координаты
    public static final int COMMAND_GET_COORDS = 6;       //клиент запрашивает координаты контактов

    /**
     * формат сообщения:
     * <код команды (цыфра) ># <тело сообщения> или <описание ошибки> (строка)
     **/
    public static final String EMPTY_DATA = "EMPTY";

    private int command;
    private String data;

    public Message(int command, String data) {
        this.command = command;
        this.data = data;
    }

    public Message(DataInputStreamEx input) {
        try {
            // Splitting on '#' drops empty tokens, so an empty string gives zero tokens and is
            // reported as ERROR_READ_STREAM.
            StringTokenizer sT = new StringTokenizer(input.readUTF(), "#");
            if (sT.countTokens() == 0)
                throw new Exception("Bad message");
            else {
                if (sT.countTokens() > 0) {
                    try {
                        // A command code that is not a number is treated as a broken stream.
                        command = Integer.valueOf(sT.nextToken());
                    } catch (NumberFormatException ex) {
                        command = Message.ERROR_READ_STREAM;
                        data = ex.getLocalizedMessage();
                        return;
                    }
                }
                if (sT.countTokens() > 0) {
                    // nextToken("") clears the delimiter set, so the rest of the string comes back
                    // whole, starting with the '#' after the code. substring(1) strips that '#',
                    // so "4#a#b" gives data "a#b".
                    data = sT.nextToken("").substring(1); // the whole body after the first '#'
                } else data = EMPTY_DATA;
            }
        } catch (SocketTimeoutException e) {
            command = Message.ERROR_TIMEOUT;
            data = e.getLocalizedMessage();
        } catch (Exception e) {
            command = Message.ERROR_READ_STREAM;
            data = e.getLocalizedMessage();
            Global.logD(new StringBuilder("READ_STREAM: ").append(getData()).toString());
        }
    }

    public int getCommand() {
        return command;
    }

    public String getData() {
        // Null data, for example from an exception with no message, reads as EMPTY_DATA.
        if (data == null) return EMPTY_DATA;
        return data;
    }

    public boolean isCommand(int command) {
        if (this.command == command) return true;
        else return false;
    }

    /**
     * Writes one UTF string and flushes, so each frame reaches the peer at once. Exceptions go to
     * the caller, and chat bodies are logged only after a successful write.
     */
    public void send(DataOutputStreamEx output) throws Exception {
        StringBuilder message = new StringBuilder();
        message.append(String.valueOf(command));
        message.append("#");
        message.append(getData());

        output.writeUTF(message.toString());
        output.flush();

        if (command == Message.COMMAND_SEND_CHAT) Global.logD(getData());
    }
}
