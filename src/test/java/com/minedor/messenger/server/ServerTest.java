/*
 * Starts the server app once on a free port and talks to it over loopback through TestClient
 * connections, each of which sends its hello on construction. Every test uses its own group names
 * (s1 to s6), so contact lists from other tests never match the strings asserted. The start and
 * stop test ends by starting the server again on the same port, so the other tests still find it
 * running. The table and labels are read on the FX thread through onFx and eventuallyOnFx.
 */
package com.minedor.messenger.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static com.minedor.FxTest.closeMessageBoxes;
import static com.minedor.FxTest.eventually;
import static com.minedor.FxTest.eventuallyOnFx;
import static com.minedor.FxTest.onFx;

import com.minedor.FxTest;
import com.minedor.Peer;
import com.minedor.messenger.client.ChatMessage;
import com.minedor.utils.DataBaseHelper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.prefs.Preferences;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServerTest {

    private static MainView view;
    private static int port;

    @BeforeAll
    static void startServerApp() throws Exception {
        FxTest.startup();
        // removes the saved port so the app does not start from one left by an earlier run.
        Preferences.userRoot().node("MessageServer").remove("server_port");
        view = onFx(new Callable<MainView>() {
            @Override
            public MainView call() {
                Stage stage = new Stage();
                new ServerApp().start(stage);
                return (MainView) stage.getScene().getRoot();
            }
        });
        // the port was free when checked, then released for the server to bind.
        port = freePort();
        // fills the port field and fires the start button.
        startOn(String.valueOf(port));
    }

    @Test
    void startStopEmptyPortAndPortInUse() throws Exception {
        assertEquals("Остановить", button().getText());
        // a connected client, so stopping the server can be seen to end its stream.
        TestClient client = new TestClient("s1", "start");

        startOn(String.valueOf(port)); // the button now stops the server
        assertEquals("Запустить", button().getText());
        // stopping the server must end this client's stream.
        assertTrue(client.closed());
        // clears any box shown by stopping; its text is not checked.
        closeMessageBoxes();

        startOn("");
        assertEquals("Не указан порт сервера", closeMessageBoxes());

        ServerSocket taken = new ServerSocket(0);
        startOn(String.valueOf(taken.getLocalPort()));
        // a port already bound elsewhere must fail with this message and leave the server stopped.
        assertEquals("Адрес уже используется", closeMessageBoxes());
        assertEquals("Запустить", button().getText());
        taken.close();

        // restarting on the shared port keeps the server up for the other tests, and a successful
        // start saves the port.
        startOn(String.valueOf(port));
        assertEquals("Остановить", button().getText());
        assertEquals(port, Preferences.userRoot().node("MessageServer").getInt("server_port", 0));
    }

    @Test
    void helloAddsAnOnlineRowAndABrokenStreamTurnsItOffline() throws Exception {
        TestClient client = new TestClient("s2", "0first"); // the group sorts first: the row is in sight
        assertTrue(eventuallyOnFx(rowIs("s2", true)));
        // green is the colour of an online client's name.
        assertTrue(eventuallyOnFx(nameIn("s2", Color.GREEN)));

        // the row stays after the stream breaks but turns offline, and the name turns black.
        client.socket.close();
        assertTrue(eventuallyOnFx(rowIs("s2", false)));
        assertTrue(eventuallyOnFx(nameIn("s2", Color.BLACK)));
    }

    @Test
    void contactsGoToTheSameGroupAndAll() throws Exception {
        TestClient alice = new TestClient("alice", "s3");
        TestClient bob = new TestClient("bob", "s3");
        // alice and bob share group s3, so each receives the other's record with online flag 1.
        assertEquals("bobs3|bob|s3|1", alice.next(Message.COMMAND_SEND_CLIENT).getData());
        assertEquals("alices3|alice|s3|1", bob.next(Message.COMMAND_SEND_CLIENT).getData());

        // a client in group ALL receives the records of every client.
        TestClient all = new TestClient("all", "ALL");
        List<String> allContacts = all.contactsUntilPing();
        assertTrue(allContacts.contains("alices3|alice|s3|1"));
        assertTrue(allContacts.contains("bobs3|bob|s3|1"));

        TestClient stranger = new TestClient("stranger", "s3other");
        List<String> strangerContacts = stranger.contactsUntilPing();
        // the stranger's group differs, so it sees the ALL client but neither alice nor bob.
        assertTrue(strangerContacts.contains("allALL|all|ALL|1"));
        assertFalse(strangerContacts.contains("alices3|alice|s3|1"));
        assertFalse(strangerContacts.contains("bobs3|bob|s3|1"));

        // alice is told about the ALL client that joined after her.
        assertEquals("allALL|all|ALL|1", alice.next(Message.COMMAND_SEND_CLIENT).getData());
        bob.socket.close();
        // when bob's socket closes, alice receives his record again with flag 0.
        assertEquals("bobs3|bob|s3|0", alice.next(Message.COMMAND_SEND_CLIENT).getData());
        all.socket.close();
        stranger.socket.close();
    }

    @Test
    void chatIsRelayedOnlineAndArchivedUntilTheNextHello() throws Exception {
        File picture = new File(System.getProperty("user.home"), "s4.png");
        ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "png", picture);
        TestClient alice = new TestClient("alice", "s4");
        TestClient bob = new TestClient("bob", "s4");
        String packed = new ChatMessage("s4-1", "alices4", "bobs4", "Привет", picture).pack();
        alice.send(Message.COMMAND_SEND_CHAT, packed);
        // bob is online, so the packed chat is relayed to him unchanged.
        assertEquals(packed, bob.next(Message.COMMAND_SEND_CHAT).getData());

        bob.socket.close();
        // waits until alice has seen bob go offline before sending the next chat.
        alice.waitForContact("bobs4|bob|s4|0");
        alice.send(Message.COMMAND_SEND_CHAT, new ChatMessage("s4-2", "alices4", "bobs4", "Где ты?", null).pack());
        assertTrue(eventually(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // a chat to an offline client is archived under its id until it returns.
                return DataBaseHelper.getArhiveMessages("bobs4").size() == 1;
            }
        }));

        bob = new TestClient("bob", "s4");
        // the archived chat is delivered after bob's new hello.
        ChatMessage archived = ChatMessage.unpack(bob.next(Message.COMMAND_SEND_CHAT).getData());
        assertEquals("s4-2", archived.id);
        assertEquals("Где ты?", archived.text);
        assertTrue(eventually(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // delivering the archive empties it.
                return DataBaseHelper.getArhiveMessages("bobs4").isEmpty();
            }
        }));
    }

    @Test
    void coordinatesAreReturnedToAContactOfTheGroup() throws Exception {
        TestClient alice = new TestClient("alice", "s5");
        TestClient bob = new TestClient("bob", "s5");
        // coordinates are sent as id|latitude|longitude followed by one more field.
        alice.send(Message.COMMAND_SEND_COORDS, "alices5|55.75|37.61|1234");
        bob.waitForContact("alices5|alice|s5|1");
        assertTrue(eventuallyOnFx(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Object item : view.clientTable.getItems()) {
                    AcceptedClient client = (AcceptedClient) item;
                    // the row is found by id and its stored latitude.
                    if (client.getClientId().equals("alices5") && client.getLAT() == 55.75) {
                        return true;
                    }
                }
                return false;
            }
        }));
        // a request with empty data must return alice's coordinates exactly as she sent them.
        bob.send(Message.COMMAND_GET_COORDS, "");
        assertEquals("alices5|55.75|37.61|1234", bob.next(Message.COMMAND_SEND_COORDS).getData());
    }

    @Test
    void theServerPingsItsClients() throws Exception {
        TestClient client = new TestClient("s6", "ping");
        // next(command) skips contact records until the ping or a stream error arrives.
        assertEquals(Message.COMMAND_PING, client.next(Message.COMMAND_PING).getCommand());
    }

    private static class TestClient extends Peer {

        TestClient(String name, String group) throws Exception {
            // every TestClient opens its own socket to the shared server port.
            super(new Socket(InetAddress.getLoopbackAddress(), port));
            // the id is the name and the group joined together, followed by the name and the
            // group.
            send(Message.COMMAND_HELLO, name + group + "|" + name + "|" + group);
        }

        void waitForContact(String pack) {
            Message message = next(Message.COMMAND_SEND_CLIENT);
            // other contact records are skipped; a stream error ends the loop and then fails the
            // assertion below.
            while (message.isCommand(Message.COMMAND_SEND_CLIENT) && !message.getData().equals(pack)) {
                message = next(Message.COMMAND_SEND_CLIENT);
            }
            assertEquals(pack, message.getData());
        }

        List<String> contactsUntilPing() {
            List<String> contacts = new ArrayList<String>();
            Message message = next();
            // records are collected until the first message of another kind, which must be the
            // ping.
            while (message.isCommand(Message.COMMAND_SEND_CLIENT)) {
                contacts.add(message.getData());
                message = next();
            }
            assertEquals(Message.COMMAND_PING, message.getCommand());
            return contacts;
        }
    }

    private static Button button() {
        return (Button) view.lookup("#buttonChangeState");
    }

    /**
     * fires the single start/stop button, which starts the server when stopped and stops it when
     * running.
     */
    private static void startOn(final String text) throws Exception {
        onFx(new Callable<Void>() {
            @Override
            public Void call() {
                view.portTextField.setText(text);
                button().fire();
                return null;
            }
        });
    }

    // the row of that name is there with that status, and the counts agree with the table
    private static Callable<Boolean> rowIs(final String name, final boolean online) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                boolean found = false;
                int onlineCount = 0;
                for (Object item : view.clientTable.getItems()) {
                    AcceptedClient client = (AcceptedClient) item;
                    found |= client.getClientName().equals(name) && client.isOnline() == online;
                    onlineCount += client.isOnline() ? 1 : 0;
                }
                // besides the row itself, the total and online labels must match the table's
                // current rows.
                return found
                        && label("#allClientLabel").equals(String.valueOf(view.clientTable.getItems().size()))
                        && label("#onlineClientLabel").equals(String.valueOf(onlineCount));
            }
        };
    }

    private static String label(String id) {
        return ((Label) view.lookup(id)).getText();
    }

    private static Callable<Boolean> nameIn(final String name, final Color color) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Node node : view.clientTable.lookupAll(".table-cell")) {
                    TableCell cell = (TableCell) node;
                    // only visible, non-empty cells of the name column count, and the first one
                    // showing that name decides the result.
                    if (cell.isVisible() && !cell.isEmpty() && cell.getTableColumn() == view.tabName && name.equals(cell.getText())) {
                        return color.equals(cell.getTextFill());
                    }
                }
                return false;
            }
        };
    }

    private static int freePort() throws Exception {
        // port 0 makes the system pick an unused port, which is read and then released.
        ServerSocket socket = new ServerSocket(0);
        int free = socket.getLocalPort();
        socket.close();
        return free;
    }
}
