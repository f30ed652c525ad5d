// Stand-in for the Bukkit API (not the real library): the player who died; getKiller on it
// names the player who killed them, if any.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;

public class PlayerDeathEvent {
    private final Player entity;

    public PlayerDeathEvent(Player entity) { this.entity = entity; }

    public Player getEntity() { return entity; }
}
