/*
 * Holds one player's HUD settings (whether each of five elements is shown, its screen position and
 * its scale), a kill count, a countdown timer and two free-form text maps, and turns them into a
 * JSON string by hand. The timer is driven from outside: startTimer arms it, tickTimer is called
 * once per step and counts down to a finished state, stopTimer pauses it and resetTimer clears it.
 * resetToDefaults puts every field back to its initial value, and toJson uses fmt and escape to
 * keep the output parseable.
 */
package org.talmevan.quickHudPL;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Playerhudstate {

    /**
     * Null only for objects made by the no-argument constructor, such as the global timer state
     * and save snapshots.
     */
    public final UUID uuid;

    public boolean showPlayers = true;
    public boolean showKills = true;
    public boolean showTimer = true;
    public boolean showCoords = true;
    public boolean showTeam = true;

    /**
     * Positions are stored as plain strings and written to JSON unescaped, so they are expected to
     * be simple identifiers like the defaults shown here.
     */
    public String posPlayers = "TOP_RIGHT";
    public String posKills = "TOP_RIGHT";
    public String posTimer = "TOP_RIGHT";
    public String posCoords = "TOP_LEFT";
    public String posTeam = "BOTTOM_LEFT";

    public float scalePlayers = 1.0f;
    public float scaleKills = 1.0f;
    public float scaleTimer = 1.0f;
    public float scaleCoords = 1.0f;
    public float scaleTeam = 1.0f;

    public int kills = 0;

    public int timerSeconds = 0;
    public boolean timerRunning = false;
    public boolean timerFinished = false;
    public String timerLabel = "";

    /**
     * Keys are written into the JSON as they are, while values pass through escape; textScales
     * values go through fmt.
     */
    public Map<String, String> texts = new HashMap<>();
    public Map<String, Float> textScales = new HashMap<>();

    public Playerhudstate(UUID uuid) { this.uuid = uuid; }

    /** Constructor sin UUID para el estado global del temporizador y snapshots */
    public Playerhudstate() { this.uuid = null; }

    /**
     * Returns true whenever the timer state changed, so the caller knows to sync. It returns false
     * if the timer is paused or already finished. For example, after startTimer(2) the first two
     * ticks give 1 and then 0, and the third tick marks the timer finished; all three return true,
     * and every later tick returns false.
     */
    public boolean tickTimer() {
        if (!timerRunning || timerFinished) return false;
        if (timerSeconds <= 0) {
            timerRunning = false;
            timerFinished = true;
        } else {
            timerSeconds--;
        }
        return true;
    }

    /**
     * A zero or negative value makes the very next tick mark the timer finished.
     */
    public void startTimer(int seconds) {
        this.timerSeconds = seconds;
        this.timerRunning = true;
        this.timerFinished = false;
    }

    /**
     * Pausing keeps the remaining seconds, and /hud timer resume counts on from them.
     */
    public void stopTimer() { this.timerRunning = false; }

    /**
     * The label is left alone here; resetToDefaults clears it separately.
     */
    public void resetTimer() {
        this.timerSeconds = 0;
        this.timerRunning = false;
        this.timerFinished = false;
    }

    /**
     * These values must match the field initializers above, so that a reset player looks like a
     * new one.
     */
    public void resetToDefaults() {
        showPlayers = true;
        showKills   = true;
        showTimer   = true;
        showCoords  = true;
        showTeam    = true;
        posPlayers = "TOP_RIGHT";
        posKills   = "TOP_RIGHT";
        posTimer   = "TOP_RIGHT";
        posCoords  = "TOP_LEFT";
        posTeam    = "BOTTOM_LEFT";
        scalePlayers = 1.0f;
        scaleKills   = 1.0f;
        scaleTimer   = 1.0f;
        scaleCoords  = 1.0f;
        scaleTeam    = 1.0f;
        kills = 0;
        resetTimer();
        timerLabel = "";
        texts.clear();
        textScales.clear();
    }

    /**
     * Fields are written in a fixed order. Booleans and ints are appended bare, and strings are
     * quoted.
     */
    public String toJson() {
        StringBuilder sb = new StringBuilder("{");
        sb.append("\"showPlayers\":").append(showPlayers).append(",");
        sb.append("\"showKills\":").append(showKills).append(",");
        sb.append("\"showTimer\":").append(showTimer).append(",");
        sb.append("\"showCoords\":").append(showCoords).append(",");
        sb.append("\"showTeam\":").append(showTeam).append(",");
        sb.append("\"posPlayers\":\"").append(posPlayers).append("\",");
        sb.append("\"posKills\":\"").append(posKills).append("\",");
        sb.append("\"posTimer\":\"").append(posTimer).append("\",");
        sb.append("\"posCoords\":\"").append(posCoords).append("\",");
        sb.append("\"posTeam\":\"").append(posTeam).append("\",");
        sb.append("\"scalePlayers\":").append(fmt(scalePlayers)).append(",");
        sb.append("\"scaleKills\":").append(fmt(scaleKills)).append(",");
        sb.append("\"scaleTimer\":").append(fmt(scaleTimer)).append(",");
        sb.append("\"scaleCoords\":").append(fmt(scaleCoords)).append(",");
        sb.append("\"scaleTeam\":").append(fmt(scaleTeam)).append(",");
        sb.append("\"kills\":").append(kills).append(",");
        sb.append("\"timerSeconds\":").append(timerSeconds).append(",");
        sb.append("\"timerRunning\":").append(timerRunning).append(",");
        sb.append("\"timerFinished\":").append(timerFinished).append(",");
        sb.append("\"timerLabel\":\"").append(escape(timerLabel)).append("\",");
        sb.append("\"texts\":{");
        boolean first = true;
        for (Map.Entry<String, String> e : texts.entrySet()) {
            if (!first) sb.append(",");
            sb.append("\"").append(e.getKey()).append("\":\"").append(escape(e.getValue())).append("\"");
            first = false;
        }
        sb.append("},\"textScales\":{");
        first = true;
        for (Map.Entry<String, Float> e : textScales.entrySet()) {
            if (!first) sb.append(",");
            sb.append("\"").append(e.getKey()).append("\":").append(fmt(e.getValue()));
            first = false;
        }
        sb.append("}}");
        return sb.toString();
    }

    /**
     * Always gives two decimals with a dot. In locales that format with a comma, "1,23" becomes
     * "1.23", and 1.234f turns into "1.23".
     */
    private static String fmt(float f) {
        return String.format("%.2f", f).replace(",", ".");
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslash added before each quote
     * is not doubled again. A null string becomes an empty one.
     */
    private static String escape(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
