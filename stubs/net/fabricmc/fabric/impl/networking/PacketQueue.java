// Stand-in for the connection between the server and the client: encoded payloads wait here until the host delivers them.
package net.fabricmc.fabric.impl.networking;

import java.util.ArrayDeque;
import java.util.Deque;

public final class PacketQueue {
    private static final Deque<Runnable> PENDING = new ArrayDeque<>();

    private PacketQueue() {}

    public static void post(Runnable delivery) { PENDING.add(delivery); }

    /** Delivers every payload in flight, including the answers they cause. */
    public static void deliverAll() {
        int guard = 0;
        while (!PENDING.isEmpty() && guard++ < 100_000) PENDING.poll().run();
    }

    public static void clear() { PENDING.clear(); }
}
