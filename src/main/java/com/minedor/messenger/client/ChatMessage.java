/*
 * Holds one chat message and converts it to and from a single '|'-separated string for the
 * network. pack writes the id, sender, recipient, URL-encoded text and send time, and when a file
 * is attached it also writes the file's Base64 content and name. unpack reads the fields back in
 * the same order and writes any attachment into Global.ATTACHMENT_DIRECTORY. An image attachment
 * is shrunk in place before packing, so the bytes sent can differ from the file first chosen.
 */
package com.minedor.messenger.client;

import com.minedor.utils.Global;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.StringTokenizer;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

import javax.imageio.ImageIO;
import javax.xml.bind.DatatypeConverter;

public class ChatMessage {
	
	public String id;
	public String fromId;
	public String toId;
	public String text;
	public long time;
	public File attachFile;
	
	/**
	 * Stamps the message with the current time; unpack also builds its result through this
	 * constructor.
	 */
	public ChatMessage(String id, String fromId, String toId, String text, File attachFile) {
		this.id = id;
		this.fromId = fromId;
		this.toId = toId;
		this.text = text;
		this.time = System.currentTimeMillis();
		if (attachFile != null)
			this.attachFile = attachFile;
	}
	
	/**
	 * Keeps the given time instead of the current one.
	 */
	public ChatMessage(String id, String fromId, String toId, String text, long time, File attachFile) {
		this.id = id;
		this.fromId = fromId;
		this.toId = toId;
		this.text = text;
		this.time = time;
		if (attachFile != null)
			this.attachFile = attachFile;
	}
	
	public String pack() throws Exception {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(id +"|");
		stringBuilder.append(fromId +"|");
		stringBuilder.append(toId +"|");
		stringBuilder.append(URLEncoder.encode(text, StandardCharsets.UTF_8) +"|"); // encoded: the text may hold the '|' that parts the fields
		stringBuilder.append(time+"");
		if (attachFile != null) {
			// Loads the file as an image scaled to fit 640 by 480 with its ratio kept, so 1280x960
			// becomes 640x480 and 2000x1000 becomes 640x320; a file that is not an image gives an
			// error image and is sent unchanged.
			Image attachImage = new Image(attachFile.toURI().toString(), 640, 480, true, false);
			if (!attachImage.isError()) {
				BufferedImage bufferedImage = SwingFXUtils.fromFXImage(attachImage, null);
				try {
					// Writes the PNG bytes over the attached file itself, under its existing name.
					ImageIO.write(bufferedImage, "png", attachFile);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				FileInputStream fileInputStream=new FileInputStream(attachFile);      
			    byte fileContent[] = new byte[(int)attachFile.length()];
			    fileInputStream.read(fileContent);
			    fileInputStream.close();
				// The Base64 alphabet holds no '|', so the content stays a single field.
				String attachBase64 = DatatypeConverter.printBase64Binary(fileContent);
				stringBuilder.append("|"+attachBase64);
				stringBuilder.append("|"+attachFile.getName());
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		}
		return stringBuilder.toString();
	}
	
	public static ChatMessage unpack(String chatMessagePackage) throws Exception {
		StringTokenizer sTokenizer = new StringTokenizer(chatMessagePackage, "|");
		// Five fields are the minimum: id, sender, recipient, text and time; a sixth and a seventh
		// hold the attachment.
		if (sTokenizer.countTokens() < 5)
			throw new Exception("bad message unpack "+chatMessagePackage);
		String id = sTokenizer.nextToken();
        String fromId = sTokenizer.nextToken();
        String toId = sTokenizer.nextToken();
        String text = URLDecoder.decode(sTokenizer.nextToken(), StandardCharsets.UTF_8);
        // the time field is only validated, the message gets the receive time
        Long.valueOf(sTokenizer.nextToken());
        File attachFile = null;
        if (sTokenizer.hasMoreTokens()) {
        	String attachBase64 = sTokenizer.nextToken();
        	byte[] fileContent = DatatypeConverter.parseBase64Binary(attachBase64);
        	// A Base64 field with no name after it makes nextToken throw NoSuchElementException
        	// out of unpack.
        	String attach_name = sTokenizer.nextToken();
        	// Only the last path part of the sent name is kept, so the file lands directly in the
        	// attachment directory; FileOutputStream overwrites any existing file of that name.
        	attachFile = new File(Global.ATTACHMENT_DIRECTORY+new File(attach_name).getName());
        	try {
        		FileOutputStream fileOutputstream = new FileOutputStream(attachFile); 
        	    fileOutputstream.write(fileContent);
        	    fileOutputstream.close();
			} catch (IOException e) {
				// A failed write drops the attachment but still returns the message.
				Global.logD("Bad attachment: "+e.getLocalizedMessage());
				attachFile = null;
			}
        }
		return new ChatMessage(id, fromId, toId, text, attachFile);
	}

}
