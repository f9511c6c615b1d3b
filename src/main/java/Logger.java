/**
 * Prints a message as one line on standard output.
 */
public class Logger {

    public static void log(String level, String source, int line, String message, Exception e) {
        // e is joined as a string, so a null exception prints as "null".
        System.out.println(level + " " + source + ":" + line + " " + message + " " + e);
    }

    public static void log(String level, String source, int line, Exception e) {
        log(level, source, line, "", e);
    }
}
