/*
 * Round-trips a ChatMessage with an image attachment through pack and unpack. The text holds | and
 * % characters to check that they survive the packed form. The attachment must come back in
 * Global.ATTACHMENT_DIRECTORY under its own name, with the source file's bytes and a width of 640.
 */
package com.minedor.messenger.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.minedor.FxTest;
import com.minedor.utils.Global;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class ChatMessageTest {
	
	@Test
	void imageAttachmentIsScaledPackedAndUnpacked() throws Exception {
		FxTest.startup();
		Global.initClient();
		File picture = new File(System.getProperty("user.home"), "picture.png");
		// a 1280 by 960 image, so the 640 width checked below is half the width it was written
		// with.
		ImageIO.write(new BufferedImage(1280, 960, BufferedImage.TYPE_INT_RGB), "png", picture);
		ChatMessage message = new ChatMessage("id1", "aliceteam", "bobteam", "Смотри|100%+1", picture);
		
		ChatMessage unpacked = ChatMessage.unpack(message.pack());
		
		assertEquals("id1", unpacked.id);
		assertEquals("aliceteam", unpacked.fromId);
		assertEquals("bobteam", unpacked.toId);
		assertEquals("Смотри|100%+1", unpacked.text);
		assertEquals(new File(Global.ATTACHMENT_DIRECTORY, "picture.png"), unpacked.attachFile);
		assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(unpacked.attachFile.toPath()));
		assertEquals(640, ImageIO.read(unpacked.attachFile).getWidth());
		assertThrows(Exception.class, new Executable() {
			@Override
			public void execute() throws Throwable {
				// a packed string of four fields with no attachment part must make unpack throw.
				ChatMessage.unpack("id1|aliceteam|bobteam|Смотри");
			}
		});
	}
}
