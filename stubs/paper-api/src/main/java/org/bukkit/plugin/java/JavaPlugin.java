// Stand-in for the Paper API (stubs/paper-api): a plugin's main class: data folder, bundled resources, config.yml, logger, descriptor and commands.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public abstract class JavaPlugin {
    private Server server;
    private PluginMeta meta;
    private File dataFolder;
    private ClassLoader loader;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    public void onEnable() { }
    public void onDisable() { }

    /** Called by the server's loader before onEnable. */
    public final void init(Server server, PluginMeta meta, File dataFolder, ClassLoader loader) {
        this.server = server;
        this.meta = meta;
        this.dataFolder = dataFolder;
        this.loader = loader;
        this.logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            // The level, any parameters and any attached throwable are dropped, unlike Bukkit's
            // plugin logger.
            @Override public void publish(LogRecord record) { server.print("[" + meta.getName() + "] " + record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
    }

    public final String getName() { return meta.getName(); }
    public final Server getServer() { return server; }
    public final PluginMeta getPluginMeta() { return meta; }
    public final File getDataFolder() { return dataFolder; }
    public final Logger getLogger() { return logger; }
    public final boolean isEnabled() { return enabled; }
    public final void setEnabled(boolean enabled) { this.enabled = enabled; }
    public PluginCommand getCommand(String name) { return server.getPluginCommand(name, this); }

    public InputStream getResource(String name) { return loader.getResourceAsStream(name); }

    /** Copies a bundled resource into the data folder, only when the file is missing unless replace is set. */
    public void saveResource(String name, boolean replace) {
        File target = new File(dataFolder, name);
        try (InputStream in = getResource(name)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + name + "' cannot be found");
            // Bukkit logs a warning when the file already exists; this stub returns silently.
            if (target.exists() && !replace) return;
            Files.createDirectories(target.getParentFile().toPath());
            Files.write(target.toPath(), in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void saveDefaultConfig() { if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false); }
    public FileConfiguration getConfig() { if (config == null) reloadConfig(); return config; }
    /**
     * Bukkit's reloadConfig also sets the bundled config.yml as defaults; this stub reads only the
     * file in the data folder.
     */
    public void reloadConfig() { config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml")); }
}
