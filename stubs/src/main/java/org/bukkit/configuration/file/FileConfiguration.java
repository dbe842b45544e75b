// Stand-in (not the real Paper API): a configuration read from and saved to a YAML file with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration extends ConfigurationSection {

    private FileConfiguration(Map<String, Object> values) { super(values); }

    public static FileConfiguration load(File file) {
        try {
            Map<String, Object> m = file.exists()
                    ? new Yaml().load(Files.readString(file.toPath(), StandardCharsets.UTF_8)) : null;
            return new FileConfiguration(m == null ? new LinkedHashMap<>() : m);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void save(File file) throws IOException {
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // Parent folders are not created here, unlike Bukkit's save, which makes them before
        // writing.
        Files.writeString(file.toPath(), new Yaml(o).dump(values), StandardCharsets.UTF_8);
    }
}
