/*
 * Prints each logged text as one line on standard output.
 */
package unnamed;

public final class Log
{
    public static final void log(String text)
    {
        System.out.println(text);
    }
}
