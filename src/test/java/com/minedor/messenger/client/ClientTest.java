/*
 * Drives the client app end to end against a loopback ServerSocket, with a Peer speaking the
 * server's side of the protocol once the client connects. The tests run in @Order and build on
 * each other through static state. Settings saved in test 1 are used for login in test 2, and the
 * contacts sent in test 4 are clicked in test 5. The chat opened in test 5 is used until test 9.
 * Each login replaces peer with a Peer on the newly accepted socket.
 */
package com.minedor.messenger.client;

import static com.minedor.FxTest.closeMessageBoxes;
import static com.minedor.FxTest.eventually;
import static com.minedor.FxTest.eventuallyOnFx;
import static com.minedor.FxTest.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minedor.FxTest;
import com.minedor.Peer;
import com.minedor.messenger.server.Message;
import com.minedor.utils.DataBaseHelper;
import com.minedor.utils.Global;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.prefs.Preferences;

import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * order matters because each test relies on the login, contacts, chat window and history left by
 * the ones before it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientTest {
	
	private static ClientApp app;
	private static Stage stage;
	private static ServerSocket server;
	/**
	 * replaced by loggedIn on every login, so it always speaks for the current connection.
	 */
	private static Peer peer;
	
	@BeforeAll
	static void startClientApp() throws Exception {
		FxTest.startup();
		// wipes stored settings and the client database so a run starts with no saved server and
		// no old messages.
		Preferences.userRoot().node("MessageServer").clear();
		new File(System.getProperty("user.home"), "MessagerClient/database.db").delete();
		// port 0 lets the system choose a free port; the backlog of 1 and the loopback address
		// keep the queue small and local.
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// accept then throws SocketTimeoutException after 10 seconds instead of hanging the run.
		server.setSoTimeout(10000);
		onFx(new Callable<Void>() {
			@Override
			public Void call() {
				app = new ClientApp();
				stage = new Stage();
				app.start(stage);
				return null;
			}
		});
	}
	
	@Test
	@Order(1)
	void settingsAreSavedAndWhatIsNotANumberIsCleared() throws Exception {
		openSettings();
		// type returns what the field holds after setText, so "" shows that input which is not a
		// number was cleared.
		assertEquals("", type("#portNumberField", "12a"));
		assertEquals("", type("#textLng", "east"));
		saveSettings(String.valueOf(server.getLocalPort()));
		Preferences preferences = Preferences.userRoot().node("MessageServer");
		assertEquals("127.0.0.1", preferences.get("server_name", null));
		assertEquals(server.getLocalPort(), preferences.getInt("server_port", 0));
		// getDouble falls back to 0 when the key is missing, so 55.75 can only come from the saved
		// latitude.
		assertEquals(55.75, preferences.getDouble("n_lat", 0));
		assertEquals(37.61, preferences.getDouble("n_lng", 0));
	}
	
	@Test
	@Order(2)
	void loginNeedsBothFieldsAndARunningServer() throws Exception {
		type("#userNameField", "alice");
		// an empty group field alone must stop the login with the message below.
		type("#userGroupField", "");
		fire(stage.getScene().getRoot(), "Войти");
		assertEquals("Заполните все поля", closeMessageBoxes());
		
		// a port that was bound and then closed has no listener, so the client's connect is
		// refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		openSettings();
		saveSettings(String.valueOf(closed.getLocalPort()));
		type("#userGroupField", "team");
		fire(stage.getScene().getRoot(), "Войти");
		// lets the failed connect attempt show its box before the windows are scanned.
		Thread.sleep(500);
		assertEquals("В соединении отказано", closeMessageBoxes());
		
		openSettings();
		saveSettings(String.valueOf(server.getLocalPort()));
		// two waiting connections fill the server's queue: the connect takes seconds, past the first heartbeat
		new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
		// these two sockets are never kept; they only take up places in the accept queue.
		new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
		fire(stage.getScene().getRoot(), "Войти");
		// the client's connect is left waiting long enough for its first heartbeat to pass.
		Thread.sleep(1500);
		server.accept().close();
		// taking both filler sockets off the queue lets loggedIn accept the client's own
		// connection next.
		server.accept().close();
		loggedIn();
	}
	
	@Test
	@Order(3)
	void pingAndCoordinatesReachTheServer() {
		// next(command) skips other messages, so this passes whenever a ping arrives before any
		// stream error.
		assertEquals(Message.COMMAND_PING, peer.next(Message.COMMAND_PING).getCommand());
		// the coordinates start with the client id and the latitude and longitude saved in test 1;
		// the rest of the data is not checked.
		assertTrue(peer.next(Message.COMMAND_SEND_COORDS).getData().startsWith("aliceteam|55.75|37.61|"));
	}
	
	@Test
	@Order(4)
	void contactsAreListedByName() throws Exception {
		// data is id|name|group|online flag; the three records are sent out of name order on
		// purpose.
		peer.send(Message.COMMAND_SEND_CLIENT, "bobteam|bob|team|1");
		peer.send(Message.COMMAND_SEND_CLIENT, "zedteam|zed|team|0");
		peer.send(Message.COMMAND_SEND_CLIENT, "annteam|ann|team|1");
		assertTrue(eventually(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// the list must be sorted by name, giving "ann bob zed " whatever order the
				// records came in.
				return contactNames().equals("ann bob zed ");
			}
		}));
		// after sorting, index 1 is bob (flag 1) and index 2 is zed (flag 0).
		assertTrue(contact(1).isOnline());
		assertFalse(contact(2).isOnline());
	}
	
	@Test
	@Order(5)
	void doubleClickOpensTheChatWithItsHistory() throws Exception {
		// a stored message from bob to alice, so opening bob's chat must show exactly one history
		// entry.
		DataBaseHelper.insertMessage(new ChatMessage("old", "bobteam", "aliceteam", "Старое", 1L, null));
		onFx(new Callable<Void>() {
			@Override
			public Void call() {
				// index 1 is bob after the name sort of test 4.
				app.clientView.clientListView.getSelectionModel().select(1);
				app.clientView.clientListView.fireEvent(doubleClick(MouseEvent.MOUSE_CLICKED));
				return null;
			}
		});
		// the chat title is the contact's name followed by the group in brackets.
		assertEquals("bob (team)", chat().getStage().getTitle());
		assertEquals(1, history());
	}
	
	@Test
	@Order(6)
	void sendingSavesTheMessageWithItsAttachment() throws Exception {
		// the attachment is written straight into the attachment directory.
		File picture = picture(new File(Global.ATTACHMENT_DIRECTORY, "sent.png"));
		// the private field is set by reflection because a file chooser cannot be driven here.
		Field attachFile = ChatView.class.getDeclaredField("attachFile");
		attachFile.setAccessible(true);
		attachFile.set(chat(), picture); // what the file chooser of addAttachment leaves
		type(chat(), "#messageTextArea", "Привет, Боб");
		fire(chat(), "Отправить");
		
		// pings and coordinates in between are skipped until the chat arrives.
		ChatMessage sent = ChatMessage.unpack(peer.next(Message.COMMAND_SEND_CHAT).getData());
		assertEquals("aliceteam", sent.fromId);
		assertEquals("bobteam", sent.toId);
		assertEquals("Привет, Боб", sent.text);
		assertEquals("sent.png", sent.attachFile.getName());
		assertTrue(eventually(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ObservableList<ChatMessage> saved = FXCollections.observableArrayList();
				DataBaseHelper.getChatMessage("bobteam", "aliceteam", saved);
				// the saved conversation must hold the old message from test 5 plus the sent one,
				// and the sent one must keep its attachment.
				return saved.size() == 2 && saved.get(1).attachFile != null;
			}
		}));
		
		// firing Send again right away must add nothing, so the history stays at two entries.
		fire(chat(), "Отправить");
		assertEquals(2, history());
	}
	
	@Test
	@Order(7)
	void receivedMessagesAreSavedShownOrMarkedUnread() throws Exception {
		File picture = picture(new File(System.getProperty("user.home"), "received.png"));
		// ann's chat is not open, so her message can only show as the new-message mark on contact
		// 0.
		peer.send(Message.COMMAND_SEND_CHAT, new ChatMessage("r1", "annteam", "aliceteam", "Я Анна", picture).pack());
		assertTrue(eventually(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return contact(0).haveNewMessage();
			}
		}));
		// a received attachment is copied into the attachment directory under its own name.
		assertTrue(new File(Global.ATTACHMENT_DIRECTORY, "received.png").exists());
		ObservableList<ChatMessage> saved = FXCollections.observableArrayList();
		DataBaseHelper.getChatMessage("annteam", "aliceteam", saved);
		assertEquals("Я Анна", saved.get(0).text);
		
		// bob's chat is open, so his message joins its history as the third entry and bob is not
		// marked unread.
		peer.send(Message.COMMAND_SEND_CHAT, new ChatMessage("r2", "bobteam", "aliceteam", "Я Боб", null).pack());
		assertTrue(eventually(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return history() == 3;
			}
		}));
		assertFalse(contact(1).haveNewMessage());
	}
	
	@Test
	@Order(8)
	void doubleClickOnAnAttachmentLeavesTheClientWorking() throws Exception {
		// reuses the name picture.png, so any file left in the home folder by ChatMessageTest is
		// overwritten.
		File picture = picture(new File(System.getProperty("user.home"), "picture.png"));
		peer.send(Message.COMMAND_SEND_CHAT, new ChatMessage("r3", "bobteam", "aliceteam", "Картинка", picture).pack());
		assertTrue(eventually(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return history() == 4;
			}
		}));
		onFx(new Callable<Void>() {
			@Override
			public Void call() {
				VBox history = (VBox) app.openChats.get(0).lookup("#chatHistoryView");
				// child 3 is the fourth history entry, message r3, and its first child is taken as
				// the attachment view.
				Node attachView = ((Parent) history.getChildren().get(3)).getChildrenUnmodifiable().get(0);
				// a press with a click count of 2, built by doubleClick below.
				attachView.fireEvent(doubleClick(MouseEvent.MOUSE_PRESSED));
				return null;
			}
		});
		Thread.sleep(3000); // the default viewer opens, or the error box shows
		closeMessageBoxes();
		// the history must still hold four entries, whether the viewer opened or an error box was
		// closed.
		assertEquals(4, history());
	}
	
	@Test
	@Order(9)
	void aMinimisedChatBlinksNoMoreOnceRestored() throws Exception {
		final Stage chatStage = chat().getStage();
		// minimised before the messages arrive, so they arrive to a chat that is out of sight.
		iconify(chatStage, true);
		peer.send(Message.COMMAND_SEND_CHAT, new ChatMessage("r4", "bobteam", "aliceteam", "Раз", null).pack());
		peer.send(Message.COMMAND_SEND_CHAT, new ChatMessage("r5", "bobteam", "aliceteam", "Два", null).pack());
		assertTrue(eventually(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// six entries: the four from earlier tests plus "Раз" and "Два".
				return history() == 6;
			}
		}));
		iconify(chatStage, false);
		Thread.sleep(1500); // the blinking sees the chat restored and stops
		iconify(chatStage, true);
		// ten checks 250 ms apart, about 2.5 seconds with the chat minimised again and nothing new
		// arriving, during which the icon must stay ic_message.png.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(250);
			assertTrue(onFx(new Callable<String>() {
				@Override
				public String call() {
					return chatStage.getIcons().get(0).getUrl();
				}
			}).endsWith("/ic_message.png"));
		}
		iconify(chatStage, false);
	}
	
	@Test
	@Order(10)
	void exitAndALostServerBringBackTheLogin() throws Exception {
		// the Exit button of the contact list view, not the login form.
		fire(app.clientView, "Выйти");
		// closed reads until the stream ends, so true means the client dropped the connection.
		assertTrue(peer.closed());
		// logged out means the login form is back and the contact list is empty.
		assertTrue(eventuallyOnFx(loggedOut()));
		
		Field trayIcon = ClientApp.class.getDeclaredField("trayIcon");
		trayIcon.setAccessible(true);
		trayIcon.set(app, null); // what addTrayIcon leaves where the system has no tray
		login();
		// closing the connection from the server's side must bring the login back just as Exit
		// did.
		peer.socket.close();
		assertTrue(eventuallyOnFx(loggedOut()));
	}
	
	@Test
	@Order(11)
	void closingTheWindowHidesIt() throws Exception {
		onFx(new Callable<Void>() {
			@Override
			public Void call() {
				// the close request is fired directly, as the window manager would send it.
				stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
				return null;
			}
		});
		assertTrue(eventually(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !stage.isShowing();
			}
		}));
	}
	
	private static void login() throws Exception {
		fire(stage.getScene().getRoot(), "Войти");
		loggedIn();
	}
	
	private static void loggedIn() throws Exception {
		// blocks until the client connects, at most the 10 seconds set on the server socket.
		peer = new Peer(server.accept());
		// the id in the hello is the name and the group joined together: alice plus team gives
		// aliceteam.
		assertEquals("aliceteam|alice|team", peer.next(Message.COMMAND_HELLO).getData());
		assertTrue(eventuallyOnFx(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// logged in means the window title is the user name and the login form is gone.
				return stage.getTitle().equals("alice") && stage.getScene().getRoot().lookup("#userNameField") == null;
			}
		}));
	}
	
	private static File picture(File file) throws Exception {
		// a small 64 by 48 image is enough to exercise the attachment path.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}
	
	// minimises or restores the window the way a window manager reports it: Xvfb has none
	private static void iconify(final Stage window, final boolean iconified) throws Exception {
		// iconifiedPropertyImpl is a private method of Stage and holds the writable property
		// behind isIconified.
		final Method state = Stage.class.getDeclaredMethod("iconifiedPropertyImpl");
		state.setAccessible(true);
		onFx(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				((ReadOnlyBooleanWrapper) state.invoke(window)).set(iconified);
				return null;
			}
		});
	}
	
	/**
	 * clickCount 2 with the primary button down; the event is marked synthesized, with no modifier
	 * keys and no pick result.
	 */
	private static MouseEvent doubleClick(EventType<MouseEvent> type) {
		return new MouseEvent(type, 0, 0, 0, 0,
				MouseButton.PRIMARY, 2, false, false, false, false, true, false, false, true, false, false, null);
	}
	
	private static Callable<Boolean> loggedOut() {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return stage.getScene().getRoot().lookup("#userNameField") != null
						&& app.clientView.clientListView.getItems().isEmpty();
			}
		};
	}
	
	private static Parent settingsRoot() {
		for (Window window : Window.getWindows()) {
			// the settings window is recognised by its server name field; the first window that
			// has one is returned, or null if none does.
			if (window.getScene().getRoot().lookup("#serverNameField") != null) {
				return window.getScene().getRoot();
			}
		}
		return null;
	}
	
	private static void openSettings() throws Exception {
		fire(stage.getScene().getRoot(), "Настройки");
		assertNotNull(onFx(new Callable<Parent>() {
			@Override
			public Parent call() {
				return settingsRoot();
			}
		}));
	}
	
	private static void saveSettings(String port) throws Exception {
		type("#serverNameField", "127.0.0.1");
		type("#portNumberField", port);
		type("#textLat", "55.75");
		type("#textLng", "37.61");
		// Save is found by its button text inside the settings window.
		fire(settingsRoot(), "Сохранить");
	}
	
	// types into the field of that id, in the settings or the main window, and returns what it then holds
	private static String type(final String id, final String text) throws Exception {
		return onFx(new Callable<String>() {
			@Override
			public String call() {
				Parent settings = settingsRoot();
				// falls back to the main window whenever no settings window is found.
				Parent root = settings != null && settings.getScene().getWindow().isShowing() ? settings : stage.getScene().getRoot();
				TextInputControl field = (TextInputControl) root.lookup(id);
				field.setText(text);
				return field.getText();
			}
		});
	}
	
	private static void type(final Parent root, final String id, final String text) throws Exception {
		onFx(new Callable<Void>() {
			@Override
			public Void call() {
				((TextInputControl) root.lookup(id)).setText(text);
				return null;
			}
		});
	}
	
	private static void fire(final Parent root, final String text) throws Exception {
		onFx(new Callable<Void>() {
			@Override
			public Void call() {
				// every button with that text is fired, not just the first; if none matches,
				// nothing happens and no error is raised.
				for (Node node : root.lookupAll(".button")) {
					if (text.equals(((Button) node).getText())) {
						((Button) node).fire();
					}
				}
				return null;
			}
		});
	}
	
	private static ChatView chat() throws Exception {
		return onFx(new Callable<ChatView>() {
			@Override
			public ChatView call() {
				// the first open chat, which is bob's from test 5 onward.
				return app.openChats.get(0);
			}
		});
	}
	
	private static int history() throws Exception {
		return onFx(new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				// one child of chatHistoryView per message shown.
				return ((VBox) app.openChats.get(0).lookup("#chatHistoryView")).getChildren().size();
			}
		});
	}
	
	private static Client contact(final int index) throws Exception {
		return onFx(new Callable<Client>() {
			@Override
			public Client call() {
				// list items are cast to Client; index follows the name sort.
				return (Client) app.clientView.clientListView.getItems().get(index);
			}
		});
	}
	
	private static String contactNames() throws Exception {
		return onFx(new Callable<String>() {
			@Override
			public String call() {
				StringBuilder names = new StringBuilder();
				for (Object item : app.clientView.clientListView.getItems()) {
					// each name is followed by a space, which is why the expected string ends with
					// one.
					names.append(((Client) item).getClientName()).append(" ");
				}
				return names.toString();
			}
		});
	}
}
