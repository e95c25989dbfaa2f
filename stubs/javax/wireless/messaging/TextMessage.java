/*
 * Stand-in for the phone's messaging API (JSR 120, javax.wireless.messaging), which no
 * registry serves: only what the game calls. Never packed into the game JAR.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
	void setPayloadText(String data);
}
