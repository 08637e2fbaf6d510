/*
 * Lets ResourceBundle lookups load each locale's .properties resource through a UTF-8 reader.
 */
package com.minedor.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

// reads the .properties of a bundle as UTF-8
public class UTF8Control extends ResourceBundle.Control {
	
	@Override
	public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
			throws IllegalAccessException, InstantiationException, IOException {
		// The locale suffix is appended, so base msgs with Locale.FRENCH resolves to
		// msgs_fr.properties.
		InputStream stream = loader.getResourceAsStream(toResourceName(toBundleName(baseName, locale), "properties"));
		// Null tells ResourceBundle this candidate is absent, so it tries the next fallback
		// locale.
		if (stream == null) return null;
		try {
			return new PropertyResourceBundle(new InputStreamReader(stream, StandardCharsets.UTF_8));
		} finally {
			// The stream is closed even when parsing throws.
			stream.close();
		}
	}
}
