// Stand-in for Fabric API's server lifecycle events: handlers register, and the server fires them.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleEvents {
    public static final Event SERVER_STARTING = new Event();
    public static final Event SERVER_STOPPED = new Event();

    public interface Handler {
        void handle(MinecraftServer server);
    }

    /**
     * Unlike Fabric API events, there are no listener phases; handlers run in registration order.
     */
    public static final class Event {
        private final List<Handler> handlers = new CopyOnWriteArrayList<>();

        public void register(Handler handler) {
            handlers.add(handler);
        }

        public void fire(MinecraftServer server) {
            handlers.forEach(handler -> handler.handle(server));
        }
    }
}
