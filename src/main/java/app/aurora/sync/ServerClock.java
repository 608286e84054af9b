package app.aurora.sync;

/**
 * The difference between the server's clock and this device's, from the last fetch.
 */
public class ServerClock {

    private static volatile long offsetMillis = 0;

    /**
     * @param serverTimestamp the server's time in Unix seconds
     */
    public static void setServerTimestamp(long serverTimestamp) {
        offsetMillis = serverTimestamp * 1000 - System.currentTimeMillis();
    }
}
