// Stand-in for the server API's OfflinePlayer: a name with its offline-mode id.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.entity.Player;

public class OfflinePlayer {
    protected final Server server;
    private final String name;

    public OfflinePlayer(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Always the offline-mode id derived from the name; a real online-mode server uses the
     * account's own id.
     */
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + this.name).getBytes(StandardCharsets.UTF_8));
    }

    public boolean hasPlayedBefore() {
        return this.server.hasPlayed(this.name);
    }

    public boolean isOnline() {
        return this.getPlayer() != null;
    }

    public Player getPlayer() {
        return this.server.getPlayerExact(this.name);
    }
}
