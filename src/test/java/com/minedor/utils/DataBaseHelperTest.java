/*
 * Checks DataBaseHelper against the server database: stored messages come back as one conversation
 * sorted by time, and per-recipient archive entries can be listed and removed. Both tests share
 * one database wiped once beforehand, so each uses recipients the other never queries.
 */
package com.minedor.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minedor.messenger.client.ChatMessage;

import java.io.File;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DataBaseHelperTest {
	
	@BeforeAll
	static void emptyServerDatabase() {
		// Deletes any leftover database file before Global.initServer runs; the false result when
		// no file exists is ignored.
		new File(System.getProperty("user.home"), "MessagerServer/database.db").delete();
		Global.initServer();
	}
	
	@Test
	void historyHoldsBothDirectionsInTimeOrder() {
		// Inserted with timestamps 3000, 1000, 2000, so the sorted result proves ordering comes
		// from the timestamp rather than insertion order.
		DataBaseHelper.insertMessage(new ChatMessage("h3", "bob", "alice", "третье", 3000L, null));
		DataBaseHelper.insertMessage(new ChatMessage("h1", "alice", "bob", "первое", 1000L, null));
		DataBaseHelper.insertMessage(new ChatMessage("h2", "bob", "alice", "второе", 2000L, null));
		// From carol and timed between the others, so a size of 3 shows it is excluded rather than
		// merely sorted in.
		DataBaseHelper.insertMessage(new ChatMessage("hx", "carol", "alice", "чужое", 1500L, null));
		ObservableList<ChatMessage> history = FXCollections.observableArrayList();
		DataBaseHelper.getChatMessage("bob", "alice", history);
		assertEquals(3, history.size());
		assertEquals("первое", history.get(0).text);
		assertEquals("второе", history.get(1).text);
		assertEquals("третье", history.get(2).text);
	}
	
	@Test
	void archiveIsKeptPerRecipientUntilRemoved() {
		DataBaseHelper.insertMessage(new ChatMessage("a1", "alice", "dave", "раз", 1000L, null));
		DataBaseHelper.insertMessage(new ChatMessage("a2", "alice", "erin", "два", 2000L, null));
		ObservableList<ChatMessage> archive = DataBaseHelper.getArhiveMessages("dave");
		assertEquals(1, archive.size());
		assertEquals("раз", archive.get(0).text);
		DataBaseHelper.removeArhiveMessage(archive.get(0));
		assertTrue(DataBaseHelper.getArhiveMessages("dave").isEmpty());
		assertEquals(1, DataBaseHelper.getArhiveMessages("erin").size());
	}
}
