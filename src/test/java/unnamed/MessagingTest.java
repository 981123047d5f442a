/*
 * Drives the game's messaging and ending paths through the emulator and checks what reaches the
 * SMS connection, which prints each message as "SMS to NUMBER: TEXT" on System.out. Each test
 * captures that output in a buffer before it runs and replays it to the console after it. The
 * tests cover sending a name from Help, the score offer on the final screen, the exit question
 * that stores the high scores, and the More games entry.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MessagingTest
{
    private final PrintStream console = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Before
    public void capture()
    {
        // With autoflush on, each println lands in the buffer at once, so a check made right after
        // a press can see it.
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void release()
    {
        System.setOut(console);
        console.print(printed.toString());
    }

    @Test
    public void sendsTheNameBySmsFromHelp() throws Exception
    {
        final Phone phone = Phone.start();
        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.DOWN, 2);
        phone.press(Phone.SELECT);
        assertEquals(2, phone.menu.currentScreen);
        assertTrue(phone.shown().endsWith("Enter name\n"));
        // Four steps down from Rules land on Enter name.
        phone.press(Phone.DOWN, 4);
        phone.press(Phone.SELECT);
        assertEquals(11, phone.menu.currentScreen);
        assertTrue(phone.shown().startsWith("Your name will be sent in a text message"));

        TextBoxForm form = openForm(phone);
        // A two-letter name leaves the form on screen and sends nothing.
        enter(form, "Al", "OK");
        assertSame(form, current(phone));
        assertTrue(!printed.toString().contains("SMS to"));
        enter(form, "Alice", "OK");
        // An accepted name goes out as a message to 5550, and screen 10 confirms it.
        phone.awaitScreen(10);
        assertTrue(printed.toString().contains("SMS to 5550: Alice\n"));
        assertEquals("Your name has been sent.\n", phone.shown());

        phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, phone.menu.currentScreen);
        // Two SELECT presses reach screen 11 again, and choosing Cancel on the form returns to the
        // main menu without sending anything.
        phone.press(Phone.SELECT);
        phone.press(Phone.SELECT);
        assertEquals(11, phone.menu.currentScreen);
        form = openForm(phone);
        enter(form, "Bob", "Cancel");
        phone.awaitScreen(0);

        // a message the SMS centre refuses (no number) leads to the failure screen, not the "sent" one
        GameCanvas.smsNumber = "";
        phone.press(Phone.SELECT);
        phone.press(Phone.SELECT);
        enter(openForm(phone), "Carol", "OK");
        phone.awaitScreen(9);
        assertTrue(!printed.toString().contains("Carol"));
    }

    @Test
    public void theFinalScreenSendsTheScoreOrNotThenEnds() throws Exception
    {
        Phone phone = reachFinalScreen();
        assertEquals("Congratulations! You have completed the game. Send your score?\n", phone.shown());
        phone.press(Phone.SOFT_LEFT);
        // The expected payload is this fixed text followed by the game's own signMessage of it.
        // After it is sent, the MIDlet ends.
        String text = "hs*weimongaib NEMZ 1234++";
        awaitEnd();
        assertTrue(printed.toString().contains("SMS to 5550: " + text + phone.game.signMessage(text) + "\n"));

        phone = reachFinalScreen();
        // Output from the first run is cleared so that the check below sees only the run where the
        // offer is declined.
        printed.reset();
        phone.press(Phone.SOFT_RIGHT);
        awaitEnd();
        assertTrue(!printed.toString().contains("SMS to"));
    }

    @Test
    public void exitAsksFirstThenEndsAndStoresTheScores() throws Exception
    {
        Phone phone = Phone.start();
        phone.press(Phone.SOFT_RIGHT);
        // Four steps down from Play reach Exit. Screen 4 asks for confirmation, and SOFT_RIGHT
        // backs out to the main menu.
        phone.press(Phone.DOWN, 4);
        phone.press(Phone.SELECT);
        assertEquals(4, phone.menu.currentScreen);
        assertEquals("Do you really want to exit?\n", phone.shown());
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, phone.menu.currentScreen);

        // The score is planted just before confirming, so the stored record can only hold it if
        // the exit path writes highScores.
        phone.game.highScores[0] = 4321;
        phone.press(Phone.SELECT);
        phone.press(Phone.SOFT_LEFT);
        awaitEnd();
        // Record 1 of the "Program" store begins with the first high score as an int.
        RecordStore store = RecordStore.openRecordStore("Program", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        assertEquals(4321, in.readInt());
        store.closeRecordStore();
    }

    @Test
    public void moreGamesHandsTheAddressToThePhoneAndReturnsToTheMenu() throws Exception
    {
        Phone phone = Phone.start();
        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.DOWN, 2);
        phone.press(Phone.SELECT);
        phone.press(Phone.DOWN, 3);
        // Three steps down from Rules reach More games, which is element 6 of the items.
        assertEquals("More games", ((TextItem) phone.menu.items.elementAt(6)).lines[0]);
        // MicroEmulator's headless platformRequest only logs the address and answers false (no exit needed)
        phone.press(Phone.SELECT);
        assertEquals(0, phone.menu.currentScreen);
        assertEquals("Play\nOptions\nHelp\nHigh scores\nExit\n", phone.shown());
    }

    /**
     * Plays through to the final score offer. It declines sound, picks Play, and passes screen 38
     * into the board, where gameState is 3. It then jumps to level 41 with score 1234 and opens
     * the shop, so the board finishes the game itself.
     */
    private static Phone reachFinalScreen() throws Exception
    {
        Phone phone = Phone.start();
        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.SELECT);
        phone.press(Phone.SOFT_LEFT);
        phone.awaitScreen(38);
        phone.press(Phone.SOFT_LEFT);
        assertEquals(3, phone.game.gameState);
        // the shop after level 41: the board itself calls finish() (compass, last story page, final screen)
        synchronized (phone.menu)
        {
            // The values are changed under the menu's lock, which the game's frames also take, so
            // no frame runs between the three changes.
            phone.board.level = 41;
            phone.board.score = 1234;
            phone.game.showBoard(6);
        }
        Thread.sleep(600);
        phone.press(Phone.SOFT_LEFT);
        phone.awaitScreen(32);
        // Screen 32 shows text 107, and one more SOFT_LEFT reaches screen 39, the score offer.
        assertEquals(Strings.text[107] + "\n", phone.shown());
        phone.press(Phone.SOFT_LEFT);
        assertEquals(39, phone.menu.currentScreen);
        return phone;
    }

    /**
     * Opens the name form with SOFT_LEFT and returns it once the display's current screen is a
     * TextBoxForm. It fails after about five seconds.
     */
    private static TextBoxForm openForm(final Phone phone) throws Exception
    {
        phone.press(Phone.SOFT_LEFT);
        Phone.await("the name form", new Phone.Condition()
        {
            public boolean holds()
            {
                return current(phone) instanceof TextBoxForm;
            }
        });
        return (TextBoxForm) current(phone);
    }

    private static Displayable current(Phone phone)
    {
        return Display.getDisplay(phone.midlet).getCurrent();
    }

    /** Types the text into the form's field and picks the form's own command with that label. */
    private static void enter(TextBoxForm form, String text, String label) throws Exception
    {
        ((TextField) form.get(0)).setString(text);
        // getCommands is looked up on Displayable and made accessible, so the test can get the
        // form's own Command objects to pass to commandAction.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector offered = (Vector) commands.invoke(form);
        for (int i = 0; i < offered.size(); i++)
        {
            Command command = (Command) offered.elementAt(i);
            if (command.getLabel().equals(label))
            {
                // Calling commandAction directly acts like the user choosing that command. The
                // first command whose label matches is the one used.
                form.commandAction(command, form);
                return;
            }
        }
        throw new AssertionError("the form offers no " + label);
    }

    private static void awaitEnd() throws Exception
    {
        Phone.await("the MIDlet to end", new Phone.Condition()
        {
            public boolean holds()
            {
                // The game has ended once MicroEmulator's current MIDlet is no longer a
                // GameMIDlet. Phone.await gives up after 100 checks made 50 ms apart.
                return !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
            }
        });
    }
}
