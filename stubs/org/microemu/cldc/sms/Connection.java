/*
 * Stand-in for the phone's SMS in MicroEmulator, which has none: the "sms://number[:port]"
 * connection that MicroEmulator's Connector opens by this class name. It sends nothing; it records
 * each message, as "number: text", and prints it.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

    /** The messages sent, as "number: text" */
    public static final List<String> sent = new CopyOnWriteArrayList<>();

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection c = new Connection();
        c.address = name.substring(name.indexOf("//") + 2);
        return c;
    }

    /**
     * Every type gives a text message here, whereas WMA throws IllegalArgumentException for an
     * unknown type.
     */
    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message message) throws IOException {
        String line = address + ": " + ((Text) message).text;
        sent.add(line);
        System.out.println("SMS to " + line);
    }

    public void close() {
    }

    private static final class Text implements TextMessage {
        String text;

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
