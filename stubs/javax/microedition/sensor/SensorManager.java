/*
 * Stand-in for the Mobile Sensor API (JSR 256, javax.microedition.sensor), which no registry
 * serves: only what the game calls. Never packed into the game JAR.
 */
package javax.microedition.sensor;

public class SensorManager {
	/** The phone's sensors of a quantity; this phone has one accelerometer. */
	public static SensorInfo[] findSensors(String quantity, String contextType) {
		// The contextType argument is ignored here, unlike JSR 256, where a non-null context type
		// must also match.
		if (!"acceleration".equals(quantity))
			return new SensorInfo[0];
		return new SensorInfo[] {new SensorInfo() {
			public String getUrl() {
				return "sensor:acceleration";
			}
		}};
	}
}
