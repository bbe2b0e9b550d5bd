package com.garnetor.soap.tools;

/**
 * Command-line tool that sleeps for the given number of seconds.
 *
 * <pre>
 * java com.garnetor.soap.tools.Sleep 10
 * </pre>
 */
public class Sleep {
    public static void main(String[] args) {
        // Only the first argument is read.
        if (args.length < 1) {
            System.err.println("Usage: java com.garnetor.soap.tools.Sleep time-in-sec");
            return;
        }

        try {
            int time = Integer.parseInt(args[0]);

            // Seconds become milliseconds, so 10 sleeps 10000 ms; an interrupt ends the sleep
            // early and silently.
            Thread.sleep(time * 1000L);
        } catch (InterruptedException ignored) {
        } catch (NumberFormatException ex) {
            System.err.println("Unparseable time: " + args[0]);
        } 
    }
}
