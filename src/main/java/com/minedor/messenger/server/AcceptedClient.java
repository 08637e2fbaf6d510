/*
 * Represents one connected messenger client on the server side. The socket constructor does the
 * handshake: it reads a hello frame whose data is split on '|' into id, name and group, then
 * starts a ping timer at a fixed rate. Once the owner calls start(), run() reads frames in a loop
 * and hands each one to the current ServerListener on the JavaFX thread. The reader thread and the
 * heartbeat timer thread share the output stream, the timer field and the online flag. Either
 * thread ends the connection by reporting ERROR_READ_STREAM or by calling close(). The
 * two-argument constructor builds a record with no socket from a name and a group.
 */
package com.minedor.messenger.server;

import com.minedor.utils.DataInputStreamEx;
import com.minedor.utils.DataOutputStreamEx;
import com.minedor.utils.Global;

import java.net.Socket;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;

public class AcceptedClient extends Thread {

    /**
     * Ping interval in milliseconds. The socket read timeout is twice this value, so a peer that
     * stays silent for 40 seconds makes the blocking read time out.
     */
    public static final int HEARD_BEAT_TIMEOUT = 20 * 1000;
    private String clientId;
    private String clientName;
    private String clientGroup;
    private DataOutputStreamEx output;
    private DataInputStreamEx input;

    private Socket socket;
    private boolean online;

    private ServerListener serverListener;
    private Timer timer;

    /**
     * Last reported latitude, longitude and timestamp. They stay zero until setLATLNG is called,
     * and MainView treats a latitude of 0 as no known position.
     */
    private double N_LAT ;
    private double N_LNG;
    private long N_DATE;

    public AcceptedClient(Socket socket, ServerListener listener) throws Exception {
        this.serverListener = listener;
        this.socket=socket;
        // The hello read below blocks on this socket, so it also gives up after 40 seconds.
        this.socket.setSoTimeout(HEARD_BEAT_TIMEOUT * 2);

        output = new DataOutputStreamEx(socket.getOutputStream());
        input = new DataInputStreamEx(socket.getInputStream());

        // Blocks until the first frame arrives. Message turns read failures into ERROR_READ_STREAM
        // or ERROR_TIMEOUT instead of throwing.
        Message hello = new Message(input);
        if (hello.isCommand(Message.COMMAND_HELLO)){
            try {
                // Hello data needs at least three '|'-separated tokens, for example
                // "id|name|group". With fewer, nextToken throws, the connection is closed and
                // online stays false, and ServerService then does not hand the client on.
                StringTokenizer sT = new StringTokenizer(hello.getData(), "|");
                clientId = sT.nextToken();
                clientName = sT.nextToken();
                clientGroup = sT.nextToken();
                online = true;
            }catch (Exception ex){
                Global.logE(ex.getLocalizedMessage());
                online = false;
                close();
                return;
            }
        }else if (hello.isCommand(Message.ERROR_READ_STREAM) || hello.isCommand(Message.ERROR_TIMEOUT)){
            online = false;
            close();
            return;
        }
        // Pinging starts after one second and repeats every 20 seconds, until close() or a failed
        // send cancels the timer.
        timer = new Timer();
        timer.scheduleAtFixedRate(new HeartBear(), 1000, HEARD_BEAT_TIMEOUT);

    }


    /**
     * Builds an offline entry with no socket or streams. The id is the name joined directly to the
     * group, so "bob" and "A" give "bobA".
     */
    public AcceptedClient(String userName, String group) {
        clientId = new StringBuilder(String.valueOf(userName)).append(group).toString();
        clientName = userName;
        clientGroup = group;
    }

    public String getClientName() {
        // These getters return "BAD" for unset fields, so the id comparisons and packing in
        // MainView never see null.
        if (clientName == null) return "BAD";
        return clientName;
    }

    public String getClientGroup() {
        if (clientGroup == null) return "BAD";
        return clientGroup;
    }

    public String getClientId() {
        if (clientId == null) return "BAD";
        return clientId;
    }

    public DataOutputStreamEx getOutput() {
        return output;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean status) {
        this.online = status;
    }

