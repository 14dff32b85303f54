// Stand-in for the outside logging library: prints one line a call to stdout.
package io.aether.logger;

public final class Log {
    private Log() {
    }

    /** Logs a message followed by key/value pairs (or a throwable). */
    public static void info(String message, Object... pairs) {
        print("INFO", message, pairs);
    }

    public static void warn(String message, Object... pairs) {
        print("WARN", message, pairs);
    }

    private static void print(String level, String message, Object[] pairs) {
        StringBuilder line = new StringBuilder(level).append(' ').append(message);
        for (int i = 0; i < pairs.length; i++) {
            line.append(i % 2 == 0 ? " " : "=").append(pairs[i]);
        }
        System.out.println(line);
    }
}
