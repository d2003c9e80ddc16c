/*
 * Stand-in for the phone's JSR 120 messaging API, which no registry serves: only the members that
 * SmsPaymentCanvas calls. It is not packed into the game's jar; a phone brings the real one.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    Message newMessage(String type);

    void send(Message message) throws IOException;
}
