// Stand-in for a Bukkit server (not a game server): it loads the plug-in named by plugin.yml,
// binds its commands, ticks 20 times a second, and turns console lines into what players and
// their clients would do. Players are only names; what they are sent is printed and kept.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;
import org.yaml.snakeyaml.Yaml;

public class Server {
    /** Online players by lower-case name. */
    final Map<String, Player> players = new LinkedHashMap<>();
    final BukkitScheduler scheduler = new BukkitScheduler();
    final ScoreboardManager scoreboards = new ScoreboardManager();
    private final Messenger messenger = new Messenger();
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, Command> commandMap = new HashMap<>();
    private final File folder;
    public JavaPlugin plugin;
    public File dataFolder;
    public final List<String> log = new ArrayList<>();
    public final List<String> consoleMessages = new ArrayList<>();
    public final CommandSender console = message -> {
        System.out.println("[console] " + message);
        consoleMessages.add(message);
    };
    private final Handler logHandler = new Handler() {
        @Override public void publish(LogRecord r) {
            String line = "[" + r.getLevel() + "] " + r.getMessage();
            System.out.println(line);
            log.add(line);
        }
        @Override public void flush() {}
        @Override public void close() {}
    };

    public Server(File folder) {
        this.folder = folder;
        Bukkit.server = this;
    }

    public Messenger getMessenger() { return messenger; }

    public PluginManager getPluginManager() { return pluginManager; }

    /** Creates the main class of plugin.yml, binds its commands and aliases, and enables it. */
    public void enable() throws ReflectiveOperationException {
        Map<String, Object> yml;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            yml = new Yaml().load(in);
        } catch (IOException e) {
            throw new IllegalStateException("plugin.yml could not be read", e);
        }
        String name = String.valueOf(yml.get("name"));
        Map<String, Command> commands = new HashMap<>();
        commandMap.clear();
        Object declared = yml.get("commands");
        if (declared instanceof Map<?, ?> map) map.forEach((key, value) -> {
            Object aliases = value instanceof Map<?, ?> v ? v.get("aliases") : null;
            List<String> names = aliases instanceof List<?> l ? l.stream().map(String::valueOf).toList()
                    : aliases == null ? List.of() : List.of(String.valueOf(aliases));
            Command command = new Command(String.valueOf(key));
            commands.put(command.getName(), command);
            commandMap.put(command.getName().toLowerCase(), command);
            for (String alias : names) commandMap.putIfAbsent(alias.toLowerCase(), command);
        });
        plugin = (JavaPlugin) Class.forName(String.valueOf(yml.get("main"))).getDeclaredConstructor().newInstance();
        dataFolder = new File(folder, "plugins/" + name);
        plugin.init(this, dataFolder, logHandler, commands);
        plugin.onEnable();
    }

    /** Disables the plug-in and drops its tasks and listeners. */
    public void disable() {
        plugin.onDisable();
        scheduler.cancelTasks();
        // The plug-in's messaging channels stay registered here, while Bukkit's disabling also
        // unregisters them.
        pluginManager.clear();
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) scheduler.tick();
    }

    public Player join(String name, boolean op) {
        Player p = new Player(name, op, messenger);
        players.put(name.toLowerCase(), p);
        pluginManager.callEvent(new PlayerJoinEvent(p));
        return p;
    }

    public void quit(String name) {
        Player p = player(name);
        pluginManager.callEvent(new PlayerQuitEvent(p));
        p.online = false;
        players.remove(name.toLowerCase());
    }

    /** The sender types a command line such as "/hud show kills tr" or "h lang en". */
    public void command(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ");
        Command command = commandMap.get(words[0].toLowerCase());
        if (command == null) { sender.sendMessage("Unknown command: " + words[0]); return; }
        command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** The completions for a partial command line; the word being typed is the part after the last space. */
    public List<String> tab(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ", -1);
        Command command = commandMap.get(words[0].toLowerCase());
        // With no completer this gives nothing, while Bukkit tries the executor and then online
        // player names.
        if (command == null || words.length < 2 || command.getTabCompleter() == null) return List.of();
        return command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** The victim dies; the killer is null when no online player has that name. */
    public void kill(String killer, String victim) {
        Player dead = player(victim);
        dead.killer = Bukkit.getPlayerExact(killer);
        pluginManager.callEvent(new PlayerDeathEvent(dead));
    }

    public void team(String team, String... names) {
        Scoreboard board = scoreboards.getMainScoreboard();
        Team t = board.getTeam(team) != null ? board.getTeam(team) : board.registerNewTeam(team);
        for (String name : names) t.addEntry(name);
    }

    /** The player's client sends a plugin message. */
    public void channel(String name, String channel, String text) {
        messenger.dispatchIncomingMessage(player(name), channel, text.getBytes(StandardCharsets.UTF_8));
    }

    public Player player(String name) {
        Player p = players.get(name.toLowerCase());
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    /** One console line; returns false once the server is to stop. */
    public boolean console(String line) throws ReflectiveOperationException {
        // The rest of the line keeps its trailing space: "tab" completes an empty word after it.
        String[] w = line.stripLeading().split(" +", 3);
        switch (w[0]) {
            case "" -> {}
            case "join" -> join(w[1], w.length > 2 && w[2].trim().equals("op"));
            case "quit" -> quit(w[1]);
            case "as" -> command(player(w[1]), w[2]);
            case "tab" -> System.out.println("[tab] " + tab(player(w[1]), w.length > 2 ? w[2] : ""));
            case "kill" -> kill(w[1], w[2].trim());
            case "team" -> {
                String[] t = line.trim().split(" +");
                team(t[1], Arrays.copyOfRange(t, 2, t.length));
            }
            case "channel" -> {
                String[] c = line.trim().split(" +", 4);
                channel(c[1], c[2], c.length > 3 ? c[3] : "");
            }
            case "reload" -> { disable(); enable(); }
            case "stop" -> { disable(); return false; }
            default -> command(console, line.trim());
        }
        return true;
    }

    /** Starts the server in the folder given (run/ by default) and reads console lines until stop or the end of the input. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File(args.length > 0 ? args[0] : "run"));
        server.enable();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (IOException ignored) {}
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            for (String l; (l = lines.poll()) != null; ) {
                System.out.println("> " + l);
                try {
                    if (!server.console(l)) return;
                } catch (RuntimeException e) {
                    System.out.println("error: " + e);
                }
            }
            server.tick(1);
            Thread.sleep(50);
        }
    }
}
