/*
 * Hooks the start of a server player's death so that the first death triggers a world reset. It
 * sets the shared reset flag, records the world folder and writes the marker file. It then
 * broadcasts a red countdown, scheduled on a separate thread but run on the server thread through
 * server.execute. When the countdown ends, it kicks everyone and halts the server, and a watchdog
 * force-exits the JVM if the halt does not finish. The actual deletion happens afterwards in the
 * main mod class's stop and shutdown handlers.
 */
package com.cynovia.mixin;

import com.cynovia.CynoVia;
import com.cynovia.mixin.accessor.ServerPlayerAccessor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
public class PlayerDeathMixin {

    private static final Logger LOGGER = CynoVia.LOGGER;
    /**
     * With 5, the numbers 5 down to 1 appear at seconds 0 through 4, and the kick happens at
     * second 5.
     */
    private static final int COUNTDOWN_SECONDS = 5;
    private static final long FORCE_STOP_TIMEOUT_MS = 15_000L;

    @Inject(at = @At("HEAD"), method = "die")
    private void onPlayerDeath(DamageSource damageSource, CallbackInfo ci) {
        ServerPlayer player = (ServerPlayer) (Object) this;

        // Only the first death starts a reset; deaths during the countdown return here.
        if (CynoVia.shouldResetWorld) return;
        CynoVia.shouldResetWorld = true;

        MinecraftServer server = ((ServerPlayerAccessor) player).getServer();
        // Restoring the flag lets a later death try again.
        if (server == null) {
            CynoVia.shouldResetWorld = false;
            return;
        }

        LOGGER.info("Universal Hardcore: Player {} died - resetting the world!", player.getName().getString());

        try {
            Path worldDir = server.getWorldPath(LevelResource.ROOT);
            // This is set before the write, so the stop and shutdown wipes still run even if
            // writing the marker fails; the marker only serves the restart path.
            CynoVia.pendingResetWorldDir = worldDir;
            // Any existing marker is overwritten; only its existence is ever checked.
            Files.writeString(worldDir.resolve(CynoVia.RESET_MARKER_FILE), "reset");
            LOGGER.info("Universal Hardcore: Reset marker written at {}", worldDir);
        } catch (Exception e) {
            LOGGER.error("Universal Hardcore: Failed to write reset marker", e);
        }

        startResetCountdown(server);
    }

    private void startResetCountdown(MinecraftServer server) {
        broadcastRedMessage(server, "World: Someone Died Resetting World.");
        LOGGER.info("Universal Hardcore: Announcement sent - starting {}-second countdown.", COUNTDOWN_SECONDS);

        // Tasks on this thread only hand work to the server, so player lists and chat are touched
        // on the server thread.
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

        // Example: i=5 gives delay 0 and shows "5"; i=1 gives delay 4 and shows "1".
        for (int i = COUNTDOWN_SECONDS; i >= 1; i--) {
            final int count = i;
            scheduler.schedule(
                () -> server.execute(() -> broadcastRedMessage(server, String.valueOf(count))),
                COUNTDOWN_SECONDS - i, TimeUnit.SECONDS
            );
        }

        scheduler.schedule(
            () -> server.execute(() -> {
                LOGGER.info("Universal Hardcore: Countdown complete - kicking players.");
                kickAllPlayers(server);

                LOGGER.info("Universal Hardcore: Stopping server for world reset...");
                stopServerForReset(server);
            }),
            COUNTDOWN_SECONDS, TimeUnit.SECONDS
        );

        // The default policy still runs tasks that were already scheduled, so the countdown
        // completes and the thread then ends.
        scheduler.shutdown();
    }

    private void stopServerForReset(MinecraftServer server) {
        // Ask the server to halt; a daemon watchdog exits the JVM if it is still running after the timeout.
        try {
            server.halt(false);
            LOGGER.info("Universal Hardcore: stop(false) accepted - server will stop after the current tick.");
        } catch (Exception e) {
            LOGGER.error("Universal Hardcore: stop(false) failed - force exiting JVM to complete the world reset.", e);
            // Runtime.exit runs shutdown hooks, so the mod's hook still wipes the world.
            Runtime.getRuntime().exit(0);
            return;
        }

        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(FORCE_STOP_TIMEOUT_MS);
                if (!server.isStopped()) {
                    LOGGER.error("Universal Hardcore: Server still running {} ms after stop - " +
                        "force exiting JVM to complete reset.", FORCE_STOP_TIMEOUT_MS);
                    Runtime.getRuntime().exit(0);
                }
            } catch (InterruptedException e) {
                // The interrupt is re-flagged and the thread exits without forcing a stop.
                Thread.currentThread().interrupt();
            }
        }, "Universal-Hardcore-ForceStop");
        // A daemon thread cannot keep the JVM alive after a normal shutdown.
        watchdog.setDaemon(true);
        watchdog.start();
    }

    private void broadcastRedMessage(MinecraftServer server, String message) {
        if (server == null) return;
        // 0xFF0000 is pure red, and the text is also set to bold.
        Component redText = Component.literal(message).withStyle(style -> style.withColor(0xFF0000).withBold(true));
        for (ServerPlayer online : server.getPlayerList().getPlayers()) {
            online.sendSystemMessage(redText, false);
        }
    }

    private void kickAllPlayers(MinecraftServer server) {
        final String kickMessage = "The world is resetting due to a player death. Please rejoin shortly!";
        LOGGER.info("Universal Hardcore: Kicking players: {}", kickMessage);

        // The loop works on a copy so it does not iterate the server's live list while disconnects
        // may change it.
        List<ServerPlayer> players = new ArrayList<>(server.getPlayerList().getPlayers());
        for (ServerPlayer online : players) {
            try {
                // Each kick is caught on its own, so one failure does not skip the remaining
                // players.
                if (online != null && online.connection != null) {
                    online.connection.disconnect(Component.literal(kickMessage));
                }
            } catch (Exception e) {
                LOGGER.warn("Universal Hardcore: Failed to kick player {}",
                    online != null ? online.getName().getString() : "?", e);
            }
        }
    }
}
