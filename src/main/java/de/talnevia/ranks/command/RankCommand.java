/*
 * Handles /rank and its tab completion. onCommand lowercases the first argument and sends it to
 * one subcommand method. Each subcommand checks a permission, checks the argument count, resolves
 * the target player, calls RankService, refreshes the target if online and replies with a message
 * template from the config. Replies fill placeholders through sendConfigured, which escapes every
 * value except rank display names.
 */
package de.talnevia.ranks.command;

import de.talnevia.ranks.TalneviaRanksPlugin;
import de.talnevia.ranks.model.Rank;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public final class RankCommand implements CommandExecutor, TabCompleter {
    private final TalneviaRanksPlugin plugin;

    public RankCommand(TalneviaRanksPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(
            @NotNull CommandSender sender,
            @NotNull Command command,
            @NotNull String label,
            @NotNull String[] args
    ) {
        // With no arguments only the usage line is shown.
        if (args.length == 0) {
            sender.sendMessage(this.plugin.render("<gray>/" + label + " <set|remove|info|list|reload>"));
            return true;
        }

        // Locale.ROOT makes "SET" match "set" under any server locale; every branch yields true,
        // so Bukkit never prints the usage from plugin.yml.
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            case "set" -> this.set(sender, args);
            case "remove" -> this.remove(sender, args);
            case "info" -> this.info(sender, args);
            case "list" -> this.list(sender);
            case "reload" -> this.reload(sender);
            default -> {
                sender.sendMessage(this.plugin.render("<red>Unbekannter Unterbefehl."));
                yield true;
            }
        };
    }

    private boolean set(CommandSender sender, String[] args) {
        if (!this.allowed(sender, "rivuletranks.set")) {
            return true;
        }

        // Exactly three arguments are needed ("set", player, rank), so extra words are rejected.
        if (args.length != 3) {
            sender.sendMessage(this.plugin.render("<red>Benutzung: /rank set <Spieler> <Rang>"));
            return true;
        }

        OfflinePlayer target = this.findPlayer(args[1]);
        if (target == null) {
            return this.notFound(sender, args[1]);
        }

        Optional<Rank> rank = this.plugin.ranks().findRank(args[2]);
        if (rank.isEmpty()) {
            // The typed text is no display name, so it is escaped here as sendConfigured keeps "rank" values raw.
            this.sendConfigured(sender, "rank-not-found", Map.of("rank", this.plugin.escape(args[2])));
            return true;
        }

        // nameOf falls back to the typed name when the offline player has no stored name.
        this.plugin.ranks().setRank(target.getUniqueId(), this.nameOf(target, args[1]), rank.get());

        // Only online targets are refreshed; an offline player's new rank is applied by the join
        // handler.
        if (target.isOnline()) {
            this.plugin.refreshPlayer(target.getPlayer());
        }

        this.sendConfigured(sender, "rank-set", Map.of(
                "player", this.nameOf(target, args[1]),
                "rank", rank.get().displayName()
        ));
        return true;
    }

    private boolean remove(CommandSender sender, String[] args) {
        if (!this.allowed(sender, "rivuletranks.remove")) {
            return true;
        }

        if (args.length != 2) {
            sender.sendMessage(this.plugin.render("<red>Benutzung: /rank remove <Spieler>"));
            return true;
        }

        OfflinePlayer target = this.findPlayer(args[1]);
        if (target == null) {
            return this.notFound(sender, args[1]);
        }

        this.plugin.ranks().removeRank(target.getUniqueId(), this.nameOf(target, args[1]));

        if (target.isOnline()) {
            this.plugin.refreshPlayer(target.getPlayer());
        }

        this.sendConfigured(sender, "rank-removed", Map.of("player", this.nameOf(target, args[1])));
        return true;
    }

    private boolean info(CommandSender sender, String[] args) {
        OfflinePlayer target;

        // A named target needs info.others; without one, a player sender needs info and is shown
        // their own rank, while the console only gets the usage line.
        if (args.length >= 2) {
            if (!this.allowed(sender, "rivuletranks.info.others")) {
                return true;
            }
            target = this.findPlayer(args[1]);
            if (target == null) {
                return this.notFound(sender, args[1]);
            }
        } else if (sender instanceof Player player) {
            if (!this.allowed(sender, "rivuletranks.info")) {
                return true;
            }
            target = player;
        } else {
            sender.sendMessage(this.plugin.render("<red>Benutzung: /rank info <Spieler>"));
            return true;
        }

        Rank rank = this.plugin.ranks().getRank(target.getUniqueId());
        this.sendConfigured(sender, "info", Map.of(
                "player", this.nameOf(target, "?"),
                "rank", rank.displayName()
        ));
        return true;
    }

    private boolean list(CommandSender sender) {
        if (!this.allowed(sender, "rivuletranks.list")) {
            return true;
        }

        sender.sendMessage(this.plugin.render("<gray>Verfügbare Ränge:"));

        for (Rank rank : this.plugin.ranks().getRanks()) {
            // Display names are inserted as markup, while ids are escaped so they are shown
            // literally.
            sender.sendMessage(this.plugin.render("<dark_gray>• " + rank.displayName()
                    + " <gray>(" + this.plugin.escape(rank.id()) + ", Gewicht " + rank.weight() + ")"));
        }
        return true;
    }

    private boolean reload(CommandSender sender) {
        if (!this.allowed(sender, "rivuletranks.reload")) {
            return true;
        }

        // Errors from reloadPlugin, including from RankService.load, are reported to the sender
        // instead of propagating.
        try {
            this.plugin.reloadPlugin();
            this.plugin.message(sender, "reloaded");
        } catch (RuntimeException exception) {
            sender.sendMessage(this.plugin.render("<red>Neuladen fehlgeschlagen: " + this.plugin.escape(exception.getMessage())));
        }
        return true;
    }

    /**
     * On denial this method sends the no-permission message itself, so callers only return true.
     */
    private boolean allowed(CommandSender sender, String permission) {
        if (sender.hasPermission(permission)) {
            return true;
        }

        this.plugin.message(sender, "no-permission");
        return false;
    }

    private boolean notFound(CommandSender sender, String player) {
        this.sendConfigured(sender, "player-not-found", Map.of("player", player));
        return true;
    }

    /**
     * An exact online name wins; otherwise the offline profile is accepted only if it has played
     * before, so unknown names give null.
     */
    private OfflinePlayer findPlayer(String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            return online;
        }

        OfflinePlayer offline = Bukkit.getOfflinePlayer(name);
        return offline.hasPlayedBefore() ? offline : null;
    }

    private String nameOf(OfflinePlayer player, String fallback) {
        return player.getName() == null ? fallback : player.getName();
    }

    /**
     * The template is the config prefix plus messages.<key>, and each "<key>" placeholder is
     * replaced; for "<player> -> <rank>" with player Bob and rank "<gold>VIP", the text rendered
     * is "Bob -> <gold>VIP".
     */
    private void sendConfigured(CommandSender sender, String key, Map<String, String> values) {
        String message = this.plugin.getConfig().getString("messages.prefix", "")
                + this.plugin.getConfig().getString("messages." + key, key);

        // Rank display names carry their own markup; all other values are escaped.
        for (Map.Entry<String, String> value : values.entrySet()) {
            String output = value.getKey().equals("rank") ? value.getValue() : this.plugin.escape(value.getValue());
            message = message.replace("<" + value.getKey() + ">", output);
        }

        sender.sendMessage(this.plugin.render(message));
    }

    @Override
    public List<String> onTabComplete(
            @NotNull CommandSender sender,
            @NotNull Command command,
            @NotNull String alias,
            @NotNull String[] args
    ) {
        // The first argument completes subcommands, the second completes online player names for
        // set, remove and info, and the third completes rank ids for set.
        if (args.length == 1) {
            return this.matches(args[0], List.of("set", "remove", "info", "list", "reload"));
        }

        if (args.length == 2 && Set.of("set", "remove", "info").contains(args[0].toLowerCase(Locale.ROOT))) {
            return this.matches(args[1], Bukkit.getOnlinePlayers().stream().map(Player::getName).toList());
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("set")) {
            return this.matches(args[2], this.plugin.ranks().getRanks().stream().map(Rank::id).toList());
        }

        return List.of();
    }

    private List<String> matches(String input, Collection<String> options) {
        // Matching is a case-insensitive prefix test and results are sorted; empty input matches
        // every option.
        String needle = input.toLowerCase(Locale.ROOT);
        return options.stream()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(needle))
                .sorted()
                .toList();
    }
}
