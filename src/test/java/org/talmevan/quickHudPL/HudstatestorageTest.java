/*
 * Checks the storage of player states and the timer against the real data folder: saves, loads
 * after a restart, recovery of a temp file left by a save, damaged or blank files, and JSON
 * escapes. Some tests use a separate Hudstatestorage on the same folder, so what it reads is
 * exactly what was written to disk.
 */
package org.talmevan.quickHudPL;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Player and timer files: writes through a temp file, recovery, damaged files, escapes. */
class HudstatestorageTest extends ServerTest {

    Hudstatestorage storage() { return new Hudstatestorage(server.dataFolder, Logger.getAnonymousLogger()); }

    @Test
    void textsAndLabelsComeBackAsWrittenAfterARestart() throws Exception {
        Player steve = join("Steve", true);
        as(steve, "hud text set tl Hola, mundo");
        // Quotes, a backslash and a comma in texts and the label test the escapes through a save
        // and a load.
        as(steve, "hud text set mc say \"hi\" \\o/");
        as(steve, "hud timer start 30 a \"b\" c\\d");
        // The restart drops the in-memory states, so the values below come from the files; two
        // ticks let the load finish.
        server.disable();
        server.enable();
        server.tick(2);
        Playerhudstate loaded = plugin().getOrCreateStateSync(steve.getUniqueId());
        assertEquals(Map.of("TOP_LEFT", "Hola, mundo", "MID_CENTER", "say \"hi\" \\o/"), loaded.texts);
        assertEquals("a \"b\" c\\d", plugin().getTimerState().timerLabel);
        // The label comes back but the timer is not running after the restart.
        assertFalse(plugin().getTimerState().timerRunning);
    }

    @Test
    void savesGoThroughATempFileAndALeftoverOneIsRecovered() throws Exception {
        Playerhudstate s = new Playerhudstate(UUID.randomUUID());
        s.kills = 6;
        s.textScales.put("TOP_LEFT", 1.5f);
        storage().savePlayerAsync(s, server.plugin);
        // The save is asynchronous and only runs on the next tick.
        server.tick(1);
        Path players = dataFile("players");
        assertFalse(Files.exists(players.resolve(s.uuid + ".tmp")));
        assertEquals(s.toJson(), Files.readString(players.resolve(s.uuid + ".json")));

        // Renaming the file to .tmp leaves only the temp file a save writes first; loading reads
        // it and puts the .json back.
        Files.move(players.resolve(s.uuid + ".json"), players.resolve(s.uuid + ".tmp"));
        Playerhudstate recovered = storage().loadPlayer(s.uuid);
        assertEquals(6, recovered.kills);
        assertEquals(Map.of("TOP_LEFT", 1.5f), recovered.textScales);
        assertTrue(Files.exists(players.resolve(s.uuid + ".json")));
    }

    @Test
    void emptyOrDamagedFilesGiveDefaults() throws Exception {
        UUID empty = UUID.randomUUID();
        UUID damaged = UUID.randomUUID();
        Files.createDirectories(dataFile("players"));
        Files.writeString(dataFile("players/" + empty + ".json"), "  ");
        Files.writeString(dataFile("players/" + damaged + ".json"), "{\"kills\":x,\"posKills\":");
        // A blank file and a cut-off one both load as the defaults for their UUID.
        assertEquals(new Playerhudstate(empty).toJson(), storage().loadPlayer(empty).toJson());
        assertEquals(new Playerhudstate(damaged).toJson(), storage().loadPlayer(damaged).toJson());

        Files.writeString(dataFile("timer.json"), "{\"timerSeconds\":\"many\"");
        Playerhudstate timer = new Playerhudstate();
        timer.timerSeconds = 9;
        storage().loadTimer(timer);
        // The timer file holds a string where a number belongs, and loading sets timerSeconds from
        // 9 back to 0 rather than keeping it.
        assertEquals(0, timer.timerSeconds);
    }

    @Test
    void loadAllPlayersReadsEverySavedPlayer() {
        Player steve = join("Steve", true);
        Player alex = join("Alex", true);
        as(steve, "hud kills set 2 Steve");
        as(steve, "hud kills set 5 Alex");
        Map<UUID, Playerhudstate> all = storage().loadAllPlayers();
        // Both joined players have files, and each loaded state keeps its own kills.
        assertEquals(2, all.size());
        assertEquals(2, all.get(steve.getUniqueId()).kills);
        assertEquals(5, all.get(alex.getUniqueId()).kills);
    }
}
