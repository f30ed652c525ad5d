/*
 * Runs as a Bukkit plugin that keeps one Playerhudstate per player in the states map and pushes it
 * as JSON over a plugin channel to each client's HUD. Player files are loaded off the main thread
 * and then put into the map on the main thread, while loadingInProgress marks the UUIDs whose load
 * is still pending. One global timerState is ticked once a second and copied into every player
 * state before each sync. Kills come from death events, and operator commands arrive over a plugin
 * channel. Both go through the same sync and save helpers.
 */
package org.talmevan.quickHudPL;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.scheduler.BukkitRunnable;

public final class QuickHudPL extends JavaPlugin implements Listener, PluginMessageListener {

    /**
     * CH_SYNC carries outgoing state, and the other three are registered as incoming in onEnable.
     */
    public static final String CH_SYNC = "quickhud:sync";
    public static final String CH_READY = "quickhud:ready";
    public static final String CH_CMD = "quickhud:cmd";
    public static final String CH_KILL = "quickhud:kill";

    /**
     * Counted only on ticks where the timer actually changed, so while it runs the timer is saved
     * every 15 seconds.
     */
    private static final int SAVE_INTERVAL_SECS = 15;

    /**
     * ANSI colour codes used only to colour the console banners.
     */
    private static final String PINK = "\u001B[38;5;213m";
    private static final String RESET = "\u001B[0m";
    private static final String GRAY = "\u001B[90m";
    private static final String DGRAY = "\u001B[90m";
    private static final String WHITE = "\u001B[97m";
    private static final String GOLD = "\u001B[33m";
    private static final String GREEN = "\u001B[32m";
    private static final String RED = "\u001B[31m";

    private static final String[] START_BANNER = {
            PINK + "     _____  " + RESET,
            PINK + "    / ____| " + RESET,
            PINK + "   | (___   " + RESET,
            PINK + "    \\___ \\  " + RESET,
            PINK + "    ____) | " + RESET,
            PINK + "   |_____/  " + RESET,
            "",
            GRAY + " QuickHud " + GREEN + "[Enabled ✓]" + RESET,
            "",
            WHITE + " Mode:      " + GOLD + "Plugin" + RESET,
            "",
            WHITE + " For:       " + GOLD + "Public" + RESET,
            DGRAY + "      v1.0" + RESET,
            WHITE + " by " + PINK + "maker.example" + RESET,
            ""
    };

    private static final String[] STOP_BANNER = {
            PINK + "     _____  " + RESET,
            PINK + "    / ____| " + RESET,
            PINK + "   | (___   " + RESET,
            PINK + "    \\___ \\  " + RESET,
            PINK + "    ____) | " + RESET,
            PINK + "   |_____/  " + RESET,
            "",
            DGRAY + " QuickHud " + RED + "[Disabled ✗]" + RESET,
            "",
            WHITE + " Mode:      " + RED + "Offline" + RESET,
            "",
            WHITE + " For:       " + GOLD + "Public" + RESET,
            DGRAY + "      v1.0" + RESET,
            WHITE + " by " + PINK + "maker.example" + RESET,
            ""
    };

    /**
     * Entries are not removed on quit, so a player who rejoins is served from memory by the first
     * branch of onJoin.
     */
    private final Map<UUID, Playerhudstate> states = new ConcurrentHashMap<>();

    /**
     * Set.add returns false for a UUID already present, and the code uses that to start at most
     * one load per player. While a UUID is in the set, ready messages are ignored and kills are
     * not saved to disk.
     */
    private final Set<UUID> loadingInProgress = ConcurrentHashMap.newKeySet();
    /**
     * Global timer with no UUID. Its timer fields are copied into every player state by
     * applyTimerToState.
     */
    private Playerhudstate timerState;
    private Hudstatestorage storage;
    private int secondsSinceLastSave = 0;

