/*
 * Runs one chat window with a single client: it loads ChatView.fxml with this pane as root and
 * controller, shows the stored history as bubbles, sends typed messages with optional attachments,
 * and shows incoming messages handed to addNewMessage. Sending puts up a blinking yellow bubble at
 * once, then packs and sends the message on a background thread, and on the JavaFX thread switches
 * the bubble to the normal or the red image. The controller's openChats list holds the view until
 * its window is closed. When a message arrives while the window is minimized, the window icon
 * alternates each second until the window is restored.
 */
package com.minedor.messenger.client;

import com.minedor.MessageBox.MessageBox;
import com.minedor.messenger.server.Message;
import com.minedor.utils.DataBaseHelper;
import com.minedor.utils.Global;

import java.awt.Desktop;
import java.io.File;
import java.net.URL;
import java.util.UUID;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.animation.TimelineBuilder;
import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.ImageViewBuilder;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

public class ChatView  extends AnchorPane {

	private final URL location = getClass().getResource("ChatView.fxml");
	/**
	 * Messages in display order; initialize fills it from the database, and each sent or received
	 * message is appended.
	 */
	private ObservableList<ChatMessage> messageList = FXCollections.observableArrayList();
	private Stage stage;
	private Client client;
	private ClientApp controller;
	private boolean onFont = false;
	/**
	 * Icon-blink animation of the window, kept so that a later arrival can stop the earlier one.
	 */
	private Timeline timeline;
	/**
	 * The copied file waiting to go with the next sent message, or null.
	 */
	private File attachFile;
	private final ImageView addAttachmentImageView = ImageViewBuilder.create()
			.image(new Image(this.getClass().getResource("ic_add_attachment.png").toString()))
			.fitHeight(20)
			.fitWidth(20)
			.build();
	
    @FXML private VBox chatHistoryView;
    @FXML private ScrollPane scrollPane;
    @FXML private TextArea messageTextArea;
    @FXML private Button attachButton;
    @FXML private Button sendButton;

    /**
     * runLater defers the focus request until the current mouse event has been handled.
     */
    @FXML
    void restoreFocus(MouseEvent event) {
    	 Platform.runLater(new Runnable() {
	    	@Override
			public void run() {
	    		messageTextArea.requestFocus();
			}
		});
    }


    @FXML
    void addAttachment(ActionEvent event) {
    	FileChooser fileChooser = new FileChooser();
    	File choiseFile = fileChooser.showOpenDialog(stage);
    	if (choiseFile != null) {
	    	try {
	    		// The chosen file is copied into the attachment directory under its own name; the
	    		// copy is what gets sent, and ChatMessage.pack may rescale it.
	    		attachFile = new File(Global.ATTACHMENT_DIRECTORY+choiseFile.getName());
	    		Global.copyFile(choiseFile, attachFile);
	    		Image attachImage = new Image(attachFile.toURI().toString());
	    		if (attachImage.isError())
	    			attachImage = new Image(this.getClass().getResource("ic_attach_content.png").toString());
				ImageView attachView = new ImageView(attachImage);
				// Compares the width but sets the height: a 300-wide image gets fit height 50 and
				// a 30-wide one gets 30, each with its ratio kept.
				if (attachImage.getWidth() > 50)
					attachView.setFitHeight(50);
				else 
					attachView.setFitHeight(attachImage.getWidth());
				attachView.setPreserveRatio(true);
				attachButton.setGraphic(attachView);
				// onPressSend ignores empty text, so the file name is filled in to let an
				// attachment be sent without typed text.
				if (Global.isEmpty(messageTextArea.getText()))
					messageTextArea.setText(attachFile.getName());
			} catch (Exception e) {
				attachFile = null;
				new MessageBox(this, e.getLocalizedMessage()).show();
			}
		} else {
			// Cancelling the chooser also drops an attachment chosen earlier and restores the
			// default icon.
			attachFile = null;
    		attachButton.setGraphic(addAttachmentImageView);
		}
    	Platform.runLater(new Runnable() {
	    	@Override
			public void run() {
	    		messageTextArea.requestFocus();
			}
		});
    }

