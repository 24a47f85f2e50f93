/*
 * Holds one shared, lazily created timestamp: ensureInstance creates the holder, updateTimestamp
 * stamps the current time only while it exists, and clearInstance drops it, after which
 * getInstance returns null until ensureInstance runs again.
 */
package me.quanebex.matrix;

public final class TimeTracker {
    private static TimeTracker instance;
    private long timestamp;

    public long getTimestamp() {
        return timestamp;
    }

    public static TimeTracker getInstance() {
        return instance;
    }

    public static void updateTimestamp() {
        // Calls made before ensureInstance or after clearInstance are ignored without error.
        if (instance != null)instance.timestamp = System.currentTimeMillis();
    }

    public static void ensureInstance() {
        if (instance == null) instance = new TimeTracker();
    }

    public static void clearInstance() {
        instance = null;
    }

    /**
     * Decodes a string whose characters were XORed from the end with two alternating keys.
     */
    public static String decode(String input) {
        char[] chars = new char[input.length()];
        int index = input.length() - 1;
        while (index >= 0) {
            chars[index] = (char) (input.charAt(index) ^ 1);
            index--;
            if (index < 0) break;
            chars[index] = (char) (input.charAt(index) ^ 14);
            index--;
        }
        return new String(chars);
    }
}
