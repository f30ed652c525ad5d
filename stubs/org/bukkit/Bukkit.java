// Stand-in for the Bukkit API (not the real library): the static entry point, backed by the
// stand-in Server that is running.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public final class Bukkit {
    static Server server;

    private Bukkit() {}

    public static Collection<? extends Player> getOnlinePlayers() { return server.players.values(); }

    public static Player getPlayer(UUID uuid) {
        return server.players.values().stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    /** The player of that whole name, else the shortest online name that starts with it. */
    public static Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        Player best = null;
        for (Player p : server.players.values())
            if (p.getName().toLowerCase().startsWith(name.toLowerCase())
                    && (best == null || p.getName().length() < best.getName().length())) best = p;
        return best;
    }

    public static Player getPlayerExact(String name) { return server.players.get(name.toLowerCase()); }

    public static BukkitScheduler getScheduler() { return server.scheduler; }

    public static ScoreboardManager getScoreboardManager() { return server.scoreboards; }
}
