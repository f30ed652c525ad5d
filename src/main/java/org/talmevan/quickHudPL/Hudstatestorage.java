package org.talmevan.quickHudPL;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Persistencia en JSON. Formato muy simple sin librería externa.
 * Estructura:
 *   {dataFolder}/
 *     players/{uuid}.json
 *     timer.json
 */
public class Hudstatestorage {

    private final Path dataDir;
    private final Path timerFile;
    private final Path playersDir;
    private final Logger log;

    public Hudstatestorage(File dataFolder, Logger log) {
        this.dataDir    = dataFolder.toPath();
        this.timerFile  = dataDir.resolve("timer.json");
        this.playersDir = dataDir.resolve("players");
        this.log        = log;
    }

    // ----------------------------------------------------------------
    // Timer global
    // ----------------------------------------------------------------

    /** Guarda el estado del timer de forma atómica (tmp → rename). */
    public void saveTimer(Playerhudstate s) {
        // The label is escaped so quotes and backslashes inside it cannot end the string early;
        // the other three fields are written bare because they are numbers and booleans.
        String json = "{"
            + "\"timerSeconds\":" + s.timerSeconds + ","
            + "\"timerRunning\":" + s.timerRunning  + ","
            + "\"timerFinished\":" + s.timerFinished + ","
            + "\"timerLabel\":\"" + escape(s.timerLabel) + "\""
            + "}";
        writeFile(timerFile, json);
    }

    public void loadTimer(Playerhudstate s) {
        if (!Files.exists(timerFile)) return;
        try {
            String json = Files.readString(timerFile, StandardCharsets.UTF_8).trim();
            // An empty file or a bare "{}" leaves every timer field as it was, rather than
            // resetting it to the parse defaults.
            if (json.isEmpty() || json.equals("{}")) return;
            Map<String, String> flat = flatParse(json);
            // A missing or non-numeric timerSeconds falls back to 0 through getInt, so a damaged
            // file yields a zero timer instead of an exception.
            s.timerSeconds  = getInt(flat, "timerSeconds", 0);
            s.timerFinished = getBool(flat, "timerFinished", false);
            s.timerLabel    = flat.getOrDefault("timerLabel", "");
            // timerRunning no se restaura desde el archivo
        } catch (IOException e) {
            log.warning("[QuickHud] No se pudo cargar timer.json: " + e.getMessage());
        }
    }

    // ----------------------------------------------------------------
    // Estado por jugador
    // ----------------------------------------------------------------

    /** Guarda datos de un jugador (sincrónico). */
    public void savePlayer(Playerhudstate s) {
        if (s.uuid == null) return;
        try {
            Files.createDirectories(playersDir);
            writeFile(playersDir.resolve(s.uuid + ".json"), s.toJson());
        } catch (IOException e) {
            log.warning("[QuickHud] No se pudo guardar estado de " + s.uuid + ": " + e.getMessage());
        }
    }

