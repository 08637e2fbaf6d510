/*
 * Checks Global's Russian UI strings, its translation of socket error messages, and that copying a
 * file onto its own path leaves its bytes intact.
 */
package com.minedor.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class GlobalTest {
	
	@Test
	void russianTextsAndLocalizedSocketErrors() {
		assertEquals("Запустить", Global.getStringRU("start"));
		assertEquals("Адрес уже используется", Global.localizeMessage("Address already in use (Bind failed)"));
		assertEquals("В соединении отказано", Global.localizeMessage("Connection refused"));
		// A message with no translation comes back unchanged.
		assertEquals("Socket closed", Global.localizeMessage("Socket closed"));
	}
	
	@Test
	void anAttachmentChosenFromTheAttachmentFolderKeepsItsBytes() throws Exception {
		File file = File.createTempFile("attachment", ".png");
		Files.write(file.toPath(), new byte[] {1, 2, 3});
		// The target differs only by a "./" segment, so it names the same file as the source.
		Global.copyFile(file, new File(file.getParentFile(), "./" + file.getName()));
		assertEquals(3, file.length());
	}
}
