/*
 * Bootstraps the plugin: on enable it writes default config files, builds the logger, the message
 * helper and the four managers, then registers six event listeners and the Ads command's executor
 * and tab completer. The managers and listeners all receive this instance and reach each other
 * through its getters, and getInstance gives static access once the plugin is enabled. reload
 * rereads the configuration and asks each component to refresh. onDisable saves player data and
 * closes the file logger.
 */
package com.drarator.plugin;

import com.drarator.plugin.commands.AdsCommand;
import com.drarator.plugin.commands.AdsTabCompleter;
import com.drarator.plugin.listeners.AnvilListener;
import com.drarator.plugin.listeners.BookListener;
import com.drarator.plugin.listeners.ChatListener;
import com.drarator.plugin.listeners.CommandListener;
import com.drarator.plugin.listeners.FreezeListener;
import com.drarator.plugin.listeners.SignListener;
import com.drarator.plugin.managers.DetectionManager;
import com.drarator.plugin.managers.PatternManager;
import com.drarator.plugin.managers.PlayerDataManager;
import com.drarator.plugin.managers.PunishmentManager;
import com.drarator.plugin.utils.FileLogger;
import com.drarator.plugin.utils.MessageUtils;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public class DraraTorPlugin extends JavaPlugin {

    /**
     * Set at the start of onEnable and never cleared, so getInstance returns null before the
     * plugin has been enabled.
     */
    private static DraraTorPlugin instance;

    private PatternManager patternManager;
    private DetectionManager detectionManager;
    private PlayerDataManager playerDataManager;
    private PunishmentManager punishmentManager;
    private FileLogger fileLogger;
    private MessageUtils messageUtils;

    @Override
    public void onEnable() {
        instance = this;

        // Save default configs if they don't exist
        saveDefaultConfig();
        // With replace set to false, Bukkit copies the bundled messages.yml only when none exists
        // and leaves an edited file in place.
        saveResource("messages.yml", false);

        // Initialize utilities
        this.fileLogger = new FileLogger(this);
        this.messageUtils = new MessageUtils(this);

        // Initialize managers
        this.patternManager = new PatternManager(this);
        this.playerDataManager = new PlayerDataManager(this);
        this.detectionManager = new DetectionManager(this);
        this.punishmentManager = new PunishmentManager(this);

        // Register listeners
        registerListeners();

        // Register commands
        registerCommands();

        getLogger().info("AntiServerAdvertisement v" + getDescription().getVersion() + " enabled.");
        getLogger().info("Detection patterns loaded: " + patternManager.getTotalPatternCount());
    }

    @Override
    public void onDisable() {
        // Save player data
        if (playerDataManager != null) {
            // The null checks let onDisable run even if onEnable stopped before these fields were
            // assigned.
            playerDataManager.saveAll();
        }

        // Close the file logger
        if (fileLogger != null) {
            fileLogger.close();
        }

        getLogger().info("AntiServerAdvertisement disabled.");
    }

    private void registerListeners() {
        getServer().getPluginManager().registerEvents(new ChatListener(this), this);
        getServer().getPluginManager().registerEvents(new SignListener(this), this);
        getServer().getPluginManager().registerEvents(new BookListener(this), this);
        getServer().getPluginManager().registerEvents(new CommandListener(this), this);
        getServer().getPluginManager().registerEvents(new FreezeListener(this), this);
        getServer().getPluginManager().registerEvents(new AnvilListener(this), this);
    }

    private void registerCommands() {
        AdsCommand adsCommand = new AdsCommand(this);
        AdsTabCompleter tabCompleter = new AdsTabCompleter(this);

        // getCommand returns null when no command named Ads is declared in plugin.yml, and in that
        // case no executor or completer is attached.
        PluginCommand cmd = getCommand("Ads");
        if (cmd != null) {
            cmd.setExecutor(adsCommand);
            cmd.setTabCompleter(tabCompleter);
        }
    }

    /**
     * Reload all managers and configs.
     */
    public void reload() {
        reloadConfig();
        // Reload messages.yml
        saveResource("messages.yml", false);
        // The saveResource call above only recreates messages.yml if it was deleted, so an edited
        // file is not overwritten before the message helper reloads.
        messageUtils.reload();

        // Reload patterns and player data
        patternManager.reload();
        // Player data is saved before the manager reloads, so changes held in memory are written
        // out first.
        playerDataManager.saveAll();
        playerDataManager.reload();

        fileLogger.reload();
    }

    // --- Getters ---
    public static DraraTorPlugin getInstance() { return instance; }
    public PatternManager getPatternManager() { return patternManager; }
    public DetectionManager getDetectionManager() { return detectionManager; }
    public PlayerDataManager getPlayerDataManager() { return playerDataManager; }
    public PunishmentManager getPunishmentManager() { return punishmentManager; }
    public FileLogger getFileLogger() { return fileLogger; }
    public MessageUtils getMessageUtils() { return messageUtils; }
}
