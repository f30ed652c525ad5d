/*
 * Drives the hud command end to end: each test types a line through the as helper, lets one tick
 * pass so the asynchronous save runs, then checks the reply, the last sync sent to the player's
 * client and sometimes the saved player file. A target goes last on the line as a player name, a
 * prefix of one, @a, or team plus a team name; with no target the sender's own HUD changes. Steve
 * joins as an operator and Alex without, before every test, so permission checks and target
 * isolation can be compared.
 */
package org.talmevan.quickHudPL;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The /hud command as an operator types it, with its targets, rules and errors. */
class HudcommandTest extends ServerTest {
    Player steve;
    Player alex;

    /**
     * JUnit runs this after the inherited start, so every test gets a freshly enabled plug-in with
     * both players already joined and their file loads finished.
     */
    @BeforeEach
    void players() {
        steve = join("Steve", true);
        alex = join("Alex", false);
    }

    @Test
    void showSetsPositionScaleAndVisibility() throws Exception {
        // Hiding everything first shows which flags show all turns back on: players and kills
        // become true while the timer stays hidden.
        as(steve, "hud hide all");
        as(steve, "hud show all bl 2 Alex");
        assertTrue(lastSync(alex).contains("\"showPlayers\":true,\"showKills\":true,\"showTimer\":false"));
        assertTrue(lastSync(alex).contains("\"posTeam\":\"BOTTOM_LEFT\""));
        assertTrue(lastSync(alex).contains("\"scaleCoords\":2.00"));
        // The same position also reaches Alex's saved file, written by the save that the helper's
        // tick lets run.
        assertTrue(playerFile(alex).contains("\"posPlayers\":\"BOTTOM_LEFT\""));
        // Steve's kills stay hidden from the hide all, since the show named only Alex.
        assertTrue(lastSync(steve).contains("\"showKills\":false"), "Steve was not the target");

        // h is an alias, Al a name prefix that resolves to Alex, and 1,5 with a comma is read as
        // 1.5.
        as(steve, "h show kills tr 1,5 Al");
        assertTrue(lastSync(alex).contains("\"posKills\":\"TOP_RIGHT\""));
        assertTrue(lastSync(alex).contains("\"scaleKills\":1.50"));
        as(steve, "hud show coords mid-center");
        assertTrue(lastSync(steve).contains("\"posCoords\":\"MID_CENTER\""));
    }

    @Test
    void positionsScalesAndUnknownPositions() {
        // parsePos takes two-letter codes, where a leading c means the middle row, so cl gives
        // MID_LEFT, and full names in any case.
        assertEquals("TOP_CENTER", Hudcommand.parsePos("tc"));
        assertEquals("MID_LEFT", Hudcommand.parsePos("cl"));
        assertEquals("BOTTOM_RIGHT", Hudcommand.parsePos("Bottom_Right"));
        assertTrue(as(steve, "hud show kills middle").startsWith("§cPosición inválida"));
        // An element with no position fails with the same invalid-position error as an unknown
        // one.
        assertTrue(as(steve, "hud show team").startsWith("§cPosición inválida"));
        // -1 marks a rejected scale: 5.5 is out of the accepted range and tr is no number, while
        // 0,1 is read as 0.1.
        assertEquals(0.1f, Hudcommand.parseScaleRaw("0,1"));
        assertEquals(-1f, Hudcommand.parseScaleRaw("5.5"));
        assertEquals(-1f, Hudcommand.parseScaleRaw("tr"));
    }

    @Test
    void hideOneElementOrAll() {
        as(steve, "hud hide timer Alex");
        // Hiding one element clears only its own flag; showCoords right after it stays true.
        assertTrue(lastSync(alex).contains("\"showTimer\":false,\"showCoords\":true"));
        assertTrue(as(steve, "hud hide all").startsWith("§7HUD completamente oculto."));
        assertTrue(lastSync(steve).contains("\"showPlayers\":false,\"showKills\":false,\"showTimer\":false,\"showCoords\":false,\"showTeam\":false"));
    }

