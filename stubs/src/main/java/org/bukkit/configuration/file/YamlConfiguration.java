// Stand-in for the server API's YamlConfiguration, read and written with snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public final class YamlConfiguration extends ConfigurationSection {
    private YamlConfiguration(Map<String, Object> values) {
        super(values == null ? new LinkedHashMap<>() : values);
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        // Malformed YAML escapes as an exception here; Bukkit logs it and returns an empty
        // configuration.
        return new YamlConfiguration(new Yaml().load(reader));
    }

    /**
     * A missing file gives an empty configuration.
     */
    public static YamlConfiguration loadConfiguration(File file) {
        try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
            return loadConfiguration(reader);
        } catch (FileNotFoundException exception) {
            return new YamlConfiguration(null);
        } catch (IOException exception) {
            // Thrown here, whereas Bukkit logs a read failure and returns an empty configuration.
            throw new UncheckedIOException(exception);
        }
    }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (FileWriter writer = new FileWriter(file, StandardCharsets.UTF_8)) {
            new Yaml(options).dump(this.values, writer);
        }
    }
}
