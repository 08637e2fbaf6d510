/*
 * Builds MessageBox instances on the FX thread. It checks that the message label shows the text
 * and that firing Cancel and then OK each closes its box and calls the matching listener method.
 * It also checks that BUTTON_OK builds an OK button and no Cancel button.
 */
package com.minedor.MessageBox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.minedor.FxTest;

import java.util.concurrent.Callable;

import javafx.scene.control.Button;
import javafx.scene.control.Label;

import org.junit.jupiter.api.Test;

class MessageBoxTest {
	
	@Test
	void okAndCancelCallTheListenerAndCloseTheBox() throws Exception {
		FxTest.startup();
		final StringBuilder clicks = new StringBuilder();
		final MessageBoxListener listener = new MessageBoxListener() {
			@Override
			public void onClickOk() {
				clicks.append("ok ");
			}
			
			@Override
			public void onClickCancel() {
				clicks.append("cancel ");
			}
		};
		FxTest.onFx(new Callable<Void>() {
			@Override
			public Void call() {
				// the same listener is shared by both dialog boxes, so the order of its calls
				// shows which button reached it.
				MessageBox box = new MessageBox("Удалить?", MessageBox.BUTTON_OK_CANCEL, listener);
				box.show("Вопрос");
				assertEquals("Удалить?", ((Label) box.lookup("#messageLabel")).getText());
				((Button) box.lookup("#buttonCancel")).fire();
				assertFalse(box.getScene().getWindow().isShowing());
				
				box = new MessageBox("Удалить?", MessageBox.BUTTON_OK_CANCEL, listener);
				box.show("Вопрос");
				((Button) box.lookup("#buttonOk")).fire();
				assertFalse(box.getScene().getWindow().isShowing());
				
				// this box is never shown; only the buttons it was built with are checked.
				box = new MessageBox("Готово", MessageBox.BUTTON_OK, listener);
				assertNotNull(box.lookup("#buttonOk"));
				assertNull(box.lookup("#buttonCancel"));
				return null;
			}
		});
		// "cancel ok " proves each fire reached its own listener method once, in fire order, and
		// never the other one.
		assertEquals("cancel ok ", clicks.toString());
	}
}
