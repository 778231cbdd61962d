// Stand-in for the server: loads plugins from plugins/*.jar and plays players, chat and commands from console lines.
package org.bukkit;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A final class here, while Bukkit's Server is an interface.
 */
public final class Server {
    /** Every line the server printed, in order: messages, list names and log lines. */
    public final List<String> output = new ArrayList<>();
    private final File folder;
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, Player> online = new LinkedHashMap<>();
    private final Set<String> played = new HashSet<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(Component message) {
            Server.this.print(plain(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    public Server(File folder) {
        this.folder = folder;
        // Replaces any earlier server, whereas Bukkit.setServer refuses to redefine the server
        // once it is set.
        Bukkit.server = this;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader()));
        }
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null && !line.equals("stop"); line = input.readLine()) {
            try {
                server.console(line);
            } catch (RuntimeException exception) {
                server.print("Fehler: " + exception);
            }
        }
        server.stop();
    }

    /**
     * Loads the plugin whose plugin.yml the loader holds, with its data folder plugins/NAME, and enables it.
     */
    public void load(ClassLoader loader) throws Exception {
        YamlConfiguration description;
        try (Reader reader = new InputStreamReader(loader.getResourceAsStream("plugin.yml"), StandardCharsets.UTF_8)) {
            description = YamlConfiguration.loadConfiguration(reader);
        }
        String name = description.getString("name", null);
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getString("main", null))
                .getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(this.folder, "plugins/" + name));
        ConfigurationSection section = description.getConfigurationSection("commands");
        for (String command : section == null ? Set.<String>of() : section.getKeys(false)) {
            this.commands.put(command, new PluginCommand(plugin));
        }
        this.pluginManager.enablePlugin(plugin);
    }

    /**
     * One console line: join, quit, chat, as, complete, or else a console command.
     */
    public void console(String line) {
        String[] words = line.split(" ", 3);
        switch (words[0]) {
            case "join" -> this.join(words[1]);
            case "quit" -> this.quit(words[1]);
            case "chat" -> this.chat(words[1], words[2]);
            case "as" -> this.command(this.online.get(words[1]), words[2]);
            case "complete" -> this.print(this.complete(this.console, line.substring("complete ".length())).toString());
            default -> this.command(this.console, line);
        }
    }

    public Player join(String name) {
        Player player = new Player(this, name);
        this.played.add(name);
        this.online.put(name, player);
        this.pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(String name) {
        this.pluginManager.callEvent(new PlayerQuitEvent(this.online.get(name)));
        this.online.remove(name);
    }

    /**
     * The message is never parsed as markup; each viewer, the console first, gets what the renderer gives.
     */
    public void chat(String name, String text) {
        Player player = this.online.get(name);
        AsyncChatEvent event = new AsyncChatEvent(player, Component.text(text));
        this.pluginManager.callEvent(event);
        List<CommandSender> viewers = new ArrayList<>(List.of(this.console));
        viewers.addAll(this.online.values());
        for (CommandSender viewer : viewers) {
            viewer.sendMessage(event.renderer().render(player, Component.text(name), event.message(), viewer));
        }
    }

    public void command(CommandSender sender, String line) {
        String[] parts = line.replaceFirst("^/", "").split(" ");
        PluginCommand command = this.getPluginCommand(parts[0]);
        if (command == null) {
            sender.sendMessage(Component.text("Unbekannter Befehl: " + parts[0]));
            return;
        }
        // The boolean result is ignored and no plugin.yml permission is checked first; the real
        // PluginCommand tests the permission and sends the usage text when the executor returns
        // false.
        command.getExecutor().onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /**
     * A trailing space means an empty last argument.
     */
    public List<String> complete(CommandSender sender, String line) {
        String[] parts = line.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = this.getPluginCommand(parts[0]);
        return command == null ? List.of()
                : command.getTabCompleter().onTabComplete(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    public void stop() {
        this.pluginManager.disablePlugins();
    }

    /** Commands of a disabled plugin are not found. */
    public PluginCommand getPluginCommand(String name) {
        PluginCommand command = this.commands.get(name);
        // Null here for a disabled plugin; the real server still returns the command and refuses
        // to run it.
        return command != null && this.pluginManager.isPluginEnabled(command.getPlugin()) ? command : null;
    }

    public PluginManager getPluginManager() {
        return this.pluginManager;
    }

    public Collection<Player> getOnlinePlayers() {
        // A snapshot copy, so players who join later are not in it; the real server returns a live
        // unmodifiable view.
        return List.copyOf(this.online.values());
    }

    public Player getPlayerExact(String name) {
        return this.online.get(name);
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = this.online.get(name);
        return player != null ? player : new OfflinePlayer(this, name);
    }

    boolean hasPlayed(String name) {
        return this.played.contains(name);
    }

    public void print(String line) {
        this.output.add(line);
        System.out.println(line);
    }

    public static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }
}
