/*
 * Shows one free-text field with OK, plus Cancel when asked; each command is handled while holding
 * the menu's monitor and either returns to the menu or submits the text.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

// A form with one text field: OK hands a text of at least minLength characters to the menu
public final class TextBoxForm extends Form implements CommandListener
{
    private MenuScreen menu;
    private TextField field;
    private int minLength;
    private Command ok;

    public TextBoxForm(MenuScreen menu, String title, String label, String text, int maxSize, int minLength, String okLabel, String cancelLabel, boolean cancelable)
    {
        super(title);
        this.menu = menu;
        this.minLength = minLength;
        field = new TextField(label, text, maxSize, TextField.ANY);
        append(field);
        ok = new Command(okLabel, Command.OK, 1);
        addCommand(ok);
        if (cancelable)
            addCommand(new Command(cancelLabel, Command.CANCEL, 1));
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        // Holding the menu's monitor serialises this callback with any other code locked on the
        // same menu object.
        synchronized (menu)
        {
            // Any command other than OK, Cancel included, returns to the menu; an OK with fewer
            // than minLength characters does nothing, so the form stays shown.
            if (command != ok)
                menu.returnToMenu();
            else if (field.getString().length() >= minLength)
                menu.submitName(field.getString());
        }
    }
}
