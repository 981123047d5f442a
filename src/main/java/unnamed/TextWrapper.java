/*
 * Word-wraps a text for one font and width into an array of lines.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextWrapper
{
    // Breaks the text into lines no wider than width, at spaces and at every '\n'
    public static final String[] wrap(String text, Font font, int width)
    {
        Vector lines = new Vector();
        int start = 0;
        // Using <= makes a trailing '\n' or an empty text yield a final empty line; e.g. "a\n"
        // gives "a" and "".
        while (start <= text.length())
        {
            int end = text.indexOf('\n', start);
            if (end < 0)
                end = text.length();
            String line = "";
            int i = start;
            while (i < end)
            {
                int space = text.indexOf(' ', i);
                // Capping at end keeps the word search inside the current paragraph.
                if (space < 0 || space > end)
                    space = end;
                String word = text.substring(i, space);
                String joined = line.length() == 0 ? word : line + " " + word;
                // A word moves down only when the line already has text, so a single word wider
                // than width still gets its own line, unbroken.
                if (line.length() > 0 && font.stringWidth(joined) > width)
                {
                    lines.addElement(line);
                    line = word;
                }
                else
                    line = joined;
                // Stepping one past the space keeps runs of spaces: "a  b" yields the empty word
                // between them and stays "a  b".
                i = space + 1;
            }
            lines.addElement(line);
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
