// Stand-in for the server API's JavaPlugin: data folder, config.yml, resources from the plugin's jar, logger.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Keeps the server, data folder, a server-printed logger and a lazily loaded config.yml for a
 * plugin's main class.
 */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private File dataFolder;
    private Logger logger;
    private YamlConfiguration config;

    /**
     * Called by the server once, right after it created the main class from plugin.yml.
     */
    public final void init(Server server, String name, File dataFolder) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.logger = new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                server.print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage()
                        + (record.getThrown() == null ? "" : ": " + record.getThrown()));
            }
        };
    }

    public Server getServer() {
        return this.server;
    }

    public File getDataFolder() {
        return this.dataFolder;
    }

    @Override
    public Logger getLogger() {
        return this.logger;
    }

    public PluginCommand getCommand(String name) {
        PluginCommand command = this.server.getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    public YamlConfiguration getConfig() {
        if (this.config == null) {
            this.reloadConfig();
        }
        return this.config;
    }

    public void reloadConfig() {
        // Unlike Bukkit, no defaults from the jar's config.yml are set on the loaded
        // configuration.
        this.config = YamlConfiguration.loadConfiguration(new File(this.dataFolder, "config.yml"));
    }

    public void saveDefaultConfig() {
        this.saveResource("config.yml", false);
    }

    /**
     * Copies a resource out of the plugin's jar into the data folder; an existing file is only
     * replaced when asked to.
     */
    public void saveResource(String path, boolean replace) {
        File target = new File(this.dataFolder, path);
        if (target.exists() && !replace) {
            // Returns silently here, where Bukkit logs a warning that the file already exists.
            return;
        }
        target.getParentFile().mkdirs();
        try (InputStream input = this.getClass().getClassLoader().getResourceAsStream(path)) {
            if (input == null) {
                throw new IllegalArgumentException("Ressource fehlt im Plugin: " + path);
            }
            Files.copy(input, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }
}
