package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

import pl.calmetix.pyton.MainMidlet;

/**
 * Sterowanie przechylaniem telefonu: czyta akcelerometr (JSR 256), kalibruje
 * pozycję neutralną i zamienia przechył na naciśnięcia strzałek.
 */
public final class TiltSensor implements Runnable {
	/** Przechył (m/s^2), od którego wąż skręca. */
	private static final double TURN = 2.0;
	/** Największy rozrzut odczytów przy kalibracji; większy oznacza ruch telefonu. */
	private static final double STEADY = 1.0;

	/** Pacnięcie w obrazek telefonu: bieżąca pozycja staje się neutralna. */
	public boolean tapped;

	private final SensorInfo[] sensors;
	private Thread worker;
	private double neutralX, neutralY;
	private int lastKey;

	public TiltSensor() {
		// A null context type matches acceleration sensors of any context; only the first one
		// found is used.
		sensors = SensorManager.findSensors("acceleration", null);
	}

	/** Kalibruje czujnik w osobnym wątku, zgłasza wynik i steruje wężem aż do stop(). */
	public final synchronized void start() {
		worker = new Thread(this);
		worker.start();
	}

	public final synchronized void stop() {
		// The worker ends on its next loop check because run() compares its own thread with
		// worker; a later start() likewise ends the older thread.
		worker = null;
	}

	public final void reset() {
		stop();
		tapped = false;
	}

	public final void run() {
		Thread self = Thread.currentThread();
		SensorConnection connection = null;
		boolean calibrated = false;
		try {
			if (sensors.length == 0)
				throw new IOException();
			connection = (SensorConnection) Connector.open(sensors[0].getUrl());
			// A failed calibration and a missing sensor each set their own result state, with
			// different codes when dialogState was 401 before; handleCalibrateState then acts on
			// it.
			if (!(calibrated = calibrate(connection)))
				MainMidlet.dialogState = MainMidlet.dialogState == 401 ? 411 : 410; // telefon się ruszał
		} catch (IOException e) {
			MainMidlet.dialogState = MainMidlet.dialogState == 401 ? 409 : 408; // brak czujnika
		}
		MainMidlet.instance.handleCalibrateState();
		try {
			// Steering runs only after a successful calibration. Any exception, including a failed
			// read, ends it without a report, and the connection is still closed below.
			while (calibrated && self == worker) {
				double[] reading = read(connection);
				if (tapped) {
					tapped = false;
					neutralX = reading[0];
					neutralY = reading[1];
				}
				steer(reading[0] - neutralX, reading[1] - neutralY);
				Thread.sleep(50L);
			}
		} catch (Exception e) {
		}
		try {
			if (connection != null)
				connection.close();
		} catch (IOException e) {
		}
	}

	/** Pozycja neutralna to średnia z odczytów; zbyt duży rozrzut oznacza nieudaną kalibrację. */
	private boolean calibrate(SensorConnection connection) throws IOException {
		// The maxima start at -Double.MAX_VALUE because Double.MIN_VALUE is the smallest positive
		// double, not the most negative one.
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (int i = 0; i < 10; i++) {
			double[] reading = read(connection);
			minX = Math.min(minX, reading[0]);
			maxX = Math.max(maxX, reading[0]);
			minY = Math.min(minY, reading[1]);
			maxY = Math.max(maxY, reading[1]);
			try {
				Thread.sleep(50L);
			} catch (InterruptedException e) {
			}
		}
		// Neutral is the midpoint of the range, not the mean: x readings from 0.2 to 0.8 give 0.5,
		// and a spread of 0.6 passes STEADY.
		neutralX = (minX + maxX) / 2;
		neutralY = (minY + maxY) / 2;
		return maxX - minX <= STEADY && maxY - minY <= STEADY;
	}

	private static double[] read(SensorConnection connection) throws IOException {
		Data[] data = connection.getData(1);
		// x and y are the first value of the first two data channels, so the sensor must report at
		// least two channels.
		return new double[] {data[0].getDoubleValues()[0], data[1].getDoubleValues()[0]};
	}

	/** Przesuwa błękitne kółko i kolejkuje strzałkę przechyłu (x w prawo, y w górę). */
	private void steer(double dx, double dy) {
		SnakeGame game = MainMidlet.gameState;
		if (game == null)
			return;
		int half = game.menuBarWidth >> 1;
		// A tilt of 2 * TURN reaches the full half-width, clamped to ±half; with half = 20 and dx
		// = 2 the offset is 10.
		game.arrowOffsetX = (int) Math.max(-half, Math.min(half, dx * half / (2 * TURN)));
		game.arrowOffsetY = (int) Math.max(-half, Math.min(half, -dy * half / (2 * TURN)));
		int key = 0;
		if (GameView.steeringEnabled && Math.max(Math.abs(dx), Math.abs(dy)) >= TURN)
			key = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? -4 : -3) : (dy > 0 ? -1 : -2);
		// A key is queued only when it changes, so a held tilt gives one press. Dropping below
		// TURN resets lastKey to 0, so tilting the same way again counts anew.
		if (key != 0 && key != lastKey)
			synchronized (GameView.pendingKeys) {
				GameView.pendingKeys.addElement(new KeyEvent(key, System.currentTimeMillis()));
			}
		lastKey = key;
	}
}
