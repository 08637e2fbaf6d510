/*
 * Helpers that let tests on the JUnit thread drive JavaFX. startup boots the toolkit. onFx queues
 * a task on the FX thread and blocks for its result. eventually polls a condition from the calling
 * thread, and eventuallyOnFx polls one that reads the scene, running each check on the FX thread.
 * closeMessageBoxes finds MessageBox windows by the type of their scene root.
 */
package com.minedor;

import com.minedor.MessageBox.MessageBox;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.stage.Window;

// what the tests share: the JavaFX thread, waiting, and the MessageBox windows
public class FxTest {
	
	public static void startup() {
		Platform.startup(new Runnable() {
			@Override
			public void run() {
			}
		});
	}
	
	public static <T> T onFx(Callable<T> task) throws Exception {
		FutureTask<T> future = new FutureTask<T>(task);
		Platform.runLater(future);
		// get waits at most 10 seconds and then throws TimeoutException; an exception or failed
		// assertion inside the task reaches the caller wrapped in ExecutionException.
		return future.get(10, TimeUnit.SECONDS);
	}
	
	public static boolean eventually(Callable<Boolean> condition) throws Exception {
		// 50 tries with 100 ms between them, so a condition has about 5 seconds to become true
		// before false is returned.
		for (int i = 0; i < 50; i++) {
			if (condition.call()) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}
	
	public static boolean eventuallyOnFx(final Callable<Boolean> condition) throws Exception {
		return eventually(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return onFx(condition);
			}
		});
	}
	
	// closes the open message boxes and returns the text of the last one
	public static String closeMessageBoxes() throws Exception {
		// gives boxes that are shown through later FX events a moment to appear before the windows
		// are scanned.
		Thread.sleep(300);
		return onFx(new Callable<String>() {
			@Override
			public String call() {
				String text = null;
				// the copy is needed because closing a stage removes it from Window.getWindows()
				// while the loop walks it.
				for (Window window : new ArrayList<Window>(Window.getWindows())) {
					if (window.getScene().getRoot() instanceof MessageBox) {
						// text is overwritten for each box found, so the last box in window order
						// wins; with no box open the result is null.
						text = ((Label) window.getScene().getRoot().lookup("#messageLabel")).getText();
						((Stage) window).close();
					}
				}
				return text;
			}
		});
	}
}
