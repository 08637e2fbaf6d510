/*
 * Builds the server window from MainView.fxml and acts as the hub: it keeps the observable client
 * list, starts and stops ServerService, and routes protocol messages between clients. Connections
 * arrive through the inner ServerListener on the JavaFX thread. An accepted client replaces any
 * entry with the same id and receives the visible contact list and its stored offline messages;
 * only then is its reader thread started. Chat frames go to an online recipient or are stored in
 * the database. Status changes are sent to online clients that share the group, or where either
 * side is in group "ALL".
 */
package com.minedor.messenger.server;

import com.minedor.MessageBox.MessageBox;
import com.minedor.messenger.client.ChatMessage;
import com.minedor.utils.DataBaseHelper;
import com.minedor.utils.Global;

import java.net.URL;
import java.util.Comparator;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;
import javafx.util.Callback;

public class MainView extends BorderPane {
    private final URL location;
    private ServerApp controller;
    /**
     * Every client seen since start-up, online or not. Entries are replaced by id rather than
     * duplicated, and the list is changed only from FX-thread callbacks and handlers.
     */
    private ObservableList<AcceptedClient> clientList;
    private ServerService serverService;
    /**
     * One listener instance is given both to ServerService and to each accepted client, so every
     * callback lands in the same handler.
     */
    private final ServetTalk serverTalk;

    /**
     * Zero means no valid port has been entered. In that case the start/stop button only shows a
     * warning and the constructor does not start the server.
     */
    private int port;
    private boolean serverRunning;

    @FXML
    TableView clientTable;

    @FXML
    TableColumn tabName;
    @FXML
    TableColumn tabGroup;

    @FXML
    private ListView<String> logList;

    @FXML
    private Button buttonChangeState;

    /**
     * Stopping closes every client before closing the server socket. The accept failure that
     * follows reaches onSocketError, which runs the same shutdown again and also shows the error
     * text.
     */
    @FXML
    private void onClickChangeState(ActionEvent event) {
        if (port == 0) {
            new MessageBox(this, Global.getStringRU("server_port_dont_filled")).show();
        } else {
            if (serverRunning) {
                for (AcceptedClient client : clientList) {
                    client.close();
                }
                serverService.cancel();
                buttonChangeState.setText(Global.getStringRU("start"));
                serverRunning = false;
                dataSetChanged();
                controller.setTrayOffLine();
            } else {
                serverRun();
            }
        }
    }

    @FXML
    TextField portTextField;

    @FXML
    private Label allClientLabel;
    @FXML
    private Label onlineClientLabel;

