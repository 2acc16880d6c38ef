// Stand-in for Minecraft's player on the server: messages sent to it are printed with its name.
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;

public class ServerPlayer {
    private final MinecraftServer server;
    private final Component name;
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(MinecraftServer server, String name) {
        this.server = server;
        this.name = Component.literal(name);
        this.connection = new ServerGamePacketListenerImpl(server, this);
    }

    /**
     * Only prints a line, where Minecraft also broadcasts a death message and drops items.
     */
    public void die(DamageSource damageSource) {
        System.out.println(name.getString() + " died");
    }

    public Component getName() {
        return name;
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        System.out.println("[" + name.getString() + "] " + message);
    }
}
