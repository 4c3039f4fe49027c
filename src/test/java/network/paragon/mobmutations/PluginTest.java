package network.paragon.mobmutations;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.standin.Console;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the stand-in server in a temporary folder and loads the plugin from the test classpath
 * the way the server loads a jar (plugin.yml, onEnable), then drives it with console lines.
 */
public abstract class PluginTest {
    @TempDir protected Path folder;
    protected Console console;
    protected Server server;
    protected Player steve;

    @BeforeEach void startServer() throws ReflectiveOperationException {
        console = Console.start(folder.toFile(), List.of(getClass().getClassLoader()));
        server = console.server();
        steve = console.steve();
    }

    /** Stops the server; a plugin exception logged at any point of the test fails it. */
    @AfterEach void stopServer() {
        console.run("stop");
        assertFalse(server.output.stream().anyMatch(line -> line.startsWith("[SEVERE]")), String.join("\n", server.output));
    }

    /** Runs console lines and returns what the server printed while they ran, one line each. */
    protected String run(String... lines) {
        int from = server.output.size();
        for (String line : lines) console.run(line);
        return String.join("\n", server.output.subList(from, server.output.size()));
    }

    protected File dataFile(String name) {
        return new File(folder.toFile(), "plugins/MobMutations/" + name);
    }

    /** Changes the plugin's own file on disk (pairs of path and value), then reloads it with /pmm reload. */
    protected void configure(String file, Object... pathsAndValues) throws IOException {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(dataFile(file));
        for (int i = 0; i < pathsAndValues.length; i += 2) yaml.set((String) pathsAndValues[i], pathsAndValues[i + 1]);
        yaml.save(dataFile(file));
        run("/pmm reload");
    }

    protected YamlConfiguration yaml(String file) {
        return YamlConfiguration.loadConfiguration(dataFile(file));
    }

    /** The slot of the open menu's item with this name, as `menu` prints it. */
    protected int slot(String name) {
        Matcher m = Pattern.compile("(?m)^(\\d+) \\S+ " + Pattern.quote(name) + "( \\||$)").matcher(run("menu"));
        assertTrue(m.find(), name);
        return Integer.parseInt(m.group(1));
    }

    protected List<LivingEntity> mobs() {
        return server.getWorld("world").getLivingEntities().stream().filter(entity -> !(entity instanceof Player)).toList();
    }
}
