/*
 * Game server stand-in: the maker's server cannot be had here, so this plain HTTP server on a
 * loopback port answers what the game asks of it (the game finds it through its JAD attribute
 * Pyton-Serwer, the base URL):
 *   GET  <base>                 the rules text ("Regulamin");
 *   GET  <base>2888             the update check: empty when there is no newer version, else
 *                               "url#text#number" (setting pyton.newest, the newest build number);
 *   POST <base>SnakeTop20.ashx  the Top20 rankings: keeps the scores sent to it in memory and
 *                               answers the top 20 of this week, this month and all time.
 * Not part of the game; never packed into the game JAR.
 * Start: java -cp target/classes:<microemulator jar> server.GameServer [port]   (default 8088)
 */
package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import pl.calmetix.pyton.MainMidlet;

public class GameServer implements HttpHandler {
	static final String RULES = "Regulamin gry Pyton\n\n1. Gra jest rozrywką dla jednej osoby.\n2. Usługi płatne są zamawiane SMS-em; koszt SMS-a podaje każda oferta.\n3. Wyniki wysłane do rankingu Top20 są widoczne dla innych graczy.";
	/** XOR key of the Top20 protocol, as the game writes it (4 bytes, little-endian). */
	private static final byte[] KEY = {(byte) 0xde, (byte) 0xc0, (byte) 0x57, (byte) 0xfa};
	private static final long WEEK = 7L * 24 * 60 * 60 * 1000, MONTH = 30L * 24 * 60 * 60 * 1000;

	/** The newest build of the game; newer than the running one, the update check offers it. */
	public volatile int newest = Integer.getInteger("pyton.newest", MainMidlet.buildNumber).intValue();
	private final HttpServer http;
	/** Scores sent, per mode (0 classic, 1 timed): {name, Long score, Long time}. */
	private final Vector[] scores = {new Vector(), new Vector()};

	public GameServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this);
		http.start();
	}

	public static void main(String[] args) throws IOException {
		GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
		System.out.println("Game server stand-in at " + server.base());
	}

	public String base() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		http.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] answer;
		if (path.equals("/"))
			answer = RULES.getBytes("UTF-8");
		else if (path.equals("/2888"))
			answer = (newest > MainMidlet.buildNumber ? base() + "pyton.jad#PYTON " + newest + "#2888" : "").getBytes("UTF-8");
		else if (path.equals("/SnakeTop20.ashx") && exchange.getRequestMethod().equals("POST"))
			answer = xor(top20(xor(readAll(exchange.getRequestBody()))));
		else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	/** 1, 0, mode, name (int length + UTF-8, or int 0), checksum over the time, score. */
	private byte[] top20(byte[] request) throws IOException {
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		ByteArrayInputStream in = new ByteArrayInputStream(request);
		in.read();
		in.read();
		int mode = in.read();
		int length = (int) number(in, 4);
		int checksum = 7 + length;
		if (mode < 0 || mode > 1 || length < 0 || checksum + 3 > request.length || !checksumOk(request, checksum)) {
			answer.write(1);
			return answer.toByteArray();
		}
		String name = null;
		long score = 0, now = System.currentTimeMillis();
		if (length > 0) {
			byte[] bytes = new byte[length];
			in.read(bytes, 0, length);
			name = new String(bytes, "UTF-8");
			in.skip(8);
			score = number(in, 8);
		}
		Vector all = scores[mode];
		Object[] sent = {name, new Long(score), new Long(now)};
		synchronized (all) {
			if (name != null)
				all.addElement(sent);
			answer.write(0);
			int[] positions = new int[3];
			long[] periods = {WEEK, MONTH, Long.MAX_VALUE};
			for (int p = 0; p < 3; p++) {
				Vector table = new Vector();
				for (int i = 0; i < all.size(); i++) {
					Object[] entry = (Object[]) all.elementAt(i);
					if (now - ((Long) entry[2]).longValue() > periods[p])
						continue;
					int at = 0;
					while (at < table.size() && ((Long) ((Object[]) table.elementAt(at))[1]).longValue() >= ((Long) entry[1]).longValue())
						at++;
					table.insertElementAt(entry, at);
				}
				int rank = table.indexOf(sent) + 1;
				positions[p] = rank > 20 ? 0 : rank;
				table.setSize(Math.min(20, table.size()));
				write(answer, table.size(), 4);
				for (int i = 0; i < table.size(); i++) {
					Object[] entry = (Object[]) table.elementAt(i);
					byte[] bytes = ((String) entry[0]).getBytes("UTF-8");
					write(answer, bytes.length, 4);
					answer.write(bytes);
					write(answer, ((Long) entry[1]).longValue(), 8);
				}
			}
			if (name != null) {
				answer.write(3);
				for (int p = 0; p < 3; p++)
					write(answer, positions[p], 4);
			}
		}
		return answer.toByteArray();
	}

	/** Three bytes at offset: modulus, sum and sum of sums of the request with those bytes zeroed. */
	private static boolean checksumOk(byte[] request, int offset) {
		byte[] copy = (byte[]) request.clone();
		int modulus = copy[offset] & 255;
		copy[offset] = copy[offset + 1] = copy[offset + 2] = 0;
		int sum = 0, sumOfSums = 0;
		for (int i = 0; i < copy.length; i++) {
			sum = (sum + (copy[i] & 255)) % modulus;
			sumOfSums = (sumOfSums + sum) % modulus;
		}
		return modulus >= 224 && sum == (request[offset + 1] & 255) && sumOfSums == (request[offset + 2] & 255);
	}

	private static long number(InputStream in, int bytes) throws IOException {
		long value = 0;
		for (int i = 0; i < bytes; i++)
			value |= (long) (in.read() & 255) << (8 * i);
		return value;
	}

	private static void write(ByteArrayOutputStream out, long value, int bytes) {
		for (int i = 0; i < bytes; i++)
			out.write((int) (value >> (8 * i)) & 255);
	}

	private static byte[] xor(byte[] data) {
		for (int i = 0; i < data.length; i++)
			data[i] ^= KEY[i % KEY.length];
		return data;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[512];
		for (int read; (read = in.read(buffer)) != -1;)
			out.write(buffer, 0, read);
		return out.toByteArray();
	}
}
