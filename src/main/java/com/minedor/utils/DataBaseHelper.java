/*
 * Stores chat messages in a single SQLite table, T_MESSAGE, through the connection and statement
 * that Global opens. createTable must run first; it rebuilds the table whenever the stored schema
 * number differs from the one in code. Writes go through execUpdate and reads through execQuery,
 * and both bind values through bindParams. Each read turns a row into a ChatMessage with the
 * single-row getChatMessage, then closes the statement behind the result set once all rows are
 * read. SQL errors are printed and then dropped, so a failed call leaves the table unchanged or
 * yields an empty list.
 */
package com.minedor.utils;

import com.minedor.messenger.client.ChatMessage;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class DataBaseHelper {
	
	/**
	 * Schema number kept in preferences under database_version; changing it makes the next
	 * createTable drop every stored message.
	 */
	private static final int DATABASE_VERSION = 4;
	
	private static void execSimpleQuery(String query) {
		try {
			Statement statement = Global.connection.createStatement();
			statement.executeUpdate(query);			
			statement.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static ResultSet execCursorQuery(String query) {
		ResultSet c = null;
		try {
			c = Global.statement.executeQuery(query+";");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return c;
	}
	
	private static String quotesSQL(String value) {
		if(value != null) {
			value = value.replace("'", "");
			return "'"+value+"'";
		}
		return "'null'";
	} 
	
	/**
	 * JDBC parameters are 1-based, so array index i binds to placeholder i + 1. A null value is
	 * stored as the four-letter text null rather than SQL NULL, which Global.isEmpty also treats
	 * as empty.
	 */
	private static void bindParams(PreparedStatement statement, Object... params) throws SQLException {
		for (int i = 0; i < params.length; i++) {
			statement.setObject(i + 1, params[i] == null ? "null" : params[i]);
		}
	}
	
	private static void execUpdate(String query, Object... params) {
		try {
			PreparedStatement statement = Global.connection.prepareStatement(query);
			bindParams(statement, params);
			statement.executeUpdate();
			statement.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The PreparedStatement stays open after this returns, because closing it would close the
	 * result set too. Callers close it through getStatement() once they finish reading.
	 */
	private static ResultSet execQuery(String query, Object... params) {
		ResultSet c = null;
		try {
			PreparedStatement statement = Global.connection.prepareStatement(query);
			bindParams(statement, params);
			c = statement.executeQuery();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return c;
	}
	
	/**
	 * Reads the current row only and does not advance the cursor. A stored attachment path that no
	 * longer points to a readable file yields a message with no attachment.
	 */
	private static ChatMessage getChatMessage(ResultSet c) {
		ChatMessage chatMessage = null;
		try {
			File attachFile = null;
			String attachPath = c.getString("N_ATTACH_PATH");
			if (attachPath != null) 
				attachFile = new File(attachPath);
			if (attachFile == null || !attachFile.canRead()) {
				attachFile = null;
			}
			chatMessage = new ChatMessage(
					c.getString("N_ID"),
					c.getString("N_FROM_ID"),
					c.getString("N_TO_ID"),
					c.getString("N_TEXT"),
					c.getLong("N_TIME"),
					attachFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return chatMessage;
	}
	
	public static void createTable(boolean renew) {
		// Example: saved 3 against code 4 forces renew, so the old table is dropped and rebuilt
		// empty; a missing key reads as 0 and also forces a rebuild.
		int savedVersion = Global.preferences.getInt("database_version", 0);
		if (savedVersion != DATABASE_VERSION) {
			renew = true;
		}
		String query = "";
		if(renew) {
			query = "DROP TABLE IF EXISTS T_MESSAGE";		
			execSimpleQuery(query);
		}
		
		query = "CREATE TABLE IF NOT EXISTS T_MESSAGE ("+
						"N_ID TEXT PRIMARY KEY, "+
						"N_FROM_ID TEXT NOT NULL, "+
						"N_TO_ID TEXT NOT NULL, "+
						"N_TEXT TEXT, "+
						"N_TIME NUMBER NOT NULL, "+
						"N_ATTACH_PATH TEXT, " +
						"N_ATTACH_NAME TEXT)";
		execSimpleQuery(query);
				
		// Written only after the create, so the next start with the same number keeps the existing
		// rows.
		Global.preferences.putInt("database_version", DATABASE_VERSION);
	}
	
	public static void insertMessage(ChatMessage message) {
		String query = "";
		
		// Removing any row with the same id first makes the insert act as a replace, since N_ID is
		// the primary key and a second insert of that id would fail.
		query = "DELETE FROM T_MESSAGE WHERE N_ID = ?";
		execUpdate(query, message.id);
				
		if (message.attachFile != null) {
			query = "INSERT INTO T_MESSAGE (N_ID, N_FROM_ID, N_TO_ID, N_TEXT, N_TIME" 
					+ ", N_ATTACH_PATH, N_ATTACH_NAME) "
					+ " VALUES (?,?,?,?,?,?,?)";
			execUpdate(query, message.id, message.fromId, message.toId, message.text, message.time,
					message.attachFile.getPath(), message.attachFile.getName());
		} else {
			query = "INSERT INTO T_MESSAGE (N_ID, N_FROM_ID, N_TO_ID, N_TEXT, N_TIME)  VALUES (?,?,?,?,?)";
			execUpdate(query, message.id, message.fromId, message.toId, message.text, message.time);
		}
	}
			
	public static void getChatMessage(String fromId, String toId, ObservableList<ChatMessage> array) {
		// The caller's list is emptied and refilled in place, so bound UI views see the new
		// content.
		array.clear();
		String query = "SELECT * FROM T_MESSAGE WHERE "
				+ " (N_FROM_ID = ? AND N_TO_ID = ?)"
				+ " OR "
				+ " (N_TO_ID = ? AND N_FROM_ID = ?)"
				+ " ORDER BY N_TIME";
		// fromId and toId are bound twice to match both directions of the conversation, so
		// messages each side sent come back in one time-ordered list.
		ResultSet c = execQuery(query, fromId, toId, fromId, toId);
		if (c != null) {
			try {					
				while (c.next()) {
					array.add(getChatMessage(c));
				}				
				c.getStatement().close();
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
	}
	
	/**
	 * Returns every message addressed to the given id, oldest first, as a new list.
	 */
	public static ObservableList<ChatMessage> getArhiveMessages(String N_TO_ID) {
		ObservableList<ChatMessage> array = FXCollections.observableArrayList();
		String query = "SELECT * FROM T_MESSAGE WHERE N_TO_ID = ?"
				+ " ORDER BY N_TIME";
		ResultSet c = execQuery(query, N_TO_ID);
		if (c != null) {
			try {					
				while (c.next()) {
					array.add(getChatMessage(c));
				}				
				c.getStatement().close();
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
		return array;
	}		
	
	public static void removeArhiveMessage(ChatMessage chatMessage) {
		String query = "DELETE FROM T_MESSAGE WHERE N_ID = ?";		
		execUpdate(query, chatMessage.id);		
	}
	
}
