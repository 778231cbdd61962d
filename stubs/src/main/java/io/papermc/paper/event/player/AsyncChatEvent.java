// Stand-in for Paper's AsyncChatEvent; the stand-in server fires it on the console thread.
package io.papermc.paper.event.player;

import io.papermc.paper.chat.ChatRenderer;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

public final class AsyncChatEvent extends PlayerEvent {
    /**
     * Final with no setter here; Paper's event lets a listener replace the message through
     * message(Component).
     */
    private final Component message;
    private ChatRenderer renderer = (source, sourceDisplayName, message, viewer) ->
            Component.text("<").append(sourceDisplayName).append(Component.text("> ")).append(message);

    public AsyncChatEvent(Player player, Component message) {
        super(player);
        this.message = message;
    }

    public Component message() {
        return this.message;
    }

    public ChatRenderer renderer() {
        return this.renderer;
    }

    public void renderer(ChatRenderer renderer) {
        this.renderer = renderer;
    }
}
