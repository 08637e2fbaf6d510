package com.minedor.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class GlobalTest {
	
	@Test
	void russianTextsAndLocalizedSocketErrors() {
		assertEquals("Запустить", Global.getStringRU("start"));
		assertEquals("Адрес уже используется", Global.localizeMessage("Address already in use (Bind failed)"));
		assertEquals("В соединении отказано", Global.localizeMessage("Connection refused"));
		assertEquals("Socket closed", Global.localizeMessage("Socket closed"));
	}
}
