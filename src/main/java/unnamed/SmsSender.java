package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends a text message with the phone's SMS
 * 
 */
public class SmsSender {

	/**
	 * @param port the SMS port; 0 for an ordinary message
	 */
	public void send(String number,String body,int port) {
		MessageConnection conn = null;
		try {
			conn = (MessageConnection)Connector.open("sms://" + number + (port > 0 ? ":" + port : ""));
			TextMessage message = (TextMessage)conn.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(body);
			conn.send(message);
		}
		catch(Exception e) {
			// A failure is shown as a hint and not passed to the caller.
			MainCanvas.showHint("Your text message could not be sent.", null);
		}
		finally {
			try {
				// The connection is closed whether or not the send worked.
				if(conn != null) conn.close();
			}
			catch(Exception e) {}
		}
	}
}
