/*
 * Accelerometer stand-in: the "sensor:" connection that MicroEmulator's Connector finds by its
 * package name (org.microemu.cldc.<scheme>.Connection). There is no accelerometer here: the
 * reading (m/s^2 along x to the right, y to the top of the screen, z out of it) is what a
 * test's own call to tilt() sets, and the phone lies level until then. Never packed into the
 * game JAR.
 */
package org.microemu.cldc.sensor;

import javax.microedition.sensor.Data;
import javax.microedition.sensor.SensorConnection;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, SensorConnection {
	private static double[] reading = {0, 0, 9.81};

	/** Tilts the phone: the gravity's share along x and y; z keeps the rest. */
	public static synchronized void tilt(double x, double y) {
		reading = new double[] {x, y, Math.sqrt(Math.max(0, 9.81 * 9.81 - x * x - y * y))};
	}

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
		return new Connection();
	}

	public Data[] getData(int bufferSize) {
		final double[] now;
		synchronized (Connection.class) {
			now = reading;
		}
		Data[] channels = new Data[now.length];
		for (int i = 0; i < channels.length; i++) {
			final double[] values = new double[bufferSize];
			for (int j = 0; j < bufferSize; j++)
				values[j] = now[i];
			channels[i] = new Data() {
				public double[] getDoubleValues() {
					return values;
				}
			};
		}
		return channels;
	}

	public void close() {
	}
}
