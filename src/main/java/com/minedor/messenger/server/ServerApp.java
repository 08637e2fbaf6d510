/*
 * JavaFX entry point for the server. It creates MainView, adds a system-tray icon whose image
 * shows whether the server is running, and keeps the process alive when the window is closed.
 * Implicit exit is turned off, so where a tray is available, closing the window only hides it. The
 * process then ends through the tray's exit item; without tray support it ends when the window is
 * closed. MainView calls setTrayOnline and setTrayOffLine as the server starts and stops.
 */
package com.minedor.messenger.server;

import com.minedor.MessageBox.MessageBox;
import com.minedor.utils.Global;

import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.swing.ImageIcon;

public class ServerApp extends Application {

    private Stage primaryStage;
    protected TrayIcon trayIcon;
    private MainView root;

    private class OnCloseWindow implements EventHandler<WindowEvent> {
        @Override
        public void handle(WindowEvent windowEvent) {
            if (SystemTray.isSupported()) {
                // Consuming the event cancels the default close, and the stage is hidden instead.
                // The server and its clients keep running, and the tray's open item shows the
                // window again.
                windowEvent.consume();
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        primaryStage.hide();
                    }
                });
            } else {
                System.exit(0);
            }
        }
    }

    /**
     * Both tray images are loaded from class resources in the constructor, before start() creates
     * the tray icon.
     */
    protected final Image serverOnlineImage;
    protected final Image serverOfflineImage;

    public ServerApp() {
        serverOnlineImage = new ImageIcon(getClass().getResource("ic_online.png")).getImage();
        serverOfflineImage = new ImageIcon(getClass().getResource("ic_offline.png")).getImage();
    }

    @Override
    public void start(final Stage primaryStage) {
        // Without this, hiding the last window would shut down the FX application thread, and with
        // it every Platform.runLater the server depends on.
        Platform.setImplicitExit(false);

        // Global setup must come before MainView, which reads its port from Global.preferences and
        // may start the server in its constructor.
        Global.initServer();
        // The tray icon is created before MainView, so an automatic start in its constructor can
        // already switch the icon to the online image.
        addTrayIcon();

        this.primaryStage = primaryStage;
        root = new MainView(this);
        Scene scene = new Scene(root);

        primaryStage.setOnCloseRequest(new OnCloseWindow());
        primaryStage.setScene(scene);
        primaryStage.getIcons().add(new javafx.scene.image.Image(getClass().getResource("icon.png").toString()));
        primaryStage.setTitle(Global.getStringRU("server"));
        primaryStage.show();
        // The service is null when no port was stored, because then nothing was started.
        if (root.getServerService() != null) {
            if (root.getServerService().serverHaveError()) {
                new MessageBox(root, root.getServerService().getErrorMessage()).show();
            }
        }
    }

    public static void main(String[] args) {
        launch(args);
    }

    public void setTrayOffLine() {
        // These methods do nothing when the tray is unsupported and trayIcon was never created.
        if (trayIcon != null) trayIcon.setImage(serverOfflineImage);
    }

    public void setTrayOnline() {
        if (trayIcon != null) trayIcon.setImage(serverOnlineImage);
    }
/****************************************************************************
 *************                   T R A Y   I C O N                **************
 ****************************************************************************/

    final ActionListener closeListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Exits the whole JVM, including the accept thread and the client threads.
            System.exit(0);
        }
    };

    ActionListener showListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            // AWT menu actions run on the AWT event thread, so showing the stage is handed over to
            // the FX thread.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    primaryStage.show();
                }
            });
        }
    };

    private void addTrayIcon() {
        if (SystemTray.isSupported()) {
            PopupMenu popup = new PopupMenu();
            MenuItem showItem = new MenuItem(Global.getStringRU("open"));
            showItem.addActionListener(showListener);
            popup.add(showItem);

            MenuItem closeItem = new MenuItem(Global.getStringRU("exit"));
            closeItem.addActionListener(closeListener);
            popup.add(closeItem);

            // The icon starts with the offline image. If adding it to the tray fails, the error is
            // only printed and trayIcon stays set but is not shown.
            trayIcon = new TrayIcon(serverOfflineImage);
            trayIcon.setPopupMenu(popup);
            trayIcon.setToolTip(Global.getStringRU("messenger_server"));
            try {
                SystemTray.getSystemTray().add(trayIcon);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
