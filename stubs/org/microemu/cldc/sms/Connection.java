// Stand-in for the phone network's SMS centre: MicroEmulator's Connector opens this class for "sms://NUMBER";
// it prints each text message with its number instead of sending it, and refuses an empty number.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection
{
    private String number;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException
    {
        Connection connection = new Connection();
        connection.number = name.substring(name.indexOf("://") + 3);
        if (connection.number.length() == 0)
            throw new IOException("No number to send to");
        return connection;
    }

    public Message newMessage(String type)
    {
        return new TextMessage()
        {
            private String text;

            public String getPayloadText()
            {
                return text;
            }

            public void setPayloadText(String text)
            {
                this.text = text;
            }
        };
    }

    public void send(Message message) throws IOException
    {
        System.out.println("SMS to " + number + ": " + ((TextMessage) message).getPayloadText());
    }

    public void close()
    {
    }
}