    public MainView(ServerApp controller) {
        location = getClass().getResource("MainView.fxml");
        this.controller = controller;

        clientList = FXCollections.observableArrayList();
        serverTalk = new ServetTalk();

        FXMLLoader fxmlLoader = new FXMLLoader(location);
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // The stored port is restored from preferences. When it is set, the server starts at the
        // end of this constructor.
        port = Global.preferences.getInt("server_port", 0);
        if (port != 0) {
            portTextField.setText(new StringBuilder().append(port).toString());
        }
        // Each column takes half the table width.
        tabName.prefWidthProperty().bind(clientTable.widthProperty().divide(2));
        tabGroup.prefWidthProperty().bind(clientTable.widthProperty().divide(2));

        // Every edit is parsed and saved at once. Text that is not a number sets port to 0 and
        // clears the field; the resulting empty string fails parsing again and leaves port at 0.
        portTextField.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                try {
                    port = Integer.parseInt(newValue);
                    Global.preferences.putInt("server_port", port);
                } catch (Exception ex) {
                    port = 0;
                    portTextField.setText("");
                }
            }
        });

        tabName.setCellValueFactory(new PropertyValueFactory<AcceptedClient, String>("clientName"));
        tabGroup.setCellValueFactory(new PropertyValueFactory<AcceptedClient, String>("clientGroup"));
        // Name cells look up the client by row index in clientList instead of using the cell item.
        // Online clients are shown in green and offline ones in black, which depends on the table
        // showing clientList in the list's own order.
        tabName.setCellFactory(new Callback<TableColumn, TableCell>() {
            public TableCell call(TableColumn p) {
                return new TableCell() {
                    @Override
                    public void updateItem(Object item, boolean empty) {
                        super.updateItem(item, empty);
                        if (!isEmpty()) {
                            TableRow curRow = getTableRow();
                            AcceptedClient client = clientList.get(curRow.getIndex());
                            if (client.isOnline()) {
                                setTextFill(Color.GREEN);
                            } else {
                                setTextFill(Color.BLACK);
                            }
                            setText(client.getClientName());
                        }
                    }
                };
            }
        });
        clientTable.setItems(clientList);
        if (port != 0) {
            serverRun();
        }
    }

    public ServerService getServerService() {
        return serverService;
    }

    /**
     * ServerService opens the ServerSocket in its constructor, so a bind failure is known before
     * start(). On error only a message box is shown and serverRunning stays false.
     */
    private void serverRun() {
        serverService = new ServerService(port, serverTalk);
        if (serverService.serverHaveError()) {
            new MessageBox(this, serverService.getErrorMessage()).show();
        } else {
            serverRunning = true;
            buttonChangeState.setText(Global.getStringRU("stop"));
            serverService.start();
            controller.setTrayOnline();
        }
    }

    private class ServetTalk implements ServerListener {
        @Override
        public void onClientAccept(AcceptedClient client) {
            if (client != null){
                updateClient(client);
                client.setServerListener(serverTalk);
                sendClientList(client);
                sendArhiveMessages(client);
                client.start();
            }
        }

        private void sendClientList(AcceptedClient client) {// отправка списка пользователей подключившемуся клиенту
            for (AcceptedClient ac : clientList) {
                // A contact is visible when it is not the client itself and either both share a
                // group or one of them is in group ALL. The first failed write stops the whole
                // listing.
                if (!ac.getClientId().equals(client.getClientId()) && (ac.getClientGroup().equals(client.getClientGroup()) || client.getClientGroup().equals("ALL") || ac.getClientGroup().equals("ALL"))) {
                    Message message = new Message(Message.COMMAND_SEND_CLIENT, ac.pack());
                    try {
                        message.send(client.getOutput());
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }
        }
        private void sendCoordsList(AcceptedClient client) {// отправка координат контактов запросившему клиенту
            for (AcceptedClient ac : clientList) {
                // Uses the same visibility rule as sendClientList, limited to online contacts with
                // a non-zero latitude. A contact that has never reported coordinates is skipped.
                if (!ac.getClientId().equals(client.getClientId()) && ac.isOnline()&& ac.getLAT() != 0 && (ac.getClientGroup().equals(client.getClientGroup()) || client.getClientGroup().equals("ALL") ||ac.getClientGroup().equals("ALL"))) {
                        Message message = new Message(Message.COMMAND_SEND_COORDS, ac.packLATLNG());
                        try {
                            message.send(client.getOutput());
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }

                }
            }
        }

        private void sendArhiveMessages(AcceptedClient client) {// отправка списка архивных сообщений
            // Each archived message is removed from the database only after its send succeeds. On
            // the first failure the loop stops, and that message and the rest stay stored.
            ObservableList<ChatMessage> messages = DataBaseHelper.getArhiveMessages(client.getClientId());
            for (ChatMessage chatMessage : messages) {
                try {
                    Message message = new Message(Message.COMMAND_SEND_CHAT, chatMessage.pack());
                    message.send(client.getOutput());
                    DataBaseHelper.removeArhiveMessage(chatMessage);
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
        }

        @Override
        public void onClientMessage(AcceptedClient client, Message message) {
            switch (message.getCommand()) {
                case Message.ERROR_READ_STREAM:           //канал связи оборван
                case Message.ERROR_TIMEOUT:
                    // Both cases close the client and re-add it as offline, which also announces
                    // the offline status to its contacts.
                    client.close();
                    updateClient(client);
                    return;
                case Message.COMMAND_PING:
                    break;
                case Message.COMMAND_SEND_CHAT:           //получено сообщение
                    ChatMessage chatMessage = null;
                    // The received frame is forwarded unchanged to the recipient named by toId. If
                    // no online client has that id, or the send throws, the unpacked message is
                    // stored in the database for delivery on the recipient's next connection. If
                    // unpacking fails, nothing is stored.
                    try {
                        chatMessage = ChatMessage.unpack(message.getData());
                        AcceptedClient ac = getClientForId(chatMessage.toId);
                        if (ac != null) {
                            message.send(ac.getOutput()); //отправляем сообщение клиенту назначения
                            // A successful write is taken as proof that the recipient is online.
                            ac.setOnline(true);

                        } else throw new Exception(new StringBuilder("client ").append(chatMessage.toId).append(" offline").toString());
                    } catch (Exception e) {
                        if (chatMessage != null) DataBaseHelper.insertMessage(chatMessage);
                        return;
                    }
                    break;
                case Message.COMMAND_SEND_COORDS: {           //получены координаты
                    // Coordinates are only stored on the sender; other clients fetch them with
                    // COMMAND_GET_COORDS.
                    client.setLATLNG(message.getData());
                }
                    break;
                case Message.COMMAND_GET_COORDS: {           //Запрос на получение координат другов
                    sendCoordsList(client);
                }
                    break;
                default:
                    // Other commands, including PING replies, get no further handling beyond this
                    // log line.
                    Global.logD(message.getData());
                    break;
            }

        }

        @Override
        public void onSocketError(String errMessage) {
            // Runs when accept fails, including after cancel() has closed the server socket. It
            // puts the UI back into the stopped state and shows the error.
            for (AcceptedClient client : clientList) {
                client.close();
            }
            serverService.cancel();
            buttonChangeState.setText(Global.getStringRU("start"));
            serverRunning = false;
            dataSetChanged();
            controller.setTrayOffLine();
            new MessageBox(MainView.this, errMessage).show();
        }
    }

    /**
     * Returns the matching entry only if it is online. An offline match gives null, which the chat
     * handler treats as undeliverable.
     */
    private AcceptedClient getClientForId(String id) {
        for (AcceptedClient ac : clientList) {
            if (ac.getClientId().equals(id)) {
                if (ac.isOnline()) return ac;
            }
        }
        return null;
    }

    /**
     * Counts online clients and updates both labels, then refreshes the table and sorts by group
     * name. The sort is stable, so clients within one group keep their list order.
     */
    private void dataSetChanged() {
        int itemCount = clientList.size();
        int onLineCount = 0;
        for (AcceptedClient client : clientList) {
            if (client.isOnline()) onLineCount++;
        }
        allClientLabel.setText(new StringBuilder().append(itemCount).toString());
        onlineClientLabel.setText(new StringBuilder().append(onLineCount).toString());
        clientTable.refresh();
        FXCollections.sort(clientList, new Comparator<AcceptedClient>() {
            @Override
            public int compare(AcceptedClient one, AcceptedClient two) {
                return one.getClientGroup().compareTo(two.getClientGroup());
            }
        });

    }

    /**
     * Sends client.pack() to every other online client in the same group, or where either side is
     * in group ALL. A failed write is logged and the loop moves on to the next client.
     */
    private void alertClientStatusChanges(AcceptedClient client) { //алёрт всем онлайн пользователям о смене статуса клиента
        for (AcceptedClient ac : clientList) {
            if (ac.isOnline()) {
                if (!ac.getClientId().equals(client.getClientId()))
                    if (ac.getClientGroup().equals(client.getClientGroup()) || client.getClientGroup().equals("ALL")||ac.getClientGroup().equals("ALL")) {
                        Message message = new Message(Message.COMMAND_SEND_CLIENT, client.pack());
                        try {
                            message.send(ac.getOutput());
                        } catch (Exception e) {
                            Global.logE(e.getLocalizedMessage());
                        }
                    }
            }
        }
    }

    /**
     * Removes the first entry with the same id and appends the new object, so a reconnecting
     * client moves to the end before the sort. It then refreshes the view and announces the new
     * status.
     */
    private void updateClient(AcceptedClient client) {
        AcceptedClient acceptedClient = null;
        for (AcceptedClient ac : clientList) {
            if (ac.getClientId().equals(client.getClientId())) {
                acceptedClient = ac;
                break;
            }
        }
        if (acceptedClient != null) clientList.remove(acceptedClient);
        clientList.add(client);
        dataSetChanged();
        alertClientStatusChanges(client);
    }
}
