/*
 * Keeps a shared static count of outstanding loads; isBusy is true while it is above zero.
 */
package app.support;

public class LoadCounter
{
    private static int count = 0;

    public static boolean isBusy()
    {
        return count > 0;
    }

    public static void increment()
    {
        ++count;
    }

    public static void decrement()
    {
        // Extra decrements at zero are ignored, so the count never goes negative.
        if(count > 0) {
            --count;
        }
    }
}
