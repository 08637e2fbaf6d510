/*
 * Owns the listening socket and runs the accept loop on its own thread. The socket is bound in the
 * constructor, so callers check serverHaveError before start(). Each accepted socket becomes an
 * AcceptedClient right here; only clients that come out online are passed to the listener on the
 * FX thread. Any accept failure, including the one caused by cancel(), ends the loop and is
 * reported through onSocketError.
 */
package com.minedor.messenger.server;

import com.minedor.utils.Global;

import java.net.ServerSocket;
import java.net.Socket;

import javafx.application.Platform;

public class ServerService extends Thread {
    private ServerListener serverListener;

    private ServerSocket serverSocket;
    private String errorMessage;
    private boolean haveError;

    public ServerService(int port, ServerListener serverListener) {
        this.serverListener = serverListener;
        try {
            this.serverSocket = new ServerSocket(port);
        } catch (Exception e) {
            errorMessage = e.getLocalizedMessage();
            haveError = true;
            Global.logE(errorMessage);
        }
    }

    public boolean serverHaveError() {
        return haveError;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Closing the socket makes the blocking accept() throw, and that is how the loop is stopped.
     */
    public void cancel() {
        try {
            serverSocket.close();
        } catch (Exception e) {
        }
    }

    @Override
    public void run() {
        while (true) {
            final Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (final Exception e) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        if (serverListener != null) {
                            serverListener.onSocketError(e.getLocalizedMessage());
                        } else e.printStackTrace();
                    }
                });
                Global.logE(new StringBuilder("BREAK: ").append(e.getLocalizedMessage()).toString());
                return; //сервер остановлен
            }
            try {
                // The hello read blocks this loop for up to 40 seconds per connection, so later
                // clients wait behind a slow one. A constructor exception is logged and the loop
                // goes on accepting.
                final AcceptedClient client=new AcceptedClient(socket, serverListener);
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        if (serverListener != null) {
                            if (client != null && client.isOnline()) serverListener.onClientAccept(client);
                        }
                    }
                });
            }catch (Exception e){
                Global.logD(e.getLocalizedMessage());
            }
        }
    }

    public void setServerListener(ServerListener serverListener) {
        this.serverListener = serverListener;
    }
}
