// Stand-in for the Paper API (stubs/paper-api): a configuration read from and written to YAML with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    private static final String ITEM = "org.bukkit.inventory.ItemStack";

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        // A missing file quietly gives an empty configuration here, whereas Bukkit logs the
        // FileNotFoundException as a severe error.
        if (!file.isFile()) {
            return config;
        }
        try {
            Object root = yaml().load(Files.readString(file.toPath(), StandardCharsets.UTF_8));
            if (root instanceof Map<?, ?> map) {
                fill(config, map);
            } else if (root != null) {
                throw new IllegalArgumentException("top level is not a mapping");
            }
            return config;
        } catch (Exception e) {
            // Errors go to System.err and an empty configuration is returned here; Bukkit logs
            // them through its logger instead.
            System.err.println("[YamlConfiguration] Cannot load " + file + ": " + e.getMessage());
            return new YamlConfiguration();
        }
    }

    @Override
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), yaml().dump(toYaml(this)), StandardCharsets.UTF_8);
    }

    private static Yaml yaml() {
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setIndent(2);
        LoaderOptions loader = new LoaderOptions();
        return new Yaml(new SafeConstructor(loader), new Representer(dumper), dumper, loader);
    }

    // Nested mappings become sections; lists and anything inside them stay plain values.
    private static void fill(ConfigurationSection section, Map<?, ?> map) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String key = String.valueOf(entry.getKey());
            // Only maps tagged with the ItemStack alias are rebuilt as objects here; Bukkit does
            // so for any registered ConfigurationSerializable.
            if (entry.getValue() instanceof Map<?, ?> child && !ITEM.equals(child.get("=="))) {
                fill(section.createSection(key), child);
            } else {
                section.set(key, fromYaml(entry.getValue()));
            }
        }
    }

    private static Object fromYaml(Object value) {
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> out = new LinkedHashMap<>();
            map.forEach((key, child) -> out.put(String.valueOf(key), fromYaml(child)));
            if (ITEM.equals(out.get("=="))) {
                out.remove("==");
                return ItemStack.deserialize(out);
            }
            return out;
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            list.forEach(child -> out.add(fromYaml(child)));
            return out;
        }
        return value;
    }

    private static Object toYaml(Object value) {
        if (value instanceof ConfigurationSection section) {
            value = section.getValues(false);
        } else if (value instanceof ItemStack item) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("==", ITEM);
            map.putAll(item.serialize());
            value = map;
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> out = new LinkedHashMap<>();
            map.forEach((key, child) -> out.put(String.valueOf(key), toYaml(child)));
            return out;
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            list.forEach(child -> out.add(toYaml(child)));
            return out;
        }
        return value;
    }
}
