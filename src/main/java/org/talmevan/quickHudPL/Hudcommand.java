/*
 * Handles the op-only /h command and its tab completion, editing per-player HUD state and a single
 * shared timer state held by the plugin. onCommand checks the sender and language, then hands the
 * raw argument array to one handler per subcommand. handleFromNetwork feeds the same handlers from
 * a text payload. Each handler parses positions, scales and a trailing target (@a, a player name,
 * or "team <name>") with the shared parsers below. It then mutates the fetched Playerhudstate
 * objects and calls pushPlayer or sendSyncTo for every affected player so the client sees the
 * change.
 */
package org.talmevan.quickHudPL;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Team;

// ============================================================
//  COMANDO: /hud
//
//  SHOW / HIDE — sincronizado con el cliente:
//    /h show all [posición] [escala] [jugador]
//    /h show [elemento] [posición] [escala] [jugador]
//    /h show [elemento] [posición] [jugador]
//    /h hide [elemento] [jugador]
//    /h hide all [jugador]
//
//  KILLS — sincronizado con el cliente:
//    /h kills set   [cantidad] [jugador]
//    /h kills add   [cantidad] [jugador]
//    /h kills reset [jugador]
//    /h kills get   [jugador]
//
//  TIMER — sincronizado con el cliente:
//    /h timer start   [segundos] [posición] [escala] [nombre] [jugador]
//    /h timer pause   [jugador]
//    /h timer resume  [jugador]
//    /h timer reset   [jugador]
//    /h timer status
//
//  TEXTO:
//    /h text set   [posición] [texto] [jugador]
//    /h text clear [posición] [jugador]
//    /h text clear all [jugador]
//
//  OTROS:
//    /h reset  [jugador]
//    /h lang   es | en
//
//  NOTAS:
//  - [jugador] puede ser @a o un nombre de jugador.
//  - Argumento "team" seguido de nombre: aplica a todos los del equipo.
//  - Ejemplo: /h show kills top_right team Red
// ============================================================
public class Hudcommand implements CommandExecutor, TabCompleter {

    /**
     * Plugin instance that owns every Playerhudstate, the shared timer state, language preferences
     * and the push/sync calls. Each handler goes through it and never stores state itself.
     */
    private final QuickHudPL plugin;

    // Posiciones válidas (minúsculas)
    static final List<String> POSITIONS = Arrays.asList(
            "top_left", "top_center", "top_right", "mid_left", "mid_center",
            "mid_right", "bottom_left", "bottom_center", "bottom_right");

    /**
     * Elements accepted by show; "timer" is absent, so a timer's position and scale can only be
     * set through timer start.
     */
    static final List<String> ELEMENTS_SHOW = Arrays.asList("all", "players", "kills", "coords", "team");
    /**
     * Hide accepts "timer" as well, so the per-player showTimer flag can be turned off here.
     */
    static final List<String> ELEMENTS_HIDE = Arrays.asList("all", "players", "kills", "timer", "coords", "team");
    /**
     * Only tab-completion suggestions; parseScaleRaw accepts any value from 0.1 to 5.0, such as 3.
     */
    static final List<String> SCALES         = Arrays.asList("0.5", "0.75", "1.0", "1.25", "1.5", "2.0");
    /**
     * Second-count suggestions for timer start; any positive integer is accepted when parsing.
     */
    static final List<String> TIMER_PRESETS  = Arrays.asList("30", "60", "120", "180", "300", "600");
    public Hudcommand(QuickHudPL plugin) { this.plugin = plugin; }

    // ==========================================================
    //  ROUTER PRINCIPAL
    // ==========================================================
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and other non-player senders get the message in Spanish, because no per-player
        // language exists for them.
        if (!(sender instanceof Player p)) {
            sender.sendMessage(Lang.get(Lang.Language.ES, "only_players"));
            return true;
        }
        // Op is the only permission gate; non-ops get a localized refusal and nothing else runs.
        if (!p.isOp()) {
            p.sendMessage(Lang.get(plugin.getLang(p.getUniqueId()), "no_permission"));
            return true;
        }

        // Language is read once here and passed down, so every reply in this call uses the
        // language held at entry.
        Lang.Language lang = plugin.getLang(p.getUniqueId());
        // Returning true in every branch stops Bukkit from printing the command's usage string;
        // help is sent by hand instead.
        if (args.length == 0) { sendHelp(p, lang); return true; }

