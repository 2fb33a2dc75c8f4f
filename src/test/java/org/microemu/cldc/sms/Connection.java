/*
 * Stands in for MicroEmulator's SMS connection in tests. Open throws an IOException until the
 * static sends flag is set; after that it returns a new connection that keeps the name it was
 * opened with. Every message that connection makes reports that name as its address. Send appends
 * each message to the shared SENT list.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * The tests' SMS, in place of MicroEmulator's: it fails, as sending does in the emulator, until a
 * test lets it send; then it keeps what was sent.
 */
public class Connection implements MessageConnection, ClosedConnection {
    /**
     * Volatile, so a value set on one thread is seen by another thread that calls open.
     */
    public static volatile boolean sends;
    /**
     * One list for all connections; each entry is the address, a space, then the payload text.
     */
    public static final List<String> SENT = new ArrayList<String>();

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (!sends) {
            throw new IOException("no SMS in the emulator");
        }
        // A new instance is returned, so the connection that open is called on only acts as a
        // factory, and its own address stays null.
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            private String text;

            public String getPayloadText() {
                return text;
            }

            public void setPayloadText(String text) {
                this.text = text;
            }

            public String getAddress() {
                return address;
            }

            // The given address is dropped: getAddress always returns the name from open, so
            // newMessage(type, to) yields the same message as newMessage(type).
            public void setAddress(String to) {
            }

            public Date getTimestamp() {
                return null;
            }
        };
    }

    public Message newMessage(String type, String to) {
        return newMessage(type);
    }

    public int numberOfSegments(Message message) {
        return 1;
    }

    public Message receive() {
        return null;
    }

    public void send(Message message) {
        // For a connection opened as "x", a payload of "hi" is stored as "x hi". A message that is
        // not a TextMessage fails the cast with a ClassCastException.
        SENT.add(message.getAddress() + " " + ((TextMessage) message).getPayloadText());
    }

    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
    }
}
