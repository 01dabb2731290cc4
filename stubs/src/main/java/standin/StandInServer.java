// Part of the stand-in Bukkit server (stubs/): a plain host that loads the real plug-in jar and lets a person play it from a console.
package standin;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The server: one plug-in, the players, the console and the main thread, which is the thread that
 * created it. Everything it prints goes to one output, a line each, colour codes stripped.
 */
public final class StandInServer implements Server {
    private static final long TICK_MILLIS = 50L;

    private final File root;
    private final Consumer<String> out;
    private final Thread mainThread = Thread.currentThread();
    private final Logger logger;
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final Map<String, StandInPlayer> online = new ConcurrentHashMap<>();
    private final Map<UUID, OfflinePlayer> known = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> permissions = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final ConsoleCommandSender console = new ConsoleSender();
    private JavaPlugin plugin;
    private long nextTickAt = System.currentTimeMillis();

    /** root is the working folder; the plug-in's data folder is plugins/NAME under it. */
    public StandInServer(File root, Consumer<String> out) {
        this.root = root;
        this.out = out;
        this.logger = logger("Server");
        Bukkit.setServer(this);
    }

    /** Reads plugin.yml through the loader, creates the main class and enables it. */
    public void load(ClassLoader loader) throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("No plugin.yml found");
            }
            description = new PluginDescriptionFile(in);
        }
        description.getCommandUsages().forEach((name, usage) -> commands.put(name, new PluginCommand(usage)));
        // Unlike Bukkit, no onLoad call comes between creating the main class and enabling it.
        plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(root, "plugins/" + description.getName()), logger(description.getName()),
                commands);
        try {
            plugin.setEnabled(true);
        } catch (Throwable ex) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + description.getName(), ex);
            pluginManager.disablePlugin(plugin);
        }
    }

    public void stop() {
        if (plugin != null) {
            pluginManager.disablePlugin(plugin);
        }
    }

    public void join(String name, String ip, boolean transferred, boolean npc) throws Exception {
        if (getPlayerExact(name) != null) {
            print(name + " refused: already online");
            return;
        }
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        InetAddress address = InetAddress.getByName(ip);
        AsyncPlayerPreLoginEvent login = new AsyncPlayerPreLoginEvent(name, address, uuid);
        // Fired on the main thread, where Bukkit fires this event on a separate login thread.
        pluginManager.callEvent(login);
        if (login.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            print(name + " refused: " + oneLine(login.getKickMessage()));
            return;
        }
        StandInPlayer player = new StandInPlayer(this, name, uuid, new InetSocketAddress(address, 25565), transferred);
        if (npc) {
            player.getScoreboardTags().add("npc");
        }
        online.put(key(name), player);
        known.put(uuid, new KnownPlayer(this, name, uuid));
        print(name + " joined");
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    public void quit(String name) {
        StandInPlayer player = online(name);
        if (player != null) {
            remove(player);
        }
    }

    /**
     * Only PlayerQuitEvent is fired; Bukkit fires PlayerKickEvent first and lets a handler cancel
     * the kick.
     */
    void kick(StandInPlayer player, String reason) {
        if (player.isOnline()) {
            print(player.getName() + " kicked: " + oneLine(reason));
            remove(player);
        }
    }

    private void remove(StandInPlayer player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        online.remove(key(player.getName()), player);
        player.setOffline();
    }

    /** Text that starts with / is a command, other text is chat. */
    public void chat(String name, String text) {
        StandInPlayer player = online(name);
        if (player == null) {
            return;
        }
        if (text.startsWith("/")) {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, text);
            pluginManager.callEvent(event);
            if (!event.isCancelled()) {
                // Dispatches the text as typed, whereas Bukkit dispatches the event's message,
                // which a handler may have changed.
                dispatch(player, text.substring(1));
            }
            return;
        }
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            // Sends the original text to every online player and ignores any change a handler made
            // to the event's message, format or recipients, all of which Bukkit honours.
            getOnlinePlayers().forEach(recipient -> recipient.sendMessage("<" + name + "> " + text));
        }
    }

    public void move(String name, double x, double y, double z, boolean teleport) {
        StandInPlayer player = online(name);
        if (player == null) {
            return;
        }
        Location to = new Location(x, y, z);
        PlayerMoveEvent event = teleport
                ? new PlayerTeleportEvent(player, player.getLocation(), to)
                : new PlayerMoveEvent(player, player.getLocation(), to);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            player.setLocation(event.getTo());
        }
        print(name + " at " + player.getLocation());
    }

    public void grant(String name, String permission) {
        permissions.computeIfAbsent(key(name), ignored -> ConcurrentHashMap.newKeySet()).add(permission);
    }

    boolean hasPermission(String name, String permission) {
        return permissions.getOrDefault(key(name), Set.of()).contains(permission);
    }

    public void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split("\\s+");
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null || !plugin.isEnabled()) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException ex) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "'", ex);
        }
    }

    /** Prints the console's completions of a command line. */
    public void tab(String commandLine) {
        int space = commandLine.indexOf(' ');
        String label = space < 0 ? commandLine : commandLine.substring(0, space);
        String[] args = space < 0 ? new String[0] : commandLine.substring(space + 1).split(" ", -1);
        PluginCommand command = commands.get(label.toLowerCase(Locale.ROOT));
        List<String> completions = command == null || !plugin.isEnabled() ? List.of() : command.tabComplete(console, label, args);
        print("tab: " + String.join(", ", completions));
    }

    /** Lets the server run on, ticking 20 times a second, for this long. */
    public void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            tickIfDue();
            long now = System.currentTimeMillis();
            if (now >= end) {
                return;
            }
            Thread.sleep(Math.max(1L, Math.min(end, nextTickAt) - now));
        }
    }

    /** Runs a scheduler tick once one is due; ticks missed while the console was busy are dropped. */
    public void tickIfDue() {
        long now = System.currentTimeMillis();
        if (now >= nextTickAt) {
            nextTickAt = Math.max(nextTickAt, now - TICK_MILLIS) + TICK_MILLIS;
            scheduler.tick();
        }
    }

    synchronized void print(String text) {
        out.accept(strip(text));
    }

    private static String strip(String text) {
        return text.replaceAll("\u00A7.", "");
    }

    private static String oneLine(String text) {
        return String.join(" / ", Arrays.stream(strip(text).split("\n")).map(String::strip).filter(line -> !line.isEmpty()).toList());
    }

    private StandInPlayer online(String name) {
        return online.get(key(name));
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    private Logger logger(String name) {
        Logger created = Logger.getAnonymousLogger();
        created.setUseParentHandlers(false);
        created.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String level = record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ";
                String thrown = record.getThrown() == null ? "" : " (" + record.getThrown() + ")";
                print("[" + name + "] " + level + record.getMessage() + thrown);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return created;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayerExact(String name) {
        StandInPlayer player = online(name);
        // Bukkit's getPlayerExact ignores case; here the lookup ignores case but the stored name
        // must then match exactly, so "alice" does not find "Alice".
        return player != null && player.getName().equals(name) ? player : null;
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        return known.values().toArray(new OfflinePlayer[0]);
    }

    @Override
    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        // Style and flags are dropped, and the bar returned ignores progress and visibility, which
        // Bukkit's bar applies.
        return new StandInBossBar(this, title, color);
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /** A player who joined once; online or not is asked of the server each time. */
    private record KnownPlayer(StandInServer server, String name, UUID id) implements OfflinePlayer {
        @Override
        public String getName() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public boolean isOnline() {
            return getPlayer() != null;
        }

        @Override
        public Player getPlayer() {
            return server.getPlayer(id);
        }
    }

    /** The console has every permission. */
    private final class ConsoleSender implements ConsoleCommandSender {
        @Override
        public void sendMessage(String message) {
            for (String line : message.split("\n")) {
                print("console <- " + line);
            }
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    }
}