    @Override
    public void onEnable() {
        Logger log = getLogger();
        for (String line : START_BANNER) log.info(line);

        // Storage and the timer must exist before the listeners, commands and the repeating task
        // that use them are registered below.
        storage = new Hudstatestorage(getDataFolder(), log);
        timerState = new Playerhudstate();
        storage.loadTimer(timerState);

        // Players can already be online when the plugin is enabled, and they get one batched
        // asynchronous load.
        Collection<? extends Player> online = Bukkit.getOnlinePlayers();
        if (!online.isEmpty()) {
            Set<UUID> uuids = new HashSet<>();
            for (Player p : online) uuids.add(p.getUniqueId());
            loadingInProgress.addAll(uuids);
            Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
                Map<UUID, Playerhudstate> loaded = new HashMap<>();
                for (UUID uuid : uuids) loaded.put(uuid, storage.loadPlayer(uuid));
                // The results are applied back on the main thread, where the other code reads and
                // writes the states map.
                Bukkit.getScheduler().runTask(this, () -> {
                    loaded.forEach((uuid, state) -> {
                        loadingInProgress.remove(uuid);
                        applyTimerToState(state);
                        // The file copy replaces any state created meanwhile (for example by a
                        // sync), keeping the kills counted meanwhile.
                        Playerhudstate meanwhile = states.put(uuid, state);
                        // For example, a file holding 5 kills plus 2 kills counted during the load
                        // leaves 7.
                        if (meanwhile != null) state.kills += meanwhile.kills;
                    });
                    // After every loaded state is in place, each online player gets one sync.
                    for (Player p : Bukkit.getOnlinePlayers()) sendSyncTo(p);
                });
            });
        }

        getServer().getMessenger().registerOutgoingPluginChannel(this, CH_SYNC);
        getServer().getMessenger().registerIncomingPluginChannel(this, CH_READY, this);
        getServer().getMessenger().registerIncomingPluginChannel(this, CH_CMD, this);
        getServer().getMessenger().registerIncomingPluginChannel(this, CH_KILL, this);
        getServer().getPluginManager().registerEvents(this, this);

        hudCmd = new Hudcommand(this);
        Objects.requireNonNull(getCommand("hud")).setExecutor(hudCmd);
        Objects.requireNonNull(getCommand("hud")).setTabCompleter(hudCmd);

        // Starts at tick 0 and repeats every 20 ticks, which is one second. When the timer is
        // paused or finished, nothing is synced or counted.
        new BukkitRunnable() {
            @Override
            public void run() {
                if (!timerState.tickTimer()) return;
                syncAll();
                if (++secondsSinceLastSave >= SAVE_INTERVAL_SECS) {
                    secondsSinceLastSave = 0;
                    saveTimerAsync();
                }
            }
        }.runTaskTimer(this, 0L, 20L);
    }

    @Override
    public void onDisable() {
        Logger log = getLogger();
        for (String line : STOP_BANNER) log.info(line);

        // Saves are made directly here, not through the scheduler.
        storage.saveTimer(timerState);
        states.forEach((uuid, state) -> storage.savePlayer(state));

        getServer().getMessenger().unregisterOutgoingPluginChannel(this);
        getServer().getMessenger().unregisterIncomingPluginChannel(this, CH_READY);
        getServer().getMessenger().unregisterIncomingPluginChannel(this, CH_CMD);
        getServer().getMessenger().unregisterIncomingPluginChannel(this, CH_KILL);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        UUID   uuid = p.getUniqueId();

        // The state stayed in memory from an earlier session, so it is sent without reading the
        // file again.
        if (states.containsKey(uuid)) {
            sendSyncTo(p);
            return;
        }

        // If a load is already pending, for example the batch from onEnable, no second load
        // starts. That load's completion sends the sync.
        if (loadingInProgress.add(uuid)) {
            Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
                Playerhudstate loaded = storage.loadPlayer(uuid);
                Bukkit.getScheduler().runTask(this, () -> {
                    loadingInProgress.remove(uuid);
                    applyTimerToState(loaded);
                    Playerhudstate meanwhile = states.put(uuid, loaded);
                    // Same kill merge as in onEnable, for kills recorded while the file was
                    // loading.
                    if (meanwhile != null) loaded.kills += meanwhile.kills;
                    // The player is looked up again because they may have left while the file was
                    // loading.
                    Player online = Bukkit.getPlayer(uuid);
                    if (online != null && online.isOnline()) sendSyncTo(online);
                });
            });
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        UUID uuid = e.getPlayer().getUniqueId();
        // The load flag is cleared even if a load is still running. That load will still put its
        // result into the map when it finishes.
        loadingInProgress.remove(uuid);
        Playerhudstate state = states.get(uuid);
        if (state == null) return;
        // Serialised on the main thread, so the async write only handles the finished string.
        String json = state.toJson();
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            try {
                Path playersDir = storage.getPlayersDir();
                Files.createDirectories(playersDir);
                Files.writeString(playersDir.resolve(uuid + ".json"), json, StandardCharsets.UTF_8);
            } catch (Exception ex) {
                getLogger().warning("[QuickHud] Error guardando jugador " + uuid + ": " + ex.getMessage());
            }
        });
    }

    /**
     * MONITOR runs after other handlers, and ignoreCancelled skips deaths that were cancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDeath(PlayerDeathEvent e) {
        Player killer = e.getEntity().getKiller();
        // Deaths with no killer and self-kills do not count.
        if (killer == null || killer.equals(e.getEntity())) return;
        // Creates a default state if needed but never starts a load.
        Playerhudstate ks = getOrCreateStateSync(killer.getUniqueId());
        ks.kills++;
        killer.sendMessage(Lang.get(getLang(killer.getUniqueId()), "kill_notify", ks.kills));
        sendSyncTo(killer);

        // While the file loads, the load adds this kill to the saved count; saving now would
        // overwrite the file with defaults.
        if (!loadingInProgress.contains(killer.getUniqueId())) storage.savePlayerAsync(ks, this);
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        // Messages from players who are no longer online are dropped.
        if (!player.isOnline()) return;

        if (CH_READY.equals(channel)) {
            UUID uuid = player.getUniqueId();
            // The pending load sends the sync when it completes, so sending one now would show
            // default values.
            if (loadingInProgress.contains(uuid)) return;
            sendSyncTo(player);
            return;
        }

        if (CH_CMD.equals(channel)) {
            // Only operators are served. Empty or blank payloads are dropped, and the command runs
            // on the main thread.
            if (!player.isOp()) return;
            if (message == null || message.length == 0) return;
            String cmd = new String(message, StandardCharsets.UTF_8).trim();
            if (cmd.isBlank()) return;

            Bukkit.getScheduler().runTask(this, () -> hudCmd.handleFromNetwork(player, cmd));
        }
    }

    private Hudcommand hudCmd;

    /**
     * computeIfAbsent creates the state and applies the timer in one atomic step, without touching
     * storage.
     */
    public Playerhudstate getOrCreateStateSync(UUID uuid) {
        return states.computeIfAbsent(uuid, u -> {
            Playerhudstate s = new Playerhudstate(u);
            applyTimerToState(s);
            return s;
        });
    }

    /**
     * Returns a default placeholder at once, stored in the map with the timer applied. If no load
     * is pending, it starts one; when that load completes, the loaded state replaces the
     * placeholder in the map and no kills are merged.
     */
    public Playerhudstate getOrCreateState(UUID uuid) {
        if (states.containsKey(uuid)) return states.get(uuid);

        Playerhudstate placeholder = new Playerhudstate(uuid);
        applyTimerToState(placeholder);
        states.put(uuid, placeholder);

        if (loadingInProgress.add(uuid)) {
            Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
                Playerhudstate loaded = storage.loadPlayer(uuid);
                Bukkit.getScheduler().runTask(this, () -> {
                    loadingInProgress.remove(uuid);
                    applyTimerToState(loaded);
                    states.put(uuid, loaded);
                    Player online = Bukkit.getPlayer(uuid);
                    if (online != null && online.isOnline()) sendSyncTo(online);
                });
            });
        }
        return placeholder;
    }

    public Playerhudstate getTimerState() { return timerState; }

    private final Map<UUID, Lang.Language> langs = new ConcurrentHashMap<>();

    /**
     * Players who have never chosen a language get ES. Choices are kept only in memory.
     */
    public Lang.Language getLang(UUID uuid) {
        return langs.getOrDefault(uuid, Lang.Language.ES);
    }

    public void setLang(UUID uuid, Lang.Language lang) {
        langs.put(uuid, lang);
    }

    /**
     * Sends the timer to every client and saves it. saveTimerOnly saves it without syncing.
     */
    public void pushTimer() {
        syncAll();
        saveTimerAsync();
    }

    public void saveTimerOnly() {
        saveTimerAsync();
    }

    /**
     * Does nothing without an in-memory state, but saves even when the player is offline.
     */
    public void pushPlayer(UUID uuid) {
        Player p = Bukkit.getPlayer(uuid);
        Playerhudstate state = states.get(uuid);
        if (state == null) return;
        if (p != null && p.isOnline()) sendSyncTo(p);

        storage.savePlayerAsync(state, this);
    }

    public void syncAll() {
        for (Player p : Bukkit.getOnlinePlayers()) sendSyncTo(p);
    }

    /**
     * A missing state is created, and the global timer is copied in just before serialising so the
     * payload always carries the current countdown. Failures are logged, not thrown.
     */
    public void sendSyncTo(Player player) {
        if (player == null || !player.isOnline()) return;
        try {
            Playerhudstate state = getOrCreateStateSync(player.getUniqueId());
            applyTimerToState(state);
            player.sendPluginMessage(this, CH_SYNC, state.toJson().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            getLogger().warning("[QuickHud] Error sync " + player.getName() + ": " + e.getMessage());
        }
    }

    // El temporizador es global: cada estado de jugador refleja el estado compartido
    private void applyTimerToState(Playerhudstate s) {
        s.timerSeconds  = timerState.timerSeconds;
        s.timerRunning  = timerState.timerRunning;
        s.timerFinished = timerState.timerFinished;
        s.timerLabel    = timerState.timerLabel;
        s.posTimer      = timerState.posTimer;
        s.scaleTimer    = timerState.scaleTimer;
    }

    /**
     * Copies the timer fields on the main thread so the background save does not read timerState
     * while the repeating task changes it. Unlike applyTimerToState, this copy includes showTimer.
     */
    private void saveTimerAsync() {
        Playerhudstate snap = new Playerhudstate();
        snap.timerSeconds  = timerState.timerSeconds;
        snap.timerRunning  = timerState.timerRunning;
        snap.timerFinished = timerState.timerFinished;
        snap.timerLabel    = timerState.timerLabel;
        snap.posTimer      = timerState.posTimer;
        snap.scaleTimer    = timerState.scaleTimer;
        snap.showTimer     = timerState.showTimer;
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> storage.saveTimer(snap));
    }
}