    @Test
    void killsSetAddResetAndGetNeverBelowZero() throws Exception {
        assertEquals("§aKills de §eAlex §aen §e5§7.", as(steve, "hud kills set 5 Alex"));
        // No target means the sender, so Steve adds 2 to his starting 0.
        assertTrue(playerFile(alex).contains("\"kills\":5"));
        assertEquals("§a+2 kill(s) a §eSteve §7(total: §e2§7).", as(steve, "hud kills add 2"));
        // Alex has 5, and 5 + -9 = -4 is held at 0; the reply still echoes the amount as typed,
        // giving +-9.
        assertEquals("§a+-9 kill(s) a §eAlex §7(total: §e0§7).", as(steve, "hud kills add -9 Alex"));
        // A negative set is held at 0 too, as the get that follows shows.
        as(steve, "hud kills set -4");
        assertEquals("§7Kills de §eSteve§7: §e0", as(steve, "hud kills get"));
        // @a sets both players to 3, then the reset brings only Alex back to 0, leaving Steve's 3.
        as(steve, "hud kills set 3 @a");
        as(steve, "hud kills reset Alex");
        assertEquals("§7Kills de §eAlex§7: §e0", as(steve, "hud kills get Alex"));
        assertEquals("§7Kills de §eSteve§7: §e3", as(steve, "hud kills get St"));

        assertEquals("§cNúmero inválido. Usá un entero.", as(steve, "hud kills add dos"));
        assertEquals("§cJugador §eNotch §cno encontrado.", as(steve, "hud kills set 1 Notch"));
        assertEquals("§cJugador §eNotch §cno encontrado.", as(steve, "hud kills get Notch"));
    }

    @Test
    void timerCountsDownSyncsEveryoneSavesAndFinishes() throws Exception {
        as(steve, "hud hide timer @a");
        // The label is every word between the scale and the final target, with &a turned into §a
        // and the quotes kept, escaped in the JSON.
        String started = as(steve, "hud timer start 20 mc 1,5 &aRonda \"final\" Alex");
        assertEquals("§aTimer iniciado §7→ §epos: MID_CENTER §8| §e20s§7. §8→ §eAlex", started);
        assertTrue(lastSync(alex).contains("\"timerLabel\":\"§aRonda \\\"final\\\"\""));
        assertTrue(lastSync(alex).contains("\"showTimer\":true"));
        // Only the target's showTimer flips back on, though the countdown itself is synced to
        // every player.
        assertTrue(lastSync(steve).contains("\"showTimer\":false"), "Steve was not the target");
        assertTrue(lastSync(alex).contains("\"posTimer\":\"MID_CENTER\",\"posCoords\""));
        // Twenty ticks make one second, so 14 seconds leave 20 - 14 = 6 on Steve's sync as well.
        server.tick(20 * 14);
        assertTrue(lastSync(steve).contains("\"timerSeconds\":6,\"timerRunning\":true"));
        // After 14 seconds the file still holds the start value and one second later holds 5, so
        // it is not rewritten on each second.
        assertTrue(Files.readString(dataFile("timer.json")).contains("\"timerSeconds\":20"));
        server.tick(20);
        assertTrue(Files.readString(dataFile("timer.json")).contains("\"timerSeconds\":5"));

        assertEquals("§eTimer pausado en §f00:05§e. §8→ §7todos", as(steve, "hud timer pause"));
        assertTrue(as(steve, "hud timer status").endsWith("§7PAUSED §8| §7restante: §e00:05"));
        // Two seconds of ticks while paused leave the remaining 5 unchanged.
        server.tick(40);
        assertTrue(lastSync(alex).contains("\"timerSeconds\":5"));
        as(steve, "hud timer resume");
        assertTrue(as(steve, "hud timer status").contains("§aRUNNING"));
        server.tick(20 * 6);
        // After the resume, six seconds bring 5 down to 0, where the timer stops and is marked
        // finished.
        assertTrue(lastSync(alex).contains("\"timerSeconds\":0,\"timerRunning\":false,\"timerFinished\":true"));
        assertTrue(as(steve, "hud timer status").contains("§cFINISHED"));
        // A finished timer is not paused, so resume is refused.
        assertEquals("§cNo hay timer pausado para reanudar.", as(steve, "hud timer resume"));

        as(steve, "hud timer reset");
        assertTrue(lastSync(alex).contains("\"timerSeconds\":0,\"timerRunning\":false,\"timerFinished\":false,\"timerLabel\":\"\""));
    }

    @Test
    void timerErrors() {
        // diez is no integer, 0 is not above zero, and with no timer started pause and resume are
        // both refused.
        assertEquals("§cNúmero inválido. Usá un entero.", as(steve, "hud timer start diez"));
        assertEquals("§cEl tiempo debe ser mayor a 0.", as(steve, "hud timer start 0"));
        assertEquals("§cEl timer no está corriendo.", as(steve, "hud timer pause"));
        assertEquals("§cNo hay timer pausado para reanudar.", as(steve, "hud timer resume"));
    }

