/*
 * Stand-in for the WMA (JSR 120) TextMessage interface, which MicroEmulator does not have:
 * only what this project calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

	public void setPayloadText(String data);
}
