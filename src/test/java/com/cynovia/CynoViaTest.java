package com.cynovia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

// Each launch gets a JVM of its own, since Mixin's state is global to a JVM.
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class CynoViaTest {
    @TempDir
    Path tmp;
    Process process;
    BufferedReader out;
    PrintStream console;
    String seen = "";

    /**
     * Kills every child JVM still running, so a failed or timed-out test leaves no launch behind.
     */
    @AfterEach
    void endLaunches() {
        ProcessHandle.current().descendants().forEach(ProcessHandle::destroyForcibly);
    }

    @Test
    void deathAnnouncesCountsDownKicksStopsAndWipes() throws Exception {
        Path world = world();
        launch(world, "Alex", "Steve");
        await("Steve joined the game");
        console.println("kill Alex");
        // Waiting for the first countdown number before the second kill lets the exact-list check
        // below show that a death during the countdown starts no second announcement or countdown.
        await("[Steve] 5 ");
        console.println("kill Steve");
        await("Server stopped");

        assertTrue(seen.contains("Steve died"));
        for (String player : List.of("Alex", "Steve")) {
            List<String> expected = Stream.of("World: Someone Died Resetting World.", "5", "4", "3", "2", "1")
                .map(message -> "[" + player + "] " + message + " (color=#FF0000, bold=true)").toList();
            assertEquals(expected, seen.lines().filter(line -> line.startsWith("[" + player + "] ")).toList());
            assertTrue(seen.contains(player + " was kicked: The world is resetting due to a player death. Please rejoin shortly!"));
        }
        // "Server stopped" is printed before the stopped handlers fire, so the test waits for the
        // process to exit before listing the folder.
        process.waitFor();
        assertEquals(List.of(), list(world));
    }

    @Test
    void markerWipesTheWorldBeforeItLoads() throws Exception {
        Path world = world();
        launch(world);
        console.println("stop");
        await("Loaded world");
        process.waitFor();
        // level.dat, session.lock and region: without a marker, the old world is kept.
        assertEquals(3, list(world).size());

        Files.writeString(world.resolve(CynoVia.RESET_MARKER_FILE), "reset");
        launch(world);
        console.println("stop");
        await("Created new world");
        process.waitFor();
        // Only the level.dat written for a new world is left, so the old files and the marker were
        // removed before loading.
        assertEquals(List.of(world.resolve("level.dat")), list(world));
    }

    @Test
    void shutdownHookWipesWhenTheProcessIsTerminated() throws Exception {
        Path world = world();
        launch(world, "Alex");
        await("Alex joined the game");
        console.println("kill Alex");
        await("[Alex] 5 ");
        // On Unix-like systems destroy() sends SIGTERM, which lets JVM shutdown hooks run, unlike
        // destroyForcibly().
        process.destroy();
        process.waitFor();
        assertTrue(Files.isDirectory(world));
        assertEquals(List.of(), list(world));
    }

    @Test
    void deleteWorldContentsKeepsTheFolderAndIgnoresWhatIsNoFolder() throws Exception {
        // A missing path and a plain file are both left alone, without an exception.
        CynoVia.deleteWorldContents(tmp.resolve("missing"));
        Path file = Files.writeString(tmp.resolve("plain.txt"), "keep");
        CynoVia.deleteWorldContents(file);
        assertEquals("keep", Files.readString(file));

        Path world = world();
        Path marker = Files.writeString(world.resolve(CynoVia.RESET_MARKER_FILE), "reset");
        CynoVia.deleteWorldContents(world);
        assertTrue(Files.isDirectory(world));
        // The folder itself stays, and the marker inside it is kept.
        assertEquals(List.of(marker), list(world));
    }

    @Test
    void idIsNamespacedByTheModId() {
        assertEquals("cynovia:x", CynoVia.id("x").toString());
    }

    /** A world folder holding files and a nested folder. */
    private Path world() throws IOException {
        Path world = tmp.resolve("world");
        Files.createDirectories(world.resolve("region/nested"));
        Files.writeString(world.resolve("level.dat"), "old");
        Files.writeString(world.resolve("session.lock"), "old");
        Files.writeString(world.resolve("region/nested/r.0.0.mca"), "old");
        return world;
    }

    /**
     * Uses this JVM's java binary and class path; the arguments are the world folder, then the
     * player names, and stderr is inherited so only stdout is matched.
     */
    private void launch(Path world, String... players) throws IOException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "net.fabricmc.loader.Launcher", world.toString()));
        command.addAll(List.of(players));
        process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        console = new PrintStream(process.getOutputStream(), true);
    }

    /**
     * Reads until a line contains text, so seen holds lines only up to the latest match; if stdout
     * ends first, it fails and shows everything in seen.
     */
    private void await(String text) throws IOException {
        for (String line; (line = out.readLine()) != null; ) {
            seen += line + "\n";
            if (line.contains(text)) return;
        }
        throw new AssertionError("no \"" + text + "\" in:\n" + seen);
    }

    private static List<Path> list(Path dir) throws IOException {
        try (Stream<Path> children = Files.list(dir)) {
            return children.toList();
        }
    }
}