        // Subcommand matching ignores case, and anything unknown falls back to help.
        switch (args[0].toLowerCase()) {
            case "show"  -> handleShow(p, lang, args);
            case "hide"  -> handleHide(p, lang, args);
            case "kills" -> handleKills(p, lang, args);
            case "timer" -> handleTimer(p, lang, args);
            case "text"  -> handleText(p, lang, args);
            case "reset" -> handleReset(p, lang, args);
            case "lang"  -> handleLang(p, lang, args);
            default      -> sendHelp(p, lang);
        }
        return true;
    }

    // ==========================================================
    //  SHOW
    //
    //  /h show all [pos] [escala] [jugador]
    //  /h show all [jugador]
    //  /h show [elemento] [pos] [escala] [jugador]
    //  /h show [elemento] [pos] [jugador]
    // ==========================================================
    private void handleShow(Player p, Lang.Language lang, String[] args) {
        // args[0] is "show", so the element is always at args[1]; the layout below depends on that
        // offset.
        if (args.length < 2) { sendHelp(p, lang); return; }
        String element = args[1].toLowerCase();

        // "all" makes the position optional. Every other element requires a position at args[2].
        if (element.equals("all")) {
            // If args[2] is not a position, it is left to be read as a scale or target, which
            // allows "/h show all Steve".
            String pos = args.length >= 3 ? parsePos(args[2]) : null;
            // Trace for ["show","all","tr","1.5","Steve"]: pos=TOP_RIGHT, next=3, scale=1.5, then
            // next=4 and the target is Steve. For ["show","all","Steve"]: next=2, no scale, target
            // Steve.
            int next = (pos != null) ? 3 : 2;
            float scale = parseScale(args, next, 1.0f);
            // The cursor moves past the scale token only when it is a valid scale; otherwise that
            // same token is tried as the target.
            if (parseScaleRaw(args.length > next ? args[next] : null) > 0) next++;
            // With no target tokens, "all" applies to every online player.
            TargetResult tr = parseTarget(args, next, "@a");
            // The default position is set after parsing so the confirmation message reports the
            // position actually applied.
            if (pos == null) pos = "TOP_RIGHT";
            for (Player t : tr.players) {
                Playerhudstate s = plugin.getOrCreateState(t.getUniqueId());
                // All four displayable elements get the same position, scale and visibility. The
                // timer fields are left unchanged by show all.
                s.posTeam = pos; s.posCoords = pos; s.posKills = pos; s.posPlayers = pos;
                s.scaleTeam = scale; s.scaleCoords = scale; s.scaleKills = scale; s.scalePlayers = scale;
                s.showTeam = true; s.showCoords = true; s.showKills = true; s.showPlayers = true;
                plugin.pushPlayer(t.getUniqueId()); // ← sincroniza con cliente
            }
            p.sendMessage(Lang.get(lang, "shown_all", pos, scale) + targetSuffix(tr));
        } else if (ELEMENTS_SHOW.contains(element)) {
            // A missing position and an unknown position both give the invalid_pos reply.
            if (args.length < 3) { p.sendMessage(Lang.get(lang, "invalid_pos")); return; }
            String pos = parsePos(args[2]);
            if (pos == null) { p.sendMessage(Lang.get(lang, "invalid_pos")); return; }
            // The scale may be left out; 1.0 is used then. It does not keep the element's current
            // scale.
            float scale = parseScale(args, 3, 1.0f);
            // Example: ["show","kills","br","Alex"] leaves next=3, so "Alex" is the target;
            // ["show","kills","br","2","Alex"] gives next=4.
            int next = parseScaleRaw(args.length > 3 ? args[3] : null) > 0 ? 4 : 3;
            // An empty target list changes nothing but still sends the confirmation, with the
            // unmatched name as its suffix.
            TargetResult tr = parseTarget(args, next, "@a");
            for (Player t : tr.players) {
                Playerhudstate s = plugin.getOrCreateState(t.getUniqueId());
                // These setters key on the lower-cased element name, which matches their switch
                // labels.
                setPos(s, element, pos);
                setScale(s, element, scale);
                setShow(s, element, true);
                plugin.pushPlayer(t.getUniqueId()); // ← sincroniza con cliente
            }
            p.sendMessage(Lang.get(lang, "element_shown", element, pos, scale) + targetSuffix(tr));
        } else {
            sendHelp(p, lang);
        }
    }

    // ==========================================================
    //  HIDE
    // ==========================================================
    private void handleHide(Player p, Lang.Language lang, String[] args) {
        // "all" is valid here and is handled separately, because setShow has no "all" case.
        if (args.length < 2) { sendHelp(p, lang); return; }
        String el = args[1].toLowerCase();
        // Unknown elements show help instead of being applied as a no-op.
        if (!ELEMENTS_HIDE.contains(el)) { sendHelp(p, lang); return; }

        // The target begins right after the element: ["hide","kills","team","Red"] hides kills for
        // the online members of scoreboard team Red.
        TargetResult tr = parseTarget(args, 2, "@a");
        for (Player t : tr.players) {
            Playerhudstate s = plugin.getOrCreateState(t.getUniqueId());
            // Hide all also clears showTimer, unlike show all, which never sets it.
            if (el.equals("all")) {
                s.showTeam = false; s.showCoords = false; s.showTimer = false;
                s.showKills = false; s.showPlayers = false;
            } else {
                setShow(s, el, false);
            }
            plugin.pushPlayer(t.getUniqueId()); // ← sincroniza con cliente
        }
        String msg = el.equals("all") ? Lang.get(lang, "hidden_all") : Lang.get(lang, "element_hidden", el);
        p.sendMessage(msg + targetSuffix(tr));
    }

    // ==========================================================
    //  KILLS
    // ==========================================================
    private void handleKills(Player p, Lang.Language lang, String[] args) {
        // Unlike show and hide, set, add and get default to the sender alone. Reset defaults to
        // everyone.
        if (args.length < 2) { sendHelp(p, lang); return; }
        switch (args[1].toLowerCase()) {

            case "set" -> {
                if (args.length < 3) { sendHelp(p, lang); return; }
                // Negative input is clamped, so "set -3" stores 0. Values too large for int fail
                // parsing and give invalid_number.
                int n; try { n = Math.max(0, Integer.parseInt(args[2])); }
                catch (NumberFormatException e) { p.sendMessage(Lang.get(lang, "invalid_number")); return; }
                // The default target is the sender's own name, which resolveTargetString finds as
                // an exact online match.
                TargetResult tr = parseTarget(args, 3, p.getName());
                // An unknown player is reported, and no state is touched.
                if (tr.players.isEmpty()) { p.sendMessage(Lang.get(lang, "player_not_found", tr.label)); return; }
                for (Player t : tr.players) {
                    plugin.getOrCreateState(t.getUniqueId()).kills = n;
                    plugin.pushPlayer(t.getUniqueId()); // ← sincroniza con cliente
                }
                p.sendMessage(Lang.get(lang, "kills_set", tr.label, n));
            }

            case "add" -> {
                if (args.length < 3) { sendHelp(p, lang); return; }
                // Unlike set, a negative value is allowed here so kills can be subtracted.
                int n; try { n = Integer.parseInt(args[2]); }
                catch (NumberFormatException e) { p.sendMessage(Lang.get(lang, "invalid_number")); return; }
                TargetResult tr = parseTarget(args, 3, p.getName());
                if (tr.players.isEmpty()) { p.sendMessage(Lang.get(lang, "player_not_found", tr.label)); return; }
                for (Player t : tr.players) {
                    Playerhudstate ts = plugin.getOrCreateState(t.getUniqueId());
                    // Clamping runs after the sum, so 2 kills plus -5 gives 0, not -3.
                    ts.kills = Math.max(0, ts.kills + n);
                    plugin.pushPlayer(t.getUniqueId()); // ← sincroniza con cliente
                }
                // The total shown is the first target's count only. For a team or @a target, the
                // other members may differ.
                int total = plugin.getOrCreateState(tr.players.get(0).getUniqueId()).kills;
                p.sendMessage(Lang.get(lang, "kills_added", n, tr.label, total));
            }

            case "reset" -> {
                // No empty-target check here: an unknown name resets nobody and still confirms.
                TargetResult tr = parseTarget(args, 2, "@a");
                for (Player t : tr.players) {
                    plugin.getOrCreateState(t.getUniqueId()).kills = 0;
                    plugin.pushPlayer(t.getUniqueId()); // ← sincroniza con cliente
                }
                p.sendMessage(Lang.get(lang, "kills_reset", tr.label));
            }

            case "get" -> {
                // One line is sent per target, so "get @a" lists every online player's count.
                TargetResult tr = parseTarget(args, 2, p.getName());
                if (tr.players.isEmpty()) { p.sendMessage(Lang.get(lang, "player_not_found", tr.label)); return; }
                for (Player t : tr.players) {
                    int k = plugin.getOrCreateState(t.getUniqueId()).kills;
                    p.sendMessage(Lang.get(lang, "kills_current", t.getName(), k));
                }
            }
            default -> sendHelp(p, lang);
        }
    }

    // ==========================================================
    //  TIMER
    // ==========================================================
    private void handleTimer(Player p, Lang.Language lang, String[] args) {
        // args[1] picks the timer action; later positions depend on which action it is.
        if (args.length < 2) { sendHelp(p, lang); return; }
        // The timer is one state shared by everyone. Targets below only decide whose showTimer
        // flag changes and who gets a sync.
        Playerhudstate ts = plugin.getTimerState(); // timer global
        switch (args[1].toLowerCase()) {

            case "start" -> {
                if (args.length < 3) { sendHelp(p, lang); return; }
                // Seconds are a required int. Zero and negatives are rejected just below.
                int sec; try { sec = Integer.parseInt(args[2]); }
                catch (NumberFormatException e) { p.sendMessage(Lang.get(lang, "invalid_number")); return; }
                // Checked before any state changes, so a bad value leaves a running timer as it
                // was.
                if (sec <= 0) { p.sendMessage(Lang.get(lang, "timer_positive")); return; }
                // Position and scale are both optional and read in that order, as in show all.
                String pos = args.length >= 4 ? parsePos(args[3]) : null;
                int next = pos != null ? 4 : 3;
                // The default is the timer's current scale, so leaving it out keeps the earlier
                // setting rather than resetting it to 1.0.
                float scale = parseScale(args, next, ts.scaleTimer);
                // After this, next points at the first token that may be part of the label.
                if (parseScaleRaw(args.length > next ? args[next] : null) > 0) next++;
                // El destino va al final; lo que queda entre medias es el nombre del timer
                TargetResult tr = extractTargetFromEnd(args, next, "@a");
                // An empty label means no name. The status view shows "-" in that case.
                String label = "";
                // Trace for ["timer","start","90","tc","1.5","Final","round","@a"]:
                // pos=TOP_CENTER, next=5, target startIdx=7, label "Final round".
                if (tr.startIdx > next)
                    label = String.join(" ", Arrays.copyOfRange(args, next, tr.startIdx))
                            .replaceAll("&([0-9a-fk-orA-FK-OR])", "§$1");
                // Without a position token, the previous timer position is kept.
                if (pos != null) ts.posTimer = pos;
                ts.scaleTimer = scale;
                ts.timerLabel = label;
                ts.showTimer  = true;
                ts.startTimer(sec);
                // The shared showTimer flag and each target's own flag are both set, so targets
                // that had hidden the timer see it again.
                for (Player t : tr.players) plugin.getOrCreateState(t.getUniqueId()).showTimer = true;
                // Only the resolved targets receive a sync. Others get no sync from this call.
                syncPlayers(tr.players); // timer aplica a ese grupo
                // Only the timer state is saved here; per-player states are left for other save
                // paths.
                plugin.saveTimerOnly();
                p.sendMessage(Lang.get(lang, "timer_started", ts.posTimer, sec) + targetSuffix(tr));
            }

            case "pause" -> {
                // Checked before target parsing, so pausing a stopped timer never syncs anyone.
                if (!ts.timerRunning) { p.sendMessage(Lang.get(lang, "timer_not_running")); return; }
                TargetResult tr = parseTarget(args, 2, "@a");
                // Remaining seconds are read after stopTimer so the message reports the stopped
                // value.
                ts.stopTimer();
                syncPlayers(tr.players);
                plugin.saveTimerOnly();
                p.sendMessage(Lang.get(lang, "timer_paused", fmtTime(ts.timerSeconds)) + targetSuffix(tr));
            }

            case "resume" -> {
                // A timer with no seconds left, or one marked finished, cannot resume.
                if (ts.timerSeconds <= 0 || ts.timerFinished) {
                    p.sendMessage(Lang.get(lang, "timer_nothing")); return;
                }
                TargetResult tr = parseTarget(args, 2, "@a");
                // Resume sets the running flag directly instead of calling startTimer, so the
                // remaining seconds carry on from the pause.
                ts.timerRunning = true;
                syncPlayers(tr.players);
                p.sendMessage(Lang.get(lang, "timer_resumed", fmtTime(ts.timerSeconds)) + targetSuffix(tr));
            }

            case "reset" -> {
                TargetResult tr = parseTarget(args, 2, "@a");
                // The label is cleared here as well, so a reset timer shows "-" in status until it
                // is started again.
                ts.resetTimer();
                ts.timerLabel  = "";
                syncPlayers(tr.players);
                plugin.saveTimerOnly();
                p.sendMessage(Lang.get(lang, "timer_reset") + targetSuffix(tr));
            }

            case "status" -> {
                // Status reads only the shared state and takes no target. Finished is checked only
                // when the timer is not running.
                String running = ts.timerRunning ? "§aRUNNING"
                        : (ts.timerFinished ? "§cFINISHED" : "§7PAUSED");
                p.sendMessage(Lang.get(lang, "timer_status",
                        ts.timerLabel.isEmpty() ? "-" : ts.timerLabel,
                        running, fmtTime(ts.timerSeconds)));
            }
            default -> sendHelp(p, lang);
        }
    }

    // ==========================================================
    //  TEXTO
    // ==========================================================
    private void handleText(Player p, Lang.Language lang, String[] args) {
        // Text is kept per position, in each target's own state.
        if (args.length < 2) { sendHelp(p, lang); return; }
        switch (args[1].toLowerCase()) {

            case "set" -> {
                // At least one text token must follow the position.
                if (args.length < 4) { sendHelp(p, lang); return; }
                String pos = parsePos(args[2]);
                if (pos == null) { p.sendMessage(Lang.get(lang, "invalid_pos")); return; }
                // The target is read from the end so the text between can hold spaces. Example:
                // ["text","set","tr","Hello","world","Steve"] gives startIdx=5 and text "Hello
                // world".
                TargetResult tr = extractTargetFromEnd(args, 3, "@a");
                // The & codes are turned into Minecraft § formatting codes before storing, and the
                // confirmation echoes the converted text.
                String text = String.join(" ", Arrays.copyOfRange(args, 3, tr.startIdx))
                        .replaceAll("&([0-9a-fk-orA-FK-OR])", "§$1");
                // This catches input where the only token after the position was taken as the
                // target, such as ["text","set","tr","Steve"].
                if (text.isBlank()) { sendHelp(p, lang); return; }
                for (Player t : tr.players) {
                    plugin.getOrCreateState(t.getUniqueId()).texts.put(pos, text);
                    plugin.pushPlayer(t.getUniqueId()); // ← sincroniza con cliente
                }
                p.sendMessage(Lang.get(lang, "text_set", pos, text) + targetSuffix(tr));
            }

            case "clear" -> {
                // args[2] is "all" or a position, so the target begins at args[3].
                if (args.length < 3) { sendHelp(p, lang); return; }
                String posOrAll = args[2];
                // Team targets work here through parseTarget, for example
                // ["text","clear","tl","team","Red"].
                TargetResult tr = parseTarget(args, 3, "@a");
                for (Player t : tr.players) {
                    Playerhudstate s = plugin.getOrCreateState(t.getUniqueId());
                    // Clearing also drops each position's stored text scale, so the two maps stay
                    // matched.
                    if (posOrAll.equalsIgnoreCase("all")) {
                        s.texts.clear(); s.textScales.clear();
                    } else {
                        String pos = parsePos(posOrAll);
                        // An unknown position clears nothing but still pushes state and confirms
                        // with the raw token.
                        if (pos != null) { s.texts.remove(pos); s.textScales.remove(pos); }
                    }
                    plugin.pushPlayer(t.getUniqueId()); // ← sincroniza con cliente
                }
                // The message echoes the raw token, not the normalized position name.
                String msg = posOrAll.equalsIgnoreCase("all")
                        ? Lang.get(lang, "text_all_cleared")
                        : Lang.get(lang, "text_cleared", posOrAll);
                p.sendMessage(msg + targetSuffix(tr));
            }
            default -> sendHelp(p, lang);
        }
    }

    // ==========================================================
    //  RESET
    // ==========================================================
    private void handleReset(Player p, Lang.Language lang, String[] args) {
        // Reset takes no subcommand, so the target starts at args[1]; with no target it resets
        // every online player.
        TargetResult tr = parseTarget(args, 1, "@a");
        for (Player t : tr.players) {
            plugin.getOrCreateState(t.getUniqueId()).resetToDefaults();
            plugin.pushPlayer(t.getUniqueId()); // ← sincroniza con cliente
        }
        String msg = (tr.label.equals("todos") || tr.label.equals("all"))
                ? Lang.get(lang, "hud_reset")
                : Lang.get(lang, "hud_reset_who", tr.label);
        p.sendMessage(msg);
    }

    // ==========================================================
    //  LANG
    // ==========================================================
    private void handleLang(Player p, Lang.Language lang, String[] args) {
        // A language change affects only the sender's own preference, with no target.
        if (args.length < 2) { sendHelp(p, lang); return; }
        switch (args[1].toLowerCase()) {
            // The confirmation uses the language captured before the change, because lang is not
            // re-read after setLang.
            case "es" -> { plugin.setLang(p.getUniqueId(), Lang.Language.ES); p.sendMessage(Lang.get(lang, "lang_changed_es")); }
            case "en" -> { plugin.setLang(p.getUniqueId(), Lang.Language.EN); p.sendMessage(Lang.get(lang, "lang_changed_en")); }
            default   -> p.sendMessage(Lang.get(lang, "lang_invalid"));
        }
    }

    /**
     * Help is two localized entries, header and body, sent as separate chat messages.
     */
    private void sendHelp(Player p, Lang.Language lang) {
        p.sendMessage(Lang.get(lang, "help_header"));
        p.sendMessage(Lang.get(lang, "help_body"));
    }

    // ==========================================================
    //  TAB COMPLETE (completo para todos los subcomandos)
    // ==========================================================
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Non-ops get no suggestions, which matches the op check in onCommand.
        if (!(sender instanceof Player p) || !p.isOp()) return Collections.emptyList();
        // Bukkit includes the word being typed as the last element, possibly empty, so args.length
        // is the 1-based position of the cursor.
        String typing = args[args.length - 1].toLowerCase();

        // The first word suggests subcommands, filtered by the typed prefix.
        if (args.length == 1) return filter(Arrays.asList("show","hide","kills","timer","text","reset","lang"), typing);

        // Jugadores conectados y equipos
        List<String> playerOpts = playerList();
        // Player names and team names are fetched on each call, so the suggestions follow who is
        // online and which teams exist.
        List<String> teamOpts   = teamList();

        // At position 2, reset suggests targets directly because reset takes no subcommand.
        if (args.length == 2) return switch (args[0].toLowerCase()) {
            case "show"  -> filter(ELEMENTS_SHOW, typing);
            case "hide"  -> filter(ELEMENTS_HIDE, typing);
            case "kills" -> filter(Arrays.asList("set","add","reset","get"), typing);
            case "timer" -> filter(Arrays.asList("start","pause","resume","reset","status"), typing);
            case "text"  -> filter(Arrays.asList("set","clear"), typing);
            case "lang"  -> filter(Arrays.asList("es","en"), typing);
            case "reset" -> filter(withTeam(playerOpts), typing);
            default      -> Collections.emptyList();
        };

        // Position 3 depends on both the subcommand and its action: a number for kills set/add,
        // seconds for timer start, otherwise a target.
        if (args.length == 3) return switch (args[0].toLowerCase()) {
            case "show"  -> filter(POSITIONS, typing);
            case "hide"  -> filter(withTeam(playerOpts), typing);
            case "kills" -> {
                // Amounts are offered for set and add. Reset and get take a target here instead.
                if (args[1].equalsIgnoreCase("set") || args[1].equalsIgnoreCase("add"))
                    yield filter(Arrays.asList("1","5","10","20"), typing);
                yield filter(withTeam(playerOpts), typing);
            }
            case "timer" -> args[1].equalsIgnoreCase("start")
                    ? filter(TIMER_PRESETS, typing) : filter(withTeam(playerOpts), typing);
            case "text"  -> {
                List<String> opts = new ArrayList<>(POSITIONS);
                if (args[1].equalsIgnoreCase("clear")) opts.add("all");
                yield filter(opts, typing);
            }
            // After "reset team", team names are offered.
            case "reset" -> args[1].equalsIgnoreCase("team")
                    ? filter(teamOpts, typing) : Collections.emptyList();

            default -> Collections.emptyList();
        };

        // Each branch tracks where a "team" keyword can appear for that command's layout, so team
        // names follow it one word later.
        if (args.length == 4) return switch (args[0].toLowerCase()) {
            case "show"  -> filter(SCALES, typing);
            // For hide, args[2] is the target slot, so "team" there brings team names.
            case "hide"  -> args[2].equalsIgnoreCase("team")
                    ? filter(teamOpts, typing) : Collections.emptyList();
            case "kills" -> {
                if (args[1].equalsIgnoreCase("set") || args[1].equalsIgnoreCase("add"))
                    yield filter(withTeam(playerOpts), typing);
                yield args[2].equalsIgnoreCase("team")
                        ? filter(teamOpts, typing) : Collections.emptyList();
            }
            case "timer" -> args[1].equalsIgnoreCase("start")
                    ? filter(POSITIONS, typing)
                    : (args[2].equalsIgnoreCase("team") ? filter(teamOpts, typing) : Collections.emptyList());
            case "text"  -> {
                if (args[1].equalsIgnoreCase("clear"))
                    yield filter(withTeam(playerOpts), typing);
                yield Collections.emptyList();
            }
            default -> Collections.emptyList();
        };

        // Position 5 covers the show target after position and scale, and the timer scale after
        // its position.
        if (args.length == 5) return switch (args[0].toLowerCase()) {
            case "show"  -> filter(withTeam(playerOpts), typing);
            case "kills" -> {
                if (!args[1].equalsIgnoreCase("set") && !args[1].equalsIgnoreCase("add"))
                    yield Collections.emptyList();
                // For kills set/add, the target slot is args[3], so "team" there leads to team
                // names.
                yield args[3].equalsIgnoreCase("team")
                        ? filter(teamOpts, typing) : Collections.emptyList();
            }
            case "timer" -> args[1].equalsIgnoreCase("start") ? filter(SCALES, typing)
                    : (args[2].equalsIgnoreCase("team") ? filter(teamOpts, typing) : Collections.emptyList());

            case "text"  -> args[1].equalsIgnoreCase("clear") && args[3].equalsIgnoreCase("team")
                    ? filter(teamOpts, typing) : Collections.emptyList();
            default      -> Collections.emptyList();
        };

        // Show's target was at args[4], so team names are offered after "team" there.
        if (args.length == 6) return switch (args[0].toLowerCase()) {
            case "show"  -> args[4].equalsIgnoreCase("team")
                    ? filter(teamOpts, typing) : Collections.emptyList();
            case "timer" -> args[1].equalsIgnoreCase("start")
                    ? filter(withTeam(playerOpts), typing) : Collections.emptyList();
            default      -> Collections.emptyList();
        };

        // Only timer start reaches seven words, after seconds, position, scale and a one-word
        // label.
        if (args.length == 7) {
            if (args[0].equalsIgnoreCase("timer") && args[1].equalsIgnoreCase("start")
                    && args[5].equalsIgnoreCase("team"))
                return filter(teamOpts, typing);
        }

        return Collections.emptyList();
    }

    // ==========================================================
    //  PARSE TARGET: resuelve el argumento de destino como "jugador/@a/team <nombre>"
    // ==========================================================
    private static class TargetResult {
        /**
         * Players the command will act on; may be empty when nothing matched.
         */
        final List<Player> players;
        final String label;
        /**
         * Index of the first target token. Callers treat the tokens between their own start and
         * this index as free text.
         */
        final int startIdx;

        TargetResult(List<Player> players, String label, int startIdx) {
            this.players = players; this.label = label; this.startIdx = startIdx;
        }
    }

    /**
     * Reads the target at a fixed index, unlike extractTargetFromEnd, which reads from the end.
     */
    private TargetResult parseTarget(String[] args, int startIdx, String defaultTarget) {
        // With no tokens left, the default is resolved and startIdx equals args.length.
        if (startIdx >= args.length) return resolveTargetString(defaultTarget, startIdx);
        String token = args[startIdx];
        // "team" needs a following name; a trailing lone "team" falls through and is looked up as
        // a player name.
        if (token.equalsIgnoreCase("team") && startIdx + 1 < args.length) {
            String teamName = args[startIdx + 1];
            List<Player> players = resolveTeam(teamName);
            return new TargetResult(players, "equipo " + teamName, startIdx);
        }
        // Any tokens after the target are ignored.
        return resolveTargetString(token, startIdx);
    }

    /**
     * Finds a target at the end of free text. With no target there, the default is used and
     * startIdx=args.length, so the whole tail is text.
     */
    private TargetResult extractTargetFromEnd(String[] args, int textStart, String defaultTarget) {
        // Needs two tokens from textStart on, so "team <name>" is only taken when both fit after
        // where the text begins.
        if (args.length >= textStart + 2) {
            String secondLast = args[args.length - 2];
            String last       = args[args.length - 1];
            // A team that does not exist still matches here, leaving an empty player list and a
            // label with that name.
            if (secondLast.equalsIgnoreCase("team")) {
                List<Player> players = resolveTeam(last);
                return new TargetResult(players, "equipo " + last, args.length - 2);
            }
        }
        // Only @a or an exact online name is taken from the end; a word in the text that only
        // partly matches a name stays part of the text.
        if (args.length > textStart) {
            String last = args[args.length - 1];
            if (last.equals("@a")) return new TargetResult(new ArrayList<>(Bukkit.getOnlinePlayers()), "todos", args.length - 1);
            // Exact match keeps ordinary last words of a message from being read as a target
            // unless they equal a full online name.
            Player exact = Bukkit.getPlayerExact(last);
            if (exact != null) return new TargetResult(Collections.singletonList(exact), exact.getName(), args.length - 1);
        }
        // The default is resolved with idx=args.length so callers copy every remaining token as
        // text.
        return resolveTargetString(defaultTarget, args.length);
    }

    private TargetResult resolveTargetString(String target, int idx) {
        if (target.equals("@a"))
            return new TargetResult(new ArrayList<>(Bukkit.getOnlinePlayers()), "todos", idx);
        Player exact = Bukkit.getPlayerExact(target);
        if (exact != null) return new TargetResult(Collections.singletonList(exact), exact.getName(), idx);
        // Bukkit.getPlayer matches a name prefix, so "Ste" can resolve to an online "Steve".
        Player partial = Bukkit.getPlayer(target);
        if (partial != null) return new TargetResult(Collections.singletonList(partial), partial.getName(), idx);
        // No match gives an empty list, not null, so the callers' loops simply do nothing.
        return new TargetResult(Collections.emptyList(), target, idx);
    }

    /**
     * Looks the team up on the main scoreboard, case as given.
     */
    private List<Player> resolveTeam(String teamName) {
        Team team = Bukkit.getScoreboardManager()
                .getMainScoreboard().getTeam(teamName);
        // An unknown team becomes an empty list, not an error.
        if (team == null) return Collections.emptyList();
        List<Player> result = new ArrayList<>();
        // Team entries are plain strings. Only those matching an online player by exact name are
        // kept.
        for (String entry : team.getEntries()) {
            Player pl = Bukkit.getPlayerExact(entry);
            if (pl != null && pl.isOnline()) result.add(pl);
        }
        return result;
    }

    private List<String> playerList() {
        List<String> list = new ArrayList<>();
        list.add("@a");
        Bukkit.getOnlinePlayers().forEach(pl -> list.add(pl.getName()));
        return list;
    }

    /**
     * Team names come from the main scoreboard, the same one resolveTeam reads.
     */
    private List<String> teamList() {
        return Bukkit.getScoreboardManager().getMainScoreboard().getTeams()
                .stream().map(Team::getName).collect(Collectors.toList());
    }

    /**
     * "team" is put first so the keyword is offered next to player names; a new list is built, so
     * the input list is not changed.
     */
    private List<String> withTeam(List<String> base) {
        List<String> r = new ArrayList<>(); r.add("team"); r.addAll(base); return r;
    }

    private String targetSuffix(TargetResult tr) {
        if (tr.label.equals("todos") || tr.label.equals("all")) return " §8→ §7todos";
        return " §8→ §e" + tr.label;
    }

    // ==========================================================
    //  HELPERS
    // ==========================================================
    static String parsePos(String raw) {
        // A null position gives null, so callers can pass an optional argument straight in.
        if (raw == null) return null;
        // Lower-casing and turning hyphens into underscores makes "Top-Right" and "TR" both map to
        // TOP_RIGHT.
        return switch (raw.toLowerCase().replace("-", "_")) {
            case "top_left",    "tl"                             -> "TOP_LEFT";
            case "top_center",  "tc"                            -> "TOP_CENTER";
            case "top_right",   "tr"                           -> "TOP_RIGHT";
            case "mid_left",    "ml",   "cl"                    -> "MID_LEFT";
            // Center aliases also accept "cc", "center" and "centre".
            case "mid_center",  "mc",   "cc", "center", "centre"-> "MID_CENTER";
            case "mid_right",   "mr",   "cr"                   -> "MID_RIGHT";
            case "bottom_left", "bl"                            -> "BOTTOM_LEFT";
            case "bottom_center","bc"                          -> "BOTTOM_CENTER";
            case "bottom_right","br"                          -> "BOTTOM_RIGHT";
            default -> null;
        };
    }

    /**
     * Returns a scale from 0.1 to 5.0, or -1 as "not a scale". Callers test for a value above 0 to
     * decide whether to move past the token.
     */
    static float parseScaleRaw(String v) {
        // A token that names a position is never counted as a scale.
        if (v == null || parsePos(v) != null) return -1f;
        try {
            // A decimal comma is allowed, so "1,5" gives 1.5.
            float f = Float.parseFloat(v.replace(",", "."));
            // Out-of-range values give -1: "0.05" and "10" are rejected. NaN fails both
            // comparisons and is rejected as well.
            return (f >= 0.1f && f <= 5.0f) ? f : -1f;
        } catch (NumberFormatException e) { return -1f; }
    }

    /**
     * Gives def when the index is past the end or the token is not a valid scale.
     */
    static float parseScale(String[] args, int idx, float def) {
        if (idx >= args.length) return def;
        float v = parseScaleRaw(args[idx]);
        return v < 0 ? def : v;
    }

    /**
     * The prefix is expected already lower-cased, since only the list items are lower-cased before
     * comparing.
     */
    static List<String> filter(List<String> list, String prefix) {
        // An empty prefix returns the same list instance, not a copy.
        if (prefix.isEmpty()) return list;
        return list.stream().filter(s -> s.toLowerCase().startsWith(prefix)).collect(Collectors.toList());
    }

    /**
     * Formats seconds as minutes:seconds; 125 gives "02:05" and 3600 gives "60:00" with no hour
     * part.
     */
    private static String fmtTime(int s) { return String.format("%02d:%02d", s / 60, s % 60); }

    /**
     * Unknown names, including "all", change nothing, so callers handle "all" themselves.
     */
    static void setShow(Playerhudstate s, String el, boolean v) {
        switch (el) {
            case "players" -> s.showPlayers = v;
            case "kills"   -> s.showKills   = v;
            case "coords"  -> s.showCoords  = v;
            case "team"    -> s.showTeam    = v;
            case "timer"   -> s.showTimer   = v;
        }
    }

    /**
     * Positions are stored as the upper-case names from parsePos.
     */
    static void setPos(Playerhudstate s, String el, String pos) {
        switch (el) {
            case "players" -> s.posPlayers = pos;
            case "kills"   -> s.posKills   = pos;
            case "coords"  -> s.posCoords  = pos;
            case "team"    -> s.posTeam    = pos;
            case "timer"   -> s.posTimer   = pos;
        }
    }

    /**
     * Same element names as setShow; an unknown name leaves every scale as it was.
     */
    static void setScale(Playerhudstate s, String el, float sc) {
        switch (el) {
            case "players" -> s.scalePlayers = sc;
            case "kills"   -> s.scaleKills   = sc;
            case "coords"  -> s.scaleCoords  = sc;
            case "team"    -> s.scaleTeam    = sc;
            case "timer"   -> s.scaleTimer   = sc;
        }
    }

    /**
     * An unknown element reads as scale 1.0.
     */
    static float getScale(Playerhudstate s, String el) {
        return switch (el) {
            case "players" -> s.scalePlayers;
            case "kills"   -> s.scaleKills;
            case "coords"  -> s.scaleCoords;
            case "team"    -> s.scaleTeam;
            case "timer"   -> s.scaleTimer;
            default        -> 1.0f;
        };
    }
    /**
     * Routes a space-separated payload to the same handlers as onCommand, and replies go to the
     * sending player.
     */
    public void handleFromNetwork(Player sender, String payload) {
        // Blank payloads are dropped before splitting, so args[0] always exists below.
        if (payload == null || payload.isBlank()) return;
        // Args del payload, repartidos a los mismos sub-handlers que el comando
        String[] args = payload.trim().split(" +");
        // The reply language is the sender's stored preference, as in onCommand.
        Lang.Language lang = plugin.getLang(sender.getUniqueId());
        // "lang" is not routed, and unknown first words are ignored without sending help.
        switch (args[0].toLowerCase()) {
            case "show"  -> handleShow(sender, lang, args);
            case "hide"  -> handleHide(sender, lang, args);
            case "kills" -> handleKills(sender, lang, args);
            case "timer" -> handleTimer(sender, lang, args);
            case "text"  -> handleText(sender, lang, args);
            case "reset" -> handleReset(sender, lang, args);
        }
    }
    // ==========================================================
    //  SYNC HELPER
    // ==========================================================
    private void syncPlayers(List<Player> players) {
        // Timer changes use sendSyncTo for each target rather than the per-player pushPlayer used
        // elsewhere.
        for (Player t : players) {
            plugin.sendSyncTo(t);
        }
    }
}
