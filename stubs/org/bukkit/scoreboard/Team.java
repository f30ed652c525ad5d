// Stand-in for the Bukkit API (not the real library): a team's name and its entries (player names).
package org.bukkit.scoreboard;

import java.util.LinkedHashSet;
import java.util.Set;

public class Team {
    private final String name;
    private final Set<String> entries = new LinkedHashSet<>();

    Team(String name) { this.name = name; }

    public String getName() { return name; }

    /**
     * This returns the live set, unlike Bukkit's copy.
     */
    public Set<String> getEntries() { return entries; }

    public void addEntry(String entry) { entries.add(entry); }
}