    @FXML
    void initialize() {
    	// The input's height follows its text at 12 pt plus 10 px, and the whole view is kept at
    	// ten times that: a text height of 16 px gives a 26 px input and a 260 px view.
    	messageTextArea.setPrefHeight(Global.computeTextHeight(new Font(12), messageTextArea.getText(), messageTextArea.getWidth())+10);
    	prefHeightProperty().bind(messageTextArea.prefHeightProperty().multiply(10));
    	messageTextArea.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				messageTextArea.setPrefHeight(Global.computeTextHeight(new Font(12), messageTextArea.getText(), messageTextArea.getWidth())+10);				
			}
		});
    	
    	chatHistoryView.prefHeightProperty().bind(scrollPane.heightProperty());
    	// Each new bubble makes the history box taller, and scrolling to the bottom on every
    	// height change keeps the newest message in view.
    	chatHistoryView.heightProperty().addListener(new ChangeListener<Number>() {
            @Override public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                scrollPane.setVvalue(scrollPane.getVmax());
            }
        });
    	
    	// Reads client and controller, which is why the constructor stores them before loading the
    	// FXML.
    	DataBaseHelper.getChatMessage(client.getClientId(), controller.getMyId(), messageList);
    	fillHistoryView();
    	attachButton.setGraphic(addAttachmentImageView);
    	Platform.runLater(new Runnable() {
			@Override
			public void run() {
				messageTextArea.requestFocus();
			}
		});
    }
    
    @FXML
    void onPressSend(ActionEvent event) {
    	String messageText = messageTextArea.getText();
    	if (!Global.isEmpty(messageText)) {
    		// The attachment goes into the message now, so clearing the field below does not drop
    		// it from the send.
    		ChatMessage message = new ChatMessage(UUID.randomUUID().toString(), controller.getMyId(), client.getClientId(), messageText, attachFile);
    		messageList.add(message);
    		BubbleView bubbleView = new BubbleView(this, message);
    		chatHistoryView.getChildren().add(bubbleView);
    		// Yellow blinking marks the message as in flight until sendMessage calls setSuccess or
    		// setError.
    		bubbleView.playBlinking();
    		messageTextArea.setText("");
    		attachButton.setGraphic(addAttachmentImageView);
    		attachFile = null;
    		sendMessage(bubbleView, message);
    	}
    	Platform.runLater(new Runnable() {
			@Override
			public void run() {
				messageTextArea.requestFocus();
			}
		});
    }
    
    private void sendMessage(BubbleView bubbleView, ChatMessage chatMessage){
    	// Packing may read and rewrite the attachment and sending writes to the network, so this
    	// work runs off the JavaFX thread; every view change goes back through runLater.
    	new Thread(new Runnable() {
			
			@Override
			public void run() {
	    		try {
	    			Message message = new Message(Message.COMMAND_SEND_CHAT, chatMessage.pack());
	    			message.send(controller.getOutput());
	    			// The message is stored only after send returns without error, so after a
	    			// failed send it exists only in this window's list.
	    			DataBaseHelper.insertMessage(chatMessage);
	    			Global.playSendMessage();
	    			Platform.runLater(new Runnable() {
						@Override
						public void run() {
							if (attachFile == chatMessage.attachFile) // not one chosen while this was sent
								attachFile = null;
				    		// A send that succeeded still shows red when the client list reports
				    		// the recipient as offline.
				    		if (controller.clientView.getClientForId(client).isOnline()){
				        		bubbleView.setSuccess();
				    		} else {
				        		bubbleView.setError();
				    		}
						}
					});
	    		} catch (Exception e) {
					e.printStackTrace();
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							bubbleView.setError();
			    			new MessageBox(ChatView.this, e.getLocalizedMessage()).show();
						}
					});
				}
			}
		}).start();
    }
    
    /**
     * controller and client are stored before load because load runs initialize, which reads both.
     */
    public ChatView(ClientApp controller, Client client) {
    	this.controller = controller;
    	this.client = client;
    	FXMLLoader fxmlLoader = new FXMLLoader(location);
    	fxmlLoader.setRoot(this);
		fxmlLoader.setController(this);
    	try {
			fxmlLoader.load();
		} catch (Exception e) {
			e.printStackTrace();
		}
    	// Opening the chat clears the client's new-message flag and tells the client list to
    	// refresh.
    	client.setNewMessage(false);
    	controller.clientView.dataSetChanges();
    	stage = new Stage(); 
		String clientGroup = client.getClientGroup();
		// The group name ALL is shown as a localized label instead.
		if (clientGroup.equals("ALL"))
			clientGroup = Global.getStringRU("group_all");
		stage.setTitle(client.getClientName()+" ("+clientGroup+")");
		stage.getIcons().add(new Image(this.getClass().getResource("ic_message.png").toString()));
		stage.setScene(new Scene(this));
		// Closing the window takes this view out of controller.openChats.
		stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
			@Override
			public void handle(WindowEvent event) {
				ChatView.this.controller.openChats.remove(ChatView.this);
			}
		});
		stage.show();
		// CONTROL_ANY accepts Enter with Control either down or up; the action calls onPressSend
		// with a null event, which that method does not read.
		stage.getScene().getAccelerators().put(
			new KeyCodeCombination(KeyCode.ENTER, KeyCombination.CONTROL_ANY), 
			new Runnable() {  
			    @Override
			    public void run() {  
			    	 ChatView.this.onPressSend(null);  
			    }  
			}
        );
	}
    
    public String getClientId() {
		return client.getClientId();
	}
    
    public Stage getStage() {
		return stage;
	}
	
	/**
	 * Adds a received message to the list and the history; as a scene-graph change, this must run
	 * on the JavaFX application thread.
	 */
	public void addNewMessage(ChatMessage chatMessage){
		messageList.add(chatMessage);
		BubbleView bubbleView = new BubbleView(this, chatMessage);
		chatHistoryView.getChildren().add(bubbleView);
		Global.playRecievedMessage();
		iconBlinkIfWindowMinimized();
	}
	
	private void iconBlinkIfWindowMinimized(){
		final Image messageImage1 = new Image(this.getClass().getResource("ic_message_recieved.png").toString());
		final Image messageImage2 = new Image(this.getClass().getResource("ic_message.png").toString());
		final SimpleBooleanProperty blink = new SimpleBooleanProperty(); 
		blink.set(false);
    	// Blinking starts only if the window is minimized when the message arrives.
    	if (stage.isIconified()) {
    		if (timeline != null)
    			timeline.stop(); // the blinking of an earlier message, which only this field stops
    		timeline = TimelineBuilder.create()
    				.cycleCount(Timeline.INDEFINITE)
    				.keyFrames(new KeyFrame(Duration.seconds(1), new EventHandler<ActionEvent>(){
						@Override
						public void handle(ActionEvent event) {
							// Once the window is restored, the animation stops itself and leaves
							// the normal icon.
							if (!stage.isIconified()) {
								timeline.stop();
				 				stage.getIcons().clear();
				 				stage.getIcons().add(messageImage2);
								return;
							}
							// blink is local to this call, so each timeline keeps its own phase:
							// the received icon on odd seconds and the normal icon on even ones.
							if (!blink.get()) {
				 				stage.getIcons().clear();
				 				stage.getIcons().add(messageImage1);
				 				blink.set(true);
							} else {
				 				stage.getIcons().clear();
				 				stage.getIcons().add(messageImage2);
				 				blink.set(false);
							}
							onFont = !onFont;
						}
					}))
    				.build();
				timeline.play();
    	}
	}
	
	/**
	 * Rebuilds every bubble from messageList, clearing first so that a repeat call adds no
	 * duplicates.
	 */
	private void fillHistoryView(){
		chatHistoryView.getChildren().clear();
		for (ChatMessage item: messageList) {
			BubbleView bubbleView = new BubbleView(this, item); 
			chatHistoryView.getChildren().add(bubbleView);
		}
	}

	
	/**
	 * One message bubble loaded from BubbleView.fxml: a stretched bubble image behind the text,
	 * sized to the text, with an optional attachment preview above it.
	 */
	private class BubbleView extends VBox {
		
		private final URL location = getClass().getResource("BubbleView.fxml");
		private final Image leftBubble = new Image(this.getClass().getResource("bubble_left.png").toString());
		private final Image rightBubble = new Image(this.getClass().getResource("bubble_right.png").toString());
		private final Image redBubble = new Image(this.getClass().getResource("bubble_red.png").toString());
		private final Image yellowBubble = new Image(this.getClass().getResource("bubble_yellow.png").toString());
    	private ChatMessage message;
    	private ChatView parent;
    	/**
    	 * The in-flight blink animation, which setSuccess and setError stop.
    	 */
    	private Timeline timeline = new Timeline();

		
	    @FXML private ImageView imageView;

	    @FXML private Label label;
	    
        @FXML private StackPane stackPane;

	    @FXML
	    void onMousePressed(MouseEvent event) {
	    	// Clicking a bubble appends its text after a space to the input, then fades the bubble
	    	// image in over 500 ms as feedback.
	    	parent.messageTextArea.appendText(" "+label.getText());
	    	parent.messageTextArea.requestFocus();
	    	Timeline timeline = new Timeline();
	    	timeline.getKeyFrames().add(
	    			new KeyFrame(Duration.millis(0),
	                    new KeyValue(imageView.opacityProperty(), 0)));
	    	timeline.getKeyFrames().add(
	    			new KeyFrame(Duration.millis(500),
	                        new KeyValue(imageView.opacityProperty(), 1)));

	    	timeline.play();
	    	 Platform.runLater(new Runnable() {
		    	@Override
				public void run() {
		    		parent.messageTextArea.requestFocus();
				}
			});
	    }

	    @FXML
	    void initialize() {
			// Own messages sit on the right with the right bubble, and others sit on the left.
			if (message.fromId.equals(controller.getMyId())) {
				this.setAlignment(Pos.BOTTOM_RIGHT);
				imageView.setImage(rightBubble);
			} else {
				imageView.setImage(leftBubble);
				this.setAlignment(Pos.BOTTOM_LEFT);
			}
    		// Width is the measured text width plus 10 and height the measured text height plus 5,
    		// both with 300 as the limit; if Global reports 120 and 16, the bubble is 130 by 21
    		// and the stack's minimum height is 26.
    		double width = Global.computeTextWidth(label.getFont(), message.text, 300)+10;
    		double height = Global.computeTextHeight(label.getFont(), message.text, 300)+5;
			imageView.setFitHeight(height);
			imageView.setFitWidth(width);
			imageView.setPreserveRatio(false);
			imageView.setCache(true);
	    	imageView.setEffect(new DropShadow(3, Color.BLACK));
	    	stackPane.setMaxSize(width, height);
	    	stackPane.setMinSize(width, height+5);
	    	label.setMinWidth(10);
	    	label.setMaxWidth(width-5);
			label.setAlignment(Pos.CENTER);
    		label.setText(message.text);
    		if (message.attachFile != null) {
    			Image attachImage = new Image(message.attachFile.toURI().toString());
    			if (attachImage.isError())
    				attachImage = new Image(this.getClass().getResource("ic_attach_content.png").toString());
    			ImageView attachView = new ImageView(attachImage);
    			attachView.setOnMousePressed(new EventHandler<MouseEvent>() {
					@Override
					public void handle(MouseEvent event) {
						// Only a double click opens the file; the desktop call runs on its own
						// thread, and any error comes back to the JavaFX thread as a message box.
						if (event.getClickCount() == 2) {
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										Desktop.getDesktop().open(message.attachFile);
									} catch (Exception e) {
										Platform.runLater(new Runnable() {
											@Override
											public void run() {
												new MessageBox(ChatView.this, e.getLocalizedMessage()).show();
											}
										});
									}
								}
							}).start();
						}
					}
				});
    			attachView.setOnMouseEntered(new EventHandler<MouseEvent>() {
					@Override
					public void handle(MouseEvent event) {
						Node source = (Node)event.getSource();
						source.setCursor(Cursor.OPEN_HAND);
					}
				});
    			// Same rule as the input preview, with a cap of 200: a 640-wide image gets fit
    			// height 200 and a 150-wide one gets 150.
    			if (attachImage.getWidth() > 200)
    				attachView.setFitHeight(200);
    			else 
    				attachView.setFitHeight(attachImage.getWidth());
    			attachView.setPreserveRatio(true);
    			// Index 0 puts the preview above the bubble.
    			getChildren().add(0, attachView);
    		}
	    }
	    
	    /**
	     * parent and message are set before load because load runs initialize, which reads
	     * message.
	     */
	    public BubbleView(ChatView parent, ChatMessage message) {
	    	this.parent = parent;
	    	this.message = message;
	    	FXMLLoader fxmlLoader = new FXMLLoader(location);
	    	fxmlLoader.setRoot(this);
			fxmlLoader.setController(this);
	    	try {
				fxmlLoader.load();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	    
	    /**
	     * Shows the yellow bubble and fades it from 0 to 1 and back every 600 ms until it is
	     * stopped.
	     */
	    public void playBlinking() {
	    	imageView.setImage(yellowBubble);
	    	timeline.setAutoReverse(true);
	    	timeline.setCycleCount(Timeline.INDEFINITE);
	    	KeyValue kv = new KeyValue(imageView.opacityProperty(), 0);
	    	KeyValue kv1 = new KeyValue(imageView.opacityProperty(), 1);
	    	timeline.getKeyFrames().add(new KeyFrame(Duration.millis(0), kv));
	    	timeline.getKeyFrames().add(new KeyFrame(Duration.millis(600), kv1));
	    	timeline.play();
	    }

	    /**
	     * Stops the blinking, restores full opacity and sets the right bubble used for own
	     * messages.
	     */
	    public void setSuccess(){
	    	timeline.stop();
	    	imageView.setOpacity(1);
			imageView.setImage(rightBubble);
	    }

	    public void setError() {
	    	timeline.stop();
	    	imageView.setOpacity(1);
			imageView.setImage(redBubble);
		}

	}
}
