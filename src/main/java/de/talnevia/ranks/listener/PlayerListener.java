/*
 * Applies ranks to players: joining refreshes permissions and the tab-list name, quitting detaches
 * the player from RankService, and chat is formatted with the rank's prefix and suffix. onChat has
 * no annotation and runs only through the explicit registration in TalneviaRanksPlugin.
 */
package de.talnevia.ranks.listener;

import de.talnevia.ranks.TalneviaRanksPlugin;
import de.talnevia.ranks.model.Rank;

import io.papermc.paper.event.player.AsyncChatEvent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class PlayerListener implements Listener {
    private final TalneviaRanksPlugin plugin;

    public PlayerListener(TalneviaRanksPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        this.plugin.refreshPlayer(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        this.plugin.ranks().detach(event.getPlayer());
    }

    public void onChat(AsyncChatEvent event) {
        // The rank and format are read once per chat event and captured by the renderer, which can
        // run once for each viewer.
        Rank rank = this.plugin.ranks().getRank(event.getPlayer().getUniqueId());
        String format = this.plugin.getConfig().getString(
                "format.chat",
                "<prefix><name><suffix><dark_gray> » <white><message>"
        );

        // Name and message are inserted as components after rendering so their text is never parsed as markup.
        event.renderer((source, sourceDisplayName, message, viewer) ->
                this.plugin.render(format
                                .replace("<prefix>", rank.prefix())
                                .replace("<suffix>", rank.suffix()))
                        .replaceText(builder -> builder.matchLiteral("<name>").replacement(sourceDisplayName))
                        .replaceText(builder -> builder.matchLiteral("<message>").replacement(message))
        );
    }
}