    @Test
    void textSetWithColoursAndClear() {
        // Putting Alex alone in team Red lets team Red reach him and not Steve.
        server.team("Red", "Alex");
        // The text is every word between the position and the target, with &c turned into §c.
        as(steve, "hud text set tl &cHola mundo team Red");
        assertTrue(lastSync(alex).contains("\"texts\":{\"TOP_LEFT\":\"§cHola mundo\"}"));
        assertFalse(lastSync(steve).contains("Hola"));
        as(steve, "hud text set br abajo Alex");
        as(steve, "hud text clear tl Alex");
        // Clearing tl leaves only the bottom-right text in the map.
        assertTrue(lastSync(alex).contains("\"texts\":{\"BOTTOM_RIGHT\":\"abajo\"}"));
        assertEquals("§7Todos los textos eliminados. §8→ §eequipo Red", as(steve, "hud text clear all team Red"));
        assertTrue(lastSync(alex).contains("\"texts\":{}"));
        assertTrue(as(steve, "hud text set xx hola").startsWith("§cPosición inválida"));
    }

    @Test
    void resetRestoresDefaults() throws Exception {
        as(steve, "hud show kills bl 3 Alex");
        as(steve, "hud kills set 4 Alex");
        as(steve, "hud text set tl hola Alex");
        assertEquals("§aHUD de §eAlex §areseteado a valores por defecto.", as(steve, "hud reset Alex"));
        // The saved file equals a fresh state's JSON for Alex's UUID, so the scale, position,
        // kills and text are all back to defaults.
        assertEquals(new Playerhudstate(alex.getUniqueId()).toJson(), playerFile(alex));
    }

    @Test
    void langSwitchesThePlayersMessages() {
        assertEquals("§aIdioma: §eInglés§a.", as(steve, "hud lang en"));
        // The language is kept per player, so Steve's next error comes in English.
        assertEquals("§cInvalid number. Use a whole number.", as(steve, "hud kills set x"));
        // An unknown code is refused with the choices listed, still in English.
        assertEquals("§cOptions: §ees§c, §een§c.", as(steve, "hud lang fr"));
        as(steve, "hud lang es");
        assertEquals("§cNúmero inválido. Usá un entero.", as(steve, "hud kills set x"));
    }

    @Test
    void gatesAndHelp() {
        server.command(server.console, "hud show all");
        assertEquals(List.of("§cSolo jugadores pueden usar este comando."), server.consoleMessages);
        assertEquals("§cNo tenés permiso para usar esto.", as(alex, "hud show all"));
        // Alex's only plugin message is the one from before the command, so a refused command
        // sends no sync.
        assertEquals(1, alex.pluginMessages.size(), "a non-operator changes nothing");
        as(steve, "hud");
        // A bare hud prints the help, whose header is the second to last message.
        assertEquals("§6§l━━━ QuickHud v2 ━━━", steve.messages.get(steve.messages.size() - 2));
        // An unknown subcommand and an unknown element both reply with the usage text.
        assertTrue(as(steve, "h volar").startsWith("§e/hud show"));
        assertTrue(as(steve, "hud show bogus").startsWith("§e/hud show"));
    }

    @Test
    void tabCompletesEveryArgument() {
        server.team("Red", "Alex");
        server.team("Blue", "Steve");
        assertEquals(List.of("timer", "text"), server.tab(steve, "hud t"));
        assertEquals(List.of("coords"), server.tab(steve, "h show c"));
        assertEquals(Hudcommand.POSITIONS, server.tab(steve, "hud show kills "));
        assertEquals(Hudcommand.SCALES, server.tab(steve, "hud show kills tr "));
        // After the scale come the target choices: team, @a, then online players in join order.
        assertEquals(List.of("team", "@a", "Steve", "Alex"), server.tab(steve, "hud show kills tr 1.0 "));
        assertEquals(List.of("Red", "Blue"), server.tab(steve, "hud show kills tr 1.0 team "));
        assertEquals(List.of("Blue"), server.tab(steve, "hud reset team B"));
        // Only suggestions starting with the typed 1 are kept.
        assertEquals(List.of("1", "10"), server.tab(steve, "hud kills add 1"));
        // The prefix match ignores case, so a completes to Alex.
        assertEquals(List.of("Alex"), server.tab(steve, "hud kills add 1 a"));
        assertEquals(List.of("Red", "Blue"), server.tab(steve, "hud kills get team "));
        assertEquals(List.of("Red", "Blue"), server.tab(steve, "hud hide kills team "));
        assertEquals(List.of("Red", "Blue"), server.tab(steve, "hud timer start 60 tr 1.0 team "));
        assertEquals(List.of("all"), server.tab(steve, "hud text clear a"));
        assertEquals(List.of("en"), server.tab(steve, "hud lang en"));
        // A non-operator gets no completions at all.
        assertEquals(List.of(), server.tab(alex, "hud "));
    }
}
