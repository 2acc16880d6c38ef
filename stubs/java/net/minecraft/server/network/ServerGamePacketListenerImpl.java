// Stand-in for Minecraft's player connection: a kick prints its reason and takes the player off the list.
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final MinecraftServer server;
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    /**
     * Removes at once; Minecraft removes the player when the connection closes.
     */
    public void disconnect(Component reason) {
        server.getPlayerList().getPlayers().remove(player);
        System.out.println(player.getName().getString() + " was kicked: " + reason.getString());
    }
}
