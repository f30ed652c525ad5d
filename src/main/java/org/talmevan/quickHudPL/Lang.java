/*
 * Holds two static key-to-message tables, one Spanish and one English, both filled once by the
 * static initializer and afterwards only read. get picks a table by language, looks the key up and
 * formats the message only when arguments are passed. Each key is stored in both tables, so a
 * caller sees the same set of messages whichever language it asks for. Messages embed § formatting
 * codes and String.format placeholders, and callers must pass arguments in placeholder order.
 */
package org.talmevan.quickHudPL;

import java.util.HashMap;
import java.util.Map;

/**
 * Translations for QuickHud v2.
 * Messages are formatted with String.format when arguments are given.
 */
public class Lang {

    /**
     * get treats EN as English and every other value, null included, as Spanish.
     */
    public enum Language { ES, EN }

    /**
     * Written only in the static block below; a key present in just one table would show the
     * missing-key marker for the other language only.
     */
    private static final Map<String, String> ES = new HashMap<>();
    private static final Map<String, String> EN = new HashMap<>();

    static {
        // ── General ──────────────────────────────────────────────────
        ES.put("only_players",    "§cSolo jugadores pueden usar este comando.");
        EN.put("only_players",    "§cOnly players can use this command.");

        ES.put("no_permission",   "§cNo tenés permiso para usar esto.");
        EN.put("no_permission",   "§cYou don't have permission to do that.");

        ES.put("invalid_number",  "§cNúmero inválido. Usá un entero.");
        EN.put("invalid_number",  "§cInvalid number. Use a whole number.");

        // The %s is filled by the first argument given to get, for example get(EN,
        // "player_not_found", "p1") gives "§cPlayer §ep1 §cnot found.".
        ES.put("player_not_found","§cJugador §e%s §cno encontrado.");
        EN.put("player_not_found","§cPlayer §e%s §cnot found.");

        // Has no placeholders, so get returns it unchanged.
        ES.put("all_players",     "todos");
        EN.put("all_players",     "all");

        // The listed positions are shown in lowercase while stored defaults such as "TOP_RIGHT"
        // are uppercase; Hudcommand.parsePos matches input case-insensitively.
        ES.put("invalid_pos",     "§cPosición inválida. Opciones:\n§e  top_left    top_center    top_right\n§e  mid_left    mid_center    mid_right\n§e  bottom_left bottom_center bottom_right");
        EN.put("invalid_pos",     "§cInvalid position. Options:\n§e  top_left    top_center    top_right\n§e  mid_left    mid_center    mid_right\n§e  bottom_left bottom_center bottom_right");

        // ── HUD show/hide ─────────────────────────────────────────────
        ES.put("shown_all",      "§aHUD completo activado §7(pos: §e%s§7, escala: §e%.1f§7).");
        // Takes a string then a floating-point value; passing an Integer for %.1f makes
        // String.format throw, and get then returns this template with its placeholders still in
        // it.
        EN.put("shown_all",      "§aFull HUD enabled §7(pos: §e%s§7, scale: §e%.1f§7).");

        ES.put("hidden_all",     "§7HUD completamente oculto.");
        EN.put("hidden_all",     "§7Full HUD hidden.");

        ES.put("element_shown",  "§a%s §7activado §8→ §epos: %s §8| §eescala: %.1f");
        EN.put("element_shown",  "§a%s §7enabled §8→ §epos: %s §8| §escale: %.1f");

        ES.put("element_hidden", "§7%s ocultado.");
        EN.put("element_hidden", "§7%s hidden.");

        // ── Kills ─────────────────────────────────────────────────────
        ES.put("kills_set",      "§aKills de §e%s §aen §e%d§7.");
        EN.put("kills_set",      "§aKills of §e%s §aset to §e%d§7.");

        // Arguments go in the order count, name, total: get(EN, "kills_added", 2, "p1", 7) yields
        // "§a+2 kill(s) to §ep1 §7(total: §e7§7).".
        ES.put("kills_added",    "§a+%d kill(s) a §e%s §7(total: §e%d§7).");
        EN.put("kills_added",    "§a+%d kill(s) to §e%s §7(total: §e%d§7).");

        ES.put("kills_reset",    "§7Kills de §e%s §7reseteados.");
        EN.put("kills_reset",    "§7Kills of §e%s §7reset.");

        ES.put("kills_current",  "§7Kills de §e%s§7: §e%d");
        EN.put("kills_current",  "§7Kills of §e%s§7: §e%d");

        // ── Timer ─────────────────────────────────────────────────────
        ES.put("timer_started",   "§aTimer iniciado §7→ §epos: %s §8| §e%ds§7.");
        // %d needs an integral value, so 90 seconds renders as "90s".
        EN.put("timer_started",   "§aTimer started §7→ §epos: %s §8| §e%ds§7.");

        // The %s expects the caller to pass an already formatted time string rather than a raw
        // number.
        ES.put("timer_paused",   "§eTimer pausado en §f%s§e.");
        EN.put("timer_paused",   "§eTimer paused at §f%s§e.");

        ES.put("timer_resumed",  "§aTimer reanudado: §f%s §7restante.");
        EN.put("timer_resumed",  "§aTimer resumed: §f%s §7remaining.");

        ES.put("timer_reset",    "§7Timer reseteado.");
        EN.put("timer_reset",    "§7Timer reset.");

        ES.put("timer_not_running", "§cEl timer no está corriendo.");
        EN.put("timer_not_running", "§cThe timer is not running.");

        ES.put("timer_nothing",  "§cNo hay timer pausado para reanudar.");
        EN.put("timer_nothing",  "§cNo paused timer to resume.");

        ES.put("timer_positive", "§cEl tiempo debe ser mayor a 0.");
        EN.put("timer_positive", "§cTime must be greater than 0.");

        ES.put("timer_status",   "§7Timer: §e%s §8| §7corriendo: %s §8| §7restante: §e%s");
        EN.put("timer_status",   "§7Timer: §e%s §8| §7running: %s §8| §7remaining: §e%s");

        // ── Text ──────────────────────────────────────────────────────
        ES.put("text_set",           "§aTexto en §e%s§7: §r%s");
        EN.put("text_set",           "§aText at §e%s§7: §r%s");

        ES.put("text_cleared",       "§7Texto en §e%s §7eliminado.");
        EN.put("text_cleared",       "§7Text at §e%s §7cleared.");

        ES.put("text_all_cleared",   "§7Todos los textos eliminados.");
        EN.put("text_all_cleared",   "§7All texts cleared.");

        // ── Reset ─────────────────────────────────────────────────────
        ES.put("hud_reset",     "§aHUD reseteado a valores por defecto.");
        EN.put("hud_reset",     "§aHUD reset to default values.");

        ES.put("hud_reset_who", "§aHUD de §e%s §areseteado a valores por defecto.");
        EN.put("hud_reset_who", "§aHUD of §e%s §areset to default values.");

        // ── Kill notification ─────────────────────────────────────────
        ES.put("kill_notify",    "§6+1 kill §8(total: §e%d§8)");
        // Identical in both tables because it carries only a number and no words to translate.
        EN.put("kill_notify",    "§6+1 kill §8(total: §e%d§8)");

        // ── Language ──────────────────────────────────────────────────
        ES.put("lang_changed_es","§aIdioma: §eEspañol§a.");
        // The key names the language being switched to, while the table chosen by get decides
        // which language the confirmation itself is written in.
        EN.put("lang_changed_es","§aLanguage: §eSpanish§a.");

        ES.put("lang_changed_en","§aIdioma: §eInglés§a.");
        EN.put("lang_changed_en","§aLanguage: §eEnglish§a.");

        ES.put("lang_invalid",   "§cOpciones: §ees§c, §een§c.");
        EN.put("lang_invalid",   "§cOptions: §ees§c, §een§c.");

        // ── Help ──────────────────────────────────────────────────────
        ES.put("help_header",
            "§6§l━━━ QuickHud v2 ━━━");
        EN.put("help_header",
            "§6§l━━━ QuickHud v2 ━━━");

        // The literal %timer% in this text is not a valid format specifier, so calling get with
        // arguments for this key fails inside String.format and returns the text unformatted;
        // without arguments it is returned as is.
        ES.put("help_body",
            "§e/hud show §fall §8[pos] [escala]            §7— mostrar todo (sin timer)\n" +
            "§e/hud show §f<elemento> <pos> §8[escala]      §7— players|kills|coords|team\n" +
            "§e/hud hide §fall§8|§f<elemento>               §7— ocultar\n" +
            "§e/hud kills set §f<n> §8[jugador|@a]\n" +
            "§e/hud kills add §f<n> §8[jugador|@a]\n" +
            "§e/hud kills reset §8[jugador|@a]\n" +
            "§e/hud kills get §8[jugador]\n" +
            "§e/hud timer start §f<seg> §8[pos] [escala] [texto]  §7— inicia y muestra\n" +
            "§e/hud timer pause §8| §eresume §8| §ereset §8| §estatus\n" +
            "§e/hud text set §f<pos> <texto>\n" +
            "§e/hud text clear §f<pos>§8|§fall\n" +
            "§e/hud reset §8[jugador|@a]                   §7— valores default\n" +
            "§e/hud lang §fes§8|§fen\n" +
            "§8Posiciones: top_left top_center top_right  mid_left mid_center mid_right  bottom_left bottom_center bottom_right\n" +
            "§8%timer% = placeholder del tiempo en textos");

        EN.put("help_body",
            "§e/hud show §fall §8[pos] [scale]             §7— show all (no timer)\n" +
            "§e/hud show §f<element> <pos> §8[scale]        §7— players|kills|coords|team\n" +
            "§e/hud hide §fall§8|§f<element>                §7— hide\n" +
            "§e/hud kills set §f<n> §8[player|@a]\n" +
            "§e/hud kills add §f<n> §8[player|@a]\n" +
            "§e/hud kills reset §8[player|@a]\n" +
            "§e/hud kills get §8[player]\n" +
            "§e/hud timer start §f<sec> §8[pos] [scale] [text]  §7— starts and shows\n" +
            "§e/hud timer pause §8| §eresume §8| §ereset §8| §estatus\n" +
            "§e/hud text set §f<pos> <text>\n" +
            "§e/hud text clear §f<pos>§8|§fall\n" +
            "§e/hud reset §8[player|@a]                    §7— default values\n" +
            "§e/hud lang §fes§8|§fen\n" +
            "§8Positions: top_left top_center top_right  mid_left mid_center mid_right  bottom_left bottom_center bottom_right\n" +
            "§8%timer% = time placeholder in texts");
    }

    /**
     * Returns the message for a key in the given language, or a red "[Missing: key]" marker for an
     * unknown key, applying String.format only when at least one argument is supplied.
     */
    public static String get(Language lang, String key, Object... args) {
        // Any value other than EN, including null, selects the Spanish table.
        Map<String, String> map = (lang == Language.EN) ? EN : ES;
        String msg = map.getOrDefault(key, "§c[Missing: " + key + "]");
        // With no arguments the template is returned raw, so placeholders such as %s stay visible
        // in the result.
        if (args.length > 0) {
            // Any formatting error, such as a wrong argument type or too few arguments, is
            // swallowed and the unformatted template is returned instead.
            try { return String.format(msg, args); } catch (Exception ignored) {}
        }
        return msg;
    }
}
