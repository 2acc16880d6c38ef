// Stand-in for Minecraft's dedicated server: loads a world folder, lets the named players join, runs
// queued tasks each tick until halted, and reads console commands from standard input.
package net.minecraft.server;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Queue;
import java.util.Scanner;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final PlayerList playerList = new PlayerList();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Path worldDir;
    private volatile boolean running = true;
    private volatile boolean stopped;

    /** Arguments: the world folder, then the names of the players who join. */
    public static void main(String[] args) throws Exception {
        MinecraftServer server = new MinecraftServer();
        server.worldDir = Path.of(args[0]);
        new Thread(server::readConsole, "Server console").start();
        server.run(args);
        System.exit(0);
    }

    private void run(String[] args) throws Exception {
        ServerLifecycleEvents.SERVER_STARTING.fire(this);
        boolean exists = Files.exists(worldDir.resolve("level.dat"));
        if (!exists) Files.writeString(Files.createDirectories(worldDir).resolve("level.dat"), "world");
        System.out.println((exists ? "Loaded world " : "Created new world ") + worldDir);
        for (int i = 1; i < args.length; i++) {
            playerList.getPlayers().add(new ServerPlayer(this, args[i]));
            System.out.println(args[i] + " joined the game");
        }
        while (running) {
            for (Runnable task; (task = tasks.poll()) != null; ) task.run();
            Thread.sleep(50);
        }
        stopped = true;
        System.out.println("Server stopped");
        ServerLifecycleEvents.SERVER_STOPPED.fire(this);
    }

    private void readConsole() {
        for (Scanner in = new Scanner(System.in); in.hasNextLine(); ) {
            String line = in.nextLine().trim();
            if (line.equals("stop")) halt(false);
            if (line.startsWith("kill ")) execute(() -> kill(line.substring(5)));
        }
    }

    private void kill(String name) {
        for (ServerPlayer player : playerList.getPlayers()) {
            if (player.getName().getString().equals(name)) player.die(new DamageSource());
        }
    }

    /**
     * Ignores resource and always returns the world folder; Minecraft resolves the resource within
     * that folder.
     */
    public Path getWorldPath(LevelResource resource) {
        return worldDir;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /**
     * Ignores waitForShutdown; Minecraft, given true, also waits for the server thread to end.
     */
    public void halt(boolean waitForShutdown) {
        running = false;
    }

    public boolean isStopped() {
        return stopped;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }
}
