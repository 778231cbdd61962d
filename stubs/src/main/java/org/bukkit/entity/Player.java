// Stand-in for the server API's Player: it has exactly the permissions its attachments set true.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

public final class Player extends OfflinePlayer implements CommandSender {
    private final List<PermissionAttachment> attachments = new ArrayList<>();

    public Player(Server server, String name) {
        super(server, name);
    }

    @Override
    public void sendMessage(Component message) {
        this.server.print(this.getName() + "> " + Server.plain(message));
    }

    @Override
    public boolean hasPermission(String permission) {
        return this.attachments.stream().anyMatch(attachment -> attachment.getPermissions().getOrDefault(permission, false));
    }

    /**
     * The plugin argument is ignored; Bukkit rejects a null or disabled plugin.
     */
    public PermissionAttachment addAttachment(Plugin plugin) {
        PermissionAttachment attachment = new PermissionAttachment();
        this.attachments.add(attachment);
        return attachment;
    }

    public void removeAttachment(PermissionAttachment attachment) {
        // An attachment the player does not hold is silently ignored, whereas Bukkit throws
        // IllegalArgumentException.
        this.attachments.remove(attachment);
    }

    public void recalculatePermissions() {
        // hasPermission reads the attachments directly, so there is nothing to cache.
    }

    public void playerListName(Component name) {
        this.server.print(this.getName() + " (Tabliste): " + Server.plain(name));
    }
}
