import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * SMS sender implementation
 */

public class SmsSenderImpl implements SMSSender
{
    /**
     * Sends a SMS message
     * @param  recipient  Recipient
     * @param  text       Message text
     * @return True if the message was sent successfully, false otherwise
     */

    public final boolean sendMessage(String recipient, String text)
    {
        // Any failure, from opening the connection to sending, yields false instead of an
        // exception.
        try
        {
            MessageConnection connection = (MessageConnection)Connector.open("sms://" + recipient);
            TextMessage message = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            connection.send(message);
            connection.close();
            return true;
        }
        catch (Throwable t)
        {
            return false;
        }
    }
}