    /**
     * Serialises the client for COMMAND_SEND_CLIENT as id|name|group|flag, for example
     * "bobA|bob|A|1" for an online client.
     */
    public String pack() {
        return new StringBuilder().append(getClientId()).append("|")
                .append(getClientName()).append("|")
                .append(getClientGroup()).append("|")
                .append(isOnline() ? "1" : "0").toString();
    }

    public void setLATLNG(double lat, double lng){
        N_LAT = lat;
        N_LNG = lng;
    }
    public double getLAT(){
        return N_LAT;
    }
    public double getLNG(){
        return N_LNG;
    }
    /**
     * Produces id|lat|lng|date, the same four-field layout that setLATLNG(String) parses.
     */
    public String packLATLNG() {
        StringBuilder sB = new StringBuilder();
        sB.append(getClientId()).append("|");
        sB.append(N_LAT).append("|");
        sB.append(N_LNG).append("|");
        sB.append(N_DATE);
        return sB.toString();
    }

    public void setLATLNG(String pack) {
        StringTokenizer sT = new StringTokenizer(pack, "|");
        // Exactly four tokens are required. The first one, the id, is skipped, so the coordinates
        // are stored on this object whatever id the pack names.
        if (sT.countTokens() != 4) {
            Global.logE("ERROR : bad pack message coords");
            return;
        }
        try {
            sT.nextToken(); // pass id
            N_LAT = Double.valueOf(sT.nextToken());
            N_LNG = Double.valueOf(sT.nextToken());
            // If a later field fails to parse, the fields already read stay updated. For example,
            // a bad date still keeps the new latitude and longitude.
            N_DATE = Long.valueOf(sT.nextToken());
        } catch (NumberFormatException e1) {
            Global.logE("ERROR : bad pack message coords number format");
        } catch (Exception e) {
            Global.logE(new StringBuilder("ERROR : bad pack message coords ").append(e.getLocalizedMessage()).toString());
        }
    }

    /**
     * Each resource is closed in its own try, so one failure does not stop the rest. The timer is
     * cancelled first so that no ping is written to a closing stream, and the client always ends
     * offline.
     */
    public void close() {
        if (timer != null) try {
            timer.cancel();
            timer = null;
        } catch (Exception e) {
        }
        try {
            input.close();
        } catch (Exception e) {
        }
        try {
            output.close();
        } catch (Exception e) {
        }
        try {
            socket.close();
        } catch (Exception e) {
        }
        this.online =false;
    }

    public void setServerListener(ServerListener serverListener) {
        this.serverListener = serverListener;
    }

    /**
     * Each frame is queued to the listener before the loop checks for disconnection, so the
     * listener also receives the final ERROR_READ_STREAM and can update its state. ERROR_TIMEOUT
     * does not end this loop by itself; the listener's close() makes the next read fail.
     */
    public void run() {
        while (true) {
            final Message message = new Message(input);
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    serverListener.onClientMessage(AcceptedClient.this, message);
                }
            });
            if (message.isCommand(Message.ERROR_READ_STREAM)) {
                close();
                break;
            }
        }
    }
    /**
     * Writes a PING frame on each tick. If the write fails, it cancels its own timer and reports a
     * synthetic ERROR_READ_STREAM to the listener on the FX thread, the same path a broken read
     * takes.
     */
    private class HeartBear extends TimerTask {
        @Override
        public void run() {
            if (socket != null && output != null) {
                Message message = new Message(Message.COMMAND_PING, "");
                try {
                    message.send(output);
                } catch (Exception e) {
                    Timer heartBeatTimer = timer; // close() on the reader thread may clear the field meanwhile
                    if (heartBeatTimer != null){
                        heartBeatTimer.cancel();
                        timer = null;
                    }
                    Global.logD(new StringBuilder("SERVER HEAR BEAR:").append(e.getLocalizedMessage()).toString());
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            serverListener.onClientMessage(AcceptedClient.this, new Message(Message.ERROR_READ_STREAM, ""));
                        }
                    });
                }
            }
        }
    }
}
