package network.paragon.mobmutations;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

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

    @AfterEach void stopServer() {
        console.run("stop");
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

    protected List<LivingEntity> mobs() {
        return server.getWorld("world").getLivingEntities().stream().filter(entity -> !(entity instanceof Player)).toList();
    }
}
