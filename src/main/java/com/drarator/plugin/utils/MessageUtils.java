package com.drarator.plugin.utils;

import com.drarator.plugin.DraraTorPlugin;

import java.io.File;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Texts from messages.yml in the data folder, with & colour codes translated and placeholders
 * filled pairwise: get("kick-success", "%player%", "Bob").
 */
public class MessageUtils {

    private final DraraTorPlugin plugin;
    private FileConfiguration messages;

    public MessageUtils(DraraTorPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        messages = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "messages.yml"));
    }

    // ─── Lookup ───────────────────────────────────────────────────────

    /** A missing key shows its own name, so a gap in messages.yml is visible, not silent. */
    public String get(String key, String... placeholders) {
        return fill(color(messages.getString(key, key)), placeholders);
    }

    public String getPrefix() {
        return color(messages.getString("prefix", ""));
    }

    /** Translates & codes to the section sign that the client reads as colour. */
    public String color(String text) {
        return text.replaceAll("&([0-9a-fk-orA-FK-OR])", "\u00a7$1");
    }

    // ─── Sending ──────────────────────────────────────────────────────

    public void send(CommandSender sender, String key, String... placeholders) {
        sender.sendMessage(getPrefix() + get(key, placeholders));
    }

    /** Each line of a list key, without the prefix. */
    public void sendList(CommandSender sender, String key, String... placeholders) {
        List<String> lines = messages.getStringList(key);
        for (String line : lines) {
            sender.sendMessage(fill(color(line), placeholders));
        }
    }

    /** Text given by the caller rather than a key. */
    public void sendRaw(CommandSender sender, String text) {
        sender.sendMessage(getPrefix() + color(text));
    }

    // Colour first, so & in a player's own text stays as typed.
    private String fill(String text, String... placeholders) {
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            text = text.replace(placeholders[i], placeholders[i + 1]);
        }
        return text;
    }
}
