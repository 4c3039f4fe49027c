// Stand-in for the Paper API (stubs/paper-api): the plugin's descriptor, read from plugin.yml.
package io.papermc.paper.plugin.configuration;

public record PluginMeta(String getName, String getVersion, String getMainClass) { }
