/*
 * Holds one process-wide MinerDb reference. volatile makes a replacement visible to other threads.
 */
package pelronex;

/**
 * The miner instance the main window opens. Every use or replacement of it holds the lock on
 * SharedDb.class.
 */
public final class SharedDb {
    public static volatile MinerDb instance;

    private SharedDb() {
    }
}
