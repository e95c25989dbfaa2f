/*
 * Stand-in for the Mobile Sensor API (JSR 256, javax.microedition.sensor), which no registry
 * serves: only what the game calls. Never packed into the game JAR.
 */
package javax.microedition.sensor;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface SensorConnection extends Connection {
	/** One Data per channel (x, y, z), each with bufferSize values. */
	Data[] getData(int bufferSize) throws IOException;
}
