/*
 * Resets the server's world after a player death by deleting everything in the world folder. It
 * works together with the death mixin through the shared reset flag and pending directory. The
 * wipe can start from three places: when the server stops, from a JVM shutdown hook, or on the
 * next server start if the marker file is still present. Each wipe removes every child of the
 * world folder except the marker, then removes the marker, and then clears the shared state.
 */
package com.cynovia;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CynoVia implements ModInitializer {
    /**
     * Namespace shared by the logger, the marker file name and the identifiers built by id.
     */
    public static final String MOD_ID = "cynovia";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Resolves to "cynovia-reset.marker" and lives in the world root; startup only checks whether
     * it exists.
     */
    public static final String RESET_MARKER_FILE = MOD_ID + "-reset.marker";
    /**
     * These fields are volatile because the mixin writes them on the server thread, while the stop
     * event and the shutdown hook read them on other threads.
     */
    public static volatile boolean shouldResetWorld = false;
    public static volatile Path pendingResetWorldDir = null;

    @Override
    public void onInitialize() {
        LOGGER.info("Universal Hardcore mod initialized!");

        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            if (shouldResetWorld && pendingResetWorldDir != null && Files.exists(pendingResetWorldDir)) {
                LOGGER.info("Universal Hardcore: SERVER stopped - wiping world: {}", pendingResetWorldDir);
                wipeWorldNow(pendingResetWorldDir);
            }
        });

        // Also wipes when the JVM exits without going through the stop event, for example through
        // the mixin's Runtime.exit calls. After one wipe clears the flag, a later check here sees
        // false and skips the wipe.
        Runtime.getRuntime().addShutdownHook(
            new Thread(() -> {
                if (shouldResetWorld && pendingResetWorldDir != null) {
                    LOGGER.info("Universal Hardcore: Shutdown hook wiping world: {}", pendingResetWorldDir);
                    wipeWorldNow(pendingResetWorldDir);
                }
            }, "Universal Hardcore Reset")
        );

        // The marker lets a reset that never finished before exit be completed on the next start.
        ServerLifecycleEvents.SERVER_STARTING.register(CynoVia::onServerStarting);
    }

    /**
     * Synchronized so that wipes started by different hooks run one at a time. Contents are
     * deleted before the marker, so if the process dies mid-wipe the marker survives and the next
     * startup repeats the wipe.
     */
    public static synchronized void wipeWorldNow(Path worldDir) {
        if (worldDir == null) {
            LOGGER.warn("Universal Hardcore: wipeWorldNow called with null path");
            return;
        }
        
        LOGGER.info("Universal Hardcore: Wiping world contents at {}", worldDir);
        deleteWorldContents(worldDir);
        deleteResetMarker(worldDir);
        
        // Clearing both fields lets a later death start a fresh reset.
        shouldResetWorld = false;
        pendingResetWorldDir = null;
        
        LOGGER.info("Universal Hardcore: World wipe complete.");
    }

    private static void onServerStarting(MinecraftServer server) {
        try {
            Path worldDir = server.getWorldPath(LevelResource.ROOT);
            if (worldDir != null && Files.exists(worldDir.resolve(RESET_MARKER_FILE))) {
                LOGGER.info("Universal Hardcore: Reset marker found - generating a brand-new world.");
                wipeWorldNow(worldDir);
            }
        } catch (Exception e) {
            LOGGER.error("Universal Hardcore: Failed to reset the world during startup", e);
        }
    }

    public static void deleteWorldContents(Path worldDir) {
        // A missing path or a plain file is ignored; only the folder's children are removed, never
        // the folder itself, and the reset marker is left for deleteResetMarker.
        if (worldDir == null || !Files.isDirectory(worldDir)) return;
        
        try (Stream<Path> children = Files.list(worldDir)) {
            // Path.endsWith compares the last name element, so only the root-level marker is kept.
            // Each child handles its own errors, so one failure does not stop the rest.
            children.filter(child -> !child.endsWith(RESET_MARKER_FILE)).forEach(CynoVia::deleteRecursively);
        } catch (IOException e) {
            LOGGER.error("Universal Hardcore: Failed to list world directory: " + worldDir, e);
        }
    }

    public static void deleteResetMarker(Path worldDir) {
        if (worldDir == null) return;
        try {
            Files.deleteIfExists(worldDir.resolve(RESET_MARKER_FILE));
        } catch (IOException e) {
            LOGGER.warn("Universal Hardcore: Could not delete reset marker", e);
        }
    }

    /**
     * Reverse order puts descendants before their parents: for example, "world/region/r.0.0.mca"
     * sorts after "world/region", so reversed it is deleted first and each directory is empty by
     * the time it is removed.
     */
    private static void deleteRecursively(Path path) {
        if (path == null) return;
        try {
            if (Files.isDirectory(path)) {
                try (Stream<Path> walk = Files.walk(path)) {
                    // Each entry is deleted separately, so a file that cannot be deleted leaves
                    // only its parent directories behind.
                    walk.sorted(Comparator.reverseOrder())
                        .forEach(CynoVia::deleteIfExists);
                }
            } else {
                deleteIfExists(path);
            }
        } catch (IOException e) {
            LOGGER.warn("Universal Hardcore: Could not delete: " + path, e);
        }
    }

    private static void deleteIfExists(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException e) {
            LOGGER.warn("Universal Hardcore: Could not delete: " + path, e);
        }
    }

    /**
     * For example, id("foo") gives the identifier "cynovia:foo".
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }
}
