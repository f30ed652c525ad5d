// Stand-in for the Bukkit API (not the real library): the plugin channels registered by a
// plug-in, and delivery of a client's message to the listeners of its channel.
package org.bukkit.plugin.messaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class Messenger {
    private final Map<Plugin, Set<String>> outgoing = new HashMap<>();
    private final Map<String, Map<Plugin, PluginMessageListener>> incoming = new HashMap<>();

    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.computeIfAbsent(plugin, p -> new HashSet<>()).add(channel);
    }

    public void unregisterOutgoingPluginChannel(Plugin plugin) { outgoing.remove(plugin); }

    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        return outgoing.getOrDefault(plugin, Set.of()).contains(channel);
    }

    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        // A second listener for the same plug-in and channel replaces the first, while Bukkit
        // keeps both.
        incoming.computeIfAbsent(channel, c -> new HashMap<>()).put(plugin, listener);
    }

    public void unregisterIncomingPluginChannel(Plugin plugin, String channel) {
        Map<Plugin, PluginMessageListener> listeners = incoming.get(channel);
        if (listeners != null) listeners.remove(plugin);
    }

    /** A message from the player's client; nobody gets it on a channel that no listener registered. */
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        List<PluginMessageListener> listeners = new ArrayList<>(incoming.getOrDefault(channel, Map.of()).values());
        for (PluginMessageListener l : listeners) l.onPluginMessageReceived(channel, source, message);
    }
}
