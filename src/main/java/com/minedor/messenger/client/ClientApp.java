/*
 * A JavaFX desktop messenger client that shows a login form stacked over a client list. On login
 * it connects on a background task and sends a hello message. A reader thread then passes each
 * incoming server message to processMessage on the FX thread, which updates the client list,
 * delivers chat text to open chat windows or flags the sender, and handles disconnects. Once
 * connected, two timers send pings and saved coordinates, and any failed send tears the connection
 * down through disconnect. The socket and stream fields, clientList and openChats are shared
 * across these paths, and a tray icon shows online, offline and new-message state.
 */
package com.minedor.messenger.client;

import com.minedor.MessageBox.MessageBox;
import com.minedor.messenger.server.Message;
import com.minedor.utils.DataBaseHelper;
import com.minedor.utils.DataInputStreamEx;
import com.minedor.utils.DataOutputStreamEx;
import com.minedor.utils.Global;

import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.net.Socket;
import java.net.URL;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ProgressIndicatorBuilder;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.BorderPaneBuilder;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;
import javafx.util.Callback;
import javafx.util.Duration;

import javax.swing.ImageIcon;

public class ClientApp extends Application {
	// INTERVAL FOR SERVER CHECKING IN MILISECONDS 
	public static final int HEARD_BEAT_TIMEOUT = 20 * 1000;
	
	/**
	 * Runs on a separate thread started from LoginView. call() fills the outer socket, input and
	 * output fields that ServerTalk and both timers use later. The running, succeeded and
	 * cancelled callbacks run on the FX thread, so they can safely change the scene.
	 */
	private class ConnectToServer extends Task<String> {
		private String errorMessage;
		/**
		 * A semi-transparent white overlay with a spinner, added on top of root while connecting
		 * and removed whether the attempt succeeds or fails.
		 */
		private ProgressIndicator indicator = ProgressIndicatorBuilder.create()
														.maxHeight(50)
														.maxWidth(50)
														.build();
		private BorderPane pane = BorderPaneBuilder.create()
												.style("-fx-background-color:white")
												.center(indicator)
												.opacity(0.7)
												.build();
		@Override
		protected String call() throws Exception {
			try {
				socket = new Socket(serverName, serverPort);
				input = new DataInputStreamEx (socket.getInputStream());
				output = new DataOutputStreamEx (socket.getOutputStream());
				// The hello payload is id, name and group joined with "|", and userId is itself
				// name followed by group.
				Message message = new Message(Message.COMMAND_HELLO, userId + "|" + userName + "|" + userGroup);
				message.send(output);
			} catch (Exception e) {
				errorMessage = e.getLocalizedMessage();
				// Cancelling from inside call() puts the task in the cancelled state, so
				// cancelled() shows errorMessage and succeeded() never runs. The null returned
				// afterwards is then ignored.
				cancel();
			}
			return null;
		}
		
		@Override
		protected void cancelled() {
			root.getChildren().remove(pane);
			new MessageBox(root, errorMessage).show();
			super.cancelled();
		}
		
		@Override
		protected void running() {
			root.getChildren().add(pane);
			super.running();
		}
		
		@Override
		protected void succeeded() {
			root.getChildren().remove(pane);
			// Removing loginView, the top child of the stack, reveals the clientView underneath.
			root.getChildren().remove(loginView);
			super.succeeded();
		}
	}
	
