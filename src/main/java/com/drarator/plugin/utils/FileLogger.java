package com.drarator.plugin.utils;

import com.drarator.plugin.DraraTorPlugin;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Appends violations and punishments, each with its time, to violations.log in the data folder.
 */
public class FileLogger {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final DraraTorPlugin plugin;
    private PrintWriter writer;

    public FileLogger(DraraTorPlugin plugin) {
        this.plugin = plugin;
        open();
    }

    private void open() {
        File file = new File(plugin.getDataFolder(), "violations.log");
        try {
            file.getParentFile().mkdirs();
            writer = new PrintWriter(new FileWriter(file, true), true);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not open the log file: " + e.getMessage());
        }
    }

    public void logViolation(String player, String type, String content) {
        write("[VIOLATION] " + player + " (" + type + "): " + content);
    }

    public void logPunishment(String staff, String target, String action, String reason) {
        write("[PUNISHMENT] " + staff + " -> " + target + ": " + action
                + (reason == null || reason.isEmpty() ? "" : " | " + reason));
    }

    // Synchronized because chat is handled off the main thread on a real server.
    private synchronized void write(String line) {
        if (writer != null) writer.println("[" + LocalDateTime.now().format(TIME) + "] " + line);
    }

    public synchronized void close() {
        if (writer != null) writer.close();
        writer = null;
    }

    /** Reopens the file, e.g. after it was moved away. */
    public void reload() {
        close();
        open();
    }
}
