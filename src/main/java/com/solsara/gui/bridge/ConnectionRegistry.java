/*
 * Holds one static concurrent map of login details by connection name. A put under an existing
 * name replaces the earlier entry.
 */
package com.solsara.gui.bridge;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Target connections by name. The window fills it; bridge workers read it from their own threads.
 */
public final class ConnectionRegistry {
    public static final Map<String, ConnectionInfo> connections = new ConcurrentHashMap<>();

    private ConnectionRegistry() {
    }
}