    /**
     * Guarda datos de un jugador de forma asíncrona y atómica.
     * Escribe a un archivo .tmp y luego hace un rename atómico al destino
     * para evitar corrupción si el servidor se cierra justo durante el guardado.
     */
    public void savePlayerAsync(Playerhudstate s, Plugin plugin) {
        if (s.uuid == null) return;
        String json = s.toJson();
        // The JSON and the uuid are captured on the calling thread, so the async task writes a
        // snapshot and never reads the live state object.
        UUID uuid = s.uuid;
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                Files.createDirectories(playersDir);
                Path dest = playersDir.resolve(uuid + ".json");
                // This temp name ends in ".tmp", which is the name loadPlayer looks for when
                // recovering; writeFile instead produces "{uuid}.json.tmp", which loadPlayer does
                // not check.
                Path temp = playersDir.resolve(uuid + ".tmp");
                Files.writeString(temp, json, StandardCharsets.UTF_8);
                // Rename atómico: protege contra corrupción si el servidor cierra a mitad
                Files.move(temp, dest,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Fallback: filesystems que no soportan move atómico
                try {
                    // Without an atomic move the temp file is left in place and the destination is
                    // written directly, so a crash here can leave a partial file.
                    Files.writeString(playersDir.resolve(uuid + ".json"), json, StandardCharsets.UTF_8);
                } catch (IOException ex) {
                    log.warning("[QuickHud] Error guardando jugador " + uuid + ": " + ex.getMessage());
                }
            } catch (IOException e) {
                log.warning("[QuickHud] Error guardando jugador " + uuid + ": " + e.getMessage());
            }
        });
    }

    /** Carga estado de un jugador. Retorna defaults si no existe el archivo o está vacío. */
    public Playerhudstate loadPlayer(UUID uuid) {
        Playerhudstate s = new Playerhudstate(uuid);
        Path file = playersDir.resolve(uuid + ".json");
        // Si el archivo final no existe pero hay un .tmp, recuperar de él
        if (!Files.exists(file)) {
            Path temp = playersDir.resolve(uuid + ".tmp");
            if (Files.exists(temp)) {
                // A leftover temp file is promoted only when the final file is missing; if both
                // exist the temp file is left untouched and the final file is read.
                try { Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING); }
                catch (IOException ignored) {}
            }
        }
        // When the move above failed or there was nothing to recover, the defaults from the
        // constructor are returned.
        if (!Files.exists(file)) return s;
        try {
            String json = Files.readString(file, StandardCharsets.UTF_8).trim();
            if (json.isEmpty() || json.equals("{}")) return s;
            // Fields absent from the file take the defaults coded in applyJson, not the values set
            // by the constructor.
            applyJson(s, json);
        } catch (IOException e) {
            log.warning("[QuickHud] No se pudo cargar jugador " + uuid + ": " + e.getMessage());
        }
        return s;
    }

    /** Carga todos los jugadores guardados. */
    public Map<UUID, Playerhudstate> loadAllPlayers() {
        Map<UUID, Playerhudstate> map = new HashMap<>();
        if (!Files.exists(playersDir)) return map;
        try (Stream<Path> files = Files.list(playersDir)) {
            // Only names ending in ".json" are considered, so temp files are skipped.
            files
                .filter(p -> p.toString().endsWith(".json"))
                .forEach(p -> {
                    try {
                        // For example "123e4567-e89b-12d3-a456-426614174000.json" becomes that
                        // UUID string; a name that is not a UUID throws and is skipped silently.
                        String name = p.getFileName().toString().replace(".json", "");
                        UUID uuid = UUID.fromString(name);
                        // Each entry goes back through loadPlayer, so a matching ".tmp" recovery
                        // rule applies per player here as well.
                        map.put(uuid, loadPlayer(uuid));
                    } catch (Exception ignored) {}
                });
        } catch (IOException e) {
            log.warning("[QuickHud] Error listando jugadores: " + e.getMessage());
        }
        return map;
    }

    public Path getPlayersDir() { return playersDir; }

    // ----------------------------------------------------------------
    // Helpers privados
    // ----------------------------------------------------------------

    /** Escritura atómica: escribe a .tmp y luego hace rename para evitar corrupción. */
    private void writeFile(Path path, String content) {
        try {
            Files.createDirectories(path.getParent());
            // Escribir primero a un archivo temporal
            Path temp = path.resolveSibling(path.getFileName() + ".tmp");
            Files.writeString(temp, content, StandardCharsets.UTF_8);
            // Rename atómico: garantiza que o el archivo queda completo o no cambia
            try {
                Files.move(temp, path,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Fallback para filesystems que no soportan move atómico
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            log.warning("[QuickHud] Error escribiendo " + path + ": " + e.getMessage());
        }
    }

    private static void applyJson(Playerhudstate s, String json) {
        Map<String, String> flat = flatParse(json);

        s.showPlayers = getBool(flat, "showPlayers", true);
        s.showKills   = getBool(flat, "showKills",   true);
        s.showTimer   = getBool(flat, "showTimer",   true);
        s.showCoords  = getBool(flat, "showCoords",  true);
        s.showTeam    = getBool(flat, "showTeam",    true);

        // Position strings are stored exactly as read, with no check against the valid set; only a
        // missing key gives the default.
        s.posPlayers  = flat.getOrDefault("posPlayers",  "TOP_RIGHT");
        s.posKills    = flat.getOrDefault("posKills",    "TOP_RIGHT");
        s.posTimer    = flat.getOrDefault("posTimer",    "TOP_RIGHT");
        s.posCoords   = flat.getOrDefault("posCoords",   "TOP_LEFT");
        s.posTeam     = flat.getOrDefault("posTeam",     "BOTTOM_LEFT");

        s.scalePlayers = getFloat(flat, "scalePlayers", 1.0f);
        s.scaleKills   = getFloat(flat, "scaleKills",   1.0f);
        s.scaleTimer   = getFloat(flat, "scaleTimer",   1.0f);
        s.scaleCoords  = getFloat(flat, "scaleCoords",  1.0f);
        s.scaleTeam    = getFloat(flat, "scaleTeam",    1.0f);
        s.kills        = getInt(flat,   "kills",        0);

        // Textos: buscar sub-objeto "texts"
        s.texts.clear();
        parseSubObject(json, "texts").forEach(s.texts::put);

        // textScales
        s.textScales.clear();
        parseSubObject(json, "textScales").forEach((k, v) -> {
            // An entry that does not parse as a float is dropped, and the other entries are kept.
            try { s.textScales.put(k, Float.parseFloat(v)); } catch (Exception ignored) {}
        });
    }

    /** Parser plano: maneja claves simples, ignora sub-objetos (se manejan por separado). */
    private static Map<String, String> flatParse(String json) {
        Map<String, String> map = new LinkedHashMap<>();
        // Eliminar sub-objetos antes del parse plano
        String flat = json.replaceAll("\"(texts|textScales)\"\\s*:\\s*\\{[^}]*\\}", "\"$1\":{}");
        // Group 3 holds a quoted value with escapes still in it, and group 4 holds a bare value up
        // to a comma, "}" or "]". A key that appears twice keeps its last value.
        Matcher m = Pattern.compile("\"([^\"]+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\]]+))").matcher(flat);
        while (m.find()) {
            String key = m.group(1);
            String val = m.group(3) != null
                ? m.group(3).replace("\\\"", "\"").replace("\\\\", "\\")
                : m.group(4).trim();
            map.put(key, val);
        }
        return map;
    }

    /** Extrae pares clave:valor de un sub-objeto JSON. */
    private static Map<String, String> parseSubObject(String json, String field) {
        Map<String, String> map = new LinkedHashMap<>();
        // Buscar el objeto del campo
        Matcher outer = Pattern.compile("\"" + field + "\"\\s*:\\s*\\{([^}]*)\\}").matcher(json);
        if (!outer.find()) return map;
        String inner = outer.group(1);
        // A quoted value runs to its closing quote and is unescaped as in flatParse; a bare value,
        // such as a textScales number, runs to the next comma.
        Matcher m = Pattern.compile("\"([^\"]+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,]+))").matcher(inner);
        while (m.find()) map.put(m.group(1), m.group(2) != null
                ? m.group(2).replace("\\\"", "\"").replace("\\\\", "\\") : m.group(3).trim());
        return map;
    }

    /**
     * Boolean.parseBoolean returns false for anything other than "true" in any case, so a
     * malformed value gives false rather than the default.
     */
    private static boolean getBool   (Map<String,String> m, String k, boolean def) { String v = m.get(k); return v == null ? def : Boolean.parseBoolean(v); }
    /**
     * A value that is present but not an int, such as "12.5", gives the default.
     */
    private static int     getInt    (Map<String,String> m, String k, int def)     { try { return Integer.parseInt(m.getOrDefault(k, String.valueOf(def))); } catch (Exception e) { return def; } }
    private static float   getFloat  (Map<String,String> m, String k, float def)   { try { return Float.parseFloat(m.getOrDefault(k, String.valueOf(def))); } catch (Exception e) { return def; } }

    private static String escape(String s) {
        // Backslashes must be doubled before quotes are escaped; the other order would double the
        // backslash added for each quote.
        return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
