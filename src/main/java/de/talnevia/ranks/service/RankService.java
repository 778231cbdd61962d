/*
 * Loads ranks from ranks.yml and per-player rank assignments from players.yml, then turns a
 * player's rank into a Bukkit permission attachment. load must run before the other methods,
 * because it fills the rank map, the default rank id and playersConfig, which writePlayer saves
 * into. setRank and removeRank change the in-memory assignments and persist them through
 * writePlayer. applyPermissions resolves the rank, gathers inherited permissions recursively and
 * replaces any earlier attachment, which detach removes. Rank ids pass through normalize
 * everywhere, so lookups ignore case.
 */
package de.talnevia.ranks.service;

import de.talnevia.ranks.TalneviaRanksPlugin;
import de.talnevia.ranks.model.Rank;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachment;

public final class RankService {
    private final TalneviaRanksPlugin plugin;
    private final File ranksFile;
    private final File playersFile;
    private final Map<String, Rank> ranks = new HashMap<>();
    /**
     * Players absent here fall back to the default rank in getRank, so setRank stores no entry for
     * the default rank.
     */
    private final Map<UUID, String> assignments = new HashMap<>();
    /**
     * Keeps each player's current attachment so a later applyPermissions or detach can remove it
     * instead of stacking attachments.
     */
    private final Map<UUID, PermissionAttachment> attachments = new HashMap<>();
    private YamlConfiguration playersConfig;
    private String defaultRank;

    public RankService(TalneviaRanksPlugin plugin) {
        this.plugin = plugin;
        this.ranksFile = new File(plugin.getDataFolder(), "ranks.yml");
        this.playersFile = new File(plugin.getDataFolder(), "players.yml");
    }

    public void load() {
        if (!this.ranksFile.exists()) {
            // Copies the bundled ranks.yml only when none exists; false forbids overwriting an
            // existing file.
            this.plugin.saveResource("ranks.yml", false);
        }
        YamlConfiguration rankConfig = YamlConfiguration.loadConfiguration(this.ranksFile);
        // Read into locals first, so a failed reload keeps the ranks that were loaded before.
        Map<String, Rank> loaded = new HashMap<>();
        String defaultRank = normalize(rankConfig.getString("default-rank", "spieler"));
        ConfigurationSection section = rankConfig.getConfigurationSection("ranks");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                ConfigurationSection value = section.getConfigurationSection(key);
                if (value == null) {
                    continue;
                }
                String id = normalize(key);
                loaded.put(id, new Rank(id,
                        value.getString("display-name", key),
                        value.getString("prefix", ""),
                        value.getString("suffix", ""),
                        value.getInt("weight", 0),
                        List.copyOf(value.getStringList("permissions")),
                        value.getStringList("inherits").stream().map(RankService::normalize).toList()));
            }
        }
        // Checked before the fields are replaced, so throwing here leaves the previous ranks,
        // default rank, playersConfig and assignments untouched.
        if (!loaded.containsKey(defaultRank)) {
            throw new IllegalStateException("Der Standardrang '" + defaultRank + "' existiert nicht.");
        }
        this.ranks.clear();
        this.ranks.putAll(loaded);
        this.defaultRank = defaultRank;
        this.playersConfig = YamlConfiguration.loadConfiguration(this.playersFile);
        this.assignments.clear();
        ConfigurationSection players = this.playersConfig.getConfigurationSection("players");
        if (players != null) {
            for (String rawUuid : players.getKeys(false)) {
                try {
                    // A player without a rank entry gets the default; a stored rank that ranks.yml
                    // no longer defines is also mapped to the default.
                    String rank = normalize(players.getString(rawUuid + ".rank", this.defaultRank));
                    this.assignments.put(UUID.fromString(rawUuid), this.ranks.containsKey(rank) ? rank : this.defaultRank);
                } catch (IllegalArgumentException ignored) {
                    this.plugin.getLogger().warning("Ungültige UUID in players.yml: " + rawUuid);
                }
            }
        }
    }

    public Collection<Rank> getRanks() {
        // Highest weight first: ranks weighted 10, 50 and 0 come out as 50, 10, 0.
        return this.ranks.values().stream().sorted(Comparator.comparingInt(Rank::weight).reversed()).toList();
    }

    public Optional<Rank> findRank(String id) {
        return Optional.ofNullable(this.ranks.get(normalize(id)));
    }

    public Rank getRank(UUID uuid) {
        // Two fallbacks: an unassigned player uses the default id, and an assigned id missing from
        // the map also yields the default rank.
        return this.ranks.getOrDefault(this.assignments.getOrDefault(uuid, this.defaultRank), this.ranks.get(this.defaultRank));
    }

    public void setRank(UUID uuid, String lastName, Rank rank) {
        // The file still records the default rank id, while memory relies on the fallback in
        // getRank.
        if (rank.id().equals(this.defaultRank)) {
            this.assignments.remove(uuid);
        } else {
            this.assignments.put(uuid, rank.id());
        }
        writePlayer(uuid, lastName, rank.id());
    }

    public void removeRank(UUID uuid, String lastName) {
        this.assignments.remove(uuid);
        // The entry is overwritten with the default rank id rather than deleted from the file.
        writePlayer(uuid, lastName, this.defaultRank);
    }

    private void writePlayer(UUID uuid, String lastName, String rank) {
        String path = "players." + uuid;
        this.playersConfig.set(path + ".name", lastName);
        this.playersConfig.set(path + ".rank", rank);
        try {
            // The whole file is written on every change; a failed save is only logged and the
            // in-memory change remains.
            this.playersConfig.save(this.playersFile);
        } catch (IOException exception) {
            this.plugin.getLogger().log(Level.SEVERE, "players.yml konnte nicht gespeichert werden.", exception);
        }
    }

    public void applyPermissions(Player player) {
        PermissionAttachment old = this.attachments.remove(player.getUniqueId());
        if (old != null) {
            player.removeAttachment(old);
        }
        PermissionAttachment attachment = player.addAttachment(this.plugin);
        // Fresh result and visited sets per call, so no state leaks between players.
        for (String permission : collectPermissions(getRank(player.getUniqueId()), new HashSet<>(), new HashSet<>())) {
            attachment.setPermission(permission, true);
        }
        this.attachments.put(player.getUniqueId(), attachment);
        player.recalculatePermissions();
    }

    private Set<String> collectPermissions(Rank rank, Set<String> result, Set<String> visited) {
        // visited stops endless recursion on cyclic inheritance
        if (!visited.add(rank.id())) {
            return result;
        }
        result.addAll(rank.permissions());
        for (String parentId : rank.inherits()) {
            Rank parent = this.ranks.get(parentId);
            if (parent == null) {
                this.plugin.getLogger().warning("Rang '" + rank.id() + "' erbt unbekannten Rang '" + parentId + "'.");
            } else {
                collectPermissions(parent, result, visited);
            }
        }
        return result;
    }

    public void detach(Player player) {
        PermissionAttachment attachment = this.attachments.remove(player.getUniqueId());
        if (attachment != null) {
            player.removeAttachment(attachment);
        }
    }

    private static String normalize(String value) {
        // Locale.ROOT keeps lowercasing independent of the server locale; null becomes an empty
        // string instead of throwing.
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }
}
