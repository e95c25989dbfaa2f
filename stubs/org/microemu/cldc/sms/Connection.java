/*
 * Billing stand-in: the "sms://" connection that MicroEmulator's Connector finds by its
 * package name (org.microemu.cldc.<scheme>.Connection). Every premium SMS of the game is a
 * purchase; this stand-in answers unpaid (the send fails), unless a test's own call sets
 * `paid`. It keeps the last message it was given. Never packed into the game JAR.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
	/** Only a test sets this: the operator then bills the message and it goes. */
	public static boolean paid;
	/** The number and the text of the last message the game tried to send. */
	public static String lastNumber, lastText;

	private String number;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
		Connection connection = new Connection();
		connection.number = name.substring(name.indexOf("://") + 3);
		return connection;
	}

	public Message newMessage(String type) {
		return new Text();
	}

	public void send(Message message) throws IOException {
		lastNumber = number;
		lastText = ((Text) message).text;
		if (!paid)
			throw new IOException("unpaid: the premium SMS to " + number + " was not billed");
	}

	public void close() {
	}

	private static class Text implements TextMessage {
		String text;

		public void setPayloadText(String data) {
			text = data;
		}
	}
}
