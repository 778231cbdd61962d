/*
 * Sets up the rank system when the plugin starts: it saves the default config, loads ranks through
 * RankService, wires the /rank command and the player listener, and refreshes every online player.
 * Other classes call back into it to refresh players, render and escape MiniMessage markup, and
 * send messages built from the config. Reloading reads the config file again, reloads ranks and
 * refreshes online players. On disable, each online player is detached from the service.
 */
package de.talnevia.ranks;

import de.talnevia.ranks.command.RankCommand;
import de.talnevia.ranks.listener.PlayerListener;
import de.talnevia.ranks.model.Rank;
import de.talnevia.ranks.service.RankService;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventPriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class TalneviaRanksPlugin extends JavaPlugin {
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    private RankService rankService;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        rankService = new RankService(this);

        // A failed load disables the plugin and returns early, so no command or listener is
        // registered; rankService is already set, so onDisable still detaches players.
        try {
            rankService.load();
        } catch (RuntimeException exception) {
            getLogger().severe("Rivulet Ranks konnte nicht geladen werden: " + exception.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        RankCommand rankCommand = new RankCommand(this);
        PluginCommand command = getCommand("rank");

        // getCommand returns null when plugin.yml does not declare the command, and throwing here
        // aborts enabling.
        if (command == null) {
            throw new IllegalStateException("Befehl 'rank' fehlt in plugin.yml.");
        }

        command.setExecutor(rankCommand);
        command.setTabCompleter(rankCommand);
        // This instance receives the annotated join and quit handlers; chat goes to a second
        // instance registered below.
        getServer().getPluginManager().registerEvents(new PlayerListener(this), this);

        // The chat handler has no @EventHandler and is registered here with an explicit executor.
        getServer().getPluginManager().registerEvent(AsyncChatEvent.class,
                new PlayerListener(this), EventPriority.NORMAL, (listener, event) -> ((PlayerListener) listener).onChat(
                        (AsyncChatEvent) event),
                this);

        // Players who were already online when the plugin enabled fire no join event, so they are
        // refreshed here.
        getServer().getOnlinePlayers().forEach(this::refreshPlayer);
        getLogger().info("Rivulet Ranks wurde mit " + rankService.getRanks().size() + " Rängen geladen.");
    }

    @Override
    public void onDisable() {
        // rankService is still null if enabling stopped before the service was created.
        if (rankService != null) {
            getServer().getOnlinePlayers().forEach(rankService::detach);
        }
    }

    public void reloadPlugin() {
        // The config is reloaded first so that getConfig, used by refreshPlayer and message,
        // returns the new file's values; an exception from load reaches the caller.
        reloadConfig();
        rankService.load();

        getServer().getOnlinePlayers().forEach(this::refreshPlayer);
    }

    public void refreshPlayer(Player player) {
        this.rankService.applyPermissions(player);

        Rank rank = this.rankService.getRank(player.getUniqueId());
        String format = getConfig().getString("format.tab", "<prefix><name><suffix>");
        // Prefix and suffix go in as raw markup, while the name is escaped so tags in it are not
        // parsed; with the default format, prefix "<red>[A] " and name Bob render as "<red>[A]
        // Bob".
        String rendered = format
                .replace("<prefix>", rank.prefix())
                .replace("<name>", this.escape(player.getName()))
                .replace("<suffix>", rank.suffix());

        player.playerListName(this.render(rendered));
    }

    public Component render(String input) {
        return this.miniMessage.deserialize(input);
    }

    public String escape(String input) {
        return this.miniMessage.escapeTags(input);
    }

    /**
     * A missing message key falls back to the key itself, so "reloaded" is shown literally if
     * messages.reloaded is absent.
     */
    public void message(CommandSender sender, String key) {
        String prefix = getConfig().getString("messages.prefix", "");
        String text = getConfig().getString("messages." + key, key);
        sender.sendMessage(this.render(prefix + text));
    }

    public RankService ranks() {
        return this.rankService;
    }
}
