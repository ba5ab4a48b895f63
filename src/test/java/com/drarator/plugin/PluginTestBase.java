package com.drarator.plugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** The plug-in loaded from target/classes by the stand-in server, as a server loads it. */
abstract class PluginTestBase {

    @TempDir
    Path root;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    Server server;
    DraraTorPlugin plugin;

    @BeforeEach
    void start() {
        server = new Server(root.resolve("plugins").toFile(), new PrintStream(out, true, StandardCharsets.UTF_8));
        plugin = (DraraTorPlugin) server.load(new File("target/classes"));
    }

    @AfterEach
    void stop() {
        server.shutdown();
    }

    /** Stop, then start again on the same folder. */
    void restart() {
        server.shutdown();
        start();
    }

    File data(String name) {
        return new File(plugin.getDataFolder(), name);
    }

    String read(String name) throws IOException {
        return Files.readString(data(name).toPath());
    }

    int violations(Player player) {
        return plugin.getPlayerDataManager().getViolations(player.getUniqueId());
    }

    /** What the server printed since the last call. */
    String output() {
        String text = out.toString(StandardCharsets.UTF_8);
        out.reset();
        return text;
    }

    String console(String line) {
        output();
        server.dispatchCommand(server.getConsoleSender(), line);
        return output();
    }

    /** Chat or a /command, then one tick for what it scheduled. */
    String chat(Player player, String text) {
        output();
        server.chat(player, text);
        server.tick();
        return output();
    }

    /** An event as the server fires it, then one tick. */
    <T extends Event> T fire(T event) {
        output();
        server.callEvent(event);
        server.tick();
        return event;
    }

    Player join(String name, String... grants) {
        return server.join(name, "127.0.0." + (2 + server.getOnlinePlayers().size()), false, grants);
    }
}
