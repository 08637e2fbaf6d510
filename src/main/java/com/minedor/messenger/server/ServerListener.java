/*
 * Receives new connections, client messages and accept failures from the server's network threads.
 */
package com.minedor.messenger.server;

public interface ServerListener {
    public void onClientAccept(AcceptedClient client);
    public void onClientMessage(AcceptedClient client,Message message);
    public void onSocketError(String errMessage);
}
