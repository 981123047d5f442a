package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// Sends one text message on its own thread, then tells the menu whether it went
public final class SmsSender implements Runnable
{
    private MenuScreen listener;
    private String text;
    private String number;

    private SmsSender(MenuScreen listener, String text, String number)
    {
        this.listener = listener;
        this.text = text;
        this.number = number;
    }

    public static final void send(MenuScreen listener, String text, String number)
    {
        new Thread(new SmsSender(listener, text, number)).start();
    }

    public final void run()
    {
        boolean sent = false;
        MessageConnection connection = null;
        try
        {
            connection = (MessageConnection) Connector.open("sms://" + number);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            connection.send(message);
            // Set only after send returns; any exception before this point leaves it false.
            sent = true;
        }
        catch (Exception e)
        {
            Log.log("Error sending SMS = " + e);
        }
        finally
        {
            try
            {
                if (connection != null)
                    connection.close();
            }
            catch (Exception e)
            {
            }
        }
        // Holding the listener's lock stops the callback from running alongside code that holds
        // the same MenuScreen's lock, as HostCanvas does around its frame updates.
        synchronized (listener)
        {
            if (sent)
                listener.dialogOk();
            else
                listener.dialogNo();
        }
    }
}
