/*
 * Builds a small dialog from MessageBox.fxml, using this BorderPane as both root and controller,
 * with a message label, an OK button and an optional Cancel button. A constructor loads the layout
 * and sets the text and buttons, and a show method then opens it in a new utility window. Pressing
 * a button first calls the optional MessageBoxListener and then closes the window that show
 * created.
 */
package com.minedor.MessageBox;

import com.minedor.utils.Global;

import java.net.URL;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class MessageBox  extends BorderPane {

	/**
	 * Values for the param argument; any value other than BUTTON_OK keeps the Cancel button.
	 */
	public final static int BUTTON_OK = 0;
	public final static int BUTTON_OK_CANCEL = 1;
	private final URL location = getClass().getResource("MessageBox.fxml");
	private Stage stage;
	private Pane owner;
	private MessageBoxListener listener;

    @FXML private Label messageLabel;
    @FXML private Button buttonOk;
    @FXML private Button buttonCancel;
    @FXML private HBox buttonHolder;
    
    @SuppressWarnings("unused")
	@FXML
	private void onClickOk(ActionEvent event) {
    	// The listener runs before closing; stage is still null if the box was never shown, and
    	// then nothing is closed.
    	if (listener != null) listener.onClickOk();
    	if (stage != null) stage.close();
    }
    
    @SuppressWarnings("unused")
	@FXML
	private void onClickCancel(ActionEvent event) {
    	if (listener != null) listener.onClickCancel();
    	if (stage != null) stage.close();
    }

    /**
     * Always OK-only, and the only constructor that passes the message through
     * Global.localizeMessage.
     */
    public MessageBox(Pane owner, String message){
    	this.owner = owner;
    	FXMLLoader fxmlLoader = new FXMLLoader(location);
    	// With this object as root and controller, load fills the @FXML fields and wires the click
    	// handlers that the lines after it rely on.
    	fxmlLoader.setRoot(this);
		fxmlLoader.setController(this);
    	try {
			fxmlLoader.load();
		} catch (Exception e) {
			e.printStackTrace();
		}
    	messageLabel.setText(Global.localizeMessage(message));
    	// Taking the button out of its holder hides it and leaves only OK.
    	buttonHolder.getChildren().remove(buttonCancel);
    }

    public MessageBox(Pane owner, String message, int param){
    	this.owner = owner;
    	FXMLLoader fxmlLoader = new FXMLLoader(location);
    	fxmlLoader.setRoot(this);
		fxmlLoader.setController(this);
    	try {
			fxmlLoader.load();
		} catch (Exception e) {
			e.printStackTrace();
		}
    	messageLabel.setText(message);
    	if (param == BUTTON_OK)
        	buttonHolder.getChildren().remove(buttonCancel);
    }

    /**
     * No owner is set here, so show() returns without opening anything; a box built this way is
     * opened with show(title).
     */
    public MessageBox(String message, int param, MessageBoxListener listener){
    	this.listener = listener;
    	FXMLLoader fxmlLoader = new FXMLLoader(location);
    	fxmlLoader.setRoot(this);
		fxmlLoader.setController(this);
    	try {
			fxmlLoader.load();
		} catch (Exception e) {
			e.printStackTrace();
		}
    	messageLabel.setText(message);
    	if (param == BUTTON_OK)
        	buttonHolder.getChildren().remove(buttonCancel);

    }
    
    public void show(String title){
    	stage = new Stage();
		Scene scene = new Scene(this);
		stage.setScene(scene);
		stage.initStyle(StageStyle.UTILITY);
		stage.initModality(Modality.WINDOW_MODAL);
		stage.setTitle(title);
		stage.show();
    }

    public void show(){
    	// Without an owner in a scene there is no window to own the dialog, so nothing is shown
    	// and stage stays null.
    	if (this.owner == null || this.owner.getScene() == null) return;
    	stage = new Stage();
		Scene scene = new Scene(this);
		stage.setScene(scene);
		stage.initStyle(StageStyle.UTILITY);
		// Because the owner's window owns the dialog, WINDOW_MODAL blocks input to that window
		// until the dialog closes.
		stage.initOwner(this.owner.getScene().getWindow());
		stage.initModality(Modality.WINDOW_MODAL);
		stage.setTitle(Global.getStringRU("attention"));
		stage.show();
    }

}
