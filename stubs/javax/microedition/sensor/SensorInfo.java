/*
 * Stand-in for the Mobile Sensor API (JSR 256, javax.microedition.sensor), which no registry
 * serves: only what the game calls. Never packed into the game JAR.
 */
package javax.microedition.sensor;

public interface SensorInfo {
	String getUrl();
}
