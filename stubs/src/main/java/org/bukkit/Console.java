// Stands in for the server API (org.bukkit), which no reachable registry serves; not the real server.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.meta.BookMeta;

/**
 * The stand-in server as a program: loads the jars in plugins/, then reads lines from standard
 * input on the main thread at 20 ticks a second, until stop or the end of input.
 */
public final class Console {

    // Compared by reference, so no line typed can stand for it.
    private static final String END = new String("end of input");

    private Console() {}

    public static void main(String[] args) throws InterruptedException {
        Server server = new Server(new File("plugins"), System.out);
        server.loadPlugins();

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
                // The end of input either way.
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();

        long nextTick = System.nanoTime();
        while (true) {
            String line = lines.poll(Math.max(0, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line == END || (line != null && line.trim().equals("stop"))) break;
            if (line != null && !line.isBlank()) {
                handle(server, line.stripLeading());
                // The line's tick ends, so what it scheduled runs next.
                server.tick();
            }
            while (System.nanoTime() >= nextTick) {
                server.tick();
                nextTick += 50_000_000L;
            }
        }
        server.shutdown();
    }

    private static void handle(Server server, String line) {
        String[] words = line.split("\\s+", 3);
        String verb = words[0];
        if (!List.of("join", "quit", "chat", "sign", "book", "move", "anvil", "tab").contains(verb)) {
            server.dispatchCommand(server.getConsoleSender(), line);
            return;
        }
        if (words.length < 2) {
            server.print("Usage: " + verb + " <name> ...");
            return;
        }
        String rest = words.length > 2 ? words[2] : "";
        if (verb.equals("join")) {
            join(server, words[1], rest);
            return;
        }
        Player player = server.getPlayer(words[1]);
        if (player == null) {
            server.print("No player " + words[1] + " is online.");
            return;
        }
        switch (verb) {
            case "quit" -> server.quit(player.getName());
            case "chat" -> server.chat(player, rest);
            case "sign" -> outcome(server, "sign", server.callEvent(new SignChangeEvent(player, rest.split("\\|", -1))));
            case "book" -> {
                List<String> parts = Arrays.asList(rest.split("\\|", -1));
                BookMeta meta = new BookMeta(parts.get(0), parts.subList(1, parts.size()));
                outcome(server, "book edit", server.callEvent(new PlayerEditBookEvent(player, meta)));
            }
            case "move" -> move(server, player, rest);
            case "anvil" -> {
                AnvilInventory anvil = () -> rest;
                outcome(server, "anvil take", server.callEvent(new InventoryClickEvent(player, anvil, 2)));
            }
            default -> server.print(String.join(", ", server.tabComplete(player, rest)));
        }
    }

    /** join <name> [address] [op] [permission ...] */
    private static void join(Server server, String name, String rest) {
        List<String> words = rest.isEmpty() ? List.of() : Arrays.asList(rest.split("\\s+"));
        int i = 0;
        String address = "127.0.0.1";
        if (i < words.size() && words.get(i).matches("[\\d.:]+")) address = words.get(i++);
        boolean op = i < words.size() && words.get(i).equals("op");
        if (op) i++;
        server.join(name, address, op, words.subList(i, words.size()).toArray(new String[0]));
    }

    private static void move(Server server, Player player, String rest) {
        String[] xyz = rest.split("\\s+");
        try {
            Location to = new Location(Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]), Double.parseDouble(xyz[2]));
            PlayerMoveEvent event = server.callEvent(new PlayerMoveEvent(player, player.getLocation(), to));
            if (!event.isCancelled()) player.teleport(to);
            outcome(server, "move", event);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            server.print("Usage: move <name> <x> <y> <z>");
        }
    }

    private static void outcome(Server server, String what, Cancellable event) {
        server.print("(" + what + (event.isCancelled() ? " cancelled)" : " went through)"));
    }
}
