/*
 * Runs one navigator task away from the screen thread, picked by the constructor used: a screen
 * switch, a text SMS, a GET whose reply becomes UTF-8 text, a POST or GET whose reply replaces
 * data, a message or menu, or a new or loaded game. The caller then calls result(), which branches
 * on kind and returns success. The HTTP and message constructors also write into MainMidlet's
 * static pending fields.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import pl.calmetix.pyton.MainMidlet;

/**
 * Zadanie nawigatora wykonywane przez MessageDispatcher poza wątkiem ekranu:
 * 0 zmiana ekranu, 1 SMS, 2 pobranie regulaminu, 3 zapytanie HTTP,
 * 4 komunikat lub menu, 5 nowa albo wczytana gra.
 */
public final class Dialog {
	/**
	 * Fixed by the constructor chosen, from 0 to 5, and read only by the switch in result().
	 */
	public final int kind;
	public String text;
	/**
	 * For kind 3 this holds the request body until result() swaps in the response body.
	 */
	public byte[] data;
	public byte format;

	private int state;
	private String title;
	private String number;
	private String url;
	private String[] options;
	private Image image;
	private int mode;
	private int difficulty;
	private boolean restore;

	public Dialog(int targetState) {
		kind = 0;
		state = targetState;
	}

	public Dialog(String title, int number, String text) {
		this(title, Integer.toString(number), text);
	}

	public Dialog(String title, String number, String text) {
		kind = 1;
		this.title = title;
		this.number = number;
		this.text = text;
	}

	public Dialog(String url) {
		kind = 2;
		this.url = url;
	}

	public Dialog(String url, byte[] payload, byte format) {
		kind = 3;
		// The chained assignments store url, payload and format both here and in MainMidlet's
		// static pending fields.
		MainMidlet.pendingText = this.url = url;
		MainMidlet.pendingData = this.data = payload;
		MainMidlet.pendingFlag = this.format = format;
	}

	public Dialog(String text, String[] options, int state) {
		this(text, options, state, null);
	}

	public Dialog(String text, String[] options, int state, Image image) {
		kind = 4;
		this.text = text;
		this.options = options;
		this.image = image;
		// komunikat bez opcji czeka na odpowiedź serwera; "Ponów" wraca do tego stanu
		if (options == null)
			MainMidlet.pendingType = state;
	}

	public Dialog(int mode, int difficulty, boolean restore) {
		kind = 5;
		this.mode = mode;
		this.difficulty = difficulty;
		this.restore = restore;
	}

	/** Wykonuje zadanie; true, gdy się udało. */
	public final boolean result() {
		// Any exception, such as a failed SMS send or a non-200 reply, ends here and the method
		// returns false. A kind outside 0 to 5 also returns false.
		try {
			switch (kind) {
			case 0:
				return MainMidlet.instance.waitAndSwitch(state);
			case 1:
				MainMidlet.gameCanvas.showMenuPlain(title, null);
				MessageConnection connection = (MessageConnection) Connector.open("sms://" + number);
				try {
					TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
					message.setPayloadText(text);
					connection.send(message);
				} finally {
					// Closing in finally releases the connection even when send throws, before the
					// catch below returns false.
					connection.close();
				}
				return true;
			case 2:
				text = MainMidlet.decodeUtf8(request(url, null));
				return true;
			case 3:
				data = request(url, data);
				return true;
			case 4:
				MainMidlet.gameCanvas.showMenuWithImage(text, options, image);
				return true;
			case 5:
				MainMidlet.gameState = new SnakeGame(mode);
				// A restored game reports loadSave's result and skips startLevel.
				if (restore)
					return MainMidlet.loadSave(MainMidlet.gameState, false, mode);
				MainMidlet.gameState.startLevel(difficulty);
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	/** Zapytanie HTTP: POST z danymi, gdy są, inaczej GET; zwraca treść odpowiedzi. */
	private static byte[] request(String url, byte[] payload) throws IOException {
		HttpConnection connection = (HttpConnection) Connector.open(url);
		try {
			// A null payload leaves the default method, so the request is a GET.
			if (payload != null) {
				connection.setRequestMethod(HttpConnection.POST);
				OutputStream out = connection.openOutputStream();
				out.write(payload);
				out.close();
			}
			// Any status but 200 throws, and result() then returns false.
			if (connection.getResponseCode() != HttpConnection.HTTP_OK)
				throw new IOException();
			InputStream in = connection.openInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			// Reads in 512-byte chunks until end of stream, so a 1200-byte body comes in as 512,
			// 512 and 176.
			for (int read; (read = in.read(buffer)) != -1;)
				body.write(buffer, 0, read);
			in.close();
			return body.toByteArray();
		} finally {
			connection.close();
		}
	}
}
