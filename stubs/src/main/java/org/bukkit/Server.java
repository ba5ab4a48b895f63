// Stands in for the server API (org.bukkit), which no reachable registry serves; not the real server.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * The host: loads plug-ins, fires events to their listeners, dispatches commands, answers
 * permissions, runs the scheduler, keeps the ban lists and the online players. Everything it
 * shows goes to one output, colour codes stripped.
 */
public class Server implements PluginManager, BukkitScheduler {

    private record RegisteredHandler(Listener listener, Method method, EventPriority priority, boolean ignoreCancelled) {}
    private record Task(long due, Runnable task) {}
    private record Permission(Object defaultValue, Map<String, Boolean> children) {}

    private final File pluginsFolder;
    private final PrintStream out;
    private final Logger logger;
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, Permission> permissions = new HashMap<>();
    private final List<RegisteredHandler> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<BanList.Type, BanList> banLists = new EnumMap<>(BanList.Type.class);
    private long currentTick;

    public Server(File pluginsFolder, PrintStream out) {
        this.pluginsFolder = pluginsFolder;
        this.out = out;
        this.logger = createLogger("Server");
        for (BanList.Type type : BanList.Type.values()) banLists.put(type, new BanList());
        Bukkit.setServer(this);
    }

    // ─── Plug-ins ───────────────────────────────────────────────────────

