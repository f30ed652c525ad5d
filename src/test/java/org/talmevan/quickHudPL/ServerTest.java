package org.talmevan.quickHudPL;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Starts the stand-in server on a temporary folder with the plug-in enabled from plugin.yml. */
abstract class ServerTest {
    @TempDir Path dir;
    Server server;

    @BeforeEach
    void start() throws Exception {
        server = new Server(dir.toFile());
        // Each test starts with the plug-in enabled on an empty temporary folder.
        server.enable();
    }

    /** Joins and runs the ticks of the file load. */
    Player join(String name, boolean op) {
        Player p = server.join(name, op);
        // The join's file load is asynchronous and finishes within two ticks.
        server.tick(2);
        return p;
    }

    /** The player types the line; the async save runs at the next tick. */
    String as(Player p, String line) {
        server.command(p, line);
        // One tick lets the asynchronous save reach the file before the test reads it.
        server.tick(1);
        return last(p.messages);
    }

    static String lastSync(Player p) {
        List<String> syncs = p.pluginMessages.stream().filter(m -> m.startsWith(QuickHudPL.CH_SYNC + " ")).toList();
        // The result is the channel's text without the "channel " prefix, or null if no sync was
        // sent.
        return syncs.isEmpty() ? null : last(syncs).substring(QuickHudPL.CH_SYNC.length() + 1);
    }

    static String last(List<String> list) { return list.isEmpty() ? null : list.get(list.size() - 1); }

    Path dataFile(String name) { return server.dataFolder.toPath().resolve(name); }

    String playerFile(Player p) throws IOException {
        return Files.readString(dataFile("players/" + p.getUniqueId() + ".json"));
    }

    QuickHudPL plugin() { return (QuickHudPL) server.plugin; }
}
