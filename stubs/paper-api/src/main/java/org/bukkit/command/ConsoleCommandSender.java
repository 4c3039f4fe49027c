// Stand-in for the Paper API (stubs/paper-api): the server console, which holds every permission.
package org.bukkit.command;

import org.bukkit.ChatColor;
import org.bukkit.Server;

public record ConsoleCommandSender(Server server) implements CommandSender {
    @Override public String getName() { return "CONSOLE"; }
    @Override public void sendMessage(String message) { server.print(ChatColor.stripColor(message)); }
    @Override public boolean hasPermission(String permission) { return true; }
}
