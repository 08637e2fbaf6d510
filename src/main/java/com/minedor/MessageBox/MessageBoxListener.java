/*
 * Callbacks a MessageBox runs when OK or Cancel is pressed, before closing.
 */
package com.minedor.MessageBox;

public interface MessageBoxListener {
	
	public void onClickOk();
	public void onClickCancel();

}
