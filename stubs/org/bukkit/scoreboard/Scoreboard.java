// Stand-in for the Bukkit API (not the real library): teams by name.
package org.bukkit.scoreboard;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, Team> teams = new LinkedHashMap<>();

    public Team getTeam(String name) { return teams.get(name); }

    public Collection<Team> getTeams() { return teams.values(); }

    public Team registerNewTeam(String name) {
        Team team = new Team(name);
        // A same-named team is replaced here, while Bukkit throws.
        teams.put(name, team);
        return team;
    }
}