    public void loadPlugins() {
        File[] jars = pluginsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) return;
        // Jars load in file-name order; the server instead orders plug-ins by the depend,
        // softdepend and loadbefore lists in plugin.yml.
        Arrays.sort(jars);
        for (File jar : jars) load(jar);
    }

    /** Loads the plug-in of a jar or a classes folder by its plugin.yml, and enables it. */
    public JavaPlugin load(File source) {
        try {
            URLClassLoader loader = new URLClassLoader(new URL[] { source.toURI().toURL() }, getClass().getClassLoader());
            URL yml = loader.findResource("plugin.yml");
            if (yml == null) throw new IOException("no plugin.yml");
            PluginDescriptionFile description;
            try (InputStream in = yml.openStream()) {
                description = new PluginDescriptionFile(in);
            }
            JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                    .getDeclaredConstructor().newInstance();
            plugin.init(this, description, new File(pluginsFolder, description.getName()));
            // Only the names are registered: aliases from plugin.yml are not, and each command
            // starts with no executor, where the server's defaults to the owning plug-in.
            description.getCommands().keySet().forEach(name -> commands.put(name.toLowerCase(), new PluginCommand()));
            description.getPermissions().forEach((node, p) ->
                    permissions.put(node, new Permission(p.get("default"), children(p.get("children")))));
            plugins.add(plugin);
            logger.info("Enabling " + description.getName() + " v" + description.getVersion());
            // Each plug-in is enabled as soon as it loads, whereas the server loads them all
            // before enabling any.
            plugin.onEnable();
            return plugin;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not load " + source, e);
            return null;
        }
    }

    /** Disables every plug-in, as on stop. */
    public void shutdown() {
        // Plug-ins are disabled in load order; the server disables them in reverse order.
        for (JavaPlugin plugin : plugins) plugin.onDisable();
        plugins.clear();
    }

    public PluginManager getPluginManager() { return this; }

    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase()); }

    // ─── Events ─────────────────────────────────────────────────────────

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h != null && m.getParameterCount() == 1) {
                handlers.add(new RegisteredHandler(listener, m, h.priority(), h.ignoreCancelled()));
            }
        }
        handlers.sort(Comparator.comparing(RegisteredHandler::priority));
    }

    /** Calls the handlers of this event in priority order, skipping cancelled events where asked. */
    public <T extends Event> T callEvent(T event) {
        for (RegisteredHandler h : List.copyOf(handlers)) {
            if (!h.method().getParameterTypes()[0].isInstance(event)) continue;
            if (h.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (ReflectiveOperationException e) {
                logger.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName(), e.getCause());
            }
        }
        return event;
    }

    // ─── Commands ───────────────────────────────────────────────────────

    /** Runs a command line, without its slash, as the sender. */
    public void dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.trim().split("\\s+");
        PluginCommand command = getPluginCommand(parts[0]);
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            // No permission check precedes the call, and a false result is ignored; the server
            // tests the command's permission first and sends its usage message on false.
            command.getExecutor().onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Unhandled exception executing '" + line + "'", e);
        }
    }

    /** The suggestions for a partial command line; its last word may be empty. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        PluginCommand command = getPluginCommand(parts[0]);
        if (parts.length < 2 || command == null || command.getTabCompleter() == null) return List.of();
        return command.getTabCompleter().onTabComplete(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    // ─── Permissions ────────────────────────────────────────────────────

    /** The defaults that apply, then the grants, each with its children; an undeclared node is for ops. */
    public boolean hasPermission(Player player, String node) {
        Map<String, Boolean> set = new HashMap<>();
        permissions.forEach((name, p) -> {
            String def = p.defaultValue() == null ? "op" : String.valueOf(p.defaultValue()).toLowerCase();
            // Only the exact values true, op and not op apply; the server also accepts spellings
            // such as notop, !op, isop and admin, ignoring spaces and underscores.
            if (def.equals("true") || def.equals(player.isOp() ? "op" : "not op")) grant(set, name, true);
        });
        // "-node" is a grant set to false.
        for (String grant : player.getGrants()) grant(set, grant.replaceFirst("^-", ""), !grant.startsWith("-"));
        Boolean value = set.get(node);
        return value != null ? value : !permissions.containsKey(node) && player.isOp();
    }

    private void grant(Map<String, Boolean> set, String node, boolean value) {
        set.put(node, value);
        Permission p = permissions.get(node);
        if (p != null) p.children().forEach((child, v) -> grant(set, child, value == v));
    }

    private static Map<String, Boolean> children(Object children) {
        Map<String, Boolean> map = new HashMap<>();
        if (children instanceof Map<?, ?> m) m.forEach((k, v) -> map.put(String.valueOf(k), !Boolean.FALSE.equals(v)));
        if (children instanceof List<?> l) l.forEach(k -> map.put(String.valueOf(k), true));
        return map;
    }

    // ─── Scheduler ──────────────────────────────────────────────────────

    @Override
    public void runTask(Plugin plugin, Runnable task) { runTaskLater(plugin, task, 0); }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delayTicks) {
        Task t = new Task(currentTick + Math.max(1, delayTicks), task);
        tasks.add(t);
        return () -> tasks.remove(t);
    }

    /** One tick of the main thread: the tasks now due run in the order they were scheduled. */
    public void tick() {
        currentTick++;
        List<Task> due = tasks.stream().filter(t -> t.due() <= currentTick).toList();
        tasks.removeAll(due);
        for (Task t : due) {
            try {
                t.task().run();
            } catch (RuntimeException e) {
                logger.log(Level.SEVERE, "Task failed", e);
            }
        }
    }

    // ─── Players and bans ───────────────────────────────────────────────

    /** A player joins, unless their name or address is banned; null when refused. */
    public Player join(String name, String address, boolean op, String... grants) {
        String reason = getBanList(BanList.Type.NAME).getReason(name);
        if (reason == null) reason = getBanList(BanList.Type.IP).getReason(address);
        if (reason != null) {
            print("[refused " + name + "] " + reason);
            return null;
        }
        Player player = new Player(this, name, address, op, new HashSet<>(Arrays.asList(grants)));
        players.put(name.toLowerCase(), player);
        print(name + " joined the game");
        return player;
    }

    public void quit(String name) {
        if (players.remove(name.toLowerCase()) != null) print(name + " left the game");
    }

    /** What a player types: a command when it starts with a slash, else chat shown to everyone. */
    public void chat(Player player, String text) {
        if (text.startsWith("/")) {
            if (!callEvent(new PlayerCommandPreprocessEvent(player, text)).isCancelled()) {
                // The text as typed is dispatched, whereas the server dispatches the event's
                // message as the listeners left it.
                dispatchCommand(player, text.substring(1));
            }
        } else if (!callEvent(new AsyncPlayerChatEvent(player, text)).isCancelled()) {
            // The chat event runs on the calling thread and the typed text is printed, whereas the
            // server fires it asynchronously and prints the event's formatted message.
            print("<" + player.getName() + "> " + text);
        }
    }

    public Collection<Player> getOnlinePlayers() { return new ArrayList<>(players.values()); }

    public Player getPlayer(String name) { return players.get(name.toLowerCase()); }

    public OfflinePlayer getOfflinePlayer(String name) {
        Player online = getPlayer(name);
        // A name not online always gets the offline-mode UUID; an online-mode server looks the
        // name up instead.
        return online != null ? online : () -> offlineUuid(name);
    }

    /** The UUID an offline-mode server gives a name. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public BanList getBanList(BanList.Type type) { return banLists.get(type); }

    public ConsoleCommandSender getConsoleSender() { return console; }

    // ─── Output ─────────────────────────────────────────────────────────

    public void print(String line) {
        out.println(line.replaceAll("\u00a7.", ""));
    }

    /** A logger whose lines go to this server's output, tagged with the name. */
    public Logger createLogger(String name) {
        Logger log = Logger.getAnonymousLogger();
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                print((r.getLevel() == Level.INFO ? "" : r.getLevel() + " ") + "[" + name + "] " + r.getMessage());
                if (r.getThrown() != null) r.getThrown().printStackTrace(out);
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return log;
    }
}
