/*
 * Covers the plug-in's life cycle on a running server: enabling reads the timer file and binds the
 * command, disabling saves every state and unregisters the sync channel, and a reload or a later
 * join loads each player's file before syncing it. It also checks that a death credited to another
 * online player adds one kill, and that the ready and command channels from the client sync the
 * HUD and run commands only for operators. Several checks race a running timer against a file
 * load, so the order of ticks in them matters.
 */
package org.talmevan.quickHudPL;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Start, stop and reload; join and quit; kills by death; the client channels. */
class QuickHudPLTest extends ServerTest {

    @Test
    void startReadsTimerBindsCommandsAndStopSavesEverything() throws Exception {
        // Disabling first lets the file written next be read by the following enable.
        server.disable();
        Files.writeString(dataFile("timer.json"),
                "{\"timerSeconds\":42,\"timerRunning\":true,\"timerFinished\":false,\"timerLabel\":\"Ronda\"}");
        server.enable();
        assertTrue(server.log.stream().anyMatch(l -> l.contains("[Enabled")));
        Player steve = join("Steve", true);
        // Read back, but a restart never leaves the timer running.
        assertTrue(as(steve, "h timer status").contains("Ronda §8| §7corriendo: §7PAUSED §8| §7restante: §e00:42"));
        // The completer is bound along with the command.
        assertTrue(server.tab(steve, "hud ").contains("timer"));

        // The kills are changed in memory only, so the file written on disable proves the stop
        // saves online states.
        plugin().getOrCreateStateSync(steve.getUniqueId()).kills = 4;
        server.tick(20);
        // One second of ticks leaves the paused timer at 42.
        assertTrue(lastSync(steve).contains("\"timerSeconds\":42"), "a paused timer does not count down");
        server.disable();
        assertTrue(server.log.stream().anyMatch(l -> l.contains("[Disabled")));
        assertTrue(playerFile(steve).contains("\"kills\":4"));
        assertTrue(Files.readString(dataFile("timer.json")).contains("\"timerSeconds\":42"));
        assertFalse(server.getMessenger().isOutgoingChannelRegistered(server.plugin, QuickHudPL.CH_SYNC));
    }

    @Test
    void reloadWithPlayersOnlineLoadsAndSyncsThem() throws Exception {
        Player steve = join("Steve", true);
        Player alex = join("Alex", true);
        as(steve, "hud kills set 3");
        server.disable();
        server.enable();
        // The running timer syncs Steve while his file still loads.
        server.command(alex, "hud timer start 60 Alex");
        steve.pluginMessages.clear();
        server.tick(2);
        // His last sync carries the loaded kills, not defaults sent during the load.
        assertTrue(lastSync(steve).contains("\"kills\":3"));

        // The same while he joins after a restart: the timer's next second falls in his file load.
        server.quit("Steve");
        server.disable();
        server.enable();
        server.command(alex, "hud timer start 60 Alex");
        // Nineteen ticks put the timer's next second inside the two ticks of Steve's join and file
        // load.
        server.tick(19);
        steve = join("Steve", true);
        assertTrue(lastSync(steve).contains("\"kills\":3"));
    }

    @Test
    void joinLoadsTheSavedFileOnceAndQuitWritesIt() throws Exception {
        Player steve = join("Steve", true);
        as(steve, "hud kills set 7");
        server.quit("Steve");
        server.disable();
        server.enable();

        steve = server.join("Steve", true);
        server.channel("Steve", QuickHudPL.CH_READY, "");
        // A ready message before the file has loaded sends nothing.
        assertNull(lastSync(steve), "no defaults are synced while the file loads");
        server.tick(2);
        // Once loaded, exactly one sync goes out, carrying the saved kills.
        assertEquals(1, steve.pluginMessages.size());
        assertTrue(lastSync(steve).contains("\"kills\":7"));

        plugin().getOrCreateStateSync(steve.getUniqueId()).kills = 9;
        server.quit("Steve");
        // Quitting saves the in-memory state; the tick lets the asynchronous write run.
        server.tick(1);
        assertTrue(playerFile(steve).contains("\"kills\":9"));
    }

    @Test
    void aKillByAnotherPlayerCountsForTheKiller() throws Exception {
        Player steve = join("Steve", true);
        join("Alex", false);
        // Alex dies with Steve as the killer, so Steve gets the message, the sync and the saved
        // kill.
        server.kill("Steve", "Alex");
        server.tick(1);
        assertEquals("§6+1 kill §8(total: §e1§8)", last(steve.messages));
        assertTrue(lastSync(steve).contains("\"kills\":1"));
        assertTrue(playerFile(steve).contains("\"kills\":1"));

        // A death by one's own hand and one whose killer is not online, so null, add nothing.
        server.kill("Steve", "Steve");
        server.kill("Zombie", "Steve");
        assertEquals(1, plugin().getOrCreateStateSync(steve.getUniqueId()).kills);
    }

    @Test
    void clientChannelsSyncAndRunCommandsForOperatorsOnly() {
        Player steve = join("Steve", true);
        Player alex = join("Alex", false);
        steve.pluginMessages.clear();
        server.channel("Steve", QuickHudPL.CH_READY, "");
        // The ready message syncs Steve's state, showing the default kills position.
        assertTrue(lastSync(steve).contains("\"posKills\":\"TOP_RIGHT\""));

        server.channel("Steve", QuickHudPL.CH_CMD, "show kills bl");
        server.channel("Alex", QuickHudPL.CH_CMD, "show kills tl");
        server.channel("Steve", QuickHudPL.CH_CMD, "  ");
        server.tick(1);
        assertTrue(lastSync(alex).contains("\"posKills\":\"BOTTOM_LEFT\""));
        // Unlike a typed command, a non-operator's channel command gets no chat reply at all.
        assertTrue(alex.messages.isEmpty());
    }
}
