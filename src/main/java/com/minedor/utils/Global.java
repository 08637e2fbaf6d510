/*
 * Holds process-wide state: the data, attachment and log directories, the preferences node, and
 * the shared SQLite connection and statement. initServer or initClient must run before database or
 * log calls, because they set the directories and open the connection. Each init then calls
 * DataBaseHelper.createTable. The remaining helpers cover console-plus-file logging, Russian
 * string lookup, JavaFX text measurement, sound playback and file copying.
 */
package com.minedor.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javafx.scene.media.AudioClip;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

public class Global {
		
	/**
	 * Empty until an init call runs, so earlier logging writes MessagerLog.txt relative to the
	 * working directory.
	 */
	public static String DATABASE_DIRECTORY = "";
	public static String ATTACHMENT_DIRECTORY = "";
	public static String LOG_DIRECTORY = "";
	public static Preferences preferences;
	public static Connection connection;
	public static Statement statement;
	
	public static void logD(String message) {
		System.out.println("DEBUG: "+message);
		writeFileLog("DEBUG: "+message);
	}
	
	public static void logE(String message) {
		System.out.println("ERROR: "+message);
		writeFileLog("ERROR: "+message);
	}
	
	/**
	 * Opens, appends and closes the file on each call, so each line is flushed at once. Every line
	 * starts with a dd.MM.yyyy HH:mm:ss timestamp and ends with CRLF.
	 */
	public static final void writeFileLog(String log) {
		try {
			File logFile = new File(LOG_DIRECTORY + "MessagerLog.txt");
			FileWriter fileWriter = new FileWriter(logFile, true);
			fileWriter.append(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date()) + " " + log);
			fileWriter.append("\r\n");
			fileWriter.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	
	
	public static void initServer() {
		
		DATABASE_DIRECTORY = System.getProperty("user.home")+"/MessagerServer/";
		ATTACHMENT_DIRECTORY = System.getProperty("user.home")+"/MessagerServer/attachment/";
		LOG_DIRECTORY = System.getProperty("user.home")+"/MessagerServer/Log/";
		// mkdirs builds the base folder too, because the attachment folder lies inside it; the
		// later mkdir on DATABASE_DIRECTORY then finds it already present.
		File dir = new File(ATTACHMENT_DIRECTORY);
		dir.mkdirs();
		preferences = Preferences.userRoot().node("MessageServer");		
		dir = new File(DATABASE_DIRECTORY);
		dir.mkdir();
		dir = new File(LOG_DIRECTORY);
		dir.mkdir();
		
		try {
			Class.forName("org.sqlite.JDBC");
			// The directory must exist before this, because SQLite creates database.db inside it
			// on first connect.
			connection = DriverManager.getConnection("jdbc:sqlite:"+Global.DATABASE_DIRECTORY+"database.db");
			statement = connection.createStatement();
			
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		if(connection != null)
			DataBaseHelper.createTable(false);	
	}

	public static void initClient() {
		
		DATABASE_DIRECTORY = System.getProperty("user.home")+"/MessagerClient/";
		ATTACHMENT_DIRECTORY = System.getProperty("user.home")+"/MessagerClient/attachment/";
		LOG_DIRECTORY = System.getProperty("user.home")+"/MessagerClient/Log/";
		// Uses the same preferences node name as initServer, so server and client runs under one
		// OS user share the stored database_version key.
		preferences = Preferences.userRoot().node("MessageServer");
		
		// The base folder is made first, because plain mkdir cannot create the attachment folder
		// inside a missing parent.
		File dir = new File(DATABASE_DIRECTORY);
		dir.mkdir();
		dir = new File(ATTACHMENT_DIRECTORY);
		dir.mkdir();
		dir = new File(LOG_DIRECTORY);
		dir.mkdirs();
		
		try {
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:"+Global.DATABASE_DIRECTORY+"database.db");
			statement = connection.createStatement();
			
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		if(connection != null)
			DataBaseHelper.createTable(false);				
	}
	
	public static boolean isEmpty(String str) {
		// Example: null, an empty string, "null" and "NULL" all count as empty, while " " does
		// not.
		if(str == null || str.length() == 0 || str.equalsIgnoreCase("null")) return true;
		return false;
	}
	
    public static String getStringRU(String key) {
        Locale locale = new Locale("ru", "RU");
        // The bundle is looked up again on every call. A missing key throws
        // MissingResourceException.
        ResourceBundle resourseBundle = ResourceBundle.getBundle("properties/String", locale, new UTF8Control());
        return resourseBundle.getString(key);
    }
    
    public static double computeTextWidth(Font font, String text, double wrappingWidth) {
    	Text helper = new Text();
        helper.setText(text);
        helper.setFont(font);
        // Note that the wrapping width needs to be set to zero before
        // getting the text's real preferred width.
        helper.setWrappingWidth(0);
        // Example: a natural width of 250 with a limit of 200 gives w = 200, so the text wraps and
        // the result is the width of its widest wrapped line.
        double w = Math.min(helper.prefWidth(-1), wrappingWidth);
        helper.setWrappingWidth((int) Math.ceil(w));
        return Math.ceil(helper.getLayoutBounds().getWidth());
    }
    
    public static double computeTextHeight(Font font, String text, double wrappingWidth) {
    	Text helper = new Text();
        helper.setText(text);
        helper.setFont(font);
        // The cast drops the fraction, so a limit of 199.7 wraps at 199.
        helper.setWrappingWidth((int)wrappingWidth);
        return helper.getLayoutBounds().getHeight();
    }
       
    public static void playSendMessage() {
    	// Each call builds a new clip from the classpath resource.
    	AudioClip sound = new AudioClip(Global.class.getResource("/sound/send_message.wav").toString());
    	sound.play();
    }
    
    public static void playRecievedMessage() {
    	AudioClip sound = new AudioClip(Global.class.getResource("/sound/received_message.wav").toString());
    	sound.play();
    }
    
    public static void playNewMessage() {
    	AudioClip sound = new AudioClip(Global.class.getResource("/sound/new_message.wav").toString());
    	sound.play();
    }
    
    public static String localizeMessage(String message) {
    	// Matches substrings of exception messages, checking the address-in-use case before the
    	// refused case. Any other message is returned unchanged.
    	if (message.contains("Address already in use")) {
			return getStringRU("address_already_in_use");
		} else if (message.contains("refused")) {
			return getStringRU("connection_refused");
		}
		return message;
    }
    
    public static void copyFile(File sourceFile, File destFile) throws IOException {
        if(sourceFile.getCanonicalFile().equals(destFile.getCanonicalFile())) {
            return; // opening the destination would empty the source
        }
        if(!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            // Copies source.size() bytes starting at offset 0. The FileOutputStream has already
            // truncated any old destination content, and the finally block closes both channels
            // even if the transfer throws.
            destination.transferFrom(source, 0, source.size());
        }
        finally {
            if(source != null) {
                source.close();
            }
            if(destination != null) {
                destination.close();
            }
        }
    }
}
