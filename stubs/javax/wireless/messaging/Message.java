/*
 * Stand-in for the WMA (JSR 120) Message interface, which MicroEmulator does not have:
 * only what this project calls.
 */
package javax.wireless.messaging;

public interface Message {
}
