// Stand-in for the Bukkit API (not the real library): an online player of the stand-in server.
// What the player is sent is printed with the player's name and kept for tests to read.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.Messenger;

public class Player implements CommandSender {
    private final String name;
    private final UUID uuid;
    private final boolean op;
    private final Messenger messenger;
    public boolean online = true;
    public Player killer;
    public final List<String> messages = new ArrayList<>();
    /** Each entry is the channel, a space and the message as UTF-8 text. */
    public final List<String> pluginMessages = new ArrayList<>();

    public Player(String name, boolean op, Messenger messenger) {
        this.name = name;
        this.op = op;
        this.messenger = messenger;
        // The UUID an offline-mode server gives this name.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public UUID getUniqueId() { return uuid; }

    public String getName() { return name; }

    public boolean isOp() { return op; }

    public boolean isOnline() { return online; }

    public Player getKiller() { return killer; }

    @Override
    public void sendMessage(String message) {
        System.out.println("[" + name + "] " + message);
        messages.add(message);
    }

    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!messenger.isOutgoingChannelRegistered(source, channel))
            throw new IllegalArgumentException("channel " + channel + " is not registered for outgoing messages");
        String text = channel + " " + new String(message, StandardCharsets.UTF_8);
        System.out.println("[" + name + "] " + text);
        pluginMessages.add(text);
    }
}