	/**
	 * With a system tray, the close request is consumed and the window is only hidden, so the app
	 * keeps running and can be reopened from the tray. Without one, the whole JVM exits.
	 */
	private class OnStageClose implements EventHandler<WindowEvent> {
		public void handle(WindowEvent event) {
			if (SystemTray.isSupported()) {
				// hide and not exit
				event.consume();
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						primaryStage.hide();
					}});
			
			} else {
				System.exit(0);
			}
		}
	}
	
	private Stage primaryStage;
	private final StackPane root = new StackPane();
	private LoginView loginView;
	protected ClientView clientView;
	private SettingsView settingsView;
	private String userName;
	private String userGroup;
	private String userId;
	private String serverName;
	private int serverPort;
	private Socket socket;
	private DataInputStreamEx input;
	private DataOutputStreamEx output;
	private ServerTalk serverTalk;
	/**
	 * Coordinates entered in the settings window and sent by sendCoords. Zero means unset, and
	 * sendCoords skips sending while N_LAT is 0.
	 */
	private double N_LAT;
	private double N_LNG; 
	private TrayIcon trayIcon;
	/**
	 * Both timers are created anew on each successful connection and cancelled in disconnect.
	 */
	private Timer hearBearTimer;
	private Timer sendCoordsTimer;
	
	/**
	 * AWT images are used for the tray icon, while the list cells use separate JavaFX images
	 * loaded from the same files.
	 */
	private final Image trayImageOnline = new ImageIcon(getClass().getResource("ic_online.png")).getImage();
	private final Image trayImageOffline = new ImageIcon(getClass().getResource("ic_offline.png")).getImage();
	private final Image newMessageTrayImage1 = new ImageIcon(getClass().getResource("ic_message_small.png")).getImage();
	private final Image newMessageTrayImage2 = new ImageIcon(getClass().getResource("ic_message_recieved_small.png")).getImage();
	
	/**
	 * Backing list of clientListView, changed only on the FX thread: in processMessage, and in
	 * disconnect through runLater.
	 */
	private ObservableList<Client> clientList = FXCollections.observableArrayList();
	/**
	 * Open chat windows, searched one by one by client id to route incoming messages and to avoid
	 * opening a second window for the same client.
	 */
	protected ObservableList<ChatView> openChats = FXCollections.observableArrayList();
	
	@Override
	public void start(Stage primaryStage) {
		this.primaryStage = primaryStage;
		Global.initClient();
		// Must run before the views are built, because the FXML initialize methods of LoginView
		// and SettingsView copy userName, userGroup, serverName and serverPort into their text
		// fields.
		initialize();
		loginView = new LoginView();
		clientView = new ClientView();
		settingsView = new SettingsView();
		// Without this, hiding the only window to the tray would end the JavaFX runtime.
		Platform.setImplicitExit(false);
		// loginView is added last, so it sits on top of clientView until a connection succeeds.
		root.getChildren().addAll(clientView, loginView);
		Scene scene = new Scene(root);
        primaryStage.setScene(scene);
        primaryStage.getIcons().add(new javafx.scene.image.Image(getClass().getResource("icon.png").toString()));
        primaryStage.setTitle(Global.getStringRU("client"));
        primaryStage.setOnCloseRequest(new OnStageClose());
        primaryStage.show();
        addTrayIcon();
	}

	private void initialize() {
		serverName = Global.preferences.get("server_name", "");
		serverPort = Global.preferences.getInt("server_port", 0);
		userName = Global.preferences.get("user_name", "");
		userGroup =  Global.preferences.get("user_group", "");
		// Name and group are concatenated with no separator, for example "ann" and "g1" give
		// "anng1", the same value getMyId returns.
		userId = userName + userGroup;
	}

	final ActionListener closeListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			System.exit(0);
		}
	};

	ActionListener showListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// AWT listeners run on the AWT event thread, so stage calls are posted to the FX
			// thread.
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					primaryStage.show();
				}
			});
		}
	};
	
	private class OnClickTrayIcon extends MouseAdapter {
		@Override
		public void mouseClicked(java.awt.event.MouseEvent e) {
			// A single click restores the window even if it was minimised, not only when hidden.
			if (e.getClickCount() == 1) {
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						primaryStage.setIconified(false);
						primaryStage.show();
					}
				});
			}
		}
	}
	
	private void addTrayIcon() {
		if (SystemTray.isSupported()) {
			// Menu
			PopupMenu popupMenu = new PopupMenu();
			MenuItem showItem = new MenuItem(Global.getStringRU("open"));
			showItem.addActionListener(showListener);
			popupMenu.add(showItem);
			MenuItem closeItem = new MenuItem(Global.getStringRU("exit"));
			closeItem.addActionListener(closeListener);
			popupMenu.add(closeItem);
			// Icon
			trayIcon = new TrayIcon(trayImageOffline);
			trayIcon.addMouseListener(new OnClickTrayIcon());
			trayIcon.setPopupMenu(popupMenu);
			// Add
			try {
				SystemTray.getSystemTray().add(trayIcon);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void main(String[] args) {
		launch(args);
	}
	
	public String getMyId() {
		return userName + userGroup;
	}
	
	public DataOutputStreamEx getOutput() {
		return output;
	}
	
	/**
	 * Called from timer threads, the exit button and processMessage. The UI changes are therefore
	 * posted with runLater, while the timer cancels and stream closes run on the calling thread.
	 * Each close swallows its own exception, so a null or already closed stream does not stop the
	 * later closes.
	 */
	private void disconnect() {
		if (hearBearTimer != null) {
			hearBearTimer.cancel();
		}
		if (sendCoordsTimer != null) {
			sendCoordsTimer.cancel();
		}
		try {
			output.close();
		} catch (Exception e) {}
		try {
			input.close();
		} catch (Exception e) {}
		try {
			socket.close();
		} catch (Exception e) {}
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				primaryStage.setTitle(Global.getStringRU("client"));
				clientList.clear();
				if (trayIcon != null) {
					trayIcon.setImage(trayImageOffline);
					trayIcon.setToolTip(Global.getStringRU("client"));
				}
			}
		});
	}
	
	/**
	 * Blocks reading one Message at a time from input. It queues each one for the FX thread and
	 * ends only after reading a message whose command is ERROR_READ_STREAM.
	 */
	private class ServerTalk extends Thread {
		@Override
		public void run() {
			while (true) {
				final Message message = new Message(input);
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						processMessage(message);
					}
				});
				// Checked after queuing, so the error message itself still reaches processMessage,
				// which disconnects and shows the login form again.
				if (message.isCommand(Message.ERROR_READ_STREAM)) {
					break;
				}
			}
		}
	}
	
	private void processMessage(Message message) {
		switch (message.getCommand()) {
			case Message.ERROR_READ_STREAM:
				disconnect();
				// Puts the login form back on top so the user can reconnect.
				root.getChildren().add(loginView);
				if (trayIcon != null) {
					trayIcon.setImage(trayImageOffline);
					trayIcon.setToolTip(Global.getStringRU("client"));
				}
				Global.logD(message.getData());
				return;
			case Message.COMMAND_SEND_CLIENT:
				try {
					// Replaces any existing entry with the same id, so status changes for a known
					// client update its row.
					Client client = new Client(message.getData());
					updateClient(client);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			case Message.COMMAND_SEND_CHAT:
				try {
					ChatMessage newMessage = ChatMessage.unpack(message.getData());
					// The message is stored before delivery, so it is saved even if no chat window
					// is open.
					DataBaseHelper.insertMessage(newMessage);
					Client sender = getClientForId(newMessage.fromId);
					// With no open chat for the sender, the sender's row is flagged, the list is
					// redrawn, a sound plays and the tray icon starts blinking.
					if (!notifyOpenChats(sender, newMessage)) {
						sender.setNewMessage(true);
						clientView.dataSetChanges();
						Global.playNewMessage();
						newMessageTrayIconBlinking();
					}
				} catch (final Exception ex) {
					ex.printStackTrace();
				}
				// Returning here, and for pings, skips the debug log at the end, which only client
				// updates and unknown commands reach.
				return;
				
			case Message.COMMAND_PING:
				return;
		}
		Global.logD("CLIENT:" + message.getData());
	}
	
	/**
	 * Linear search by id. When nothing matches, it returns a new Client named "anonimous" in the
	 * user's own group, which is not added to clientList.
	 */
	private Client getClientForId(String id) {
		for (Client item : clientList) {
			if (item.getClientId().equals(id)) {
				return item;
			}
		}
		return new Client("anonimous", userGroup);
	}
	
	/**
	 * Removes the entry with the same id before appending, so an id that appeared at most once
	 * still does. dataSetChanges then re-sorts by name.
	 */
	private void updateClient(Client client) {
		Client oldClient = null;
		for (Client item : clientList) {
			if (item.getClientId().equals(client.getClientId())) {
				oldClient = item;
				break;
			}
		}
		if (oldClient != null) {
			clientList.remove(oldClient);
		}
		clientList.add(client);
		clientView.dataSetChanges();
	}
	
	/**
	 * Returns true when a chat window for the sender is open: the message is appended there and
	 * the window is raised. False tells the caller to notify through the list and tray instead.
	 */
	private boolean notifyOpenChats(Client sender,  ChatMessage newMessage) {
		for (ChatView item : openChats) {
			if (item.getClientId().equals(sender.getClientId())) {
				item.addNewMessage(newMessage);
				item.getStage().toFront();
				return true;
			}
		}
		return false;
	}
	
	private void newMessageTrayIconBlinking() {
		// && binds tighter than ||, so this returns early when there is no tray, or when the
		// window is visible and not minimised. In both cases the main window is just brought to
		// the front.
		if (!SystemTray.isSupported() || primaryStage.isShowing() && !primaryStage.isIconified()) {
			primaryStage.toFront();
			return;
		}
		// Ticks once a second, swapping between the two message images. It stops and shows the
		// online image as soon as the window is visible and not minimised. Each new unseen message
		// starts its own timeline.
		final Timeline timeline = new Timeline();
		final SimpleBooleanProperty blink = new SimpleBooleanProperty();
		blink.set(false);
		KeyFrame kf = new KeyFrame(Duration.seconds(1), new EventHandler<javafx.event.ActionEvent>() {
			@Override
			public void handle(javafx.event.ActionEvent event) {
				if (primaryStage.isShowing() && !primaryStage.isIconified()) {
					timeline.stop();
					trayIcon.setImage(trayImageOnline);
					return;
				}
				if (blink.get()) {
					trayIcon.setImage(newMessageTrayImage1);
				} else {
					trayIcon.setImage(newMessageTrayImage2);
				}
				blink.set(!blink.get());
			}});
		timeline.setCycleCount(Animation.INDEFINITE);
		timeline.getKeyFrames().add(kf);
		timeline.play();
	}
	
	private class LoginView extends VBox {
		private final URL location = getClass().getResource("LoginView.fxml");
		@FXML
		private TextField userGroupField;
		@FXML
		private TextField userNameField;
		
		@FXML
		void onClickEnter(javafx.event.ActionEvent event) {
			userName = userNameField.getText();
			userGroup = userGroupField.getText();
			userId = userName + userGroup;
			// The name and group are saved before the empty check, so even empty values are
			// stored.
			Global.preferences.put("user_name", userName);
			Global.preferences.put("user_group", userGroup);
			if (Global.isEmpty(userName) || Global.isEmpty(userGroup)) {
				new MessageBox(this, Global.getStringRU("fill_all_fields")).show();
				return;
			}
			// The success handler runs on the FX thread after succeeded(). It starts the reader
			// thread and timers only once a connection exists; on cancellation none of them start.
			ConnectToServer task = new ConnectToServer();
			task.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
				@Override
				public void handle(WorkerStateEvent event) {
					primaryStage.setTitle(userName);
					serverTalk = new ServerTalk();
					serverTalk.start();
					if (trayIcon != null) {
						trayIcon.setImage(trayImageOnline);
						trayIcon.setToolTip(Global.getStringRU("client") + ": " + userName + " - " + userGroup);
					}
					// once connected: a heartbeat before it would find no socket and disconnect
					hearBearTimer = new Timer();
					// The heartbeat uses fixed delay: first after 1 s, then every 20 s.
					// Coordinates use a fixed rate: first after 5 s, then every 2 * 60 * 1000 =
					// 120000 ms.
					hearBearTimer.schedule(new HeartBear(), 1000, HEARD_BEAT_TIMEOUT);
					sendCoordsTimer = new Timer();
					sendCoordsTimer.scheduleAtFixedRate(new SendCoords(), 5000, 2 * 60 * 1000);
				}
				});
			Thread thread = new Thread(task);
			thread.start();
		}
		
		@FXML
		void onClickSettings(javafx.event.ActionEvent event) {
			settingsView.show();
		}
		
		@FXML
		void initialize() {
			userNameField.setText(userName);
			userGroupField.setText(userGroup);
		}
		
		public LoginView() {
			FXMLLoader loader = new FXMLLoader(location);
			loader.setRoot(this);
			loader.setController(this);
			try {
				loader.load();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * A modal utility window whose text listeners parse input into the outer fields as the user
	 * types. Invalid text resets the value to 0 and clears the field.
	 */
	private class SettingsView extends AnchorPane {
		private final URL location = getClass().getResource("SettingsView.fxml");
		private Stage stage;
		@FXML
		private TextField portNumberField;
		@FXML
		private TextField serverNameField;
		@FXML
		private TextField textLat;
		@FXML
		private TextField textLng;
		
		@FXML
		void onSaveSettings(javafx.event.ActionEvent event) {
			serverName = serverNameField.getText();
			Global.preferences.put("server_name", serverName);
			// The port saved is serverPort as kept current by the field's listener; the field text
			// is not read again here.
			Global.preferences.putInt("server_port", serverPort);
			Global.preferences.putDouble("n_lat", N_LAT);
			Global.preferences.putDouble("n_lng", N_LNG);
			stage.close();
		}
		
		@FXML
		void initialize() {
			serverNameField.setText(serverName);
			// A port of 0 means unset, so the field stays blank.
			if (serverPort != 0) {
				portNumberField.setText(serverPort + "");
			}
			// This runs during construction in start, so the saved coordinates are loaded even if
			// the settings window is never opened.
			N_LAT = Global.preferences.getDouble("n_lat", 0);
			N_LNG = Global.preferences.getDouble("n_lng", 0);
			if (N_LAT != 0) {
				textLat.setText(N_LAT + "");
			}
			if (N_LNG != 0) {
				textLng.setText(N_LNG + "");
			}
			textLat.textProperty().addListener(new ChangeListener<String>() {
				@Override
				public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
					try {
						N_LAT = Double.parseDouble(newValue);
					} catch (Exception e) {
						// For example, "12a" fails to parse, giving 0 and an empty field. The
						// setText("") fires the listener again with "", which also fails and sets
						// 0. Setting "" again is no change, so the chain stops.
						N_LAT = 0;
						textLat.setText("");
					}
				}
			});
			textLng.textProperty().addListener(new ChangeListener<String>() {
				@Override
				public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
					try {
						N_LNG = Double.parseDouble(newValue);
					} catch (Exception e) {
						N_LNG = 0;
						textLng.setText("");
					}
				}
			});
			portNumberField.textProperty().addListener(new ChangeListener<String>() {
				@Override
				public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
					try {
						serverPort = Integer.parseInt(newValue);
					} catch (Exception e) {
						serverPort = 0;
						portNumberField.setText("");
					}
				}
			});
		}
		
		public SettingsView() {
			FXMLLoader loader = new FXMLLoader(location);
			loader.setRoot(this);
			loader.setController(this);
			try {
				loader.load();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public void show(){
			// The stage and its scene are built only once, so the same pane is reused on later
			// opens. On the first call show runs twice, which has no further effect.
			if (stage == null) {
				stage = new Stage();
				stage.setScene(new Scene(this));
				stage.initStyle(StageStyle.UTILITY);
				stage.initModality(Modality.APPLICATION_MODAL);
				stage.show();
			}
			stage.show();
		}
	}
	
	public class ClientView extends BorderPane {
		private final URL location = getClass().getResource("ClientView.fxml");
		
		@FXML
		protected ListView clientListView;
		
		@FXML
		void onCllickExit(javafx.event.ActionEvent event) {
			disconnect();
		}
		
		@FXML
		void onMouseClick(MouseEvent event) {
			// Only double-clicks open a chat. The selected index is checked against clientList
			// because the list view shows that same list in the same order.
			if (event.getClickCount() != 2) {
				return;
			}
			int selectedIndex = clientListView.getSelectionModel().getSelectedIndex();
			if (selectedIndex < 0 || selectedIndex >= clientList.size()) {
				return;
			}
			Client selectedClient = clientList.get(selectedIndex);
			ChatView chatView = findOpenChatView(selectedClient);
			if (chatView == null) {
				// Registered in openChats so later incoming messages from this client go to this
				// window.
				chatView = new ChatView(ClientApp.this, selectedClient);
				openChats.add(chatView);
			}
			Stage chatStage = chatView.getStage();
			chatStage.centerOnScreen();
			chatStage.requestFocus();
			chatStage.toFront();
			chatStage.setIconified(false);
			chatView.getStage().centerOnScreen();
		}
		
		private ChatView findOpenChatView(Client client) {
			for (ChatView item : openChats) {
				if (item.getClientId().equals(client.getClientId())) {
					return item;
				}
			}
			return null;
		}
		
		@FXML
		void initialize() {
			clientListView.setCellFactory(new ClientNameCell());
			clientListView.setItems(clientList);
		}
		
		public ClientView() {
			FXMLLoader loader = new FXMLLoader(location);
			loader.setRoot(this);
			loader.setController(this);
			try {
				loader.load();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Resetting the items forces every cell to redraw, since changes inside a Client such as
		 * its new-message flag do not fire list events. Sorting by name then reorders the
		 * observable list.
		 */
		public void dataSetChanges() {
			clientListView.setItems(null);
			clientListView.setItems(clientList);
			FXCollections.sort(clientList, new Comparator<Client>() {
				@Override
				public int compare(Client o1, Client o2) {
					return o1.getClientName().compareTo(o2.getClientName());
				}});
		}
		
		public Client getClientForId(Client clientCopy) {
			for (Client item : clientList) {
				if (item.getClientId().equals(clientCopy.getClientId())) {
					return item;
				}
			}
			// When the id is not in clientList, a new Client is built from the copy's name and
			// group.
			return new Client(clientCopy.getClientName(), clientCopy.getClientGroup());
		}
		
		/**
		 * Acts as both the cell factory and the cell: call returns a fresh cell each time the list
		 * view asks. Each cell keeps its own ImageView and Timeline across updateItem calls.
		 */
		private class ClientNameCell extends ListCell implements Callback {
			private final javafx.scene.image.Image imageOnline = new javafx.scene.image.Image(getClass().getResource("ic_online.png").toString());
			private final javafx.scene.image.Image imageOffLine = new javafx.scene.image.Image(getClass().getResource("ic_offline.png").toString());
			private final javafx.scene.image.Image imageNewMessage = new javafx.scene.image.Image(getClass().getResource("ic_message_small.png").toString());
			private final Timeline timeline = new Timeline();
			private final ImageView imageView = new ImageView();
			
			@Override
			protected void updateItem(Object value, boolean empty) {
				super.updateItem(value, empty);
				if (empty) {
					setGraphic(null);
				} else {
					Client item = (Client) value;
					HBox hBox = new HBox();
					// Opacity animates from 0.1 to 1.0 over 400 ms, then reverses, repeating until
					// the flag is cleared.
					if (item.haveNewMessage() == true) {
						// show blinking message icon
						imageView.setImage(imageNewMessage);
						KeyValue kv = new KeyValue(imageView.opacityProperty(), 0.1);
						KeyValue kv1 = new KeyValue(imageView.opacityProperty(), 1.0);
						timeline.setAutoReverse(true);
						timeline.setCycleCount(Animation.INDEFINITE);
						timeline.getKeyFrames().add(new KeyFrame(Duration.millis(0), kv));
						timeline.getKeyFrames().add(new KeyFrame(Duration.millis(400), kv1));
						timeline.play();
					} else {
						// Stops any blinking and restores full opacity before showing the online
						// or offline icon.
						timeline.stop();
						imageView.setOpacity(1);
						if (item.isOnline()) {
							imageView.setImage(imageOnline);
						} else {
							imageView.setImage(imageOffLine);
						}
					}
					hBox.getChildren().addAll(imageView, new Label(item.getClientName()));
					hBox.setSpacing(3);
					hBox.setAlignment(Pos.CENTER_LEFT);
					setGraphic(hBox);
				}
			}
			
			@Override
			public Object call(Object param) {
				return new ClientNameCell();
			}
		}
	}
	
	/**
	 * Runs on the timer's own thread. A failed ping tears the connection down.
	 */
	private class HeartBear extends TimerTask {
		@Override
		public void run() {
			if (!sendHearBear()) {
				disconnect();
			}
		}
	}
	
	private class SendCoords extends TimerTask {

		@Override
		public void run() {
			if (!sendCoords()) {
				disconnect();
			}
		}
	}
	
	/**
	 * Returns false when not connected or when the send throws, and either result triggers
	 * disconnect in HeartBear.
	 */
	private boolean sendHearBear() {
		if (socket == null || output == null) {
			return false;
		}
		Message message = new Message(Message.COMMAND_PING, "");
		try {
			message.send(output);
		} catch (Exception e) {
			Global.logD("ClientApp: Error send heratbear" + e.getLocalizedMessage());
			return false;
		}
		return true;
	}
	
	private boolean sendCoords() {
		if (socket == null || output == null) {
			return false;
		}
		// A latitude of 0 counts as unset: nothing is sent, but true keeps the connection alive.
		// Only the latitude is checked.
		if (N_LAT == 0) {
			return true;
		}
		// Packs this user's id, the coordinates and the current time in milliseconds.
		Client.O_MESSAGE_COORDS coords = new Client.O_MESSAGE_COORDS(getMyId(), N_LAT, N_LNG, System.currentTimeMillis());
		Message message = new Message(Message.COMMAND_SEND_COORDS, coords.pack());
		try {
			message.send(output);
		} catch (Exception e) {
			Global.logD("ClientApp: Error send coords" + e.getLocalizedMessage());
			return false;
		}
		return true;
	}
}
