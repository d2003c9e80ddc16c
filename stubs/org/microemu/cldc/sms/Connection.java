/*
 * Stand-in for the operator's SMS billing: MicroEmulator's Connector opens this class for
 * "sms://" addresses. It answers unpaid, as a phone without credit does: send fails with an
 * IOException. Only a test's own call to acceptNextMessage makes it take the next message.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {

    private static boolean acceptNext;

    /** The text of the last message taken, for the test that paid for it. */
    public static String lastPayload;

    private String address;

    /** Called by a test only: the next message sent is taken, as if it were paid for. */
    public static synchronized void acceptNextMessage() {
        acceptNext = true;
    }

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message message) throws IOException {
        synchronized (Connection.class) {
            if (!acceptNext) {
                throw new IOException("message to " + address + " was not paid for");
            }
            acceptNext = false;
            lastPayload = ((Text) message).payload;
        }
    }

    public void close() {
    }

    private static final class Text implements TextMessage {
        String address;
        String payload;

        public void setAddress(String address) {
            this.address = address;
        }

        public void setPayloadText(String data) {
            this.payload = data;
        }
    }
}
